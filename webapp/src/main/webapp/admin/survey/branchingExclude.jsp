<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Questions left out until a branch shows them (BranchingAction.viewEditExcludedQuestions,
     forward "branchingExclude"): posts action=editExcludedQuestions with the checked
     selectedQuestionNos (1-based) to /admin/branching.do. --%>
<% String pageTitleKey = "branch.exclude"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/branching">
<html:hidden property="action" value="editExcludedQuestions"/>
<html:hidden property="surveyId"/>
<p><logic:notEmpty name="branchingForm" property="selectQuestions">
<logic:iterate id="row" name="branchingForm" property="selectQuestions" type="com.bridalix.survey.view.util.TableRowBean">
<% if (row.getParameter4() != null) { %><label><input type="checkbox" name="selectedQuestionNos" value="<%= row.getParameter4() %>" <%= row.getParameter2() %> <%= row.getParameter3() == null ? "" : row.getParameter3() %>/> <%= row.getColumn1() %></label><br/>
<% } else { %><%= row.getColumn1() %><br/><% } %>
</logic:iterate></logic:notEmpty></p>
<p><logic:equal name="branchingForm" property="isIncludeBranching" value="true"><html:submit><bean:message key="button.save"/></html:submit></logic:equal>
<html:link page="/admin/branching.do?action=viewBranchConditions" paramId="surveyId" paramName="branchingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
