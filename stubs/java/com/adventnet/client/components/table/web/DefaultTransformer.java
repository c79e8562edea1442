/*
 * Stand-in for the vendor web framework's default cell transformer of table views. The table
 * renderer (TableViewModel) makes one instance per column of the view, gives it the column's
 * configuration (alias, static text, menu) and then, per header and per cell, clears the
 * context's rendered attributes and calls renderHeader / renderCell. The result is the attribute
 * "VALUE", the text shown (other attributes the page knows: ACTUAL_VALUE and TRIMMED_VALUE with
 * MESSAGE_DISPLAYER "defaultTrimmedMessageDisplayer"). The page escapes VALUE as text, except in
 * the columns configured as HTML (html="true", e.g. rendered action links).
 */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public class DefaultTransformer
{
    /** The alias of the column this instance renders. */
    protected String columnAlias;
    /** The column's static text (a text shown instead of a value, e.g. "$[SERVER_IPADDRESS]"), or null. */
    protected String staticText;
    /** The column's menu (its Menu row and MenuAndMenuItem rows), or null. */
    protected DataObject menuObj;

    public DefaultTransformer()
    {
    }

    /** Called by the renderer once, before the first header or cell of the column. */
    public void initColumn(String columnAlias, String staticText, DataObject menuObj)
    {
        this.columnAlias = columnAlias;
        this.staticText = staticText;
        this.menuObj = menuObj;
    }

    /** Puts the cell's value (its static text when the column has one) as VALUE; null becomes empty text. */
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        HashMap attrs = tableContext.getRenderedAttributes();
        Object value = staticText != null ? staticText : tableContext.getPropertyValue();
        attrs.put("VALUE", value == null ? "" : value);
    }

    /** Puts the column's display name as VALUE. */
    public void renderHeader(TransformerContext tableContext) throws Exception
    {
        HashMap attrs = tableContext.getRenderedAttributes();
        Object name = tableContext.getDisplayName();
        attrs.put("VALUE", name == null ? "" : name);
    }

    /** Text made safe to place in HTML. */
    public static String htmlText(String text)
    {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
