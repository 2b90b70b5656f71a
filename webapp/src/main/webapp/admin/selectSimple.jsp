<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Report selector (SelectAction.viewSelectContent, forward "selectSimple"): the folder tree script
     of selectForm.javaScriptString (AdminTreeRenderer). Opening a node loads its children from
     action=getTreeNode&nid=<node> into a hidden frame; choosing a report's HTML or PDF file puts
     its report URL (rpt.do?a=rpt&rid=<id>&rft=1 or 2) into the opener's reportURL field. --%>
<html>
<head>
<title><bean:message key="folder.content.title"/></title>
<script src="<%= request.getContextPath() %>/include/nlstree/nlstree.js"></script>
<script>
function treeExpand(id) {
  var n = tree.nodes[id];
  if (n && n.children.length == 1 && n.children[0].id == "")
    document.getElementById("nodeFrame").src = "<%= request.getContextPath() %>/admin/select.do?action=getTreeNode&nid=" + encodeURIComponent(id);
}
function ev_click(e, id) {
  var format = id.indexOf("h_r_") == 0 ? 1 : id.indexOf("p_r_") == 0 ? 2 : 0;
  if (format == 0) return;
  var url = "rpt.do?a=rpt&rid=" + id.substring(4) + "&rft=" + format;
  var field = window.opener ? window.opener.document.getElementsByName("reportURL")[0] : null;
  if (field) { field.value = url; window.close(); }
  else document.getElementById("selected").textContent = url;
}
</script>
</head>
<body>
<h1><bean:write name="selectForm" property="resourceName" ignore="true"/></h1>
<bean:write name="selectForm" property="javaScriptString" filter="false"/>
<p id="selected"></p>
<iframe id="nodeFrame" name="nodeFrame" style="display:none"></iframe>
</body>
</html>
