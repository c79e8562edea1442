<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.client.view.web.ViewContext, com.adventnet.voip.webclient.util.VoIPUtil" %><%@
    taglib uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" prefix="cewolf" %><%--
  A category chart (bar, line, ...) of a view whose controller is GraphViewController: the
  controller leaves the dataset producer (request attribute categoryData), the post-processor (PP)
  and the tooltip generator (csToolTipGenerator), and the view state hasdata, imgwidth, imgheight.
  View parameters: charttype (default verticalbar3d), xlabel, ylabel. The image is drawn by the
  cewolf servlet (/cewolf), with the legend off.
--%><%
    ViewContext vc = (ViewContext) request.getAttribute("viewContext");
    String chartId = "chart_" + vc.getUniqueId().replaceAll("[^A-Za-z0-9_]", "_");
    String chartType = VoIPUtil.getParameter(vc, request, "charttype");
    if (chartType == null) {
        chartType = "verticalbar3d";
    }
    String xLabel = VoIPUtil.getParameter(vc, request, "xlabel");
    String yLabel = VoIPUtil.getParameter(vc, request, "ylabel");
    String title = vc.getTitle();
    String hasData = (String) vc.getStateParameter("hasdata");
    String width = (String) vc.getStateParameter("imgwidth");
    String height = (String) vc.getStateParameter("imgheight");
    if (width == null) {
        width = "700";
    }
    if (height == null) {
        height = "300";
    }
    boolean ready = request.getAttribute("categoryData") != null && request.getAttribute("PP") != null;
    String titleText = title == null ? " " : title;
    String xText = xLabel == null ? "" : xLabel;
    String yText = yLabel == null ? "" : yLabel;
    String hasDataText = hasData == null ? "false" : hasData;
    int w = Integer.parseInt(width);
    int h = Integer.parseInt(height);
%><div class="chart" id="<%= chartId %>_box">
<% if (!ready) { %>
  <p class="nodata">No chart data.</p>
<% } else { %>
  <cewolf:chart id="<%= chartId %>" type="<%= chartType %>" title="<%= titleText %>"
      xaxislabel="<%= xText %>" yaxislabel="<%= yText %>" showlegend="false">
    <cewolf:data>
      <cewolf:producer id="categoryData"/>
    </cewolf:data>
    <cewolf:chartpostprocessor id="PP">
      <cewolf:param name="hasdata" value="<%= hasDataText %>"/>
      <cewolf:param name="chartType" value="<%= chartType %>"/>
    </cewolf:chartpostprocessor>
  </cewolf:chart>
  <cewolf:img chartid="<%= chartId %>" renderer="/cewolf" width="<%= w %>" height="<%= h %>" border="0"
      alt="<%= titleText %>">
    <cewolf:map tooltipgeneratorid="csToolTipGenerator"/>
  </cewolf:img>
<% } %>
</div>
