package com.bridalix.plugin.survey.FreeTextRequiredPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.QuestionDropdown;
import com.bridalix.survey.plugin.api.Response;
import com.bridalix.survey.plugin.api.ResponseDropdown;
import com.bridalix.survey.plugin.api.ResponseMultiple;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.api.SurveySecurityException;
import com.bridalix.survey.plugin.api.SurveySystemException;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This plugin checks if a free text comment (in response Question) exists for a question (of type 1)
 */

public class FreeTextRequiredPlugin extends Plugin implements IPluginRequiredValidator {

    // form input names
    private static final String ERROR_MSG_INPUT_NAME = "FreeTextRequiredPlugin_errorMessage";
    private static final String LAST_CHOICE_INPUT_NAME = "FreeTextRequiredPlugin_lastChoice";

    // Two options for LAST_CHOICE_INPUT_NAME plugin setting
    private static final String ALL_SELECTIONS_OPTION = "1";
    private static final String LAST_SELECTION_OPTION = "2";

    private String ERROR_MSG_DEFAULT = "Please enter your comment";

    /**
     * Can check if free text comment exists for questions in page
     * @param questionType
     * @return true if questionType is 1 - multiple choice question. 
     */
    public boolean canValidate(int questionType) {
        return questionType == 1;
    }

    /**
     * Checks whether the response to a question has a sensible, acceptable response. Validity criterion is non-empty response.
     * Warns if unable to get free text comment (server error), but does not return an error (return true)
     *
     * @param surveyId
     * @param questionNo
     * @param respondentId
     * @param settings
     */

    public boolean validate(long surveyId, int questionNo, long respondentId, HashMap settings) {

        // Without settings there is nothing to check against, so the response is accepted.
        if(settings == null) {
            return true;
        }

        // A SurveySystemException anywhere below is logged and the response accepted, so a server
        // error never blocks the respondent.
        try {
            // retrieve answer
            Response responseObj = 
                SurveyManager.getRespondentForSurvey(respondentId, surveyId).getResponse(questionNo);

            String freeText = responseObj.getFreeText();

            // A response with no free text at all is accepted; only present but blank text fails.
            if(freeText == null) {
                return true;
            }

            // If multiple selections and "last option is only option" is selected,
            // verify that it is selected
            if(responseObj instanceof ResponseMultiple) {
                ResponseMultiple responseMulObj = (ResponseMultiple)responseObj;
                // getSetting never returns null. Only "2" restricts the check to the last option;
                // any other value, including "", checks every selection.
                String lastChoiceSetting = getSetting(settings, LAST_CHOICE_INPUT_NAME);
                boolean isLastChoiceOnly = (lastChoiceSetting != null) && lastChoiceSetting.equals(LAST_SELECTION_OPTION);
                if(isLastChoiceOnly) {
                    // The last option sits at index length - 1, e.g. five options gives index 4.
                    boolean lastOptWasSelected = 
                        responseMulObj.getOptionValue(responseMulObj.getOptionValues().length - 1);

                    // When the last option is not chosen, the comment is not required.
                    if(!lastOptWasSelected) {
                        return true;
                    }
                }
            }

            // Do same thing for dropdown questions
            if(responseObj instanceof ResponseDropdown) {
                ResponseDropdown dropdown = (ResponseDropdown)responseObj;
                String lastChoiceSetting = getSetting(settings, LAST_CHOICE_INPUT_NAME);
                boolean isLastChoiceOnly = (lastChoiceSetting != null)
                                           && lastChoiceSetting.equals(LAST_SELECTION_OPTION);
                if(isLastChoiceOnly) {
                    // If the system user may not read the survey, the SurveySecurityException is
                    // swallowed and the plain free text check below still runs.
                    try {
                        QuestionDropdown question = (QuestionDropdown)
                            SurveyManager.getSurvey(PluginUtil.getSystemUser(), surveyId).getQuestion(questionNo);
                        String[] questionOpts = question.getItems();
                        // The last dropdown item is matched by its text against the selected
                        // values, not by position.
                        String lastOption = questionOpts[questionOpts.length - 1];
                        ArrayList selectedItems = dropdown.getSelectedValues();

                        boolean lastOptWasSelected = false;
                        // Every selected value is scanned, and any match sets the flag.
                        for(int j = 0; j < selectedItems.size(); j++) {
                            String selectedItem = (String)selectedItems.get(j);
                            if(selectedItem != null && selectedItem.equals(lastOption)) {
                                lastOptWasSelected = true;
                            }
                        }

                        if(!lastOptWasSelected) {
                            return true;
                        }
                    }
                    catch(SurveySecurityException ex){}
                }
            }

            // Whitespace only counts as empty, e.g. "   " trims to "" and fails.
            String trimmedFreeText = freeText.trim();

            boolean isRequiredSatisified = !trimmedFreeText.equals("");

            return isRequiredSatisified;
        }
        catch (SurveySystemException e) {
            PluginUtil.error("FreeTextRequiredPlugin.validate(): Unable to validate response (sId " + surveyId + ", qNo " + questionNo + ", respId " + respondentId + "): " + getStackTraceAsString(e));
            return true;
        }
    }

    /**
     * Returns the simple form HTML for the plugin within the survey builder window. 
     * Simple form is error message.
     * @param settings
     */
    public String getSimpleHTML(HashMap settings) {
        // A missing setting comes back as "", so the field renders empty rather than "null".
        String currentErrorMsg = getSetting(settings, ERROR_MSG_INPUT_NAME);
        StringBuffer html = new StringBuffer();

        html.append("<table width=\"100%\">");
        html.append("<tr>");
        html.append("<td width='50%'></td>");
        html.append("<td class='form label' width='50%'  align=right>");
        html.append("Custom error message:&nbsp;");
        html.append("<INPUT TYPE=text name=\"").append(ERROR_MSG_INPUT_NAME);
        // The message is HTML-encoded so a quote in it cannot end the value attribute.
        html.append("\" value=\"").append(HtmlUtils.htmlEncode(currentErrorMsg)).append("\" class=width100>");
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");

        return html.toString();
    }

    /**
     * Returns the advanced form HTML for the plugin within the survey builder window. Advanced form is options.
     * @param settings
     */
    public String getAdvancedHTML(HashMap settings) {
        String currentLastChoiceSetting = getSetting(settings, LAST_CHOICE_INPUT_NAME);
        String allSelectionsOptionChecked = "";
        String lastSelectionOptionChecked = "";
        // Any value other than "2" checks "All selections", matching how validate treats it.
        if(currentLastChoiceSetting != null &&
            currentLastChoiceSetting.equals(LAST_SELECTION_OPTION)) {
            lastSelectionOptionChecked = "checked";
        }
        else { // default (by convention also when setting is unknown)
            allSelectionsOptionChecked = "checked";
        }

        StringBuffer html = new StringBuffer();

        html.append("<table width=\"100%\">");
        html.append("<tr>");
        html.append("<td width='30%' class='form label'>");
        html.append("Multiple/dropdown question setting:");
        html.append("</td>");
        html.append("<td width='3%' class='form value'>");
        html.append("<INPUT TYPE=\"radio\" name=\"").append(LAST_CHOICE_INPUT_NAME).append("\"");
        // This value must equal ALL_SELECTIONS_OPTION.
        html.append(" value=\"1\" ").append(allSelectionsOptionChecked).append(">");
        html.append("</td>");
        html.append("<td width='15%'  class='form label'>");
        html.append("All selections");
        html.append("</td>");
        html.append("<td width='3%' class='form value'>");
        html.append("<INPUT TYPE=\"radio\" name=\"").append(LAST_CHOICE_INPUT_NAME).append("\"");
        // This value must equal LAST_SELECTION_OPTION, which validate compares against.
        html.append(" value=\"2\" ").append(lastSelectionOptionChecked).append(">");
        html.append("</td>");
        html.append("<td class='form value'>");
        html.append("Last selection only");
        html.append("</td>");
        html.append("</tr>");
        html.append("</table>");

        return html.toString();
    }

    /**
     * Get the error message to display in an alert dialog if free text is empty
     * Returns the default error message if the user has not yet defined an error message.
     */
    public String getErrorMessage(HashMap settings) {
        String customErrorMessage = getSetting(settings, ERROR_MSG_INPUT_NAME);
        // An empty custom message falls back to the default, as does a missing one.
        if(customErrorMessage != null  && !customErrorMessage.equals("")) {
            return customErrorMessage;
        }
        else {
            return ERROR_MSG_DEFAULT;
        }
    }

    /**
     * Called to get the JavaScript function call that should be inserted into onsubmit-method of the form (given the name of our JS function).
     *
     * @param questionNo
     * @param settings
     */
    public String getJavaScriptFunctionCall(int questionNo, HashMap settings) {
        StringBuffer callBuf = new StringBuffer();
        String freeTextInputName = HtmlUtils.getFreeTextInputName(questionNo);
        // The function name must match the one defined in getJavaScriptFunction, and the input
        // name must be the question's free text input.
        callBuf.append("checkFreeTextRequired(form.").append(freeTextInputName).append(")");
        return callBuf.toString();
    }

    /**
     * Called to get the JavaScript function.
     * the function name has to be identical to the one returned by getJavaScriptFunctionCall().
     *
     * @param questionNo
     * @param settings
     */
    public String getJavaScriptFunction(int questionNo, HashMap settings) {
        StringBuffer jsBuf = new StringBuffer();
        jsBuf.append("function checkFreeTextRequired(field) {\n");
        // A missing field blocks submit. The value is not trimmed, so spaces pass here but fail
        // validate. The last-selection setting is not applied on the client.
        jsBuf.append("\tif(field == null || field.value.length == 0){\n");
        jsBuf.append("\t\treturn false;\n");
        jsBuf.append("\t}\n");
        jsBuf.append("\treturn true;\n");
        jsBuf.append("}\n");
        return jsBuf.toString();
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE HELPER METHODS
    ////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Extracts the named setting variable from the preference settings
     */
    private String getSetting(HashMap settings, String settingName) {
        // Never returns null. A missing map or key yields "", so callers may call equals without a
        // null check.
        if(settings == null) {
            return "";
        }
        else {
            String value = (String)settings.get(settingName);
            if(value == null) {
                return "";
            }
            else {
                return value;
            }
        }
    }

    /**
     * The trace is captured as text so it can go into the PluginUtil.error log line. The platform
     * default charset is used.
     */
    private static String getStackTraceAsString(Throwable t) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        t.printStackTrace(new PrintStream(out));
        return out.toString();
    }

}
