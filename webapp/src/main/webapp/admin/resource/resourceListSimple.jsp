<%-- The popup variant of resourceList.jsp (isSimpleLayout): the same page. --%>
<%@ include file="/admin/resource/resourceList.jsp" %>
