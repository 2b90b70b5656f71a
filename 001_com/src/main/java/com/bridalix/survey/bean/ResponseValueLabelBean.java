package com.bridalix.survey.bean;

import java.util.ArrayList;

/**
 * A response value label with a default and a custom text. isCustomizable starts true, and
 * getIsCustomizable makes the bean property name isCustomizable.
 */
public class ResponseValueLabelBean {
	private String type;
	private String name;
	private String defaultLabel;
	private String customLabel;
	/**
	 * Raw list stored by reference: setRange and getRange share the caller's list, so changes on
	 * either side show on the other. It is null until set.
	 */
	private ArrayList range;
	private boolean isCustomizable=true;
	
	/**
	 * @return Returns the defaultLabel.
	 */
	public String getDefaultLabel() {
		return defaultLabel;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the range.
	 */
	public ArrayList getRange() {
		return range;
	}
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param defaultRange The defaultLabel to set.
	 */
	public void setDefaultLabel(String defaultRange) {
		this.defaultLabel = defaultRange;
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param range The range to set.
	 */
	public void setRange(ArrayList range) {
		this.range = range;
	}
	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	/**
	 * @return Returns the customLabel.
	 */
	public String getCustomLabel() {
		return customLabel;
	}
	/**
	 * @param customLabel The customLabel to set.
	 */
	public void setCustomLabel(String customLabel) {
		this.customLabel = customLabel;
	}
	/**
	 * @return Returns the isCustomizable.
	 */
	public boolean getIsCustomizable() {
		return isCustomizable;
	}
	/**
	 * @param isCustomizable The isCustomizable to set.
	 */
	public void setIsCustomizable(boolean isCustomizable) {
		this.isCustomizable = isCustomizable;
	}
}
