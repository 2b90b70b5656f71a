/*
 * Wraps a validation rule supplied by a plugin: the class name stored as the text value is
 * resolved through PluginManager into an IPluginValidator. validate() later calls it with the
 * survey id, question number, respondent id and this validator's attributes. When the plugin
 * rejects an answer, the response is marked invalid and this validator's message is appended after
 * any error already on it. The constructor without a text value leaves the plugin unset until
 * setTextValue is called, and questionNo may likewise be set afterwards.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.Serializable;

public class ValidatorPlugin extends Validator implements Serializable
{
    protected static Logger log = Logger.getLogger(ValidatorPlugin.class.getName());

	/**
	 * The only validatorType that validate() accepts; any other code throws.
	 */
	public static final int PLUGIN_TYPE = 1;
	
	/**
	 * Null until setTextValue runs; while it is null, validateCustomQuestion returns true for
	 * every response.
	 */
	private IPluginValidator pluginValidator;
	private long surveyId;
	
	//can be set later:
	private int questionNo;
	
	public ValidatorPlugin(long targetId, int targetType, int validatorType, String textValue, long surveyId, int questionNo) 
	{
		super(targetId, targetType, validatorType);
		// This only logs the creating stack when questionNo is below 2; the number is still stored
		// as given.
		if (log.isDebugEnabled() && questionNo<2) //When this validator is instantiated, questionNo should be > 1 !
			log.debug("ValidatorPlugin.ValidatorPlugin(): qNo="+questionNo+", sId="+surveyId+", cl="+textValue+", Stack: "+Utilities.getStackTraceString());
		this.surveyId = surveyId;
		this.questionNo = questionNo;
		setTextValue(textValue); //this will instantiate the plugin object.
	}	

	public ValidatorPlugin(int targetType, int validatorType, String textValue, long surveyId, int questionNo) 
	{
		super(targetType, validatorType);
		if (log.isDebugEnabled() && questionNo<2) //When this validator is instantiated, questionNo should be > 1 !
			log.debug("ValidatorPlugin.ValidatorPlugin(): qNo="+questionNo+", sId="+surveyId+", cl="+textValue+", Stack: "+Utilities.getStackTraceString());
		this.surveyId = surveyId;
		this.questionNo = questionNo;
		setTextValue(textValue); //this will instantiate the plugin object.
	}	

	public ValidatorPlugin(int targetType, int validatorType, long surveyId, int questionNo) 
	{
		super(targetType, validatorType);
		if (log.isDebugEnabled() && questionNo<2) //When this validator is instantiated, questionNo should be > 1 !
			log.debug("ValidatorPlugin.ValidatorPlugin(): qNo="+questionNo+", sId="+surveyId+", Stack: "+Utilities.getStackTraceString());
		this.surveyId = surveyId;
		this.questionNo = questionNo;
	}

	public void setSurveyId(long sId)
	{
		this.surveyId = sId;	
	}
	
	@Override
	public void setTextValue(String cl)
	{
		// The lookup and cast run before the text is stored, so a plugin that is not an
		// IPluginValidator throws here and the old text value stays.
		this.pluginValidator = (IPluginValidator)PluginManager.getPlugin(cl);
		super.setTextValue(cl);
	}
	
	@Override
	public boolean validate(Question q, Response r, boolean skipValidation) throws ValidatorException
	{
		switch(validatorType)
		{
			case PLUGIN_TYPE:
			{
				return validateCustomQuestion(q, r, skipValidation);
			}
			default:
			{
				throw new ValidatorException("ValidatorEssay.validate(): Unknown validator type " + validatorType);
			}
		}
	}

	@Override
	public String getErrorMessage() {
		// The validator's own message wins; the plugin's message, built from the attributes, is
		// used only when it is null or empty, and the result is never null.
		String m = super.getErrorMessage();
		if ((m == null || m.equals("")) && pluginValidator != null)
			m = pluginValidator.getErrorMessage(getAttributes());
		if (m == null)
			m = "";
		return m;
	}

    private boolean validateCustomQuestion(Question q, Response r, boolean skipValidation)
    {
        long rId = r.getRespondentId();
        boolean result = true;
        if (pluginValidator != null) {
        	if (log.isDebugEnabled()) {
        		log.debug("ValidatorPlugin.validateCustomQuestion(): " + Utilities.getStackTraceString());
        		log.debug("ValidatorPlugin.validateCustomQuestion(): qNo=" + questionNo + ", rId=" + r.getRespondentId() + ", qId=" + q.getQuestionId() + ", rpQid=" + r.getQuestionId());
        	}
        	// skipValidation bypasses only plugins that implement IPluginRequiredValidator; other
        	// plugins still run.
        	if (skipValidation) {
        		if (pluginValidator instanceof IPluginRequiredValidator) {
        			return true;
        		}
        	}
            // The plugin receives ids and attributes only, not the Response object itself.
            result = pluginValidator.validate(surveyId, questionNo, rId, this.getAttributes());
            if (!result) {
            	PipingString eMessage = r.getErrorText();
            	String prefix = "";
            	// Existing error text is kept and joined with "<br>": with "A" already present and
            	// this message "B", the response ends up with "A<br>B".
            	if (eMessage != null && !eMessage.isEmpty()) {
            		prefix = eMessage.toString() + "<br>";
            	}
            	String combinedText = prefix + this.getErrorMessage();
            	r.setResponseValid(false);
            	r.setErrorText(PipingString.valueOf(combinedText));
            }
        }
        return result;
    }

	@Override
	public boolean usesIntext()
	{
		return false;
	}

    /**
     * Logs the call stack when set below 2, but stores any number.
     */
    public void setQuestionNo(int questionNo) 
	{
		if (log.isDebugEnabled() && questionNo<2) //When this validator is instantiated, questionNo should be > 1 !
			log.debug("ValidatorPlugin.setQuestionNo(): "+Utilities.getStackTraceString());
		this.questionNo = questionNo;
	}

} // end ValidatorPlugin
