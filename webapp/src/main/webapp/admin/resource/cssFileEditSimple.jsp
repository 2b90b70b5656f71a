<%-- The edit page of fileEdit.jspf for forward "cssFileEditSimple". --%>
<%@ include file="/admin/resource/fileEdit.jspf" %>
