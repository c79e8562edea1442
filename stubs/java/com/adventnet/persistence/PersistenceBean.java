/*
 * Stand-in for the vendor framework's persistence bean: data objects read from and written to
 * MariaDB over JDBC, on the thread's transaction connection when one is active (else in a
 * transaction of its own for writes).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.ThreadTransactionManager;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PersistenceBean implements Persistence
{
    private static final PersistenceBean INSTANCE = new PersistenceBean();

    public static PersistenceBean getInstance() { return INSTANCE; }

    private PersistenceBean() { }

    private interface Work<T>
    {
        T run(Connection conn) throws SQLException, DataAccessException;
    }

    /** Runs the work on the thread's transaction, or in a transaction of its own. */
    private static <T> T inTransaction(Work<T> work) throws DataAccessException
    {
        Connection tx = ThreadTransactionManager.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection conn = RelationalAPI.getInstance().newConnection()) {
                conn.setAutoCommit(false);
                try {
                    T result = work.run(conn);
                    conn.commit();
                    return result;
                } catch (SQLException | DataAccessException | RuntimeException e) {
                    conn.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- reads

    public DataObject constructDataObject() { return new WritableDataObject(); }

    public DataObject get(final SelectQuery query) throws DataAccessException
    {
        return inTransaction(conn -> read(conn, query));
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery q = new SelectQueryImpl(new Table(tableName));
        q.addSelectColumn(new Column(tableName, "*"));
        q.setCriteria(criteria);
        return get(q);
    }

    public DataObject get(String tableName, Row condition) throws DataAccessException
    {
        return get(tableName, keyCriteria(tableName, condition));
    }

    public DataObject get(List tableNames, Criteria criteria) throws DataAccessException
    {
        WritableDataObject dobj = new WritableDataObject();
        for (Object t : tableNames) {
            Criteria own = criteria != null && mentions(criteria, (String) t) ? criteria : null;
            dobj.append(get((String) t, own));
        }
        dobj.clearOperations();
        return dobj;
    }

    /**
     * The condition row (found by its key) and the rows of the listed tables linked to it, or to
     * rows already found, by a foreign key in either direction.
     */
    public DataObject get(List tableNames, Row condition) throws DataAccessException
    {
        WritableDataObject dobj = (WritableDataObject) get(condition.getTableName(), condition);
        List<String> pending = new ArrayList<String>();
        for (Object t : tableNames) {
            if (!((String) t).equalsIgnoreCase(condition.getTableName())) {
                pending.add((String) t);
            }
        }
        boolean found = true;
        while (found && !pending.isEmpty()) {
            found = false;
            for (String table : new ArrayList<String>(pending)) {
                Criteria link = linkCriteria(dobj, table);
                if (link != null) {
                    dobj.append(get(table, link));
                    pending.remove(table);
                    found = true;
                }
            }
        }
        dobj.clearOperations();
        return dobj;
    }

    /** Rows of the table linked by a foreign key to the rows held, or null when none links. */
    private Criteria linkCriteria(WritableDataObject dobj, String table) throws DataAccessException
    {
        TableDefinition td = definition(table);
        for (Object held : dobj.getTableNames()) {
            String other = (String) held;
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(other)) {
                    return valuesIn(dobj, other, fk.getFkRefColumns().get(0), table, fk.getFkColumns().get(0));
                }
            }
            for (ForeignKeyDefinition fk : definition(other).getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(table)) {
                    return valuesIn(dobj, other, fk.getFkColumns().get(0), table, fk.getFkRefColumns().get(0));
                }
            }
        }
        return null;
    }

    private static Criteria valuesIn(WritableDataObject dobj, String heldTable, String heldColumn, String table, String column)
    {
        List<Object> values = new ArrayList<Object>();
        for (Row r : dobj.matching(heldTable, (Criteria) null)) {
            values.add(r.get(heldColumn));
        }
        return new Criteria(new Column(table, column), values.toArray(), com.adventnet.ds.query.QueryConstants.IN);
    }

    /**
     * The rows of the criteria's table that match it, with the rows of every table that refers to
     * them by a foreign key (recursively): the table and its dependents form the personality.
     */
    public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException
    {
        String dominant = firstColumn(criteria).getTableAlias();
        WritableDataObject dobj = (WritableDataObject) get(dominant, criteria);
        addDependents(dobj, dominant, new ArrayList<String>());
        return dobj;
    }

    private void addDependents(WritableDataObject dobj, String master, List<String> seen) throws DataAccessException
    {
        seen.add(master.toLowerCase());
        for (String slave : slaveTables(master)) {
            if (seen.contains(slave.toLowerCase())) {
                continue;
            }
            for (ForeignKeyDefinition fk : MetaDataUtil.getDefinition(slave).getForeignKeyList()) {
                if (!fk.getMasterTableName().equalsIgnoreCase(master)) {
                    continue;
                }
                List<Object> keys = new ArrayList<Object>();
                for (Row r : dobj.matching(master, null)) {
                    keys.add(r.get(fk.getFkRefColumns().get(0)));
                }
                if (!keys.isEmpty()) {
                    dobj.append(get(slave, new Criteria(new Column(slave, fk.getFkColumns().get(0)), keys.toArray(), com.adventnet.ds.query.QueryConstants.IN)));
                }
            }
            dobj.clearOperations();
            addDependents(dobj, slave, seen);
        }
    }

    private static List<String> slaveTables(final String master) throws DataAccessException
    {
        return inTransaction(conn -> {
            List<String> out = new ArrayList<String>();
            try (PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT TABLE_NAME FROM "
                    + "information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = ? AND REFERENCED_TABLE_NAME = ?")) {
                ps.setString(1, RelationalAPI.getInstance().getDatabaseName());
                ps.setString(2, master.toLowerCase());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        out.add(MetaDataUtil.getDefinition(rs.getString(1)).getTableName());
                    }
                }
            }
            return out;
        });
    }

    private static Column firstColumn(Criteria c)
    {
        return c.getColumn() != null ? c.getColumn() : firstColumn(c.getLeftCriteria());
    }

    private static boolean mentions(Criteria c, String table)
    {
        if (c == null) {
            return false;
        }
        if (c.getColumn() != null) {
            return c.getColumn().getTableAlias().equalsIgnoreCase(table);
        }
        return mentions(c.getLeftCriteria(), table) || mentions(c.getRightCriteria(), table);
    }

    private static Criteria keyCriteria(String tableName, Row condition)
    {
        if (condition == null) {
            return null;
        }
        Criteria c = null;
        for (int k : condition.getKeyIndices()) {
            Object v = condition.get(k);
            if (v == null || v instanceof UniqueValueHolder) {
                continue;
            }
            Criteria one = new Criteria(new Column(tableName, condition.getColumns().get(k - 1)), v, 0);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    private static DataObject read(Connection conn, SelectQuery query) throws SQLException
    {
        List<Object> params = new ArrayList<Object>();
        List<Column> selected = new ArrayList<Column>();
        String sql = RelationalAPI.getInstance().render(query, params, selected);
        Map<String, String> aliasToTable = new HashMap<String, String>();
        for (Table t : query.getTableList()) {
            aliasToTable.put(t.getTableAlias().toLowerCase(), t.getTableName());
        }
        // the select columns grouped by table alias, in order
        Map<String, List<Integer>> byAlias = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < selected.size(); i++) {
            Column c = selected.get(i);
            if (c.getFunction() != null) {
                continue;
            }
            byAlias.computeIfAbsent(c.getTableAlias().toLowerCase(), k -> new ArrayList<Integer>()).add(i);
        }
        WritableDataObject dobj = new WritableDataObject();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            RelationalAPI.bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    for (Map.Entry<String, List<Integer>> e : byAlias.entrySet()) {
                        String table = aliasToTable.getOrDefault(e.getKey(), e.getKey());
                        Row row = new Row(table);
                        for (int i = 1; i <= row.getColumns().size(); i++) {
                            row.setRaw(i, null);
                        }
                        boolean any = false;
                        for (int i : e.getValue()) {
                            Object v = rs.getObject(i + 1);
                            any |= v != null;
                            row.set(selected.get(i).getColumnName(), v);
                        }
                        if (any) {
                            dobj.addStoredRow(row);
                        }
                    }
                }
            }
        }
        return dobj;
    }

    // ---------------------------------------------------------------- writes

    public DataObject add(final DataObject dataObject) throws DataAccessException
    {
        final WritableDataObject dobj = (WritableDataObject) dataObject;
        inTransaction(conn -> {
            List<Row> rows = dobj.allRows();
            generateKeys(rows);
            for (Row r : sortByTable(rows)) {
                insert(conn, r);
            }
            return null;
        });
        for (Row r : dobj.allRows()) {
            r.markStored();
        }
        dobj.clearOperations();
        return dobj;
    }

    public DataObject update(final DataObject dataObject) throws DataAccessException
    {
        final WritableDataObject dobj = (WritableDataObject) dataObject;
        inTransaction(conn -> {
            List<Row> deleted = sortByTable(dobj.deletedRows());
            Collections.reverse(deleted);
            for (Row r : deleted) {
                delete(conn, r);
            }
            List<Row> added = dobj.addedRows();
            generateKeys(dobj.allRows());
            for (Row r : sortByTable(added)) {
                insert(conn, r);
            }
            for (Row r : dobj.updatedRows()) {
                update(conn, r);
            }
            return null;
        });
        for (Row r : dobj.allRows()) {
            r.markStored();
        }
        dobj.clearOperations();
        return dobj;
    }

    public int update(final UpdateQuery query) throws DataAccessException
    {
        return inTransaction(conn -> {
            TableDefinition td = definition(query.getTableName());
            StringBuilder sql = new StringBuilder("UPDATE `").append(td.getTableName()).append("` SET ");
            List<Object> params = new ArrayList<Object>();
            int i = 0;
            for (Map.Entry<String, Object> e : query.getUpdateColumns().entrySet()) {
                sql.append(i++ > 0 ? ", " : "").append('`').append(e.getKey()).append("` = ?");
                params.add(MetaDataUtil.convert(e.getValue(), td.getColumnType(e.getKey())));
            }
            if (query.getCriteria() != null) {
                sql.append(" WHERE ");
                query.getCriteria().appendSQL(sql, params);
            }
            return executeUpdate(conn, aliasFree(sql.toString(), td.getTableName()), params);
        });
    }

    /**
     * Deletes the rows matching the criteria; on a table kept per day (a DAILY entry of
     * VQDynamicTable) the day tables <table>_yyMMdd are searched as well.
     */
    public int delete(final Criteria criteria) throws DataAccessException
    {
        return inTransaction(conn -> {
            String table = definition(firstColumn(criteria).getTableAlias()).getTableName();
            int deleted = 0;
            for (String target : withDayTables(conn, table)) {
                StringBuilder sql = new StringBuilder("DELETE FROM `").append(target).append("` WHERE ");
                List<Object> params = new ArrayList<Object>();
                criteria.appendSQL(sql, params);
                deleted += executeUpdate(conn, aliasFree(sql.toString(), table), params);
            }
            return deleted;
        });
    }

    /** The table, then its day tables when VQDynamicTable lists it as DAILY. */
    private static List<String> withDayTables(Connection conn, String table) throws SQLException
    {
        List<String> tables = new ArrayList<String>();
        tables.add(table);
        try (PreparedStatement ps = conn.prepareStatement("SELECT t.TABLE_NAME FROM information_schema.TABLES t"
                + " INNER JOIN VQDynamicTable d ON d.DYNAMICTABLENAME = ? AND d.TABLETYPE = 'DAILY'"
                + " WHERE t.TABLE_SCHEMA = DATABASE() AND t.TABLE_NAME REGEXP ?")) {
            ps.setString(1, table);
            ps.setString(2, "^" + table.toLowerCase() + "_[0-9]{6}$");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
        }
        return tables;
    }

    /** Generates the keys of the data object's rows that have none yet, without writing them. */
    public void fillGeneratedValues(DataObject dataObject) throws DataAccessException
    {
        generateKeys(((WritableDataObject) dataObject).allRows());
    }

    public int delete(final Row row) throws DataAccessException
    {
        return inTransaction(conn -> delete(conn, row));
    }

    /** Criteria text names columns as `Table`.`COL`; single-table statements take them unqualified. */
    private static String aliasFree(String sql, String table)
    {
        return sql.replace("`" + table + "`.`", "`");
    }

    private static TableDefinition definition(String table) throws DataAccessException
    {
        TableDefinition td = MetaDataUtil.getDefinition(table);
        if (td == null) {
            throw new DataAccessException("Unknown table " + table);
        }
        return td;
    }

    private static void generateKeys(List<Row> rows) throws DataAccessException
    {
        for (Row r : rows) {
            DataAccess.generateValues(r);
        }
        // a placeholder shared by several rows holds the value now; put the value in its place
        for (Row r : rows) {
            for (int i = 1; i <= r.getColumns().size(); i++) {
                Object v = r.get(i);
                if (v instanceof UniqueValueHolder) {
                    UniqueValueHolder h = (UniqueValueHolder) v;
                    if (!h.isGenerated()) {
                        throw new DataAccessException("No value generated for " + r.getTableName() + "." + r.getColumns().get(i - 1));
                    }
                    r.setRaw(i, h.getValue());
                }
            }
        }
    }

    private static List<Row> sortByTable(List<Row> rows)
    {
        List<String> names = new ArrayList<String>();
        for (Row r : rows) {
            if (!names.contains(r.getTableName())) {
                names.add(r.getTableName());
            }
        }
        List sorted = PersistenceUtil.sortTables(names);
        List<Row> out = new ArrayList<Row>();
        for (Object t : sorted) {
            for (Row r : rows) {
                if (r.getTableName().equals(t)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    private static void insert(Connection conn, Row r) throws SQLException
    {
        List<String> cols = r.getColumns();
        StringBuilder sql = new StringBuilder("INSERT INTO `").append(r.getTableName()).append("` (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i > 0 ? ", " : "").append('`').append(cols.get(i)).append('`');
            marks.append(i > 0 ? ", " : "").append('?');
        }
        sql.append(") VALUES (").append(marks).append(')');
        executeUpdate(conn, sql.toString(), r.getValues());
    }

    private static int update(Connection conn, Row r) throws SQLException
    {
        int[] changed = r.getChangedColumnIndex();
        if (changed == null) {
            return 0;
        }
        List<String> cols = r.getColumns();
        StringBuilder sql = new StringBuilder("UPDATE `").append(r.getTableName()).append("` SET ");
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; i < changed.length; i++) {
            sql.append(i > 0 ? ", " : "").append('`').append(cols.get(changed[i] - 1)).append("` = ?");
            params.add(r.get(changed[i]));
        }
        return executeUpdate(conn, sql.append(whereKey(r, params)).toString(), params);
    }

    private static int delete(Connection conn, Row r) throws SQLException
    {
        List<Object> params = new ArrayList<Object>();
        String where = whereKey(r, params);
        return executeUpdate(conn, "DELETE FROM `" + r.getTableName() + "`" + where, params);
    }

    /** WHERE on the key the row had in the database (all columns for a table without a key). */
    private static String whereKey(Row r, List<Object> params)
    {
        int[] keys = r.getKeyIndices();
        Object[] values = r.storedKey != null ? r.storedKey : r.getPKValues();
        List<String> cols = r.getColumns();
        StringBuilder sb = new StringBuilder(" WHERE ");
        if (keys.length == 0) {
            keys = new int[cols.size()];
            values = r.getValues().toArray();
            for (int i = 0; i < keys.length; i++) {
                keys[i] = i + 1;
            }
        }
        for (int i = 0; i < keys.length; i++) {
            sb.append(i > 0 ? " AND " : "").append('`').append(cols.get(keys[i] - 1)).append('`');
            if (values[i] == null) {
                sb.append(" IS NULL");
            } else {
                sb.append(" = ?");
                params.add(values[i]);
            }
        }
        return sb.toString();
    }

    private static int executeUpdate(Connection conn, String sql, List<Object> params) throws SQLException
    {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            RelationalAPI.bind(ps, params);
            return ps.executeUpdate();
        }
    }
}
