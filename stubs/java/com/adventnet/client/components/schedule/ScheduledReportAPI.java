/*
 * Stand-in for the vendor web framework's scheduled report API: reports (views rendered as PDF,
 * CSV or XLS) mailed at the times of a schedule, kept by name.
 *
 * A scheduled report is stored as:
 * - a Schedule row named after the report, with its times: a Periodic row (START_DATE, TIME_PERIOD
 *   in seconds; END_DATE when the table has the column) or a Calendar row (REPEAT_FREQUENCY,
 *   TIME_OF_DAY in seconds, DAY_OF_WEEK; DATE_OF_MONTH when the table has the column, else the
 *   schedule runs daily and the task keeps only the chosen date);
 * - a ScheduledReport row (keyed by the Schedule's SCHEDULE_ID; REPORT_NAME unique) with the rest
 *   of the details, and ScheduledReportParams rows for the view parameters;
 * - the task ScheduledReportTask (TaskEngine_Task row "ScheduledReportTask", made on first use)
 *   scheduled on it through the task scheduler ("Scheduler" bean), skipping missed times when the
 *   details say so.
 * Everything is written through the persistence bean, so inside a caller's transaction it commits
 * or rolls back with the caller's work. Deleting the Schedule row removes the rest (foreign keys).
 * The mail server's host, port and login are read from the Mail_Server row of the details' mail
 * context (NAME) when the report runs, so they follow later changes of the mail settings.
 */
package com.adventnet.client.components.schedule;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.internal.SchedulerBean;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ScheduledReportAPI
{
    private static final Logger LOGGER = Logger.getLogger(ScheduledReportAPI.class.getName());

    /** The task (TaskEngine_Task.TASK_NAME) that runs every scheduled report. */
    public static final String TASK_NAME = "ScheduledReportTask";
    public static final String TASK_CLASS = "com.adventnet.client.components.schedule.ScheduledReportTask";

    static final String REPORT_TABLE = "ScheduledReport";
    static final String PARAMS_TABLE = "ScheduledReportParams";

    private ScheduledReportAPI() { }

    // ---------------------------------------------------------------- the called API

    /** Whether a scheduled report of this name exists. */
    public static boolean isScheduleExists(String scheduleName) throws Exception
    {
        return scheduleName != null && reportRow(persistence(), scheduleName) != null;
    }

    /** The details of the scheduled report, or null when there is none of that name. */
    public static ScheduledReportDetails getScheduleDetails(String scheduleName) throws Exception
    {
        Persistence pers = persistence();
        Row report = scheduleName == null ? null : reportRow(pers, scheduleName);
        return report == null ? null : detailsOf(pers, report);
    }

    /** Stores the scheduled report and schedules it; fails when the name is taken. */
    public static void createScheduledReport(String scheduleName, ScheduledReportDetails details) throws Exception
    {
        if (scheduleName == null || scheduleName.trim().length() == 0) {
            throw new IllegalArgumentException("A scheduled report needs a name");
        }
        if (details == null) {
            throw new IllegalArgumentException("No details for the scheduled report " + scheduleName);
        }
        Persistence pers = persistence();
        if (reportRow(pers, scheduleName) != null) {
            throw new Exception("A scheduled report named " + scheduleName + " exists already");
        }
        if (firstRow(pers, "Schedule", "SCHEDULE_NAME", scheduleName) != null) {
            throw new Exception("A schedule named " + scheduleName + " exists already");
        }
        ensureTask(pers);

        WritableDataObject dobj = new WritableDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", scheduleName);
        dobj.addRow(schedule);
        // the rows that refer to the Schedule row share its key, generated when the rows are added
        Object scheduleId = schedule.get("SCHEDULE_ID");
        Row times = timesRow(details);
        times.set("SCHEDULE_ID", scheduleId);
        dobj.addRow(times);
        Row report = new Row(REPORT_TABLE);
        report.set("SCHEDULE_ID", scheduleId);
        report.set("REPORT_NAME", scheduleName);
        fillReportRow(report, details);
        dobj.addRow(report);
        HashMap params = details.getParameters();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() == null) {
                continue;
            }
            Row p = new Row(PARAMS_TABLE);
            p.set("SCHEDULE_ID", scheduleId);
            p.set("PARAM_NAME", String.valueOf(e.getKey()));
            p.set("PARAM_VALUE", e.getValue() == null ? null : String.valueOf(e.getValue()));
            dobj.addRow(p);
        }
        pers.add(dobj);

        Scheduler scheduler = scheduler();
        scheduler.scheduleTask(scheduleName, TASK_NAME, null);
        scheduler.setScheduledTaskSkipStatus(scheduleName, TASK_NAME, details.getSkipMissedSchedules());
        LOGGER.log(Level.INFO, "Scheduled report {0} created: {1}", new Object[] {scheduleName, details});
    }

    /** Replaces the details (and times) of the scheduled report, creating it when it is missing. */
    public static void updateScheduledReport(String scheduleName, ScheduledReportDetails details) throws Exception
    {
        if (isScheduleExists(scheduleName)) {
            deleteScheduledReport(scheduleName);
        }
        createScheduledReport(scheduleName, details);
    }

    /** Unschedules and removes the scheduled report; nothing happens when there is none. */
    public static void deleteScheduledReport(String scheduleName) throws Exception
    {
        Persistence pers = persistence();
        Row schedule = firstRow(pers, "Schedule", "SCHEDULE_NAME", scheduleName);
        if (schedule == null) {
            return;
        }
        scheduler().unscheduleTask(scheduleName, TASK_NAME);
        Object id = schedule.get("SCHEDULE_ID");
        pers.delete(new Criteria(new Column(PARAMS_TABLE, "SCHEDULE_ID"), id, 0));
        pers.delete(new Criteria(new Column(REPORT_TABLE, "SCHEDULE_ID"), id, 0));
        for (String t : new String[] {"Periodic", "Calendar"}) {
            pers.delete(new Criteria(new Column(t, "SCHEDULE_ID"), id, 0));
        }
        pers.delete(new Criteria(new Column("Schedule", "SCHEDULE_ID"), id, 0));
        LOGGER.log(Level.INFO, "Scheduled report {0} deleted", scheduleName);
    }

    // ---------------------------------------------------------------- for the task

    /** The name and details of the scheduled report of the schedule, or null. */
    static Object[] reportOfSchedule(long scheduleId) throws Exception
    {
        Persistence pers = persistence();
        Row report = firstRow(pers, REPORT_TABLE, "SCHEDULE_ID", Long.valueOf(scheduleId));
        if (report == null) {
            return null;
        }
        return new Object[] {report.get("REPORT_NAME"), detailsOf(pers, report)};
    }

    /** Whether the Calendar table keeps DATE_OF_MONTH (else monthly reports run on a daily schedule). */
    static boolean calendarHasDateOfMonth()
    {
        return hasColumn("Calendar", "DATE_OF_MONTH");
    }

    /** Removes the report's task from its schedule, keeping the report (a report that ran once). */
    static void unschedule(String scheduleName) throws Exception
    {
        scheduler().unscheduleTask(scheduleName, TASK_NAME);
    }

    static Persistence persistence() throws Exception
    {
        return (Persistence) BeanUtil.lookup("Persistence");
    }

    // ---------------------------------------------------------------- rows

    private static Scheduler scheduler()
    {
        try {
            Object bean = BeanUtil.lookup("Scheduler");
            if (bean instanceof Scheduler) {
                return (Scheduler) bean;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No Scheduler bean registered; using the scheduler directly", e);
        }
        return new SchedulerBean();
    }

    private static void ensureTask(Persistence pers) throws Exception
    {
        Row task = firstRow(pers, "TaskEngine_Task", "TASK_NAME", TASK_NAME);
        if (task != null) {
            if (!TASK_CLASS.equals(task.get("CLASS_NAME"))) {
                throw new Exception("The task " + TASK_NAME + " runs " + task.get("CLASS_NAME") + ", not " + TASK_CLASS);
            }
            return;
        }
        WritableDataObject dobj = new WritableDataObject();
        Row r = new Row("TaskEngine_Task");
        r.set("TASK_NAME", TASK_NAME);
        r.set("CLASS_NAME", TASK_CLASS);
        dobj.addRow(r);
        pers.add(dobj);
    }

    /** The Periodic or Calendar row of the details' times. */
    private static Row timesRow(ScheduledReportDetails d) throws Exception
    {
        if ("CALENDAR".equalsIgnoreCase(d.getTypeOfSchedule())) {
            String freq = d.getRepeatFrequency() == null ? "daily" : d.getRepeatFrequency().trim().toLowerCase();
            if (!freq.equals("daily") && !freq.equals("weekly") && !freq.equals("monthly")) {
                throw new IllegalArgumentException("Unknown repeat frequency " + d.getRepeatFrequency());
            }
            if (d.getTimeOfDay() < 0 || d.getTimeOfDay() >= 24L * 3600) {
                throw new IllegalArgumentException("The time of day must be 0 to 86399 seconds, not " + d.getTimeOfDay());
            }
            if (freq.equals("weekly") && (d.getDayOfWeek() < 1 || d.getDayOfWeek() > 7)) {
                throw new IllegalArgumentException("The day of week must be 1 (Sunday) to 7, not " + d.getDayOfWeek());
            }
            if (freq.equals("monthly") && (d.getDateOfMonth() < 1 || d.getDateOfMonth() > 31)) {
                throw new IllegalArgumentException("The date of month must be 1 to 31, not " + d.getDateOfMonth());
            }
            Row cal = new Row("Calendar");
            cal.set("TIME_OF_DAY", Long.valueOf(d.getTimeOfDay()));
            cal.set("UNIT_OF_TIME", "seconds");
            if (freq.equals("weekly")) {
                cal.set("DAY_OF_WEEK", Integer.valueOf(d.getDayOfWeek()));
            }
            if (freq.equals("monthly")) {
                if (calendarHasDateOfMonth()) {
                    cal.set("DATE_OF_MONTH", Integer.valueOf(d.getDateOfMonth()));
                } else {
                    // the task keeps only the runs on the chosen date
                    freq = "daily";
                }
            }
            cal.set("REPEAT_FREQUENCY", freq);
            return cal;
        }
        if (!"PERIODIC".equalsIgnoreCase(d.getTypeOfSchedule())) {
            throw new IllegalArgumentException("Unknown type of schedule " + d.getTypeOfSchedule());
        }
        if (d.getStartDate() == null) {
            throw new IllegalArgumentException("A periodic schedule needs a start date");
        }
        long period = d.getTimePeriod() > 0 ? d.getTimePeriod() : 3600L;
        Row per = new Row("Periodic");
        per.set("START_DATE", d.getStartDate());
        per.set("TIME_PERIOD", Long.valueOf(period));
        per.set("UNIT_OF_TIME", "seconds");
        per.set("EXECUTE_IMMEDIATELY", Integer.valueOf(0));
        if (d.getEndDate() != null && hasColumn("Periodic", "END_DATE")) {
            per.set("END_DATE", d.getEndDate());
        }
        return per;
    }

    private static void fillReportRow(Row r, ScheduledReportDetails d) throws Exception
    {
        r.set("VIEWNAMES", d.getViewName());
        r.set("INFO", d.getInfo());
        r.set("REPORT_FORMAT", d.getFormatOfReport() == null ? "pdf" : d.getFormatOfReport().toLowerCase());
        r.set("SKIP_MISSED", Boolean.valueOf(d.getSkipMissedSchedules()));
        r.set("MAIL_CONTEXT", d.getMailContextName());
        r.set("FROM_ADDRESS", d.getFromAddress());
        r.set("TO_ADDRESS", d.getToAddress());
        r.set("SUBJECT", d.getSubject());
        r.set("USER_MESSAGE", d.getUserMessage());
        r.set("ATTACHMENT_NAME", d.getAttachmentName());
        r.set("TYPE_OF_SENDING", d.getTypeOfSending());
        r.set("MAX_FILE_SIZE", Integer.valueOf(d.getMaximumFileSize()));
        r.set("SCHEDULE_TYPE", d.getTypeOfSchedule() == null ? null : d.getTypeOfSchedule().toUpperCase());
        r.set("START_DATE", Long.valueOf(d.getStartDate() == null ? -1L : d.getStartDate().getTime()));
        r.set("END_DATE", Long.valueOf(d.getEndDate() == null ? -1L : d.getEndDate().getTime()));
        r.set("TIME_PERIOD", Long.valueOf(d.getTimePeriod()));
        r.set("TIME_OF_DAY", Long.valueOf(d.getTimeOfDay()));
        r.set("REPEAT_FREQUENCY", d.getRepeatFrequency());
        r.set("DAY_OF_WEEK", Integer.valueOf(d.getDayOfWeek()));
        r.set("DATE_OF_MONTH", Integer.valueOf(d.getDateOfMonth()));
    }

    private static ScheduledReportDetails detailsOf(Persistence pers, Row r) throws Exception
    {
        ScheduledReportDetails d = new ScheduledReportDetails();
        d.setViewName((String) r.get("VIEWNAMES"));
        d.setInfo((String) r.get("INFO"));
        d.setFormatOfReport((String) r.get("REPORT_FORMAT"));
        d.setSkipMissedSchedules(toBoolean(r.get("SKIP_MISSED")));
        d.setMailContextName((String) r.get("MAIL_CONTEXT"));
        d.setFromAddress((String) r.get("FROM_ADDRESS"));
        d.setToAddress((String) r.get("TO_ADDRESS"));
        d.setSubject((String) r.get("SUBJECT"));
        d.setUserMessage((String) r.get("USER_MESSAGE"));
        d.setAttachmentName((String) r.get("ATTACHMENT_NAME"));
        d.setTypeOfSending((String) r.get("TYPE_OF_SENDING"));
        d.setMaximumFileSize((int) toLong(r.get("MAX_FILE_SIZE"), 0));
        d.setTypeOfSchedule((String) r.get("SCHEDULE_TYPE"));
        long start = toLong(r.get("START_DATE"), -1);
        long end = toLong(r.get("END_DATE"), -1);
        d.setStartDate(start < 0 ? null : new Timestamp(start));
        d.setEndDate(end < 0 ? null : new Timestamp(end));
        d.setTimePeriod(toLong(r.get("TIME_PERIOD"), -1));
        d.setTimeOfDay(toLong(r.get("TIME_OF_DAY"), -1));
        d.setRepeatFrequency((String) r.get("REPEAT_FREQUENCY"));
        d.setdayOfWeek((int) toLong(r.get("DAY_OF_WEEK"), -1));
        d.setDateOfMonth((int) toLong(r.get("DATE_OF_MONTH"), -1));

        HashMap params = new HashMap();
        Object id = r.get("SCHEDULE_ID");
        DataObject pd = pers.get(PARAMS_TABLE, new Criteria(new Column(PARAMS_TABLE, "SCHEDULE_ID"), id, 0));
        for (Iterator it = pd.getRows(PARAMS_TABLE); it.hasNext();) {
            Row p = (Row) it.next();
            params.put(p.get("PARAM_NAME"), p.get("PARAM_VALUE"));
        }
        d.setParameters(params);

        String context = d.getMailContextName();
        Row mail = context == null ? null : firstRow(pers, "Mail_Server", "NAME", context);
        if (mail != null) {
            d.setHost((String) mail.get("SERVER_NAME"));
            Object port = mail.get("PORT");
            d.setPort(port == null ? null : Integer.valueOf((int) toLong(port, 25)));
            d.setUserName((String) mail.get("USER_NAME"));
            d.setPassword((String) mail.get("PASSWORD"));
        }
        return d;
    }

    private static Row reportRow(Persistence pers, String name) throws Exception
    {
        return firstRow(pers, REPORT_TABLE, "REPORT_NAME", name);
    }

    static Row firstRow(Persistence pers, String table, String column, Object value) throws Exception
    {
        DataObject dobj = pers.get(table, new Criteria(new Column(table, column), value, 0));
        return dobj.getRow(table);
    }

    private static boolean hasColumn(String table, String column)
    {
        TableDefinition td = MetaDataUtil.getDefinition(table);
        return td != null && td.getColumnIndex(column) > 0;
    }

    private static long toLong(Object v, long dflt)
    {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        if (v != null) {
            try {
                return Long.parseLong(v.toString().trim());
            } catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    private static boolean toBoolean(Object v)
    {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && Boolean.parseBoolean(v.toString());
    }
}
