<%-- The upload page of fileAdd.jsp for forward "cssFileAddSimple". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
