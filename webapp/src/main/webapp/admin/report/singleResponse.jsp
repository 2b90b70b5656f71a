<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- One respondent's answers (ResponsesAction.viewSingleResponse, forward "singleResponse"):
     invitee, language, dates, the respondent's attributes (LabelValueBean) and per question the
     question and the answer (responseHtml: OptionBean label the question, value the answer, both
     HTML). --%>
<% String pageTitleKey = "global.respondent"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table class="respondent">
<tr><td><bean:message key="global.respondent"/></td><td class="respondentId"><bean:write name="responsesForm" property="respondentId"/></td></tr>
<logic:notEmpty name="responsesForm" property="inviteeName"><tr><td><bean:message key="global.name"/></td><td><bean:write name="responsesForm" property="inviteeName"/></td></tr></logic:notEmpty>
<logic:notEmpty name="responsesForm" property="inviteeEmail"><tr><td><bean:message key="global.email"/></td><td><bean:write name="responsesForm" property="inviteeEmail"/></td></tr></logic:notEmpty>
<tr><td><bean:message key="report.language"/></td><td><bean:write name="responsesForm" property="responseLanguage" ignore="true"/></td></tr>
<tr><td><bean:message key="respondentList.startDate"/></td><td><bean:write name="responsesForm" property="startDate" ignore="true"/></td></tr>
<tr><td><bean:message key="respondentList.completed"/></td><td><bean:write name="responsesForm" property="completedDate" ignore="true"/></td></tr>
<logic:present name="responsesForm" property="respondentAttributes">
<logic:iterate id="a" name="responsesForm" property="respondentAttributes" type="org.apache.struts.util.LabelValueBean">
<tr><td><bean:write name="a" property="label"/></td><td><bean:write name="a" property="value"/></td></tr>
</logic:iterate>
</logic:present>
</table>
<table class="answers">
<logic:present name="responsesForm" property="responseHtml">
<logic:iterate id="o" name="responsesForm" property="responseHtml" type="com.bridalix.survey.view.util.OptionBean">
<tr><td class="question"><bean:write name="o" property="label" filter="false"/></td><td class="answer"><bean:write name="o" property="value" filter="false"/></td></tr>
</logic:iterate>
</logic:present>
</table>
</body>
</html>
