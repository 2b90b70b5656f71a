<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New text on a page (SectionTextAction.viewAddSectionText, forward "sectionTextAdd"): posts
     action=saveSectionText with sectionNo, index (the place on the page) and text to /admin/sectionText.do. --%>
<% String pageTitleKey = "surveyadmin.sectionText.addTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/sectionText">
<html:hidden property="action" value="saveSectionText"/>
<html:hidden property="surveyId"/>
<html:hidden property="sectionNo"/>
<html:hidden property="index"/>
<table>
<tr><td><label for="text"><bean:message key="surveyadmin.sectionText.text"/></label></td>
    <td><html:textarea property="text" styleId="text" rows="8" cols="80"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/questionList.do?action=viewQuestionList" paramId="surveyId" paramName="sectionTextForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
