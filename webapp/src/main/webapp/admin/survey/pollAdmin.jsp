<%-- Poll admin page (SurveyAdminAction.viewSurveyAdmin, forward "pollAdmin"): the survey admin page shows it. --%>
<jsp:forward page="/admin/survey/surveyAdmin.jsp"/>
