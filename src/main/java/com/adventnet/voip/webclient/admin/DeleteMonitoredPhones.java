/*
 * Stops monitoring the IP phones whose IDs arrive as the URL request values. It passes the IDs to
 * CallHandler.unsieve, removes their documents from the "Endpoints" search index, and answers with
 * a message worded for one phone or for several. The request is refused in demo mode.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.voip.server.lucene.IndexSearch;
import com.adventnet.voip.server.util.CallHandler;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Arrays;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteMonitoredPhones extends Action implements WebConstants
{
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception
    {
        // Demo mode is refused before any phone is touched.
        if (VoIPUtil.isDemo())
        {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }

        // Each URL value is one phone ID; the same array feeds both removal steps and the message
        // choice.
        final String[] phoneIDs = request.getParameterValues("URL");
        boolean status = true;
        String statusMsg = "";
        final VQResourceBundle bnd = new VQResourceBundle(request);
        // Only DataAccessException is handled here; any other exception propagates out of execute.
        try
        {
            // The phones are unsieved first, then their "Endpoints" documents are deleted by the
            // same IDs.
            CallHandler.unsieve(Arrays.asList(phoneIDs));
            IndexSearch.deleteDocIds(phoneIDs, "Endpoints");

            // A single ID gets a message that names it; several IDs get a general message, and
            // only their count is logged.
            if (phoneIDs.length == 1)
            {
                statusMsg = bnd.getString("voip.webclient.admin.DeleteMonitoredPhones.success", new Object[] { phoneIDs[0] });
                VoIPCommonUtil.VQMLOG.log(Level.INFO, "Deleted the monitored IP phone with ID : {0} ", new Object[] { phoneIDs[0] });
            }
            else
            {
                statusMsg = bnd.getString("voip.webclient.admin.DeleteMonitoredPhones.success1");
                VoIPCommonUtil.VQMLOG.log(Level.INFO, "Deleted the monitored IP phones : count : {0} ", new Object[] { phoneIDs.length });
            }
        }
        catch (final DataAccessException dae)
        {
            status = false;
            if (phoneIDs.length == 1)
            {
                statusMsg = bnd.getString("voip.webclient.admin.DeleteMonitoredPhones.exception", new Object[] { phoneIDs[0] });
            }
            else
            {
                statusMsg = bnd.getString("voip.webclient.admin.DeleteMonitoredPhones.exception1");
            }
            dae.printStackTrace();
        }
        // status is true unless a DataAccessException occurred.
        return WebViewAPI.sendResponse(request, response, status, statusMsg, null);
    }
}
