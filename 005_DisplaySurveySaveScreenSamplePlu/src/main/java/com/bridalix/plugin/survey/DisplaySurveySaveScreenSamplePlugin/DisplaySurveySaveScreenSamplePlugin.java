/*
 * A sample plugin that, once started, listens on the survey event bus and replaces the save
 * screen's content with a fixed message whenever a save-screen display event arrives.
 */
package com.bridalix.plugin.survey.DisplaySurveySaveScreenSamplePlugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.IEventListener;
import com.bridalix.survey.event.events.DisplaySurveySaveScreenEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.api.PluginUtil;

public class DisplaySurveySaveScreenSamplePlugin extends Plugin implements IEventListener {
	public DisplaySurveySaveScreenSamplePlugin() {
	}

	@Override
	public String getHelpHTML(){
		return "Sample plugin.";
	}

	public void handleEvent(Event e) {
		// Other event types pass through without changes.
		if(e instanceof DisplaySurveySaveScreenEvent)
		{
			((DisplaySurveySaveScreenEvent)e).setSaveScreenContent("This is the save screen from the DisplaySurveySaveScreenSamplePlugin.");
		}		
	}

	@Override
	public void start() {
		// Registration happens here rather than in the empty constructor, so events reach this
		// plugin only after start runs.
		EventBusManager.instance().addListener(this, EventBusManager.BUS_TYPE_SURVEY, 12);
		PluginUtil.info("DisplaySurveySaveScreenSamplePlugin loaded");		
	}
}
