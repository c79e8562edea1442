<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.voip.server.qos.QoSMonitor,com.adventnet.voip.webclient.util.VoIPUtil" %><%--
  Support file (VoIPSupportZipAction): a zip (uploadFileName) of the chosen files (ZIP_DIR,
  FILE_NAMES, relative to the server home) with the diagnostics log, and with addPCAP a packet
  capture first (INTERFACE, filterString, pcapFileName written in bin/, captureTime, maxPackets).
  The action answers with a script setting FEEDBACKFILE (the zip under /logs/supportlogs/) or
  ERROR_MSG; the form posts into a frame and the link is shown from there.
--%><%!
    private static String h(Object s)
    {
        return com.adventnet.client.components.table.web.DefaultTransformer.htmlText(s == null ? "" : String.valueOf(s));
    }
%><%
    String ctxPath = request.getContextPath();
    HashMap[] ifs = QoSMonitor.getInterfaceDetails();
    String pcapName = VoIPUtil.getFileName("pcap");
%>
<form class="screen" method="post" target="supportResult" action="<%= ctxPath %>/SupportFile.do"
      onsubmit="if (this.addPCAP.checked) this.FILE_NAMES.value += ',bin/' + this.pcapFileName.value; return true;">
  <input type="hidden" name="eventType" value="create"><input type="hidden" name="create" value="true">
  <table>
    <tr><td>Zip file name</td><td><input type="text" name="uploadFileName" value="<%= h(VoIPUtil.getFileName("zip")) %>"></td></tr>
    <tr><td>Folders</td><td><input type="text" name="ZIP_DIR" value="logs"></td></tr>
    <tr><td>Files (patterns, comma separated)</td><td><input type="text" name="FILE_NAMES" value="*.txt,*.log"></td></tr>
    <tr><td><label for="addPCAP">Add a packet capture</label></td><td><input type="checkbox" id="addPCAP" name="addPCAP"></td></tr>
    <tr><td>Interface</td><td><select name="INTERFACE">
      <% for (int i = 0; ifs != null && i < ifs.length; i++) { %><option><%= h(ifs[i].get("INTERFACE")) %></option><% } %>
    </select></td></tr>
    <tr><td>Capture filter</td><td><input type="text" name="filterString" value="tcp || udp || vlan"></td></tr>
    <tr><td>Capture file</td><td><input type="text" name="pcapFileName" value="<%= h(pcapName) %>"></td></tr>
    <tr><td>Capture time</td><td><select name="captureTime">
      <% for (String t : new String[] { "30 Secs", "1 Min", "2 Min", "3 Min", "4 Min", "5 Min", "10 Min", "15 Min" }) { %><option><%= t %></option><% } %>
    </select></td></tr>
    <tr><td>At most packets</td><td><input type="number" name="maxPackets" value="10000"></td></tr>
  </table>
  <input type="submit" value="Create support file">
</form>
<p id="supportLink"></p>
<iframe name="supportResult" style="display:none" onload="var w = this.contentWindow;
  if (w.FEEDBACKFILE) document.getElementById('supportLink').innerHTML = '<a href=\'<%= ctxPath %>/logs/supportlogs/' + encodeURIComponent(w.FEEDBACKFILE) + '\'>' + w.FEEDBACKFILE + '</a>';
  else if (w.ERROR_MSG) document.getElementById('supportLink').textContent = w.ERROR_MSG;"></iframe>
