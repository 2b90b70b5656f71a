<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The panel's sample definitions (SampleDefinitionAction.viewSampleDefinitionList, forward
     "sampleDefinitionList"): sampleDefinitionsTable rows (TableRowBean: column1 name, column2
     panelist count, column3-6 recalculate, copy, rename, delete, parameter1 id, parameter2 valid). --%>
<% String pageTitleKey = "panel.sampling.sampleDefinitions"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/panel/panelLinks.jspf" %>
<bean:define id="sd" name="sampleDefinitionForm" type="com.bridalix.survey.view.admin.panel.SampleDefinitionForm"/>
<p><html:link page="<%= \"/admin/sampleDefinition.do?action=viewAddSampleDefinition&panelId=\" + sd.getPanelId() %>"><bean:message key="panel.sampling.createSampleDefinition"/></html:link></p>
<table class="sampleDefinitions">
<tr><th><bean:message key="global.name"/></th><th><bean:message key="panel.panelists"/></th><th></th><th></th><th></th><th></th><th></th></tr>
<logic:present name="sampleDefinitionForm" property="sampleDefinitionsTable">
<logic:iterate id="row" name="sampleDefinitionForm" property="sampleDefinitionsTable" type="com.bridalix.survey.view.util.TableRowBean">
<% String q = "&panelId=" + sd.getPanelId() + "&sampleDefinitionId=" + row.getParameter1(); %>
<tr>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=viewEditSampleDefinition\" + q %>"><bean:write name="row" property="column1"/></html:link>
    <% if (!"true".equals(row.getParameter2())) { %>(<bean:message key="global.invalid"/>)<% } %></td>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=viewSample\" + q %>"><bean:write name="row" property="column2"/></html:link></td>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=recalculateSampleDefinition\" + q %>"><bean:write name="row" property="column3"/></html:link></td>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=viewCopySampleDefinition\" + q %>"><bean:write name="row" property="column4"/></html:link></td>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=viewRenameSampleDefinition\" + q %>"><bean:write name="row" property="column5"/></html:link></td>
  <td><html:link page="<%= \"/admin/sampleDefinition.do?action=deleteSampleDefinition\" + q %>"><bean:write name="row" property="column6"/></html:link></td>
</tr>
</logic:iterate>
</logic:present>
</table>
</body>
</html>
