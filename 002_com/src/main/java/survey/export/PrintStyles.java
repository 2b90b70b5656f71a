/*
 * Gathers print-layout settings as static fields: ps_ setting keys, English default wording, a set
 * of fonts from 7 to 18 points, the page size and margin, a row height and a sample string of
 * characters. FontFactory builds every font while the class initializes, so the first read of any
 * font or page field pays for that work, and all callers then share the same Font objects. The
 * alias fields near the end point at those same objects; they are not new fonts.
 */
package survey.export;

import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import java.awt.Color;

import strings.EncodedStrings;

public class PrintStyles {

    /**
     * The key strings are compile-time constants, so they are inlined into callers, and reading
     * them neither initializes this class nor builds the fonts.
     */
    public static final String pageSizeKey = "ps_pageSize";
    public static final String backgroundImageKey = "ps_backgroundImage";
    public static final String ratingVerticalLayoutKey = "ps_ratingVerticalLayout";
    public static final String multipleVerticalLayoutKey = "ps_multipleVerticalLayout";
    public static final String multipleSingleColumnKey = "ps_multipleSingleColumn";
    public static final String numericVerticalLayoutKey = "ps_numericVerticalLayout";
    public static final String dropdownVerticalLayoutKey = "ps_dropdownVerticalLayout";
    public static final String dropdownSingleColumnKey = "ps_dropdownSingleColumn";
    public static final String matrixVerticalLayoutKey = "ps_matrixVerticalLayout";
    public static final String matrixScaleDownKey = "ps_matrixScaleDown";
    public static final String matrixExtractDropDownKey = "ps_matrixExtractDropDown";
    public static final String matrixDropOrCutKey = "ps_matrixDropOrCut";
    public static final String branchingTextKey = "ps_branchingText";
    public static final String referToKey = "ps_referTo";
    public static final String otherChoiceKey = "ps_otherChoice";
    public static final String matrixDroppedKey = "ps_matrixDropped";
    public static final String matrixCutKey = "ps_matrixCut";
    public static final String greaterThanKey = "ps_greaterThan";
    public static final String lessThanKey = "ps_lessThan";
    public static final String valueRangeKey = "ps_valueRange";
    public static final String valueNoneKey = "ps_valueNone";
    public static final String valueOneKey = "ps_valueOne";
    public static final String atLeastOneKey = "ps_atLeastOne";
    public static final String itemKey = "ps_item";
    public static final String itemAllKey = "ps_itemAll";
    public static final String itemNoneKey = "ps_itemNone";
    public static final String notKey = "ps_not";
    public static final String pageKey = "ps_page";
    public static final String ofKey = "ps_of";

    /**
     * getFont takes a family name, a size in points and, as a third argument, an iText style mask
     * in which 1 is Font.BOLD and 2 is Font.ITALIC; the four-argument form also sets the colour.
     * Every font here uses the same encoded family name. iText Font objects have setters such as
     * setSize and setColor, so changing one of these shared instances changes it for every user.
     */
    public static final Font smallFont = FontFactory.getFont(EncodedStrings.get(444066), 7.0f);
    public static final Font smallBoldFont = FontFactory.getFont(EncodedStrings.get(444066), 7.0f, 2);
    public static final Font smallItalicFont = FontFactory.getFont(EncodedStrings.get(444066), 7.0f, 1);
    public static final Font baseFont = FontFactory.getFont(EncodedStrings.get(444066), 8.0f);
    public static final Font boldFont = FontFactory.getFont(EncodedStrings.get(444066), 8.0f, 2);
    public static final Font italicFont = FontFactory.getFont(EncodedStrings.get(444066), 8.0f, 1);
    public static final Font mediumFont = FontFactory.getFont(EncodedStrings.get(444066), 9.0f);
    public static final Font mediumBoldFont = FontFactory.getFont(EncodedStrings.get(444066), 9.0f, 2);
    public static final Font mediumItalicFont = FontFactory.getFont(EncodedStrings.get(444066), 9.0f, 1);
    public static final Font largeFont = FontFactory.getFont(EncodedStrings.get(444066), 10.0f);
    public static final Font largeItalicFont = FontFactory.getFont(EncodedStrings.get(444066), 10.0f, 1);
    /**
     * RGB 255,255,255 makes this text white.
     */
    public static final Font largeWhiteFont = FontFactory.getFont(EncodedStrings.get(444066), 10.0f, 1, new Color(255,255,255));
    public static final Font largeBoldFont = FontFactory.getFont(EncodedStrings.get(444066), 10.0f, 2);
    public static final Font xlFont = FontFactory.getFont(EncodedStrings.get(444066), 11.0f);
    public static final Font xlItalicFont = FontFactory.getFont(EncodedStrings.get(444066), 11.0f, 1);
    public static final Font headingFont = FontFactory.getFont(EncodedStrings.get(444066), 14.0f, 1);
    /**
     * RGB 0,0,255 makes this text pure blue.
     */
    public static final Font headingBlueFont = FontFactory.getFont(EncodedStrings.get(444066), 14.0f, 1, new Color(0,0,255));
    public static final Font titleFont = FontFactory.getFont(EncodedStrings.get(444066), 18.0f, 1);

    /**
     * iText's A4 rectangle, 595 by 842 points.
     */
    public static final Rectangle pageSize = PageSize.A4;
    public static final int pageMargin = 5;

    /**
     * English phrases whose names line up with the ps_ keys above, for example otherChoiceKey and
     * otherSpecifyText. The quotes around other are escaped inside the literal.
     */
    public static final String dropText = "drop";
    public static final String referToText = "refer to";
    public static final String otherSpecifyText = "If you have chosen \"other\", please specify";
    public static final String matrixDroppedText = "This matrix question is too large and therefore dropped";
    public static final String matrixCutText = "This matrix question is too large to be fully displayed, and is cut";
    public static final String greaterThanText = "value greater than";
    public static final String lessThanText = "value less than";
    public static final String valueRangeText = "value in the range of";
    public static final String noneOfValuesText = "none of the values in";
    public static final String oneOfValuesText = "one of the values in";
    public static final String atLeastOneText = "at least one of the following items";
    public static final String itemText = "item";
    public static final String allItemsText = "all of the following items";
    public static final String noneItemsText = "none of the following items";
    public static final String notText = "NOT";
    public static final String pageText = "Page";
    public static final String ofText = "of";

    public static final float defaultRowHeight = 36.0f;

    /**
     * Each alias holds the same Font object as its original, not a copy, because static fields
     * initialize from top to bottom and the originals are already set at this point. An alias
     * moved above its original would read null, because a qualified forward reference compiles but
     * sees the field's default value.
     */
    public static final Font titleFontAlias = PrintStyles.titleFont;
    public static final Font mediumBoldFontAlias = PrintStyles.mediumBoldFont;
    public static final Font headingFontAlias = PrintStyles.headingFont;
    public static final Font largeItalicFontAlias = PrintStyles.largeItalicFont;
    public static final Font largeWhiteFontAlias = PrintStyles.largeWhiteFont;
    public static final Font largeFontAlias = PrintStyles.largeFont;
    public static final Font largeBoldFontAlias = PrintStyles.largeBoldFont;
    /**
     * 68 characters: the 26 lowercase Latin letters, the Danish and Norwegian æ, ø and å written
     * as Unicode escapes, the digits 1 to 9 followed by 0, the 26 uppercase letters, and then Æ, Ø
     * and Å.
     */
    public static final String alphabetChars = "abcdefghijklmnopqrstuvwxyz\u00E6\u00F8\u00E51234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00C6\u00D8\u00C5";

}
