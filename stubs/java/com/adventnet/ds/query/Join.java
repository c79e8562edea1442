/*
 * Stand-in for the vendor framework's join: two tables joined on column pairs or on a Criteria,
 * as an inner (2) or left (1) join.
 */
package com.adventnet.ds.query;

public class Join
{
    public static final int LEFT_JOIN = QueryConstants.LEFT_JOIN;
    public static final int INNER_JOIN = QueryConstants.INNER_JOIN;

    private final Table baseTable;
    private final Table referencedTable;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
    {
        this(baseTable, referencedTable, onColumns(baseTable, referencedTable, baseColumns, referencedColumns), joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    private static Criteria onColumns(Table base, Table ref, String[] baseCols, String[] refCols)
    {
        Criteria c = null;
        for (int i = 0; i < baseCols.length; i++) {
            Criteria one = new Criteria(new Column(base.getTableAlias(), baseCols[i]),
                    new Column(ref.getTableAlias(), refCols[i]), QueryConstants.EQUAL);
            c = c == null ? one : c.and(one);
        }
        return c;
    }

    public Table getBaseTable() { return baseTable; }
    public Table getReferencedTable() { return referencedTable; }
    public Criteria getCriteria() { return criteria; }
    public int getJoinType() { return joinType; }
}
