/*
 * Stand-in for the vendor framework's writable data object. Rows are kept per table in the order
 * they came; the rows added, updated and deleted since the last persist are remembered for
 * Persistence.add / update.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps rows per table, looked up by case-insensitive name, and tracks the rows added, updated and
 * deleted by identity. updateRow and deleteRow find the existing row first by identity, then by
 * stored or primary key. A replaced row that was still pending add stays an add, and deleting a
 * row still pending add only drops it from the adds. addStoredRow skips a row whose key is already
 * present. merge and append cast the other object to this class.
 */
public class WritableDataObject implements DataObject, java.io.Serializable
{
    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private Set<Row> added = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
    private Set<Row> updated = Collections.newSetFromMap(new IdentityHashMap<Row, Boolean>());
    private List<Row> deleted = new ArrayList<Row>();

    public WritableDataObject() { }

    private List<Row> list(String tableName, boolean create)
    {
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (e.getKey().equalsIgnoreCase(tableName)) {
                return e.getValue();
            }
        }
        if (!create) {
            return Collections.emptyList();
        }
        List<Row> l = new ArrayList<Row>();
        tables.put(tableName, l);
        return l;
    }

    /** Adds a row read from the database, with no operation. */
    void addStoredRow(Row row)
    {
        List<Row> l = list(row.getTableName(), true);
        for (Row r : l) {
            if (sameKey(r, row)) {
                return;
            }
        }
        row.markStored();
        l.add(row);
    }

    public void addRow(Row row) throws DataAccessException
    {
        list(row.getTableName(), true).add(row);
        added.add(row);
    }

    public void updateRow(Row row) throws DataAccessException
    {
        List<Row> l = list(row.getTableName(), true);
        int at = indexOf(l, row);
        if (at < 0) {
            l.add(row);
        } else if (l.get(at) != row) {
            Row old = l.set(at, row);
            if (row.storedKey == null) {
                row.storedKey = old.storedKey;
            }
            if (added.remove(old)) {
                added.add(row);
                return;
            }
            updated.remove(old);
        }
        if (!added.contains(row)) {
            updated.add(row);
        }
    }

    public void deleteRow(Row row) throws DataAccessException
    {
        List<Row> l = list(row.getTableName(), false);
        int at = indexOf(l, row);
        Row target = at < 0 ? row : l.remove(at);
        if (added.remove(target)) {
            return;
        }
        updated.remove(target);
        deleted.add(target);
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException
    {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    private static int indexOf(List<Row> l, Row row)
    {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) == row) {
                return i;
            }
        }
        for (int i = 0; i < l.size(); i++) {
            if (sameKey(l.get(i), row)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameKey(Row a, Row b)
    {
        Object[] ka = a.storedKey != null ? a.storedKey : a.getPKValues();
        Object[] kb = b.storedKey != null ? b.storedKey : b.getPKValues();
        return ka.length > 0 && Arrays.equals(ka, kb);
    }

    // ---------------------------------------------------------------- reading

    List<Row> matching(String tableName, Criteria criteria)
    {
        List<Row> out = new ArrayList<Row>();
        for (final Row r : list(tableName, false)) {
            if (criteria == null || criteria.matches(c -> valueOf(r, c))) {
                out.add(r);
            }
        }
        return out;
    }

    private static Object valueOf(Row r, Column c)
    {
        Object v = c.getColumnIndex() > 0 ? r.get(c.getColumnIndex()) : r.get(c.getColumnName());
        if (v instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
            com.adventnet.persistence.internal.UniqueValueHolder h = (com.adventnet.persistence.internal.UniqueValueHolder) v;
            return h.isGenerated() ? h.getValue() : h;
        }
        return v;
    }

    /** Rows whose primary key equals the condition row's set key values (all rows when none is set). */
    private List<Row> matching(String tableName, Row condition)
    {
        if (condition == null) {
            return new ArrayList<Row>(list(tableName, false));
        }
        int[] keys = condition.getKeyIndices();
        List<Row> out = new ArrayList<Row>();
        for (Row r : list(tableName, false)) {
            boolean ok = true;
            for (int k : keys) {
                Object want = condition.get(k);
                if (want == null || want instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
                    continue;
                }
                Object have = valueOf(r, new Column(r.getTableName(), k));
                if (have == null || !Criteria.literal(have).equals(Criteria.literal(want))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(r);
            }
        }
        return out;
    }

    /** The values of one column over the table's rows. */
    public Iterator get(String tableName, int columnIndex)
    {
        List<Object> values = new ArrayList<Object>();
        for (Row r : list(tableName, false)) {
            values.add(r.get(columnIndex));
        }
        return values.iterator();
    }

    public Iterator get(String tableName, String columnName)
    {
        List<Object> values = new ArrayList<Object>();
        for (Row r : list(tableName, false)) {
            values.add(r.get(columnName));
        }
        return values.iterator();
    }

    public Iterator getRows(String tableName) { return new ArrayList<Row>(list(tableName, false)).iterator(); }
    public Iterator getRows(String tableName, Criteria criteria) { return matching(tableName, criteria).iterator(); }
    public Iterator getRows(String tableName, Row condition) { return matching(tableName, condition).iterator(); }

    public Row getRow(String tableName)
    {
        List<Row> l = list(tableName, false);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Criteria criteria)
    {
        List<Row> l = matching(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String tableName, Row condition)
    {
        List<Row> l = matching(tableName, condition);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getFirstRow(String tableName) throws DataAccessException
    {
        Row r = getRow(tableName);
        if (r == null) {
            throw new DataAccessException("No row of " + tableName + " in the data object");
        }
        return r;
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException
    {
        return getFirstRow(tableName).get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException
    {
        return getFirstRow(tableName).get(columnIndex);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria)
    {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, int columnIndex, Criteria criteria)
    {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnIndex);
    }

    public Object getValue(String tableName, String columnName, Row condition)
    {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    public Object getValue(String tableName, int columnIndex, Row condition)
    {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnIndex);
    }

    // ---------------------------------------------------------------- whole-object operations

    public void merge(DataObject other) throws DataAccessException
    {
        WritableDataObject o = (WritableDataObject) other;
        for (List<Row> l : o.tables.values()) {
            for (Row r : l) {
                List<Row> mine = list(r.getTableName(), true);
                int at = indexOf(mine, r);
                if (at >= 0) {
                    mine.set(at, r);
                } else {
                    mine.add(r);
                }
            }
        }
        added.addAll(o.added);
        updated.addAll(o.updated);
        deleted.addAll(o.deleted);
    }

    public void append(DataObject other) throws DataAccessException
    {
        WritableDataObject o = (WritableDataObject) other;
        for (List<Row> l : o.tables.values()) {
            for (Row r : l) {
                list(r.getTableName(), true).add(r);
            }
        }
        added.addAll(o.added);
        updated.addAll(o.updated);
        deleted.addAll(o.deleted);
    }

    public boolean isEmpty()
    {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName)
    {
        return containsTable(tableName) ? list(tableName, false).size() : -1;
    }

    public List getTableNames()
    {
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                names.add(e.getValue().get(0).getTableName());
            }
        }
        return names;
    }

    public boolean containsTable(String tableName) { return !list(tableName, false).isEmpty(); }

    public void clearOperations()
    {
        added.clear();
        updated.clear();
        deleted.clear();
    }

    // ---------------------------------------------------------------- for Persistence

    List<Row> allRows()
    {
        List<Row> all = new ArrayList<Row>();
        for (List<Row> l : tables.values()) {
            all.addAll(l);
        }
        return all;
    }

    List<Row> addedRows()
    {
        List<Row> out = new ArrayList<Row>();
        for (Row r : allRows()) {
            if (added.contains(r)) {
                out.add(r);
            }
        }
        return out;
    }

    List<Row> updatedRows()
    {
        List<Row> out = new ArrayList<Row>();
        for (Row r : allRows()) {
            if (updated.contains(r)) {
                out.add(r);
            }
        }
        return out;
    }

    List<Row> deletedRows() { return deleted; }

    @Override
    public Object clone()
    {
        WritableDataObject c = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            c.tables.put(e.getKey(), new ArrayList<Row>(e.getValue()));
        }
        c.added.addAll(added);
        c.updated.addAll(updated);
        c.deleted.addAll(deleted);
        return c;
    }

    @Override
    public String toString()
    {
        return "<DataObject " + tables + ">";
    }
}
