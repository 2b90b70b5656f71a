/*
 * Serializable holder for a plugin's class name, title and selected flag. It can be built empty,
 * with class name and title, or with all three, and is changed through plain setters.
 */
package com.bridalix.survey.view.admin.surveyutil;

import java.io.Serializable;

public class PluginSelectBean implements Serializable {

	private String		pluginClassName;
	private String		pluginTitle;
	private boolean		selected;

	/**
	 * Leaves both strings null and selected false.
	 */
	public PluginSelectBean() {}

	/**
	 * Leaves selected at its default of false.
	 */
	public PluginSelectBean (String pluginClassName, String pluginTitle)
	{
		this.pluginClassName = pluginClassName;
		this.pluginTitle = pluginTitle;
	}  // end constructor

	public PluginSelectBean (String pluginClassName, String pluginTitle, boolean isSelected)
	{
		this.pluginClassName = pluginClassName;
		this.pluginTitle = pluginTitle;
		this.selected = isSelected;
	}  // end constructor

	public void setPluginClassName (String name)
	{
		this.pluginClassName = name;
	}
	
	public void setPluginTitle (String title)
	{
		this.pluginTitle = title;
	}

	public void setSelected (boolean selected)
	{
		this.selected = selected;
	}

	public String getPluginClassName ( )
	{
		return pluginClassName;
	}

	public String getPluginTitle ( )
	{
		return pluginTitle;
	}

	public boolean getSelected ( )
	{
		return selected;
	}
	
}  // end class PluginSelectBean
