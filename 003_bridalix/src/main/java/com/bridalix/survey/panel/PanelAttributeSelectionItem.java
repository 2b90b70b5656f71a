package com.bridalix.survey.panel;

/**
 * Class <tt>PanelAttributeSelectionItem</tt> represents a selection item.
 *
 */
public class PanelAttributeSelectionItem {

	private String value;
	private String name;
	private String imageUrl;

	/**
	 * Constructor <tt>PanelAttributeSelectionItem</tt> creates an instance of this class.
	 */
	public PanelAttributeSelectionItem() {
		// All fields stay null until set.
		super();
	}


	/**
	 * Constructor <tt>PanelAttributeSelectionItem</tt> creates an instance of this class.
	 */
	public PanelAttributeSelectionItem(String newName) {
		// The name doubles as the value. A later setName does not change the value, and setValue
		// does not change the name.
		super();
		name = newName;
		value = newName;
	}

	/**
	 * Constructor <tt>PanelAttributeSelectionItem</tt> creates an instance of this class.
	 */
	public PanelAttributeSelectionItem(String newName, String newValue) {
		super();
		name = newName;
		value = newValue;
	}


	/**
	 * Returns name.
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns value.
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the name.
	 * @param name The name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the value.
	 * @param value The value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}


	public String getImageUrl() {
		return imageUrl;
	}


	public void setImageUrl(String newImageUrl) {
		imageUrl = newImageUrl;
	}
}
