<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The default report portal layout (/rptp.do, ReportPortalSiteAction forwards to the template's
     template.jsp): the portal's heading, its logout link (HTML, for portals behind a login) and the
     items of its one zone (reportPortalSiteForm.zone1Items: ReportPortalItemBean, type 0 a text,
     type 1 a link with an optional icon). --%>
<html>
<head><title><bean:write name="reportPortalSiteForm" property="portalTitle" ignore="true"/></title></head>
<body>
<h1><bean:write name="reportPortalSiteForm" property="portalTitle" ignore="true"/></h1>
<bean:write name="reportPortalSiteForm" property="logoutLink" filter="false" ignore="true"/>
<ul class="items">
<logic:iterate id="item" name="reportPortalSiteForm" property="zone1Items" type="com.bridalix.survey.view.admin.reportportal.ReportPortalItemBean">
<% if (item.getType() == 1) { %>
<li class="link"><a href="<bean:write name="item" property="link"/>" title="<bean:write name="item" property="iconTitle" ignore="true"/>"><logic:notEmpty name="item" property="icon"><img src="<bean:write name="item" property="icon"/>" alt="<bean:write name="item" property="iconAlt" ignore="true"/>"> </logic:notEmpty><bean:write name="item" property="text" ignore="true"/></a></li>
<% } else { %>
<li class="text"><bean:write name="item" property="text" ignore="true"/></li>
<% } %>
</logic:iterate>
</ul>
</body>
</html>
