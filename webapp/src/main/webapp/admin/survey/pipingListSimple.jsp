<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The survey's piping sources (PipingListAction.viewPipingList, forward "pipingList"): name, the
     ${name} to write in texts, the source and its value (pipingTable), with links to edit
     (/admin/piping.do?action=viewEditPiping), rename and delete, and to add a new one. (the popup variant: isSimpleLayout) --%>
<% String pageTitleKey = "piping.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="pipingListForm" property="surveyId" type="java.lang.Long"/>
<bean:define id="simple" name="pipingListForm" property="isSimpleLayout" type="java.lang.Boolean"/>
<% String p = "surveyId=" + surveyId + "&isSimpleLayout=" + simple; %>
<p><html:link page="<%= \"/admin/piping.do?action=viewSelectPipingSource&isNewPiping=true&\" + p %>"><bean:message key="piping.new"/></html:link></p>
<table>
<tr><th><bean:message key="piping.name"/></th><th></th><th><bean:message key="surveyadmin.piping.source"/></th><th><bean:message key="surveyadmin.piping.value"/></th><th></th></tr>
<logic:notEmpty name="pipingListForm" property="pipingTable">
<logic:iterate id="row" name="pipingListForm" property="pipingTable" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="row" property="column1"/></td><td><bean:write name="row" property="column2"/></td>
    <td><bean:write name="row" property="column3" filter="false"/></td><td><bean:write name="row" property="column4"/></td>
    <td><html:link page="<%= \"/admin/piping.do?action=viewEditPiping&pipingName=\" + row.getParameter3() + \"&\" + p %>"><bean:message key="surveyadmin.edit"/></html:link> |
    <html:link page="<%= \"/admin/pipingList.do?action=viewRenamePiping&pipingName=\" + row.getParameter3() + \"&\" + p %>"><bean:message key="button.rename"/></html:link> |
    <html:link page="<%= \"/admin/pipingList.do?action=deletePiping&pipingId=\" + row.getParameter2() + \"&\" + p %>"><bean:message key="button.delete"/></html:link></td></tr>
</logic:iterate>
</logic:notEmpty>
</table>
</body>
</html>
