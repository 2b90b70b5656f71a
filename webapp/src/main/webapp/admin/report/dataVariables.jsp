<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ page import="com.bridalix.survey.view.admin.report.DataVarQuestIteratorBean, com.bridalix.survey.view.admin.report.DataVarRowBean, com.bridalix.survey.view.util.Util" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Data variables of a survey's questions (DataVariablesAction.viewEditDataVariables, forward
     "dataVariables"): per question (iteratorBeans) the fields saveDataVariables reads, named after
     the question number n: q<n>_dataVar (rating, number, the other option of a choice question),
     q<n>_dataVar<j> (choice and dropdown options), q<n>_tf<j>_dataVar (in-text fields),
     q<n>ft_dataVar (free text), matrix groups q<n>_g<k>_dataVar<l> (row and column groups; the
     group's value holds them joined by #@), q<n>_g<k>_dataVar, q<n>_g<k>_r<l>_c<m>_dataVar (cells
     of a cell group) and q<n>_r<row>_c<col>_dataVar (cells in no group). Posts
     action=saveDataVariables, surveyId and lastUpdateTimestamp. --%>
<% String pageTitleKey = "dataVariables.DataVariables"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<%!
  private static String field(String name, String encodedValue) {
    return "<input type=\"text\" size=\"20\" name=\"" + name + "\" value=\"" + (encodedValue == null ? "" : encodedValue) + "\">";
  }
%>
<html:form action="/admin/dataVariables">
<html:hidden property="action" value="saveDataVariables"/>
<html:hidden property="surveyId"/>
<html:hidden property="lastUpdateTimestamp"/>
<%
  com.bridalix.survey.view.admin.report.DataVariablesForm df =
    (com.bridalix.survey.view.admin.report.DataVariablesForm) request.getAttribute("dataVariablesForm");
  java.util.List beans = df.getIteratorBeans() == null ? new java.util.ArrayList() : df.getIteratorBeans();
  for (int i = 0; i < beans.size(); i++) {
    DataVarQuestIteratorBean q = (DataVarQuestIteratorBean) beans.get(i);
    String n = "q" + (i + 1);
    java.util.List rows = q.getRowDataVariables(); %>
<h2><%= Util.htmlEncode(q.getQuestionHeading()) %></h2>
<p><%= q.getQuestionText() %></p>
<table class="dataVariables">
<% switch (q.getQuestionType()) {
     case 1: case 2: %>
<tr><td></td><td><%= field(n + "_dataVar", Util.htmlEncode(q.getDataVar())) %></td></tr>
<%     break;
     case 3: case 5:
       for (int j = 0; rows != null && j < rows.size(); j++) { DataVarRowBean r = (DataVarRowBean) rows.get(j); %>
<tr><td><%= r.getName() %></td><td><%= field(n + "_dataVar" + j, Util.htmlEncode(r.getDataVar())) %></td></tr>
<%     }
       if (q.getQuestionType() == 3 && q.getDataVar() != null) { %>
<tr><td><bean:message key="report.text.textInputLastChoice"/></td><td><%= field(n + "_dataVar", Util.htmlEncode(q.getDataVar())) %></td></tr>
<%     }
       break;
     case 4:
       for (int k = 0; rows != null && k < rows.size(); k++) { DataVarRowBean g = (DataVarRowBean) rows.get(k);
         String[] vars = g.getDataVar() == null ? new String[0] : g.getDataVar().split("#@", -1); %>
<tr><th colspan="2"><%= Util.htmlEncode(g.getName()) %></th></tr>
<%       if (g.getType() == 1 || g.getType() == 2) {
           for (int l = 0; l <= g.getEndy() - g.getStarty(); l++) { %>
<tr><td><%= l + 1 %></td><td><%= field(n + "_g" + k + "_dataVar" + l, l < vars.length ? vars[l] : "") %></td></tr>
<%         }
         } else if (g.getType() == 3) { %>
<tr><td></td><td><%= field(n + "_g" + k + "_dataVar", g.getDataVar()) %></td></tr>
<%       } else if (g.getType() == 4 || g.getType() == 5) {
           int v = 0;
           for (int l = 0; l <= g.getEndy() - g.getStarty(); l++)
             for (int m = 0; m <= g.getEndx() - g.getStartx(); m++, v++) { %>
<tr><td>[<%= l + 1 %>,<%= m + 1 %>]</td><td><%= field(n + "_g" + k + "_r" + l + "_c" + m + "_dataVar", v < vars.length ? vars[v] : "") %></td></tr>
<%           }
         }
       }
       java.util.List cells = q.getCellDataVariables();
       for (int j = 0; cells != null && j < cells.size(); j++) { DataVarRowBean c = (DataVarRowBean) cells.get(j); %>
<tr><td><%= Util.htmlEncode(c.getName()) %></td><td><%= field(n + "_r" + c.getCellRow() + "_c" + c.getCellCol() + "_dataVar", Util.htmlEncode(c.getDataVar())) %></td></tr>
<%     }
       break;
   }
   java.util.List tagFields = q.getFieldDataVariables();
   for (int j = 0; tagFields != null && j < tagFields.size(); j++) { DataVarRowBean t = (DataVarRowBean) tagFields.get(j); %>
<tr><td><%= Util.htmlEncode(t.getName()) %></td><td><%= field(n + "_tf" + j + "_dataVar", Util.htmlEncode(t.getDataVar())) %></td></tr>
<% }
   if (q.isFreeTextOn()) { %>
<tr><td><bean:message key="report.text.textInput"/></td><td><%= field(n + "ft_dataVar", Util.htmlEncode(q.getFreeTextDataVar())) %></td></tr>
<% } %>
</table>
<% } %>
<html:submit><bean:message key="button.save"/></html:submit>
<html:link page="/admin/reportList.do?action=viewReportList" paramId="surveyId" paramName="dataVariablesForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link>
</html:form>
</body>
</html>
