<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit a question (QuestionAction.viewEditQuestion, forward "questionEdit"): the question
     editor of questionFields.jspf, posted to /admin/question.do. --%>
<% String pageTitleKey = "question.edit"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/surveyutil/questionFields.jspf" %>
</body>
</html>
