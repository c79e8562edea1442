/*
 * Stand-in for the vendor web framework's settings helper: client properties (ACClientProps rows,
 * column 2 the name and column 3 the value), the messages of a request, and marking the thread's
 * transaction for rollback.
 */
package com.adventnet.client.util.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

public class ACClientUtil
{
    /** Request attribute: the messages added to the request (a List of String). */
    public static final String MESSAGES = "ACClientMessages";

    private ACClientUtil() { }

    /** Sets the client property, adding its row when there is none. */
    public static void updateClientProps(String name, String value) throws Exception
    {
        Persistence per = (Persistence) BeanUtil.lookup("Persistence");
        DataObject dobj = per.get("ACClientProps", new Criteria(new Column("ACClientProps", 2), name, 0));
        Row row = dobj.getRow("ACClientProps");
        if (row == null) {
            row = new Row("ACClientProps");
            row.set(2, name);
            row.set(3, value);
            dobj.addRow(row);
        } else {
            row.set(3, value);
            dobj.updateRow(row);
        }
        per.update(dobj);
    }

    /** Adds the message to the request's messages; the last one is also its status message. */
    @SuppressWarnings("unchecked")
    public static void addMsg(String message, boolean success, HttpServletRequest request)
    {
        List<String> msgs = (List<String>) request.getAttribute(MESSAGES);
        if (msgs == null) {
            msgs = new ArrayList<String>();
            request.setAttribute(MESSAGES, msgs);
        }
        msgs.add(message);
        WebClientUtil.setStatusMessage(request, message, success);
    }

    /** Marks the transaction of the calling thread, if there is one, to be rolled back at its end. */
    public static void markTransactionForRollback() throws Exception
    {
        TransactionManager tm = DataAccess.getTransactionManager();
        if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
            tm.setRollbackOnly();
        }
    }
}
