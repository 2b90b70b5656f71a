package com.bridalix.survey.business;

import errors.SurveyException;
import common.SurveyObjectListener;
import app.survey.store.NumericStore;
import text.StringTable;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * This class represents a text question in a survey. A text question consists of a line type (single or multi line), primary and secondary piping strings, a maximum length. It
 * also contains a target id. It is derived from the Question class and implements the SurveyObjectListener interface.
 * 
 * @see com.bridalix.survey.business.Question
 * @see common.SurveyObjectListener
 */
public class TextQuestion extends Question implements SurveyObjectListener {
	/**
	 * Line type values. lineType starts at SINGLE_LINE and setLineType accepts any int; any other
	 * value makes both isSingleLine and isMultiLine return false.
	 */
	public static final int SINGLE_LINE = 1;
	public static final int MULTI_LINE = 2;

	private long targetId;

	private int lineType = TextQuestion.SINGLE_LINE;
	private PipingString primaryPipingString;
	private PipingString secondaryPipingString;
	/**
	 * Defaults to 5. setMaxLength accepts any int, including zero or negative values.
	 */
	private int maxLength = 5;
	/**
	 * The branches (RangeTarget objects) that NumericStore loads and writes; the older Question
	 * kept them as its choices.
	 */
	private ArrayList branches = new ArrayList(1);

	public TextQuestion() {
		primaryPipingString = PipingString.createPipingString("");
		secondaryPipingString = PipingString.createPipingString("");
	}

	/**
	 * Clones this text question object.
	 * 
	 * @return the cloned text question
	 * @throws CloneNotSupportedException
	 * @see Question#clone()
	 */
	public Object clone() {
		// targetId is reset. remove, update and the branch methods all key on getTargetId(),
		// so without the reset the copy would act on the original's answer rows until a new target
		// id is set. The piping strings stay as super.clone left them. The copy gets its own list
		// of branch copies, as the older Question's clone gave it its own choices.
		TextQuestion question2 = (TextQuestion) super.clone();
		question2.targetId = 0;
		question2.branches = new ArrayList(branches.size());
		try {
			for (int i = 0; i < branches.size(); i++)
				question2.branches.add(((ChoiceSelection) branches.get(i)).clone());
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		return question2;
	}

	/**
	 * Creates a text question with an id.
	 * 
	 * @param id
	 *            the unique question id
	 */
	public TextQuestion(long id) {
		super(id);
		primaryPipingString = PipingString.createPipingString("");
		secondaryPipingString = PipingString.createPipingString("");
	}

	/**
	 * Creates a text question with a text question.
	 * 
	 * @param question
	 *            the text question used to create the new text question
	 */
	public TextQuestion(Question question) {
		super(question);
		primaryPipingString = PipingString.createPipingString("");
		secondaryPipingString = PipingString.createPipingString("");
	}

	/**
	 * Copies data from another text question to this text question.
	 * 
	 * @param question
	 *            the text question to copy from
	 */
	public void copyFrom(Question question) {
		super.compareAndKeepText(question);
		// The cast relies on both questions reporting the same question type; with different types
		// only the base fields are copied.
		if (getQuestionType() == question.getQuestionType()) {
			TextQuestion question2 = (TextQuestion) question;
			// A source text that is null or empty never overwrites the text already in this
			// question.
			if (primaryPipingString != null && !primaryPipingString.equals("")) {
				String mText = question2.getPrimaryText();
				if (mText != null && !mText.equals("")) {
					setPrimaryText(mText);
				}
			}
			if (secondaryPipingString != null && !secondaryPipingString.equals("")) {
				String nText = question2.getSecondaryText();
				if (nText != null && !nText.equals("")) {
					setSecondaryText(nText);
				}
			}
		}
	}

	/**
	 * Copies data from another text question to this text question; the texts that are set in the other question are replaced by the given text.
	 * 
	 * @param question
	 *            the text question to copy from
	 */
	public void copyFromWithText(Question question, String headerText) {
		// No type check precedes the cast, so a question of another class throws
		// ClassCastException after the base copy has already run. Each text that is non-empty in
		// the source becomes headerText here; texts empty in the source leave this question's own
		// text unchanged.
		super.replaceAllLabels(question, headerText);
		TextQuestion question2 = (TextQuestion) question;
		String ntext = question2.getPrimaryText();
		if (ntext != null && !ntext.equals("")) {
			primaryPipingString = PipingString.createPipingString(headerText);
		}
		String mtext = question2.getSecondaryText();
		if (mtext != null && !mtext.equals("")) {
			secondaryPipingString = PipingString.createPipingString(headerText);
		}
	}

	/**
	 * This method extends the <CODE>Question.validatePiping()</CODE> method by checking the primary and secondary piping strings for no-piping string duplication.
	 * 
	 * @see Question#validatePiping()
	 */
	public void validatePiping() {
		super.updateTranslationStatus();
		// Runs only if the base check passed. The first piping string holding the tag from the
		// string table marks the question invalid and stops; if neither holds it, upToDate is
		// set true.
		if (isUpToDate()) {
			String tag = StringTable.get(92590);
			if (primaryPipingString != null && primaryPipingString.indexOf(tag) != -1) {
				upToDate = false;
				log.debug(StringTable.get(179234) + questionText);
				return;
			}
			if (secondaryPipingString != null && secondaryPipingString.indexOf(tag) != -1) {
				upToDate = false;
				log.debug(StringTable.get(179318) + questionText);
				return;
			}
			upToDate = true;
		}
	}

	/**
	 * Sets the line type of the text question box. The line type is one of: SINGLE_LINE and MULTI_LINE.
	 * 
	 * @param lineType
	 *            the line type of the text question box
	 */
	public void setLineType(int lineType) {
		this.lineType = lineType;
	}

	/**
	 * Sets the primary piping string.
	 * 
	 * @param primaryText
	 *            the primary piping string
	 */
	public void setPrimaryText(String primaryText) {
		primaryPipingString = PipingString.createPipingString(primaryText);
	}

	/**
	 * Sets the secondary piping string.
	 * 
	 * @param secondaryText
	 *            the secondary piping string
	 */
	public void setSecondaryText(String secondaryText) {
		secondaryPipingString = PipingString.createPipingString(secondaryText);
	}

	/**
	 * Sets the maximum length of the text area.
	 * 
	 * @param maxLength
	 *            the maximum length of the text area
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Returns the line type of the text area.
	 * 
	 * @return the line type of the text area
	 */
	public int getLineType() {
		return lineType;
	}

	/**
	 * Returns the primary text string.
	 * 
	 * @return the primary text string
	 */
	public String getPrimaryText() {
		return PipingString.toString(primaryPipingString);
	}

	/**
	 * Returns the primary piping string.
	 * 
	 * @return the primary piping string
	 */
	public PipingString getPrimaryPipingString() {
		return primaryPipingString;
	}

	/**
	 * Sets the target id.
	 * 
	 * @param targetId
	 *            the id of the target child question
	 */
	public void setTargetId(long targetId) {
		this.targetId = targetId;
	}

	/**
	 * Returns the target id.
	 * 
	 * @return the id of the target child question
	 */
	public long getTargetId() {
		return targetId;
	}

	/**
	 * Returns the secondary piping string.
	 * 
	 * @return the secondary piping string
	 */
	public PipingString getSecondaryPipingString() {
		return secondaryPipingString;
	}

	/**
	 * Returns the secondary text string.
	 * 
	 * @return the secondary text string
	 */
	public String getSecondaryText() {
		return PipingString.toString(secondaryPipingString);
	}

	public ArrayList getBranches() {
		return branches;
	}

	public void addBranch(ChoiceSelection branch) {
		branches.add(branch);
	}

	/**
	 * Returns the maximum length of the text question question box.
	 * 
	 * @return the maximum length of the text question box
	 */
	public int getMaxLength() {
		return maxLength;
	}

	/**
	 * Adds this text question to the survey. An answer branch is also inserted in the survey.
	 * 
	 * @param survey
	 *            the survey to which the text question will be added
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */
	public void create(Survey2 survey, Connection conn) throws SurveyException {
		// The store error gets a context message appended and is rethrown; nothing here commits,
		// rolls back or closes conn.
		try {
			new NumericStore().insertAnswerBranch(this, conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(179199));
			throw e;
		}
	}

	/**
	 * Updates the text question in the survey. The answer branch with given id is also updated in the survey.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */
	public void save(Connection conn) throws SurveyException {
		try {
			new NumericStore().updateAnswerBranch(this, conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(179163));
			throw e;
		}
	}

	/**
	 * Inserts the answer row for the target id of this question.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @throws SurveyException
	 */
	public void remove(Connection conn) throws SurveyException {
		try {
			new NumericStore().insertAnswerRow(getTargetId(), getQuestionId(), conn);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(179126));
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
	 * @throws SurveyException
	 */
	public void saveWithBranch(ChoiceSelection rangeTarget, java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			NumericStore numericDao = new NumericStore();
			// Any ChoiceSelection other than a RangeTarget throws ClassCastException, which the
			// catch does not handle. The cache refresh runs only when login is enabled and the
			// delete succeeded.
			numericDao.deleteAnswerBranchRef(getTargetId(), (RangeTarget) rangeTarget, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(179087));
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
			NumericStore numericDao = new NumericStore();
			// The cache entry refreshed is the one for reportId, not questionId.
			numericDao.removeAnswerRows(questionId, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(reportId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(179047));
			throw e;
		}
	}

	/**
	 * Resets the branch of question.
	 * 
	 * @param conn
	 *            the database transaction connection
	 * @param questionId
	 *            the question identifier
	 * @throws SurveyException
	 */
	public void update(java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			NumericStore numericDao = new NumericStore();
			// Resets the branch keyed on this question's target id; the questionId argument is
			// used only for the cache refresh.
			numericDao.resetAnswerBranch(getTargetId(), conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(178996));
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
	public void updateWithBranch(ChoiceSelection rangeTarget, java.sql.Connection conn, long questionId) throws SurveyException {
		try {
			NumericStore numericDao = new NumericStore();
			// Same cast and cache rules as saveWithBranch, but inserts the branch reference
			// instead of deleting it.
			numericDao.insertAnswerBranchRef(getTargetId(), (RangeTarget) rangeTarget, conn);
			if (SystemGlobals.hasEnterpriseFeatures())
				CacheRegistry.refreshEntity(questionId);
		} catch (SurveyException e) {
			e.addMessage(StringTable.get(176383));
			throw e;
		}
	}

	/**
	 * Returns true if the text question is single-line; false otherwise.
	 * 
	 * @return true if the text question is single-line; false otherwise
	 */
	public boolean isSingleLine() {
		return lineType == SINGLE_LINE;
	}

	/**
	 * Returns true if the text question is multi-line; false otherwise.
	 * 
	 * @return true if the text question is multi-line; false otherwise
	 */
	public boolean isMultiLine() {
		return lineType == MULTI_LINE;
	}

	/**
	 * Returns true if this text question logically equals another text question.
	 * 
	 * @param entity
	 *            the text question to compare
	 * @return true if they equal; false otherwise
	 */
	public boolean isEquivalentTo(TextQuestion entity) {
		// Compares the base question fields, then line type and maximum length only; piping texts
		// and targetId are not compared. Each mismatch found here is logged before returning
		// false.
		if (!super.isEquivalent2(entity)) {
			return false;
		}
		if (lineType != entity.getLineType()) {
			log.debug(StringTable.get(176281));
			return false;
		}
		if (maxLength != entity.getMaxLength()) {
			log.debug(StringTable.get(176333));
			return false;
		}
		return true;
	}
}
