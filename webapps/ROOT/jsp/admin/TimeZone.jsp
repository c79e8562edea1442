<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  TimeZoneConfigController: model {TIMEZONE: CLIENT_ZONE|SERVER_ZONE}; posts TIMEZONE.
--%>
<c:set var="tz" value="${viewContext.viewModel.TIMEZONE}"/>
<form class="screen" method="post" action="<c:url value="/TimeZone.do"/>">
  <input type="hidden" name="eventType" value="update">
  <p>Show the times of the reports in</p>
  <p><label><input type="radio" name="TIMEZONE" value="CLIENT_ZONE" ${tz == 'CLIENT_ZONE' ? 'checked' : ''}> the time zone of this browser</label><br>
     <label><input type="radio" name="TIMEZONE" value="SERVER_ZONE" ${tz == 'SERVER_ZONE' ? 'checked' : ''}> the time zone of the server</label></p>
  <input type="submit" value="Save">
</form>
