/*
 * Fills a report definition's elements with statistics beans, one per question or per question
 * pair, and decorates each bean with titles, option labels and drill-down URLs. populateReport
 * validates the definition, settles the respondent total used as the denominator, records
 * invitation figures, then walks each element's question numbers and dispatches on the question's
 * data type to a build method. Each build method creates a bean, has a store loader fill its data,
 * applies UpgradeStep.applyElement with the element, then sets an items label and option labels.
 * The items label defaults from the report settings and is replaced by a non-empty ReportRules
 * value. Matrix questions branch further into per-cell and per-group builders, and tag fields go
 * through buildEssayBeans.
 */
package com.bridalix.survey.business.report;

import errors.SurveyException;

import store.CrossTabLoader;
import app.survey.store.DropdownReportQueries;
import app.survey.store.EssayCountLoader;
import app.survey.store.MultipleOptionReportFiller;
import app.survey.store.NumericStatsCalculator;
import app.survey.store.RatingStatisticsLoader;
import app.survey.store.ReportCountLoader;
import app.survey.store.ReportDao;
import app.survey.store.ReportTextLoader;

import text.StringTable;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDataItem;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.util.DoublePairList;
import com.bridalix.survey.util.IntList2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Stateless helper made of static methods; the only static state is the logger and a constant, so
 * calls for different reports share nothing mutable here.
 */
public class ReportDataBuilder {
	protected static Logger log = Logger.getLogger(StringTable.lookup(353919)); 
	private static final String VIEW_SINGLE_URL = "/admin/responses.do?action=viewSingleResponse";

	/**
	 * Entry point that fills every element of rpt in place and marks it clean at the end. The
	 * asked flag from isReady and the last flag (report has groups) are handed unchanged to every
	 * data loader, so they decide which responses are counted. Throws ReportException when
	 * validation fails or when a tag field bean cannot be built.
	 */
	public static void populateReport(ReportDefinition rpt) throws ReportException {
		// The user is requesting a report of ALL responses not just complete ones.
		boolean asked = rpt.isReady();
		// A report with groups takes its respondent counts from ReportDao rather than from the
		// survey's stored totals.
		boolean last = rpt.getGroupCount() > 0;
		long surveyId = rpt.getSurveyId();
		rpt.clearFlags();
		
		ReportElement o;
		ArrayList elements = rpt.getElements();
		Question question = null;
		// The survey is loaded before validation, so the lookup runs even for a definition that
		// then fails validate.
		Survey survey = SurveyService.getSurvey(SystemGlobals.getCurrentUser(), rpt.getReportId());
		
		if (!rpt.validate()) {
			// The message part is chosen by isStateZero, and the survey id is placed inside the
			// message.
			String s = rpt.isStateZero() ? StringTable.lookup(379362) : StringTable.lookup(379367);
			throw new ReportException(
				StringTable.lookup(379377) + 
				s + 
				StringTable.lookup(379420) + 
				surveyId + 
				StringTable.lookup(379429)
			);
		}

		// Denominator passed to every builder. The four cases: grouped and asked use the data
		// bean's total; grouped and not asked use its completed count; ungrouped and asked keep
		// the survey total; ungrouped and not asked switch to the survey's completed count further
		// down.
		long totalRespondentCount = survey.getTotalRespondentCount();

		if (last) {
			// loadRespondentCounts fills the data bean, which is then read back right away, so
			// this call must come before the two getters.
			new ReportDao().loadRespondentCounts(rpt);
			totalRespondentCount = rpt.getDataBean().getTotalRespondentCount();
			if (!asked) {
			    totalRespondentCount = rpt.getDataBean().getCompletedRespondentCount();
			}
		} else {
		    // Without groups the data bean still gets both survey counts, so it carries total and
		    // completed figures in either branch.
		    rpt.getDataBean().setTotalRespondentCount(totalRespondentCount);
		    rpt.getDataBean().setCompletedRespondentCount(survey.getCompletedRespondentCount());
		}
		
		// This completes the ungrouped case; the grouped case already picked completed or total
		// above.
		if (!last && !asked) {
			totalRespondentCount = survey.getCompletedRespondentCount();
		}		
		
		// The in-progress count always comes from the survey, even when the other counts were
		// loaded per group.
		rpt.getDataBean().setInProgressRespondentCount(survey.getInProgressRespondentCount());

		// Invitation figures are only computed when the survey has at least one invitation.
		if (InvitationManager.getInstance().forSurvey(survey.getSurveyId()).size() > 0) {
			long next = InvitationRecord.computeNext(survey.getSurveyId());
			long previous = InvitationRecord.findPrevious(survey.getSurveyId());
			rpt.getDataBean().setInviteeCount(next);
			rpt.getDataBean().setInviteeCountResponded(previous);
			if (previous > 0) {
				// The multiplication happens in long arithmetic before the casts. Example: next
				// 200 and previous 50 give 50 * 100 / 200 = 25.0 percent.
				rpt.getDataBean().setResponseRate((double) (previous * 100) / (double) next);
			}
			else {
				rpt.getDataBean().setResponseRate(0.0D);
			} // endif
		}
		else {
			rpt.getDataBean().setInviteeCount(0);
			rpt.getDataBean().setResponseRate(0.0D);
		} //endif

		// Question label prefix reused in every question title built below.
		String label = rpt.getSettings().getQuestionLabel();
		// Each element owns a list of question numbers and one ReportQuestionData slot per number,
		// filled through setReportQuestionData.
		for (int i = 0; i < elements.size(); ++i) {
			o = (ReportElement) elements.get(i);
			IntList2 questionNumbers = o.getQuestionNumbers();
			for (int j = 0; j < questionNumbers.size(); ++j) {
				ReportQuestionData data = new ReportQuestionData();
				int questionNumber = questionNumbers.get(j);
				question = survey.getQuestion(questionNumber);
				String number = null;
				// For survey type 3 the displayed number is the question's debug value when it has
				// one, otherwise the question's position number.
				if (survey.getSurveyType() == 3) {
					number = question.getDebug();
					if (number == null) {
						number = "" + questionNumber;
					}
				}
				else {
					number = "" + questionNumber;
				} 
				
				// Every report type other than 3 builds a full single-question entry; type 3 falls
				// through to the cross-tab path below.
				if (!o.getReportType(3)) {
					// Tag field beans are built for every single-question entry, before the main
					// data bean.
					buildEssayBeans(rpt, question, o, data, questionNumber, asked, last, surveyId, totalRespondentCount);
					// Free text is only loaded when the element also has report type 4.
					if (o.getReportType(4)) {
						data.setFreeTextBean(buildFreeTextBean(rpt, question, asked, last, surveyId));
					} 

					ReportBean dataBean = null;
					// The data type chooses the builder: 0 gets an empty ReportBean, 1 to 5 get
					// loaded beans, and any other value leaves dataBean null so no data bean or
					// data type is set.
					int dataType = question.getGetItemName();
					
					switch (dataType) {
						case 0: {
							dataBean = new ReportBean();
							break;
						}
						case 1: {
							dataBean = buildRatingBean(rpt, o, question, asked, last, totalRespondentCount);
							break;
						}
						case 2: {
							dataBean = buildNumericBean(rpt, question, o, asked, last, surveyId, totalRespondentCount);
							break;
						}
						case 3: {
							dataBean = buildMultipleBean(rpt, question, o, asked, last, surveyId, totalRespondentCount);
							break;
						}
						case 4: {
							// The cast assumes that data type 4 is only ever returned by
							// QuestionMatrix instances; the other builders cast in the same way.
							dataBean = buildMatrixBean(rpt, (QuestionMatrix)question, o, asked, last, totalRespondentCount);
							break;
						}
						case 5: {
							dataBean = buildDropdownBean(rpt, question, o, asked, last, surveyId, totalRespondentCount);
							break;
						}
					} 
					
					if (dataBean != null) {
						dataBean.setDataType(dataType);
						data.setDataBean(dataBean);
					} 
					
					data.setQuestionTitle(label + StringTable.lookup(2851) + number);							
					data.setQuestionText(question.getErrorMessage2());							

					// The entry is stored at the same index the question number has in the
					// element's list.
					o.setReportQuestionData(j, data);
					// Moves to the next question number; only the cross-tab path below stops the
					// loop early.
					continue;
				} 

				// Only report type 3 takes this path, and it does so on the first pass with j at
				// 0, so it pairs the first two question numbers. The element must hold at least
				// two numbers, or get(1) is read past the end.
				int questionNumber2 = questionNumbers.get(j + 1);
				Question question2 = survey.getQuestion(questionNumber2);
				String number2 = null;
				if (survey.getSurveyType() == 3) {
					number2 = question2.getDebug();
					if (number2 == null) {
						number2 = "" + questionNumber2;
					}
				} 
					else {
						number2 = "" + questionNumber2;
					}

				// The cross-tab bean is loaded before the titles because its
				// getFirstQuestionColumn result decides their order.
				ReportCrossTabBean crossTab = buildCrossTabBean(question, question2, o, asked, last, surveyId, totalRespondentCount);
				data.setDataBean(crossTab);
				o.setReportQuestionData(0, data);
				// When the first question does not take the column side, titles and texts are
				// swapped so the pair stays aligned with the bean's layout.
				if (crossTab.getFirstQuestionColumn()) {
					data.setQuestionTitle(label + StringTable.lookup(2851) + number);						
					data.setQuestionTitle2(label + StringTable.lookup(2851) + number2);						
					data.setQuestionText(question.getErrorMessage2());						
					data.setQuestionText2(question2.getErrorMessage2());						
				} else {
					data.setQuestionTitle(label + StringTable.lookup(2851) + number2);						
					data.setQuestionTitle2(label + StringTable.lookup(2851) + number);						
					data.setQuestionText(question2.getErrorMessage2());						
					data.setQuestionText2(question.getErrorMessage2());						
					
				}
				o.setReportQuestionData(j, data);
				// Ends this element's loop, so the second question number is not processed again
				// as a question of its own.
				break;
			} 
		} 

		// Only reached when every element was built without an exception.
		rpt.setDirty(false);
	} 

	/**
	 * Loads the free-text answers of one question and then attaches a response URL to each text
	 * entry.
	 */
	private static ReportTextBean buildFreeTextBean(ReportDefinition rpt, Question question, boolean asked, boolean last, long surveyId) throws SurveyException {
		ReportTextBean bean = new ReportTextBean();
		new ReportTextLoader().loadFreeText(question, bean, asked, last, surveyId);
		addResponseUrls(bean, rpt.getReportId());
		return bean;
	} 

	/**
	 * Builds one bean per matrix cell by cell type, then one bean per cell group, then loads the
	 * matrix-wide counts. hasCounts turns true when any stand-alone count cell or any cross-tab
	 * group exists, and is passed to the count loader.
	 */
	private static ReportMatrixBean buildMatrixBean(ReportDefinition rpt, QuestionMatrix m, ReportElement o, boolean asked, boolean last, long totalCount) throws SurveyException {
		int row = 0;
		int column = 0;
		String title = null;
		String itemsLabel = null;
		boolean hasCounts = false;
		ReportElement element = o;
		int rowCount = m.getRowCount();
		int columnCount = m.getColumnCount();
		ReportMatrixBean bean = new ReportMatrixBean();
		bean.setTotalRespondentCountSurvey(totalCount);
		// Cell beans are indexed [row][column]; cells that produce no bean leave their slot null.
		bean.setCellReportBeans(new ReportBean[rowCount][columnCount]);
		ReportLabels settings = rpt.getSettings();
		QuestionMatrixCell cell = null;
		ReportBean cellBean = null;
		for (row = 0; row < rowCount; ++row) {
			for (column = 0; column < columnCount; ++column) {
				cellBean = null;
				cell = m.getCell(row, column);
				if (cell != null) {
					// Cell type selects the cell bean: 2 dropdown, 3 count, 5 text, 6 and 7
					// numeric; any other type produces none.
					switch (cell.getType()) {
						case 2: {
							ReportDropdownBean dropdownBean = new ReportDropdownBean();
							new DropdownReportQueries().populateMatrixCounts(m, dropdownBean, row, column, asked, last, rpt.getSurveyId());
							Dropdown dr = cell.getDropdown();
							UpgradeStep.applyElement(dropdownBean, element, dr);
							itemsLabel = rpt.getSettings().getDropdownDefault();
							// No DropdownQuestion is passed, so the options of a matrix dropdown
							// cell carry no drill-down URLs.
							setDropdownOptions(rpt, null, dr, dropdownBean);
							cellBean = dropdownBean;
							title = settings.getDropdownTitle();
							break;
						}
						case 3: {
							QuestionMatrixGroup group = m.findGroup(row, column);
							// Only cells outside a group or inside a type 5 group get a stand-alone count.
							if (group == null || group.getGroupType() == 5) {
								ReportCountBean count = new ReportCountBean();
								itemsLabel = rpt.getSettings().getCountDefault();
								setCountOptions(rpt, count);
								count.setIsStandAloneCountBean(true);
								title = settings.getCountTitle();
								hasCounts = true;
								cellBean = count;
							} 
							break;
						}
						case 5: {
							// Text cells are only reported when the element has report type 6;
							// otherwise cellBean stays null and the cell is skipped.
							if (!element.getReportType(6)) {
								break;
							} 
							ReportTextBean text = new ReportTextBean();
							new ReportTextLoader().loadMatrixText(m, row, column, text, asked, last, rpt.getSurveyId());
							addResponseUrls(text, rpt.getReportId());
							cellBean = text;
							title = settings.getTextTitle();
							break;
						}
						case 6: {
							ReportNumericBean numeric = new ReportNumericBean();
							// Types 6 and 7 are loaded the same way and differ only in the numeric
							// type set afterwards, which controls how setNumericOptions formats
							// the range labels.
							new NumericStatsCalculator().computeMatrixCellStats(rpt, element, numeric, m, asked, last, row, column);
							UpgradeStep.applyElement(numeric, element);
							numeric.setNumericType(1);
							
							itemsLabel = rpt.getSettings().getNumericDefault();
							// No QuestionNumeric is passed, so matrix numeric options carry no
							// range URLs.
							setNumericOptions(rpt, null, numeric, element.getNumericPrecision());
							cellBean = numeric;
							title = settings.getNumericTitle();
							break;
						}
						case 7: {
							ReportNumericBean numeric = new ReportNumericBean();
							new NumericStatsCalculator().computeMatrixCellStats(rpt, element, numeric, m, asked, last, row, column);
							UpgradeStep.applyElement(numeric, element);
							numeric.setNumericType(2);
							itemsLabel = rpt.getSettings().getNumericDefault();
							setNumericOptions(rpt, null, numeric, element.getNumericPrecision());
							cellBean = numeric;
							title = settings.getNumericTitle();
							break;
						}
						default:
							break;
					}  // end switch
					
					// A named cell appends its name to the title, with the separator only when the
					// title is not empty. An unnamed cell appends its 1-based column and row.
					// Example: row 0 and column 2 produce column number 3 and row number 1.
					if (title != null) {
						String name = cell.getName();
						if (!Utilities.isNullOrEmpty(name)) {
							if (!Utilities.isNullOrEmpty(title)) {
								title = title + StringTable.lookup(2851);
							}
							title = title + name;
						}
						else {
							title = title + StringTable.lookup(90850) 
							+ settings.getColumnLabel() + StringTable.lookup(2851) + (column + 1) 
							+ StringTable.lookup(186235) 
							+ settings.getRowLabel() + StringTable.lookup(2851) + (row + 1) 
							+ StringTable.lookup(214637);
						} //endif
						// Question beans also get the items label, which a rule keyed by
						// cellKey(column, row) can override, and the survey total; text beans only
						// get the title.
						if (cellBean instanceof ReportQuestionBean) {
							((ReportQuestionBean)cellBean).setElementTitle(title);
							ReportRules rules = rpt.getElementById(m.getQuestionId());
							if (rules != null) {
								String custom = rules.getChoiceValue(Utilities.cellKey(column, row));
								if (!Utilities.isNullOrEmpty(custom)) {
									itemsLabel = custom;
								}
							}
							((ReportQuestionBean)cellBean).setItemsLabel(itemsLabel);
							((ReportQuestionBean)cellBean).setTotalRespondentCountSurvey(totalCount);
						} else if (cellBean instanceof ReportTextBean) {
							((ReportTextBean)cellBean).setElementTitle(title);
						}
					}

					if (cellBean != null) {
						// The cell bean records the cell type as its data type.
						cellBean.setDataType(cell.getType());
						bean.setCellReportBean(row, column, cellBean);
					} 
				} 
			} 
		} 
		// Report type 2 switches type 1 groups from cross-tab beans to per-row rating beans.
		boolean reportType = element.getReportType(2);
		QuestionMatrixGroup[] groups = m.getGroups();
		ArrayList groupBeans = new ArrayList();
		QuestionMatrixGroup group = null;
		// Types 2, 4 and type 1 without rating mode build cross-tab group beans with multiple
		// selection on, type 3 with it off; each of these marks hasCounts. Other types, including
		// 5, add no group bean.
		for (int i = 0; i < groups.length; ++i) {
			group = groups[i];
			switch (group.getGroupType()) {
				case 2: {
					ReportMatrixGroupBean groupBean = buildCrossTabGroupBean(rpt, m, group, true);
					groupBean.setDataType(2);
					groupBeans.add(groupBean);
					hasCounts = true;
				}
				break;
				case 3: {
					ReportMatrixGroupBean groupBean = buildCrossTabGroupBean(rpt, m, group, false);
					groupBean.setDataType(3);
					groupBeans.add(groupBean);
					hasCounts = true;
				}
				break;
				case 1: {
					if (reportType) {
						ReportMatrixGroupBean groupBean = buildRatingGroupBean(rpt, element, m, group, totalCount, asked, last);
						groupBean.setDataType(1);
						groupBeans.add(groupBean);
					} else {
						ReportMatrixGroupBean groupBean = buildCrossTabGroupBean(rpt, m, group, true);
						groupBean.setDataType(1);
						groupBeans.add(groupBean);
						hasCounts = true;
					} 
				}
				break;
				case 4: {
					ReportMatrixGroupBean groupBean = buildCrossTabGroupBean(rpt, m, group, true);
					groupBean.setDataType(4);
					groupBeans.add(groupBean);
					hasCounts = true;
				}
				break;
				default:
					break;
			}  // end switch
		} // end for
		
		bean.setGroupBeans(groupBeans);
		// Runs only after every cell bean and group bean has been attached to bean.
		new ReportCountLoader().loadMatrixCounts(m, bean, hasCounts, asked, reportType, last, rpt.getSurveyId());
		UpgradeStep.applyElement(m, bean, element);
		return bean;
	} 

	/**
	 * Builds one rating bean per row of the group, from starty to endy. firstX and firstY are kept
	 * from the first type 4 cell found in the whole group and are not reset per row, while lastX
	 * and lastY follow the latest one, so the scale width is lastX - firstX + 1.
	 */
	private static ReportMatrixGroupBean buildRatingGroupBean(ReportDefinition rpt, ReportElement o, QuestionMatrix m, QuestionMatrixGroup group, long totalCount, boolean asked, boolean last) throws SurveyException {
		int startx = group.getStartx();
		int starty = group.getStarty();
		int endx = group.getEndx();
		int endy = group.getEndy();
		ReportMatrixGroupBean reportMatrixGroupBean = new ReportMatrixGroupBean();
		reportMatrixGroupBean.setStartX(startx);
		reportMatrixGroupBean.setStartY(starty);
		reportMatrixGroupBean.setEndX(endx);
		reportMatrixGroupBean.setEndY(endy);
		ArrayList<ReportRatingBean> aRatingBeans = new ArrayList<ReportRatingBean>();
		QuestionMatrixCell cell = null;
		boolean found = false;
		int firstX = -1;
		int firstY = -1;
		int lastX = -1;
		int lastY = -1;
		// Rows are the outer loop and columns the inner one, and cells are fetched as getCell(x,
		// y).
		for (int i = starty; i <= endy; ++i) {
			for (int j = startx; j <= endx; ++j) {
				cell = m.getCell(j, i);
				if (cell != null && cell.getType() == 4) {
					found = firstX != -1;
					if (!found) {
						firstX = j;
						firstY = i;
					} 
					lastX = j;
					lastY = i;
				}  
			} 
			ReportRatingBean ratingBean = new ReportRatingBean();
			ratingBean.setDataType(1);
			ratingBean.setTotalRespondentCountSurvey(totalCount);
			ratingBean.setShowNA(false);
			// Example: type 4 cells in columns 1 to 5 give level 5 - 1 + 1 = 5 scale points.
			int level = lastX - firstX + 1;
			ratingBean.setRatingLevel(level);
			boolean allLabelled = true;
			ArrayList labels = new ArrayList();
			String columnLabel = null;
			for (int k = 0; k < level; ++k) {
				// Column labels are looked up in the columns of the rating cells, starting above
				// firstY.
				columnLabel = findColumnLabel(firstX + k, firstY, m);
				labels.add(columnLabel);
				if (Utilities.isNullOrEmpty(columnLabel)) {
					allLabelled = false;
				}  
			}  
			// Minimum and maximum texts come from the first and last column labels and may be
			// null.
			ratingBean.setMinText((String)labels.get(0));
			ratingBean.setMaxText((String)labels.get(level - 1));
			// Counts are loaded for the row given by lastY across columns firstX to lastX.
			new ReportCountLoader().loadRatingCounts(m, ratingBean, firstX, lastX, lastY, asked, last, rpt.getSurveyId());
			UpgradeStep.applyElement(ratingBean, o);
			String title = group.getHeading();
			if (Utilities.isNullOrEmpty(title)) {
				title = group.getGroupName();
			} 
			ratingBean.setElementTitle(title);
			title = findRowLabel(firstX, lastY, m);
			if (Utilities.isNullOrEmpty(title)) {
				// Without a row label the second title is the row's 1-based position from the
				// first rating row. Example: firstY 2 and lastY 4 give "3".
				title = "" + (lastY - firstY + 1);
			} 
			ratingBean.setElementTitle2(title);

			String itemsLabel = rpt.getSettings().getRatingDefault();
			ReportRules rules = rpt.getElementById(m.getQuestionId());
			if (rules != null) {
				// The rule for a group is keyed by the group's start y then start x.
				String custom = rules.getNumberValue(Utilities.cellKey(group.getStarty(), group.getStartx()));
				if (!Utilities.isNullOrEmpty(custom)) {
					itemsLabel = custom;
				}
			}
			ratingBean.setItemsLabel(itemsLabel);
			ReportOption[] options = new ReportOption[level];
			for (int y = 0; y < level; ++y) {
				String prefix = "";
				String optionLabel = (String)labels.get(y);
				String s;
				// If every column has a label, the label alone is used. Otherwise each option
				// shows its 1-based number, followed by its label between delimiters when it has
				// one.
				if (allLabelled == false) {
					s = prefix + "" + (y + 1);
					if (!Utilities.isNullOrEmpty(optionLabel)) {
						s = s + StringTable.lookup(90850) + optionLabel + StringTable.lookup(214637);
					}
				} else {
					s = optionLabel;
				}
				options[y] = new ReportOption(s);
			} 
			ratingBean.setOptions(options);
			aRatingBeans.add(ratingBean);
		} 
		reportMatrixGroupBean.setRatingBeans(aRatingBeans);
		return reportMatrixGroupBean;
	} 

	/**
	 * Builds a cross-tab layout over the group's rectangle. Count beans are indexed [column
	 * offset][row offset], and only type 3 and type 4 cells get an empty count bean; others stay
	 * null. Example: startx 2, endx 4, starty 0 and endy 1 give a 3 by 2 array.
	 */
	private static ReportMatrixGroupBean buildCrossTabGroupBean(ReportDefinition rpt, QuestionMatrix m, QuestionMatrixGroup group, boolean multipleOn) {
		int startx = group.getStartx();
		int starty = group.getStarty();
		int endx = group.getEndx();
		int endy = group.getEndy();
		ReportMatrixGroupBean reportMatrixGroupBean = new ReportMatrixGroupBean();
		reportMatrixGroupBean.setStartX(startx);
		reportMatrixGroupBean.setStartY(starty);
		reportMatrixGroupBean.setEndX(endx);
		reportMatrixGroupBean.setEndY(endy);
		ReportCrossTabBean reportCrossTabBean = new ReportCrossTabBean();
		reportCrossTabBean.setMultipleOn(multipleOn);
		int l = endx - startx + 1;
		int w = endy - starty + 1;
		ReportCountBean[][] array = new ReportCountBean[l][w];
		QuestionMatrixCell cell = null;
		ReportCountBean countBean = null;
		for (int i = startx; i <= endx; ++i) {
			for (int j = starty; j <= endy; ++j) {
				cell = m.getCell(i, j);
				countBean = null;
				int l2 = i - startx;
				int w2 = j - starty;
				if (cell != null) {
					switch (cell.getType()) {
						case 3: {
							countBean = new ReportCountBean();
							break;
						}
						case 4: {
							countBean = new ReportCountBean();
							break;
						}
					} // end switch 
					
					if (countBean != null) {
						array[l2][w2] = countBean;
					}
				}  // endif
			}  // end inner for 
		} 
		
		reportCrossTabBean.setCrossTabArray(array);
		ListItem[] headers = new ListItem[l];
		ListItem[] rows = new ListItem[w];
		for (int i = startx; i <= endx; ++i) {
			int l3 = i - startx;
			// Column headers are found above the group's top row and fall back to the 1-based
			// column offset.
			String columnLabel = findColumnLabel(i, starty, m);
			String prefix = "";
			if (Utilities.isNullOrEmpty(columnLabel)) {
				columnLabel = prefix + (l3 + 1);
			} else {
				columnLabel = prefix + columnLabel;
			}
			headers[l3] = new ListItem(l3, columnLabel);
		} 
		for (int j = starty; j <= endy; ++j) {
			int w3 = j - starty;
			// Row names are found left of the group's first column and fall back to the 1-based
			// row offset.
			String rowLabel = findRowLabel(startx, j, m);
			String prefix = "";
			if (Utilities.isNullOrEmpty(rowLabel)) {
				rowLabel = prefix + (w3 + 1);
			} 
				else {
					rowLabel = prefix + rowLabel;
				}

			rows[w3] = new ListItem(w3, rowLabel);
		} 

		reportCrossTabBean.setColumnNames(headers);
		reportCrossTabBean.setRowNames(rows);
		reportMatrixGroupBean.setMatrixTableBean(reportCrossTabBean);
		// The group heading is used as the title, or the group name when the heading is empty.
		String heading = group.getHeading();
		if (Utilities.isNullOrEmpty(heading)) {
			heading = group.getGroupName();
		} // endif
		reportMatrixGroupBean.setElementTitle(heading);

		// The group items label defaults to the rating default even for count groups, and is
		// overridden by a rule keyed like the rating groups'.
		String itemsLabel = rpt.getSettings().getRatingDefault();
		ReportRules rules = rpt.getElementById(m.getQuestionId());
		if (rules != null) {
			String custom = rules.getNumberValue(Utilities.cellKey(group.getStarty(), group.getStartx()));
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			} 
		}
		
		reportMatrixGroupBean.setItemsLabel(itemsLabel);
		return reportMatrixGroupBean;
	} 
	
	/**
	 * Scans upward from the row above y in column x and returns the first non-empty label of a
	 * type 1 cell, normalized. Type 1 cells with empty labels are passed over, and null is
	 * returned when none is found.
	 */
	private static String findColumnLabel(int x, int y, QuestionMatrix matrix) {
		QuestionMatrixCell cell = null;
		String aLabel = null;
		for (int i = y - 1; i >= 0; --i) {
			cell = matrix.getCell(x, i);
			if (cell != null && cell.getType() == 1) {
				aLabel = cell.getLabel();
				if (!Utilities.isNullOrEmpty(aLabel)) {
					aLabel = ReportNameSanitizer.normalizeName(aLabel);
					return aLabel;
				} 
			}
		} 
		return null;
	} 

	/**
	 * Scans left from the column before x in row y, with the same rules as findColumnLabel.
	 */
	private static String findRowLabel(int x, int y, QuestionMatrix matrix) {
		QuestionMatrixCell cell = null;
		String aLabel = null;
		for (int i = x - 1; i >= 0; --i) {
			cell = matrix.getCell(i, y);
			if (cell != null && cell.getType() == 1) {
				aLabel = cell.getLabel();
				if (!Utilities.isNullOrEmpty(aLabel)) {
					aLabel = ReportNameSanitizer.normalizeName(aLabel);
					return aLabel;
				} 
			} 
		} 
		return null;
	} 

	/**
	 * Counts are loaded before applyElement and before the options are built, because
	 * setDropdownOptions reads the loaded data to append unlisted answers. Passing the question
	 * gives every option a drill-down URL.
	 */
	private static ReportDropdownBean buildDropdownBean(ReportDefinition rpt, Question question, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportDropdownBean dropdown = null;
		DropdownQuestion dropdownQuestion = (DropdownQuestion)question;
		Dropdown dr = dropdownQuestion.getDropdown();
		dropdown = new ReportDropdownBean();
		dropdown.setMultipleOn(dropdownQuestion.getDropdown().getMultipleOn());
		dropdown.setTotalRespondentCountSurvey(totalCount);
		new DropdownReportQueries().populateDropdownCounts(question, dropdown, asked, last, surveyId);
		UpgradeStep.applyElement(dropdown, o, dr);
		String itemsLabel = rpt.getSettings().getDropdownDefault();
		ReportRules rules = rpt.getElementById(dropdownQuestion.getQuestionId());
		if (rules != null) {
			String custom = rules.getLabel();
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			} // endif
		}
		
		dropdown.setItemsLabel(itemsLabel);

		setDropdownOptions(rpt, dropdownQuestion, dr, dropdown);
		return dropdown;
	} 

	/**
	 * Counts are filled first; with report type 5 the text typed into the last option's field is
	 * loaded too.
	 */
	private static ReportMultipleBean buildMultipleBean(ReportDefinition rpt, Question question, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportMultipleBean multiple = null;
		OptionQuestion multipleQuestion = (OptionQuestion)question;
		multiple = new ReportMultipleBean();
		multiple.setMultipleOn(multipleQuestion.getMultipleOn());
		multiple.setTotalRespondentCountSurvey(totalCount);
		new MultipleOptionReportFiller().fillStatistics(question, multiple, asked, last, surveyId);
		if (o.getReportType(5)) {
			// A question without options is skipped, which also keeps getOption from receiving
			// index -1.
			if ( multipleQuestion.getOptionCount() > 0) {
				// Index of the last option. Example: four options give index 3.
				int aSize = multipleQuestion.getOptionCount() - 1;
				QuestionMultipleOption option = multipleQuestion.getOption(aSize);
				if (option.getHasField()) {
					ReportTextBean otherText = buildOtherTextBean(question, asked, last, surveyId, aSize);
					addResponseUrls(otherText, rpt.getReportId());
					multiple.setMultipleOtherBean(otherText);
				} 
			} 
		} 

		UpgradeStep.applyElement(multiple, o);
		String itemsLabel = rpt.getSettings().getMultipleDefault();
		ReportRules rules = rpt.getElementById(multipleQuestion.getQuestionId());
		if (rules != null) {
			String custom = rules.getLabel();
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			}
		}
		
		multiple.setItemsLabel(itemsLabel);

		setMultipleOptions(rpt, multipleQuestion, multiple);
		return multiple;
	} 

	/**
	 * Loads the typed text for the option at index i.
	 */
	private static ReportTextBean buildOtherTextBean(Question question, boolean asked, boolean last, long surveyId, int i) throws SurveyException {
		ReportTextBean text = new ReportTextBean();
		new ReportTextLoader().loadMultipleOptionText(question, i, text, asked, last, surveyId);
		return text;
	} 

	/**
	 * Builds one URL per text entry, carrying the report id and the entry's list item id. The URL
	 * list keeps the same order and ids as the text list.
	 */
	private static void addResponseUrls(ReportTextBean text, long rid) {
		String baseUrl = SystemGlobals.getSystemBaseUrl() + StringTable.lookup(376471);
		ArrayList textArray = text.getTextArray();
		ArrayList urlArray = new ArrayList();
		for (int x = 0; x < textArray.size(); ++x) {
			long cid = ((ListItem)textArray.get(x)).getListItemId();
			String url = baseUrl + StringTable.lookup(3692) + StringTable.lookup(-19378) + 
			                                    StringTable.lookup(3100) + rid + StringTable.lookup(3692) + StringTable.lookup(376517) + StringTable.lookup(3100) + cid;
			urlArray.add(new ListItem(cid, url));
		}
		
		text.setUrlArray(urlArray);
	} 

	/**
	 * Copies the scale settings from the question, loads the statistics, then sets the items label
	 * and the option labels.
	 */
	private static ReportRatingBean buildRatingBean(ReportDefinition rpt, ReportElement o, Question question, boolean asked, boolean last, long totalCount) throws SurveyException {
		ReportRatingBean rating = null;
		QuestionRating ratingQuestion = (QuestionRating)question;
		rating = new ReportRatingBean();
		rating.setRatingStartLevel(ratingQuestion.getStartLevel());
		rating.setRatingLevel(ratingQuestion.getRatingEnd());
		rating.setMinText(ratingQuestion.getMinText());
		rating.setMaxText(ratingQuestion.getMaxText());
		rating.setShowNA(ratingQuestion.getShowNA());
		rating.setNALabel(ratingQuestion.getNALabel());
		rating.setTotalRespondentCountSurvey(totalCount);
		new RatingStatisticsLoader().loadRatingStatistics(question, rating, asked, last, rpt.getSurveyId());
		UpgradeStep.applyElement(rating, o);
		String itemsLabel = rpt.getSettings().getRatingDefault();
		ReportRules rules = rpt.getElementById(ratingQuestion.getQuestionId());
		if (rules != null) {
			String custom = rules.getLabel();
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			}
		}
		
		rating.setItemsLabel(itemsLabel);
		setRatingOptions(rpt, ratingQuestion, rating);
		return rating;
	} 

	/**
	 * Statistics come from the report, the element and the question; this loader takes no survey
	 * id. Passing the question gives each range option a drill-down URL.
	 */
	private static ReportNumericBean buildNumericBean(ReportDefinition rpt, Question question, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportNumericBean numeric = null;
		QuestionNumeric numericQuestion = (QuestionNumeric)question;
		numeric = new ReportNumericBean();
		numeric.setNumericType(numericQuestion.getNumericType());
		numeric.setTotalRespondentCountSurvey(totalCount);
		new NumericStatsCalculator().computeQuestionStats(rpt, o, numeric, question, asked, last);
		UpgradeStep.applyElement(numeric, o);
		String itemsLabel = rpt.getSettings().getNumericDefault();
		ReportRules rules = rpt.getElementById(question.getQuestionId());
		if (rules != null) {
			String custom = rules.getLabel();
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			} 
		}
		
		numeric.setItemsLabel(itemsLabel);

		setNumericOptions(rpt, numericQuestion, numeric, o.getNumericPrecision());
		return numeric;
	} 

	/**
	 * Tag field type 4 gives numeric type 1 and any other type gives numeric type 2;
	 * buildEssayBeans calls this for types 4 and 5. The title and the rule lookup both use the tag
	 * id.
	 */
	private static ReportNumericBean buildTagNumericBean(ReportDefinition rpt, Question question, int j, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportNumericBean numeric = null;
		numeric = new ReportNumericBean();
		QuestionTagField field = question.getTagFieldAt(j);
		if (field.getTagFieldType() == 4) {
			numeric.setNumericType(1);
		} else {
			numeric.setNumericType(2);
		} 
		
		numeric.setTotalRespondentCountSurvey(totalCount);
		String tagLabel = rpt.getSettings().getTagLabel();
		numeric.setElementTitle(tagLabel + StringTable.lookup(2851) + field.getTagId());

		// Statistics are computed for the tag field at index j.
		new NumericStatsCalculator().computeTagFieldStats(rpt, o, numeric, question, asked, last, j);
		UpgradeStep.applyElement(numeric, o);
		String itemsLabel = rpt.getSettings().getNumericDefault();
		ReportRules rules = rpt.getElementById(question.getQuestionId());
		if (rules != null) {
			String custom = rules.getTextValue(field.getTagId());
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			}
		}
		
		numeric.setItemsLabel(itemsLabel);
		setNumericOptions(rpt, null, numeric, o.getNumericPrecision());
		return numeric;
	} 

	/**
	 * Counts are loaded per tag index j. No DropdownQuestion is passed to setDropdownOptions, so
	 * the options have no drill-down URLs.
	 */
	private static ReportDropdownBean buildTagDropdownBean(ReportDefinition rpt, Question question, int j, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportDropdownBean dropdown = null;
		QuestionTagField questionTagField = question.getTagFieldAt(j);
		Dropdown dr = question.getTagFieldAt(j).getDropdown();
		dropdown = new ReportDropdownBean();
		dropdown.setMultipleOn(questionTagField.getDropdown().getMultipleOn());
		dropdown.setTotalRespondentCountSurvey(totalCount);
		String tagLabel = rpt.getSettings().getTagLabel();
		dropdown.setElementTitle(tagLabel + StringTable.lookup(2851) + questionTagField.getTagId());

		new DropdownReportQueries().populateIndexedCounts(question, dropdown, j, asked, last, surveyId);

		UpgradeStep.applyElement(dropdown, o, dr);
		String itemsLabel = rpt.getSettings().getDropdownDefault();
		ReportRules rules = rpt.getElementById(question.getQuestionId());
		if (rules != null) {
			String custom = rules.getTextValue(questionTagField.getTagId());
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			}
		}
		
		dropdown.setItemsLabel(itemsLabel);

		setDropdownOptions(rpt, null, dr, dropdown);
		return dropdown;
	} 

	/**
	 * Counts come from the essay count loader for tag index j, and the options are the fixed yes
	 * and no pair.
	 */
	private static ReportCountBean buildTagCountBean(ReportDefinition rpt, Question question, int j, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportCountBean count = null;
		QuestionTagField questionTagField = question.getTagFieldAt(j);
		count = new ReportCountBean();
		count.setTotalRespondentCountSurvey(totalCount);
		String tagLabel = rpt.getSettings().getTagLabel();
		count.setElementTitle(tagLabel + StringTable.lookup(2851) + questionTagField.getTagId());

		new EssayCountLoader().loadEssayCounts(question, j, count, asked, last, surveyId);

		UpgradeStep.applyElement(count, o);
		String itemsLabel = rpt.getSettings().getCountDefault();
		ReportRules rules = rpt.getElementById(question.getQuestionId());
		if (rules != null) {
			String custom = rules.getTextValue(questionTagField.getTagId());
			if (!Utilities.isNullOrEmpty(custom)) {
				itemsLabel = custom;
			}
		}
		
		count.setItemsLabel(itemsLabel);
		setCountOptions(rpt, count);
		return count;
	} 

	/**
	 * Loads the essay text for tag index j and adds response URLs.
	 */
	private static ReportTextBean buildTagTextBean(ReportDefinition rpt, Question question, int j, boolean asked, boolean last, long surveyId) throws SurveyException {
		ReportTextBean text = null;
		QuestionTagField questionTagField = question.getTagFieldAt(j);
		text = new ReportTextBean();
		String tagLabel = rpt.getSettings().getTagLabel();
		text.setElementTitle(tagLabel + StringTable.lookup(2851) + questionTagField.getTagId());

		new ReportTextLoader().loadEssayText(question, j, text, asked, last, surveyId);

		addResponseUrls(text, rpt.getReportId());
		return text;
	} 

	/**
	 * The pair's counts are loaded before applyElement is applied to both questions and the bean.
	 */
	private static ReportCrossTabBean buildCrossTabBean(Question question, Question question2, ReportElement o, boolean asked, boolean last, long surveyId, long totalCount) throws SurveyException {
		ReportCrossTabBean crossTab = new ReportCrossTabBean();
		crossTab.setTotalRespondentCountSurvey(totalCount);
		new CrossTabLoader().loadCrossTab(question, question2, crossTab, asked, last, surveyId);
		UpgradeStep.applyElement(question, question2, crossTab, o);
		return crossTab;
	} 

	/**
	 * Builds one bean per tag field, stored at the tag's index, choosing the builder by tag field
	 * type. Any exception thrown while building is logged with the tag id, question number, survey
	 * id and report id, and then rethrown as a ReportException whose message is the stack trace
	 * text.
	 */
	private static void buildEssayBeans(ReportDefinition rpt, Question question, ReportElement o, ReportQuestionData data, int questionNumber, boolean asked, boolean last, long surveyId, long totalCount) throws ReportException {
		// The array is sized to the tag count first, so setEssayBean can fill it by index.
		data.setEssayBeans(new ReportBean[question.getTagCount()]);
		for (int x = 0; x < question.getTagCount(); ++x) {
			QuestionTagField questionTagField = question.getTagFieldAt(x);
			ReportBean container = null;
			int tagFieldType = questionTagField.getTagFieldType();
			try {
				switch (tagFieldType) {
					case 1: {
						container = buildTagDropdownBean(rpt, question, x, o, asked, last, surveyId, totalCount);
						break;
					}
					case 2: {
						container = buildTagCountBean(rpt, question, x, o, asked, last, surveyId, totalCount);
						break;
					}
					case 3: {
						container = buildTagTextBean(rpt, question, x, asked, last, surveyId);
						break;
					}
					case 4: {
						container = buildTagNumericBean(rpt, question, x, o, asked, last, surveyId, totalCount);
						break;
					}
					case 5: {
						container = buildTagNumericBean(rpt, question, x, o, asked, last, surveyId, totalCount);
						break;
					}
					default:
						break;
				}  // end switch
			}
			catch (Exception ex) {
				log.error(StringTable.lookup(355591) + questionTagField.getTagId() + 
						StringTable.lookup(332793) + questionNumber + StringTable.lookup(341337) + 
						surveyId + StringTable.lookup(101619) + rpt.getReportId() 
					);
				throw new ReportException(Utilities.getStackTraceAsString(ex));
			}
			// The tag field type is stored as the bean's data type.
			container.setDataType(tagFieldType);
			data.setEssayBean(x, container);
		} 
	} 

	/**
	 * One option per dropdown item, named by the item value or, when the value is null, by the
	 * item name. A drill-down URL is only built when ddq is given. Answered values that match no
	 * item value are then appended.
	 */
	private static void setDropdownOptions(ReportDefinition rDef, DropdownQuestion ddq, Dropdown dd, ReportDropdownBean dropdown) {
		ArrayList dropdownItems = dd.getDropdownItems();
		int size = dropdownItems.size();
		ReportOption[] options = new ReportOption[size];
		DropdownItem dropdownItem = null;
		for (int i = 0; i < size; ++i) {
			dropdownItem = (DropdownItem)dropdownItems.get(i);
			String itemName = dropdownItem.getItemName();
			String itemValue = dropdownItem.getItemValue();
			if (itemValue == null) {
				itemValue = itemName;
			}
			String name = ReportNameSanitizer.normalizeName(itemValue);
			String url = null;
			if (ddq != null) {
				url = DrilldownUrls.buildTextUrl(rDef, ddq, itemValue);
			}
			options[i] = new ReportOption(name, url);
		} 
		options = appendUnlistedOptions(rDef, ddq, dd, dropdown, options);
		dropdown.setOptions(options);
	} 

	// Adds options for answered values that are not among the dropdown's item values.
	private static ReportOption[] appendUnlistedOptions(ReportDefinition rDef, DropdownQuestion ddq, Dropdown dd, ReportDropdownBean dropdown, ReportOption[] options) {
		// Answered values are checked against the item values only, not the names used as
		// fallbacks.
		int length = options.length;
		ArrayList vector = dropdown.getDataArray();
		String[] itemValuesAsStringArray = dd.getItemValuesAsStringArray();
		StringList vector2 = new StringList();
		ReportDataItem reportDataItem = null;
		for (int i = 0; i < vector.size(); ++i) {
			reportDataItem = (ReportDataItem)vector.get(i);
			if (!Utilities.containsValue(itemValuesAsStringArray, reportDataItem.getItemValue())) {
				vector2.add(reportDataItem.getItemValue());
			} 
		} 
		// When every answered value is listed, the original array is returned unchanged.
		if (vector2.size() == 0) {
			return options;
		} 
		// The listed options keep their positions and the unlisted values follow in data order.
		// Example: items A and B with answered values A and C give A, B, C. The same unlisted
		// value in several data items is appended each time.
		ReportOption[] array = new ReportOption[length + vector2.size()];
		System.arraycopy(options, 0, array, 0, length);
		for (int j = 0; j < vector2.size(); ++j) {
			String value = vector2.get(j);
			value = ReportNameSanitizer.normalizeName(value);
			String url = null;
			if (ddq != null) {
				url = DrilldownUrls.buildTextUrl(rDef, ddq, value);
			}
			array[length + j] = new ReportOption(value, url);
		} 
		return array;
	} 

	/**
	 * One option per question option, in order, each with a URL for its index. An option without
	 * text is named after its image.
	 */
	private static void setMultipleOptions(ReportDefinition rDef, OptionQuestion multipleQuestion, ReportMultipleBean multiple) {
		ArrayList options2 = multipleQuestion.getOptions();
		int size = options2.size();
		ReportOption[] options = new ReportOption[size];
		QuestionMultipleOption option = null;
		for (int i = 0; i < size; ++i) {
			option = (QuestionMultipleOption)options2.get(i);
			String optionText = option.getText();
			String url = DrilldownUrls.buildMultipleOnUrl(rDef, multipleQuestion, i);
			if (Utilities.isNullOrEmpty(optionText)) {
				String image = option.getImage();
				// Takes the part of the image string after the last separator. If the separator is
				// absent, lastIndexOf gives -1 and the whole string is kept; if nothing follows
				// it, the whole image string is used instead.
				optionText = image.substring(image.lastIndexOf(StringTable.lookup(3199)) + 1);
				if (Utilities.isNullOrEmpty(optionText)) {
					optionText = image;
				} 
			} 
			optionText = ReportNameSanitizer.normalizeName(optionText);
			options[i] = new ReportOption(optionText, url);
		} 
		multiple.setOptions(options);
	} 

	/**
	 * One option per interval. The bounds are rounded to the given precision before they are used
	 * in labels and URLs.
	 */
	private static void setNumericOptions(ReportDefinition rDef, QuestionNumeric q, ReportNumericBean numeric, int precision) {
		DoublePairList intervalRangeNumberArray = numeric.getIntervalRangeNumberArray();
		int numericType = numeric.getNumericType();
		int count = intervalRangeNumberArray.size();
		ReportOption[] array = new ReportOption[count];

		ReportLabels settings = rDef.getSettings();
		
		for (int i = 0; i < count; ++i) {
			boolean lastIteration = (i == (count - 1));
			double from = intervalRangeNumberArray.getFirst(i);
			double to = intervalRangeNumberArray.getSecond(i);
			from = Utilities.round(from, precision);
			to = Utilities.round(to, precision);
			StringBuffer sb = new StringBuffer();
			String rangeUrl = null;
			if (numericType == 1) {
				// Integer intervals treat the upper bound as exclusive. Example: 10.0 to 20.0
				// gives "10" and "19" joined by the separator; 5.0 to 6.0 gives "5" alone.
				long lower = (long)from;
				long upper = (long)to - 1L;
				if (lower == upper) {
					sb.append(lower);
				} else {
					sb.append(lower).append(StringTable.lookup(8005)).append(upper);
				} 
			} else {
				// Decimal intervals show both bounds with units; the last interval ends with the
				// from-unit, all others with the to-unit.
				sb.append(from);
				sb.append(settings.getFromUnit());
				sb.append(StringTable.lookup(8005));
				sb.append(to);
				if (lastIteration) {
					sb.append(settings.getFromUnit());
				} else {
					sb.append(settings.getToUnit());
				} // endif
			} 
			
			// A range URL is only built when the numeric question is given.
			if (q != null) {
				rangeUrl = DrilldownUrls.buildRangeUrl(rDef, q, from, to);
			}
			
			array[i] = new ReportOption(sb.toString(), rangeUrl);
		} // end for
		
		numeric.setOptions(array);
	} 

	/**
	 * Count beans always get exactly two options, the yes label first and the no label second.
	 */
	private static void setCountOptions(ReportDefinition rDef, ReportCountBean count) {
		ReportLabels settings = rDef.getSettings();
		ReportOption[] arrayOfLabels = new ReportOption[2];
		arrayOfLabels[0] = new ReportOption(settings.getYesLabel());
		arrayOfLabels[1] = new ReportOption(settings.getNoLabel());
		count.setOptions(arrayOfLabels);
	} 

	/**
	 * One option per scale point from the start level to the end level, preceded by an N/A option
	 * when the question shows one. Example: start 1 and end 5 give 5 levels, or 6 slots with N/A
	 * at index 0 and the levels shifted to indexes 1 to 5.
	 */
	private static void setRatingOptions(ReportDefinition rDef, QuestionRating ratingQuestion, ReportRatingBean rating) {
		int startLevel = ratingQuestion.getStartLevel();
		int levels = ratingQuestion.getRatingEnd() - startLevel + 1;
		ReportOption[] array = null;
		if (ratingQuestion.getShowNA()) {
			array = new ReportOption[levels + 1];
		} else {
			array = new ReportOption[levels];
		} 

		if (ratingQuestion.getShowNA()) {
			String nALabel = ratingQuestion.getNALabel();
			// The N/A URL selects the none value, -1.
			String mainReportUrl = DrilldownUrls.buildMainReportUrl(rDef, ratingQuestion, -1);
			array[0] = new ReportOption(nALabel, mainReportUrl);
		} // endif

		for (int i = 0; i < levels; ++i) {
			int level = i + startLevel;
			// A level without a value label is shown as its number.
			String label = ratingQuestion.getValueLabel(level);

			if (Utilities.isNullOrEmpty(label) == false) {
			}
			else {
				label = level + "";
			} 

			String mainReportUrl = DrilldownUrls.buildMainReportUrl(rDef, ratingQuestion, level);
			if (ratingQuestion.getShowNA()) {
				array[i + 1] = new ReportOption(label, mainReportUrl);
			} 

			else {
				array[i] = new ReportOption(label, mainReportUrl);
			} 

		} 
		String minSuffix = "";
		String maxSuffix = "";
		// The minimum and maximum texts are appended, normalized and between delimiters, to the
		// first and last scale options.
		if (Utilities.isNullOrEmpty(ratingQuestion.getMinText()) == false) {
			minSuffix = StringTable.lookup(90850) + ReportNameSanitizer.normalizeName(ratingQuestion.getMinText()) + StringTable.lookup(214637);
		} 

		if (Utilities.isNullOrEmpty(ratingQuestion.getMaxText()) == false) {
			maxSuffix = StringTable.lookup(90850) + ReportNameSanitizer.normalizeName(ratingQuestion.getMaxText()) + StringTable.lookup(214637);
		} 

		// With N/A the scale starts at index 1, so the suffixes go to indexes 1 and levels;
		// without it, to 0 and levels - 1. At least one level is needed for these indexes.
		if (ratingQuestion.getShowNA()) {
			array[1].setLabel(array[1].getLabel() + minSuffix);
			array[levels].setLabel(array[levels].getLabel() + maxSuffix);
		}
		else {
			array[0].setLabel(array[0].getLabel() + minSuffix);
			array[levels - 1].setLabel(array[levels - 1].getLabel() + maxSuffix);
		} 
		
		rating.setOptions(array);
	} 

}
