/*
 * Carries a panel's summary values for an admin screen as bare get/set pairs with no logic or
 * checks, so each field keeps Java's default (0, false or null) until something sets it.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

public class PanelForm extends AdminActionForm {
    private long panelId;
    private int noOfPanelists;
    private int noOfAttributes;
    private String panelPortalUrl;
    private boolean isSignUpSurveyValid;
    private long profileSurveyId;
    private String profileTicket;

    /**
     * Because this boolean getter uses the get prefix, the bean property is named
     * isSignUpSurveyValid, the same as in PanelCategoryForm.
     */
    public boolean getIsSignUpSurveyValid() {
        return isSignUpSurveyValid;
    }

    public void setIsSignUpSurveyValid(boolean flag) {
        isSignUpSurveyValid = flag;
    }

    public long getPanelId() {
        return panelId;
    }

    public void setPanelId(long l) {
        panelId = l;
    }

    public int getNoOfPanelists() {
        return noOfPanelists;
    }

    public void setNoOfPanelists(int i) {
        noOfPanelists = i;
    }

    public String getPanelPortalUrl() {
        return panelPortalUrl;
    }

    public void setPanelPortalUrl(String s) {
        panelPortalUrl = s;
    }

    public long getProfileSurveyId() {
        return profileSurveyId;
    }

    public void setProfileSurveyId(long l) {
        profileSurveyId = l;
    }

    public int getNoOfAttributes() {
        return noOfAttributes;
    }

    public void setNoOfAttributes(int i) {
        noOfAttributes = i;
    }

    public String getProfileTicket() {
        return profileTicket;
    }

    public void setProfileTicket(String s) {
        profileTicket = s;
    }
}
