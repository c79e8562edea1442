/*
 * Stand-in for the vendor web framework's controller of SQL table views. updateViewModel builds
 * the page in this order, each step overridable:
 *   1 getSQLString(ctx): the SQL of the view's CV (ACTableViewConfig.CVID of the view
 *     configuration) with its ${variables} filled by getVariableValue (SQLQueryAPI.getSQLString);
 *   2 getSearchCriteria(ctx): the condition of the search state (SEARCH_COLUMN, SEARCH_VALUE);
 *   3 getSorting(ctx): " ORDER BY ..." from the sort state (_SB column, _SO order A/D), else the
 *     view's sort column;
 *   4 getLimit(ctx, getNavigation(ctx)): " LIMIT first-1,n" for the page (1-based range of _FI,
 *     _PL; the page length is the table view's, else 25), asked after the variables;
 *   5 the SQL (search applied, sorted, limited) is run;
 *   6 getCountSQL(ctx, sql) gives the total number of rows (sql: the search applied, no order, no
 *     limit), run before returning, so temporary tables the variables made still exist;
 *   7 a TableDatasetModel of the page; updateNavigationState(tdm, ctx) and setSortColumn(tdm, ctx);
 *   8 a TableViewModel on it, set with ctx.setViewModel.
 * Before step 1 the calendar (the state of the view VoIPMain, which the project's controllers read
 * when the view has no period of its own) is set to today when no page has set it.
 * The search form of the page posts SEARCH_COLUMN and SEARCH_VALUE (comma separated, paired by
 * position); they are kept as the view's state (an empty SEARCH_COLUMN clears the search).
 * An instance serves one request (the registry makes one per request).
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.sql.SQLQueryAPI;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SqlViewController extends DefaultViewController
{
    private static final Logger LOGGER = Logger.getLogger(SqlViewController.class.getName());

    /** The page length when the view names none. */
    public static final int DEFAULT_PAGE_LENGTH = 25;

    private static final Pattern PLAIN_COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");
    private static final Pattern INET_COLUMN = Pattern.compile("INET_NTOA\\([A-Za-z_][A-Za-z0-9_.]*\\)");
    private static final Pattern CASE_IP_COLUMN = Pattern.compile("\\(CASE WHEN [A-Za-z_][A-Za-z0-9_.]* ?!= ?-1 THEN "
            + "INET_NTOA\\([A-Za-z_][A-Za-z0-9_.]*\\) ELSE 'UNKNOWN IP' END\\)");
    private static final Pattern SORT_COLUMN = Pattern.compile("[A-Za-z0-9_.\\- ]+");

    static {
        // The export cap the controllers read (the rows of a CSV or PDF export); 10000 at most.
        if (System.getProperty("pdfcsvExportLimit") == null) {
            System.setProperty("pdfcsvExportLimit", "10000");
        }
    }

    public SqlViewController()
    {
        TableViewConfig.init();
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        ensureCalendar(viewCtx);
        syncSearchState(viewCtx);
        String sql = getSQLString(viewCtx);
        if (sql == null) {
            throw new Exception("The view " + viewCtx + " has no SQL");
        }
        String search = getSearchCriteria(viewCtx);
        String sorting = getSorting(viewCtx);
        Range nav = getNavigation(viewCtx);
        String limit = getLimit(viewCtx, nav);

        String body = applySearch(sql, search);
        TableDatasetModel tdm;
        try {
            tdm = SQLQueryAPI.executeQuery(body + nullToEmpty(sorting) + nullToEmpty(limit));
        } catch (SQLException e) {
            if (sorting == null || sorting.trim().length() == 0 || e.getMessage() == null
                    || !e.getMessage().toLowerCase().contains("order")) {
                throw e;
            }
            LOGGER.log(Level.INFO, "View {0}: sort column unknown ({1}); rows left unsorted",
                    new Object[] {viewCtx, e.getMessage()});
            tdm = SQLQueryAPI.executeQuery(body + nullToEmpty(limit));
        }

        Range page = nav != null ? nav : getNavigation(viewCtx);
        if (page != null) {
            tdm.setStartIndex(Math.max(page.getStartIndex(), 1));
            tdm.setPageLength(page.getNumberOfObjects());
        }
        long total = -1;
        String countSql = getCountSQL(viewCtx, body);
        if (countSql != null && countSql.trim().length() > 0) {
            total = SQLQueryAPI.executeCount(countSql);
        }
        if (total < 0) {
            total = SQLQueryAPI.executeCount(countOf(body));
        }
        tdm.setTotalRecordsCount(total);
        if (tdm.getRowCount() == 0) {
            tdm.setStartIndex(0);
            tdm.setEndIndex(0);
        }
        updateNavigationState(tdm, viewCtx);
        setSortColumn(tdm, viewCtx);

        TableViewModel viewModel = new TableViewModel(tdm, viewCtx);
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
    }

    /**
     * The period the views read when they are given none is the calendar's: the state of the view
     * VoIPMain (starttime, endtime in epoch ms, timeZoneUsed). Until a page sets it, it is today
     * (00:00:00.000 to 23:59:59.999, server time zone).
     */
    protected static void ensureCalendar(ViewContext viewCtx)
    {
        if (viewCtx.getRequest() == null) {
            return;
        }
        ViewContext main = ViewContext.getViewContext("VoIPMain", "VoIPMain", viewCtx.getRequest());
        if (main.getStateParameter("starttime") == null || main.getStateParameter("endtime") == null) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            cal.set(java.util.Calendar.MINUTE, 0);
            cal.set(java.util.Calendar.SECOND, 0);
            cal.set(java.util.Calendar.MILLISECOND, 0);
            main.setStateParameter("starttime", String.valueOf(cal.getTimeInMillis()));
            main.setStateParameter("endtime", String.valueOf(cal.getTimeInMillis() + 86400000L - 1));
        }
        if (main.getStateParameter("timeZoneUsed") == null) {
            main.setStateParameter("timeZoneUsed", "SERVER_ZONE");
        }
    }

    private static String nullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    /** The SQL with the search condition: in place of ${SEARCH_CRITERIA}, else around the SQL. */
    protected String applySearch(String sql, String search)
    {
        String marker = "${" + SQLQueryAPI.SEARCH_CRITERIA + "}";
        boolean has = search != null && search.trim().length() > 0;
        if (sql.contains(marker)) {
            return sql.replace(marker, has ? "(" + search + ")" : "(1=1)");
        }
        if (!has) {
            return sql;
        }
        return "SELECT * FROM (" + sql + ") searchview WHERE " + search;
    }

    private static String countOf(String sql)
    {
        return "SELECT COUNT(*) FROM (" + sql + ") cnt";
    }

    // ---------------------------------------------------------------- 1 SQL and variables

    /** The view's SQL: the template of its CV with the variables filled. */
    public String getSQLString(ViewContext viewCtx) throws Exception
    {
        Object cvId = null;
        DataObject conf = viewCtx.getModel().getViewConfiguration();
        if (conf.containsTable("ACTableViewConfig")) {
            cvId = conf.getFirstValue("ACTableViewConfig", "CVID");
        }
        if (cvId == null) {
            TableViewConfig.TableView tv = TableViewConfig.getTableView(viewCtx.getViewName());
            cvId = tv == null ? null : tv.cv;
        }
        if (cvId == null) {
            throw new Exception("The view " + viewCtx + " names no SQL view (ACTableViewConfig.CVID)");
        }
        return SQLQueryAPI.getSQLString(cvId, this, viewCtx);
    }

    /**
     * The value of a template variable the subclass does not fill. The framework's own variables:
     * <ul>
     * <li>DAYUNION:template - the named template (its variables filled) once per day of the view's
     * period (GETTIME;starttime .. GETTIME;endtime as the controller gives them; today so far when
     * unknown), joined with UNION ALL: in each copy %Table% becomes that day's table
     * (Table_yyMMdd) when it exists, else Table, and %starttime% / %endtime% the day's part of the
     * period (epoch ms);</li>
     * <li>SQLSTRING:name - the value of the request parameter, state parameter or view parameter
     * name as a quoted, escaped SQL string ('' when there is none).</li>
     * </ul>
     * Any other name: the view's additional or feature parameter of that name (from the view
     * configuration, not from the request), else null.
     */
    public String getVariableValue(ViewContext viewCtx, String variableName)
    {
        if (variableName.startsWith("DAYUNION:")) {
            return dayUnion(viewCtx, variableName.substring("DAYUNION:".length()).trim());
        }
        if (variableName.startsWith("SQLSTRING:")) {
            String name = variableName.substring("SQLSTRING:".length()).trim();
            String v = viewCtx.getRequest() == null ? null : viewCtx.getRequest().getParameter(name);
            if (v == null && viewCtx.getStateParameter(name) != null) {
                v = String.valueOf(viewCtx.getStateParameter(name));
            }
            if (v == null) {
                v = getVariableValue(viewCtx, name);
            }
            return DayTables.sqlString(v == null ? "" : v);
        }
        try {
            DataObject conf = viewCtx.getModel().getViewConfiguration();
            String v = paramValue(conf, "AdditionalViewParams", variableName, 4);
            if (v == null) {
                v = paramValue(conf, "FeatureParams", variableName, 3);
            }
            return v;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No parameter " + variableName + " for view " + viewCtx, e);
            return null;
        }
    }

    private static String paramValue(DataObject conf, String table, String name, int valueColumn) throws Exception
    {
        if (!conf.containsTable(table)) {
            return null;
        }
        for (Iterator it = conf.getRows(table); it.hasNext();) {
            Row r = (Row) it.next();
            if (name.equalsIgnoreCase(String.valueOf(r.get(2))) && r.get(valueColumn) != null) {
                return String.valueOf(r.get(valueColumn));
            }
        }
        return null;
    }

    private String dayUnion(ViewContext viewCtx, String templateName)
    {
        String template = TableViewConfig.getTemplate(templateName);
        if (template == null) {
            LOGGER.log(Level.WARNING, "View {0}: no template {1}", new Object[] {viewCtx, templateName});
            return "";
        }
        java.util.Map<String, Object> values = new java.util.LinkedHashMap<String, Object>();
        for (String var : com.adventnet.db.util.SelectQueryStringUtil.getVariables(template)) {
            if (!var.equals(SQLQueryAPI.SEARCH_CRITERIA)) {
                values.put(var, getVariableValue(viewCtx, var));
            }
        }
        String filled = com.adventnet.db.util.SelectQueryStringUtil.replaceAll(template, values, true);
        long start = parseTime(getVariableValue(viewCtx, "GETTIME;starttime"));
        long end = parseTime(getVariableValue(viewCtx, "GETTIME;endtime"));
        return DayTables.union(filled, start, end);
    }

    private static long parseTime(String s)
    {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- 2 search

    /** Keeps the search posted with this request (SEARCH_COLUMN, SEARCH_VALUE) as the view's state, once per request. */
    protected void syncSearchState(ViewContext viewCtx)
    {
        HttpServletRequest request = viewCtx.getRequest();
        if (request == null) {
            return;
        }
        String cols = request.getParameter("SEARCH_COLUMN");
        String synced = viewCtx.getUniqueId() + "_SEARCH_SYNCED";
        if (cols == null || request.getAttribute(synced) != null) {
            return;
        }
        request.setAttribute(synced, Boolean.TRUE);
        String vals = request.getParameter("SEARCH_VALUE");
        if (cols.trim().length() == 0 || vals == null || vals.trim().length() == 0) {
            viewCtx.setStateParameter("SEARCH_COLUMN", null);
            viewCtx.setStateParameter("SEARCH_VALUE", null);
            viewCtx.setURLStateParameter("SEARCH_COLUMN", null);
            viewCtx.setURLStateParameter("SEARCH_VALUE", null);
        } else {
            viewCtx.setStateParameter("SEARCH_COLUMN", cols.trim());
            viewCtx.setStateParameter("SEARCH_VALUE", vals);
            viewCtx.setURLStateParameter("SEARCH_COLUMN", null);
            viewCtx.setURLStateParameter("SEARCH_VALUE", null);
        }
        viewCtx.setURLStateParameter("_FI", null);
        viewCtx.setStateParameter("_FI", null);
    }

    /**
     * The search condition: for each SEARCH_COLUMN / SEARCH_VALUE pair (comma separated, by
     * position) "column LIKE '%value%'", joined with AND; null without a search. A column must be a
     * plain column name, INET_NTOA(column) or the CASE form that shows an unknown IP; others are
     * left out.
     */
    public String getSearchCriteria(ViewContext viewCtx)
    {
        syncSearchState(viewCtx);
        String cols = (String) viewCtx.getStateParameter("SEARCH_COLUMN");
        String vals = (String) viewCtx.getStateParameter("SEARCH_VALUE");
        if (cols == null || vals == null) {
            return null;
        }
        String[] c = cols.split(",");
        String[] v = vals.split(",", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.length && i < v.length; i++) {
            String col = c[i].trim();
            // a column rewritten to INET_NTOA(...) more than once (the rewrite runs on each call) counts once
            while (col.startsWith("INET_NTOA(INET_NTOA(") && col.endsWith("))")) {
                col = col.substring("INET_NTOA(".length(), col.length() - 1);
            }
            if (!isSearchColumn(col)) {
                LOGGER.log(Level.WARNING, "View {0}: search column not allowed: {1}", new Object[] {viewCtx, col});
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(col).append(" LIKE '%").append(escapeLike(v[i].trim())).append("%'");
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static boolean isSearchColumn(String col)
    {
        return PLAIN_COLUMN.matcher(col).matches() || INET_COLUMN.matcher(col).matches()
                || CASE_IP_COLUMN.matcher(col).matches();
    }

    /** A value for a MySQL LIKE pattern inside single quotes. */
    public static String escapeLike(String value)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\\\\\"); break;
                case '\'': sb.append("''"); break;
                case '%': sb.append("\\%"); break;
                case '_': sb.append("\\_"); break;
                case '\0': break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- 3 sorting

    private static String stateValue(ViewContext viewCtx, String name)
    {
        Object v = viewCtx.getURLStateParameter(name);
        if (v == null) {
            v = viewCtx.getStateParameter(name);
        }
        return v == null ? null : String.valueOf(v);
    }

    /** The sort column: _SB of the URL state or state, else the view's sort column; without backquotes. */
    protected String getSortColumnName(ViewContext viewCtx)
    {
        String col = stateValue(viewCtx, "_SB");
        if (col == null) {
            try {
                DataObject conf = viewCtx.getModel().getViewConfiguration();
                if (conf.containsTable("ACTableViewConfig")) {
                    Object sc = conf.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
                    col = sc == null ? null : String.valueOf(sc);
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No view configuration for " + viewCtx, e);
            }
        }
        if (col == null) {
            TableViewConfig.TableView tv = TableViewConfig.getTableView(viewCtx.getViewName());
            col = tv == null ? null : tv.sortColumn;
        }
        if (col == null) {
            return null;
        }
        col = col.replace("`", "").trim();
        return SORT_COLUMN.matcher(col).matches() ? col : null;
    }

    /** "ASC" or "DESC": _SO of the URL state or state (A/ASC, D/DESC), else the table view's order, else ASC. */
    protected String getSortOrder(ViewContext viewCtx)
    {
        String so = stateValue(viewCtx, "_SO");
        if (so == null) {
            TableViewConfig.TableView tv = TableViewConfig.getTableView(viewCtx.getViewName());
            so = tv == null ? null : tv.sortOrder;
        }
        return so != null && so.toUpperCase().startsWith("D") ? "DESC" : "ASC";
    }

    /** " ORDER BY `column` ASC|DESC", or empty text when the view is not sorted. */
    public String getSorting(ViewContext viewCtx) throws Exception
    {
        String col = getSortColumnName(viewCtx);
        if (col == null || col.length() == 0) {
            return "";
        }
        return " ORDER BY `" + col + "` " + getSortOrder(viewCtx);
    }

    /** Records the sort column and order on the model. */
    public void setSortColumn(TableDatasetModel tdm, ViewContext viewCtx)
    {
        tdm.setSortColumn(getSortColumnName(viewCtx), getSortOrder(viewCtx));
    }

    // ---------------------------------------------------------------- 4 paging

    /** The page: _FI (first row, 1-based) and _PL (page length) of the URL state or state. */
    public Range getNavigation(ViewContext viewCtx) throws Exception
    {
        ensureCalendar(viewCtx);
        syncSearchState(viewCtx);
        int first = parse(stateValue(viewCtx, "_FI"), 1);
        int length = parse(stateValue(viewCtx, "_PL"), -1);
        if (length <= 0) {
            TableViewConfig.TableView tv = TableViewConfig.getTableView(viewCtx.getViewName());
            length = tv != null && tv.pageLength > 0 ? tv.pageLength : DEFAULT_PAGE_LENGTH;
        }
        return new Range(Math.max(first, 1), length);
    }

    private static int parse(String s, int dflt)
    {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** " LIMIT first-1,n" for the range, or empty text without one. */
    public String getLimit(ViewContext viewCtx, Range r)
    {
        if (r == null) {
            return "";
        }
        return " LIMIT " + Math.max(r.getStartIndex() - 1, 0) + "," + r.getNumberOfObjects();
    }

    /**
     * Settles the page's indexes and keeps the total as the view's state: a page shorter than the
     * page length is the last one, so the total is at most its last row; the last row's index is
     * the one set, at most first row + rows - 1 and the total; an empty result (no rows on the
     * first page, whatever a count gave) shows 0 - 0 of 0.
     */
    public void updateNavigationState(TableDatasetModel tdm, ViewContext viewCtx) throws Exception
    {
        if (tdm.getRowCount() > tdm.getPageLength()) {
            // a page holds at most its length (an export fetches up to its limit, a Top N report counts N)
            tdm.setRows(new ArrayList<List<Object>>(tdm.rows.subList(0, (int) tdm.getPageLength())));
        }
        long start = Math.max(tdm.getStartIndex(), 1);
        if (tdm.getRowCount() > 0 && tdm.getRowCount() < tdm.getPageLength()
                && tdm.getTotalRecordsCount() > start + tdm.getRowCount() - 1) {
            tdm.setTotalRecordsCount(start + tdm.getRowCount() - 1);
        }
        if (tdm.getTotalRecordsCount() == 0 || (tdm.getRowCount() == 0 && start == 1)) {
            tdm.setTotalRecordsCount(0);
            tdm.setStartIndex(0);
            tdm.setEndIndex(0);
        } else if (tdm.getRowCount() > 0) {
            tdm.setStartIndex(start);
            long last = Math.min(tdm.getEndIndex(), start + tdm.getRowCount() - 1);
            tdm.setEndIndex(Math.min(last, tdm.getTotalRecordsCount()));
        }
        viewCtx.setStateParameter("_TL", String.valueOf(tdm.getTotalRecordsCount()));
    }

    // ---------------------------------------------------------------- 6 count

    /** The SQL that counts the view's rows: COUNT(*) over the SQL (search applied, no order or limit). */
    public String getCountSQL(ViewContext viewCtx, String sql) throws Exception
    {
        return countOf(sql);
    }
}
