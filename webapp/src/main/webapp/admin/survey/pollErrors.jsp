<%-- Forward "pollErrors": the survey error list shows the poll's errors. --%>
<jsp:forward page="/admin/survey/surveyErrors.jsp"/>
