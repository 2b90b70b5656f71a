<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New in-text element of a question (QuestionEssayAction.viewAddField, forward "questionEssayAdd"; a popup of the question editor):
     the fields of fieldFields.jspf, posted with action=addField to /admin/questionEssay.do. --%>
<% String pageTitleKey = "question.field.addTitle";
   String[] fieldTypes = { "isText", "isNumeric", "isDropdown", "isCheckbox" };
   String formAction = "/admin/questionEssay", saveAction = "addField"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/surveyutil/fieldFields.jspf" %>
</body>
</html>
