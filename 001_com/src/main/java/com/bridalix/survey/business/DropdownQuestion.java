package com.bridalix.survey.business;

import errors.SurveyException;
import common.SurveyObjectListener;
import app.survey.store.QuestionDropdownDao;
import text.StringTable;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * This class represents a Dropdown (select, with one or multiple properties) question in a survey. A dropdown question consists of a dropdownId and a Dropdown object. It is
 * derived from the Question class and implements the SurveyObjectListener interface.
 * 
 * @see com.bridalix.survey.business.Question
 * @see com.bridalix.survey.business.Dropdown
 * @see common.SurveyObjectListener
 */
public class DropdownQuestion extends Question implements SurveyObjectListener {
	/**
	 * Starts as a new Dropdown. setDropdown stores any reference, including null; only clone
	 * checks for null, while copyFrom, copyFromWithText, validatePiping and isEquivalentTo call
	 * into it directly.
	 */
	private Dropdown dropdown = new Dropdown();
	private long dropdownId;

	public DropdownQuestion() {

	}

	/**
	 * Creates a dropdown question question with an id.
	 * 
	 * @param id
	 *            the unique question id
	 */
	public DropdownQuestion(long id) {
		super(id);
	}

	/**
	 * Creates a dropdown question with a dropdown question.
	 * 
	 * @param question
	 *            the dropdown question used to create the new dropdown question
	 */

	public DropdownQuestion(Question question) {
		super(question);
	}

	/**
	 * Clones this dropdown question object.
	 * 
	 * @return the cloned dropdown question
	 * @throws CloneNotSupportedException
	 * @see Question#clone()
	 */
	public Object clone() {
		// The reset id keeps the copy from acting on the original's dropdown rows through
		// getDropdownId(). The dropdown reference that super.clone shared is replaced with the
		// result of dropdown.clone().
		DropdownQuestion question2 = (DropdownQuestion) super.clone();
		question2.dropdownId = 0;
		if (dropdown != null) {
			question2.dropdown = (Dropdown) dropdown.clone();
		}
		return question2;
	}

	/**
	 * Copies data from another dropdown question to this dropdown question.
	 * 
	 * @param question
	 *            the dropdown question to copy from
	 */

	public void copyFrom(Question question) {
		super.compareAndKeepText(question);
		// The cast relies on both questions reporting the same question type; only then are the
		// dropdown texts merged, otherwise just the base fields are copied.
		if (getQuestionType() == question.getQuestionType()) {
			DropdownQuestion question2 = (DropdownQuestion) question;
			Dropdown inputDropdown = question2.getDropdown();

			dropdown.compareAndKeepText(inputDropdown);
		}
	}

	/**
	 * Copies from another dropdown question, setting all dropdown texts from the given text.
	 */

	public void copyFromWithText(Question question, String headerText) {
		// No type check precedes the cast, so a question of another class throws
		// ClassCastException after the base copy has run.
		super.replaceAllLabels(question, headerText);
		DropdownQuestion question2 = (DropdownQuestion) question;
		Dropdown inputDropdown = question2.getDropdown();

		dropdown.setAllTexts(inputDropdown, headerText);
	}

	/**
	 * This method extends the <CODE>Question.validatePiping()</CODE> method by checking the dropdown label and the text in dropdown items for no-piping string duplication.
	 * 
	 * @see com.bridalix.survey.business.Question#validatePiping()
	 */
	public void validatePiping() {
		super.updateTranslationStatus();
		// Runs only if the base check passed. The label is tested first, then the items in list
		// order; the first hit marks the question invalid and stops. The logged item number is
		// 1-based (i + 1). Every item must be a DropdownItem or the cast throws.
		if (isUpToDate()) {
			String tag = StringTable.get(92590);
			String label = dropdown.getDropdownLabel();
			if (label != null && label.indexOf(tag) != -1) {
				upToDate = false;
				log.debug(StringTable.get(171868) + questionId);
				return;
			}
			ArrayList items = dropdown.getDropdownItems();
			for (int i = 0; i < items.size(); i++) {
				String item = ((DropdownItem) items.get(i)).getItemName();
				if (item != null && item.indexOf(tag) != -1) {
					upToDate = false;
					log.debug(StringTable.get(171955) + (i + 1) + StringTable.get(172020) + questionId);
					return;
				}
			}
			upToDate = true;
		}
	}

	/**
	 * Sets a dropdown object.
	 * 
	 * @param dropdown
	 *            the dropdown object
	 */

	public void setDropdown(Dropdown DropdownQuestion) {
		this.dropdown = DropdownQuestion;
	}

	/**
	 * Sets a dropdown id.
	 * 
	 * @param dropdownId
	 *            the dropdown id to set
	 */

	public void setDropdownId(long dropdownId) {
		this.dropdownId = dropdownId;
	}

	/**
	 * Returns dropdown id.
	 * 
	 * @return the dropdown id
	 */

	public long getDropdownId() {
		return dropdownId;
	}

	/**
	 * Returns a dropdown object.
	 * 
	 * @return the dropdown object
	 */

	public Dropdown getDropdown() {
		return dropdown;
	}

	/**
	 * Adds this dropdown question to the survey. A dropdown branch is also inserted in the survey.
	 * 
	 * @param survey
	 *            the survey to which the dropdown question will be added
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */

	public void create(Survey2 survey, java.sql.Connection conn) throws SurveyException {
		// The store error gets a context message appended and is rethrown; nothing here commits,
		// rolls back or closes conn.
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			dao.insertDropdownBranch(this, conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171832));
			throw e;
		}
	}

	/**
	 * Updates the dropdown question in the survey. The dropdown branch with given id is also updated in the survey.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */

	public void save(java.sql.Connection conn) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			dao.updateDropdownBranch(this, conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171795));
			throw e;
		}
	}

	/**
	 * Inserts the dropdown row for the dropdown id of this question.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */

	public void remove(Connection conn) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			dao.insertDropdownRow(getDropdownId(), getQuestionId(), conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171757));
			throw e;
		}
	}

	/**
	 * Deletes branch for question.
	 * 
	 * @param rangeTarget
	 *            the branch of the question
	 * @param conn
	 *            the database transaction connection
	 * @param questionId
	 *            the question identifier
	 * 
	 * @throws SurveyException
	 */

	public void saveWithBranch(Condition rangeTarget, java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			// Any Condition other than a BranchDropdown throws ClassCastException, which the
			// catch does not handle. The cache refresh runs only when login is enabled and the
			// delete succeeded.
			dao.deleteDropdownBranchRef(getDropdownId(), (BranchDropdown) rangeTarget, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171717));
			throw e;
		}
	}

	/**
	 * Removes question from database.
	 * 
	 * @param questionId
	 *            the question identifier
	 * @param conn
	 *            the database transaction connection
	 * @param reportId
	 *            the report identifier
	 * @throws SurveyException
	 */

	public void removeById(long questionId, java.sql.Connection conn, long reportId) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			// The cache entry refreshed is the one for reportId, not questionId.
			dao.removeDropdownBranches(questionId, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(reportId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171676));
			throw e;
		}
	}

	/**
	 * Updates dropdown branch in database.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @param questionId
	 *            the question identifier
	 * @throws SurveyException
	 */

	public void update(java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();
			// Resets the branch keyed on this question's dropdown id; questionId is used only for
			// the cache refresh.
			dao.resetDropdownBranch(getDropdownId(), conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(171624));
			throw e;
		}
	}

	/**
	 * Updates question and branch in database.
	 * 
	 * @param rangeTarget
	 *            the branch of the question
	 * @param conn
	 *            the database transaction connection
	 * @param questionId
	 *            the question identifier
	 * @throws SurveyException
	 */

	public void updateWithBranch(Condition rangeTarget, java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			QuestionDropdownDao dao = new QuestionDropdownDao();

			// Same cast and cache rules as saveWithBranch, but inserts the branch reference
			// instead of deleting it.
			dao.insertDropdownBranchRef(getDropdownId(), (BranchDropdown) rangeTarget, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(168566));
			throw e;
		}

	}

	/**
	 * Returns true if this dropdown question logically equals another dropdown question.
	 * 
	 * @param entity
	 *            the dropdown question to compare
	 * @return true if they equal; false otherwise
	 */

	public boolean isEquivalentTo(DropdownQuestion entity) {
		// Base question fields first, then the dropdown contents through Dropdown.isEquivalent;
		// dropdownId is not compared.
		if (!super.isEquivalent2(entity)) {
			return false;
		}

		if (!dropdown.isEquivalent(entity.getDropdown())) {
			log.debug(StringTable.get(168503));
			return false;
		}
		return true;
	}

}
