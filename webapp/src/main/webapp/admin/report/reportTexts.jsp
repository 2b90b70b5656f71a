<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- General texts of a report (ReportTextsAction.viewEditGeneralReportTexts, forward "reportTexts"):
     heading, header, footer and the text sections; posts action=saveGeneralReportTexts and reportId
     (a header or footer of the resource bank, headerId/footerId, is added with
     action=viewReportTextsRefreshed; reusableHeaderName/reusableFooterName save them to the bank). --%>
<% String pageTitleKey = "report.text.generalTexts"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportTexts">
<html:hidden property="action" value="saveGeneralReportTexts"/>
<html:hidden property="reportId"/>
<table>
<tr><td><label for="heading"><bean:message key="report.heading"/></label></td><td><html:text property="heading" styleId="heading" size="60"/></td></tr>
<tr><td><label for="header"><bean:message key="report.header"/></label></td><td><html:textarea property="header" styleId="header" rows="3" cols="60"/><br>
  <html:select property="headerId"><html:option value="0">-</html:option><logic:present name="reportTextsForm" property="headerBank"><html:optionsCollection property="headerBank" label="listItemName" value="listItemId"/></logic:present></html:select>
  <html:submit onclick="this.form.elements['action'].value='viewReportTextsRefreshed'"><bean:message key="report.addFromBank"/></html:submit>
  <label for="reusableHeaderName"><bean:message key="report.saveToBank"/></label> <html:text property="reusableHeaderName" styleId="reusableHeaderName" size="20"/></td></tr>
<tr><td><label for="footer"><bean:message key="report.footer"/></label></td><td><html:textarea property="footer" styleId="footer" rows="3" cols="60"/><br>
  <html:select property="footerId"><html:option value="0">-</html:option><logic:present name="reportTextsForm" property="footerBank"><html:optionsCollection property="footerBank" label="listItemName" value="listItemId"/></logic:present></html:select>
  <label for="reusableFooterName"><bean:message key="report.saveToBank"/></label> <html:text property="reusableFooterName" styleId="reusableFooterName" size="20"/></td></tr>
<% String[] sections = { "executiveSummary", "introduction", "preliminaryResearchReview", "methodOfResearch", "surveyResearchFindings", "conclusion" };
   for (int i = 0; i < sections.length; i++) { pageContext.setAttribute("sectionKey", "report.text." + sections[i]); %>
<tr><td><label for="<%= sections[i] %>"><bean:message name="sectionKey"/></label></td><td><html:textarea property="<%= sections[i] %>" styleId="<%= sections[i] %>" rows="4" cols="60"/></td></tr>
<% } %>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
  <html:link page="/admin/report.do?action=viewReport" paramId="reportId" paramName="reportTextsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
