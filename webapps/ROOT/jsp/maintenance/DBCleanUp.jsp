<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  DBCleanUpAction: model = schedulerType (day|week), dayScheduler (every n days) or weeklyScheduler
  (1 = Sunday .. 7 = Saturday), timerHour, timerMinute, cleanUpDur, durationUnits (days|weeks),
  regisCleanUpDur (days), regisTimerHour, regisTimerMinute; posts the same names.
--%>
<c:set var="m" value="${viewContext.viewModel}"/>
<c:set var="day" value="${m.schedulerType != 'week'}"/>
<form class="screen" method="post" action="<c:url value="/DBCleanUp.do"/>">
  <input type="hidden" name="eventType" value="update">
  <fieldset>
    <legend>Data clean-up</legend>
    <table>
      <tr><td><label for="cleanUpDur">Keep data of the last</label></td>
          <td><input type="number" min="1" name="cleanUpDur" id="cleanUpDur" required value="<c:out value="${m.cleanUpDur}"/>">
              <select name="durationUnits" aria-label="unit">
                <option value="days" ${m.durationUnits == 'days' ? 'selected' : ''}>days</option>
                <option value="weeks" ${m.durationUnits == 'weeks' ? 'selected' : ''}>weeks</option>
              </select></td></tr>
      <tr><td>Run</td>
          <td><label><input type="radio" name="schedulerType" value="day" ${day ? 'checked' : ''}> every</label>
              <input type="number" min="1" name="dayScheduler" value="<c:out value="${empty m.dayScheduler ? 1 : m.dayScheduler}"/>" aria-label="days"> day(s)<br>
              <label><input type="radio" name="schedulerType" value="week" ${day ? '' : 'checked'}> weekly on</label>
              <select name="weeklyScheduler" aria-label="day of the week">
                <c:forEach var="d" items="Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday" varStatus="i">
                  <option value="${i.count}" ${i.count == m.weeklyScheduler ? 'selected' : ''}>${d}</option>
                </c:forEach>
              </select></td></tr>
      <tr><td>at</td>
          <td><input type="number" min="0" max="23" name="timerHour" required value="<c:out value="${m.timerHour}"/>" aria-label="hour"> :
              <input type="number" min="0" max="59" name="timerMinute" required value="<c:out value="${m.timerMinute}"/>" aria-label="minute"></td></tr>
    </table>
  </fieldset>
  <fieldset>
    <legend>Registration clean-up (daily)</legend>
    <table>
      <tr><td><label for="regisCleanUpDur">Keep registrations of the last</label></td>
          <td><input type="number" min="1" name="regisCleanUpDur" id="regisCleanUpDur" required value="<c:out value="${m.regisCleanUpDur}"/>"> days</td></tr>
      <tr><td>at</td>
          <td><input type="number" min="0" max="23" name="regisTimerHour" required value="<c:out value="${m.regisTimerHour}"/>" aria-label="registration hour"> :
              <input type="number" min="0" max="59" name="regisTimerMinute" required value="<c:out value="${m.regisTimerMinute}"/>" aria-label="registration minute"></td></tr>
    </table>
  </fieldset>
  <input type="submit" value="Save">
</form>
