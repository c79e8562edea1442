/*
 * Struts action that deletes the call rows whose CALLID values arrive as request parameters, under
 * a database write lock. execute takes the lock, passes the ids to deleteCalls, which ORs one
 * criterion per id and removes all matches in a single persistence delete, and releases the lock
 * in finally. Errors are answered with the raw exception message rather than a localized text.
 */
package com.adventnet.voip.webclient.view;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteUnmonitoredCallAction extends Action implements WebConstants {

    private static Logger LOGGER = Logger.getLogger(DeleteUnmonitoredCallAction.class.getName());

     /**
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws Exception
     */
    
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
    throws Exception {

        if (VoIPUtil.isDemo()) {
            return WebViewAPI.sendResponse(request, response,false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }

        VQResourceBundle bnd = new VQResourceBundle(request);

        try {

            // The lock is released in finally, so a failed delete does not leave it held.
            VoIPCommonUtil.getDBWriteLock();
            String ids[] = request.getParameterValues("CALLID");
            // With no CALLID parameters nothing is deleted, yet the action still logs and reports
            // success; Arrays.toString prints "null" for a missing array.
            if(ids!=null && ids.length > 0){
                deleteCalls(ids);
            }
            LOGGER.log(Level.FINER, "User deleting the following Unmonitored calls {0}", new Object[]{Arrays.toString(ids)});
            VoIPCommonUtil.VQMLOG.log(Level.INFO, "User deleting the following Unmonitored calls {0}", new Object[]{Arrays.toString(ids)});
            return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.view.DeleteUnmonitoredCallAction.success"), null);

        } catch (Exception e) {
            e.printStackTrace();
            VoIPCommonUtil.VQMLOG.log(Level.INFO, "Exception occured while user deleting the Unmonitored calls ");
            LOGGER.log(Level.FINER,"Exception while getting CallId...");
            return WebViewAPI.sendResponse(request, response, false, e.getMessage(), null);
        }
        finally{
            VoIPCommonUtil.releaseDBWriteLock();
        }
    }

    /**
     * execute only calls this with a non-empty array; an empty one would leave allCr null. A
     * non-numeric id makes the Long constructor throw NumberFormatException before any row is
     * deleted.
     */
    public void deleteCalls(String ids[]) throws Exception{
        Criteria allCr = null;
        // one equality criterion per call id, OR-ed together
        for(int i=0;i<ids.length;i++){
            Criteria cr = new Criteria(new Column("CallDetails","CALLID"),new Long(ids[i]),0);
            // For ids {"5","7"} this yields CALLID 5 OR CALLID 7, so both rows go in one delete
            // call.
            allCr = (allCr == null) ? cr : allCr.or(cr);
        }
        LookUpUtil.getPersistence().delete(allCr);

    }
}
