/*
 * Struts form for the preview screens. PreviewAction reads the survey id, question number and
 * language code from it and writes the preview HTML, style and width back. previewStyle is filled
 * only by previewQuestion, and a survey preview that redirects fills none of the output fields.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Extends the base form to allow storing additional information for previewing
 * a question or entire survey.
 */
public class PreviewForm extends AdminActionForm {
    private long surveyId;
    /**
     * Read only by previewQuestion.
     */
    private int questionNo;
    private String previewHtml;
    private String previewStyle;
    private int previewWidth;
    /**
     * Passed unchanged as the locale to the survey preview URL and to the poll source.
     */
    private String languageCode;

    public String getPreviewHtml() { return previewHtml; }
    public String getPreviewStyle() { return previewStyle; }
    public int getPreviewWidth() { return previewWidth; }
    public int getQuestionNo() { return questionNo; }
    public long getSurveyId() { return surveyId; }

    public void setPreviewHtml(String previewHtml) { this.previewHtml = previewHtml; }
    public void setPreviewStyle(String previewStyle) { this.previewStyle = previewStyle; }
    public void setPreviewWidth(int previewWidth) { this.previewWidth = previewWidth; }
    public void setQuestionNo(int questionNo) { this.questionNo = questionNo; }
    public void setSurveyId(long surveyId) { this.surveyId = surveyId; }

    public String getLanguageCode() { return languageCode; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }    
}
