<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.voip.server.qos.QoSMonitor" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  SnifferConf: model = the SnifferConf columns (stored row, or a new row's defaults), OPERATION
  (ADD/UPDATE) and IFDET_* of the chosen interface; posts the columns (unchecked boxes post
  nothing). The interfaces are those QoSMonitor.getInterfaceDetails lists.
--%><%
    request.setAttribute("interfaces", QoSMonitor.getInterfaceDetails());
%><c:set var="m" value="${viewContext.viewModel}"/>
<form class="screen" method="post" action="<c:url value="/SnifferConf.do"/>">
  <input type="hidden" name="eventType" value="${m.OPERATION == 'ADD' ? 'add' : 'update'}">
  <c:if test="${m.OPERATION == 'UPDATE'}"><input type="hidden" name="SNIFFERID" value="${m.SNIFFERID}"></c:if>
  <table>
    <tr><td>Interface</td><td><select name="INTERFACE">
      <c:forEach var="i" items="${interfaces}">
        <option value="<c:out value="${i.INTERFACE}"/>" ${i.INTERFACE == m.INTERFACE ? 'selected' : ''}><c:out
          value="${i.INTERFACE} (${i.IPADDRESS}${i.ISLOOPBACK == 'true' ? ', loopback' : ''})"/></option>
      </c:forEach>
      <c:if test="${empty interfaces}"><option value="<c:out value="${m.INTERFACE}"/>"><c:out value="${m.INTERFACE}"/></option></c:if>
    </select></td></tr>
    <tr><td>Chosen interface</td><td><c:out value="${m.IFDET_NAME} ${m.IFDET_IPADDR} ${m.IFDET_MACADDR}"/></td></tr>
    <tr><td><label for="ISENABLED">Capture enabled</label></td><td><input type="checkbox" name="ISENABLED" id="ISENABLED" ${m.ISENABLED ? 'checked' : ''}></td></tr>
    <tr><td><label for="ISPROMISCUOUS">Promiscuous mode</label></td><td><input type="checkbox" name="ISPROMISCUOUS" id="ISPROMISCUOUS" value="true" ${m.ISPROMISCUOUS ? 'checked' : ''}>
        <input type="hidden" name="ISPROMISCUOUS" value="false"></td></tr>
    <tr><td>SIP port</td><td><input type="number" name="SIPPORT" value="${m.SIPPORT}"></td></tr>
    <tr><td>Skinny port</td><td><input type="number" name="SKINNYPORT" value="${m.SKINNYPORT}"></td></tr>
    <tr><td>H.225 port</td><td><input type="number" name="H225PORT" value="${m.H225PORT}"></td></tr>
    <tr><td>Capture filter (BPF)</td><td><input type="text" size="40" name="FILTERSTRING" value="<c:out value="${m.FILTERSTRING}"/>"></td></tr>
    <tr><td>Capture size (bytes)</td><td><input type="number" name="MAXCAPTURESIZE" value="${m.MAXCAPTURESIZE}"></td></tr>
    <tr><td>Log level</td><td><input type="number" min="0" max="3" name="LOGLEVEL" value="${m.LOGLEVEL}"></td></tr>
    <tr><td><label for="RTPQOS">RTP quality</label></td><td><input type="checkbox" name="RTPQOS" id="RTPQOS" ${m.RTPQOS ? 'checked' : ''}></td></tr>
    <tr><td><label for="RTCPQOS">RTCP quality</label></td><td><input type="checkbox" name="RTCPQOS" id="RTCPQOS" ${m.RTCPQOS ? 'checked' : ''}></td></tr>
    <tr><td><label for="ISNATUSED">Phones behind NAT</label></td><td><input type="checkbox" name="ISNATUSED" id="ISNATUSED" ${m.ISNATUSED ? 'checked' : ''}></td></tr>
    <tr><td><label for="ISREGPROCESSED">Registrations</label></td><td><input type="checkbox" name="ISREGPROCESSED" id="ISREGPROCESSED" ${m.ISREGPROCESSED ? 'checked' : ''}></td></tr>
    <tr><td><label for="ISRAWPACKETPROCESSED">Keep raw signalling packets</label></td><td><input type="checkbox" name="ISRAWPACKETPROCESSED" id="ISRAWPACKETPROCESSED" ${m.ISRAWPACKETPROCESSED ? 'checked' : ''}></td></tr>
  </table>
  <input type="submit" value="Save">
  <a href="<c:url value="/SnifferWizard.do?fromadmin=true"/>">Sniffer wizard</a>
</form>
