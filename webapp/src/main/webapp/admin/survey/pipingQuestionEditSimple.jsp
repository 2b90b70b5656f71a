<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a piping source from a question (PipingAction.viewSelectQuestion, forward
     "pipingQuestionEdit"): posts the chosen questionNo with action=viewSelectQuestionType. (the popup variant: isSimpleLayout) --%>
<% String pageTitleKey = "piping.editNoParam"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/piping">
<html:hidden property="action" value="viewSelectQuestionType"/>
<html:hidden property="surveyId"/>
<html:hidden property="isSimpleLayout"/>
<html:hidden property="isNewPiping"/>
<html:hidden property="pipingName"/>
<html:hidden property="newPipingName"/>
<html:hidden property="pipingSourceType"/>
<html:hidden property="multipleValueDelimiter"/>
<html:hidden property="matrixCellCol"/>
<html:hidden property="matrixCellRow"/>
<p><bean:message key="piping.source.question"/></p>
<logic:notEmpty name="pipingForm" property="selectQuestions">
<logic:iterate id="row" name="pipingForm" property="selectQuestions" type="com.bridalix.survey.view.util.TableRowBean">
<label><input type="radio" name="questionNo" value="<%= row.getParameter4() %>" <%= row.getParameter2() %>/> <%= row.getColumn1() %></label><br/>
</logic:iterate>
</logic:notEmpty>
<p><html:submit><bean:message key="button.next"/></html:submit>
<html:link page="/admin/pipingList.do?action=viewPipingList" paramId="surveyId" paramName="pipingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
