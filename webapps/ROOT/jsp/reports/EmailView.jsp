<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  EmailViewController: e-mails a view as PDF (attached, or linked when over the size limit).
  Posts VIEWNAME, TITLE, FROM_ADDRESS, TO_ADDRESS and CC_ADDRESS (comma separated), SUBJECT,
  MESSAGE; the report pages link here with VIEWNAME and TITLE. The status message is shown by the
  layout.
--%>
<form class="screen" method="post" action="<c:url value="/EmailView.do"/>">
  <input type="hidden" name="eventType" value="email">
  <input type="hidden" name="VIEWNAME" value="<c:out value="${param.VIEWNAME}"/>">
  <table>
    <tr><td>Report</td><td><c:out value="${empty param.TITLE ? param.VIEWNAME : param.TITLE}"/></td></tr>
    <tr><td><label for="TITLE">File name</label></td>
        <td><input name="TITLE" id="TITLE" required value="<c:out value="${param.TITLE}"/>"></td></tr>
    <tr><td><label for="FROM_ADDRESS">From</label></td>
        <td><input type="email" name="FROM_ADDRESS" id="FROM_ADDRESS" required value="<c:out value="${param.FROM_ADDRESS}"/>"></td></tr>
    <tr><td><label for="TO_ADDRESS">To (comma separated)</label></td>
        <td><input name="TO_ADDRESS" id="TO_ADDRESS" required size="50" value="<c:out value="${param.TO_ADDRESS}"/>"></td></tr>
    <tr><td><label for="CC_ADDRESS">Cc (comma separated)</label></td>
        <td><input name="CC_ADDRESS" id="CC_ADDRESS" size="50" value="<c:out value="${param.CC_ADDRESS}"/>"></td></tr>
    <tr><td><label for="SUBJECT">Subject</label></td>
        <td><input name="SUBJECT" id="SUBJECT" size="50" value="<c:out value="${param.SUBJECT}"/>"></td></tr>
    <tr><td><label for="MESSAGE">Message</label></td>
        <td><textarea name="MESSAGE" id="MESSAGE" rows="4" cols="50"><c:out value="${param.MESSAGE}"/></textarea></td></tr>
  </table>
  <input type="submit" value="Send">
</form>
