package survey.export;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator2;

import java.util.ArrayList;

public class QuestionNormalizer
	{

    /**
     *  Normalizes the question, if necessary, during survey import.
     */
	protected static void normalize(Question question)
		{
		// Questions of type 0 are left unchanged.
		if (question.getQuestionType() == Question.QUESTION_NO_TYPE)
			return;

		// Replaces text in the question's text.
		replaceTextPlaceholders(question);

		// Sets question validation rules if not set already.
		fixValidatorTags(question);
		}

	// Replaces a text pattern in the question's text when the first tag field
	// has a given tag ID and the message contains a given marker.
	static void replaceTextPlaceholders(Question question)
		{
		// This calls equals on the tag ID of field 0, so the question needs a first tag field with
		// a non-null tag ID.
		if (!question.getTagFieldAt(0).getTagString().equals(StringTable.Table.get(185653)))
    		return;

        String errorMsg = question.getQuestionText();
    	// The marker is checked as plain text, but replaceAll treats its first argument as a
    	// regex. It also treats '$' and '\' in the replacement as special.
    	if (errorMsg != null && errorMsg.indexOf(StringTable.Table.get(185657)) >= 0)
			question.setQuestionText(errorMsg.replaceAll(StringTable.Table.get(71092), StringTable.Table.get(152204)));
	    }

    // Fills empty targets of the intext validation rules with the tag ID of the target field.
    private static void fixValidatorTags(Question question)
        {
        // Sets question validation rules if not set already.
        ArrayList validators = question.getValidators();
        for (int i=0; i < validators.size(); i++)
            {
            QuestionValidator2 validationRule = (QuestionValidator2)validators.get(i);
            // This return ends the whole method, not just this step. Intext validators placed
            // after any other kind are never filled, so the intext ones must come first.
            if (!validationRule.isIntextValidator())
            	return;		// Stops at the first validator that is not an intext validator.

            int targetIndex = validationRule.getMinCount();
            // Only rules with no target and an in-range index are filled. Existing targets are
            // kept.
            if (0<=targetIndex && targetIndex<question.getTagFieldCount()
                && validationRule.getFormat()==null)
                {
            	QuestionTagField questionTagField = question.getTagFieldAt(targetIndex);
            	if (questionTagField != null)
            		validationRule.setFormat(questionTagField.getTagString());
            	}
            }
        }
	}
