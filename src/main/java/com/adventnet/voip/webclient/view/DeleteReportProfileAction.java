/*
 * Struts action that deletes a named report profile inside a container transaction and answers
 * with a localized success or failure message through WebViewAPI. In demo mode it refuses before
 * touching the database. On an exception it logs the profile name, rolls back and sends a failure
 * response instead of rethrowing.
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

public class DeleteReportProfileAction extends Action {
    private static Logger out = Logger.getLogger(DeleteReportProfileAction.class.getName());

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

    String reportProfileName = null;
	String profileBasedOn = null;
	// The demo check comes first so no transaction is opened for a rejected request.
	if (VoIPUtil.isDemo()) {
	    return WebViewAPI.sendResponse(request,response,false,VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE,null);
	}
	

	VQResourceBundle bnd = new VQResourceBundle(request);
	TransactionManager transactionManager = DataAccess.getTransactionManager();
	String statusMsg = null;
	try {
	    // The transaction begins before the parameters are read, so the delete and commit form one
	    // unit of work; a missing parameter is passed on as null.
	    transactionManager.begin();
	    reportProfileName = request.getParameter("reportProfileName");
	    profileBasedOn    = request.getParameter("profileBasedOn");
	    ReportsUtil.deleteReportProfile(reportProfileName);
	    transactionManager.commit();
	    // The success text is built only after commit, so an exception from commit lands in the
	    // catch and is reported as a failure.
	    statusMsg = bnd.getString("voip.webclient.view.DeleteReportProfileAction.success",new Object[]{reportProfileName});
	    return WebViewAPI.sendResponse(request,response,true,statusMsg,null);
	} catch (Exception e) {
	    // reportProfileName is still null here if the exception came from begin, before the
	    // parameter was read.
	    statusMsg = bnd.getString("voip.webclient.view.DeleteReportProfileAction.failed",new Object[]{reportProfileName});
	    out.log(Level.SEVERE," Exception occured while Deleting an Report Profile : {0}"+
		    "  Error Message {1}", new Object[]{reportProfileName,e.getMessage()});
	    e.printStackTrace();
	    // Rollback runs after logging; an exception thrown by rollback itself leaves execute
	    // without sending a response.
	    transactionManager.rollback();
	    return WebViewAPI.sendResponse(request,response,false,statusMsg,null);
	    }
	}
}
