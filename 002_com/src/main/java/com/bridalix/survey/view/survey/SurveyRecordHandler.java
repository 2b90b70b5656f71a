/*
 * Ties one key to a respondent record for a survey. save writes the key into the respondent's IP
 * address field and persists it, discard clears that field to null, and exists counts the key
 * among the survey's respondents. Call setRecord before save or discard, and setContext before
 * exists. Each persistence failure is logged and rethrown as a SurveyException.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.persistence.PersistenceException;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.util.Utilities;

import strings.StringTable;

public class SurveyRecordHandler implements AccessRule {
	Respondent record;
	SurveyProxy context;
	String key;

	public SurveyRecordHandler(String key) {
		this.key = key;
	}

	public void setRecord(Respondent record) {
		this.record = record;
	}

	public void save() throws SurveyException {
		try {
			// The key is written onto the record before the update, so the stored row carries it.
			record.setIpAddress(this.key);
			RespondentManager.updateRespondentInfo(this.record);
		} catch (PersistenceException dae) {
			Utilities.logError(null, dae, StringTable.get(536272));
			throw new SurveyException(dae.getMessage(), StringTable.get(526697));
		}
	}

	public void discard() throws SurveyException {
		try {
			record.setIpAddress((String) null);
			RespondentManager.updateRespondentInfo(this.record);
		} catch (PersistenceException dae) {
			Utilities.logError(null, dae, StringTable.get(536235));
			throw new SurveyException(dae.getMessage(), StringTable.get(526697));
		}
	}

	public void setContext(SurveyProxy survey) {
		this.context = survey;
	}

	public String getKey() {
		return this.key;
	}

	public boolean exists() throws SurveyException {
		try {
			long sCode = context.getSurveyId();
			// Looks up how many rows hold this key under the context survey's id.
			long rCode = SurveyManager2.getIpAddressCount(sCode, key);
			// Only a positive count counts as found.
			return rCode > 0L;
		} catch (PersistenceException dae) {
			Utilities.logError(null, dae, StringTable.get(536196));
			throw new SurveyException(dae.getMessage(), StringTable.get(526697));
		}
	}
}
