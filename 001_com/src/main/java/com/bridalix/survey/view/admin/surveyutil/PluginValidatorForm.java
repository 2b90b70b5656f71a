/*
 * Struts form for the validator plugin setup screen. PluginValidatorAction reads the survey id,
 * question number, plugin class name and the target and validator types from it to find or create
 * a ValidatorPlugin. It writes back the rendered setup HTML, the plugin display name and the
 * refresh-and-close flag.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Extends the base form to provide additional fields needed by the 
 * individual validator plugin setup screen.
 */
public class PluginValidatorForm extends AdminActionForm {
    private long surveyId;
    private int questionNo;
    /**
     * targetType and validatorType are read only when a new ValidatorPlugin has to be constructed.
     */
    private int targetType;
    private int validatorType;
    private String pluginClassName;
    private String pluginName;
    private String html;
    /**
     * Defaults to false and is set true only by saveSetup.
     */
    private boolean refreshAndClose;   
   
    public boolean getRefreshAndClose() { return refreshAndClose; }
    public void setRefreshAndClose(boolean refreshAndClose) { this.refreshAndClose = refreshAndClose; }
    
    public String getHtml() { return html; }
    public String getPluginClassName() { return pluginClassName; }
    public int getQuestionNo() { return questionNo; }
    public long getSurveyId() { return surveyId; }
    public int getTargetType() { return targetType; }
    public int getValidatorType() { return validatorType; }    
    
    public void setHtml(String html) { this.html = html; }
    public void setPluginClassName(String pluginClassName) { this.pluginClassName = pluginClassName; }
    public void setQuestionNo(int questionNo) { this.questionNo = questionNo; }
    public void setSurveyId(long surveyId) { this.surveyId = surveyId; }
    public void setTargetType(int targetType) { this.targetType = targetType; }
    public void setValidatorType(int validatorType) { this.validatorType = validatorType; }    

    /**
     * These accessors are protected rather than public, so pluginName is not a public bean
     * property that request parameters could fill; PluginValidatorAction sets it from the same
     * package.
     */
    protected String getPluginName() { return pluginName; }
    protected void setPluginName(String pluginName) { this.pluginName = pluginName; }    
}
