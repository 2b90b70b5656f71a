<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The survey's errors (SurveyAdminAction.viewErrors, forward "surveyErrors"; "pollErrors" shows
     the same): the messages the action saved, shown by the header; posts action=fixErrors and
     surveyId to /admin/surveyAdmin.do to clear them. --%>
<% String pageTitleKey = "view.survey.errors"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyAdmin">
<html:hidden property="action" value="fixErrors"/>
<html:hidden property="surveyId"/>
<p><html:submit><bean:message key="view.survey.fixErrors"/></html:submit>
<html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveyAdminForm" paramProperty="surveyId"><bean:message key="survey.admin.title"/></html:link></p>
</html:form>
</body>
</html>
