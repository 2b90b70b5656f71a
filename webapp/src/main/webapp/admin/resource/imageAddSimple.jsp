<%-- The upload page of fileAdd.jsp for forward "imageAddSimple". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
