/*
 * Question validator that hands the check to a plugin found by class name in PluginRegistry.
 * Setting the text value both resolves the plugin and stores the name in QuestionValidator2.
 * validate accepts only data type CUSTOM_VALIDATOR_QUESTION. When the check fails, it disables the
 * item slot and rewrites the slot's text to carry the error message.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import java.io.Serializable;

public class ValidatorPlugin extends QuestionValidator2 implements Serializable {

    public static final int CUSTOM_VALIDATOR_QUESTION = 1;

    private long surveyId;

    private int questionNo;

    /**
     * Null when no text value has been set or the registry finds no match; in that case
     * validateAnswer passes every slot.
     */
    private IPluginValidator plugin;

/**
 * Constructor for ValidatorPlugin.
 * @param questionId
 * @param dataType
 * @param dataLength
 */
public ValidatorPlugin(long questionId, int dataType, int dataLength, String classname,
        long surveyId, int questionNo) {
    super(questionId, dataType, dataLength);
    this.surveyId = surveyId;
    this.questionNo = questionNo;
    this.setTextValue(classname);
}

/**
 * Constructor for ValidatorPlugin.
 * @param dataType
 * @param dataLength
 */
public ValidatorPlugin(int dataType, int dataLength, String classname,
        long surveyId, int questionNo) {
    super(dataType, dataLength);
    this.surveyId = surveyId;
    this.questionNo = questionNo;
    this.setTextValue(classname);
}
public ValidatorPlugin(int dataType, int dataLength,
        long surveyId, int questionNo) {
    super(dataType, dataLength);
    this.surveyId = surveyId;
    this.questionNo = questionNo;
}
public void setSurveyId(long surveyId) {
    this.surveyId = surveyId;
}
public void setTextValue(String value) {
    // The plugin is resolved before super stores the name, so the plugin and the stored name
    // change together.
    this.plugin = (IPluginValidator) PluginRegistry.findPlugin(value);

    super.setTextValue(value);
}
/** Validointi... */
public boolean validate(Question q, ItemSlots is, boolean force) throws ValidationException3 {
    boolean b = true;

    switch (this.dataType) {
        case CUSTOM_VALIDATOR_QUESTION :
            b = this.validateAnswer(q, is);
            break;
        default :
            // Any other data type fails with a message made of a string-table text followed by
            // that type number.
            throw new ValidationException3(Text.StringTable.lookup(89008) + this.dataType);
    }
    return b;
}

public String getErrorMessage() {
    String s = super.getErrorMessage();
    // A non-empty base message wins; otherwise the plugin supplies one for the current
    // translations, and a null result becomes "".
    if ((s == null || s.equals("")) && this.plugin != null) {
        s = this.plugin.getErrorMessage(this.getTranslations());
    }

    if (s == null)
        s = "";

    return s;
}

/** Validoidaan kysymys. */
private boolean validateAnswer(Question q, ItemSlots is) {
    boolean b = true;
    // The slot's sort order serves as the id passed to the plugin, together with the survey id and
    // the question number.
    long id = is.getSortOrder();

    if (this.plugin != null && !this.plugin.validate(surveyId, questionNo, id, getTranslations())) {
        PipingString ps = is.getText();
        String s = "";
        // Example: slot text "Age" and error E become "Age" plus the text for 89003 plus E; a
        // missing or null text leaves E alone.
        if (ps != null && !ps.isNull()) {
            s = ps.toString() + Text.StringTable.lookup(89003);
        }
        s = s + this.getErrorMessage();
        is.setEnabled(false);
        is.setText(PipingString.createPipingString(s));
        b = false;
    }

    return b;
}

/**
 * @see QuestionValidator2#isIntextValidator()
 */
public boolean isIntextValidator() {
    return false;
}

/** Aseta kysymyksen numero. */
public void setQuestionNo(int i) {
    this.questionNo = i;
}

}
