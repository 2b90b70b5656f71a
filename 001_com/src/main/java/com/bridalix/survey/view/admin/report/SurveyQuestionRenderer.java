/*
 * Builds one text document for a whole survey by walking its questions in order and appending
 * string-table fragments into a single StringBuffer. renderSurvey owns the loop: for each question
 * it writes the question text through appendQuestionText, looks up that question's
 * ValidatorSettings in the rule list with findByFlag, and passes both to the append method for the
 * question's type. The type methods write into the caller's buffer and use the question's 1-based
 * position, through questionId, questionName, minName and maxName, to name their fields. A
 * non-null ValidatorSettings controls which choices are pre-marked and which bounds are
 * pre-filled.
 */
package com.bridalix.survey.view.admin.report;

import strings.StringTable;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

/**
 * All members are static and hold no state, so each call depends only on its arguments and the
 * buffer it is given.
 */
public class SurveyQuestionRenderer
{
    /**
     * Returns the finished buffer. Type codes 1 to 5 select a body writer. Any other code still
     * gets the question text and the wrapping fragments, but no body. The user's language is read
     * once and passed to the writers that translate labels.
     */
    public static String renderSurvey(User user, SurveyProxy survey, ArrayList rules) throws Exception
    {
        String language = user.getUserInfo().getLanguage();
        StringBuffer sb = new StringBuffer();
        // Declared outside the loop and reassigned for each question only when rules is non-null.
        // With a null rule list it stays null for every question, so no choices are marked and no
        // bounds are filled.
        ValidatorSettings backColor = null;
        // Questions are numbered from 1 to getQuestionCount(), both ends included. The number also
        // forms the field names through questionId and its sibling methods.
        for (int i = 1; i <= survey.getQuestionCount(); i++)
        {
            Question q = survey.getQuestionAt(i);
            sb.append(StringTable.get(472748));
            sb.append(i).append(StringTable.get(472780));
            appendQuestionText(sb, q);
            sb.append(StringTable.get(472815));
            if (rules != null)
                backColor = findByFlag(rules, q.getQuestionId());
            sb.append(StringTable.get(472874));
            switch (q.getQuestionType())
            {
                case 1:
                    appendEssay(sb, (QuestionRating) q, i, backColor);
                    break;
                case 2:
                    appendText(sb, (QuestionNumeric) q, i, backColor, language);
                    break;
                case 3:
                    appendOptions(sb, (QuestionMultiple) q, i, backColor, language);
                    break;
                case 4:
                    appendMatrix(sb, (QuestionMatrix) q, i, backColor, language);
                    break;
                case 5:
                    appendDropdown(sb, (QuestionDropdown) q, i, backColor, language);
                    break;
            }
            sb.append(StringTable.get(381915));
            // Adds the separator only between questions. With three questions it is written after
            // the first and second, not after the third, before the closing fragment.
            if (i < survey.getQuestionCount())
                sb.append(StringTable.get(472915));
        }
        sb.append(StringTable.get(472965));
        return sb.toString();
    }

    /**
     * Writes a single dropdown field named by questionId, one entry per dropdown item in list
     * order. When the dropdown allows multiple answers it adds a pair of choices valued 0 and 2
     * named by questionName. The backColor settings decide both which items are marked and which
     * of the two choices is pre-selected.
     */
    public static void appendDropdown(StringBuffer sb, QuestionDropdown q, int sessionIndex,
                                      ValidatorSettings backColor, String language)
    {
        Dropdown dropdown = q.getDropdown();
        ArrayList list = dropdown.getDropdownItems();
        int count = list.size();
        sb.append(StringTable.get(472608));
        sb.append(questionId(sessionIndex));
        sb.append(StringTable.get(472638));
        for (int i = 0; i < count; i++)
        {
            DropdownItem oi = (DropdownItem) list.get(i);
            String value = oi.getItemValue();
            String selected = "";
            // An item is marked when the settings hold an entry with the same item value, so
            // several items can be marked at once if several values match.
            if (backColor != null && backColor.findItemByValue(value) != null)
                selected = StringTable.get(247246);
            sb.append(StringTable.get(246915)).append(value).append(StringTable.get(185709)).append(selected).append(StringTable.get(1728));
            sb.append(oi.getItemName()).append(StringTable.get(447780));
        }
        sb.append(StringTable.get(472657));
        sb.append(Utilities.translate(StringTable.get(472680), language));
        sb.append(StringTable.get(434913));
        // The two-choice block appears only for multiple-answer dropdowns, so a single-answer
        // dropdown never writes a field under questionName.
        if (dropdown.getMultipleOn())
        {
            sb.append(StringTable.get(472712));
            sb.append(Utilities.translate(StringTable.get(470483), language));
            sb.append(StringTable.get(471736));
            sb.append(questionName(sessionIndex));
            sb.append(StringTable.get(3343));
            // The choice valued 0 is marked when there are no settings or their comparison is 0.
            // The choice valued 2 is marked only when comparison is 2. Any other comparison leaves
            // both unmarked.
            if (backColor != null)
            {
                if (backColor.getComparison() == 0)
                    sb.append(StringTable.get(471792));
            } else
                sb.append(StringTable.get(471792));
            sb.append(StringTable.get(471801)).append(0).append(StringTable.get(471809));
            sb.append(Utilities.translate(StringTable.get(471818), language));
            sb.append(StringTable.get(471851));
            sb.append(questionName(sessionIndex));
            sb.append(StringTable.get(3343));
            if (backColor != null && backColor.getComparison() == 2)
                sb.append(StringTable.get(471792));
            sb.append(StringTable.get(471801)).append(2).append(StringTable.get(471809));
            sb.append(Utilities.translate(StringTable.get(471906), language));
            sb.append(StringTable.get(381915));
        }
        sb.append(StringTable.get(380530));
    }

    /**
     * Writes a rating scale with getRatingLevel numbered lines. One header row numbers the lines,
     * then one row holds the min text, one input per line, the max text and an optional N/A input.
     * Each input is marked when the settings hold an entry at that line's index.
     */
    public static void appendEssay(StringBuffer sb, QuestionRating eq, int sessionIndex, ValidatorSettings backColor)
    {
        // A rating level of 0 or less writes no numbered lines and no inputs, leaving only the min
        // and max texts and the optional N/A parts.
        int rows = eq.getRatingLevel();
        sb.append(StringTable.get(472398));
        // Answer lines are numbered from 1 to rows. Index 0 is left for the N/A answer
        // below.
        for (int line = 1; line <= rows; line += 1)
            sb.append(StringTable.get(447363)).append(line).append(StringTable.get(256602));
        sb.append(StringTable.get(447381));
        // The N/A header cell is written only under getShowNA, and so is the matching N/A input
        // below, which keeps the header and input rows the same width.
        if (eq.getShowNA())
            sb.append(StringTable.get(343827)).append(eq.getNALabel()).append(StringTable.get(256602));
        sb.append(StringTable.get(472465));
        sb.append(eq.getMinText()).append(StringTable.get(256602));
        for (int line = 1; line <= rows; line += 1)
        {
            String selected1 = "";
            if (backColor != null && backColor.findItemByIndex(line) != null)
                selected1 = StringTable.get(379392);
            sb.append(StringTable.get(472488)).append(questionId(sessionIndex));
            sb.append(StringTable.get(471566)).append(line).append(StringTable.get(185736));
            sb.append(selected1).append(StringTable.get(447506));
        }
        sb.append(StringTable.get(343827)).append(eq.getMaxText()).append(StringTable.get(447519));
        if (eq.getShowNA())
        {
            String selected2 = "";
            // The N/A answer is looked up under index 0, which cannot clash with the
            // lines, since they start at 1.
            if (backColor != null && backColor.findItemByIndex(0) != null)
                selected2 = StringTable.get(379392);
            sb.append(StringTable.get(472543)).append(questionId(sessionIndex)).append(StringTable.get(185736));
            sb.append(selected2).append(StringTable.get(447506));
        }
        sb.append(StringTable.get(256608));
    }

    /**
     * Writes a min field and a max field named by minName and maxName. When settings exist, both
     * are pre-filled from their first range entry. Numeric type 1 reads the long bounds and any
     * other type reads the double bounds.
     */
    public static void appendText(StringBuffer sb, QuestionNumeric tq,
                                                    int sessionIndex, ValidatorSettings backColor,
                                                    String language)
    {
        CellValueRange range = null;
        // Only entry 0 of the settings is consulted. With no settings, or no entry there, both
        // fields are written empty.
        if (backColor != null)
            range = backColor.getItem(0);
        sb.append(Utilities.translate(StringTable.get(472177), language));
        sb.append(StringTable.get(472205)).append(minName(sessionIndex));
        sb.append(StringTable.get(472247));
        if (range != null)
        {
            // Numeric type 1 uses the long bounds. Every other numeric type uses the double bounds.
            if (tq.getNumericType() == 1)
            {
                // Long.MIN_VALUE counts as "no minimum": for a min of 5 the field gets 5, while a
                // min of Long.MIN_VALUE leaves the field empty.
                if (range.getMinLong() > Long.MIN_VALUE)
                    sb.append(range.getMinLong());
            } else
            {
                // The double minimum is written unless it equals Double.MIN_VALUE.
                if (range.getMinDouble() != Double.MIN_VALUE)
                    sb.append(range.getMinDouble());
            }
        }
        sb.append(StringTable.get(472277));
        sb.append(Utilities.translate(StringTable.get(472298), language));
        sb.append(StringTable.get(472326));
        sb.append(maxName(sessionIndex)).append(StringTable.get(472388));
        if (range != null)
        {
            if (tq.getNumericType() == 1)
            {
                // Long.MAX_VALUE counts as "no maximum" and leaves the max field empty.
                if (range.getMaxLong() < Long.MAX_VALUE)
                    sb.append(range.getMaxLong());
            } else
            {
                // The double maximum is written only when it is below Double.MAX_VALUE.
                if (range.getMaxDouble() < Double.MAX_VALUE)
                    sb.append(range.getMaxDouble());
            }
        }
        sb.append(StringTable.get(267090));
    }

    /**
     * Writes a grid of getRowCount rows by getColumnCount columns from the question's cell map. It
     * first writes an optional heading row for groups, then one row per y with each cell's
     * content, then the two-choice block valued 0 and 2 under questionName. Group background
     * colours come from containsCell, and checkbox-type cells are marked from the settings by
     * their x and y.
     */
    public static void appendMatrix(StringBuffer sb, QuestionMatrix questionDetails,
                                                         int sessionIndex, ValidatorSettings backColor,
                                                         String language)
    {
        QuestionMatrixCell cell;
        QuestionMatrixCell[][] cellMap;

        cellMap = questionDetails.getCells();
        QuestionMatrixGroup groups[] = questionDetails.getGroups();
        sb.append(StringTable.get(471932));

        // The heading row is written only if at least one group has a non-empty heading. Groups
        // with null or empty headings alone add no extra row.
        boolean yesGroup = false;
        if (groups != null)
        {
            for (int i = 0; i < groups.length; i++)
            {
                QuestionMatrixGroup g = groups[i];
                if (g.getHeading() != null && !g.getHeading().equals(""))
                {
                    yesGroup = true;
                }
            }
        }

        if (yesGroup)
        {
            sb.append(StringTable.get(379222));
            // x is advanced inside the loop when a heading spans several columns, so each column
            // is covered once: either by a group heading or by one filler cell.
            for (int x = 0; x < questionDetails.getColumnCount(); x += 1)
            {
                boolean grouped = false;
                groupsloop:
                for (int i = 0; i < groups.length; i++)
                {
                    QuestionMatrixGroup g = groups[i];
                    // Only groups starting on row 0 or 1 with a non-empty heading can put a
                    // heading in this row. Others are skipped here but still colour their cells
                    // below.
                    if (g.getStarty() >= 2 || g.getHeading() == null || g.getHeading().equals(""))
                        continue;
                    // The first group in array order that covers column x wins. Later overlapping
                    // groups are not used for that column.
                    if (g.getStartx() <= x && g.getEndx() >= x)
                    {
                        grouped = true;
                        sb.append(StringTable.get(446816));
                        // The span count is inclusive. A group from startx 1 to endx 3 gives 3,
                        // and x is set to 3, so the loop's step moves on to column 4.
                        sb.append(g.getEndx() - g.getStartx() + 1);
                        sb.append(StringTable.get(446867)).append(g.getHeading());
                        x = g.getEndx();
                        break groupsloop;
                    } // end if
                } // end groupsloop: for
                if (!grouped)
                {
                    sb.append(StringTable.get(384618));
                }
                sb.append(StringTable.get(256602));
            } // end for x
            sb.append(StringTable.get(379237));
        }

        for (int y = 0; y < questionDetails.getRowCount(); y += 1)
        { // for start
            sb.append(StringTable.get(379222));
            for (int x = 0; x < questionDetails.getColumnCount(); x += 1)
            {
                // The cell map is indexed column first, as [x][y], and a null entry writes the
                // empty-cell fragment.
                cell = cellMap[x][y];

                String cellBackColor = "";
                if (groups != null)
                {
                    if (groups.length > 0)
                    {
                        // Every group is checked without breaking, so when groups overlap, the
                        // last one in array order containing the cell sets its colour.
                        for (int i = 0; i < groups.length; i++)
                        {
                            if (groups[i].containsCell(x, y))
                            {
                                cellBackColor = groups[i].getBackgroundColor();
                            }
                        }
                    }
                }

                // Only a label cell (type 1) in the first column gets the opening fragment that
                // carries its text colour. Every other cell gets the plain opening.
                if (x == 0 && cell != null && cell.getType() == 1)
                {
                    sb.append(StringTable.get(446870));
                    sb.append(StringTable.get(446897)).append(cell.getTextColor()).append(StringTable.get(185736));
                } else
                {
                    sb.append(StringTable.get(446906));
                }
                sb.append(StringTable.get(446964)).append(cellBackColor).append(StringTable.get(1728));

                // Cell content
                if (cell == null)
                {
                    sb.append(StringTable.get(1596));
                } else
                {
                    switch (cell.getType())
                    {
                        case 1:
                            sb.append(cell.getLabel());
                            break;
                        case 2:
                            sb.append(StringTable.get(472029));
                            Dropdown dropdown = cell.getDropdown();
                            // With no dropdown label the first item's name is shown instead, so a
                            // dropdown without a label needs at least one item, or get(0) throws.
                            if (dropdown.getDropdownLabel() != null)
                            {
                                sb.append(dropdown.getDropdownLabel());
                            }
                            else
                            {
                                DropdownItem dropdownItem = (DropdownItem) dropdown.getDropdownItems().get(0);
                                sb.append(dropdownItem.getItemName());
                            }

                            sb.append(StringTable.get(472076));
                            break;
                        case 3:
                            // The field name joins the question id with the cell's x and y, so
                            // each cell in a question gets its own name. Example: x 2, y 1 is
                            // written as id, separator, 2, separator, 1.
                            sb.append(StringTable.get(472095)).append(questionId(sessionIndex)).append(StringTable.get(471566));
                            sb.append(x).append(StringTable.get(471307)).append(y).append(StringTable.get(3343));
                            if ((backColor != null) && (backColor.findItem(x, y) != null))
                            {
                                sb.append(StringTable.get(379392));
                            }
                            sb.append(StringTable.get(1728));
                            break;
                        // Types 3 and 4 write the same fragments, naming and marking, so they
                        // differ only where the settings or later readers treat them differently.
                        case 4:
                            sb.append(StringTable.get(472095)).append(questionId(sessionIndex)).append(StringTable.get(471566));
                            sb.append(x).append(StringTable.get(471307)).append(y).append(StringTable.get(3343));
                            if ((backColor != null) && (backColor.findItem(x, y) != null))
                            {
                                sb.append(StringTable.get(379392));
                            }
                            sb.append(StringTable.get(1728));
                            break;
                        // Types 5, 6 and 7 all become the same sized field, using the cell's
                        // getFieldSize.
                        case 5:
                        case 6:
                        case 7:
                            sb.append(StringTable.get(471398)).append(cell.getFieldSize());
                            sb.append(StringTable.get(1728));
                            break;
                        case 8:
                            sb.append(StringTable.get(447104)).append(cell.getLabel());
                            sb.append(StringTable.get(447118));
                            break;
                        default:
                            sb.append(StringTable.get(1596));
                            break;
                    }
                }

                sb.append(StringTable.get(256602));
            } // end for x
            sb.append(StringTable.get(379237));
        } // end for start
        sb.append(StringTable.get(380917));

        // Same two-choice rule as in appendDropdown, but here it is always written, whatever the
        // matrix holds.
        sb.append(StringTable.get(472140));
        sb.append(Utilities.translate(StringTable.get(470483), language));
        sb.append(StringTable.get(471736)).append(questionName(sessionIndex)).append(StringTable.get(3343));
        if (backColor != null)
        {
            if (backColor.getComparison() == 0)
                sb.append(StringTable.get(471792));
        } else
            sb.append(StringTable.get(471792));
        sb.append(StringTable.get(471801)).append(0).append(StringTable.get(471809));
        sb.append(Utilities.translate(StringTable.get(471818), language));
        sb.append(StringTable.get(471851)).append(questionName(sessionIndex)).append(StringTable.get(3343));
        if (backColor != null && backColor.getComparison() == 2)
            sb.append(StringTable.get(471792));
        sb.append(StringTable.get(471801)).append(2).append(StringTable.get(471809));
        sb.append(Utilities.translate(StringTable.get(471906), language));
        sb.append(StringTable.get(246401));
    }

    /**
     * Lays options out getColumnCount to a row, each with an input named from questionId and the
     * option index, an optional image and the option text. Returns the whole buffer as text,
     * including anything the caller appended earlier. When multiple answers are on it adds the
     * two-choice block valued 0 and 2, with 2 × columns as a span value.
     */
    public static String appendOptions(StringBuffer stringBuffer, QuestionMultiple questionDetails, int sessionIndex, ValidatorSettings backColor, String language)
    {
        String selected;
        String value;
        QuestionMultipleOption optionDetails;

        int columns = questionDetails.getColumnCount();

        int optionCount = questionDetails.getOptionCount();
        boolean newRow = true;
        // Layout state: column counts 1 to columns, and newRow opens a row before the next option.
        // With 2 columns and 5 options, rows are {0,1}, {2,3} and {4}. Rows close after options 1
        // and 3, and the third row is left to the fragment after the loop. A column count of 0 or
        // less never equals column, so every option shares one row.
        int column = 1;
        stringBuffer.append(StringTable.get(471461));
        for (int i = 0; i < optionCount; i += 1)
        {
            selected = "";
            if (backColor != null)
            {
                // An option is marked when the settings hold an entry at its 0-based index.
                if (backColor.findItemByIndex(i) != null)
                    selected = StringTable.get(379392);
            }
            if (newRow)
            {
                stringBuffer.append(StringTable.get(379222));
                newRow = false;
            }
            optionDetails = questionDetails.getOption(i);
            stringBuffer.append(StringTable.get(471469));
            stringBuffer.append(StringTable.get(384522));
            stringBuffer.append(StringTable.get(471499)).append(questionId(sessionIndex));
            stringBuffer.append(StringTable.get(471566)).append(i).append(StringTable.get(185736)).append(selected).append(StringTable.get(379762));
            // An image is written only when its path is non-null and not blank after trimming.
            if (optionDetails.getImage() != null && !optionDetails.getImage().trim().equals(""))
            {
                stringBuffer.append(StringTable.get(448013)).append(optionDetails.getImage());
                stringBuffer.append(StringTable.get(448037));
            }
            stringBuffer.append(StringTable.get(384618));
            value = optionDetails.getText();
            // For an option with a field, the last 11 characters of its text are dropped. A
            // 15-character text shows its first 4. Shorter texts are shown whole.
            if (optionDetails.getHasField() && value.length() >= 11)
                stringBuffer.append(value.substring(0, value.length() - 11));
            else
                stringBuffer.append(value);
            stringBuffer.append(StringTable.get(256602));
            // Only the last option, and only if it has a field, gets the alternative closing
            // fragment. A field option elsewhere gets the usual one.
            if (i == optionCount - 1 && optionDetails.getHasField())
                stringBuffer.append(StringTable.get(471576));
            else
                stringBuffer.append(StringTable.get(448188));
            stringBuffer.append(StringTable.get(256608));
            stringBuffer.append(StringTable.get(471645));
            // Closing the row here, right after the column that fills it, keeps an empty row from
            // being opened when the option count is an exact multiple of columns.
            if (column == columns)
            {
                newRow = true;
                column = 1;
            } else
                column += 1;
            if (newRow)
                stringBuffer.append(StringTable.get(379237));
        }
        stringBuffer.append(StringTable.get(381915));
        if (questionDetails.getMultipleOn())
        {
            stringBuffer.append(StringTable.get(471683)).append(columns * 2).append(StringTable.get(1728));
            stringBuffer.append(StringTable.get(471709)).append(columns * 2).append(StringTable.get(1728));
            stringBuffer.append(Utilities.translate(StringTable.get(470483), language));
            stringBuffer.append(StringTable.get(471736)).append(questionName(sessionIndex)).append(StringTable.get(3343));
            if (backColor != null)
            {
                if (backColor.getComparison() == 0)
                    stringBuffer.append(StringTable.get(471792));
            } else
                stringBuffer.append(StringTable.get(471792));
            stringBuffer.append(StringTable.get(471801)).append(0).append(StringTable.get(471809));
            stringBuffer.append(Utilities.translate(StringTable.get(471818), language));
            stringBuffer.append(StringTable.get(471851)).append(questionName(sessionIndex)).append(StringTable.get(3343));
            if (backColor != null && backColor.getComparison() == 2)
                stringBuffer.append(StringTable.get(471792));
            stringBuffer.append(StringTable.get(471801)).append(2).append(StringTable.get(471809));
            stringBuffer.append(Utilities.translate(StringTable.get(471906), language));
        }
        stringBuffer.append(StringTable.get(380530));
        return stringBuffer.toString();
    }

    /**
     * The base field name: a fixed prefix and the question position. Position 3 gives the prefix
     * followed by 3.
     */
    public static String questionId(int sessionIndex)
    {
        return StringTable.get(149863) + sessionIndex;
    }

    /**
     * The name shared by the two choices valued 0 and 2, kept apart from the base id by its
     * suffix.
     */
    public static String questionName(int sessionIndex)
    {
        return StringTable.get(149863) + sessionIndex + StringTable.get(471455);
    }

    /**
     * Name of the min field in appendText: the base id plus a suffix that differs from the max
     * suffix.
     */
    public static String minName(int sessionIndex)
    {
        return StringTable.get(149863) + sessionIndex + StringTable.get(471450);
    }

    /**
     * Name of the max field in appendText.
     */
    public static String maxName(int sessionIndex)
    {
        return StringTable.get(149863) + sessionIndex + StringTable.get(471445);
    }

    /**
     * Appends the question text, with its embedded field tags replaced by
     * the matching form fields.
     *
     * @param sb       The buffer to append to.
     * @param question The question to get the text for.
     */
    private static void appendQuestionText(StringBuffer sb, Question question) throws SurveyException2
    {
        // Line breaks are converted first, so tag positions are found in the converted text.
        String questionText = question.getQuestionText();
        questionText = Util.displayLineBreaks(questionText);
        // With no tag fields the text is copied as is, even if it holds tag markers.
        if (question.getTagFieldCount() == 0)
        {
            sb.append(questionText);
        } else
        {
            // end is the length of the unprocessed rest and tagSize is the length consumed by the
            // current tag, and the loop runs while something is left. An empty text writes
            // nothing.
            int end = questionText.length();
            int tagSize = 0;
            int numTag = 0;
            while (tagSize < end)
            {
                // Both markers are searched from the start of the remaining text, so the end
                // marker must not appear before the start marker.
                int startOfTag = questionText.indexOf(StringTable.get(376058));
                if (startOfTag < 0)
                {
                    sb.append(questionText);
                    tagSize = end;
                } else
                {
                    // tagSize covers everything up to and including the end marker. Example: a
                    // 20-character rest with the start marker at 5, an end marker at 8 and a
                    // marker length of 2 gives 10. Characters 0 to 4 are copied, then the field is
                    // written, and the rest becomes the last 10 characters.
                    tagSize = questionText.indexOf(StringTable.get(375939)) + StringTable.get(375939).length();

                    // Tag fields are used in marker order, so the nth marker in the text takes tag
                    // field n, counting from 0.
                    QuestionTagField tagField = question.getTagFieldAt(numTag);
                    sb.append(questionText.substring(0, startOfTag));

                    int tagFieldType = tagField.getTagFieldType();
                    // A tag type outside 1 to 5 writes no field, but its tag text is still cut out
                    // of the question text.
                    switch (tagFieldType)
                    {
                        case 2:
                            sb.append(StringTable.get(471309));
                            break;

                        case 3:
                        case 4:
                        case 5:
                            sb.append(StringTable.get(471398)).append(tagField.getFieldSize());
                            sb.append(StringTable.get(1728));
                            break;

                        case 1:
                            Dropdown dropdown = tagField.getDropdownOptions();
                            sb.append(StringTable.get(471357));
                            if (dropdown.getDropdownLabel() != null)
                            {
                                sb.append(dropdown.getDropdownLabel());
                            }
                            else
                            {
                                // With no dropdown label the first item's name is shown, so such a
                                // dropdown needs at least one item.
                                DropdownItem dropdownItem = (DropdownItem) dropdown.getDropdownItems().get(0);
                                sb.append(dropdownItem.getItemName());
                            }
                            sb.append(StringTable.get(246905));
                            sb.append(StringTable.get(246877));
                            break;
                    }
                    // The rest is shortened by the consumed length and tagSize is reset. When no
                    // start marker remains, the rest is appended and tagSize equals end, which
                    // ends the loop.
                    questionText = questionText.substring(tagSize);
                    numTag++;
                    end -= tagSize;
                    tagSize = 0;
                }
            }
        }
    }

    /**
     * Looks for the entry with the specified flag in the given list.
     *
     * @param rules The list to scan.
     * @param flag  The flag to look for.
     * @return The matching entry, if it is found; null
     *         otherwise.
     */
    private static ValidatorSettings findByFlag(ArrayList rules, long flag)
    {
        ValidatorSettings vs;
        if (rules != null)
        {
            // A linear scan in list order that returns the first entry whose flag matches. Later
            // entries with the same flag are never reached. An empty or null list gives null.
            for (int i = 0; i < rules.size(); i += 1)
            {
                vs = (ValidatorSettings) rules.get(i);
                if (vs.getFlag() == flag)
                    return vs;
            }
        }
        return null;
    }
}
