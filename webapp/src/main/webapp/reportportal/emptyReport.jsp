<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report delivery /rpt.do (ReportForwardAction, forward "emptyReport"): the report has no data or its survey no questions. --%>
<html>
<head><title><bean:message key="reportportal.emptyReport"/></title></head>
<body>
<h1><bean:message key="reportportal.emptyReport"/></h1>
</body>
</html>
