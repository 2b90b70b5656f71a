<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panel's profile attributes (PanelAttributeAction.viewEditPanelAttributes, forward
     "panelAttributes"): attributesTable rows (TableRowBean: column1 name, column2 category, column3
     delete, column5 the values, parameter1 attribute id, parameter2 its position attributePos,
     parameter3 its category's position categoryPos). --%>
<% String pageTitleKey = "panel.AttributeTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="pa" name="panelAttributeForm" type="com.bridalix.survey.view.admin.panel.PanelAttributeForm"/>
<p><html:link page="/admin/panelAttribute.do?action=viewAddPanelAttribute"><bean:message key="panel.addPanelAttribute"/></html:link> |
<html:link page="<%= \"/admin/panelAttribute.do?action=createSignUpSurvey&panelId=\" + pa.getPanelId() %>"><bean:message key="panel.createSignUpSurvey"/></html:link></p>
<table class="attributes">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="panel.CategoryTitle"/></th><th></th><th></th><th></th><th></th></tr>
<logic:present name="panelAttributeForm" property="attributesTable">
<logic:iterate id="row" name="panelAttributeForm" property="attributesTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String q = "&panelId=" + pa.getPanelId() + "&categoryPos=" + row.getParameter3() + "&attributePos=" + row.getParameter2(); %>
<tr>
  <td><html:link page="<%= \"/admin/panelAttribute.do?action=viewEdit&attributeId=\" + row.getParameter1() + \"&attributePos=\" + row.getParameter2() %>"><bean:write name="row" property="column1"/></html:link></td>
  <td><bean:write name="row" property="column2" filter="false"/></td>
  <td><html:link page="<%= \"/admin/panelAttribute.do?action=movePanelAttributeUp\" + q %>"><bean:message key="panel.moveUp"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelAttribute.do?action=movePanelAttributeDown\" + q %>"><bean:message key="panel.moveDown"/></html:link></td>
  <td><html:link page="<%= \"/admin/panelAttribute.do?action=deletePanelAttribute\" + q %>"><bean:write name="row" property="column3"/></html:link></td>
  <td><bean:write name="row" property="column5" ignore="true"/></td>
</tr>
</logic:iterate>
</logic:present>
</table>
</body>
</html>
