<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The generic page of a view whose own page does not exist yet: its model and state.
--%>
<p>View <b><c:out value="${viewContext.viewName}"/></b> (this view has no page of its own yet).</p>
<h3>Model</h3>
<c:choose>
  <c:when test="${empty viewContext.viewModel}"><p>No model.</p></c:when>
  <c:otherwise><pre><c:out value="${viewContext.viewModel}"/></pre></c:otherwise>
</c:choose>
<h3>State</h3>
<table>
  <c:forEach var="e" items="${viewContext.state}">
    <tr><td><c:out value="${e.key}"/></td><td><c:out value="${e.value}"/></td></tr>
  </c:forEach>
</table>
