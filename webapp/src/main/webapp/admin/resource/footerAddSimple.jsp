<%-- Forward "footerAddSimple": headerFooter.jspf posting action=addFooter. --%>
<% String hfAction = "addFooter"; %>
<%@ include file="/admin/resource/headerFooter.jspf" %>
