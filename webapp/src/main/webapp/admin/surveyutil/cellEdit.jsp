<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- A matrix cell (QuestionMatrixCellAction.viewEditCell, forward "cellEdit"; a popup of the question
     editor): the cell types its group allows (hideRadio, hideCheckbox, hideInputFieldTypes) and the
     fields of fieldFields.jspf, posted with action=editCell, colPos and rowPos to
     /admin/questionMatrixCell.do. --%>
<% String pageTitleKey = "matrix.cell.title";
   QuestionFieldForm cf = (QuestionFieldForm) request.getAttribute("questionFieldForm");
   java.util.List<String> types = new java.util.ArrayList<>(java.util.Arrays.asList("isEmpty", "isLabel", "isImage"));
   if (!cf.getHideRadio()) types.add("isRadio");
   if (!cf.getHideCheckbox()) types.add("isCheckbox");
   if (!cf.getHideInputFieldTypes()) types.addAll(java.util.Arrays.asList("isText", "isNumeric", "isDropdown"));
   String[] fieldTypes = types.toArray(new String[0]);
   String formAction = "/admin/questionMatrixCell", saveAction = "editCell"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/surveyutil/fieldFields.jspf" %>
</body>
</html>
