<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Chart attributes of a report element (ReportElementAttributesAction, forward
     "reportElementAttributes"): chart size, label length and ratio values, saved with
     action=saveReportElementAttributes (saveAsDefault keeps them as the user's defaults); the bar and
     pie chart attributes (LabelValueBean: label the value, value the name; names ending in Title are
     headings) are removed when ticked as deleteAttributeName b_/p_name. A second form sets one
     attribute (action=addAndUpdateAttribute, newAttributeName from chartAttributes,
     newAttributeValue). --%>
<% String pageTitleKey = "reportElement.advanced"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="reportId" name="reportElementAttributesForm" property="reportId" type="java.lang.Long"/>
<bean:define id="elementPos" name="reportElementAttributesForm" property="elementPos" type="java.lang.Integer"/>
<html:form action="/admin/reportElementAttributes">
<html:hidden property="action" value="saveReportElementAttributes"/>
<html:hidden property="reportId"/>
<html:hidden property="elementPos"/>
<table>
<tr><td><label for="chartWidth"><bean:message key="report.chartWidth"/></label></td><td><html:text property="chartWidth" styleId="chartWidth" size="5"/></td></tr>
<tr><td><label for="chartHeight"><bean:message key="report.chartHeight"/></label></td><td><html:text property="chartHeight" styleId="chartHeight" size="5"/></td></tr>
<tr><td><label for="labelMaxLength"><bean:message key="report.labelMaxLength"/></label></td><td><html:text property="labelMaxLength" styleId="labelMaxLength" size="5"/></td></tr>
<tr><td><label for="showRatioValues"><bean:message key="report.showRatioValues"/></label></td><td><html:checkbox property="showRatioValues" styleId="showRatioValues"/></td></tr>
</table>
<% String[] kinds = { "barchartAttributes", "piechartAttributes" };
   String[] prefixes = { "b_", "p_" };
   String[] titles = { "reportElement.chartAttributes.bar", "reportElement.chartAttributes.pie" };
   for (int k = 0; k < kinds.length; k++) { pageContext.setAttribute("kindTitle", titles[k]); %>
<h2><bean:message name="kindTitle"/></h2>
<table class="attributes">
<logic:iterate id="a" name="reportElementAttributesForm" property="<%= kinds[k] %>" type="org.apache.struts.util.LabelValueBean">
<% if (a.getValue().endsWith("Title")) { %>
<tr><th colspan="3"><bean:write name="a" property="label"/></th></tr>
<% } else { %>
<tr><td><input type="checkbox" name="deleteAttributeName" value="<%= prefixes[k] + a.getValue() %>"></td><td><bean:write name="a" property="value"/></td><td><bean:write name="a" property="label"/></td></tr>
<% } %>
</logic:iterate>
</table>
<% } %>
<p><html:checkbox property="saveAsDefault" styleId="saveAsDefault"/><label for="saveAsDefault"><bean:message key="report.saveAsDefault"/></label></p>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="<%= \"/admin/reportElementAttributes.do?action=getFactorySettings&reportId=\" + reportId + \"&elementPos=\" + elementPos %>"><bean:message key="report.factorySettings"/></html:link>
<html:link page="/admin/reportStructure.do?action=viewEditStructure" paramId="reportId" paramName="reportElementAttributesForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>

<html:form action="/admin/reportElementAttributes">
<html:hidden property="action" value="addAndUpdateAttribute"/>
<html:hidden property="reportId"/>
<html:hidden property="elementPos"/>
<html:select property="newAttributeName">
<html:optionsCollection property="chartAttributes" label="label" value="value"/>
</html:select>
<html:text property="newAttributeValue" size="30"/>
<html:submit><bean:message key="report.setAttribute"/></html:submit>
</html:form>
</body>
</html>
