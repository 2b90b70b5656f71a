<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a profile attribute (PanelAttributeAction.viewEdit, forward "panelAttributeEdit"): posts
     action=editPanelAttribute, panelId, attributeId, attributePos and the settings of panelAttributeFields.jspf to /admin/panelAttribute.do. --%>
<% String pageTitleKey = "panel.editPanelAttribute"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/panelAttribute">
<html:hidden property="action" value="editPanelAttribute"/>
<html:hidden property="panelId"/>
<html:hidden property="attributeId"/>
<html:hidden property="attributePos"/>
<%@ include file="/admin/panel/panelAttributeFields.jspf" %>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/panelAttribute.do?action=viewEditPanelAttributes"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
