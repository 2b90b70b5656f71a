/*
 * Holds a fixed set of survey texts: a primary and a secondary text, seventeen tab texts, seven
 * question texts and nine common texts. Each text is wrapped in a PipingString, and a HashMap
 * records the keys of texts that have been set. The constructor loads every text from
 * Utilities.getText for a textBase and fills that map. Each setter replaces one wrapped text and
 * puts its key into the map again, so inside this class the map only gains keys until clearKeys
 * empties it. copyFrom fills this bundle from a template, copyMissingTo writes a marker string
 * from the string table into another bundle's empty texts, and isClean searches the tab, question
 * and common texts for that same marker.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;

/**
 * The texts fall into levels that isClean and copyMissingTo treat differently. Tab texts depend on
 * a tabLevel flag and question texts on a questionLevel flag. Common texts are handled on every
 * call. Neither method ever looks at the primary or secondary text.
 */
public class TextBundle
{
    /**
     * The logger is named by a string table entry. In this class it is used only for debug
     * messages in isClean and copyMissingTo.
     */
    private static final Logger LOG = Logger.getLogger(StringTable.StringTable.get(1698));

    // keys of the texts that have been set
    private HashMap clearMap = new HashMap();

    /**
     * A text field holds either the object built in the constructor or whatever createPipingString
     * returned in the matching setter. The String getters convert it with the static
     * PipingString.toString, while the Holder getters hand out the object itself. isClean and
     * copyMissingTo both check these fields for null before using them.
     */
    private PipingString primaryText;
    private PipingString secondaryText;
    /**
     * tabText1 to tabText17 make up the tab level. isClean searches them only when tabLevel is
     * true, and copyMissingTo fills the target's tab texts only under the same flag.
     */
    private PipingString tabText1;
    private PipingString tabText2;
    private PipingString tabText3;
    private PipingString tabText4;
    private PipingString tabText5;
    private PipingString tabText6;
    private PipingString tabText7;
    private PipingString tabText8;
    private PipingString tabText9;
    private PipingString tabText10;
    private PipingString tabText11;
    private PipingString tabText12;
    private PipingString tabText13;
    private PipingString tabText14;
    private PipingString tabText15;
    private PipingString tabText16;
    private PipingString tabText17;
    /**
     * questionText1 to questionText7 make up the question level, gated in isClean and
     * copyMissingTo by the questionLevel flag.
     */
    private PipingString questionText1;
    private PipingString questionText2;
    private PipingString questionText3;
    private PipingString questionText4;
    private PipingString questionText5;
    private PipingString questionText6;
    private PipingString questionText7;
    /**
     * commonText1 to commonText9 are searched by isClean and filled by copyMissingTo on every
     * call, whatever the two level flags say.
     */
    private PipingString commonText1;
    private PipingString commonText2;
    private PipingString commonText3;
    private PipingString commonText4;
    private PipingString commonText5;
    private PipingString commonText6;
    private PipingString commonText7;
    private PipingString commonText8;
    private PipingString commonText9;

    /**
     * Every put in this class stores this one shared Boolean object. Within this class only the
     * presence of a key in clearMap carries meaning, never the stored value.
     */
    private static Boolean TRUE_FLAG = new Boolean(true);

    /**
     * For each text, a fixed string table entry is passed together with textBase to
     * Utilities.getText, and the result is wrapped with the PipingString constructor; the setters
     * use createPipingString instead. After the texts are loaded, a list of keys is put into
     * clearMap. A new bundle therefore starts with those keys present before any setter has run. A
     * caller that needs to track only later changes must call clearKeys first.
     */
    public TextBundle(String textBase)
    {
        // Each text is looked up on its own, and no assignment reads another field. The order of
        // these lines therefore only has to match the field each line assigns.
        primaryText = new PipingString(Utilities.getText(StringTable.StringTable.get(93767), textBase));
        secondaryText = new PipingString(Utilities.getText(StringTable.StringTable.get(93781), textBase));
        tabText1 = new PipingString(Utilities.getText(StringTable.StringTable.get(93807), textBase));
        tabText2 = new PipingString(Utilities.getText(StringTable.StringTable.get(93828), textBase));
        tabText3 = new PipingString(Utilities.getText(StringTable.StringTable.get(93852), textBase));
        tabText4 = new PipingString(Utilities.getText(StringTable.StringTable.get(93879), textBase));
        tabText5 = new PipingString(Utilities.getText(StringTable.StringTable.get(93904), textBase));
        tabText6 = new PipingString(Utilities.getText(StringTable.StringTable.get(93925), textBase));
        tabText7 = new PipingString(Utilities.getText(StringTable.StringTable.get(93952), textBase));
        tabText8 = new PipingString(Utilities.getText(StringTable.StringTable.get(93978), textBase));
        tabText9 = new PipingString(Utilities.getText(StringTable.StringTable.get(94005), textBase));
        tabText10 = new PipingString(Utilities.getText(StringTable.StringTable.get(94033), textBase));
        tabText11 = new PipingString(Utilities.getText(StringTable.StringTable.get(94061), textBase));
        tabText12 = new PipingString(Utilities.getText(StringTable.StringTable.get(94088), textBase));
        tabText13 = new PipingString(Utilities.getText(StringTable.StringTable.get(94115), textBase));
        tabText14 = new PipingString(Utilities.getText(StringTable.StringTable.get(94141), textBase));
        tabText15 = new PipingString(Utilities.getText(StringTable.StringTable.get(94165), textBase));
        tabText16 = new PipingString(Utilities.getText(StringTable.StringTable.get(94188), textBase));
        tabText17 = new PipingString(Utilities.getText(StringTable.StringTable.get(94212), textBase));
        questionText1 = new PipingString(Utilities.getText(StringTable.StringTable.get(94235), textBase));
        questionText2 = new PipingString(Utilities.getText(StringTable.StringTable.get(94256), textBase));
        questionText3 = new PipingString(Utilities.getText(StringTable.StringTable.get(94278), textBase));
        questionText4 = new PipingString(Utilities.getText(StringTable.StringTable.get(94307), textBase));
        questionText5 = new PipingString(Utilities.getText(StringTable.StringTable.get(94333), textBase));
        questionText6 = new PipingString(Utilities.getText(StringTable.StringTable.get(94358), textBase));
        questionText7 = new PipingString(Utilities.getText(StringTable.StringTable.get(94385), textBase));
        commonText1 = new PipingString(Utilities.getText(StringTable.StringTable.get(94414), textBase));
        commonText2 = new PipingString(Utilities.getText(StringTable.StringTable.get(94442), textBase));
        commonText3 = new PipingString(Utilities.getText(StringTable.StringTable.get(94473), textBase));
        commonText4 = new PipingString(Utilities.getText(StringTable.StringTable.get(94500), textBase));
        commonText5 = new PipingString(Utilities.getText(StringTable.StringTable.get(94531), textBase));
        commonText6 = new PipingString(Utilities.getText(StringTable.StringTable.get(94556), textBase));
        commonText7 = new PipingString(Utilities.getText(StringTable.StringTable.get(94581), textBase));
        commonText8 = new PipingString(Utilities.getText(StringTable.StringTable.get(94610), textBase));
        commonText9 = new PipingString(Utilities.getText(StringTable.StringTable.get(94641), textBase));

        // These keys are put directly rather than through the setters, so the texts just loaded
        // are not replaced. When a text is added to the class, its key needs a put here as well as
        // in its setter if a new bundle should start with that key present.
        clearMap.put(StringTable.StringTable.get(93754), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93723), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93701), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93676), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93653), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93634), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93610), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93587), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93563), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93538), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93513), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93489), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93465), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93442), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93421), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93401), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93380), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93360), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(94671), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93341), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93321), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93294), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93270), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93247), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93222), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93195), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(94700), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93174), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93150), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93130), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93106), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93088), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93070), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93048), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93024), TRUE_FLAG);
        clearMap.put(StringTable.StringTable.get(93001), TRUE_FLAG);

    }

    /**
     * Texts that are set in the template are set to the given base text,
     * the others are emptied.
     *
     * @param template text bundle to copy from
     **/
    public void copyFrom(TextBundle template, boolean pipingStringUse, boolean pipingStringTemplateRecurringStyle,
            String pipingStringTemplateBase)
    {
        // value is reused for every text in turn. The empty starting value is overwritten at once
        // by the template's primary text.
        String value = "";
        // Each text is read from the template before the matching setter of this bundle runs. If
        // this bundle is passed as its own template, the rule still holds text by text: a
        // non-empty text becomes the base and an empty one stays empty. A null template throws a
        // NullPointerException on this first call.
        value = template.getPrimaryText();

        // Only null or exactly "" count as empty here. A template text of spaces counts as set and
        // gets the base string, whereas copyMissingTo trims before it tests.
        if (value == null || value.equals(""))
        {
            // Emptying still goes through the setter, so the primary key is put into clearMap even
            // when the text becomes "". After copyFrom, every setter has run exactly once and put
            // its key.
            setPrimaryText("");
        }
        else
        {
            // The template's own wording is not kept: any non-empty template text is replaced by
            // pipingStringTemplateBase. For example, a template primary of "Your name?" with a
            // base of "B" gives a primary of "B", and a template primary of "" gives "".
            setPrimaryText(pipingStringTemplateBase);
        }

        // The secondary text is the one text whose non-empty template value is copied word for
        // word instead of being replaced by the base.
        value = template.getSecondaryText();

        if (value == null || value.equals(""))
        {
            // An empty template secondary text empties this one too, so copyFrom never leaves an
            // earlier secondary text in place.
            setSecondaryText("");
        }
        else
        {
            // this text is taken over from the template as it is
            setSecondaryText(value);
        }

        // From here on, every tab, question and common text follows the primary text's rule. An
        // empty template text gives "" and anything else gives pipingStringTemplateBase.
        value = template.getTabText1();

        if (value == null || value.equals(""))
        {
            setTabText1("");
        }
        else
        {
            setTabText1(pipingStringTemplateBase);
        }

        // The pattern is the same for each text, so adding a tab text means adding one more block
        // of this shape together with its getter and setter.
        value = template.getTabText2();

        if (value == null || value.equals(""))
        {
            setTabText2("");
        }
        else
        {
            setTabText2(pipingStringTemplateBase);
        }

        value = template.getTabText3();

        if (value == null || value.equals(""))
        {
            setTabText3("");
        }
        else
        {
            setTabText3(pipingStringTemplateBase);
        }

        value = template.getTabText4();

        if (value == null || value.equals(""))
        {
            setTabText4("");
        }
        else
        {
            setTabText4(pipingStringTemplateBase);
        }

        value = template.getTabText5();

        if (value == null || value.equals(""))
        {
            setTabText5("");
        }
        else
        {
            setTabText5(pipingStringTemplateBase);
        }

        value = template.getTabText6();

        if (value == null || value.equals(""))
        {
            setTabText6("");
        }
        else
        {
            setTabText6(pipingStringTemplateBase);
        }

        value = template.getTabText7();

        if (value == null || value.equals(""))
        {
            setTabText7("");
        }
        else
        {
            setTabText7(pipingStringTemplateBase);
        }

        value = template.getTabText8();

        if (value == null || value.equals(""))
        {
            setTabText8("");
        }
        else
        {
            setTabText8(pipingStringTemplateBase);
        }

        value = template.getTabText9();

        if (value == null || value.equals(""))
        {
            setTabText9("");
        }
        else
        {
            setTabText9(pipingStringTemplateBase);
        }

        value = template.getTabText10();

        if (value == null || value.equals(""))
        {
            setTabText10("");
        }
        else
        {
            setTabText10(pipingStringTemplateBase);
        }

        value = template.getTabText11();

        if (value == null || value.equals(""))
        {
            setTabText11("");
        }
        else
        {
            setTabText11(pipingStringTemplateBase);
        }

        value = template.getTabText12();

        if (value == null || value.equals(""))
        {
            setTabText12("");
        }
        else
        {
            setTabText12(pipingStringTemplateBase);
        }

        value = template.getTabText13();

        if (value == null || value.equals(""))
        {
            setTabText13("");
        }
        else
        {
            setTabText13(pipingStringTemplateBase);
        }

        value = template.getTabText14();

        if (value == null || value.equals(""))
        {
            setTabText14("");
        }
        else
        {
            setTabText14(pipingStringTemplateBase);
        }

        value = template.getTabText15();

        if (value == null || value.equals(""))
        {
            setTabText15("");
        }
        else
        {
            setTabText15(pipingStringTemplateBase);
        }

        value = template.getTabText16();

        if (value == null || value.equals(""))
        {
            setTabText16("");
        }
        else
        {
            setTabText16(pipingStringTemplateBase);
        }

        value = template.getTabText17();

        if (value == null || value.equals(""))
        {
            setTabText17("");
        }
        else
        {
            setTabText17(pipingStringTemplateBase);
        }

        // copyFrom takes no level flags, unlike isClean and copyMissingTo, so question texts are
        // rewritten on every call just as tab texts are.
        value = template.getQuestionText1();

        if (value == null || value.equals(""))
        {
            setQuestionText1("");
        }
        else
        {
            setQuestionText1(pipingStringTemplateBase);
        }

        value = template.getQuestionText2();

        if (value == null || value.equals(""))
        {
            setQuestionText2("");
        }
        else
        {
            setQuestionText2(pipingStringTemplateBase);
        }

        value = template.getQuestionText3();

        if (value == null || value.equals(""))
        {
            setQuestionText3("");
        }
        else
        {
            setQuestionText3(pipingStringTemplateBase);
        }

        value = template.getQuestionText4();

        if (value == null || value.equals(""))
        {
            setQuestionText4("");
        }
        else
        {
            setQuestionText4(pipingStringTemplateBase);
        }

        value = template.getQuestionText5();

        if (value == null || value.equals(""))
        {
            setQuestionText5("");
        }
        else
        {
            setQuestionText5(pipingStringTemplateBase);
        }

        value = template.getQuestionText6();

        if (value == null || value.equals(""))
        {
            setQuestionText6("");
        }
        else
        {
            setQuestionText6(pipingStringTemplateBase);
        }

        value = template.getQuestionText7();

        if (value == null || value.equals(""))
        {
            setQuestionText7("");
        }
        else
        {
            setQuestionText7(pipingStringTemplateBase);
        }

        // Common texts follow the same rule. After this method, each text of the bundle is either
        // "", the base string or, for the secondary text only, the template's own value.
        value = template.getCommonText1();

        if (value == null || value.equals(""))
        {
            setCommonText1("");
        }
        else
        {
            setCommonText1(pipingStringTemplateBase);
        }

        value = template.getCommonText2();

        if (value == null || value.equals(""))
        {
            setCommonText2("");
        }
        else
        {
            setCommonText2(pipingStringTemplateBase);
        }

        value = template.getCommonText3();

        if (value == null || value.equals(""))
        {
            setCommonText3("");
        }
        else
        {
            setCommonText3(pipingStringTemplateBase);
        }

        value = template.getCommonText4();

        if (value == null || value.equals(""))
        {
            setCommonText4("");
        }
        else
        {
            setCommonText4(pipingStringTemplateBase);
        }

        value = template.getCommonText5();

        if (value == null || value.equals(""))
        {
            setCommonText5("");
        }
        else
        {
            setCommonText5(pipingStringTemplateBase);
        }

        value = template.getCommonText6();

        if (value == null || value.equals(""))
        {
            setCommonText6("");
        }
        else
        {
            setCommonText6(pipingStringTemplateBase);
        }

        value = template.getCommonText7();

        if (value == null || value.equals(""))
        {
            setCommonText7("");
        }
        else
        {
            setCommonText7(pipingStringTemplateBase);
        }

        value = template.getCommonText8();

        if (value == null || value.equals(""))
        {
            setCommonText8("");
        }
        else
        {
            setCommonText8(pipingStringTemplateBase);
        }

        // This is the last text handled. The template is only read through its getters, so
        // copyFrom leaves it unchanged.
        value = template.getCommonText9();

        if (value == null || value.equals(""))
        {
            setCommonText9("");
        }
        else
        {
            setCommonText9(pipingStringTemplateBase);
        }
    }

    /**
     * Every setter takes the same two steps: it puts its key into clearMap, then replaces the
     * field with createPipingString(value). The key is put even when value is empty or equal to
     * the current text, so clearMap records setter calls rather than actual changes.
     */
    public void setPrimaryText(String value)
    {
        clearMap.put(StringTable.StringTable.get(93754), TRUE_FLAG);
        primaryText = PipingString.createPipingString(value);
    }

    /**
     * copyFrom passes the template's secondary text straight to this setter, so the value can be
     * any string the template held.
     */
    public void setSecondaryText(String value)
    {
        clearMap.put(StringTable.StringTable.get(93742), TRUE_FLAG);
        secondaryText = PipingString.createPipingString(value);
    }

    /**
     * copyMissingTo calls the tab setters on its target bundle with the marker string. Each such
     * call also puts the tab key into the target's clearMap.
     */
    public void setTabText1(String value)
    {
        clearMap.put(StringTable.StringTable.get(93723), TRUE_FLAG);
        tabText1 = PipingString.createPipingString(value);
    }

    /**
     * Like the other setters, this one replaces the field with a new reference, so a PipingString
     * fetched earlier through getTabText2Holder is no longer necessarily the one the bundle uses.
     */
    public void setTabText2(String value)
    {
        clearMap.put(StringTable.StringTable.get(93701), TRUE_FLAG);
        tabText2 = PipingString.createPipingString(value);
    }

    public void setTabText3(String value)
    {
        clearMap.put(StringTable.StringTable.get(93676), TRUE_FLAG);
        tabText3 = PipingString.createPipingString(value);
    }

    public void setTabText4(String value)
    {
        clearMap.put(StringTable.StringTable.get(93653), TRUE_FLAG);
        tabText4 = PipingString.createPipingString(value);
    }

    public void setTabText5(String value)
    {
        clearMap.put(StringTable.StringTable.get(93634), TRUE_FLAG);
        tabText5 = PipingString.createPipingString(value);
    }

    public void setTabText6(String value)
    {
        clearMap.put(StringTable.StringTable.get(93610), TRUE_FLAG);
        tabText6 = PipingString.createPipingString(value);
    }

    public void setTabText7(String value)
    {
        clearMap.put(StringTable.StringTable.get(93587), TRUE_FLAG);
        tabText7 = PipingString.createPipingString(value);
    }

    public void setTabText8(String value)
    {
        clearMap.put(StringTable.StringTable.get(93563), TRUE_FLAG);
        tabText8 = PipingString.createPipingString(value);
    }

    public void setTabText9(String value)
    {
        clearMap.put(StringTable.StringTable.get(93538), TRUE_FLAG);
        tabText9 = PipingString.createPipingString(value);
    }

    public void setTabText10(String value)
    {
        clearMap.put(StringTable.StringTable.get(93513), TRUE_FLAG);
        tabText10 = PipingString.createPipingString(value);
    }

    public void setTabText11(String value)
    {
        clearMap.put(StringTable.StringTable.get(93489), TRUE_FLAG);
        tabText11 = PipingString.createPipingString(value);
    }

    public void setTabText12(String value)
    {
        clearMap.put(StringTable.StringTable.get(93465), TRUE_FLAG);
        tabText12 = PipingString.createPipingString(value);
    }

    public void setTabText13(String value)
    {
        clearMap.put(StringTable.StringTable.get(93442), TRUE_FLAG);
        tabText13 = PipingString.createPipingString(value);
    }

    public void setTabText14(String value)
    {
        clearMap.put(StringTable.StringTable.get(93421), TRUE_FLAG);
        tabText14 = PipingString.createPipingString(value);
    }

    public void setTabText15(String value)
    {
        clearMap.put(StringTable.StringTable.get(93401), TRUE_FLAG);
        tabText15 = PipingString.createPipingString(value);
    }

    public void setTabText16(String value)
    {
        clearMap.put(StringTable.StringTable.get(93380), TRUE_FLAG);
        tabText16 = PipingString.createPipingString(value);
    }

    public void setTabText17(String value)
    {
        clearMap.put(StringTable.StringTable.get(93360), TRUE_FLAG);
        tabText17 = PipingString.createPipingString(value);
    }

    /**
     * The question setters are reached from copyMissingTo only when its questionLevel argument is
     * true.
     */
    public void setQuestionText1(String value)
    {
        clearMap.put(StringTable.StringTable.get(93341), TRUE_FLAG);
        questionText1 = PipingString.createPipingString(value);
    }

    public void setQuestionText2(String value)
    {
        clearMap.put(StringTable.StringTable.get(93321), TRUE_FLAG);
        questionText2 = PipingString.createPipingString(value);
    }

    public void setQuestionText3(String value)
    {
        clearMap.put(StringTable.StringTable.get(93294), TRUE_FLAG);
        questionText3 = PipingString.createPipingString(value);
    }

    public void setQuestionText4(String value)
    {
        clearMap.put(StringTable.StringTable.get(93270), TRUE_FLAG);
        questionText4 = PipingString.createPipingString(value);
    }

    public void setQuestionText5(String value)
    {
        clearMap.put(StringTable.StringTable.get(93247), TRUE_FLAG);
        questionText5 = PipingString.createPipingString(value);
    }

    public void setQuestionText6(String value)
    {
        clearMap.put(StringTable.StringTable.get(93222), TRUE_FLAG);
        questionText6 = PipingString.createPipingString(value);
    }

    public void setQuestionText7(String value)
    {
        clearMap.put(StringTable.StringTable.get(93195), TRUE_FLAG);
        questionText7 = PipingString.createPipingString(value);
    }

    /**
     * copyMissingTo may call the common setters on its target whatever the level flags are.
     */
    public void setCommonText1(String value)
    {
        clearMap.put(StringTable.StringTable.get(93174), TRUE_FLAG);
        commonText1 = PipingString.createPipingString(value);
    }

    public void setCommonText2(String value)
    {
        clearMap.put(StringTable.StringTable.get(93150), TRUE_FLAG);
        commonText2 = PipingString.createPipingString(value);
    }

    public void setCommonText3(String value)
    {
        clearMap.put(StringTable.StringTable.get(93130), TRUE_FLAG);
        commonText3 = PipingString.createPipingString(value);
    }

    public void setCommonText4(String value)
    {
        clearMap.put(StringTable.StringTable.get(93106), TRUE_FLAG);
        commonText4 = PipingString.createPipingString(value);
    }

    public void setCommonText5(String value)
    {
        clearMap.put(StringTable.StringTable.get(93088), TRUE_FLAG);
        commonText5 = PipingString.createPipingString(value);
    }

    public void setCommonText6(String value)
    {
        clearMap.put(StringTable.StringTable.get(93070), TRUE_FLAG);
        commonText6 = PipingString.createPipingString(value);
    }

    public void setCommonText7(String value)
    {
        clearMap.put(StringTable.StringTable.get(93048), TRUE_FLAG);
        commonText7 = PipingString.createPipingString(value);
    }

    public void setCommonText8(String value)
    {
        clearMap.put(StringTable.StringTable.get(93024), TRUE_FLAG);
        commonText8 = PipingString.createPipingString(value);
    }

    /**
     * This is the last setter. Each text field has exactly one setter, and each setter puts
     * exactly one key.
     */
    public void setCommonText9(String value)
    {
        clearMap.put(StringTable.StringTable.get(93001), TRUE_FLAG);
        commonText9 = PipingString.createPipingString(value);
    }


    /**
     * The live map is returned, not a copy. getClearMap returns the same object, so a caller that
     * edits or clears it changes what this bundle records.
     */
    public HashMap getClear()
    {
        return clearMap;
    }

    /**
     * @return String
     **/
    public String getPrimaryText()
    {
        // The getters convert through the static PipingString.toString instead of calling toString
        // on the field. copyMissingTo, by contrast, calls the instance toString after its own null
        // check. copyFrom and copyMissingTo both read other bundles through these getters.
        return PipingString.toString(primaryText);
    }

    /**
     * @return String
     **/
    public String getSecondaryText()
    {
        // This getter supplies the value that copyFrom copies word for word from a template.
        return PipingString.toString(secondaryText);
    }

    /**
     * @return String
     **/
    public String getTabText1()
    {
        // copyMissingTo reads the tab getters on its target to decide whether a text counts as
        // empty there.
        return PipingString.toString(tabText1);
    }

    /**
     * @return String
     **/
    public String getTabText2()
    {
        return PipingString.toString(tabText2);
    }

    /**
     * @return String
     **/
    public String getTabText3()
    {
        return PipingString.toString(tabText3);
    }

    /**
     * @return String
     **/
    public String getTabText4()
    {
        return PipingString.toString(tabText4);
    }

    /**
     * @return String
     **/
    public String getTabText5()
    {
        return PipingString.toString(tabText5);
    }

    /**
     * @return String
     **/
    public String getTabText6()
    {
        return PipingString.toString(tabText6);
    }

    /**
     * @return String
     **/
    public String getTabText7()
    {
        return PipingString.toString(tabText7);
    }

    /**
     * @return String
     **/
    public String getTabText8()
    {
        return PipingString.toString(tabText8);
    }

    /**
     * @return String
     **/
    public String getTabText9()
    {
        return PipingString.toString(tabText9);
    }

    /**
     * @return String
     **/
    public String getTabText10()
    {
        return PipingString.toString(tabText10);
    }

    /**
     * @return String
     **/
    public String getTabText11()
    {
        return PipingString.toString(tabText11);
    }

    /**
     * @return String
     **/
    public String getTabText12()
    {
        return PipingString.toString(tabText12);
    }

    /**
     * @return String
     **/
    public String getTabText13()
    {
        return PipingString.toString(tabText13);
    }

    /**
     * @return String
     **/
    public String getTabText14()
    {
        return PipingString.toString(tabText14);
    }

    /**
     * @return String
     **/
    public String getTabText15()
    {
        return PipingString.toString(tabText15);
    }

    /**
     * @return String
     **/
    public String getTabText16()
    {
        return PipingString.toString(tabText16);
    }

    /**
     * @return String
     **/
    public String getTabText17()
    {
        return PipingString.toString(tabText17);
    }

    /**
     * @return String
     **/
    public String getQuestionText1()
    {
        // copyFrom and copyMissingTo read the question getters on the other bundle in the same way
        // as the tab getters.
        return PipingString.toString(questionText1);
    }

    /**
     * @return String
     **/
    public String getQuestionText2()
    {
        return PipingString.toString(questionText2);
    }

    /**
     * @return String
     **/
    public String getQuestionText3()
    {
        return PipingString.toString(questionText3);
    }

    /**
     * @return String
     **/
    public String getQuestionText4()
    {
        return PipingString.toString(questionText4);
    }

    /**
     * @return String
     **/
    public String getQuestionText5()
    {
        return PipingString.toString(questionText5);
    }

    /**
     * @return String
     **/
    public String getQuestionText6()
    {
        return PipingString.toString(questionText6);
    }

    /**
     * @return String
     **/
    public String getQuestionText7()
    {
        return PipingString.toString(questionText7);
    }

    /**
     * @return String
     **/
    public String getCommonText1()
    {
        // The common getters feed copyFrom's empty test and copyMissingTo's blank test, with no
        // level flag involved.
        return PipingString.toString(commonText1);
    }

    /**
     * @return String
     **/
    public String getCommonText2()
    {
        return PipingString.toString(commonText2);
    }

    /**
     * @return String
     **/
    public String getCommonText3()
    {
        return PipingString.toString(commonText3);
    }

    /**
     * @return String
     **/
    public String getCommonText4()
    {
        return PipingString.toString(commonText4);
    }

    /**
     * @return String
     **/
    public String getCommonText5()
    {
        return PipingString.toString(commonText5);
    }

    /**
     * @return String
     **/
    public String getCommonText6()
    {
        return PipingString.toString(commonText6);
    }

    /**
     * @return String
     **/
    public String getCommonText7()
    {
        return PipingString.toString(commonText7);
    }

    /**
     * @return String
     **/
    public String getCommonText8()
    {
        return PipingString.toString(commonText8);
    }

    /**
     * @return String
     **/
    public String getCommonText9()
    {
        return PipingString.toString(commonText9);
    }

    /**
     * @return false if a text of the checked levels contains the marker text
     */
    public boolean isClean(boolean tabLevel, boolean questionLevel)
    {
        // The marker searched for here is the same string table entry that copyMissingTo writes
        // into empty texts. This check and copyMissingTo therefore work as a pair: one writes the
        // string into a target and the other looks for it.
        String pipingString = StringTable.StringTable.get(92590);

        // The tab texts are searched only when tabLevel is true, and a null field is skipped. The
        // || chain stops at the first text that contains the marker. For example, with tabLevel
        // true and only tabText5 holding the marker, the search stops at tabText5 and false is
        // returned without any question or common text being checked.
        if (tabLevel && (
                (tabText1 != null && tabText1.indexOf(pipingString) != -1)
                || (tabText2 != null && tabText2.indexOf(pipingString) != -1)
                || (tabText3 != null && tabText3.indexOf(pipingString) != -1)
                || (tabText4 != null && tabText4.indexOf(pipingString) != -1) || (tabText5 != null && tabText5
                .indexOf(pipingString) != -1)
                || (tabText6 != null && tabText6.indexOf(pipingString) != -1)
                || (tabText7 != null && tabText7.indexOf(pipingString) != -1)
                || (tabText8 != null && tabText8.indexOf(pipingString) != -1)
                || (tabText9 != null && tabText9.indexOf(pipingString) != -1)
                || (tabText10 != null && tabText10.indexOf(pipingString) != -1) || (tabText11 != null && tabText11
                .indexOf(pipingString) != -1)
                || (tabText12 != null && tabText12.indexOf(pipingString) != -1)
                || (tabText13 != null && tabText13.indexOf(pipingString) != -1) || (tabText14 != null && tabText14
                .indexOf(pipingString) != -1)
                || (tabText15 != null && tabText15.indexOf(pipingString) != -1)
                || (tabText16 != null && tabText16.indexOf(pipingString) != -1) || (tabText17 != null && tabText17
                .indexOf(pipingString) != -1)))
        {
            // Each failing level logs its own debug message before returning, so the log shows
            // which level held the marker.
            LOG.debug(StringTable.StringTable.get(92685));
            return false;
        }

        // The question texts are searched only when questionLevel is true. When both flags are
        // false, only the common texts decide the result.
        if (questionLevel
                && ((questionText1 != null && questionText1.indexOf(pipingString) != -1)
                || (questionText2 != null && questionText2.indexOf(pipingString) != -1) || (questionText3 != null && questionText3
                .indexOf(pipingString) != -1)
                || (questionText4 != null && questionText4.indexOf(pipingString) != -1) || (questionText5 != null && questionText5
                .indexOf(pipingString) != -1)
                || (questionText6 != null && questionText6.indexOf(pipingString) != -1) || (questionText7 != null && questionText7
                .indexOf(pipingString) != -1)))
        {
            LOG.debug(StringTable.StringTable.get(92770));
            return false;
        }


        // The common texts are searched on every call. The primary and secondary texts are never
        // searched, so a marker in either of them leaves the result true.
        if ((commonText1 != null && commonText1.indexOf(pipingString) != -1)
                || (commonText2 != null && commonText2.indexOf(pipingString) != -1) || (commonText3 != null && commonText3
                .indexOf(pipingString) != -1)
                || (commonText4 != null && commonText4.indexOf(pipingString) != -1) || (commonText5 != null && commonText5
                .indexOf(pipingString) != -1)
                || (commonText6 != null && commonText6.indexOf(pipingString) != -1) || (commonText7 != null && commonText7
                .indexOf(pipingString) != -1)
                || (commonText8 != null && commonText8.indexOf(pipingString) != -1) || (commonText9 != null && commonText9
                .indexOf(pipingString) != -1))
        {
            LOG.debug(StringTable.StringTable.get(92853));

            return false;
        }

        // This point is reached only when no searched text contains the marker. The bundle is then
        // reported clean and true is returned.
        LOG.debug(StringTable.StringTable.get(92930));

        return true;
    }

    /**
     * Sets the marker text on every text of the given bundle that is empty
     * there but set in this bundle.
     *
     * @param text bundle to fill in
     * @return the given bundle
     */
    protected TextBundle copyMissingTo(TextBundle text, boolean tabLevel, boolean questionLevel)
    {
        // Logged once on entry. This bundle is the source and is never changed; only the setters
        // of the given bundle run.
        LOG.debug(StringTable.StringTable.get(92600));

        // The value written is always the marker itself, never this bundle's text. The source text
        // only decides whether the marker is written.
        String newValue = StringTable.StringTable.get(92590);
        // Holds the target's current text for each check in turn.
        String value = null;

        // A null target throws a NullPointerException here, before anything has been written.
        value = text.getTabText1();
        // All four conditions must hold for a tab text. The target text must be null or blank
        // after trimming, the source field must be non-null, Utilities.isNullOrEmpty must not
        // report the source text, and tabLevel must be true. For example, a target tabText1 of "
        // " with a source of "Age" and tabLevel true receives the marker, while the same values
        // with tabLevel false leave "  " in place. A target text that already has content is never
        // overwritten.
        if ((value == null || value.trim().equals("")) && tabText1 != null && !Utilities.isNullOrEmpty(tabText1.toString())
                && tabLevel)
        {
            // The setter also puts the tab key into the target's clearMap. Those keys show which
            // texts were filled only if the target's map was cleared beforehand, because its
            // constructor already put a list of keys.
            text.setTabText1(newValue);
        }

        value = text.getTabText2();
        if ((value == null || value.trim().equals("")) && tabText2 != null && !Utilities.isNullOrEmpty(tabText2.toString())
                && tabLevel)
        {
            text.setTabText2(newValue);
        }

        value = text.getTabText3();
        if ((value == null || value.trim().equals("")) && tabText3 != null && !Utilities.isNullOrEmpty(tabText3.toString())
                && tabLevel)
        {
            text.setTabText3(newValue);
        }

        value = text.getTabText4();
        if ((value == null || value.trim().equals("")) && tabText4 != null
                && !Utilities.isNullOrEmpty(tabText4.toString()) && tabLevel)
        {
            text.setTabText4(newValue);
        }

        value = text.getTabText5();
        if ((value == null || value.trim().equals("")) && tabText5 != null && !Utilities.isNullOrEmpty(tabText5.toString())
                && tabLevel)
        {
            text.setTabText5(newValue);
        }

        value = text.getTabText6();
        if ((value == null || value.trim().equals("")) && tabText6 != null && !Utilities.isNullOrEmpty(tabText6.toString())
                && tabLevel)
        {
            text.setTabText6(newValue);
        }

        value = text.getTabText7();
        if ((value == null || value.trim().equals("")) && tabText7 != null && !Utilities.isNullOrEmpty(tabText7.toString())
                && tabLevel)
        {
            text.setTabText7(newValue);
        }

        value = text.getTabText8();
        if ((value == null || value.trim().equals("")) && tabText8 != null && !Utilities.isNullOrEmpty(tabText8.toString())
                && tabLevel)
        {
            text.setTabText8(newValue);
        }

        value = text.getTabText9();
        if ((value == null || value.trim().equals("")) && tabText9 != null && !Utilities.isNullOrEmpty(tabText9.toString())
                && tabLevel)
        {
            text.setTabText9(newValue);
        }

        value = text.getTabText10();
        if ((value == null || value.trim().equals("")) && tabText10 != null && !Utilities.isNullOrEmpty(tabText10.toString())
                && tabLevel)
        {
            text.setTabText10(newValue);
        }

        value = text.getTabText11();
        if ((value == null || value.trim().equals("")) && tabText11 != null && !Utilities.isNullOrEmpty(tabText11.toString())
                && tabLevel)
        {
            text.setTabText11(newValue);
        }

        value = text.getTabText12();
        if ((value == null || value.trim().equals("")) && tabText12 != null && !Utilities.isNullOrEmpty(tabText12.toString())
                && tabLevel)
        {
            text.setTabText12(newValue);
        }

        value = text.getTabText13();
        if ((value == null || value.trim().equals("")) && tabText13 != null && !Utilities.isNullOrEmpty(tabText13.toString())
                && tabLevel)
        {
            text.setTabText13(newValue);
        }

        value = text.getTabText14();
        if ((value == null || value.trim().equals("")) && tabText14 != null && !Utilities.isNullOrEmpty(tabText14.toString())
                && tabLevel)
        {
            text.setTabText14(newValue);
        }

        value = text.getTabText15();
        if ((value == null || value.trim().equals("")) && tabText15 != null && !Utilities.isNullOrEmpty(tabText15.toString())
                && tabLevel)
        {
            text.setTabText15(newValue);
        }

        value = text.getTabText16();
        if ((value == null || value.trim().equals("")) && tabText16 != null && !Utilities.isNullOrEmpty(tabText16.toString())
                && tabLevel)
        {
            text.setTabText16(newValue);
        }

        value = text.getTabText17();
        if ((value == null || value.trim().equals("")) && tabText17 != null && !Utilities.isNullOrEmpty(tabText17.toString())
                && tabLevel)
        {
            text.setTabText17(newValue);
        }

        // The question texts use the same four conditions, with questionLevel in place of
        // tabLevel.
        value = text.getQuestionText1();
        if ((value == null || value.trim().equals("")) && questionText1 != null && !Utilities.isNullOrEmpty(questionText1.toString())
                && questionLevel)
        {
            text.setQuestionText1(newValue);
        }

        value = text.getQuestionText2();
        if ((value == null || value.trim().equals("")) && questionText2 != null && !Utilities.isNullOrEmpty(questionText2.toString())
                && questionLevel)
        {
            text.setQuestionText2(newValue);
        }

        value = text.getQuestionText3();
        if ((value == null || value.trim().equals("")) && questionText3 != null && !Utilities.isNullOrEmpty(questionText3.toString())
                && questionLevel)
        {
            text.setQuestionText3(newValue);
        }

        value = text.getQuestionText4();
        if ((value == null || value.trim().equals("")) && questionText4 != null && !Utilities.isNullOrEmpty(questionText4.toString())
                && questionLevel)
        {
            text.setQuestionText4(newValue);
        }

        value = text.getQuestionText5();
        if ((value == null || value.trim().equals("")) && questionText5 != null && !Utilities.isNullOrEmpty(questionText5.toString())
                && questionLevel)
        {
            text.setQuestionText5(newValue);
        }

        value = text.getQuestionText6();
        if ((value == null || value.trim().equals("")) && questionText6 != null && !Utilities.isNullOrEmpty(questionText6.toString())
                && questionLevel)
        {
            text.setQuestionText6(newValue);
        }

        value = text.getQuestionText7();
        if ((value == null || value.trim().equals("")) && questionText7 != null && !Utilities.isNullOrEmpty(questionText7.toString())
                && questionLevel)
        {
            text.setQuestionText7(newValue);
        }

        // The common texts drop the flag condition, so they are filled on every call when the
        // other three conditions hold. For example, with both flags false, a target commonText1 of
        // null and a source commonText1 of "Thanks" still receives the marker.
        value = text.getCommonText1();
        if ((value == null || value.trim().equals("")) && commonText1 != null && !Utilities.isNullOrEmpty(commonText1.toString()))
        {
            text.setCommonText1(newValue);
        }

        value = text.getCommonText2();
        if ((value == null || value.trim().equals("")) && commonText2 != null && !Utilities.isNullOrEmpty(commonText2.toString()))
        {
            text.setCommonText2(newValue);
        }

        value = text.getCommonText3();
        if ((value == null || value.trim().equals("")) && commonText3 != null && !Utilities.isNullOrEmpty(commonText3.toString()))
        {
            text.setCommonText3(newValue);
        }

        value = text.getCommonText4();
        if ((value == null || value.trim().equals("")) && commonText4 != null && !Utilities.isNullOrEmpty(commonText4.toString()))
        {
            text.setCommonText4(newValue);
        }

        value = text.getCommonText5();
        if ((value == null || value.trim().equals("")) && commonText5 != null && !Utilities.isNullOrEmpty(commonText5.toString()))
        {
            text.setCommonText5(newValue);
        }

        value = text.getCommonText6();
        if ((value == null || value.trim().equals("")) && commonText6 != null && !Utilities.isNullOrEmpty(commonText6.toString()))
        {
            text.setCommonText6(newValue);
        }

        value = text.getCommonText7();
        if ((value == null || value.trim().equals("")) && commonText7 != null && !Utilities.isNullOrEmpty(commonText7.toString()))
        {
            text.setCommonText7(newValue);
        }

        value = text.getCommonText8();
        if ((value == null || value.trim().equals("")) && commonText8 != null && !Utilities.isNullOrEmpty(commonText8.toString()))
        {
            text.setCommonText8(newValue);
        }

        value = text.getCommonText9();
        if ((value == null || value.trim().equals("")) && commonText9 != null && !Utilities.isNullOrEmpty(commonText9.toString()))
        {
            text.setCommonText9(newValue);
        }

        // The same object that was passed in is returned, so calls can be chained. If no text
        // qualifies, the target comes back unchanged.
        return text;
    }

    /**
     * Only the keys are removed; every text keeps its value. Any later setter call, including
     * those made by copyFrom or copyMissingTo, puts its key again.
     */
    public void clearKeys()
    {
        clearMap.clear();
    }

    /**
     * @return clearMap
     */
    public HashMap getClearMap()
    {
        // Returns the same live map as getClear.
        return clearMap;
    }

    /**
     * @return Returns the primaryText.
     */
    public PipingString getPrimaryTextHolder()
    {
        // The field object itself is returned, not a copy. After a setter replaces the field, a
        // holder fetched earlier is no longer necessarily the one this bundle uses.
        return primaryText;
    }

    /**
     * @return Returns the tabText1.
     */
    public PipingString getTabText1Holder()
    {
        // The tab holders are the same objects that isClean searches and that copyMissingTo tests
        // when this bundle is the source.
        return tabText1;
    }

    /**
     * @return Returns the tabText2.
     */
    public PipingString getTabText2Holder()
    {
        return tabText2;
    }

    /**
     * @return Returns the tabText3.
     */
    public PipingString getTabText3Holder()
    {
        return tabText3;
    }

    /**
     * @return Returns the tabText4.
     */
    public PipingString getTabText4Holder()
    {
        return tabText4;
    }

    /**
     * @return Returns the tabText5.
     */
    public PipingString getTabText5Holder()
    {
        return tabText5;
    }

    /**
     * @return Returns the tabText6.
     */
    public PipingString getTabText6Holder()
    {
        return tabText6;
    }

    /**
     * @return Returns the tabText7.
     */
    public PipingString getTabText7Holder()
    {
        return tabText7;
    }

    /**
     * @return Returns the tabText8.
     */
    public PipingString getTabText8Holder()
    {
        return tabText8;
    }

    /**
     * @return Returns the tabText9.
     */
    public PipingString getTabText9Holder()
    {
        return tabText9;
    }

    /**
     * @return Returns the tabText10.
     */
    public PipingString getTabText10Holder()
    {
        return tabText10;
    }

    /**
     * @return Returns the tabText11.
     */
    public PipingString getTabText11Holder()
    {
        return tabText11;
    }

    /**
     * @return Returns the tabText12.
     */
    public PipingString getTabText12Holder()
    {
        return tabText12;
    }

    /**
     * @return Returns the tabText13.
     */
    public PipingString getTabText13Holder()
    {
        return tabText13;
    }

    /**
     * @return Returns the tabText14.
     */
    public PipingString getTabText14Holder()
    {
        return tabText14;
    }

    /**
     * @return Returns the tabText15.
     */
    public PipingString getTabText15Holder()
    {
        return tabText15;
    }

    /**
     * @return Returns the tabText16.
     */
    public PipingString getTabText16Holder()
    {
        return tabText16;
    }

    /**
     * @return Returns the tabText17.
     */
    public PipingString getTabText17Holder()
    {
        return tabText17;
    }

    /**
     * @return Returns the questionText1.
     */
    public PipingString getQuestionText1Holder()
    {
        // The question holders return the objects gated by questionLevel in isClean and
        // copyMissingTo.
        return questionText1;
    }

    /**
     * @return Returns the questionText2.
     */
    public PipingString getQuestionText2Holder()
    {
        return questionText2;
    }

    /**
     * @return Returns the questionText3.
     */
    public PipingString getQuestionText3Holder()
    {
        return questionText3;
    }

    /**
     * @return Returns the questionText4.
     */
    public PipingString getQuestionText4Holder()
    {
        return questionText4;
    }

    /**
     * @return Returns the questionText5.
     */
    public PipingString getQuestionText5Holder()
    {
        return questionText5;
    }

    /**
     * @return Returns the questionText6.
     */
    public PipingString getQuestionText6Holder()
    {
        return questionText6;
    }

    /**
     * @return Returns the questionText7.
     */
    public PipingString getQuestionText7Holder()
    {
        return questionText7;
    }

    /**
     * @return Returns the commonText1.
     */
    public PipingString getCommonText1Holder()
    {
        // The common holders return the objects that isClean and copyMissingTo check on every
        // call.
        return commonText1;
    }

    /**
     * @return Returns the commonText2.
     */
    public PipingString getCommonText2Holder()
    {
        return commonText2;
    }

    /**
     * @return Returns the commonText3.
     */
    public PipingString getCommonText3Holder()
    {
        return commonText3;
    }

    /**
     * @return Returns the commonText4.
     */
    public PipingString getCommonText4Holder()
    {
        return commonText4;
    }

    /**
     * @return Returns the commonText5.
     */
    public PipingString getCommonText5Holder()
    {
        return commonText5;
    }

    /**
     * @return Returns the commonText6.
     */
    public PipingString getCommonText6Holder()
    {
        return commonText6;
    }

    /**
     * @return Returns the commonText7.
     */
    public PipingString getCommonText7Holder()
    {
        return commonText7;
    }

    /**
     * @return Returns the commonText8.
     */
    public PipingString getCommonText8Holder()
    {
        return commonText8;
    }

    /**
     * @return Returns the commonText9.
     */
    public PipingString getCommonText9Holder()
    {
        return commonText9;
    }

    /**
     * @return Returns the secondaryText.
     */
    public PipingString getSecondaryTextHolder()
    {
        // The secondary holder returns the one text object that copyFrom fills with a template's
        // value word for word and that isClean never searches.
        return secondaryText;
    }

}
