<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New question library (QuestionLibraryCopyAction.viewAddLibrary, forward "questionLibAdd"):
     posts action=addLibrary with questionLibName to /admin/questionLibraryCopy.do. --%>
<% String pageTitleKey = "surveyadmin.questionLib.new"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionLibraryCopy">
<html:hidden property="action" value="addLibrary"/>
<html:hidden property="surveyId"/>
<html:hidden property="isCopyToLibrary"/>
<html:hidden property="isCopyFromLibrary"/>
<html:hidden property="surveyQuesNo"/>
<html:hidden property="accessedFromQuestionList"/>
<p><label for="questionLibName"><bean:message key="global.name"/></label>
<html:text property="questionLibName" styleId="questionLibName" size="40"/>
<html:submit><bean:message key="button.save"/></html:submit></p>
</html:form>
</body>
</html>
