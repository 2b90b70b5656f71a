package com.bridalix.survey.business;

import com.bridalix.survey.database.QuestionNumericDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.persistence.Persistable;

import java.sql.Connection;

/** Represents a numeric question type. */
public class QuestionNumeric extends Question implements Persistable {
	/**
	 * The allowed values for numericType, tested by isIntegerType and isDecimalType.
	 * setNumericType does not check its argument, so any other value makes both tests return
	 * false.
	 */
	public static final int INTEGER_TYPE = 1;
	public static final int DECIMAL_TYPE = 2;

	/** The type id. */
	private long typeId;

	/** The numeric type. */
	private int numericType = INTEGER_TYPE;

	/** The prefix label. */
	private PipingString prefixLabelPipe;

	/** The postfix label. */
	private PipingString postfixLabelPipe;

	/** The field size. */
	private int fieldSize = 5;
	
	/**
	 * Not compared by isEquivalentTo or isEqual, and not set by the constructors.
	 */
	private String dataVar;

	/**
	 * All three constructors give both labels a PipingString made from "", so the label fields
	 * start out non-null.
	 */
	public QuestionNumeric() {
		this.prefixLabelPipe = PipingString.create("");
		this.postfixLabelPipe = PipingString.create("");
	}

	/**
	 * Copy all the properties but leave the type id zero.
	 */
	@Override
	public Object clone(){
		// Resetting typeId to 0 keeps the copy from carrying this object's type row id, which
		// delete passes to QuestionNumericDB.
		QuestionNumeric qn = (QuestionNumeric) super.clone();
		qn.typeId = 0;
		return qn;
	}
	
	public QuestionNumeric(long questionId) {
		super(questionId);
		this.prefixLabelPipe = PipingString.create("");
		this.postfixLabelPipe = PipingString.create("");
	}

	public QuestionNumeric(Question question) {
		super(question);
		this.prefixLabelPipe = PipingString.create("");
		this.postfixLabelPipe = PipingString.create("");
	}

	/**
	 * Compare the labels of the question, and keep labels for which the new 
	 * Question does not have translations
	 * 
	 * @param question
	 */
	@Override
	public void compareAndKeepText(Question question) {

		super.compareAndKeepText(question);

		// Labels are only merged between questions of the same type; the cast below relies on this
		// check.
		if (getQuestionType() == question.getQuestionType()) {

			QuestionNumeric qn = (QuestionNumeric) question;

			// Keep any prefix label if the new question does not have a translation
			if (this.prefixLabelPipe != null && !this.prefixLabelPipe.equalsText("")) {
				// A label is replaced only when both labels have text. An empty current label
				// stays empty, and an empty or null incoming label keeps the current one.
				String plt = qn.getPrefixLabel();
				if (plt != null && !plt.equals("")) {
					setPrefixLabel(plt);
				}
			}

			// Keep any postfix label if the new question does not have a translation
			if (this.postfixLabelPipe != null && !this.postfixLabelPipe.equalsText("")) {
				String plt = qn.getPostfixLabel();
				if (plt != null && !plt.equals("")) {
					setPostfixLabel(plt);
				}
			}
		}
	}

	/**
	 * Replace all labels for the question, to ensure that labels are correct
	 * 
	 * @param question
	 * @param langCode
	 */
	@Override
	public void replaceAllLabels(Question question, String langCode) {
		// The argument must be a QuestionNumeric, or the cast below throws ClassCastException. No
		// type check is made first.
		super.replaceAllLabels(question, langCode);

		QuestionNumeric qn = (QuestionNumeric) question;

		// Only labels that the other question fills are replaced. Labels that are empty or null
		// there keep their current value.
		String text = qn.getPrefixLabel();
		if (text != null && !text.equals("")) {
			this.prefixLabelPipe = PipingString.create(langCode);
		}

		text = qn.getPostfixLabel();
		if (text != null && !text.equals("")) {
			this.postfixLabelPipe = PipingString.create(langCode);
		}
	}

	/**
	 * Verify that all labels are up to date
	 */
	@Override
	public void updateTranslationStatus() {
		super.updateTranslationStatus();

		// The labels are only checked when the base question already reports up to date. A stale
		// label can turn the status false but never true.
		if (isUpToDate()) {

			// Any label that still contains this marker makes the question not up to date. The
			// first such label found ends the check.
			String englishText = "<@empty@>";

			// Check if prefix label still contains the empty marker
			if (this.prefixLabelPipe != null && this.prefixLabelPipe.indexOf(englishText) != -1) {
				upToDate = false;
				log.debug("QuestionNumeric.setTranslationStatus(): Prefix label is NOT up to date in question " + questionText);
				return;
			}

			// Check if postfix label still contains the empty marker
			if (this.postfixLabelPipe != null && this.postfixLabelPipe.indexOf(englishText) != -1) {
				upToDate = false;
				log.debug("QuestionNumeric.setTranslationStatus(): Postfix label is NOT up to date in question " + questionText);
				return;
			}

			upToDate = true;
		}
	}

	/** Sets the numeric type.
		@param numericType the numeric type */
	public void setNumericType(int numericType) {
		this.numericType = numericType;
	}

	/** Sets the prefix label.
		@param prefixLabel the prefix label */
	public void setPrefixLabel(String prefixLabel) {
		this.prefixLabelPipe = PipingString.create(prefixLabel);
	}

	/** Sets the postfix label.
		@param postfixLabel the postfix label */
	public void setPostfixLabel(String postfixLabel) {
		this.postfixLabelPipe = PipingString.create(postfixLabel);
	}

	/** Sets the field size.
		@param fieldSize the field size */
	public void setFieldSize(int fieldSize) {
		this.fieldSize = fieldSize;
	}

	/** Returns the numeric type.
		@return the numeric type */
	public int getNumericType() {
		return this.numericType;
	}

	/** Returns the prefix label.
		@return the prefix label */
	public String getPrefixLabel() {
		return PipingString.toText(this.prefixLabelPipe);
	}

	public PipingString getPrefixLabelPipingString() {
		return this.prefixLabelPipe;
	}

	/** Sets the type id.
		@param typeId the type id */
	public void setTypeId(long typeId) {
		this.typeId = typeId;
	}

	/** Returns the type id.
		@return the type id */
	public long getTypeId() {
		return this.typeId;
	}

	/** Returns the postfix label as a PipingString.
		@return the postfix label */
	public PipingString getPostfixLabelPipingString() {
		return this.postfixLabelPipe;
	}

	public String getPostfixLabel() {
		return PipingString.toText(this.postfixLabelPipe);
	}

	/** Returns the field size.
		@return the field size */
	public int getFieldSize() {
		return this.fieldSize;
	}

	/** Loads this question type from the database.
		@param survey the survey
		@param con the database connection
		@throws PersistenceException if an error occurs */
	@Override
	public void load(Survey2 survey, Connection con) throws PersistenceException {
		try {
			// The same exception is rethrown with this call added to its trace, so callers see
			// where it passed through.
			new QuestionNumericDB().load(this, con);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionNumeric.loadQuestionType()");
			throw e;
		}
	}

	/** Stores this question type into the database.
		@param con the database connection
		@throws PersistenceException if an error occurs */
	@Override
	public void store(Connection con) throws PersistenceException {
		try {
			new QuestionNumericDB().store(this, con);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionNumeric.storeQuestionType()");
			throw e;
		}
	}

	/** Deletes this question type from the database.
		@param con the database connection
		@throws PersistenceException if an error occurs */
	@Override
	public void delete(Connection con) throws PersistenceException {
		try {
			// Deletion is keyed by both the type id and the question id. A clone has type id 0
			// until it is stored.
			new QuestionNumericDB().delete(getTypeId(), getQuestionId(), con);
		} catch (PersistenceException e) {
			e.addMethodCallTrace("QuestionNumeric.deleteQuestionType()");
			throw e;
		}
	}

	/** Returns true if this is an integer type.
		@return true if this is an integer type. */
	public boolean isIntegerType() {
		return this.numericType == INTEGER_TYPE;
	}

	/** Returns true if this is a decimal type.
		@return true if this is a decimal type. */
	public boolean isDecimalType() {
		return this.numericType == DECIMAL_TYPE;
	}

	/** Returns whether this question type is equivalent to another.
		@param other the other
		@return whether this question type is equivalent to another */
	public boolean isEquivalentTo(QuestionNumeric other) {

		// Call super method
		if (!super.isEquivalent2(other))
			return false;

		// Compare this.numericType to other.getNumericType()
		if (this.numericType != other.getNumericType()) {
			log.debug("QuestionNumeric.isEquivalent(): false (numericType)");
			return false;
		}

		// Compare this.fieldSize to other.getFieldSize()
		if (this.fieldSize != other.getFieldSize()) {
			log.debug("QuestionNumeric.isEquivalent(): false (fieldSize)");
			return false;
		}

		return true;
	}

	/** Determines if this questiontype is equal to another */
	@Override
	public boolean isEqual(Question otherQuestion) {
		// Throws ClassCastException for non-numeric questions. Compares labels and the base
		// question, but not numericType or fieldSize.
		QuestionNumeric other = (QuestionNumeric) otherQuestion;

		// Compare prefix labels
		if (!PipingString.areEqual(getPrefixLabelPipingString(), other.getPrefixLabelPipingString()))
			return false;

		// Compare postfix labels
		if (!PipingString.areEqual(getPostfixLabelPipingString(), other.getPostfixLabelPipingString()))
			return false;

		// Now compare super class Question

		if (!super.isEqual(otherQuestion))
			return false;

		return true;
	}
	
	public String getDataVar() {
		return dataVar;
	}

	public void setDataVar(String dataVar) {
		this.dataVar = dataVar;
	}
	
}
