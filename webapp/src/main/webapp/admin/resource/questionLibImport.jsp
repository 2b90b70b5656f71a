<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Import a question library (QuestionLibraryAction.viewImportLibrary, forward
     "questionLibImport"): posts multipart action=importLibrary, importType (0 file importFile, 1
     importURL; an .xml or .zip survey export), importNewLibraryNameSelected and
     importNewLibraryName to /admin/questionLibrary.do. --%>
<% String pageTitleKey = "library.import"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionLibrary" enctype="multipart/form-data">
<html:hidden property="action" value="importLibrary"/>
<table>
<tr><td><html:radio property="importType" value="0"/></td><td><html:file property="importFile"/></td></tr>
<tr><td><html:radio property="importType" value="1"/></td><td><html:text property="importURL" size="60"/></td></tr>
<tr><td><html:checkbox property="importNewLibraryNameSelected" styleId="importNewLibraryNameSelected" value="true"/></td>
    <td><label for="importNewLibraryNameSelected"><bean:message key="library.newName"/></label> <html:text property="importNewLibraryName" size="40"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="library.import"/></html:submit>
    <html:link page="/admin/resources.do?action=viewQuestionLibraryResources"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
