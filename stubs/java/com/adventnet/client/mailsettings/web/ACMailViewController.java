/*
 * Stand-in for the vendor web framework's mail-settings form: shows and saves the SMTP settings of a
 * mail server, kept in its Mail_Server row (NAME, default "default-server"; SERVER_NAME, PORT,
 * USER_NAME, PASSWORD and any other column the form posts by name). The model is a map of the
 * row's columns (without the password) plus FROM_ADDRESS, the client property
 * "<name>_FromAddress".
 */
package com.adventnet.client.mailsettings.web;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.components.form.web.FormAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ACMailViewController extends AjaxFormController
{
    public static final String DEFAULT_SERVER = "default-server";

    private static String serverName(HttpServletRequest request)
    {
        String name = request == null ? null : request.getParameter("NAME");
        return name == null || name.trim().length() == 0 ? DEFAULT_SERVER : name.trim();
    }

    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        String name = serverName(viewCtx.getRequest());
        ReadOnlyPersistence per = (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("NAME", name);
        Row row = per.get("Mail_Server", new Criteria(new Column("Mail_Server", "NAME"), name, 0)).getRow("Mail_Server");
        if (row != null) {
            List<String> cols = row.getColumns();
            for (int i = 0; i < cols.size(); i++) {
                if (!cols.get(i).equals("PASSWORD")) {
                    model.put(cols.get(i), row.get(i + 1));
                }
            }
        }
        Row from = per.get("ACClientProps", new Criteria(new Column("ACClientProps", 2), name + "_FromAddress", 0))
                .getRow("ACClientProps");
        model.put("FROM_ADDRESS", from == null ? null : from.get(3));
        viewCtx.setViewModel(model);
    }

    /**
     * Saves the posted settings into the mail server's row (added when missing). SERVER_NAME is
     * required and PORT must be a number from 1 to 65535; a blank PASSWORD keeps the stored one
     * while a user name is given, and clears it when the user name is blank.
     */
    @Override
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
        String name = serverName(request);
        String host = request.getParameter("SERVER_NAME");
        if (host == null || host.trim().length() == 0) {
            throw new IllegalArgumentException("The mail server host is required");
        }
        String port = request.getParameter("PORT");
        int p;
        try {
            p = Integer.parseInt(port == null ? "" : port.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The mail server port must be a number: " + port);
        }
        if (p < 1 || p > 65535) {
            throw new IllegalArgumentException("The mail server port must be from 1 to 65535: " + port);
        }
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
        DataObject dobj = per.get("Mail_Server", new Criteria(new Column("Mail_Server", "NAME"), name, 0));
        Row row = dobj.getRow("Mail_Server");
        boolean isNew = row == null;
        if (isNew) {
            row = new Row("Mail_Server");
        }
        Object storedPassword = isNew ? null : row.get("PASSWORD");
        FormAPI.fillRow(row, request, false);
        row.set("NAME", name);
        row.set("SERVER_NAME", host.trim());
        row.set("PORT", Integer.valueOf(p));
        String user = request.getParameter("USER_NAME");
        String password = request.getParameter("PASSWORD");
        if (user == null || user.trim().length() == 0) {
            row.set("USER_NAME", null);
            row.set("PASSWORD", null);
        } else if (password == null || password.length() == 0) {
            row.set("PASSWORD", storedPassword);
        }
        if (isNew) {
            dobj.addRow(row);
        } else {
            dobj.updateRow(row);
        }
        per.update(dobj);
        return null;
    }
}
