<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A user's group memberships (UserAction.viewMembership, forward "membership"): the group
     names in userForm.groupList. --%>
<% String pageTitleKey = "userForm.membership"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p><bean:write name="userForm" property="userLogin"/></p>
<ul>
<logic:iterate id="g" name="userForm" property="groupList">
<li><bean:write name="g"/></li>
</logic:iterate>
</ul>
<p><html:link page="/admin/userAdmin.do?action=viewUserAdmin"><bean:message key="userAdmin.title"/></html:link></p>
</body>
</html>
