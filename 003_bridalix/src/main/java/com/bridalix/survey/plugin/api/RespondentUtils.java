package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;

/**
 * <p>Respondent related operations.</p>
 */
public class RespondentUtils {

  /**
   * <p>Creates one completed respondent in the given language.</p>
   */
  public static void addRespondent(long surveyId, int languageNo) {
    // Always runs as the system user from SystemGlobals, never as a caller-supplied user.
    com.bridalix.survey.util.RespondentUtils.createCompletedRespondentInLanguage(SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId), languageNo);
  }

  /**
   * <p>Creates a number of respondents.</p>
   *
   * <p>The empty rate is one of the RESPONSE_EMPTY_RATE_ constants.</p>
   */
  public static void addRespondents(long surveyId, int count, int emptyRate) {
    // emptyRate is passed on unchecked; values other than the RESPONSE_EMPTY_RATE_ constants are
    // not rejected here.
    com.bridalix.survey.util.RespondentUtils.addRespondents(SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId), count, emptyRate);
  }

  /**
   * Response empty rate 100% (not responded) for
   * {@link #addRespondents(long, int, int) addRespondents}.
   */
  public final static int RESPONSE_EMPTY_RATE_100_PERCENT = 1;

  /**
   * Response empty rate 50% for {@link #addRespondents(long, int, int)}.
   */
  public final static int RESPONSE_EMPTY_RATE_50_PERCENT = 2;

  /**
   * Response empty rate 25% for
   * {@link #addRespondents(long, int, int) addRespondents}.
   */
  public final static int RESPONSE_EMPTY_RATE_25_PERCENT = 4;

  /**
   * Response empty rate 0% (all responded) for
   * {@link #addRespondents(long, int, int) addRespondents}.
   */
  public final static int RESPONSE_EMPTY_RATE_0_PERCENT = 0;

}
