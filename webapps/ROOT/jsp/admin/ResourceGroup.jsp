<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  ResourceGroupActionHandler: posts groupName, radio (all|any), requestType (Create|Update) and up to
  three rules varCom<i>, oprCom<i>, const<i> (const1 and const2 always posted; a rule with an empty
  constant is left out) and constTwo<i> (the upper bound of an IP address range).
  ResourceGroupDeleteAction (/ResourceGroupDelete.do): posts GROUP_NAME.
--%>
<form class="screen" method="post" action="<c:url value="/ResourceGroup.do"/>" id="groupForm">
  <input type="hidden" name="eventType" value="save">
  <table>
    <tr><td><label for="requestType">Operation</label></td>
        <td><select name="requestType" id="requestType">
              <option value="Create">Create a new group</option>
              <option value="Update">Update an existing group</option>
            </select></td></tr>
    <tr><td><label for="groupName">Group name</label></td>
        <td><input name="groupName" id="groupName" required></td></tr>
    <tr><td>Endpoints that match</td>
        <td><label><input type="radio" name="radio" value="all" checked> all rules</label>
            <label><input type="radio" name="radio" value="any"> any rule</label></td></tr>
  </table>
  <table>
    <tr><th>Rule</th><th>Field</th><th>Operator</th><th>Value</th><th>Up to (IP address range)</th></tr>
    <c:forEach var="i" begin="0" end="2">
    <tr><td>${i + 1}</td>
        <td><select name="varCom${i}" aria-label="field of rule ${i + 1}">
              <option value="URL">URL</option>
              <option value="IPAddress">IP address</option>
              <option value="ParticipantIdentifier">Participant identifier</option>
            </select></td>
        <td><select name="oprCom${i}" aria-label="operator of rule ${i + 1}">
              <option value="is">is</option>
              <option value="contains">contains</option>
              <option value="starts with">starts with</option>
              <option value="ends with">ends with</option>
              <option value="between">between (IP address)</option>
            </select></td>
        <td><input name="const${i}" aria-label="value of rule ${i + 1}"></td>
        <td><input name="constTwo${i}" aria-label="upper bound of rule ${i + 1}"></td></tr>
    </c:forEach>
  </table>
  <p>An IP address rule needs the operator "between" and both bounds. A rule with an empty value
    is left out (the first rule is always used).</p>
  <input type="submit" value="Save">
</form>

<h3>Delete a resource group</h3>
<form class="screen" method="post" action="<c:url value="/ResourceGroupDelete.do"/>" id="deleteGroupForm">
  <label for="GROUP_NAME">Group name</label> <input name="GROUP_NAME" id="GROUP_NAME" required>
  <input type="submit" value="Delete">
</form>
