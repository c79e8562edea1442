/*
 * Stand-in for the vendor web framework's menu helper: menu items (MenuItem rows, whose name column
 * is the first of MENUITEMNAME, MENUITEM_NAME, NAME the schema has) by id and by name, and the link
 * that invokes a menu item of a table cell: context-relative
 * "invokeMenu.do?refId=<view reference>&menuId=<menu id>&rowIndex=<row>", which names the view
 * context, the cell's menu entry and the table row the item acts on.
 */
package com.adventnet.client.action.web;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MenuVariablesGenerator
{
    private MenuVariablesGenerator() { }

    private static ReadOnlyPersistence persistence() throws DataAccessException
    {
        try {
            return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        } catch (Exception e) {
            throw new DataAccessException("No persistence: " + e.getMessage(), e);
        }
    }

    private static String nameColumn() throws DataAccessException
    {
        TableDefinition td = MetaDataUtil.getDefinition("MenuItem");
        if (td == null) {
            throw new DataAccessException("The schema has no MenuItem table");
        }
        for (String c : new String[] {"MENUITEMNAME", "MENUITEM_NAME", "NAME"}) {
            if (td.getColumnIndex(c) > 0) {
                return c;
            }
        }
        throw new DataAccessException("The MenuItem table has no name column");
    }

    /** The name of the menu item with this id, or null when there is none. */
    public static String getMenuItemID(Long menuItemId) throws DataAccessException
    {
        Row row = persistence().get("MenuItem", new Criteria(new Column("MenuItem", "MENUITEMID"), menuItemId,
                QueryConstants.EQUAL)).getRow("MenuItem");
        return row == null ? null : (String) row.get(nameColumn());
    }

    /** The menu item's row with every row that refers to it (its roles, parameters, ...). */
    public static DataObject getCompleteMenuItemData(String menuItemName) throws DataAccessException
    {
        return persistence().getForPersonality("MenuItem",
                new Criteria(new Column("MenuItem", nameColumn()), menuItemName, QueryConstants.EQUAL));
    }

    public static String getInvokerLinkStringForMenu(String referenceId, String menuId, int rowIndex)
    {
        return "invokeMenu.do?refId=" + encode(referenceId) + "&menuId=" + encode(menuId) + "&rowIndex=" + rowIndex;
    }

    private static String encode(String s)
    {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
