<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.view.admin.surveyutil.*, com.bridalix.survey.business.ListItem" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Edit many matrix cells at once (QuestionMatrixQuickEditAction.viewEditCells, forward "quickEdit";
     a popup of the question editor): the cells fromCol..toCol x fromRow..toRow
     (questionMatrixQuickEditForm.cellRows[col][row]), each with its type (of the types its group
     allows), name, label, image, size, background, help text and dropdown under the field names the
     beans carry; posted with action=editCells to /admin/questionMatrixQuickEdit.do. --%>
<% String pageTitleKey = "question.matrix.quickEdit";
   QuestionMatrixQuickEditForm qe = (QuestionMatrixQuickEditForm) request.getAttribute("questionMatrixQuickEditForm");
   QuestionMatrixQuickEditBean[][] cells = qe.getCellRows(); %>
<%! static String q(Object o) { return o == null ? "" : o.toString(); } %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/questionMatrixQuickEdit">
<html:hidden property="action" value="editCells"/>
<html:hidden property="surveyId"/>
<html:hidden property="questionNo"/>
<html:hidden property="fromCol"/>
<html:hidden property="toCol"/>
<html:hidden property="fromRow"/>
<html:hidden property="toRow"/>
<table class="cells">
<tr><th></th><th><bean:message key="question.field.type"/></th><th><bean:message key="global.name"/></th><th><bean:message key="global.label"/></th><th><bean:message key="global.image"/></th>
<th><bean:message key="question.numeric.fieldSize"/></th><th><bean:message key="question.field.bgColor"/></th><th><bean:message key="question.field.helpText"/></th><th><bean:message key="question.dropdown"/></th></tr>
<% for (int r = 0; cells != null && cells.length > 0 && r < cells[0].length; r++)
     for (int c = 0; c < cells.length; c++) { QuestionMatrixQuickEditBean b = cells[c][r]; %>
<tr><td><%= com.bridalix.survey.util.Utilities.getColumnName(b.getColPos(), true) %><%= b.getRowPos() + 1 %></td>
  <td><select name="<%= b.getFieldName_type() %>"><% for (Object o : b.getAllowedCellTypes()) { ListItem t = (ListItem) o; %><option value="<%= t.getListItemId() %>"<%= t.getListItemId() == b.getType() ? " selected" : "" %>><%= q(t.getListItemName()) %></option><% } %></select></td>
  <td><input type="text" name="<%= b.getFieldName_name() %>" value="<%= q(b.getNameHTMLEncoded()) %>" size="8"></td>
  <td><input type="text" name="<%= b.getFieldName_label() %>" value="<%= q(b.getLabelHTMLEncoded()) %>" size="20"></td>
  <td><input type="text" name="<%= b.getFieldName_image() %>" value="<%= q(b.getImageHTMLEncoded()) %>" size="12"></td>
  <td><input type="text" name="<%= b.getFieldName_size() %>" value="<%= q(b.getSize()) %>" size="3"></td>
  <td><input type="text" name="<%= b.getFieldName_bgColor() %>" value="<%= q(b.getBgColor()) %>" size="7"></td>
  <td><input type="text" name="<%= b.getFieldName_helpText() %>" value="<%= q(b.getHelpTextHTMLEncoded()) %>" size="20"></td>
  <td><% if (qe.getDropdownList() != null && !qe.getDropdownList().isEmpty()) { %><select name="<%= b.getFieldName_dropdown() %>"><option value="0"></option><% for (Object o : qe.getDropdownList()) { ListItem d = (ListItem) o; %><option value="<%= d.getListItemId() %>"<%= d.getListItemId() == b.getDropdownId() ? " selected" : "" %>><%= com.bridalix.survey.view.util.Util.htmlEncode(d.getListItemName()) %></option><% } %></select><% } else { %><%= q(qe.getDropdownListLabel()) %><% } %></td></tr>
<% } %>
</table>
<p><html:submit><bean:message key="button.save"/></html:submit></p>
</html:form>
</body>
</html>
