package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.persistence.PersistenceException;

import java.sql.Connection;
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
      permitted = SurveyManager2.hasSurveyAccess(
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

    try (Connection con = ConnectionPool2.getConnection()) {
      // A connection is opened on every call. Only PersistenceException is wrapped here, and
      // other exceptions propagate as thrown.
      return com.bridalix.survey.database.SequenceManager.nextIdWithConnection(con, 12);
    } catch (PersistenceException e) {
      throw new SurveySystemException(e);
    }
  }
        
}
