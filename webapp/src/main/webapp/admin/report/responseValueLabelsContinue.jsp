<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The response value labels of one question (ReportTextsAction.viewContinueEditResponseValueLabels,
     forward "responseValueLabelsContinue"): the question type's custom label
     (questionTypeLabelCustom) and intervals (questionTypeIntervals: OptionBean label the value, value
     the field name), the in-text fields' labels and intervals (inTextElementBeans), the matrix
     groups' and cells' labels (matrixGroupLabels, matrixSingleCellLabels; ResponseValueLabelBean:
     name the field, customLabel, defaultLabel, type, range the interval fields). Posts
     action=saveResponseValueLabels with reportId, questionNo, questionId; goToNext or goToLast go
     on to the next or previous question. --%>
<% String pageTitleKey = "report.text.responseValueCustomizedLabels"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/reportTexts">
<html:hidden property="action" value="saveResponseValueLabels"/>
<html:hidden property="reportId"/>
<html:hidden property="questionNo"/>
<html:hidden property="questionId"/>
<p><bean:message key="global.question"/> <bean:write name="reportTextsForm" property="questionNo"/> / <bean:write name="reportTextsForm" property="questionNoTotal"/>:
<bean:write name="reportTextsForm" property="questionType" ignore="true"/></p>
<table>
<tr><td><bean:write name="reportTextsForm" property="questionTypeLabelDefault" ignore="true"/></td>
    <td><html:text property="questionTypeLabelCustom" size="40"/></td></tr>
<logic:equal name="reportTextsForm" property="hasQuestionTypeIntervals" value="true">
<tr><td><bean:message key="report.intervals"/></td><td>
<logic:iterate id="iv" name="reportTextsForm" property="questionTypeIntervals" type="com.bridalix.survey.view.util.OptionBean">
<input type="text" size="5" name="<%= iv.getValue() %>" value="<bean:write name="iv" property="label"/>">
</logic:iterate></td></tr>
</logic:equal>
</table>
<% String[] lists = { "inTextElementBeans", "matrixGroupLabels", "matrixSingleCellLabels" };
   for (int l = 0; l < lists.length; l++) { %>
<logic:notEmpty name="reportTextsForm" property="<%= lists[l] %>">
<table class="labels">
<logic:iterate id="b" name="reportTextsForm" property="<%= lists[l] %>" type="com.bridalix.survey.bean.ResponseValueLabelBean">
<% if (b != null) { %>
<tr><td><bean:write name="b" property="type" ignore="true"/> <bean:write name="b" property="defaultLabel" ignore="true"/></td>
    <td><input type="text" size="40" name="<%= b.getName() %>" value="<bean:write name="b" property="customLabel" ignore="true"/>">
<% if (b.getRange() != null) { for (java.util.Iterator it = b.getRange().iterator(); it.hasNext(); ) { com.bridalix.survey.view.util.OptionBean iv = (com.bridalix.survey.view.util.OptionBean) it.next(); %>
    <input type="text" size="5" name="<%= iv.getValue() %>" value="<%= com.bridalix.survey.view.util.Util.htmlEncode(iv.getLabel()) %>">
<% } } %></td></tr>
<% } %>
</logic:iterate>
</table>
</logic:notEmpty>
<% } %>
<html:submit><bean:message key="button.save"/></html:submit>
<button type="submit" name="goToLast" value="true"><bean:message key="button.back"/></button>
<button type="submit" name="goToNext" value="true"><bean:message key="button.next"/></button>
<html:link page="/admin/reportTexts.do?action=viewEditResponseValueLabels" paramId="reportId" paramName="reportTextsForm" paramProperty="reportId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
