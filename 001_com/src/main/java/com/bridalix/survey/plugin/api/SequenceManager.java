package com.bridalix.survey.plugin.api;

import app.survey.store.ConnectionPoolManager;
import app.survey.store.SequenceIdAllocator;

import strings.StringTable;

import com.bridalix.survey.business.SurveyManager;

import errors.SurveyException;

import java.sql.SQLException;

/**
 * Preliminary API. Database sequence and ID generator.
 */
public class SequenceManager {

  /**
   * Returns next question attribute/property id of a survey.
   * @throws SurveySystemException
   * @throws SurveySecurityException
   */
  public static long getNextSurveyAttributeId(User artist, long surveyId)
      throws SurveySystemException, SurveySecurityException, SQLException {
    boolean permitted = false;
    try {
      // Requires permission level 1 on the survey for this user. Any failure of the check is
      // wrapped in SurveySystemException.
      permitted = SurveyManager.hasSurveyPermission(
          artist.getUserObject(), surveyId, 1);
    } catch (Throwable e) {
      throw new SurveySystemException(e);
    }
    if (!permitted) {
      // The denial message includes the user's login and the survey id.
      throw new SurveySecurityException(StringTable.getString(
          76390)
          + artist.getLogin() + StringTable.getString(
          378170) + surveyId);

    }

    try {
      // A connection is opened on every call. Only SurveyException is wrapped here, and other
      // exceptions propagate as thrown.
      return SequenceIdAllocator.nextId(ConnectionPoolManager.openConnection(), 12);
    } catch (SurveyException e) {
      throw new SurveySystemException(e);
    }
  }
        
}
