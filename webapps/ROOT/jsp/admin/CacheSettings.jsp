<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  CacheSettingsViewController: state MAX_CACHE_MEMORY (MB); posts MAX_CACHE_MEMORY.
--%>
<form class="screen" method="post" action="<c:url value="/CacheSettings.do"/>">
  <input type="hidden" name="eventType" value="update">
  <table>
    <tr><td><label for="MAX_CACHE_MEMORY">Maximum memory of the call cache (MB)</label></td>
        <td><input type="number" min="1" name="MAX_CACHE_MEMORY" id="MAX_CACHE_MEMORY"
                   value="<c:out value="${viewContext.state.MAX_CACHE_MEMORY}"/>"></td></tr>
  </table>
  <input type="submit" value="Save">
</form>
