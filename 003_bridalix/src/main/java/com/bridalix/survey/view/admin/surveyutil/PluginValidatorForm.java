/*
 * Carries the fields of the plugin validator setup screen: the survey, question and plugin class
 * meant; the target and validator types used when a new validator is built; the rendered editor
 * HTML; the plugin's display name for the title; and a flag set after a save. It has only plain
 * getters and setters.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

public class PluginValidatorForm extends AdminActionForm {

	// plugin field ids
	private long		    surveyId;
	private int				questionNo;
	private int		    	targetType;
	private int				validatorType;
	private String      	pluginClassName;
	private String			pluginName;
	private String			html;  			// editor html
	/**
	 * Primitive, so false until saveSetup sets it to true.
	 */
	private boolean			refreshAndClose;
	
	public boolean getRefreshAndClose() {
		return refreshAndClose;
	}

	public void setRefreshAndClose(boolean refreshAndClose) {
		this.refreshAndClose = refreshAndClose;
	}

	public String getHtml() {
		return html;
	}

	public String getPluginClassName() {
		return pluginClassName;
	}

	
	public int getQuestionNo() {
		return questionNo;
	}

	
	public long getSurveyId() {
		return surveyId;
	}

	public int getTargetType() {
		return targetType;
	}
	
	public int getValidatorType() {
		return validatorType;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	public void setPluginClassName(String pluginClassName) {
		this.pluginClassName = pluginClassName;
	}
	
	public void setQuestionNo(int questionNo) {
		this.questionNo = questionNo;
	}
	
	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}
	
	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}
	
	public void setValidatorType(int validatorType) {
		this.validatorType = validatorType;
	}

	
	/**
	 * Protected, unlike the other accessors, so JavaBeans tools that look only for public methods
	 * do not see pluginName as a property. PluginValidatorAction in this package sets it in
	 * viewSetup.
	 */
	protected String getPluginName() {
		return pluginName;
	}

	
	protected void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

}
