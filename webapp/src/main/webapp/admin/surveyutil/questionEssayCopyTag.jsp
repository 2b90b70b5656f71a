<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- An in-text element was added, changed, chosen or deleted (QuestionEssayAction, forward
     "questionEssayCopyTag"): its tag goes into the question editor's question text (the opener's
     questionText): tagToInsert replaces oldTag when both are set, an empty tagToInsert removes
     oldTag, otherwise it is added at the end; the editor is then refreshed and the popup closes. --%>
<bean:define id="tag" name="questionFieldForm" property="tagToInsert" type="java.lang.String"/>
<% String oldTag = ((com.bridalix.survey.view.admin.surveyutil.QuestionFieldForm) request.getAttribute("questionFieldForm")).getOldTag(); %>
<html>
<head><title><bean:message key="question.field.listTitle"/></title></head>
<body>
<p><bean:write name="questionFieldForm" property="tagToInsert"/></p>
<script>
var tag = "<%= tag == null ? "" : tag.replace("\\", "\\\\").replace("\"", "\\\"") %>", oldTag = "<%= oldTag == null ? "" : oldTag.replace("\\", "\\\\").replace("\"", "\\\"") %>";
var text = window.opener ? opener.document.getElementsByName("questionText")[0] : null;
if (text) {
  if (oldTag && text.value.indexOf(oldTag) >= 0) text.value = text.value.split(oldTag).join(tag);
  else if (tag) text.value += tag;
  if (opener.submitForm) opener.submitForm("refreshQuestion");
  window.close();
}
</script>
</body>
</html>
