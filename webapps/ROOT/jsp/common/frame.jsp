<%@ page contentType="text/html;charset=UTF-8" errorPage="/Exception.do" %><%@
    taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %><%--
  A view's page (request attribute viewJSP, else the status page) inside the layout.
--%><%
    String body = (String) request.getAttribute("viewJSP");
    if (body == null) {
        body = "/jsp/common/status.jsp";
    }
%><tiles:insert definition="main.layout" flush="false"><tiles:put name="body" value="<%= body %>"/></tiles:insert>
