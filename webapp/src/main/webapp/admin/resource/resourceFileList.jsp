<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="java.net.URLEncoder" %>
<%-- CSS files, images, templates or other files (ResourceAction.view*Resources with resourceType
     6-9, forward "resourceFileList"; "resourceFileListSimple" includes it): the tabs "my files"
     (fileListType 1) and "common files" (2), a link to upload (/admin/file.do?action=
     viewAddFileResource), and resourceTable rows (column1 the file name, parameter1 its path under
     upload/, parameter4/5 an image's width and height, rowSwitch: may be deleted) with links to
     download, edit (CSS and templates) and delete (resourceName, resourcePath). --%>
<% String pageTitleKey = "resources.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="type" name="resourceForm" property="resourceType" type="java.lang.Long"/>
<bean:define id="listType" name="resourceForm" property="fileListType" type="java.lang.Integer"/>
<bean:define id="simple" name="resourceForm" property="isSimpleLayout" type="java.lang.Boolean"/>
<% String t = "&resourceType=" + type + "&isSimpleLayout=" + simple;
   String ft = t + "&fileListType=" + listType; %>
<h2><bean:write name="resourceForm" property="resourceNameTitle"/></h2>
<p><html:link page="<%= \"/admin/resources.do?action=viewResourcesByType&fileListType=1\" + t %>"><bean:write name="resourceForm" property="tab1Title"/></html:link> |
<html:link page="<%= \"/admin/resources.do?action=viewResourcesByType&fileListType=2\" + t %>"><bean:write name="resourceForm" property="tab2Title"/></html:link> |
<html:link page="<%= \"/admin/file.do?action=viewAddFileResource\" + ft %>"><bean:message key="resources.upload.file"/></html:link></p>
<logic:empty name="resourceForm" property="resourceTable"><p><bean:message key="global.noItemsInList"/></p></logic:empty>
<table>
<logic:iterate id="row" name="resourceForm" property="resourceTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String f = ft + "&resourceName=" + URLEncoder.encode(row.getColumn1(), "UTF-8") + "&resourcePath=" + URLEncoder.encode(row.getParameter1(), "UTF-8"); %>
<tr><td><bean:write name="row" property="column1"/></td>
    <td><logic:notEmpty name="row" property="parameter4"><bean:write name="row" property="parameter4"/> x <bean:write name="row" property="parameter5"/></logic:notEmpty></td>
    <td><html:link page="<%= \"/admin/resources.do?action=downloadFileResource\" + f %>"><bean:message key="resources.download"/></html:link>
    <% if (type == 6 || type == 8) { %>| <html:link page="<%= \"/admin/file.do?action=viewEditFileResource\" + f %>"><bean:message key="surveyadmin.edit"/></html:link><% } %>
    <logic:equal name="row" property="rowSwitch" value="true">| <html:link page="<%= \"/admin/resources.do?action=deleteResource\" + f %>"><bean:message key="button.delete"/></html:link></logic:equal></td></tr>
</logic:iterate>
</table>
</body>
</html>
