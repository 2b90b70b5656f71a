<%-- The upload page of fileAdd.jsp for forward "fileAddSimple". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
