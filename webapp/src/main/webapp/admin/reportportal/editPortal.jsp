<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a report portal (ReportPortalAction.viewEditPortal, forward "editPortal"): its heading and
     layout (templates of template set 2 in groups; templateName); posts action=editPortal,
     portalId, portalHeading and templateName. --%>
<% String pageTitleKey = "reportPortal.edit.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportPortal">
<html:hidden property="action" value="editPortal"/>
<html:hidden property="portalId"/>
<table>
<tr><td><label for="portalHeading"><bean:message key="report.heading"/></label></td>
    <td><html:text property="portalHeading" styleId="portalHeading" size="60"/></td></tr>
<tr><td><bean:message key="report.lookAndFeel.title"/></td><td>
<logic:present name="reportPortalForm" property="templates">
<logic:iterate id="group" name="reportPortalForm" property="templates" type="java.util.ArrayList">
<% for (int i = 0; i < group.size(); i++) { Object t = group.get(i); if (t == null) continue;
     String name = (String) org.apache.commons.beanutils.PropertyUtils.getProperty(t, "name"); %>
<label><html:radio property="templateName" value="<%= name %>"/><%= com.bridalix.survey.view.util.Util.htmlEncode(name) %></label>
<% } %>
</logic:iterate>
</logic:present></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/reportPortal.do?action=viewPortalDetail" paramId="portalId" paramName="reportPortalForm" paramProperty="portalId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
