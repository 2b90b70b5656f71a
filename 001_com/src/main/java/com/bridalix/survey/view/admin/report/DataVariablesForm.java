/*
 * Struts form backing the data-variables page. It carries the survey id, the question beans built
 * by createIteratorBeans, and the last-modified time that saveDataVariables uses to detect
 * concurrent edits. saveAndReturn selects which redirect follows a save.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class DataVariablesForm
        extends AdminActionForm {

    private long surveyId;
    /**
     * A list of DataVarQuestIteratorBean, one per question in survey order.
     */
    private ArrayList iteratorBeans;
    private String questionsHTML;
    /**
     * Compared with the survey's last-modified time on save; a smaller value makes the save be
     * refused.
     */
    private long lastUpdateTimestamp;
    /**
     * Starts false, which selects the redirect that does not return to this page.
     */
    private boolean saveAndReturn = false;

    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long arg) {
        this.surveyId = arg;
    }

    public String getQuestionsHTML() {
        return questionsHTML;
    }

    public void setQuestionsHTML(String arg) {
        this.questionsHTML = arg;
    }

    public ArrayList getIteratorBeans() {
        return iteratorBeans;
    }

    public void setIteratorBeans(ArrayList arg) {
        iteratorBeans = arg;
    }

    public boolean getSaveAndReturn() {
        return saveAndReturn;
    }

    public void setSaveAndReturn(boolean arg) {
        this.saveAndReturn = arg;
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long arg) {
        lastUpdateTimestamp = arg;
    }
}
