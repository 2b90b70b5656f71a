<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey security (SurveySecurityAction.viewSurveySecurity, forward "surveySecurity"): posts
     action=saveSurveySecurity to /admin/surveySecurity.do with authenticationType (0 none, 1 one
     password, 2 passwords given to invitees, 3 a survey login plugin named by authPluginClass), the
     password and invitationsAnonymity (0 off, 1 partly, 2 full). --%>
<% String pageTitleKey = "survey.security.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveySecurity">
<html:hidden property="action" value="saveSurveySecurity"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><bean:message key="surveyadmin.security.authentication"/></td>
    <td><label><html:radio property="authenticationType" value="0"/> <bean:message key="survey.security.authTypeNoAuthentication"/></label><br/>
    <label><html:radio property="authenticationType" value="1"/> <bean:message key="survey.security.authTypeFixedPassword"/></label>
    <html:password property="password" redisplay="true" size="30"/><br/>
    <label><html:radio property="authenticationType" value="2"/> <bean:message key="survey.security.authTypePasswordAssigned"/></label><br/>
    <logic:equal name="surveySecurityForm" property="authPluginsExists" value="true">
    <label><html:radio property="authenticationType" value="3"/> <bean:message key="survey.security.authTypePlugin"/></label>
    <html:select property="authPluginClass"><html:optionsCollection property="surveyLoginPluginList" value="pluginClassName" label="pluginTitle"/></html:select>
    </logic:equal></td></tr>
<tr><td><bean:message key="surveyadmin.security.anonymity"/></td>
    <td><label><html:radio property="invitationsAnonymity" value="0"/> <bean:message key="survey.security.anonymityOff"/></label><br/>
    <label><html:radio property="invitationsAnonymity" value="1"/> <bean:message key="survey.security.anonymityPartly"/></label><br/>
    <label><html:radio property="invitationsAnonymity" value="2"/> <bean:message key="survey.security.anonymityFull"/></label></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="surveySecurityForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
