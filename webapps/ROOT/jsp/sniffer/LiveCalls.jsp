<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.client.components.table.web.*,com.adventnet.client.view.web.ViewContext" %><%--
  Live calls (VoIPCacheQueryController over the call cache): active or waiting calls, the search
  box, and the chosen calls marked unmonitored (MarkAsUnmonitor.do) or deleted
  (DeleteActiveCalls.do), both posting CALLID values.
--%><%
    ViewContext ctx = (ViewContext) request.getAttribute("viewContext");
    if (TableExportUtil.isExport(request, "csv") && ctx.getViewModel() instanceof TableViewModel) {
        // the export link: the live calls alone, as a CSV attachment (an included page cannot set its type)
        TableExportUtil.sendCSV((TableViewModel) ctx.getViewModel(), request, response);
        return;
    }
    TableDatasetModel tdm = ctx.getViewModel() instanceof TableViewModel
            ? ((TableViewModel) ctx.getViewModel()).getDatasetModel() : null;
    String base = request.getContextPath() + com.adventnet.client.view.web.ViewDispatcherAction.viewURL(ctx.getViewName());
%><%@ include file="searchBox.jspf" %>
<p><a href="<%= base %>&amp;callstatus=Active">Active calls</a> | <a href="<%= base %>&amp;callstatus=Waiting">Waiting calls</a></p>
<jsp:include page="/jsp/table/Table.jsp"/>
<% if (tdm != null && tdm.getRowCount() > 0) { %>
<form class="screen" method="post" action="<%= request.getContextPath() %>/MarkAsUnmonitor.do">
  <p>Calls:
  <% for (int r = 0; r < tdm.getRowCount(); r++) { Object id = tdm.getValueAt(r, tdm.getColumnIndex("callid")); %>
    <label><input type="checkbox" name="CALLID" value="<%= id %>"> <%= id %></label>
  <% } %></p>
  <input type="submit" value="Mark as unmonitored">
  <input type="submit" value="Delete" formaction="<%= request.getContextPath() %>/DeleteActiveCalls.do">
</form>
<% } %>
