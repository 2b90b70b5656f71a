<%-- The upload page of fileAdd.jsp for forward "imageAdd". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
