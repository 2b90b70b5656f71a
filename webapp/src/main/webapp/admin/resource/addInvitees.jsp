<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add invitees to an invitee list (InviteeListAction.viewAddInvitees, forward "addInvitees"):
     posts multipart action=addInvitees, inviteeListId, inviteeListName, delimiter,
     removeDuplicateAddresses and one source, ticked as its flag: isInviteeManual (invitees, one
     "e-mail<delimiter>name..." line each, or a heading line first) or isInviteeImport (importType 0
     file importFile / 1 importURL) to /admin/inviteeList.do. --%>
<% String pageTitleKey = "inviteeList.add"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/inviteeList" enctype="multipart/form-data">
<html:hidden property="action" value="addInvitees"/>
<html:hidden property="inviteeListId"/>
<html:hidden property="inviteeListName"/>
<html:hidden property="isSimpleLayout"/>
<table>
<tr><td><html:checkbox property="isInviteeManual" styleId="isInviteeManual" value="true"/>
    <label for="isInviteeManual"><bean:message key="invitation.invitees"/></label></td>
    <td><html:textarea property="invitees" cols="80" rows="10"/></td></tr>
<tr><td><html:checkbox property="isInviteeImport" styleId="isInviteeImport" value="true"/>
    <label for="isInviteeImport"><bean:message key="invitees.import"/></label></td>
    <td><html:radio property="importType" value="0"/> <html:file property="importFile"/><br>
    <html:radio property="importType" value="1"/> <html:text property="importURL" size="60"/></td></tr>
<tr><td><label for="delimiter"><bean:message key="global.delimiter"/></label></td>
    <td><html:text property="delimiter" styleId="delimiter" size="2"/></td></tr>
<tr><td><label for="removeDuplicateAddresses"><bean:message key="invitees.removeDuplicateAddresses"/></label></td>
    <td><html:checkbox property="removeDuplicateAddresses" styleId="removeDuplicateAddresses" value="true"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/resources.do?action=viewInviteeListResources"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
