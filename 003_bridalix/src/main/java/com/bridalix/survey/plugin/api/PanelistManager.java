package com.bridalix.survey.plugin.api;

public class PanelistManager
{
  /**
   * Removes the panelist with the given ID from the panelist cache.
   */
  public static void removePanelistFromCache(User user, long panelistId) throws SurveySystemException {
  	// Any failure, including a runtime error, becomes a SurveySystemException.
  	try {
      com.bridalix.survey.panel.PanelistManager.getInstance().evictPanelistCache(panelistId);
  	}
  	catch (Throwable t) {
  		throw new SurveySystemException(t);
  	}
  }
}
