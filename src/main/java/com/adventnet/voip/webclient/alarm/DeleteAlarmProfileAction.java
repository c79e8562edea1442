/*
 * Deletes the alarm profiles named by the repeated alarmProfileName request parameter, one at a
 * time. In demo mode it refuses with a failure response. Otherwise it replies with a success
 * message, or with the exception's message on failure.
 */
package com.adventnet.voip.webclient.alarm;

import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.webclient.util.VoIPUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteAlarmProfileAction extends Action implements WebConstants {

     public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res) throws Exception {

        VQResourceBundle bnd = new VQResourceBundle(req);
        try
        {
            if(VoIPUtil.isDemo())
            {
                return WebViewAPI.sendResponse(req, res,false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
            }
            String alarmProfileNames[] = req.getParameterValues("alarmProfileName");
            // When no names are submitted, nothing is deleted, but the success message is still
            // sent.
            if(alarmProfileNames != null && alarmProfileNames.length > 0)
            {
                deleteAlarmProfiles( alarmProfileNames );
            }
            return WebViewAPI.sendResponse(req, res, true, bnd.getString("voip.webclient.alarm.DeleteAlarmProfileAction.success"), null);
        }
        catch ( Exception exp )
        {
            exp.printStackTrace();
            return WebViewAPI.sendResponse(req, res, false, exp.getMessage(), null);
        }
    }

    public void deleteAlarmProfiles( String[] alarmProfileNames ) throws Exception
    {
        // Profiles are deleted in request order. If one deletion throws, the loop stops, profiles
        // already deleted stay deleted, and execute returns the exception's message.
        for(int i=0;i<alarmProfileNames.length;i++)
        {
            AlarmProfileUtil.deleteAlarmProfile(alarmProfileNames[i]);
        }
    }
}
