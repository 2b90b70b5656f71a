<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Publish a survey (PublishAction.viewPublishSurvey, forward "surveyPublish"): the survey's
     address (or HTML) in each of its languages (publishLinks), with links to print the survey and
     to the phone interviewers. --%>
<% String pageTitleKey = "surveyadmin.publish.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="publishForm" property="surveyId" type="java.lang.Long"/>
<% String s = "surveyId=" + surveyId; %>
<table>
<tr><th><bean:message key="surveyadmin.translations.language"/></th><th><bean:message key="surveyadmin.publish.link"/></th></tr>
<logic:notEmpty name="publishForm" property="publishLinks">
<logic:iterate id="row" name="publishForm" property="publishLinks" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="row" property="column1" filter="false"/></td><td><bean:write name="row" property="column2" filter="false"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<p><html:link page="<%= \"/admin/publish.do?action=viewPrintSurvey&\" + s %>"><bean:message key="surveyadmin.publish.print"/></html:link> |
<html:link page="<%= \"/admin/publish.do?action=viewPhoneInterview&\" + s %>"><bean:message key="surveyadmin.publish.interviewers"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&\" + s %>"><bean:message key="survey.admin.title"/></html:link></p>
</body>
</html>
