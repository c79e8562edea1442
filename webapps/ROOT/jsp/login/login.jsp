<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@
    taglib uri="http://struts.apache.org/tags-html" prefix="html" %><%--
  The container's login page (web.xml form-login-page), and LoginAction's input page: a blank user
  name or password comes back here with its message.
--%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Log in - VoIP Monitor</title></head>
<body style="font-family: sans-serif">
<h2>VoIP Monitor</h2>
<div id="loginErrors" style="color: #a00"><html:errors/></div>
<%@ include file="loginForm.jspf" %>
</body>
</html>
