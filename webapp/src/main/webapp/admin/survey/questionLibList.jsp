<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Question libraries to copy from or add to (QuestionLibraryCopyAction.viewCopyFromLibrary /
     viewAddToLibrary, forward "questionLibList"): the libraries (questionLibraries: name, questions,
     id) with links to their questions (action=viewQuestionList&questionLibId); a link to make a
     new library. --%>
<% String pageTitleKey = "surveyadmin.questionLib.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="questionLibraryCopyForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="toLib" name="questionLibraryCopyForm" property="isCopyToLibrary" type="java.lang.Boolean"/>
<bean:define id="fromLib" name="questionLibraryCopyForm" property="isCopyFromLibrary" type="java.lang.Boolean"/>
<bean:define id="quesNo" name="questionLibraryCopyForm" property="surveyQuesNo" type="java.lang.Integer"/>
<bean:define id="fromList" name="questionLibraryCopyForm" property="accessedFromQuestionList" type="java.lang.Boolean"/>
<% String p = "/admin/questionLibraryCopy.do?surveyId=" + surveyId + "&isCopyToLibrary=" + toLib + "&isCopyFromLibrary=" + fromLib + "&surveyQuesNo=" + quesNo + "&accessedFromQuestionList=" + fromList; %>
<table>
<logic:notEmpty name="questionLibraryCopyForm" property="questionLibraries">
<logic:iterate id="row" name="questionLibraryCopyForm" property="questionLibraries" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><html:link page="<%= p + \"&action=viewQuestionList&questionLibId=\" + row.getParameter1() %>"><%= row.getColumn1() %></html:link></td>
    <td><bean:write name="row" property="column2" ignore="true"/></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<p><html:link page="<%= p + \"&action=viewAddLibrary\" %>"><bean:message key="surveyadmin.questionLib.new"/></html:link></p>
</body>
</html>
