<%@ page contentType="text/html;charset=UTF-8" errorPage="/Exception.do" %><%@
    taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %><%@
    taglib uri="http://struts.apache.org/tags-html" prefix="html" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The layout of every page (tiles definition main.layout; TabAction sets selectedTab and subTab):
  the user, links to every screen, the status message of the request, and the body.
--%><%@ include file="userSession.jspf" %><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:out value="${empty viewTitle ? 'VoIP Monitor' : viewTitle}"/> - VoIP Monitor</title>
<style>
  body { font-family: sans-serif; margin: 0; }
  #top { background: #dde4ee; padding: 6px 12px; }
  #top .user { float: right; }
  #nav { float: left; width: 210px; padding: 8px 12px; }
  #nav ul { padding-left: 16px; margin-top: 2px; }
  .selected { font-weight: bold; }
  #main { margin-left: 240px; padding: 8px 12px; }
  .status { padding: 6px; border: 1px solid #888; margin-bottom: 10px; }
  .success { background: #e2f4e2; }
  .failure { background: #f8e0e0; }
  form.screen td { padding: 3px 8px 3px 0; }
</style>
</head>
<body>
<div id="top">
  <span class="user">
    <c:if test="${not empty pageContext.request.userPrincipal}">
      Signed in as <b><c:out value="${pageContext.request.userPrincipal.name}"/></b> |
    </c:if>
    <a href="<c:url value="/jsp/login/logout.jsp"/>">Log out</a>
  </span>
  <b>VoIP Monitor</b>
  &nbsp; <c:set var="tab" value="${requestScope.selectedTab}"/>
  <a href="<c:url value="/Home.do?selectedTab=Home"/>" class="${tab == 'Home' ? 'selected' : ''}">Home</a> |
  <a href="<c:url value="/VoIPMain.do?selectedTab=Calls"/>" class="${tab == 'Calls' ? 'selected' : ''}">Calls, registrations, endpoints</a> |
  <a href="<c:url value="/Reports.do?selectedTab=Reports"/>" class="${tab == 'Reports' ? 'selected' : ''}">Reports</a> |
  <a href="<c:url value="/Alarms.do?selectedTab=Alarms"/>" class="${tab == 'Alarms' ? 'selected' : ''}">Alarms</a> |
  <a href="<c:url value="/TimeZone.do?selectedTab=Admin"/>" class="${tab == 'Admin' ? 'selected' : ''}">Settings</a>
</div>
<div id="nav">
  <c:set var="admin" value="${pageContext.request.isUserInRole('Administrator')}"/>
  Settings
  <ul>
    <c:if test="${admin}">
    <li><a href="<c:url value="/CacheSettings.do?selectedTab=Admin&amp;subTab=CacheSettings"/>">Cache settings</a></li>
    <li><a href="<c:url value="/LogLevel.do?selectedTab=Admin&amp;subTab=LogLevel"/>">Log level</a></li>
    <li><a href="<c:url value="/WorkingHours.do?selectedTab=Admin&amp;subTab=WorkingHours"/>">Working hours</a></li>
    <li><a href="<c:url value="/QoSMetrics.do?selectedTab=Admin&amp;subTab=QoSMetrics"/>">QoS metrics</a></li>
    <li><a href="<c:url value="/ResourceGroup.do?selectedTab=Admin&amp;subTab=ResourceGroup"/>">Resource groups</a></li>
    <li><a href="<c:url value="/MailSettings.do?selectedTab=Admin&amp;subTab=MailSettings"/>">Mail server</a></li>
    <li><a href="<c:url value="/Users.do?selectedTab=Admin&amp;subTab=Users"/>">Users</a></li>
    <li><a href="<c:url value="/License.do?selectedTab=Admin&amp;subTab=License"/>">License</a></li>
    </c:if>
    <li><a href="<c:url value="/TimeZone.do?selectedTab=Admin&amp;subTab=TimeZone"/>">Time zone</a></li>
    <li><a href="<c:url value="/LiveReportConfig.do?selectedTab=Admin&amp;subTab=LiveReportConfig"/>">Live report</a></li>
  </ul>
  <c:if test="${admin}">
  More settings
  <ul>
    <li><a href="<c:url value="/DBCleanUp.do?selectedTab=Admin"/>">Database clean-up</a></li>
    <li><a href="<c:url value="/SnifferConf.do?selectedTab=Admin"/>">Sniffer</a></li>
    <li><a href="<c:url value="/jsp/cdr/CDR.jsp?selectedTab=Admin"/>">Call records (CDR)</a></li>
    <li><a href="<c:url value="/SieveConfig.do?selectedTab=Admin"/>">Monitored phones</a></li>
    <li><a href="<c:url value="/SnmpTrapForwarding.do?selectedTab=Admin"/>">SNMP trap forwarding</a></li>
    <li><a href="<c:url value="/SupportFile.do?selectedTab=Admin"/>">Support file</a></li>
  </ul>
  </c:if>
</div>
<div id="main">
  <c:if test="${not empty viewTitle}"><h2><c:out value="${viewTitle}"/></h2></c:if>
  <c:if test="${not empty requestScope.STATUS_MESSAGE}">
    <div class="status ${requestScope.STATUS_SUCCESS ? 'success' : 'failure'}" id="statusMessage"><c:out value="${requestScope.STATUS_MESSAGE}"/></div>
  </c:if>
  <html:errors/>
  <tiles:insert attribute="body"/>
</div>
</body>
</html>
