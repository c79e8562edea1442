/*
 * Handles the alarm-profile form: getTitle builds the page heading from OPERATION and
 * PROFILE_NAME, updateViewModel loads an existing profile's data for display, and processEvent
 * handles ADD and UPDATE submissions. For a submission, processEvent checks the operation and demo
 * mode. It then has getProfileProperties copy request parameters into two maps, a profile map and
 * a rules map holding one entry per threshold id. It passes both maps to addAlarmProfile or
 * updateAlarmProfile. Those methods call AlarmProfileUtil and reply through
 * WebViewAPI.sendResponse with a success flag and a message.
 */
package com.adventnet.voip.webclient.alarm;

import com.adventnet.client.components.form.web.AjaxFormController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.voip.server.util.AlarmProfileUtil;
import com.adventnet.voip.server.util.VQResourceBundle;
import com.adventnet.voip.server.util.VoIPCommonUtil;
import com.adventnet.voip.webclient.util.VoIPUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class AlarmProfileAction extends AjaxFormController implements WebConstants {

    /**
     * Each instance gets its own logger, named after the runtime class.
     */
    private Logger out = Logger.getLogger(this.getClass().getName());

    /**
     * Only ADD, UPDATE and VIEW get a custom heading; any other or missing OPERATION uses the
     * superclass title.
     */
    public String getTitle(ViewContext viewCtx) throws Exception {

        HttpServletRequest request = viewCtx.getRequest();
        VQResourceBundle bnd = new VQResourceBundle(request);

        String operation = VoIPUtil.getParameter(viewCtx, request, "OPERATION");
        // The user-supplied name is HTML-escaped before it is put into the heading text; for
        // example "a<b" becomes "a&lt;b".
        String profileName = encodeForHtml(VoIPUtil.getParameter(viewCtx, request, "PROFILE_NAME"));

        if ("ADD".equals(operation)) {
            return bnd.getString("voip.alarms.jsp.common.addprofile");
        }
        else if ("UPDATE".equals(operation)) {
            return bnd.getString("voip.jsp.common.edit") + " " + profileName;
        }
        else if ("VIEW".equals(operation)) {
            return profileName + " " + bnd.getString("voip.webclient.alarm.AlarmProfileAction.details");
        }

        return super.getTitle(viewCtx);
    }

    /**
     * Escapes the five characters &, <, >, " and ' one at a time and copies every other character
     * unchanged. Null input returns null, and empty input returns an empty string.
     */
    private static String encodeForHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * For any operation except ADD, including a missing one, it fetches the named profile's data
     * as a map and makes that map the view model. ADD leaves the model untouched, so the form
     * starts empty.
     */
    public void updateViewModel(ViewContext viewCtx) throws Exception {

        HttpServletRequest request = viewCtx.getRequest();
        String operation = VoIPUtil.getParameter(viewCtx, request, "OPERATION");
        String profileName = VoIPUtil.getParameter(viewCtx, request, "PROFILE_NAME");
        if(!"ADD".equals(operation)){
            HashMap map = AlarmProfileUtil.getAlarmProfileInfo(profileName);
            viewCtx.setViewModel(map);
        }
    }

    /**
     * Handles the ADD and UPDATE operations of an alarm profile.
     */
    public ActionForward processEvent(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String eventType) throws Exception {

        // Checks run in a fixed order: an unsupported operation is rejected first, then demo mode.
        // Only after both pass are the request parameters parsed.
        VQResourceBundle bnd = new VQResourceBundle(request);
        String operation = request.getParameter("OPERATION");
        // Rejects anything other than ADD or UPDATE, including a missing OPERATION, with a failure
        // response that echoes the operation value.
        if(! ("ADD".equals(operation) || "UPDATE".equals(operation)) ){
            return WebViewAPI.sendResponse(request, response, false, bnd.getString("voip.webclient.admin.ResourceGroupActionHandler.got", new Object[]{operation}), null);
        }

        if(VoIPUtil.isDemo())
        {
            return WebViewAPI.sendResponse(request, response, false, VoIPUtil.ONLINEDEMO_DISABLED_MESSAGE, null);
        }
        // These two maps are filled in place by getProfileProperties and then handed unchanged to
        // the add or update path.
        HashMap alarmProfileHash = new HashMap();
        HashMap ruleHashInfo = new HashMap();
        // This runs outside the try blocks of the add and update methods, so an exception here,
        // such as a non-numeric severity, propagates out of processEvent instead of becoming a
        // failure response.
        getProfileProperties(viewCtx, request, response, alarmProfileHash, ruleHashInfo);
        if("ADD".equals(operation))
        {
            return addAlarmProfile(request, response, alarmProfileHash, ruleHashInfo);
        }
        return updateAlarmProfile(request, response, alarmProfileHash, ruleHashInfo);
    }

    /**
     * On success, the status message returned by AlarmProfileUtil becomes the response text. On
     * any exception, the exception's message is sent back with a false flag.
     */
    public ActionForward addAlarmProfile(HttpServletRequest request, HttpServletResponse response, HashMap alarmProfileHash, HashMap ruleHashInfo) throws Exception{
        try {
            String statusMessage = AlarmProfileUtil.addNewAlarmProfile(alarmProfileHash, ruleHashInfo,null);
        VoIPCommonUtil.VQMLOG.log(Level.INFO, " New alarm profile {0} is added. Profile is based on {1}", new Object[]{alarmProfileHash.get("alarmProfileName"), alarmProfileHash.get("profileBasedOn")});
            return WebViewAPI.sendResponse(request, response, true, statusMessage, null);

        } catch(Exception e) {
                   // A failed add is logged at INFO level without the exception itself, so the
                   // only detail of the cause is the message returned to the client.
                   VoIPCommonUtil.VQMLOG.log(Level.INFO, " New alarm profile addition {0} is failed. Profile is based on {1}", new Object[]{alarmProfileHash.get("alarmProfileName"), alarmProfileHash.get("profileBasedOn")});
                   return WebViewAPI.sendResponse(request, response, false, e.getMessage(), null);
        }
    }

    /**
     * The success message comes from the resource bundle with the profile name filled in. A
     * failure is logged at SEVERE with its stack trace, and its message is returned.
     */
    public ActionForward updateAlarmProfile(HttpServletRequest request, HttpServletResponse response, HashMap alarmProfileHash, HashMap ruleHashInfo) throws Exception {

        VQResourceBundle bnd = new VQResourceBundle(request);
        try
        {
            String alarmProfileName = (String)alarmProfileHash.get("alarmProfileName");
            AlarmProfileUtil.updateAlarmProfile(alarmProfileHash, ruleHashInfo);
            return WebViewAPI.sendResponse(request, response, true, bnd.getString("voip.webclient.alarm.AlarmProfileAction.update.success", new Object[]{ alarmProfileName }), null);
        }
        catch (Exception exp) {
            out.log(Level.SEVERE,"Exception while updating the alarm profile",exp);
            return WebViewAPI.sendResponse(request, response, false, exp.getMessage(), null);
        }
    }

    /**
     * Fills alarmProfileHash with profile-level settings and ruleHashInfo with one rules map per
     * threshold id. profileBasedOn and thresIDsUsed must be present, because both are dereferenced
     * without a null check.
     */
    private void getProfileProperties(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, HashMap alarmProfileHash, HashMap ruleHashInfo){

        VoIPUtil.getParameter(viewCtx, request, "PROFILE_NAME");
        String thresIDsUsed = request.getParameter("thresIDsUsed");
        String alarmProfileName = request.getParameter("alarmProfileName");
        String profileBasedOn = request.getParameter("profileBasedOn");
        int severityInt = 0;
        String timeFilterType = request.getParameter("filterType");
        String startTimeHr = request.getParameter("startTimeHr");
        String startTimeMin = request.getParameter("startTimeMin");
        String endTimeHr = request.getParameter("endTimeHr");
        String endTimeMin = request.getParameter("endTimeMin");
        // This is a checkbox: the stored value depends only on whether the parameter is present,
        // so any value counts as "true".
        String excludeWeekEnds = (request.getParameter("excludeWeekEnds")==null)?"false":"true";
        // The hour and minute fields are combined by AlarmProfileUtil into one string for each end
        // of the time window.
        String startTime = AlarmProfileUtil.getTimeInMinutes(startTimeHr, startTimeMin);
        String endTime = AlarmProfileUtil.getTimeInMinutes(endTimeHr, endTimeMin);

        alarmProfileHash.put("alarmProfileName", alarmProfileName);
        alarmProfileHash.put("profileBasedOn", getProfileBasedVariable(profileBasedOn));

        // The duration and time-filter settings are stored only when the duration flag is present
        // and the profile is not based on Incomplete Calls. The stored duration comes from
        // durationSubmit, not from the duration parameter.
        if((request.getParameter("duration") != null) && (!profileBasedOn.equals("Incomplete Calls"))){
            alarmProfileHash.put("duration", request.getParameter("durationSubmit"));
            alarmProfileHash.put("durationUnit", request.getParameter("durationUnit"));
            alarmProfileHash.put("timeFilterType", timeFilterType);
            alarmProfileHash.put("startTime", startTime);
            alarmProfileHash.put("endTime", endTime);
            alarmProfileHash.put("excludeWeekEnds", excludeWeekEnds);
        }

        // For SIP Error Codes, sipOperator must be present. "equals" takes the code from
        // sipCodetxt, and "like" takes it from sipCodeComb along with an exclude value.
        if(profileBasedOn.equals("SIP Error Codes")){
            String sipOperator = request.getParameter("sipOperator");
            alarmProfileHash.put("sipOperator",sipOperator);
            if(sipOperator.equals("equals")){
                alarmProfileHash.put("sipCode", request.getParameter("sipCodetxt"));
            }
            else if(sipOperator.equals("like")){
            alarmProfileHash.put("sipCode", request.getParameter("sipCodeComb"));
            // sipCodeExclude must be present for "like". An empty value is stored as "-1".
            String sipExclude = (request.getParameter("sipCodeExclude").equals(""))?"-1":request.getParameter("sipCodeExclude");
            alarmProfileHash.put("sipCodeExclude", sipExclude);
            }
        }

        boolean isCriticalRepeat  = (request.getParameter("criticalRepeat")  != null);

        // thresIDsUsed is a comma-separated list of ids, and StringTokenizer skips empty tokens.
        // For example, "3,,7" yields ids 3 and 7, which become rule0 and rule1.
        StringTokenizer strTok = new StringTokenizer(thresIDsUsed, ",");
        int count = 0;
        while( strTok.hasMoreTokens() )
        {
            String id = strTok.nextToken();
            HashMap rulesHash = new HashMap();

            // The mail checkbox is read once per id here but used only when the mailTo_ parameter
            // for that id is found below.
            boolean isMailNotificationEnabled = (request.getParameter("isNotificationEnabled_"+id) !=null);
            boolean isTrapNotificationEnabled = (request.getParameter("isTrapNotificationEnabled_"+id) !=null);

            rulesHash.put("isTrapEnabled", isTrapNotificationEnabled);

            // Every parameter name is scanned for each id, and the ones with this id's suffix are
            // picked out. Each branch writes its own keys, so the order of the names does not
            // change the result.
            Enumeration enumeration = request.getParameterNames();

            while( enumeration.hasMoreElements() )
            {
                String key = (String)enumeration.nextElement();

                if(key.equals("thresConstVal_"+id)){
                    rulesHash.put("constantValue", request.getParameter(key));
                }
                else if(key.equals("alarmMessage_"+id)){
                    String alarmMessage = request.getParameter(key);
                    // An empty alarm message is stored as "-".
                    if(alarmMessage.equals("") || alarmMessage.equals(null))
                        alarmMessage = "-";
                    rulesHash.put("message", alarmMessage);
                }
                else if(key.equals("alarmSeverity_"+id)){
                    rulesHash.put("severity", request.getParameter(key));
                    // The severity must parse as an integer, or NumberFormatException is thrown.
                    severityInt = Integer.parseInt(request.getParameter(key));
                    // Which operatorValue and extra fields are stored depends on profileBasedOn.
                    // Some types use a fixed operator code, while others take it from a
                    // thresOperator_ parameter. The "Call Volume " branch below compares against a
                    // string that ends in a space, so the submitted value must match it exactly.
                    if(profileBasedOn.equals("Incomplete Calls")){
                        // For Incomplete Calls, isRepeat is "Yes" only when the severity is 4 and
                        // the criticalRepeat checkbox is present; otherwise it is "No".
                        if(severityInt == 4 && isCriticalRepeat )
                            rulesHash.put("isRepeat","Yes");
                        else
                            rulesHash.put("isRepeat","No");
                        rulesHash.put("operatorValue", "14");
                    }
                    else if(profileBasedOn.equals("ALOC") ){
                        rulesHash.put("operatorValue", request.getParameter("thresOperator_"+id));
                        rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                    }
                    else if(profileBasedOn.equals("ASR"))
                    {
                        rulesHash.put("operatorValue", "11");
                        rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                    }
                    else if(profileBasedOn.equals("Average Answer Delay")){
                        rulesHash.put("operatorValue", "12");
                        rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                    }
                    else if(profileBasedOn.equals("Voice Bandwidth Utilization")){
                        rulesHash.put("bwUnits",request.getParameter("bwUnits_"+id));
                        rulesHash.put("operatorValue", "12");
                    }
                    else if(profileBasedOn.equals("Call SetUp Time")){
                        rulesHash.put("operatorValue", "12");
                        rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                    }
                    else if(profileBasedOn.equals("SIP Error Codes")){
                        rulesHash.put("operatorValue", "12");
                    }
                    else if(profileBasedOn.equals("Jitter")){
                        rulesHash.put("operatorValue", "12");
                    }
                    else if(profileBasedOn.equals("Packet Loss")){
                        rulesHash.put("operatorValue", "12");
                    }
                    else if(profileBasedOn.equals("Call Volume ")){
                        rulesHash.put("operatorValue", request.getParameter("thresOperator_"+id));
                    }
                    else if(profileBasedOn.equals("Disconnect Time")){
                        rulesHash.put("operatorValue", "12");
                    }
                    else if(profileBasedOn.equals("Concurrent Calls") ){
                        rulesHash.put("operatorValue", "12");
                        rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                    }
                    else if(profileBasedOn.equals("Talk Time"))
                        rulesHash.put("operatorValue", request.getParameter("thresOperator_"+id));
                    else if( profileBasedOn.equals("R Factor") || profileBasedOn.equals("MOS") || profileBasedOn.equals("MOS Trend") ){
                        // The thresOperatorOption_ parameter must be present for these three
                        // types.
                        String operator = request.getParameter("thresOperatorOption_"+id);
                        // "between" is stored as operator 9999, and its second bound comes from a
                        // type-specific parameter: the RFACTOR field for R Factor and the MOS
                        // field for both MOS and MOS Trend. Any other option string is stored as
                        // the operator itself.
                        if(operator.equals("between")){
                            rulesHash.put("operatorValue", "9999");
                            if(profileBasedOn.equals("R Factor"))
                                rulesHash.put("betweenOprSecVal", request.getParameter("thresConstBetRFACTORVal_"+id));
                            else if(profileBasedOn.equals("MOS"))
                                rulesHash.put("betweenOprSecVal", request.getParameter("thresConstBetMOSVal_"+id));
                            else if(profileBasedOn.equals("MOS Trend")){
                                rulesHash.put("betweenOprSecVal", request.getParameter("thresConstBetMOSVal_"+id));
                                rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                            }
                        }
                        else{
                            if(profileBasedOn.equals("MOS Trend"))
                                rulesHash.put("constantTwoValue", request.getParameter("thresConstTwoVal_"+id));
                            rulesHash.put("operatorValue", operator);
                        }
                    }
                }
                else if(key.equals("mailTo_"+id)){
                    // An address list is stored only when mail notification is enabled for this id
                    // and the field is non-empty. Duplicates are removed first.
                    if(isMailNotificationEnabled && !request.getParameter("mailTo_"+id).equals(""))
                         rulesHash.put("mailTo", removeDuplicateEmailIDs(request.getParameter(key)));
                }
            }
            // The index is used before it is incremented, so keys run rule0, rule1, and so on, in
            // the order the ids appear in thresIDsUsed.
            ruleHashInfo.put("rule"+ count++, rulesHash);
        }
        out.log(Level.FINE, "AlarmProfileHash "+ alarmProfileHash +" and RulesHash "+ ruleHashInfo );
    }

    /**
     * Splits on commas, trims each entry, and keeps only the first occurrence of each exact
     * string, in the original order. For example, " a@x, b@y,a@x, " becomes "a@x,b@y". Matching is
     * case-sensitive, so "A@x" and "a@x" are both kept.
     */
    private static String removeDuplicateEmailIDs(String emailIDs){
        String resultedStr = "";
        StringTokenizer strTok = new StringTokenizer(emailIDs,",");
        int strTokCnt = strTok.countTokens();
        StringBuilder strBldr = new StringBuilder();
        Set<String> seenIDs = new HashSet<>();
        for(int j=0;j<strTokCnt;j++){
            String emailID = strTok.nextElement().toString();
            emailID = emailID.trim();
            // skip blank entries and exact duplicates
            if(!emailID.isEmpty() && seenIDs.add(emailID)){
                if(strBldr.length() > 0)
                strBldr.append(",");
                strBldr.append(emailID);
            }
        }
        resultedStr = strBldr.toString();
        return resultedStr;
    }

    /**
     * Maps display labels to internal names by removing spaces; for example, "Packet Loss" becomes
     * "PacketLoss" and "Voice Bandwidth Utilization" becomes "BandwidthUtilization". Labels not
     * listed, such as "ASR", "MOS", "Jitter" or "ALOC", are returned unchanged. profileBasedOn
     * must be non-null.
     */
    private static String getProfileBasedVariable(String profileBasedOn){
        if(profileBasedOn.equals("Incomplete Calls")) profileBasedOn = "IncompleteCalls";
        else if(profileBasedOn.equals("Average Answer Delay")) profileBasedOn = "AverageAnswerDelay";
        else if(profileBasedOn.equals("Voice Bandwidth Utilization")) profileBasedOn = "BandwidthUtilization";
        else if(profileBasedOn.equals("Call SetUp Time")) profileBasedOn = "CallSetUpTime";
        else if(profileBasedOn.equals("SIP Error Codes")) profileBasedOn = "SIPErrorCodes";
        else if(profileBasedOn.equals("Packet Loss")) profileBasedOn = "PacketLoss";
        else if(profileBasedOn.equals("Call Volume ")) profileBasedOn = "CallVolume";
        else if(profileBasedOn.equals("Disconnect Time")) profileBasedOn = "DisconnectTime";
        else if(profileBasedOn.equals("Talk Time")) profileBasedOn = "TalkTime";
        else if(profileBasedOn.equals("R Factor")) profileBasedOn = "RFactor";
        else if(profileBasedOn.equals("MOS Trend")) profileBasedOn = "MOSTrend";
        else if(profileBasedOn.equals("Concurrent Calls")) profileBasedOn = "ConcurrentCalls";
        return profileBasedOn;
    }

}
