package com.bridalix.plugin.survey.OtherFieldRequiredPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.QuestionMultiple;
import com.bridalix.survey.plugin.api.Response;
import com.bridalix.survey.plugin.api.ResponseMultiple;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.api.SurveySecurityException;
import com.bridalix.survey.plugin.api.SurveySystemException;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * The OtherFieldRequiredPlugin makes an other value field required if other
 * box is checked for a multiple quesiton type.
 */
public class OtherFieldRequiredPlugin extends Plugin implements IPluginValidator {
    /**
     * Used both as the editor input name and as the settings key, so the two must stay equal.
     */
    private final static String ERROR_MSG_INPUT_NAME = "OtherFieldRequiredPlugin_errorMessage";
    private String ERROR_MSG_DEFAULT = "Please specify \"Other\" value.";


    /**
     * This plugin only validate multiple questions.
     *
     * @param questionType an int specifying question type.
     * @return true if multiple question, otherwise false.
     */
    public boolean canValidate(int questionType) {
        // Only type 1 is accepted; all other question types are not validated by this plugin.
        return questionType == 1;
    }

    /**
     * Validates a response. Will be called by us after user has submitted response.
     *
     * @param surveyId        ID of survey question belongs to.
     * @param questionNo      Question to validate reponse to.
     * @param respondentId    ID of respondent we are called for.
     * @param settings        A HashMap with key/value String pairs with plugin settings.
     * @return true if response passes validation, false otherwise.
     */
    public boolean validate(long surveyId, int questionNo, long respondentId, HashMap settings) {
        // Starts as true, so a response passes unless the other check below fails or an exception
        // leaves it untouched.
        boolean valid = true;

        try {
            // get the response
            Response resp = SurveyManager.getRespondentForSurvey(respondentId, surveyId).getResponse(questionNo);
            // Responses that are not ResponseMultiple are never rejected here.
            if (resp instanceof ResponseMultiple) {
                // get the question and see if an "other" input field exists
                QuestionMultiple question = (QuestionMultiple)SurveyManager.getSurvey(PluginUtil.getSystemUser(), surveyId).getQuestion(questionNo);
                if (question.getOtherField()) {
                    // The "other" option is taken to be the last option, e.g. 5 options puts it at
                    // index 4.
                    int otherIndex = question.getOptionCount() - 1;
                    ResponseMultiple respMultiple  = (ResponseMultiple)resp;
                    boolean otherIsFlaged = respMultiple.getOptionValue(otherIndex);
                    if(otherIsFlaged) {
                        // now check that otherValue is set
                        String otherValue = respMultiple.getOtherValue();
                        // A null value or one of only whitespace counts as not specified.
                        if (otherValue == null || otherValue.trim().equals("")) {
                            valid = false;
                        }
                    }
                }
            }

        } catch (SurveySystemException ex) {
            // Print error message to error log and allow user response.
            PluginUtil.error("FreeTextRequiredPlugin.validate(): Unable to validate response (sId " + surveyId +
                         ", qNo " + questionNo + ", respId " + respondentId + "): " + getStackTraceAsString(ex));

        } catch (SurveySecurityException ex) {
            // Print error message to error log and allow user response.
            PluginUtil.error("FreeTextRequiredPlugin.validate(): Unable to validate response (sId " + surveyId +
                         ", qNo " + questionNo + ", respId " + respondentId + "): " + getStackTraceAsString(ex));
        }

        return valid;
    }


    // Returns survey editor HTML for *standard user* question.
    public String getSimpleHTML(HashMap settings) {
        String customMsg = getSetting(settings, ERROR_MSG_INPUT_NAME);
        StringBuffer out = new StringBuffer();


        out.append("<table width=\"100%\">");
        out.append("<tr><td width='50%'></td>");
        out.append("<td class='form label' align=right>");
        out.append("Custom error message:&nbsp;");
        out.append("<INPUT TYPE=text name=\"").append(ERROR_MSG_INPUT_NAME).append("\"");
        // The stored message is HTML-encoded so a quote in it cannot end the value attribute.
        out.append(" value=\"").append(HtmlUtils.htmlEncode(customMsg)).append("\" class=width100>");
        out.append("</td>");
        out.append("</tr>");
        out.append("</table>");

        return out.toString();
    }


    // Returns advanced survey editor HTML (not used by OtherFieldRequiredPlugin).
    public String getAdvancedHTML(HashMap settings) {
        return null;
    }


    // Returns error message passed if validation fails (may be shown to user).
    public String getErrorMessage(HashMap settings) {
        String msg = getSetting(settings, ERROR_MSG_INPUT_NAME);
        // getSetting returns "" for a missing key or null map, so the default applies then; a
        // message of only spaces does not get the default.
        if (msg.equals("")) msg = ERROR_MSG_DEFAULT;
        return msg;
    }


    /**
     * Returns JavaScript call to check this response. We will append this call to
     * the check we generate due to mandatory questions.
     *
     * Will be called by us before rendering a response page.
     *
     * @param questionNo      Question the call is needed for.
     * @param settings        A HashMap with key/value String pairs with plugin settings.
     * @return an empty string or a valid part, including parenthesis, of a call to getJavaScriptFunction()
     *         below (e.g. "checkLength(form.q3_1, 256))".
     */
    public String getJavaScriptFunctionCall(int questionNo, HashMap settings) {
        StringBuffer out = new StringBuffer();
       
        out.append("checkOtherFieldRequired(form.");
        out.append(HtmlUtils.getMultipleOtherInputName(questionNo));
        out.append(")");

        return out.toString();
    }

    /*
     * This function is used in some plugins but OtherFieldRequiredPlugin does not use it
     * so just return true in it.
     */
    public String getJavaScriptFunction(int questionNo, HashMap settings) {
        StringBuffer out = new StringBuffer();

        // The browser-side check always passes, so an empty other value is only caught by
        // validate() on the server.
        out.append("function checkOtherFieldRequired(field) {\n");
        out.append("\treturn true;\n");
        out.append("}\n");
        return out.toString();
    }



    //
    // Utility methods
    //


    /*
     * Returns the value, if any, for setting 'key' in 'settings' or the empty string if setting is not found.
     */
    private String getSetting(HashMap settings, String key) {
        String ret = "";
        if (settings != null) {
            // Assumes every setting value is a String; any other type throws ClassCastException
            // here.
            ret = (String)settings.get(key);
            if (ret == null) ret = "";
        }
        return ret;
    }


    /*
     * Converts a Throwable to a String.
     */
    private static String getStackTraceAsString(Throwable ex) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The trace is written into memory so it can go into the log message.
        ex.printStackTrace(new PrintStream(out));
        return out.toString();
    }
}
