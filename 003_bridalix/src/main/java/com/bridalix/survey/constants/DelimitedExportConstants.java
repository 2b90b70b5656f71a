/*
 * Defines rd_-prefixed setting keys, default flags, delimiter and quote characters, date patterns
 * and localized column headings. The keys fold to fixed strings at compile time. characterEncoding
 * and every heading are instead computed once, when the class is first initialized, by calling
 * SystemGlobals and Utilities.
 */
package com.bridalix.survey.constants;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

public class DelimitedExportConstants {

	/**
	 * Every key below is prefix plus a fixed stem; for example prefix + "encoding" gives
	 * "rd_encoding". Both parts are constants, so the join happens at compile time: changing the
	 * prefix changes every key at once, but any class that reads the keys must be recompiled.
	 */
	public final static String prefix = "rd_";
	public final static String includeAttributesKey = prefix + "includeAtributes";
	public final static String includeMissingKey = prefix + "includeMissing";
	public final static String includeInviteeIdKey = prefix + "includeInviteeId";
	public final static String includeInviteeEmailKey = prefix + "includeInviteeEmail";
	public final static String includeInviteeNameKey = prefix + "includeInviteeName";
	public final static String encodingKey = prefix + "encoding";
	public final static String dataDelimiterKey = prefix + "dataDelimiter";
	public final static String respondentDelimiterKey = prefix + "respondentDelimiter";
	public final static String newLineAfterRespondentKey = prefix + "newLineAfterRespondent";
	public final static String replDataDelimiterKey = prefix + "replDataDelimiter";
	public final static String replRespDelimiterKey = prefix + "replRespDelimiter";
	public final static String includeTextsKey = prefix + "includeTexts";
	public final static String textEnclosedByKey = prefix + "textEnclosedBy";
	public final static String textEnclosedByReplaceKey = prefix + "textEnclosedByReplace";
	public final static String headingRespondentIdKey = prefix + "headingRespondentId";
	public final static String headingStartDateKey = prefix + "headingStartDate";
	public final static String headingCompletedDateKey = prefix + "headingCompletedDate";
	public final static String headingLanguageCodeKey = prefix + "headingLanguageCode";
	public final static String headingInviteeIdKey = prefix + "headingInviteeId";
	public final static String headingInviteeEmailKey = prefix + "headingInviteeEmail";
	public final static String headingInviteeNameKey = prefix + "headingInviteeName";
	public final static String headingQuestionKey = prefix + "headingQuestion";
	public final static String headingUseQuestionTextKey = prefix + "headingUseQuestionText";
	public final static String headingQTextOn1stColOnlyKey =
		prefix + "headingQTextOn1stColOnly";
	public final static String headingInTextKey = prefix + "headingInText";
	public final static String headingOptionKey = prefix + "headingOption";
	public final static String headingOtherKey = prefix + "headingOther";
	public final static String headingRowKey = prefix + "headingRow";
	public final static String headingColKey = prefix + "headingCol";
	public final static String headingFreeTextKey = prefix + "headingFreeText";
	public final static String multChoiceColTypeKey = prefix + "multChoiceColType";
	public final static String valueHeadingMaxKey = prefix + "valueHeadingMax";

	public final static boolean includeOptionOne = false;
	public final static boolean includeOptionTwo = false;
	public final static boolean includeOptionThree = false;
	public final static boolean includeOptionFour = false;
	public final static boolean includeOptionFive = false;
	/**
	 * Unlike the literal constants, this value is read from SystemGlobals.getCharacterEncoding()
	 * only once, during class initialization. It keeps the encoding in effect at that moment and
	 * is not inlined into other classes.
	 */
	public final static String characterEncoding =
		SystemGlobals.getCharacterEncoding();
	public final static String defaultDataDelimiter = ",";
	public final static String emptyString = "";
	public final static boolean defaultOptionOne = true;
	public final static String decimalPoint = ".";
	public final static String emptyValue = "";
	public final static boolean defaultOptionTwo = true;
	/**
	 * Holds a single double-quote character; the escaped \" in the literal is that character
	 * itself, not a backslash.
	 */
	public final static String doubleQuote = "\"";
	public final static String singleQuote = "'";
	public final static int modeOne = 1;
	public final static int modeTwo = 2;

	/**
	 * Each heading is looked up through Utilities.getMessage for the language SystemGlobals
	 * reports at class initialization, then fixed, so a later language change leaves the headings
	 * unchanged. If either call throws during this initialization, the class fails to load with an
	 * ExceptionInInitializerError.
	 */
	public final static String respondentIdHeading =
			Utilities.getMessage("delimitedExport.heading.RespondentId",
			SystemGlobals.getLanguage());
	public final static String startDateHeading =
			Utilities.getMessage("delimitedExport.heading.StartDate",
			SystemGlobals.getLanguage());
	public final static String completedDateHeading =
			Utilities.getMessage("delimitedExport.heading.CompletedDate",
			SystemGlobals.getLanguage());
	public final static String languageCodeHeading =
			Utilities.getMessage("delimitedExport.heading.LanguageCode",
			SystemGlobals.getLanguage());
	public final static String inviteeIdHeading =
			Utilities.getMessage("delimitedExport.heading.InviteeId",
			SystemGlobals.getLanguage());
	public final static String inviteeEmailHeading =
				Utilities.getMessage("delimitedExport.heading.InviteeEmail",
			SystemGlobals.getLanguage());
	public final static String inviteeNameHeading =
			Utilities.getMessage("delimitedExport.heading.InviteeName",
			SystemGlobals.getLanguage());
	public final static String questionHeading =
			Utilities.getMessage("delimitedExport.heading.Question",
			SystemGlobals.getLanguage());
	public final static String useQuestionTextHeading =
			Utilities.getMessage("delimitedExport.heading.UseQuestionText",
			SystemGlobals.getLanguage());
	public final static String questionTextOnFirstColumnHeading =
			Utilities.getMessage(
			"delimitedExport.heading.QuestionTextOnFirstColumnOnly",
			SystemGlobals.getLanguage());
	public final static String inTextHeading =
			Utilities.getMessage("delimitedExport.heading.InText",
			SystemGlobals.getLanguage());
	public final static String choiceHeading =
			Utilities.getMessage("delimitedExport.heading.Choice",
			SystemGlobals.getLanguage());
	public final static String otherHeading =
			Utilities.getMessage("delimitedExport.heading.Other",
			SystemGlobals.getLanguage());
	public final static String rowHeading =
			Utilities.getMessage("delimitedExport.heading.Row",
			SystemGlobals.getLanguage());
	public final static String colHeading =
		Utilities.getMessage("delimitedExport.heading.Col",
		SystemGlobals.getLanguage());
	public final static String freeTextHeading =
			Utilities.getMessage("delimitedExport.heading.FreeText",
			SystemGlobals.getLanguage());
	public final static int modeOneValue = 1;
	public final static int maxColumnsValue = 25;
	/**
	 * Read as a java.text.SimpleDateFormat pattern, H gives the 24-hour hour without zero padding
	 * while yyyy, MM, dd, mm and ss are padded, and dots join the date parts.
	 */
	public final static String dateTimeFormat = "yyyy.MM.dd H:mm:ss";
	/**
	 * Here H, m, s and S are all unpadded, so the hour, minute, second and millisecond fields vary
	 * in width. Underscores take the place of the dots, colons and space used in dateTimeFormat.
	 */
	public final static String fileNameDateFormat = "yy_MM_dd_Hm_sS";

}
