<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The body of a reply that is only a status message (the layout shows the message).
--%>
<p><a href="javascript:history.back()">Back</a> | <a href="<c:url value="/Home.do"/>">Home</a></p>
