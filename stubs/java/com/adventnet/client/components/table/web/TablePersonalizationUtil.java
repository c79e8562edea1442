/*
 * Stand-in for the vendor web framework's per-user table personalization: which columns of a
 * table view a user shows, in which order. A user's list is kept as an ACUserPreference row of the
 * user's account (PREFNAME "TableColumns:<view name>", PREFVALUE the shown columns, comma
 * separated); the view also gets its ACColumnConfigurationList row (NAME = the view name), which is
 * how the rest of the program sees that the view has a column list of its own.
 */
package com.adventnet.client.components.table.web;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TablePersonalizationUtil
{
    private static final Logger LOGGER = Logger.getLogger(TablePersonalizationUtil.class.getName());
    static final String PREF_PREFIX = "TableColumns:";
    private static final int PREF_VALUE_LENGTH = 255;

    private TablePersonalizationUtil() { }

    /**
     * Keeps showColumns (in that order) as the columns the account shows in the view; hideColumns
     * are the ones it hides (every column not shown is hidden, so they are not stored). Failures are
     * logged: the view then keeps its configured columns.
     */
    public static void updateColumnsListForView(String viewName, long accountId, String[] showColumns,
            String[] hideColumns)
    {
        StringBuilder sb = new StringBuilder();
        if (showColumns != null) {
            for (String c : showColumns) {
                if (c == null || c.trim().length() == 0) {
                    continue;
                }
                if (sb.length() + c.trim().length() + 1 > PREF_VALUE_LENGTH) {
                    LOGGER.log(Level.WARNING, "Column list of view {0} too long; kept up to {1}",
                            new Object[] {viewName, sb});
                    break;
                }
                sb.append(sb.length() > 0 ? "," : "").append(c.trim());
            }
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT IGNORE INTO ACColumnConfigurationList (NAME) VALUES (?)")) {
                ps.setString(1, viewName);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ACUserPreference (ACCOUNT_ID, PREFNAME,"
                    + " PREFVALUE) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE PREFVALUE = VALUES(PREFVALUE)")) {
                ps.setLong(1, accountId);
                ps.setString(2, PREF_PREFIX + viewName);
                ps.setString(3, sb.toString());
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot keep the column list of view " + viewName, e);
        }
    }

    /** The columns the account shows in the view, in order, or null when it has no list of its own. */
    public static List<String> getShownColumns(String viewName, long accountId)
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = conn.prepareStatement(
                        "SELECT PREFVALUE FROM ACUserPreference WHERE ACCOUNT_ID = ? AND PREFNAME = ?")) {
            ps.setLong(1, accountId);
            ps.setString(2, PREF_PREFIX + viewName);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null || rs.getString(1).length() == 0) {
                    return null;
                }
                List<String> cols = new ArrayList<String>();
                for (String c : rs.getString(1).split(",")) {
                    cols.add(c);
                }
                return cols;
            }
        } catch (SQLException e) {
            LOGGER.log(Level.FINE, "Cannot read the column list of view " + viewName, e);
            return null;
        }
    }
}
