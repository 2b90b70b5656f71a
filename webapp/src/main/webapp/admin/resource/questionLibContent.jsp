<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The questions of a question library (QuestionLibraryAction.viewLibraryContent, forward
     "questionLibContent"): iteratorBeans as the library shows them, with links to edit and insert
     questions (/admin/question.do with surveyId = the library), move (action=moveQuestion,
     questionNo, moveDirection) and delete them (action=deleteQuestion) and to add one at the end. --%>
<% String pageTitleKey = "library.content"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="libId" name="questionLibraryForm" property="questionLibId" type="java.lang.Long"/>
<% String q = "/admin/question.do?surveyId=" + libId;
   String ql = "/admin/questionLibrary.do?questionLibId=" + libId; %>
<logic:equal name="questionLibraryForm" property="questionLibIsEmpty" value="true">
<p><html:link page="<%= q + \"&action=insertQuestion&questionNo=1\" %>"><bean:message key="library.addQuestion"/></html:link></p>
</logic:equal>
<logic:notEmpty name="questionLibraryForm" property="iteratorBeans">
<table>
<logic:iterate id="item" name="questionLibraryForm" property="iteratorBeans" type="com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean">
<% String qNo = "&questionNo=" + item.getQuestionNo(); %>
<tr><td><a name="<%= item.getAnchor() %>"></a><%= item.getQuestionNo() %></td>
  <td><bean:write name="item" property="htmlToDisplay" filter="false"/><br/>
  <html:link page="<%= q + \"&action=viewEditQuestion\" + qNo %>"><bean:message key="surveyadmin.edit"/></html:link> |
  <html:link page="<%= q + \"&action=insertQuestion\" + qNo %>"><bean:message key="surveyadmin.questions.insert"/></html:link> |
  <logic:equal name="item" property="isMoveUpEnabled" value="true"><html:link page="<%= ql + \"&action=moveQuestion&moveDirection=moveUp\" + qNo %>"><bean:message key="surveyadmin.moveUp"/></html:link> |</logic:equal>
  <logic:equal name="item" property="isMoveDownEnabled" value="true"><html:link page="<%= ql + \"&action=moveQuestion&moveDirection=moveDown\" + qNo %>"><bean:message key="surveyadmin.moveDown"/></html:link> |</logic:equal>
  <html:link page="<%= ql + \"&action=deleteQuestion\" + qNo %>"><bean:message key="button.delete"/></html:link></td></tr>
<logic:equal name="item" property="isSurveyEnd" value="true">
<tr><td colspan="2"><html:link page="<%= q + \"&action=insertQuestion&questionNo=\" + item.getNewLastQuestionNo() %>"><bean:message key="library.addQuestion"/></html:link></td></tr>
</logic:equal>
</logic:iterate>
</table>
</logic:notEmpty>
</body>
</html>
