/*
 * Stand-in for the vendor framework's stored select queries: a Criteria saved as rows of
 * SelectQuery, SelectTable, Criteria (the logical representation, e.g. "(1 AND 2) OR 3") and
 * RelationalCriteria (one row per comparison), and read back into a SelectQuery.
 */
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class QueryUtil
{
    private static final String[] QUERY_TABLES = {"SelectQuery", "SelectTable", "Criteria", "RelationalCriteria", "JoinTable", "JoinColumns"};

    private QueryUtil() { }

    /** Adds the rows that store the criteria to the data object, under a new SelectQuery row. */
    public static void fillSQDOWithCriteria(DataObject dobj, Criteria criteria) throws DataAccessException
    {
        Row query = new Row("SelectQuery");
        dobj.addRow(query);
        Object queryId = query.get("QUERYID");
        List<Criteria> leaves = new ArrayList<Criteria>();
        String logical = logical(criteria, leaves);
        List<String> aliases = new ArrayList<String>();
        for (Criteria leaf : leaves) {
            String alias = leaf.getColumn().getTableAlias();
            if (!aliases.contains(alias)) {
                aliases.add(alias);
                Row table = new Row("SelectTable");
                table.set("QUERYID", queryId);
                table.set("TABLEALIAS", alias);
                table.set("TABLENAME", alias);
                table.set("TABLEINDEX", aliases.size());
                dobj.addRow(table);
            }
        }
        if (leaves.isEmpty()) {
            return;
        }
        Row crit = new Row("Criteria");
        crit.set("QUERYID", queryId);
        crit.set("LOGICALREPRESENTATION", logical);
        dobj.addRow(crit);
        for (int i = 0; i < leaves.size(); i++) {
            Criteria leaf = leaves.get(i);
            Row rel = new Row("RelationalCriteria");
            rel.set("QUERYID", queryId);
            rel.set("RELATIONALCRITERIAID", Long.valueOf(i + 1));
            rel.set("TABLEALIAS", leaf.getColumn().getTableAlias());
            rel.set("COLUMNNAME", leaf.getColumn().getColumnName());
            rel.set("COMPARATOR", leaf.getComparator());
            rel.set("CRITERIAVALUE", valueText(leaf.getValue()));
            dobj.addRow(rel);
        }
    }

    private static String logical(Criteria c, List<Criteria> leaves)
    {
        if (c == null) {
            return "";
        }
        if (c.getColumn() != null) {
            leaves.add(c);
            return String.valueOf(leaves.size());
        }
        if (c.getRightCriteria() == null) {
            return "NOT (" + logical(c.getLeftCriteria(), leaves) + ")";
        }
        return "(" + logical(c.getLeftCriteria(), leaves) + ")" + c.getOperator() + "(" + logical(c.getRightCriteria(), leaves) + ")";
    }

    private static String valueText(Object value)
    {
        if (value == null) {
            return null;
        }
        if (value.getClass().isArray()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                sb.append(i > 0 ? "," : "").append(Array.get(value, i));
            }
            return sb.toString();
        }
        return value.toString();
    }

    /** The rows that store the query. */
    public static DataObject getSelectQueryDO(Long queryId) throws DataAccessException
    {
        ReadOnlyPersistence persistence = persistence();
        WritableDataObject dobj = new WritableDataObject();
        for (String table : QUERY_TABLES) {
            dobj.append(persistence.get(table, new Criteria(new Column(table, "QUERYID"), queryId, QueryConstants.EQUAL)));
        }
        dobj.clearOperations();
        return dobj;
    }

    /** The stored query rebuilt: its tables, joins and criteria. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException
    {
        DataObject dobj = getSelectQueryDO(queryId);
        List<Row> tables = rows(dobj, "SelectTable");
        tables.sort((a, b) -> Integer.compare(((Number) a.get("TABLEINDEX")).intValue(), ((Number) b.get("TABLEINDEX")).intValue()));
        List<String> aliasesToTables = new ArrayList<String>();
        for (Row t : tables) {
            aliasesToTables.add((String) t.get("TABLEALIAS"));
            aliasesToTables.add((String) t.get("TABLENAME"));
        }
        Row base = tables.isEmpty() ? null : tables.get(0);
        if (base == null) {
            throw new DataAccessException("No table stored for the query " + queryId);
        }
        SelectQuery query = new SelectQueryImpl(new Table((String) base.get("TABLENAME"), (String) base.get("TABLEALIAS")));
        for (Row j : rows(dobj, "JoinTable")) {
            String alias = (String) j.get("TABLEALIAS");
            List<String> baseCols = new ArrayList<String>();
            List<String> refCols = new ArrayList<String>();
            for (Row c : rows(dobj, "JoinColumns")) {
                if (alias.equals(c.get("TABLEALIAS"))) {
                    baseCols.add((String) c.get("BASETABLECOLUMN"));
                    refCols.add((String) c.get("REFERENCEDTABLECOLUMN"));
                }
            }
            String refAlias = (String) j.get("REFERENCEDTABLE");
            query.addJoin(new Join(new Table(tableOf(aliasesToTables, refAlias), refAlias), new Table(tableOf(aliasesToTables, alias), alias),
                    refCols.toArray(new String[0]), baseCols.toArray(new String[0]), ((Number) j.get("JOINTYPE")).intValue()));
        }
        Row crit = dobj.getRow("Criteria");
        if (crit != null) {
            List<Row> rels = rows(dobj, "RelationalCriteria");
            rels.sort((a, b) -> Long.compare(((Number) a.get("RELATIONALCRITERIAID")).longValue(), ((Number) b.get("RELATIONALCRITERIAID")).longValue()));
            List<Criteria> leaves = new ArrayList<Criteria>();
            for (Row r : rels) {
                String alias = (String) r.get("TABLEALIAS");
                String column = (String) r.get("COLUMNNAME");
                int comparator = ((Number) r.get("COMPARATOR")).intValue();
                TableDefinition td = MetaDataUtil.getDefinition(tableOf(aliasesToTables, alias));
                String type = td == null ? "CHAR" : td.getColumnType(column);
                Object value = getObject((String) r.get("CRITERIAVALUE"), comparator, type);
                leaves.add(new Criteria(new Column(alias, column), value, comparator));
            }
            query.setCriteria(new Parser((String) crit.get("LOGICALREPRESENTATION"), leaves).parse());
        }
        return query;
    }

    private static String tableOf(List<String> aliasesToTables, String alias)
    {
        for (int i = 0; i < aliasesToTables.size(); i += 2) {
            if (aliasesToTables.get(i).equals(alias)) {
                return aliasesToTables.get(i + 1);
            }
        }
        return alias;
    }

    /**
     * A stored criteria value in the column's type: comma-separated values for IN, NOT_IN,
     * BETWEEN and NOT_BETWEEN become a primitive array (long[], int[], float[], double[]) or a
     * String[]; any other value becomes one typed value.
     */
    public static Object getObject(Object value, int comparator, String type)
    {
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        boolean many = comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN
                || comparator == QueryConstants.BETWEEN || comparator == QueryConstants.NOT_BETWEEN;
        if (!many) {
            return MetaDataUtil.convert(text, type);
        }
        String[] parts = text.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        switch (type == null ? "CHAR" : type) {
            case "BIGINT":
                return Arrays.stream(parts).mapToLong(Long::parseLong).toArray();
            case "INTEGER":
            case "TINYINT":
                return Arrays.stream(parts).mapToInt(Integer::parseInt).toArray();
            case "DOUBLE":
                return Arrays.stream(parts).mapToDouble(Double::parseDouble).toArray();
            case "FLOAT":
                float[] f = new float[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    f[i] = Float.parseFloat(parts[i]);
                }
                return f;
            default:
                return parts;
        }
    }

    private static List<Row> rows(DataObject dobj, String table) throws DataAccessException
    {
        List<Row> out = new ArrayList<Row>();
        for (Iterator it = dobj.getRows(table); it.hasNext();) {
            out.add((Row) it.next());
        }
        return out;
    }

    private static ReadOnlyPersistence persistence() throws DataAccessException
    {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        } catch (Exception e) {
            throw new DataAccessException("No persistence", e);
        }
    }

    /** Parses a logical representation such as "(1) AND ((2) OR (3))" over the numbered leaves. */
    private static final class Parser
    {
        private final String text;
        private final List<Criteria> leaves;
        private int pos;

        Parser(String text, List<Criteria> leaves)
        {
            this.text = text;
            this.leaves = leaves;
        }

        Criteria parse()
        {
            Criteria c = expression();
            skipSpaces();
            if (pos != text.length()) {
                throw new IllegalArgumentException("Bad logical representation: " + text);
            }
            return c;
        }

        private Criteria expression()
        {
            Criteria left = term();
            while (true) {
                skipSpaces();
                if (text.startsWith("AND", pos)) {
                    pos += 3;
                    left = left.and(term());
                } else if (text.startsWith("OR", pos)) {
                    pos += 2;
                    left = left.or(term());
                } else {
                    return left;
                }
            }
        }

        private Criteria term()
        {
            skipSpaces();
            if (text.startsWith("NOT", pos)) {
                pos += 3;
                return term().negate();
            }
            if (text.charAt(pos) == '(') {
                pos++;
                Criteria c = expression();
                skipSpaces();
                pos++;
                return c;
            }
            int start = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                pos++;
            }
            return leaves.get(Integer.parseInt(text.substring(start, pos)) - 1);
        }

        private void skipSpaces()
        {
            while (pos < text.length() && text.charAt(pos) == ' ') {
                pos++;
            }
        }
    }
}
