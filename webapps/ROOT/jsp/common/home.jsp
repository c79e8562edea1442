<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The root view (Home).
--%>
<p>Welcome<c:if test="${not empty pageContext.request.userPrincipal}">, <c:out value="${pageContext.request.userPrincipal.name}"/></c:if>.</p>
<p>The links on the left lead to the settings of the monitor. Your time zone and live report
  settings are yours alone; the other settings need the Administrator role.</p>
