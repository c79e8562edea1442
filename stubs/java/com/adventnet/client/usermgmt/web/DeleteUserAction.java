/*
 * Stand-in for the vendor web framework's user-deletion action: deletes the user named by the
 * request parameter USER_ID, in one transaction: the preferences of the user's accounts
 * (ACUserPreference, column 1 the account id), the user's AaaLogin rows with every row that refers
 * to them, the accounts of those logins (AaaAccount by LOGIN_ID), and the AaaUser row when the
 * schema has that table. Answers with a status reply (WebViewAPI.sendResponse).
 */
package com.adventnet.client.usermgmt.web;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUserAction extends Action
{
    private static final Logger LOGGER = Logger.getLogger(DeleteUserAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        Long userId;
        try {
            userId = Long.valueOf(request.getParameter("USER_ID").trim());
        } catch (RuntimeException e) {
            return WebViewAPI.sendResponse(request, response, false, "No valid USER_ID was given.", null);
        }
        try {
            List<String> names = deleteUser(userId);
            if (names.isEmpty()) {
                return WebViewAPI.sendResponse(request, response, false, "There is no user " + userId + ".", null);
            }
            return WebViewAPI.sendResponse(request, response, true, "The user " + names.get(0) + " has been deleted.", null);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot delete the user " + userId, e);
            return WebViewAPI.sendResponse(request, response, false, "Unable to delete the user: " + e.getMessage(), null);
        }
    }

    /** Deletes the user's rows and returns the login names deleted (none when the user has no login). */
    private static List<String> deleteUser(Long userId) throws Exception
    {
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
        TransactionManager tm = DataAccess.getTransactionManager();
        tm.begin();
        try {
            Criteria byUser = new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject logins = per.getForPersonality("AaaLogin", byUser);
            List<String> names = new ArrayList<String>();
            List<Object> loginIds = new ArrayList<Object>();
            for (Iterator it = logins.getRows("AaaLogin"); it.hasNext();) {
                Row r = (Row) it.next();
                names.add((String) r.get("NAME"));
                if (hasColumn("AaaLogin", "LOGIN_ID")) {
                    loginIds.add(r.get("LOGIN_ID"));
                }
            }
            List<Object> accountIds = new ArrayList<Object>();
            if (!loginIds.isEmpty() && hasColumn("AaaAccount", "LOGIN_ID")) {
                Criteria byLogin = new Criteria(new Column("AaaAccount", "LOGIN_ID"), loginIds.toArray(), QueryConstants.IN);
                for (Iterator it = per.get("AaaAccount", byLogin).getRows("AaaAccount"); it.hasNext();) {
                    accountIds.add(((Row) it.next()).get("ACCOUNT_ID"));
                }
                if (!accountIds.isEmpty() && MetaDataUtil.getTableDefinitionByName("ACUserPreference") != null) {
                    per.delete(new Criteria(new Column("ACUserPreference", 1), accountIds.toArray(), QueryConstants.IN));
                }
            }
            // the login rows with all that refers to them, dependents first
            List<Row> rows = new ArrayList<Row>();
            for (Object t : logins.getTableNames()) {
                for (Iterator it = logins.getRows((String) t); it.hasNext();) {
                    rows.add((Row) it.next());
                }
            }
            for (Row r : rows) {
                logins.deleteRow(r);
            }
            per.update(logins);
            if (!accountIds.isEmpty()) {
                per.delete(new Criteria(new Column("AaaAccount", "ACCOUNT_ID"), accountIds.toArray(), QueryConstants.IN));
            }
            if (hasColumn("AaaUser", "USER_ID")) {
                per.delete(new Criteria(new Column("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
            }
            tm.commit();
            return names;
        } catch (Exception e) {
            tm.rollback();
            throw e;
        }
    }

    private static boolean hasColumn(String table, String column) throws Exception
    {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        return td != null && td.getColumnIndex(column) > 0;
    }
}
