<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report look and feel (ReportLookAndFeelAction.viewEditLookAndFeel, forward
     "reportLookAndFeel"): the report templates (PortalTemplate: name, nameKey) with the
     report's one (template) chosen; posts action=saveLookAndFeel, reportId and template. --%>
<% String pageTitleKey = "report.lookAndFeel.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportLookAndFeel">
<html:hidden property="action" value="saveLookAndFeel"/>
<html:hidden property="reportId"/>
<table class="templates">
<logic:iterate id="t" name="reportLookAndFeelForm" property="reportTemplates" type="com.bridalix.survey.util.PortalTemplate">
<tr><td><html:radio property="template" value="<%= t.getName() %>" styleId="<%= \"template_\" + t.getName() %>"/></td>
    <td><label for="<%= "template_" + t.getName() %>"><% if (t.getNameKey() != null) { %><bean:message name="t" property="nameKey"/><% } else { %><bean:write name="t" property="name"/><% } %></label></td></tr>
</logic:iterate>
</table>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="reportLookAndFeelForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
