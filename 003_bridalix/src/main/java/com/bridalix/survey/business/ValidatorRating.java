/*
 * Checks a rating answer: validate() casts the response to RatingResponse and, unless
 * skipValidation is set, rejects a rating value below -1 by marking the response invalid with the
 * inherited error message.
 */
package com.bridalix.survey.business;

/*
 * Class ValidatorRating
 */
public class ValidatorRating extends Validator {
	public static final int RATING_TYPE = 1;
	
	public ValidatorRating(long targetId, int targetType, int validatorType)
	{
		super(targetId, targetType, validatorType);
	}

	public ValidatorRating(int targetType, int validatorType)
	{
		super(targetType, validatorType);
	}

	public ValidatorRating(Validator d)
	{
		super(d);
	}
		
	@Override
	public boolean validate(Question q, Response r, boolean skipValidation) throws ValidatorException
	{
		// The cast comes before the type switch, so a response of another type throws
		// ClassCastException even when skipValidation is true.
		RatingResponse rr = (RatingResponse) r;

		switch (validatorType)
		{
		  case RATING_TYPE:
		  {
		  	if (skipValidation)
		  		return true;
		  	else
		  		return validateRating(rr);
		  }
		  default:
		  	throw new ValidatorException("ValidatorRating.validate(): Unknown validator type "+validatorType); 
		}
	}

	private boolean validateRating(RatingResponse rr) 
	{
		// Values of -1 and above pass, so a rating of -2 fails while -1 does not.
		if (rr.getRatingValue() < -1) {
			rr.setResponseValid(false);
			rr.setErrorText(errorMessage);
			return false;
		}
		return true;
	}
	
	@Override
	public boolean usesIntext()
	{
		return false;
	}
} // end ValidatorRating

/*
 * End class ValidatorRating
 */
