<%-- Forward "questionLibraryLockedSimple": the message screen shows the message key of the request attribute "key". --%>
<jsp:forward page="/admin/noAccess.jsp"/>
