<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Rename a piping source (PipingListAction.viewRenamePiping, forward "pipingRename"): posts
     action=renamePiping with pipingName and newPipingName to /admin/pipingList.do. --%>
<% String pageTitleKey = "piping.rename"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/pipingList">
<html:hidden property="action" value="renamePiping"/>
<html:hidden property="surveyId"/>
<html:hidden property="isSimpleLayout"/>
<html:hidden property="pipingName"/>
<p><label for="newPipingName"><bean:message key="piping.name"/></label>
<html:text property="newPipingName" styleId="newPipingName" size="40"/>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/pipingList.do?action=viewPipingList" paramId="surveyId" paramName="pipingListForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
