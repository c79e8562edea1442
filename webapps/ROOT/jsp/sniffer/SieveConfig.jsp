<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %><%--
  SieveConfig: model AUTO_DISCOVERY and LIC_PHONEID (INIT_PHONEID, PART_PHONEID, BOTH_PHONEID);
  posts them with a phone list typed (MAN_ADD_COMMA) or a file of comma-separated phones, as
  monitored phones or, with endpointsImport, as the imported endpoint list (multipart form, so the
  event is in the URL).
--%><c:set var="m" value="${viewContext.viewModel}"/>
<form class="screen" method="post" enctype="multipart/form-data" action="<c:url value="/SieveConfig.do?eventType=update"/>">
  <table>
    <tr><td><label for="AD">Discover phones from calls</label></td>
        <td><input type="checkbox" id="AD" name="AUTO_DISCOVERY" value="AUTO_DISCOVERY" ${empty m.AUTO_DISCOVERY ? '' : 'checked'}></td></tr>
    <tr><td>Discover</td><td>
      <c:forEach var="o" items="INIT_PHONEID:callers,PART_PHONEID:callees,BOTH_PHONEID:both">
        <c:set var="k" value="${fn:substringBefore(o, ':')}"/>
        <label><input type="radio" name="LIC_PHONEID" value="${k}" ${m.LIC_PHONEID == k ? 'checked' : ''}> ${fn:substringAfter(o, ':')}</label>
      </c:forEach></td></tr>
    <tr><td>Phones (comma separated)</td><td><textarea name="MAN_ADD_COMMA" rows="3" cols="40"></textarea></td></tr>
    <tr><td>or a file of phones</td><td><input type="file" name="PHONE_FILE"></td></tr>
    <tr><td><label for="EI">Import as the endpoint list</label></td><td><input type="checkbox" id="EI" name="endpointsImport" value="true"></td></tr>
  </table>
  <input type="submit" value="Save">
  <a href="<c:url value="/MonitoredPhones.do"/>">Monitored phones</a>
</form>
