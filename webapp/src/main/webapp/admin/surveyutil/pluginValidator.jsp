<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Advanced setup of a validator plugin on a question (PluginValidatorAction.viewSetup and saveSetup,
     forward "pluginValidator"; a popup of the question editor): the plugin's own fields
     (pluginValidatorForm.html) posted with action=saveSetup, surveyId, questionNo, pluginClassName,
     targetType and validatorType to /admin/pluginValidator.do. After a save (refreshAndClose) the
     question editor is refreshed and the popup closes. --%>
<% String pageTitleKey = "question.pluginValidators"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:equal name="pluginValidatorForm" property="refreshAndClose" value="true">
<script>if (window.opener && opener.submitForm) opener.submitForm('refreshQuestion'); window.close();</script>
</logic:equal>
<html:form action="/admin/pluginValidator">
<html:hidden property="action" value="saveSetup"/>
<html:hidden property="surveyId"/>
<html:hidden property="questionNo"/>
<html:hidden property="pluginClassName"/>
<html:hidden property="targetType"/>
<html:hidden property="validatorType"/>
<bean:write name="pluginValidatorForm" property="html" filter="false" ignore="true"/>
<p><html:submit><bean:message key="button.save"/></html:submit></p>
</html:form>
</body>
</html>
