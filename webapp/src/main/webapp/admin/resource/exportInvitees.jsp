<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Export an invitee list (InviteeListAction.viewExportInvitees, forward "exportInvitees"): posts
     action=exportInvitees, inviteeListId, inviteeListName, delimiter and email (the file is
     e-mailed there) to /admin/inviteeList.do. --%>
<% String pageTitleKey = "inviteeList.export"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/inviteeList">
<html:hidden property="action" value="exportInvitees"/>
<html:hidden property="inviteeListId"/>
<html:hidden property="inviteeListName"/>
<html:hidden property="isSimpleLayout"/>
<table>
<tr><td><label for="delimiter"><bean:message key="global.delimiter"/></label></td>
    <td><html:text property="delimiter" styleId="delimiter" size="2"/></td></tr>
<tr><td><label for="email"><bean:message key="global.email"/></label></td>
    <td><html:text property="email" styleId="email" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="global.export"/></html:submit>
    <html:link page="/admin/resources.do?action=viewInviteeListResources"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
