/*
 * Struts action that deletes a named scheduled report inside a container transaction and replies
 * with a localized status through WebViewAPI. Demo mode is rejected before any database work. An
 * exception is logged with the scheduler name, the transaction is rolled back and a failure
 * response is sent rather than the exception propagating.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.voip.server.util.ReportsUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteSchedulerAction extends Action {
    private static Logger out = Logger.getLogger(DeleteSchedulerAction.class.getName());

    /**
     * @param actionMapping
     * @param actionForm
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    @Override
    public ActionForward execute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

    String schedulerName = null;
    // Checked before the transaction starts so a rejected request opens no transaction.
    if (VoIPUtil.isDemo()) {
        return WebViewAPI.sendResponse(request,response,false,VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE,null);
    }
	

	VQResourceBundle bnd = new VQResourceBundle(request);
	TransactionManager transactionManager = DataAccess.getTransactionManager();
	String statusMsg = null;
	try {
	    // Begin precedes reading the parameter, so the delete and commit share one transaction; an
	    // absent parameter reaches deleteSchedulerProfile as null.
	    transactionManager.begin();
	    schedulerName = request.getParameter("schedulerName");
        ReportsUtil.deleteSchedulerProfile(schedulerName);
	    transactionManager.commit();
        // Built after commit, so a commit failure is reported through the catch as a failure.
        statusMsg = bnd.getString("voip.webclient.view.DeleteSchedulerAction.success",new Object[]{schedulerName});
	    return WebViewAPI.sendResponse(request,response,true,statusMsg,null);
	} catch (Exception e) {
	    statusMsg = bnd.getString("voip.webclient.view.DeleteReportProfileAction.failed",new Object[]{schedulerName});
	    out.log(Level.SEVERE," Exception occured while Deleting an Scheduled Report  : {0}"+
		    "  Error Message {1}", new Object[]{schedulerName,e.getMessage()});
	    e.printStackTrace();
	    // If rollback throws, that exception leaves execute and no response is sent.
	    transactionManager.rollback();
	    return WebViewAPI.sendResponse(request,response,false,statusMsg,null);
	    }
	}
}
