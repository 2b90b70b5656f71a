<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Custom question numbers (CustomQuestionNumbersAction.viewCustomQuestionNumbers, forward
     "customQuestionNumbers"): one field q_<n> per question (customQuestionNumberBeans), posted with
     action=saveCustomQuestionNumbers to /admin/customQuestionNumbers.do; an empty field clears the
     question's own number. --%>
<% String pageTitleKey = "surveyadmin.customQuestionNumbers"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/customQuestionNumbers">
<html:hidden property="action" value="saveCustomQuestionNumbers"/>
<html:hidden property="surveyId"/>
<table>
<logic:notEmpty name="customQuestionNumbersForm" property="customQuestionNumberBeans">
<logic:iterate id="qb" name="customQuestionNumbersForm" property="customQuestionNumberBeans" type="com.bridalix.survey.view.util.FormElementListBean">
<tr><td><bean:write name="qb" property="index"/></td><td><bean:write name="qb" property="label"/></td>
    <td><input type="text" name="<%= qb.getElementName() %>" value="<bean:write name="qb" property="value" ignore="true"/>" size="8"/></td></tr>
</logic:iterate>
</logic:notEmpty>
<tr><td></td><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyLookFeel.do?action=viewSurveyLookFeel" paramId="surveyId" paramName="customQuestionNumbersForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
