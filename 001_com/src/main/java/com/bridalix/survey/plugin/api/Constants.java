package com.bridalix.survey.plugin.api;

/**
 * <p>API constants.
 * </p>
 */
public class Constants
{
    /**
     * HTML Content Type.
     */
    public static final int HTML = 1;

    /**
     * Include all reports.
     */
    public static final int SURVEY_INCLUDE_REPORTS_ALL = 1;

    /**
     * Include no reports.
     */
   public static final int SURVEY_INCLUDE_REPORTS_NONE = 3;

}
