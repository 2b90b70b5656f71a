<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The filters of a report (ReportFilterAction.viewReportFilterList, forward "reportFilterList"):
     reportFilterForm's filterList (TableRowBean rows: column1 name, column4 delete, parameter3 the
     filter's position; rowSwitch marks an invalid filter), edited and deleted by reportId and
     filterPos; new filter; recalculate the filters of all the survey's reports. --%>
<% String pageTitleKey = "reportFilter.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="reportId" name="reportFilterForm" property="reportId" type="java.lang.Long"/>
<% String r = "reportId=" + reportId; %>
<table class="filters">
<logic:iterate id="f" name="reportFilterForm" property="filterList" type="com.bridalix.survey.view.util.TableRowBean">
<% String p = r + "&filterPos=" + f.getParameter3(); %>
<tr<% if (f.getRowSwitch()) { %> class="invalid"<% } %>>
  <td><html:link page="<%= \"/admin/reportFilter.do?action=viewEditReportFilter&\" + p %>"><bean:write name="f" property="column1"/></html:link></td>
  <td><html:link page="<%= \"/admin/reportFilter.do?action=deleteReportFilter&\" + p %>"><bean:write name="f" property="column4"/></html:link></td>
</tr>
</logic:iterate>
</table>
<p><html:link page="<%= \"/admin/reportFilter.do?action=viewAddReportFilter&\" + r %>"><bean:message key="reportFilter.createTitle"/></html:link> |
<html:link page="<%= \"/admin/reportFilter.do?action=recalculateReportFilters&\" + r %>"><bean:message key="global.recalculate"/></html:link> |
<html:link page="<%= \"/admin/report.do?action=viewReport&\" + r %>"><bean:message key="report.title"/></html:link></p>
</body>
</html>
