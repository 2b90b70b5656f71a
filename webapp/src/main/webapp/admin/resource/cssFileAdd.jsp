<%-- The upload page of fileAdd.jsp for forward "cssFileAdd". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
