<%@ page contentType="text/html;charset=UTF-8" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  LicenseViewController: state trLicEPCount (ServerProps TRY_MONEP_CNT).
  The trial form (shown to a trial user, type "T", only: the controller takes any other post for a
  licence upload) posts trialEndpointCount with applyHidden/revertHidden (both always posted).
  The upload form is multipart: part 1 a text field, part 2 the licence file (the controller reads
  the parts by position); eventType goes in the URL, as the body is not parsed before the controller.
--%>
<h3>Apply a license</h3>
<form class="screen" method="post" enctype="multipart/form-data"
      action="<c:url value="/License.do?eventType=upload"/>" id="licenseForm">
  <input type="hidden" name="licenseAction" value="upload">
  <label for="licenseFile">License file</label> <input type="file" name="licenseFile" id="licenseFile" required>
  <input type="submit" value="Apply">
</form>

<h3>Trial</h3>
<% pageContext.setAttribute("userType", com.adventnet.tools.prevalent.Wield.getInstance().getUserType()); %>
<c:if test="${userType != 'T'}">
<p id="trialNote">The number of endpoints monitored during a trial can be set with a trial license only
  (this license: user type <c:out value="${userType}"/>; endpoints set for a trial:
  <c:out value="${empty viewContext.state.trLicEPCount ? '0' : viewContext.state.trLicEPCount}"/>).</p>
</c:if>
<c:if test="${userType == 'T'}">
<form class="screen" method="post" action="<c:url value="/License.do"/>" id="trialForm">
  <input type="hidden" name="eventType" value="trial">
  <input type="hidden" name="applyHidden" value="true">
  <input type="hidden" name="revertHidden" value="false">
  <p>Endpoints monitored during a trial (0: the license's own count; now
    <c:out value="${empty viewContext.state.trLicEPCount ? '0' : viewContext.state.trLicEPCount}"/>):</p>
  <input type="number" min="0" name="trialEndpointCount" aria-label="trial endpoint count"
         value="<c:out value="${viewContext.state.trLicEPCount}"/>">
  <input type="submit" value="Save"
         onclick="this.form.applyHidden.value='true'; this.form.revertHidden.value='false';">
  <input type="submit" value="Reset to the license's count"
         onclick="this.form.applyHidden.value='false'; this.form.revertHidden.value='true';">
</form>
</c:if>
