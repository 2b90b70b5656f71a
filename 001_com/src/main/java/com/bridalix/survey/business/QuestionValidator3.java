package com.bridalix.survey.business;

/**
 * Adds checked-count, in-text, matrix and dropdown checks, chosen by dataType.
 */
public class QuestionValidator3 extends QuestionValidator2
{
	public static final int TYPE_ANY_CHECKED= 1;
	public static final int TYPE_AT_LEAST= 2;
	public static final int TYPE_AT_MOST= 3;
	public static final int TYPE_EXACTLY= 4;
	public static final int TYPE_INTEXT= 5;
	public static final int TYPE_MATRIX_REQUIRED= 6;
	public static final int TYPE_DROPDOWN_REQUIRED= 7;

	public QuestionValidator3(long aQuestionId, int dataType, int rangeEnd)
	{
		super(aQuestionId,dataType,rangeEnd);
	}

	public QuestionValidator3(int dataType, int rangeEnd)
	{
		super(dataType,rangeEnd);
	}


	public QuestionValidator3(QuestionValidator2 q)
	{
		super(q);
	}


	/**
	 * Validate the answers to a question.
	 *
	 * @param question The question
  	 * @param oi The answers
  	 * @param valuesAlreadyEnabled If true, the required checks pass without looking at the answers
	 */
	public boolean validate(Question question, ItemSlots oi, boolean valuesAlreadyEnabled) throws ValidationException3
	{
		// Types 1, 2, 6, 7 and in-text pass at once when valuesAlreadyEnabled is set. At-most and
		// exactly always look at the answers.
		switch (dataType)
		{
			case TYPE_ANY_CHECKED :
				if(valuesAlreadyEnabled) return true;
				return validateAnyChecked((ValueList)oi);

			case TYPE_AT_LEAST :
				if(valuesAlreadyEnabled) return true;
				return validateAtLeast((ValueList)oi);

			case TYPE_AT_MOST :
				return validateAtMost((ValueList)oi);

			case TYPE_EXACTLY :
				return validateExactly((ValueList)oi);

			case TYPE_INTEXT :
				return validateIntext(question,oi, valuesAlreadyEnabled);

			case TYPE_MATRIX_REQUIRED:
				if(valuesAlreadyEnabled) return true;
				// minCount and maxCount are used here as the cell coordinates.
				PipingValue wi= ((RI)oi).getCell( minCount, maxCount);
				if(
					wi.getStringValue() == null ||
					wi.getStringValue().trim().equals("")
				)
				{
					// On failure the answer is disabled and carries errorText as its piping string.
					wi.setEnabled( false);
					wi.setPipingString( errorText);
					return false;
				}
				return true;
				
			case TYPE_DROPDOWN_REQUIRED:
				if(valuesAlreadyEnabled) return true;
				// minCount is used here as the answer index.
				PipingValue w= ((AnswerSet)oi).getAnswer( minCount);
				if(
						w.getStringValue() == null
					|| w.getStringValue().trim().equals("")
				)
				{
					w.setEnabled( false);
					w.setPipingString( errorText);
					return false;
				}
				return true;

			default :
				// An unknown type is an error, not a pass.
				throw new ValidationException3(StringTable.getString(130645) + dataType);
		}

	}

	private boolean validateIntext(Question question, ItemSlots oi, boolean valuesAlreadyEnabled)
	{
		if(valuesAlreadyEnabled) return true;
		int q= question.indexOfTagField(format);
		if(q < 0)
		{
			log.warn( StringTable.getString(130530) + format + StringTable.getString(130587) + oi.getLastModified() + StringTable.getString(130627) + oi.getSortOrder());
			// A missing in-text field is only logged, so the response is not blocked.
			return true; // Not blocking...
		}
		PipingValue w= oi.getItem(q);
		if(
			w.getStringValue() == null ||
			w.getStringValue().trim().equals("")
		)
		{
			w.setEnabled( false);
			w.setPipingString( errorText);
			return false;
		}

		return true;
	}

  /**
   * Validate response.
   * One item must be checked
   *
   * @return true if valid
   */
  private boolean validateAnyChecked(ValueList r)
  {
  	// A response that is already disabled fails without being changed again.
  	if(!r.isEnabled()) return false;

	if( r.getValues().size() > 0)
	{	return true;} 

		r.setEnabled( false);
		r.setText( errorText);
		return false;
	}

  /**
   * Validate response.
   * At least rangeEnd items must be checked
   *
   * @return true if valid
   */
  private boolean validateAtLeast(ValueList r)
  {
  	// An empty selection disables the response here, and the next check then fails it. Example:
  	// with rangeEnd 3, two checks set the error.
  	validateAnyChecked(r);
  	if(!r.isEnabled()) return false;


	int count= r.getValues().size();
	if((count >= rangeEnd) )
	{	return true;} 

		r.setEnabled( false);
		r.setText( errorText);
		return false;

	}

  /**
   * Validate response.
   * At most rangeEnd items must be checked.
   *
   * @return true if valid
   */
  private boolean validateAtMost(ValueList r)
  {
  	if(!r.isEnabled()) return false;

	int count= r.getValues().size();
	// Example: with rangeEnd 2, counts 0, 1 and 2 pass, so no checks at all also passes.
	if(count <= rangeEnd)
	{	return true; } 

		r.setEnabled( false);
		r.setText( errorText);
		return false;
	}

  /**
   * Validate response.
   * Only specified number of items must be checked.
   *
   * @return true if valid
   */
  private boolean validateExactly(ValueList r)
  {
  	if(!r.isEnabled()) return false;

	int count= r.getValues().size();
	if(count == rangeEnd)
	{	return true; } 

		r.setEnabled( false);
		r.setText( errorText);
		return false;
	}

	public boolean isIntextValidator() {
		if(dataType == QuestionValidator3.TYPE_INTEXT)
			return true;
		return false;
	}

	

}
