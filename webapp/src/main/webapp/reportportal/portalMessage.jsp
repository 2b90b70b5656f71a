<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report portal site /rptp.do (ReportPortalSiteAction, forward "portalMessage"): the message the
     action put in reportPortalSiteForm.message (a loading error, or the logout notice). --%>
<html>
<head><title><bean:message key="reportportal.portal"/></title></head>
<body>
<h1><bean:message key="reportportal.portal"/></h1>
<p class="message"><bean:write name="reportPortalSiteForm" property="message"/></p>
</body>
</html>
