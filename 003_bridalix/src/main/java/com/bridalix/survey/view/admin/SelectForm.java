package com.bridalix.survey.view.admin;

/**
 * This class is the presentation layer view of the select tree view. 
 */
public final class SelectForm extends AdminActionForm {
    
    private String nid;
    
    private boolean reportSelectable;
    private boolean surveySelectable;
    private boolean folderSelectable;
    
    /* Contains the result of the JavaScript generation from the renderer class */
    private String javaScriptString;   
            
    /** 
     * Should folders be selectable?    
     */
    public boolean isGetFolderSelectable() {
        return folderSelectable;
    }
    /** 
     * Should reports be selectable?    
     */
    public boolean isGetReportSelectable() {
        return reportSelectable;
    }
    /** 
     * Should surveys be selectable?    
     */
    public boolean isGetSurveySelectable() {
        return surveySelectable;
    }


    /** 
     * Gets the result of the JavaScript generation from the renderer class.
     */    
    public String getJavaScriptString() {
        return javaScriptString;
    }

    public void setGetFolderSelectable(boolean r) {
        folderSelectable = r;
    }
    public void setGetReportSelectable(boolean r) {
        reportSelectable = r;
    }
    public void setGetSurveySelectable(boolean r) {
        surveySelectable = r;
    }
    
    /**
     * Sets the result of the JavaScript generation from the renderer class
     */
    public void setJavaScriptString(String js) {
        javaScriptString = js;
    }

    /**
     * @return Returns the nodeId.
     */
    public String getNid() {
        return nid;
    }
    /**
     * @param nodeId The nodeId to set.
     */
    public void setNid(String nodeId) {
        this.nid = nodeId;
    }

    
}
