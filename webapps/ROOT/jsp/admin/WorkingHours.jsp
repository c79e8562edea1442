<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  WorkingHourConfigAction: state startTimeHr, startTimeMin, endTimeHr, endTimeMin; posts the same.
--%>
<c:set var="s" value="${viewContext.state}"/>
<form class="screen" method="post" action="<c:url value="/WorkingHours.do"/>">
  <input type="hidden" name="eventType" value="update">
  <table>
    <tr><td>Working hours start at</td>
        <td><input type="number" min="0" max="24" name="startTimeHr" value="<c:out value="${s.startTimeHr}"/>" aria-label="start hour"> :
            <input type="number" min="0" max="59" name="startTimeMin" value="<c:out value="${s.startTimeMin}"/>" aria-label="start minute"></td></tr>
    <tr><td>Working hours end at</td>
        <td><input type="number" min="0" max="24" name="endTimeHr" value="<c:out value="${s.endTimeHr}"/>" aria-label="end hour"> :
            <input type="number" min="0" max="59" name="endTimeMin" value="<c:out value="${s.endTimeMin}"/>" aria-label="end minute"></td></tr>
  </table>
  <p>The start must be before the end; the rest of the day counts as non-working hours.</p>
  <input type="submit" value="Save">
</form>
