<%@ page contentType="text/html;charset=UTF-8" import="java.util.*, com.adventnet.client.view.web.ViewContext, com.adventnet.ds.query.Criteria, com.adventnet.voip.webclient.util.ReportViewUtil" %><%@
    taglib uri="http://cewolf.sourceforge.net/taglib/cewolf.tld" prefix="cewolf" %><%--
  A QoS line chart with its stat band (minimum, maximum and average of R-factor, jitter, delay, MOS
  and packet loss), built by ReportViewUtil.getQoSLineChart and getQoSStat from the request
  parameters they read (starttime, endtime, callid, pid, appendTableName, callstarttime,
  callendtime, qoscolumns or colcount + column<i>, selecttable, statType, isendpoint, participant,
  columnToQuery, imgwidth, imgheight, title, bgcolor, showsummary, ...). Shown as the page of a view
  (request attribute viewContext) or asked directly (view context "QoSChart"). The image is drawn
  by the cewolf servlet (/cewolf), with the legend off.
--%><%
    ViewContext vc = (ViewContext) request.getAttribute("viewContext");
    if (vc == null) {
        vc = ViewContext.getViewContext("QoSChart", "QoSChart", request);
    }
    String uid = vc.getUniqueId();
    String chartId = "qos_" + uid.replaceAll("[^A-Za-z0-9_]", "_");
    HashMap qosMap = new HashMap();
    ReportViewUtil.getQoSLineChart(vc, request, session, qosMap, uid, false);
    boolean hasData = Boolean.TRUE.equals(qosMap.get("hasData"));
    request.setAttribute(chartId + "_data", qosMap.get("QoSData"));
    request.setAttribute(chartId + "_pp", qosMap.get("postprocessor"));

    HashMap qosStatMap = new HashMap();
    boolean showSummary = !"false".equals(request.getParameter("showsummary"));
    if (showSummary && qosMap.get("templates") != null) {
        long st = ((Long) qosMap.get("starttime")).longValue();
        long et = ((Long) qosMap.get("endtime")).longValue();
        ReportViewUtil.getQoSStat(vc, request, (HashMap) qosMap.get("templates"), qosStatMap,
                (Criteria) qosMap.get("statCriteria"), st, et);
    }
    String title = request.getParameter("title");
    String titleText = title == null ? " " : title;
    String iw = request.getParameter("imgwidth");
    String ih = request.getParameter("imgheight");
    int w = iw != null ? Integer.parseInt(iw) : 260;
    int h = ih != null ? Integer.parseInt(ih) : 225;
    String bg = request.getParameter("bgcolor");
    String qosCols = (String) qosMap.get("qosCols");
    String mosSeries = String.valueOf(qosCols != null && qosCols.trim().startsWith("MOS"));
    String showXLabelTime = String.valueOf(qosMap.get("showXLabelTime"));
    Long startMs = (Long) qosMap.get("startTimeInMillis");
    Long endMs = (Long) qosMap.get("endTimeInMillis");
    String dataId = chartId + "_data";
    String ppId = chartId + "_pp";
    String bgText = bg == null ? "255,255,255" : bg;
%><div class="qoschart" id="<%= chartId %>_box">
<% if (qosMap.get("QoSData") != null) { %>
  <cewolf:chart id="<%= chartId %>" type="xy" title="<%= titleText %>" xaxislabel="Time" yaxislabel=""
      showlegend="false">
    <cewolf:data>
      <cewolf:producer id="<%= dataId %>"/>
    </cewolf:data>
    <cewolf:chartpostprocessor id="<%= ppId %>">
      <cewolf:param name="hasData" value="<%= Boolean.valueOf(hasData) %>"/>
      <cewolf:param name="combinedChart" value="<%= Boolean.FALSE %>"/>
      <cewolf:param name="startTimeInMillis" value="<%= startMs %>"/>
      <cewolf:param name="endTimeInMillis" value="<%= endMs %>"/>
      <cewolf:param name="showXLabelTime" value="<%= showXLabelTime %>"/>
      <cewolf:param name="uniqueId" value="<%= uid %>"/>
      <cewolf:param name="mosSeries" value="<%= mosSeries %>"/>
      <cewolf:param name="plotbgcolor" value="<%= bgText %>"/>
    </cewolf:chartpostprocessor>
  </cewolf:chart>
  <cewolf:img chartid="<%= chartId %>" renderer="/cewolf" width="<%= w %>" height="<%= h %>" border="0"
      alt="<%= titleText %>"/>
<% } %>
<% if (showSummary && !qosStatMap.isEmpty()) {
       String[][] rows = {{"R-Factor", "hasRFactor"}, {"Jitter", "hasJitter"}, {"Delay", "hasDelay"},
           {"MOS", "hasMoS"}, {"PacketLoss", "hasPacketLoss"}};
%>
  <table class="qosstat">
    <tr><th></th><th>Min</th><th>Max</th><th>Avg</th></tr>
<%     for (String[] r : rows) {
           boolean has = Boolean.TRUE.equals(qosStatMap.get(r[1]));
%>
    <tr><td><%= r[0] %></td>
      <td><%= has ? qosStatMap.get(r[0] + "_MIN") : "-" %></td>
      <td><%= has ? qosStatMap.get(r[0] + "_MAX") : "-" %></td>
      <td><%= has ? qosStatMap.get(r[0] + "_AVG") : "-" %></td></tr>
<%     } %>
  </table>
<% } %>
</div>
