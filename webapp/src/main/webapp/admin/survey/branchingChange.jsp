<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Branching type (BranchingAction.viewEditBranchingType, forward "branchingChange"): posts
     action=editBranchingType with branchingType (1: branches hide questions, 2: branches show
     questions that are left out at first) to /admin/branching.do; no change while branches exist. --%>
<% String pageTitleKey = "branch.changeBranchingType"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/branching">
<html:hidden property="action" value="editBranchingType"/>
<html:hidden property="surveyId"/>
<p><label><html:radio property="branchingType" value="1"/> <bean:message key="surveyadmin.branch.typeExclude"/></label><br/>
<label><html:radio property="branchingType" value="2"/> <bean:message key="surveyadmin.branch.typeInclude"/></label></p>
<p><logic:notEqual name="branchingForm" property="branchingExists" value="true"><html:submit><bean:message key="button.save"/></html:submit></logic:notEqual>
<html:link page="/admin/branching.do?action=viewBranchConditions" paramId="surveyId" paramName="branchingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
