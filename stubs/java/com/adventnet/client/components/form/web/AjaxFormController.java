/*
 * Stand-in for the vendor web framework's form controller: a view controller whose form post runs in
 * one JTA transaction. processEvent begins a transaction on the thread (unless one is active),
 * calls processEventInTxn, and commits - or rolls back when processEventInTxn throws or the
 * transaction was marked for rollback (ACClientUtil.markTransactionForRollback). Subclasses
 * override processEventInTxn, or processEvent to handle the post themselves.
 */
package com.adventnet.client.components.form.web;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataAccess;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.struts.action.ActionForward;

public class AjaxFormController extends DefaultViewController
{
    @Override
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
        TransactionManager tm = DataAccess.getTransactionManager();
        if (tm.getStatus() != Status.STATUS_NO_TRANSACTION) {
            return processEventInTxn(viewCtx, request, response, eventType);
        }
        tm.begin();
        ActionForward fwd;
        try {
            fwd = processEventInTxn(viewCtx, request, response, eventType);
        } catch (Exception e) {
            tm.rollback();
            throw e;
        } catch (Error e) {
            tm.rollback();
            throw e;
        }
        if (tm.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
            tm.rollback();
        } else {
            tm.commit();
        }
        return fwd;
    }

    /** Handles the post inside the transaction. Nothing by default: the view is shown again. */
    public ActionForward processEventInTxn(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response,
            String eventType) throws Exception
    {
        return null;
    }
}
