<%-- The edit page of fileEdit.jspf for forward "templateEditSimple". --%>
<%@ include file="/admin/resource/fileEdit.jspf" %>
