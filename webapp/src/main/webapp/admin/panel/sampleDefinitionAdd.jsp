<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New sample definition (SampleDefinitionAction.viewAddSampleDefinition, forward
     "sampleDefinitionAdd"): posts action=addSampleDefinition, panelId and newSampleDefinitionName
     to /admin/sampleDefinition.do. --%>
<% String pageTitleKey = "panel.sampling.createSampleDefinition"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/sampleDefinition">
<html:hidden property="action" value="addSampleDefinition"/>
<html:hidden property="panelId"/>
<table>
<tr><td><label for="newSampleDefinitionName"><bean:message key="global.name"/></label></td>
    <td><html:text property="newSampleDefinitionName" styleId="newSampleDefinitionName" size="60"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/sampleDefinition.do?action=viewSampleDefinitionList"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
