<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Rename a profile category (PanelCategoryAction.viewRenamePanelCategory, forward "panelCategoryRename"):
     posts action=renamePanelCategory, panelId, categoryPos and categoryName to /admin/panelCategory.do. --%>
<% String pageTitleKey = "panel.renamePanelCategory"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/panelCategory">
<html:hidden property="action" value="renamePanelCategory"/>
<html:hidden property="panelId"/>
<html:hidden property="categoryPos"/>
<table>
<tr><td><label for="categoryName"><bean:message key="global.name"/></label></td>
    <td><html:text property="categoryName" styleId="categoryName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.rename"/></html:submit>
    <html:link page="/admin/panelCategory.do?action=viewEditPanelCategories"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
