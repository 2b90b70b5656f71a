package com.bridalix.survey.view.util;

/**
 * Label and value of one select option. isSelected starts false, and the getIsSelected name gives
 * the bean property "isSelected".
 */
public class OptionBean{

    private String label;
    private String value;
    private boolean isSelected;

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

}
