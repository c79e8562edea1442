<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  The users (UserListViewController: a list of {USER_ID, NAME}); each delete button posts USER_ID
  to UserDeleteAction (/UserDelete.do), which refuses admin, guest and the logged-in user.
--%>
<table>
  <tr><th>User</th><th></th></tr>
  <c:forEach var="u" items="${viewContext.viewModel}">
    <tr><td><c:out value="${u.NAME}"/></td>
        <td><form method="post" action="<c:url value="/UserDelete.do"/>" style="margin: 0">
              <input type="hidden" name="USER_ID" value="<c:out value="${u.USER_ID}"/>">
              <input type="submit" value="Delete" aria-label="delete <c:out value="${u.NAME}"/>">
            </form></td></tr>
  </c:forEach>
</table>
