package com.adventnet.voip.webclient.util;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.voip.server.util.DateBasedTablesUtil;
import com.adventnet.voip.server.util.VoIPCommonQueryUtil;
import com.adventnet.voip.server.util.VoIPCommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * SQL of the web client's table views, charts and reports. Most members return SQL text (a whole
 * query, or a table expression a view template puts in its FROM clause); the createXxxTempTable
 * members also run it: they make a work table for one request, which dropTempTable removes.
 *
 * Day tables: the rows of one day live in the table named by the base name and the day suffix
 * (DateBasedTablesUtil); a period of several days is read as the UNION ALL of its days' queries,
 * each bounded to its part of the period.
 */
public class VoIPQueryUtil
{
    private static final Logger OUT = Logger.getLogger(VoIPQueryUtil.class.getName());

    /** The report y-columns that are QoS averages (a row without QoS data has none). */
    public static final List<String> REPORTQOSCOLUMNS = Collections.unmodifiableList(Arrays.asList("MOS", "DELAY", "JITTER", "LOSS"));

    private static final String TEMP_TABLE_PREFIX = "VQTmp_";
    private static final AtomicLong TEMP_COUNTER = new AtomicLong();

    /** Call MOS: the QoS-count weighted average of its call parts' MOS. */
    private static final String CALL_MOS_TABLE = "(SELECT CALLID, ROUND(SUM(MOS*QOSCOUNT)/SUM(QOSCOUNT),1) MOS FROM %CallPartSummary% WHERE QOSCOUNT > 0 GROUP BY CALLID)";

    /** The columns of a call list row (aliases as the live call list names them). */
    private static final String CALL_LIST_COLUMNS = "cd.CALLID callid, pi.NAME init_name, pr.NAME recv_name, pi.URL init_URL, pr.URL recv_URL, "
        + "pi.IPADDRESS init_ip, pr.IPADDRESS recv_ip, cd.CALLINITTIME inittime, "
        + "(CASE WHEN cd.CALLSTARTTIME IS NULL THEN NULL WHEN cd.CALLENDTIME IS NULL THEN ROUND((UNIX_TIMESTAMP()*1000-cd.CALLSTARTTIME)/1000) ELSE ROUND((cd.CALLENDTIME-cd.CALLSTARTTIME)/1000) END) duration, "
        + "pc.DESCRIPTION callstatus, cd.CALLSTATUS statuscode, pc.STATUS statusgroup, pm.PROTOCOLNAME protocolname, cq.MOS MOS, "
        + "cd.PROTOCOLINDEX proindex, cd.CALLIDENTIFIER callidentifier";

    /** The joins of a call list row around CallDetails cd (day tables as %Table% placeholders). */
    private static final String CALL_LIST_JOINS = " INNER JOIN ProtocolCode pc ON cd.CALLSTATUS = pc.CODE AND pc.PROTOCOLINDEX = (SELECT MAX(pcx.PROTOCOLINDEX) FROM ProtocolCode pcx WHERE pcx.CODE = cd.CALLSTATUS AND pcx.PROTOCOLINDEX IN (cd.PROTOCOLINDEX,0))"
        + " LEFT JOIN ProtocolMap pm ON pm.PROTOCOLINDEX = cd.PROTOCOLINDEX"
        + " LEFT JOIN %CallPartInfo% cpii ON cpii.CALLID = cd.CALLID AND cpii.ISINITIATOR = 1"
        + " LEFT JOIN %Participant% pi ON pi.PARTICIPANTID = cpii.PARTICIPANTID"
        + " LEFT JOIN %CallPartInfo% cpir ON cpir.CALLID = cd.CALLID AND cpir.ISINITIATOR = 0"
        + " LEFT JOIN %Participant% pr ON pr.PARTICIPANTID = cpir.PARTICIPANTID"
        + " LEFT JOIN " + CALL_MOS_TABLE + " cq ON cq.CALLID = cd.CALLID";

    private static final String[] CALL_TABLES = new String[] {"CallDetails", "CallPartInfo", "Participant", "CallPartSummary"};

    /** The TZS statistics of one endpoint summed over days, with the report's derived columns. */
    private static final String CANNED_COLUMNS = "SUM(SUCCESSINCALLS) INCALLS, SUM(SUCCESSOUTCALLS) OUTCALLS, SUM(SUCCESSINCALLS+SUCCESSOUTCALLS) TOTALCALLS, "
        + "SUM(TOTALINDURATION) INDURATION, SUM(TOTALOUTDURATION) OUTDURATION, SUM(TOTALINDURATION+TOTALOUTDURATION) TOTALDURATION, "
        + "SUM(INOCTETCOUNT) INOCTETS, SUM(OUTOCTETCOUNT) OUTOCTETS, SUM(INOCTETCOUNT+OUTOCTETCOUNT) TOTALOCTETS, "
        + "SUM(QOSINSTATCOUNT+QOSOUTSTATCOUNT) QOSCOUNT, "
        + "SUM(TOTALINMOS+TOTALOUTMOS)/SUM(QOSINSTATCOUNT+QOSOUTSTATCOUNT) MOS";

    /** The TZS columns CANNED_COLUMNS sums, in the order getEPCallStatQuery gives them. */
    private static final String STAT_COLUMNS = "SUCCESSINCALLS, SUCCESSOUTCALLS, TOTALINDURATION, TOTALOUTDURATION, INOCTETCOUNT, "
        + "OUTOCTETCOUNT, QOSINSTATCOUNT, QOSOUTSTATCOUNT, TOTALINMOS, TOTALOUTMOS";

    private VoIPQueryUtil()
    {
    }

    // ------------------------------------------------------------------ helpers

    /** A quoted, escaped SQL string literal. */
    static String sqlString(String value)
    {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "''").replace("\0", "") + "'";
    }

    /** The endpoint key column a view names: PHONEID, IPADDRESS, URL or NAME (PHONEID for anything else). */
    static String keyColumn(String column)
    {
        if (column != null) {
            String c = column.trim().toUpperCase();
            if (c.equals("IPADDRESS") || c.equals("URL") || c.equals("NAME") || c.equals("PHONEID")) {
                return c;
            }
        }
        return "PHONEID";
    }

    /** Midnight of the day of the time. */
    static long dayStart(long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** Today's midnight when the start is unknown (-1). */
    static long startOrToday(long starttime)
    {
        return starttime == -1 ? dayStart(System.currentTimeMillis()) : starttime;
    }

    /** Now when the end is unknown (-1). */
    static long endOrNow(long endtime)
    {
        return endtime == -1 ? System.currentTimeMillis() : endtime;
    }

    /** Whether the period s - e covers the day from its midnight to dayEnd (its last minute may be missing). */
    static boolean coversWholeDay(long s, long e, long day, long dayEnd)
    {
        return s <= day && e >= dayEnd - 60000;
    }

    /** The midnights of the days from the start's day to the end's day. */
    static List<Long> days(long starttime, long endtime)
    {
        List<Long> days = new ArrayList<Long>();
        long s = startOrToday(starttime);
        long e = endOrNow(endtime);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dayStart(s));
        while (cal.getTimeInMillis() <= e) {
            days.add(cal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (days.isEmpty()) {
            days.add(dayStart(s));
        }
        return days;
    }

    /** The day tables of the base table that exist for the days of the period, oldest first. */
    static List<String> existingDayTables(String baseTable, long starttime, long endtime)
    {
        List<String> tables = new ArrayList<String>();
        for (long day : days(starttime, endtime)) {
            String t = baseTable + DateBasedTablesUtil.getAppendTableName(day);
            if (DateBasedTablesUtil.isDateBasedTableAvailable(t)) {
                tables.add(t);
            }
        }
        return tables;
    }

    /**
     * The query once per day of the period, joined with UNION ALL: %Table% becomes that day's table
     * (the base table when the day has none), %starttime% / %endtime% the day's part of the period.
     */
    static String unionOverDays(String query, String[] tables, long starttime, long endtime)
    {
        long s = startOrToday(starttime);
        long e = endOrNow(endtime);
        StringBuilder sb = new StringBuilder();
        for (long day : days(s, e)) {
            long from = Math.max(day, s);
            long to = Math.min(VoIPCommonQueryUtil.getOtherEndTime(day, true), e);
            String q = query;
            for (String table : tables) {
                q = q.replace("%" + table + "%", VoIPCommonQueryUtil.getTableName(table, day));
            }
            q = q.replace(VoIPCommonQueryUtil.STARTTIME_REPLACE_STRING, String.valueOf(from));
            q = q.replace(VoIPCommonQueryUtil.ENDTIME_REPLACE_STRING, String.valueOf(to));
            if (sb.length() > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append(q);
        }
        return sb.toString();
    }

    /** Runs an SQL statement that returns no rows. */
    private static void execute(String sql) throws SQLException
    {
        OUT.log(Level.FINE, "Executing {0}", sql);
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            stmt.execute(sql);
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    private static String newTempTableName()
    {
        return TEMP_TABLE_PREFIX + System.currentTimeMillis() + "_" + TEMP_COUNTER.incrementAndGet();
    }

    private static String where(String... conditions)
    {
        StringBuilder sb = new StringBuilder();
        for (String c : conditions) {
            if (c == null || c.trim().length() == 0) {
                continue;
            }
            sb.append(sb.length() == 0 ? " WHERE " : " AND ").append("(").append(c).append(")");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ sorting

    /**
     * The view's sort: {column, " ORDER BY `column` ASC|DESC"} from the sort state (_SB, _SO; the
     * URL state first), else the view's sort column (ACTableViewConfig.SORTCOLUMN) in descending
     * order; {"", ""} when the view is not sorted.
     */
    public static String[] getSorting(ViewContext viewCtx) throws Exception
    {
        String column = getSortColumn(viewCtx);
        if (column == null) {
            return new String[] {"", ""};
        }
        return new String[] {column, " ORDER BY `" + column + "` " + getSortOrder(viewCtx)};
    }

    /** The sort state as {column, "ASC"|"DESC"}, or null when no sort column is chosen. */
    public static String[] getSortProps(ViewContext viewCtx)
    {
        Object column = viewCtx.getURLStateParameter("_SB");
        if (column == null) {
            column = viewCtx.getStateParameter("_SB");
        }
        if (column == null) {
            return null;
        }
        return new String[] {String.valueOf(column).replace("`", ""), getSortOrder(viewCtx)};
    }

    private static String getSortColumn(ViewContext viewCtx) throws Exception
    {
        Object column = viewCtx.getURLStateParameter("_SB");
        if (column == null) {
            column = viewCtx.getStateParameter("_SB");
        }
        if (column == null) {
            DataObject viewConfig = viewCtx.getModel().getViewConfiguration();
            if (viewConfig.containsTable("ACTableViewConfig")) {
                column = viewConfig.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
            }
        }
        if (column == null) {
            return null;
        }
        String name = String.valueOf(column).replace("`", "").trim();
        return name.matches("[A-Za-z0-9_.\\- ]+") ? name : null;
    }

    private static String getSortOrder(ViewContext viewCtx)
    {
        Object order = viewCtx.getURLStateParameter("_SO");
        if (order == null) {
            order = viewCtx.getStateParameter("_SO");
        }
        if (order == null) {
            return "DESC";
        }
        return String.valueOf(order).toUpperCase().startsWith("A") ? "ASC" : "DESC";
    }

    /** The call column a call list page can be sorted by inside its sub-query, or null. */
    private static String callSortExpression(String column)
    {
        if (column == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("callid", "cd.CALLID");
        map.put("inittime", "cd.CALLINITTIME");
        map.put("statuscode", "cd.CALLSTATUS");
        map.put("proindex", "cd.PROTOCOLINDEX");
        map.put("callidentifier", "cd.CALLIDENTIFIER");
        map.put("duration", "(IFNULL(cd.CALLENDTIME, UNIX_TIMESTAMP()*1000)-cd.CALLSTARTTIME)");
        map.put("mos", "cq.MOS");
        return map.get(column.toLowerCase());
    }

    /** The registration column a registration page can be sorted by inside its sub-query, or null. */
    private static String registrationSortExpression(String column)
    {
        if (column == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("registrationid", "regs.REGISTRATIONID");
        map.put("registrationtime", "regs.REGTIME");
        map.put("regtime", "regs.REGTIME");
        map.put("fromurl", "regs.FROMURL");
        map.put("expires", "regs.EXPIRES");
        map.put("status", "regs.STATUS");
        return map.get(column.toLowerCase());
    }

    // ------------------------------------------------------------------ work tables

    /** Drops a work table made by one of the createXxxTempTable members. */
    public static void dropTempTable(String tempTableName)
    {
        if (tempTableName == null || !tempTableName.matches(TEMP_TABLE_PREFIX + "[0-9_]+")) {
            OUT.log(Level.WARNING, "Not a work table: {0}", tempTableName);
            return;
        }
        try {
            execute("DROP TABLE IF EXISTS " + tempTableName);
        } catch (SQLException e) {
            OUT.log(Level.WARNING, "Cannot drop the work table " + tempTableName, e);
        }
    }

    /**
     * Makes a work table of the endpoints of one page of an endpoint view: column
     * &lt;column&gt;TEMP holding the endpoints' key values (EndpointsList, monitored endpoints only
     * when the licence limits them), in the resource group and matching the search, sorted by the
     * key and limited to the page. Returns its name.
     */
    public static String createEPTempTable(String column, String limit, String sortClause, String resGrpCriteria, String searchCriteria) throws Exception
    {
        String key = keyColumn(column);
        String name = newTempTableName();
        String resGrp = resGrpCriteria == null ? null : resGrpCriteria.replaceAll("Participant", "p");
        String order = " ORDER BY " + key + ((sortClause != null && sortClause.toUpperCase().contains("DESC") && sortClause.toUpperCase().contains(key)) ? " DESC" : " ASC");
        String sql = "CREATE TABLE " + name + " AS SELECT DISTINCT p." + key + " " + key + "TEMP FROM EndpointsList p"
            + VoIPUtil.getPartSieveJoinQuery("p") + where(resGrp, searchCriteria) + order + (limit == null ? "" : limit);
        execute(sql);
        return name;
    }

    /**
     * Makes a work table of the registered endpoints (URL) of one page of the registration
     * summary: column URLTEMP, matching the search, sorted and limited. Returns its name.
     */
    public static String createRegSummaryTempTable(String limit, String sortClause, String searchCriteria) throws Exception
    {
        String name = newTempTableName();
        String sql = "CREATE TABLE " + name + " AS SELECT DISTINCT rs.URL URLTEMP FROM RegEPStat rs" + where(searchCriteria)
            + " ORDER BY rs.URL" + (sortClause != null && sortClause.toUpperCase().contains("DESC") ? " DESC" : " ASC") + (limit == null ? "" : limit);
        execute(sql);
        return name;
    }

    /**
     * Makes a work table of the endpoints a predefined report ranks: column &lt;column&gt;TEMP, the
     * endpoints the canned-report task flagged in reportType (ISOUTCALLS, ISPOORMOS, ...) for the
     * period (daily flags for whole days, hourly flags for part days); when the task flagged none,
     * every endpoint with statistics in the period. Returns its name.
     */
    public static String createCannedReportTempTable(long starttime, long endtime, String reportType, String column) throws Exception
    {
        String key = keyColumn(column);
        String flag = reportType == null ? "" : reportType.trim().toUpperCase();
        if (!flag.matches("IS[A-Z]+")) {
            flag = null;
        }
        String statSuffix = key.equals("IPADDRESS") ? "IP" : "PHONEID";
        long s = startOrToday(starttime);
        long e = endOrNow(endtime);
        List<String> parts = new ArrayList<String>();
        if (flag != null) {
            for (long day : days(s, e)) {
                long dayEnd = VoIPCommonQueryUtil.getOtherEndTime(day, true);
                boolean wholeDay = coversWholeDay(s, e, day, dayEnd);
                String suffix = DateBasedTablesUtil.getAppendTableName(day);
                if (wholeDay && DateBasedTablesUtil.isDateBasedTableAvailable("DRSTAT_" + statSuffix + suffix)) {
                    parts.add("SELECT " + key + " FROM DRSTAT_" + statSuffix + suffix + " WHERE " + flag + " = 1");
                } else if (DateBasedTablesUtil.isDateBasedTableAvailable("HRSTAT_" + statSuffix + suffix)) {
                    parts.add("SELECT " + key + " FROM HRSTAT_" + statSuffix + suffix + " WHERE " + flag + " = 1 AND STATTIME BETWEEN "
                        + Math.max(s, day) + " AND " + Math.min(e, dayEnd) + "");
                }
            }
        }
        String name = newTempTableName();
        String columnType = key.equals("IPADDRESS") ? "BIGINT" : "VARCHAR(255)";
        execute("CREATE TABLE " + name + " (" + key + "TEMP " + columnType + ", UNIQUE KEY (" + key + "TEMP))");
        if (!parts.isEmpty()) {
            execute("INSERT IGNORE INTO " + name + " SELECT " + key + " FROM (" + String.join(" UNION ALL ", parts) + ") flagged");
        }
        if (parts.isEmpty() || !hasRows(name)) {
            List<String> tzs = new ArrayList<String>();
            for (String t : existingDayTables("TZS_" + key, s, e)) {
                tzs.add("SELECT " + key + " FROM " + t);
            }
            if (!tzs.isEmpty()) {
                execute("INSERT IGNORE INTO " + name + " SELECT " + key + " FROM (" + String.join(" UNION ALL ", tzs) + ") active");
            }
        }
        return name;
    }

    private static boolean hasRows(String table) throws SQLException
    {
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            java.sql.ResultSet rs = stmt.executeQuery("SELECT 1 FROM " + table + " LIMIT 1");
            return rs.next();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (conn != null) {
                conn.close();
            }
        }
    }

    // ------------------------------------------------------------------ SQL views by name

    /** The SQL view of the predefined reports (one view for every period and key column). */
    public static Object getEndPointCV(long starttime, long endtime, String column)
    {
        return getEndPointCVId("CannedReport");
    }

    /** The id (CustomViewConfiguration.CVID) of the SQL view of this name, or null. */
    public static Object getEndPointCVId(String cvName)
    {
        try {
            Criteria crit = new Criteria(new Column("CustomViewConfiguration", "CVNAME"), cvName, 0);
            DataObject cvDO = VoIPCommonUtil.CACHEDPERSISTENCE.get("CustomViewConfiguration", crit);
            if (cvDO.containsTable("CustomViewConfiguration")) {
                return cvDO.getFirstValue("CustomViewConfiguration", "CVID");
            }
        } catch (Exception e) {
            OUT.log(Level.WARNING, "Cannot read the SQL view " + cvName, e);
        }
        // The view's name serves as well when its row cannot be read.
        return cvName;
    }

    /** The SQL view of the call list of a period: a single day's own view, else the view over several days. */
    public static Object getMultiDayCallListCVId(long starttime, long endtime)
    {
        if (starttime != -1 && endtime != -1 && !VoIPCommonQueryUtil.isSingleDayDuration(starttime, endtime)) {
            return getEndPointCVId("MultiDayCallList");
        }
        return getEndPointCVId("CallList");
    }

    // ------------------------------------------------------------------ call and registration pages

    /**
     * The calls of one page of the call list, as a table expression aliased cd: the day's
     * CallDetails rows in the period and matching status, quality and alarm conditions, sorted by
     * the view's sort and limited. When the sort column is not a column of the call itself the day
     * table is returned as it is ("CallDetails_yyMMdd cd"), so that the view pages the whole list.
     */
    public static String getCallListSubQuery(ViewContext viewCtx, String limitVal, String timeCondition, long starttime, String callQuality, String callStatus, String alarmTimeCondition, String alarmStatusCondition) throws Exception
    {
        String dayTable = VoIPCommonQueryUtil.getTableName("CallDetails", startOrToday(starttime));
        String defaultReturn = dayTable + " cd ";
        String[] sort = getSorting(viewCtx);
        String sortExpr = callSortExpression(sort[0]);
        if (sort[0].length() > 0 && sortExpr == null) {
            return defaultReturn;
        }
        String cpsTable = VoIPCommonQueryUtil.getTableName("CallPartSummary", startOrToday(starttime));
        String order = sortExpr == null ? " ORDER BY cd.CALLINITTIME DESC" : " ORDER BY " + sortExpr + " " + getSortOrder(viewCtx);
        String sql = "(SELECT cd.* FROM " + dayTable + " cd"
            + " INNER JOIN ProtocolCode pc ON cd.CALLSTATUS = pc.CODE AND pc.PROTOCOLINDEX = (SELECT MAX(pcx.PROTOCOLINDEX) FROM ProtocolCode pcx WHERE pcx.CODE = cd.CALLSTATUS AND pcx.PROTOCOLINDEX IN (cd.PROTOCOLINDEX,0))"
            + " LEFT JOIN " + CALL_MOS_TABLE.replace("%CallPartSummary%", cpsTable) + " cq ON cq.CALLID = cd.CALLID"
            + where(timeCondition, callStatus, callQuality, alarmTimeCondition, alarmStatusCondition)
            + order + (limitVal == null ? "" : limitVal) + ") cd ";
        return sql;
    }

    /**
     * The registrations of one page of the registration list, as a table expression aliased regs:
     * the day's Registrations rows matching time, phone and status, sorted and limited. When the
     * sort column is not a column of the registration itself the day table is returned as it is.
     */
    public static String getRegistrationSubQuery(ViewContext viewCtx, String limitVal, String timeCondition, String phoneCondition, String statusCondition, long starttime) throws Exception
    {
        String dayTable = VoIPCommonQueryUtil.getTableName("Registrations", startOrToday(starttime));
        String defaultReturn = dayTable + " regs ";
        String[] sort = getSorting(viewCtx);
        String sortExpr = registrationSortExpression(sort[0]);
        if (sort[0].length() > 0 && sortExpr == null) {
            return defaultReturn;
        }
        String order = sortExpr == null ? " ORDER BY regs.REGTIME DESC" : " ORDER BY " + sortExpr + " " + getSortOrder(viewCtx);
        return "(SELECT regs.* FROM " + dayTable + " regs" + where(timeCondition, phoneCondition, statusCondition) + order
            + (limitVal == null ? "" : limitVal) + ") regs ";
    }

    /** The table of that day (the base table when the day has none). */
    public static String getSingleDayQuery(long time, String tableName)
    {
        return VoIPCommonQueryUtil.getTableName(tableName, startOrToday(time));
    }

    /**
     * "SELECT * FROM (...) discalls": the calls of the period whose signalling or media was cut
     * (status 8001-8003, 8100), one row per call with its id, times and status.
     */
    public static String getDisconnectAlarmQuery(long starttime, long endtime)
    {
        String perDay = "SELECT cd.CALLID CALLID, cd.CALLIDENTIFIER CALLIDENTIFIER, cd.CALLINITTIME CALLINITTIME, cd.CALLSTARTTIME CALLSTARTTIME,"
            + " cd.CALLENDTIME CALLENDTIME, cd.CALLSTATUS CALLSTATUS, cd.PROTOCOLINDEX PROTOCOLINDEX FROM %CallDetails% cd"
            + " WHERE cd.CALLSTATUS IN (8001,8002,8003,8100) AND cd.CALLINITTIME BETWEEN %starttime% AND %endtime%";
        return "SELECT * FROM (" + unionOverDays(perDay, new String[] {"CallDetails"}, starttime, endtime) + ") discalls";
    }

    // ------------------------------------------------------------------ counts

    /** The number of calls of a whole day with that status and quality. */
    public static String getCallListCountQuery(String callStatus, String callQuality, long starttime, long endtime)
    {
        return "SELECT COUNT(*) FROM (" + callRowsOverDays(null, null, starttime, endtime) + ") cl"
            + where(statusCondition("cl.statusgroup", callStatus), qualityCondition("cl.MOS", callQuality));
    }

    /** The number of calls of a whole day with that status and quality in which the endpoint took part. */
    public static String getEndpointCallListCountQuery(String callStatus, String callQuality, String participant, String column, long starttime, long endtime)
    {
        return "SELECT COUNT(*) FROM (" + callRowsOverDays(participant, column, starttime, endtime) + ") cl"
            + where(statusCondition("cl.statusgroup", callStatus), qualityCondition("cl.MOS", callQuality));
    }

    /** The number of registrations of a whole day with that status and phone URL. */
    public static String getRegistrationListCountQuery(String regStatus, String phoneURL, long starttime, long endtime)
    {
        String table = VoIPCommonQueryUtil.getTableName("Registrations", startOrToday(starttime));
        String phone = phoneURL == null ? null : "regs.FROMURL = " + sqlString(phoneURL);
        return "SELECT COUNT(*) FROM " + table + " regs"
            + where(VoIPUtil.getCondition("regs.REGTIME", starttime, endtime, null), phone, registrationStatusCondition("regs.STATUS", regStatus));
    }

    /** selectColumn over the endpoints (EndpointsList p, monitored ones only under a limited licence) in the resource group and matching the search. */
    public static String getSieveResGroupQuery(String selectColumn, String resGrpCriteria, String column, String searchCriteria)
    {
        String resGrp = resGrpCriteria == null ? null : resGrpCriteria.replaceAll("Participant", "p");
        return "SELECT " + selectColumn + " FROM EndpointsList p" + VoIPUtil.getPartSieveJoinQuery("p") + where(resGrp, searchCriteria);
    }

    /** The number of registered endpoints of the registration summary matching the search. */
    public static String getRegSummaryCountQuery(String searchCriteria)
    {
        return "SELECT COUNT(DISTINCT rs.URL) FROM RegEPStat rs" + where(searchCriteria);
    }

    static String statusCondition(String column, String status)
    {
        if (status == null) {
            return null;
        }
        if (status.equalsIgnoreCase("active")) {
            return column + " = 999";
        } else if (status.equalsIgnoreCase("completed")) {
            return column + " = 1000";
        } else if (status.equalsIgnoreCase("error")) {
            return column + " IN (300)";
        } else if (status.equalsIgnoreCase("successful")) {
            return column + " IN (999,1000)";
        } else if (status.equalsIgnoreCase("unanswered")) {
            return column + " = 486";
        } else if (status.equalsIgnoreCase("waiting")) {
            return column + " IN (100)";
        } else if (status.equalsIgnoreCase("unsuccessful")) {
            return column + " IN (300,486)";
        } else if (status.equalsIgnoreCase("unmonitored")) {
            return column + " IN (8000)";
        } else if (status.equalsIgnoreCase("Alarm - Total")) {
            return column + " != 8000";
        }
        return null;
    }

    static String qualityCondition(String column, String quality)
    {
        if (quality == null) {
            return null;
        }
        if (quality.equalsIgnoreCase("Good Quality")) {
            return column + " > " + VoIPCommonUtil.getTolerableMOSMin();
        } else if (quality.equalsIgnoreCase("Poor Quality")) {
            return column + " < " + VoIPCommonUtil.getTolerableMOSMax();
        } else if (quality.equalsIgnoreCase("Voice Quality")) {
            return column + " IS NOT NULL";
        } else if (quality.equalsIgnoreCase("Tolerable Quality")) {
            return column + " >= " + VoIPCommonUtil.getTolerableMOSMax() + " AND " + column + " <= " + VoIPCommonUtil.getTolerableMOSMin();
        }
        return null;
    }

    static String registrationStatusCondition(String column, String regStatus)
    {
        if (regStatus == null) {
            return null;
        }
        if (regStatus.equalsIgnoreCase("success")) {
            return column + " = 1011";
        } else if (regStatus.equalsIgnoreCase("unregistered")) {
            return column + " = 1013";
        } else if (regStatus.equalsIgnoreCase("failed")) {
            return column + " NOT IN (1010,1011,1012,1013)";
        }
        return null;
    }

    // ------------------------------------------------------------------ call lists over days

    /**
     * The call list rows (callid, init_name, ..., statusgroup, MOS, proindex, callidentifier) of
     * the period's days; with a participant, only the calls in which the endpoint whose column
     * (PHONEID, IPADDRESS, URL, NAME) has that value took part.
     */
    static String callRowsOverDays(String participant, String column, long starttime, long endtime)
    {
        String partCondition = "";
        if (participant != null) {
            String key = keyColumn(column);
            String value = key.equals("IPADDRESS") ? String.valueOf(VoIPUtil.getparsedLong(participant)) : sqlString(participant);
            partCondition = " AND (pi." + key + " = " + value + " OR pr." + key + " = " + value + ")";
        }
        String perDay = "SELECT " + CALL_LIST_COLUMNS + " FROM %CallDetails% cd" + CALL_LIST_JOINS
            + " WHERE cd.CALLINITTIME BETWEEN %starttime% AND %endtime%" + partCondition;
        return unionOverDays(perDay, CALL_TABLES, starttime, endtime);
    }

    /** The call list rows of the period's days (see callRowsOverDays), of one endpoint when participant is given. */
    public static String getEPMultiDayCallListQuery(long starttime, long endtime, String column, String participant)
    {
        return callRowsOverDays(participant, column, starttime, endtime);
    }

    // ------------------------------------------------------------------ endpoint and registration summaries

    /**
     * The endpoint statistics of the work table's endpoints over the days of the union period, as a
     * table expression: one row per endpoint and day table (the work table's &lt;column&gt;TEMP and
     * that day's TZS_&lt;column&gt; row), grouped by the endpoint. A union period of -1 (no whole day
     * between the partial ones, VoIPUtil.getCustomTimes) takes the base table, which holds no rows.
     */
    public static String getEPCustomMultiDayQuery(long starttimeUnion, long endtimeUnion, String column, String tempTableName)
    {
        String key = keyColumn(column);
        List<String> tables = starttimeUnion == -1 ? new ArrayList<String>()
            : existingDayTables("TZS_" + key, starttimeUnion, endtimeUnion);
        if (tables.isEmpty()) {
            tables.add("TZS_" + key);
        }
        StringBuilder sb = new StringBuilder();
        for (String t : tables) {
            if (sb.length() > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT sel.").append(key).append("TEMP, t.* FROM ").append(tempTableName).append(" sel LEFT JOIN ").append(t)
                .append(" t ON sel.").append(key).append("TEMP = t.").append(key);
        }
        return "(" + sb + ") p GROUP BY p." + key + "TEMP";
    }

    /**
     * The registration statistics (RegEPStat) of the work table's endpoints over the days of the
     * period: URL and the summed counts, one row per endpoint; only the endpoint phoneURL when
     * given. Null when the period has no day table.
     */
    public static String getRegSummaryMultiDayQuery(long starttime, long endtime, String tempTableName, String phoneURL)
    {
        List<String> tables = existingDayTables("RegEPStat", starttime, endtime);
        if (tables.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String t : tables) {
            if (sb.length() > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT rs.URL, rs.REGISTERINGCOUNT, rs.SUCCESSREGCOUNT, rs.FAILEDREGCOUNT, rs.UNREGISTERINGCOUNT, rs.UNREGCOUNT, rs.LASTREGTIME, rs.CURRENTREGSTAT FROM ")
                .append(t).append(" rs");
            if (tempTableName != null) {
                sb.append(" INNER JOIN ").append(tempTableName).append(" sel ON sel.URLTEMP = rs.URL");
            }
            if (phoneURL != null) {
                sb.append(" WHERE rs.URL = ").append(sqlString(phoneURL));
            }
        }
        return "SELECT URL, SUM(REGISTERINGCOUNT) REGISTERINGCOUNT, SUM(SUCCESSREGCOUNT) SUCCESSREGCOUNT, SUM(FAILEDREGCOUNT) FAILEDREGCOUNT,"
            + " SUM(UNREGISTERINGCOUNT) UNREGISTERINGCOUNT, SUM(UNREGCOUNT) UNREGCOUNT, MAX(LASTREGTIME) LASTREGTIME, MAX(CURRENTREGSTAT) CURRENTREGSTAT"
            + " FROM (" + sb + ") regsum GROUP BY URL";
    }

    /** The registration statistics of the work table's endpoints over the days of the union period (see getRegSummaryMultiDayQuery). */
    public static String getRegsummaryCustomMultiDayQuery(long starttimeUnion, long endtimeUnion, String tempTableName)
    {
        String query = getRegSummaryMultiDayQuery(starttimeUnion, endtimeUnion, tempTableName, null);
        if (query == null) {
            return "SELECT URL, REGISTERINGCOUNT, SUCCESSREGCOUNT, FAILEDREGCOUNT, UNREGISTERINGCOUNT, UNREGCOUNT, LASTREGTIME, CURRENTREGSTAT FROM RegEPStat WHERE 1 = 0";
        }
        return query;
    }

    /** The ORDER BY clause of the registration summary for the sort {column, clause}, or null when the column is not one of its counts. */
    public static String getRegistrationSummarySort(String[] sortColumns)
    {
        if (sortColumns == null || sortColumns[0] == null || sortColumns[0].length() == 0) {
            return null;
        }
        List<String> counts = Arrays.asList("URL", "REGISTERINGCOUNT", "SUCCESSREGCOUNT", "FAILEDREGCOUNT", "UNREGISTERINGCOUNT", "UNREGCOUNT", "LASTREGTIME");
        String column = sortColumns[0].toUpperCase();
        if (!counts.contains(column)) {
            return null;
        }
        String order = sortColumns[1] != null && sortColumns[1].toUpperCase().contains("ASC") ? "ASC" : "DESC";
        return " ORDER BY " + column + " " + order;
    }

    // ------------------------------------------------------------------ reports

    /**
     * The statistics of the predefined report's endpoints (the work table's &lt;column&gt;TEMP)
     * summed over the period's days: a day the period covers whole from its TZS_&lt;column&gt;
     * table, a day it covers in part from that part's calls (getEPCallStatQuery), so the union
     * period of VoIPUtil.getCustomTimes is among the whole days. The key column under its own name
     * and INCALLS, OUTCALLS, TOTALCALLS, INDURATION, OUTDURATION, TOTALDURATION, INOCTETS,
     * OUTOCTETS, TOTALOCTETS, QOSCOUNT, MOS, one row per endpoint.
     */
    public static String getCannedReportQuery(long starttime, long endtime, String column, String tempTableName, long starttimeUnion, long endtimeUnion)
    {
        String key = keyColumn(column);
        long s = startOrToday(starttime);
        long e = endOrNow(endtime);
        List<String> parts = new ArrayList<String>();
        for (long day : days(s, e)) {
            long dayEnd = VoIPCommonQueryUtil.getOtherEndTime(day, true);
            String tzs = "TZS_" + key + DateBasedTablesUtil.getAppendTableName(day);
            if (!coversWholeDay(s, e, day, dayEnd)) {
                parts.add(getEPCallStatQuery(key, Math.max(s, day), Math.min(e, dayEnd)));
            } else if (DateBasedTablesUtil.isDateBasedTableAvailable(tzs)) {
                parts.add("SELECT " + key + ", " + STAT_COLUMNS + " FROM " + tzs);
            }
        }
        if (parts.isEmpty()) {
            parts.add("SELECT " + key + ", " + STAT_COLUMNS + " FROM TZS_" + key);
        }
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(" UNION ALL ");
            }
            sb.append("SELECT t.* FROM (").append(part).append(") t");
            if (tempTableName != null) {
                sb.append(" INNER JOIN ").append(tempTableName).append(" sel ON sel.").append(key).append("TEMP = t.").append(key);
            }
        }
        return "SELECT " + key + ", " + CANNED_COLUMNS + " FROM (" + sb + ") tzs GROUP BY " + key;
    }

    /**
     * The statistics (key column, then STAT_COLUMNS) of each endpoint of the calls of one day begun
     * between from and to, counted as StatMaintainer counts them into the day's TZS table: a call of
     * status group 1000 is a call with its duration in whole seconds, out for its caller and in for
     * its callee; unless the call is unmonitored (8000), a leg's octets count out and the other
     * leg's in, and its QoS samples with their MOS.
     */
    static String getEPCallStatQuery(String key, long from, long to)
    {
        String day = DateBasedTablesUtil.getAppendTableName(from);
        String bw = VoIPCommonQueryUtil.getTableName("PartBWInfo", day);
        String parts = VoIPCommonQueryUtil.getTableName("CallPartInfo", day);
        return "SELECT x." + key + ", SUM(NOT x.isout AND x.grp = 1000) SUCCESSINCALLS, SUM(x.isout AND x.grp = 1000) SUCCESSOUTCALLS,"
            + " SUM(IF(NOT x.isout AND x.grp = 1000, x.dur, 0)) TOTALINDURATION, SUM(IF(x.isout AND x.grp = 1000, x.dur, 0)) TOTALOUTDURATION,"
            + " SUM(IF(x.grp <> 8000, x.peeroctets, 0)) INOCTETCOUNT, SUM(IF(x.grp <> 8000, x.ownoctets, 0)) OUTOCTETCOUNT,"
            + " SUM(IF(NOT x.isout AND x.grp <> 8000, x.qos, 0)) QOSINSTATCOUNT, SUM(IF(x.isout AND x.grp <> 8000, x.qos, 0)) QOSOUTSTATCOUNT,"
            + " SUM(IF(NOT x.isout AND x.grp <> 8000, x.qos * x.mos, 0)) TOTALINMOS, SUM(IF(x.isout AND x.grp <> 8000, x.qos * x.mos, 0)) TOTALOUTMOS"
            + " FROM (SELECT pa." + key + ", cpi.ISINITIATOR = 1 isout, COALESCE(pc.STATUS, pc0.STATUS) grp,"
            + " FLOOR((cd.CALLENDTIME - cd.CALLSTARTTIME) / 1000) dur, COALESCE(bw.OCOUNT, 0) ownoctets, COALESCE(bwo.OCOUNT, 0) peeroctets,"
            + " COALESCE(cps.QOSCOUNT, 0) qos, COALESCE(cps.MOS, 0) mos"
            + " FROM " + VoIPCommonQueryUtil.getTableName("Participant", day) + " pa"
            + " INNER JOIN " + parts + " cpi ON cpi.PARTICIPANTID = pa.PARTICIPANTID"
            + " INNER JOIN " + VoIPCommonQueryUtil.getTableName("CallDetails", day) + " cd ON cd.CALLID = cpi.CALLID"
            + " LEFT JOIN ProtocolCode pc ON pc.CODE = cd.CALLSTATUS AND pc.PROTOCOLINDEX = cd.PROTOCOLINDEX"
            + " LEFT JOIN ProtocolCode pc0 ON pc0.CODE = cd.CALLSTATUS AND pc0.PROTOCOLINDEX = 0"
            + " LEFT JOIN " + VoIPCommonQueryUtil.getTableName("CallPartSummary", day) + " cps ON cps.CALLPARTID = cpi.CALLPARTID"
            + " LEFT JOIN " + bw + " bw ON bw.CALLPARTID = cpi.CALLPARTID"
            + " LEFT JOIN " + parts + " cpo ON cpo.CALLID = cd.CALLID AND cpo.CALLPARTID <> cpi.CALLPARTID"
            + " LEFT JOIN " + bw + " bwo ON bwo.CALLPARTID = cpo.CALLPARTID"
            + " WHERE " + VoIPUtil.getCondition("cd.CALLINITTIME", from, to, null) + ") x GROUP BY x." + key;
    }

    /** The concurrent call samples (ConcurrentCalls) of the period's days: STATISTICSTIME, MINCALLS, MAXCALLS, TOTALCALLS, NUMBEROFUPDATES. */
    public static String getConcurrentCallQuery(long starttime, long endtime)
    {
        String perDay = "SELECT STATISTICSTIME, MINCALLS, MAXCALLS, TOTALCALLS, NUMBEROFUPDATES FROM %ConcurrentCalls% WHERE STATISTICSTIME BETWEEN %starttime% AND %endtime%";
        return unionOverDays(perDay, new String[] {"ConcurrentCalls"}, starttime, endtime);
    }

    /** The call statistics (CallStat) of the period's days. */
    private static String callStatOverDays(long starttime, long endtime)
    {
        String perDay = "SELECT * FROM %CallStat% WHERE CALLSTATTIME BETWEEN %starttime% AND %endtime%";
        return unionOverDays(perDay, new String[] {"CallStat"}, starttime, endtime);
    }

    /** Good, tolerable and poor quality calls per time slot (dateFormat groups CALLSTATTIME). */
    public static String getCallQualityTrendGTPQuery(String dateFormat, long starttime, long endtime)
    {
        return "SELECT " + dateFormat + " time, SUM(GOODCALLS) Good, SUM(TOLERABLECALLS) Tolerable, SUM(POORCALLS) Poor FROM ("
            + callStatOverDays(starttime, endtime) + ") cs GROUP BY 1 ORDER BY 1";
    }

    /** The average call duration in seconds (talk time, kept in seconds, over successful calls) per time slot. */
    public static String getACDQuery(String dateFormat, long starttime, long endtime)
    {
        return "SELECT " + dateFormat + " time, (CASE WHEN SUM(SUCCESSFULLCALLS) > 0 THEN ROUND(SUM(TOTALDURATION)/SUM(SUCCESSFULLCALLS)) ELSE 0 END) ACD FROM ("
            + callStatOverDays(starttime, endtime) + ") cs GROUP BY 1 ORDER BY 1";
    }

    /**
     * The rows of a statistics table over the period's days as a table expression aliased by the
     * table's name: selectColumns of each day's table whose timeColumn is in the period.
     */
    public static Object getQoSLineQuery(String tableName, String selectColumns, String timeColumn, long starttime, long endtime)
    {
        String perDay = "SELECT " + selectColumns + " FROM %" + tableName + "% WHERE " + timeColumn + " BETWEEN %starttime% AND %endtime%";
        return "(" + unionOverDays(perDay, new String[] {tableName}, starttime, endtime) + ") " + tableName;
    }

    /**
     * The QoS statistics of one endpoint's call parts over the period's days, one row per day:
     * COLUMNTOUSE (the endpoint) and minr, maxr, avgr (R-factor), minj, maxj, avgj (jitter), mind,
     * maxd, avgd (delay), minm, maxm, avgm (MOS), minl, maxl, avgl (loss), the avg columns as
     * QoS-count weighted sums, and qoscount. isOut: the parts the endpoint initiated.
     */
    public static String getEPQoSStatQuery(long starttime, long endtime, String column, String participant, boolean isOut)
    {
        String key = keyColumn(column);
        String value = key.equals("IPADDRESS") ? String.valueOf(VoIPUtil.getparsedLong(participant)) : sqlString(participant);
        String perDay = "SELECT p." + key + " COLUMNTOUSE,"
            + " MIN(cps.MIN_RFACTOR) minr, MAX(cps.MAX_RFACTOR) maxr, SUM(cps.RFACTOR*cps.QOSCOUNT) avgr,"
            + " MIN(cps.MIN_JITTER) minj, MAX(cps.MAX_JITTER) maxj, SUM(cps.JITTER*cps.QOSCOUNT) avgj,"
            + " MIN(cps.MIN_DELAY) mind, MAX(cps.MAX_DELAY) maxd, SUM(cps.DELAY*cps.QOSCOUNT) avgd,"
            + " MIN(cps.MIN_MOS) minm, MAX(cps.MAX_MOS) maxm, SUM(cps.MOS*cps.QOSCOUNT) avgm,"
            + " MIN(cps.MIN_FRACTIONLOSS) minl, MAX(cps.MAX_FRACTIONLOSS) maxl, SUM(cps.FRACTIONLOSS*cps.QOSCOUNT) avgl,"
            + " SUM(cps.QOSCOUNT) qoscount"
            + " FROM %CallPartSummary% cps INNER JOIN %CallPartInfo% cpi ON cpi.CALLPARTID = cps.CALLPARTID"
            + " INNER JOIN %Participant% p ON p.PARTICIPANTID = cpi.PARTICIPANTID"
            + " WHERE p." + key + " = " + value + " AND cpi.ISINITIATOR = " + (isOut ? 1 : 0)
            + " AND cps.QOSCOUNT > 0 AND cps.CALLINITTIME BETWEEN %starttime% AND %endtime% GROUP BY p." + key;
        return unionOverDays(perDay, new String[] {"CallPartSummary", "CallPartInfo", "Participant"}, starttime, endtime);
    }
}
