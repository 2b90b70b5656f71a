package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.util.Utilities;

/**
 * Saves a respondent, with or without a name, and checks whether a name is
 * already taken in the survey.
 */

public class SurveyPersistStep implements SurveyCondition {
	/**
	 * The name is fixed at construction. setSaver and setSurvey must run before save or
	 * isNameTaken use those fields.
	 */
	String name;
	Respondent saver;
    Survey survey;

	public SurveyPersistStep(String name) {
		this.name = name;
	}

	@Override
	public void setSaver(Respondent saver) {
		this.saver = saver;
	}
	
	/**
	 * Sets the name on the respondent and finishes its data. A data access failure is logged and
	 * rethrown as SurveyException with the same message.
	 */
	@Override
	public void save() throws SurveyException {
		try {

			saver.setName(name);												
   		    QuotaManager.finishRespondentData(saver);
	        		
		} catch (errors.SurveyException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460947));
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));			
		}
	}

	@Override
	public void saveWithoutName() throws SurveyException {
		try {

			// The cast picks the String overload of setName for the null argument.
			saver.setName((String)null);												
   		    QuotaManager.finishRespondentData(saver);
	        		
		} catch (errors.SurveyException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460910));
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));			
		}
	}


	@Override
	public void setSurvey(Survey survey) {
		this.survey = survey;		
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Any id above zero counts as taken; zero or negative means free. Needs setSurvey first.
	 */
	@Override
	public boolean isNameTaken() throws SurveyException {
		try {
			long respondentId = SurveyService.lookupId(survey.getId(), name);
			if (respondentId > 0L) {
				return true;
			} else {
				return false;
			}
		} catch (errors.SurveyException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460871));			
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));
		}
	}
}
