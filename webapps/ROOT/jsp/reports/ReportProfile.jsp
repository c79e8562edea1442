<%--
  ReportProfileAction: the custom report profiles. OPERATION=VIEW or UPDATE with reportProfileName
  shows the stored profile (the controller's model: its criteria rows and schedule); OPERATION=ADD
  (the controller loads a stored profile for any other operation) the list of profiles (links to the profile, its call list "<name>_CustomReports", delete through
  /DeleteReportProfile.do) and the form that posts OPERATION=ADD: reportProfileName, profileBasedOn,
  durationValue, matchType, the criteria rows (thresIDsUsed lists the ids i of the filled rows;
  per row columnName_i, columnName1_i, the operator under the name its column reads, thereshValue_i,
  thereshValue1_i, statusCodeCombo_i) and, with schedulerChkBox, the schedule (schType and its
  time fields, exportType, mailTo).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.DefaultTransformer,com.adventnet.client.view.web.*,com.adventnet.voip.server.util.ReportsUtil,java.net.URLEncoder,java.util.*"
%><%!
    private static String h(Object s)
    {
        return DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }
%><%
    ViewContext vc = (ViewContext) request.getAttribute("viewContext");
    Object model = vc.getViewModel();
    String cp = request.getContextPath();
    if (model instanceof Map) {
        Map m = new TreeMap((Map) model);
        String name = String.valueOf(m.get("reportProfileName"));
%>
<p><a href="<%= cp %>/view.do?viewName=<%= URLEncoder.encode(name + "_CustomReports", "UTF-8") %>">Show the calls of <%= h(name) %></a>
 | <a href="<%= cp %>/ReportProfile.do?OPERATION=ADD">All profiles</a></p>
<table class="screen" border="1" cellspacing="0" cellpadding="3">
<% for (Object o : m.entrySet()) { Map.Entry e = (Map.Entry) o; %>
  <tr><td><%= h(e.getKey()) %></td><td><%= h(e.getValue()) %></td></tr>
<% } %>
</table>
<%
        return;
    }
    List profiles = ReportsUtil.getAllReports();
%>
<h3>Custom report profiles</h3>
<table class="screen" border="1" cellspacing="0" cellpadding="3">
<% if (profiles.isEmpty()) { %><tr><td>No profile yet.</td></tr><% } %>
<% for (Object p : profiles) { String n = URLEncoder.encode(String.valueOf(p), "UTF-8"); %>
  <tr><td><%= h(p) %></td>
    <td><a href="<%= cp %>/view.do?viewName=<%= URLEncoder.encode(p + "_CustomReports", "UTF-8") %>">Calls</a></td>
    <td><a href="<%= cp %>/ReportProfile.do?OPERATION=VIEW&amp;reportProfileName=<%= n %>">Details</a></td>
    <td><form method="post" action="<%= cp %>/DeleteReportProfile.do"><input type="hidden" name="reportProfileName" value="<%= h(p) %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>

<h3>New profile</h3>
<form class="screen" method="post" action="<%= cp %>/ReportProfile.do" onsubmit="return prepareProfile(this)">
  <input type="hidden" name="eventType" value="save">
  <input type="hidden" name="OPERATION" value="ADD">
  <input type="hidden" name="thresIDsUsed" value="">
  <table>
    <tr><td>Name</td><td><input name="reportProfileName" required pattern="[A-Za-z0-9_]+"></td></tr>
    <tr><td>Based on</td><td><select name="profileBasedOn"><option>Call List</option><option>Summary Report</option></select></td></tr>
    <tr><td>Period</td><td><select name="durationValue"><option>Today</option><option>Yesterday</option><option>Last 7 days</option><option>Last 30 days</option></select></td></tr>
    <tr><td>Match</td><td><select name="matchType"><option value="all">all conditions</option><option value="any">any condition</option></select></td></tr>
  </table>
  <table>
    <tr><th>Column</th><th>Of</th><th>Operator</th><th>Value</th><th>Second value (between)</th><th>Status (like)</th></tr>
<% for (int i = 1; i <= 3; i++) { %>
    <tr class="criteria" data-id="<%= i %>">
      <td><select name="columnName_<%= i %>"><option value="URL">URL</option><option value="Name">Name</option><option value="IPAddress">IP address</option><option value="MOS">MOS</option><option value="Call Status">Call status</option></select></td>
      <td><select name="columnName1_<%= i %>"><option value="initiator">caller</option><option value="participant">callee</option><option value="both">both</option><option value="any">either</option></select></td>
      <td><select class="op"><option value="equals">equals</option><option value="contains">contains</option><option value="starts with">starts with</option><option value="ends with">ends with</option><option value="doesnot contain">does not contain</option><option value="&lt;=">&lt;=</option><option value="&gt;=">&gt;=</option><option value="between">between</option><option value="in">in</option><option value="like">like</option></select>
        <input type="hidden" name="relationOper_<%= i %>"><input type="hidden" name="iprelationOper_<%= i %>"><input type="hidden" name="mosrelationOper_<%= i %>"><input type="hidden" name="statusrelationOper_<%= i %>"></td>
      <td><input name="thereshValue_<%= i %>"></td>
      <td><input name="thereshValue1_<%= i %>"></td>
      <td><select name="statusCodeCombo_<%= i %>"><option>Successful</option><option>Unsuccessful</option><option>Completed</option><option>Active</option><option>Unanswered</option><option>Error</option><option>Waiting</option><option>Unmonitored</option><option value="4">4xx</option><option value="5">5xx</option><option value="6">6xx</option></select></td>
    </tr>
<% } %>
  </table>
  <p><label><input type="checkbox" name="schedulerChkBox"> Mail this report on a schedule</label></p>
  <%@ include file="/jsp/reports/scheduleFields.jspf" %>
  <input type="submit" value="Add">
</form>
<script>
function prepareProfile(f) {
  var ids = [];
  var rows = f.querySelectorAll("tr.criteria");
  for (var r = 0; r < rows.length; r++) {
    var id = rows[r].getAttribute("data-id");
    var op = rows[r].querySelector("select.op").value;
    ["relationOper_", "iprelationOper_", "mosrelationOper_", "statusrelationOper_"].forEach(function (n) { f[n + id].value = op; });
    if (f["thereshValue_" + id].value !== "" || op === "like") { ids.push(id); }
  }
  f.thresIDsUsed.value = ids.join(",");
  return true;
}
</script>
