<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey admin page (SurveyAdminAction.viewSurveyAdmin, forward "surveyAdmin"; the poll page
     "pollAdmin" shows the same): what surveyAdminForm holds about the survey, its status and
     responses, and links to the survey's screens with surveyId. --%>
<% String pageTitleKey = "survey.admin.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="surveyAdminForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="isPoll" name="surveyAdminForm" property="isPoll" type="java.lang.Boolean"/>
<% String q = "surveyId=" + surveyId;
   // the poll page ("pollAdmin") links the poll's own look and feel, behavior and preview screens
   String look = isPoll ? "viewPollLookFeel" : "viewSurveyLookFeel", behavior = isPoll ? "viewPollBehavior" : "viewSurveyBehavior",
       preview = isPoll ? "previewPoll" : "previewSurvey"; %>

<table class="surveyInfo">
<tr><td><bean:message key="global.name"/></td><td><bean:write name="surveyAdminForm" property="surveyName"/></td></tr>
<tr><td><bean:message key="view.survey.url"/></td><td><a href="<bean:write name="surveyAdminForm" property="surveyUrl"/>"><bean:write name="surveyAdminForm" property="surveyUrl"/></a></td></tr>
<tr><td><bean:message key="global.questions"/></td><td><bean:write name="surveyAdminForm" property="questionCount"/></td></tr>
<tr><td><bean:message key="view.survey.translations"/></td><td><bean:write name="surveyAdminForm" property="translationCount"/></td></tr>
<tr><td><bean:message key="view.survey.responsesComplete"/></td><td><bean:write name="surveyAdminForm" property="responsesComplete"/></td></tr>
<tr><td><bean:message key="view.survey.responsesOngoing"/></td><td><bean:write name="surveyAdminForm" property="responsesOngoing"/></td></tr>
<tr><td><bean:message key="view.survey.responsesStored"/></td><td><bean:write name="surveyAdminForm" property="responsesStored"/></td></tr>
<tr><td><bean:message key="view.survey.startDate"/></td><td><bean:write name="surveyAdminForm" property="startDate"/></td></tr>
<tr><td><bean:message key="view.survey.stopDate"/></td><td><bean:write name="surveyAdminForm" property="stopDate"/></td></tr>
</table>

<h2><bean:message key="view.survey.status"/></h2>
<ul class="status">
<logic:notEmpty name="surveyAdminForm" property="statusAvailable"><li><bean:write name="surveyAdminForm" property="statusAvailable"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="statusSchedule"><li><bean:write name="surveyAdminForm" property="statusSchedule"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="statusMaxResponses"><li><bean:write name="surveyAdminForm" property="statusMaxResponses"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="statusQuotasReached"><li><bean:write name="surveyAdminForm" property="statusQuotasReached"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="statusHasErrors"><li><bean:write name="surveyAdminForm" property="statusHasErrors"/>
  <html:link page="<%= \"/admin/surveyAdmin.do?action=viewErrors&\" + q %>"><bean:message key="view.survey.errors"/></html:link></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="statusLock"><li><bean:write name="surveyAdminForm" property="statusLock"/>
  <bean:write name="surveyAdminForm" property="statusLockedBy" ignore="true"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="anonymityMessage"><li><bean:write name="surveyAdminForm" property="anonymityMessage"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="authenticationMessage"><li><bean:write name="surveyAdminForm" property="authenticationMessage"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="multipleSubmissionsMessage"><li><bean:write name="surveyAdminForm" property="multipleSubmissionsMessage"/></li></logic:notEmpty>
<logic:notEmpty name="surveyAdminForm" property="maxResponsesMessage"><li><bean:write name="surveyAdminForm" property="maxResponsesMessage"/></li></logic:notEmpty>
</ul>
<p>
<logic:equal name="surveyAdminForm" property="isStatusLockEnabled" value="true">
<html:link page="<%= \"/admin/surveyAdmin.do?action=lock&\" + q %>"><bean:message key="view.survey.lock"/></html:link> |
</logic:equal>
<logic:equal name="surveyAdminForm" property="isStatusUnlockEnabled" value="true">
<html:link page="<%= \"/admin/surveyAdmin.do?action=unlock&\" + q %>"><bean:message key="view.survey.unlock"/></html:link> |
</logic:equal>
<html:link page="<%= \"/admin/surveyAdmin.do?action=reload&\" + q %>"><bean:message key="view.survey.reload"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewStartStopDates&\" + q %>"><bean:message key="view.survey.startStopDates"/></html:link>
</p>

<h2><bean:message key="view.survey.screens"/></h2>
<ul class="screens">
<li><html:link page="<%= \"/admin/questionList.do?action=viewQuestionList&\" + q %>"><bean:message key="global.questions"/></html:link></li>
<li><html:link page="<%= \"/admin/surveyTexts.do?action=viewSurveyTexts&\" + q %>"><bean:message key="view.survey.texts"/></html:link></li>
<li><html:link page="<%= \"/admin/surveyLookFeel.do?action=\" + look + \"&\" + q %>"><bean:message key="view.survey.lookFeel"/></html:link></li>
<li><html:link page="<%= \"/admin/surveyBehavior.do?action=\" + behavior + \"&\" + q %>"><bean:message key="view.survey.behavior"/></html:link></li>
<li><html:link page="<%= \"/admin/surveySecurity.do?action=viewSurveySecurity&\" + q %>"><bean:message key="view.survey.security"/></html:link></li>
<li><html:link page="<%= \"/admin/branching.do?action=viewBranchConditions&\" + q %>"><bean:message key="global.branching"/></html:link></li>
<li><html:link page="<%= \"/admin/pipingList.do?action=viewPipingList&\" + q %>"><bean:message key="view.survey.piping"/></html:link></li>
<li><html:link page="<%= \"/admin/quotas.do?action=viewQuotas&\" + q %>"><bean:message key="view.survey.quotas"/></html:link></li>
<li><html:link page="<%= \"/admin/languageList.do?action=viewLanguageList&\" + q %>"><bean:message key="view.survey.translations"/></html:link></li>
<li><html:link page="<%= \"/admin/invitation.do?action=viewListInvitations&\" + q %>"><bean:message key="view.survey.invitations"/></html:link></li>
<li><html:link page="<%= \"/admin/publish.do?action=viewPublishSurvey&\" + q %>"><bean:message key="view.survey.publish"/></html:link></li>
<li><html:link page="<%= \"/admin/preview.do?action=\" + preview + \"&\" + q %>"><bean:message key="global.preview"/></html:link></li>
<li><html:link page="<%= \"/admin/reportList.do?action=viewReportList&\" + q %>"><bean:message key="global.reports"/></html:link></li>
<li><html:link page="<%= \"/admin/responses.do?action=viewManageResponses&\" + q %>"><bean:message key="survey.responses"/></html:link></li>
</ul>
</body>
</html>
