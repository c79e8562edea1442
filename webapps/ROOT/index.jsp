<%-- The context root: shows the root view. --%><%
    response.sendRedirect(request.getContextPath() + "/Home.do");
%>
