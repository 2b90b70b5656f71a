/*
 * Carries the category screens' state between PanelCategoryAction and its views. The action fills
 * the panel id, parent survey id, enabled flag and category table from the loaded panel, and reads
 * categoryName and panelId back when adding, renaming, logging and redirecting.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PanelCategoryForm extends AdminActionForm {
    /**
     * Matches the bean property name of categoryName.
     */
    public static final String FIELD_CATEGORY_NAME = "categoryName";
    private long panelId;
    private long profileSurveyId;
    private String categoryName;
    private int categoryPos;
    private boolean isSignUpSurveyValid;
    /**
     * Raw list built by AdminTableBuilder.buildPageRowsTable; filled only for the list page and
     * the refused-delete path.
     */
    private ArrayList categoryTable;

    public String getCategoryName() {
        return categoryName;
    }

    public int getCategoryPos() {
        return categoryPos;
    }

    public ArrayList getCategoryTable() {
        return categoryTable;
    }

    public void setCategoryName(String s) {
        categoryName = s;
    }

    public void setCategoryPos(int i) {
        categoryPos = i;
    }

    public void setCategoryTable(ArrayList arraylist) {
        categoryTable = arraylist;
    }

    public long getPanelId() {
        return panelId;
    }

    public void setPanelId(long l) {
        panelId = l;
    }

    public long getProfileSurveyId() {
        return profileSurveyId;
    }

    public void setProfileSurveyId(long l) {
        profileSurveyId = l;
    }

    /**
     * Because this boolean getter uses the get prefix, JavaBeans introspection exposes the
     * property as isSignUpSurveyValid.
     */
    public boolean getIsSignUpSurveyValid() {
        return isSignUpSurveyValid;
    }

    public void setIsSignUpSurveyValid(boolean flag) {
        isSignUpSurveyValid = flag;
    }
}
