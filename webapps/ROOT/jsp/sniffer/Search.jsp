<%@ page contentType="text/html;charset=UTF-8" %><%--
  Search results (IndexSearchController): the search box and the table of hits.
--%><%@ include file="searchBox.jspf" %>
<jsp:include page="/jsp/table/Table.jsp"/>
