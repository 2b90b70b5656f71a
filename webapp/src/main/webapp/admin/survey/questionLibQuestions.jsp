<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The questions of a library (QuestionLibraryCopyAction.viewQuestionList, forward
     "questionLibQuestions"): copying from the library posts action=copyFromLibrary with a checkbox
     copy<n> per chosen question, surveyQuesNo and surveyQuestReplace; adding to it posts
     action=addToLibrary with surveyQuesNo (the survey's question) and questionLibQuesNo (its place
     in the library) to /admin/questionLibraryCopy.do. --%>
<% String pageTitleKey = "surveyadmin.questionLib.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionLibraryCopy">
<html:hidden property="surveyId"/>
<html:hidden property="questionLibId"/>
<html:hidden property="isCopyToLibrary"/>
<html:hidden property="isCopyFromLibrary"/>
<html:hidden property="accessedFromQuestionList"/>
<logic:equal name="questionLibraryCopyForm" property="libraryIsEmpty" value="true"><p><bean:message key="surveyadmin.questionLib.empty"/></p></logic:equal>
<logic:notEmpty name="questionLibraryCopyForm" property="questions">
<table>
<logic:iterate id="q" name="questionLibraryCopyForm" property="questions" type="com.bridalix.survey.view.admin.surveyutil.QuestionListIteratorBean">
<tr><td><logic:equal name="questionLibraryCopyForm" property="isCopyFromLibrary" value="true"><input type="checkbox" name="copy<%= q.getQuestionNo() %>" value="true"/></logic:equal> <%= q.getQuestionNo() %></td>
    <td><bean:write name="q" property="htmlToDisplay" filter="false"/></td></tr>
</logic:iterate>
</table>
</logic:notEmpty>
<logic:equal name="questionLibraryCopyForm" property="isCopyFromLibrary" value="true">
<p><bean:message key="surveyadmin.questionLib.toPosition"/> <html:text property="surveyQuesNo" size="4"/>
<label><html:checkbox property="surveyQuestReplace"/> <bean:message key="surveyadmin.questionLib.replace"/></label>
<button type="submit" name="action" value="copyFromLibrary"><bean:message key="button.copy"/></button></p>
</logic:equal>
<logic:equal name="questionLibraryCopyForm" property="isCopyToLibrary" value="true">
<html:hidden property="surveyQuesNo"/>
<p><bean:message key="surveyadmin.questionLib.toLibraryPosition"/> <html:text property="questionLibQuesNo" size="4"/>
<button type="submit" name="action" value="addToLibrary"><bean:message key="surveyadmin.add"/></button></p>
</logic:equal>
</html:form>
</body>
</html>
