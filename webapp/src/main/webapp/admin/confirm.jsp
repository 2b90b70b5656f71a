<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Confirmation screen (ConfirmAction.viewConfirm, forward "confirm"; "confirmSimple" shows the
     same): confirmForm.confirmMessage (already HTML-encoded) and buttons that post
     confirmAction=goToOkUrl / goToNoUrl / goToCancelUrl with confirmOkUrl, confirmNoUrl, confirmCancelUrl
     and the hidden fields back to /admin/confirm.do; runs the onload script the action allows. --%>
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
<button type="submit" name="confirmAction" value="goToOkUrl"><bean:message key="view.ok"/></button>
</logic:notEmpty>
<logic:notEmpty name="confirmForm" property="confirmNoUrl">
<button type="submit" name="confirmAction" value="goToNoUrl"><bean:message key="global.no"/></button>
</logic:notEmpty>
<logic:notEmpty name="confirmForm" property="confirmCancelUrl">
<button type="submit" name="confirmAction" value="goToCancelUrl"><bean:message key="button.cancel"/></button>
</logic:notEmpty>
<logic:equal name="confirmForm" property="confirmCloseButtonOn" value="true">
<button type="button" onclick="window.close()"><bean:message key="view.close"/></button>
</logic:equal>
</html:form>
<% // The onload script (confirmOnloadJavaScript): one of ScriptSnippets, and/or the autoClose(ms) that
   // ConfirmAction appends; anything else is not run.
   String onload = ((com.bridalix.survey.view.admin.ConfirmForm) request.getAttribute("confirmForm")).getConfirmOnloadJavaScript();
   if (onload != null) {
     java.util.regex.Matcher close = java.util.regex.Pattern.compile("(?:^|; )autoClose\\((\\d+)\\)$").matcher(onload);
     String base = close.find() ? onload.substring(0, close.start()) : onload, script = null;
     for (String snippet : com.bridalix.survey.view.admin.ScriptSnippets.SCRIPT_SNIPPETS)
       if (base.equals(snippet) || base.equals(com.bridalix.survey.view.util.Util.htmlEncode(snippet)))
         script = snippet;
     if (base.isEmpty()) script = "";
     if (script != null) { %>
<script>
function autoClose(ms) { setTimeout(function () { window.close(); }, ms); }
window.onload = function () { <%= script %><%= close.find(0) ? "; autoClose(" + close.group(1) + ")" : "" %>; };
</script>
<%   }
   } %>
</body>
</html>
