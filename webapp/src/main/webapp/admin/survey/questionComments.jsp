<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Comments on the questions (CommentAction.viewQuestionComments, forward "questionComments"):
     each question as the survey shows it (questionHtmlList) with its comments (questionCommentsList)
     and a link to add one (action=viewAddQuestionComment&questionNo). --%>
<% String pageTitleKey = "comments.question"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="commentForm" property="surveyId" type="java.lang.Long"/>
<% com.bridalix.survey.view.admin.survey.CommentForm cf = (com.bridalix.survey.view.admin.survey.CommentForm) request.getAttribute("commentForm");
   java.util.ArrayList html = cf.getQuestionHtmlList(), comments = cf.getQuestionCommentsList();
   for (int i = 0; html != null && i < html.size(); i++) { %>
<div class="question"><%= html.get(i) %></div>
<% java.util.ArrayList qc = comments != null && i < comments.size() ? (java.util.ArrayList) comments.get(i) : null;
   for (int j = 0; qc != null && j < qc.size(); j++) { java.util.Map c = (java.util.Map) qc.get(j); %>
<p class="comment"><%= c.get("commentString") %><br/><small><%= c.get("name") %>, <%= c.get("date") %></small></p>
<% } %>
<p><html:link page="<%= \"/admin/comment.do?action=viewAddQuestionComment&surveyId=\" + surveyId + \"&questionNo=\" + (i + 1) %>"><bean:message key="surveyadmin.comments.add"/></html:link></p>
<% } %>
<p><html:link page="<%= \"/admin/comment.do?action=viewSurveyComments&surveyId=\" + surveyId %>"><bean:message key="comments.survey"/></html:link></p>
</body>
</html>
