<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%-- Survey upload texts (SurveyUploadTextsAction.viewSurveyUploadTexts, forward "surveyUploadTexts"):
     posts action=saveSurveyUploadTexts to /admin/surveyUploadTexts.do with the texts of the file
     upload panel (the action stores the first seventeen only for a published survey). --%>
<% String pageTitleKey = "survey.texts.surveyUploadTextsTitle"; %>
<html>
<%@ include file="/admin/include/header.jspf" %>
<html:form action="/admin/surveyUploadTexts">
<html:hidden property="action" value="saveSurveyUploadTexts"/>
<html:hidden property="surveyId"/>
<table>
<tr><td><label for="surveyUploadButtonSelect"><bean:message key="survey.texts.uploadButtonSelect"/></label></td>
    <td><html:text property="surveyUploadButtonSelect" styleId="surveyUploadButtonSelect" size="80"/></td></tr>
<tr><td><label for="surveyUploadButtonUpload"><bean:message key="survey.texts.uploadButtonUpload"/></label></td>
    <td><html:text property="surveyUploadButtonUpload" styleId="surveyUploadButtonUpload" size="80"/></td></tr>
<tr><td><label for="surveyUploadButtonStart"><bean:message key="survey.texts.uploadButtonStart"/></label></td>
    <td><html:text property="surveyUploadButtonStart" styleId="surveyUploadButtonStart" size="80"/></td></tr>
<tr><td><label for="surveyUploadButtonBack"><bean:message key="survey.texts.uploadButtonBack"/></label></td>
    <td><html:text property="surveyUploadButtonBack" styleId="surveyUploadButtonBack" size="80"/></td></tr>
<tr><td><label for="surveyUploadButtonClose"><bean:message key="survey.texts.uploadButtonClose"/></label></td>
    <td><html:text property="surveyUploadButtonClose" styleId="surveyUploadButtonClose" size="80"/></td></tr>
<tr><td><label for="surveyUploadDenied"><bean:message key="survey.texts.uploadDenied"/></label></td>
    <td><html:text property="surveyUploadDenied" styleId="surveyUploadDenied" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileNotFound"><bean:message key="survey.texts.uploadFileNotFound"/></label></td>
    <td><html:text property="surveyUploadFileNotFound" styleId="surveyUploadFileNotFound" size="80"/></td></tr>
<tr><td><label for="surveyUploadImageName"><bean:message key="survey.texts.uploadImageName"/></label></td>
    <td><html:text property="surveyUploadImageName" styleId="surveyUploadImageName" size="80"/></td></tr>
<tr><td><label for="surveyUploadImagesOnly"><bean:message key="survey.texts.uploadImagesOnly"/></label></td>
    <td><html:text property="surveyUploadImagesOnly" styleId="surveyUploadImagesOnly" size="80"/></td></tr>
<tr><td><label for="surveyUploadNewTitle"><bean:message key="survey.texts.uploadNewTitle"/></label></td>
    <td><html:text property="surveyUploadNewTitle" styleId="surveyUploadNewTitle" size="80"/></td></tr>
<tr><td><label for="surveyUploadNewHelp"><bean:message key="survey.texts.uploadNewHelp"/></label></td>
    <td><html:text property="surveyUploadNewHelp" styleId="surveyUploadNewHelp" size="80"/></td></tr>
<tr><td><label for="surveyUploadNewImage"><bean:message key="survey.texts.uploadNewImage"/></label></td>
    <td><html:text property="surveyUploadNewImage" styleId="surveyUploadNewImage" size="80"/></td></tr>
<tr><td><label for="surveyUploadNewName"><bean:message key="survey.texts.uploadNewName"/></label></td>
    <td><html:text property="surveyUploadNewName" styleId="surveyUploadNewName" size="80"/></td></tr>
<tr><td><label for="surveyUploadSelectTitle"><bean:message key="survey.texts.uploadSelectTitle"/></label></td>
    <td><html:text property="surveyUploadSelectTitle" styleId="surveyUploadSelectTitle" size="80"/></td></tr>
<tr><td><label for="surveyUploadSelectHelp"><bean:message key="survey.texts.uploadSelectHelp"/></label></td>
    <td><html:text property="surveyUploadSelectHelp" styleId="surveyUploadSelectHelp" size="80"/></td></tr>
<tr><td><label for="surveyUploadSelectLabel"><bean:message key="survey.texts.uploadSelectLabel"/></label></td>
    <td><html:text property="surveyUploadSelectLabel" styleId="surveyUploadSelectLabel" size="80"/></td></tr>
<tr><td><label for="surveyUploadTooBig"><bean:message key="survey.texts.uploadTooBig"/></label></td>
    <td><html:text property="surveyUploadTooBig" styleId="surveyUploadTooBig" size="80"/></td></tr>
<tr><td><label for="surveyUploadIdle"><bean:message key="survey.texts.uploadIdle"/></label></td>
    <td><html:text property="surveyUploadIdle" styleId="surveyUploadIdle" size="80"/></td></tr>
<tr><td><label for="surveyUploadInvalidField"><bean:message key="survey.texts.uploadInvalidField"/></label></td>
    <td><html:text property="surveyUploadInvalidField" styleId="surveyUploadInvalidField" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileWaitingForSize"><bean:message key="survey.texts.uploadFileWaitingForSize"/></label></td>
    <td><html:text property="surveyUploadFileWaitingForSize" styleId="surveyUploadFileWaitingForSize" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileSizeNotAvailable"><bean:message key="survey.texts.uploadFileSizeNotAvailable"/></label></td>
    <td><html:text property="surveyUploadFileSizeNotAvailable" styleId="surveyUploadFileSizeNotAvailable" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileLoading"><bean:message key="survey.texts.uploadFileLoading"/></label></td>
    <td><html:text property="surveyUploadFileLoading" styleId="surveyUploadFileLoading" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileLoadError"><bean:message key="survey.texts.uploadFileLoadError"/></label></td>
    <td><html:text property="surveyUploadFileLoadError" styleId="surveyUploadFileLoadError" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileProcessing"><bean:message key="survey.texts.uploadFileProcessing"/></label></td>
    <td><html:text property="surveyUploadFileProcessing" styleId="surveyUploadFileProcessing" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileProcessingComplete"><bean:message key="survey.texts.uploadFileProcessingComplete"/></label></td>
    <td><html:text property="surveyUploadFileProcessingComplete" styleId="surveyUploadFileProcessingComplete" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileProcessingAborted"><bean:message key="survey.texts.uploadFileProcessingAborted"/></label></td>
    <td><html:text property="surveyUploadFileProcessingAborted" styleId="surveyUploadFileProcessingAborted" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileProcessingError"><bean:message key="survey.texts.uploadFileProcessingError"/></label></td>
    <td><html:text property="surveyUploadFileProcessingError" styleId="surveyUploadFileProcessingError" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileProcessingRevertError"><bean:message key="survey.texts.uploadFileProcessingRevertError"/></label></td>
    <td><html:text property="surveyUploadFileProcessingRevertError" styleId="surveyUploadFileProcessingRevertError" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileRemoveError"><bean:message key="survey.texts.uploadFileRemoveError"/></label></td>
    <td><html:text property="surveyUploadFileRemoveError" styleId="surveyUploadFileRemoveError" size="80"/></td></tr>
<tr><td><label for="surveyUploadTapToCancel"><bean:message key="survey.texts.uploadTapToCancel"/></label></td>
    <td><html:text property="surveyUploadTapToCancel" styleId="surveyUploadTapToCancel" size="80"/></td></tr>
<tr><td><label for="surveyUploadTapToRetry"><bean:message key="survey.texts.uploadTapToRetry"/></label></td>
    <td><html:text property="surveyUploadTapToRetry" styleId="surveyUploadTapToRetry" size="80"/></td></tr>
<tr><td><label for="surveyUploadTapToUndo"><bean:message key="survey.texts.uploadTapToUndo"/></label></td>
    <td><html:text property="surveyUploadTapToUndo" styleId="surveyUploadTapToUndo" size="80"/></td></tr>
<tr><td><label for="surveyUploadFileTypeNotAllowed"><bean:message key="survey.texts.uploadFileTypeNotAllowed"/></label></td>
    <td><html:text property="surveyUploadFileTypeNotAllowed" styleId="surveyUploadFileTypeNotAllowed" size="80"/></td></tr>
<tr><td><label for="surveyUploadMaxFileSizeExceeded"><bean:message key="survey.texts.uploadMaxFileSizeExceeded"/></label></td>
    <td><html:text property="surveyUploadMaxFileSizeExceeded" styleId="surveyUploadMaxFileSizeExceeded" size="80"/></td></tr>
<tr><td><label for="surveyUploadMaxFileSize"><bean:message key="survey.texts.uploadMaxFileSize"/></label></td>
    <td><html:text property="surveyUploadMaxFileSize" styleId="surveyUploadMaxFileSize" size="80"/></td></tr>
<tr><td></td><td><html:submit><bean:message key="button.save"/></html:submit>
    <html:link page="/admin/surveyLookFeel.do?action=viewSurveyLookFeel" paramId="surveyId" paramName="surveyUploadTextsForm" paramProperty="surveyId"><bean:message key="button.cancel"/></html:link></td></tr>
</table>
</html:form>
</body>
</html>
