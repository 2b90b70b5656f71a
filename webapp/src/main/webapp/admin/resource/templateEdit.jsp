<%-- The edit page of fileEdit.jspf for forward "templateEdit". --%>
<%@ include file="/admin/resource/fileEdit.jspf" %>
