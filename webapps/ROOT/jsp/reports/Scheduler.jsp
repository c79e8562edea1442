<%--
  SchedulerAction: the scheduled reports. OPERATION=VIEW or UPDATE with schedulerName shows the
  stored one (the controller's model: its views, limits, description and schedule); OPERATION=ADD
  (the controller loads a stored one for any other operation) the list of the scheduled reports (VQMScheduledReports; delete through /DeleteScheduler.do) and the
  form that posts OPERATION=ADD: schedulerName, description, durationValue, limit, one field per
  chosen view (the predefined reports and "<profile>_CustomReports") and the schedule fields.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.DefaultTransformer,com.adventnet.client.view.web.*,com.adventnet.ds.query.Criteria,com.adventnet.persistence.*,com.adventnet.voip.server.util.VoIPCommonUtil,com.adventnet.voip.webclient.view.SchedulerAction,java.net.URLEncoder,java.util.*"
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
%>
<p><a href="<%= cp %>/Scheduler.do?OPERATION=ADD">All scheduled reports</a></p>
<table class="screen" border="1" cellspacing="0" cellpadding="3">
<% for (Object o : new TreeMap((Map) model).entrySet()) { Map.Entry e = (Map.Entry) o; %>
  <tr><td><%= h(e.getKey()) %></td><td><%= h(e.getValue()) %></td></tr>
<% } %>
</table>
<%
        return;
    }
    DataObject scheduled = VoIPCommonUtil.PERSISTENCE.get("VQMScheduledReports", (Criteria) null);
    ArrayList views = (ArrayList) SchedulerAction.reportList.clone();
    new SchedulerAction().allReports(views);
%>
<h3>Scheduled reports</h3>
<table class="screen" border="1" cellspacing="0" cellpadding="3">
<% boolean any = false;
   for (Iterator it = scheduled.getRows("VQMScheduledReports"); it.hasNext();) {
       Row r = (Row) it.next();
       any = true;
       String n = String.valueOf(r.get(2)); %>
  <tr><td><%= h(n) %></td><td><%= h(r.get(7)) %></td><td><%= h(r.get(6)) %></td>
    <td><a href="<%= cp %>/Scheduler.do?OPERATION=VIEW&amp;schedulerName=<%= URLEncoder.encode(n, "UTF-8") %>">Details</a></td>
    <td><form method="post" action="<%= cp %>/DeleteScheduler.do"><input type="hidden" name="schedulerName" value="<%= h(n) %>"><input type="submit" value="Delete"></form></td></tr>
<% }
   if (!any) { %><tr><td>No scheduled report yet.</td></tr><% } %>
</table>

<h3>New scheduled report</h3>
<form class="screen" method="post" action="<%= cp %>/Scheduler.do">
  <input type="hidden" name="eventType" value="save">
  <input type="hidden" name="OPERATION" value="ADD">
  <table>
    <tr><td>Name</td><td><input name="schedulerName" required></td></tr>
    <tr><td>Description</td><td><input name="description" size="50"></td></tr>
    <tr><td>Period of the data</td><td><select name="durationValue"><option>Today</option><option>Yesterday</option><option>Last 7 days</option><option>Last 30 days</option></select></td></tr>
    <tr><td>Top</td><td><input name="limit" size="3" value="10"></td></tr>
  </table>
  <p>Reports:</p>
  <ul>
<% for (Object v : views) {
       String label = (String) SchedulerAction.predefinedReports.get(v); %>
    <li><label><input type="checkbox" name="<%= h(v) %>" value="true"> <%= h(label != null ? label : v) %></label></li>
<% } %>
  </ul>
  <%@ include file="/jsp/reports/scheduleFields.jspf" %>
  <input type="submit" value="Add">
</form>
