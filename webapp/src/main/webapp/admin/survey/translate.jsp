<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A translator translates the survey (EditSurveyTextAction.viewTranslateAsTranslator, forward
     "translate"; no admin login: the translator's key tkey and language langCo): the survey's texts
     with their fields as EditSurveyTextHTMLUtils writes them (surveyAttributesHtml, iteratorBeans),
     posted with action=saveTranslateAsTranslator to /admin/translate.do. --%>
<% String pageTitleKey = "surveyadmin.translations.translate"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/translate">
<html:hidden property="surveyId"/>
<html:hidden property="lastUpdateTimestamp"/>
<html:hidden property="languageCode"/>
<input type="hidden" name="langCo" value="<bean:write name="editSurveyTextForm" property="languageCode" ignore="true"/>"/>
<input type="hidden" name="tkey" value="<bean:write name="editSurveyTextForm" property="translatorKey" ignore="true"/>"/>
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
<button type="submit" name="action" value="saveTranslateAsTranslator"><bean:message key="button.save"/></button>
<button type="submit" name="action" value="cancelTranslateAsTranslator"><bean:message key="button.cancel"/></button></p>
</html:form>
</body>
</html>
