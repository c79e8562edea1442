<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.persistence.*,com.adventnet.ds.query.Criteria,com.adventnet.voip.server.util.*" %><%--
  Monitored phones: the Sieve list, a phone added or renamed (MonitoredPhonesAction, OPERATION
  ADD/UPDATE with URL and OLDPHONEID; the licence caps the count) or deleted
  (DeleteMonitoredPhones.do, URL values).
--%><%!
    private static String h(Object s)
    {
        return com.adventnet.client.components.table.web.DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }
%><%
    String ctxPath = request.getContextPath();
    List<Row> phones = new ArrayList<Row>();
    for (Iterator<Row> it = VoIPCommonUtil.PERSISTENCE.get("Sieve", (Criteria) null).getRows("Sieve"); it.hasNext();) {
        phones.add(it.next());
    }
%>
<p><%= phones.size() %> of <%= CallHandler.getMAXCLIENTS() == Integer.MAX_VALUE ? "unlimited" : String.valueOf(CallHandler.getMAXCLIENTS()) %> phones monitored.
  <a href="<%= ctxPath %>/SieveConfig.do">Discovery and import</a></p>
<form class="screen" method="post" action="<%= ctxPath %>/DeleteMonitoredPhones.do">
  <table border="1" cellspacing="0" cellpadding="3">
    <tr><th></th><th>Phone</th><th>Discovered</th><th>How</th></tr>
    <% for (Row p : phones) { %>
    <tr><td><input type="checkbox" name="URL" value="<%= h(p.get("URL")) %>"></td><td><%= h(p.get("URL")) %></td>
      <td><%= new Date((Long) p.get("DISCOVERYTIME")) %></td>
      <td><%= Integer.valueOf(1).equals(p.get("DISCOVERYMODE")) ? "added" : Integer.valueOf(0).equals(p.get("DISCOVERYMODE")) ? "discovered" : "imported" %></td></tr>
    <% } %>
  </table>
  <input type="submit" value="Delete">
</form>
<form class="screen" method="post" action="<%= ctxPath %>/MonitoredPhones.do">
  <input type="hidden" name="eventType" value="add"><input type="hidden" name="OPERATION" value="ADD">
  Add phone <input type="text" name="URL" placeholder="sip:alice@127.0.0.1"> <input type="submit" value="Add">
</form>
<form class="screen" method="post" action="<%= ctxPath %>/MonitoredPhones.do">
  <input type="hidden" name="eventType" value="update"><input type="hidden" name="OPERATION" value="UPDATE">
  Rename <select name="OLDPHONEID"><% for (Row p : phones) { %><option><%= h(p.get("URL")) %></option><% } %></select>
  to <input type="text" name="URL"> <input type="submit" value="Rename">
</form>
