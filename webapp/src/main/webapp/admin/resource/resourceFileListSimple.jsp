<%-- The popup variant of resourceFileList.jsp (isSimpleLayout): the same page. --%>
<%@ include file="/admin/resource/resourceFileList.jsp" %>
