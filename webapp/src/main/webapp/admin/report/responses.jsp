<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The responses of a survey (ResponsesAction.viewManageResponses, forward "responses"): counts,
     the page of respondents (RespondentBean: respondentId, entryDateString, completedDateString,
     email), each opening its single response (viewSingleResponse with surveyId and respondentId);
     those ticked as delete_<id> are deleted (action=deleteResponses, surveyId, from, range), those
     ticked as reopenRespondentId with an address reopenRespondentEmail_<id> are reopened and mailed
     (action=reopen). Pages: from. --%>
<% String pageTitleKey = "respondentList.manageResponses"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="responsesForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="range" name="responsesForm" property="range" type="java.lang.Integer"/>
<bean:define id="total" name="responsesForm" property="total" type="java.lang.Long"/>
<table class="counts">
<tr><td><bean:message key="view.survey.responsesComplete"/></td><td class="completed"><bean:write name="responsesForm" property="completedResponsesCount"/></td></tr>
<tr><td><bean:message key="view.survey.responsesOngoing"/></td><td class="ongoing"><bean:write name="responsesForm" property="ongoingResponsesCount"/></td></tr>
<tr><td><bean:message key="view.survey.responsesStored"/></td><td class="stored"><bean:write name="responsesForm" property="storedResponsesCount"/></td></tr>
</table>
<html:form action="/admin/responses">
<html:hidden property="action" value="deleteResponses"/>
<html:hidden property="surveyId"/>
<html:hidden property="surveyName"/>
<html:hidden property="from"/>
<html:hidden property="range"/>
<table class="respondents">
<tr><th><bean:message key="global.delete"/></th><th><bean:message key="global.respondent"/></th><th><bean:message key="respondentList.startDate"/></th><th><bean:message key="respondentList.completed"/></th><th><bean:message key="global.email"/></th><th><bean:message key="respondentList.reopen"/></th></tr>
<logic:iterate id="r" name="responsesForm" property="respondents" type="com.bridalix.survey.bean.RespondentBean">
<% long rid = r.getRespondentId(); %>
<tr><td><input type="checkbox" name="delete_<%= rid %>" value="true"></td>
    <td><html:link page="<%= \"/admin/responses.do?action=viewSingleResponse&surveyId=\" + surveyId + \"&respondentId=\" + rid %>"><%= rid %></html:link></td>
    <td><bean:write name="r" property="entryDateString" ignore="true"/></td>
    <td><bean:write name="r" property="completedDateString" ignore="true"/></td>
    <td><bean:write name="r" property="email" ignore="true"/></td>
    <td><input type="checkbox" name="reopenRespondentId" value="<%= rid %>"<%= r.getIsSelected() ? " checked" : "" %>>
        <input type="text" name="reopenRespondentEmail_<%= rid %>" value="<bean:write name="r" property="email" ignore="true"/>" size="25"></td></tr>
</logic:iterate>
</table>
<html:submit><bean:message key="button.delete"/></html:submit>
<html:submit onclick="this.form.elements['action'].value='reopen'"><bean:message key="respondentList.reopen"/></html:submit>
</html:form>
<p class="pages">
<% for (long from = 0; from < total.longValue(); from += range.intValue()) { %>
<html:link page="<%= \"/admin/responses.do?action=viewManageResponses&surveyId=\" + surveyId + \"&from=\" + from %>"><%= from / range.intValue() + 1 %></html:link>
<% } %>
</p>
<p><html:link page="<%= \"/admin/reportList.do?action=viewReportList&surveyId=\" + surveyId %>"><bean:message key="reportList.title"/></html:link></p>
</body>
</html>
