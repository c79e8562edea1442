/*
 * Part of the stand-in for the vendor web framework's table component: SQL over the per-day tables
 * (a daily table's rows of one day live in <Table>_yyMMdd). union() repeats an SQL text once per
 * day of a period: %Table% placeholders become that day's table when it exists (else the table
 * itself), %starttime% and %endtime% the day's part of the period in epoch milliseconds.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DayTables
{
    private static final Logger LOGGER = Logger.getLogger(DayTables.class.getName());
    private static final Pattern TABLE = Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)%");

    private DayTables() { }

    /** The day suffix of a time: "_yyMMdd". */
    public static String suffix(long time)
    {
        return new SimpleDateFormat("_yyMMdd").format(new Date(time));
    }

    /** Whether the table exists in the database. */
    public static boolean exists(String table)
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM information_schema.TABLES"
                        + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?")) {
            ps.setString(1, table.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot look up the table " + table, e);
            return false;
        }
    }

    /** The table of that day when it exists, else the table itself. */
    public static String dayTable(String table, long time)
    {
        String t = table + suffix(time);
        return exists(t) ? t : table;
    }

    /**
     * The SQL once per day from start to end (a start of -1 is today's midnight, an end of -1 now),
     * joined with UNION ALL.
     */
    public static String union(String sql, long start, long end)
    {
        Calendar cal = Calendar.getInstance();
        if (start < 0) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            start = cal.getTimeInMillis();
        }
        if (end < 0) {
            end = System.currentTimeMillis();
        }
        if (end < start) {
            end = start;
        }
        StringBuilder sb = new StringBuilder();
        long dayStart = start;
        do {
            cal.setTimeInMillis(dayStart);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            long dayEnd = Math.min(cal.getTimeInMillis(), end);
            if (sb.length() > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append(forDay(sql, dayStart, dayEnd));
            dayStart = cal.getTimeInMillis() + 1;
        } while (dayStart <= end);
        return sb.toString();
    }

    /** The SQL for one day: tables of that day, the day's bounds. */
    public static String forDay(String sql, long dayStart, long dayEnd)
    {
        Matcher m = TABLE.matcher(sql);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String rep;
            if (name.equals("starttime")) {
                rep = String.valueOf(dayStart);
            } else if (name.equals("endtime")) {
                rep = String.valueOf(dayEnd);
            } else {
                rep = dayTable(name, dayStart);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** A quoted, escaped MySQL string literal. */
    public static String sqlString(String v)
    {
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("''"); break;
                case '\0': break;
                default: sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }
}
