/*
 * Carries the survey id and the modify-access flag for the quota screen; QuotaAction reads
 * surveyId from it and sets modifyAccess from a level-2 survey access check.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * QuotaForm is the form used to submit survey quota pages.
 *
 */

public class QuotaForm extends AdminActionForm {

    private long    surveyId;
    private boolean modifyAccess;

    public long getSurveyId() {
        return surveyId;
    }
    public void setSurveyId(long val) {
        surveyId = val;
    }

    public boolean getModifyAccess() {
        return modifyAccess;
    }
    public void setModifyAccess(boolean modifyAccess) {
        this.modifyAccess = modifyAccess;
    }


}
