<%--
  The page of a predefined report (view <report>, controller GraphViewController): the bar chart
  the controller built from the table view SQL_<report> (graph.jsp), the QoS line chart of the
  period for the quality reports (qosChart.jsp over the "Reports" period), and beside them that
  table, whose model GraphViewController left as request attribute SQL_<report>_TVM. Links: the
  report as PDF (/ExportView.do), the e-mail form (EmailView) with this report, the custom
  report profiles and the scheduled reports.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
%><%@ page import="com.adventnet.client.components.table.web.DefaultTransformer,com.adventnet.client.view.web.*,java.net.URLEncoder"
%><%
    ViewContext vc = (ViewContext) request.getAttribute("viewContext");
    String report = vc.getUniqueId();
    String title = (String) request.getAttribute("viewTitle");
    String enc = URLEncoder.encode(report, "UTF-8");
    String ctxPath = request.getContextPath();
    boolean quality = report.indexOf("Quality") >= 0;
%>
<div class="report" id="<%= DefaultTransformer.htmlText(report) %>_report">
  <p class="reportLinks">
    <a href="<%= ctxPath %>/view.do?viewName=Reports">Change the period</a> |
    <a class="pdfExport" href="<%= ctxPath %>/ExportView.do?viewName=<%= enc %>&amp;expType=pdf&amp;fileName=<%= enc %>">Export as PDF</a> |
    <a href="<%= ctxPath %>/ReportProfile.do?OPERATION=ADD">Custom reports</a> |
    <a href="<%= ctxPath %>/Scheduler.do?OPERATION=ADD">Scheduled reports</a> |
    <a class="emailView" href="<%= ctxPath %>/view.do?viewName=EmailView&amp;VIEWNAME=<%= enc %>&amp;TITLE=<%= URLEncoder.encode(title == null ? report : title, "UTF-8") %>">E-mail this report</a>
  </p>
  <table class="reportLayout"><tr>
    <td valign="top">
      <jsp:include page="/jsp/reports/graph.jsp"/>
<% if (quality) { %>
      <jsp:include page="/jsp/reports/qosChart.jsp">
        <jsp:param name="contextname" value="Reports"/>
        <jsp:param name="qoscolumns" value="MOS"/>
        <jsp:param name="title" value="MOS"/>
        <jsp:param name="showsummary" value="false"/>
        <jsp:param name="imgwidth" value="500"/>
        <jsp:param name="imgheight" value="250"/>
      </jsp:include>
<% } %>
    </td>
    <td valign="top">
<%
    ViewContext tableCtx = ViewContext.getViewContext("SQL_" + report, "SQL_" + report, request);
    tableCtx.getViewController().updateViewModel(tableCtx);
    request.setAttribute("viewContext", tableCtx);
    request.setAttribute("viewTitle", null);
%>
      <jsp:include page="/jsp/table/Table.jsp"/>
<%
    request.setAttribute("viewContext", vc);
    request.setAttribute("viewTitle", title);
%>
    </td>
  </tr></table>
</div>
