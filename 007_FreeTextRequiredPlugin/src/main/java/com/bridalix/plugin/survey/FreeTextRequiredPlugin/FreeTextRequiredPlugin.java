package com.bridalix.plugin.survey.FreeTextRequiredPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.plugin.api.QuestionDropdown;
import com.bridalix.survey.plugin.api.Response;
import com.bridalix.survey.plugin.api.ResponseDropdown;
import com.bridalix.survey.plugin.api.ResponseMultiple;
import com.bridalix.survey.plugin.api.Survey;
import com.bridalix.survey.plugin.api.SurveyManager;
import com.bridalix.survey.plugin.api.SurveySecurityException;
import com.bridalix.survey.plugin.api.SurveySystemException;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * <p>Purpose</p>
 * This plugin can be used when a question uses free text field, but the
 * freetext field must be filled to be able to continue. This might be
 * useful when other answers like 'other, please specify' in a 
 * multiple choice question can be specified with free text input only.
 *
 * <h2>Example</h2>
 * There is a multiple choice question with answers "red, green, blue, other", 
 * and a free text field as it is enabled when editing questions.
 * This plugin can be used to make sure that if someone chooses the 'other'
 * option the user is required to also fill in that free text field.
 */
public class FreeTextRequiredPlugin extends Plugin implements IPluginRequiredValidator {
	
	/** error message input field name as string. */	
	private static final String ERROR_MSG_INPUT_NAME = "FreeTextRequiredPlugin_errorMessage";

	/** the name of the input field which sets the last choice as option */
	private static final String LAST_CHOICE_INPUT_NAME = "FreeTextRequiredPlugin_lastChoice";
	
	/** the option when the input field requires all selections to be own option */
	private static final String ALL_SELECTIONS_OPTION = "1";

	/** the option when the input field requires only the last selection to be own option */
	private static final String LAST_SELECTION_OPTION = "2";
	
	/** Default error message for required answers. */	
	private String ERROR_MSG_DEFAULT = "Please enter your comment";
	
	/**
	 * @see com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator#canValidate(int)
	 */
	public boolean canValidate(int questionType) {
		// Only question type 1 is reported as validatable; every other question type returns
		// false.
		return (questionType == 1) ? true : false;
	}
	
	/**
	 * Validate response options
	 * 
	 * @return true, if passed validation, otherwise false
	 */	
	public boolean validate(long surveyId, int questionNo, long respondentId, HashMap settings) {
		
		// A null map means the plugin is not attached to this question, so the response always
		// passes. This check must stay here: getSetting turns a null map into empty strings, which
		// would otherwise fall through to the blank-text check.
		if (settings == null) {
			return true; // do nothing - dont validate if plugin not configured to question
		}
				
		try {
			if (PluginUtil.isDebugEnabled()) {
				PluginUtil.debug("FreeTextRequiredPlugin.validate() start: s=" + surveyId + ", qNo=" + questionNo + ", r=" + respondentId);
			}
			
			Survey survey = null;
			try {
				survey = SurveyManager.getSurvey(PluginUtil.getSystemUser(), surveyId);
			} catch (SurveySecurityException se) {
				PluginUtil.error("FreeTextRequiredPlugin.validate(): Could not get survey. (sId " + surveyId + ", qNo " + questionNo + ", respId " + respondentId + "): " + getStackTraceAsString(se));
				// If the survey cannot be loaded, the respondent may continue rather than being
				// blocked; the stack trace goes to the error log.
				return true;
			}

			// Check that freetext is on
			if (!survey.getQuestion(questionNo).isFreeTextOn()) {
				if (PluginUtil.isDebugEnabled()) {
					PluginUtil.debug("FreeTextRequiredPlugin.validate(): Freetext not enabled from question, exiting. "
							+ "s=" + surveyId + ", qNo=" + questionNo + ", r=" + respondentId);
				}
				return true; // ignore, cannot validate
			}

			// get the respondent's response to this question
			Response resp = SurveyManager.getRespondentForSurvey(respondentId, surveyId).getResponse(questionNo);
			
			// always get free text field value is it may be used
			String freeText = resp.getFreeText();

			if (PluginUtil.isDebugEnabled()) {
				PluginUtil.debug("FreeTextRequiredPlugin.validate(): Freetext value: ["
						+ freeText + "], s=" + surveyId + ", qNo=" + questionNo + ", r=" + respondentId);
			}
			
			// Only a null free text passes here; an empty string goes on to the checks below.
			if (freeText == null) {
				return true; // free text option must be on
			}
			
			// see whether this last option is checked for multiple choice or dropdown question
			
			// if multiple choice question go check that answers
			if (resp instanceof ResponseMultiple) {
				ResponseMultiple respMultiple = (ResponseMultiple) resp;
				// Any value other than "2" means "all selections", including the empty string
				// returned for a missing setting. In that mode the free text is required whichever
				// options were chosen.
				String settingItem = getSetting(settings, LAST_CHOICE_INPUT_NAME);
				boolean lastSelectionOnly = (settingItem != null && settingItem.equals(LAST_SELECTION_OPTION)) ? true : false;

				if (lastSelectionOnly) { // last answer must be selected
					// The last entry of the option array is taken as the free-text option; with
					// five options the check reads index 4.
					int optionCount = respMultiple.getOptionValues().length; // get last index
					boolean itemSelected = respMultiple.getOptionValue(optionCount - 1);
					if (!itemSelected) {
						return true;
					}
				}
			}

			// if dropdown question go check that answers
			if (resp instanceof ResponseDropdown) {
				ResponseDropdown respDropdown = (ResponseDropdown) resp;
				String settingItem = getSetting(settings, LAST_CHOICE_INPUT_NAME);
				boolean lastSelectionOnly = (settingItem != null && settingItem.equals(LAST_SELECTION_OPTION)) ? true : false;
				
				if (lastSelectionOnly) { // last answer must be selected
					QuestionDropdown questionDropdown = (QuestionDropdown) survey.getQuestion(questionNo);
					String[] dropdownItems = questionDropdown.getItems(); // get all possible dropdown values
					// The last item is matched by its text. Selecting any item whose text equals
					// the last item's text also counts as selecting it.
					String lastPossibleValue = dropdownItems[dropdownItems.length - 1]; // get last value
					
					boolean lastOptionSelected = false;
					ArrayList selectedValues = respDropdown.getSelectedValues(); // get selected values
					// Every selected value is scanned, and one match is enough.
					for (int i = 0; i < selectedValues.size(); i++) {
						String selectedValue = (String) selectedValues.get(i);
						if ((selectedValue != null) && selectedValue.equals(lastPossibleValue)) {
							lastOptionSelected = true;
						}
					}
					if (!lastOptionSelected) {
						return true; // did not select last option, let the user continue without free text field filling
					}
				}
			}			
		
			// the free text must not be blank
			boolean isValid = true;
			// Whitespace-only text counts as blank, so "  " fails here. The browser check in
			// getJavaScriptFunction rejects only a zero-length value.
			isValid = (freeText.trim().equals("")) ? false : true;

			// return immediately, all question has been checked
			if (isValid) {
				return true;
			}

			if (PluginUtil.isDebugEnabled()) {
				PluginUtil.debug("FreeTextRequiredPlugin.validate(): "
						+ "Required freetext not entered. Validation false. Freetext value: ["
						+ freeText + "], s=" + surveyId + ", qNo=" + questionNo + ", r=" + respondentId);
			}
			return false; // return false if some required value missing after all has been checked
		} catch (SurveySystemException e) {
			// log error to error log, ignore validation, continue respondent
			PluginUtil.error("FreeTextRequiredPlugin.validate(): "
					+ "Unable to validate response (sId " + surveyId + ", qNo " + questionNo + ", respId " + respondentId + "): " + getStackTraceAsString(e));			
			// Any system error while reading the survey or the response is logged, and the
			// respondent is allowed to continue.
			return true;
		}
	}
	
	/**
	 * @see com.bridalix.survey.plugin.Plugin#getSimpleHTML(HashMap)
	 */	
	public String getSimpleHTML(HashMap settings) {
		
		// make sure to set non null texts
		String errorText = getSetting(settings, ERROR_MSG_INPUT_NAME);		
		
		// generate html
		StringBuffer ret = new StringBuffer();

		// put error message setting in the second column of single row in own table
		ret.append("<table width=\"100%\">");			
		ret.append("<tr>");
		ret.append("<td width='50%'></td>");		
		
		ret.append("<td class='form label' width='50%'  align=right>");
		ret.append("Custom error message:&nbsp;");
			
		// create error text input
		ret.append("<INPUT TYPE=text name=\"" + ERROR_MSG_INPUT_NAME + "\" "); 
		// The stored message is HTML-encoded so quotes or angle brackets in it cannot end the
		// value attribute early.
		ret.append("value=\"" + HtmlUtils.htmlEncode(errorText) +"\"");					
		ret.append(" class=width100>");
			
		ret.append("</td>");
		ret.append("</tr>");
		ret.append("</table>");

		return ret.toString();
	}
	
	/**
	 * @see com.bridalix.survey.plugin.Plugin#getAdvancedHTML(HashMap)
	 */		
	public String getAdvancedHTML(HashMap settings) {
		
		// make sure to set non null texts
		String lastSelection = getSetting(settings, LAST_CHOICE_INPUT_NAME);
		
		String checkedAllSelections = "";
		String checkedLastSelection = "";
		
		// With no saved setting, the "All selections" radio is checked, which matches the default
		// that validate applies.
		if (lastSelection != null && lastSelection.equals(LAST_SELECTION_OPTION)) {
			checkedLastSelection = "checked";
		} else { // default
			checkedAllSelections = "checked";
		}

		// generate html
		StringBuffer ret = new StringBuffer();

		// put the selection radio buttons in a single row in own table
		ret.append("<table width=\"100%\">");			
		ret.append("<tr>");
		ret.append("<td width='30%' class='form label'>");
		ret.append("Multiple/dropdown question setting:");
		ret.append("</td>");
		
		// selection option 1 check mark all selections as own option
		ret.append("<td width='3%' class='form value'>");
		ret.append("<INPUT TYPE=\"radio\" name=\"" + LAST_CHOICE_INPUT_NAME + "\"");
		ret.append(" value=\"" + ALL_SELECTIONS_OPTION + "\" " + checkedAllSelections + ">");
		ret.append("</td>");

		ret.append("<td width='15%'  class='form label'>");
		ret.append("All selections");
		ret.append("</td>");		

		// selection option 2 - check mark only last selection as own option
		ret.append("<td width='3%' class='form value'>");
		ret.append("<INPUT TYPE=\"radio\" name=\"" + LAST_CHOICE_INPUT_NAME + "\"");
		ret.append(" value=\"" + LAST_SELECTION_OPTION + "\" " + checkedLastSelection + ">");
		ret.append("</td>");
		
		ret.append("<td class='form value'>");
		ret.append("Last selection only");
		ret.append("</td>");			

		ret.append("</tr>");
		ret.append("</table>");

		return ret.toString();
	}	
	
	/**
	 * @see com.bridalix.survey.plugin.Plugin#getErrorMessage(HashMap)
	 */
	public String getErrorMessage(HashMap settings) {

		String freeTextError = getSetting(settings, ERROR_MSG_INPUT_NAME);

		// getSetting never returns null, so the empty-string test is the one that brings in the
		// default text.
		if (freeTextError == null || freeTextError.equals("")) {
			freeTextError = ERROR_MSG_DEFAULT;
		}
		return freeTextError;
	}

	public String getJavaScriptFunctionCall(int questionNo, HashMap settings) {
		StringBuffer buf = new StringBuffer();
		// The call reaches this question's free-text input through a variable named form, which
		// must be in scope where the call is inserted.
		buf.append("checkFreeTextRequired(form.");
		buf.append(HtmlUtils.getFreeTextInputName(questionNo));
		buf.append(")");
		return buf.toString();
	}

	public String getJavaScriptFunction(int questionNo, HashMap settings) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("function checkFreeTextRequired(field) {" + "\n");
		// A missing field or a zero-length value fails; spaces alone pass in the browser.
		buf.append("\tif(field == null || field.value.length == 0){" + "\n");
		buf.append("\t\treturn false;" + "\n");
		buf.append("\t}" + "\n");		
		buf.append("\treturn true;" + "\n");
		buf.append("}" + "\n");
		return buf.toString();
	}	
	
	/**
	 * Get plugin setting value
	 * 
	 * @param settings
	 *            current settings
	 * @param key
	 *            key of the setting
	 * @return the value, if no setting found returns empty string.
	 */
	private String getSetting(HashMap settings, String key) {
		if (settings == null) {
			return "";
		}
		// Both a missing key and a null map give "", never null.
		String value = (String) settings.get(key);
		return (value == null) ? "" : value;
	}
	
	/**
	 * Get errors stack trace as string
	 * 
	 * @param throwable
	 *            error to get trace off
	 * @return stack trace as string
	 */	
	private static String getStackTraceAsString(Throwable throwable) {

		ByteArrayOutputStream errorMsg = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(errorMsg);
		throwable.printStackTrace(ps);
		// toString() decodes the bytes with the platform default charset.
		return errorMsg.toString();
	}	
}
