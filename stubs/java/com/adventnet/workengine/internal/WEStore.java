/*
 * Stand-in for the vendor workflow engine's storage helpers: reads, inserts, updates and deletes
 * of the workflow rows through the "Persistence" bean, so that every call joins the caller's
 * thread-bound JTA transaction when there is one. Deletes cascade like ON DELETE CASCADE foreign
 * keys: the rows of every table that refers to a deleted row (found in the database's catalogue)
 * are deleted first.
 */
package com.adventnet.workengine.internal;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class WEStore
{
    private static final int MAX_CASCADE_DEPTH = 16;
    /** The foreign keys referring to each table, read once (the tables they join do not change at run time). */
    private static final Map<String, List<ForeignKey>> REFERRING = new ConcurrentHashMap<String, List<ForeignKey>>();

    private WEStore() { }

    public static Persistence persistence() throws DataAccessException
    {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("The Persistence bean is not available", e);
        }
    }

    // ---------------------------------------------------------------- criteria

    public static Criteria eq(String table, int column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    public static Criteria eq(String table, String column, Object value)
    {
        return new Criteria(new Column(table, column), value, QueryConstants.EQUAL);
    }

    /** Column IN values; null when there are no values (the caller then reads nothing). */
    public static Criteria in(String table, int column, Collection<?> values)
    {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return new Criteria(new Column(table, column), values.toArray(), QueryConstants.IN);
    }

    public static Criteria in(String table, String column, Collection<?> values)
    {
        if (values == null || values.isEmpty()) {
            return null;
        }
        return new Criteria(new Column(table, column), values.toArray(), QueryConstants.IN);
    }

    // ---------------------------------------------------------------- reads

    /** The rows of the table matching the criteria (none for a null criteria). */
    public static DataObject get(String table, Criteria criteria) throws DataAccessException
    {
        if (criteria == null) {
            return new WritableDataObject();
        }
        return persistence().get(table, criteria);
    }

    public static List<Row> rows(String table, Criteria criteria) throws DataAccessException
    {
        return rows(get(table, criteria), table);
    }

    public static List<Row> rows(DataObject dobj, String table) throws DataAccessException
    {
        List<Row> out = new ArrayList<Row>();
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            out.add((Row) it.next());
        }
        return out;
    }

    public static Row first(String table, Criteria criteria) throws DataAccessException
    {
        List<Row> l = rows(table, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    /** The values of one column of the rows, without nulls and duplicates, in row order. */
    public static List<Object> values(Collection<Row> rows, int column)
    {
        Set<Object> out = new LinkedHashSet<Object>();
        for (Row r : rows) {
            Object v = r.get(column);
            if (v != null) {
                out.add(v);
            }
        }
        return new ArrayList<Object>(out);
    }

    public static List<Object> values(Collection<Row> rows, String column)
    {
        Set<Object> out = new LinkedHashSet<Object>();
        for (Row r : rows) {
            Object v = r.get(column);
            if (v != null) {
                out.add(v);
            }
        }
        return new ArrayList<Object>(out);
    }

    public static Long toLong(Object value)
    {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(String.valueOf(value).trim());
    }

    // ---------------------------------------------------------------- writes

    public static void add(DataObject dobj) throws DataAccessException
    {
        persistence().add(dobj);
    }

    /** Sets one column of the rows matching the criteria. */
    public static int update(String table, int column, Object value, Criteria criteria) throws DataAccessException
    {
        String name = new Column(table, column).getColumnName();
        return update(table, name, value, criteria);
    }

    public static int update(String table, String column, Object value, Criteria criteria) throws DataAccessException
    {
        UpdateQuery uq = new UpdateQueryImpl(table);
        uq.setUpdateColumn(column, value);
        uq.setCriteria(criteria);
        return persistence().update(uq);
    }

    /**
     * Deletes the rows of the table that match the criteria, after deleting (the same way) the
     * rows of every table whose foreign key refers to them. Returns the number of rows of the
     * table deleted.
     */
    public static int delete(String table, Criteria criteria) throws DataAccessException
    {
        return delete(table, criteria, 0);
    }

    private static int delete(String table, Criteria criteria, int depth) throws DataAccessException
    {
        if (criteria == null) {
            return 0;
        }
        if (depth > MAX_CASCADE_DEPTH) {
            throw new DataAccessException("Foreign keys of " + table + " refer too deep to delete its rows");
        }
        List<Row> doomed = rows(table, criteria);
        if (doomed.isEmpty()) {
            return 0;
        }
        for (ForeignKey fk : referringKeys(table)) {
            for (Row r : doomed) {
                Criteria c = null;
                boolean nullKey = false;
                for (int i = 0; i < fk.columns.size(); i++) {
                    Object v = r.get(fk.refColumns.get(i));
                    if (v == null) {
                        nullKey = true;
                        break;
                    }
                    Criteria one = eq(fk.table, fk.columns.get(i), v);
                    c = c == null ? one : c.and(one);
                }
                if (!nullKey && !(fk.table.equalsIgnoreCase(table) && matchesOnly(r, fk))) {
                    delete(fk.table, c, depth + 1);
                }
            }
        }
        return persistence().delete(criteria);
    }

    /** A self-reference of a row to itself needs no cascade. */
    private static boolean matchesOnly(Row r, ForeignKey fk)
    {
        for (int i = 0; i < fk.columns.size(); i++) {
            Object a = r.get(fk.columns.get(i));
            Object b = r.get(fk.refColumns.get(i));
            if (a == null || !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    private static final class ForeignKey
    {
        String table;
        final List<String> columns = new ArrayList<String>();
        final List<String> refColumns = new ArrayList<String>();
    }

    /** The foreign keys of all tables that refer to the table, read from the catalogue. */
    private static List<ForeignKey> referringKeys(String table) throws DataAccessException
    {
        List<ForeignKey> cached = REFERRING.get(table.toLowerCase());
        if (cached != null) {
            return cached;
        }
        Map<String, ForeignKey> keys = new LinkedHashMap<String, ForeignKey>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT TABLE_NAME, CONSTRAINT_NAME, COLUMN_NAME, "
                     + "REFERENCED_COLUMN_NAME FROM information_schema.KEY_COLUMN_USAGE WHERE TABLE_SCHEMA = ? "
                     + "AND REFERENCED_TABLE_NAME = ? ORDER BY TABLE_NAME, CONSTRAINT_NAME, ORDINAL_POSITION")) {
            ps.setString(1, RelationalAPI.getInstance().getDatabaseName());
            ps.setString(2, table.toLowerCase());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String id = rs.getString(1) + "/" + rs.getString(2);
                    ForeignKey fk = keys.get(id);
                    if (fk == null) {
                        fk = new ForeignKey();
                        fk.table = rs.getString(1);
                        keys.put(id, fk);
                    }
                    fk.columns.add(rs.getString(3));
                    fk.refColumns.add(rs.getString(4));
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the foreign keys that refer to " + table + ": "
                    + e.getMessage(), e);
        }
        List<ForeignKey> found = new ArrayList<ForeignKey>(keys.values());
        REFERRING.put(table.toLowerCase(), found);
        return found;
    }
}
