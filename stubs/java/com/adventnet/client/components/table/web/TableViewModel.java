/*
 * Stand-in for the vendor web framework's table view model: what a table page shows - the view's
 * table model (a TableDatasetModel page, or any TableModel), the columns to show with their
 * transformers (the view's column list: ACTableViewConfig.COLUMNCONFIGLIST of the view
 * configuration, else the table view's own list of TableViewConfig, narrowed to the user's
 * personalized list; without a list every column of the model is shown), and the transformer
 * context the cells are rendered with. The page and the exports render headers and cells here:
 * each header and cell goes through the column's transformer (DefaultTransformer or the configured
 * subclass), with the context holding the cell's value and the other values of its row.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.jsp.PageContext;
import javax.swing.table.TableModel;

public class TableViewModel
{
    private static final Logger LOGGER = Logger.getLogger(TableViewModel.class.getName());

    private final ViewContext viewContext;
    private TableModel tableModel;
    private final TransformerContext transformerContext;
    private final List<TableViewConfig.ColumnConfig> columns = new ArrayList<TableViewConfig.ColumnConfig>();
    private final List<DefaultTransformer> transformers = new ArrayList<DefaultTransformer>();
    private final List<Integer> modelIndexes = new ArrayList<Integer>();
    private boolean initialized;

    public TableViewModel(TableModel model, ViewContext viewCtx)
    {
        this.viewContext = viewCtx;
        this.tableModel = model;
        this.transformerContext = new TransformerContext(viewCtx);
    }

    public TableViewModel(ViewContext viewCtx)
    {
        this(null, viewCtx);
    }

    public void setTableModel(TableModel model)
    {
        this.tableModel = model;
        initialized = false;
    }

    public TableModel getTableModel() { return tableModel; }

    /** The model as a TableDatasetModel (paging state), or null when it is another kind of TableModel. */
    public TableDatasetModel getDatasetModel()
    {
        return tableModel instanceof TableDatasetModel ? (TableDatasetModel) tableModel : null;
    }

    public ViewContext getViewContext() { return viewContext; }

    public TransformerContext getTableTransformerContext() { return transformerContext; }

    /** Works out the columns to show and makes their transformers. */
    public void init()
    {
        columns.clear();
        transformers.clear();
        modelIndexes.clear();
        List<TableViewConfig.ColumnConfig> configured = TableViewConfig.getColumnList(columnListName());
        if (configured == null || configured.isEmpty()) {
            configured = new ArrayList<TableViewConfig.ColumnConfig>();
            if (tableModel != null) {
                for (int i = 0; i < tableModel.getColumnCount(); i++) {
                    configured.add(TableViewConfig.ColumnConfig.plain(tableModel.getColumnName(i)));
                }
            }
        }
        List<String> shown = personalizedColumns();
        List<TableViewConfig.ColumnConfig> chosen = new ArrayList<TableViewConfig.ColumnConfig>();
        if (shown != null) {
            for (String name : shown) {
                for (TableViewConfig.ColumnConfig c : configured) {
                    if (c.name.equalsIgnoreCase(name)) {
                        chosen.add(c);
                    }
                }
            }
        }
        if (chosen.isEmpty()) {
            for (TableViewConfig.ColumnConfig c : configured) {
                if (c.visible) {
                    chosen.add(c);
                }
            }
        }
        for (TableViewConfig.ColumnConfig c : chosen) {
            int idx = modelIndex(c.name);
            if (idx < 0 && c.staticText == null && c.menu == null) {
                continue;
            }
            columns.add(c);
            modelIndexes.add(idx);
            transformers.add(newTransformer(c));
        }
        initialized = true;
    }

    private void ensureInit()
    {
        if (!initialized) {
            init();
        }
    }

    /** The name of the view's column list: the view configuration's, else the table view's. */
    private String columnListName()
    {
        if (viewContext == null) {
            return null;
        }
        try {
            DataObject conf = viewContext.getModel().getViewConfiguration();
            if (conf.containsTable("ACTableViewConfig")) {
                Object name = conf.getFirstValue("ACTableViewConfig", "COLUMNCONFIGLIST");
                if (name != null) {
                    return String.valueOf(name);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No view configuration for " + viewContext, e);
        }
        TableViewConfig.TableView tv = TableViewConfig.getTableView(viewContext.getViewName());
        return tv == null ? null : tv.columns;
    }

    private List<String> personalizedColumns()
    {
        if (viewContext == null || viewContext.getRequest() == null || viewContext.getRequest().getUserPrincipal() == null) {
            return null;
        }
        try {
            return TablePersonalizationUtil.getShownColumns(viewContext.getViewName(), WebClientUtil.getAccountId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private int modelIndex(String name)
    {
        if (tableModel == null) {
            return -1;
        }
        if (tableModel instanceof TableDatasetModel) {
            return ((TableDatasetModel) tableModel).getColumnIndex(name);
        }
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            if (tableModel.getColumnName(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private DefaultTransformer newTransformer(TableViewConfig.ColumnConfig c)
    {
        DefaultTransformer t = null;
        if (c.transformer != null) {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class<?> k = Class.forName(c.transformer, true, cl != null ? cl : TableViewModel.class.getClassLoader());
                t = (DefaultTransformer) k.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Cannot make the transformer " + c.transformer + " of column " + c.name, e);
            }
        }
        if (t == null) {
            t = new DefaultTransformer();
        }
        t.initColumn(c.name, c.staticText, menu(c.menu));
        return t;
    }

    private static DataObject menu(String menuName)
    {
        if (menuName == null) {
            return null;
        }
        try {
            ReadOnlyPersistence per = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
            return per.getForPersonality("Menu", new Criteria(new Column("Menu", "MENUNAME"), menuName,
                    QueryConstants.EQUAL));
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read the menu " + menuName, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- rendering

    /** The columns shown, in order. */
    public List<TableViewConfig.ColumnConfig> getColumns()
    {
        ensureInit();
        return new ArrayList<TableViewConfig.ColumnConfig>(columns);
    }

    public int getRowCount() { return tableModel == null ? 0 : tableModel.getRowCount(); }

    /** The column's header as the transformer renders it (text, not yet escaped). */
    public String renderHeader(int col)
    {
        ensureInit();
        TableViewConfig.ColumnConfig c = columns.get(col);
        TransformerContext tc = prepare(-1, col, null, c.displayName);
        try {
            transformers.get(col).renderHeader(tc);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Header transformer of column " + c.name + " failed", e);
            tc.getRenderedAttributes().put("VALUE", c.displayName);
        }
        Object v = tc.getRenderedAttributes().get("VALUE");
        return v == null ? c.displayName : String.valueOf(v);
    }

    /** The rendered attributes of a cell (VALUE, or ACTUAL_VALUE/TRIMMED_VALUE), as its transformer left them. */
    public Map<String, Object> renderCell(int row, int col)
    {
        ensureInit();
        TableViewConfig.ColumnConfig c = columns.get(col);
        int mi = modelIndexes.get(col);
        Object value = mi < 0 ? null : tableModel.getValueAt(row, mi);
        TransformerContext tc = prepare(row, col, value, c.displayName);
        tc.setRowValues(rowValues(row));
        try {
            transformers.get(col).renderCell(tc);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Cell transformer of column " + c.name + " failed", e);
            tc.getRenderedAttributes().put("VALUE", value == null ? "" : value);
        }
        return new HashMap<String, Object>(tc.getRenderedAttributes());
    }

    private TransformerContext prepare(int row, int col, Object value, String displayName)
    {
        TransformerContext tc = transformerContext;
        tc.getRenderedAttributes().clear();
        tc.setViewContext(viewContext);
        if (tc.getRequest() == null && viewContext != null) {
            tc.setRequest(viewContext.getRequest());
        }
        tc.setRowIndex(row);
        tc.setColumnIndex(modelIndexes.get(col));
        tc.setPropertyName(columns.get(col).name);
        tc.setDisplayName(displayName);
        tc.setPropertyValue(value);
        return tc;
    }

    private Map<String, Object> rowValues(int row)
    {
        Map<String, Object> vals = new LinkedHashMap<String, Object>();
        for (int i = 0; i < tableModel.getColumnCount(); i++) {
            vals.put(tableModel.getColumnName(i), tableModel.getValueAt(row, i));
        }
        return vals;
    }

    /** The header as HTML (escaped text). */
    public String getHeaderHtml(int col)
    {
        return DefaultTransformer.htmlText(renderHeader(col));
    }

    /** The cell as HTML: VALUE escaped (kept as it is in an HTML column), or the trimmed value with the full one as its tip. */
    public String getCellHtml(int row, int col, PageContext pageContext)
    {
        transformerContext.setPageContext(pageContext);
        Map<String, Object> attrs = renderCell(row, col);
        if (attrs.containsKey("VALUE")) {
            Object v = attrs.get("VALUE");
            String s = v == null ? "" : String.valueOf(v);
            return columns.get(col).html ? s : DefaultTransformer.htmlText(s);
        }
        if (attrs.containsKey("TRIMMED_VALUE")) {
            String full = String.valueOf(attrs.get("ACTUAL_VALUE"));
            Object trimmed = attrs.get("TRIMMED_VALUE");
            return "<span title=\"" + DefaultTransformer.htmlText(full) + "\">"
                    + DefaultTransformer.htmlText(trimmed == null ? "" : String.valueOf(trimmed)) + "</span>";
        }
        return "";
    }

    /** The cell as plain text (for exports): VALUE (tags removed in an HTML column), else the full value. */
    public String getCellText(int row, int col)
    {
        transformerContext.setPageContext(null);
        Map<String, Object> attrs = renderCell(row, col);
        Object v = attrs.containsKey("VALUE") ? attrs.get("VALUE") : attrs.get("ACTUAL_VALUE");
        String s = v == null ? "" : String.valueOf(v);
        if (columns.get(col).html) {
            s = s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
        }
        return s.trim();
    }
}
