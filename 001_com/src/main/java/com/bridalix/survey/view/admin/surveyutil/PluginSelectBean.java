/*
 * Serializable holder for one plugin's class name, display title and selected flag, shown on a
 * plugin selection screen; the no-argument constructor and setters let a form framework fill it,
 * and the two-argument constructor leaves selected false.
 */
package com.bridalix.survey.view.admin.surveyutil;

import java.io.Serializable;

/**
 * Class which captures information about a plugin needed on the 
 * "Select Plugin" screen.
 */
public class PluginSelectBean implements Serializable {
    private String pluginClassName;
    private String pluginTitle;
    private boolean selected;
    
    public PluginSelectBean() {}

    public PluginSelectBean(String pluginClassName, String pluginTitle) {
        this.pluginClassName = pluginClassName;
        this.pluginTitle = pluginTitle;
    }
    
    public PluginSelectBean(String pluginClassName, String pluginTitle, boolean selected) {
        this.pluginClassName = pluginClassName; 
        this.pluginTitle = pluginTitle;
        this.selected = selected;
    }
    
    public void setPluginClassName(String pluginClassName) { this.pluginClassName = pluginClassName; }
    public void setPluginTitle(String pluginTitle) { this.pluginTitle = pluginTitle; }
    public void setSelected(boolean selected) { this.selected = selected; }                
    
    public String getPluginClassName() { return pluginClassName; }
    public String getPluginTitle() { return pluginTitle; }
    /**
     * The getter is named getSelected rather than isSelected, which JavaBeans introspection also
     * accepts for a boolean, so the property binds as "selected".
     */
    public boolean getSelected() { return selected; }    
}
