/*
 * Abstract base for answer validators, holding the constraint settings that subclasses read when
 * they implement validate for a question and its answer slots. Settings arrive through setters,
 * the copy constructor or clone. The copy constructor copies every setting except translations.
 * clone keeps all settings, clears the question link and gives the copy its own translation map.
 * isCompatibleWith compares only the structural settings (length, type, counts, precision, scale
 * and format), not bounds, patterns, ranges or texts.
 */
package com.bridalix.survey.business;

import text.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;

/**
 *  Base class for all Question validators.
 */
public abstract  class QuestionValidator2 implements Cloneable {
    protected static final Logger log = Logger.getLogger(StringTable.get(1698));

	// the question data types
	public final static int TYPE_NUMERIC	= 1;
	public final static int TYPE_TEXT		= 2;
	public final static int TYPE_DATE		= 3;
	public final static int TYPE_CHOICE		= 4;
	public final static int TYPE_MATRIX		= 5;
	public final static int TYPE_RANKING	= 6;
	public final static int TYPE_MULTI		= 7;
	public final static int TYPE_CUSTOM		= 8;

	/**
	 * questionId is 0 when the validator is tied to no question, as after clone or the
	 * two-argument constructor. dataType is meant to hold one of the TYPE_ codes above, but
	 * setDataType does not check this.
	 */
	protected long questionId;
	protected int dataType;
	protected int dataLength;

	protected int minCount;
	protected int maxCount;
	protected int precision;
	protected int scale;
	protected long rangeStart;
	protected String format;

	protected long rangeEnd;
	protected long offset;

	protected String textValue;
	protected String pattern;
	protected double lowerBound;
	protected double upperBound;
	protected String regex;
	protected PipingString errorText;
	/**
	 * Maps a locale key to translated text, and stays null until setTranslations is called. clone
	 * copies the map only when it is set.
	 */
	private HashMap translations;

	/**
	 * Builds errorText through setErrorText, so it always holds a PipingString object rather than
	 * null.
	 */
	public QuestionValidator2(int length, int type) {
		setDataLength(length);
		setDataType(type);
		setErrorText("");
	}
	/** Creates new QuestionValidator with dataLength, dataType and questionId.
	 *
	 * @param qid
	 * @param length
	 * @param type
	 */
	public QuestionValidator2(long qid, int length, int type) {
	    // Runs the base constructor first, so length, type and error text are set before the
	    // question id.
	    this(length, type);
		setQuestionId(qid);
	}

	/**
	 * translations are not copied, so the new validator has none until setTranslations is called.
	 */
	public QuestionValidator2(QuestionValidator2 qvo) {
		this.pattern = qvo.getPattern();
		this.regex = qvo.getRegex();
		this.lowerBound = qvo.getLowerBound();
		this.upperBound = qvo.getUpperBound();
		// Rebuilds the error text from the source's message string instead of sharing the source's
		// PipingString object, so the two validators never hold the same instance.
		this.errorText = PipingString.createPipingString(qvo.getErrorMessage());
		this.rangeStart = qvo.getRangeStart();
		this.rangeEnd = qvo.getRangeEnd();
		this.offset = qvo.getOffset();
		this.minCount = qvo.getMinCount();
		this.maxCount = qvo.getMaxCount();
		this.precision = qvo.getPrecision();
		this.scale = qvo.getScale();
		this.dataLength = qvo.getDataLength();
		this.textValue = qvo.getTextValue();
		this.questionId = qvo.getQuestionId();
		this.dataType = qvo.getDataType();
		this.format = qvo.getFormat();
	}

	/**
	 * super.clone copies fields shallowly, so errorText and the other references are shared with
	 * the original. Only translations gets a map of its own.
	 */
	public Object clone() throws CloneNotSupportedException {
		QuestionValidator2 retval = (QuestionValidator2)super.clone();
		retval.questionId = 0;			// a cloned validator is not associated with a question

		// clone the translations
		if (translations != null) {
			// Cloning the HashMap gives the copy a separate map. Re-putting each key with new
			// String copies replaces every value in that map, so the copy's strings are distinct
			// objects.
			HashMap tmp = (HashMap)translations.clone();
			for (Iterator it = translations.keySet().iterator(); it.hasNext(); ) {
				String key = (String)it.next();
				String trans = (String)translations.get(key);
				tmp.put(new String(key), new String(trans));
			}
			retval.translations = tmp;
		}
		return retval;
	}

	/**
	 *  Returns true if the specified QuestionValidator is
	 * 	compatible in regards to data length, data type, counts,
	 * 	precision, scale and format.
	 *
	 * @param qval
	 */
	public boolean isCompatibleWith(QuestionValidator2 qval) {
		// The checks run in a fixed order and stop at the first mismatch, logging a debug message
		// for it. For example, two validators with equal lengths but different scales fail only at
		// the scale check.
		if (getDataLength() != qval.getDataLength()) {
			log.debug(StringTable.get(77878));
			return false;
		}

		if (getDataType() != qval.getDataType()) {
			log.debug(StringTable.get(77923));
			return false;
		}

		if (getMinCount() != qval.getMinCount()) {
			log.debug(StringTable.get(77971));
			return false;
		}

		if (getMaxCount() != qval.getMaxCount()) {
			log.debug(StringTable.get(78018));
			return false;
		}

		if (getPrecision() != qval.getPrecision()) {
			log.debug(StringTable.get(78065));
			return false;
		}

		if (getScale() != qval.getScale()) {
			log.debug(StringTable.get(78112));
			return false;
		}

		// Format is a String, so it goes through Utilities.isEqual rather than the != reference
		// test used for the int fields.
		if (!Utilities.isEqual(getFormat(), qval.getFormat())) {
			log.debug(StringTable.get(78159));
			return false;
		}

		return true;
	}

	public abstract boolean isIntextValidator();

	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}
	public void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public void setRangeEnd(long rangeEnd) {
		this.rangeEnd = rangeEnd;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setTextValue( String textValue ) {
		this.textValue = textValue;
	}

	public void setPattern( String pattern ) {
		this.pattern = pattern ;
	}

	public void setLowerBound( double firstValue ) {
		this.lowerBound = firstValue;
	}

	public void setUpperBound( double secondValue ) {
		this.upperBound = secondValue;
	}

	public void setRegex( String regex ) {
		this.regex = regex ;
	}

	public void setErrorText(String text) {
		this.errorText = PipingString.createPipingString(text);
	}

	public void setTranslations(HashMap translations) {
		this.translations = translations;
	}

	public long getRangeStart() {
		return rangeStart;
	}

	/**
	 * @return Returns the questionId.
	 */
	public long getQuestionId() {
		return questionId;
	}

	/**
	 * @return Returns the dataType.
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * @return Returns the dataLength.
	 */
	public int getDataLength() {
		return dataLength;
	}

	/**
	 * @return Returns the minCount.
	 */
	public int getMinCount() {
		return minCount;
	}

	/**
	 * @return Returns the maxCount.
	 */
	public int getMaxCount() {
		return maxCount;
	}

	/**
	 * @return Returns the precision.
	 */
	public int getPrecision() {
		return precision;
	}

	/**
	 * @return Returns the scale.
	 */
	public int getScale()		{
		return scale;
	}

	/**
	 * @return the rangeEnd.
	 */
	public long getRangeEnd() {
		return rangeEnd;
	}

	/**
	 * @return Returns the offset.
	 */
	public long getOffset() {
		return offset;
	}

	public String getTextValue() {
		return textValue;
	}

	public String getPattern( ) {
		return pattern;
	}

	public double getLowerBound( ) {
		return lowerBound;
	}

	public double getUpperBound( ) {
		return  upperBound;
	}

	public String getRegex( ) {
		return regex;
	}

	public PipingString getErrorText() {
		return errorText;
	}

	public String getErrorMessage() {
		// Turns the PipingString back into plain text. The copy constructor relies on this to
		// rebuild errorText for the new validator.
		return PipingString.toString(errorText);
	}

	public String getTranslation(String loc) {
		return (String)translations.get(loc);
	}

	public HashMap getTranslations() {
		return translations;
	}

	public void removeTranslation(String loc) {
		translations.remove(loc);
	}

	/**
	 * The return value and how allValid is used are left to each subclass. A subclass can signal
	 * failure by throwing ValidationException3.
	 */
	public abstract boolean validate(Question question, ItemSlots answerSlots, boolean allValid) throws ValidationException3;

	/**
	 * @return the format
	 */
	public String getFormat() {
		return format;
	}
	/**
	 * @param format the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}

}
