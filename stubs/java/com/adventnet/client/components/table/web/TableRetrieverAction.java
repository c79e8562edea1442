/*
 * Stand-in for the vendor web framework's controller of select-query table views: the view's CV
 * (ACTableViewConfig.CVID) is a select query - a <select-query> of TableViewConfig, or the
 * SelectQuery rows a CustomViewConfiguration names by QUERYID - whose criteria values may be
 * ${name} placeholders. A page is made by:
 *   initializeReferences(); criteria = getCustomCriteria(viewConfiguration, request);
 *   query = fetchAndCacheSelectQuery(ctx) (a clone is worked on); getViewData(query, ctx, criteria);
 *   a TableViewModel on its model; setStateParameters(ctx, model); updateDCAIfNecessary(ctx).
 * getViewData puts each placeholder's value from the criteria map (a Column compares the column
 * with another, which matches every row when it is the column itself); a criterion whose
 * placeholder the map lacks is left out; getCustomCriteria first gives the calendar (VoIPMain) its
 * default period, as SqlViewController does, so the criteria see it. The columns are named
 * "Table_COLUMN". Paging and sorting are those of SqlViewController (_FI, _PL, _SB, _SO); an export
 * (expType, fileName) holds every row.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

public class TableRetrieverAction extends SqlViewController
{
    private static final Logger LOGGER = Logger.getLogger(TableRetrieverAction.class.getName());
    private static final Map<String, SelectQuery> QUERY_CACHE = new ConcurrentHashMap<String, SelectQuery>();

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        initializeReferences();
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HashMap criteriaMap = getCustomCriteria(tableViewDO, viewCtx.getRequest());
        SelectQuery query = (SelectQuery) fetchAndCacheSelectQuery(viewCtx).clone();
        ViewData viewData = getViewData(query, viewCtx, criteriaMap);
        TableViewModel viewModel = new TableViewModel(viewData.getModel(), viewCtx);
        viewModel.init();
        viewModel.getTableTransformerContext().setRequest(viewCtx.getRequest());
        viewCtx.setViewModel(viewModel);
        setStateParameters(viewCtx, viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    /** Makes sure the table views' configuration is loaded (and its rows stored). */
    protected void initializeReferences()
    {
        TableViewConfig.init();
    }

    /**
     * The values of the query's placeholders that the request gives: for each ${name} of the view's
     * criteria, the request parameter of that name when present.
     */
    protected HashMap getCustomCriteria(DataObject tableViewDO, HttpServletRequest request) throws Exception
    {
        HashMap values = new HashMap();
        if (request != null) {
            // the period that criteria read when the page gives none: the calendar's (its default is today)
            ensureCalendar(ViewContext.getViewContext("VoIPMain", "VoIPMain", request));
        }
        TableViewConfig.SelectQueryConfig sq = TableViewConfig.getSelectQuery(cvName(tableViewDO));
        if (sq == null || request == null) {
            return values;
        }
        for (TableViewConfig.CriteriaConfig c : sq.criteria) {
            String name = placeholder(c.value);
            if (name != null && request.getParameter(name) != null) {
                values.put(name, request.getParameter(name));
            }
        }
        return values;
    }

    private static String cvName(DataObject conf) throws Exception
    {
        if (conf == null || !conf.containsTable("ACTableViewConfig")) {
            return null;
        }
        return TableViewConfig.getCVName(conf.getFirstValue("ACTableViewConfig", "CVID"));
    }

    private static String placeholder(Object value)
    {
        if (!(value instanceof String)) {
            return null;
        }
        Matcher m = com.adventnet.db.util.SelectQueryStringUtil.VARIABLE.matcher((String) value);
        return m.matches() ? m.group(1) : null;
    }

    /** The view's select query (kept once built; callers clone it before changing it). */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        DataObject conf = viewCtx.getModel().getViewConfiguration();
        Object cvId = conf.containsTable("ACTableViewConfig") ? conf.getFirstValue("ACTableViewConfig", "CVID") : null;
        String name = cvId == null ? null : TableViewConfig.getCVName(cvId);
        if (name == null) {
            TableViewConfig.TableView tv = TableViewConfig.getTableView(viewCtx.getViewName());
            name = tv == null ? null : tv.cv;
        }
        if (name == null) {
            throw new Exception("The view " + viewCtx + " names no select query");
        }
        SelectQuery q = QUERY_CACHE.get(name);
        if (q == null) {
            q = buildQuery(name);
            QUERY_CACHE.put(name, q);
        }
        return q;
    }

    private static SelectQuery buildQuery(String name) throws Exception
    {
        TableViewConfig.SelectQueryConfig sq = TableViewConfig.getSelectQuery(name);
        if (sq == null) {
            Long cvid = TableViewConfig.getCVId(name);
            Object queryId = null;
            try (Connection conn = RelationalAPI.getInstance().getConnection();
                    PreparedStatement ps = conn.prepareStatement(
                            "SELECT QUERYID FROM CustomViewConfiguration WHERE CVID = ?")) {
                ps.setObject(1, cvid);
                try (ResultSet rs = ps.executeQuery()) {
                    queryId = rs.next() ? rs.getObject(1) : null;
                }
            }
            if (queryId == null) {
                throw new Exception("The view " + name + " has no select query");
            }
            return QueryUtil.getSelectQuery(((Number) queryId).longValue());
        }
        SelectQuery q = new SelectQueryImpl(new Table(sq.table));
        for (TableViewConfig.JoinConfig j : sq.joins) {
            String[] base = new String[j.baseColumns.length];
            String[] ref = new String[j.referencedColumns.length];
            String baseTable = sq.table;
            for (int i = 0; i < base.length; i++) {
                int dot = j.baseColumns[i].indexOf('.');
                baseTable = j.baseColumns[i].substring(0, dot);
                base[i] = j.baseColumns[i].substring(dot + 1);
                ref[i] = j.referencedColumns[i].substring(j.referencedColumns[i].indexOf('.') + 1);
            }
            q.addJoin(new Join(baseTable, j.table, base, ref, j.left ? Join.LEFT_JOIN : Join.INNER_JOIN));
        }
        for (String c : sq.columns) {
            int dot = c.indexOf('.');
            q.addSelectColumn(new Column(c.substring(0, dot), c.substring(dot + 1)));
        }
        Criteria crit = null;
        for (TableViewConfig.CriteriaConfig cc : sq.criteria) {
            int dot = cc.column.indexOf('.');
            Criteria one = new Criteria(new Column(cc.column.substring(0, dot), cc.column.substring(dot + 1)), cc.value,
                    comparator(cc.operator));
            crit = crit == null ? one : crit.and(one);
        }
        q.setCriteria(crit);
        return q;
    }

    private static int comparator(String op)
    {
        switch (op.trim().toLowerCase()) {
            case "=": return QueryConstants.EQUAL;
            case "!=": case "<>": return QueryConstants.NOT_EQUAL;
            case ">=": return QueryConstants.GREATER_EQUAL;
            case ">": return QueryConstants.GREATER_THAN;
            case "<=": return QueryConstants.LESS_EQUAL;
            case "<": return QueryConstants.LESS_THAN;
            case "like": return QueryConstants.LIKE;
            case "contains": return QueryConstants.CONTAINS;
            case "in": return QueryConstants.IN;
            default: throw new IllegalArgumentException("Unknown operator " + op);
        }
    }

    /** The page of rows of the query, with the placeholders filled from the criteria map. */
    protected ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception
    {
        query.setCriteria(fill(query.getCriteria(), criteriaMap == null ? new HashMap() : criteriaMap));
        nameColumns(query);
        List<Column> selected = new ArrayList<Column>();
        RelationalAPI api = RelationalAPI.getInstance();
        List<Object> countParams = new ArrayList<Object>();
        String countSql = "SELECT COUNT(*) FROM (" + api.render(query, countParams, selected) + ") cnt";

        String sortCol = getSortColumnName(viewCtx);
        for (Column c : selected) {
            if (sortCol != null && (label(c).equalsIgnoreCase(sortCol) || c.getColumnName().equalsIgnoreCase(sortCol))) {
                query.addSortColumn(new SortColumn(c, "ASC".equals(getSortOrder(viewCtx))));
                break;
            }
        }
        Range range = getNavigation(viewCtx);
        HttpServletRequest request = viewCtx.getRequest();
        if (request != null && (request.getParameter("expType") != null || request.getParameter("fileName") != null)) {
            // an export holds every row (up to the export cap), not the page
            range = new Range(1, Math.min(Integer.getInteger("pdfcsvExportLimit", 10000), 10000));
        }
        query.setRange(range);
        List<Object> params = new ArrayList<Object>();
        String sql = api.render(query, params, null);
        LOGGER.log(Level.FINE, "View {0}: {1} {2}", new Object[] {viewCtx, sql, params});

        List<String> names = new ArrayList<String>();
        List<Class<?>> types = new ArrayList<Class<?>>();
        List<List<Object>> rows = new ArrayList<List<Object>>();
        long total;
        try (Connection conn = api.getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                RelationalAPI.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        names.add(i <= selected.size() ? label(selected.get(i - 1)) : md.getColumnLabel(i));
                        Class<?> t = Object.class;
                        try {
                            t = Class.forName(md.getColumnClassName(i));
                        } catch (Exception e) {
                            // an unknown class name leaves Object
                        }
                        types.add(t);
                    }
                    while (rs.next()) {
                        List<Object> row = new ArrayList<Object>();
                        for (int i = 1; i <= names.size(); i++) {
                            row.add(rs.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            try (PreparedStatement ps = conn.prepareStatement(countSql)) {
                RelationalAPI.bind(ps, countParams);
                try (ResultSet rs = ps.executeQuery()) {
                    total = rs.next() ? rs.getLong(1) : 0;
                }
            }
        }
        TableDatasetModel tdm = new TableDatasetModel(names, types, rows);
        tdm.setStartIndex(rows.isEmpty() ? 0 : range.getStartIndex());
        tdm.setPageLength(range.getNumberOfObjects());
        tdm.setTotalRecordsCount(total);
        updateNavigationState(tdm, viewCtx);
        setSortColumn(tdm, viewCtx);
        return new ViewData(tdm);
    }

    /** Every select column under its "Table_COLUMN" name ("Table.*" spelled out), so that no two share a name. */
    private static void nameColumns(SelectQuery query)
    {
        List<Column> named = new ArrayList<Column>();
        for (Column c : query.getSelectColumns()) {
            if ("*".equals(c.getColumnName()) && c.getFunction() == null) {
                String table = c.getTableAlias();
                for (Table t : query.getTableList()) {
                    if (t.getTableAlias().equalsIgnoreCase(table)) {
                        table = t.getTableName();
                    }
                }
                com.adventnet.db.persistence.metadata.TableDefinition td =
                        com.adventnet.db.persistence.metadata.util.MetaDataUtil.getDefinition(table);
                if (td != null) {
                    for (com.adventnet.db.persistence.metadata.ColumnDefinition cd : td.getColumnList()) {
                        Column one = new Column(c.getTableAlias(), cd.getColumnName());
                        one.setColumnAlias(c.getTableAlias() + "_" + cd.getColumnName());
                        named.add(one);
                    }
                    continue;
                }
            }
            if (c.getColumnAlias() != null || c.getFunction() != null || c.isDistinct()) {
                named.add(c);
                continue;
            }
            Column copy = new Column(c.getTableAlias(), c.getColumnName());
            copy.setColumnAlias(label(c));
            named.add(copy);
        }
        query.getSelectColumns().clear();
        query.getSelectColumns().addAll(named);
    }

    private static String label(Column c)
    {
        return c.getColumnAlias() != null ? c.getColumnAlias() : c.getTableAlias() + "_" + c.getColumnName();
    }

    /** A copy of the criteria with the placeholders filled; criteria without a value are left out. */
    private static Criteria fill(Criteria c, Map values)
    {
        if (c == null) {
            return null;
        }
        if (c.getColumn() == null) {
            if (c.getRightCriteria() == null) {
                Criteria inner = fill(c.getLeftCriteria(), values);
                return inner == null ? null : inner.negate();
            }
            Criteria l = fill(c.getLeftCriteria(), values);
            Criteria r = fill(c.getRightCriteria(), values);
            if (l == null || r == null) {
                return l == null ? r : l;
            }
            return c.getOperator().trim().equalsIgnoreCase("OR") ? l.or(r) : l.and(r);
        }
        Object v = c.getValue();
        String name = placeholder(v);
        if (name != null) {
            if (!values.containsKey(name) || values.get(name) == null) {
                return null;
            }
            v = values.get(name);
        }
        return new Criteria(c.getColumn(), v, c.getComparator(), c.isCaseSensitive());
    }

    /** Keeps the page shown (first row, page length, total) as the view's state. */
    protected void setStateParameters(ViewContext viewCtx, TableViewModel viewModel)
    {
        TableDatasetModel tdm = viewModel.getDatasetModel();
        if (tdm != null) {
            viewCtx.setStateParameter("_TL", String.valueOf(tdm.getTotalRecordsCount()));
        }
    }

    /**
     * The vendor refreshed the page's dynamic content area here when the view was shown in one; the
     * pages here show each view as a page of its own, so there is nothing to refresh.
     */
    protected void updateDCAIfNecessary(ViewContext viewCtx)
    {
        LOGGER.log(Level.FINEST, "View {0} shown", viewCtx);
    }
}
