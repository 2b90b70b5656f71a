<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add a profile attribute (PanelAttributeAction.viewAddPanelAttribute, forward "panelAttributeAdd"): posts
     action=addPanelAttribute, panelId and the settings of panelAttributeFields.jspf to /admin/panelAttribute.do. --%>
<% String pageTitleKey = "panel.addPanelAttribute"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/panelAttribute">
<html:hidden property="action" value="addPanelAttribute"/>
<html:hidden property="panelId"/>
<%@ include file="/admin/panel/panelAttributeFields.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/panelAttribute.do?action=viewEditPanelAttributes"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
