<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.business.SystemGlobals, com.bridalix.survey.view.util.Util" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Login screen (LoginAction, forward "login"): posts loginName, loginPassword, loginUrl,
     loginInfoAccepted and loginAction=login back to /admin/login.do. --%>
<html>
<head>
<title><bean:message key="login.title"/></title>
</head>
<body>
<h1><bean:message key="login.title"/></h1>

<% if (SystemGlobals.hasInitEncounteredErrors()) { %>
<p class="systemErrors"><bean:message key="login.error.initFailed"/> <%= Util.htmlEncode(SystemGlobals.getInitError()) %></p>
<% } %>

<html:messages id="msg" message="true">
<p class="messages"><bean:write name="msg"/></p>
</html:messages>
<html:messages id="err">
<p class="errors"><bean:write name="err"/></p>
</html:messages>

<html:form action="/admin/login" focus="loginName">
<html:hidden property="loginAction" value="login"/>
<html:hidden property="loginUrl"/>

<logic:notEmpty name="loginForm" property="loginInfo">
  <p class="loginInfo"><bean:write name="loginForm" property="loginInfo"/></p>
  <logic:equal name="loginForm" property="loginInfoConsentRequired" value="true">
  <p><label><html:checkbox property="loginInfoAccepted" value="true"/>
  <bean:write name="loginForm" property="loginInfoConsentLabel"/></label></p>
  </logic:equal>
</logic:notEmpty>

<table>
<tr><td><label for="loginName"><bean:message key="login.loginName"/></label></td>
    <td><html:text property="loginName" styleId="loginName"/></td></tr>
<tr><td><label for="loginPassword"><bean:message key="login.password"/></label></td>
    <td><html:password property="loginPassword" styleId="loginPassword" redisplay="false"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="login.submit"/></html:submit></td></tr>
</table>
</html:form>

<p><html:link page="/admin/login.do?loginAction=sendPassword"><bean:message key="login.forgotPassword"/></html:link></p>
</body>
</html>
