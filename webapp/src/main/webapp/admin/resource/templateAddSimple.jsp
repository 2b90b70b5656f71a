<%-- The upload page of fileAdd.jsp for forward "templateAddSimple". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
