<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New page (SectionAction.viewAddSection, forward "sectionAdd"): the page starts at fromQuestion
     and holds the questions up to toQuestion; posts action=addSection with its title, title font,
     colours, page break and random order to /admin/section.do. --%>
<% String pageTitleKey = "surveyadmin.section.addTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/section">
<html:hidden property="action" value="addSection"/>
<html:hidden property="surveyId"/>
<html:hidden property="sectionNo"/>
<html:hidden property="fromQuestion"/>
<html:hidden property="toQuestion"/>
<table>
<tr><td><bean:message key="surveyadmin.section.questions"/></td>
    <td><bean:write name="sectionForm" property="fromQuestion"/> - <bean:write name="sectionForm" property="toQuestion"/></td></tr>
<tr><td><label for="title"><bean:message key="surveyadmin.section.title"/></label></td>
    <td><html:text property="title" styleId="title" size="60"/></td></tr>
<tr><td><label for="titleFont"><bean:message key="surveyadmin.section.titleFont"/></label></td>
    <td><html:text property="titleFont" styleId="titleFont" size="20"/> <html:text property="titleSize" size="3"/></td></tr>
<tr><td><label for="titleColor"><bean:message key="surveyadmin.section.titleColor"/></label></td>
    <td><html:text property="titleColor" styleId="titleColor" size="10"/>
    <bean:message key="surveyadmin.section.titleBgColor"/> <html:text property="titleBgColor" size="10"/></td></tr>
<tr><td><label for="isPageBreak"><bean:message key="surveyadmin.section.pageBreak"/></label></td>
    <td><html:checkbox property="isPageBreak" styleId="isPageBreak"/></td></tr>
<tr><td><label for="isRandomQuestionOrder"><bean:message key="surveyadmin.section.randomOrder"/></label></td>
    <td><html:checkbox property="isRandomQuestionOrder" styleId="isRandomQuestionOrder"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/questionList.do?action=viewQuestionList" paramId="surveyId" paramName="sectionForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
