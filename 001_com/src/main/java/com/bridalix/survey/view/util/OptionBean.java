/*
 * Holds one selectable choice for a view: a label and value set at construction, a selected flag
 * that starts false, and two extra values that stay null until set. No field is checked or derived
 * from another.
 */
package com.bridalix.survey.view.util;

public class OptionBean{

    private String label;
    private String value;
    private boolean isSelected;
    private String value2;
    private String value3;

    /**
     * Named getIsSelected so that bean-style access sees the property as isSelected.
     */
    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

	public OptionBean(String label, String value){
		this.label = label;
		this.value = value;
	}

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getValue2() {
        return value2;
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue3() {
        return value3;
    }

    public void setValue3(String value3) {
        this.value3 = value3;
    }

}
