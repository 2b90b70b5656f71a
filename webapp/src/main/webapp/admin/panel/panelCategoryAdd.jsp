<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add a profile category (PanelCategoryAction.viewAddPanelCategory, forward "panelCategoryAdd"):
     posts action=addPanelCategory, panelId and categoryName to /admin/panelCategory.do. --%>
<% String pageTitleKey = "panel.addPanelCategory"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/panelCategory">
<html:hidden property="action" value="addPanelCategory"/>
<html:hidden property="panelId"/>
<table>
<tr><td><label for="categoryName"><bean:message key="global.name"/></label></td>
    <td><html:text property="categoryName" styleId="categoryName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/panelCategory.do?action=viewEditPanelCategories"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
