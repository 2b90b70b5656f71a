<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Asks the panelist to confirm (PanelPortalAction.viewConfirm, viewConfirmUnsubscribe,
     viewLogout, viewDeleteProfile; forward "panelPortalConfirm"): the question confirmMessageKey;
     posts the action the view set (unsubscribePanelist, logoutPanelist, deleteProfile), panelId
     and pid to /panelPortal.do; No goes back to the panelist's page. --%>
<% String pageTitleKey = "panelPortal.title"; %>
<html>
<%@ include file="/panelPortal/include/header.jspf" %>
<logic:notEmpty name="panelPortalForm" property="confirmMessageKey">
<p class="confirm"><bean:message name="panelPortalForm" property="confirmMessageKey"/></p>
</logic:notEmpty>
<html:form action="/panelPortal">
<html:hidden property="action"/>
<html:hidden property="panelId"/>
<html:hidden property="pid"/>
<html:submit><bean:message key="global.yes"/></html:submit>
<a href="<%= portalUrl %>viewPanelistPortal"><bean:message key="global.no"/></a>
</html:form>
</body>
</html>
