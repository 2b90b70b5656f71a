<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- New cell group of a matrix question (QuestionMatrixGroupAction.viewAddGroup, forward "groupAdd"; a popup of the question
     editor): the fields of groupFields.jspf, posted with action=addGroup to /admin/questionMatrixGroup.do. --%>
<% String pageTitleKey = "matrix.group.title", saveAction = "addGroup"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%@ include file="/admin/surveyutil/groupFields.jspf" %>
</body>
</html>
