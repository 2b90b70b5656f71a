<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a folder (FolderAction.viewEditFolder, forward "folderEdit"): posts action=editFolder,
     folderId, parentFolderId, folderTitle, description and sortBy to /admin/folder.do. --%>
<% String pageTitleKey = "folder.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folder">
<html:hidden property="action" value="editFolder"/>
<html:hidden property="folderId"/>
<html:hidden property="parentFolderId"/>
<html:hidden property="sortBy"/>
<table>
<tr><td><label for="folderTitle"><bean:message key="global.name"/></label></td>
    <td><html:text property="folderTitle" styleId="folderTitle" size="60"/></td></tr>
<tr><td><label for="description"><bean:message key="global.description"/></label></td>
    <td><html:textarea property="description" styleId="description" rows="4" cols="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/index.do"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
