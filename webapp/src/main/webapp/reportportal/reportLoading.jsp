<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report delivery /rpt.do (ReportForwardAction, forward "reportLoading"): the report file is being
     made; shows the progress (reportForwardForm.percentCompleted when showProgress) and asks for the
     same URL again after a few seconds. --%>
<html>
<head>
<title><bean:message key="global.loading"/></title>
<meta http-equiv="refresh" content="3">
</head>
<body>
<h1><bean:message key="global.loading"/></h1>
<logic:equal name="reportForwardForm" property="showProgress" value="true">
<p class="progress"><bean:write name="reportForwardForm" property="percentCompleted"/> %</p>
</logic:equal>
</body>
</html>
