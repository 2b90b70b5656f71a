/*
 * Admin event with no data of its own beyond what AdminEvent holds.
 */
package com.bridalix.survey.event.events;

import com.bridalix.survey.event.IEventListener;

public class LicensesSavedEvent extends AdminEvent {
    public LicensesSavedEvent(IEventListener listener) {
        super(listener);
    }
}
