/*
 * Edits the administrator's working hours. updateViewModel loads the stored start and end as hour
 * and minute strings into view state parameters. processEvent reads the same four values back from
 * the request and converts each end point to minutes through AlarmProfileUtil. It then checks the
 * range and saves the working period together with the two non-working periods around it in one
 * write.
 */
package com.adventnet.voip.webclient.admin;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class WorkingHourConfigAction extends DefaultViewController
{
    /**
     * These names serve both as the view state parameters set in updateViewModel and as the
     * request parameters read in processEvent, so the form must submit under them.
     */
    public static final String START_TIME_HR = "startTimeHr";
    public static final String START_TIME_MIN = "startTimeMin";
    public static final String END_TIME_HR = "endTimeHr";
    public static final String END_TIME_MIN = "endTimeMin";

    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        // The returned array is read by position: start hour, start minute, end hour, end minute.
        String[] workingHours = AlarmProfileUtil.getWorkingHours("ADMIN_WORKHRS");
        viewCtx.setStateParameter(START_TIME_HR, workingHours[0]);
        viewCtx.setStateParameter(START_TIME_MIN, workingHours[1]);
        viewCtx.setStateParameter(END_TIME_HR, workingHours[2]);
        viewCtx.setStateParameter(END_TIME_MIN, workingHours[3]);
    }

    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception
    {
        // Get Parameters from the request
        VQResourceBundle bnd = new VQResourceBundle(request);
        String startTimeHr = request.getParameter(START_TIME_HR);
        String startTimeMin = request.getParameter(START_TIME_MIN);
        String endTimeHr = request.getParameter(END_TIME_HR);
        String endTimeMin = request.getParameter(END_TIME_MIN);
        // Conversion runs before the demo check, so it happens even when the request is then
        // refused.
        String startTime = AlarmProfileUtil.getTimeInMinutes(startTimeHr, startTimeMin);
        String endTime = AlarmProfileUtil.getTimeInMinutes(endTimeHr, endTimeMin);
        if(VoIPUtil.isDemo())
        {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        try
        {
            // Equal times are rejected too; a value that is not an integer makes Integer.valueOf
            // throw, which the catch reports as the unable message.
            if (Integer.valueOf(startTime).intValue() >= Integer.valueOf(endTime).intValue()) // Start time must be less than end time 
            {
                return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.WorkingHourConfigAction.update"), null);
            }
            // All three rows go into one DataObject so a single persistence call stores them
            // together.
            DataObject doToBeUpdate = new WritableDataObject();
            AlarmProfileUtil.updateWorkingHoursTable(doToBeUpdate, startTime, endTime, "ADMIN_WORKHRS");
            // The non-working periods fill the rest of the day: if the converted times were 540
            // and 1080, these rows would cover 0 to 540 and 1080 to 1440.
            AlarmProfileUtil.updateWorkingHoursTable(doToBeUpdate, "0", startTime, "NONWHRS_START");
            AlarmProfileUtil.updateWorkingHoursTable(doToBeUpdate, endTime, "1440", "NONWHRS_END");
            VoIPCommonUtil.updateDOInPersistence(doToBeUpdate);
             return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.admin.WorkingHourConfigAction.success"), null);
        }

        catch(Exception e)
        {
            return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.WorkingHourConfigAction.unable"), null);
        }
    }
}
