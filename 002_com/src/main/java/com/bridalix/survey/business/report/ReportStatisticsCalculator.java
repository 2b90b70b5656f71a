/*
 * Computes report statistics for survey questions by filling result beans in place from the raw
 * counts they already hold. Per-type methods turn a frequency array, a list of dropdown items or a
 * count into relative, cumulative and adjusted percentages. When the report element asks for
 * statistical details they also set average, median, min, max, variance and standard deviation.
 * buildCrossTab reorders and pads a two-question table's labels and cells by question type, then
 * computeTotalsAndRatios fills its total slots and every cell's percentages.
 * computeMatrixStatistics sends each matrix cell to the matching per-type method and grows each
 * group table by a total slot in both dimensions before totalling it.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.business.report.databean.ReportDropdownItem;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Stateless holder of static helpers; each call works only on the beans passed in and changes them
 * directly.
 */
public class ReportStatisticsCalculator
{
	/**
	 * Rebuilds a cross table in the bean. The grid's outer index follows the column labels and its
	 * inner index follows the row labels. Each dimension ends with one extra total slot: the last
	 * outer array and the last entry of each outer array. Rating questions are padded to their
	 * full scale. Multiple-choice and dropdown questions are renamed and ordered by their option
	 * order. Totals and ratios are then recomputed over the final grid.
	 */
	protected static void buildCrossTab(Question questionToTally, Question questionAcross, ReportCrossTabBean tableBean, ReportElement reportElement)
	{
		ReportCountBean[][] crossTabArray = tableBean.getCrossTabArray();
		ListItem[] columnNames = tableBean.getColumnNames();
		ListItem[] rowNames = tableBean.getRowNames();
		// Inner length, which is the number of row slots plus the row total slot; every
		// replacement outer array must have this same length.
		int columns = crossTabArray[0].length;
		Question columnQuestion;
		Question rowQuestion; 
		// The flag picks which of the two questions labels the outer arrays; the other labels the
		// inner positions.
		if (tableBean.getFirstQuestionColumn())
		{
			columnQuestion = questionToTally;
			rowQuestion = questionAcross;
		} 
		else
		{
			columnQuestion = questionAcross;
			rowQuestion = questionToTally;
		}
		if (columnQuestion.getQuestionType() == Question.QUESTION_RATING)
		{
			QuestionRating ratingQuestion = (QuestionRating) columnQuestion;
			// With n/a shown the scale has one more value and starts at 0. For example, rating
			// level 5 gives labels "0" to "5" (highVal 6, offset 0); without n/a it gives "1" to
			// "5" (highVal 5, offset 1).
			boolean hasDontKnow = ratingQuestion.getShowNA(); 
			int highVal = ratingQuestion.getRatingLevel();
			int offset = 1;
			int columnIndex = 0;
			if (hasDontKnow) 
			{
				highVal++;
				offset = 0;
			}
			// Fewer labels than scale values means some values were never chosen, so labels and
			// outer arrays are rebuilt with one entry per scale value.
			if (columnNames.length < highVal)
			{
				ListItem[] newColumnNames = new ListItem[highVal];
				// One outer array per scale value plus the total array at index highVal.
				ReportCountBean[][] newCrossTabArray = new ReportCountBean[highVal+1][columns];
				for (int i = 0; i < highVal; i++)
				{
					// columnIndex moves on only when a name matches the expected value as a
					// string, so existing labels are kept only if they are already in ascending
					// scale order.
					if (columnIndex < columnNames.length 
						&& (columnNames[columnIndex].getListItemName()
								.equals(i + offset + "")))
					{
						// keep all the value the same
						newColumnNames[i] = columnNames[columnIndex];
						newCrossTabArray[i] = crossTabArray[columnIndex];
						columnIndex++;
					} 
					else
					{
						// A value with no answers gets a new label with id 0 and an outer array
						// whose only bean is the total slot. computeTotalsAndRatios skips the null
						// data cells.
						newColumnNames[i] = new ListItem(0, i + offset + "");
						ReportCountBean[] newReportBeansArray = new ReportCountBean[columns]; 
						newReportBeansArray[columns-1] = new ReportCountBean(0); 
						newCrossTabArray[i] = newReportBeansArray;
					}
				}
				// The total array is rebuilt with zero beans in every slot; each slot needs a bean
				// because computeTotalsAndRatios writes into all of them.
				ReportCountBean[] totalReportBeansArray = new ReportCountBean[columns]; 
				for (int i = 0; i < totalReportBeansArray.length; i++)
				{
					totalReportBeansArray[i] = new ReportCountBean(0); 
				}
				newCrossTabArray[highVal] = totalReportBeansArray;
				tableBean.setColumnNames(newColumnNames);
				tableBean.setCrossTabArray(newCrossTabArray);
			}
			// do some post changes
			crossTabArray = tableBean.getCrossTabArray();
			columnNames = tableBean.getColumnNames();
			// When n/a is shown and the first label equals the fixed string-table label, that
			// label and its outer array move to the end and take the question's n/a label. The
			// total array is not shifted, because the loop covers only indexes below the label
			// count. For example, labels [x, 1, 2, 3] become [1, 2, 3, n/a].
			if (ratingQuestion.getShowNA()
					&& columnNames[0].getListItemName().equals(StringCrypt.StringTable.decode(318195)))
			{
				ListItem save = columnNames[0];
				ReportCountBean[] tmpArray = crossTabArray[0];
				for (int i = 1; i < columnNames.length; i++)
				{
					columnNames[i-1] = columnNames[i];
					crossTabArray[i-1] = crossTabArray[i];
				}
				crossTabArray[columnNames.length-1] = tmpArray;
				columnNames[columnNames.length-1] = save;
				columnNames[columnNames.length-1].setListItemName(ratingQuestion.getNALabel());
			}
			// The min text goes on the first label, joined with fixed string-table pieces. The max
			// text goes on the label at index ratingLevel-1, which is the highest scale value once
			// the n/a label has moved to the end.
			StringBuffer sb = new StringBuffer();
			sb.append(columnNames[0].getListItemName());
			sb.append(StringCrypt.StringTable.decode(95584)).append(ratingQuestion.getMinText()).append(StringCrypt.StringTable.decode(1234));
			columnNames[0].setListItemName(sb.toString());
			// Empties the buffer so it can be reused for the max label.
			sb.delete(0, sb.length());
			sb.append(columnNames[ratingQuestion.getRatingLevel()-1].getListItemName());
			sb.append(StringCrypt.StringTable.decode(95584)).append(ratingQuestion.getMaxText()).append(StringCrypt.StringTable.decode(1234));
			columnNames[ratingQuestion.getRatingLevel()-1].setListItemName(sb.toString());
		} 
		else if (columnQuestion.getQuestionType() == Question.QUESTION_MULTIPLE)
		{
			QuestionMultiple multiQuestion = (QuestionMultiple) columnQuestion; 
			// Labels hold option indexes as decimal text; each index is parsed and replaced with
			// that option's text, so a non-numeric label makes parseInt throw.
			for (int i = 0; i < columnNames.length; i++)
			{
				String text = multiQuestion.getOption(Integer
						.parseInt(columnNames[i].getListItemName()))
						.getText();
				columnNames[i].setListItemName(text);
			}
			
			// sort them
			sortByValues(multiQuestion.getOptionTexts(), columnNames, crossTabArray, true);
			ReportTextConverter.stripTextMarkers(columnNames);
		} 
		else if (columnQuestion.getQuestionType() == Question.QUESTION_DROPDOWN)
		{
			QuestionDropdown dropdownQuestion = (QuestionDropdown) columnQuestion; 
			String[] itemValues = dropdownQuestion.getDropdown().getItemValuesAsStringArray();
			// Same ordering, this time by the dropdown's item values.
			sortByValues(itemValues, columnNames, crossTabArray, true);
			ReportTextConverter.stripTextMarkers(columnNames);
		}

		if (rowQuestion.getQuestionType() == Question.QUESTION_RATING)
		{
			QuestionRating ratingQuestion = (QuestionRating) rowQuestion; 
			boolean hasDontKnow = ratingQuestion.getShowNA(); 
			int highVal = ratingQuestion.getRatingLevel();
			int offset = 1;
			int rowIndex = 0;
			if (hasDontKnow) 
			{
				highVal++;
				offset = 0;
			}
			// Padding and relabelling happen only when some scale values are missing. A complete
			// row list keeps its names and order.
			if (rowNames.length < highVal)
			{
				// bubble sort the rows by name
				
				for(int i = rowNames.length; --i>=0;)
				{
					for(int k=0;k<i;k++)
					{
						// Bubble sort by name, numerically when both are integers. It swaps the matching
						// entry in every data column so counts follow their row; the total column
						// is left out, since its cells are reset and recomputed later.
						if(Utilities.compareLabels(rowNames[k].getListItemName(), rowNames[k+1].getListItemName())>0)
						{
							ListItem tmp = rowNames[k];
							rowNames[k] = rowNames[k+1];
							rowNames[k+1] = tmp;
							// now switch in the statsBeans
								
							for (int m = 0; m < columnNames.length; m++)
							{
								ReportCountBean tmpBean = crossTabArray[m][k];
								crossTabArray[m][k] = crossTabArray[m][k+1];
								crossTabArray[m][k+1] = tmpBean;
							}
						}
					}
				}
				
				// The outer count stays the same and each outer array gets highVal+1 slots. For
				// every scale value, the matching row's cells are copied from all outer arrays; a
				// missing value gets null cells.
				ListItem[] newRowNames = new ListItem[highVal];
				int crossTabLength = crossTabArray.length;
				ReportCountBean[][] newCrossTabArray = new ReportCountBean[crossTabLength][highVal+1];
				for (int i = 0; i < highVal; i++)
				{
					if (rowIndex < rowNames.length 
						&& (rowNames[rowIndex].getListItemName()
								.equals(i + offset + "")))
					{
						// keep all the value the same
						newRowNames[i] = rowNames[rowIndex];
						for (int m = 0; m < crossTabLength; m++)
						{
							newCrossTabArray[m][i] = crossTabArray[m][rowIndex];
						}
						rowIndex++;
					} 
					else
					{
						newRowNames[i] = new ListItem(0, i + offset + "");
						for (int m = 0; m < crossTabLength; m++)
						{
							newCrossTabArray[m][i] = null;
						}
					}
					// The last outer array holds the row totals, so each of its slots gets a fresh
					// zero bean, replacing any bean copied in above.
					newCrossTabArray[newCrossTabArray.length-1][i] = new ReportCountBean(0);
				}
				tableBean.setRowNames(newRowNames);
				tableBean.setCrossTabArray(newCrossTabArray);
				// do some post changes
				rowNames = tableBean.getRowNames();
				crossTabArray = tableBean.getCrossTabArray();
				// Repeated adjacent swaps carry the first row to the end, moving its cells in
				// every outer array. The inner total slot at index highVal stays in place because
				// i stays below highVal.
				if (ratingQuestion.getShowNA()
					&& rowNames[0].getListItemName().equals(StringCrypt.StringTable.decode(318195)))
				{
					for (int i = 1; i < rowNames.length; i++)
					{
						swapColumns(crossTabArray, i, i-1);
						ListItem save = rowNames[i-1];
						rowNames[i-1] = rowNames[i];
						rowNames[i] = save;
					}
					rowNames[rowNames.length-1].setListItemName(ratingQuestion.getNALabel());
				}
				// The inner total slot of each new outer array was never set and is still null.
				// computeTotalsAndRatios calls setCount on it, so a zero bean is needed there.
				for (int i = 0; i < crossTabArray.length; i++)
				{
					crossTabArray[i][crossTabArray[0].length-1] = new ReportCountBean(0);
				}
				StringBuffer sb = new StringBuffer();
				sb.append(rowNames[0].getListItemName());
				sb.append(StringCrypt.StringTable.decode(95584)).append(ratingQuestion.getMinText()).append(StringCrypt.StringTable.decode(1234));
				rowNames[0].setListItemName(sb.toString());
				sb.delete(0, sb.length());
				sb.append(rowNames[ratingQuestion.getRatingLevel()-1].getListItemName());
				sb.append(StringCrypt.StringTable.decode(95584)).append(ratingQuestion.getMaxText()).append(StringCrypt.StringTable.decode(1234));
				rowNames[ratingQuestion.getRatingLevel()-1].setListItemName(sb.toString());
			}
		} 
		else if (rowQuestion.getQuestionType() == Question.QUESTION_MULTIPLE)
		{
			QuestionMultiple multiQuestion = (QuestionMultiple) rowQuestion; 
			for (int i = 0; i < rowNames.length; i++)
			{
				String text = multiQuestion.getOption(Integer
						.parseInt(rowNames[i].getListItemName()))
						.getText();
				rowNames[i].setListItemName(text);
			}
			
			// sort them
			sortByValues(multiQuestion.getOptionTexts(), rowNames, crossTabArray, false);
			ReportTextConverter.stripTextMarkers(rowNames);
		} 
		else if (rowQuestion.getQuestionType() == Question.QUESTION_DROPDOWN)
		{
			QuestionDropdown dropdownQuestion = (QuestionDropdown) rowQuestion; 
			String[] itemValues = dropdownQuestion.getDropdown().getItemValuesAsStringArray();
			sortByValues(itemValues, rowNames, crossTabArray, false);
			ReportTextConverter.stripTextMarkers(rowNames);
		}

		// Percentages use the survey respondent count, or the grand total when multiple selection
		// is on.
		computeTotalsAndRatios(crossTabArray, tableBean.getTotalRespondentCountSurvey(), tableBean.getMultipleOn());	
	}
	
	
	protected static void computeNumericStatistics(ReportNumericBean numericBean, ReportElement reportElement)
	{
		// Does nothing unless the element asks for statistical details or the bean has no
		// frequency array.
		if (!reportElement.getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS)) return;
		
		int[] freq = numericBean.getAbsoluteFrequencyArray();

		if (freq == null) return;

		// One entry per possible value; every derived array has the same length and index meaning.
		int possibleValues = freq.length;

		int[] absoluteFrequencyCumulative = new int[possibleValues];
		double[] relativeFrequency = new double[possibleValues];
		double[] relativeFrequencyCumulative = new double[possibleValues];
		double[] adjustedRelativeFrequency = new double[possibleValues];
		double[] adjustedRelativeFrequencyCumulative = new double[possibleValues];
		long totalRespondentCountSurvey = numericBean.getTotalRespondentCountSurvey();
		long totalRespondentCountQuestion = numericBean.getTotalRespondentCountQuestion();

		int cumAbsFreq = 0;
		double cumRelFreq = 0;
		double cumAdjRelFreq = 0;
		for (int i = 0; i < possibleValues; i++)
		{
			double ra = freq[i];
			double rf = 0.0;
			double adjustedRf = 0.0;
			// A zero count skips the division and its percentages stay 0.0. For example, with
			// survey total 10, question total 5 and freq [2, 3]: relative [20, 30], adjusted [40,
			// 60], cumulative [20, 50] and [40, 100], cumulative counts [2, 5].
			if (ra > 0)
			{
				rf = (100.0 * ra) / (double) totalRespondentCountSurvey;
				adjustedRf = (100.0 * ra) / (double) totalRespondentCountQuestion;
			}
			relativeFrequency[i] = rf;
			adjustedRelativeFrequency[i] = adjustedRf;

			cumAbsFreq += ra;
			cumRelFreq += rf;
			cumAdjRelFreq += adjustedRf;

			absoluteFrequencyCumulative[i] = cumAbsFreq;
			relativeFrequencyCumulative[i] = cumRelFreq;
			adjustedRelativeFrequencyCumulative[i] = cumAdjRelFreq;
		}

		numericBean.setRelativeFrequencyArray(relativeFrequency);
		numericBean.setCumulativeAbsoluteFrequencyArray(absoluteFrequencyCumulative);
		numericBean.setCumulativeRelativeFrequencyArray(relativeFrequencyCumulative);
		numericBean.setAdjustedRelativeFrequencyArray(adjustedRelativeFrequency);
		numericBean.setCumulativeAdjustedRelativeFrequencyArray(adjustedRelativeFrequencyCumulative);

		// Only the standard deviation is set here, so the bean's variance must already hold a
		// value before this call.
		numericBean.setStdDeviation(new Double(Math.sqrt(numericBean.getVariance().doubleValue())));
	}

	/**
	 * Fills frequency arrays for a rating question. If statistical details are requested and
	 * anyone answered, it also sets average, median, min, max, variance and standard deviation.
	 * With n/a shown, index 0 holds the n/a count and index i stands for scale value i. Otherwise
	 * index i stands for value i+1.
	 */
	protected static void computeRatingStatistics(ReportRatingBean ratingBean, ReportElement reportElement)
	{
		int[] freq = ratingBean.getAbsoluteFrequencyArray();

		int possibleValues = freq.length;
		int[] absoluteFrequencyCumulative = new int[possibleValues];
		double[] relativeFrequency = new double[possibleValues];
		double[] relativeFrequencyCumulative = new double[possibleValues];
		double[] adjustedRelativeFrequency = new double[possibleValues];
		double[] adjustedRelativeFrequencyCumulative = new double[possibleValues];
		long totalRespondentCountSurvey = ratingBean.getTotalRespondentCountSurvey();
		long totalRespondentCountQuestion = ratingBean.getTotalRespondentCountQuestion();
		int min = 0;
		int max = 0;

		int cumAbsFreq = 0;
		double cumRelFreq = 0;
		double cumAdjRelFreq = 0;
		int sumScores = 0;
		boolean firstValid = false;
		for (int i = 0; i < possibleValues; i++)
		{
			// Scale value of index i. Example, ratingLevel 3 with n/a and freq [1, 2, 0, 3]:
			// weighted sum is 1*2 + 3*3 = 11, min 1 and max 3.
			int weightCount = (ratingBean.getShowNA() ? i : i+1);
			int ra = freq[i];
			double rf = 0.0;
			double adjustedRf = 0.0;
			if (ra > 0)
			{
				rf = (100.0 * ra) / (double) totalRespondentCountSurvey;
				adjustedRf = (100.0 * ra) / (double) totalRespondentCountQuestion;
			}
			relativeFrequency[i] = rf;
			adjustedRelativeFrequency[i] = adjustedRf;

			cumAbsFreq += ra;
			cumRelFreq += rf;
			cumAdjRelFreq += adjustedRf;

			absoluteFrequencyCumulative[i] = cumAbsFreq;
			relativeFrequencyCumulative[i] = cumRelFreq;
			adjustedRelativeFrequencyCumulative[i] = cumAdjRelFreq;

			// with n/a shown, index 0 is the n/a entry and is left out of the scores
			if (!ratingBean.getShowNA() || i != 0)
			{
				sumScores += (ra * weightCount);
				// min is fixed at the first value with answers and max follows the last one. If no
				// value has answers, min ends at the highest scale value and max stays 0.
				if (ra > 0)
				{
					max = weightCount;
					if (!firstValid)
					{
						min = weightCount;
						firstValid = true;
					}
				}
				else
				{
					if (!firstValid)
					{
						min = weightCount;
					}
						
				}
			}
		}

		ratingBean.setRelativeFrequencyArray(relativeFrequency);
		ratingBean.setCumulativeAbsoluteFrequencyArray(absoluteFrequencyCumulative);
		ratingBean.setCumulativeRelativeFrequencyArray(relativeFrequencyCumulative);
		ratingBean.setAdjustedRelativeFrequencyArray(adjustedRelativeFrequency);
		ratingBean.setCumulativeAdjustedRelativeFrequencyArray(adjustedRelativeFrequencyCumulative);

		if (reportElement.getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS))
		{
			// Do not compute average, median, variance and std deviation if no respondents selected any value
			if (totalRespondentCountQuestion == 0) return;
			int posValue = 0;
			if (ratingBean.getShowNA())
			{
				posValue = freq[0];
				possibleValues--;
			}
			
			// The n/a answers are removed from the count. Continuing the example with 6 question
			// respondents: 5 remain and the average is 11 / 5 = 2.2.
			long nonNaCount = totalRespondentCountQuestion - posValue; 
			ratingBean.setAverage(new Double((double) sumScores / nonNaCount));
			
			int ratingLevel = ratingBean.getRatingLevel();
			int[] justRating = new int[ratingLevel];
			// Copies the ratingLevel counts after the n/a entry, so freq must have at least
			// ratingLevel+1 entries. In the example justRating is [2, 0, 3].
			if (ratingBean.getShowNA()) System.arraycopy(freq, 1, justRating, 0, ratingLevel);
			double median = 0;
			if (ratingBean.getShowNA())
			{
				// In the example the total is 5 (odd), target 3, cumulative counts 2, 2, 5. That
				// gives index 2, stored as median 3.
				median = medianPosition(justRating, nonNaCount);	
			}
			else
			{
				median = medianPosition(freq, nonNaCount);
			}
			 
			ratingBean.setMedian(new Double(median + 1)); // medianPosition returns from [0-n]
			ratingBean.setMin(new Double(min));
			ratingBean.setMax(new Double(max));
			double var = 0;
			if (ratingBean.getShowNA())
			{
				// variance scores index i as i+1, which matches justRating. In the example it is
				// (2*(1-2.2)^2 + 3*(3-2.2)^2) / 4 = 1.2.
				var = variance(justRating, ratingBean.getAverage(), nonNaCount);
			}
			else
			{
				var = variance(freq, ratingBean.getAverage(), nonNaCount);
			}
			ratingBean.setVariance(new Double(var));
			ratingBean.setStdDeviation(new Double(Math.sqrt(ratingBean.getVariance().doubleValue())));

		}
	}

	/**
	 * Fills frequency arrays for a multiple-choice question, scoring option index i as value i+1.
	 * The total of all selections is stored on the bean.
	 */
	protected static void computeMultipleStatistics(ReportMultipleBean multipleBean, ReportElement reportElement)
	{
		int[] freq = multipleBean.getAbsoluteFrequencyArray();

		int possibleValues = freq.length;
		int[] absoluteFrequencyCumulative = new int[possibleValues];
		double[] relativeFrequency = new double[possibleValues];
		double[] relativeFrequencyCumulative = new double[possibleValues];
		double[] adjustedRelativeFrequency = new double[possibleValues];
		double[] adjustedRelativeFrequencyCumulative = new double[possibleValues];
		long totalRespondentCountSurvey = multipleBean.getTotalRespondentCountSurvey();
		long totalRespondentCountQuestion = multipleBean.getTotalRespondentCountQuestion();
		long sum = sumArray(freq);
		multipleBean.setTotalSelectedCount(sum);
		int min = 0;
		int max = 0;

		// With multiple selection on, the survey percentages are shares of all selections. For
		// example, freq [3, 1] gives relative [75, 25].
		if (multipleBean.getMultipleOn())
		{
			totalRespondentCountSurvey = sum;
		}

		int cumAbsFreq = 0;
		double cumRelFreq = 0;
		double cumAdjRelFreq = 0;
		int sumScores = 0;
		boolean firstValid = false;
		for (int i = 0; i < possibleValues; i++)
		{
			int weightCount = i + 1;
			int ra = freq[i];
			double rf = 0.0;
			double adjustedRf = 0.0;
			if (ra > 0)
			{
				rf = (100.0 * ra) / (double) totalRespondentCountSurvey;
				adjustedRf = (100.0 * ra) / (double) totalRespondentCountQuestion;
			}
			relativeFrequency[i] = rf;
			adjustedRelativeFrequency[i] = adjustedRf;

			cumAbsFreq += ra;
			cumRelFreq += rf;
			cumAdjRelFreq += adjustedRf;

			absoluteFrequencyCumulative[i] = cumAbsFreq;
			relativeFrequencyCumulative[i] = cumRelFreq;
			adjustedRelativeFrequencyCumulative[i] = cumAdjRelFreq;

			sumScores += (ra * weightCount);
			if (ra > 0)
			{
				max = weightCount;
				if (!firstValid)
				{
					min = i + 1;
					firstValid = true;
				}
			}
			else
			{
				if (!firstValid)
				{
					min = weightCount;
				}
					
			}
		}

		multipleBean.setRelativeFrequencyArray(relativeFrequency);
		multipleBean.setCumulativeAbsoluteFrequencyArray(absoluteFrequencyCumulative);
		multipleBean.setCumulativeRelativeFrequencyArray(relativeFrequencyCumulative);
		multipleBean.setAdjustedRelativeFrequencyArray(adjustedRelativeFrequency);
		multipleBean.setCumulativeAdjustedRelativeFrequencyArray(adjustedRelativeFrequencyCumulative);

		if (reportElement.getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS))
		{
			// Do not compute average, median, variance and std deviation if no respondents selected any value
			if (totalRespondentCountQuestion == 0) return;
			// Average, median and variance use the question respondent count, not the selection
			// total.
			multipleBean.setAverage(new Double((double) sumScores / totalRespondentCountQuestion));
			double median = medianPosition(freq, totalRespondentCountQuestion) + 1;
			multipleBean.setMedian(new Double(median)); // medianPosition returns from [0-n]
			multipleBean.setMax(new Double(max));
			multipleBean.setMin(new Double(min));
			double var = variance(freq, multipleBean.getAverage().doubleValue(), totalRespondentCountQuestion);
			multipleBean.setVariance(new Double(var));
			multipleBean.setStdDeviation(new Double(Math.sqrt(multipleBean.getVariance().doubleValue())));
		}
	}

	/**
	 * Fills statistics for a dropdown question from its item list. Missing dropdown values are
	 * first added with rank 0. Items are then put in dropdown order, so index i scores as i+1.
	 * Each item's rank serves as its selection count.
	 */
	protected static void computeDropdownStatistics(ReportDropdownBean dropdownBean, ReportElement reportElement, Dropdown dropdown)
	{
		ArrayList dataBeans = dropdownBean.getDataArray();
		String[] ordering = dropdown.getItemValuesAsStringArray();
		// Adding must come before sorting so the added items also get positions and are ordered
		// with the rest.
		addMissingItems(ordering, dataBeans);
		assignPositionsAndSort(ordering, dataBeans);
		

		int possibleValues = dataBeans.size();
		int[] absFreq = new int[possibleValues];
		int[] absoluteFrequencyCumulative = new int[possibleValues];
		double[] relativeFrequency = new double[possibleValues];
		double[] relativeFrequencyCumulative = new double[possibleValues];
		double[] adjustedRelativeFrequency = new double[possibleValues];
		double[] adjustedRelativeFrequencyCumulative = new double[possibleValues];
		int min = 0;
		int max = 0;

		int cumAbsFreq = 0;
		double cumRelFreq = 0;
		double cumAdjRelFreq = 0;
		int sumScores = 0;
		long totalRespondentCountSurvey = dropdownBean.getTotalRespondentCountSurvey();
		long totalRespondentCountQuestion = dropdownBean.getTotalRespondentCountQuestion();

		int sum = 0;
		// calc the sum
		for (int i = 0; i < dataBeans.size(); i++)
		{
			// Sum of all item ranks; it is the base for each item's ratio and cumulative weight.
			sum += ((ReportDropdownItem) dataBeans.get(i)).getRank();
		}

		dropdownBean.setTotalSelectedCount(sum);
		if (dropdownBean.getMultipleOn())
		{
			totalRespondentCountSurvey = sum;
		}

		boolean firstValid = false;

		for (int i = 0; i < dataBeans.size(); i++)
		{
			int weightCount = i + 1;
			ReportDropdownItem rdi = (ReportDropdownItem) dataBeans.get(i);
			int ra = rdi.getRank();
			// For ranks [2, 3, 5] (sum 10): ratios 20, 30, 50; positions 2, 5, 10; weights 20, 50,
			// 100.
			double ratio = 100.0 * ra /(double)  sum;
			rdi.setRatio(ratio);
			cumAbsFreq = cumAbsFreq + ra;
			rdi.setPosition(cumAbsFreq);
			double accumulatedRatio = 100 * (double)cumAbsFreq /(double) sum;
			rdi.setWeight(accumulatedRatio);

			// The counts are rebuilt in the new item order and set back on the bean, so later
			// frequency arrays follow dropdown order.
			absFreq[i] = ra;
			double rf = 0.0;
			double adjustedRf = 0.0;
			if (ra > 0)
			{
				rf = (100.0 * ra) / (double) totalRespondentCountSurvey;
				adjustedRf = (100.0 * ra) / (double) totalRespondentCountQuestion;
			}
			relativeFrequency[i] = rf;
			adjustedRelativeFrequency[i] = adjustedRf;

			cumRelFreq += rf;
			cumAdjRelFreq += adjustedRf;

			absoluteFrequencyCumulative[i] = cumAbsFreq;
			relativeFrequencyCumulative[i] = cumRelFreq;
			adjustedRelativeFrequencyCumulative[i] = cumAdjRelFreq;

			sumScores += (ra * weightCount);
			if (ra > 0)
			{
				max = weightCount;
				if (!firstValid)
				{
					min = i + 1;
					firstValid = true;
				}
			}
			else
			{
				if (!firstValid)
				{
					min = weightCount;
				}
					
			}
		}

		dropdownBean.setAbsoluteFrequencyArray(absFreq);
		dropdownBean.setRelativeFrequencyArray(relativeFrequency);
		dropdownBean.setCumulativeAbsoluteFrequencyArray(absoluteFrequencyCumulative);
		dropdownBean.setCumulativeRelativeFrequencyArray(relativeFrequencyCumulative);
		dropdownBean.setAdjustedRelativeFrequencyArray(adjustedRelativeFrequency);
		dropdownBean.setCumulativeAdjustedRelativeFrequencyArray(adjustedRelativeFrequencyCumulative);

		if (reportElement.getReportType(ReportElement.REPORTTYPE_STATISTICAL_DETAILS))
		{
			// Do not compute average, median, variance and std deviation if no respondents selected any value
			if (totalRespondentCountQuestion == 0) return;
			dropdownBean.setAverage(new Double((double) sumScores / totalRespondentCountQuestion));
			double median = medianPosition(absFreq, totalRespondentCountQuestion) + 1;
			dropdownBean.setMedian(new Double(median)); // medianPosition returns from [0-n]
			dropdownBean.setMax(new Double(max));
			dropdownBean.setMin(new Double(min));
			double var = variance(absFreq, dropdownBean.getAverage().doubleValue(), totalRespondentCountQuestion);
			dropdownBean.setVariance(new Double(var));
			dropdownBean.setStdDeviation(new Double(Math.sqrt(dropdownBean.getVariance().doubleValue())));
		}
	}
	
	
	/**
	 * Splits the survey respondents into those counted and the rest. The question count is set to
	 * the survey count. For example, survey 40 and count 10 give count2 30, ratios 25 and 75, and
	 * frequencies [10, 30].
	 */
	protected static void computeCountStatistics(ReportCountBean countBean, ReportElement reportElement)
	{
		long totalCount = countBean.getTotalRespondentCountSurvey();
		countBean.setTotalRespondentCountQuestion(totalCount);
		int count1 = new Long(countBean.getCount()).intValue();
		int count2 = new Long(totalCount - count1).intValue();
		countBean.setCount2(count2);
		
		double ratio1=0.0;
		double ratio2=0.0;
		if (count1 > 0)
		{
			ratio1= (100.0 * count1)/ (double) totalCount;
		}
		if (count2 > 0)
		{
			ratio2= (100.0 * count2)/ (double) totalCount;
		}

		countBean.setRatio(ratio1);
		countBean.setRatio2(ratio2);
		
		int[] freq = new int[2];
		double[] dratio = new double[2];
		freq[0] = count1;
		freq[1] = count2;
		dratio[0] = ratio1;
		dratio[1] = ratio2;
		
		countBean.setAbsoluteFrequencyArray(freq);
		countBean.setRelativeFrequencyArray(dratio);
	}

	/**
	 * Runs per-type statistics for each matrix cell bean, then builds a totalled cross table for
	 * each group bean. Only cells with no group, or with a group whose type equals 5, are
	 * processed. Count beans get statistics only when the cell has no group.
	 */
	protected static void computeMatrixStatistics(QuestionMatrix question, ReportMatrixBean matrixBean, ReportElement reportElement)
	{
		ReportBean[][] beans = matrixBean.getCellReportBeans();
		// compute the single matrix statistics
		for (int i = 0; i < beans.length; i ++)
		{
			for (int j = 0; j < beans[i].length; j ++)
			{
				QuestionMatrixGroup group = question.getGroupAt(i, j);
				if (group == null || group.getGroupType() == 5) 
				{
					ReportBean bean = beans[i][j];
					if (bean != null)
					{
						if (bean instanceof ReportNumericBean)
						{
							ReportNumericBean rnb = (ReportNumericBean) bean;
							computeNumericStatistics(rnb, reportElement);
						} 
						if (bean instanceof ReportDropdownBean)
						{
							ReportDropdownBean rdb = (ReportDropdownBean) bean;
							// Each dropdown cell supplies its own dropdown for value ordering.
							Dropdown dropdown = question.getCell(i, j).getDropdown();
							computeDropdownStatistics(rdb, reportElement, dropdown);
						} 
						if (bean instanceof ReportCountBean)
						{
							ReportCountBean rcb = (ReportCountBean) bean;
							if (group == null)computeCountStatistics(rcb, reportElement);
							
						}
					}
				}
			}
		}
		
		// compute the group tables
		ArrayList groupBeans = matrixBean.getGroupBeans();
		for (int i = 0; i < groupBeans.size(); i++)
		{
			ReportMatrixGroupBean groupBean = (ReportMatrixGroupBean) groupBeans.get(i);
			ReportCrossTabBean columnBean = groupBean.getMatrixTableBean();
			if (columnBean != null)
			{
				ReportCountBean[][] sourceCrossTabBeans = columnBean.getCrossTabArray();
				// The copy is one larger in both dimensions so computeTotalsAndRatios has a total
				// slot in each. The source's inner arrays are taken to share the first one's
				// length.
				ReportCountBean[][] destCrossTabBeans = new ReportCountBean[sourceCrossTabBeans.length+1][sourceCrossTabBeans[0].length+1];
				for(int a = 0; a < sourceCrossTabBeans.length; a++)
				{
					for (int b = 0; b < sourceCrossTabBeans[0].length; b++)
					{
						destCrossTabBeans[a][b] = sourceCrossTabBeans[a][b];
					}
				}
				// give the added total row and column new beans
				for(int a = 0; a < destCrossTabBeans.length; a++)
				{
					destCrossTabBeans[a][destCrossTabBeans[0].length-1] = new ReportCountBean();
				}
				for (int b = 0; b < destCrossTabBeans[0].length; b++)
				{
					destCrossTabBeans[destCrossTabBeans.length-1][b] = new ReportCountBean();
				}
				columnBean.setCrossTabArray(destCrossTabBeans);
				computeTotalsAndRatios(destCrossTabBeans, matrixBean.getTotalRespondentCountSurvey(), columnBean.getMultipleOn());	
			}
		}
	}
	
	
	// the utility functions
	private static void swapColumns(ReportCountBean[][] crossTabArray, int index1, int index2)
	{
		// Swaps inner positions index1 and index2 in every outer array, the total array included,
		// so a row moves with all its cells.
		for (int m = 0; m < crossTabArray.length; m++)
		{
			ReportCountBean tmpBean = crossTabArray[m][index2];
			crossTabArray[m][index2] = crossTabArray[m][index1];
			crossTabArray[m][index1] = tmpBean;
		}
	}

	
	
	/**
	 * Quicksort by list item id over the inclusive range leftBound to rightBound. Each label swap
	 * is repeated in the grid: whole outer arrays when isHorizontal, otherwise the inner entries
	 * in every outer array. Only indexes below the label count move, so total slots stay last.
	 * Equal ids may change order.
	 */
	private static void sortByListItemId(ListItem[] listItem, ReportCountBean[][] crossTabArray, int leftBound, int rightBound, boolean isHorizontal)
	{
		int left = leftBound;
		int right = rightBound;
		if (rightBound > leftBound)
		{
			// Pivot is the middle label's id; the inner loops stop at the bounds so scans never
			// leave the range.
			ListItem pivotListItem = listItem[(leftBound + rightBound) / 2]; // calc the pivot value
			while ((left <= right))
			{
				while ((left < rightBound)	&& listItem[left].getListItemId() < pivotListItem.getListItemId())
				{
					left++;
				}
				while ((right > leftBound) && (listItem[right].getListItemId() > pivotListItem.getListItemId()))
				{
					right--;
				}
				if (left <= right)
				{
					ListItem tmpInt = listItem[left];
					listItem[left] = listItem[right];
					listItem[right] = tmpInt;
					if (isHorizontal)
					{
						ReportCountBean[] tmpArray = crossTabArray[left];
						crossTabArray[left] = crossTabArray[right];
						crossTabArray[right] = tmpArray;
					}
					else
					{	
						for (int i = 0; i < crossTabArray.length; i++)
						{
							ReportCountBean tmp = crossTabArray[i][left];
							crossTabArray[i][left] = crossTabArray[i][right];
							crossTabArray[i][right] = tmp;
						}
					}
					left++;
					right--;
				}
			}
			if (leftBound < right)
			{
				sortByListItemId(listItem, crossTabArray, leftBound, right, isHorizontal);
			}
			if (left < rightBound)
			{
				sortByListItemId(listItem, crossTabArray, left, rightBound, isHorizontal);
			}
		}
	}
	
	/**
	 * Same quicksort, ordering dropdown items by their count field, which assignPositionsAndSort
	 * has set to a dropdown position.
	 */
	private static void sortDataItems(ArrayList dataBeans, int leftBound, int rightBound)
	{
		int left = leftBound;
		int right = rightBound;
		if (rightBound > leftBound)
		{
			ReportDropdownItem pivot = (ReportDropdownItem) dataBeans.get((leftBound + rightBound) / 2);
			while ((left <= right))
			{
				while ((left < rightBound) &&( ((ReportDropdownItem) dataBeans.get(left)).getCount() < pivot.getCount()))
				{
					left++;
				}
				while ((right > leftBound) && (((ReportDropdownItem) dataBeans.get(right)).getCount() > pivot.getCount()))
				{
					right--;
				}
				if (left <= right)
				{
					Object tmp = dataBeans.get(left);
					dataBeans.set(left, dataBeans.get(right));
					dataBeans.set(right, tmp);
					left++;
					right--;
				}
			}
			if (leftBound < right)
			{
				sortDataItems(dataBeans, leftBound, right);
			}
			if (left < rightBound)
			{
				sortDataItems(dataBeans, left, rightBound);
			}
		}
	}

	private static int sumArray(int[] array)
	{
		// A null array counts as 0.
		if (array == null) return 0;
		int sum = 0;
		for (int i = 0; i < array.length; i++)
		{
			sum += array[i];
		}
		return sum;
	}


	/**
	 * Gives each label the index of the value equal to its name, then sorts labels and grid by
	 * that index. If a value repeats, the last index wins; a label with no matching value keeps
	 * its old id. For example, values ["b", "a"] and labels ["a", "b"] give ids a=1, b=0, and the
	 * order becomes b, a.
	 */
	private static void sortByValues(String[] itemValues, ListItem[] listItems, ReportCountBean[][] crossTabArray, boolean isHorizontal)
	{
		for (int i = 0; i< itemValues.length; i++)
		{
			String value = itemValues[i];
			for (int j = 0; j < listItems.length; j++)
			{
				ListItem lItem = listItems[j];
				if (value.equals(lItem.getListItemName()))
				{
					lItem.setListItemId(i);
				}
			}
		}
		sortByListItemId(listItems, crossTabArray, 0, listItems.length-1, isHorizontal);
	}

	/**
	 * Stores in each item's count field the index of its text among the dropdown values, then
	 * sorts the items by it. The count field is reused here as a position.
	 */
	private static void assignPositionsAndSort(String[] itemValues, ArrayList dropdownItems)
	{
		for (int i = 0; i < itemValues.length; i++)
		{
			String value = itemValues[i];
			for (int j = 0; j < dropdownItems.size(); j++)
			{
				ReportDropdownItem lItem = (ReportDropdownItem) dropdownItems.get(j);
				if (value.equals(lItem.getText()))
				{
					lItem.setCount(i);
				}
				
			}
		}
		sortDataItems(dropdownItems, 0, dropdownItems.size()-1);
	}

	private static void addMissingItems(String[] itemValues, ArrayList dropdownItems)
	{
		// The size is taken before any adds, so each search looks only at the original items. A
		// missing value listed twice is added twice.
		int dSize = dropdownItems.size();
		for (int i = 0; i < itemValues.length; i++)
		{
			String value = itemValues[i];
			boolean found = false;
			for (int j = 0; j < dSize; j++)
			{
				ReportDropdownItem lItem = (ReportDropdownItem) dropdownItems.get(j);
				if (value.equals(lItem.getText()))
				{
					found = true;
				}
				
			}
			if (!found)
			{
				// we did not find this item add it
				ReportDropdownItem rdi = new ReportDropdownItem();
				rdi.setText(value);
				rdi.setRank(0);
				dropdownItems.add(rdi);
			}
		}
	}


	/**
	 * Fills the total slots of a grid whose last outer array and last inner entry are totals, then
	 * sets four percentages on every non-null cell. For outer index i and inner index j, ratio is
	 * the share of outer array i's total. ratio2 is the share of the total at inner position j.
	 * ratio3 is the share of respondentCount, and ratio4 is the share of the grand total. Every
	 * total slot must hold a bean, because setCount is called on each.
	 */
	private static void computeTotalsAndRatios(ReportCountBean[][] crossTabArray, long respondentCount, boolean multipleOn)
	{
		if (crossTabArray == null) return;
		int rowCount = crossTabArray.length-1;
		int columnCount = crossTabArray[0].length-1;
		int total = 0;
		// sum each inner array into its last cell
		for (int i = 0; i < rowCount; i++)
		{
			int rowTotal = 0;
			for (int j = 0; j < columnCount; j++)
			{
				if (crossTabArray[i][j] != null)
				{
					long count = crossTabArray[i][j].getCount();
					rowTotal += count;
					total += count;
				}
			}
			// Each outer array's total is the sum of its non-null data cells. For example, grid
			// [[1, 3], [2, 4]] gives totals 4 and 6.
			crossTabArray[i][columnCount].setCount(rowTotal);
		}
		// sum across the inner arrays into the last one
		for (int j = 0; j < columnCount; j++)
		{
			int columnTotal = 0;
			for (int i = 0; i < rowCount; i++)
			{
				if (crossTabArray[i][j] != null)
				{
					long count = crossTabArray[i][j].getCount();
					columnTotal += count;
				}
			}
			// The last outer array holds the sum at each inner position: [3, 7] in the example,
			// with grand total 10.
			crossTabArray[rowCount][j].setCount(columnTotal);
		}
		// the grand total cell is all 100
		ReportCountBean grandTotalCell = crossTabArray[rowCount][columnCount];
		grandTotalCell.setCount(total);
		grandTotalCell.setRatio(100.0);
		grandTotalCell.setRatio2(100.0);
		// The loop below replaces these values: ratio and ratio2 stay 100, ratio4 becomes 100 and
		// ratio3 becomes total over respondentCount.
		grandTotalCell.setRatio3(100.0);
		if (multipleOn)
		{
			respondentCount = total;
		}
		// calc the statistics
		for (int i = 0; i < crossTabArray.length; i++)
		{
			for (int j = 0; j < crossTabArray[0].length; j++)
			{
				if (crossTabArray[i][j] != null)
				{
					ReportCountBean cell = crossTabArray[i][j];
					long count = cell.getCount();
					double r0 = 0.0;
					double r4 = 0.0;
					// r0 is the percentage of the whole survey
					if (count > 0)
					{
						r0 = (100.0 * count) /(double) respondentCount;
						r4 = (100.0 * count) /(double) total;
					}
					long normalizeCount, normalizeCount2;
					double r1 = 0.0;
					// Cells in the last outer array get 100 here; others are shares of their own
					// outer total. In the example, cell 3 gets 3/4 = 75%.
					if (i < rowCount)
					{
						if (count > 0)
						{
							normalizeCount = crossTabArray[i][columnCount].getCount();
							r1 = (100.0 * count) / (double)normalizeCount;
						}
					}
					else
					{
						r1 = 100.0;
					}

					double r2 = 0.0;
					// Inner total slots get 100; other cells are shares of the total at their
					// inner position. In the example, cell 3 gets 3/7, about 42.9%. With
					// respondentCount 20, ratio3 is 15% and ratio4 is 30%.
					if (j < columnCount)
					{
						if (count > 0)
						{
							normalizeCount2 = crossTabArray[rowCount][j].getCount();
							r2 = (100.0 * count) / (double)normalizeCount2;
						}
					}
					else
					{
						r2 = 100.0;
					}

					
					cell.setRatio(r1);
					cell.setRatio2(r2);
					cell.setRatio3(r0);
					cell.setRatio4(r4);
				}
			}
		}
		
	}

	
	/**
	 * Returns the zero-based index of the median value. For an odd total it is the index where the
	 * running count first reaches (total+1)/2. For an even total it is the mean of the indexes
	 * that reach total/2 and total/2+1. For example, freq [1, 1, 2] with total 4 gives indexes 1
	 * and 2, so 1.5.
	 */
	private static double medianPosition(int[] freq, long total)
	{
		long lowVal = 0L;
		long highVal = 0L;
		boolean isOdd = total % 2 == 1;
		long medianTotal = (total + 1L) / 2L;
		// this is the odd median
		long count = 0;
		// first find the low value

		for (int i = 0; i < freq.length; i++)
		{
			count += freq[i];
			if (count >= medianTotal)
			{
				// If the counts never reach the target, the index stays 0.
				lowVal = i;
				break;
			}
		}
		if (isOdd)
		{
			return lowVal;
		}
		// do the median
		medianTotal++;
		count = 0;
		for (int i = 0; i < freq.length; i++)
		{
			count += freq[i];
			if (count >= medianTotal)
			{
				highVal = i;
				break;
			}
		}
		return ((lowVal + highVal)) / 2.0;
	}

	private static double variance(int[] freq, double average, long total)
	{
		double sum = 0;
		for (int i = 0; i < freq.length; i ++)
		{
			if (freq[i] > 0)
			{
				// Index i is scored as i+1, and the sum of squared deviations is divided by
				// total-1, the sample form.
				sum += Math.pow(i+1 - average, 2) * freq[i];
			}
		}
		return sum / (total - 1L);
	}

}
