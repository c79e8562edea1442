<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  ConfigureQoSMetricsHandler: model {JITTER,DELAY,PACKETLOSS,MOS,RFACTOR}_{MIN,MAX}; posts the same ten.
--%>
<c:set var="m" value="${viewContext.viewModel}"/>
<form class="screen" method="post" action="<c:url value="/QoSMetrics.do"/>">
  <input type="hidden" name="eventType" value="update">
  <p>The two bounds of the tolerable range of each metric (MOS with one decimal).</p>
  <table>
    <tr><th></th><th>Minimum</th><th>Maximum</th></tr>
    <tr><td>Jitter (ms)</td>
        <td><input name="JITTER_MIN" value="<c:out value="${m.JITTER_MIN}"/>" aria-label="jitter minimum"></td>
        <td><input name="JITTER_MAX" value="<c:out value="${m.JITTER_MAX}"/>" aria-label="jitter maximum"></td></tr>
    <tr><td>Delay (ms)</td>
        <td><input name="DELAY_MIN" value="<c:out value="${m.DELAY_MIN}"/>" aria-label="delay minimum"></td>
        <td><input name="DELAY_MAX" value="<c:out value="${m.DELAY_MAX}"/>" aria-label="delay maximum"></td></tr>
    <tr><td>Packet loss (%)</td>
        <td><input name="PACKETLOSS_MIN" value="<c:out value="${m.PACKETLOSS_MIN}"/>" aria-label="packet loss minimum"></td>
        <td><input name="PACKETLOSS_MAX" value="<c:out value="${m.PACKETLOSS_MAX}"/>" aria-label="packet loss maximum"></td></tr>
    <tr><td>MOS</td>
        <td><input name="MOS_MIN" value="<c:out value="${m.MOS_MIN}"/>" aria-label="MOS minimum"></td>
        <td><input name="MOS_MAX" value="<c:out value="${m.MOS_MAX}"/>" aria-label="MOS maximum"></td></tr>
    <tr><td>R-factor</td>
        <td><input name="RFACTOR_MIN" value="<c:out value="${m.RFACTOR_MIN}"/>" aria-label="R-factor minimum"></td>
        <td><input name="RFACTOR_MAX" value="<c:out value="${m.RFACTOR_MAX}"/>" aria-label="R-factor maximum"></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
