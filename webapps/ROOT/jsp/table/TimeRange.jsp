<%--
  The page of the time-range views (VoIPMain for calls, registrations and endpoints; Reports for the
  predefined reports; ConcurrentReportView): a form that keeps the period as the view's state
  (starttime, endtime in epoch milliseconds, timeZoneUsed SERVER_ZONE), which the table views read,
  and links to the views of the period, with their filters (status, quality, phone URL, resource
  group); a link opens its list afresh (_RS=true), dropping the filters, sort and page it kept.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.DefaultTransformer,com.adventnet.client.view.web.*,com.adventnet.voip.server.util.VoIPCommonQueryUtil,com.adventnet.voip.webclient.util.VoIPUtil,java.text.SimpleDateFormat,java.util.*"
%><%!
    private static String h(Object s)
    {
        return DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }

    /** The lists of the calendar: label, then the view and its filter (each link opens the list afresh). */
    private static final String[] MAIN_VIEWS = {
            "Calls", "CallList&callstatus=ALL",
            "Completed calls", "CallList&callstatus=Completed",
            "Active calls", "CallList&callstatus=Active",
            "Unanswered calls", "CallList&callstatus=Unanswered",
            "Error calls", "CallList&callstatus=Error",
            "Unmonitored calls", "CallList&callstatus=Unmonitored",
            "Good quality calls", "CallList&callquality=Good+Quality",
            "Tolerable quality calls", "CallList&callquality=Tolerable+Quality",
            "Poor quality calls", "CallList&callquality=Poor+Quality",
            "Live calls", "LiveCallList",
            "Registrations", "RegistrationList&regstatus=all",
            "Successful registrations", "RegistrationList&regstatus=success",
            "Failed registrations", "RegistrationList&regstatus=failed",
            "Unregistrations", "RegistrationList&regstatus=unregistered",
            "Endpoints", "EndpointsList",
            "Endpoint statistics", "SQLEndpointOneDayStat_PHONEID",
            "Host statistics", "SQLEndpointOneDayStat_IPADDRESS",
            "Alarms", "AlarmList"};
    private static final String[] REPORT_VIEWS = {"Top_User_OutCalls_Report", "Top_User_InCalls_Report",
            "Top_User_TotalCalls_Report", "Top_User_Out_Duration_Report", "Top_User_In_Duration_Report",
            "Top_User_Total_Duration_Report", "Users_Octets_Outgoing_Reports", "Users_Octets_Incoming_Reports",
            "Users_Octets_Total_Reports", "Poor_Quality_Users", "Good_Quality_Users", "Top_Host_OutCalls_Report",
            "Top_Host_InCalls_Report", "Top_Host_TotalCalls_Report", "Top_Host_Out_Duration_Report",
            "Top_Host_In_Duration_Report", "Top_Host_Total_Duration_Report", "Hosts_Octets_Outgoing_Reports",
            "Hosts_Octets_Incoming_Reports", "Hosts_Octets_Total_Reports", "Poor_Quality_Hosts", "Good_Quality_Hosts",
            "ConcurrentcallLayoutView"};
%><%
    ViewContext ctx = (ViewContext) request.getAttribute("viewContext");
    SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
    fmt.setLenient(false);
    String error = null;
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    long today = cal.getTimeInMillis();
    String period = request.getParameter("period");
    String from = request.getParameter("from");
    String to = request.getParameter("to");
    long s = -1, e = -1;
    if ("today".equals(period)) {
        s = today;
        e = today + 86400000L - 1;
    } else if ("yesterday".equals(period)) {
        s = today - 86400000L;
        e = today - 1;
    } else if ("last7".equals(period)) {
        s = today - 6 * 86400000L;
        e = today + 86400000L - 1;
    } else if (from != null && to != null) {
        try {
            s = fmt.parse(from).getTime();
            e = fmt.parse(to).getTime() + 59999;
            if (e < s) {
                error = "The end of the period is before its start.";
            }
        } catch (java.text.ParseException pe) {
            error = "Give the times as yyyy-MM-ddTHH:mm.";
        }
    }
    if (ctx != null && error == null && s != -1) {
        ctx.setStateParameter("starttime", String.valueOf(s));
        ctx.setStateParameter("endtime", String.valueOf(e));
        ctx.setStateParameter("timeZoneUsed", "SERVER_ZONE");
        if (request.getParameter("limit") != null && request.getParameter("limit").matches("\\d{1,4}")) {
            ctx.setStateParameter("limit", request.getParameter("limit"));
            // the Top N of the report tables, which read it from their own state
            for (String r : REPORT_VIEWS) {
                ViewContext.getViewContext("SQL_" + r, request).setStateParameter("limit", request.getParameter("limit"));
            }
        }
    }
    // the period the views read: the page's own, else the Calls tab's (VoIPUtil.getParameter)
    long cs = ctx == null ? -1 : parse(VoIPUtil.getParameter(ctx, request, "starttime"));
    long ce = ctx == null ? -1 : parse(VoIPUtil.getParameter(ctx, request, "endtime"));
    // endpoint statistics over several day tables (VoIPUtil.getEndPointStatQuery unites them): the view that sums them;
    // over a period not on whole days: the view of its pieces (VoIPUtil.getCustomTimes), given as its parameters
    String epTables = cs == -1 ? "" : VoIPUtil.getEndPointsTable(cs, ce, "PHONEID");
    String statView = epTables.indexOf(',') != -1 ? "MultiDay" : cs == -1 || epTables.startsWith("TZS_") ? "OneDay" : "Custom";
    String pieces = "";
    if ("Custom".equals(statView)) {
        // within one day the period is its only piece
        pieces = VoIPCommonQueryUtil.isSingleDayDuration(cs, ce)
                ? "&starttimeFirst=" + cs + "&endtimeFirst=" + ce + "&starttimeunion=-1&endtimeunion=0"
                : VoIPUtil.getCustomTimes(cs, ce, "");
        if (pieces.indexOf("starttimeSecond") == -1) {
            pieces += "&starttimeSecond=-1&endtimeSecond=0";
        }
    }
    String viewName = ctx == null ? "VoIPMain" : ctx.getViewName();
    String[] views = "VoIPMain".equals(viewName) ? MAIN_VIEWS : REPORT_VIEWS;
%><%!
    private static long parse(Object v)
    {
        try {
            return v == null ? -1 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
%>
<div class="timeRange">
  <form method="get" action="<%= request.getContextPath() %>/view.do">
    <input type="hidden" name="viewName" value="<%= h(viewName) %>"/>
    From <input type="datetime-local" name="from" value="<%= fmt.format(new Date(cs == -1 ? today : cs)) %>"/>
    to <input type="datetime-local" name="to" value="<%= fmt.format(new Date(ce == -1 ? today + 86400000L - 1 : ce)) %>"/>
    <% if (!"VoIPMain".equals(viewName)) { %>
    Top <input type="text" name="limit" size="3" value="<%= h(ctx == null || ctx.getStateParameter("limit") == null ? "10" : ctx.getStateParameter("limit")) %>"/>
    <% } %>
    <input type="submit" value="Show"/>
    <a href="<%= request.getContextPath() %>/view.do?viewName=<%= h(viewName) %>&amp;period=today">Today</a>
    <a href="<%= request.getContextPath() %>/view.do?viewName=<%= h(viewName) %>&amp;period=yesterday">Yesterday</a>
    <a href="<%= request.getContextPath() %>/view.do?viewName=<%= h(viewName) %>&amp;period=last7">Last 7 days</a>
  </form>
  <% if (error != null) { %><p class="error"><%= h(error) %></p><% } %>
  <p>Period: <%= cs == -1 ? "today" : h(new Date(cs)) + " - " + h(new Date(ce)) %></p>
  <ul>
  <% for (int i = 0; i < views.length; i += ("VoIPMain".equals(viewName) ? 2 : 1)) {
         String v = "VoIPMain".equals(viewName) ? views[i + 1].replace("OneDay", statView) : views[i];
         String label = "VoIPMain".equals(viewName) ? views[i] : v.replace('_', ' '); %>
    <li><a href="<%= request.getContextPath() %>/view.do?_RS=true&amp;viewName=<%= h(v + (v.indexOf("Custom") != -1 ? pieces : "")) %>"><%= h(label) %></a></li>
  <% } %>
  </ul>
  <% if ("VoIPMain".equals(viewName)) { %>
  <form method="get" action="<%= request.getContextPath() %>/view.do">
    <input type="hidden" name="_RS" value="true"/>
    <input type="hidden" name="viewName" value="RegistrationList"/>
    <input type="hidden" name="regstatus" value="all"/>
    Registrations of the phone URL <input type="text" name="phoneurl" size="30"/>
    <input type="submit" value="Show"/>
  </form>
  <form method="get" action="<%= request.getContextPath() %>/view.do">
    <input type="hidden" name="_RS" value="true"/>
    <input type="hidden" name="viewName" value="EndpointCallList"/>
    <input type="hidden" name="COLUMNTOUSE" value="URL"/>
    Calls of the phone URL <input type="text" name="PARTICIPANT" size="30"/>
    <input type="submit" value="Show"/>
  </form>
  <% List groups = java.util.Collections.emptyList();
     try {
         groups = com.adventnet.voip.server.util.ResourceGroupUtil.getAllResourceGroups();
     } catch (Exception ex) {
         // no resource groups to offer
     }
     if (!groups.isEmpty()) { %>
  <form method="get" action="<%= request.getContextPath() %>/view.do">
    <input type="hidden" name="_RS" value="true"/>
    <select name="viewName">
      <option value="EndpointsList">Endpoints</option>
      <option value="SQLEndpoint<%= statView %>Stat_PHONEID">Endpoint statistics</option>
      <option value="SQLEndpoint<%= statView %>Stat_IPADDRESS">Host statistics</option>
    </select>
    <% for (String piece : pieces.substring(Math.min(1, pieces.length())).split("&")) { if (piece.indexOf('=') != -1) { %>
    <input type="hidden" name="<%= h(piece.substring(0, piece.indexOf('='))) %>" value="<%= h(piece.substring(piece.indexOf('=') + 1)) %>"/>
    <% } } %>
    of the resource group
    <select name="groupName">
    <% for (Object g : groups) { %><option value="<%= h(g) %>"><%= h(g) %></option><% } %>
    </select>
    <input type="submit" value="Show"/>
  </form>
  <% } } %>
</div>
