package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import errors.SurveyException;

/**
 * Static checks that a PipingDetails has the settings its source type needs. Each check returns
 * false rather than throwing.
 */
public class PipingValidator {
	// --------------------------------------------------------------------------------------
	/**
	 * isPipingValid dispatches on the piping source type to validate the
	 * piping details
	 */
	public static boolean isPipingValid(Survey aSurvey, PipingDetails aPD)
			throws SurveyException {
		switch (aPD.getSourceType()) {
		case 1:
			return isQuestionPipingValid(aSurvey, aPD);
		case 2:
			return isTextPipingValid(aPD);
		case 3:
			return isDatePipingValid(aPD);
		case 4:
			return isOsPipingValid(aPD);
		default:
			return false;
		}
	}

	// --------------------------------------------------------------------------------------
	/**
	 * Validates the settings for question piping.
	 */
	private static boolean isQuestionPipingValid(Survey aSurvey, PipingDetails aPD)
			throws SurveyException {
		long itemId;
		int index;
		Question aQ;

		// The question must be piped
		if ((itemId = aPD.getQuestionId()) <= 0) {
			return false;
		}

		// Question indexes are 1-based. An index of 0 or less, or one beyond getSessionCount,
		// means the question is not in the survey.
		if (0 >= (index = Utilities.getQuestionIndex(aSurvey, itemId))
				|| index > aSurvey.getSessionCount()) {
			return false;
		}
		// Get the actual question
		aQ = aSurvey.getQuestion(index);

		switch (aPD.getIndex()) {
		case 1:
			// The question needs at least one answer, and the text must match one of them.
			if (aQ.getAnswerCount() <= 0) {
				return false;
			}
			if (Utilities.isNullOrEmpty(aPD.getText())) {// need answer text
				return false;
			}
			if (aQ.getAnswer(aPD.getText()) == null) {// answer must be defined
												// in question
				return false;
			}
			break;

		case 2:
			if (aQ.getQuestionType() == 0) {
				return false;
			}

			// Matrix only
			if (aQ.getQuestionType() == 4) {
				MatrixQuestion aMQ = (MatrixQuestion) aQ;
				// For matrix questions, the start index must be a 0-based column below the width
				// and the end index a row below the height. For example, width 3 allows 0 to 2.
				if (0 > aPD.getStartIndex() || aPD.getStartIndex() >= aMQ.getWidth()) {
					return false;
				}
				if (0 > aPD.getEndIndex() || aPD.getEndIndex() >= aMQ.getHeight()) {
					return false;
				}
			}
			break;

		case 3:
			// MUST be of OptionQuestion
			if (aQ.getQuestionType() != 3) {
				return false;
			}
			// The cast relies on the type 3 check above.
			if (!((OptionQuestion) aQ).hasOtherOption()) {
				return false;
			}
			break;

		case 4:
			if (!aQ.hasLastCell()) {
				return false;
			}
			break;

		default:
			return false;
		}
		return true;
	}

	// --------------------------------------------------------------------------------------
	/**
	 * Validates the settings for OS piping, which need a fallback
	 */
	private static boolean isOsPipingValid(PipingDetails aPD) {
		if (Utilities.isNullOrEmpty(aPD.getFallback()))
			return false;
		return true;
	}

	// --------------------------------------------------------------------------------------
	/**
	 * Validates the settings for text piping, which need a default value
	 */
	private static boolean isTextPipingValid(PipingDetails aPD) {
		if (Utilities.isNullOrEmpty(aPD.getDefaultValue()))
			return false;
		return true;
	}

	// --------------------------------------------------------------------------------------
	/**
	 * Validates the settings for date piping.
	 */
	private static boolean isDatePipingValid(PipingDetails aPD) {
		// Orders 1, 2 and 4 need nothing more, and order 3 needs a format. Any other order is
		// invalid.
		switch (aPD.getOrder()) {
		case 1:
		case 2:
		case 4:
			return true;
		case 3:
			// custom dates need a format
			if (Utilities.isNullOrEmpty(aPD.getFormat()))
				return false;
			return true;
		}
		return false;
	}
}
