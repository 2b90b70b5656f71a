/*
 * Holds the state that the attribute admin pages and PanelAttributeAction exchange: the ids of the
 * panel and of the attribute being edited, the attribute's editable fields, and drop-down lists
 * that the action rebuilds before each add or edit render. It adds plain properties to
 * AdminActionForm with no logic of its own, so every check lives in the action.
 */
package com.bridalix.survey.view.admin.panel;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class PanelAttributeForm extends AdminActionForm {
    public static final String FIELD_ATTRIBUTE = null;

    /**
     * Values equal the property names attributeName and selectionItems.
     */
    public static final String FIELD_ATTRIBUTE_NAME            = "attributeName";
 public static final String FIELD_SELECTION_ITEMS           = "selectionItems";


    /**
     * Set by the action from the panel's getUpdatedAt value; read for breadcrumbs, page actions,
     * logging and the delete redirect.
     */
    private long panelId;
    private long profileSurveyId;
    /**
     * Copied from panel.isEnabled() for the list page.
     */
    private boolean isSignUpSurveyValid;
    private ArrayList attributesTable;
    private String attributeName;
    /**
     * True when the panel depth is above zero, the same condition under which the action refuses
     * edits.
     */
    private boolean denyAttributeEdit;
    private String attributeLabel;
    /**
     * Locates the choice in the panel for viewEdit, and its old section in editPanelAttribute.
     */
    private long attributeId;
    /**
     * Index of the attribute within its section. editPanelAttribute removes at this index and
     * reinserts there when the category is unchanged.
     */
    private int attributePos;
    /**
     * Options as one delimited text of text and code pairs, split by parseSelectionItems and built
     * by joinSelectionItems.
     */
    private String selectionItems;
    /**
     * Index of the target section, matching the values in categoryList.
     */
    private int categoryPos;
    /**
     * Copied to the choice's flags; the value 2 enables the selection fields in validation and
     * saving.
     */
    private int attributeType;
    private int selectionType;
    private int selectionMode;

    /**
     * The four lists are filled by populateFormLists before the add and edit pages render.
     */
    private ArrayList categoryList;
    private ArrayList attributeTypeList;
    private ArrayList selectionTypeList;
    private ArrayList selectionModeList;
    private String datePattern;


    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String value) {
        this.datePattern = value;
    }

    public ArrayList getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(ArrayList list) {
        this.categoryList = list;
    }

    public String getAttributeLabel() {
        return attributeLabel;
    }


    public String getAttributeName() {
        return attributeName;
    }


    public int getAttributeType() {
        return attributeType;
    }


    public int getCategoryPos() {
        return categoryPos;
    }


    public void setAttributeLabel(String value) {
        this.attributeLabel = value;
    }


    public void setAttributeName(String value) {
        this.attributeName = value;
    }


    public void setAttributeType(int value) {
        this.attributeType = value;
    }


    public void setCategoryPos(int value) {
        this.categoryPos = value;
    }


    public ArrayList getAttributesTable() {
        return attributesTable;
    }


    public void setAttributesTable(ArrayList list) {
        this.attributesTable = list;
    }


    public long getPanelId() {
        return panelId;
    }


    public void setPanelId(long value) {
        this.panelId = value;
    }

    public ArrayList getAttributeTypeList() {
        return attributeTypeList;
    }

    public void setAttributeTypeList(ArrayList list) {
        this.attributeTypeList = list;
    }


    public String getSelectionItems() {
        return selectionItems;
    }

    public void setSelectionItems(String value) {
        this.selectionItems = value;
    }


    public ArrayList getSelectionTypeList() {
        return selectionTypeList;
    }


    public void setSelectionTypeList(ArrayList list) {
        this.selectionTypeList = list;
    }


    public ArrayList getSelectionModeList() {
        return selectionModeList;
    }


    public void setSelectionModeList(ArrayList list) {
        this.selectionModeList = list;
    }


    public int getSelectionType() {
        return selectionType;
    }


    public void setSelectionType(int value) {
        this.selectionType = value;
    }


    public int getSelectionMode() {
        return selectionMode;
    }


    public void setSelectionMode(int value) {
        this.selectionMode = value;
    }

    public long getProfileSurveyId() {
        return profileSurveyId;
    }

    public void setProfileSurveyId(long value) {
        this.profileSurveyId = value;
    }


    public boolean getIsSignUpSurveyValid() {
        return isSignUpSurveyValid;
    }

    public void setIsSignUpSurveyValid(boolean value) {
        this.isSignUpSurveyValid = value;
    }


    public boolean getDenyAttributeEdit() {
        return denyAttributeEdit;
    }


    public void setDenyAttributeEdit(boolean value) {
        this.denyAttributeEdit = value;
    }

    public long getAttributeId() {
        return attributeId;
    }

    public void setAttributeId(long value) {
        this.attributeId = value;
    }

   public int getAttributePos() {
       return attributePos;
   }

   public void setAttributePos(int value) {
       this.attributePos = value;
   }

}
