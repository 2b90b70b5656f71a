/*
 * Checks that a question's state value is not negative for validators whose data type is 1. The
 * validate method casts the slots to QuestionState and hands them to checkNonNegative, which on
 * failure disables the state and puts the error text on it.
 */
package com.bridalix.survey.business;

public class NonNegativeValidator extends QuestionValidator2
{
	public final static int TYPE_NON_NEGATIVE = 1;

	public NonNegativeValidator(long queId, int datType, int messageId)
	{
		super(queId, datType, messageId);
	}

	public NonNegativeValidator(int type, int mes_id)
	{
		super(type, mes_id);
	}

	public NonNegativeValidator(QuestionValidator2 validator)
	{
		super(validator);
	}

	public boolean validate(Question question, ItemSlots validatable, boolean multiple) throws ValidationException3 
	{
		QuestionState state = (QuestionState) validatable;
		
		// Any data type other than 1 throws ValidationException3 with the type appended to the
		// message.
		switch (dataType)
		{
			/* Non-negative */
			case 1:
				// Questions that allow multiple answers pass without any check.
				if(multiple)
					return true;
				
				return checkNonNegative(state);
			default:
				throw new ValidationException3(Strings.StringTable.get(135317) + dataType);
		}
	}
	
	private boolean checkNonNegative(QuestionState state)
	{
		// Zero passes. Only a negative state fails, which disables the state and sets the
		// error text.
		if ((state.getState() < 0))
		{
			state.setEnabled(false);
			state.setText(errorText);
			return false;
		}
		return true;
	}

	public boolean isIntextValidator()
	{
		return false;
	}
}
