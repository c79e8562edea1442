/*
 * Part of the stand-in for the vendor framework's task scheduler: the run times of one schedule,
 * read from its Periodic row, or from its Calendar row with the optional Calendar_Periodicity row
 * and that row's Working_Hours. Times are milliseconds since 1970; times of day are local time.
 *
 * Periodic: START_DATE, then every TIME_PERIOD UNIT_OF_TIME (seconds, minutes, hours, days, weeks);
 * EXECUTE_IMMEDIATELY makes the first run of a new arming happen at once; END_DATE, when the table
 * has it and the row sets it, ends the series.
 * Calendar: REPEAT_FREQUENCY daily, weekly (on DAY_OF_WEEK, 1 = Sunday .. 7 = Saturday as in
 * java.util.Calendar) or monthly (on DATE_OF_MONTH when the table has it, else the 1st), at
 * TIME_OF_DAY UNIT_OF_TIME after midnight. With a Calendar_Periodicity row the schedule then
 * repeats every PERIODICITY UNIT_OF_PERIODICITY that day while inside the Working_Hours
 * START_TIME..END_TIME (end included, except an end at or past midnight).
 * A schedule with neither row has no times of its own (only an explicit Task_Input.SCHEDULE_TIME).
 */
package com.adventnet.taskengine.internal;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

final class ScheduleTimes
{
    static final long NONE = -1L;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Upper bound of steps when walking forward through missed times. */
    private static final int MAX_STEPS = 200000;
    /** Days searched ahead for the next calendar time. */
    private static final int MAX_DAYS = 800;

    private enum Kind { NONE, PERIODIC, CALENDAR }

    private Kind kind = Kind.NONE;
    private String description = "no Periodic or Calendar row";

    // Periodic
    private Long startDate;
    private long period;
    private boolean immediately;
    private Long endDate;

    // Calendar
    private String frequency;
    private long timeOfDay;
    private Integer dayOfWeek;
    private Integer dateOfMonth;
    private long repeat;
    private long windowStart;
    private long windowEnd = DAY_MS;

    private ScheduleTimes() { }

    /** The times of the schedule with this SCHEDULE_ID, as its rows hold them now. */
    static ScheduleTimes read(ReadOnlyPersistence pers, long scheduleId) throws DataAccessException
    {
        ScheduleTimes t = new ScheduleTimes();
        Row periodic = firstRow(pers, "Periodic", "SCHEDULE_ID", scheduleId);
        if (periodic != null) {
            t.readPeriodic(periodic);
            return t;
        }
        Row calendar = firstRow(pers, "Calendar", "SCHEDULE_ID", scheduleId);
        if (calendar != null) {
            t.readCalendar(pers, calendar, firstRow(pers, "Calendar_Periodicity", "SCHEDULE_ID", scheduleId));
        }
        return t;
    }

    private void readPeriodic(Row r)
    {
        Long p = toMillis(value(r, "TIME_PERIOD"), (String) value(r, "UNIT_OF_TIME"), "seconds");
        if (p == null || p <= 0) {
            description = "Periodic row with no usable TIME_PERIOD/UNIT_OF_TIME: " + r;
            return;
        }
        kind = Kind.PERIODIC;
        period = p;
        startDate = toTime(value(r, "START_DATE"));
        endDate = toTime(value(r, "END_DATE"));
        immediately = toBoolean(value(r, "EXECUTE_IMMEDIATELY"));
        description = "every " + period + " ms from " + (startDate == null ? "the arming" : Instant.ofEpochMilli(startDate))
                + (immediately ? ", at once when armed" : "") + (endDate == null ? "" : " until " + Instant.ofEpochMilli(endDate));
    }

    private void readCalendar(ReadOnlyPersistence pers, Row r, Row periodicity) throws DataAccessException
    {
        Object freq = value(r, "REPEAT_FREQUENCY");
        frequency = freq == null ? "daily" : freq.toString().trim().toLowerCase();
        if (!frequency.equals("daily") && !frequency.equals("weekly") && !frequency.equals("monthly")) {
            description = "Calendar row with an unknown REPEAT_FREQUENCY: " + r;
            return;
        }
        Long tod = toMillis(value(r, "TIME_OF_DAY"), (String) value(r, "UNIT_OF_TIME"), "minutes");
        timeOfDay = tod == null ? 0 : tod;
        Object dow = value(r, "DAY_OF_WEEK");
        dayOfWeek = dow == null || toLong(dow) < 1 || toLong(dow) > 7 ? null : Integer.valueOf((int) toLong(dow));
        Object dom = value(r, "DATE_OF_MONTH");
        dateOfMonth = dom == null || toLong(dom) < 1 ? null : Integer.valueOf((int) toLong(dom));
        StringBuilder d = new StringBuilder(frequency).append(" at ").append(timeOfDay / 60000).append(" min");
        if (frequency.equals("weekly") && dayOfWeek != null) {
            d.append(" on day ").append(dayOfWeek);
        }
        if (periodicity != null) {
            Long rep = toMillis(value(periodicity, "PERIODICITY"), (String) value(periodicity, "UNIT_OF_PERIODICITY"), "minutes");
            if (rep != null && rep > 0) {
                repeat = rep;
                Object whId = value(periodicity, "WORKING_HOURS_ID");
                Row wh = whId == null ? null : firstRow(pers, "Working_Hours", "WORKING_HOURS_ID", whId);
                if (wh != null) {
                    Long s = toMillis(value(wh, "START_TIME"), (String) value(wh, "UNIT_OF_START_TIME"), "minutes");
                    Long e = toMillis(value(wh, "END_TIME"), (String) value(wh, "UNIT_OF_END_TIME"), "minutes");
                    windowStart = s == null ? 0 : s;
                    windowEnd = e == null ? DAY_MS : e;
                } else {
                    windowStart = timeOfDay;
                    windowEnd = DAY_MS;
                }
                d.append(", then every ").append(repeat / 60000.0).append(" min within ").append(windowStart / 60000)
                        .append("..").append(windowEnd / 60000).append(" min");
            }
        }
        kind = Kind.CALENDAR;
        description = d.toString();
    }

    boolean hasTimes() { return kind != Kind.NONE; }

    @Override
    public String toString() { return description; }

    /** The first run time of a new arming at now (NONE when there is none). */
    long first(long now)
    {
        if (kind == Kind.PERIODIC) {
            if (immediately) {
                return now;
            }
            if (startDate == null) {
                return limit(now + period);
            }
        }
        return next(now - 1);
    }

    /** The first run time after the given time, or NONE. */
    long next(long after)
    {
        switch (kind) {
            case PERIODIC:
                if (startDate == null) {
                    return limit(after + period);
                }
                if (after < startDate) {
                    return limit(startDate);
                }
                return limit(startDate + ((after - startDate) / period + 1) * period);
            case CALENDAR:
                return nextCalendar(after);
            default:
                return NONE;
        }
    }

    /**
     * The last run time at or before now, starting from a run time (missed) at or before now;
     * used to catch up once on missed times.
     */
    long latestAtOrBefore(long from, long now)
    {
        if (kind == Kind.PERIODIC && startDate != null && now >= startDate) {
            long t = startDate + ((now - startDate) / period) * period;
            if (endDate != null && t > endDate) {
                t = startDate + ((endDate - startDate) / period) * period;
            }
            return Math.max(from, t);
        }
        long t = from;
        for (int i = 0; i < MAX_STEPS; i++) {
            long n = next(t);
            if (n == NONE || n > now) {
                break;
            }
            t = n;
        }
        return t;
    }

    private long limit(long t)
    {
        return endDate != null && t > endDate ? NONE : t;
    }

    private long nextCalendar(long after)
    {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate day = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
        for (int i = 0; i < MAX_DAYS; i++, day = day.plusDays(1)) {
            if (!dayMatches(day)) {
                continue;
            }
            if (repeat <= 0) {
                long t = at(day, timeOfDay, zone);
                if (t > after) {
                    return t;
                }
                continue;
            }
            long m = timeOfDay;
            if (m < windowStart) {
                m += ((windowStart - m + repeat - 1) / repeat) * repeat;
            }
            if (i == 0) {
                // skip ahead to about the time of day of 'after'
                long afterOfDay = Instant.ofEpochMilli(after).atZone(zone).toLocalTime().toNanoOfDay() / 1000000L;
                if (afterOfDay - repeat > m) {
                    m += ((afterOfDay - repeat - m) / repeat) * repeat;
                }
            }
            for (; inWindow(m); m += repeat) {
                long t = at(day, m, zone);
                if (t > after) {
                    return t;
                }
            }
        }
        return NONE;
    }

    private boolean inWindow(long msOfDay)
    {
        if (msOfDay >= DAY_MS) {
            return false;
        }
        return windowEnd >= DAY_MS || msOfDay <= windowEnd;
    }

    private boolean dayMatches(LocalDate day)
    {
        if (frequency.equals("weekly")) {
            return dayOfWeek == null || calendarDayOfWeek(day.getDayOfWeek()) == dayOfWeek;
        }
        if (frequency.equals("monthly")) {
            int want = dateOfMonth == null ? 1 : Math.min(dateOfMonth, day.lengthOfMonth());
            return day.getDayOfMonth() == want;
        }
        return true;
    }

    /** java.util.Calendar numbering: 1 = Sunday .. 7 = Saturday. */
    private static int calendarDayOfWeek(DayOfWeek d)
    {
        return d.getValue() % 7 + 1;
    }

    private static long at(LocalDate day, long msOfDay, ZoneId zone)
    {
        if (msOfDay >= DAY_MS) {
            return day.atStartOfDay().plusNanos(msOfDay * 1000000L).atZone(zone).toInstant().toEpochMilli();
        }
        return day.atTime(LocalTime.ofNanoOfDay(msOfDay * 1000000L)).atZone(zone).toInstant().toEpochMilli();
    }

    // ---------------------------------------------------------------- values

    static Row firstRow(ReadOnlyPersistence pers, String table, String column, Object value) throws DataAccessException
    {
        if (!hasColumn(table, column)) {
            return null;
        }
        return pers.get(table, new Criteria(new Column(table, column), value, 0)).getRow(table);
    }

    static boolean hasColumn(String table, String column)
    {
        TableDefinition td = MetaDataUtil.getDefinition(table);
        return td != null && td.getColumnIndex(column) > 0;
    }

    /** The column's value, or null when the table has no such column. */
    static Object value(Row r, String column)
    {
        for (String c : r.getColumns()) {
            if (c.equalsIgnoreCase(column)) {
                return r.get(c);
            }
        }
        return null;
    }

    static long toLong(Object v)
    {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return new java.math.BigDecimal(v.toString().trim()).longValue();
    }

    static boolean toBoolean(Object v)
    {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equals("1");
    }

    static Long toTime(Object v)
    {
        if (v == null) {
            return null;
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return java.sql.Timestamp.valueOf(s).getTime();
        } catch (IllegalArgumentException e) {
            return Long.valueOf(s);
        }
    }

    /** An amount in a unit of time as milliseconds; null when the amount or the unit is not usable. */
    static Long toMillis(Object amount, String unit, String defaultUnit)
    {
        if (amount == null) {
            return null;
        }
        long n;
        try {
            n = toLong(amount);
        } catch (NumberFormatException e) {
            return null;
        }
        String u = (unit == null || unit.trim().isEmpty() ? defaultUnit : unit).trim().toLowerCase();
        if (u.endsWith("s")) {
            u = u.substring(0, u.length() - 1);
        }
        switch (u) {
            case "millisecond":
                return n;
            case "second":
                return n * 1000L;
            case "minute":
                return n * 60000L;
            case "hour":
                return n * 3600000L;
            case "day":
                return n * DAY_MS;
            case "week":
                return n * 7 * DAY_MS;
            default:
                return null;
        }
    }
}
