<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add invitees (InviteeAction.viewAddInvitees, forward "addInvitees"): posts action=addInvitees,
     surveyId, invitationId, removeDuplicateAddresses and one source, ticked as its flag:
     isInviteeManual (invitees, one "e-mail<delimiter>name..." line each, delimiterEntered),
     isInviteeImport (importType 0 file importFile / 1 importURL, delimiterInFile),
     isInviteeList (inviteeListIds) or isSampleDefinition (sampleDefinitionIds). --%>
<% String pageTitleKey = "invitees.title.add"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/invitee" enctype="multipart/form-data">
<html:hidden property="action" value="addInvitees"/>
<html:hidden property="surveyId"/>
<html:hidden property="invitationId"/>
<table>
<tr><td><html:checkbox property="isInviteeManual" styleId="isInviteeManual" value="true"/>
    <label for="isInviteeManual"><bean:message key="invitation.invitees"/></label></td>
    <td><html:textarea property="invitees" cols="80" rows="10"/><br>
    <label for="delimiterEntered"><bean:message key="global.delimiter"/></label> <html:text property="delimiterEntered" styleId="delimiterEntered" size="2"/></td></tr>
<tr><td><html:checkbox property="isInviteeImport" styleId="isInviteeImport" value="true"/>
    <label for="isInviteeImport"><bean:message key="invitees.import"/></label></td>
    <td><html:radio property="importType" value="0"/> <html:file property="importFile"/><br>
    <html:radio property="importType" value="1"/> <html:text property="importURL" size="60"/><br>
    <label for="delimiterInFile"><bean:message key="global.delimiter"/></label> <html:text property="delimiterInFile" styleId="delimiterInFile" size="2"/></td></tr>
<logic:notEmpty name="inviteeForm" property="inviteeLists">
<tr><td><html:checkbox property="isInviteeList" styleId="isInviteeList" value="true"/>
    <label for="isInviteeList"><bean:message key="invitees.fromInviteeList"/></label></td>
    <td><html:select property="inviteeListIds" multiple="true"><html:optionsCollection property="inviteeLists" label="resourceName" value="resourceId"/></html:select></td></tr>
</logic:notEmpty>
<logic:notEmpty name="inviteeForm" property="sampleDefinitions">
<tr><td><html:checkbox property="isSampleDefinition" styleId="isSampleDefinition" value="true"/>
    <label for="isSampleDefinition"><bean:message key="panel.sampling.sampleDefinitions"/></label></td>
    <td><html:select property="sampleDefinitionIds" multiple="true"><html:optionsCollection property="sampleDefinitions" label="resourceName" value="resourceId"/></html:select></td></tr>
</logic:notEmpty>
<tr><td><label for="removeDuplicateAddresses"><bean:message key="invitees.removeDuplicateAddresses"/></label></td>
    <td><html:checkbox property="removeDuplicateAddresses" styleId="removeDuplicateAddresses" value="true"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <bean:define id="sid" name="inviteeForm" property="surveyId" type="java.lang.Long"/>
    <bean:define id="iid" name="inviteeForm" property="invitationId" type="java.lang.Long"/>
    <html:link page="<%= \"/admin/invitation.do?action=viewInvitationDetail&surveyId=\" + sid + \"&invitationId=\" + iid %>"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
