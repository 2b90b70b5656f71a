/*
 * Describes where a piped value comes from: a question, a URL parameter, an invitee field or a
 * fixed value. The choice is made by sourceType, and the other fields fill in the details. The
 * static factories are the intended way to build one. Each factory sets the source type and copies
 * its arguments into particular fields. forQuestionText, forIndexRange and forInviteeAttribute
 * build on forQuestionSource or forInvitee and then add one or two fields. A second set of
 * accessors at the end reads and writes the same fields under their storage names, so both sets
 * always see the same values.
 */
package com.bridalix.survey.business;

public class PipingDetails
{
	public final static String SEPARATOR = ", ";

	/**
	 * The KIND_ and SOURCE_TYPE_ constants both run from 1 to 4, so a category and a source type
	 * can hold the same number with different meanings.
	 */
	public final static int DEFAULT_KIND = 1;

	public final static int SOURCE_TYPE_QUESTION = 1;

	public final static int SOURCE_TYPE_URL_PARAMETER = 2;

	public final static int SOURCE_TYPE_INVITEE = 3;

	public final static int SOURCE_TYPE_FIXED_VALUE = 4;

	public final static int KIND_QUESTION = 1;

	public final static int KIND_URL_PARAMETER = 2;

	public final static int KIND_INVITEE = 3;

	public final static int KIND_FIXED_VALUE = 4;
	
	/**
	 * These codes describe which invitee field to read. Nothing in this class stores them in a
	 * dedicated field; setInviteeDataType writes into order.
	 */
	public final static int INVITEE_SOURCE_INVITEE_NAME = 1;
	
	public final static int INVITEE_SOURCE_EMAIL = 2;
	
	public final static int INVITEE_SOURCE_ATTRIBUTE = 3;
	
	public final static int INVITEE_SOURCE_INVITEE_ID = 4;

	/**
	 * Holds whatever name the factory was given: a question number, a URL parameter name, a fixed
	 * value's name or the invitee's question number.
	 */
	String sourceName;

	long sourceId;

	/**
	 * Set to 1 by the constructor, and every factory sets it to KIND_QUESTION, which is also 1.
	 */
	int category;

	int sourceType; // one of the SOURCE_TYPE_ values

	long questionId;

	/**
	 * Holds the piping type given to forQuestionSource. forQuestionText passes 1 and forIndexRange
	 * passes 2.
	 */
	int index;

	String text;

	/**
	 * Both indices stay at -1 unless forIndexRange or a setter supplies a range.
	 */
	int startIndex = -1;
	
	int endIndex = -1;

	String defaultValue;

	int order;

	String format;

	String fallback;

	/**
	 * This field starts from a looked-up text, not from the SEPARATOR constant, and can be
	 * replaced per instance.
	 */
	String listSeparator = I.I_2.I(91943);

	public PipingDetails()
	{
		this.category = 1;
	}

	/**
	 * Creates a new instance of PipingDetails for URL Parameters
	 * 
	 * @param urlParameterName
	 *            The URL parameter name
	 * @param defaultValue
	 *            The default value
	 * @return PipingDetails
	 */
	public static PipingDetails forUrlParameter(String urlParameterName, String defaultValue)
	{
		// The parameter name goes into sourceName and the default into defaultValue, while the
		// source type is set to SOURCE_TYPE_URL_PARAMETER.
		PipingDetails pipingDetails = new PipingDetails();
		pipingDetails.setSourceName(urlParameterName);
		pipingDetails.setCategory(KIND_QUESTION);
		pipingDetails.setSourceType(SOURCE_TYPE_URL_PARAMETER);
		pipingDetails.setDefaultValue(defaultValue);

		return pipingDetails;
	}

	/**
	 * The fixed value is stored in fallback, so getFallback and getFixedValue both return it.
	 */
	public static PipingDetails forFixedValue(String name, String value)
	{
		PipingDetails pipingDetails = new PipingDetails();
		pipingDetails.setSourceName(name);
		pipingDetails.setCategory(KIND_QUESTION);
		pipingDetails.setSourceType(SOURCE_TYPE_FIXED_VALUE);
		pipingDetails.setFallback(value);

		return pipingDetails;
	}

	/**
	 * Creates a new instance of PipingDetails with Question
	 * 
	 * @param questionNumber
	 * @param questionId
	 * @param pipingType
	 * @return PipingDetails
	 */
	public static PipingDetails forQuestionSource(String questionNumber, long questionId, int pipingType)
	{
		// questionNumber becomes sourceName and pipingType becomes index. questionId is kept
		// separately from sourceId, which no factory sets.
		PipingDetails pipingDetails = new PipingDetails();
		pipingDetails.setSourceName(questionNumber);
		pipingDetails.setCategory(KIND_QUESTION);
		pipingDetails.setSourceType(SOURCE_TYPE_QUESTION);
		pipingDetails.setQuestionId(questionId);
		pipingDetails.setIndex(pipingType);

		return pipingDetails;
	}

	/**
	 * The fallback text goes into text (the in-text element name), not into the fallback field
	 * that forFixedValue uses.
	 */
	public static PipingDetails forQuestionText(String questionName, long questionId, String fallback)
	{
		PipingDetails pipingDetails = PipingDetails.forQuestionSource(questionName, questionId, 1);
		pipingDetails.setText(fallback);

		return pipingDetails;
	}

	/**
	 * Uses piping type 2 and stores start and stop in startIndex and endIndex. The storage-name
	 * accessors expose these as the matrix column and row.
	 */
	public static PipingDetails forIndexRange(String questionName, long questionId, int start, int stop)
	{

		PipingDetails pipingDetails = PipingDetails.forQuestionSource(questionName, questionId, 2);
		pipingDetails.setStartIndex(start);
		pipingDetails.setEndIndex(stop);

		return pipingDetails;
	}

	/**
	 * Creates a new instance of PipingDetails with Invitee
	 * 
	 * @param questionNumber
	 * @param order
	 * @return PipingDetails
	 */
	public static PipingDetails forInvitee(String questionNumber, int order)
	{
		// The order value is what getInviteeDataType returns, through the shared field.
		PipingDetails pipingDetails = new PipingDetails();
		pipingDetails.setSourceName(questionNumber);
		pipingDetails.setCategory(KIND_QUESTION);
		pipingDetails.setSourceType(SOURCE_TYPE_INVITEE);
		pipingDetails.setOrder(order);

		return pipingDetails;
	}

	/**
	 * The header is kept in format, which getInviteeDataName also returns.
	 */
	public static PipingDetails forInviteeAttribute(String questionNumber, int order, String header)
	{

		PipingDetails pipingDetails = forInvitee(questionNumber, order);
		pipingDetails.setFormat(header);

		return pipingDetails;
	}

	/**
	 * @return Returns the text.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * @param question
	 *            The text to set.
	 */
	public void setText(String question)
	{
		this.text = question;
	}

	/**
	 * @return Returns the format.
	 */
	public String getFormat()
	{
		return format;
	}

	/**
	 * @param format
	 *            The format to set.
	 */
	public void setFormat(String format)
	{
		this.format = format;
	}

	/**
	 * @return Returns the order.
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * @param order
	 *            The order to set.
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}

	/**
	 * @return the startIndex
	 */
	public int getStartIndex()
	{
		return startIndex;
	}

	/**
	 * @param startIndex
	 *            the startIndex to set
	 */
	public void setStartIndex(int startIndex)
	{
		this.startIndex = startIndex;
	}

	/**
	 * @return the endIndex
	 */
	public int getEndIndex()
	{
		return endIndex;
	}

	/**
	 * @param endIndex
	 *            the endIndex to set
	 */
	public void setEndIndex(int endIndex)
	{
		this.endIndex = endIndex;
	}

	public long getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(long sourceId)
	{
		this.sourceId = sourceId;
	}

	public long getQuestionId()
	{
		return questionId;
	}

	public void setQuestionId(long questionId)
	{
		this.questionId = questionId;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public void setSourceName(String sourceName)
	{
		this.sourceName = sourceName;
	}

	public int getCategory()
	{
		return category;
	}

	public void setCategory(int category)
	{
		this.category = category;
	}

	public int getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(int sourceType)
	{
		this.sourceType = sourceType;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getFallback()
	{
		return fallback;
	}

	public void setFallback(String fallback)
	{
		this.fallback = fallback;
	}

	public String getListSeparator()
	{
		return listSeparator;
	}

	public void setListSeparator(String listSeparator)
	{
		this.listSeparator = listSeparator;
	}

	// 003's names for the same fields, as SurveyPipingDB stores them in OPS_SurveyPiping: SurveyPipingId,
	// PipingName, PipingType, PipingSourceType, QuestionSourceType (index), IntextName (text),
	// MatrixCellCol/Row (start/end index), URLParamName (defaultValue), InviteeDataType/Name (order/format),
	// FixedValue (fallback), MultipleValuesDelim (listSeparator).
	public long getPipingId() { return sourceId; }
	/**
	 * Each pair below is a plain alias. For example, setMatrixCellCol(3) followed by
	 * getStartIndex() returns 3.
	 */
	public void setPipingId(long pipingId) { this.sourceId = pipingId; }
	public String getPipingName() { return sourceName; }
	public void setPipingName(String pipingName) { this.sourceName = pipingName; }
	/**
	 * Reads and writes category, which every factory leaves at 1.
	 */
	public int getPipingType() { return category; }
	public void setPipingType(int pipingType) { this.category = pipingType; }
	public int getPipingSourceType() { return sourceType; }
	public void setPipingSourceType(int pipingSourceType) { this.sourceType = pipingSourceType; }
	/**
	 * Reads and writes index, which holds the piping type passed to forQuestionSource.
	 */
	public int getQuestionSourceType() { return index; }
	public void setQuestionSourceType(int questionSourceType) { this.index = questionSourceType; }
	public String getIntextElementName() { return text; }
	public void setIntextElementName(String intextElementName) { this.text = intextElementName; }
	public int getMatrixCellCol() { return startIndex; }
	public void setMatrixCellCol(int matrixCellCol) { this.startIndex = matrixCellCol; }
	public int getMatrixCellRow() { return endIndex; }
	public void setMatrixCellRow(int matrixCellRow) { this.endIndex = matrixCellRow; }
	/**
	 * Reads and writes defaultValue, the same field that forUrlParameter fills with its default
	 * value.
	 */
	public String getURLParamName() { return defaultValue; }
	public void setURLParamName(String urlParamName) { this.defaultValue = urlParamName; }
	public int getInviteeDataType() { return order; }
	public void setInviteeDataType(int inviteeDataType) { this.order = inviteeDataType; }
	public String getInviteeDataName() { return format; }
	public void setInviteeDataName(String inviteeDataName) { this.format = inviteeDataName; }
	public String getFixedValue() { return fallback; }
	public void setFixedValue(String fixedValue) { this.fallback = fixedValue; }
	public String getMultipleValueDelimiter() { return listSeparator; }
	public void setMultipleValueDelimiter(String multipleValueDelimiter) { this.listSeparator = multipleValueDelimiter; }

}
