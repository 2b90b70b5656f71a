<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New sub-folder (FolderAction.viewAddFolder, forward "folderAdd"): posts action=addFolder,
     parentFolderId, folderTitle, description and sortBy to /admin/folder.do. --%>
<% String pageTitleKey = "folder.new.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/folder">
<html:hidden property="action" value="addFolder"/>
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
