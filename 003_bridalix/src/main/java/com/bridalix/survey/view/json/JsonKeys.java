/*
 * Holds the numeric result codes and JSON key names shared by the JSON builders, such as
 * JsonUtil.createResultObject, which writes the three result keys.
 */
package com.bridalix.survey.view.json;

public class JsonKeys {

  // Result codes
  public static final int CODE_0 = 0;
  public static final int CODE_1 = 1;
  public static final int CODE_2 = 2;
  public static final int CODE_3 = 3;
  public static final int CODE_4 = 4;
  public static final int CODE_5 = 5;
  public static final int CODE_6 = 6;
  public static final int CODE_7 = 7;
  public static final int CODE_8 = 8;
  public static final int CODE_9 = 9;
  public static final int CODE_10 = 10;
  public static final int CODE_11 = 11;
  public static final int CODE_12 = 12;
  public static final int CODE_13 = 13;
  public static final int CODE_14 = 14;
  public static final int CODE_15 = 15;


  /**
   * createResultObject always writes the code key, but writes the message and detail keys only for
   * non-empty text.
   */
  public static final String RESULT_CODE_KEY = "resultCode";
  public static final String RESULT_MESSAGE_KEY = "resultMessage";
  public static final String RESULT_DETAIL_KEY = "resultDetail";

  public static final String JSESSION_ID_KEY = "jsessionId";

  // Survey common keys
  public static final String SURVEY_INTRO_KEY = "surveyIntro";
}
