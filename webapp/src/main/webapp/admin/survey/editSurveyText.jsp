<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The texts of the survey's questions and pages in one screen (EditSurveyTextAction.
     viewEditQuestionAndSectionTexts, forward "editSurveyText"): the fields as EditSurveyTextHTMLUtils
     writes them, posted with action=saveQuestionAndSectionTexts to /admin/editSurveyText.do. --%>
<% String pageTitleKey = "surveyadmin.translations.editTexts"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/editSurveyText">
<html:hidden property="surveyId"/>
<html:hidden property="lastUpdateTimestamp"/>
<logic:notEmpty name="editSurveyTextForm" property="surveyAttributesHtml">
<bean:write name="editSurveyTextForm" property="surveyAttributesHtml" filter="false"/>
</logic:notEmpty>
<logic:notEmpty name="editSurveyTextForm" property="iteratorBeans">
<logic:iterate id="item" name="editSurveyTextForm" property="iteratorBeans" type="com.bridalix.survey.view.admin.survey.EditSurveyTextIteratorBean">
<logic:notEmpty name="item" property="anchor"><a name="<bean:write name="item" property="anchor"/>"></a></logic:notEmpty>
<div class="<%= item.getIsUpToDate() ? "text" : "text changed" %>"><bean:write name="item" property="html" filter="false" ignore="true"/></div>
</logic:iterate>
</logic:notEmpty>
<p><label><html:checkbox property="saveAndReturn"/> <bean:message key="surveyadmin.translations.saveAndReturn"/></label>
<button type="submit" name="action" value="saveQuestionAndSectionTexts"><bean:message key="button.save"/></button>
<html:link page="/admin/surveyAdmin.do?action=viewSurveyAdmin" paramId="surveyId" paramName="editSurveyTextForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
