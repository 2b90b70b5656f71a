<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit an in-text element of a question (QuestionEssayAction.viewEditField, forward "questionEssayEdit"; a popup of the question editor):
     the fields of fieldFields.jspf, posted with action=editField to /admin/questionEssay.do. --%>
<% String pageTitleKey = "question.field.editTitle";
   String[] fieldTypes = { "isText", "isNumeric", "isDropdown", "isCheckbox" };
   String formAction = "/admin/questionEssay", saveAction = "editField"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/surveyutil/fieldFields.jspf" %>
</body>
</html>
