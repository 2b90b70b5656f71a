<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Start and stop dates (SurveyAdminAction.viewStartStopDates, forward "startStopDates"): posts action=saveStartStopDates, surveyId, startDate and stopDate (in the form's datePattern) to /admin/surveyAdmin.do. --%>
<% String pageTitleKey = "view.survey.startStopDates"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyAdmin">
<html:hidden property="action" value="saveStartStopDates"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><bean:message key="global.name"/></td><td><bean:write name="surveyAdminForm" property="surveyName"/></td></tr>
<tr><td><bean:message key="view.survey.datePattern"/></td><td><bean:write name="surveyAdminForm" property="datePattern"/></td></tr>
<tr><td><label for="startDate"><bean:message key="view.survey.startDate"/></label></td>
    <td><html:text property="startDate" styleId="startDate" size="60"/></td></tr>
<tr><td><label for="stopDate"><bean:message key="view.survey.stopDate"/></label></td>
    <td><html:text property="stopDate" styleId="stopDate" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
