<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Phone interviewers (PublishAction.viewPhoneInterview, forward "phoneInterview"): the
     interviewers' e-mail addresses and links (interviewers); posts action=addInterviewer with
     newInterviewerEmail to /admin/publish.do; action=deleteInterviewer with interviewerPos deletes one. --%>
<% String pageTitleKey = "surveyadmin.publish.interviewers"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="publishForm" property="surveyId" type="java.lang.Long"/>
<table>
<logic:notEmpty name="publishForm" property="interviewers">
<logic:iterate id="row" name="publishForm" property="interviewers" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="row" property="column1"/></td><td><bean:write name="row" property="column2" filter="false"/></td>
    <td><html:link page="<%= \"/admin/publish.do?action=deleteInterviewer&surveyId=\" + surveyId + \"&interviewerPos=\" + row.getParameter1() %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
<logic:notEqual name="publishForm" property="disableNewInterviewer" value="true">
<html:form action="/admin/publish">
<html:hidden property="action" value="addInterviewer"/>
<html:hidden property="surveyId"/>
<p><label for="newInterviewerEmail"><bean:message key="interviewer.email"/></label>
<html:text property="newInterviewerEmail" styleId="newInterviewerEmail" size="40"/>
<html:submit><bean:message key="surveyadmin.add"/></html:submit></p>
</html:form>
</logic:notEqual>
<p><html:link page="<%= \"/admin/publish.do?action=viewPublishSurvey&surveyId=\" + surveyId %>"><bean:message key="surveyadmin.publish.title"/></html:link></p>
</body>
</html>
