<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Context guide details (ContextGuideAction.viewDetails, forward "details"): one change history per
     guide item of the last context guide menu (contextGuideForm.contextGuideItemChanges, TableBeans:
     title the item label, attribute1 guide type, attribute2 item type, attribute3 resource id,
     attribute4 "true" when the item has no "set completed"; rows column1 date, column2 login,
     column3 change, or one message row). Links to action=setCompleted and action=reset. --%>
<% String pageTitleKey = "contextGuide.details.title"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<logic:notEmpty name="contextGuideForm" property="contextGuideItemChanges">
<logic:iterate id="tb" name="contextGuideForm" property="contextGuideItemChanges" type="com.bridalix.survey.view.util.TableBean">
<% String q = "&guideType=" + java.net.URLEncoder.encode(tb.getAttribute1(), "UTF-8") + "&guideItemType="
       + java.net.URLEncoder.encode(tb.getAttribute2(), "UTF-8") + "&resourceId=" + tb.getAttribute3(); %>
<h2><bean:write name="tb" property="title"/></h2>
<table class="changes">
<logic:iterate id="r" name="tb" type="com.bridalix.survey.view.util.TableRowBean">
<tr><td><bean:write name="r" property="column1"/></td><td><bean:write name="r" property="column2" ignore="true"/></td><td><bean:write name="r" property="column3" ignore="true"/></td></tr>
</logic:iterate>
</table>
<p><% if (!"true".equals(tb.getAttribute4())) { %><html:link page="<%= \"/admin/contextguide.do?action=setCompleted\" + q %>"><bean:message key="contextGuide.details.setCompleted"/></html:link> | <% } %>
<html:link page="<%= \"/admin/contextguide.do?action=reset\" + q %>"><bean:message key="contextGuide.details.reset"/></html:link></p>
</logic:iterate>
</logic:notEmpty>
</body>
</html>
