<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@
    page import="com.adventnet.persistence.DataObject,com.adventnet.persistence.Row,com.adventnet.voip.server.util.VoIPCommonUtil,java.util.*" %><%--
  The managers that receive the agent's traps: the rows of SNMPV1V2TrapForwarding (the controller,
  SnmpTrapForwardingAction, gives no model, so the page reads them). The add form and each row's
  update form post eventType, OPERATION (ADD|UPDATE), HOSTNAME (an IP address; a name is kept as a
  DNS host), TRAPPORT, VERSION (1 = SNMPv1, 2 = SNMPv2c), COMMUNITY, TIMEOUT, RETRIES and, to
  update, TRAPFORWARDID to /SnmpTrapForwarding.do; each row's delete button posts OPERATION=DELETE,
  TRAPFORWARDID, HOSTNAME and TRAPPORT to DeleteSnmpTrapForwardingAction (/DeleteSnmpTrapForwarding.do).
--%><%
    List<Map<String, Object>> receivers = new ArrayList<Map<String, Object>>();
    DataObject dobj = VoIPCommonUtil.PERSISTENCE.get("SNMPV1V2TrapForwarding", (Row) null);
    for (Iterator it = dobj.getRows("SNMPV1V2TrapForwarding"); it.hasNext();) {
        Row row = (Row) it.next();
        Map<String, Object> r = new HashMap<String, Object>();
        for (Object col : row.getColumns()) {
            r.put((String) col, row.get((String) col));
        }
        receivers.add(r);
    }
    pageContext.setAttribute("receivers", receivers);
%>
<h3>Trap receivers</h3>
<table>
  <tr><th>Host</th><th>Port</th><th>Version</th><th>Community</th><th>Timeout (s)</th><th>Retries</th><th></th></tr>
  <c:forEach var="r" items="${receivers}">
    <c:set var="f" value="update${r.TRAPFORWARDID}"/>
    <tr><td><input form="${f}" name="HOSTNAME" required value="<c:out value="${r.HOSTNAME}"/>" aria-label="host"></td>
        <td><input form="${f}" type="number" min="1" max="65535" name="TRAPPORT" required value="<c:out value="${r.TRAPPORT}"/>" aria-label="port"></td>
        <td><select form="${f}" name="VERSION" aria-label="version">
              <option value="1" ${r.VERSION == 2 ? '' : 'selected'}>SNMPv1</option>
              <option value="2" ${r.VERSION == 2 ? 'selected' : ''}>SNMPv2c</option>
            </select></td>
        <td><input form="${f}" name="COMMUNITY" value="<c:out value="${r.COMMUNITY}"/>" aria-label="community"></td>
        <td><input form="${f}" type="number" min="0" name="TIMEOUT" value="<c:out value="${r.TIMEOUT}"/>" aria-label="timeout"></td>
        <td><input form="${f}" type="number" min="0" name="RETRIES" value="<c:out value="${r.RETRIES}"/>" aria-label="retries"></td>
        <td><form id="${f}" method="post" action="<c:url value="/SnmpTrapForwarding.do"/>" style="margin: 0; display: inline">
              <input type="hidden" name="eventType" value="save">
              <input type="hidden" name="OPERATION" value="UPDATE">
              <input type="hidden" name="TRAPFORWARDID" value="<c:out value="${r.TRAPFORWARDID}"/>">
              <input type="submit" value="Update">
            </form>
            <form method="post" action="<c:url value="/DeleteSnmpTrapForwarding.do"/>" style="margin: 0; display: inline">
              <input type="hidden" name="OPERATION" value="DELETE">
              <input type="hidden" name="TRAPFORWARDID" value="<c:out value="${r.TRAPFORWARDID}"/>">
              <input type="hidden" name="HOSTNAME" value="<c:out value="${r.HOSTNAME}"/>">
              <input type="hidden" name="TRAPPORT" value="<c:out value="${r.TRAPPORT}"/>">
              <input type="submit" value="Delete" aria-label="delete <c:out value="${r.HOSTNAME}:${r.TRAPPORT}"/>">
            </form></td></tr>
  </c:forEach>
  <c:if test="${empty receivers}"><tr><td colspan="7">No trap receivers.</td></tr></c:if>
</table>

<h3>Add a trap receiver</h3>
<form class="screen" method="post" action="<c:url value="/SnmpTrapForwarding.do"/>">
  <input type="hidden" name="eventType" value="save">
  <input type="hidden" name="OPERATION" value="ADD">
  <table>
    <tr><td><label for="HOSTNAME">Host (IP address)</label></td>
        <td><input name="HOSTNAME" id="HOSTNAME" required></td></tr>
    <tr><td><label for="TRAPPORT">Port</label></td>
        <td><input type="number" min="1" max="65535" name="TRAPPORT" id="TRAPPORT" required value="162"></td></tr>
    <tr><td><label for="VERSION">Version</label></td>
        <td><select name="VERSION" id="VERSION">
              <option value="1">SNMPv1</option>
              <option value="2">SNMPv2c</option>
            </select></td></tr>
    <tr><td><label for="COMMUNITY">Community</label></td>
        <td><input name="COMMUNITY" id="COMMUNITY" value="public"></td></tr>
    <tr><td><label for="TIMEOUT">Timeout (seconds)</label></td>
        <td><input type="number" min="0" name="TIMEOUT" id="TIMEOUT" value="5"></td></tr>
    <tr><td><label for="RETRIES">Retries</label></td>
        <td><input type="number" min="0" name="RETRIES" id="RETRIES" value="0"></td></tr>
  </table>
  <input type="submit" value="Add">
</form>
