package com.bridalix.plugin.survey.FreeTextValidatorPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.api.SurveySystemException;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import java.util.HashMap;

/**
 * The <code>FreeTextValidatorPlugin</code> class defines a validator for
 * free text questions. It allows validation of the max length and the presence
 * of a certain word. The plugin generates both HTML form components for
 * configurations and JavaScript functions for client validation.
 */
public class FreeTextValidatorPlugin extends Plugin implements IPluginValidator {
  /** The input name of the free text max length setting */
  private final static String MAX_LENGTH_INPUT_NAME = "FreeTextValidatorPlugin_freeTextMaxLength";
  /** The input name of the word required setting */
  private final static String WORD_REQUIRED_INPUT_NAME = "FreeTextValidatorPlugin_wordRequired";
  /** The input name of the custom error message setting */
  private final static String ERROR_MSG_INPUT_NAME = "FreeTextValidatorPlugin_errorMessage";
  /** The default error message */
  private String ERROR_MSG_DEFAULT = "The free text max length has been exceeded and/or the specified word is missing";

  /**
   * Determines whether or not this plugin can validate the specified
   * question.
   * @param questionType the question type, the constants are defined in the Question class
   * @return true if this plugin can validate the question; otherwise false
   */
  public boolean canValidate(int questionType) {
    // 1 is the free text question type
    return (questionType == 1);
  }

  /**
   * Validates the free text answered by the specified respondent against the
   * max length and word required validators. Both the max length and, if a
   * word is required, its presence in the free text are checked.
   * @param surveyId the unique ID of the survey possibly answered with free text
   * @param questionNo the number of the question possibly answered with free text
   * @param respondentId the unique ID of the respondent possibly providing free text
   * @param settings the settings of the validator, in this case, the max length and word required.
   * @return false if the max length is exceeded and/or the word required is not found; otherwise
   * true.
   */
  public boolean validate(long surveyId, int questionNo, long respondentId, HashMap settings) {
    // With no settings at all, the response passes without being loaded.
    if(settings == null){
      return true;
    }

    // Stays true if loading the response throws SurveySystemException, so a lookup failure lets
    // the response pass and is only logged.
    boolean valid = true;

    try {
      String freeText = SurveyManager.getRespondentForSurvey(respondentId, surveyId).getResponse(questionNo).getFreeText();
      // Null or empty free text always passes, even when a word is required.
      if((freeText != null) && (freeText.equals("") == false)){
        // Max length
        String maxLengthInputValue = getSetting(settings, MAX_LENGTH_INPUT_NAME);
        // -1 means no length limit. It is kept when the setting is empty or not an integer. A
        // setting of 0 is a real limit, so any non-empty text fails.
        int maxLength = -1;
        try{
          maxLength = Integer.parseInt(maxLengthInputValue);
        }
        catch(NumberFormatException exception){
          PluginUtil.debug("FreeTextValidatorPlugin.validate(): Unable to parse maxLengthInputValue: " + exception.toString());
        }
        catch(NullPointerException exception){
          PluginUtil.debug("FreeTextValidatorPlugin.validate(): Unable to parse maxLengthInputValue: " + exception.toString());
        }
        if((maxLength > -1) && (freeText.length() > maxLength)){
          valid = false;
        }

        // Word required
        String wordRequired = getSetting(settings, WORD_REQUIRED_INPUT_NAME).toLowerCase();
        // The match is a case-insensitive substring match: required "cat" is found in
        // "Concatenate". An empty setting disables the check.
        if(wordRequired.equals("") == false && freeText.toLowerCase().indexOf(wordRequired) == -1){
          valid = false;
        }
      }
    }
    catch(SurveySystemException exception) {
      PluginUtil.error("FreeTextValidatorPlugin.validate(): Unable to validate response: " + exception.toString());
    }

    return valid;
  }

  /**
   * Returns a <code>String</code> object representing the simple view of a HTML form for
   * the configuration of the free text validator.
   * @param settings the existing settings of the validator, the default settings if null.
   * @return a <code>String</code> containing HTML
   */
  public String getSimpleHTML(HashMap settings){
    // The simple view has no word-required field, so that setting is edited only in the advanced
    // view.
    String maxLengthInputValue = getSetting(settings, MAX_LENGTH_INPUT_NAME);
    String errorMessageValue = getSetting(settings, ERROR_MSG_INPUT_NAME);

    StringBuffer html = new StringBuffer();

    html.append("<table width=\"100%\">");
    html.append("<tr>");
    html.append("<td width=\"50%\" class=\"form label\">");
    html.append("Free text max length:&nbsp;");
    html.append("<INPUT TYPE=text name=\"" + MAX_LENGTH_INPUT_NAME);
    // Saved values are HTML-encoded so a quote in a setting cannot close the value attribute.
    html.append("\" value=\"" + HtmlUtils.htmlEncode(maxLengthInputValue) + "\" class=width50>&nbsp;");
    html.append("</td>");

    html.append("<td width=\"50%\"  class=\"form label\" align=right>");
    html.append("Custom error message:&nbsp;");
    html.append("<INPUT TYPE=text name=\"" + ERROR_MSG_INPUT_NAME);
    html.append("\" value=\"" + HtmlUtils.htmlEncode(errorMessageValue) + "\" class=width100>");
    html.append("</td>");
    html.append("</tr>");
    html.append("</table>");

    return html.toString();
  }

  /**
   * Returns a <code>String</code> object representing the advanced view of a HTML form for
   * the configuration of the free text validator.
   * @param settings the existing settings of the validator, the default settings if null.
   * @return a <code>String</code> containing HTML
   */
  public String getAdvancedHTML(HashMap settings){
    String maxLengthInputValue = getSetting(settings, MAX_LENGTH_INPUT_NAME);
    String wordRequiredInputValue = getSetting(settings, WORD_REQUIRED_INPUT_NAME);
    String errorMessageValue = getSetting(settings, ERROR_MSG_INPUT_NAME);

    StringBuffer html = new StringBuffer();

    html.append("<table width=\"100%\">");
    html.append("<tr>");
    html.append("<td width=\"25%\"  class=\"form label\">");
    html.append("Free text max length: ");
    html.append("</td>");
    html.append("<td width=\"75%\"  class=\"form value\">");
    html.append("<INPUT TYPE=text name=\"" + MAX_LENGTH_INPUT_NAME);
    html.append("\" value=\"" + HtmlUtils.htmlEncode(maxLengthInputValue) + "\" size=5 class=width30>");
    html.append("</td>");
    html.append("</tr>");

    html.append("<tr>");
    html.append("<td class=\"form label\">");
    html.append("Word required: </td><td class=\"form value\">");
    html.append("<INPUT TYPE=text name=\"" + WORD_REQUIRED_INPUT_NAME);
    html.append("\" value=\"" + HtmlUtils.htmlEncode(wordRequiredInputValue) + "\" size=5 class=width100>");
    html.append("</td>");
    html.append("</tr>");

     html.append("<tr>");
    html.append("<td class=\"form label\">");
    html.append("Custom error message:&nbsp;</td><td class=\"form value\">");
    html.append("<INPUT TYPE=text name=\"" + ERROR_MSG_INPUT_NAME);
    html.append("\" value=\"" + HtmlUtils.htmlEncode(errorMessageValue) + "\" size=30 class=width100>");
    html.append("</td>");
     html.append("</tr>");
    html.append("</table>");

    return html.toString();
  }

  /**
   * Returns the error message to display on failed validation.
   * @param settings the existing settings of the validator, the default settings if null.
   * @return A <code>String</code> object
   */
  public String getErrorMessage(HashMap settings){
    String customErrorMsg = getSetting(settings, ERROR_MSG_INPUT_NAME);
    // Covers a missing key, a null map and a value saved as empty.
    if(customErrorMsg.equals("")){
      customErrorMsg = ERROR_MSG_DEFAULT;
    }

    return customErrorMsg;
  }

  /**
   * Returns a <code>String</code> object representing the JavaScript function call to
   * validate the free text of the specified question against the free text validator.
   * @param questionID the unique ID of the question
   * @param settings the existing settings of the validator, the default settings if null.
   * @return A <code>String</code> object
   */
  public String getJavaScriptFunctionCall(int questionID, HashMap settings){
    String maxLengthInputValue = getSetting(settings, MAX_LENGTH_INPUT_NAME);
    String wordRequiredInputValue = getSetting(settings, WORD_REQUIRED_INPUT_NAME);

    int maxLength = -1;
    try{
      maxLength = Integer.parseInt(maxLengthInputValue);
    }
    catch(NumberFormatException exception){
      PluginUtil.error("FreeTextValidatorPlugin.getJavaScriptFunctionCall(): " +
                    "Unable to get maxLengthInputValue: " + exception.toString());
    }
    catch(NullPointerException exception){
      PluginUtil.error("FreeTextValidatorPlugin.getJavaScriptFunctionCall(): " +
                    "Unable to get maxLengthInputValue: " + exception.toString());
    }


    StringBuffer jsFunctionCall = new StringBuffer();
    // The generated call refers to a variable named form, which must be in scope wherever the call
    // is evaluated.
    jsFunctionCall.append("checkMaxLengthAndRequiredWord(form.");
    jsFunctionCall.append(HtmlUtils.getFreeTextInputName(questionID));
    jsFunctionCall.append(", ");
    // Writes -1 for a missing or unparsable setting, and the client function skips the length
    // check for it.
    jsFunctionCall.append(maxLength);
    jsFunctionCall.append(", '");
    // The word is placed inside single quotes after HTML encoding, so the client compares against
    // the encoded text.
    jsFunctionCall.append(HtmlUtils.htmlEncode(wordRequiredInputValue));
    jsFunctionCall.append("')");

    return jsFunctionCall.toString();
  }

  /**
   * Returns a <code>String</code> object representing the JavaScript function to
   * validate the free text of a question against the free text validator.
   * @param questionID the unique ID of the question
   * @param settings the existing settings of the validator, the default settings if null.
   * @return A <code>String</code> object
   */
  public String getJavaScriptFunction(int questionID, HashMap settings){
    StringBuffer jsFunction = new StringBuffer();

    // The same text is produced for every question; questionID and settings are not used, and the
    // limits come from the call built in getJavaScriptFunctionCall.
    jsFunction.append("function checkMaxLengthAndRequiredWord(field, maxLength, wordRequired) {\n");
    jsFunction.append("\tif(field != null){\n");
    jsFunction.append("\t\tif(field.value != null){\n");
    // Empty input passes here too, as it does on the server.
    jsFunction.append("\t\t\tif(field.value.length > 0){\n");
    // Only a positive maxLength is enforced, so both -1 and 0 skip this check.
    jsFunction.append("\t\t\t\tif(maxLength > 0 && field.value.length > maxLength){\n");
    jsFunction.append("\t\t\t\t\treturn false;\n");
    jsFunction.append("\t\t\t\t}\n");
    // This indexOf ignores case, as the server does. An empty wordRequired always passes, since indexOf('') is 0.
    jsFunction.append("\t\t\t\tif(wordRequired != null && field.value.toLowerCase().indexOf(wordRequired.toLowerCase()) < 0){\n");
    jsFunction.append("\t\t\t\t\treturn false;\n");
    jsFunction.append("\t\t\t\t}\n");
    jsFunction.append("\t\t\t}\n");
    jsFunction.append("\t\t}\n");
    jsFunction.append("\t}\n");
    jsFunction.append("\treturn true;\n");
    jsFunction.append("}\n");

    return jsFunction.toString();
  }

  /**
   * Never returns null. A null map or a missing key gives "", which lets callers compare with ""
   * and lowercase without a null check. A value stored under the key that is not a String throws
   * ClassCastException.
   */
  private String getSetting(HashMap settings, String inputName){
    String value = "";
    if(settings != null){
      value = (String)settings.get(inputName);
      if(value == null){
        value = "";
      }
    }

    return value;
  }
}
