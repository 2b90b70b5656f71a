/*
 * Holds the values of the survey texts screen between SurveyTextsAction and its page, as plain
 * fields with getters and setters and no logic of its own. The action fills it from the survey for
 * display and reads it back on save. The header and footer ids, names and lists support picking
 * stored text items and saving new ones. isPoll decides whether the window title or the two poll
 * labels apply.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Form for the Survey Texts screen in the survey admin pages.
 *
 */

public class SurveyTextsForm extends AdminActionForm {

    // --- Form data Fields -------
    private long    surveyId;
    private String    surveyName;

    /**
     * Set from survey.isDirty() and exposed through getIsPoll and setIsPoll.
     */
    private boolean   isPoll;
    private String    surveyHeading;
    private String    surveyIntro;
    /**
     * Filled from listPanelItems with argument 1, while footerList comes from listGroupItems with
     * the same argument.
     */
    private ArrayList headerList;
    private String    header;
    /**
     * When both this name and header are non-empty on save, a new stored header item is created
     * with this name and the header text.
     */
    private String    headerName;
    private ArrayList footerList;
    private String    footer;
    private String    footerName;
    /**
     * A value of 0 means no footer item is chosen. A positive id makes the refresh action append
     * that item's text to footer, after which the id is reset to 0.
     */
    private long    footerId;
    /**
     * Follows the same rule as footerId, applied to the header text and to items fetched through
     * getPanelItem.
     */
    private long    headerId;
    private String    thankYouNote;
    /**
     * Loaded for every survey but saved only when isPoll is false.
     */
    private String    surveyWindowTitle;

    /**
     * This label and pollTotalCountLabel are loaded and saved only for polls.
     */
    private String    pollSeeResultLabel;
    private String    pollTotalCountLabel;


    // --- Accessors -----------------------------------------------------------

    /**
     * Get the value of the surveyName field.
     * @return the value of the surveyName field.
     */
    public String getSurveyName() {
        return surveyName;
    }


    public String getFooter() {
        return footer;
    }
    public long getFooterId() {
        return footerId;
    }
    public String getHeader() {
        return header;
    }
    public long getHeaderId() {
        return headerId;
    }
    public String getSurveyHeading(){
        return surveyHeading;
    }
    public long getSurveyId(){
        return surveyId;
    }
    public String getSurveyIntro(){
        return surveyIntro;
    }
    public String getThankYouNote() {
        return thankYouNote;
    }
    public void setFooter(String footer){
        this.footer = footer;
    }

    public void setFooterId(long footerId){
        this.footerId = footerId;
    }

    public void setHeader(String header){
        this.header = header;
    }

    public void setHeaderId(long headerId){
        this.headerId = headerId;
    }

    public void setSurveyHeading(String surveyHeading){
        this.surveyHeading = surveyHeading;
    }
    public void setSurveyId(long surveyId){
        this.surveyId = surveyId;
    }
    public void setSurveyIntro(String surveyIntro){
        this.surveyIntro = surveyIntro;
    }

    /**
     * Set the value of the surveyName field.
     * @param surveyName the value of the surveyName field.
     */
    public void setSurveyName(String surveyName) {
        this.surveyName = surveyName;
    }

    public void setThankYouNote(String thankYouNote) {
        this.thankYouNote = thankYouNote;
    }


   public String getFooterName() {
        return footerName;
    }

    public void setFooterName(String footerName) {
        this.footerName = footerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    public void setHeaderName(String headerName) {
        this.headerName = headerName;
    }

     public ArrayList getFooterList() {
        return footerList;
    }

    public ArrayList getHeaderList() {
        return headerList;
    }

    public void setFooterList(ArrayList footerList) {
        this.footerList = footerList;
    }

    public void setHeaderList(ArrayList headerList) {
        this.headerList = headerList;
    }
    public String getSurveyWindowTitle() {
        return surveyWindowTitle;
    }

    public void setSurveyWindowTitle(String surveyWindowTitle) {
        this.surveyWindowTitle = surveyWindowTitle;
    }

    public boolean getIsPoll() {
      return isPoll;
    }

    public void setIsPoll(boolean isPoll) {
        this.isPoll = isPoll;
    }

    public String getPollSeeResultLabel() {
        return pollSeeResultLabel;
    }

    public void setPollSeeResultLabel(String pollSeeResultLabel) {
      this.pollSeeResultLabel = pollSeeResultLabel;
    }

    public String getPollTotalCountLabel() {
        return pollTotalCountLabel;
    }

    public void setPollTotalCountLabel(String pollTotalCountLabel) {
        this.pollTotalCountLabel = pollTotalCountLabel;
    }
}
