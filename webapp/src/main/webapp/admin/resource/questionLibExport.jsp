<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Export a question library (QuestionLibraryAction.viewExportLibrary, forward
     "questionLibExport"): posts action=exportLibrary, questionLibId, questionLibName and
     exportEncoding to /admin/questionLibrary.do, which answers with the library's XML file. --%>
<% String pageTitleKey = "library.export"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionLibrary">
<html:hidden property="action" value="exportLibrary"/>
<html:hidden property="questionLibId"/>
<html:hidden property="questionLibName"/>
<p><label for="exportEncoding"><bean:message key="library.exportEncoding"/></label>
<html:text property="exportEncoding" styleId="exportEncoding" size="20"/>
<html:submit><bean:message key="global.export"/></html:submit>
<html:link page="/admin/resources.do?action=viewQuestionLibraryResources"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
