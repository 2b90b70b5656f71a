/*
 * Form bean holding the survey ID that QuotaAction reads and the modify-access flag that
 * QuotaAction sets from a level 2 group access check.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

public class QuotaForm extends AdminActionForm
{

    private long   surveyId;                   // Survey ID
    private boolean modifyAccess;              // Access flag

    public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long and) {
		this.surveyId = and;
	}
    
    public boolean getModifyAccess() {
		return modifyAccess;
	}

    public void setModifyAccess(boolean modifyAccess) {
		this.modifyAccess = modifyAccess;
	}
    
}
