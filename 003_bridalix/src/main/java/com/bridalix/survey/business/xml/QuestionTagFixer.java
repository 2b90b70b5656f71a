/*
 * Repairs a Question in place: repairQuestion returns at once when the question has no tag fields.
 * Otherwise it runs normalizeQuestionText and then bindTagFields, so the text markers are
 * rewritten before validators take target ids from the tag fields.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Validator;

import java.util.ArrayList;

public class QuestionTagFixer {

    public static void repairQuestion(Question question) {
        // This guard also stops normalizeQuestionText from reading tag field 0 when no tag fields
        // exist.
        if (question.getTagFieldCount() == 0) return;
        normalizeQuestionText(question);
        bindTagFields(question);
    }

    // Rewrites "<<#id..." tag markers to "<<#..." when the first tag field is "001"
    static void normalizeQuestionText(Question question) {
        if (!"001".equals(question.getTagFieldAt(0).getTagString())) return;

        String text = question.getQuestionText();
        if (text == null || text.indexOf("<<#id001#>>") < 0) return;

        // Every "<<#id" is replaced, not only the 001 marker, so "<<#id001#>> <<#id002#>>" becomes
        // "<<#001#>> <<#002#>>". None of these characters is special in a regex.
        text = text.replaceAll("<<#id", "<<#");
        question.setQuestionText(text);
    }

    // Fills in missing target ids of intext validators from the tag field at their target index
    private static void bindTagFields(Question question) {
        ArrayList validators = question.getValidators();
        for (int i = 0; i < validators.size(); i++) {
            Validator validator = (Validator) validators.get(i);
            if (!validator.usesIntext()) continue;

            int index = validator.getTargetIndex1();
            if (0 <= index && index < question.getIntextCount()) {
                if (validator.getTargetId() == null) {
                    QuestionTagField tagField = question.getTagFieldAt(index);
                    if (tagField != null) validator.setTargetId(tagField.getTagString());
                }
            }
        }
    }

}
