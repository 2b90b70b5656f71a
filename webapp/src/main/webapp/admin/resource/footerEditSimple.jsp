<%-- Forward "footerEditSimple": headerFooter.jspf posting action=editFooter. --%>
<% String hfAction = "editFooter"; %>
<%@ include file="/admin/resource/headerFooter.jspf" %>
