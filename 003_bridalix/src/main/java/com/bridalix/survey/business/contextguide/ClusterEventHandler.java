package com.bridalix.survey.business.contextguide;

import com.bridalix.survey.business.ClusterEvent;
import com.bridalix.survey.business.ClusterEventListener;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

class ClusterEventHandler implements ClusterEventListener{
	long nodeId;
	
	public ClusterEventHandler() {}

	@Override
	public void setId(long id) {
		this.nodeId = id;
	}

	@Override
	public long getId() {
		return nodeId;
	}

	@Override
	public void handleClusterEvent(ClusterEvent event) {
		try {
			String guideType = (String)event.getAttribute("guideType");
			// resourceId must arrive as a Long. A missing attribute fails on unboxing, and that
			// exception is caught below like any other.
			long resourceId = (Long)event.getAttribute("resourceId");

			// For a guide type that has no cache, this is null and getContextGuide() returns null.
			// Either case then fails and ends in the catch below.
			HashMap guideCache = (HashMap)ContextGuideManager.guideCachesByType.get(guideType);

			//Handle received events: 16 = context guide changed, 17 = context guide removed
			synchronized (ContextGuideManager.class) {
				switch (event.getType()) {
				case 16:
					// If the node was not cached, getContextGuide() creates it and loads its history.
					// loadChanges() then reloads the history so that an already cached node picks up
					// the change stored by the other member. The reload reads the database, so this
					// member sees only what the sender managed to persist.
					GuideNode contextGuideNode = ContextGuideManager.getContextGuide(guideType, resourceId);
					ContextGuideManager.loadChanges(contextGuideNode);
					// Stored with a direct put rather than ContextGuideManager.putInCache(), so a
					// change received from another cluster member is not cast back out to the cluster
					// again.
					guideCache.put(""+resourceId, contextGuideNode);
					break;
				case 17:
					guideCache.remove(""+resourceId);
				default : break;
				}
			}
		}
		catch(Exception ex){
			// Any failure is handed to Utilities.logError() and not rethrown, so a bad cluster event
			// never propagates to the caller.
			Utilities.logError(null, ex, "ContextGuideManager.ClusterEventHandler.handleEvent(): Unable to handle event type "+event.getType());
		}
	}

}
