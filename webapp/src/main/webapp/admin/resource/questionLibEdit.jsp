<%-- Forward "questionLibEdit": the page of questionLibAdd.jsp (action editLibrary). --%>
<%@ include file="/admin/resource/questionLibAdd.jsp" %>
