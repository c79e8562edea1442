<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The container's login error page (web.xml form-error-page): the user name or password was wrong.
--%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Log in - VoIP Monitor</title></head>
<body style="font-family: sans-serif">
<h2>VoIP Monitor</h2>
<div id="loginErrors" style="color: #a00">The user name or the password is not correct.</div>
<%@ include file="loginForm.jspf" %>
</body>
</html>
