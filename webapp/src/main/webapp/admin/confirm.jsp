<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Confirmation screen (ConfirmAction.viewConfirm, forward "confirm"; "confirmSimple" shows the
     same): confirmForm.confirmMessage (already HTML-encoded) and buttons that post
     action=goToOkUrl / goToNoUrl / goToCancelUrl with confirmOkUrl, confirmNoUrl, confirmCancelUrl
     and the hidden fields back to /admin/confirm.do. --%>
<% String pageTitleKey = "global.confirmation"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<p class="confirm"><bean:write name="confirmForm" property="confirmMessage" filter="false" ignore="true"/></p>
<html:form action="/admin/confirm">
<html:hidden property="confirmOkUrl"/>
<html:hidden property="confirmNoUrl"/>
<html:hidden property="confirmCancelUrl"/>
<html:hidden property="confirmType"/>
<html:hidden property="confirmHiddenField1"/>
<html:hidden property="confirmHiddenField2"/>
<html:hidden property="confirmHiddenField3"/>
<html:hidden property="isSimpleLayout"/>
<logic:notEmpty name="confirmForm" property="confirmOkUrl">
<button type="submit" name="action" value="goToOkUrl"><bean:message key="view.ok"/></button>
</logic:notEmpty>
<logic:notEmpty name="confirmForm" property="confirmNoUrl">
<button type="submit" name="action" value="goToNoUrl"><bean:message key="global.no"/></button>
</logic:notEmpty>
<logic:notEmpty name="confirmForm" property="confirmCancelUrl">
<button type="submit" name="action" value="goToCancelUrl"><bean:message key="button.cancel"/></button>
</logic:notEmpty>
<logic:equal name="confirmForm" property="confirmCloseButtonOn" value="true">
<button type="button" onclick="window.close()"><bean:message key="view.close"/></button>
</logic:equal>
</html:form>
</body>
</html>
