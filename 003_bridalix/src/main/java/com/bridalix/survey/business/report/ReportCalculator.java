/*
 * Computes the statistics that survey report beans carry: frequency tables, averages, medians,
 * variances, and cross-table totals and percentages. Each compute*Stats method reads the counts
 * already stored in one bean and writes the derived arrays and figures back into that same bean.
 * computeMatrixStats sends each matrix cell to the numeric, dropdown or count variant, and gives
 * each group cross table total slots. fillCrossTab first reshapes a cross table's labels and count
 * grid to fit the two questions' levels, options or dropdown values, then passes the grid to
 * computeCrossTabRatios. Grids are indexed [first][second], and the last entry in each dimension
 * holds totals; the private sort helpers move labels and grid entries together, so a label array
 * and the grid index it follows must stay in step.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportOption2;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * All methods are static and the class has no fields; results live only in the beans passed in.
 */
public class ReportCalculator {

    /**
     * Reshapes the cross table for a pair of questions. qx decides the first index, whose labels
     * are the column names; qy decides the second index, whose labels are the row names. Rating
     * questions get one slot per level, with N/A moved to the end and min/max texts added.
     * Multiple-choice and dropdown labels become texts sorted into the question's own order.
     * Counts then go to computeCrossTabRatios; element is not read.
     */
    protected static void fillCrossTab(Question qx, Question qy, ReportCrossTabBean tabBean, ReportElement element) {
        // Row and column names
        ReportCountBean[][] ar2 = tabBean.getCrossTabArray();
        ListItem[] colName = tabBean.getColumnNames();
        ListItem[] rowName = tabBean.getRowNames();
        // c is the length of each first-dimension array, and its last entry is the total slot; new
        // arrays below use this length.
        int c = ar2[0].length;

        // After this swap, qx always drives the first index (colName) and qy the second (rowName).
        if (!tabBean.getFirstQuestionColumn()) {
            Question tmp = qy;
            qy = qx;
            qx = tmp;
        }

        //First Question
        if (qx.getQuestionType() == Question.QUESTION_RATING) { // rating
            QuestionRating qRatingx = (QuestionRating) qx;
            boolean hasNA = qRatingx.getShowNA();
            int startLevel = qRatingx.getRatingStartLevel();
            // Number of real levels. For example, start 1 and level 5 give 5. With N/A one more
            // slot is added, and l shifts the expected level so that slot 0 stands for "-1".
            int ratingLevel = qRatingx.getRatingLevel() - startLevel + 1;
            int j = 0;
            int l = 0;
            if (hasNA) {
                ratingLevel++;
                l = -1;
            }
            // The array is rebuilt only when levels are missing. j walks the existing names in
            // order, and each gap at slot i gets a new name plus an array whose only non-null
            // entry is the total slot, so names must already run in ascending level order.
            // Example: levels 1..5 without N/A and names "1","3" give slots 1..5, with new arrays
            // for 2, 4 and 5.
            if (colName.length < ratingLevel) {
                ListItem[] colNameNew = new ListItem[ratingLevel];
                ReportCountBean[][] ar2New = new ReportCountBean[ratingLevel + 1][c];

                for (int i = 0; i < ratingLevel; i++) {
                    if ((j < colName.length) && (colName[j].getListItemName().equals("-1") || colName[j].getListItemName().equals("" + (i + l + startLevel)))) {
                        colNameNew[i] = colName[j];
                        ar2New[i] = ar2[j];
                        j++;
                    } else {
                        if (i + l == -1) {
                            colNameNew[i] = new ListItem(0L, "-1");
                        } else {
                            colNameNew[i] = new ListItem(0L, "" + (i + l + startLevel));
                        }
                        ReportCountBean[] tmp = new ReportCountBean[c];
                        // Only the total slot is filled, because computeCrossTabRatios skips null
                        // cells when summing but calls setCount on every total slot.
                        tmp[c - 1] = new ReportCountBean(0L);
                        ar2New[i] = tmp;
                    }
                }
                // The last first-dimension array holds the totals, and every entry is filled
                // because computeCrossTabRatios writes a column total into each one; the old
                // totals array of ar2 is not carried over.
                ReportCountBean[] tmp = new ReportCountBean[c];
                for (int i = 0; i < tmp.length; i++) {
                    tmp[i] = new ReportCountBean(0L);
                }
                ar2New[ratingLevel] = tmp;
                colName = colNameNew;
                ar2 = ar2New;
                tabBean.setColumnNames(colName);
                tabBean.setCrossTabArray(ar2);
            }
            ar2 = tabBean.getCrossTabArray();
            colName = tabBean.getColumnNames();

            for (int i = 0; i < colName.length; i++) {
                // Names are numeric level strings at this point. Only positive levels are looked
                // up, so "-1" (N/A), 0, and any level without a label keep their number.
                int ratidxNo = Integer.parseInt(colName[i].getListItemName());
                if (ratidxNo > 0) {
                    String label = qRatingx.getRatingLabel(ratidxNo);
                    if (!(Utilities.isNullOrEmpty(label))) {
                        colName[i].setListItemName(label);
                    }
                }
            }

            // Moves the N/A entry from the front to the last name slot by shifting the rest left
            // and carrying its array along; the totals array after it stays in place.
            if (qRatingx.getShowNA() && colName[0].getListItemName().equals("-1")) {
                ListItem ln = colName[0];
                ReportCountBean[] lc = ar2[0];

                for (int i = 1; i < colName.length; i++) {
                    colName[i - 1] = colName[i];
                    ar2[i - 1] = ar2[i];
                }
                ar2[colName.length - 1] = lc;
                colName[colName.length - 1] = ln;
                colName[colName.length - 1].setListItemName(qRatingx.getNALabel());
            }
            StringBuffer strBuff = new StringBuffer();

            // Appends the min text to the first level and the max text to the last real level.
            // Index getRatingLevel() - startLevel is that level even with N/A, because N/A now
            // sits after it. Example: levels 1..5 with N/A give index 4 for level 5 and index 5
            // for N/A.
            strBuff.append(colName[0].getListItemName());
            strBuff.append(" (").append(qRatingx.getMinText()).append(")");
            colName[0].setListItemName(strBuff.toString());

            strBuff.delete(0, strBuff.length());
            strBuff.append(colName[qRatingx.getRatingLevel() - startLevel].getListItemName());
            strBuff.append(" (").append(qRatingx.getMaxText()).append(")");
            colName[qRatingx.getRatingLevel() - startLevel].setListItemName(strBuff.toString());
        } else if (qx.getQuestionType() == Question.QUESTION_MULTIPLE) { // multiple choice
            QuestionMultiple qMultiplex = (QuestionMultiple) qx;
            //import question text
            for (int i = 0; i < colName.length; i++) {
                // On entry, names hold option indexes; they are replaced with option text so
                // assignItemIds can match them against getOptionTexts.
                String xd = qMultiplex.getOption(Integer.parseInt(colName[i].getListItemName())).getText();
                colName[i].setListItemName(xd);
            }
            // Gives each column the position of its text in the option list, then sorts the
            // columns and their first-dimension arrays into that order.
            assignItemIds(qMultiplex.getOptionTexts(), colName, ar2, true); // colName req resort; true = col
            ReportTextConverter.stripTextMarkers(colName);
        } else if (qx.getQuestionType() == Question.QUESTION_DROPDOWN) { // dropdown
            QuestionDropdown qDropdownx = (QuestionDropdown) qx;

            // Dropdown names already hold value text, so they are matched and sorted directly
            // against the dropdown's value order.
            assignItemIds(qDropdownx.getDropdown().getValues(), colName, ar2, true); // colName req resort; true = col.
            ReportTextConverter.stripTextMarkers(colName);
        }

        //Second Question
        if (qy.getQuestionType() == Question.QUESTION_RATING) { // rating
            QuestionRating qRatingy = (QuestionRating) qy;
            boolean hasNA = qRatingy.getShowNA();
            int startLevel = qRatingy.getRatingStartLevel();
            // Same level count and N/A shift as for the first question.
            int ratingLevel = qRatingy.getRatingLevel() - startLevel + 1;
            int j = 0;
            int l = 0;
            if (hasNA) {
                ratingLevel++;
                l = -1;
            }

            // if the following abomination of code looks confusing, it is because it is.

            // sort rows
            for (int max = rowName.length; --max >= 0;) {
                for (int index = 0; index < max; index++) {
                    if (Utilities.compareLabels(rowName[index].getListItemName(), rowName[index + 1].getListItemName()) > 0) {
                        // switch positions
                        ListItem rn = rowName[index];
                        rowName[index] = rowName[index + 1];
                        rowName[index + 1] = rn;
                        // Interchange the elements, we exchange the rows
                        for (int m = 0; m < colName.length; m++) {
                            ReportCountBean tmp = ar2[m][index];
                            ar2[m][index] = ar2[m][index + 1];
                            ar2[m][index + 1] = tmp;
                        }
                    }
                }
            }

            // Unlike the columns, rows are always rebuilt: ratingLevel slots plus one total slot,
            // across all rr first-dimension arrays, the totals array included.
            ListItem[] rowNameNew = new ListItem[ratingLevel];
            int rr = ar2.length;
            ReportCountBean[][] ar2New = new ReportCountBean[rr][ratingLevel + 1];

            for (int i = 0; i < ratingLevel; i++) {
                if ((j < rowName.length) && (rowName[j].getListItemName().equals("-1") || rowName[j].getListItemName().equals("" + (i + l + startLevel)))) {
                    rowNameNew[i] = rowName[j];
                    for (int m = 0; m < rr; m++) {
                        ar2New[m][i] = ar2[m][j];
                    }
                    j++;
                } else {
                    if (i + l == -1) {
                        rowNameNew[i] = new ListItem(0L, "-1");
                    } else {
                        rowNameNew[i] = new ListItem(0L, "" + (i + l + startLevel));
                    }
                    for (int m = 0; m < rr; m++) {
                        // A missing level gets null cells, which computeCrossTabRatios skips.
                        ar2New[m][i] = null;
                    }
                }
                // The totals array needs a non-null bean at each row slot so computeCrossTabRatios
                // can store that row's column sum there.
                ar2New[ar2New.length - 1][i] = new ReportCountBean(0L);
            }
            rowName = rowNameNew;
            ar2 = ar2New;
            tabBean.setRowNames(rowName);
            tabBean.setCrossTabArray(ar2);

            rowName = tabBean.getRowNames();
            ar2 = tabBean.getCrossTabArray();
            // question text-import
            for (int i = 0; i < rowName.length; i++) {
                // As for columns, only positive level numbers are swapped for their label.
                int ratidxNo = Integer.parseInt(rowName[i].getListItemName());
                if (ratidxNo > 0) {
                    String label = qRatingy.getRatingLabel(ratidxNo);
                    if (!(Utilities.isNullOrEmpty(label))) {
                        rowName[i].setListItemName(label);
                    }
                }
            }
            // Carries the N/A row from slot 0 to the last level slot through adjacent swaps of
            // names and of the matching entries in every array; the total slot at index
            // ratingLevel stays in place.
            if (qRatingy.getShowNA() && rowName[0].getListItemName().equals("-1")) {

                for (int i = 1; i < rowName.length; i++) {
                    swapCrossTabColumns(ar2, i, i - 1);
                    ListItem rn = rowName[i - 1];
                    rowName[i - 1] = rowName[i];
                    rowName[i] = rn;

                }
                rowName[rowName.length - 1].setListItemName(qRatingy.getNALabel());
            }

            // End of the rating swap stuff.

            for (int kl = 0; kl < ar2.length; kl++) {
                ar2[kl][ar2[0].length - 1] = new ReportCountBean(0L);
            }
            StringBuffer strBuff = new StringBuffer();

            // Min and max texts go to the first and the last real level, using the same index rule
            // as for columns.
            strBuff.append(rowName[0].getListItemName());
            strBuff.append(" (").append(qRatingy.getMinText()).append(")");
            rowName[0].setListItemName(strBuff.toString());
            strBuff.delete(0, strBuff.length());

            strBuff.append(rowName[qRatingy.getRatingLevel() - startLevel].getListItemName());
            strBuff.append(" (").append(qRatingy.getMaxText()).append(")");
            rowName[qRatingy.getRatingLevel() - startLevel].setListItemName(strBuff.toString());
        } // end of rating
        else if (qy.getQuestionType() == Question.QUESTION_MULTIPLE) { // multiple choice
            QuestionMultiple qMultipley = (QuestionMultiple) qy;
            //import question text
            for (int i = 0; i < rowName.length; i++) {

                // Row names hold option indexes until this point.
                String xd = qMultipley.getOption(Integer.parseInt(rowName[i].getListItemName())).getText();
                rowName[i].setListItemName(xd);
            }
            // false makes sortItems swap the entries at two second indexes in every array instead
            // of swapping whole arrays.
            assignItemIds(qMultipley.getOptionTexts(), rowName, ar2, false); // rowName required resort; false = row
            ReportTextConverter.stripTextMarkers(rowName);
        } else if (qy.getQuestionType() == Question.QUESTION_DROPDOWN) { // dropdown
            QuestionDropdown qDropdowny = (QuestionDropdown) qy;

            assignItemIds(qDropdowny.getDropdown().getValues(), rowName, ar2, false); // rowName required resort; false = row.
            ReportTextConverter.stripTextMarkers(rowName);
        }

        // Percentages are taken against the survey respondent count, or against the grid's grand
        // total when the bean's multiple flag is on.
        computeCrossTabRatios(ar2, tabBean.getTotalRespondentCountSurvey(), tabBean.getMultipleOn());


    }

    /**
     * Derives relative, adjusted and cumulative frequency arrays from the absolute frequencies: rf
     * against survey respondents, arf against question respondents. A null frequency array leaves
     * the bean untouched. The standard deviation is taken from the variance already stored on the
     * bean, which this method does not compute.
     */
    protected static void computeNumericStats(ReportNumericBean bean, ReportElement element) {
        int[] af = bean.getAbsoluteFrequencyArray();
        if (af != null) {
            int span = af.length;
            int[] caf = new int[span];  //Cumulative absolut frequency
            double[] rf = new double[span]; // Relative frequency
            double[] crf = new double[span]; // Cumulative relative frequency
            double[] arf = new double[span]; // Adjusted relative frequency
            double[] carf = new double[span]; // Cumulative adjusted relative frequency
            int currentcaf = 0;
            double currentcrf = 0;
            double currentcarf = 0;
            double currentrf; // Relative frequency
            double currentarf; // Adjusted relative frequency
            long rcs = bean.getTotalRespondentCountSurvey();
            long rcq = bean.getTotalRespondentCountQuestion();

            for (int i = 0; i < span; i++) {
                double value = af[i];
                currentarf = 0;
                currentrf = 0;

                if (value > 0) {
                    // value is a double, so a zero respondent count with a positive bin gives
                    // infinity instead of an exception. Example: 3 answers with 12 survey and 10
                    // question respondents give 25 and 30.
                    currentrf = value * 100 / rcs;
                    currentarf = value * 100 / rcq;
                }

                rf[i] = currentrf;
                arf[i] = currentarf;
                currentcaf += value;
                currentcrf += currentrf;
                currentcarf += currentarf;
                caf[i] = currentcaf;
                crf[i] = currentcrf;
                carf[i] = currentcarf;
            }
            bean.setRelativeFrequencyArray(rf);
            bean.setCumulativeAbsoluteFrequencyArray(caf);
            bean.setCumulativeRelativeFrequencyArray(crf);
            bean.setAdjustedRelativeFrequencyArray(arf);
            bean.setCumulativeAdjustedRelativeFrequencyArray(carf);
            bean.setStdDeviation(new Double(Math.sqrt(bean.getVariance().doubleValue())));
        }
    }

    /**
     * Fills the frequency arrays as computeNumericStats does, then, when the question has
     * respondents, the rating's average, median, min, max, variance and standard deviation. Levels
     * count by position from 1, not from the question's start level. With N/A shown, index 0 holds
     * the N/A answers and only the frequency arrays include it.
     */
    protected static void computeRatingStats(ReportRatingBean bean, ReportElement element) {
        int[] af = bean.getAbsoluteFrequencyArray();
        int span = af.length;
        int[] caf = new int[span];  //Cumulative absolut frequency
        double[] rf = new double[span]; // Relative frequency
        double[] crf = new double[span]; // Cumulative relative frequency
        double[] arf = new double[span]; // Adjusted relative frequency
        double[] carf = new double[span]; // Cumulative adjusted relative frequency
        int currentcaf = 0;
        double currentcrf = 0;
        double currentcarf = 0;
        double currentrf; // Relative frequency
        double currentarf; // Adjusted relative frequency
        long rcs = bean.getTotalRespondentCountSurvey();
        long rcq = bean.getTotalRespondentCountQuestion();

        int min = 0;
        int max = 0;
        int avg = 0;
        int af0 = 0; // non-responses

        boolean start = false;

        for (int i = 0; i < span; i++) {
            // With N/A at index 0, index i is level i; without it, index i is level i + 1.
            int cRatingLevel = (bean.getShowNA()) ? i : i + 1;
            int value = af[i];
            currentarf = 0;
            currentrf = 0;

            if (value > 0) {
                currentrf = value * 100.0 / rcs;
                currentarf = value * 100.0 / rcq;
            }

            rf[i] = currentrf;
            arf[i] = currentarf;
            currentcaf += value;
            currentcrf += currentrf;
            currentcarf += currentarf;
            caf[i] = currentcaf;
            crf[i] = currentcrf;
            carf[i] = currentcarf;

            // min ends at the lowest level with answers and max at the highest; with no answers at
            // all, min ends at the last level and max stays 0. Example: counts [0,0,3,1,0] without
            // N/A give min 3, max 4 and a weighted sum of 3*3 + 1*4 = 13.
            if (bean.getShowNA() && (i == 0)) {
                af0 = value;
            } else {
                avg = avg + (value * cRatingLevel);
                if (value > 0) {
                    max = cRatingLevel;
                    if (!start) {
                        min = cRatingLevel;
                        start = true;
                    }
                } else if (!start) {
                    min = cRatingLevel;
                }
            }
        }
        bean.setRelativeFrequencyArray(rf);
        bean.setCumulativeAbsoluteFrequencyArray(caf);
        bean.setCumulativeRelativeFrequencyArray(crf);
        bean.setAdjustedRelativeFrequencyArray(arf);
        bean.setCumulativeAdjustedRelativeFrequencyArray(carf);

        // With no question respondents only the frequency arrays are set; the average, median and
        // the rest keep the bean's earlier values.
        long rcd = rcq;
        if (rcd == 0) {
            return;
        }

        // N/A answers are taken out of the divisor so the average covers rated answers only.
        // Example: 13 / 4 = 3.25.
        if (bean.getShowNA()) {
            rcd -= af0;
        }
        double ad = (double) avg / rcd;
        bean.setAverage(new Double(ad));

        // frequencies without the N/A entry
        int levels = bean.getRatingLevel();
        // Copies the levels entries after the N/A slot, so af must hold levels + 1 entries when
        // N/A is shown; without N/A, af1 stays unused.
        int[] af1 = new int[levels];
        if (bean.getShowNA()) {
            System.arraycopy(af, 1, af1, 0, levels);
        }
        double median; // store value for median

        if (bean.getShowNA()) {
            median = computeMedian(af1);
        } else {
            median = computeMedian(af);
        }
        // computeMedian returns a zero-based index, and + 1 turns it into a level. Example:
        // [0,0,3,1,0] gives index 2, so the median is 3.
        bean.setMedian(new Double(median + 1));
        bean.setMin(new Double(min));
        bean.setMax(new Double(max));

        double var;
        if (bean.getShowNA()) {
            // Example continued: deviations from 3.25 give 3*0.0625 + 1*0.5625 = 0.75. Divided by
            // 4 - 1 this is a variance of 0.25 and a standard deviation of 0.5.
            var = computeVariance(af1, bean.getAverage().doubleValue(), rcd);
        } else {
            var = computeVariance(af, bean.getAverage().doubleValue(), rcd);
        }
        bean.setVariance(new Double(var));
        bean.setStdDeviation(new Double(Math.sqrt(bean.getVariance().doubleValue())));
    }

    /**
     * Statistics for a multiple-choice question whose options are numbered by position from 1.
     * Besides the shares of survey and question respondents, tsrf gives each option's share of all
     * selections. When respondents pick several options, the rf entries can sum past 100 while
     * tsrf sums to 100.
     */
    protected static void computeMultipleStats(ReportMultipleBean bean, ReportElement element) {
        int[] af = bean.getAbsoluteFrequencyArray();
        int span = af.length;
        int[] caf = new int[span];  //Cumulative absolut frequency
        double[] rf = new double[span]; // Relative frequency
        double[] tsrf = new double[span]; // Relative frequency depending on times selected
        double[] crf = new double[span]; // Cumulative relative frequency
        double[] arf = new double[span]; // Adjusted relative frequency
        double[] carf = new double[span]; // Cumulative adjusted relative frequency
        int currentcaf = 0;
        double currentcrf = 0;
        double currentcarf = 0;
        double currentrf; // Relative frequency
        double currentarf; // Adjusted relative frequency
        double currenttsrf; // Relative frequency depending on times selected
        long rcq = bean.getTotalRespondentCountQuestion();
        long rcs = bean.getTotalRespondentCountSurvey();
        // tsc is the number of selections over all options.
        long tsc = sumFrequencies(af);

        bean.setTotalSelectedCount(tsc);

        int min = 0;
        int max = 0;
        int avg = 0;
        boolean start = false;

        for (int i = 0; i < span; i++) {
            int cRatingLevel = i + 1;
            int value = af[i];
            currentarf = 0;
            currentrf = 0;
            currenttsrf = 0;

            if (value > 0) {
                // Example: counts [2,6] give tsc 8, so tsrf is 25 and 75; with 5 question
                // respondents, arf is 40 and 120.
                currenttsrf = value * 100.0 / tsc;
                currentrf = value * 100.0 / rcs;
                currentarf = value * 100.0 / rcq;
            }

            tsrf[i] = currenttsrf;
            rf[i] = currentrf;
            arf[i] = currentarf;
            currentcaf += value;
            currentcrf += currentrf;
            currentcarf += currentarf;
            caf[i] = currentcaf;
            crf[i] = currentcrf;
            carf[i] = currentcarf;

            avg = avg + (value * cRatingLevel);
            if (value > 0) {
                max = cRatingLevel;
                if (!start) {
                    min = i + 1;
                    start = true;
                }
            } else if (!start) {
                min = cRatingLevel;
            }
        }
        bean.setRelativeFrequencyArray(rf);
        bean.setRelativeFrequencyByChoiceArray(tsrf);
        bean.setCumulativeAbsoluteFrequencyArray(caf);
        bean.setCumulativeRelativeFrequencyArray(crf);
        bean.setAdjustedRelativeFrequencyArray(arf);
        bean.setCumulativeAdjustedRelativeFrequencyArray(carf);

        long rcd = rcq;
        if (rcd == 0) {
            return;
        }

        if (bean.getMultipleOn()) { // if true, then for all the Statistics must the times selected be countable
            rcd = tsc;
        }

        // Example continued: the weighted sum is 2*1 + 6*2 = 14, so the average is 14 / 8 = 1.75
        // with the multiple flag on and 14 / 5 = 2.8 with it off.
        double ad = (double) avg / rcd;
        bean.setAverage(new Double(ad));

        double median; // store value for median

        // computeMedian returns a zero-based index; + 1 gives the option position.
        median = computeMedian(af) + 1;
        bean.setMedian(new Double(median));
        bean.setMax(new Double(max));
        bean.setMin(new Double(min));

        double var;

        var = computeVariance(af, bean.getAverage().doubleValue(), rcd);
        bean.setVariance(new Double(var));
        bean.setStdDeviation(new Double(Math.sqrt(bean.getVariance().doubleValue())));
    }

    /**
     * Completes the option list with every dropdown value, puts it into dropdown order, and then
     * fills each option's ratio, position and weight plus the bean's frequency arrays and
     * statistics. Options are ranked by position in that order, from 1. The absolute frequency
     * array is rebuilt here from the option counts rather than read from the bean.
     */
    protected static void computeDropdownStats(ReportDropdownBean bean, ReportElement element, Dropdown dropdown) {
        ArrayList dataArray = bean.getDataArray();

        String[] sArray = dropdown.getValues();
        // Must run before orderDataBeans, so that values nobody picked also get a slot, with count
        // 0.
        addMissingLabels(sArray, dataArray);
        orderDataBeans(sArray, dataArray);

        int span = dataArray.size();
        int[] af = new int[span];
        int[] caf = new int[span];  //Cumulative absolut frequency
        double[] rf = new double[span]; // Relative frequency
        double[] crf = new double[span]; // Cumulative relative frequency
        double[] arf = new double[span]; // Adjusted relative frequency
        double[] carf = new double[span]; // Cumulative adjusted relative frequency

        int max = 0;
        int min = 0;
        int avg = 0;
        int currentcaf = 0;
        double currentcrf = 0;
        double currentrf; // Relative frequency
        double currentarf;
        double currentcarf = 0;
        long rcq = bean.getTotalRespondentCountQuestion();
        long rcs = bean.getTotalRespondentCountSurvey();
        int gtsc = 0;

        for (int i = 0; i < dataArray.size(); i++) {
            ReportOption2 option = (ReportOption2) dataArray.get(i);
            gtsc += option.getCount();
        }
        bean.setTotalSelectedCount(gtsc);

        // With the flag on, relative frequencies are taken against all selections instead of
        // survey respondents.
        if (bean.getMultipleOn()) {
            rcs = gtsc;
        }

        boolean start = false;

        for (int i = 0; i < dataArray.size(); i++) {
            int cRatingLevel = i + 1;
            ReportOption2 option = (ReportOption2) dataArray.get(i);
            double ratio = 0;
            int value = option.getCount();

            // ratio and weight divide by gtsc even for zero counts, so when no option was chosen
            // both are NaN. Example: counts 1 and 3 give ratios 25 and 75, positions 1 and 4, and
            // weights 25 and 100.
            ratio = value * 100.0 / gtsc;
            option.setRatio(ratio);
            currentcaf += value;
            option.setPosition(currentcaf);
            option.setWeight(currentcaf * 100.0 / gtsc);

            af[i] = value;
            currentarf = 0;
            currentrf = 0;

            if (value > 0) {
                currentrf = value * 100.0 / rcs;
                currentarf = value * 100.0 / rcq;
            }

            rf[i] = currentrf;
            arf[i] = currentarf;
            currentcrf += currentrf;
            currentcarf += currentarf;
            caf[i] = currentcaf;
            crf[i] = currentcrf;
            carf[i] = currentcarf;

            avg = avg + (value * cRatingLevel);
            if (value > 0) {
                max = cRatingLevel;
                if (!start) {
                    min = i + 1;
                    start = true;
                }
            } else if (!start) {
                min = cRatingLevel;
            }
        }
        bean.setAbsoluteFrequencyArray(af);
        bean.setRelativeFrequencyArray(rf);
        bean.setCumulativeAbsoluteFrequencyArray(caf);
        bean.setCumulativeRelativeFrequencyArray(crf);
        bean.setAdjustedRelativeFrequencyArray(arf);
        bean.setCumulativeAdjustedRelativeFrequencyArray(carf);

        // median, average, variance

        long rcd = rcq;
        // With no question respondents only the option fields and frequency arrays are set.
        if (rcd == 0) {
            return;
        }

        double ad = (double) avg / rcd;
        bean.setAverage(new Double(ad));
        double median; // store value for median
        median = computeMedian(af) + 1;

        bean.setMedian(new Double(median));
        bean.setMax(new Double(max));
        bean.setMin(new Double(min));
        // Average and variance both divide by the question respondent count here, whatever the
        // multiple flag says.
        bean.setVariance(new Double(computeVariance(af, bean.getAverage().doubleValue(), rcq)));
        bean.setStdDeviation(new Double(Math.sqrt(bean.getVariance().doubleValue())));

    }

    /**
     * Turns a single count into a two-bin table: the matches and the rest of the survey
     * respondents. The question respondent count is set to the survey total, and the bean's count2
     * receives the remainder, although the local count2 holds the bean's count. Example: 5 of 20
     * give count2 15, ratios 25 and 75, and af [5, 15].
     */
    protected static void computeCountStats(ReportCountBean bean, ReportElement element) {
        long total = bean.getTotalRespondentCountSurvey();
        bean.setTotalRespondentCountQuestion(total);

        // Both long values are narrowed to int with intValue.
        int count2 = new Long(bean.getCount()).intValue();
        int count = new Long(total - count2).intValue();
        bean.setCount2(count);

        double ratio = 0;
        double ratio2 = 0;
        if (count2 > 0) {
            ratio = count2 * 100.0 / total;
        }

        if (count > 0) {
            ratio2 = count * 100.0 / total;
        }

        bean.setRatio(ratio);
        bean.setRatio2(ratio2);

        int size = 2;
        int[] af = new int[size];
        double[] rf = new double[size]; // Relative frequency

        af[0] = count2;
        af[1] = count;

        rf[0] = ratio;
        rf[1] = ratio2;

        bean.setAbsoluteFrequencyArray(af);
        bean.setRelativeFrequencyArray(rf);
    }

    /**
     * Handles each matrix cell that has no group, or a group of type 5, with the statistics method
     * that matches its bean's class; count beans are handled only in cells with no group. Then
     * each group cross table gets an extra total slot in each dimension, and computeCrossTabRatios
     * fills totals and percentages against the matrix bean's survey respondent count.
     */
    protected static void computeMatrixStats(QuestionMatrix matrix, ReportMatrixBean bean, ReportElement element) {
        ReportBean[][] beans = bean.getCellReportBeans();

        for (int i = 0; i < beans.length; i++) {
            for (int j = 0; j < beans[i].length; j++) {
                QuestionMatrixGroup group = matrix.getGroupAt(i, j);
                if ((group == null) || (group.getGroupType() == 5)) {
                    ReportBean rb = beans[i][j];
                    if (rb == null) {
                        continue;
                    }
                    if (rb instanceof ReportNumericBean) {
                        computeNumericStats((ReportNumericBean) rb, element);
                    }
                    if (rb instanceof ReportDropdownBean) {
                        // A dropdown cell takes its value order from the matrix cell at the same
                        // position.
                        computeDropdownStats((ReportDropdownBean) rb, element, matrix.getCell(i, j).getDropdown());
                    }
                    if (rb instanceof ReportCountBean && group == null) {
                        computeCountStats((ReportCountBean) rb, element);
                    }
                }
            }
        }

        ArrayList groupBeans = bean.getGroupBeans();
        for (int i = 0; i < groupBeans.size(); i++) {
            ReportMatrixGroupBean mgb = (ReportMatrixGroupBean) groupBeans.get(i);
            ReportCrossTabBean tb = mgb.getMatrixTableBean();
            if (tb == null) {
                continue;
            }
            ReportCountBean[][] ar = tb.getCrossTabArray();
            // The copy is one larger in each dimension. Its new last slots hold fresh beans, whose
            // counts computeCrossTabRatios sets, because every total slot must be non-null. The
            // second size is read from ar[0].
            ReportCountBean[][] ar2 = new ReportCountBean[ar.length + 1][ar[0].length + 1];
            for (int row = 0; row < ar.length; row++) {
                for (int col = 0; col < ar[0].length; col++) {
                    ar2[row][col] = ar[row][col];
                }
            }
            for (int row = 0; row < ar2.length; row++) {
                ar2[row][ar2[0].length - 1] = new ReportCountBean();
            }
            for (int col = 0; col < ar2[0].length; col++) {
                ar2[ar2.length - 1][col] = new ReportCountBean();
            }
            tb.setCrossTabArray(ar2);
            computeCrossTabRatios(ar2, bean.getTotalRespondentCountSurvey(), tb.getMultipleOn());
        }
    }

    /**
     * Swaps the entries at second indexes a and b in every first-dimension array, the totals array
     * included.
     */
    private static void swapCrossTabColumns(final ReportCountBean[][] ar, final int a, final int b) {

        for (int m = 0; m < ar.length; m++) {
            ReportCountBean tmp = ar[m][b];
            ar[m][b] = ar[m][a];
            ar[m][a] = tmp;
        }
    }

    /**
     * Quicksort of a[p..r] by list item id around the middle element. Each swap of two items is
     * mirrored in ar so labels and counts stay paired: whole first-dimension arrays are swapped
     * when col is true, otherwise the entries at those second indexes in every array. The sort is
     * not stable, so items with equal ids may change order.
     */
    private static void sortItems(ListItem[] a, ReportCountBean[][] ar, int p, int r, boolean col) {
        int i = p;
        int j = r;

        if (r > p) {
            ListItem x = a[(p + r) / 2];

            while (i <= j) {
                while ((i < r) && (a[i].getListItemId() < x.getListItemId())) {
                    i++;
                }

                while ((j > p) && (a[j].getListItemId() > x.getListItemId())) {
                    j--;
                }
                if (i <= j) {

                    ListItem temp = a[i];
                    a[i] = a[j];
                    a[j] = temp;
                    if (col) {
                        ReportCountBean[] tmp = ar[i];
                        ar[i] = ar[j];
                        ar[j] = tmp;
                    } else {
                        for (int m = 0; m < ar.length; m++) {
                            ReportCountBean tmp = ar[m][i];
                            ar[m][i] = ar[m][j];
                            ar[m][j] = tmp;
                        }
                    }
                    i++;
                    j--;
                }
            }
            if (p < j) {
                sortItems(a, ar, p, j, col);
            }
            if (i < r) {
                sortItems(a, ar, i, r, col);
            }
        }
    }

    /**
     * Same quicksort as sortItems, over ReportOption2 entries by getTotal, with no grid to mirror.
     */
    private static void sortEntries(ArrayList a, int p, int r) {
        int i = p;
        int j = r;

        if (r > p) {
            ReportOption2 x = (ReportOption2) a.get((p + r) / 2);

            while (i <= j) {
                while ((i < r) && (((ReportOption2) a.get(i)).getTotal() < x.getTotal())) {
                    i++;
                }

                while ((j > p) && (((ReportOption2) a.get(j)).getTotal() > x.getTotal())) {
                    j--;
                }
                if (i <= j) {
                    Object temp = a.get(i);
                    a.set(i, a.get(j));
                    a.set(j, temp);
                    i++;
                    j--;
                }
            }
            if (p < j) {
                sortEntries(a, p, j);
            }
            if (i < r) {
                sortEntries(a, i, r);
            }
        }
    }

    /**
     * Null gives 0, as an empty array does; the sum is kept in an int.
     */
    private static int sumFrequencies(int[] af) {
        if (af == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < af.length; i++) {
            total += af[i];
        }
    return total;
    }

    /**
     * Each item whose name equals a phrase gets that phrase's index as its id, and then items and
     * grid are sorted by id. Items that match no phrase keep their current id, and with duplicate
     * phrases the last index wins. Example: phrases [Red, Blue] with items Blue, Red give ids 1
     * and 0, ending as Red, Blue. With no items, the sort range is 0..-1 and nothing moves.
     */
    private static void assignItemIds(String[] phrases, ListItem[] items, ReportCountBean[][] ar, boolean col) {
        String item;
        ListItem r;

        for (int i = 0; i < phrases.length; i++) {
            item = phrases[i];
            for (int j = 0; j < items.length; j++) {
                r = items[j];
                if (item.equals(r.getListItemName())) {

                    r.setListItemId(i);
                }
            }
        }
        sortItems(items, ar, 0, items.length - 1, col);
    }

    /**
     * Stores each option's index in phrases in its total field and sorts the list by that field;
     * options whose label is not among the phrases keep their current total.
     */
    private static void orderDataBeans(String[] phrases, ArrayList dataArray) {
        String item;
        ReportOption2 r;
        for (int i = 0; i < phrases.length; i++) {
            item = phrases[i];
            for (int j = 0; j < dataArray.size(); j++) {
                r = (ReportOption2) dataArray.get(j);
                if (item.equals(r.getLabel())) {

                    r.setTotal(i);
                }
            }
        }
        sortEntries(dataArray, 0, dataArray.size() - 1);
    }

    /**
     * Appends a zero-count option for each phrase that no existing entry carries as its label.
     * size is read once, so only the entries present on entry are searched, and a missing phrase
     * listed twice is appended twice.
     */
    private static void addMissingLabels(String[] phrases, ArrayList dataArray) {
        String item;
        ReportOption2 r;
        int size = dataArray.size();
        for (int i = 0; i < phrases.length; i++) {
            item = phrases[i];
            boolean match = false;
            for (int j = 0; j < size; j++) {
                r = (ReportOption2) dataArray.get(j);
                if (item.equals(r.getLabel())) {
                    match = true;
                }
            }
            //add the missing item
            if (!match) {
                r = new ReportOption2();
                r.setLabel(item);
                r.setCount(0);
                dataArray.add(r);
            }
        }
    }

    /**
     * Fills totals and four percentages for a grid whose last entry in each dimension is the total
     * slot. Total slots must be non-null; other cells may be null and are skipped. ratio is a
     * cell's share of its first-index total, ratio2 of its second-index total, ratio3 of tsc (or
     * of the grand total with multimc), and ratio4 of the grand total. Example: counts
     * [[2,3],[1,4]] give totals 5, 5 and 3, 7 with grand total 10, so the 2 cell gets ratio 40,
     * ratio2 66.7 and ratio4 20.
     */
    private static void computeCrossTabRatios(ReportCountBean[][] ar, long tsc, boolean multimc) {
        if (ar == null) {
            return;
        }

        long rcq = tsc;
        int lastIndexRow = ar.length - 1;
        int lastIndexColumn = ar[0].length - 1;
        int tgsc = 0;

        // Here row means the first index and column the second, the reverse of fillCrossTab's
        // colName and rowName.
        for (int row = 0; row < lastIndexRow; row++) {
            int rowSum = 0;
            for (int col = 0; col < lastIndexColumn; col++) {
                if (ar[row][col] != null) {
                    long value = ar[row][col].getCount();
                    rowSum += value;
                    tgsc += value;
                }
            }
            ar[row][lastIndexColumn].setCount(rowSum);
        }

        for (int col = 0; col < lastIndexColumn; col++) {
            int colSum = 0;
            for (int row = 0; row < lastIndexRow; row++) {
                if (ar[row][col] != null) {
                    colSum += ar[row][col].getCount();
                }
            }
            ar[lastIndexRow][col].setCount(colSum);
        }

        // The loop below rewrites the corner's ratios. ratio and ratio2 stay 100, ratio3 becomes
        // the grand total against rcq, and ratio4 is 100, or 0 when the grid is empty.
        ReportCountBean rcbTemp = ar[lastIndexRow][lastIndexColumn];
        rcbTemp.setCount(tgsc);
        rcbTemp.setRatio(100);
        rcbTemp.setRatio2(100);
        rcbTemp.setRatio3(100);

        if (multimc) {
            rcq = tgsc;
        }

        for (int row = 0; row < ar.length; row++) {
            for (int col = 0; col < ar[0].length; col++) {
                if (ar[row][col] != null) {
                    ReportCountBean rcb = ar[row][col];
                    long value = rcb.getCount();

                    double ratio3 = 0;
                    double ratio4 = 0;

                    // Zero cells keep zero ratios, so a zero total never becomes a divisor: a
                    // positive cell implies positive totals for its row and column.
                    if (value > 0) {
                        ratio3 = value * 100.0 / rcq;
                        ratio4 = value * 100.0 / tgsc;
                    }

                    double ratio = 0;
                    if (row < lastIndexRow) {
                        if (value > 0) {
                            ratio = value * 100.0 / ar[row][lastIndexColumn].getCount();
                        }
                    } else {
                        ratio = 100;
                    }
                    double ratio2 = 0;
                    if (col < lastIndexColumn) {
                        if (value > 0) {
                            ratio2 = value * 100.0 / ar[lastIndexRow][col].getCount();
                        }
                    } else {
                        ratio2 = 100;
                    }
                    rcb.setRatio(ratio);
                    rcb.setRatio2(ratio2);
                    rcb.setRatio3(ratio3);
                    rcb.setRatio4(ratio4);
                }
            }
        }
    }

    /**
     * Returns the zero-based index of a frequency table's median. For an odd total n it is the
     * index where the cumulative count first reaches (n + 1) / 2. For an even n it is the mean of
     * the indexes that reach n / 2 and n / 2 + 1. Example: [0,0,3,1,0] has n 4, and positions 2
     * and 3 both fall in index 2, giving 2.0; [1,1] gives 0.5; an all-zero table gives 0.
     */
    private static double computeMedian(int[] af1) {

        int lengthAF = 0;
        for (int zaehler = 0; zaehler < af1.length; zaehler++) {
            lengthAF += af1[zaehler];
        }

        boolean uneven;
        if ((lengthAF % 2) == 1) {
            uneven = true;
        } else {
            uneven = false;
        }
        long lengthAFD = (lengthAF + 1) / 2;
        long median1 = 0; // are variables for the median, if :
        long median2 = 0; // the number of numbers is not even

        long znr = 0;
        for (int s = 0; s < af1.length; s++) {
            znr += af1[s];
            if (znr >= lengthAFD) {
                median1 = s;
                break;
            }
        }

        if (uneven) {
            return median1;
        }

        lengthAFD = lengthAFD + 1;

        znr = 0;
        for (int s = 0; s < af1.length; s++) {
            znr += af1[s];
            if (znr >= lengthAFD) {
                median2 = s;
                break;
            }
        }

        return ((double) (median1 + median2) / 2);
    }

    /**
     * Sample variance of a frequency table in which index i stands for the value i + 1, taken
     * around the given avg over lengthAF answers. With one answer the divisor is 0, and the double
     * division yields NaN or infinity.
     */
    private static double computeVariance(int[] af1, double avg, long lengthAF) {

        double vari = 0;
        double result;

        // sum of squared deviations from the average, weighted by frequency
        double expected;
        for (int zaehler = 0; zaehler < af1.length; zaehler++) {
            expected = 0;
            if (af1[zaehler] > 0) {
                expected = ((zaehler + 1) - avg);
                expected = Math.pow(expected, 2);
                expected = expected * af1[zaehler];
            }
            vari = vari + (expected);
        }
        result = vari / (lengthAF - 1);     //sample variance (with Bessel correction)

        return result;
    }

}
