/*
 * Holds the strings describing one form element for a view to render, as mutable properties with
 * no checks. One constructor takes only the element name and the other also takes label and value;
 * anything not passed stays null until its setter runs.
 */
package com.bridalix.survey.view.util;

public class FormElementListBean {

    private String elementName;
    private String label;
    private String value;
    private String cssClass;
    private String elementId;
    /**
     * Held as text; no numeric format is enforced.
     */
    private String index;

	public FormElementListBean(String elementName){
		this.elementName = elementName;
	}

    public FormElementListBean(String elementName,
            String label,
            String value){
        this.elementName = elementName;
        this.label = label;
        this.value = value;
    }

    public String getCssClass() {
        return cssClass;
    }

    public String getElementId() {
        return elementId;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getElementName() {
        return elementName;
    }

    public void setElementName(String elementName) {
        this.elementName = elementName;
    }

    public String getIndex(){
        return index;
    }

    public void setIndex(String index){
        this.index = index;
    }

}
