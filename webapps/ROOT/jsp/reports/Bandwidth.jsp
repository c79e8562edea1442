<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  BwViewController: the SNMP poll settings it carries from one request of the view to the next
  (view state: ipAddress, port, community, ifindex, polling, refresh, range and the last counter
  readings prevIfOutValue, prevIfInValue). It polls nothing.
--%>
<c:set var="s" value="${viewContext.state}"/>
<table class="screen" border="1" cellspacing="0" cellpadding="3">
  <tr><td>Host</td><td><c:out value="${s.ipAddress}"/></td></tr>
  <tr><td>SNMP port</td><td><c:out value="${s.port}"/></td></tr>
  <tr><td>Community</td><td><c:out value="${s.community}"/></td></tr>
  <tr><td>Interface</td><td><c:out value="${s.ifindex}"/></td></tr>
  <tr><td>Polling</td><td><c:out value="${s.polling}"/></td></tr>
  <tr><td>Refresh (seconds)</td><td><c:out value="${s.refresh}"/></td></tr>
  <tr><td>Range</td><td><c:out value="${s.range}"/></td></tr>
  <tr><td>Last octets out / in</td><td><c:out value="${s.prevIfOutValue}"/> / <c:out value="${s.prevIfInValue}"/></td></tr>
</table>
