<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/functions" prefix="fn" %><%--
  ResourceGroupActionHandler: posts groupName, radio (all|any), requestType (Create|Update) and up to
  three rules varCom<i>, oprCom<i>, const<i> (const1 and const2 always posted; a rule with an empty
  constant is left out) and constTwo<i> (the upper bound of an IP address range).
  ResourceGroupDeleteAction (/ResourceGroupDelete.do): posts GROUP_NAME.
  The groups are listed with their rules (ResourceGroupUtil.getAllResourceGroups and
  getResourceGroupInfo); editGroup=<name> fills the form with a group's rules to update it.
--%><%@ page import="com.adventnet.voip.server.util.ResourceGroupUtil,java.util.*" %><%
    List groups = new ArrayList();
    Map infos = new LinkedHashMap();
    for (Object g : ResourceGroupUtil.getAllResourceGroups()) {
        groups.add(g);
        try {
            infos.put(g, ResourceGroupUtil.getResourceGroupInfo((String) g));
        } catch (Exception e) {
            application.log("Cannot read the rules of the resource group " + g, e);
        }
    }
    pageContext.setAttribute("groups", groups);
    pageContext.setAttribute("infos", infos);
    String editGroup = request.getParameter("editGroup");
    pageContext.setAttribute("edit", editGroup == null ? null : infos.get(editGroup));
%>
<table id="groups">
  <tr><th>Group</th><th>Match</th><th>Rules</th><th></th></tr>
  <c:forEach var="g" items="${groups}">
    <c:set var="info" value="${infos[g]}"/>
    <tr><td><c:out value="${g}"/></td>
        <td>${info.any == 'checked' ? 'any' : 'all'}</td>
        <td><c:forEach var="i" begin="0" end="2"><c:set var="v" value="varCom${i}"/><c:set var="o" value="oprCom${i}"/><c:set var="k" value="const${i}"/><c:set var="k2" value="constTwo${i}"/>
            <c:if test="${not empty info[v]}"><c:out value="${info[v]} ${info[o]} ${info[k]}"/><c:if test="${not empty info[k2]}"> - <c:out value="${info[k2]}"/></c:if>; </c:if></c:forEach></td>
        <td><a href="<c:url value="/ResourceGroup.do"><c:param name="editGroup" value="${g}"/></c:url>">Edit</a></td></tr>
  </c:forEach>
</table>

<h3>${empty edit ? 'Create or update a resource group' : 'Update the resource group'}</h3>
<form class="screen" method="post" action="<c:url value="/ResourceGroup.do"/>" id="groupForm">
  <input type="hidden" name="eventType" value="save">
  <table>
    <tr><td><label for="requestType">Operation</label></td>
        <td><select name="requestType" id="requestType">
              <option value="Create">Create a new group</option>
              <option value="Update" ${empty edit ? '' : 'selected'}>Update an existing group</option>
            </select></td></tr>
    <tr><td><label for="groupName">Group name</label></td>
        <td><input name="groupName" id="groupName" required value="<c:out value="${edit.groupName}"/>"></td></tr>
    <tr><td>Endpoints that match</td>
        <td><label><input type="radio" name="radio" value="all" ${edit.any == 'checked' ? '' : 'checked'}> all rules</label>
            <label><input type="radio" name="radio" value="any" ${edit.any == 'checked' ? 'checked' : ''}> any rule</label></td></tr>
  </table>
  <table>
    <tr><th>Rule</th><th>Field</th><th>Operator</th><th>Value</th><th>Up to (IP address range)</th></tr>
    <c:forEach var="i" begin="0" end="2">
    <c:set var="v" value="varCom${i}"/><c:set var="o" value="oprCom${i}"/><c:set var="k" value="const${i}"/><c:set var="k2" value="constTwo${i}"/>
    <tr><td>${i + 1}</td>
        <td><select name="varCom${i}" aria-label="field of rule ${i + 1}">
              <c:forTokens var="f" items="URL:URL,IPAddress:IP address,ParticipantIdentifier:Participant identifier" delims=",">
              <option value="${fn:substringBefore(f, ':')}" ${edit[v] == fn:substringBefore(f, ':') ? 'selected' : ''}>${fn:substringAfter(f, ':')}</option>
              </c:forTokens>
            </select></td>
        <td><select name="oprCom${i}" aria-label="operator of rule ${i + 1}">
              <c:forTokens var="f" items="is:is,contains:contains,starts with:starts with,ends with:ends with,between:between (IP address)" delims=",">
              <option value="${fn:substringBefore(f, ':')}" ${edit[o] == fn:substringBefore(f, ':') ? 'selected' : ''}>${fn:substringAfter(f, ':')}</option>
              </c:forTokens>
            </select></td>
        <td><input name="const${i}" aria-label="value of rule ${i + 1}" value="<c:out value="${edit[k]}"/>"></td>
        <td><input name="constTwo${i}" aria-label="upper bound of rule ${i + 1}" value="<c:out value="${edit[k2]}"/>"></td></tr>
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
