<%-- Forward "headerAddSimple": headerFooter.jspf posting action=addHeader. --%>
<% String hfAction = "addHeader"; %>
<%@ include file="/admin/resource/headerFooter.jspf" %>
