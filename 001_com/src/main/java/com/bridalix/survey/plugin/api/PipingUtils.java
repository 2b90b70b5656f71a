package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.view.survey.PipingProcessor;

/**
 * PipingUtils provides useful methods for working with piped expressions.
 */
public class PipingUtils {

  /**
   * Public markers that open and close a piped expression, as in ${...}.
   */
  public static final String PIPING_TAG_START = "${";
  public static final String PIPING_TAG_STOP = "}";

  /**
   * Processes inputString for piped expressions. The string will be parsed and results
   * from the fields specified in the piped expressions will be returned together with
   * all other text in inputString.
   * @param source PipingSource object. This object will be passed to the lower levels.
   * The fields of this object must be initialized to specify the respondentId and the
   * surveyId that will be used to search for answers for piped expressions.
   * @param inputString A string to be processed for piped expressions. This string
   * may be any text screen from a survey, eg. question message from a question.
   * @return Values for the piped expressions will be retrived and put into the inputString,
   * processed input string will be returned.
   * @throws SurveySystemException Will wrap anything thrown while processing this call.
   */
  public static String processPiping(PipingSource source, String inputString) throws SurveySystemException {
    // Every Throwable, errors included, is wrapped, so callers only ever see SurveySystemException
    // from this method.
    try {
      // The input is parsed before the survey is loaded, so a parse failure is raised without
      // touching the survey.
      PipingString pipingString = new PipingString(inputString);
      return PipingProcessor.processPiping(
					  PipingSource.getBusinessPipingSource(source), 
					  pipingString
					  );
    } catch(Throwable x) {
      throw new SurveySystemException(x);
    }
  }
}
