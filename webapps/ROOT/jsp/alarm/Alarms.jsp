<%--
  The Alarms tab (view Alarms, MyTableRetrieverAction over the select query AlarmList): links that
  filter the alarms by severity and by profile (request parameters severity = SeverityInfo value,
  profile = AlarmProfile.ALARMPROFILEID; a changed filter shows its first page, _FI=1), the period
  of the alarms, the alarm table (jsp/table/Table.jsp; asked with expType=csv, the page is that
  table as a CSV file), and the alarm profiles (AlarmProfileUtil.getAlarmProfileList) with links to
  view, edit and add them (view AlarmProfile, OPERATION VIEW|UPDATE|ADD, PROFILE_NAME) and a form
  that deletes the ticked ones (/DeleteAlarmProfile.do, alarmProfileName[]).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.*,com.adventnet.client.view.web.ViewContext,com.adventnet.persistence.*,com.adventnet.voip.server.util.*,com.adventnet.voip.webclient.util.VoIPUtil,java.net.URLEncoder,java.util.*"
%><%!
    private static String h(Object s)
    {
        return DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }

    private static String enc(Object s) throws java.io.UnsupportedEncodingException
    {
        return URLEncoder.encode(s == null ? "" : String.valueOf(s), "UTF-8");
    }
%><%
    ViewContext vc = (ViewContext) request.getAttribute("viewContext");
    if (TableExportUtil.isExport(request, "csv") && vc.getViewModel() instanceof TableViewModel) {
        // the export link: the alarms alone, as a CSV attachment (an included page cannot set its type)
        TableExportUtil.sendCSV((TableViewModel) vc.getViewModel(), request, response);
        return;
    }
    String ctxPath = request.getContextPath();
    String severity = request.getParameter("severity");
    String profile = request.getParameter("profile");
    boolean admin = request.isUserInRole("Administrator");
    List profiles = AlarmProfileUtil.getAlarmProfileList();
    Map<String, Object> profileIDs = new LinkedHashMap<String, Object>();
    for (Object name : profiles) {
        profileIDs.put((String) name, AlarmProfileUtil.getProfileID((String) name));
    }
    String[][] severities = {{"4", "Critical"}, {"3", "Major"}, {"2", "Warning"}, {"1", "Clear"}};
    String profPart = profile == null ? "" : "&amp;profile=" + enc(profile);
    String sevPart = severity == null ? "" : "&amp;severity=" + enc(severity);
%>
<p class="alarmFilter">Severity:
  <a href="<%= ctxPath %>/Alarms.do?selectedTab=Alarms&amp;_FI=1<%= profPart %>"<%= severity == null ? " class=\"selected\"" : "" %>>All</a>
<% for (String[] s : severities) { %>
  | <a href="<%= ctxPath %>/Alarms.do?selectedTab=Alarms&amp;_FI=1&amp;severity=<%= s[0] %><%= profPart %>"<%= s[0].equals(severity) ? " class=\"selected\"" : "" %>><%= s[1] %></a>
<% } %>
</p>
<p class="alarmFilter">Profile:
  <a href="<%= ctxPath %>/Alarms.do?selectedTab=Alarms&amp;_FI=1<%= sevPart %>"<%= profile == null ? " class=\"selected\"" : "" %>>All</a>
<% for (Map.Entry<String, Object> p : profileIDs.entrySet()) { %>
  | <a href="<%= ctxPath %>/Alarms.do?selectedTab=Alarms&amp;_FI=1&amp;profile=<%= enc(p.getValue()) %><%= sevPart %>"<%= String.valueOf(p.getValue()).equals(profile) ? " class=\"selected\"" : "" %>><%= h(p.getKey()) %></a>
<% } %>
</p>
<%  // the period of the alarms: as MyTableRetrieverAction reads it (else the Calls tab's)
    long ps = VoIPUtil.getparsedLong(VoIPUtil.getParameter(vc, request, "starttime"));
    long pe = VoIPUtil.getparsedLong(VoIPUtil.getParameter(vc, request, "endtime")); %>
<p class="alarmPeriod">Period: <%= ps == -1 ? "all" : h(new Date(ps)) + " - " + h(new Date(pe)) %>
  (<a href="<%= ctxPath %>/VoIPMain.do?selectedTab=Calls">change</a>)</p>
<jsp:include page="/jsp/table/Table.jsp"/>

<h3>Alarm profiles</h3>
<% if (profiles.isEmpty()) { %>
<p>No alarm profile is defined.</p>
<% } else { %>
<form class="screen" method="post" action="<%= ctxPath %>/DeleteAlarmProfile.do" id="deleteProfilesForm">
  <table class="tableData" border="1" cellspacing="0" cellpadding="3">
    <thead><tr><% if (admin) { %><th>Delete</th><% } %><th>Profile</th><th>Based on</th><th></th></tr></thead>
    <tbody>
    <% for (String name : profileIDs.keySet()) { %>
      <tr><% if (admin) { %><td><input type="checkbox" name="alarmProfileName" value="<%= h(name) %>" aria-label="delete <%= h(name) %>"></td><% } %>
          <td><%= h(name) %></td>
          <td><%= h(AlarmProfileUtil.getProfileBasedOn(name, false, true)) %></td>
          <td><a href="<%= ctxPath %>/AlarmProfile.do?selectedTab=Alarms&amp;OPERATION=VIEW&amp;PROFILE_NAME=<%= enc(name) %>">View</a>
            <% if (admin) { %> | <a href="<%= ctxPath %>/AlarmProfile.do?selectedTab=Alarms&amp;OPERATION=UPDATE&amp;PROFILE_NAME=<%= enc(name) %>">Edit</a><% } %></td></tr>
    <% } %>
    </tbody>
  </table>
  <% if (admin) { %><input type="submit" value="Delete the ticked profiles"><% } %>
</form>
<% } %>
<% if (admin) { %>
<p><a href="<%= ctxPath %>/AlarmProfile.do?selectedTab=Alarms&amp;OPERATION=ADD" id="addProfile">Add an alarm profile</a></p>
<% } %>
