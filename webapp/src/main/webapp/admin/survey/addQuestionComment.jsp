<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Add a comment on a question (CommentAction.viewAddQuestionComment / addQuestionComment,
     forward "addQuestionComment"): posts action=addQuestionComment with questionNo and
     questionComment to /admin/comment.do; after saving the request holds "updated". --%>
<% String pageTitleKey = "surveyadmin.comments.add"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:present name="updated"><p><bean:message key="global.confirm.changesSaved"/></p></logic:present>
<html:form action="/admin/comment">
<html:hidden property="action" value="addQuestionComment"/>
<html:hidden property="surveyId"/>
<html:hidden property="questionNo"/>
<p><html:textarea property="questionComment" rows="4" cols="80"/><br/>
<html:submit><bean:message key="surveyadmin.add"/></html:submit>
<html:link page="/admin/comment.do?action=viewQuestionComments" paramId="surveyId" paramName="commentForm" paramProperty="surveyId"><bean:message key="comments.question"/></html:link></p>
</html:form>
</body>
</html>
