/*
 * Checks a matrix survey answer by adding up its numeric cells and comparing the total with a
 * configured bound, and builds the settings form that supplies that bound. The settings map is the
 * shared state: the form's input names are the same strings as the keys that validate,
 * getErrorMessage and getSimpleHTML read through getSetting. validate loads the question and the
 * response through SurveyManager, parses the sum and type settings, totals the cells and then
 * switches on the type. A missing setting, a missing response, a non-matrix question or any
 * exception lets the response pass.
 */
package com.bridalix.plugin.survey.MatrixSumValidatorPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.Question;
import com.bridalix.survey.plugin.api.QuestionMatrix;
import com.bridalix.survey.plugin.api.ResponseMatrix;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import java.util.HashMap;

/**
 * 
 * This is a plugin that implements the IPluginValidator interface. It checks
 * whether the sum of the numeric cells in a matrix question's answer matches the setting.
 * It can perform three different checks: Min, Constant and Max.
 * 
 * You have custom error message as well
 * 
 *
 */

public class MatrixSumValidatorPlugin extends Plugin implements IPluginValidator {

	/**
	 * Keys into the settings map; the form field names in getSimpleHTML must stay identical to
	 * these strings.
	 */
	private static final String SUM = "MatrixSumValidatorPlugin_sum";
	private static final String TYPE = "MatrixSumValidatorPlugin_type";
	/**
	 * Stored as the option values of the type select, so the numbers themselves are persisted in
	 * settings.
	 */
	private static final int MIN = 1;
	private static final int CONSTANT = 2;
	private static final int MAX = 3;
	private static final String ERROR_MSG_INPUT_NAME = "MatrixSumValidatorPlugin_errorMessage";
	private String ERROR_MSG_DEFAULT = "Sum is not correct";
	
	/**
	 * Returns true only for type 1
	 */
	public boolean canValidate(int questionType) {
		return (questionType == 1) ? true : false;
	}
	
	
	/**
	 * This is method will calculate the accumulated sum of the cell values and see if it matches the
	 * settings.
	 */
	public boolean validate(long surveyId,int questionNo,long respondentId,HashMap settings) {
		// With no settings there is nothing to compare against, so the response passes.
		if(settings == null) return true;


		try {
			// Any failure here, such as an unknown survey or question, falls through to the outer
			// catch, which returns true.
			Question question = SurveyManager.getSurvey(PluginUtil.getSystemUser(),surveyId).getQuestion(questionNo);
			// only matrix questions (type 4) are validated
			if(question.getQuestionType() != Question.QUESTION_MATRIX) return true;
			QuestionMatrix qMatrix = (QuestionMatrix)question;
			// A response of another class raises ClassCastException, which the outer catch also
			// turns into a pass.
			ResponseMatrix rMatrix = (ResponseMatrix)SurveyManager.getRespondentForSurvey(respondentId,surveyId).getResponse(questionNo);

			//if we haven't got a response then return true
			if(rMatrix == null) return true;

			// Sentinels that survive only if parsing fails below; an empty setting makes the parse
			// throw, so the value keeps its sentinel.
			double sum = Double.MIN_VALUE;
			int type = Integer.MIN_VALUE;

			//get the sum setting
			try {
				String sumSetting = getSetting(settings, SUM);
				PluginUtil.debug("MatrixSumValidatorPlugin.validate(): sumSetting=" + sumSetting);
				// Accepts a decimal comma, so "12,5" is parsed as 12.5.
				sumSetting = sumSetting.replaceAll(",", ".");
				sum = new Double(sumSetting);
			}
			catch(Exception ex) {
				PluginUtil.error("MatrixSumValidatorPlugin.validate(): Unable to parse sumSetting: " + ex.toString());
			}

			//get the type setting (min, constant or max)
			try {
				String typeSetting = getSetting(settings, TYPE);
				PluginUtil.debug("MatrixSumValidatorPlugin.validate(): typeSetting=" + typeSetting);
				type = new Integer(typeSetting);
			}
			catch(Exception ex) {
				PluginUtil.error("MatrixSumValidatorPlugin.validate(): Unable to parse typeSetting: " + ex.toString());
			}


			// Either setting unparsed means the check is skipped rather than failing the
			// respondent.
			if(sum == Double.MIN_VALUE || type == Integer.MIN_VALUE) return true; //needs to be a valid setting

			//get the accumulated sum of the numeric cells (cell types 6 and 7)
			double accumulatedSum = 0;
			int noOfCols = qMatrix.getColumnCount();
			int noOfRows = qMatrix.getRowCount();
			for(int x = 0;x < noOfRows;x++) {
				for(int y = 0;y < noOfCols;y++) {
					// The first index is the column and the second the row, for both the question
					// and the response matrix.
					int cellType = qMatrix.getCellType(y,x);
					if(cellType == QuestionMatrix.CELL_NUMERIC_INT || cellType == QuestionMatrix.CELL_NUMERIC_DEC) {
						String value = rMatrix.getCellValue(y,x,cellType);
						// Blank cells count as zero; a non-numeric value throws and makes the
						// whole check pass through the outer catch.
						if(value == null || value.trim().equals("")) continue;
						accumulatedSum = accumulatedSum + (new Double(value)).doubleValue();	
					}
				}
			}

			//this is the validation
			switch(type) {

			// Min passes when the total is at least the setting: with sum 10, cells 4 and 5 total
			// 9 and fail, while 4 and 6 pass.
			case MIN:
				if(accumulatedSum < sum ) {
					PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is lower than sum (" + sum + ")");
					return false;
				}
				PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is lower than sum (" + sum + ")");
				return true;

			case MAX:
				if(accumulatedSum > sum)  {
					PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is bigger than sum (" + sum + ")");
					return false;
				}
				PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is bigger than sum (" + sum + ")");
				return true;

			// Compares the doubles exactly, with no tolerance.
			case CONSTANT:
				if(accumulatedSum != sum)  {
					PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is not equal to sum (" + sum + ")");
					return false;
				}
				PluginUtil.debug("MatrixSumValidatorPlugin.validate(): accumulated sum (" + accumulatedSum + ") is equal to sum (" + sum + ")");
				return true;

			// Unrecognised type numbers pass every response.
			default:
				return true;
			}
		}
		catch(Exception ex) {
			PluginUtil.error("MatrixSumValidatorPlugin.validate(): Unable to validate response: " + ex.toString());
			return true;
		}	
	}
	
	
	/**
	 * Get the simple HTML with the settings form
	 */
	public String getSimpleHTML(HashMap settings) {
		String sumSetting = getSetting(settings, SUM);
		String typeSetting = getSetting(settings, TYPE);
		String errorMessageSetting = getSetting(settings, ERROR_MSG_INPUT_NAME);
		// An empty or non-numeric stored type leaves Min preselected.
		int type = MIN;

		try {
			type = new Integer(typeSetting).intValue();
		}
		catch(NumberFormatException | NullPointerException e) {
			
		}

		String minSelected = "";
		String constantSelected = "";
		String maxSelected = "";

		// An unrecognised stored type marks no option, so the browser shows the first option, Min.
		switch(type) {
		case MIN:
			minSelected = " selected";
			break;
		case CONSTANT:
			constantSelected = " selected";
			break;
		case MAX:
			maxSelected = " selected";
			break;
		default:
			break;
		}
		
		StringBuffer html = new StringBuffer();

		html.append("<table width=\"100%\">");
		html.append("<tr>");
		html.append("<td width=\"25%\" class='form label'>");
		html.append("Sum:&nbsp;");
		html.append("<INPUT TYPE=text name=\"").append("MatrixSumValidatorPlugin_sum");
		// Stored values are HTML-encoded so quotes or angle brackets cannot break out of the value
		// attribute.
		html.append("\" value=\"").append(HtmlUtils.htmlEncode(sumSetting)).append("\" class=width50>");
		html.append("</td><td width=\"25%\"  class='form label'>");
		html.append("Type:&nbsp;");
		html.append("<select class=select name=\"").append("MatrixSumValidatorPlugin_type").append("\">");
		// Options are listed Min, Max, Constant, which differs from their numeric order 1, 3, 2.
		html.append("\t<option value=\"").append(MIN).append("\"").append(minSelected).append(">Min</option>");
		html.append("\t<option value=\"").append(MAX).append("\"").append(maxSelected).append(">Max</option>");
		html.append("\t<option value=\"").append(CONSTANT).append("\"").append(constantSelected).append(">Constant</option>");
		html.append("</select>");
		html.append("</td>");
		
		html.append("<td width=\"50%\"  class='form label' align=right>");
		html.append("Custom error message:&nbsp;");
		html.append("<INPUT TYPE=text name=\"").append("MatrixSumValidatorPlugin_errorMessage");
		html.append("\" value=\"").append(HtmlUtils.htmlEncode(errorMessageSetting)).append("\" class=width100>");
		html.append("</td>");
		html.append("</tr>");
		html.append("</table>");
		
		return html.toString();
	}
	
	/**
	 * No advanced form is offered.
	 */
	public String getAdvancedHTML(HashMap settings) {
		return null;
	}

	/**
	 * Returns "" for a null map or an absent key, so callers never receive null; a non-String
	 * value throws ClassCastException.
	 */
	private String getSetting(HashMap settings,String type) {
		String value = "";
		if(settings != null) {
			value = (String)settings.get(type);
			if(value == null) value = "";
		}
		return value;
	}


	public String getErrorMessage(HashMap settings) {
		String errorMessage = getSetting(settings,ERROR_MSG_INPUT_NAME);
		// An absent or empty custom message falls back to the default text.
		if(errorMessage.equals("")) errorMessage = ERROR_MSG_DEFAULT;
		return errorMessage;
		
	}


	/**
	 * Both JavaScript methods return null, so the check comes only from validate.
	 */
	public String getJavaScriptFunctionCall(int id, HashMap setting) {
		return null;
	}


	public String getJavaScriptFunction(int id, HashMap setting) {
		return null;
	}

}
