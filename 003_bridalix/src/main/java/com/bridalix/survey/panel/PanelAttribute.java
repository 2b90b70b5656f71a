package com.bridalix.survey.panel;

import java.util.ArrayList;

/**
 * Class <tt>PanelAttribute</tt> represents a panel attribute.
 *
 */
public class PanelAttribute {

    /**
     * flag to be used to identify the specific UserDefinedAttributeMapping
     * object.
     * IS PART OF THE SYSTEM API AND SHALL NOT BE CHANGED!
     * This flag has a mapping name which must not be changed!!!
     */
    public static final String DRILLDOWN_MAPPING_NAME = "panelAttributeDrilldownMapping";

    /**
     * Select mode
     */
    public static final int SELECTION_MODE_SINGLE = 0;
    /**
     * selectionMode starts at SELECTION_MODE_SINGLE, which is the int default 0.
     */
    public static final int SELECTION_MODE_MULTIPLE = 1;

    /**
     * Select type
     */
    public static final int SELECTION_TYPE_0 = 0;
    public static final int SELECTION_TYPE_1 = SELECTION_TYPE_0 + 1;

    /**
     * Type of attributes
     */
    public static final int ATTRIBUTE_TYPE_0 = 0;
    /**
     * Type codes run from 0 to 6. A new attribute has ATTRIBUTE_TYPE_0 until setType is called.
     */
    public static final int ATTRIBUTE_TYPE_1 = ATTRIBUTE_TYPE_0 + 1;
    public static final int ATTRIBUTE_TYPE_2 = ATTRIBUTE_TYPE_0 + 2;
    public static final int ATTRIBUTE_TYPE_3 = ATTRIBUTE_TYPE_0 + 3;
    public static final int ATTRIBUTE_TYPE_4 = ATTRIBUTE_TYPE_0 + 4;
    public static final int ATTRIBUTE_TYPE_5 = ATTRIBUTE_TYPE_0 + 5;
    public static final int ATTRIBUTE_TYPE_6 = ATTRIBUTE_TYPE_0 + 6;

    private long attributeId;
    private String name;
    private String label;
    private String imageUrl;
    private int type;
    private int selectionMode;
    private int selectionType;
    /**
     * Holds PanelAttributeSelectionItem objects in the order added. There is no setter, so this
     * list is never replaced.
     */
    private ArrayList selectionItems = new ArrayList();
    private String datePattern;
    private int sortOrder;
    private boolean disabledForPanelist;
    private boolean hiddenForPanelist;
    private int dependsOnAttributeId;
    private boolean required;

    public int getSelectionMode() {
        return selectionMode;
    }

    public int getSelectionType() {
        return selectionType;
    }

    public void setSelectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setSelectionType(int selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * Returns label.
     *
     * @return String
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns name.
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * Returns attributeId.
     *
     * @return long
     */
    public long getAttributeId() {
        return attributeId;
    }

    /**
     * Returns type of attribute.
     *
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the label.
     *
     * @param label The label to set
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Sets the name.
     *
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the attributeId.
     *
     * @param attributeId The attributeId to set
     */
    public void setAttributeId(long attributeId) {
        this.attributeId = attributeId;
    }

    /**
     * Sets the type.
     *
     * @param type The type to set
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * An index at or past the item count gives null, but a negative index throws
     * IndexOutOfBoundsException.
     */
    public PanelAttributeSelectionItem getSelectionItem(int itemIndex) {
        //There are no more items in the list. Return null.
        if (itemIndex >= selectionItems.size()) {
            return null;
        }
        return (PanelAttributeSelectionItem) selectionItems.get(itemIndex);
    }

    /**
     * @param value -- the value to check. The comparison is case-sensitive.
     * @return true if the for the list contains given panel attribute
     * selection item where the value string equals the value string the
     * given selection item.
     */
    public boolean containsSelectionValue(String value) {
        if (selectionItems == null || selectionItems.size() == 0) {
            return false;
        }

        // The first match wins. A null value never matches, since equals(null) is false.
        for (int i = 0; i < selectionItems.size(); i++) {
            PanelAttributeSelectionItem panelAttrItem =
                    (PanelAttributeSelectionItem) selectionItems.get(i);
            String tempVal = panelAttrItem.getValue();
            if (tempVal.equals(value)) {
                return true;
            }
        }
        return false;

    }

    /**
     * Duplicates are not rejected; containsSelectionValue still reports a match once.
     */
    public void addSelectionItem(PanelAttributeSelectionItem item) {
        selectionItems.add(item);
    }

    public int getSelectionItemCount() {
        return selectionItems.size();
    }

    public String getDatePattern() {
        return datePattern;
    }

    public void setDatePattern(String datePattern) {
        this.datePattern = datePattern;
    }

    /**
     * Only ATTRIBUTE_TYPE_4 counts as a date. datePattern is stored whatever the type.
     */
    public boolean isDateType() {
        return type == ATTRIBUTE_TYPE_4;
    }

    public boolean isDisabledForPanelist() {
        return disabledForPanelist;
    }

    public void setDisabledForPanelist(boolean newDisabledForPanelist) {
        disabledForPanelist = newDisabledForPanelist;
    }

    public int getDependsOnAttributeId() {
        return dependsOnAttributeId;
    }

    public void setDependsOnAttributeId(int newDependsOnAttributeId) {
        dependsOnAttributeId = newDependsOnAttributeId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int newSortOrder) {
        sortOrder = newSortOrder;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isHiddenForPanelist() {
        return hiddenForPanelist;
    }

    public void setHiddenForPanelist(boolean newHiddenForPanelist) {
        hiddenForPanelist = newHiddenForPanelist;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String newImageUrl) {
        imageUrl = newImageUrl;
    }

}
