<%-- Forward "headerEdit": headerFooter.jspf posting action=editHeader. --%>
<% String hfAction = "editHeader"; %>
<%@ include file="/admin/resource/headerFooter.jspf" %>
