<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The invitees of an invitee list (InviteeListAction.viewEditInvitees / viewInviteeList, forward
     "editInvitees"): the list as exported (a heading line, then one line per invitee) in
     invitees; posts action=editInvitees, inviteeListId, invitees, delimiter and
     removeDuplicateAddresses to /admin/inviteeList.do (the list is replaced). --%>
<% String pageTitleKey = "inviteeList.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/inviteeList">
<html:hidden property="action" value="editInvitees"/>
<html:hidden property="inviteeListId"/>
<html:hidden property="isSimpleLayout"/>
<table>
<tr><td><label for="invitees"><bean:message key="invitation.invitees"/></label></td>
    <td><html:textarea property="invitees" styleId="invitees" cols="80" rows="15"/></td></tr>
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
