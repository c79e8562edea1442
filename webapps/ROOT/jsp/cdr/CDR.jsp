<%@ page contentType="text/html;charset=UTF-8" errorPage="/Exception.do" %><%@
    taglib uri="http://struts.apache.org/tags-tiles" prefix="tiles" %><%--
  The CDR screen in the layout: its body is CDRBody.jsp. The forms post to /CDRAction.do
  (CDRActionHandler), which answers with its status message.
--%><% request.setAttribute("viewTitle", "Call records (CDR)"); %><tiles:insert definition="main.layout" flush="false"><tiles:put name="body" value="/jsp/cdr/CDRBody.jsp"/></tiles:insert>
