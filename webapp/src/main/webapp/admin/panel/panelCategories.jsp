<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panel's profile categories (PanelCategoryAction.viewEditPanelCategories, forward
     "panelCategories"): categoryTable rows (TableRowBean: column1 name, column2 attribute count,
     column3 rename, column4 delete, parameter2 the category's position, categoryPos). --%>
<% String pageTitleKey = "panel.CategoryTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="pc" name="panelCategoryForm" type="com.bridalix.survey.view.admin.panel.PanelCategoryForm"/>
<p><html:link page="/admin/panelCategory.do?action=viewAddPanelCategory"><bean:message key="panel.addPanelCategory"/></html:link> |
<html:link page="<%= \"/admin/panelCategory.do?action=createSignUpSurvey&panelId=\" + pc.getPanelId() %>"><bean:message key="panel.createSignUpSurvey"/></html:link></p>
<table class="categories">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="panel.AttributeTitle"/></th><th></th><th></th><th></th><th></th></tr>
<logic:present name="panelCategoryForm" property="categoryTable">
<logic:iterate id="row" name="panelCategoryForm" property="categoryTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String q = "&panelId=" + pc.getPanelId() + "&categoryPos=" + row.getParameter2(); %>
<tr>
  <td><bean:write name="row" property="column1" filter="false"/></td>
  <td><bean:write name="row" property="column2"/></td>
  <td><html:link page="<%= \"/admin/panelCategory.do?action=movePanelCategoryUp\" + q %>"><bean:message key="panel.moveUp"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelCategory.do?action=movePanelCategoryDown\" + q %>"><bean:message key="panel.moveDown"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelCategory.do?action=viewRenamePanelCategory\" + q %>"><bean:write name="row" property="column3"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelCategory.do?action=deletePanelCategory\" + q %>"><bean:write name="row" property="column4"/></html:link></td>
</tr>
</logic:iterate>
</logic:present>
</table>
</body>
</html>
