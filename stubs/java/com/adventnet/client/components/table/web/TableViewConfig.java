/*
 * Part of the stand-in for the vendor web framework's table component: the table views' own
 * configuration, which the vendor kept in its configuration files and loaded into its tables. It
 * is read from one XML file, ${server.home}/conf/VoIP/client/views/SQLTemplates.xml (re-read when
 * the file changes):
 *
 *   <table-views>
 *     <template name="CallListCV"> SQL with ${variables} </template>      (an SQL view, "CV")
 *     <template name="CallListCV_Count"> ... </template>                  (its count template)
 *     <template name="CallRowsDay" part="true"> ... </template>           (a piece other templates use)
 *     <select-query name="AlarmListCV" table="Alarm" columns="Alarm.*, AlarmProfile.PROFILENAME">
 *       <join table="AlarmProfile" type="left" on="Alarm.PROFILEID=AlarmProfile.ALARMPROFILEID"/>
 *       <criteria column="Alarm.CREATEDTIME" op="&gt;=" value="${starttime}"/>
 *     </select-query>
 *     <columns name="CallListColumns">
 *       <column name="inittime" displayName="Start Time" transformer="a.b.TimeFormatTransformer"
 *               search="cd.CALLINITTIME" visible="true" sortable="true" searchable="true"
 *               html="false" staticText="" menu=""/>
 *     </columns>
 *     <table-view name="CallList" cv="CallListCV" columns="CallListColumns" sortColumn="inittime"
 *                 sortOrder="DESC" pageLength="25" title="Calls"/>
 *   </table-views>
 *
 * When loaded, every SQL view and select query gets its CustomViewConfiguration row and every table
 * view its ViewConfiguration and ACTableViewConfig rows (CVID, COLUMNCONFIGLIST, SORTCOLUMN), so
 * that the view configuration the controllers read names them. Template names that end in "_Count"
 * are count templates and templates marked part="true" pieces of others (${DAYUNION:name}), not views.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TableViewConfig
{
    private static final Logger LOGGER = Logger.getLogger(TableViewConfig.class.getName());

    /** The file, relative to the server home. */
    public static final String FILE = "conf/VoIP/client/views/SQLTemplates.xml";

    /** One column of a table view. */
    public static final class ColumnConfig
    {
        public final String name;
        public final String displayName;
        public final String transformer;
        public final String searchExpression;
        public final boolean visible;
        public final boolean sortable;
        public final boolean searchable;
        public final boolean html;
        public final String staticText;
        public final String menu;

        ColumnConfig(String name, String displayName, String transformer, String searchExpression, boolean visible,
                boolean sortable, boolean searchable, boolean html, String staticText, String menu)
        {
            this.name = name;
            this.displayName = displayName == null ? name : displayName;
            this.transformer = transformer;
            this.searchExpression = searchExpression == null ? name : searchExpression;
            this.visible = visible;
            this.sortable = sortable;
            this.searchable = searchable;
            this.html = html;
            this.staticText = staticText;
            this.menu = menu;
        }

        /** A plain column: shown, sortable and searchable under its own name. */
        public static ColumnConfig plain(String name)
        {
            return new ColumnConfig(name, name, null, null, true, true, true, false, null, null);
        }
    }

    /** One criterion of a select query: column, operator and the value (a ${variable} or a literal). */
    public static final class CriteriaConfig
    {
        public final String column;
        public final String operator;
        public final String value;

        CriteriaConfig(String column, String operator, String value)
        {
            this.column = column;
            this.operator = operator;
            this.value = value;
        }
    }

    /** One join of a select query. */
    public static final class JoinConfig
    {
        public final String table;
        public final boolean left;
        public final String[] baseColumns;
        public final String[] referencedColumns;

        JoinConfig(String table, boolean left, String[] baseColumns, String[] referencedColumns)
        {
            this.table = table;
            this.left = left;
            this.baseColumns = baseColumns;
            this.referencedColumns = referencedColumns;
        }
    }

    /** A view over a select query of the framework (rather than an SQL template). */
    public static final class SelectQueryConfig
    {
        public final String name;
        public final String table;
        public final List<String> columns;
        public final List<JoinConfig> joins;
        public final List<CriteriaConfig> criteria;

        SelectQueryConfig(String name, String table, List<String> columns, List<JoinConfig> joins,
                List<CriteriaConfig> criteria)
        {
            this.name = name;
            this.table = table;
            this.columns = columns;
            this.joins = joins;
            this.criteria = criteria;
        }
    }

    /** A table view. */
    public static final class TableView
    {
        public final String name;
        public final String cv;
        public final String columns;
        public final String sortColumn;
        public final String sortOrder;
        public final int pageLength;
        public final String title;

        TableView(String name, String cv, String columns, String sortColumn, String sortOrder, int pageLength,
                String title)
        {
            this.name = name;
            this.cv = cv;
            this.columns = columns;
            this.sortColumn = sortColumn;
            this.sortOrder = sortOrder;
            this.pageLength = pageLength;
            this.title = title;
        }
    }

    private static final class Config
    {
        final Map<String, String> templates = new LinkedHashMap<String, String>();
        final java.util.Set<String> parts = new java.util.HashSet<String>();
        final Map<String, SelectQueryConfig> selectQueries = new LinkedHashMap<String, SelectQueryConfig>();
        final Map<String, List<ColumnConfig>> columnLists = new LinkedHashMap<String, List<ColumnConfig>>();
        final Map<String, TableView> views = new LinkedHashMap<String, TableView>();
    }

    private static File file;
    private static long loadedStamp = -1;
    private static boolean stored;
    private static Config config = new Config();

    private TableViewConfig() { }

    /** Reads the file from another place (tests, another server home). */
    public static synchronized void setFile(File f)
    {
        file = f;
        loadedStamp = -1;
        stored = false;
    }

    private static File configFile()
    {
        if (file == null) {
            String home = System.getProperty("server.home");
            File f = null;
            if (home != null) {
                f = new File(home, FILE);
            }
            if (f == null || !f.exists()) {
                for (String dir : new String[] {"..", "."}) {
                    File cand = new File(dir, FILE);
                    if (cand.exists()) {
                        f = cand;
                        break;
                    }
                }
            }
            file = f != null ? f : new File(FILE);
        }
        return file;
    }

    /** Loads the file when it changed and makes sure the database rows of its views exist. */
    public static synchronized void init()
    {
        reloadIfChanged();
        if (!stored) {
            try {
                storeRows(config);
                stored = true;
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot store the table view configuration rows", e);
            }
        }
    }

    private static synchronized Config get()
    {
        reloadIfChanged();
        return config;
    }

    private static void reloadIfChanged()
    {
        File f = configFile();
        long stamp = f.exists() ? f.lastModified() : 0;
        if (stamp == loadedStamp) {
            return;
        }
        Config c = new Config();
        if (stamp != 0) {
            try {
                parse(f, c);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot read the table views file " + f, e);
                return;
            }
        } else {
            LOGGER.log(Level.WARNING, "No table views file at {0}", f);
        }
        config = c;
        loadedStamp = stamp;
        stored = false;
    }

    private static void parse(File f, Config c) throws Exception
    {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        NodeList nl = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (!(n instanceof Element)) {
                continue;
            }
            Element el = (Element) n;
            String tag = el.getTagName();
            if (tag.equals("template")) {
                c.templates.put(el.getAttribute("name"), el.getTextContent().trim());
                if (flag(el, "part", false)) {
                    c.parts.add(el.getAttribute("name"));
                }
            } else if (tag.equals("select-query")) {
                SelectQueryConfig sq = parseSelectQuery(el);
                c.selectQueries.put(sq.name, sq);
            } else if (tag.equals("columns")) {
                List<ColumnConfig> cols = new ArrayList<ColumnConfig>();
                NodeList cl = el.getElementsByTagName("column");
                for (int k = 0; k < cl.getLength(); k++) {
                    Element ce = (Element) cl.item(k);
                    cols.add(new ColumnConfig(ce.getAttribute("name"), attr(ce, "displayName"), attr(ce, "transformer"),
                            attr(ce, "search"), flag(ce, "visible", true), flag(ce, "sortable", true),
                            flag(ce, "searchable", true), flag(ce, "html", false), attr(ce, "staticText"),
                            attr(ce, "menu")));
                }
                c.columnLists.put(el.getAttribute("name"), Collections.unmodifiableList(cols));
            } else if (tag.equals("table-view")) {
                String pl = attr(el, "pageLength");
                TableView tv = new TableView(el.getAttribute("name"), attr(el, "cv"), attr(el, "columns"),
                        attr(el, "sortColumn"), attr(el, "sortOrder"), pl == null ? 25 : Integer.parseInt(pl),
                        attr(el, "title"));
                c.views.put(tv.name, tv);
            }
        }
    }

    private static SelectQueryConfig parseSelectQuery(Element el)
    {
        List<String> cols = new ArrayList<String>();
        for (String s : el.getAttribute("columns").split(",")) {
            if (s.trim().length() > 0) {
                cols.add(s.trim());
            }
        }
        List<JoinConfig> joins = new ArrayList<JoinConfig>();
        NodeList jl = el.getElementsByTagName("join");
        for (int i = 0; i < jl.getLength(); i++) {
            Element je = (Element) jl.item(i);
            String[] pairs = je.getAttribute("on").split(",");
            String[] base = new String[pairs.length];
            String[] ref = new String[pairs.length];
            for (int k = 0; k < pairs.length; k++) {
                String[] sides = pairs[k].split("=");
                base[k] = sides[0].trim();
                ref[k] = sides[1].trim();
            }
            joins.add(new JoinConfig(je.getAttribute("table"), "left".equalsIgnoreCase(je.getAttribute("type")), base,
                    ref));
        }
        List<CriteriaConfig> crit = new ArrayList<CriteriaConfig>();
        NodeList crl = el.getElementsByTagName("criteria");
        for (int i = 0; i < crl.getLength(); i++) {
            Element ce = (Element) crl.item(i);
            crit.add(new CriteriaConfig(ce.getAttribute("column"), ce.getAttribute("op"), ce.getAttribute("value")));
        }
        return new SelectQueryConfig(el.getAttribute("name"), el.getAttribute("table"), cols, joins, crit);
    }

    private static String attr(Element el, String name)
    {
        String v = el.getAttribute(name);
        return v.length() == 0 ? null : v;
    }

    private static boolean flag(Element el, String name, boolean dflt)
    {
        String v = attr(el, name);
        return v == null ? dflt : Boolean.parseBoolean(v);
    }

    // ---------------------------------------------------------------- look-ups

    /** The SQL template of this name (a CV or a count template), or null. */
    public static String getTemplate(String name)
    {
        return name == null ? null : get().templates.get(name);
    }

    public static SelectQueryConfig getSelectQuery(String name)
    {
        return name == null ? null : get().selectQueries.get(name);
    }

    /** The column list of this name, or null. */
    public static List<ColumnConfig> getColumnList(String name)
    {
        return name == null ? null : get().columnLists.get(name);
    }

    /** The table view of this name, or null. */
    public static TableView getTableView(String name)
    {
        return name == null ? null : get().views.get(name);
    }

    /** The names of every SQL view and select query. */
    public static List<String> getCVNames()
    {
        Config c = get();
        List<String> names = new ArrayList<String>();
        for (String t : c.templates.keySet()) {
            if (!t.endsWith("_Count") && !c.parts.contains(t)) {
                names.add(t);
            }
        }
        names.addAll(c.selectQueries.keySet());
        return names;
    }

    // ---------------------------------------------------------------- database rows

    private static void storeRows(Config c) throws SQLException
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (String cv : getCVNames()) {
                cvId(conn, cv);
            }
            for (TableView tv : c.views.values()) {
                storeView(conn, tv);
            }
        }
    }

    /** The CVID of the SQL view of this name; its row is added when missing. */
    static Long cvId(Connection conn, String cvName) throws SQLException
    {
        Long id = lookup(conn, "SELECT CVID FROM CustomViewConfiguration WHERE CVNAME = ?", cvName);
        if (id == null) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT IGNORE INTO CustomViewConfiguration (CVNAME) VALUES (?)")) {
                ps.setString(1, cvName);
                ps.executeUpdate();
            }
            id = lookup(conn, "SELECT CVID FROM CustomViewConfiguration WHERE CVNAME = ?", cvName);
        }
        return id;
    }

    private static void storeView(Connection conn, TableView tv) throws SQLException
    {
        Long viewNo = lookup(conn, "SELECT VIEWNAME_NO FROM ViewConfiguration WHERE VIEWNAME = ?", tv.name);
        if (viewNo == null) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT IGNORE INTO ViewConfiguration (VIEWNAME, TITLE) VALUES (?, ?)")) {
                ps.setString(1, tv.name);
                ps.setString(2, tv.title);
                ps.executeUpdate();
            }
            viewNo = lookup(conn, "SELECT VIEWNAME_NO FROM ViewConfiguration WHERE VIEWNAME = ?", tv.name);
        }
        Long cvid = tv.cv == null ? null : cvId(conn, tv.cv);
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ACTableViewConfig (NAME, CVID, COLUMNCONFIGLIST,"
                + " SORTCOLUMN) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE CVID = VALUES(CVID),"
                + " COLUMNCONFIGLIST = VALUES(COLUMNCONFIGLIST), SORTCOLUMN = VALUES(SORTCOLUMN)")) {
            ps.setLong(1, viewNo);
            ps.setObject(2, cvid);
            ps.setString(3, tv.columns);
            ps.setString(4, tv.sortColumn);
            ps.executeUpdate();
        }
    }

    private static Long lookup(Connection conn, String sql, String key) throws SQLException
    {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        }
    }

    /** The name of the SQL view with this CVID, or null. */
    public static String getCVName(Object cvId) throws SQLException
    {
        if (cvId == null) {
            return null;
        }
        if (!(cvId instanceof Number)) {
            String s = String.valueOf(cvId);
            if (!s.matches("\\d+")) {
                return s;
            }
            cvId = Long.valueOf(s);
        }
        init();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT CVNAME FROM CustomViewConfiguration WHERE CVID = ?")) {
            ps.setLong(1, ((Number) cvId).longValue());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The CVID of the SQL view of this name (its row is added when missing), or null on failure. */
    public static Long getCVId(String cvName)
    {
        init();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return cvId(conn, cvName);
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot find the SQL view " + cvName, e);
            return null;
        }
    }
}
