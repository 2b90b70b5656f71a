<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Comments on the survey (CommentAction.viewSurveyComments, forward "surveyComments"): the
     comments (surveyComments: commentString, name, date) and a form posting action=addSurveyComment
     with surveyComment to /admin/comment.do; a link to the comments on the questions. --%>
<% String pageTitleKey = "comments.survey"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="commentForm" property="surveyId" type="java.lang.Long"/>
<logic:notEmpty name="commentForm" property="surveyComments">
<logic:iterate id="c" name="commentForm" property="surveyComments" type="java.util.Map">
<p class="comment"><%= c.get("commentString") %><br/><small><%= c.get("name") %>, <%= c.get("date") %></small></p>
</logic:iterate>
</logic:notEmpty>
<html:form action="/admin/comment">
<html:hidden property="action" value="addSurveyComment"/>
<html:hidden property="surveyId"/>
<p><html:textarea property="surveyComment" rows="4" cols="80"/><br/>
<html:submit><bean:message key="surveyadmin.add"/></html:submit></p>
</html:form>
<p><html:link page="<%= \"/admin/comment.do?action=viewQuestionComments&surveyId=\" + surveyId %>"><bean:message key="comments.question"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + surveyId %>"><bean:message key="survey.admin.title"/></html:link></p>
</body>
</html>
