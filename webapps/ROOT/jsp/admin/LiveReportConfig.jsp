<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  LiveReportPageConfig: posts durationEditBox, refreshEditBox (saved as the user's preferences
  LIVEREPORT_DATAINTERVAL and LIVEREPORT_REFRESHINTERVAL), then the root view is shown.
--%>
<form class="screen" method="post" action="<c:url value="/LiveReportConfig.do"/>">
  <input type="hidden" name="eventType" value="update">
  <table>
    <tr><td><label for="durationEditBox">Data shown by the live report</label></td>
        <td><select name="durationEditBox" id="durationEditBox">
          <c:forTokens var="m" items="5,10,20,30,40,50,60" delims=",">
            <option value="${m * 60}" ${m * 60 == sessionScope.dataInterval ? 'selected' : ''}>${m} minutes</option>
          </c:forTokens>
        </select></td></tr>
    <tr><td><label for="refreshEditBox">Refresh the live report every (seconds)</label></td>
        <td><input type="number" min="1" name="refreshEditBox" id="refreshEditBox"
                   value="<c:out value="${sessionScope.refreshInterval}"/>"></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
