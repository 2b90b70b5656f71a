<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean" %>
<%-- The survey's questions (QuestionListAction.viewQuestionList, forward "questionList"): the
     pages (sections), their texts and the questions as the survey shows them, from questionListForm's
     iteratorBeans, with links to edit, insert, move and delete questions (/admin/question.do,
     /admin/questionList.do), to add, edit, move and delete pages (/admin/section.do) and texts
     (/admin/sectionText.do), and to set or remove page breaks. --%>
<% String pageTitleKey = "global.questions"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="questionListForm" property="surveyId" type="java.lang.Long"/>
<%
  String s = "surveyId=" + surveyId;
  String q = "/admin/question.do?" + s;
  String ql = "/admin/questionList.do?" + s;
  String sec = "/admin/section.do?" + s;
  String st = "/admin/sectionText.do?" + s;
%>
<p><html:link page="<%= ql + \"&action=setPageBreaks\" %>"><bean:message key="surveyadmin.questions.setPageBreaks"/></html:link> |
<html:link page="<%= ql + \"&action=removePageBreaks\" %>"><bean:message key="surveyadmin.questions.removePageBreaks"/></html:link> |
<html:link page="<%= \"/admin/questionLibraryCopy.do?action=viewLibraryList&\" + s %>"><bean:message key="surveyadmin.questionLib.title"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&\" + s %>"><bean:message key="survey.admin.title"/></html:link></p>
<logic:notEmpty name="questionListForm" property="iteratorBeans">
<table class="questionList">
<logic:iterate id="item" name="questionListForm" property="iteratorBeans" type="com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean">
<% String secNo = "&sectionNo=" + item.getSectionNo(); String qNo = "&questionNo=" + item.getQuestionNo(); %>
<logic:equal name="item" property="isSection" value="true">
<tr class="section"><td colspan="2"><a name="<%= item.getAnchor() %>"></a><h2><bean:message key="surveyadmin.questions.page"/> <%= item.getSectionNo() %>
  <logic:notEmpty name="item" property="htmlToDisplay">: <bean:write name="item" property="htmlToDisplay" filter="false"/></logic:notEmpty></h2>
  <html:link page="<%= sec + \"&action=viewEditSection\" + secNo %>"><bean:message key="surveyadmin.edit"/></html:link>
  <logic:equal name="item" property="isMoveUpEnabled" value="true">| <html:link page="<%= ql + \"&action=moveSection&moveDirection=moveUp\" + secNo %>"><bean:message key="surveyadmin.moveUp"/></html:link></logic:equal>
  <logic:equal name="item" property="isMoveDownEnabled" value="true">| <html:link page="<%= ql + \"&action=moveSection&moveDirection=moveDown\" + secNo %>"><bean:message key="surveyadmin.moveDown"/></html:link></logic:equal>
  <logic:equal name="item" property="isSectionDeleteLinkEnabled" value="true">| <html:link page="<%= ql + \"&action=deleteSection\" + secNo %>"><bean:message key="button.delete"/></html:link></logic:equal>
</td></tr>
</logic:equal>
<logic:equal name="item" property="isIntro" value="true">
<tr class="intro"><td colspan="2"><bean:write name="item" property="htmlToDisplay" filter="false" ignore="true"/></td></tr>
</logic:equal>
<logic:notEmpty name="item" property="textBefore">
<tr class="text"><td colspan="2"><bean:write name="item" property="textBefore" filter="false"/>
  <html:link page="<%= st + \"&action=viewEditSectionText&index=\" + item.getTextBeforeIndex() + secNo %>"><bean:message key="surveyadmin.edit"/></html:link>
  <html:link page="<%= ql + \"&action=deleteSectionText&textIndex=\" + item.getTextBeforeIndex() + secNo %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:notEmpty>
<logic:equal name="item" property="isNewTextBeforeLinkEnabled" value="true">
<tr><td colspan="2"><html:link page="<%= st + \"&action=viewAddSectionText&index=\" + item.getTextBeforeIndex() + secNo %>"><bean:message key="surveyadmin.questions.addText"/></html:link></td></tr>
</logic:equal>
<logic:equal name="item" property="isQuestion" value="true">
<tr class="question"><td><a name="<%= item.getAnchor() %>"></a><%= item.getQuestionNo() %></td>
  <td><bean:write name="item" property="htmlToDisplay" filter="false"/><br/>
  <html:link page="<%= q + \"&action=viewEditQuestion\" + qNo %>"><bean:message key="surveyadmin.edit"/></html:link> |
  <html:link page="<%= q + \"&action=insertQuestion\" + qNo %>"><bean:message key="surveyadmin.questions.insert"/></html:link> |
  <logic:equal name="item" property="isMoveUpEnabled" value="true"><html:link page="<%= ql + \"&action=moveQuestion&moveDirection=moveUp\" + qNo %>"><bean:message key="surveyadmin.moveUp"/></html:link> |</logic:equal>
  <logic:equal name="item" property="isMoveDownEnabled" value="true"><html:link page="<%= ql + \"&action=moveQuestion&moveDirection=moveDown\" + qNo %>"><bean:message key="surveyadmin.moveDown"/></html:link> |</logic:equal>
  <logic:notEqual name="item" property="isNewSectionLinkEnabled" value="false"><html:link page="<%= sec + \"&action=viewAddSection&fromQuestion=\" + item.getQuestionNo() %>"><bean:message key="surveyadmin.questions.newPage"/></html:link> |</logic:notEqual>
  <html:link page="<%= ql + \"&action=deleteQuestion\" + qNo %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:equal>
<logic:notEmpty name="item" property="textAfter">
<tr class="text"><td colspan="2"><bean:write name="item" property="textAfter" filter="false"/>
  <html:link page="<%= st + \"&action=viewEditSectionText&index=\" + item.getTextAfterIndex() + secNo %>"><bean:message key="surveyadmin.edit"/></html:link>
  <html:link page="<%= ql + \"&action=deleteSectionText&textIndex=\" + item.getTextAfterIndex() + secNo %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:notEmpty>
<logic:equal name="item" property="isNewTextAfterLinkEnabled" value="true">
<tr><td colspan="2"><html:link page="<%= st + \"&action=viewAddSectionText&index=\" + item.getTextAfterIndex() + secNo %>"><bean:message key="surveyadmin.questions.addText"/></html:link></td></tr>
</logic:equal>
<logic:equal name="item" property="hasPageBreakAfter" value="true"><tr><td colspan="2"><hr/></td></tr></logic:equal>
<logic:equal name="item" property="isSurveyEnd" value="true">
<tr><td colspan="2"><html:link page="<%= q + \"&action=insertQuestion&questionNo=\" + item.getNewLastQuestionNo() %>"><bean:message key="surveyadmin.questions.addLast"/></html:link></td></tr>
</logic:equal>
</logic:iterate>
</table>
</logic:notEmpty>
<h2><bean:message key="surveyadmin.questions.copy"/></h2>
<html:form action="/admin/questionList">
<html:hidden property="action" value="copyFromAnotherSurveys"/>
<html:hidden property="surveyId"/>
<p><label for="questionsToCopy"><bean:message key="surveyadmin.questions.copyHelp"/></label>
<html:text property="questionsToCopy" styleId="questionsToCopy" size="40"/>
<bean:message key="surveyadmin.questions.copyAt"/> <html:text property="questionNo" size="4"/>
<html:submit><bean:message key="button.copy"/></html:submit></p>
</html:form>
</body>
</html>
