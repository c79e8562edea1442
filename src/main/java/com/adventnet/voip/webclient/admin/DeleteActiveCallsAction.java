/*
 * Handles a request about active calls: outside demo mode it parses every CALLID request value
 * into a long, logs the IDs with a deletion message, and answers with a localized success message.
 * Any exception during parsing instead sends the localized failure message.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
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

public class DeleteActiveCallsAction extends Action implements WebConstants
{
    private static Logger out = Logger.getLogger(DeleteActiveCallsAction.class.getName());

    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request,
            final HttpServletResponse response) throws Exception
    {
        // Demo mode is refused before any parameter is read.
        if (VoIPUtil.isDemo())
        {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }

        final VQResourceBundle bnd = new VQResourceBundle(request);

        try
        {
            // With no CALLID parameter this is null, so the length access below throws
            // NullPointerException and leads to the failure response.
            String[] callid = request.getParameterValues("CALLID");
            // The array is sized to the input; a null entry stays 0.
            long[] callID = new long[callid.length];

            for (int i = 0; i < callid.length; i++)
            {
                if (callid[i] != null)
                {
                    // A non-numeric ID throws NumberFormatException, which is caught below.
                    callID[i] = Long.parseLong(callid[i]);
                }
            }
            // The IDs appear in the log as a list such as [12, 15].
            VoIPCommonUtil.VQMLOG.log(Level.INFO, " Active Calls matching the callids {0} are deleted", new Object[] { Arrays.toString(callID) });
        }
        catch (final Exception e)
        {
            e.printStackTrace();
            // Failures are logged at FINER and INFO, and the stack trace is printed.
            out.log(Level.FINER, "Exception while getting CallId...");
            VoIPCommonUtil.VQMLOG.log(Level.INFO, " Active Calls deletion is failed");
            return WebViewAPI.sendResponse(request, response, false,
                    bnd.getString("voip.webclient.admin.DeleteActiveCallsAction.active.unable"), null);
        }

        out.log(Level.FINER, "User has deleted the active calls ");
        return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.DeleteActiveCallsAction.active.success"),
                null);
    }
}
