<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  LogLevelViewController: state LOGGER_NAME, LOG_LEVEL; posts LOG_LEVEL.
--%>
<form class="screen" method="post" action="<c:url value="/LogLevel.do"/>">
  <input type="hidden" name="eventType" value="update">
  <table>
    <tr><td>Logger</td><td><c:out value="${viewContext.state.LOGGER_NAME}"/></td></tr>
    <tr><td><label for="LOG_LEVEL">Level</label></td>
        <td><select name="LOG_LEVEL" id="LOG_LEVEL">
          <c:forEach var="l" items="OFF,SEVERE,WARNING,INFO,CONFIG,FINE,FINER,FINEST,ALL">
            <option value="${l}" ${l == viewContext.state.LOG_LEVEL ? 'selected' : ''}>${l}</option>
          </c:forEach>
        </select></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
