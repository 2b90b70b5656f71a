<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New report portal (ReportPortalAction.viewAddPortal, forward "addPortal"): posts action=addPortal and portalName. The action puts the name in the form HTML-encoded, so the field shows it unencoded
     again. --%>
<% String pageTitleKey = "reportPortal.add.pageTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportPortal">
<html:hidden property="action" value="addPortal"/>
<html:hidden property="portalId"/>
<table>
<tr><td><label for="portalName"><bean:message key="global.name"/></label></td>
    <td><input type="text" name="portalName" id="portalName" size="60" value="<bean:write name="reportPortalForm" property="portalName" filter="false" ignore="true"/>"></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/reportPortal.do?action=listPortals"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
