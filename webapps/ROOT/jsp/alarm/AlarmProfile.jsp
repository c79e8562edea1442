<%--
  View AlarmProfile (AlarmProfileAction). OPERATION=VIEW shows a profile, UPDATE edits it, ADD
  makes a new one; PROFILE_NAME names the profile, whose settings are the view model
  (AlarmProfileUtil.getAlarmProfileInfo). ADD first asks for the kind of profile (profileBasedOn,
  one of AlarmProfileUtil.getAllProfileBasedOn for the operational mode), then shows the form.
  The form posts OPERATION, alarmProfileName, profileBasedOn, the time filter (filterType
  custom|workHr|nonworkHour|wholeDay, startTimeHr/Min, endTimeHr/Min, excludeWeekEnds), the
  duration (duration, durationSubmit, durationUnit minute|hour|day), the SIP settings (sipOperator
  equals|like, sipCodetxt, sipCodeComb, sipCodeExclude), criticalRepeat, thresIDsUsed (the rule
  ids in use, "0" .. "0,1,2,3") and per rule id i: alarmSeverity_i, alarmMessage_i,
  thresConstVal_i, thresOperator_i, thresOperatorOption_i, thresConstTwoVal_i,
  thresConstBetRFACTORVal_i, thresConstBetMOSVal_i, bwUnits_i, isNotificationEnabled_i, mailTo_i,
  isTrapNotificationEnabled_i.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.DefaultTransformer,com.adventnet.client.view.web.ViewContext,com.adventnet.persistence.*,com.adventnet.voip.server.util.*,java.net.URLEncoder,java.util.*"
%><%!
    private static final int MAX_RULES = 4;

    private static String h(Object s)
    {
        return DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }

    /** The operator labels of the profile info are HTML already (&lt; &gt;), the others are not. */
    private static String op(Object s)
    {
        String t = s == null ? "" : String.valueOf(s);
        return t.startsWith("&") ? t : h(t);
    }

    private static String sel(boolean b)
    {
        return b ? " selected" : "";
    }

    private static String chk(boolean b)
    {
        return b ? " checked" : "";
    }

    private static boolean in(String v, String... list)
    {
        return Arrays.asList(list).contains(v);
    }
%><%
    ViewContext ctx = (ViewContext) request.getAttribute("viewContext");
    Map model = ctx != null && ctx.getViewModel() instanceof Map ? (Map) ctx.getViewModel() : null;
    String ctxPath = request.getContextPath();
    String operation = request.getParameter("OPERATION");
    if (operation == null) {
        operation = model == null ? "ADD" : "VIEW";
    }
    // the value of a field: from the stored profile, else as posted
    Map<String, String> v = new HashMap<String, String>();
    for (Enumeration en = request.getParameterNames(); en.hasMoreElements();) {
        String n = (String) en.nextElement();
        v.put(n, request.getParameter(n));
    }
    if (model != null) {
        for (Object k : model.keySet()) {
            Object val = model.get(k);
            v.put(String.valueOf(k), val == null ? null : String.valueOf(val));
        }
    }
    String basedOn = request.getParameter("profileBasedOn");
    if (model != null && model.get("profileBasedOn") != null) {
        basedOn = AlarmProfileUtil.getProfileBasedOnStr((String) model.get("profileBasedOn"));
    }
    int noOfRules = model != null && model.get("noOfRules") != null ? ((Integer) model.get("noOfRules")).intValue() : 1;
    String back = ctxPath + "/Alarms.do?selectedTab=Alarms";
%>
<% if ("VIEW".equals(operation) && model != null) { %>
<table class="tableData" border="1" cellspacing="0" cellpadding="3" id="profileDetails">
  <tr><th>Profile</th><td><%= h(v.get("alarmProfileName")) %></td></tr>
  <tr><th>Based on</th><td><%= h(v.get("profileBasedOnStr")) %></td></tr>
  <% if (v.get("duration") != null) { %>
  <tr><th>Duration</th><td><%= h(v.get("duration")) %>&#32;<%= h(v.get("durationUnitStr")) %></td></tr>
  <% } %>
  <% if (v.get("filterType") != null) { %>
  <tr><th>Checked</th><td><%= h(v.get("filterType")) %>, <%= h(v.get("stH")) %>:<%= h(v.get("stM")) %> to <%= h(v.get("edH")) %>:<%= h(v.get("edM")) %>;
      <%= h(v.get("excludeWEnds")) %> exclude week-ends</td></tr>
  <% } %>
  <% if (v.get("sipOperator") != null) { %>
  <tr><th>SIP codes</th><td><%= h(v.get("sipOperatorStr")) %>&#32;<%= h(v.get("sipCodetxt") != null ? v.get("sipCodetxt") : v.get("sipCodeCombStr")) %>&#32;<%= h(v.get("sipCodeExcludeStr")) %></td></tr>
  <% } %>
  <% if (v.get("criticalRepeatStr") != null) { %>
  <tr><th>Repeat critical alarms</th><td><%= h(v.get("criticalRepeatStr")) %></td></tr>
  <% } %>
</table>
<h3>Thresholds</h3>
<table class="tableData" border="1" cellspacing="0" cellpadding="3" id="profileRules">
  <tr><th>Severity</th><th>Condition</th><th>Message</th><th>Mail to</th><th>Trap</th></tr>
  <% for (int i = 0; i < noOfRules; i++) {
         String cond = v.get("thresOperatorOptionStr_" + i) != null ? op(v.get("thresOperatorOptionStr_" + i)) : op(v.get("thresOperatorStr_" + i));
         String second = v.get("thresConstBetRFACTORVal_" + i) != null ? v.get("thresConstBetRFACTORVal_" + i) : v.get("thresConstBetMOSVal_" + i); %>
  <tr><td><%= h(v.get("alarmSeverityStr_" + i)) %></td>
      <td><%= cond %>&#32;<%= h(v.get("thresConstVal_" + i)) %><%= second != null ? " and " + h(second) : "" %>&#32;<%= h(v.get("bwUnitsStr_" + i)) %>
          <%= v.get("thresConstTwoVal_" + i) != null ? " (count more than " + h(v.get("thresConstTwoVal_" + i)) + ")" : "" %></td>
      <td><%= h(v.get("alarmMessage_" + i)) %></td>
      <td><%= "true".equals(v.get("isNotificationEnabled_" + i)) ? h(v.get("mailTo_" + i)) : "-" %></td>
      <td><%= h(v.get("trapEnabled_" + i)) %></td></tr>
  <% } %>
</table>
<p><% if (request.isUserInRole("Administrator")) { %><a href="<%= ctxPath %>/AlarmProfile.do?selectedTab=Alarms&amp;OPERATION=UPDATE&amp;PROFILE_NAME=<%= URLEncoder.encode(v.get("alarmProfileName"), "UTF-8") %>">Edit</a> | <% } %><a href="<%= back %>">Back to the alarms</a></p>
<% } else if ("POST".equals(request.getMethod()) && Boolean.TRUE.equals(request.getAttribute("STATUS_SUCCESS"))) { %>
<p><a href="<%= ctxPath %>/AlarmProfile.do?selectedTab=Alarms&amp;OPERATION=VIEW&amp;PROFILE_NAME=<%= URLEncoder.encode(String.valueOf(v.get("alarmProfileName")), "UTF-8") %>">View the profile</a> | <a href="<%= back %>">Back to the alarms</a></p>
<% } else if ("ADD".equals(operation) && basedOn == null) {
       String mode = VoIPCommonUtil.getServerPropsValue("OPERATIONAL_MODE");
       String[] kinds = AlarmProfileUtil.getAllProfileBasedOn(mode == null ? "SNIFFER" : mode); %>
<form class="screen" method="get" action="<%= ctxPath %>/AlarmProfile.do" id="profileKindForm">
  <input type="hidden" name="selectedTab" value="Alarms">
  <input type="hidden" name="OPERATION" value="ADD">
  <label for="profileBasedOn">Kind of profile</label>
  <select name="profileBasedOn" id="profileBasedOn">
  <% for (String k : kinds) { %>
    <option value="<%= h(k) %>"><%= h(k.trim()) %></option>
  <% } %>
  </select>
  <input type="submit" value="Next">
</form>
<% } else if ("ADD".equals(operation) || ("UPDATE".equals(operation) && model != null)) {
       boolean incomplete = "Incomplete Calls".equals(basedOn);
       boolean sip = "SIP Error Codes".equals(basedOn);
       boolean opSelect = in(basedOn, "ALOC", "Call Volume ", "Talk Time");
       boolean opOption = in(basedOn, "R Factor", "MOS", "MOS Trend");
       boolean constTwo = in(basedOn, "ALOC", "ASR", "Average Answer Delay", "Call SetUp Time", "Concurrent Calls", "MOS Trend");
       String fixedOp = incomplete ? "&gt;=" : "ASR".equals(basedOn) ? "&lt;" : "&gt;";
       String twoLabel = in(basedOn, "Concurrent Calls", "MOS Trend") ? "and it happens more than (times)" : "and the calls are more than";
       String unit = "MOS Trend".equals(basedOn) ? null : AlarmProfileUtil.getUnitsFor(basedOn);
       DataObject sevDO = AlarmProfileUtil.getSeverity();
       String filter = v.get("filterType") == null ? "wholeDay" : v.get("filterType"); %>
<form class="screen" method="post" action="<%= ctxPath %>/AlarmProfile.do" id="profileForm">
  <input type="hidden" name="eventType" value="save">
  <input type="hidden" name="selectedTab" value="Alarms">
  <input type="hidden" name="OPERATION" value="<%= h(operation) %>">
  <input type="hidden" name="profileBasedOn" value="<%= h(basedOn) %>">
  <% if ("UPDATE".equals(operation)) { %>
  <input type="hidden" name="PROFILE_NAME" value="<%= h(v.get("alarmProfileName")) %>">
  <input type="hidden" name="alarmProfileName" value="<%= h(v.get("alarmProfileName")) %>">
  <% } %>
  <table>
    <tr><td><label for="alarmProfileName">Profile name</label></td>
        <td><% if ("ADD".equals(operation)) { %><input name="alarmProfileName" id="alarmProfileName" required value="<%= h(v.get("alarmProfileName")) %>"><% } else { %><b><%= h(v.get("alarmProfileName")) %></b><% } %></td></tr>
    <tr><td>Based on</td><td><b><%= h(basedOn.trim()) %></b></td></tr>
  <% if (incomplete) { %>
    <tr><td>Checked</td><td>on every run of consecutive unanswered calls (busy or multiple choices)
        <input type="hidden" name="filterType" value="wholeDay">
        <input type="hidden" name="startTimeHr" value="0"><input type="hidden" name="startTimeMin" value="0">
        <input type="hidden" name="endTimeHr" value="23"><input type="hidden" name="endTimeMin" value="59"></td></tr>
    <tr><td><label for="criticalRepeat">Repeat the critical alarm at every multiple of its threshold</label></td>
        <td><input type="checkbox" name="criticalRepeat" id="criticalRepeat"<%= chk("Yes".equals(v.get("criticalRepeat")) || "on".equals(v.get("criticalRepeat"))) %>></td></tr>
  <% } else { %>
    <tr><td><label for="durationSubmit">Measure the last</label></td>
        <td><input type="hidden" name="duration" value="true">
            <input type="number" min="1" name="durationSubmit" id="durationSubmit" required value="<%= h(v.get("durationSubmit") == null ? v.get("duration") == null ? "15" : v.get("duration") : v.get("durationSubmit")) %>">
            <select name="durationUnit" aria-label="unit of the duration">
              <option value="minute"<%= sel("minute".equals(v.get("durationUnit"))) %>>minutes</option>
              <option value="hour"<%= sel("hour".equals(v.get("durationUnit"))) %>>hours</option>
              <option value="day"<%= sel("day".equals(v.get("durationUnit"))) %>>days</option>
            </select> (checked every half of it)</td></tr>
    <tr><td><label for="filterType">Check during</label></td>
        <td><select name="filterType" id="filterType">
              <option value="wholeDay"<%= sel("wholeDay".equals(filter)) %>>the whole day</option>
              <option value="workHr"<%= sel("workHr".equals(filter)) %>>working hours</option>
              <option value="nonworkHour"<%= sel("nonworkHour".equals(filter)) %>>non-working hours</option>
              <option value="custom"<%= sel("custom".equals(filter)) %>>these hours:</option>
            </select>
            <input type="number" min="0" max="23" name="startTimeHr" value="<%= h(v.get("startTimeHr") == null ? "0" : v.get("startTimeHr")) %>" aria-label="start hour"> :
            <input type="number" min="0" max="59" name="startTimeMin" value="<%= h(v.get("startTimeMin") == null ? "0" : v.get("startTimeMin")) %>" aria-label="start minute"> to
            <input type="number" min="0" max="23" name="endTimeHr" value="<%= h(v.get("endTimeHr") == null ? "23" : v.get("endTimeHr")) %>" aria-label="end hour"> :
            <input type="number" min="0" max="59" name="endTimeMin" value="<%= h(v.get("endTimeMin") == null ? "59" : v.get("endTimeMin")) %>" aria-label="end minute"></td></tr>
    <tr><td><label for="excludeWeekEnds">Not on week-ends</label></td>
        <td><input type="checkbox" name="excludeWeekEnds" id="excludeWeekEnds"<%= chk("true".equals(v.get("excludeWeekEnds")) || "on".equals(v.get("excludeWeekEnds"))) %>></td></tr>
  <% } %>
  <% if (sip) { %>
    <tr><td>SIP codes</td>
        <td><label><input type="radio" name="sipOperator" value="equals"<%= chk(!"like".equals(v.get("sipOperator"))) %>> the codes</label>
            <input name="sipCodetxt" value="<%= h(v.get("sipCodetxt")) %>" aria-label="SIP codes, comma separated"><br>
            <label><input type="radio" name="sipOperator" value="like"<%= chk("like".equals(v.get("sipOperator"))) %>> the class</label>
            <select name="sipCodeComb" aria-label="SIP code class">
            <% for (String c : new String[] {"4", "5", "6"}) { %><option value="<%= c %>"<%= sel(c.equals(v.get("sipCodeComb"))) %>><%= c %>xx</option><% } %>
            </select>
            except <input name="sipCodeExclude" value="<%= h("-1".equals(v.get("sipCodeExclude")) ? "" : v.get("sipCodeExclude")) %>" aria-label="SIP codes to leave out"></td></tr>
  <% } %>
    <tr><td><label for="thresIDsUsed">Thresholds</label></td>
        <td><select name="thresIDsUsed" id="thresIDsUsed">
            <% String ids = "";
               for (int n = 0; n < MAX_RULES; n++) { ids = n == 0 ? "0" : ids + "," + n; %>
              <option value="<%= ids %>"<%= sel(n + 1 == noOfRules) %>>the first <%= n + 1 %></option>
            <% } %>
            </select> of the rules below</td></tr>
  </table>
  <% for (int i = 0; i < MAX_RULES; i++) {
         String sev = v.get("alarmSeverity_" + i);
         String optVal = v.get("thresOperatorOption_" + i);
         String second = v.get("thresConstBetRFACTORVal_" + i) != null ? v.get("thresConstBetRFACTORVal_" + i) : v.get("thresConstBetMOSVal_" + i); %>
  <fieldset id="rule_<%= i %>"><legend>Rule <%= i + 1 %></legend>
    <label>Severity <select name="alarmSeverity_<%= i %>">
      <% for (Iterator it = sevDO.getRows("SeverityInfo"); it.hasNext();) { Row r = (Row) it.next(); String sv = String.valueOf(r.get("SEVERITYVALUE")); %>
        <option value="<%= h(sv) %>"<%= sel(sv.equals(sev)) %>><%= h(r.get("MESSAGE")) %></option>
      <% } %>
    </select></label>
    when the <%= h(basedOn.trim()) %> is
    <% if (opSelect) { %>
      <select name="thresOperator_<%= i %>" aria-label="operator of rule <%= i + 1 %>">
        <option value="12"<%= sel(!"11".equals(v.get("thresOperator_" + i))) %>>&gt;</option>
        <option value="11"<%= sel("11".equals(v.get("thresOperator_" + i))) %>>&lt;</option>
      </select>
    <% } else if (opOption) { %>
      <select name="thresOperatorOption_<%= i %>" aria-label="operator of rule <%= i + 1 %>">
        <option value="11"<%= sel("11".equals(optVal)) %>>&lt;</option>
        <option value="12"<%= sel("12".equals(optVal)) %>>&gt;</option>
        <option value="between"<%= sel("between".equals(optVal)) %>>between</option>
      </select>
    <% } else { %><%= fixedOp %><% } %>
    <input name="thresConstVal_<%= i %>" size="8" value="<%= h(v.get("thresConstVal_" + i)) %>" aria-label="threshold of rule <%= i + 1 %>">
    <% if (opOption) { %>
      and (between only) <input name="<%= "R Factor".equals(basedOn) ? "thresConstBetRFACTORVal_" : "thresConstBetMOSVal_" %><%= i %>" size="6" value="<%= h(second) %>" aria-label="upper bound of rule <%= i + 1 %>">
    <% } %>
    <% if ("Voice Bandwidth Utilization".equals(basedOn)) { %>
      <select name="bwUnits_<%= i %>" aria-label="unit of rule <%= i + 1 %>">
      <% for (String u : new String[] {"Kbps", "Mbps", "Gbps"}) { %><option value="<%= u %>"<%= sel(u.equals(v.get("bwUnits_" + i))) %>><%= u %></option><% } %>
      </select>
    <% } else if (unit != null) { %><%= " " + h(unit) %><% } %>
    <% if (constTwo) { %>
      <%= " " + twoLabel + " " %><input name="thresConstTwoVal_<%= i %>" size="6" value="<%= h(v.get("thresConstTwoVal_" + i) == null ? "0" : v.get("thresConstTwoVal_" + i)) %>" aria-label="count of rule <%= i + 1 %>">
    <% } %>
    <br><label>Message <input name="alarmMessage_<%= i %>" size="50" value="<%= h(v.get("alarmMessage_" + i)) %>"></label>
    <br><label><input type="checkbox" name="isNotificationEnabled_<%= i %>"<%= chk("true".equals(v.get("isNotificationEnabled_" + i)) || "on".equals(v.get("isNotificationEnabled_" + i))) %>> mail to</label>
    <input name="mailTo_<%= i %>" size="50" value="<%= h(v.get("mailTo_" + i)) %>" aria-label="mail addresses of rule <%= i + 1 %>, comma separated">
    <br><label><input type="checkbox" name="isTrapNotificationEnabled_<%= i %>"<%= chk("true".equals(v.get("isTrapNotificationEnabled_" + i)) || "on".equals(v.get("isTrapNotificationEnabled_" + i))) %>> send an SNMP trap</label>
  </fieldset>
  <% } %>
  <input type="submit" value="Save"> <a href="<%= back %>">Back to the alarms</a>
</form>
<% } else { %>
<p>No such alarm profile. <a href="<%= back %>">Back to the alarms</a></p>
<% } %>
