<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  ACMailSettingAction (ACMailViewController): model = the Mail_Server row of "default-server"
  without the password, and FROM_ADDRESS; posts SERVER_NAME, PORT, USER_NAME, PASSWORD, FROM_ADDRESS.
--%>
<c:set var="m" value="${viewContext.viewModel}"/>
<form class="screen" method="post" action="<c:url value="/MailSettings.do"/>">
  <input type="hidden" name="eventType" value="update">
  <table>
    <tr><td><label for="SERVER_NAME">SMTP server</label></td>
        <td><input name="SERVER_NAME" id="SERVER_NAME" required value="<c:out value="${m.SERVER_NAME}"/>"></td></tr>
    <tr><td><label for="PORT">Port</label></td>
        <td><input type="number" min="1" max="65535" name="PORT" id="PORT" value="<c:out value="${empty m.PORT ? 25 : m.PORT}"/>"></td></tr>
    <tr><td><label for="USER_NAME">User name (if the server asks for one)</label></td>
        <td><input name="USER_NAME" id="USER_NAME" value="<c:out value="${m.USER_NAME}"/>"></td></tr>
    <tr><td><label for="PASSWORD">Password (blank: keep the saved one)</label></td>
        <td><input type="password" name="PASSWORD" id="PASSWORD" autocomplete="new-password"></td></tr>
    <tr><td><label for="FROM_ADDRESS">Sender address of the mails</label></td>
        <td><input type="email" name="FROM_ADDRESS" id="FROM_ADDRESS" value="<c:out value="${m.FROM_ADDRESS}"/>"></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
