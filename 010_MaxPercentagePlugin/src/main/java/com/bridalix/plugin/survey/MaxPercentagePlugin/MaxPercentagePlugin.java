/*
 * Checks a respondent's answers to a matrix question against a configured upper limit. It adds up
 * the numeric integer cells and fails the response when the sum exceeds the limit. The settings
 * map holds the limit and an optional custom error message. getSimpleHTML renders form inputs
 * named after the same keys that validate and getErrorMessage read back through getSetting.
 * Missing settings, an unparsable limit and unexpected exceptions are logged where they occur and
 * let the response pass.
 */
package com.bridalix.plugin.survey.MaxPercentagePlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.Question;
import com.bridalix.survey.plugin.api.QuestionMatrix;
import com.bridalix.survey.plugin.api.ResponseMatrix;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import java.util.HashMap;

public class MaxPercentagePlugin extends Plugin implements IPluginValidator {
    /**
     * These keys double as the form input names in getSimpleHTML and as lookup keys in validate
     * and getErrorMessage, so renaming one side alone breaks the round trip.
     */
    private static final String MAX_PERCENTAGE = "MaxPercentagePlugin_maxPercentage";
    private static final String ERROR_MSG_INPUT_NAME = "MaxPercentagePlugin_errorMessage";
    private String ERROR_MSG_DEFAULT = "The max percentage limit has been exceeded";
  
    public MaxPercentagePlugin() {
    }
    
    public String getHelpHTML() {
      return "This plugin counts matrix cells responses and validated the sum against the defined total. Only cells of type Numeric integer are summarized.";
    }

    /**
     * Only the value 1 is accepted; every other question type returns false.
     */
    public boolean canValidate(int questionType) {
      if ( questionType == 1 ) return true;
      return false;
    }
    
    public boolean validate(long surveyId, int questionNo, long respondentId, HashMap settings) {
      if ( settings == null ) return true;
      try {
        Question quest            = SurveyManager.getSurvey(PluginUtil.getSystemUser(), surveyId).getQuestion(questionNo);
        // Non-matrix questions pass unchecked, which also keeps the QuestionMatrix cast below from
        // failing.
        if (quest.getQuestionType() != Question.QUESTION_MATRIX) { return true; } // Ignore this if it is not a matrix
        QuestionMatrix qmat = (QuestionMatrix)quest;                 
        ResponseMatrix respQuest = (ResponseMatrix)SurveyManager.getRespondentForSurvey(respondentId, surveyId).getResponse(questionNo); 
        // A respondent with no stored response for this question passes.
        if (respQuest == null) return true;

        int maxPercentage = -1;

        try {
          String setting = getSetting(settings, MAX_PERCENTAGE);
          PluginUtil.debug("MaxPercentagePlugin.validate(): maxPercentageSetting=" + setting);
          // An absent setting arrives here as "" from getSetting, so parseInt throws and the check
          // is skipped with an error log.
          maxPercentage = Integer.parseInt(setting);
        } catch (Exception e) {
          PluginUtil.error("MaxPercentagePlugin.validate(): Unable to parse maxPercentageSetting: " + e.toString());
          return true;
        }

        // A negative limit disables the check entirely.
        if ( maxPercentage < 0 ) return true;

        // Accumulated as long so that many large cell values cannot overflow the sum before the
        // comparison.
        long totalPercentage = 0;
        
        int rowCount = qmat.getRowCount();
        int columnCount = qmat.getColumnCount();
        
        // Sum the numeric integer cells (cell type 6)
        for(int row=0; row<rowCount; row++) {
          for(int col=0; col<(columnCount); col++) {  
            int type = qmat.getCellType(col, row);
            if (type == QuestionMatrix.CELL_NUMERIC_INT) {
              String val = respQuest.getCellValue(col, row, type);
              // Null or blank cells contribute nothing instead of failing.
              if ( val != null && !val.trim().equals("") ) {
                int cellValue;
                try {
                  cellValue = Integer.parseInt(val.trim());
                } catch (NumberFormatException e) {
                  PluginUtil.debug("MaxPercentagePlugin.validate(): cell value is not an integer: " + e.toString());
                  // Any non-integer text in a numeric cell fails validation at once, without
                  // checking the remaining cells.
                  return false;
                }
                if ( cellValue < 0 ) {
                  PluginUtil.debug("MaxPercentagePlugin.validate(): cell value (" + cellValue + ") is negative");
                  return false;
                }
                totalPercentage += cellValue;
              }
            }
          }
        }

        // Strictly greater fails: with a limit of 100, cells 40, 35 and 30 sum to 105 and fail,
        // while 40, 35 and 25 sum to exactly 100 and pass.
        if ( totalPercentage > maxPercentage ) {
          PluginUtil.debug("MaxPercentagePlugin.validate(): totalPercentage (" + totalPercentage + ") is bigger than maxPercentage (" + maxPercentage + ")");
          return false;
        } else {
          PluginUtil.debug("MaxPercentagePlugin.validate(): totalPercentage (" + totalPercentage + ") is NOT bigger than maxPercentage (" + maxPercentage + ")");
          return true;
        }
      } catch (Exception e) {
        PluginUtil.error("MaxPercentagePlugin.validate(): Unable to validate response: " + e.toString());
        return true;
      }
    }

    /**
     * The input values are HTML-encoded so that quotes in stored settings cannot break out of the
     * value attribute.
     */
    public String getSimpleHTML(HashMap settings) {
      String currValue = getSetting(settings, MAX_PERCENTAGE);
      String currMessage = getSetting(settings, ERROR_MSG_INPUT_NAME);
      StringBuffer sb = new StringBuffer();
      sb.append("<table width=\"100%\">");
      sb.append("<tr>");
      sb.append("<td width=\"50%\" class='form label'>");
      sb.append("Max percentage:&nbsp;");
      sb.append("<INPUT TYPE=text name=\"").append(MAX_PERCENTAGE);
      sb.append("\" value=\"").append(HtmlUtils.htmlEncode(currValue)).append("\" class=width50></td>");
      sb.append("<td width=\"50%\" class='form label' align=right>");
      sb.append("Custom error message:&nbsp;");
      sb.append("<INPUT TYPE=text name=\"").append(ERROR_MSG_INPUT_NAME);
      sb.append("\" value=\"").append(HtmlUtils.htmlEncode(currMessage)).append("\" class=width100>");
      sb.append("</td>");
      sb.append("</tr>");
      sb.append("</table>");
      return sb.toString();
    }

    public String getAdvancedHTML(HashMap settings) {
      return null;
    }

    public String getErrorMessage(HashMap settings) {
      String message=getSetting(settings, ERROR_MSG_INPUT_NAME);
      // getSetting never returns null, so equals is safe, and a missing or empty message falls
      // back to the default text.
      if (message.equals("")) {
        message = ERROR_MSG_DEFAULT;
      }
      return message;
    }

    /**
     * This and getJavaScriptFunction both return null, so no client-side script is supplied for
     * this check.
     */
    public String getJavaScriptFunctionCall(int questionId, HashMap settings) {
      return null; 
    }
    
    public String getJavaScriptFunction(int questionId, HashMap settings) {
      return null;
    }

    /**
     * Returns "" when either the map or the key is missing, so callers never see null.
     */
    private String getSetting(HashMap settings, String key) {
      String value = "";
      if ( settings != null ) {
        value = (String)settings.get(key);
        if ( value == null ) {
          value = "";
        }
      }
      return value;
    }

}
