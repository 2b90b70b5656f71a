<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Branching overview (BranchingAction.viewBranchConditions, forward "branching"): for each
     question (questionConditions, one TableBean each) its branches with links to edit them and to
     add a branch on the question; links to the branching type and the excluded questions, and
     startFilter to page through the questions. --%>
<% String pageTitleKey = "branch.overview"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="branchingForm" property="surveyId" type="java.lang.Long"/>
<% String b = "/admin/branching.do?surveyId=" + surveyId; %>
<p><html:link page="<%= b + \"&action=viewEditBranchingType\" %>"><bean:message key="branch.changeBranchingType"/></html:link> |
<html:link page="<%= b + \"&action=viewEditExcludedQuestions\" %>"><bean:message key="branch.exclude"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + surveyId %>"><bean:message key="survey.admin.title"/></html:link></p>
<p><logic:equal name="branchingForm" property="isIncludeBranching" value="true"><bean:message key="surveyadmin.branch.typeInclude"/></logic:equal>
<logic:notEqual name="branchingForm" property="isIncludeBranching" value="true"><bean:message key="surveyadmin.branch.typeExclude"/></logic:notEqual></p>
<logic:notEmpty name="branchingForm" property="questionConditions">
<table class="branches">
<logic:iterate id="qb" name="branchingForm" property="questionConditions" type="com.bridalix.survey.view.util.TableBean">
<tr><td colspan="2"><b><%= qb.getColumnTitle1() %></b>
  <html:link page="<%= b + \"&action=viewAddBranchCondition&questionNo=\" + qb.getAttribute1() %>"><bean:message key="branch.newBranch"/></html:link></td></tr>
<logic:iterate id="row" name="qb" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td></td><td><html:link page="<%= b + \"&action=viewEditBranchCondition&questionNo=\" + qb.getAttribute1() + \"&branchId=\" + row.getParameter1() + \"&branchConditionId=\" + row.getParameter2() %>"><%= row.getColumn1() %></html:link>
  <logic:equal name="row" property="rowSwitch" value="true">(<bean:message key="surveyadmin.branch.check"/>)</logic:equal></td></tr>
</logic:iterate>
</logic:iterate>
</table>
</logic:notEmpty>
<p><logic:equal name="branchingForm" property="showLeftArrow" value="true">
<html:link page="<%= b + \"&action=viewBranchConditions\" %>" paramId="startFilter" paramName="branchingForm" paramProperty="backStartFilter">&lt;&lt;</html:link></logic:equal>
<logic:equal name="branchingForm" property="showRightArrow" value="true">
<html:link page="<%= b + \"&action=viewBranchConditions\" %>" paramId="startFilter" paramName="branchingForm" paramProperty="nextStartFilter">&gt;&gt;</html:link></logic:equal></p>
</body>
</html>
