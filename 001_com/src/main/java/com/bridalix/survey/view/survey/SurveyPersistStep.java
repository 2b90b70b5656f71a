package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;

/**
 * Saves a respondent, with or without a name (kept in its IP address field), and checks whether
 * a name is already taken in the survey.
 */

public class SurveyPersistStep implements MultipleRestriction {
	/**
	 * The name is fixed at construction. setResponse and setSurvey must run before setStatus or
	 * checkMultiple use those fields.
	 */
	String name;
	Respondent saver;
    SurveyProxy survey;

	public SurveyPersistStep(String name) {
		this.name = name;
	}

	@Override
	public void setResponse(Respondent saver) {
		this.saver = saver;
	}
	
	/**
	 * Stores the name in the respondent's IP address field and saves the respondent info. A data access failure is logged and
	 * rethrown as SurveyException with the same message.
	 */
	@Override
	public void setStatus() throws SurveyException {
		try {

			saver.setIpAddress(name);												
   		    RespondentManager.updateRespondentInfo(saver);
	        		
		} catch (PersistenceException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460947));
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));			
		}
	}

	@Override
	public void resetStatus() throws SurveyException {
		try {

			// The null clears the respondent's IP address field.
			saver.setIpAddress((String)null);												
   		    RespondentManager.updateRespondentInfo(saver);
	        		
		} catch (PersistenceException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460910));
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));			
		}
	}


	@Override
	public void setSurvey(SurveyProxy survey) {
		this.survey = survey;		
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Any count above zero counts as taken; zero or negative means free. Needs setSurvey first.
	 */
	@Override
	public boolean checkMultiple() throws SurveyException {
		try {
			long respondentId = SurveyManager2.getIpAddressCount(survey.getSurveyId(), name);
			if (respondentId > 0L) {
				return true;
			} else {
				return false;
			}
		} catch (PersistenceException e) {
			Utilities.logError(
							  null, 
							  e, 
							  I.I_2.I(460871));			
			throw new SurveyException(e.getMessage(), I.I_2.I(445376));
		}
	}
}
