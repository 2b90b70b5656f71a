/*
 * Adjusts an imported question in place; questions whose type is QUESTION_NO_TYPE are left
 * untouched. For the others, fixQuestion first rewrites the question text based on the first tag
 * field, then gives in-text validators a format taken from a tag field. Both steps change only the
 * given question object.
 */
package survey.xml;

import app.strings.StringTable;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator2;

import java.util.ArrayList;

public class QuestionFixer {

	public QuestionFixer() {
	}
	
	protected static void fixQuestion(Question question) {
		
		if (question.getQuestionType() == Question.QUESTION_NO_TYPE)
			return;
		
		fixTagReferences(question);
		fixValidatorFormats(question);
	}
	
	static void fixTagReferences(Question question) {
		
		// Only the first tag field decides this; the text is rewritten only when that field's tag
		// string matches one table entry and the text contains a second one.
		if (question.getTagFieldAt(0).getTagString().equals(StringTable.get(269950))) {
			String text = question.getQuestionText();
			if (text != null && text.indexOf(StringTable.get(269954)) >= 0) {
				// replaceAll treats its first argument as a regular expression and replaces every
				// match, not only the first.
				question.setQuestionText(text.replaceAll(StringTable.get(-2640), StringTable.get(127884)));
			}	
		}
	}
	
	// Gives in-text validators without a format the tag id of the field they point to.
	private static void fixValidatorFormats(Question question) {
				
		ArrayList vArray = question.getValidators();		
		
		for (int i = 0; i < vArray.size(); i++) {
			QuestionValidator2 validator = (QuestionValidator2)vArray.get(i);
			int index;
			
			if (!validator.isIntextValidator())
				continue;
			
			// The validator's min count is reused as a tag field index: with three tag fields, min
			// count 2 picks the third field, while min count 3 or -1 is out of range and changes
			// nothing.
			index = validator.getMinCount();
			
			// A format that is already set is never overwritten.
			if (0 <= index && index < question.getTagFieldCount() && validator.getFormat() == null) {
				QuestionTagField field = question.getTagFieldAt(index);
				if (field != null)
					validator.setFormat(field.getTagString());								
			}
		}
	}
}
