<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The resources main page (ResourceAction.viewResources, forward "resources"): each resource type
     with its count (resourceTable: column1 name, column2 count, parameter1 the list's action). --%>
<% String pageTitleKey = "resources.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<table>
<logic:iterate id="row" name="resourceForm" property="resourceTable" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><html:link page="<%= \"/admin/resources.do?action=\" + row.getParameter1() %>"><bean:write name="row" property="column1"/></html:link></td>
    <td><bean:write name="row" property="column2"/></td></tr>
</logic:iterate>
</table>
</body>
</html>
