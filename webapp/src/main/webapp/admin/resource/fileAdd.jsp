<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Upload a file resource (FileAction.viewAddFileResource, forward "fileAdd"; cssFileAdd,
     imageAdd, templateAdd and their *Simple variants include this page): posts multipart
     action=addFileResource with resourceType (6 CSS, 7 image, 8 template, 9 other), fileListType
     (1 my files, 2 common files: a super user chooses), uploadFile, fileName (a new name, optional),
     replaceIfExists and the list's selection fields back to /admin/file.do. --%>
<% String pageTitleKey = "resources.upload.file"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/file" enctype="multipart/form-data">
<html:hidden property="action" value="addFileResource"/>
<html:hidden property="resourceType"/>
<html:hidden property="isSimpleLayout"/>
<html:hidden property="selectedPreviewLocation"/>
<html:hidden property="selectedPreviewHeight"/>
<html:hidden property="selectedPreviewWidth"/>
<html:hidden property="selectedRadioId"/>
<html:hidden property="copyToPosition"/>
<html:hidden property="insertImage"/>
<table>
<logic:equal name="fileForm" property="isSuperUser" value="true">
<tr><td></td><td><label><html:radio property="fileListType" value="1"/> <bean:write name="fileForm" property="tab1Title"/></label>
    <label><html:radio property="fileListType" value="2"/> <bean:write name="fileForm" property="tab2Title"/></label></td></tr>
</logic:equal>
<logic:notEqual name="fileForm" property="isSuperUser" value="true"><html:hidden property="fileListType"/></logic:notEqual>
<tr><td><label for="uploadFile"><bean:write name="fileForm" property="fileToUploadLabel" ignore="true"/></label></td>
    <td><html:file property="uploadFile" styleId="uploadFile"/></td></tr>
<tr><td><label for="fileName"><bean:write name="fileForm" property="newNameLabel" ignore="true"/></label></td>
    <td><html:text property="fileName" styleId="fileName" size="40"/></td></tr>
<tr><td></td><td><label><html:checkbox property="replaceIfExists" value="true"/> <bean:message key="resources.upload.replaceIfExists"/></label></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <bean:define id="type" name="fileForm" property="resourceType" type="java.lang.Integer"/>
    <html:link page="<%= \"/admin/resources.do?action=viewResourcesByType&resourceType=\" + type %>"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
