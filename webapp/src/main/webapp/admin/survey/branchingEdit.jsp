<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a branch (BranchingAction.viewEditBranchCondition, forward "branchingEdit"): posts
     action=editBranchCondition with branchId and the fields of branchingFields.jspf to
     /admin/branching.do; action=deleteBranchCondition deletes the branch. --%>
<% String pageTitleKey = "branch.editBranch"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:equal name="branchingForm" property="noQuestionType" value="true">
<p><bean:message key="surveyadmin.branch.noConditionQuestion"/></p>
</logic:equal>
<logic:notEqual name="branchingForm" property="noQuestionType" value="true">
<html:form action="/admin/branching">
<%@ include file="/admin/survey/branchingFields.jspf" %>
<tr><td></td><td><button type="submit" name="action" value="editBranchCondition"><bean:message key="button.save"/></button>
    <button type="submit" name="action" value="deleteBranchCondition"><bean:message key="button.delete"/></button>
    <html:link page="/admin/branching.do?action=viewBranchConditions" paramId="surveyId" paramName="branchingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</logic:notEqual>
</body>
</html>
