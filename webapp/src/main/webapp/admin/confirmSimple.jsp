<%-- Forward "confirmSimple": the confirmation screen. --%>
<jsp:forward page="/admin/confirm.jsp"/>
