<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A message screen: the text of the message key that the action puts in the request attribute
     "key" (NoAccessAction "notauthorized.message", SurveyLockedAction "locked.message",
     RespondentsExistAction, LimitedEditionAction, QuestionLibraryLockedAction), with a link back
     to the last admin page (lastValidAdminUrl, a page under /admin/) when the form has one. --%>
<% String pageTitleKey = "global.noAccess"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:present name="key" scope="request">
<p class="message"><bean:message name="key" scope="request"/></p>
</logic:present>
<% if (adminForm != null && adminForm.getLastValidAdminUrl() != null) { %>
<p><a href="<%= request.getContextPath() + "/admin/" + adminForm.getLastValidAdminUrl() %>"><bean:message key="view.back"/></a></p>
<% } else { %>
<p><html:link page="/admin/index.do"><bean:message key="view.back"/></html:link></p>
<% } %>
</body>
</html>
