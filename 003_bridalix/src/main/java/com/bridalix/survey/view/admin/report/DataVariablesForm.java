/*
 * Holds the state of the data variables page between DataVariablesAction's view and save steps:
 * the survey id, the per-question iterator beans the page renders, the survey's modification time
 * when the page was filled and the save-and-return choice.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class DataVariablesForm extends AdminActionForm {

	/** Survey whose fields will be edited. */
	private long surveyId;

	/** Array of question iterators. */
	private ArrayList iteratorBeans;

	/** The question HTMLs. */
	private String questionsHTML;

	/** The last update timestamp for the original survey. */
	private long lastUpdateTimestamp;

	/** Value for saveAndReturn checkbox. */
	private boolean saveAndReturn = false;
	
		
	/**
	 * Returns the survey id.
	 * @return the surveyId
	 */
	public long getSurveyId() {
		return surveyId;
	}

	/**
	 * Sets the survey id.
	 * @param surveyId the surveyId to set
	 */
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}


	/**
	 * Returns the questions HTMLs.
	 * @return the questionsHTML
	 */
	public String getQuestionsHTML() {
		return questionsHTML;
	}

	/**
	 * Sets the question HTMLs.
	 * @param questionsHTML the questionsHTML to set
	 */
	public void setQuestionsHTML(String questionsHTML) {
		this.questionsHTML = questionsHTML;
	}

	/**
	 * Return the iterator bean array.
	 * @return the iteratorBeans
	 */
	public ArrayList getIteratorBeans() {
		// A raw list of DataVarQuestIteratorBean objects, one per question in position order, as
		// built by DataVariablesAction.buildIteratorBeans.
		return iteratorBeans;
	}

	/**
	 * Sets the iterator bean array.
	 * @param iteratorBeans the iteratorBeans to set
	 */
	public void setIteratorBeans(ArrayList iteratorBeans) {
		this.iteratorBeans = iteratorBeans;
	}
	
	/**
	 * Returns saveAndReturn value.
	 * @return the saveAndReturn
	 */
	public boolean getSaveAndReturn() {
		// When true, saveDataVariables redirects back to the data variables page instead of the
		// report list; the field starts as false.
		return saveAndReturn;
	}

	/**
	 * Sets saveAndReturn value.
	 * @param saveAndReturn the saveAndReturn to set
	 */
	public void setSaveAndReturn(boolean saveAndReturn) {
		this.saveAndReturn = saveAndReturn;
	}

	/**
	 * Returns the last update timestamp for the original survey.
	 * @return the lastUpdateTimestamp
	 */
	public long getLastUpdateTimestamp() {
		// saveDataVariables compares this with the survey's current lastModified value; a smaller
		// value here means the survey changed after the page was filled, and the save is refused.
		return lastUpdateTimestamp;
	}
	
	/**
	 * Sets the last update timestamp for the original survey.
	 * @param lastUpdateTimestamp the lastUpdateTimestamp to set
	 */
	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}
	
}
