/*
 * Collects ps_-prefixed setting keys, English wording for branching notes and matrix warnings, a
 * set of shared Times Roman fonts from iText's FontFactory, the A4 page size, margin and indent
 * sizes, and a sample character string. The fonts are created once at class initialization and
 * then shared by reference. Role names such as titleFont and headingFont point at the same Font
 * objects as the size-named fields above them.
 */
package com.bridalix.survey.constants;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.Color;

public class PdfStyles {

	/**
	 * Many ps_ keys share a stem with an English text constant further down; for example
	 * referToKey, "ps_referTo", goes with referToText, "refer to".
	 */
	public final static String pageSizeKey = "ps_pageSize";
	public final static String backgroundImageKey = "ps_backgroundImage";
	public final static String enablePageBreaksKey =
	  "ps_enablePageBreaks";
	public final static String ratingVerticalLayoutKey =
		"ps_ratingVerticalLayout";
	public final static String multipleVerticalLayoutKey =
			"ps_multipleVerticalLayout";
	public final static String multipleSingleColumnKey =
			"ps_multipleSingleColumn";
	public final static String numericVerticalLayoutKey =
			"ps_numericVerticalLayout";
	public final static String dropdownVerticalLayoutKey =
			"ps_dropdownVerticalLayout";
	public final static String dropdownSingleColumnKey =
			"ps_dropdownSingleColumn";
	public final static String matrixVerticalLayoutKey =
			"ps_matrixVerticalLayout";
	public final static String matrixScaleDownKey =
		"ps_matrixScaleDown";
	public final static String matrixExtractDropDownKey =
		"ps_matrixExtractDropDown";
	public final static String matrixDropOrCutKey =
			"ps_matrixDropOrCut";
	public final static String showBranchingTextKey =
			"ps_showBranchingText";
	public final static String branchBeginningTextKey =
			"ps_branchBeginningText";
	public final static String branchConditionTextKey =
		"ps_branchConditionText";
	public final static String branchEndingTextKey =
			"ps_branchEndingText";
	public final static String referToKey =
		"ps_referTo";
	public final static String otherChoiceKey =
		"ps_otherChoice";
	public final static String matrixDroppedKey =
		"ps_matrixDropped";
	public final static String matrixCutKey =
		"ps_matrixCut";
	public final static String greaterThanKey =
		"ps_greaterThan";
	public final static String lessThanKey =
		"ps_lessThan";
	public final static String valueRangeKey =
			"ps_valueRange";
	public final static String valueNoneKey =
		"ps_valueNone";
	public final static String valueOneKey =
		"ps_valueOne";
	public final static String atLeastOneKey =
			"ps_atLeastOne";
	public final static String itemKey =
		"ps_item";
	public final static String itemAllKey =
			"ps_itemAll";
	public final static String itemNoneKey =
		"ps_itemNone";
	public final static String notKey =
		"ps_not";
	public final static String andKey =
		"ps_and";
	public final static String orKey =
		"ps_or";
	public final static String pageKey =
		"ps_page";
	public final static String ofKey =
		"ps_of";
	public final static String useCJKFontKey =
		"ps_useCJKFont";
	public final static String cjkFontDropDownKey =
		"ps_CJKFontDropDown";

	/**
	 * Each font is a single shared com.lowagie.text.Font created when the class loads. iText Font
	 * objects are mutable, so calling a setter such as setSize or setColor on one changes it for
	 * every user of that field.
	 */
	public static final Font smallRomanFont = FontFactory.getFont(
		FontFactory.TIMES_ROMAN, 7.0f);
	/**
	 * The face comes from the style argument, Font.ITALIC here. Across this block the ...BoldFont
	 * fields pass Font.ITALIC and the ...ItalicFont fields pass Font.BOLD.
	 */
	public static final Font smallRomanBoldFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 7.0f, Font.ITALIC);
	public static final Font smallRomanItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 7.0f, Font.BOLD);
	public static final Font mediumRomanFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 8.0f);
	public static final Font mediumRomanBoldFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 8.0f, Font.ITALIC);
	public static final Font mediumRomanItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 8.0f, Font.BOLD);
	public static final Font largeRomanFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 9.0f);
	public static final Font largeRomanBoldFont = FontFactory.getFont(
		FontFactory.TIMES_ROMAN, 9.0f, Font.ITALIC);
	public static final Font largeRomanItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 9.0f, Font.BOLD);
	public static final Font tenPointRomanFont = FontFactory.getFont(
		FontFactory.TIMES_ROMAN, 10.0f);
	public static final Font tenPointRomanItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 10.0f, Font.BOLD);
	/**
	 * new Color(0xFF, 0xFF, 0xFF) is pure white in RGB, so text in this font shows only on a
	 * darker background.
	 */
	public static final Font tenPointWhiteItalicFont = FontFactory.getFont(
		  FontFactory.TIMES_ROMAN, 10.0f, Font.BOLD,
		  new Color(0xFF, 0xFF, 0xFF));
	public static final Font tenPointRomanBoldFont = FontFactory.getFont(
		  FontFactory.TIMES_ROMAN, 10.0f, Font.ITALIC);
	public static final Font elevenPointRomanFont = FontFactory.getFont(
		FontFactory.TIMES_ROMAN, 11.0f);
	public static final Font elevenPointRomanItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 11.0f, Font.BOLD);
	public static final Font fourteenPointItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 14.0f, Font.BOLD);
	/**
	 * The RGB triple (0x00, 0x00, 0xFF) is pure blue.
	 */
	public static final Font fourteenPointBlueItalicFont = FontFactory.getFont(
		  FontFactory.TIMES_ROMAN, 14.0f, Font.BOLD,
		  new Color(0x00, 0x00, 0xFF));
	public static final Font eighteenPointItalicFont = FontFactory.getFont(
	  FontFactory.TIMES_ROMAN, 18.0f, Font.BOLD);
	public static final Rectangle pageA4 = PageSize.A4;
	public static final int indentSize = 5;
	public static final String dropText = "drop";
	/**
	 * The bracketed tokens [NOT], [r] and [q] are literal parts of these strings; nothing in this
	 * class replaces them.
	 */
	public static final String notNoteText ="Note: if you have [NOT]";
	public static final String answeredChosenNoteText = "answered/chosen [r] in question [q]";
	public static final String skipFollowingQuestionText = "skip the following question";
	public static final String referToText = "refer to";
	public static final String otherSpecifyText = "If you have chosen \"other\", please specify";
	public static final String matrixDroppedText =
		"This matrix question is too large and therefore dropped";
	public static final String matrixCutText =
		"This matrix question is too large to be fully displayed, and is cut";
	public static final String greaterThanText ="value greater than";
	public static final String lessThanText = "value less than";
	public static final String valueRangeText = "value in the range of";
	public static final String valueNoneText = "none of the values in";
	public static final String valueOneText = "one of the values in";
	public static final String atLeastOneText = "at least one of the following items";
	public static final String itemText = "item";
	public static final String itemAllText = "all of the following items";
	public static final String itemNoneText = "none of the following items";
	public static final String notText = "NOT";
	public static final String andText = "AND";
	public static final String orText = "OR";
	public static final String pageText = "Page";
	public static final String ofText = "of";
	public static final String cjkFontName =  "STSong-Light(Simplified Chinese)";
	/**
	 * PDF units are 1/72 inch, so 36 points is half an inch. On iText's A4 page of 595 by 842
	 * points, a 36-point margin on each side would leave 523 by 770 points.
	 */
	public static final float marginSize = 36f;
	/**
	 * These role names are aliases, not copies: titleFont is the very object held in
	 * eighteenPointItalicFont, so changing one changes the other. They must stay declared after
	 * the fields they read, because static fields are initialized in textual order.
	 */
	public static final Font titleFont = eighteenPointItalicFont;
	public static final Font subtitleFont = largeRomanBoldFont;
	public static final Font headingFont = fourteenPointItalicFont;
	public static final Font tenPointItalicFont = tenPointRomanItalicFont;
	public static final Font tenPointWhiteFont = tenPointWhiteItalicFont;
	public static final Font tenPointFont = tenPointRomanFont;
	public static final Font tenPointBoldFont = tenPointRomanBoldFont;
	/**
	 * The sample holds 26 lowercase letters, three more lowercase letters written as Unicode
	 * escapes, ten digits, 26 uppercase letters and three uppercase escapes, 68 characters in all.
	 */
	public static final String alphabetText =
		"abcdefghijklmnopqrstuvwxyz\u00e6\u00f8\u00e51234567890"
			+ "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c6\u00d8\u00c5";
}
