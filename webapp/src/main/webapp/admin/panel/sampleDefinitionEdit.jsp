<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="com.bridalix.survey.view.admin.panel.SampleConditionIteratorBean, com.bridalix.survey.view.util.OptionBean, com.bridalix.survey.view.util.Util" %>
<%-- Edit a sample definition (SampleDefinitionAction.viewEditSampleDefinition, forward
     "sampleDefinitionEdit"): posts action=editSampleDefinition, panelId, sampleDefinitionId,
     maxSampleSize, sampleType and the conditions: each ticked attributeIncluded value
     "<category>_<attribute>" with its inputs named after it: selection<i> (and selectionType<i>,
     0 at least one / 1 all, for multiple choice), checkboxValue<i>, searchType<i> (0 text,
     1 regular expression) and searchText<i>, dateMin<i>/dateMax<i>, numberMin<i>/numberMax<i>. --%>
<% String pageTitleKey = "panel.sampling.editSampleDefinition"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<bean:define id="sd" name="sampleDefinitionForm" type="com.bridalix.survey.view.admin.panel.SampleDefinitionForm"/>
<html:form action="/admin/sampleDefinition">
<html:hidden property="action" value="editSampleDefinition"/>
<html:hidden property="panelId"/>
<html:hidden property="sampleDefinitionId"/>
<table>
<tr><td><label for="maxSampleSize"><bean:message key="panel.sampling.maxSampleSize"/></label></td>
    <td><html:text property="maxSampleSize" styleId="maxSampleSize" size="6"/></td></tr>
<tr><td><label for="sampleType"><bean:message key="panel.sampling.sampleType"/></label></td>
    <td><html:select property="sampleType" styleId="sampleType">
<% for (int t = 1; t <= (sd.getEnableOtherSampleTypesThanRandom() ? 6 : 1); t++) { %>
    <html:option value="<%= \"\" + t %>"><bean:message key="<%= \"panel.sampling.sampleType\" + t %>"/></html:option>
<% } %>
    </html:select></td></tr>
</table>
<table class="conditions">
<%
  java.util.List conds = sd.getSampleConditions() == null ? new java.util.ArrayList() : sd.getSampleConditions();
  for (int c = 0; c < conds.size(); c++) {
    SampleConditionIteratorBean b = (SampleConditionIteratorBean) conds.get(c);
    if (b.getIsCategory()) {
%>
<tr><th colspan="2"><%= b.getTitle() %></th></tr>
<%  } else if (b.getIsAttribute()) {
      String idx = b.getCategoryIndex() + "_" + b.getAttributeIndex();
%>
<tr><td><input type="checkbox" name="attributeIncluded" value="<%= idx %>"<%= b.getIsIncluded() ? " checked" : "" %>> <%= Util.htmlEncode(b.getTitle()) %></td><td>
<%    switch (b.getConditionType()) {
      case 1: case 2: {
        java.util.List items = b.getSelectionItems();
        for (int i = 0; items != null && i < items.size(); i++) { OptionBean o = (OptionBean) items.get(i); %>
  <label><input type="checkbox" name="selection<%= idx %>" value="<%= Util.htmlEncode(o.getValue()) %>"<%= o.getIsSelected() ? " checked" : "" %>> <%= Util.htmlEncode(o.getLabel()) %></label>
<%      }
        if (b.getSelectionMode() == 1) { %>
  <br><label><input type="radio" name="selectionType<%= idx %>" value="0"<%= b.getConditionSelectionType() == 0 ? " checked" : "" %>> <bean:message key="panel.sampling.atLeastOne"/></label>
  <label><input type="radio" name="selectionType<%= idx %>" value="1"<%= b.getConditionSelectionType() == 1 ? " checked" : "" %>> <bean:message key="panel.sampling.all"/></label>
<%      }
        break; }
      case 3: %>
  <select name="checkboxValue<%= idx %>"><option value="true"<%= b.getIsChecked() ? " selected" : "" %>><bean:message key="global.yes"/></option><option value="false"<%= b.getIsChecked() ? "" : " selected" %>><bean:message key="global.no"/></option></select>
<%      break;
      case 4: %>
  <select name="searchType<%= idx %>"><option value="0"<%= b.getConditionSearchType() == 0 ? " selected" : "" %>><bean:message key="global.text"/></option><option value="1"<%= b.getConditionSearchType() == 1 ? " selected" : "" %>><bean:message key="panel.sampling.regularExpression"/></option></select>
  <input type="text" name="searchText<%= idx %>" size="40" value="<%= Util.htmlEncode(String.valueOf(b.getSearchString() == null ? "" : b.getSearchString())) %>">
<%      break;
      case 5: %>
  <input type="text" name="dateMin<%= idx %>" size="12" value="<%= b.getDateStringMin() == null ? "" : Util.htmlEncode(b.getDateStringMin()) %>"> -
  <input type="text" name="dateMax<%= idx %>" size="12" value="<%= b.getDateStringMax() == null ? "" : Util.htmlEncode(b.getDateStringMax()) %>"> (<%= Util.htmlEncode(String.valueOf(b.getDatePattern())) %>)
<%      break;
      case 6: case 7: %>
  <input type="text" name="numberMin<%= idx %>" size="8" value="<%= b.getNumberValueMin() == null ? "" : Util.htmlEncode(b.getNumberValueMin()) %>"> -
  <input type="text" name="numberMax<%= idx %>" size="8" value="<%= b.getNumberValueMax() == null ? "" : Util.htmlEncode(b.getNumberValueMax()) %>">
<%      break;
      } %>
</td></tr>
<%  }
  } %>
</table>
<p><html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/sampleDefinition.do?action=viewSampleDefinitionList"><bean:message key="button.cancel"/></html:link></p>
</html:form>
</body>
</html>
