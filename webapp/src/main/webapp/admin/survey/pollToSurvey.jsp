<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Turn a poll into a survey (PollAction.viewPollToSurvey, forward "pollToSurvey"): posts
     action=pollToSurvey with surveyId to /admin/poll.do. --%>
<% String pageTitleKey = "survey.pollToSurvey"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/poll">
<html:hidden property="action" value="pollToSurvey"/>
<html:hidden property="surveyId"/>
<p><bean:message key="surveyadmin.poll.toSurvey"/></p>
<p><html:submit><bean:message key="surveyadmin.ok"/></html:submit>
<html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="pollForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
