/*
 * Turns raw answer counts held by survey report objects into frequency tables and summary
 * statistics, and prepares cross-tab matrices for display. mergeQuestionPair relabels and reorders
 * a matrix's rows and columns from the two crossed questions and pads rating scales with empty
 * levels. It ends in computeTotals, which fills the bottom row and right column with sums and
 * gives every cell four percentages. The compute*Statistics methods derive relative, cumulative
 * and adjusted frequencies from an indexes array and, when chart attribute flag 2 is set, a mean,
 * median, range, variance and deviation through findMedian and computeVariance;
 * computeMatrixStatistics dispatches grid cells to them by element type. The private sort helpers
 * reorder labels by ids or sizes taken from an ordered string list, moving matrix rows or columns
 * along with them.
 */
package app.report;

import survey.model.Chart2;
import survey.model.Element2;
import survey.model.Form;
import survey.model.Grid;
import survey.model.Matrix;
import survey.model.RatingQuestion;
import survey.model.Range;
import survey.model.ScaleQuestion;
import survey.model.Section;
import survey.model.TextQuestion;

import app.strings.StringTable;

import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Question2's statistics members stand in the order of 003's ReportQuestionBean (indexes, counts,
 * weights, scores, means, variances = absolute, cumulative absolute, relative, cumulative relative,
 * adjusted and cumulative adjusted frequencies; minimum, maximum, step, average, median, total =
 * average, median, min, max, variance, standard deviation; firstId/lastId = question and survey
 * respondent counts), as ChartBuilder and ReportFileWriter read them.
 */
public class AuditLog {
    /**
     * Merges a question pair
     */
    protected static void mergeQuestionPair(Question xtab, Question xtabOption, Matrix m, ChartAttributes chartAttributes)
    {
        ScaleQuestion[][] cells = m.getCells();
        ListItem[] rows = m.getRows();
        ListItem[] columns = m.getColumns();

        // answerCount is the width of the first row, including the trailing totals column; an
        // empty cells array throws here.
        int answerCount = cells[0].length;

        // From here on xtab drives the rows and xtabOption the columns; an invisible matrix stores
        // them the other way round, so the two are swapped first.
        if (!m.isVisible()) {
            Question  tmp  = xtabOption;
            xtabOption     = xtab;
            xtab           = tmp;
        }

        if (xtab.getQuestionType() == Question.QUESTION_RATING)
        {
            QuestionRating eq = (QuestionRating)xtab;
            // With getShowNA on, the scale gains a level and labels start at "0" instead of "1": a
            // rating level of 5 gives n = 6 and expected labels "0" to "5", otherwise n = 5 with
            // labels "1" to "5".
            boolean spell = eq.getShowNA();
            int n = eq.getRatingLevel();
            int indexAdjust = 1;
            int listIndex = 0;
            if (spell)
            {
                n++;
                indexAdjust = 0;
            }

            // Padding happens only when some levels have no row. Existing rows are matched in
            // order against the expected label sequence, so they must already be ascending, and a
            // row that does not equal the next expected label is never copied. Example: level 5,
            // no NA, rows "1","3","4" give "1", new "2", "3", "4", new "5", and newCells gets six
            // rows, the last for totals.
            if (rows.length < n)
            {
                ListItem[] c = new ListItem[n];
                ScaleQuestion[][] newCells = new ScaleQuestion[n + 1][answerCount];
                for (int i = 0; i < n; i++)
                {
                    if ((listIndex < rows.length) &&
                        (rows[listIndex].getListItemName().equals("" + (i + indexAdjust) ) ))
                    {
                        c[i] = rows[listIndex];
                        newCells[i] = cells[listIndex];
                        listIndex++;
                    }
                    else
                    {
                        // A missing level gets a zero-id label and a cell row whose only filled
                        // cell is the last one, the row-total slot; its data cells stay null,
                        // which computeTotals skips.
                        c[i] = new ListItem(0L, "" + (i + indexAdjust));
                        ScaleQuestion[] q = new ScaleQuestion[answerCount];
                        q[answerCount - 1] = new ScaleQuestion(0L);
                        newCells[i] = q;
                    }
                }
                // Index n is the totals row, with every cell present so computeTotals can write
                // column sums into it.
                ScaleQuestion[] q = new ScaleQuestion[answerCount];
                for (int j = 0; j < q.length; j++)
                {
                    q[j] = new ScaleQuestion(0L);
                }
                newCells[n] = q;

                m.setRows(c);
                m.setCells(newCells);
            }
            // Re-read so the following steps see the padded arrays when padding occurred.
            cells = m.getCells();
            rows = m.getRows();
            // This check runs whether or not padding happened. If the first row's label equals
            // string-table entry 311669, that row and its cells move to the end, every other row
            // shifting up one, and the moved row is renamed to the question's NA label.
            if (eq.getShowNA())
            {
                if (rows[0].getListItemName().equals(StringTable.getString(311669)))
                {
                    ListItem x =rows[0];
                    ScaleQuestion[] y = cells[0];
                    for (int i = 1; i < rows.length; i++)
                    {
                        rows[i - 1] = rows[i];
                        cells[i - 1] = cells[i];
                    }
                    // cells[rows.length - 1] is the last labelled row, so a trailing totals row in
                    // cells, as padding creates, is not moved.
                    cells[rows.length - 1] = y;
                    rows[rows.length - 1] = x;

                    rows[rows.length - 1].setListItemName(eq.getNALabel());
                }
            }

            // The prompt is appended to the first row label and the hint to row getRatingLevel() - 1,
            // each wrapped in string-table text. With spell check on, that hint row is not the
            // last row, which holds the default answer.
            StringBuffer buf = new StringBuffer();

            buf.append(rows[0].getListItemName());
            buf.append(StringTable.getString(92506)).append(eq.getMinText()).append(StringTable.getString(325));
            rows[0].setListItemName(buf.toString());

            // The buffer is cleared so the max label starts from the target row's own name, not
            // from the first row's decorated text.
            buf.delete(0, buf.length());
            buf.append(rows[eq.getRatingLevel() - 1].getListItemName());
            buf.append(StringTable.getString(92506)).append(eq.getMaxText()).append(StringTable.getString(325));
            rows[eq.getRatingLevel() - 1].setListItemName(buf.toString());
        }
        else if (xtab.getQuestionType() == Question.QUESTION_MULTIPLE)
        {
            QuestionMultiple q = (QuestionMultiple)xtab;
            // Row labels arrive as option indexes in text form; Integer.parseInt throws
            // NumberFormatException on a non-numeric label. Each label is replaced by that
            // option's text.
            for (int i = 0; i < rows.length; i++)
            {
                int index = Integer.parseInt(rows[i].getListItemName());
                String val = q.getOption(index).getText();
                rows[i].setListItemName(val);
            }

            // Rows are then reordered into the question's option order, carrying their cell rows
            // along because rowsAndCols is true.
            assignIdsAndSort(q.getOptionTexts(), rows, cells, true);

            TextFormatter.numberListItems(rows);
        }
        else if (xtab.getQuestionType() == Question.QUESTION_DROPDOWN)
        {
            QuestionDropdown q = (QuestionDropdown)xtab;
            // Dropdown row labels are compared with the item values directly, so no index-to-text
            // step is needed.
            String[] texts = q.getDropdown().getItemValuesAsStringArray();

            assignIdsAndSort(texts, rows, cells, true);

            TextFormatter.numberListItems(rows);
        }

        if (xtabOption.getQuestionType() == Question.QUESTION_RATING)
        {
            QuestionRating eq = (QuestionRating)xtabOption;
            boolean spell = eq.getShowNA();
            int n = eq.getRatingLevel();
            int indexAdjust = 1;
            int listIndex = 0;
            if (spell)
            {
                n++;
                indexAdjust = 0;
            }

            // Column padding mirrors the row case but first bubble-sorts the columns with
            // Utilities.compareLabels, since the in-order matching below needs ascending labels.
            // Each swap moves the matching cell in the first rows.length rows.
            if (columns.length < n)
            {
                // bubble sort column labels
                for (int i = columns.length; --i >= 0;)
                {
                    for (int j = 0; j < i; j++)
                    {
                        if (Utilities.compareLabels(columns[j].getListItemName(), columns[j + 1].getListItemName()) > 0)
                        {
                            ListItem k = columns[j];
                            columns[j] = columns[j + 1];
                            columns[j + 1] = k;

                            // swap cells
                            for (int k1 = 0; k1 < rows.length; k1++)
                            {
                                ScaleQuestion q = cells[k1][j];
                                cells[k1][j] = cells[k1][j + 1];
                                cells[k1][j + 1] = q;
                            }
                        }
                    }
                }

                ListItem[] c = new ListItem[n];
                // newCells keeps the current row count and gets n + 1 columns, the last for row
                // totals.
                ScaleQuestion[][] newCells = new ScaleQuestion[cells.length][n + 1];
                for (int i = 0; i < n; i++)
                {
                    if ((listIndex < columns.length) &&
                        (columns[listIndex].getListItemName().equals("" + (i + indexAdjust) ) ))
                    {
                        c[i] = columns[listIndex];
                       for (int j = 0; j < cells.length; j++)
                       {
                           newCells[j][i] = cells[j][listIndex];
                       }
                        listIndex++;
                    }
                    else
                    {
                        // A missing level's column is null in every row, so computeTotals treats
                        // it as empty.
                        c[i] = new ListItem(0L, "" + (i + indexAdjust));
                        for (int j = 0; j < cells.length; j++)
                        {
                            newCells[j][i] = null;
                        }
                    }

                    // The bottom row is the totals row; its entry for each level is replaced by a
                    // fresh zero cell, overwriting whatever was copied from the old bottom row.
                    newCells[newCells.length - 1][i] = new ScaleQuestion(0L);
                }
                m.setColumns(c);
                m.setCells(newCells);
                columns = m.getColumns();
                cells = m.getCells();
                // Unlike the row side, the NA rotation and the min and max label text for columns
                // run only inside this padding branch.
                if (eq.getShowNA())
                {
                    if (columns[0].getListItemName().equals(StringTable.getString(311669)))
                    {
                        // Successive swapColumns calls carry the first column step by step to the
                        // end, the same rotation as for rows, moving the cells of every row.
                        for (int i = 1; i < columns.length; i++)
                        {
                            swapColumns(cells, i, i-1);

                            ListItem k = columns[i-1];
                            columns[i-1] = columns[i];
                            columns[i] = k;
                        }
                        columns[columns.length - 1].setListItemName(eq.getNALabel());
                    }
                }
                // Column index n was not filled by the loop above, so each row's last cell is
                // created here for computeTotals to write the row total into.
                for (int i = 0; i < cells.length; i++)
                {
                    cells[i][cells[0].length - 1] = new ScaleQuestion(0L);
                }

                StringBuffer buf = new StringBuffer();

                // The min and max texts are attached to columns 0 and getRatingLevel() - 1 in the
                // same way as for rows.
                buf.append(columns[0].getListItemName());
                buf.append(StringTable.getString(92506)).append(eq.getMinText()).append(StringTable.getString(325));
                columns[0].setListItemName(buf.toString());

                buf.delete(0, buf.length());
                buf.append(columns[eq.getRatingLevel() - 1].getListItemName());
                buf.append(StringTable.getString(92506)).append(eq.getMaxText()).append(StringTable.getString(325));
                columns[eq.getRatingLevel() - 1].setListItemName(buf.toString());
            }
        }
        else if (xtabOption.getQuestionType() == Question.QUESTION_MULTIPLE)
        {
            QuestionMultiple q = (QuestionMultiple)xtabOption;
            for (int i = 0; i < columns.length; i++)
            {
                // As for rows, each numeric label is parsed and replaced by the option text.
                int index = Integer.parseInt(columns[i].getListItemName());
                String answer = q.getOption(index).getText();
                columns[i].setListItemName(answer);
            }
            // rowsAndCols false makes the sort move whole columns of cells instead of rows.
            assignIdsAndSort(q.getOptionTexts(), columns, cells, false);

            TextFormatter.numberListItems(columns);
        }
        else if (xtabOption.getQuestionType() == Question.QUESTION_DROPDOWN)
        {
            QuestionDropdown q = (QuestionDropdown)xtabOption;

            String[] texts = q.getDropdown().getItemValuesAsStringArray();

            assignIdsAndSort(texts, columns, cells, false);

            TextFormatter.numberListItems(columns);
        }

        // Totals are computed last, after every reorder, so the sums land in the final last row
        // and column. isShuffled makes the matrix's own grand total the percentage base instead of
        // getHeight.
        computeTotals(cells, m.getHeight(), m.isShuffled());
    }

    /**
     * Computes statistics for a single-answer question
     */
    protected static void computeSingleStatistics(Chart2 chart, ChartAttributes chartAttributes)
    {
        // Nothing is computed unless chart attribute flag 2 is set, whereas the other compute
        // methods fill the frequency tables regardless and gate only the averages.
        if (!chartAttributes.isFlagSet(2))
        {
            return;
        }
        // A null indexes array means there are no counts, and the chart is left untouched.
        int[] counts = chart.getIndexes();

        if (counts == null)
        {
            return;
        }

        int total0 = 0;

        int len = counts.length;

        int[] cumulativeCounts = new int[len];
        double[] percentages = new double[len];
        double[] cumulativePercentages = new double[len];
        double[] responsePercentages = new double[len];
        double[] cumulativeResponsePercentages = new double[len];

        int z1 = 0;
        double z2 = 0;
        double z3 = 0;

        // c0 (last id) is the base for relative percentages and c1 (first id) the base for
        // adjusted ones.
        long c0 = chart.getLastId();
        long c1 = chart.getFirstId();

        for (int i = 0; i < len; i++)
        {
            double t0 = 0;
            double t1 = 0;
            double t2 = 0;

            t0 = counts[i];

            // Zero counts skip the division, so an entry with no answers reports 0 even when a
            // base is 0. Example: counts {3,1}, last id 8, first id 4 give relative {37.5, 12.5},
            // cumulative counts {3, 4}, cumulative relative {37.5, 50}, adjusted {75, 25} and
            // cumulative adjusted {75, 100}.
            if (t0 > 0)
            {
                t1 = (t0 * 100.0) / c0;
                t2 = (t0 * 100.0) / c1;
            }

            percentages[i] = t1;

            responsePercentages[i] = t2;

            total0 += t0;
            z1 = total0;
            z2 += t1;
            z3 += t2;

            cumulativeCounts[i] = z1;
            cumulativePercentages[i] = z2;
            cumulativeResponsePercentages[i] = z3;
        }
        chart.setWeights(percentages);
        chart.setCounts(cumulativeCounts);
        chart.setScores(cumulativePercentages);
        chart.setMeans(responsePercentages);
        chart.setVariances(cumulativeResponsePercentages);

        // The square root is taken of the value already held in the median member, which this
        // method does not write.
        chart.setTotal(new Double(Math.sqrt(chart.getMedian().doubleValue())));
    }

    /**
     * Computes statistics for a range item
     */
    protected static void computeRangeStatistics(TextQuestion range, ChartAttributes chartAttributes)
    {
        // rangeFrom and rangeTo track the lowest and highest rank with a nonzero count; they are
        // stored as step and average below.
        int rangeFrom = 0,
            rangeTo   = 0;

        int[] counts = range.getIndexes();

        double total1 = 0;

        int len = counts.length;

        int[] cumulativeCounts = new int[len];
        double[] percentages = new double[len];
        double[] cumulativePercentages = new double[len];
        double[] responsePercentages = new double[len];
        double[] cumulativeResponsePercentages = new double[len];

        // t1 (last id) and t2 (first id) are the percentage bases; t2 is also the respondent count
        // used for mean, median and variance.
        long t1 = range.getLastId();
        long t2 = range.getFirstId();

        int z0 = 0;
        int z1 = 0;
        double z2 = 0;
        double z3 = 0;
        boolean minSeen = false;

        for (int i = 0; i < len; i++)
        {
            // A multiline range starts at rank 0 at index 0, which is kept out of the mean and the
            // range; otherwise index i is rank i + 1.
            int rank=0;
            if (range.isMultiline())
            {
                rank = i;
            }
            else
            {
                rank = i + 1;
            }
            int t0 = counts[i];

            double val0 = 0;
            double val1 = 0;
            if (t0 > 0)
            {
                val0 = (t0 * 100.0) / t1;
                val1 = (t0 * 100.0) / t2;
            }

            percentages[i] = val0;
            responsePercentages[i] = val1;

            z1 += t0;
            z2 += val0;
            z3 += val1;

            cumulativeCounts[i] = z1;
            cumulativePercentages[i] = z2;
            cumulativeResponsePercentages[i] = z3;

            // The rank-0 entry still counts in the frequency tables above but not in the weighted
            // sum or the min and max ranks.
            if (range.isMultiline() && (i == 0))
            {
                // skip the first row once
                continue;
            }

            // Before the first nonzero count, rangeFrom follows the current rank, so with all
            // counts zero it ends at the last rank while rangeTo stays 0. Example: counts
            // {0,2,0,5}, not multiline, give rangeFrom 2, rangeTo 4 and weighted sum 2*2 + 5*4 =
            // 24.
            z0 += t0 * rank;
            if (t0 > 0)
            {
                rangeTo = rank;
                if (!minSeen)
                {
                    rangeFrom = rank;
                    minSeen = true;
                }
            }
            else
            if (!minSeen)
            {
                rangeFrom = rank;
            }
        }
        range.setWeights(percentages);
        range.setCounts(cumulativeCounts);
        range.setScores(cumulativePercentages);
        range.setMeans(responsePercentages);
        range.setVariances(cumulativeResponsePercentages);

        // Frequencies are stored whatever the flag; mean, median, range, variance and deviation
        // are computed only with flag 2 and a nonzero first id.
        if (chartAttributes.isFlagSet(2))
        {
            if (t2 == 0)
            {
               return;
            }

            // Respondents at rank 0 are removed from the base so the mean covers only ranks 1 and
            // up; the zero check above runs before this subtraction.
            if (range.isMultiline())
            {
                t2 -= counts[0];
            }
            range.setMinimum(new Double((double)z0 / t2));

            // For multiline, s takes getMaxLength() counts starting after index 0, so index 0 of s
            // is rank 1, matching findMedian and computeVariance, which treat index i as value i +
            // 1; counts must then hold at least getMaxLength() + 1 entries or arraycopy throws.
            // Otherwise s stays unused.
            int rss = range.getMaxLength();
            int[] s = new int[rss];

            if (range.isMultiline())
            {
                System.arraycopy(counts, 1, s, 0, rss);
            }

            if (range.isMultiline())
            {
                total1 = findMedian(s, t2);
            }
            else
            {
                total1 = findMedian(counts, t2);
            }
            // findMedian returns a zero-based index, and adding 1 turns it into a rank.
            range.setMaximum(new Double(total1 + 1.0));
            range.setStep(new Double(rangeFrom));
            range.setAverage(new Double(rangeTo));

            double z5 = 0;
            if (range.isMultiline())
            {
                // The variance is measured around the mean just stored as minimum, unboxed from
                // the Double.
                z5 = computeVariance(s, range.getMinimum(), t2);
            }
            else
            {
                z5 = computeVariance(counts, range.getMinimum(), t2);
            }
            range.setMedian(new Double(z5));

            range.setTotal(new Double(Math.sqrt(range.getMedian().doubleValue())));
        }
    }

    /**
     * Computes statistics for a weighted question
     */
    protected static void computeWeightedStatistics(RatingQuestion iq, ChartAttributes chartAttributes)
    {
        int[] counts = iq.getIndexes();

        int total0 = 0;
        double total1 = 0;

        int len = counts.length;

        int[] cumulativeCounts = new int[len];
        double[] percentages = new double[len];
        double[] cumulativePercentages = new double[len];
        double[] responsePercentages = new double[len];
        double[] cumulativeResponsePercentages = new double[len];

        // t3 (last id) and t4 (first id) are the default percentage bases.
        long t3 = iq.getLastId();
        long t4 = iq.getFirstId();

        // The total of all counts is stored with setWeight. For a required question it replaces
        // both bases, so relative and adjusted percentages then match and add up to 100 when any
        // count is nonzero.
        long sum = sumCounts(counts);

        iq.setWeight(sum);

        if (iq.isRequired())
        {
            t3 = sum;
            t4 = sum;
        }

        int min = 0,
            max = 0,
            x1 = 0;
        double total4 = 0,
               total5 = 0;
        boolean valueSeen = false;

        for (int i = 0; i < len; i++)
        {
            // Index i stands for rating i + 1; total0 accumulates count times rating for the mean,
            // and min and max follow the same first and last nonzero rule as the range method.
            int rank = i + 1;
            int t0 = counts[i];
            double total3 = 0,
                   total6 = 0;

            if (t0 > 0)
            {
                total3 = (t0 * 100.0) / t3;
                total6 = (t0 * 100.0) / t4;
            }

            percentages[i]       = total3;
            responsePercentages[i] = total6;

            x1 += t0;
            total4 += total3;
            total5 += total6;
            cumulativeCounts[i]            = x1;
            cumulativePercentages[i]       = total4;
            cumulativeResponsePercentages[i] = total5;

            total0 += t0 * rank;

            if ((t0 > 0))
            {
                max = rank;
                if (!valueSeen)
                {
                    min = rank;
                    valueSeen = true;
                }
            }
            else
            if (!valueSeen)
            {
                min = rank;
            }
        }
        iq.setWeights(percentages);
        iq.setCounts(cumulativeCounts);
        iq.setScores(cumulativePercentages);
        iq.setMeans(responsePercentages);
        iq.setVariances(cumulativeResponsePercentages);

        if (chartAttributes.isFlagSet(2))
        {
            if (t4 == 0)
            {
                return;
            }

            // Example: counts {2,3,1} with base 6 give mean 11/6, about 1.83, median index 1 and
            // so median 2, min 1 and max 3.
            iq.setMinimum(new Double((double)total0 / t4));

            total1 = findMedian(counts, t4);
            total1 += 1.0;

            iq.setMaximum(new Double(total1));
            iq.setAverage(new Double(max));
            iq.setStep(new Double(min));

            double variance = computeVariance(counts, iq.getMinimum().doubleValue(), t4);
            iq.setMedian(new Double(variance));

            iq.setTotal(new Double(Math.sqrt(iq.getMedian().doubleValue())));
        }
    }

 /**
     * Computes statistics for a dropdown-menu section
     */
    protected static void computeDropdownStatistics(Section dropdown, ChartAttributes chartAttributes, Dropdown data)
    {
        // The section's question list holds Range objects and is changed in place. First each
        // dropdown value without a range gets an empty one, then each range takes its value's
        // position as size, and the list is sorted into dropdown order.
        ArrayList ranges = dropdown.getQuestions();

        String[] s = data.getItemValuesAsStringArray();
        addMissingRanges(s, ranges);
        assignSizesAndSort(s, ranges);

        int len = ranges.size();
        int[] counts = new int[len];

        int[] cumulativeCounts = new int[len];
        double[] percentages = new double[len];
        double[] cumulativePercentages = new double[len];
        double[] responsePercentages = new double[len];
        double[] cumulativeResponsePercentages = new double[len];

        int total0 = 0,
            max = 0,
            min = 0,
            z1 = 0,
            y0 = 0;
        double value4 = 0,
               value3 = 0,
               total4 = 0,
               total5 = 0;
        boolean valueSeen = false;

        long t3 = dropdown.getLastId();
        long t4 = dropdown.getFirstId();

        // setup ranks
        for (int i = 0; i < ranges.size(); i++)
        {
            Range range = (Range)ranges.get(i);

            // total of all ranks, stored with setId() below
            total0+= range.getRank();
        }
        dropdown.setId(total0);

        // A required section uses the answer total as both bases; otherwise last and first id
        // serve as for the other questions.
        if (dropdown.isRequired())
        {
            t3 = total0;
            t4 = total0;
        }

        for (int i = 0; i < ranges.size(); i++)
        {
            int rank = i + 1;

            Range range = (Range)ranges.get(i);

            int current = range.getRank();

            // Besides the chart arrays, each range records its share of total0 as min value, its
            // cumulative count as count and the cumulative share as max value, always against
            // total0 even when the bases are last and first id. Example: ranks {1,3} give min
            // values 25 and 75, counts 1 and 4, and max values 25 and 100.
            value3 = 100.0 * current / total0;
            range.setMinValue(value3);

            z1+= current;
            range.setCount(z1);
            value4 = 100.0 * z1 / total0;
            range.setMaxValue(value4);

            // counts is rebuilt in sorted order and stored as the section's indexes, so position i
            // is dropdown value i, counted as rank i + 1.
            counts[i] = current;

            double total3 = 0,
                   total6 = 0;

            if (current > 0)
            {
                total3 = (current * 100.0) / t3;

                total6 = (current * 100.0) / t4;
            }

            percentages[i] = total3;

            responsePercentages[i] = total6;

            total4 += total3;
            total5 += total6;

            cumulativeCounts[i]            = z1;
            cumulativePercentages[i]       = total4;
            cumulativeResponsePercentages[i] = total5;

            y0 += current * rank;

            if ((current > 0))
            {
                max = rank;
                if (!valueSeen)
                {
                    min = rank;
                    valueSeen = true;
                }
            }
            else
            if (!valueSeen)
            {
                min = rank;
            }
        }

        dropdown.setIndexes(counts);

        dropdown.setWeights(percentages);
        dropdown.setCounts(cumulativeCounts);
        dropdown.setScores(cumulativePercentages);
        dropdown.setMeans(responsePercentages);
        dropdown.setVariances(cumulativeResponsePercentages);

        if (chartAttributes.isFlagSet(2))
        {
            if (t4 == 0)
            {
                return;
            }
            // Same mean, median, min, max, variance and deviation steps as
            // computeWeightedStatistics, over the rebuilt counts.
            dropdown.setMinimum(new Double((double)y0 / t4));
            double total1 = findMedian(counts, t4);
            total1 += 1.0;

            dropdown.setMaximum(new Double(total1));
            dropdown.setAverage(new Double(max));
            dropdown.setStep(new Double(min));

            total4 = computeVariance(counts, dropdown.getMinimum().doubleValue(), t4);

            dropdown.setMedian(new Double(total4));

            dropdown.setTotal(new Double(Math.sqrt(dropdown.getMedian().doubleValue())));
        }
    }

    /**
     * Computes statistics for binary cells
     */
    protected static void computeBinaryStatistics(ScaleQuestion sq, ChartAttributes chartAttributes)
    {
        // The last id is copied to the first id, so both respondent counts equal the cell's total.
        long c = sq.getLastId();
        sq.setFirstId(c);

        // The cell's id holds the count for one answer, and the rest of the total is the other. A
        // total of 10 with id 4 gives counts {4,6}, minimum 40, maximum 60, first id 10 and count 6.
        int endCount   = new Long(sq.getId()).intValue();
        int startCount = new Long(c - endCount).intValue();

        sq.setCount(startCount);

        double startValue = 0;
        double endValue   = 0;

        // Each share is computed only when its count is positive; a total of 0 with id 0 leaves
        // both shares at 0 without dividing.
        if (endCount > 0)
        {
            startValue = (endCount * 100.0) / c;
        }

        if (startCount > 0)
        {
            endValue = (startCount * 100.0) / c;
        }

        sq.setMinimum(startValue);
        sq.setMaximum(endValue);

        // The two-entry indexes and weights list the id count first and the remainder second.
        int len = 2;

        int[] counts = new int[len];
        double[] percentages = new double[len];

        counts[0]      = endCount;
        counts[1]      = startCount;
        percentages[0] = startValue;
        percentages[1] = endValue;

        sq.setIndexes(counts);
        sq.setWeights(percentages);
    }

    /**
     * Computes statistics for a matrix-style question
     */
    protected static void computeMatrixStatistics(QuestionMatrix iq, Grid g, ChartAttributes chartAttributes)
    {
        Element2[][] elements = g.getCells();

        // Cells that belong to a group are handled only when the group's type is 5; other grouped
        // cells and empty cells are skipped.
        for (int i = 0; i < elements.length; i++)
        {
            for (int j = 0; j < elements[i].length; j++)
            {
                QuestionMatrixGroup group = iq.getGroupAt(i, j);
                if ((group != null) &&
                    (group.getGroupType() != 5))
                {
                    continue;
                }
                Element2 element = elements[i][j];

                if (element == null)
                {
                    continue;
                }

                // The element's runtime type picks the statistic: a Chart2 gets single-answer
                // statistics, a Section gets dropdown statistics with the dropdown of the matching
                // question cell, and an ungrouped ScaleQuestion gets binary statistics.
                if (element instanceof Chart2)
                {
                    computeSingleStatistics((Chart2)element, chartAttributes);
                }

                if (element instanceof Section)
                {
                    Section s = (Section)element;
                    computeDropdownStatistics(s, chartAttributes, iq.getCell(i, j).getDropdown());
                }

                if (element instanceof ScaleQuestion)
                {
                    if (group == null)
                    {
                        computeBinaryStatistics((ScaleQuestion)element, chartAttributes);
                    }
                }
            }
        }

        // Each row form carrying a matrix has its cells copied into an array one row and one
        // column larger, whose new last row and column hold fresh cells for computeTotals to fill;
        // the grid's total is the base unless the matrix is shuffled. A matrix with no rows throws
        // at cells[0].
        ArrayList forms = g.getRows();

        for (int i = 0; i < forms.size(); i++)
        {
            Matrix q = ((Form)forms.get(i)).getMatrix();

            if (q == null)
            {
                continue;
            }
            ScaleQuestion[][] cells = q.getCells();
            ScaleQuestion[][] x1 = new ScaleQuestion[cells.length + 1][cells[0].length + 1];

            for (int j = 0; j < cells.length; j++)
            {
                for (int k = 0; k < cells[0].length; k++)
                {
                    x1[j][k] = cells[j][k];
                }
            }
            for (int j = 0; j < x1.length; j++)
            {
                // The bottom-right cell is created here and then replaced by the next loop.
                x1[j][x1[0].length - 1] = new ScaleQuestion();
            }
            for (int j = 0; j < x1[0].length; j++)
            {
                x1[x1.length - 1][j] = new ScaleQuestion();
            }

            q.setCells(x1);
            computeTotals(x1, g.getTotal(), q.isShuffled());
        }
    }

    /**
     * Swaps table columns
     */
    private static void swapColumns(ScaleQuestion[][] cells, int i, int j)
    {
        // Swaps entries i and j in every row, so the order of the two indexes does not matter.
        for (int k = 0; k < cells.length; k++)
        {
            ScaleQuestion x = cells[k][j];
            cells[k][j] = cells[k][i];
            cells[k][i] = x;
        }
    }

    /**
     * Recursively sorts the cells.
     * This algorithm picks the middle-most element as a pivot.
     * @param p Elements array
     * @param q Cells array
     * @param i Start index
     * @param j End index
     * @param rowsAndCols true to move whole rows, false to move columns
     */
    private static void sortItemsAndCells(ListItem[] p, ScaleQuestion[][] q, int i, int j, boolean rowsAndCols)
    {
        // Partitions on getListItemId around the middle element; every label swap is repeated on
        // the cell rows, or on the two column positions of each row, so labels and data stay
        // aligned. Equal ids may end up in either order. Example: ids {2,0,1} become {0,2,1} after
        // the first pass, then the right part sorts to {0,1,2}.
        int k = i;
        int l = j;
        if (j > i)
        {
            ListItem pivot = p[(i + j) / 2];
            while (k <= l)
            {
                while ((k < j) && (p[k].getListItemId() < pivot.getListItemId()))
                {
                    k++;
                }
                while ((l > i) && (p[l].getListItemId() > pivot.getListItemId()))
                {
                    l--;
                }
                if (k <= l)
                {
                    ListItem x = p[k];
                    p[k] = p[l];
                    p[l] = x;

                    if (rowsAndCols)
                    {
                        ScaleQuestion[] x1 = q[k];
                        q[k] = q[l];
                        q[l] = x1;
                    }
                    else
                    {
                        // swap columns
                        for (int k3 = 0; k3 < q.length; k3++)
                        {
                            ScaleQuestion x1 = q[k3][k];
                            q[k3][k] = q[k3][l];
                            q[k3][l] = x1;
                        }
                    }

                    k++; l--;
                }
            }
            if (i < l) sortItemsAndCells(p, q, i, l, rowsAndCols);
            if (k < j) sortItemsAndCells(p, q, k, j, rowsAndCols);
        }
    }

    /**
     * Recursively sorts the given range questions.
     * This algorithm picks the middle-most element as a pivot.
     * @param ranges List of range items
     * @param i Start index
     * @param j End index
     */
    private static void sortRanges(ArrayList ranges, int i, int j)
    {
        // Same partition scheme as sortItemsAndCells, keyed on getSize and moving only the list
        // entries.
        int k = i;
        int l = j;
        if (j > i)
        {
            Range pivot = (Range)ranges.get((i+j)/2);
            while (k<=l)
            {
                while ((k < j) && (((Range)ranges.get(k)).getSize() < pivot.getSize()))
                {
                    k++;
                }
                while ((l > i) && (((Range)ranges.get(l)).getSize() > pivot.getSize()))
                {
                    l--;
                }
                if (k <= l)
                {
                    Object x = ranges.get(k);
                    ranges.set(k, ranges.get(l));
                    ranges.set(l, x);

                    k++; l--;
                }
            }
            if (i < l) sortRanges(ranges, i, l);
            if (k < j) sortRanges(ranges, k, j);
        }
    }

    /**
     * Sums count elements
     */
    private static int sumCounts(int[] q)
    {
        // A null array sums to 0; the sum is accumulated in an int.
        if (q == null)
        {
            return 0;
        }

        int v = 0;

        for (int i = 0; i < q.length; i++)
        {
            v += q[i];
        }
        return v;
    }

    /**
     * Assigns IDs and sorts according to given array of strings.
     */
    private static void assignIdsAndSort(String[] strings, ListItem[] p, ScaleQuestion[][] q, boolean rowsAndCols)
    {
        // Each item whose name equals strings[i] gets id i. If a string occurs twice, the later
        // index wins, and items matching no string keep whatever id they had, which then decides
        // where they sort.
        for (int i = 0; i < strings.length; i++)
        {
            String s = strings[i];
            for (int j = 0; j < p.length; j++)
            {
                ListItem element = p[j];
                if (s.equals(element.getListItemName()))
                {
                    element.setListItemId(i);
                }
            }
        }
        // For an empty array the end index is -1, and the sort does nothing.
        sortItemsAndCells(p, q, 0, p.length-1, rowsAndCols);
    }

    /**
     * Assigns range sizes and sorts according to given array of strings.
     */
    private static void assignSizesAndSort(String[] strings, ArrayList ranges)
    {
        // Ranges whose name matches no value keep their old size; a repeated value gives its
        // ranges the later index.
        for (int i = 0; i < strings.length; i++)
        {
            String s = strings[i];
            for (int j = 0; j < ranges.size(); j++)
            {
                Range range = (Range)ranges.get(j);

                if (s.equals(range.getName()))
                {
                    range.setSize(i);
                }
            }
        }

        sortRanges(ranges, 0, ranges.size()-1);
    }

    /**
     * Adds an empty range for each string not yet present in the list
     */
    private static void addMissingRanges(String[] strings, ArrayList ranges)
    {
        // Only the t ranges present on entry are searched, so a value listed twice in strings and
        // missing from them gets two new ranges. New ranges have rank 0 and add no answers.
        int t = ranges.size();

        for (int i = 0; i < strings.length; i++)
        {
            String s = strings[i];
            boolean found = false;

            for (int j = 0; j < t; j++)
            {
                if (s.equals(((Range)ranges.get(j)).getName()))
                {
                    found = true;
                }
            }

            if (!found)
            {
                Range range = new Range();

                range.setName(s);
                range.setRank(0);
                ranges.add(range);
            }
        }
    }

    /**
     * Computes the cross-tab totals.
     * @param cells Cells array
     * @param total Sum of all rows
     * @param computeTotals true to use the computed grand total instead of the given total
     */
    private static void computeTotals(ScaleQuestion[][] cells, long total, boolean computeTotals)
    {
        if (cells == null)
        {
            return;
        }

        // m and n index the totals row and column; data sits in rows 0 to m - 1 and columns 0 to n
        // - 1.
        int m = cells.length - 1;
        int n = cells[0].length - 1;

        // vertical adds up every data cell and so ends as the grand total.
        int vertical = 0;

        for (int i = 0; i < m; i++)
        {
            int horizontal = 0;

            for (int j = 0; j < n; j++)
            {
                if (cells[i][j] == null)
                {
                    continue;
                }
                long count = cells[i][j].getId();
                horizontal += count;
                vertical += count;
            }
            // The row-total cell must exist even when data cells in that row are null.
            cells[i][n].setId(horizontal);  // sum of all columns in horizontal row
        }

        for (int j = 0; j < n; j++)
        {
            int horizontal = 0;
            for (int i = 0; i < m; i++)
            {
                if (cells[i][j] == null)
                {
                    continue;
                }
                horizontal += cells[i][j].getId();
            }
            cells[m][j].setId(horizontal);  // sum of all rows in vertical column
        }

        // fill lower-right cell
        ScaleQuestion sq = cells[m][n];
        sq.setId(vertical);  // sum

        sq.setMinimum(100.0);
        sq.setMaximum(100.0);
        sq.setStepSize(100.0);

        // With computeTotals true, the grand total replaces the caller's total as the base.
        if (computeTotals)
        {
            total = vertical;
        }

        // Every non-null cell, totals included, gets four percentages: minimum is its share of the
        // row total, maximum of the column total, step size of total and default value of the
        // grand total. Example: data {1,3},{2,4} give row totals 4 and 6, column totals 3 and 7,
        // grand total 10; cell (0,0) gets 25, about 33.3, 100/total and 10.
        for (int i = 0; i < cells.length; i++)
        {
            for (int j = 0; j < cells[0].length; j++)
            {
                if (cells[i][j] == null)
                {
                    continue;
                }

                sq = cells[i][j];
                long count = sq.getId();

                double value0 = 0;
                double value1 = 0;
                if (count > 0)
                {
                    value0 = (count * 100.0) / total;
                    value1 = (count * 100.0) / vertical;
                }

                double value3 = 0;
                // Cells in the totals row take 100 as row share, and cells in the totals column
                // take 100 as column share.
                if (i < m)
                {
                    if (count > 0)
                    {
                        value3 = (count * 100.0) / cells[i][n].getId();
                    }
                }
                else
                {
                    value3 = 100.0;
                }

                double value4 = 0;
                if (j < n)
                {
                    if (count > 0)
                    {
                        value4 = (count * 100.0) / cells[m][j].getId();
                    }
                }
                else
                {
                    value4 = 100.0;
                }

                sq.setMinimum(value3);
                sq.setMaximum(value4);
                sq.setStepSize(value0);
                sq.setDefaultValue(value1);
            }
        }
    }

    /**
     * Computes the median, i.e. 50% point, of the given array of frequencies.
     * @param counts Array of frequencies
     * @param t3 Sum of all frequencies
     */
    private static double findMedian(int[] counts, long t3)
    {
        // The cumulative scan finds the zero-based index of the first entry whose running count
        // reaches halfPoint; for an odd total that is the middle answer. Example: counts {2,2,1},
        // total 5, halfPoint 3: running counts 2 then 4, so index 1. If the running count never
        // reaches halfPoint, the index stays 0.
        boolean isOdd       = (t3 % 2) == 1;
        long halfPoint      = (t3 + 1) / 2;
        long halfPointLower = 0;

        long k = 0;
        for (int i = 0; i < counts.length;i++)
        {
            k += counts[i];
            if (k >= halfPoint)
            {
                halfPointLower = i;
                break;
            }
        }
        if (isOdd)
        {
            // return exact halfpoint
            return halfPointLower;
        }
        // For an even total the answers at positions t3/2 and t3/2 + 1 are located and their
        // indexes averaged. Example: counts {2,3,1}, total 6: positions 3 and 4 both fall in index
        // 1, giving 1.0; counts {1,1}, total 2: indexes 0 and 1 give 0.5.
        halfPoint++;
        long halfPointHigher = 0;
        k = 0;
        for (int i = 0; i < counts.length; i++)
        {
            k += counts[i];
            if (k >= halfPoint)
            {
                halfPointHigher = i;
                break;
            }
        }
        // return the mean of the two middle positions
        return (halfPointLower + halfPointHigher) / 2.0;
    }

    /**
     * Calculates the variance for the given counts
     */
    private static double computeVariance(int[] counts, double mean, long t3)
    {
        // Index i is taken as value i + 1, the callers' rank convention, and the squared
        // deviations are divided by t3 - 1, the sample variance. Example: counts {2,3,1}, mean
        // 11/6, total 6: 2*(1 - 1.83)^2 + 3*(2 - 1.83)^2 + 1*(3 - 1.83)^2 is about 2.83, divided
        // by 5 gives about 0.57.
        double total = 0.0;
        double total1 = 0.0;
        int i = 0;

        for (i = 0; i < counts.length; i++)
        {
            if (counts[i] > 0)
            {
                total += Math.pow(i + 1 - mean, 2) * counts[i];
            }
        }
        total1 = total / (t3 - 1);

        return total1;
    }

}
