/*
 * Stand-in for the vendor web framework's transformer context: what a cell (or header) transformer
 * sees of the cell being rendered - the view context and request, the page context when rendering
 * to a page, the row and column indexes, the column's property name ("Table_COLUMN" or an alias),
 * display name and value, the values of the other columns of the same row (by column alias or
 * "Table.COLUMN"), and the map of rendered attributes the transformer fills ("VALUE", ...). The
 * table renderer fills it through the setters for each cell.
 */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class TransformerContext
{
    private ViewContext viewContext;
    private HttpServletRequest request;
    private PageContext pageContext;
    private int rowIndex = -1;
    private int columnIndex = -1;
    private String propertyName;
    private String displayName;
    private Object propertyValue;
    private Map<String, Object> rowValues = new HashMap<String, Object>();
    private HashMap<String, Object> renderedAttributes = new HashMap<String, Object>();

    public TransformerContext()
    {
    }

    public TransformerContext(ViewContext viewContext)
    {
        this.viewContext = viewContext;
        this.request = viewContext == null ? null : viewContext.getRequest();
    }

    public ViewContext getViewContext() { return viewContext; }
    public void setViewContext(ViewContext viewContext) { this.viewContext = viewContext; }

    public HttpServletRequest getRequest() { return request; }
    public void setRequest(HttpServletRequest request) { this.request = request; }

    /** The page being rendered, or null when the cell is rendered for an export. */
    public PageContext getPageContext() { return pageContext; }
    public void setPageContext(PageContext pageContext) { this.pageContext = pageContext; }

    public int getRowIndex() { return rowIndex; }
    public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

    /** The column's index in the table model, or -1 for a column the model does not hold. */
    public int getColumnIndex() { return columnIndex; }
    public void setColumnIndex(int columnIndex) { this.columnIndex = columnIndex; }

    public String getPropertyName() { return propertyName; }
    public void setPropertyName(String propertyName) { this.propertyName = propertyName; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public Object getPropertyValue() { return propertyValue; }
    public void setPropertyValue(Object propertyValue) { this.propertyValue = propertyValue; }

    /** The values of the row's columns, by column alias or "Table.COLUMN". */
    public void setRowValues(Map<String, Object> rowValues)
    {
        this.rowValues = rowValues == null ? new HashMap<String, Object>() : rowValues;
    }

    /**
     * The value of another column of the same row: by the name given, else with "." and "_"
     * exchanged between the table and the column ("SyslogCollectors.STATUS" also finds
     * "SyslogCollectors_STATUS"), else any case; null when the row has no such column.
     */
    public Object getAssociatedPropertyValue(String name)
    {
        if (rowValues.containsKey(name)) {
            return rowValues.get(name);
        }
        String alt = name.indexOf('.') > 0 ? name.replaceFirst("\\.", "_") : name.replaceFirst("_", ".");
        if (rowValues.containsKey(alt)) {
            return rowValues.get(alt);
        }
        for (Map.Entry<String, Object> e : rowValues.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name) || e.getKey().equalsIgnoreCase(alt)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** What the transformer rendered for the cell; the renderer clears it before each cell. */
    public HashMap getRenderedAttributes() { return renderedAttributes; }
}
