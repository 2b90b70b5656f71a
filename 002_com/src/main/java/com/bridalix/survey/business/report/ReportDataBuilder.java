/*
 * Builds the per-question statistics beans for a survey report held in a ReportContext.
 * fillReportData loads the survey and validates the context. It then puts respondent counts and
 * the invitation response rate on the context's data bean, and walks every report element's
 * question ids, building either single-question beans or one cross-tab bean for a pair of
 * questions. Each type-specific builder works in the same order: create the bean, set its
 * respondent denominator, let a statistics writer fill raw data, let ReportStatisticsCalculator
 * derive figures, choose an items label, then build the option labels. Matrix questions are built
 * cell by cell, then group by group, and finally as a whole. All methods are static and share
 * nothing but the context and survey objects passed in.
 */
package com.bridalix.survey.business.report;

import app.errors.DataAccessException;

import export.CountStatistics;
import app.export.CrossTabBuilder;
import export.DropdownStatistics;
import export.MatrixStatistics;
import export.MultipleChoiceStatistics;
import app.export.NumericStatistics;
import export.RatingStatistics;
import app.export.ReportDao;
import export.TextStatistics;

import error.CodedException;

import util.CapacityHint;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.report.databean.ReportBean;
import com.bridalix.survey.business.report.databean.ReportCountBean;
import com.bridalix.survey.business.report.databean.ReportCrossTabBean;
import com.bridalix.survey.business.report.databean.ReportDropdownBean;
import com.bridalix.survey.business.report.databean.ReportMatrixBean;
import com.bridalix.survey.business.report.databean.ReportMatrixGroupBean;
import com.bridalix.survey.business.report.databean.ReportMultipleBean;
import com.bridalix.survey.business.report.databean.ReportNumericBean;
import com.bridalix.survey.business.report.databean.ReportOption;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.NumericIntervalSet;
import com.bridalix.survey.business.report.databean.ReportDropdownItem;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * Only fillReportData is public, so every other builder here is reached through it and relies on
 * the counts and context state it sets up first.
 */
public class ReportDataBuilder
{
	/**
	 * Used only by addTagBeans, to record which tag field, question, report and survey failed
	 * before the error is rethrown.
	 */
	protected static final Logger log = Logger.getLogger(StringCrypt.StringTable.get(191693));
	private static final String VIEW_SINGLE_RESPONSE_PATH = "/admin/responses.do?action=viewSingleResponse";

	/**
	 * Fills every element of the context with report data. It throws CodedException when
	 * context.validate() fails. The message names the context state and the report id, and nothing
	 * has been written to the elements at that point.
	 */
	public static void fillReportData(ReportContext context) throws CodedException
	{
		// Passed unchanged to every statistics writer; when false, the denominator used for
		// percentages becomes the completed respondent count instead of the total.
		boolean reportType = context.getReportType();
		boolean reportFiltered = context.getFilterCount() > 0;
		
		long reportId = context.getReportId();
		context.clearFlags();
		ArrayList elements = context.getElements();
		
		// The survey supplies the unfiltered counts, the question lookup by id and the survey type
		// used for question numbering below.
		Survey survey = SurveyManager.loadSurvey(SystemGlobals.getDataSource(), context.getSurveyId());
		if (!context.validate()) {
			String stateText = context.isStateZero() ? StringCrypt.StringTable.get(341448) : StringCrypt.StringTable.get(341453); //$NON-NLS-1$ //$NON-NLS-2$
			throw new CodedException(StringCrypt.StringTable.get(341463) + stateText + StringCrypt.StringTable.get(341506) + reportId +  //$NON-NLS-1$
					StringCrypt.StringTable.get(341515)); //$NON-NLS-1$
		}
		
		// Works out the percentage denominator. With filters, ReportDao loads filtered counts onto
		// the data bean and the denominator is read back from it. Without filters, the survey's
		// counts are copied onto the bean. For example, an unfiltered survey with 120 respondents,
		// 90 of them completed, gives 90 when reportType is false and 120 when it is true.
		long totalCount = survey.getTotalRespondentCount();
		if (reportFiltered) {
			new ReportDao().loadRespondentCounts(context);
			totalCount = context.getDataBean().getTotalRespondentCount(); 
			if (!reportType)
				totalCount = context.getDataBean().getCompletedRespondentCount(); 
		}
		else {
			context.getDataBean().setTotalRespondentCount(totalCount); 
			context.getDataBean().setCompletedRespondentCount(survey.getCompletedRespondentCount()); 		
		}
		
		// Applies to both branches above, so with reportType false the completed count wins
		// whether or not a filter is active.
		if (!reportType)
			totalCount = context.getDataBean().getCompletedRespondentCount(); 
		// Taken from the survey in both branches, so this figure does not come from the filtered
		// counts loaded by ReportDao.
		context.getDataBean().setInProgressRespondentCount(survey.getInProgressRespondentCount());
		
		long inviteesCounted = 0;
		long inviteesResponded = 0;
		// The invitation list is loaded only to test whether any exist; the invitee and responder
		// counts themselves come from the two Invitation queries.
		if (InvitationManager.getInstance().loadInvitation(survey.getId()).size() > 0) { 
			inviteesCounted = Invitation.countInvitees(survey.getId());
			inviteesResponded = Invitation.countResponded(survey.getId());
			context.getDataBean().setInviteeCount(inviteesCounted);
			context.getDataBean().setInviteeCountResponded(inviteesResponded);
			// Integer percentage, truncated: 7 responders out of 40 invitees gives 700 / 40 = 17.
			if (inviteesResponded > 0)
				context.getDataBean().setResponseRate((int)(inviteesResponded * 100 / inviteesCounted));
			else
				context.getDataBean().setResponseRate(0);
		}
		else {
			context.getDataBean().setInviteeCount(0);
			context.getDataBean().setResponseRate(0);
		}
		
		// Prefix for every question title in this report, joined to the question number by a fixed
		// separator string.
		String anchorMsg = context.getPool().getChartLabel();
		for (int i = 0; i < elements.size(); i++) {
			ReportElement element = (ReportElement)elements.get(i);
			// In single-question mode each id is processed in turn; in cross-tab mode only the
			// first two ids are read and paired.
			IntList questionIds = element.getQuestionNumbers();
			
			int j = 0;
			// j advances only in the single-question branch; the cross-tab branch leaves the loop
			// with break after one pair.
			while (j < questionIds.size()) {
				// A fresh holder per question, stored back into the element at the question's
				// position.
				ReportQuestionData reportData = new ReportQuestionData();
				int questionId = questionIds.get(j);
				Question question = survey.getQuestionById(questionId); 
				String questionNumber;
				// For survey type 3 the question's contains-text is shown as its number, falling
				// back to the numeric id when that text is null.
				if (survey.getSurveyType() == 3) {
					questionNumber = question.getContainsText();
					if (questionNumber == null)
						questionNumber = "" + questionId;
				}
				else
					questionNumber = "" + questionId;
				
				ReportBean bean = null;
				
				// Report type flag 3 on the element selects cross-tab mode for the whole element,
				// so the branch taken is the same for every id in it.
				if (!element.getReportType(3))
				{
					// single question
					addTagBeans(context, question, element, reportData, questionId, reportType, 
							reportFiltered, reportId, totalCount);					
					// Flag 4 adds a free-text listing bean beside the type-specific bean.
					if (element.getReportType(4))
						reportData.setFreeTextBean(getFreeTextBean(context, question, reportType, reportFiltered, reportId)); 
					
					// Type codes map to builders: 1 rating, 5 dropdown, 3 multiple choice, 2
					// numeric, 4 matrix, and 0 a bare bean with no statistics. Any other code
					// leaves bean null, so no data bean is set, but the title and text below are
					// still filled.
					int type = question.getType();
					switch (type)
					{
						case 1: {
							bean = getRatingBean(context, element, question, reportType, reportFiltered, totalCount);
							break;
						}
						case 5: {
							bean = getDropdownBean(context, question, element, reportType, reportFiltered, reportId, totalCount);
							break;
						}
						case 3: {
							bean = getMultipleBean(context, question, element, reportType, reportFiltered, reportId, totalCount);
							break;
						}
						case 2: {
							bean = getNumericBean(context, question, element, reportType, reportFiltered, reportId, totalCount);
							break;
						}
						case 4:
							bean = getMatrixBean(context, (MatrixQuestion)question, element, reportType, reportFiltered, totalCount);
							break;
						case 0:
							bean = new ReportBean();
							break;
						default:
							break;
					}
					if (bean != null) {
						// The bean's data type is stamped with the question type code, so it
						// matches the switch case that built it.
						bean.setDataType(type);
						reportData.setDataBean(bean);
					}
					
					reportData.setQuestionTitle(anchorMsg + StringCrypt.StringTable.get(2736) + questionNumber); //$NON-NLS-1$
					reportData.setQuestionText(TextUtil.normalize(question.getQuestionText()));
					// Stored at index j, so the element's report data lines up with questionIds
					// position by position.
					element.setReportQuestionData(j, reportData);
					++j;
				}
				else 
				{
					// cross-tab
					int questionId2 = questionIds.get(j + 1);
					Question question2 = survey.getQuestionById(questionId2);
					String questionNumber2;
					if (survey.getSurveyType() == 3) {
						questionNumber2 = question2.getContainsText();
						if (questionNumber2 == null)
							questionNumber2 = "" + questionId2;
					}
					else
						questionNumber2 = "" + questionId2;
					
					// The same denominator as single questions is used, so reportType and the
					// filter affect cross-tabs in the same way.
					ReportCrossTabBean crossCountBean = getCrossTabBean(question, question2, element, reportType, reportFiltered, reportId, totalCount);
					reportData.setDataBean(crossCountBean);
					// j is always 0 in this branch, because the mode is fixed per element and j
					// only grows in the other branch, so this write and the one below both go to
					// slot 0.
					element.setReportQuestionData(0, reportData);
					
					// The cross-tab bean decides which question forms its first axis; titles and
					// texts are swapped so that title 1 and text 1 always describe that axis.
					if (crossCountBean.getFirstQuestionColumn()) {
						reportData.setQuestionTitle(anchorMsg + StringCrypt.StringTable.get(2736) + questionNumber); //$NON-NLS-1$
						reportData.setQuestionTitle2(anchorMsg + StringCrypt.StringTable.get(2736) + questionNumber2); //$NON-NLS-1$
						reportData.setQuestionText(TextUtil.normalize(question.getQuestionText()));
						reportData.setQuestionText2(TextUtil.normalize(question2.getQuestionText()));
					}
					else {
						reportData.setQuestionTitle(anchorMsg + StringCrypt.StringTable.get(2736) + questionNumber2); //$NON-NLS-1$
						reportData.setQuestionTitle2(anchorMsg + StringCrypt.StringTable.get(2736) + questionNumber); //$NON-NLS-1$
						reportData.setQuestionText(TextUtil.normalize(question2.getQuestionText()));
						reportData.setQuestionText2(TextUtil.normalize(question.getQuestionText()));
					}
					element.setReportQuestionData(j, reportData);
					break;
				}
			}
		}
		
		// Reached only when every element was filled without an exception.
		context.setDefaulted(false);
	}

	
	/**
	 * The writer fills the bean's text array, then setDropdownUrls adds a matching response link
	 * for each entry.
	 */
	private static ReportTextBean getFreeTextBean(ReportContext context, Question question, boolean reportType, boolean reportFiltered, long reportId) throws DataAccessException
	{
		ReportTextBean textBean = new ReportTextBean();
		new TextStatistics().writeTextReport(question, textBean, reportType, reportFiltered, reportId);
		setDropdownUrls(textBean, context.getSurveyId());
		return textBean;
	}

	/**
	 * Works in three stages: per-cell beans stored at [row][column], then group beans, then a
	 * whole-matrix statistics pass. crossGridDataExists records whether any count grid or
	 * stand-alone count cell was created, and is handed to the final writer.
	 */
	private static ReportMatrixBean getMatrixBean(ReportContext context, MatrixQuestion matrixQuestion, ReportElement element, boolean reportType, boolean reportFiltered, long totalCount) 
			throws DataAccessException
	{
		ReportMatrixBean bean = new ReportMatrixBean();
		bean.setTotalRespondentCountSurvey(totalCount);
		
		bean.setCellReportBeans(new ReportBean[matrixQuestion.getRowCount()][matrixQuestion.getColumnCount()]);
		
		ReportMessages messages = context.getPool();
		String anchorMsg = null;
		boolean crossGridDataExists = false;
		for (int y = 0 ; y < matrixQuestion.getRowCount(); y ++)
		{
			for (int x = 0 ; x < matrixQuestion.getColumnCount(); x ++)
			{
				ReportBean b = null;
				// Cells are read row first here; positions without a cell leave their slot in the
				// cell array null.
				QuestionMatrixCell cell = matrixQuestion.getCell(y, x);
				if (cell == null) continue;
				String name = null;
				String defaultAnswerString = null;
				
				switch (cell.getType())
				{
					case 2:
					{
						ReportDropdownBean dropdownBean = new ReportDropdownBean();
						new DropdownStatistics().writeDropdownCellReport(matrixQuestion, dropdownBean, y, x, reportType, reportFiltered, context.getReportId());
						Dropdown dropdown = cell.getDropdown();
						// Statistics are computed against the cell's own dropdown. No question is
						// passed when building options, so these options carry no drilldown.
						ReportStatisticsCalculator.computeDropdownStatistics(dropdownBean, element, dropdown);
						defaultAnswerString = context.getPool().getSuccessText(); 
						setDropdownOptions(context, null, dropdown, dropdownBean);
						b = dropdownBean;
						anchorMsg = messages.getAxisLabel();
						break;
					}
					case 6:
					{
						ReportNumericBean numericBean = new ReportNumericBean();
						// The paged numeric writer is given the cell coordinates so it reads only
						// this cell's answers.
						new NumericStatistics().writeNumericReportPaged(context, element, numericBean, matrixQuestion, reportType, reportFiltered, y, x);
						ReportStatisticsCalculator.computeNumericStatistics(numericBean, element);
						// Numeric type 1 makes setNumericOptions print whole-number ranges; type
						// 2, used by cell type 7 below, prints decimal ranges with messages.
						numericBean.setNumericType(1);
						defaultAnswerString = context.getPool().getInfoText(); 
						setNumericOptions(context, null, numericBean, element.getNumericPrecision());
						b = numericBean;
						anchorMsg = messages.getLegendLabel();
						break;
					}
					case 7:
					{
						ReportNumericBean numericBean = new ReportNumericBean();
						new NumericStatistics().writeNumericReportPaged(context, element, numericBean, matrixQuestion, reportType, reportFiltered, y, x);
						ReportStatisticsCalculator.computeNumericStatistics(numericBean, element);
						numericBean.setNumericType(2);
						defaultAnswerString = context.getPool().getInfoText(); 
						setNumericOptions(context, null, numericBean, element.getNumericPrecision());
						b = numericBean;
						anchorMsg = messages.getLegendLabel();
						break;
					}
					case 5:
					{
						// Text cells produce a bean only when report type flag 6 is set; otherwise
						// the cell is skipped.
						if (element.getReportType(6))
						{
							ReportTextBean textBean = new ReportTextBean();
							new TextStatistics().writeTextCellReport(matrixQuestion, y, x, textBean, reportType, reportFiltered, context.getReportId());
							setDropdownUrls(textBean, context.getSurveyId());
							b = textBean;
							anchorMsg = messages.getBarLabel();
						}
						break;
					}
					
					case 3:
					{
						QuestionMatrixGroup group = matrixQuestion.getGroup(y, x);
						// A stand-alone count bean is made only when the cell belongs to no group
						// or to a group of type 5; cells in other groups are left to the group
						// pass below.
						if (group == null || group.getGroupType() == 5)
						{
							ReportCountBean empty = new ReportCountBean();
							defaultAnswerString = context.getPool().getEmptyText();
							setCountOptions(context, empty);
							empty.setIsStandAloneCountBean(true);
							b = empty;
							anchorMsg = messages.getGridLabel(); 
							crossGridDataExists = true;
						}
						else {
							b = null;
						}
						break;
					}
				}
				
				// The cell's title is the label chosen by its type followed by either the cell
				// name or its position. The position is one-based, so the cell at row 0, column 2
				// is shown with column number 3 and row number 1.
				if (anchorMsg != null)
				{
					name = cell.getName();
					if (!Utilities.isNullOrEmpty(name))
					{
						// The separator is added only when there is a label in front of it, so an
						// empty label yields just the name.
						if (!Utilities.isNullOrEmpty(anchorMsg))
							anchorMsg += StringCrypt.StringTable.get(2736);
						anchorMsg += name;
					}
					else {
						anchorMsg += StringCrypt.StringTable.get(95584) + messages.getSummary() + StringCrypt.StringTable.get(2736) + (x + 1) + 
							StringCrypt.StringTable.get(193264) + messages.getLineLabel() + 
							StringCrypt.StringTable.get(2736) + (y + 1) + StringCrypt.StringTable.get(1234); //$NON-NLS-1$
					}
				}
				
				// Question beans get the title, an items label and the survey denominator; text
				// beans get only the title.
				if (b instanceof ReportQuestionBean)
				{
					ReportQuestionBean qb = (ReportQuestionBean)b;
					qb.setElementTitle(anchorMsg);
					
					// A per-question ReportData entry, when present, overrides the default label
					// with the value stored for this cell's key, built from column then row; empty
					// values keep the default.
					ReportData reportData = context.getEntry(matrixQuestion.getQuestionId()); 
					if (reportData != null) {
						String cellName = reportData.getColumnValue(Utilities.makeKey(x, y));
						if (!Utilities.isNullOrEmpty(cellName))
							defaultAnswerString = cellName;
					}
					
					qb.setItemsLabel(defaultAnswerString);
					qb.setTotalRespondentCountSurvey(totalCount);
				}
				else if (b instanceof ReportTextBean)
				{
					ReportTextBean tb = (ReportTextBean)b;
					tb.setElementTitle(anchorMsg);
				}
				// The data type is the cell type code, not the question type.
				if (b != null)
				{
					b.setDataType(cell.getType());
					bean.setCellReportBean(y, x, b);
				}
			}
		}
		
		// process groups of matrix
		boolean pairwise = element.getReportType(2);

		QuestionMatrixGroup[] matrixGroups = matrixQuestion.getGroups();
		ArrayList groupBeans = new ArrayList();
		// Group types 2 and 4 become count grids with multipleOn set, type 3 a count grid without
		// it, and type 1 depends on the pairwise flag. Other group types add nothing to
		// groupBeans.
		for (int i = 0; i < matrixGroups.length; i++)
		{
			QuestionMatrixGroup group = matrixGroups[i];
			
			switch (group.getGroupType()) 
			{
				case 2:
				{
					ReportMatrixGroupBean groupBean = getCrossTabGroupBean(matrixQuestion, group, true);
					groupBean.setDataType(2);
					groupBeans.add(groupBean);
					crossGridDataExists = true;
					break;
				}
				case 3:
				{
					ReportMatrixGroupBean groupBean = getCrossTabGroupBean(matrixQuestion, group, false);
					groupBean.setDataType(3);
					groupBeans.add(groupBean);
					crossGridDataExists = true;
					break;
				}
				case 4:
				{
					ReportMatrixGroupBean groupBean = getCrossTabGroupBean(matrixQuestion, group, true);
					groupBean.setDataType(4);
					groupBeans.add(groupBean);
					crossGridDataExists = true;
					break;
				}
				case 1:
				{
					// expand or fold ratings
					if (pairwise)
					{
						ReportMatrixGroupBean groupBean = getMatrixGroupBean(context, element, matrixQuestion, group, totalCount, reportType, reportFiltered);
						groupBean.setDataType(1);
						groupBeans.add(groupBean);
					}
					else {
						ReportMatrixGroupBean groupBean = getCrossTabGroupBean(matrixQuestion, group, true);
						groupBean.setDataType(1);
						groupBeans.add(groupBean);
						crossGridDataExists = true;
					}
					break;
				}
			}
		}
		// Set before the writer and calculator run, so the group beans are already on the matrix
		// bean when they are filled and computed.
		bean.setGroupBeans(groupBeans);		

		// process ratings and run matrix statistics
		new MatrixStatistics().writeMatrixReport(matrixQuestion, bean, crossGridDataExists, reportType, pairwise, reportFiltered, context.getReportId());
		ReportStatisticsCalculator.computeMatrixStatistics(matrixQuestion, bean, element);
		
		return bean;
	}

	/**
	 * Builds one rating bean per row of the group, each with its own statistics pass, column
	 * labels as rating texts and a heading taken from the group.
	 */
	private static ReportMatrixGroupBean getMatrixGroupBean(ReportContext context, ReportElement element, 
			MatrixQuestion matrixQuestion, QuestionMatrixGroup group, long totalCount, 
			boolean reportType, boolean reportFiltered) throws DataAccessException  
	{
		int startx = group.getStartx();
		int starty = group.getStarty();
		int endx = group.getEndx(); 
		int endy = group.getEndy(); 
		ReportMatrixGroupBean bean = new ReportMatrixGroupBean();
		
		bean.setStartX(startx);
		bean.setStartY(starty);
		bean.setEndX(endx);
		bean.setEndY(endy);
		
		ArrayList ratingBeans = new ArrayList();
		// Bounds stay at -1 until a rating cell (type 4) is found. The start is set only by the
		// first rating cell in the group; the ends move with every rating cell seen, across rows.
		int ratingStartx = -1;
		int ratingEndx = -1;
		int ratingStarty = -1;
		int ratingEndy = -1;
		
		for (int y = starty; y <= endy; y++) 
		{
			for (int x = startx; x <= endx; x++) 
			{
				// Cells are read here with the column argument first.
				QuestionMatrixCell cell = matrixQuestion.getCell(x, y);
				if (cell == null)
					continue;
				int type = cell.getType();
				switch (type) 
				{
					case 4:
					{
						if (ratingStartx == -1)
						{
							ratingStartx = x;
							ratingStarty = y;
						}
						ratingEndx = x;
						ratingEndy = y;
						break;
					}
				}
			}
			
			ReportRatingBean ratingBean = new ReportRatingBean();
			ratingBean.setDataType(1);
			ratingBean.setTotalRespondentCountSurvey(totalCount);
			ratingBean.setShowNA(false);
			// For example, rating cells in columns 2 to 6 give 5 levels.
			int levels = ratingEndx - ratingStartx + 1;
			ratingBean.setRatingLevel(levels);
			
			// One empty column label switches every option of this bean to numbered labels.
			boolean matrixShowText = true;
			ArrayList ratingText = new ArrayList();
			
			for (int i = 0; i < levels; i++) 
			{
				String itemText = getColumnLabel(ratingStartx + i, ratingStarty, matrixQuestion);
				ratingText.add(itemText);
				if (Utilities.isNullOrEmpty(itemText))
					matrixShowText = false;				
			}

			// The first and last level labels become the scale's minimum and maximum texts.
			ratingBean.setMinText((String)ratingText.get(0));
			ratingBean.setMaxText((String)ratingText.get(levels - 1));
			
			// The writer reads the columns from ratingStartx to ratingEndx on row ratingEndy, the
			// current row's rating range.
			new MatrixStatistics().writeMatrixReport(matrixQuestion, ratingBean, ratingStartx, ratingEndx, ratingEndy, reportType, reportFiltered, context.getReportId());
			ReportStatisticsCalculator.computeRatingStatistics(ratingBean, element);
			
			// An empty heading falls back to the group name, the same rule getCrossTabGroupBean
			// uses.
			String heading = group.getHeading();
			if (Utilities.isNullOrEmpty(heading))
				heading = group.getGroupName();
			ratingBean.setElementTitle(heading);			

			// The row label left of the first rating column names the row. Without one, the row
			// count so far is used, so the third row of the group is titled "3".
			String secondTitle = getRowLabel(ratingStartx, ratingEndy, matrixQuestion);
			if (Utilities.isNullOrEmpty(secondTitle))
				secondTitle = "" + (ratingEndy - ratingStarty + 1);
			ratingBean.setElementTitle2(secondTitle);
						
			String itemsText = context.getPool().getWarningText();
			
			ReportData reportData = context.getEntry(matrixQuestion.getQuestionId()); 
			if (reportData != null) {
				// The override key is built from the group's start row then start column, and the
				// value is read as a total value rather than a column value.
				String groupName = reportData.getTotalValue(Utilities.makeKey(group.getStarty(), group.getStartx()));
				if (!Utilities.isNullOrEmpty(groupName))
					itemsText = groupName;
			}
			
			ratingBean.setItemsLabel(itemsText);

			// With all labels present each option is the label itself. Otherwise options are
			// numbered from 1, and non-empty labels follow the number between two fixed wrapper
			// strings: labels "Poor", "", "Good" give 1 with Poor, then 2 alone, then 3 with Good.
			ReportOption[] options = new ReportOption[levels];
			for (int i = 0; i < levels; i++) 
			{
				String text = ""; //$NON-NLS-1$
				String txt = (String)ratingText.get(i);
				if (!matrixShowText) 
				{
					text += (i + 1);
					if (!Utilities.isNullOrEmpty(txt))
						text += StringCrypt.StringTable.get(95584) + txt + StringCrypt.StringTable.get(1234);  //$NON-NLS-1$
				} 
				else { 
					text = txt;
				}
				options[i] = new ReportOption(text);					
			}
			ratingBean.setOptions(options);
			
			ratingBeans.add(ratingBean);
		}
		
		bean.setRatingBeans(ratingBeans);

		return bean;
	}
	
	/**
	 * Builds only the shape and labels of a count grid for a group: an empty count bean per count
	 * or rating cell, column and row names, and the heading. No counts are read here.
	 */
	private static ReportMatrixGroupBean getCrossTabGroupBean(MatrixQuestion matrixQuestion, QuestionMatrixGroup group, boolean multipleOn)
	{
		int startx = group.getStartx();
		int starty = group.getStarty();
		int endx = group.getEndx(); 
		int endy = group.getEndy(); 

		ReportMatrixGroupBean bean = new ReportMatrixGroupBean();
		bean.setStartX(startx);
		bean.setStartY(starty);
		bean.setEndX(endx);
		bean.setEndY(endy);
		
		ReportCrossTabBean crossTabBean = new ReportCrossTabBean();
		crossTabBean.setMultipleOn(multipleOn);
		
		// create count beans for this grid
		
		int levelX = endx - startx + 1;
		int levelY = endy - starty + 1;
		// Indexed [column][row], relative to the group's top-left corner; only cell types 3 and 4
		// get a bean, and every other position stays null.
		ReportCountBean[][] ba = new ReportCountBean[levelX][levelY];
		
		for (int x = startx; x <= endx; x++) 
		{
			for (int y = starty; y <= endy; y++) 
			{
				int itemX = x - startx;
				int itemY = y - starty;
				QuestionMatrixCell cell = matrixQuestion.getCell(x, y);
				if (cell == null)
					continue;
				
				ReportCountBean reportCountBean = null;
				switch (cell.getType()) 
				{
					case 3: {
						reportCountBean = new ReportCountBean();
						break;
					}
					case 4: {
						reportCountBean = new ReportCountBean();
						break;
					}
				}
				if (reportCountBean != null) 
					ba[itemX][itemY] = reportCountBean;
			}
		}
		
		crossTabBean.setCrossTabArray(ba);
		
		// column labels
		ListItem[] columnItems = new ListItem[levelX]; 
		ListItem[] rowItems = new ListItem[levelY]; 

		new CapacityHint(columnItems.length);
		for (int x = startx; x <= endx; x++) {
			int itemX = x - startx;
			// Column names come from the nearest label cell above the group's first row; without
			// one, the one-based column index is used, so the third column becomes "3".
			String columnLabel = getColumnLabel(x, starty, matrixQuestion);
			String text = ""; //$NON-NLS-1$
			if(!Utilities.isNullOrEmpty(columnLabel))
				text += columnLabel;
			else
				text += itemX + 1;
			columnItems[itemX] = new ListItem(itemX, text);
		}
		
		// row labels
		new CapacityHint(rowItems.length);				
		for (int y = starty; y <= endy; y++) {
			int itemY = y - starty;
			// Row names come from the nearest label cell left of the group's first column, with
			// the same one-based fallback.
			String rowLabel = getRowLabel(startx, y, matrixQuestion);
			String text = ""; //$NON-NLS-1$
			if(!Utilities.isNullOrEmpty(rowLabel))
				text += rowLabel;
			else
				text += itemY + 1;
			rowItems[itemY] = new ListItem(itemY, text);
		}
		
		crossTabBean.setColumnNames(columnItems);
		crossTabBean.setRowNames(rowItems);
		bean.setMatrixTableBean(crossTabBean);

		String heading = group.getHeading();
		if (Utilities.isNullOrEmpty(heading))
			heading = group.getGroupName();
		bean.setElementTitle(heading);			

		return bean;
	}

	/**
	 * Scans upward from the row above y to row 0 in column x and returns the first label cell
	 * (type 1) with a non-empty label, HTML-escaped. It returns null when none is found, and
	 * callers treat null and empty alike.
	 */
	private static String getColumnLabel(int x, int y, MatrixQuestion matrixQuestion)
	{
		for (int j = y - 1; j >= 0; j-- ) 
		{
			QuestionMatrixCell lcell = matrixQuestion.getCell(x, j);
			if (lcell != null && lcell.getType() == 1)
			{
				String labelStr = lcell.getLabel();
				if (!Utilities.isNullOrEmpty(labelStr))
					return TextUtil.escapeHtml(labelStr);
			}
		}
				
		return null;
	}

	/**
	 * Mirror of getColumnLabel: scans leftward along row y from the column before x to column 0.
	 */
	private static String getRowLabel(int x, int y, MatrixQuestion matrixQuestion)
	{
		for (int j = x - 1; j >= 0; j-- ) 
		{
			QuestionMatrixCell lcell = matrixQuestion.getCell(j, y);   
			if (lcell != null && lcell.getType() == 1)
			{
				String labelStr = lcell.getLabel();
				if (!Utilities.isNullOrEmpty(labelStr))
					return TextUtil.escapeHtml(labelStr);
			}
		}
				
		return null;
	}

	
	/**
	 * Unlike matrix cells, this passes the question into setDropdownOptions, so each option gets a
	 * drilldown for its value.
	 */
	private static ReportDropdownBean getDropdownBean(ReportContext context, Question question, ReportElement element,
			boolean reportType, boolean reportFiltered, long reportId, long respondentCount) throws DataAccessException
	{
		DropdownQuestion dropdownQuestion = (DropdownQuestion)question;
		Dropdown dropdown = dropdownQuestion.getDropdown();
		ReportDropdownBean dropdownBean = new ReportDropdownBean();
				
		dropdownBean.setMultipleOn(dropdownQuestion.getDropdown().getMultipleOn());
		dropdownBean.setTotalRespondentCountSurvey(respondentCount);
		
		new DropdownStatistics().writeDropdownReport(question, dropdownBean, reportType, reportFiltered, reportId);
		ReportStatisticsCalculator.computeDropdownStatistics(dropdownBean, element, dropdown);
		
		// The pool's default label is replaced by the ReportData subject when that subject is
		// non-empty.
		String defaultAnswerString = context.getPool().getSuccessText(); 
		ReportData reportData = context.getEntry(dropdownQuestion.getQuestionId());  
		if (reportData != null) {
			String msg = reportData.getSubject();
			if (!Utilities.isNullOrEmpty(msg))
				defaultAnswerString = msg;
		}
		dropdownBean.setItemsLabel(defaultAnswerString);
		setDropdownOptions(context, dropdownQuestion, dropdown, dropdownBean);
		return dropdownBean;
	}

	/**
	 * Builds a multiple-choice bean; the optional "other" text bean is attached before statistics
	 * are computed.
	 */
	private static ReportMultipleBean getMultipleBean(ReportContext context, Question question, ReportElement element,
			boolean reportType, boolean reportFiltered, long reportId, long questionRespondentCount) throws DataAccessException
	{
		MultipleChoiceQuestion multipleQuestion = (MultipleChoiceQuestion)question;
		ReportMultipleBean multipleBean = new ReportMultipleBean();
		
		multipleBean.setMultipleOn(multipleQuestion.getMultipleOn());
		multipleBean.setTotalRespondentCountSurvey(questionRespondentCount);
		
		new MultipleChoiceStatistics().writeMultipleReport(question, multipleBean, reportType, reportFiltered, reportId);

		// Flag 5 enables the "other" listing. Only the last option is checked, and only when it
		// has a text field; a question with no options skips this.
		if (element.getReportType(5)) {
			// process "other" field
			if (multipleQuestion.getOptionCount() > 0)
			{
				int otherOptionIndex = multipleQuestion.getOptionCount() - 1;
				QuestionMultipleOption otherOption = multipleQuestion.getOptionAt(otherOptionIndex);
				if (otherOption.getHasField())
				{
					ReportTextBean textBean = getMultipleOtherBean(question, reportType, reportFiltered, reportId, otherOptionIndex);
					setDropdownUrls(textBean, context.getSurveyId());
					multipleBean.setMultipleOtherBean(textBean);
				}
			}
		}
		
		ReportStatisticsCalculator.computeMultipleStatistics(multipleBean, element);

		// Multiple choice defaults to the pool's fail text, overridden by a non-empty ReportData
		// subject as in the other builders.
		String defaultAnswerString = context.getPool().getFailText(); 
		ReportData reportData = context.getEntry(multipleQuestion.getQuestionId());  
		if (reportData != null) {
			String subject = reportData.getSubject();
			if (!Utilities.isNullOrEmpty(subject))
				defaultAnswerString = subject;
		}
		multipleBean.setItemsLabel(defaultAnswerString);
		
		setMultipleOptions(context, multipleQuestion, multipleBean);
		return multipleBean;
	}

	/**
	 * Lists the free text typed into the option at otherOptionIndex.
	 */
	private static ReportTextBean getMultipleOtherBean(Question question, boolean reportType, boolean reportFiltered, long reportId, int otherOptionIndex) throws DataAccessException
	{
		ReportTextBean textBean = new ReportTextBean();
		new TextStatistics().writeTextFieldBean(question, otherOptionIndex, textBean, reportType, reportFiltered, reportId);
		return textBean;
	}
	
	/**
	 * Builds one link per text entry, combining the context path, a fixed link root, the survey id
	 * and the entry's response id. Each link keeps the response id, so the URL list matches the
	 * text list index by index, and an empty text list gives an empty URL list.
	 */
	private static void setDropdownUrls(ReportTextBean textBean, long surveyId)
	{
		String contextPath = SystemGlobals.getContextPath();
		String linkRoot = contextPath + StringCrypt.StringTable.get(338663); 
		ArrayList textArray = textBean.getTextArray();
		ArrayList urlArray = new ArrayList();
		for (int i = 0; i < textArray.size(); i++) {
			((ListItem)textArray.get(i)).getListItemName();
			long responseId = ((ListItem)textArray.get(i)).getListItemId();
			String paramKey = StringCrypt.StringTable.get(76333); //$NON-NLS-1$
			String urlLink = linkRoot;
			urlLink += paramKey + StringCrypt.StringTable.get(-21723) + 
						StringCrypt.StringTable.get(2793) + surveyId + paramKey + StringCrypt.StringTable.get(338709) + 
							StringCrypt.StringTable.get(2793) + responseId; //$NON-NLS-1$
			urlArray.add(new ListItem(responseId, urlLink));
		}
		textBean.setUrlArray(urlArray);
	}
	
	/**
	 * Copies scale settings from the question before the writer runs; the writer is given the
	 * context's report id.
	 */
	private static ReportRatingBean getRatingBean(ReportContext context, ReportElement element, Question question, 
			boolean reportType, boolean reportFiltered, long reportCount) throws DataAccessException
	{
		RatingQuestion ratingQuestion = (RatingQuestion)question;
		ReportRatingBean bean = new ReportRatingBean();
		
		bean.setRatingLevel(ratingQuestion.getRatingLevel());
		bean.setMinText(ratingQuestion.getMinText());
		bean.setMaxText(ratingQuestion.getMaxText());
		bean.setShowNA(ratingQuestion.isShowNA());
		bean.setNALabel(ratingQuestion.getNALabel());
		
		bean.setTotalRespondentCountSurvey(reportCount);
		
		new RatingStatistics().writeRatingReport(question, bean, reportType, reportFiltered, context.getReportId());
		ReportStatisticsCalculator.computeRatingStatistics(bean, element);

		String defaultAnswerString = context.getPool().getWarningText(); 
		ReportData reportData = context.getEntry(ratingQuestion.getQuestionId());  
		if (reportData != null) {
			String groupName = reportData.getSubject();
			if (!Utilities.isNullOrEmpty(groupName))
				defaultAnswerString = groupName;
		}
		bean.setItemsLabel(defaultAnswerString);

		setRatingOptions(context, ratingQuestion, bean);
		return bean;
	}
	
	private static ReportNumericBean getNumericBean(ReportContext context, Question question, ReportElement element, 
			boolean reportType, boolean reportFiltered, long reportId, long reportCount) throws DataAccessException
	{
		NumericQuestion numericQuestion = (NumericQuestion)question;
		ReportNumericBean bean = new ReportNumericBean();
		
		// The numeric type comes from the question here, where matrix cells and tag fields set it
		// from their own type codes.
		bean.setNumericType(numericQuestion.getNumericType());

		bean.setTotalRespondentCountSurvey(reportCount);
		
		new NumericStatistics().writeNumericReport(context, element, bean, question, reportType, reportFiltered);
		ReportStatisticsCalculator.computeNumericStatistics(bean, element);

		String defaultAnswerString = context.getPool().getInfoText();
		ReportData reportData = context.getEntry(question.getQuestionId());  
		if (reportData != null) {
			String groupName = reportData.getSubject();
			if (!Utilities.isNullOrEmpty(groupName))
				defaultAnswerString = groupName;
		}
		bean.setItemsLabel(defaultAnswerString);
		
		setNumericOptions(context, numericQuestion, bean, element.getNumericPrecision());
		return bean;
	}

	/**
	 * Tag field type 4 gives numeric type 1 and every other type gives 2; addTagBeans calls this
	 * only for types 4 and 5.
	 */
	private static ReportNumericBean getNumericTagBean(ReportContext context, Question question, int fieldIndex, ReportElement element, 
			boolean reportType, boolean reportFiltered, long reportId, long reportCount) throws DataAccessException
	{
		ReportNumericBean bean = new ReportNumericBean();
				
		QuestionTagField field = question.getField(fieldIndex);
		if (field.getTagFieldType() == 4)  
			bean.setNumericType(1);
		else
			bean.setNumericType(2);
		
		bean.setTotalRespondentCountSurvey(reportCount);
		
		String tag = context.getPool().getTableLabel();
		// Tag beans are titled with the pool's table label, a separator and the field's tag id.
		bean.setElementTitle(tag + StringCrypt.StringTable.get(2736) + field.getTagId());
		
		new NumericStatistics().writeNumericReportRanked(context, element, bean, question, reportType, reportFiltered, fieldIndex);
		ReportStatisticsCalculator.computeNumericStatistics(bean, element);

		String defaultAnswerString = context.getPool().getInfoText();
		// The override comes from the ReportData row value keyed by the tag id, not the question
		// subject.
		ReportData reportData = context.getEntry(question.getQuestionId());  
		if (reportData != null) {
			String rowName = reportData.getRowValue(field.getTagId());
			if (!Utilities.isNullOrEmpty(rowName))
				defaultAnswerString = rowName;
		}
		bean.setItemsLabel(defaultAnswerString);

		// No question is passed, so tag field intervals get no drilldown links.
		setNumericOptions(context, null, bean, element.getNumericPrecision()); 
		return bean;
	}
	
	/**
	 * Uses the field's own dropdown for multipleOn, statistics and options; options get no
	 * drilldown because no question is passed.
	 */
	private static ReportDropdownBean getDropdownTagBean(ReportContext context, Question question, int fieldIndex, ReportElement element, 
			boolean reportType, boolean reportFiltered, long reportId, long reportCount) throws DataAccessException
	{
		QuestionTagField field = question.getField(fieldIndex);
		Dropdown dropdown = question.getField(fieldIndex).getDropdown();
		ReportDropdownBean dropdownBean = new ReportDropdownBean();
				
		dropdownBean.setMultipleOn(field.getDropdown().getMultipleOn());
		dropdownBean.setTotalRespondentCountSurvey(reportCount);
		
		String tag = context.getPool().getTableLabel();
		dropdownBean.setElementTitle(tag + StringCrypt.StringTable.get(2736) + field.getTagId());
		
		new DropdownStatistics().writeDropdownFieldReport(question, dropdownBean, fieldIndex, reportType, reportFiltered, reportId);
		ReportStatisticsCalculator.computeDropdownStatistics(dropdownBean, element, dropdown);

		String defaultAnswerString = context.getPool().getSuccessText(); 
		ReportData reportData = context.getEntry(question.getQuestionId());
		if (reportData != null) {
			String rowName = reportData.getRowValue(field.getTagId());
			if (!Utilities.isNullOrEmpty(rowName))
				defaultAnswerString = rowName;
		}
		dropdownBean.setItemsLabel(defaultAnswerString);

		setDropdownOptions(context, null, dropdown, dropdownBean);
		return dropdownBean;
	}

	/**
	 * Count fields get the fixed two-option labels from setCountOptions, which also replaces the
	 * items label.
	 */
	private static ReportCountBean getCountTagBean(ReportContext context, Question question, int fieldIndex, ReportElement element, 
			boolean reportType, boolean reportFiltered, long reportId, long reportCount) throws DataAccessException
	{
		QuestionTagField field = question.getField(fieldIndex);
		ReportCountBean bean = new ReportCountBean();
		
		bean.setTotalRespondentCountSurvey(reportCount);
		
		String tag = context.getPool().getTableLabel();
		bean.setElementTitle(tag + StringCrypt.StringTable.get(2736) + field.getTagId());
		
		new CountStatistics().writeCountReport(question, fieldIndex, bean, reportType, reportFiltered, reportId);
		ReportStatisticsCalculator.computeCountStatistics(bean, element);

		setCountOptions(context, bean);
		return bean;
	}

	/**
	 * Text fields carry no denominator; their entries are linked to single responses by
	 * setDropdownUrls.
	 */
	private static ReportTextBean getTextTagBean(ReportContext context, Question question, int fieldIndex, 
			boolean reportType, boolean reportFiltered, long reportId) throws DataAccessException
	{
		QuestionTagField field = question.getField(fieldIndex);
		ReportTextBean bean = new ReportTextBean();
				
		String tag = context.getPool().getTableLabel();
		bean.setElementTitle(tag + StringCrypt.StringTable.get(2736) + field.getTagId());
		
		new TextStatistics().writeTextFieldReport(question, fieldIndex, bean, reportType, reportFiltered, reportId);
		setDropdownUrls(bean, context.getSurveyId());
		return bean;
	}

	/**
	 * The writer fills raw counts for the question pair, then the calculator builds the table; the
	 * bean's first-axis choice is read afterwards by fillReportData.
	 */
	private static ReportCrossTabBean getCrossTabBean(Question question, Question question2, ReportElement element, 
			boolean reportType, boolean reportFiltered, long reportId, long totalCount) 
			throws DataAccessException
	{
		ReportCrossTabBean crossCountBean = new ReportCrossTabBean();
		crossCountBean.setTotalRespondentCountSurvey(totalCount);
		
		new CrossTabBuilder().writeCrossTabReport(question, question2, crossCountBean, reportType, 
				reportFiltered, reportId);
		ReportStatisticsCalculator.buildCrossTab(question, question2, crossCountBean, element);
		return crossCountBean;
	}

	/**
	 * Sizes the essay bean array to the question's field count and fills slot j with the bean for
	 * field j. Field types 4 and 5 give numeric beans, 1 dropdown, 3 text and 2 count.
	 */
	private static void addTagBeans(ReportContext context, Question question, ReportElement element, ReportQuestionData reportData, int questionId, 
			boolean reportType, boolean reportFiltered, long reportId, long reportCount) throws CodedException
	{
		reportData.setEssayBeans(new ReportBean[question.getFieldsSize()]);
		
		for (int j = 0; j < question.getFieldsSize(); j++ )
		{
			QuestionTagField field = question.getField(j);
			ReportBean b = null;
			int type = field.getTagFieldType();
			try {
				switch (type) {
					case 4:
					case 5: 
					{
						b = getNumericTagBean(context, question, j, element, reportType, reportFiltered, reportId, reportCount);
						break;
					}
					case 1: 
					{
						b = getDropdownTagBean(context, question, j, element, reportType, reportFiltered, reportId, reportCount);
						break;
					}
					case 3: 
					{
						b = getTextTagBean(context, question, j, reportType, reportFiltered, reportId);
						break;
					}
					case 2: 
					{
						b = getCountTagBean(context, question, j, element, reportType, reportFiltered, reportId, reportCount);
						break;
					}
				}
			}
			catch (Exception ex) 
			{
				log.error(StringCrypt.StringTable.get(318158) + field.getTagId() + StringCrypt.StringTable.get(191399) + questionId + StringCrypt.StringTable.get(200197) +  //$NON-NLS-1$ //$NON-NLS-2$
						reportId + StringCrypt.StringTable.get(88641) + context.getSurveyId());
				throw new CodedException(Utilities.getStackTraceAsString(ex)); 
			}
			
			// The bean's data type is the tag field type code, so types 4 and 5 stay
			// distinguishable although both build numeric beans.
			b.setDataType(type);
			
			reportData.setEssayBean(j, b);
		}
	}
	
	/**
	 * Each option label is the item's value, or its name when the value is null, HTML-escaped. A
	 * drilldown is made from the unescaped value only when a question is given, so matrix cells
	 * and tag fields get none.
	 */
	private static void setDropdownOptions(ReportContext context, DropdownQuestion dropdownQuestion, Dropdown dropdown, ReportDropdownBean bean)
	{
		ArrayList dropdownItems = dropdown.getDropdownItems();
		int size = dropdownItems.size();
		ReportOption[] options = new ReportOption[size];
		for (int i = 0; i < size; i ++)
		{
			DropdownItem item = (DropdownItem)dropdownItems.get(i);
			String itemName = item.getItemName();
			String itemValue = item.getItemValue();
			if (itemValue == null)
				itemValue = itemName;
			
			String escapedValue = TextUtil.escapeHtml(itemValue);
			String drilldown = null;
			if (dropdownQuestion != null)
				drilldown = DrilldownFactory.getDrilldown(context, dropdownQuestion, itemValue);
			options[i] = new ReportOption(escapedValue, drilldown);
		}
		options = mergeDataOptions(context, dropdownQuestion, dropdown, bean, options);
		bean.setOptions(options);
	}
	
	/**
	 * Appends options for answer texts found in the collected data that match no item value of the
	 * dropdown. For example, items A and B with data for A and C give options A, B, C. The
	 * original array is returned as is when nothing needs adding.
	 */
	private static ReportOption[] mergeDataOptions(ReportContext context, DropdownQuestion dropdownQuestion, Dropdown dropdown, ReportDropdownBean bean, ReportOption[] options)
	{
		int size = options.length;
		
		// add options for data values that are not among the dropdown items
		ArrayList dataArray = bean.getDataArray();
		String[] values = dropdown.getItemValuesAsStringArray();
		StringList mergedOptions = new StringList();
		for (int i = 0; i < dataArray.size(); i ++)
		{
			ReportDropdownItem di = (ReportDropdownItem)dataArray.get(i);
			if (!Utilities.arrayContains(values, di.getText()))
				mergedOptions.add(di.getText());
		}
		
		if (mergedOptions.size() == 0)
			return options;
				
		// options must get merged
		ReportOption[] newOptions = new ReportOption[size + mergedOptions.size()];

		// The dropdown options keep their order and come first; extra data values follow in the
		// order they appear in the data array.
		System.arraycopy(options, 0, newOptions, 0, size);
		String itemValue;
		for (int i = 0; i < mergedOptions.size(); i ++)
		{
			itemValue = mergedOptions.get(i);
			itemValue = TextUtil.escapeHtml(itemValue);
			String drilldown = null;
			if (dropdownQuestion != null)
				drilldown = DrilldownFactory.getDrilldown(context, dropdownQuestion, itemValue);
			newOptions[size + i] = new ReportOption(itemValue, drilldown);
		}
		
		return newOptions;
	}

	/**
	 * Builds one option per choice in list order, with a drilldown keyed by the option index.
	 */
	private static void setMultipleOptions(ReportContext context, MultipleChoiceQuestion multipleQuestion, ReportMultipleBean bean)
	{
		ArrayList options = multipleQuestion.getOptionList();
		int size = options.size();
		ReportOption[] optionsArray = new ReportOption[size];
		for (int i = 0; i < size; i ++)
		{
			QuestionMultipleOption option = (QuestionMultipleOption)options.get(i);
			String optionText = option.getOptionText();
			String drilldown = DrilldownFactory.getDrilldown(context, multipleQuestion, i);
			
			// Options without text are labelled from their image name: the part after the last
			// occurrence of a fixed separator, or the whole name when that part is empty.
			if (Utilities.isNullOrEmpty(optionText))
			{
				String imageName = option.getImage();
				optionText = imageName.substring(imageName.lastIndexOf(StringCrypt.StringTable.get(2863)) + 1);
				if (Utilities.isNullOrEmpty(optionText))
					optionText = imageName;
			}
			optionText = TextUtil.escapeHtml(optionText);
			optionsArray[i] = new ReportOption(optionText, drilldown);
		}
		bean.setOptions(optionsArray);
	}

	/**
	 * Turns the bean's numeric intervals into labels after rounding both bounds to the element's
	 * precision; drilldowns use the rounded bounds and are made only when a question is given.
	 */
	private static void setNumericOptions(ReportContext context, NumericQuestion numericQuestion, ReportNumericBean bean, int precision)
	{
		NumericIntervalSet interval = bean.getIntervalRangeNumberArray();
		int numericType = bean.getNumericType();
		
		int size = interval.count();
		ReportOption[] options = new ReportOption[size];
		
		ReportMessages messages = context.getPool();
		for (int i = 0; i < size; i ++)
		{
			boolean lastInterval = i == size - 1;
			
			double start = interval.getStart(i);
			start = Utilities.roundTo(start, precision);
			double end = interval.getEnd(i);
			end = Utilities.roundTo(end, precision);
			
			StringBuffer optionText = new StringBuffer();
			String drilldown = null;
			// Whole-number intervals treat the end as exclusive: 10 to 20 is shown as 10 to 19,
			// and 5 to 6 collapses to the single value 5.
			if (numericType == 1)
			{
				long startLong = (long)start;
				long endLong = (long)end - 1; 
				if (startLong == endLong)
					optionText.append(startLong);
				else
					optionText.append(startLong).append(StringCrypt.StringTable.get(6267)).append(endLong); //$NON-NLS-1$
			}
			else {
				// Decimal intervals show both bounds with messages; the last interval ends with
				// the full message and every other interval ends with the short message.
				optionText.append(start);
				
				optionText.append(messages.getFullMessage());
				optionText.append(StringCrypt.StringTable.get(6267)); //$NON-NLS-1$
				optionText.append(end);
				if (lastInterval)
					optionText.append(messages.getFullMessage()); 
				else
					optionText.append(messages.getShortMessage());
			}
			if (numericQuestion != null)
				drilldown = DrilldownFactory.getDrilldown(context, numericQuestion, start, end);
			options[i] = new ReportOption(optionText.toString(), drilldown);
		}
		bean.setOptions(options);
	}
	
	/**
	 * Count beans always get exactly two options, from the pool's ok and cancel texts, and the
	 * pool's empty text as items label, replacing any label set before.
	 */
	private static void setCountOptions(ReportContext context, ReportCountBean bean)
	{
		ReportMessages messages = context.getPool();
		ReportOption[] options = new ReportOption[2];
		options[0] = new ReportOption(messages.getOkText());
		options[1] = new ReportOption(messages.getCancelText());
		bean.setOptions(options);
		bean.setItemsLabel(messages.getEmptyText());
	}	

	/**
	 * Builds one option per rating level, plus a leading N/A option when the question shows it.
	 * For example, 5 levels with N/A give 6 options: N/A with drilldown 0, then "1" to "5" with
	 * drilldowns 1 to 5.
	 */
	private static void setRatingOptions(ReportContext context, RatingQuestion ratingQuestion, ReportRatingBean bean)
	{
		int rateCount = ratingQuestion.getRatingLevel();
		int startRating = 0;
		if (ratingQuestion.isShowNA())
		{
			rateCount += 1;
			startRating = 1;
		}
		ReportOption[] options = new ReportOption[rateCount];
		
		if (ratingQuestion.isShowNA()) {
			String no = ratingQuestion.getNALabel();
			String drilldown = DrilldownFactory.getDrilldown(context, ratingQuestion, 0);
			options[0] = new ReportOption(no, drilldown);
		}
		
		for (int i = startRating; i < rateCount; i++)
		{
			String text = "" + (i + 1 - startRating);
			String drilldown = DrilldownFactory.getDrilldown(context, ratingQuestion, i + 1 - startRating);
			options[i] = new ReportOption(text, drilldown);
		}
		
		// The minimum text is attached to the first numeric option, after N/A, and the maximum
		// text to the last; with a single level both go on the same option.
		options[startRating].setLabel(options[startRating].getLabel() + StringCrypt.StringTable.get(95584) + TextUtil.escapeHtml(ratingQuestion.getMinText()) + StringCrypt.StringTable.get(1234)); //$NON-NLS-1$
		options[rateCount - 1].setLabel(options[rateCount - 1].getLabel() + StringCrypt.StringTable.get(95584) + TextUtil.escapeHtml(ratingQuestion.getMaxText()) + StringCrypt.StringTable.get(1234)); //$NON-NLS-1$
		bean.setOptions(options);
	}

}
