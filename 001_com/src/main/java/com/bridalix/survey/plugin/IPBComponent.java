/*
 * A single callback through which a component receives PluginBusEvent objects.
 */
package com.bridalix.survey.plugin;

import com.bridalix.survey.plugin.event.PluginBusEvent;

public interface IPBComponent
{
    public void handleEvent( PluginBusEvent event );
}
