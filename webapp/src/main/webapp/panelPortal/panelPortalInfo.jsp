<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A message of the portal (PanelPortalAction.viewInfo and the info redirects, forward
     "panelPortalInfo"): confirmMessageKey is a message key, or the message itself where the action
     put the text there (editAccountSettings); with confirmOkOn an OK link back to the panelist's
     page. --%>
<% String pageTitleKey = "panelPortal.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<% String infoKey = portalForm.getConfirmMessageKey();
   String info = infoKey == null ? null : org.apache.struts.taglib.TagUtils.getInstance().message(pageContext, null, null, infoKey);
   if (infoKey != null) { %>
<p class="info"><%= com.bridalix.survey.view.util.Util.htmlEncode(info != null ? info : infoKey) %></p>
<% } %>
<logic:equal name="panelPortalForm" property="confirmOkOn" value="true">
<p><a href="<%= request.getContextPath() %>/panelPortal.do?action=viewPanelistPortal&amp;panelId=<%= portalForm.getPanelId() %>&amp;pid=<%= portalForm.getPid() %>"><bean:message key="panelPortal.ok"/></a></p>
</logic:equal>
</body>
</html>
