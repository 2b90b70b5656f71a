<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New question library (QuestionLibraryAction.viewAddLibrary, forward "questionLibAdd") and
     rename (viewEditLibrary, forward "questionLibEdit" includes this page; the action names the
     step: addLibrary / editLibrary): posts action, questionLibId and questionLibName to
     /admin/questionLibrary.do. --%>
<% String pageTitleKey = "library.create"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionLibrary">
<html:hidden property="action"/>
<html:hidden property="questionLibId"/>
<p><label for="questionLibName"><bean:message key="global.name"/></label>
<html:text property="questionLibName" styleId="questionLibName" size="60"/>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/resources.do?action=viewQuestionLibraryResources"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
