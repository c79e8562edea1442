<%@ page contentType="text/html;charset=UTF-8" %><%--
  Log out: ends the container login and the session, then goes to the root (which asks for a login).
--%><%
    request.logout();
    javax.servlet.http.HttpSession s = request.getSession(false);
    if (s != null) {
        s.invalidate();
    }
    response.sendRedirect(request.getContextPath() + "/");
%>
