/*
 * Shared numeric and string constants: byte sizes, time spans in milliseconds, negative result
 * codes, small mode and level numbers, system property values read when the class loads, and
 * resource paths under /WEB-INF/. The class is final and holds only static fields.
 */
package com.bridalix.survey.util;

public final class SurveyConstants {
    public static final int KILOBYTE = 1024;
    /**
     * 1024 × 1024 bytes.
     */
    public static final int MEGABYTE = 1048576;
    /**
     * 1024 × 1024 × 1024, which still fits in an int, whose maximum is 2147483647.
     */
    public static final int GIGABYTE = 1073741824;
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int TWO = 2;
    public static final int BLOCK_SIZE_4K = 4096;
    /**
     * 7 days × 24 h × 3600 s × 1000 ms = 604800000, small enough for an int; WEEK_MILLIS_LONG
     * below holds the same value as a long.
     */
    public static final int WEEK_MILLIS = 604800000;
    public static final int SIZE_128K = 131072;
    public static final int SIZE_20K = 20480;
    public static final int BUFFER_20K = 20480;
    public static final int SIZE_2K = 2048;
    public static final int SIZE_50K = 51200;
    public static final int BUFFER_2K = 2048;
    public static final int BUFFER_1K = 1024;
    public static final int SIZE_5K = 5120;
    public static final int ONE_HOUR_MILLIS = 3600000;
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_ZERO_ALT = 0;
    public static final int MODE_ONE_ALT = 1;
    public static final int MODE_TWO = 2;
    /**
     * 2000 × 1024 bytes.
     */
    public static final int SIZE_2000K = 2048000;
    public static final String EMPTY_MARKER = "<@empty@>";
    public static final long RESULT_INVALID = -1L;
    public static final long RESULT_FAILED = -2L;
    public static final long RESULT_DENIED = -3L;
    public static final long RESULT_TIMEOUT = -4L;
    public static final long RESULT_UNKNOWN = -5L;
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;
    public static final int LEVEL_THREE = 3;
    public static final String LINE_SEPARATOR_KEY = "line.separator";
    /**
     * Read once when the class loads; it is null if the property is unset at that moment, and
     * later changes to the property are not seen.
     */
    public static final String LINE_SEPARATOR = System.getProperty(LINE_SEPARATOR_KEY);
    public static final String RESPONDENTS_KEY = "respondents";
    public static final int CHOICE_ONE = 1;
    public static final int CHOICE_TWO = 2;
    public static final long ONE_LONG = 1L;
    public static final long SECOND_MILLIS = 1000L;
    public static final long MINUTE_MILLIS = 60000L;
    public static final long ONE_HOUR_MILLIS_LONG = 3600000L;
    public static final long DAY_MILLIS = 86400000L;
    public static final long WEEK_MILLIS_LONG = 604800000L;
    /**
     * 256 × 86400000 = 22118400000, beyond the int range, so it must be a long.
     */
    public static final long SPAN_256_DAYS = 22118400000L;
    /**
     * 30 × 86400000 = 2592000000, which exceeds the int maximum of 2147483647 and so must be a
     * long.
     */
    public static final long THIRTY_DAYS_MILLIS = 2592000000L;
    /**
     * Value of the system property whose name is string table entry 1565, read once at class load;
     * null if that property is not set.
     */
    public static final String SYSTEM_PROPERTY_VALUE = System.getProperty(strings.StringTable.getString(1565));
    public static final String DEFAULT_LANGUAGE = "en";
    public static final String REPORT_PORTAL_USER_KEY = "REPORT_PORTAL_USER";
    public static final String REPORT_PORTAL_ID_KEY = "REPORT_PORTAL_ID";
    public static final long TIMEOUT_SECONDS = 30L;
    /**
     * These paths start with /WEB-INF/, the servlet directory whose contents the container does
     * not serve directly to clients.
     */
    public static final String CLUSTER_CONFIG_PATH = "/WEB-INF/cluster.properties";
    public static final String OPINIO_CONFIG_PATH = "/WEB-INF/opinio.properties";
    public static final String DATABASE_CONFIG_PATH = "/WEB-INF/database.properties";
    public static final String DATABASE_POOL_CONFIG_PATH = "/WEB-INF/database_conn_pool.properties";
}
