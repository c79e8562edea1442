<%@ page contentType="text/html;charset=UTF-8" import="com.adventnet.client.view.web.ViewContext, com.adventnet.voip.webclient.util.VoIPUtil, de.laures.cewolf.DatasetProducer, org.jfree.data.category.CategoryDataset" %><%@
    taglib uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" prefix="cewolf" %><%--
  A category chart (bar, line, ...) of a view whose controller is GraphViewController: the
  controller leaves the dataset producer (request attribute categoryData), the post-processor (PP)
  and the tooltip generator (csToolTipGenerator), and the view state hasdata, imgwidth, imgheight.
  View parameters: charttype (default verticalbar3d), xlabel, ylabel. The image is drawn by the
  cewolf servlet (/cewolf), with the legend off. cewolf keeps a drawn image in the session under a
  key made from the tag's attributes and parameters, so the producer gets the dataset's values as
  a parameter: each set of values draws its own picture.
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
    StringBuilder values = new StringBuilder();
    if (ready) {
        CategoryDataset ds = (CategoryDataset) ((DatasetProducer) request.getAttribute("categoryData")).produceDataset(null);
        for (int r = 0; r < ds.getRowCount(); r++) {
            for (int c = 0; c < ds.getColumnCount(); c++) {
                values.append(ds.getRowKey(r)).append('/').append(ds.getColumnKey(c)).append('=')
                        .append(ds.getValue(r, c)).append(';');
            }
        }
    }
%><div class="chart" id="<%= chartId %>_box">
<% if (!ready) { %>
  <p class="nodata">No chart data.</p>
<% } else { %>
  <cewolf:chart id="<%= chartId %>" type="<%= chartType %>" title="<%= titleText %>"
      xaxislabel="<%= xText %>" yaxislabel="<%= yText %>" showlegend="false">
    <cewolf:data>
      <cewolf:producer id="categoryData">
        <cewolf:param name="values" value="<%= values.toString() %>"/>
      </cewolf:producer>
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
