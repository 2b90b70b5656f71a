<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New piping source, the value of the question (PipingAction.viewSelectQuestionType, forward
     "pipingQuestionTypeNew"): posts action=savePiping with questionSourceType (one of
     selectQuestionTypeList), the matrix cell for a matrix question and the delimiter of several
     values to /admin/piping.do. --%>
<% String pageTitleKey = "piping.new"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/piping">
<html:hidden property="action" value="savePiping"/>
<html:hidden property="surveyId"/>
<html:hidden property="isSimpleLayout"/>
<html:hidden property="isNewPiping"/>
<html:hidden property="pipingName"/>
<html:hidden property="newPipingName"/>
<html:hidden property="pipingSourceType"/>
<html:hidden property="questionNo"/>
<p><bean:message key="surveyadmin.piping.questionValue"/></p>
<logic:notEmpty name="pipingForm" property="selectQuestionTypeList">
<logic:iterate id="opt" name="pipingForm" property="selectQuestionTypeList" type="com.bridalix.survey.view.admin.survey.PipingSelectBean">
<label><html:radio property="questionSourceType" value="<%= opt.getValue() %>"/> <%= opt.getLabel() %></label><br/>
</logic:iterate>
</logic:notEmpty>
<% com.bridalix.survey.view.admin.survey.PipingForm pf = (com.bridalix.survey.view.admin.survey.PipingForm) request.getAttribute("pipingForm");
   com.bridalix.survey.view.admin.surveyutil.QuestionMatrixCellBean[][] cells = pf == null ? null : pf.getMatrixCells();
   if (cells != null) { %>
<p><bean:message key="surveyadmin.piping.matrixCell"/>
<bean:message key="surveyadmin.piping.column"/> <html:text property="matrixCellCol" size="3"/>
<bean:message key="surveyadmin.piping.row"/> <html:text property="matrixCellRow" size="3"/></p>
<% } else { %>
<html:hidden property="matrixCellCol"/>
<html:hidden property="matrixCellRow"/>
<% } %>
<p><label for="multipleValueDelimiter"><bean:message key="surveyadmin.piping.delimiter"/></label>
<html:text property="multipleValueDelimiter" styleId="multipleValueDelimiter" size="5"/></p>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/pipingList.do?action=viewPipingList" paramId="surveyId" paramName="pipingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
