<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- New permission for the users ticked on the user list (UserAdminAction.viewAddPermissions,
     forward "newPermission"): the action has put the users (request attribute "forUsers") and
     "from" in the request; the permission screen's first step reads them from there. --%>
<jsp:forward page="/admin/permission.do?action=viewAddPermissions"/>
