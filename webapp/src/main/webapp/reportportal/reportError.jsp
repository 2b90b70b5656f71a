<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report delivery /rpt.do (ReportForwardAction, forward "reportError"): the report file could not
     be made; the retry link asks again with isRetry=true (reportForwardForm.retryURL). --%>
<html>
<head><title><bean:message key="reportportal.reportError"/></title></head>
<body>
<h1><bean:message key="reportportal.reportError"/></h1>
<logic:notEmpty name="reportForwardForm" property="retryURL">
<p><a href="<bean:write name="reportForwardForm" property="retryURL"/>"><bean:message key="reportportal.retry"/></a></p>
</logic:notEmpty>
</body>
</html>
