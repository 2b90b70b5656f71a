/*
 * A validation rule that hands its check to a plugin validator looked up by the rule's text value.
 * Setting the text value resolves the plugin and stores the text in the superclass. The two
 * constructors that take a value load the plugin at once; the type-and-id constructor leaves it
 * null, so validation passes until setTextValue is called. On failure the rule marks the answer
 * invalid and appends its error message to the answer's piping string.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;

import strings.StringDecoder;

import java.io.Serializable;

public class ValidatorPlugin extends ValidationRule implements Serializable
{
    public static final int CUSTOM_VALIDATOR_QUESTION = 1;
    private IPluginValidator plugin;
	private long surveyId;
	private int questionNo;
	public ValidatorPlugin(long repositoryId, int id, int type, String value, long surveyId, int questionNo)
	{
		super(repositoryId, id, type);
		this.surveyId = surveyId;
		this.questionNo = questionNo;
		// Goes through the overriding setter so the plugin is resolved as well as the text being
		// stored.
		setTextValue(value);  //to load Plugin
	}
	public ValidatorPlugin(int id, int type, String value, long surveyId, int questionNo)
	{
		super(id, type);
		this.surveyId = surveyId;
		this.questionNo = questionNo;
		setTextValue(value); //to load Plugin
	}
	public ValidatorPlugin(int type, int id, long surveyId, int questionNo)
	{
		super(type, id);
		this.surveyId = surveyId;
		this.questionNo = questionNo;
	}

	public void setSurveyId(long surveyId)
	{
		this.surveyId = surveyId;
	}
	
	public void setTextValue(String textValue)
	{
		// If the lookup yields null, plugin stays null and validatePlugin accepts every answer.
		plugin = (IPluginValidator)com.bridalix.survey.plugin.PluginLoader.findPlugin(textValue); //TRICKY cast
		super.setTextValue(textValue);
	}
	
    public boolean validate(Question question, Answer userAnswer,boolean inPage) throws ValidationException 
    {
        // Only type 1 is handled; any other type throws, with the type number appended to the
        // message.
        switch (type) {
	        case CUSTOM_VALIDATOR_QUESTION:
	            return validatePlugin(question, userAnswer, inPage);
        	default :
        		throw new ValidationException(StringDecoder.decode(92086) + type);    
        }
    }
	
	public String getErrorMessage()
	{
		String errorMsg = super.getErrorMessage();
		// A message set on the rule wins; the plugin's message, built from the rule parameters, is
		// used only when it is null or empty.
		if (errorMsg == null || errorMsg.equals(""))
		{
			if (plugin != null)
			{
				errorMsg =  plugin.getErrorMessage(getParameters());				
			}
		}

		// Never returns null, so it can be concatenated safely.
		if (errorMsg == null) errorMsg = "";
		return errorMsg;
	}
	
    private boolean validatePlugin(Question question, Answer userAnswer,boolean inPage){
	    long value = userAnswer.getId();
		if (plugin != null)
		{
			// When checking within a page, required-style plugins are skipped and the answer
			// counts as valid.
			if (inPage && plugin instanceof IPluginRequiredValidator) return true;
			if (!plugin.validate(surveyId, questionNo, value, getParameters()))
			{
				PipingString oldPS = userAnswer.getPipingString();			
				String pre = "";
				// Keeps any earlier piping text and adds a decoded separator before the new
				// message.
				if(oldPS != null && !oldPS.isNull()) {
					pre = oldPS.toString() + StringDecoder.decode(92081);
				}
				String ps = pre + getErrorMessage();
				userAnswer.setValid(false);
				userAnswer.setPipingString(PipingString.createPipingString(ps));
				return false;
			}
		}
		return true;

    }

    public boolean isIntextValidator()
    {
    	return false;
    }
		
	public void setQuestionNo(int qno)
	{
		this.questionNo = qno;
	}
}
