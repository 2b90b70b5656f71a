<%-- The upload page of fileAdd.jsp for forward "templateAdd". --%>
<%@ include file="/admin/resource/fileAdd.jsp" %>
