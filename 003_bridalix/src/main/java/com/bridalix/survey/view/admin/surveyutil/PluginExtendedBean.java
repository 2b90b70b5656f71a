/*
 * Extends a plugin selection entry with advanced and simple HTML and two integer type codes, all
 * filled in after construction through plain accessors.
 */
package com.bridalix.survey.view.admin.surveyutil;

public class PluginExtendedBean extends PluginSelectBean {

	String advancedHtml;
	String simpleHtml;
	int targetType;
	int validatorType;
	
	public int getTargetType() {
		return targetType;
	}

	public int getValidatorType() {
		return validatorType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public void setValidatorType(int validatorType) {
		this.validatorType = validatorType;
	}

	/**
	 * The only constructor: the HTML fields stay null and both types stay 0 until set. These
	 * fields have package access, so code in this package can change them without the setters.
	 */
	public PluginExtendedBean (String pluginClassName, String pluginTitle, boolean isSelected)
	{
		super(pluginClassName, pluginTitle, isSelected);
	}
	
	public String getAdvancedHTML ( )
	{
		return advancedHtml;
	}

	public String getSimpleHTML ( )
	{
		return simpleHtml;
	}

	public void setAdvancedHTML(String html){
		advancedHtml = html;
	}

	public void setSimpleHTML(String html){
		simpleHtml = html;
	}
}
