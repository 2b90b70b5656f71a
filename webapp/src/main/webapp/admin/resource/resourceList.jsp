<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A list of dropdowns, invitee lists, question libraries, headers or footers (ResourceAction.
     view*Resources, forward "resourceList"; "resourceListSimple" includes it): resourceTable rows
     (column1 the HTML-encoded name, column2 the invitee count, parameter1 the id, parameter2 the
     resource type 1-5) with links to open (action=viewResource) and delete (action=deleteResource),
     the type's own screens, and the new/import screens of the list's type (the form's action).
     Dropdowns are made in the question editor (a dropdown question's save name). --%>
<% String pageTitleKey = "resources.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="listAction" name="resourceForm" property="action" type="java.lang.String"/>
<bean:define id="simple" name="resourceForm" property="isSimpleLayout" type="java.lang.Boolean"/>
<% String s = "&isSimpleLayout=" + simple; %>
<h2><bean:write name="resourceForm" property="resourceNameTitle"/></h2>
<p><% if (listAction.equals("viewInviteeListResources")) { %><html:link page="<%= \"/admin/inviteeList.do?action=viewAddInviteeList\" + s %>"><bean:message key="inviteeList.create"/></html:link>
<% } else if (listAction.equals("viewQuestionLibraryResources")) { %><html:link page="/admin/questionLibrary.do?action=viewAddLibrary"><bean:message key="library.create"/></html:link> |
<html:link page="/admin/questionLibrary.do?action=viewImportLibrary"><bean:message key="library.import"/></html:link>
<% } else if (listAction.equals("viewHeaderResources")) { %><html:link page="<%= \"/admin/headerFooter.do?action=viewAddHeader\" + s %>"><bean:message key="headerFooter.newHeader"/></html:link>
<% } else if (listAction.equals("viewFooterResources")) { %><html:link page="<%= \"/admin/headerFooter.do?action=viewAddFooter\" + s %>"><bean:message key="headerFooter.newFooter"/></html:link>
<% } %></p>
<logic:empty name="resourceForm" property="resourceTable"><p><bean:message key="global.noItemsInList"/></p></logic:empty>
<table>
<logic:iterate id="row" name="resourceForm" property="resourceTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String r = "&resourceId=" + row.getParameter1() + "&resourceType=" + row.getParameter2() + s;
   String il = "/admin/inviteeList.do?inviteeListId=" + row.getParameter1() + s;
   String ql = "/admin/questionLibrary.do?questionLibId=" + row.getParameter1(); %>
<tr><td><html:link page="<%= \"/admin/resources.do?action=viewResource\" + r %>"><bean:write name="row" property="column1" filter="false"/></html:link></td>
    <td><bean:write name="row" property="column2" ignore="true"/></td>
    <td><% if ("2".equals(row.getParameter2())) { %><html:link page="<%= il + \"&action=viewAddInvitees\" %>"><bean:message key="inviteeList.add"/></html:link> |
    <html:link page="<%= il + \"&action=viewExportInvitees\" %>"><bean:message key="global.export"/></html:link> |
    <html:link page="<%= il + \"&action=viewRenameInviteeList\" %>"><bean:message key="button.rename"/></html:link> |
    <% } else if ("3".equals(row.getParameter2())) { %><html:link page="<%= ql + \"&action=viewEditLibrary\" %>"><bean:message key="button.rename"/></html:link> |
    <html:link page="<%= ql + \"&action=viewExportLibrary\" %>"><bean:message key="global.export"/></html:link> |
    <% } %><html:link page="<%= \"/admin/resources.do?action=deleteResource\" + r %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:iterate>
</table>
</body>
</html>
