<%--
  The page of a table view: title, search form, headers (sort links), rows rendered through the
  column transformers, paging links and the CSV export link. The view's controller has set a
  TableViewModel on the view context (request attribute "viewContext"). Asked with expType=csv
  (the export link, which also passes layout=false) the page answers with the rows as a CSV file.
  Links go back to the view through the view dispatcher: _SB/_SO sort, _FI/_PL page,
  SEARCH_COLUMN/SEARCH_VALUE search; each carries the view's request parameters (state _D_RP).
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.*,com.adventnet.client.view.web.*,java.net.URLEncoder,java.util.*"
%><%!
    private static String enc(String s) throws java.io.UnsupportedEncodingException
    {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static String h(Object s)
    {
        return DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }
%><%
    ViewContext ctx = (ViewContext) request.getAttribute("viewContext");
    Object vm = ctx == null ? null : ctx.getViewModel();
    if (!(vm instanceof TableViewModel)) {
        out.println("<p class=\"tableEmpty\">No table to show.</p>");
        return;
    }
    TableViewModel model = (TableViewModel) vm;
    if (TableExportUtil.isExport(request, "csv")) {
        TableExportUtil.sendCSV(model, request, response);
        return;
    }
    TableDatasetModel tdm = model.getDatasetModel();
    List<TableViewConfig.ColumnConfig> cols = model.getColumns();
    String viewName = ctx.getViewName();
    Object reqParams = ctx.getStateParameter(ViewDispatcherAction.REQUEST_PARAMS);
    String base = request.getContextPath() + ViewDispatcherAction.viewURL(viewName)
            + (ctx.getUniqueId().equals(viewName) ? "" : "&uniqueId=" + enc(ctx.getUniqueId()))
            + (reqParams == null ? "" : h(reqParams));
    String title = (String) request.getAttribute("viewTitle");
    String sortCol = tdm == null ? null : tdm.getSortColumn();
    String sortOrder = tdm == null ? null : tdm.getSortOrder();
    long start = tdm == null ? 1 : tdm.getStartIndex();
    long end = tdm == null ? model.getRowCount() : tdm.getEndIndex();
    long total = tdm == null ? model.getRowCount() : tdm.getTotalRecordsCount();
    long pageLength = tdm == null ? model.getRowCount() : Math.max(tdm.getPageLength(), 1);
    // The unmonitored calls of the call list can be deleted (Administrator): a check box per call
    // posts CALLID to /DeleteUnmonitoredCall.do.
    int callIdCol = tdm == null ? -1 : tdm.getColumnIndex("callid");
    boolean deletable = callIdCol >= 0 && request.isUserInRole("Administrator")
            && String.valueOf(reqParams).contains("callstatus=Unmonitored");
    Object searchCol = ctx.getStateParameter("SEARCH_COLUMN");
    Object searchVal = ctx.getStateParameter("SEARCH_VALUE");
%>
<div class="tableView" id="<%= h(ctx.getUniqueId()) %>">
<% if (title != null) { %><h2 class="tableTitle"><%= h(title) %></h2><% } %>

<form class="tableSearch" method="get" action="<%= request.getContextPath() %>/view.do">
  <input type="hidden" name="viewName" value="<%= h(viewName) %>"/>
  <% if (!ctx.getUniqueId().equals(viewName)) { %><input type="hidden" name="uniqueId" value="<%= h(ctx.getUniqueId()) %>"/><% } %>
  <% for (String pair : reqParams == null ? new String[0] : String.valueOf(reqParams).split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) { %><input type="hidden" name="<%= h(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8")) %>" value="<%= h(java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8")) %>"/><% }
     } %>
  <select name="SEARCH_COLUMN">
  <% for (TableViewConfig.ColumnConfig c : cols) { if (!c.searchable) { continue; } %>
    <option value="<%= h(c.searchExpression) %>"<%= c.searchExpression.equals(searchCol) ? " selected" : "" %>><%= h(c.displayName) %></option>
  <% } %>
  </select>
  <input type="text" name="SEARCH_VALUE" value="<%= h(searchVal) %>"/>
  <input type="submit" value="Search"/>
  <% if (searchCol != null) { %><a href="<%= base %>&amp;SEARCH_COLUMN=">Clear search</a><% } %>
  <a class="tableExport" href="<%= base %>&amp;expType=csv&amp;fileName=<%= enc(viewName) %>&amp;layout=false">Export as CSV</a>
</form>

<% if (deletable) { %><form method="post" action="<%= request.getContextPath() %>/DeleteUnmonitoredCall.do"><% } %>
<table class="tableData" border="1" cellspacing="0" cellpadding="3">
  <thead><tr>
  <% if (deletable) { %><th></th><% } %>
  <% for (int c = 0; c < cols.size(); c++) {
         TableViewConfig.ColumnConfig cc = cols.get(c);
         String header = model.getHeaderHtml(c);
         if (!cc.sortable) { %>
    <th><%= header %></th>
  <%     } else {
             boolean sorted = cc.name.equalsIgnoreCase(sortCol);
             String next = sorted && "ASC".equals(sortOrder) ? "D" : "A"; %>
    <th><a href="<%= base %>&amp;_SB=<%= enc(cc.name) %>&amp;_SO=<%= next %>&amp;_FI=1"><%= header %></a><%= sorted ? ("ASC".equals(sortOrder) ? " &#9650;" : " &#9660;") : "" %></th>
  <%     }
     } %>
  </tr></thead>
  <tbody>
  <% if (model.getRowCount() == 0) { %>
    <tr><td colspan="<%= Math.max(cols.size() + (deletable ? 1 : 0), 1) %>">No data available</td></tr>
  <% }
     for (int r = 0; r < model.getRowCount(); r++) { %>
    <tr class="<%= r % 2 == 0 ? "even" : "odd" %>">
    <% if (deletable) { %><td><input type="checkbox" name="CALLID" value="<%= h(tdm.getValueAt(r, callIdCol)) %>"/></td><% } %>
    <% for (int c = 0; c < cols.size(); c++) { %><td><%= model.getCellHtml(r, c, pageContext) %></td><% } %>
    </tr>
  <% } %>
  </tbody>
</table>
<% if (deletable) { %><input type="submit" value="Delete the selected calls"/></form><% } %>

<div class="tableNav">
  <%= start %> - <%= end %> of <%= total %>
  <% if (start > 1) {
         long prev = Math.max(start - pageLength, 1); %>
    <a href="<%= base %>&amp;_FI=1">First</a>
    <a href="<%= base %>&amp;_FI=<%= prev %>">Previous</a>
  <% }
     if (end < total) {
         long last = ((total - 1) / pageLength) * pageLength + 1; %>
    <a href="<%= base %>&amp;_FI=<%= end + 1 %>">Next</a>
    <a href="<%= base %>&amp;_FI=<%= last %>">Last</a>
  <% } %>
  Rows per page:
  <% for (int pl : new int[] {10, 25, 50, 100}) { %>
    <% if (pl == pageLength) { %><b><%= pl %></b><% } else { %><a href="<%= base %>&amp;_PL=<%= pl %>&amp;_FI=1"><%= pl %></a><% } %>
  <% } %>
</div>
</div>
