<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New invitee list (InviteeListAction.viewAddInviteeList, forward "addInviteeList") and rename
     (viewRenameInviteeList, forward "renameInviteeList" includes this page; the action names the
     step: addInviteeList / renameInviteeList): posts action, inviteeListId and inviteeListName to
     /admin/inviteeList.do. --%>
<% String pageTitleKey = "inviteeList.create"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/inviteeList">
<html:hidden property="action"/>
<html:hidden property="inviteeListId"/>
<html:hidden property="isSimpleLayout"/>
<p><label for="inviteeListName"><bean:message key="inviteeList.name"/></label>
<html:text property="inviteeListName" styleId="inviteeListName" size="60"/>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/resources.do?action=viewInviteeListResources"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
