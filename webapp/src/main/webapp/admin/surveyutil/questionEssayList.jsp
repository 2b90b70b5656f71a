<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The in-text elements of a question (QuestionEssayAction.viewList, forward "questionEssayList"; a
     popup of the question editor): questionFieldForm.essayFields (column1 tag, column3 type,
     column4 validation, parameter1 index) with links to edit, insert and delete them
     (fieldIndex) and to add one, all on /admin/questionEssay.do. --%>
<% String pageTitleKey = "question.field.listTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="sid" name="questionFieldForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="qno" name="questionFieldForm" property="questionNo" type="java.lang.Integer"/>
<% String base = "/admin/questionEssay.do?surveyId=" + sid + "&questionNo=" + qno; %>
<p><html:link page="<%= base + \"&action=viewAddField\" %>"><bean:message key="question.field.addTitle"/></html:link></p>
<table class="fields">
<logic:notEmpty name="questionFieldForm" property="essayFields">
<logic:iterate id="f" name="questionFieldForm" property="essayFields" type="com.bridalix.survey.view.util.TableRowBean">
<tr><% if (f.getParameter1() == null) { %><td colspan="4"><bean:write name="f" property="column1"/></td><% } else { String at = "&fieldIndex=" + f.getParameter1(); %>
  <td><html:link page="<%= base + \"&action=viewEditField\" + at %>"><bean:write name="f" property="column1"/></html:link></td>
  <td><bean:write name="f" property="column3" ignore="true"/></td><td><bean:write name="f" property="column4" ignore="true" filter="false"/></td>
  <td><html:link page="<%= base + \"&action=insertField\" + at %>"><bean:message key="question.field.insert"/></html:link> |
      <html:link page="<%= base + \"&action=deleteField\" + at %>"><bean:message key="button.delete"/></html:link></td><% } %></tr>
</logic:iterate>
</logic:notEmpty>
</table>
</body>
</html>
