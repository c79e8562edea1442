<%@ page contentType="text/html;charset=UTF-8" %><%@
    page import="com.adventnet.persistence.DataObject, com.adventnet.persistence.Row, com.adventnet.voip.server.util.VoIPCommonUtil, java.util.*" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The CDR screen: the syslog collectors (SyslogCollectors) and the CDR imports (ImportedLogs, status
  text from CDRImportStatus) with the actions VoIPTransformer offers for each row ($[RENDER_SYSLOG_ACTIONS],
  $[RENDER_CDR_IMPORT_ACTIONS]), and the forms of CDRActionHandler (REQUEST_TYPE).
--%><%
    Map<Object, Object> statusText = new HashMap<Object, Object>();
    Iterator it = VoIPCommonUtil.PERSISTENCE.get("CDRImportStatus", (Row) null).getRows("CDRImportStatus");
    while (it.hasNext()) {
        Row r = (Row) it.next();
        statusText.put(r.get("STATUS"), r.get("DESCRIPTION"));
    }
    List<Map<String, Object>> collectors = new ArrayList<Map<String, Object>>();
    it = VoIPCommonUtil.PERSISTENCE.get("SyslogCollectors", (Row) null).getRows("SyslogCollectors");
    while (it.hasNext()) {
        Row r = (Row) it.next();
        Map<String, Object> m = new HashMap<String, Object>();
        String status = (String) r.get("STATUS");
        m.put("id", r.get("SYSLOG_ID"));
        m.put("name", r.get("NAME"));
        m.put("port", r.get("PORT"));
        m.put("status", status);
        // as VoIPTransformer: FAILED offers only Delete; Start when not UP, Stop when not STOPPED
        m.put("start", !"FAILED".equals(status) && !"UP".equals(status));
        m.put("stop", !"FAILED".equals(status) && !"STOPPED".equals(status));
        collectors.add(m);
    }
    List<Map<String, Object>> imports = new ArrayList<Map<String, Object>>();
    it = VoIPCommonUtil.PERSISTENCE.get("ImportedLogs", (Row) null).getRows("ImportedLogs");
    while (it.hasNext()) {
        Row r = (Row) it.next();
        Map<String, Object> m = new HashMap<String, Object>();
        for (Object col : r.getColumns()) {
            m.put((String) col, r.get((String) col));
        }
        Integer status = (Integer) r.get("STATUS");
        m.put("STATUS_TEXT", statusText.containsKey(status) ? statusText.get(status) : status);
        // as VoIPTransformer: an uploaded file offers only Delete; Enable when disabled (1011),
        // else Disable
        boolean scheduled = !"LOCAL_IMPORT".equals(r.get("LOG_TYPE"));
        m.put("enable", scheduled && status != null && status.intValue() == 1011);
        m.put("disable", scheduled && (status == null || status.intValue() != 1011));
        imports.add(m);
    }
    request.setAttribute("collectors", collectors);
    request.setAttribute("imports", imports);
%><c:url var="action" value="/CDRAction.do"/>
<h3>Syslog collectors</h3>
<table border="1" cellspacing="0" cellpadding="3" id="collectors">
  <tr><th>Name</th><th>Port</th><th>Status</th><th>Actions</th></tr>
  <c:forEach var="s" items="${collectors}">
    <tr><td><c:out value="${s.name}"/></td><td>${s.port}</td><td><c:out value="${s.status}"/></td><td>
      <c:forEach var="a" items="START,STOP,DELETE">
        <c:if test="${a == 'DELETE' || (a == 'START' && s.start) || (a == 'STOP' && s.stop)}">
          <form method="post" action="${action}" style="display:inline">
            <input type="hidden" name="REQUEST_TYPE" value="${a}_SYSLOG_SERVER">
            <input type="hidden" name="SYSLOG_ID" value="${s.id}">
            <input type="submit" value="${a == 'START' ? 'Start' : a == 'STOP' ? 'Stop' : 'Delete'}">
          </form>
        </c:if>
      </c:forEach>
    </td></tr>
  </c:forEach>
</table>
<form class="screen" method="post" action="${action}">
  <input type="hidden" name="REQUEST_TYPE" value="ADD_SYSLOG_SERVER">
  <table><tr><td><label for="SYSLOG_NAME">Name</label></td><td><input name="SYSLOG_NAME" id="SYSLOG_NAME"></td>
    <td><label for="SYSLOG_PORT">UDP port</label></td><td><input name="SYSLOG_PORT" id="SYSLOG_PORT" size="6"></td>
    <td><input type="submit" value="Add collector"></td></tr></table>
</form>

<h3>CDR imports</h3>
<table border="1" cellspacing="0" cellpadding="3" id="imports">
  <tr><th>File or directory</th><th>Type</th><th>Host</th><th>Size</th><th>Interval (min)</th><th>Records</th>
      <th>Status</th><th>Actions</th></tr>
  <c:forEach var="i" items="${imports}">
    <tr><td><c:out value="${i.LOCATION == i.FILE_NAME ? i.LOCATION : i.FILE_NAME}"/></td><td><c:out value="${i.LOG_TYPE}"/></td>
      <td><c:out value="${i.REMOTE_HOSTNAME}"/></td><td><c:out value="${i.SIZE}"/></td><td>${i.TIME_INTERVAL}</td>
      <td>${i.RECORDS}</td><td><c:out value="${i.STATUS_TEXT}"/></td><td>
      <c:forEach var="a" items="ENABLE,DISABLE,DELETE">
        <c:if test="${a == 'DELETE' || (a == 'ENABLE' && i.enable) || (a == 'DISABLE' && i.disable)}">
          <form method="post" action="${action}" style="display:inline">
            <input type="hidden" name="REQUEST_TYPE" value="${a == 'DELETE' ? 'DELETE_CDR_LOG' : a.concat('_CDR_IMPORT')}">
            <input type="hidden" name="LOG_ID" value="${i.IL_ID}">
            <input type="submit" value="${a == 'ENABLE' ? 'Enable' : a == 'DISABLE' ? 'Disable' : 'Delete'}">
          </form>
        </c:if>
      </c:forEach>
    </td></tr>
  </c:forEach>
</table>

<h4>Upload a CDR file</h4>
<form class="screen" method="post" enctype="multipart/form-data" action="${action}?REQUEST_TYPE=LOCAL_CDR_IMPORT">
  <input type="hidden" name="importType" value="file">
  <input type="hidden" name="logImportType" value="LOCAL_IMPORT">
  <input type="file" name="cdrFile"> <input type="submit" value="Import">
</form>

<h4>Import a file or a directory by FTP</h4>
<form class="screen" method="post" enctype="multipart/form-data" action="${action}?REQUEST_TYPE=LOCAL_CDR_IMPORT">
  <input type="hidden" name="logImportType" value="REMOTE_IMPORT">
  <table>
    <tr><td>Import</td><td><label><input type="radio" name="importType" value="file" checked> a file</label>
      <label><input type="radio" name="importType" value="directory"> a directory</label></td></tr>
    <tr><td><label for="remoteHostName">FTP host[:port]</label></td><td><input name="remoteHostName" id="remoteHostName"></td></tr>
    <tr><td><label for="remoteUserName">User</label></td><td><input name="remoteUserName" id="remoteUserName"></td></tr>
    <tr><td><label for="remotePassword">Password</label></td><td><input type="password" name="remotePassword" id="remotePassword"></td></tr>
    <tr><td><label for="remoteLocation">Location</label></td><td><input name="remoteLocation" id="remoteLocation" size="40">
      user@host/dir/file, or user@host/dir/ for a directory</td></tr>
    <tr><td><label for="timeInterval">Every (minutes)</label></td><td><input name="timeInterval" id="timeInterval" size="4" value="0">
      0: once (a file only)</td></tr>
  </table>
  <input type="submit" value="Import">
</form>

<h4>Import the files pushed into a directory of this server</h4>
<form class="screen" method="post" enctype="multipart/form-data" action="${action}?REQUEST_TYPE=LOCAL_CDR_IMPORT">
  <input type="hidden" name="importType" value="local_dir_import">
  <table>
    <tr><td><label for="VQMServerName">This server's name</label></td><td><input name="VQMServerName" id="VQMServerName"></td></tr>
    <tr><td><label for="ftpPushLocation">Push location</label></td><td><input name="ftpPushLocation" id="ftpPushLocation" size="40">
      user@server/path/ (an existing directory)</td></tr>
    <tr><td><label for="ftpPushUserName">User</label></td><td><input name="ftpPushUserName" id="ftpPushUserName"></td></tr>
    <tr><td><label for="ftpPushPassword">Password</label></td><td><input type="password" name="ftpPushPassword" id="ftpPushPassword"></td></tr>
    <tr><td><label for="CMName">Call server</label></td><td><input name="CMName" id="CMName"></td></tr>
    <tr><td><label for="ftpPushTimeInterval">Every (minutes)</label></td><td><input name="ftpPushTimeInterval" id="ftpPushTimeInterval" size="4" value="5"></td></tr>
    <tr><td><label for="fileCleanUpDur">Delete imported files after (days)</label></td><td><input name="fileCleanUpDur" id="fileCleanUpDur" size="4" value="0">
      0: keep</td></tr>
  </table>
  <input type="submit" value="Import">
</form>
