<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Publish a poll (PublishAction.viewPublishSurvey, forward "pollPublish"): the poll's HTML to
     put on a page, in each of its languages (publishLinks). --%>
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
<p><html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&\" + s %>"><bean:message key="survey.admin.title"/></html:link></p>
</body>
</html>
