/*
 * Stand-in for the vendor framework's relational API: JDBC connections to the MariaDB server named
 * in conf/database.properties (joined to the thread's transaction when one is active), statement
 * execution, and the MySQL text of select queries and criteria.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.ThreadTransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RelationalAPI
{
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private final Properties settings = new Properties();
    private final Properties namedQueries = new Properties();
    private final DBAdapter adapter = new DBAdapter();

    private RelationalAPI()
    {
        File conf = new File(System.getProperty("server.home", "."), "conf/database.properties");
        try (InputStream in = new FileInputStream(conf)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the database settings " + conf.getAbsolutePath(), e);
        }
        try (InputStream in = RelationalAPI.class.getClassLoader().getResourceAsStream("sql/NamedQueries.properties")) {
            if (in != null) {
                namedQueries.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read sql/NamedQueries.properties", e);
        }
    }

    public static RelationalAPI getInstance() { return INSTANCE; }

    /** The JDBC URL of the configured database. */
    public String getURL()
    {
        return "jdbc:mariadb://" + settings.getProperty("db.host", "localhost") + ":"
                + settings.getProperty("db.port", "3306") + "/" + settings.getProperty("db.name")
                + "?allowLocalInfile=true&useServerPrepStmts=false";
    }

    public String getDatabaseName() { return settings.getProperty("db.name"); }

    /** A new connection of its own, outside any transaction. */
    public Connection newConnection() throws SQLException
    {
        return DriverManager.getConnection(getURL(), settings.getProperty("db.user"), settings.getProperty("db.password"));
    }

    /** The thread's transaction connection inside a transaction, else a new auto-commit connection. */
    public Connection getConnection() throws SQLException
    {
        Connection tx = ThreadTransactionManager.currentConnection();
        return tx != null ? tx : newConnection();
    }

    public void execute(String sql) throws SQLException
    {
        try (Connection conn = getConnection()) {
            execute(conn, sql);
        }
    }

    public void execute(Connection conn, String sql) throws SQLException
    {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }

    public int[] executeBatch(Statement stmt) throws SQLException
    {
        int[] counts = stmt.executeBatch();
        stmt.clearBatch();
        return counts;
    }

    /** Runs a select query; the caller closes the data set and the connection. */
    public DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException
    {
        List<Object> params = new ArrayList<Object>();
        String sql = render(query, params, null);
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return new DataSet(ps.executeQuery(), ps);
    }

    /** Runs a plain SQL query; the caller closes the data set and the connection. */
    public DataSet executeQuery(String sql, Connection conn) throws SQLException
    {
        Statement stmt = conn.createStatement();
        return new DataSet(stmt.executeQuery(sql), stmt);
    }

    /**
     * Runs the named query of sql/NamedQueries.properties with each ${name} replaced by the map's
     * value for it.
     */
    public DataSet executeQueryWithKey(String key, Map values, Connection conn) throws SQLException
    {
        String sql = namedQueries.getProperty(key);
        if (sql == null) {
            throw new SQLException("No named query " + key);
        }
        if (values != null) {
            for (Object e : values.entrySet()) {
                Map.Entry en = (Map.Entry) e;
                sql = sql.replace("${" + en.getKey() + "}", String.valueOf(en.getValue()));
            }
        }
        return executeQuery(sql, conn);
    }

    public String getSelectSQL(SelectQuery query)
    {
        return render(query, null, null);
    }

    public DBAdapter getDBAdapter() { return adapter; }

    public static void bind(PreparedStatement ps, List<Object> params) throws SQLException
    {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
                v = new java.sql.Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /**
     * The MySQL text of a select query. With a parameter list the criteria values become '?'. When
     * selected is given it receives the select columns in order, with "*" expanded to the table's
     * columns.
     */
    public String render(SelectQuery query, List<Object> params, List<Column> selected)
    {
        List<Column> cols = new ArrayList<Column>();
        for (Column c : query.getSelectColumns()) {
            if ("*".equals(c.getColumnName()) && c.getFunction() == null && !c.isDistinct()) {
                cols.addAll(expand(query, c.getTableAlias()));
            } else {
                cols.add(c);
            }
        }
        if (cols.isEmpty()) {
            for (Table t : query.getTableList()) {
                cols.addAll(expand(query, t.getTableAlias()));
            }
        }
        if (selected != null) {
            selected.addAll(cols);
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Column c = cols.get(i);
            sb.append(c.toSQL());
            if (c.getColumnAlias() != null) {
                sb.append(" AS `").append(c.getColumnAlias()).append('`');
            }
        }
        Table base = query.getTableList().get(0);
        sb.append(" FROM ").append(tableSQL(base));
        for (Join j : query.getJoins()) {
            sb.append(j.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ")
                    .append(tableSQL(j.getReferencedTable())).append(" ON ");
            j.getCriteria().appendSQL(sb, params);
        }
        if (query.getCriteria() != null) {
            sb.append(" WHERE ");
            query.getCriteria().appendSQL(sb, params);
        }
        if (!query.getSortColumns().isEmpty()) {
            sb.append(" ORDER BY ");
            for (int i = 0; i < query.getSortColumns().size(); i++) {
                SortColumn s = query.getSortColumns().get(i);
                sb.append(i > 0 ? ", " : "").append(s.getColumn().toSQL()).append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        Range r = query.getRange();
        if (r != null) {
            sb.append(" LIMIT ").append(Math.max(r.getStartIndex() - 1, 0)).append(", ").append(r.getNumberOfObjects());
        }
        return sb.toString();
    }

    private static String tableSQL(Table t)
    {
        return "`" + t.getTableName() + "` `" + t.getTableAlias() + "`";
    }

    private static List<Column> expand(SelectQuery query, String alias)
    {
        String tableName = alias;
        for (Table t : query.getTableList()) {
            if (t.getTableAlias().equalsIgnoreCase(alias)) {
                tableName = t.getTableName();
            }
        }
        TableDefinition td = MetaDataUtil.getDefinition(tableName);
        if (td == null) {
            throw new IllegalArgumentException("Unknown table " + tableName);
        }
        List<Column> cols = new ArrayList<Column>();
        for (ColumnDefinition cd : td.getColumnList()) {
            cols.add(new Column(alias, cd.getColumnName()));
        }
        return cols;
    }

    /** The adapter of the configured database. */
    public static class DBAdapter
    {
        private final SQLGenerator generator = new SQLGenerator();

        public SQLGenerator getSQLGenerator() { return generator; }
    }

    /** MySQL text generation. */
    public static class SQLGenerator
    {
        /** The criteria as MySQL text with inline values and no WHERE keyword. */
        public String formWhereClause(Criteria criteria)
        {
            return criteria == null ? "" : criteria.toSQL();
        }
    }
}
