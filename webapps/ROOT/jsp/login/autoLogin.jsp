<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  LoginAction's "login" forward: posts the user name and password it kept in the session to the
  container's form login (j_security_check), which checks them against the realm. The password is
  taken out of the session once the form is written; the browser's time zone offset the login form
  posted is kept in the session (jsp/common/userSession.jspf).
--%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Logging in - VoIP Monitor</title></head>
<body style="font-family: sans-serif" onload="document.getElementById('j_form').submit()">
<form method="post" action="<c:url value="/j_security_check"/>" id="j_form">
  <input type="hidden" name="j_username" value="<c:out value="${sessionScope.userName}"/>">
  <input type="hidden" name="j_password" value="<c:out value="${sessionScope.password}"/>">
  <noscript><input type="submit" value="Continue"></noscript>
</form>
<c:remove var="password" scope="session"/>
<c:if test="${not empty param.clientTimeOffsetToGMT}"><c:set var="clientTimeOffsetToGMT" scope="session" value="${param.clientTimeOffsetToGMT}"/></c:if>
</body>
</html>
