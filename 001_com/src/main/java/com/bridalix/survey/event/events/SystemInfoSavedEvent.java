/*
 * An admin event with no fields of its own, so listeners can tell it apart only by its class.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class SystemInfoSavedEvent extends AdminEvent
{
    public SystemInfoSavedEvent( IEventListener eventListener )
    {
        super( eventListener );
    }
}
