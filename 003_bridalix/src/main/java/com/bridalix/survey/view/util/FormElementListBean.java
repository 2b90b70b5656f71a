package com.bridalix.survey.view.util;

/**
 * Implements general Bean for FormElements
 */
public class FormElementListBean {

	/**
	 * All fields are plain strings with no validation or defaults, and a null passed in is stored
	 * as given.
	 */
	private String elementName;
	private String label;
	private String value;
	private String cssClass;
	private String elementId;
	private String index;

	/**
	 * Constructs a FormElement from a elementName
	 *
	 * @param elementName of the bean
	 */
	public FormElementListBean(String elementName) {
		// The other fields stay null until they are set. Only the three-argument constructor also
		// fills label and value.
		this.elementName = elementName;
	}

	/**
	 * Constructs a FormElement from its attributes.
	 *
	 * @param elementName
	 * @param label
	 * @param value
	 */
	public FormElementListBean(String elementName, String label, String value) {
		this.elementName = elementName;
		this.label = label;
		this.value = value;
	}

	/**
	 * Returns the cssClass.
	 *
	 * @return String
	 */
	public String getCssClass() {
		return cssClass;
	}

	/**
	 * Returns the elementId.
	 *
	 * @return String
	 */
	public String getElementId() {
		return elementId;
	}

	/**
	 * Returns the label.
	 *
	 * @return String
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns the value.
	 *
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the cssClass.
	 *
	 * @param cssClass the cssClass to set
	 */
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	/**
	 * Sets the elementId.
	 *
	 * @param elementId The elementId to set
	 */
	public void setElementId(String elementId) {
		this.elementId = elementId;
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
	 * Sets the value.
	 *
	 * @param value The value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the elementName
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @param elementName the elementName to set
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	/**
	 * index is held as a String and is never parsed here, so any text is accepted.
	 */
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
