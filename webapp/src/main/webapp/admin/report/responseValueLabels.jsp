<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Response value labels of a report (ReportTextsAction.viewEditResponseValueLabels, forward
     "responseValueLabels"): the survey's questions (selectQuestions rows: column1 text, parameter4
     question number); each opens its labels with action=viewContinueEditResponseValueLabels,
     reportId and questionNo. --%>
<% String pageTitleKey = "report.text.responseValueCustomizedLabels"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="reportId" name="reportTextsForm" property="reportId" type="java.lang.Long"/>
<ul class="questions">
<logic:present name="reportTextsForm" property="selectQuestions">
<logic:iterate id="q" name="reportTextsForm" property="selectQuestions" type="com.bridalix.survey.view.util.TableRowBean">
<li><html:link page="<%= \"/admin/reportTexts.do?action=viewContinueEditResponseValueLabels&reportId=\" + reportId + \"&questionNo=\" + q.getParameter4() %>"><%= q.getColumn1() %></html:link></li>
</logic:iterate>
</logic:present>
</ul>
<p><html:link page="<%= \"/admin/report.do?action=viewReport&reportId=\" + reportId %>"><bean:message key="report.title"/></html:link></p>
</body>
</html>
