<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a report element (ReportStructureAction.viewEditReportElement, forward "reportElementEdit"), first step:
     name, heading, description and the questions (selectQuestions rows: parameter2 " checked " or "",
     parameter4 question number) as selectedQuestionNos. The element's other settings pass on
     hidden to the next step (action=viewContinueReportElement), which shows them. --%>
<% String pageTitleKey = "reportElement.editTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportStructure">
<html:hidden property="action" value="viewContinueReportElement"/>
<html:hidden property="reportId"/>
<html:hidden property="elementPos"/>
<html:hidden property="numericPrecision"/>
<%@ include file="/admin/report/reportElementSettings.jspf" %>
<table>
<tr><td><label for="elementName"><bean:message key="global.name"/></label></td>
    <td><html:text property="elementName" styleId="elementName" size="60"/></td></tr>
<tr><td><label for="heading"><bean:message key="report.heading"/></label></td>
    <td><html:text property="heading" styleId="heading" size="60"/></td></tr>
<tr><td><label for="description"><bean:message key="global.description"/></label></td>
    <td><html:textarea property="description" styleId="description" rows="3" cols="60"/></td></tr>
</table>
<table class="questions">
<logic:present name="reportStructureForm" property="selectQuestions">
<logic:iterate id="q" name="reportStructureForm" property="selectQuestions" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><input type="checkbox" name="selectedQuestionNos" value="<%= q.getParameter4() %>"<%= q.getParameter2() %>></td><td><%= q.getColumn1() %></td></tr>
</logic:iterate>
</logic:present>
</table>
<html:submit><bean:message key="button.next"/></html:submit>
<html:link page="/admin/reportStructure.do?action=viewEditStructure" paramId="reportId" paramName="reportStructureForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
