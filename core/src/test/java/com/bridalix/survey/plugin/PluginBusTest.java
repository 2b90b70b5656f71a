/*
 * Checks how PluginBus.getPluginEvent maps core events to plugin events. A ReportDeletedEvent
 * becomes an AdminEvent carrying its user id, while a NewUserEvent becomes the plugin package's
 * NewUserEvent carrying the new user id.
 */
package com.bridalix.survey.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.ReportDeletedEvent;
import com.bridalix.survey.plugin.event.AdminEvent;
import com.bridalix.survey.plugin.event.PluginBusEvent;

import org.junit.Test;

public class PluginBusTest {

	@Test
	public void adminEventWithoutOwnMappingGivesPluginAdminEvent() {
		ReportDeletedEvent event = new ReportDeletedEvent(null);
		event.setUserId(42L);
		PluginBusEvent pluginEvent = PluginBus.getPluginEvent(event);
		assertTrue(pluginEvent instanceof AdminEvent);
		assertEquals(42L, ((AdminEvent) pluginEvent).getUserId());
	}

	@Test
	public void newUserEventKeepsItsOwnMapping() {
		NewUserEvent event = new NewUserEvent(null);
		event.setNewUserId(7L);
		PluginBusEvent pluginEvent = PluginBus.getPluginEvent(event);
		// The cast names the plugin event class in full because the core NewUserEvent is imported
		// under the same simple name.
		assertEquals(7L, ((com.bridalix.survey.plugin.event.NewUserEvent) pluginEvent).getNewUserId());
	}
}
