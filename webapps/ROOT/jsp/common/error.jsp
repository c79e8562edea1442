<%@ page contentType="text/html;charset=UTF-8" isErrorPage="true" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The error page (ExceptionAction sets ActionException); it stands alone, without the layout.
--%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Error - VoIP Monitor</title></head>
<body style="font-family: sans-serif">
<h2>Error</h2>
<p id="errorMessage"><c:out value="${requestScope.ActionException}"/></p>
<p><a href="<c:url value="/Home.do"/>">Home</a></p>
</body>
</html>
