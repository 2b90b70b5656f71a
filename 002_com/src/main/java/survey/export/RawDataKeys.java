/*
 * Collects names and defaults for shaping raw response data: rd_ setting keys, literal defaults
 * for separators, quoting and flags, localized column header labels, and date patterns. Fields
 * written as literals are compile-time constants, so reading one neither runs this class's
 * initializer nor touches SystemGlobals. Reading characterEncoding or any header label does run
 * the initializer, and that single run calls SystemGlobals and Utilities.getMessage for all of
 * those fields together.
 */
package survey.export;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import strings.EncodedStrings;

/** Configuration keys and defaults for raw data extraction formatting. */
public class RawDataKeys {
    /**
     * Every key below starts with these three characters, so a startsWith(prefix) test picks out
     * all of them and nothing else from this class.
     */
    public static final String prefix = "rd_";
    public static final String includeAttributesKey = "rd_includeAtributes";
    public static final String includeInviteeIdKey = "rd_includeInviteeId";
    public static final String includeInviteeEmailKey = "rd_includeInviteeEmail";
    public static final String includeInviteeNameKey = "rd_includeInviteeName";
    public static final String encodingKey = "rd_encoding";
    public static final String dataDelimiterKey = "rd_dataDelimiter";
    public static final String respondentDelimiterKey = "rd_respondentDelimiter";
    public static final String newLineAfterRespondentKey = "rd_newLineAfterRespondent";
    public static final String replDataDelimiterKey = "rd_replDataDelimiter";
    public static final String replRespDelimiterKey = "rd_replRespDelimiter";
    public static final String includeTextsKey = "rd_includeTexts";
    public static final String textEnclosedByKey = "rd_textEnclosedBy";
    public static final String textEnclosedByReplaceKey = "rd_textEnclosedByReplace";
    public static final String headingRespondentIdKey = "rd_headingRespondentId";
    public static final String headingStartDateKey = "rd_headingStartDate";
    public static final String headingCompletedDateKey = "rd_headingCompletedDate";
    public static final String headingLanguageCodeKey = "rd_headingLanguageCode";
    public static final String headingInviteeIdKey = "rd_headingInviteeId";
    public static final String headingInviteeEmailKey = "rd_headingInviteeEmail";
    public static final String headingInviteeNameKey = "rd_headingInviteeName";
    public static final String headingQuestionKey = "rd_headingQuestion";
    public static final String headingInTextKey = "rd_headingInText";
    public static final String headingOptionKey = "rd_headingOption";
    public static final String headingOtherKey = "rd_headingOther";
    public static final String headingRowKey = "rd_headingRow";
    public static final String headingColKey = "rd_headingCol";
    public static final String headingFreeTextKey = "rd_headingFreeText";
    public static final String multChoiceColTypeKey = "rd_multChoiceColType";
    public static final String valueHeadingMaxKey = "rd_valueHeadingMax";
    /**
     * The flag and text defaults from here down are literals, except characterEncoding. That one
     * is taken from SystemGlobals once at class initialization and keeps that value even if the
     * system setting changes later.
     */
    public static final boolean replaceQuotes = false;
    public static final boolean includeHeader = false;
    public static final boolean includeTimestamp = false;
    public static final boolean quoteText = false;
    public static final String characterEncoding = SystemGlobals.getCharacterEncoding();
    /**
     * listSeparator and decimalPoint are fixed as a comma and a period, so text built with them
     * does not follow any locale's decimal or list conventions.
     */
    public static final String listSeparator = ",";
    public static final String emptyString = "";
    public static final boolean includeDates = true;
    public static final String decimalPoint = ".";
    public static final String blankText = "";
    public static final boolean headerEnabled = true;
    public static final String doubleQuote = "\"";
    public static final String singleQuote = "'";
    public static final int formatOne = 1;
    public static final int formatTwo = 2;
    /**
     * Header labels are looked up once, in the system language of the moment this class loads.
     * SystemGlobals must therefore be ready by then, and a later language change leaves the labels
     * as they were.
     */
    public static final String respondentHeaderText = Utilities.getMessage(EncodedStrings.get(192793), SystemGlobals.getLanguage());
    /**
     * If getMessage or any SystemGlobals call throws during these initializers, the class fails to
     * initialize with ExceptionInInitializerError, and every later use of a non-constant field
     * throws NoClassDefFoundError. The literal constants stay readable because callers hold
     * inlined copies.
     */
    public static final String startDateHeaderText = Utilities.getMessage(EncodedStrings.get(192830), SystemGlobals.getLanguage());
    public static final String completedDateHeaderText = Utilities.getMessage(EncodedStrings.get(192864), SystemGlobals.getLanguage());
    public static final String languageHeaderText = Utilities.getMessage(EncodedStrings.get(192902), SystemGlobals.getLanguage());
    public static final String inviteeIdHeaderText = Utilities.getMessage(EncodedStrings.get(192939), SystemGlobals.getLanguage());
    public static final String inviteeEmailHeaderText = Utilities.getMessage(EncodedStrings.get(192973), SystemGlobals.getLanguage());
    public static final String inviteeNameHeaderText = Utilities.getMessage(EncodedStrings.get(193010), SystemGlobals.getLanguage());
    public static final String questionHeaderText = Utilities.getMessage(EncodedStrings.get(193046), SystemGlobals.getLanguage());
    public static final String inTextHeaderText = Utilities.getMessage(EncodedStrings.get(193079), SystemGlobals.getLanguage());
    public static final String optionHeaderText = Utilities.getMessage(EncodedStrings.get(193110), SystemGlobals.getLanguage());
    public static final String otherHeaderText = Utilities.getMessage(EncodedStrings.get(193141), SystemGlobals.getLanguage());
    public static final String rowHeaderText = Utilities.getMessage(EncodedStrings.get(193171), SystemGlobals.getLanguage());
    public static final String colHeaderText = Utilities.getMessage(EncodedStrings.get(193199), SystemGlobals.getLanguage());
    public static final String freeTextHeaderText = Utilities.getMessage(EncodedStrings.get(193227), SystemGlobals.getLanguage());
    public static final int sheetIndex = 1;
    public static final int maxHeaderLength = 25;
    /**
     * In SimpleDateFormat letters, a single H and a single m print the hour (0 to 23) and the
     * minute without padding, so five past nine in the morning gives 9:5. The month and day are
     * padded to two digits.
     */
    public static final String dateTimePattern = "yyyy.MM.dd H:m";
    /**
     * Hour and minute sit side by side with no separator, so 14:05 gives 145 in that part. sS then
     * appends seconds and milliseconds, both unpadded. Every letter here is a pattern letter, and
     * the underscores pass through unchanged.
     */
    public static final String fileNamePattern = "yy_MM_dd_Hm_sS";
}
