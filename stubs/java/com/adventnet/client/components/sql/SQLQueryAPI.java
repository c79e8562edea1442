/*
 * Stand-in for the vendor web framework's SQL view API: the SQL of an SQL view ("CV", kept as a
 * template of TableViewConfig under the CVNAME of its CustomViewConfiguration row) with each
 * ${variable} filled by the view's controller, and plain SQL run into a table model.
 *
 * The variable ${SEARCH_CRITERIA} belongs to the framework: getSQLString leaves it in place and the
 * table controller puts the view's search condition there (or 1=1); a template without it gets the
 * search condition around it (SELECT * FROM (sql) WHERE condition).
 */
package com.adventnet.client.components.sql;

import com.adventnet.client.components.table.web.SqlViewController;
import com.adventnet.client.components.table.web.TableDatasetModel;
import com.adventnet.client.components.table.web.TableViewConfig;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Range;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;

public class SQLQueryAPI
{
    private static final Logger LOGGER = Logger.getLogger(SQLQueryAPI.class.getName());

    /** The framework's own variable: where the search condition goes. */
    public static final String SEARCH_CRITERIA = "SEARCH_CRITERIA";

    private SQLQueryAPI() { }

    /**
     * The SQL of the view cvId (a CVID, or a CV name) with every ${variable} but ${SEARCH_CRITERIA}
     * replaced by controller.getVariableValue(viewCtx, variable), asked in the order the variables
     * first appear; a null value becomes empty text.
     */
    public static String getSQLString(Object cvId, SqlViewController controller, ViewContext viewCtx) throws Exception
    {
        String cvName = TableViewConfig.getCVName(cvId);
        String sql = cvName == null ? null : SelectQueryStringUtil.getSQLString(cvName);
        if (sql == null) {
            throw new Exception("No SQL template for the SQL view " + cvId + (cvName == null ? "" : " (" + cvName + ")"));
        }
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (String var : SelectQueryStringUtil.getVariables(sql)) {
            if (var.equals(SEARCH_CRITERIA)) {
                continue;
            }
            values.put(var, controller.getVariableValue(viewCtx, var));
        }
        String filled = SelectQueryStringUtil.replaceAll(sql, values, true);
        LOGGER.log(Level.FINE, "SQL of view {0} ({1}): {2}", new Object[] {viewCtx, cvName, filled});
        return filled;
    }

    /**
     * Runs the SQL and returns its rows as a table model (column labels and classes as the database
     * gives them). With a range, only those rows (1-based) are fetched. With withCount, the total
     * number of rows of the SQL is set on the model too.
     */
    public static TableModel getAsTableModel(String sql, Range range, ViewContext viewCtx, boolean withCount)
            throws Exception
    {
        String pageSql = sql;
        if (range != null) {
            pageSql = sql + " LIMIT " + Math.max(range.getStartIndex() - 1, 0) + ", " + range.getNumberOfObjects();
        }
        TableDatasetModel model = executeQuery(pageSql);
        if (range != null) {
            model.setStartIndex(Math.max(range.getStartIndex(), 1));
            model.setPageLength(range.getNumberOfObjects());
        }
        if (withCount) {
            model.setTotalRecordsCount(executeCount("SELECT COUNT(*) FROM (" + sql + ") cnt"));
        }
        return model;
    }

    /** Runs an SQL query into a table model. */
    public static TableDatasetModel executeQuery(String sql) throws SQLException
    {
        LOGGER.log(Level.FINE, "Running {0}", sql);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            List<String> names = new ArrayList<String>();
            List<Class<?>> types = new ArrayList<Class<?>>();
            for (int i = 1; i <= n; i++) {
                names.add(md.getColumnLabel(i));
                Class<?> t = Object.class;
                try {
                    t = Class.forName(md.getColumnClassName(i));
                } catch (Exception e) {
                    // an unknown class name leaves Object
                }
                types.add(t);
            }
            List<List<Object>> rows = new ArrayList<List<Object>>();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>(n);
                for (int i = 1; i <= n; i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
            return new TableDatasetModel(names, types, rows);
        }
    }

    /** Runs a count query: the first column of its first row as a number (0 when there is no row, -1 for NULL). */
    public static long executeCount(String sql) throws SQLException
    {
        LOGGER.log(Level.FINE, "Counting {0}", sql);
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            if (!rs.next()) {
                return 0;
            }
            Object v = rs.getObject(1);
            if (v instanceof Number) {
                return ((Number) v).longValue();
            }
            return v == null ? -1 : Long.parseLong(String.valueOf(v).trim());
        }
    }
}
