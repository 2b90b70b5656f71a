<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report delivery /rpt.do (ReportForwardAction, forward "reportNotFound"): no report id, no such report, an unsupported file type or a failure. --%>
<html>
<head><title><bean:message key="reportportal.reportNotFound"/></title></head>
<body>
<h1><bean:message key="reportportal.reportNotFound"/></h1>
</body>
</html>
