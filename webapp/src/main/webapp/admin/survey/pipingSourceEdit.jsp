<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a piping source, first step (PipingAction.viewEditPiping / viewSelectPipingSource, forward
     "pipingSourceEdit"): as pipingSourceNew.jsp for the source named pipingName. --%>
<% String pageTitleKey = "piping.editNoParam"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/piping">
<html:hidden property="action" value="processSelectPipingSource"/>
<html:hidden property="surveyId"/>
<html:hidden property="isSimpleLayout"/>
<html:hidden property="isNewPiping"/>
<html:hidden property="questionNo"/>
<html:hidden property="multipleValueDelimiter"/>
<html:hidden property="matrixCellCol"/>
<html:hidden property="matrixCellRow"/>
<html:hidden property="inviteeDataType"/>
<html:hidden property="inviteeDataName"/>
<table>
<tr><td><label for="pipingName"><bean:message key="piping.name"/></label></td>
    <td><html:hidden property="pipingName" write="true"/></td></tr>
<tr><td><bean:message key="surveyadmin.piping.source"/></td>
    <td><logic:equal name="pipingForm" property="isPoll" value="false">
    <label><html:radio property="pipingSourceType" value="1"/> <bean:message key="piping.source.question"/></label><br/>
    </logic:equal>
    <label><html:radio property="pipingSourceType" value="2"/> <bean:message key="piping.url"/></label> <html:text property="URLParamName" size="30"/><br/>
    <logic:equal name="pipingForm" property="isPoll" value="false">
    <label><html:radio property="pipingSourceType" value="3"/> <bean:message key="surveyadmin.piping.invitee"/></label><br/>
    </logic:equal>
    <label><html:radio property="pipingSourceType" value="4"/> <bean:message key="piping.type.fixedValue"/></label> <html:text property="fixedValue" size="30"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.next"/></html:submit>
    <html:link page="/admin/pipingList.do?action=viewPipingList" paramId="surveyId" paramName="pipingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
