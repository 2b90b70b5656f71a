<%-- The edit page of fileEdit.jspf for forward "cssFileEdit". --%>
<%@ include file="/admin/resource/fileEdit.jspf" %>
