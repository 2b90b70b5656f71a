<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a piping source from invitee data (PipingAction.viewSelectInviteeDataType, forward
     "pipingInviteeDataTypeEdit"): posts action=savePiping as pipingInviteeDataTypeNew.jsp. (the popup variant: isSimpleLayout) --%>
<% String pageTitleKey = "piping.editNoParam"; %>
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
<p><label><html:radio property="inviteeDataType" value="1"/> <bean:message key="surveyadmin.piping.inviteeName"/></label><br/>
<label><html:radio property="inviteeDataType" value="2"/> <bean:message key="surveyadmin.piping.inviteeEmail"/></label><br/>
<label><html:radio property="inviteeDataType" value="3"/> <bean:message key="piping.invitee.attName"/></label>
<html:text property="inviteeDataName" size="30"/><br/>
<label><html:radio property="inviteeDataType" value="4"/> <bean:message key="surveyadmin.piping.inviteeId"/></label></p>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/pipingList.do?action=viewPipingList" paramId="surveyId" paramName="pipingForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
