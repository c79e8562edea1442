/*
 * Stand-in for the vendor web framework's client helper: the status message of a request, the
 * servlet contexts by context name, the request being served on this thread (bound by
 * ClientRequestFilter), the role check of a menu item, and the logged-in user's account id.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class WebClientUtil
{
    /** Request attribute: the status message of the request (String). */
    public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
    /** Request attribute: whether the status message tells of a success (Boolean). */
    public static final String STATUS_SUCCESS = "STATUS_SUCCESS";

    private static final Map<String, ServletContext> CONTEXTS = new ConcurrentHashMap<String, ServletContext>();
    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

    private WebClientUtil() { }

    /** Keeps the message for the page (or status reply) that answers the request. */
    public static void setStatusMessage(HttpServletRequest request, String message, boolean success)
    {
        request.setAttribute(STATUS_MESSAGE, message);
        request.setAttribute(STATUS_SUCCESS, Boolean.valueOf(success));
    }

    private static String key(String contextName)
    {
        return contextName == null || contextName.equals("/") ? "" : contextName;
    }

    public static void setServletContext(String contextName, ServletContext sc)
    {
        if (sc != null) {
            CONTEXTS.put(key(contextName), sc);
        }
    }

    /** The servlet context registered under that context name, else the web server's only one. */
    public static ServletContext getServletContext(String contextName)
    {
        ServletContext sc = CONTEXTS.get(key(contextName));
        if (sc == null && !CONTEXTS.isEmpty()) {
            sc = CONTEXTS.values().iterator().next();
        }
        return sc;
    }

    /** Binds the request to the calling thread (null unbinds). */
    public static void setCurrentRequest(HttpServletRequest request)
    {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }

    /** The request this thread serves, or null outside a request. */
    public static HttpServletRequest getCurrentRequest()
    {
        return CURRENT.get();
    }

    /**
     * True when the logged-in user may use the menu item. The roles the item needs are the values
     * of a role column (ROLE_NAME, ROLENAME or ROLE) in any table of the item's data object (the
     * item's role rows); an item that names no role is open to everyone, and so is every item
     * outside an HTTP request. Otherwise the user must hold one of the roles.
     */
    public static boolean isMenuItemAuthorized(DataObject menuItemDO) throws DataAccessException
    {
        HttpServletRequest request = CURRENT.get();
        if (request == null || menuItemDO == null) {
            return true;
        }
        List<String> roles = new ArrayList<String>();
        for (Object t : menuItemDO.getTableNames()) {
            String table = (String) t;
            TableDefinition td = MetaDataUtil.getDefinition(table);
            if (td == null) {
                continue;
            }
            String roleColumn = null;
            for (String c : new String[] {"ROLE_NAME", "ROLENAME", "ROLE"}) {
                if (td.getColumnIndex(c) > 0) {
                    roleColumn = c;
                    break;
                }
            }
            if (roleColumn == null) {
                continue;
            }
            for (Iterator it = menuItemDO.getRows(table); it.hasNext();) {
                Object role = ((Row) it.next()).get(roleColumn);
                if (role != null) {
                    roles.add(String.valueOf(role));
                }
            }
        }
        if (roles.isEmpty()) {
            return true;
        }
        for (String role : roles) {
            if (request.isUserInRole(role)) {
                return true;
            }
        }
        return false;
    }

    /** The account id of the logged-in user (AuthUtil); throws IllegalStateException without one. */
    public static long getAccountId()
    {
        try {
            return AuthUtil.getUserCredential().getAccountId();
        } catch (Exception e) {
            throw new IllegalStateException("No account for the current user: " + e.getMessage(), e);
        }
    }
}
