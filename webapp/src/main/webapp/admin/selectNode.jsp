<%@ page trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- One node of the report selector (SelectAction.getTreeNode, forward "selectNode"): the script of
     selectForm.javaScriptString, which refills the node in the parent window's tree. --%>
<html><body>
<bean:write name="selectForm" property="javaScriptString" filter="false"/>
</body></html>
