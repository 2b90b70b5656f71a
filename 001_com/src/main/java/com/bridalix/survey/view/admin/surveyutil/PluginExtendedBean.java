/*
 * Extends the plugin select bean with a simple and an advanced HTML fragment and two integer
 * codes, a target type and a validator type. The constructor passes value, label and selected to
 * the superclass. QuestionFormLoader fills simpleHTML and both codes for each validator plugin it
 * lists.
 */
package com.bridalix.survey.view.admin.surveyutil;

public class PluginExtendedBean extends PluginSelectBean {
	String simpleHTML;
	String advancedHTML;
	int targetType;
	int validatorType;

	public int getTargetType() { return targetType; }
	public int getValidatorType() { return validatorType; }

	public void setTargetType(int targetType) { this.targetType = targetType; }
	public void setValidatorType(int validatorType) { this.validatorType = validatorType; }

	public PluginExtendedBean(String value, String label, boolean selected) {
		super(value, label, selected);
	}

	public String getAdvancedHTML() { return advancedHTML; }
	public String getSimpleHTML() { return simpleHTML; }

	public void setAdvancedHTML(String advancedHTML) { this.advancedHTML = advancedHTML; }
	public void setSimpleHTML(String simpleHTML) { this.simpleHTML = simpleHTML; }
}
