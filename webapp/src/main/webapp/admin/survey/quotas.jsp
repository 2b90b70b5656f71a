<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- The survey's quotas (QuotaAction.viewQuotas, forward "quotas"): the quotas are read and stored
     as JSON by /admin/quotasAjax.do (QuotaActionAjax): action=getQuotas lists them, action=storeQuota
     stores the JSON object in the parameter quota (a quotaId above 0 updates that quota), and
     action=deleteQuota deletes quotaId; storing needs modifyAccess. --%>
<% String pageTitleKey = "quota.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="surveyId" name="quotaForm" property="surveyId" type="java.lang.Long"/>
<p><html:link page="<%= \"/admin/quotasAjax.do?action=getQuotas&surveyId=\" + surveyId %>"><bean:message key="surveyadmin.quota.list"/></html:link> |
<html:link page="<%= \"/admin/quotasAjax.do?action=getQuotaQuestions&surveyId=\" + surveyId %>"><bean:message key="surveyadmin.quota.questions"/></html:link> |
<html:link page="<%= \"/admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=\" + surveyId %>"><bean:message key="survey.admin.title"/></html:link></p>
<logic:equal name="quotaForm" property="modifyAccess" value="true">
<form method="post" action="<html:rewrite page="/admin/quotasAjax.do"/>">
<input type="hidden" name="action" value="storeQuota"/>
<input type="hidden" name="surveyId" value="<%= surveyId %>"/>
<p><label for="quota"><bean:message key="surveyadmin.quota.json"/></label><br/>
<textarea name="quota" id="quota" rows="8" cols="80"></textarea></p>
<p><html:submit><bean:message key="button.save"/></html:submit></p>
</form>
<form method="post" action="<html:rewrite page="/admin/quotasAjax.do"/>">
<input type="hidden" name="action" value="deleteQuota"/>
<input type="hidden" name="surveyId" value="<%= surveyId %>"/>
<p><label for="quotaId"><bean:message key="surveyadmin.quota.id"/></label> <input type="text" name="quotaId" id="quotaId" size="8"/>
<html:submit><bean:message key="button.delete"/></html:submit></p>
</form>
</logic:equal>
</body>
</html>
