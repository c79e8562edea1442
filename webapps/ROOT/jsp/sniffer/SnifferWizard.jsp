<%@ page contentType="text/html;charset=UTF-8" import="java.util.*,com.adventnet.voip.server.qos.QoSMonitor" %><%@
    taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %><%--
  SnifferWizard: page 3 settings, page 4 the protocols seen per interface ("test now"; STOPPROCESSING
  stops it), page 5 the settings to save. The fields of each page go into the session attribute
  "snifferHash" that the controller reads (flags as "true"/"false"); saving posts an event, on
  which the controller adds or updates the row from that hash. State: showpage and the stored settings.
--%><%!
    static final String[] FIELDS = { "INTERFACENAME", "DESCRIPTION", "IPADDRESS", "MACADDRESS", "SIPPORT", "SKINNYPORT",
        "H225PORT", "FILTERSTRING", "LOGLEVEL", "RTPQOS", "RTCPQOS", "ISNATUSED", "ISREGPROCESSED",
        "ISRAWPACKETPROCESSED", "ISENABLED", "ISPROMISCUOUS", "SIPINFO", "SKINNYINFO", "H323INFO",
        "SIGNALING_UNMON_TIME", "RTP_INTERRUPT_TIME", "isSnifferUpdated" };
    static final String[] FLAGS = { "RTPQOS", "RTCPQOS", "ISNATUSED", "ISREGPROCESSED", "ISRAWPACKETPROCESSED",
        "ISENABLED", "ISPROMISCUOUS", "SIPINFO", "SKINNYINFO", "H323INFO" };
%><%
    HashMap hash = (HashMap) session.getAttribute("snifferHash");
    if (hash == null) {
        hash = new HashMap();
    }
    for (String f : FIELDS) {
        if (request.getParameter(f) != null) {
            hash.put(f, request.getParameter(f));
        }
    }
    HashMap[] ifs = QoSMonitor.getInterfaceDetails();
    String chosen = (String) hash.get("INTERFACENAME");
    for (int i = 0; ifs != null && i < ifs.length; i++) {
        if (ifs[i].get("INTERFACE").equals(chosen)) {
            hash.put("DESCRIPTION", String.valueOf(ifs[i].get("DESCRIPTION")));
            hash.put("IPADDRESS", String.valueOf(ifs[i].get("IPADDRESS")));
            hash.put("MACADDRESS", String.valueOf(ifs[i].get("MACADDRESS")));
        }
    }
    session.setAttribute("snifferHash", hash);
    request.setAttribute("interfaces", ifs);
    request.setAttribute("h", hash);
    request.setAttribute("flags", FLAGS);
%><c:set var="st" value="${viewContext.state}"/><c:set var="page" value="${empty st.showpage ? '3' : st.showpage}"/>
<p>Step: <a href="?showpage=3">1 settings</a> | <a href="?showpage=4">2 test</a> | <a href="?showpage=5">3 save</a></p>
<c:choose>
<c:when test="${page == '3'}">
<form class="screen" method="post" action="<c:url value="/SnifferWizard.do"/>">
  <input type="hidden" name="showpage" value="4"><input type="hidden" name="isSnifferUpdated" value="true">
  <%-- Skinny and H.323 switches are shown in the Professional edition only --%>
  <c:forEach var="f" items="SKINNYINFO,H323INFO"><c:if test="${empty st[f]}"><input type="hidden" name="${f}" value="false"></c:if></c:forEach>
  <table>
    <tr><td>Interface</td><td><select name="INTERFACENAME">
      <c:forEach var="i" items="${interfaces}">
        <option value="<c:out value="${i.INTERFACE}"/>" ${i.INTERFACE == (empty h.INTERFACENAME ? st.INTERFACENAME : h.INTERFACENAME) ? 'selected' : ''}><c:out value="${i.INTERFACE} (${i.IPADDRESS})"/></option>
      </c:forEach></select></td></tr>
    <c:forEach var="f" items="SIPPORT,SKINNYPORT,H225PORT,FILTERSTRING,LOGLEVEL,SIGNALING_UNMON_TIME,RTP_INTERRUPT_TIME">
    <tr><td>${f}</td><td><input type="text" name="${f}" value="<c:out value="${empty h[f] ? st[f] : h[f]}"/>"></td></tr>
    </c:forEach>
    <c:forEach var="f" items="${flags}"><c:if test="${!(f == 'SKINNYINFO' || f == 'H323INFO') || !empty st[f]}">
    <tr><td>${f}</td><td><input type="checkbox" name="${f}" value="true" ${(empty h[f] ? st[f] : h[f]) == 'true' ? 'checked' : ''}><input type="hidden" name="${f}" value="false"></td></tr>
    </c:if></c:forEach>
  </table>
  <input type="submit" value="Next">
</form>
</c:when>
<c:when test="${page == '4'}">
  <p>Packets seen on each interface with these settings:
    <a href="<c:url value="/SnifferWizard.do?showpage=4&testnow=true"/>">Test now</a> |
    <a href="<c:url value="/SnifferWizard.do?showpage=4&STOPPROCESSING=true"/>">Stop</a></p>
  <table border="1" cellspacing="0" cellpadding="3">
    <tr><th>Interface</th><th>SIP</th><th>Skinny</th><th>RTP</th><th>RTCP</th><th>H.323</th></tr>
    <c:forEach var="i" varStatus="s" items="${interfaces}"><c:set var="p" value="${protocolDetails[s.index]}"/>
    <tr><td><c:out value="${i.INTERFACE}"/></td><c:forEach var="k" items="SIPPKTS,SKINNYPKTS,RTPPKTS,RTCPPKTS,H323PKTS">
      <td><c:out value="${empty p ? '-' : p[k]}"/></td></c:forEach></tr>
    </c:forEach>
  </table>
  <p><a href="?showpage=5">Next</a></p>
</c:when>
<c:otherwise>
<form class="screen" method="post" action="<c:url value="/SnifferWizard.do"/>">
  <input type="hidden" name="eventType" value="save">
  <table>
    <c:forEach var="e" items="${h}"><tr><td>${e.key}</td><td><c:out value="${e.value}"/></td></tr></c:forEach>
  </table>
  <input type="submit" value="Save">
</form>
</c:otherwise>
</c:choose>
