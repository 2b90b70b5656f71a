<%-- Forward "renameInviteeList": the page of addInviteeList.jsp (action renameInviteeList). --%>
<%@ include file="/admin/resource/addInviteeList.jsp" %>
