/*
 * Defines the names of report export settings, each built as "rd_" plus a field name, together
 * with a set of fixed values: flags, delimiters, quote characters, small integers, a heading
 * length limit, date patterns and fourteen labels. The labels are looked up through
 * Utilities.getText in SystemGlobals' language when the class is initialized. As static finals,
 * they keep that language for the life of the class.
 */
package survey.report;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;

public class ReportKeys
{
    /**
     * Every key is a compile-time constant built on this prefix, so callers compile the key text
     * into their own code; a change here takes effect in other classes only after they are
     * recompiled.
     */
    public static final String KEY_PREFIX           = "rd_";

    // Settings keys
    public static final String INCLUDE_ATTRIBUTES   = KEY_PREFIX + "includeAtributes";
    public static final String INCLUDE_INVITEE_ID   = KEY_PREFIX + "includeInviteeId";
    public static final String INCLUDE_INVITEE_EMAIL= KEY_PREFIX + "includeInviteeEmail";
    public static final String INCLUDE_INVITEE_NAME = KEY_PREFIX + "includeInviteeName";
    /**
     * Keys for the output character encoding, the separators between data values and between
     * respondents, and whether a line break follows each respondent.
     */
    public static final String ENCODING             = KEY_PREFIX + "encoding";
    public static final String DATA_DELIMITER       = KEY_PREFIX + "dataDelimiter";
    public static final String RESPONDENT_DELIMITER = KEY_PREFIX + "respondentDelimiter";
    public static final String NEW_LINE_AFTER_RESPONDENT = KEY_PREFIX + "newLineAfterRespondent";
    /**
     * Keys for the replacements used in place of the data and respondent delimiters.
     */
    public static final String REPL_DATA_DELIMITER  = KEY_PREFIX + "replDataDelimiter";
    public static final String REPL_RESP_DELIMITER  = KEY_PREFIX + "replRespDelimiter";
    public static final String INCLUDE_TEXTS        = KEY_PREFIX + "includeTexts";
    /**
     * Keys for whether texts are included, the character that encloses them, and its replacement.
     */
    public static final String TEXT_ENCLOSED_BY     = KEY_PREFIX + "textEnclosedBy";
    public static final String TEXT_ENCLOSED_BY_REPLACE = KEY_PREFIX + "textEnclosedByReplace";

    /**
     * Keys for the column heading texts, one for each fixed column and for each kind of question
     * part.
     */
    public static final String HEADING_RESPONDENT_ID= KEY_PREFIX + "headingRespondentId";
    public static final String HEADING_START_DATE   = KEY_PREFIX + "headingStartDate";
    public static final String HEADING_COMPLETED_DATE = KEY_PREFIX + "headingCompletedDate";
    public static final String HEADING_LANGUAGE_CODE= KEY_PREFIX + "headingLanguageCode";
    public static final String HEADING_INVITEE_ID   = KEY_PREFIX + "headingInviteeId";
    public static final String HEADING_INVITEE_EMAIL= KEY_PREFIX + "headingInviteeEmail";
    public static final String HEADING_INVITEE_NAME = KEY_PREFIX + "headingInviteeName";
    public static final String HEADING_QUESTION     = KEY_PREFIX + "headingQuestion";
    public static final String HEADING_IN_TEXT      = KEY_PREFIX + "headingInText";
    public static final String HEADING_OPTION       = KEY_PREFIX + "headingOption";
    public static final String HEADING_OTHER        = KEY_PREFIX + "headingOther";
    public static final String HEADING_ROW          = KEY_PREFIX + "headingRow";
    public static final String HEADING_COL          = KEY_PREFIX + "headingCol";
    public static final String HEADING_FREE_TEXT    = KEY_PREFIX + "headingFreeText";

    /**
     * Keys for the multiple-choice column type and the maximum heading value.
     */
    public static final String MULT_CHOICE_COL_TYPE = KEY_PREFIX + "multChoiceColType";
    public static final String VALUE_HEADING_MAX    = KEY_PREFIX + "valueHeadingMax";

    /**
     * Four boolean values, all false; FLAG_5 and FLAG_6 below are true.
     */
    public static final boolean FLAG_1              = false;
    public static final boolean FLAG_2              = false;
    public static final boolean FLAG_3              = false;
    public static final boolean FLAG_4              = false;
    /**
     * Read from SystemGlobals when the class is initialized; unlike the literal constants, it is
     * not compiled into callers.
     */
    public static final String SYSTEM_ENCODING      = SystemGlobals.getCharacterEncoding();
    /**
     * A comma, used as the field separator.
     */
    public static final String FIELD_SEPARATOR      = ",";
    public static final String EMPTY_TEXT           = "";
    public static final boolean FLAG_5              = true;
    /**
     * A period, used as the decimal point.
     */
    public static final String DECIMAL_POINT        = ".";
    public static final String BLANK_TEXT           = "";
    public static final boolean FLAG_6              = true;
    /**
     * Double and single quote characters.
     */
    public static final String DOUBLE_QUOTE         = "\"";
    public static final String SINGLE_QUOTE         = "'";
    public static final int INT_1                   = 1;
    public static final int INT_2                   = 2;
    /**
     * Fourteen labels, each resolved once through Utilities.getText in SystemGlobals' current
     * language.
     */
    public static final String LABEL_1              = Utilities.getText(StringTable.get(186052), SystemGlobals.getLanguage());
    public static final String LABEL_2              = Utilities.getText(StringTable.get(186089), SystemGlobals.getLanguage());
    public static final String LABEL_3              = Utilities.getText(StringTable.get(186123), SystemGlobals.getLanguage());
    public static final String LABEL_4              = Utilities.getText(StringTable.get(186161), SystemGlobals.getLanguage());
    public static final String LABEL_5              = Utilities.getText(StringTable.get(186198), SystemGlobals.getLanguage());
    public static final String LABEL_6              = Utilities.getText(StringTable.get(186232), SystemGlobals.getLanguage());
    public static final String LABEL_7              = Utilities.getText(StringTable.get(186269), SystemGlobals.getLanguage());
    public static final String LABEL_8              = Utilities.getText(StringTable.get(186305), SystemGlobals.getLanguage());
    public static final String LABEL_9              = Utilities.getText(StringTable.get(186338), SystemGlobals.getLanguage());
    public static final String LABEL_10             = Utilities.getText(StringTable.get(186369), SystemGlobals.getLanguage());
    public static final String LABEL_11             = Utilities.getText(StringTable.get(186400), SystemGlobals.getLanguage());
    public static final String LABEL_12             = Utilities.getText(StringTable.get(186430), SystemGlobals.getLanguage());
    public static final String LABEL_13             = Utilities.getText(StringTable.get(186458), SystemGlobals.getLanguage());
    public static final String LABEL_14             = Utilities.getText(StringTable.get(186486), SystemGlobals.getLanguage());
    /**
     * Holds 1, the same value as INT_1.
     */
    public static final int INT_3                   = 1;
    /**
     * Limit of 25 for heading length.
     */
    public static final int MAX_HEADING_LENGTH      = 25;
    /**
     * Hour and minute use single pattern letters, so they are not zero-padded: 9:05 appears as
     * "9:5".
     */
    public static final String DATE_PATTERN         = "yyyy.MM.dd H:m";
    /**
     * Uses only digits and underscores, so the result can appear in a file name; hour and minute
     * are run together without a separator.
     */
    public static final String FILE_TIMESTAMP_PATTERN = "yy_MM_dd_Hm_sS";

}
