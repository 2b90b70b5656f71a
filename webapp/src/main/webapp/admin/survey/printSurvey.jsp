<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Print the survey as PDF (PublishAction.viewPrintSurvey, forward "printSurvey"): posts
     action=printSurvey with the print settings of publishForm (page size, layouts per question
     type, branching notes and the words the printout uses) to /admin/publish.do, which answers
     the PDF file. --%>
<% String pageTitleKey = "surveyadmin.publish.print"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/publish">
<html:hidden property="action" value="printSurvey"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="enablePageBreaks"><bean:message key="surveyadmin.print.pageBreaks"/></label></td><td><html:checkbox property="enablePageBreaks" styleId="enablePageBreaks"/></td></tr>
<tr><td><label for="ratingVerticalLayout"><bean:message key="surveyadmin.print.ratingVertical"/></label></td><td><html:checkbox property="ratingVerticalLayout" styleId="ratingVerticalLayout"/></td></tr>
<tr><td><label for="multipleVerticalLayout"><bean:message key="surveyadmin.print.multipleVertical"/></label></td><td><html:checkbox property="multipleVerticalLayout" styleId="multipleVerticalLayout"/></td></tr>
<tr><td><label for="multipleSingleColumn"><bean:message key="surveyadmin.print.multipleSingleColumn"/></label></td><td><html:checkbox property="multipleSingleColumn" styleId="multipleSingleColumn"/></td></tr>
<tr><td><label for="numericVerticalLayout"><bean:message key="surveyadmin.print.numericVertical"/></label></td><td><html:checkbox property="numericVerticalLayout" styleId="numericVerticalLayout"/></td></tr>
<tr><td><label for="dropdownVerticalLayout"><bean:message key="surveyadmin.print.dropdownVertical"/></label></td><td><html:checkbox property="dropdownVerticalLayout" styleId="dropdownVerticalLayout"/></td></tr>
<tr><td><label for="dropdownSingleColumn"><bean:message key="surveyadmin.print.dropdownSingleColumn"/></label></td><td><html:checkbox property="dropdownSingleColumn" styleId="dropdownSingleColumn"/></td></tr>
<tr><td><label for="matrixVerticalLayout"><bean:message key="surveyadmin.print.matrixVertical"/></label></td><td><html:checkbox property="matrixVerticalLayout" styleId="matrixVerticalLayout"/></td></tr>
<tr><td><label for="matrixScaleDown"><bean:message key="surveyadmin.print.matrixScaleDown"/></label></td><td><html:checkbox property="matrixScaleDown" styleId="matrixScaleDown"/></td></tr>
<tr><td><label for="showBranchingText"><bean:message key="surveyadmin.print.showBranching"/></label></td><td><html:checkbox property="showBranchingText" styleId="showBranchingText"/></td></tr>
<tr><td><label for="useCJKFont"><bean:message key="surveyadmin.print.cjkFont"/></label></td><td><html:checkbox property="useCJKFont" styleId="useCJKFont"/></td></tr>
<tr><td><label for="pageSize"><bean:message key="surveyadmin.print.pageSize"/></label></td><td><html:text property="pageSize" styleId="pageSize" size="40"/></td></tr>
<tr><td><label for="backgroundImage"><bean:message key="surveyadmin.print.backgroundImage"/></label></td><td><html:text property="backgroundImage" styleId="backgroundImage" size="40"/></td></tr>
<tr><td><label for="matrixExtractDropdown"><bean:message key="surveyadmin.print.matrixExtractDropdown"/></label></td><td><html:text property="matrixExtractDropdown" styleId="matrixExtractDropdown" size="40"/></td></tr>
<tr><td><label for="matrixCutOrDrop"><bean:message key="surveyadmin.print.matrixCutOrDrop"/></label></td><td><html:text property="matrixCutOrDrop" styleId="matrixCutOrDrop" size="40"/></td></tr>
<tr><td><label for="CJKFontDropdown"><bean:message key="surveyadmin.print.CJKFontDropdown"/></label></td><td><html:text property="CJKFontDropdown" styleId="CJKFontDropdown" size="40"/></td></tr>
<tr><td><label for="branchBeginningText"><bean:message key="surveyadmin.print.branchBeginningText"/></label></td><td><html:text property="branchBeginningText" styleId="branchBeginningText" size="40"/></td></tr>
<tr><td><label for="branchConditionText"><bean:message key="surveyadmin.print.branchConditionText"/></label></td><td><html:text property="branchConditionText" styleId="branchConditionText" size="40"/></td></tr>
<tr><td><label for="branchEndingText"><bean:message key="surveyadmin.print.branchEndingText"/></label></td><td><html:text property="branchEndingText" styleId="branchEndingText" size="40"/></td></tr>
<tr><td><label for="referTo"><bean:message key="surveyadmin.print.referTo"/></label></td><td><html:text property="referTo" styleId="referTo" size="40"/></td></tr>
<tr><td><label for="otherChoice"><bean:message key="surveyadmin.print.otherChoice"/></label></td><td><html:text property="otherChoice" styleId="otherChoice" size="40"/></td></tr>
<tr><td><label for="matrixDropped"><bean:message key="surveyadmin.print.matrixDropped"/></label></td><td><html:text property="matrixDropped" styleId="matrixDropped" size="40"/></td></tr>
<tr><td><label for="matrixCut"><bean:message key="surveyadmin.print.matrixCut"/></label></td><td><html:text property="matrixCut" styleId="matrixCut" size="40"/></td></tr>
<tr><td><label for="greaterThan"><bean:message key="surveyadmin.print.greaterThan"/></label></td><td><html:text property="greaterThan" styleId="greaterThan" size="40"/></td></tr>
<tr><td><label for="lessThan"><bean:message key="surveyadmin.print.lessThan"/></label></td><td><html:text property="lessThan" styleId="lessThan" size="40"/></td></tr>
<tr><td><label for="valueRange"><bean:message key="surveyadmin.print.valueRange"/></label></td><td><html:text property="valueRange" styleId="valueRange" size="40"/></td></tr>
<tr><td><label for="valueNone"><bean:message key="surveyadmin.print.valueNone"/></label></td><td><html:text property="valueNone" styleId="valueNone" size="40"/></td></tr>
<tr><td><label for="valueOne"><bean:message key="surveyadmin.print.valueOne"/></label></td><td><html:text property="valueOne" styleId="valueOne" size="40"/></td></tr>
<tr><td><label for="atLeastOne"><bean:message key="surveyadmin.print.atLeastOne"/></label></td><td><html:text property="atLeastOne" styleId="atLeastOne" size="40"/></td></tr>
<tr><td><label for="item"><bean:message key="surveyadmin.print.item"/></label></td><td><html:text property="item" styleId="item" size="40"/></td></tr>
<tr><td><label for="itemAll"><bean:message key="surveyadmin.print.itemAll"/></label></td><td><html:text property="itemAll" styleId="itemAll" size="40"/></td></tr>
<tr><td><label for="itemNone"><bean:message key="surveyadmin.print.itemNone"/></label></td><td><html:text property="itemNone" styleId="itemNone" size="40"/></td></tr>
<tr><td><label for="not"><bean:message key="surveyadmin.print.not"/></label></td><td><html:text property="not" styleId="not" size="40"/></td></tr>
<tr><td><label for="and"><bean:message key="surveyadmin.print.and"/></label></td><td><html:text property="and" styleId="and" size="40"/></td></tr>
<tr><td><label for="or"><bean:message key="surveyadmin.print.or"/></label></td><td><html:text property="or" styleId="or" size="40"/></td></tr>
<tr><td><label for="page"><bean:message key="surveyadmin.print.page"/></label></td><td><html:text property="page" styleId="page" size="40"/></td></tr>
<tr><td><label for="of"><bean:message key="surveyadmin.print.of"/></label></td><td><html:text property="of" styleId="of" size="40"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="surveyadmin.publish.print"/></html:submit>
    <html:link page="/admin/publish.do?action=viewPublishSurvey" paramId="surveyId" paramName="publishForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
