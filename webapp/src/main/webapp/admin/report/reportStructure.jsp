<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The elements of a report (ReportStructureAction.viewEditStructure, forward "reportStructure"):
     reportStructureForm's elementList (TableRowBean rows: column1 name, column2 chart attributes,
     column4 delete, parameter3 the element's position; rowSwitch2 marks an invalid element). Each
     element is edited, moved, given chart attributes or deleted by reportId and elementPos. --%>
<% String pageTitleKey = "report.structure.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="reportId" name="reportStructureForm" property="reportId" type="java.lang.Long"/>
<% String r = "reportId=" + reportId; %>
<table class="elements">
<logic:iterate id="e" name="reportStructureForm" property="elementList" type="com.bridalix.survey.view.util.TableRowBean">
<% String p = r + "&elementPos=" + e.getParameter3(); %>
<tr<% if (e.getRowSwitch2()) { %> class="invalid"<% } %>>
  <td><html:link page="<%= \"/admin/reportStructure.do?action=viewEditReportElement&\" + p %>"><bean:write name="e" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportElementAttributes.do?action=viewEditReportChartAttributes&\" + p %>"><bean:write name="e" property="column2"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportStructure.do?action=moveElementUp&\" + p %>"><bean:message key="report.moveUp"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportStructure.do?action=moveElementDown&\" + p %>"><bean:message key="report.moveDown"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportStructure.do?action=deleteReportElement&\" + p %>"><bean:write name="e" property="column4"/></html:link></td>
</tr>
</logic:iterate>
</table>
<p><html:link page="<%= \"/admin/reportStructure.do?action=viewAddReportElement&\" + r %>"><bean:message key="reportElement.createTitle"/></html:link> |
<html:link page="<%= \"/admin/report.do?action=viewReport&\" + r %>"><bean:message key="report.title"/></html:link></p>
</body>
</html>
