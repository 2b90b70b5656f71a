/*
 * Produces an HTML tree fragment of folders, surveys, reports or fixed pair entries for one user.
 * The constructor parses the value string into a mode and an item id. render then builds either
 * the full tree from the root folder or a subtree for the parsed item. Boolean flags decide which
 * extra rows each entry gets. They are read only inside render, so setters must be called before
 * it. Item names and the value are HTML-escaped through escapeHtml before they are inserted.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.report.ReportManager;

import strings.StringTable;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.SurveyConstants;
import com.bridalix.survey.util.Utilities;

import errors.SurveyException;

import java.util.ArrayList;

public class SelectTreeBuilder
{
    private static final String PREFIX_R = "r_";
    private static final String PREFIX_S = "s_";
    private static final String PREFIX_F = "f_";
    private static final String PREFIX_H = "h_";
    private static final String PREFIX_P = "p_";
    private static final String PREFIX_D = "d_";

    /**
     * MODE_NONE makes render build the full tree. The other three modes each select one branch of
     * buildValueTree.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LIST = 1;
    private static final int MODE_SURVEY = 2;
    private static final int MODE_PAIR = 3;

    User2 user;
    /**
     * This is the numeric part of value. It is 0 when value is null, has no separator or has a
     * non-numeric second token.
     */
    private long itemId;
    String title;
    private String value;

    /**
     * All flags start false. The constructors set only showValues and showLabels, so showOptions,
     * showGroups and showCount change only through their setters.
     */
    private boolean showOptions = false;
    private boolean showGroups = false;
    private boolean showValues = false;
    private boolean showLabels = false;
    private boolean showCount = false;
    private int mode = MODE_NONE;

    public SelectTreeBuilder(User2 user, String title, String value)
    {
        this.user = user;
        this.title = title;
        this.value = value;

        parseValue();
    }

    public SelectTreeBuilder(User2 user, String title, String value, boolean showValues, boolean showLabels)
    {
        this.user = user;
        this.title = title;
        this.showValues = showValues;
        this.showLabels = showLabels;
        this.value = value;

        parseValue();
    }

    /**
     * Splits value on a separator from StringTable. The first token is compared with the first
     * character of three table entries to choose the mode, and the second token becomes itemId.
     * For example, if the split gives {k, "42"} and k equals the first character of entry 493699,
     * the mode becomes MODE_LIST and itemId becomes 42.
     */
    private void parseValue()
    {
        // Mode is reset first, so every early return below leaves MODE_NONE and render falls back
        // to the full tree.
        this.mode = MODE_NONE;

        if (value == null)
        {
            itemId = 0;
            return;
        }

        String[] toks = value.split(StringTable.get(471307));
        if (toks == null)
        {
            itemId = 0;
            return;
        }

        // A value with no separator splits into a single token and carries no id, so it is handled
        // like null.
        if (toks.length <= 1)
        {
            itemId = 0;
            return;
        }

        // These three checks are independent ifs rather than else-ifs. If more than one entry
        // shared the same first character, the last match would win.
        if (toks[0].equals(StringTable.get(493699).substring(0, 1)))
            mode = MODE_LIST;
        if (toks[0].equals(StringTable.get(493702).substring(0, 1)))
            mode = MODE_SURVEY;
        if (toks[0].equals(StringTable.get(493705).substring(0, 1)))
            mode = MODE_PAIR;

        try
        {
            // On a parse failure itemId becomes 0, but the mode already matched is kept, so
            // buildValueTree still runs, with id 0.
            itemId = Long.parseLong(toks[1]);
        }
        catch (NumberFormatException e)
        {
            itemId = 0;
        }
    }

    public String render() throws SurveyException, app.exception.SurveyException
    {
        if (mode == MODE_NONE)
            return buildFullTree();
        else
            return buildValueTree();
    }

    /**
     * Loads the root folder, emits fixed header lines and the root node, then a node per survey
     * (only with showOptions) and per subfolder. Each node is followed by an optional detail row
     * and a closing row, and fixed footer lines end the fragment.
     */
    private String buildFullTree() throws app.exception.SurveyException
    {
        StringBuffer html = new StringBuffer();

        final String LF = SurveyConstants.LINE_SEPARATOR;

        html.append(StringTable.get(493041));
        html.append(LF);
        html.append(StringTable.get(493536));
        html.append(LF);
        html.append(StringTable.get(493574));
        html.append(LF);
        html.append(StringTable.get(493596));
        html.append(LF);

        // Root folder node, followed by its items

        long folderId = -1;
        String TAB = StringTable.get(485786);
        // Id -1 is what this builder passes to getSurveyFolder for the root. The folder's surveys
        // and subfolders are then read from the returned object.
        SurveyFolder sw = SurveyManager2.getSurveyFolder(user, folderId);
        html.append(StringTable.get(493625) + TAB + StringTable.get(493636) +
                    sw.getFolderName() + StringTable.get(493125) + StringTable.get(493276) + StringTable.get(493644));
        html.append(LF);

        if (showOptions)
        {
            ArrayList list = sw.getSurveys();
            for (int i = 0; i < list.size(); i++)
            {
                ListItem li = (ListItem) list.get(i);
                // The id is converted to text once, because the node, the optional row and the
                // closing row all embed the same id.
                String s = li.getListItemId() + "";
                html.append(StringTable.get(493107) + s + StringTable.get(382761) + TAB + StringTable.get(382609) +
                            escapeHtml(li.getListItemName()) + StringTable.get(493125) + StringTable.get(424749) +
                            StringTable.get(493134));
                html.append(LF);
                if (showLabels)
                    html.append(StringTable.get(493173) + s + StringTable.get(493195));
                // This separator is appended whether or not the label row was, so every survey
                // entry adds the same number of line breaks.
                html.append(LF);
                html.append(StringTable.get(493220) + s + StringTable.get(493237));
                html.append(LF);
            }
        }

        ArrayList list = sw.getSubFolders();
        for (int i = 0; i < list.size(); i++)
        {
            ListItem li = (ListItem) list.get(i);
            String s = li.getListItemId() + "";
            html.append(StringTable.get(493263) + s + StringTable.get(382761) + TAB + StringTable.get(382609) +
                        escapeHtml(li.getListItemName()) + StringTable.get(493125) + StringTable.get(493276) + StringTable.get(493134));
            html.append(LF);
            if (showValues)
                html.append(StringTable.get(493319) + s + StringTable.get(493195));
            html.append(LF);
            html.append(StringTable.get(493341) + s + StringTable.get(493237));
            html.append(LF);
        }

        html.append(StringTable.get(493654));
        html.append(LF);

        html.append(StringTable.get(493684));
        html.append(LF);
        html.append(StringTable.get(493526));
        html.append(LF);

        return html.toString();
    }

    /**
     * Builds the subtree for the parsed mode and item. It wraps it in a header that embeds the
     * escaped value and a closing footer. Modes that match no branch produce only the header and
     * footer.
     */
    private String buildValueTree() throws app.exception.SurveyException
    {
        StringBuffer html = new StringBuffer();

        // This local escaped copy shadows the field, so every interpolation below uses the escaped
        // form rather than the raw value.
        final String value = escapeHtml(this.value);

        final String LF = SurveyConstants.LINE_SEPARATOR;

        html.append(StringTable.get(493041) + LF);
        html.append(StringTable.get(493050) + LF);
        html.append(StringTable.get(493066) + value + StringTable.get(382677) + LF);
        html.append(StringTable.get(493076) + LF);

        if (mode == MODE_LIST)
        {
            // In list mode the folder's surveys are always listed, and its subfolders only with
            // showOptions. This is the reverse of buildFullTree, where showOptions gates the
            // surveys.
            SurveyFolder sw = SurveyManager2.getSurveyFolder(user, itemId);

            ArrayList list = sw.getSurveys();
            for (int i = 0; i < list.size(); i++)
            {
                ListItem li = (ListItem) list.get(i);

                html.append(StringTable.get(493107) + li.getListItemId() + StringTable.get(493120) + value +
                            StringTable.get(493120) + escapeHtml(li.getListItemName()) + StringTable.get(493125) +
                            StringTable.get(424749) + StringTable.get(493134));
                html.append(LF);
                // Unlike buildFullTree, no separator follows here, so the label row shares a line
                // with the closing row.
                if (showLabels)
                    html.append(StringTable.get(493173) + li.getListItemId() + StringTable.get(493195));
                html.append(StringTable.get(493220) + li.getListItemId() + StringTable.get(493237));
                html.append(LF);
            }

            if (showOptions)
            {
                list = sw.getSubFolders();
                for (int i = 0; i < list.size(); i++)
                {
                    ListItem li = (ListItem) list.get(i);

                    html.append(StringTable.get(493263) + li.getListItemId() + StringTable.get(493120) + value +
                                StringTable.get(493120) + escapeHtml(li.getListItemName()) + StringTable.get(493125) +
                                StringTable.get(493276) + StringTable.get(493134));
                    html.append(LF);
                    if (showValues)
                        html.append(StringTable.get(493319) + li.getListItemId() + StringTable.get(493195));
                    html.append(StringTable.get(493341) + li.getListItemId() + StringTable.get(493237));
                    html.append(LF);
                }
            }
        }

        // Survey mode with showGroups off emits only the header and footer.
        if (mode == MODE_SURVEY && showGroups)
        {
            SurveyProxy sw = SurveyManager2.getSurvey(user, itemId);

            // Each report of the survey becomes a node. Its optional row is governed by showCount
            // rather than showLabels or showValues.
            ArrayList list = ReportManager.getReportList(user, sw);
            for (int i = 0; i < list.size(); i++)
            {
                ListItem li = (ListItem) list.get(i);

                html.append(StringTable.get(493358) + li.getListItemId() + StringTable.get(493120) + value +
                            StringTable.get(493120) + escapeHtml(li.getListItemName()) + StringTable.get(493125) +
                            StringTable.get(479291) + StringTable.get(493134));
                html.append(LF);
                if (showCount)
                    html.append(StringTable.get(493371) + li.getListItemId() + StringTable.get(493195));
                html.append(StringTable.get(493393) + li.getListItemId() + StringTable.get(493237));
                html.append(LF);
            }
        }

        // Pair mode never uses itemId. It emits three fixed entries, each embedding value twice
        // plus a label, followed by three rows keyed by value.
        if (mode == MODE_PAIR)
        {
            // Each label is the text from Utilities.getText for a table entry combined with title.
            // Title is inserted as returned, without passing through escapeHtml.
            String t1 = Utilities.getText(StringTable.get(393334), title);
            String t2 = Utilities.getText(StringTable.get(393414), title);
            String t3 = Utilities.getText(StringTable.get(393469), title);

            html.append(StringTable.get(493410) + value + StringTable.get(493120) + value + StringTable.get(493120) +
                        t1 + StringTable.get(493125) + StringTable.get(393373) + StringTable.get(493423));
            html.append(StringTable.get(493434) + value + StringTable.get(493120) + value + StringTable.get(493120) +
                        t2 + StringTable.get(493125) + StringTable.get(393429) + StringTable.get(493423));
            html.append(StringTable.get(493447) + value + StringTable.get(493120) + value + StringTable.get(493120) +
                        t3 + StringTable.get(493125) + StringTable.get(393488) + StringTable.get(493423));
            html.append(StringTable.get(493460) + value + StringTable.get(493195));
            html.append(StringTable.get(493482) + value + StringTable.get(493195));
            html.append(StringTable.get(493504) + value + StringTable.get(493195));
        }

        html.append(StringTable.get(384382) + LF);
        html.append(StringTable.get(493526) + LF);

        return html.toString();
    }

    /**
     * Replaces the five HTML-special characters with entities and copies all other characters
     * unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The buffer starts at
     * the input length and grows as entities lengthen the output. A null input returns null, and
     * string concatenation then shows it as "null".
     */
    private static String escapeHtml(String s)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean isShowValues()
    {
        return showValues;
    }

    public boolean isShowLabels()
    {
        return showLabels;
    }

    public void setShowValues(boolean showValues)
    {
        this.showValues = showValues;
    }

    public void setShowLabels(boolean showLabels)
    {
        this.showLabels = showLabels;
    }

    public boolean isShowCount()
    {
        return showCount;
    }

    public void setShowCount(boolean showCount)
    {
        this.showCount = showCount;
    }

    public boolean isShowGroups()
    {
        return showGroups;
    }

    public boolean isShowOptions()
    {
        return showOptions;
    }

    public void setShowGroups(boolean showGroups)
    {
        this.showGroups = showGroups;
    }

    public void setShowOptions(boolean showOptions)
    {
        this.showOptions = showOptions;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * parseValue is not called here, so mode and itemId keep the values derived at construction.
     * buildValueTree still embeds this new string.
     */
    public void setValue(String value)
    {
        this.value = value;
    }

    public long getItemId()
    {
        return itemId;
    }

    /**
     * The new id is used by the list and survey branches on the next render, while the mode stays
     * unchanged.
     */
    public void setItemId(long itemId)
    {
        this.itemId = itemId;
    }
}
