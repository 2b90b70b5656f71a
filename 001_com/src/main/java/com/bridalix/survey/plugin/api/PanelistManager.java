package com.bridalix.survey.plugin.api;

import app.panelist.PanelistEventListener;

/** The PanelistManager class provides access to the panelist management features. */
public class PanelistManager
{
//============================================================ Constructors. 
	/** Default constructor. */
	public PanelistManager()
	{
	}

//============================================================ Public. 
	/** Removes the given panelist from the panelist cache. */
	public static void removePanelistFromCache(User user, long panelistId)
	    throws SurveySystemException
	{
		try {
			// Eviction only drops the cached copy. Any failure, runtime exceptions included, is
			// wrapped in SurveySystemException.
			PanelistEventListener.getInstance().evictPanelist(panelistId);
		}
		catch (Throwable t) {
			throw new SurveySystemException(t);
		}
	}
}
