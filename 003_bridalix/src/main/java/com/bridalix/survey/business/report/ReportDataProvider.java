/*
 * Builds the data beans behind a survey report. fill first writes respondent and invitee counts
 * into the report's data bean, then walks each report element and each question number it lists.
 * Each question goes to a builder chosen by question type; the builder loads raw answers through a
 * database bean class, computes statistics through ReportCalculator, and attaches option labels
 * and drilldown links. The respondent count chosen at the start is passed to every builder as the
 * survey total. Matrix questions get one bean per cell plus group beans, tag fields inside a
 * question text get their own beans, and a combo-matrix element becomes one cross-tab bean for a
 * question pair. All members are static, and the logger is the only shared state.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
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
import com.bridalix.survey.business.report.databean.ReportOption2;
import com.bridalix.survey.business.report.databean.ReportQuestionBean;
import com.bridalix.survey.business.report.databean.ReportRatingBean;
import com.bridalix.survey.business.report.databean.ReportTextBean;
import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.database.ReportCountBeanDB;
import com.bridalix.survey.database.ReportCrossTabBeanDB;
import com.bridalix.survey.database.ReportDB;
import com.bridalix.survey.database.ReportDropdownBeanDB;
import com.bridalix.survey.database.ReportMatrixBeanDB;
import com.bridalix.survey.database.ReportMultipleBeanDB;
import com.bridalix.survey.database.ReportNumericBeanDB;
import com.bridalix.survey.database.ReportRatingBeanDB;
import com.bridalix.survey.database.ReportTextBeanDB;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.DoubleRangeList;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * Callers use fill; every other method is private and is reached only through fill's dispatch.
 */
public class ReportDataProvider {

	/**
	 * Used only by buildEssayBeans, which logs which tag field, question, report and survey failed
	 * before it rethrows the error.
	 */
	protected static Logger log = Logger.getLogger( ReportDataProvider.class.getName ());

	/**
	 * Fills all the data beans of one report.
	 */
	@SneakyThrows
	public static void fill( Report report ) {
		// Holds the report's include-incomplete flag. When it is false, the respondent total
		// passed to the builders falls back to completed respondents only, both with and without a
		// filter.
		boolean isEntireCompletedSet = report.getIncludeIncomplete();
		// The filter is on when the report has at least one filter. Respondent counts then come
		// from a database query over the filtered set rather than from the survey's stored
		// counters.
		boolean filterIsOn = report.getFilterCount() > 0;
		// The report id is passed to the database beans so that their queries can apply this
		// report's filter.
		long reportId = report.getReportId();
		// Clears the report's generation failures at the start of each fill.
		report.clearGenerationFailures();

		// Get elements
		ArrayList elementList = report.getElementList();

		// Get survey
		SurveyProxy survey = SurveyManager2.getSurvey( SystemGlobals.getSystemUser(), report.getSurveyId() );

		// Validate
		if ( !report.validate()) {
			// Validation runs before any count or bean is written, so an invalid report leaves its
			// data bean untouched apart from the cleared failures. The message names the report
			// main when it has raw content type and drilldown otherwise.
			String reportDesignation = "main";
			if ( !report.isRawContentType())
				reportDesignation = "drilldown";
			throw new SurveyException( "ReportDataProvider.fill(): unable to fill " + reportDesignation + " report " + reportId + ": report is invalid." );
		}

		// Set respondent counts
		long surveyRespondentCount = survey.getStoredRespondentCount();

		// Partially fill respondent counts
		if ( filterIsOn ) {
			// ReportDB writes the filtered counts into the report's data bean, and the denominator
			// is then read back from it. For example, with a filtered total of 40 and 30
			// completed, the denominator is 40 when incomplete responses are included and 30
			// otherwise.
			new ReportDB().setRespondentCounts( report );
			surveyRespondentCount = report.getDataBean().getTotalRespondentCount();
			if ( !isEntireCompletedSet )
				surveyRespondentCount = report.getDataBean().getCompletedRespondentCount();
		}
		else {
			// Without a filter, the survey's stored counters go straight into the data bean.
			// surveyRespondentCount stays the stored total unless the completed-only branch below
			// narrows it.
			report.getDataBean().setTotalRespondentCount( surveyRespondentCount );
			report.getDataBean().setCompletedRespondentCount( survey.getCompletedRespondentCount());
		}

		// Completed-respondent-related data
		if ( !filterIsOn && !isEntireCompletedSet )
			surveyRespondentCount = survey.getCompletedRespondentCount();

		// In-progress-respondent-related data
		report.getDataBean().setInProgressRespondentCount( survey.getInProgressRespondentCount());

		// Get invitee counts, if appropriate
		boolean surveyHasInvitations = InvitationManager.getInstance().getInvitationIds( survey.getSurveyId()).size() > 0;
		// Invitee counts are read only when the survey has at least one invitation id. Otherwise
		// the counts and the response rate are set to zero.
		if ( surveyHasInvitations ) {
			// Two separate queries give the number invited and the number of invitees who
			// responded.
			long inviteeCount = new InviteeDao().getSurveyInviteeCount( survey.getSurveyId());
			long inviteeCountResponded = new InviteeDao().getSurveyRespondedInviteeCount( survey.getSurveyId());
			report.getDataBean().setInviteeCount( inviteeCount );
			report.getDataBean().setInviteeCountResponded( inviteeCountResponded );
			// The rate is a percentage. The product is taken as a long and then divided as a
			// double, so 7 responders out of 9 invitees gives 700 / 9 ≈ 77.78.
			if ( inviteeCountResponded > 0 )
				report.getDataBean().setResponseRate((double) ( inviteeCountResponded * 100 ) / inviteeCount );
			else {
				// No responders gives an explicit 0.0 rather than a computed rate.
				report.getDataBean().setResponseRate( 0.0d );
			}
		}
		else {
			// In this branch only the invitee count and the rate are reset; the responded count
			// keeps whatever the bean already held.
			report.getDataBean().setInviteeCount( 0 );
			report.getDataBean().setResponseRate( 0.0d );
		}

		// Compute statistics in elements
		String titleLabel = report.getStyleSheet().getQuestionTitle();

		// For each element
		for ( int i = 0; i < elementList.size(); i++ ) {
			// Each element lists the question numbers it covers. Results are stored back into the
			// element at the same position k as in that list.
			ReportElement element = (ReportElement) elementList.get( i );
			IntegerList questionNoList = element.getQuestionNumbers();
			// For each question in element
			for ( int k = 0; k < questionNoList.size(); k++ ) {
				// Get question
				ReportQuestionData reportQuestionData = new ReportQuestionData();
				int questionNo = questionNoList.getInt( k );
				// Question numbers index the survey's question list directly and are also used as
				// the default label.
				Question question = survey.getQuestionAt( questionNo );

				// Get question number; pagination type 3 uses the display number
				String questionLabel = "" + questionNo;
				// In display-number mode 3 the question's own display number is used as the label,
				// falling back to the plain number when it has none. Question 12 without a display
				// number stays "12".
				if ( survey.getDisplayQuestionNumber() == 3 ){
					questionLabel = question.getDisplayNo();
					if ( questionLabel == null )
						questionLabel = "" + questionNo;
				}

				// Build data bean; report type 3 is the combo matrix
				if ( !element.getReportType( 3 )) {
					// Build essay beans
					buildEssayBeans( report, question, element, reportQuestionData, questionNo, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount);

					// Build free text (essay) report bean
					if ( element.getReportType( 4 ))
						reportQuestionData.setFreeTextBean( buildTextReport( report, question, isEntireCompletedSet, filterIsOn, reportId ));
					
					// Build data bean
					ReportBean dataBean = null;
					// Unknown question types leave dataBean null, so the question data then
					// carries only tag-field beans, the free text bean and texts. QUESTION_NO_TYPE
					// gets an empty ReportBean so that a data bean is still present.
					int questionType = question.getQuestionType();
					switch ( questionType ) {
						case Question.QUESTION_NO_TYPE:
							dataBean = new ReportBean();
							break;
						case Question.QUESTION_RATING: // rating
							dataBean = buildRatingBean( report, element, question, isEntireCompletedSet, filterIsOn, surveyRespondentCount);
							break;
						case Question.QUESTION_NUMERIC: // numeric
							dataBean = buildNumericBean( report, question, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount);
							break;
						case Question.QUESTION_MULTIPLE: // multiple
							dataBean = buildMultipleBean( report, question, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount);
							break;
						case Question.QUESTION_MATRIX: // matrix
							// The cast relies on the dispatch: only QUESTION_MATRIX reaches this
							// case.
							dataBean = buildMatrixBean( report, ( QuestionMatrix ) question, element, isEntireCompletedSet, filterIsOn, surveyRespondentCount);
							break;
						case Question.QUESTION_DROPDOWN: // dropdown
							dataBean = buildDropdownBean( report, question, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount);
							break;
					}
					// The bean is stamped with the question type that produced it, after the
					// builder has finished.
					if ( dataBean != null ) {
						dataBean.setDataType( questionType );
						reportQuestionData.setDataBean( dataBean );
					}

					// Set question title; use questionLabel from outer block (not from ReportBean)
					if ( !Utilities.isNullOrEmpty( titleLabel ))
						reportQuestionData.setQuestionTitle( titleLabel + " " + questionLabel );

					// Fill in before-section text and basic question text
					fillSectionText( survey, questionNo, reportQuestionData );
					// Section texts are filled before the question text, and the finished data
					// object is stored last, at slot k.
					reportQuestionData.setQuestionText( question.getQuestionText());
					element.setReportQuestionData( k, reportQuestionData );
				}
				else {
					// Combo matrix
					int questionNo2 = questionNoList.getInt( k + 1 );
					// The second question of the pair is taken from position k+1, so a
					// combo-matrix element must list both questions of the pair consecutively.
					Question question2 = survey.getQuestionAt( questionNo2 );

					// Get question number
					String questionLabel2 = "" + questionNo2;
					if ( survey.getDisplayQuestionNumber() == 3 ){
						questionLabel2 = question2.getDisplayNo();
						if ( questionLabel2 == null )
							questionLabel2 = "" + questionNo2;
					}

					// Build data bean
					ReportCrossTabBean dataBean = buildCrossTabBean( question, question2, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount);
					// The combo check is made once per element, so the first iteration with k at 0
					// lands here and the loop then breaks. Both stores of reportQuestionData
					// therefore target slot 0.
					reportQuestionData.setDataBean( dataBean );
					element.setReportQuestionData( 0, reportQuestionData );

					// Set questions titles and texts
					if ( dataBean.getFirstQuestionColumn()) {
						// First question is the crosstab column question
						reportQuestionData.setQuestionTitle( titleLabel + " " + questionLabel );
						reportQuestionData.setQuestionTitle2( titleLabel + " " + questionLabel2 );
						// In this branch the first question is the cross-tab column question.
						reportQuestionData.setQuestionText( question.getQuestionText());
						reportQuestionData.setQuestionText2( question2.getQuestionText());
					}
					else {
						// First question is the row question
						reportQuestionData.setQuestionTitle( titleLabel + " " + questionLabel2 );
						reportQuestionData.setQuestionTitle2( titleLabel + " " + questionLabel );
						reportQuestionData.setQuestionText( question2.getQuestionText());
						reportQuestionData.setQuestionText2( question.getQuestionText());
					}
					element.setReportQuestionData( k, reportQuestionData );

					// A combo matrix element holds one question pair only
					break;
				}
			}
		}
		// The report is marked non-empty only after every element is filled. An exception anywhere
		// in the loops leaves the flag unchanged.
		report.setEmpty( false );
	} // [fill]


	/**
	 * Sets the section texts shown before and after the question.
	 */
	private static void fillSectionText( SurveyProxy survey, int questionNo, ReportQuestionData reportQuestionData ) {
		// The section is located from the question number. The text before the question is chosen
		// by the question's position inside that section.
		int sectionIndex = survey.getSurveySectionByQuestionNo( questionNo );
		SurveySection surveySection = survey.getSectionAt( sectionIndex );
		// Set before-section text
		reportQuestionData.setSectionTextBefore( surveySection.getSectionText( surveySection.indexOfQuestion( questionNo )));
		// Section texts are indexed from 0 to the question count. The text at index i comes before
		// the section's question i, and the text at the question count comes after the last
		// question. In a section of 3 questions, the last question gets text 3 as its after-text.
		if ( surveySection.getToQuestion() == questionNo )
			reportQuestionData.setSectionTextAfter( surveySection.getSectionText( surveySection.getQuestionCount()));
	}


	/**
	 * Returns a report bean of free text, inside tag subquestions, or remarks.
	 */
	private static ReportTextBean buildTextReport( Report report, Question question, boolean entireCompletedSet, boolean filterIsOn, long reportId )
		throws PersistenceException
	{
		ReportTextBean reportTextBean = new ReportTextBean();

		// Get essay or remark responses
		ReportTextBeanDB reportTextBeanDB = new ReportTextBeanDB();
		// Answers must be loaded before addResponseUrls runs, because the URLs are derived from
		// the loaded text entries.
		reportTextBeanDB.getFreeTextRawData( question, reportTextBean, entireCompletedSet, filterIsOn, reportId );

		// Add URLs for single-response-view
		addResponseUrls( reportTextBean, report.getSurveyId());

		return reportTextBean;
	} // [buildTextReport]


	/**
	 * Builds a report bean for a matrix question.
	 */
	private static ReportMatrixBean buildMatrixBean( Report report, QuestionMatrix question, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long surveyRespondentCount )
		throws PersistenceException
	{
		ReportMatrixBean reportMatrixBean = new ReportMatrixBean();
		// Each matrix bean carries the denominator chosen in fill, so percentages are relative to
		// the same respondent set as the rest of the report.
		reportMatrixBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Create report beans for cells
		ReportBean[][] reportBeanMatrix = new ReportBean[question.getColumnCount()][question.getRowCount()];
		reportMatrixBean.setCellReportBeans( reportBeanMatrix );

		// Fill report beans for cells
		String elementTitleWithMatrixCoordinate = null;
		// These three values are declared outside the cell loops, so they carry over from one cell
		// to the next. incompatibleGroupTypeUsed becomes true once a stand-alone checkbox or a
		// group rendered as a cross-tab is seen, and is then passed to loadMatrixRawCountData.
		String defaultBarchartLabel = null;
		boolean incompatibleGroupTypeUsed = false;
		ReportTexts reportTexts = report.getStyleSheet();
		for ( int x = 0; x < question.getColumnCount(); x++ ) {
			for ( int y = 0; y < question.getRowCount(); y++ ) {
				ReportBean singleCellBean = null;
				QuestionMatrixCell cell = question.getCell( x, y );
				// Empty matrix positions are skipped and get no bean.
				if ( cell == null )
					continue;
				switch ( cell.getType()) {
					case 2: { // dropdown
							QuestionMatrixCell dropdownCell = cell;

							// Fill dropdown report bean
							ReportDropdownBean reportDropdownBean = new ReportDropdownBean();
							ReportDropdownBeanDB reportDropdownBeanDB = new ReportDropdownBeanDB();
							// Dropdown cell answers are read by the cell's coordinates. Statistics
							// then use the cell's own dropdown, and options are built without
							// drilldown links because no question is passed.
							reportDropdownBeanDB.getMatrixRawData( question, reportDropdownBean, x, y, isEntireCompletedSet, filterIsOn, report.getReportId());

							// Calculate statistics
							Dropdown dropdown = dropdownCell.getDropdown();
							ReportCalculator.computeDropdownStats( reportDropdownBean, element, dropdown );

							// Set labels
							defaultBarchartLabel = report.getStyleSheet().getDropdownItems();
							fillDropdownOptions( report, null, dropdown, reportDropdownBean );

							// Save bean
							singleCellBean = reportDropdownBean;

							// Set element title
							elementTitleWithMatrixCoordinate = reportTexts.getDropdownCellElementTitle();
						}
						break;
					case 3: { // checkbox
							// A checkbox gets a cell bean only when it has no group or belongs to
							// a group of type 5. Checkboxes in other groups are handled by the
							// group beans below.
							QuestionMatrixGroup group = question.findGroup( x, y );

							// Create count bean only if the checkbox is stand-alone or in a group of type 5
							if (( group == null ) || ( group.getGroupType() == 5 )) {
								// Fill count report bean
								ReportCountBean reportCountBean = new ReportCountBean();
								defaultBarchartLabel = report.getStyleSheet().getCheckboxItems();
								fillCountOptions( report, reportCountBean );
								// Unlike the other cell types, no answer data is read for this
								// bean here. It gets only its checked and not-checked options and
								// the stand-alone flag.
								reportCountBean.setIsStandAloneCountBean( true );

								// Save bean
								singleCellBean = reportCountBean;

								// Set element title
								elementTitleWithMatrixCoordinate = reportTexts.getCheckboxCellElementTitle();
								incompatibleGroupTypeUsed = true;
							}
						}
						break;
					case 6: { // integer
							ReportNumericBean reportNumericBean = new ReportNumericBean();
							ReportNumericBeanDB reportNumericBeanDB = new ReportNumericBeanDB();
							// Integer and real cells share the same loading and statistics path
							// and differ only in the numeric type: 1 for integer, 2 for real. The
							// type changes how interval labels are printed.
							reportNumericBeanDB.loadMatrixNumericStats( report, element, reportNumericBean, question, isEntireCompletedSet, filterIsOn, x, y );

							// Calculate statistics
							ReportCalculator.computeNumericStats( reportNumericBean, element );
							// The numeric type is set after computeNumericStats and before the
							// interval labels, which read it.
							reportNumericBean.setNumericType( 1 );

							// Set labels
							defaultBarchartLabel = report.getStyleSheet().getNumericItems();
							fillNumericIntervalOptions( report, null, reportNumericBean, element.getNumericPrecision());

							// Save bean
							singleCellBean = ( ReportBean ) reportNumericBean;

							// Set element title
							elementTitleWithMatrixCoordinate = reportTexts.getNumericCellElementTitle();
						}
						break;
					case 7: { // real number
							ReportNumericBean reportNumericBean = new ReportNumericBean();
							ReportNumericBeanDB reportNumericBeanDb = new ReportNumericBeanDB();
							reportNumericBeanDb.loadMatrixNumericStats( report, element, reportNumericBean, question, isEntireCompletedSet, filterIsOn, x, y );

							// Calculate statistics
							ReportCalculator.computeNumericStats( reportNumericBean, element );
							reportNumericBean.setNumericType( 2 );

							// Set labels
							defaultBarchartLabel = report.getStyleSheet().getNumericItems();
							fillNumericIntervalOptions( report, null, reportNumericBean, element.getNumericPrecision());

							// Save bean
							singleCellBean = ( ReportBean ) reportNumericBean;

							// Set element title
							elementTitleWithMatrixCoordinate = reportTexts.getNumericCellElementTitle();
						}
						break;
					case 5: { // text box
							// Text box cells produce a bean only when the element enables report
							// type 6. Otherwise singleCellBean stays null and the cell is not
							// bound.
							if ( !element.getReportType( 6 ))
								break;

							ReportTextBean reportTextBean = new ReportTextBean();
							ReportTextBeanDB reportTextBeanDB = new ReportTextBeanDB();
							// Each text entry gets a single-response link after the raw data is
							// read, as for free text reports.
							reportTextBeanDB.getMatrixRawData( question, x, y, reportTextBean, isEntireCompletedSet, filterIsOn, report.getReportId());

							// Add URLs for single-response-view
							addResponseUrls( reportTextBean, report.getSurveyId());

							// Save bean
							singleCellBean = ( ReportBean ) reportTextBean;

							// Set element title
							elementTitleWithMatrixCoordinate = reportTexts.getTextInputCellElementTitle();
						}
						break;
				} // [switch]


				// For a named cell the title becomes the title text, a space, a colon and the
				// name; with a title "Cell" and the name "Price" this gives "Cell : Price". An
				// unnamed cell gets 1-based coordinates, so x=2, y=1 gives "(Row 2, Column 3)"
				// with row and column texts of Row and Column.
				if ( elementTitleWithMatrixCoordinate != null ) {
					// Set title and text
					String label = cell.getName();
					if ( !Utilities.isNullOrEmpty( label )) {
						if ( !Utilities.isNullOrEmpty( elementTitleWithMatrixCoordinate ))
							elementTitleWithMatrixCoordinate += " ";
						elementTitleWithMatrixCoordinate += ": " + label;
					}
					else {
						// Indicate matrix coordinates (particularly for cell questions)
						elementTitleWithMatrixCoordinate += " (" + reportTexts.getRow() + " " + ( y + 1 ) + ", " + reportTexts.getColumn() + " " + ( x + 1 ) + ")";
					}
					// Bind title to bean
					if ( singleCellBean instanceof ReportQuestionBean ) {
						ReportQuestionBean singleCellBean2 = ( ReportQuestionBean ) singleCellBean;
						singleCellBean2.setElementTitle( elementTitleWithMatrixCoordinate );
						// Set barchart label
						ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
						if ( reportAttributes != null ) {
							String customLabel = reportAttributes.getBarchartAttribute( Utilities.getCellKey( y, x ));
							if ( !Utilities.isNullOrEmpty( customLabel ))
								defaultBarchartLabel = customLabel;
						}
						singleCellBean2.setItemsLabel( defaultBarchartLabel );
						singleCellBean2.setTotalRespondentCountSurvey( surveyRespondentCount );
					}
					else if ( singleCellBean instanceof ReportTextBean ) {
						ReportTextBean singleCellBean2 = ( ReportTextBean ) singleCellBean;
						singleCellBean2.setElementTitle( elementTitleWithMatrixCoordinate );
					}
				}

				// Bind cell bean to matrix bean
				if ( singleCellBean != null ) {
					// The cell type number becomes the bean's data type, so dropdown cells carry 2
					// and checkboxes 3.
					singleCellBean.setDataType( cell.getType());
					reportMatrixBean.setCellReportBean( x, y, singleCellBean );
				}
			}
		}

		//
		// Fill groups
		//
		boolean showRatingGroupX = element.getReportType( 2 );
		QuestionMatrixGroup[] groupArray = question.getGroups();
		ArrayList groupBeanList = new ArrayList();
		// For each group
		for ( int i = 0; i < groupArray.length; i++ ) {
			QuestionMatrixGroup group = groupArray[i];
			// Create report group bean; the group type is used as data type
			int dataType = group.getGroupType();
			// Type 1 is rating and type 3 is single choice. Types 2 and 4 are built as cross-tabs
			// with multiple mode on, and any other group type adds no group bean. Every cross-tab
			// group sets incompatibleGroupTypeUsed.
			switch ( dataType ) {
				// Rating
				case 1: {
						if ( showRatingGroupX ) {
							// Build the group bean
							ReportMatrixGroupBean reportMatrixGroupBean = buildRatingGroupBean( report, element, question, group, surveyRespondentCount, isEntireCompletedSet, filterIsOn);
							reportMatrixGroupBean.setDataType( dataType );
							groupBeanList.add( reportMatrixGroupBean );
						}
						else {
							// Build cross-tab as common (showRatingGroupX == false)
							ReportMatrixGroupBean reportMatrixGroupBean = buildCrossTabGroupBean( report, question, group, true );
							reportMatrixGroupBean.setDataType( dataType );
							groupBeanList.add( reportMatrixGroupBean );
							incompatibleGroupTypeUsed = true;
						}
					}
					break;
				case 2: {
						ReportMatrixGroupBean reportMatrixGroupBean = buildCrossTabGroupBean( report, question, group, true );
						reportMatrixGroupBean.setDataType( dataType );
						groupBeanList.add( reportMatrixGroupBean );
						incompatibleGroupTypeUsed = true;
					}
					break;
				// Single choice
				case 3: {
						ReportMatrixGroupBean reportMatrixGroupBean = buildCrossTabGroupBean( report, question, group, false );
						reportMatrixGroupBean.setDataType( dataType );
						groupBeanList.add( reportMatrixGroupBean );
						incompatibleGroupTypeUsed = true;
					}
					break;
				case 4: {
						ReportMatrixGroupBean reportMatrixGroupBean = buildCrossTabGroupBean( report, question, group, true );
						reportMatrixGroupBean.setDataType( dataType );
						groupBeanList.add( reportMatrixGroupBean );
						incompatibleGroupTypeUsed = true;
					}
					break;
			}
		} // [for each group]
		// Group beans are attached before the count query and computeMatrixStats run, so both see
		// the full set of cell and group beans.
		reportMatrixBean.setGroupBeans( groupBeanList );

		// Fill respondent data of the matrix
		new ReportMatrixBeanDB().loadMatrixRawCountData( question, reportMatrixBean, incompatibleGroupTypeUsed, isEntireCompletedSet, showRatingGroupX, filterIsOn, report.getReportId());

		// Compute sums, averages
		ReportCalculator.computeMatrixStats( question, reportMatrixBean, element );

		return reportMatrixBean;
	} // [buildMatrixBean]


	/**
	 * Builds a group bean holding one rating bean per row of a rating group.
	 */
	private static ReportMatrixGroupBean buildRatingGroupBean( Report report, ReportElement element, QuestionMatrix question, QuestionMatrixGroup group, long surveyRespondentCount, boolean isEntireCompletedSet, boolean filterIsOn )
		throws PersistenceException
	{
		// Group bounds are inclusive on both ends, as the loops use <=.
		int x1 = group.getStartx();
		int y1 = group.getStarty();
		int x2 = group.getEndx();
		int y2 = group.getEndy();

		ReportMatrixGroupBean reportMatrixGroupBean = new ReportMatrixGroupBean();
		reportMatrixGroupBean.setStartX( x1 );
		reportMatrixGroupBean.setStartY( y1 );
		reportMatrixGroupBean.setEndX( x2 );
		reportMatrixGroupBean.setEndY( y2 );
		ArrayList ratingBeanArray = new ArrayList();

		// Process rows
		int firstCellX = -1;
		int firstCellY = -1;
		int endCellX = -1;
		int endCellY = -1;
		for ( int y = y1; y <= y2; y++ ) {
			// Find first cell and end cell, cross over unfilled cells
			for ( int x = x1; x <= x2; x++ ) {
				QuestionMatrixCell cell = question.getCell( x, y );
				if ( cell == null )
					continue;
				// Only radio cells count as rating positions. Labels and other cells in the rows
				// are passed over.
				if ( cell.getType() != QuestionMatrixCell.RADIO )
					continue;
				boolean endCellFound = firstCellX != -1;
				if ( !endCellFound ) {
					firstCellX = x;
					firstCellY = y;
				}
				endCellX = x;
				endCellY = y;
			}

			// Prepare report rating bean
			ReportRatingBean reportRatingBean = new ReportRatingBean();
			reportRatingBean.setDataType( 1 );
			reportRatingBean.setTotalRespondentCountSurvey( surveyRespondentCount );
			reportRatingBean.setShowNA( false );
			// The scale has as many levels as the columns from the first to the last radio,
			// inclusive. Radios in columns 1 to 4 give 4 levels.
			int ratingLevel = endCellX - firstCellX + 1;
			reportRatingBean.setRatingLevel( ratingLevel );

			// Fill labels
			boolean allLabelsPresent = true;
			ArrayList ratingLabelArray = new ArrayList();
			for ( int i = 0; i < ratingLevel; i++ ) {
				// Level labels are read above each rating column, starting at the first cell's
				// row. A single missing label turns off allLabelsPresent for the whole row.
				String label = buildLabelAbove( firstCellX + i, firstCellY, question );
				ratingLabelArray.add( label );
				if ( Utilities.isNullOrEmpty( label ))
					allLabelsPresent = false;
			}
			// The minimum and maximum texts are the labels of the first and last level, and either
			// may be null.
			reportRatingBean.setMinText(( String ) ratingLabelArray.get( 0 ));
			reportRatingBean.setMaxText(( String ) ratingLabelArray.get( ratingLabelArray.size() - 1 ));

			// Fill respondent data
			ReportMatrixBeanDB reportMatrixBeanDB = new ReportMatrixBeanDB();
			// Counts for this row are read from the first to the last radio column on the end
			// cell's row.
			reportMatrixBeanDB.loadMatrixRowRatingRawData( question, reportRatingBean, firstCellX, endCellX, endCellY, isEntireCompletedSet, filterIsOn, report.getReportId());

			// Calculate weighted average
			ReportCalculator.computeRatingStats( reportRatingBean, element );

			// Set element title and also the column name (1, 2, 3,...)
			String elementTitle = group.getHeading();
			if ( Utilities.isNullOrEmpty( elementTitle ))
				elementTitle = group.getGroupName();
			reportRatingBean.setElementTitle( elementTitle );
			String colName = buildLabelLeft( firstCellX, endCellY, question );
			if ( Utilities.isNullOrEmpty( colName ))
				colName = "" + ( endCellY - firstCellY + 1 );
			reportRatingBean.setElementTitle2( colName );

			// Set bar chart label
			String barchartLabel = report.getStyleSheet().getRatingItems();
			ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
			if ( reportAttributes != null ) {
				// The custom label is keyed by the group's start cell, so every row bean of a
				// group gets the same override.
				String customLabel = reportAttributes.getPiechartAttribute( Utilities.getCellKey( group.getStarty(), group.getStartx()));
				if ( !Utilities.isNullOrEmpty( customLabel ))
					barchartLabel = customLabel;
			}
			reportRatingBean.setItemsLabel( barchartLabel );

			// Set option labels; use numbers unless every level has a label
			ReportOption[] ratingOptionArray = new ReportOption[ratingLevel];
			// Plain labels are used only when every level has one. Otherwise all levels are
			// numbered, with any label in parentheses: labels Bad, none and Good give "1 (Bad)",
			// "2" and "3 (Good)".
			for ( int i = 0; i < ratingOptionArray.length; i++ ) {
				String label1 = "";
				String label2 = ( String ) ratingLabelArray.get( i );
				String label = null;
				if ( !allLabelsPresent ) {
					label = label1 + ( i + 1 );
					if ( !Utilities.isNullOrEmpty( label2 ))
						label += " (" + label2 + ")";
				}
				else {
					label = label2;
				}
				ratingOptionArray[i] = new ReportOption( label );
			}
			reportRatingBean.setOptions( ratingOptionArray );

			ratingBeanArray.add( reportRatingBean );
		} // [for each row]

		// Set to group
		reportMatrixGroupBean.setRatingBeans( ratingBeanArray );

		return reportMatrixGroupBean;
	} // [buildRatingGroupBean]


	/**
	 * Returns matrix data with counts of checkbox and single category question columns.
	 */
	private static ReportMatrixGroupBean buildCrossTabGroupBean( Report report, QuestionMatrix question, QuestionMatrixGroup group, boolean dataIsCheckboxResponse ) {
		int x1 = group.getStartx();
		int y1 = group.getStarty();
		int x2 = group.getEndx();
		int y2 = group.getEndy();

		ReportMatrixGroupBean reportMatrixGroupBean = new ReportMatrixGroupBean();
		reportMatrixGroupBean.setStartX( x1 );
		reportMatrixGroupBean.setStartY( y1 );
		reportMatrixGroupBean.setEndX( x2 );
		reportMatrixGroupBean.setEndY( y2 );

		ReportCrossTabBean reportCrossTabBean = new ReportCrossTabBean();

		// Set multiple option mode
		reportCrossTabBean.setMultipleOn( dataIsCheckboxResponse );

		// Create report beans for cells
		int xSize = x2 - x1 + 1;
		int ySize = y2 - y1 + 1;
		ReportCountBean[][] crossTabArray = new ReportCountBean[xSize][ySize];

		// For each question cell on the block create a cell bean
		for ( int x = x1; x <= x2; x++ ) {
			for ( int y = y1; y <= y2; y++ ) {
				int u = x - x1;
				int v = y - y1;
				ReportCountBean reportCountBean = null;
				QuestionMatrixCell cell = question.getCell( x, y );
				if ( cell != null ) {
					// Only cells of type 3 or 4 receive a count bean. Positions holding other
					// types or no cell stay null in the cross-tab array, and the beans start empty
					// here.
					switch ( cell.getType()) {
						case 3:
							reportCountBean = new ReportCountBean();
							break;
						case 4:
							reportCountBean = new ReportCountBean();
							break;
					}
					if ( reportCountBean != null ) {
						crossTabArray[u][v] = reportCountBean;
					}
				}
			}
		}
		reportCrossTabBean.setCrossTabArray( crossTabArray );

		// Write labels to cross-tab; use present question labels or answer option indices
		ListItem[] columnNames = new ListItem[xSize];
		ListItem[] rowNames = new ListItem[ySize];
		for ( int x = x1; x <= x2; x++ ) {
			int u = x - x1;
			// Take the label above the column
			String str = buildLabelAbove( x, y1, question );
			String str2 = "";
			if ( !Utilities.isNullOrEmpty( str ))
				str2 += str;
			else
				str2 += ( u + 1 );
			columnNames[u] = new ListItem( u, str2 );
		}

		for ( int y = y1; y <= y2; y++ ) {
			int v = y - y1;
			// Take the label left of the row
			String str = buildLabelLeft( x1, y, question );
			String str2 = "";
			if ( !Utilities.isNullOrEmpty( str ))
				str2 += str;
			else
				str2 += ( v + 1 );
			rowNames[v] = new ListItem( v, str2 );
		}
		reportCrossTabBean.setColumnNames( columnNames );
		reportCrossTabBean.setRowNames( rowNames );

		// Set to group
		reportMatrixGroupBean.setMatrixTableBean( reportCrossTabBean );

		// As in the rating group, the heading is preferred over the group name, and the custom
		// label is keyed by the group's start cell.
		String elementTitle = group.getHeading();
		if ( Utilities.isNullOrEmpty( elementTitle ))
			elementTitle = group.getGroupName();
		reportMatrixGroupBean.setElementTitle( elementTitle );

		// Set bar chart label
		String barchartLabel = report.getStyleSheet().getRatingItems();
		ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getPiechartAttribute( Utilities.getCellKey( group.getStarty(), group.getStartx()));
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportMatrixGroupBean.setItemsLabel( barchartLabel );

		return reportMatrixGroupBean;
	}


	/**
	 * Reads the first non-empty label found above the specified coordinates.
	 */
	private static String buildLabelAbove( int x, int y, QuestionMatrix question )
	{
		// The scan moves upward from the row above y to row 0 in column x. Empty positions and
		// non-label cells are passed over rather than ending the scan, so a label several rows up
		// still counts. Text markers are stripped from the first non-empty label, and null means
		// no label was found.
		String str = null;
		for ( int py = y - 1; py >= 0; py-- ) {
			QuestionMatrixCell cell = question.getCell( x, py );
			if ( cell == null )
				continue;
			if ( cell.getType() != QuestionMatrixCell.LABEL )
				continue;
			String str2 = cell.getLabel();
			if ( !Utilities.isNullOrEmpty( str2 )) {
				str = ReportTextConverter.stripTextMarker( str2 );
				break;
			}
		}
		return str;
	} // [buildLabelAbove]

	/**
	 * Reads the first non-empty label found for the same row left of the specified coordinates.
	 */
	private static String buildLabelLeft( int x, int y, QuestionMatrix question )
	{
		// The scan moves leftward from the column before x to column 0 on row y, with the same
		// skipping and null result as buildLabelAbove.
		String str = null;
		for ( int px = x - 1; px >= 0; px-- ) {
			QuestionMatrixCell cell = question.getCell( px, y );
			if ( cell == null )
				continue;
			if ( cell.getType() != QuestionMatrixCell.LABEL )
				continue;
			String str2 = cell.getLabel();
			if ( !Utilities.isNullOrEmpty( str2 )) {
				str = ReportTextConverter.stripTextMarker( str2 );
				break;
			}
		}
		return str;
	} // [buildLabelLeft]


	/**
	 * Calculates and returns statistics of dropdown question responses.
	 */
	private static ReportDropdownBean buildDropdownBean( Report report, Question question, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		// The cast relies on fill dispatching only QUESTION_DROPDOWN here. Multiple mode is copied
		// from the question's dropdown before the raw data is read.
		QuestionDropdown dropdownQuestion = ( QuestionDropdown ) question;
		Dropdown dropdown = dropdownQuestion.getDropdown();
		ReportDropdownBean reportDropdownBean = new ReportDropdownBean();
		reportDropdownBean.setMultipleOn( dropdownQuestion.getDropdown().getMultipleOn());
		reportDropdownBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Get dropdown responses
		ReportDropdownBeanDB reportDropdownBeanDB = new ReportDropdownBeanDB();
		// The survey id is passed along with the report id for this query.
		reportDropdownBeanDB.getDropdownRawData( question, reportDropdownBean, isEntireCompletedSet, filterIsOn, reportId, report.getSurveyId());

		// Calculate sums and percentages
		ReportCalculator.computeDropdownStats( reportDropdownBean, element, dropdown );

		// Set label
		String itemsLabel = report.getStyleSheet().getDropdownItems();
		// A non-empty custom title for the question replaces the stylesheet's dropdown label. The
		// same override pattern is used for rating, numeric and multiple beans.
		ReportAttributes reportAttributes = report.getCachedEntry( dropdownQuestion.getQuestionId());
		if ( reportAttributes != null ) {
			String title2 = reportAttributes.getTitle();
			if ( !Utilities.isNullOrEmpty( title2 ))
				itemsLabel = title2;
		}
		reportDropdownBean.setItemsLabel( itemsLabel );

		// Set options and the links
		fillDropdownOptions( report, dropdownQuestion, dropdown, reportDropdownBean );

		return reportDropdownBean;
	} // [buildDropdownBean]


	/**
	 * Calculates and returns statistics of multiple option question responses.
	 */
	private static ReportMultipleBean buildMultipleBean( Report report, Question question, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		QuestionMultiple multipleQuestion = ( QuestionMultiple ) question;
		ReportMultipleBean reportMultipleBean = new ReportMultipleBean();
		reportMultipleBean.setMultipleOn( multipleQuestion.getMultipleOn());
		reportMultipleBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		//
		// Get multiple responses
		//
		ReportMultipleBeanDB reportMultipleBeanDB = new ReportMultipleBeanDB();
		reportMultipleBeanDB.loadMultipleRawData( question, reportMultipleBean, isEntireCompletedSet, filterIsOn, reportId, report.getSurveyId());

		// The free-text bean for other answers is built only when the element enables report type
		// 5 and the question has options. Only the last option is checked for an attached field.
		if ( element.getReportType( 5 ) && multipleQuestion.getOptionCount() > 0 ) {
			// Get "other:" responses
			int fieldIndex = multipleQuestion.getOptionCount() - 1;
			QuestionMultipleOption reportOption = multipleQuestion.getOption( fieldIndex );
			if ( reportOption.getHasField()) {
				ReportTextBean reportTextBean = buildOtherTextBean( question, isEntireCompletedSet, filterIsOn, reportId, fieldIndex );
				// Add URLs for single-response-view
				addResponseUrls( reportTextBean, report.getSurveyId());
				// The other-answer bean is attached before computeMultipleStats runs, and carries
				// single-response links like the other text beans.
				reportMultipleBean.setMultipleOtherBean( reportTextBean );
			}
		}

		// Calculate sums and percentages
		ReportCalculator.computeMultipleStats( reportMultipleBean, element );

		// Set bar chart label
		String barchartLabel = report.getStyleSheet().getMultipleItems();
		ReportAttributes reportAttributes = report.getCachedEntry( multipleQuestion.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getTitle();
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportMultipleBean.setItemsLabel( barchartLabel );

		// Store options and the links
		fillMultipleOptions( report, multipleQuestion, reportMultipleBean );

		return reportMultipleBean;
	} // [buildMultipleBean]


	/**
	 * Fills in a report bean with "other:" answers of a multiple option question.
	 */
	private static ReportTextBean buildOtherTextBean( Question question, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, int multipleFieldIndex )
		throws PersistenceException
	{
		// No URLs are added here; buildMultipleBean adds them after this returns.
		ReportTextBean reportTextBean = new ReportTextBean();

		// Get response
		ReportTextBeanDB reportTextBeanDB = new ReportTextBeanDB();
		reportTextBeanDB.getMultipleRawData( question, multipleFieldIndex, reportTextBean, isEntireCompletedSet, filterIsOn, reportId );

		return reportTextBean;
	} // [buildOtherTextBean]


	/**
	 * Action path of the single-response view.
	 */
	private static final String singleResponseActionPath = "/admin/responses.do?action=viewSingleResponse";

	/**
	 * Adds "see" URLs to text report bean (used for "additional text" and "free text" reports).
	 */
	private static void addResponseUrls( ReportTextBean reportTextBean, long surveyId ) {
		// Build the "see" link for the respondentId
		String baseUrl = SystemGlobals.getBaseUrlOrDefault() + singleResponseActionPath;

		// Get IDs
		ArrayList respondentIdList = reportTextBean.getTextArray();
		// One URL is built per text entry, in the same order, with the respondent id taken from
		// the entry's list item id. Survey 7 and respondent 42 give the base URL, then the action
		// path, then "&surveyId=7&respondentId=42". An empty text array yields an empty URL list.
		ArrayList urlList = new ArrayList();
		for ( int i = 0; i < respondentIdList.size(); i++ ) {
			ListItem li = ( ListItem ) respondentIdList.get( i );
			long respondentId = li.getListItemId();

			// Encode for the text item bean
			String urlString = baseUrl + "&" + "surveyId" + "=" + surveyId + "&" + "respondentId" + "=" + respondentId;
			ListItem urlListItem = new ListItem( respondentId, urlString );
			urlList.add( urlListItem );
		}

		// Set to bean
		reportTextBean.setUrlArray( urlList );
	} // [addResponseUrls]


	/**
	 * Fills in a report response data bean with additional statistics data from ratings.
	 */
	private static ReportRatingBean buildRatingBean( Report report, ReportElement element, Question question, boolean isEntireCompletedSet, boolean filterIsOn, long surveyRespondentCount )
		throws PersistenceException
	{
		// The scale settings are copied from the question before the raw data is read.
		// computeRatingStats and fillRatingOptions then use the same start level, level count and
		// n/a setting.
		QuestionRating ratingQuestion = ( QuestionRating ) question;
		ReportRatingBean reportRatingBean = new ReportRatingBean();
		reportRatingBean.setRatingStartLevel( ratingQuestion.getRatingStartLevel());
		reportRatingBean.setRatingLevel( ratingQuestion.getRatingLevel());
		reportRatingBean.setMinText( ratingQuestion.getMinText());
		reportRatingBean.setMaxText( ratingQuestion.getMaxText());
		reportRatingBean.setShowNA( ratingQuestion.getShowNA());
		reportRatingBean.setNALabel( ratingQuestion.getNALabel());
		reportRatingBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Fill in sums for each level
		ReportRatingBeanDB reportRatingBeanDB = new ReportRatingBeanDB();
		// Each level's count is read for the report's id, so a filter applies through that id.
		reportRatingBeanDB.getRatingRawData( question, reportRatingBean, isEntireCompletedSet, filterIsOn, report.getReportId());

		// Calculate weighted average
		ReportCalculator.computeRatingStats( reportRatingBean, element );

		// Set label
		String barchartLabel = report.getStyleSheet().getRatingItems();
		ReportAttributes reportAttributes = report.getCachedEntry( ratingQuestion.getQuestionId());
		if ( reportAttributes != null ) {
			String title2 = reportAttributes.getTitle();
			if ( !Utilities.isNullOrEmpty( title2 ))
				barchartLabel = title2;
		}
		reportRatingBean.setItemsLabel( barchartLabel );

		// Init labels and links
		fillRatingOptions( report, ratingQuestion, reportRatingBean );

		return reportRatingBean;
	} // [buildRatingBean]


	/**
	 * Fills in a report response data bean with additional statistics data from numeric question.
	 */
	private static ReportNumericBean buildNumericBean( Report report, Question question, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		QuestionNumeric numericQuestion = ( QuestionNumeric ) question;
		ReportNumericBean reportNumericBean = new ReportNumericBean();
		// The bean takes the question's numeric type, which fillNumericIntervalOptions later uses
		// to choose integer or real labels.
		reportNumericBean.setNumericType( numericQuestion.getNumericType());
		reportNumericBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Get numeric responses
		ReportNumericBeanDB reportNumericBeanDb = new ReportNumericBeanDB();
		// This loader takes the report and element rather than a report id.
		reportNumericBeanDb.loadNumericStats( report, element, reportNumericBean, question, isEntireCompletedSet, filterIsOn );

		// Calculate sums and subgroup percentages
		ReportCalculator.computeNumericStats( reportNumericBean, element );

		// Set label
		String barchartLabel = report.getStyleSheet().getNumericItems();
		ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getTitle();
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportNumericBean.setItemsLabel( barchartLabel );

		// Set options and the links to group ranges
		fillNumericIntervalOptions( report, numericQuestion, reportNumericBean, element.getNumericPrecision());

		return reportNumericBean;
	} // [buildNumericBean]


	/**
	 * Fills in a report response data bean with additional statistics data from numeric inside-tag question.
	 */
	private static ReportNumericBean buildTagNumericBean( Report report, Question question, int subQuestionIndex, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		ReportNumericBean reportNumericBean = new ReportNumericBean();
		QuestionTagField tagField = question.getTagFieldAt( subQuestionIndex );
		// Tag field type 4 is the integer field and gives numeric type 1; any other type reaching
		// here, in practice 5 for real numbers, gives type 2.
		if ( tagField.getTagFieldType() == 4 )
			reportNumericBean.setNumericType( 1 );
		else
			reportNumericBean.setNumericType( 2 );
		reportNumericBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Set element title
		String elementTitle = report.getStyleSheet().getInTextElementTitle();
		// Tag-field beans are titled with the stylesheet's in-text title followed by the tag
		// string.
		reportNumericBean.setElementTitle( elementTitle + " " + tagField.getTagString());

		// Get numeric responses
		ReportNumericBeanDB reportNumericBeanDb = new ReportNumericBeanDB();
		reportNumericBeanDb.loadNumericStatsByField( report, element, reportNumericBean, question, isEntireCompletedSet, filterIsOn, subQuestionIndex );

		// Calculate sums and subgroup percentages
		ReportCalculator.computeNumericStats( reportNumericBean, element );

		// Set label
		String barchartLabel = element.isStatisticalDetailsOn() ? report.getStyleSheet().getNumericItems() : tagField.getTagString();
		ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getElementAttribute( tagField.getTagString());
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportNumericBean.setItemsLabel( barchartLabel );

		// Set options and the links to group ranges
		fillNumericIntervalOptions( report, null, reportNumericBean, element.getNumericPrecision());

		return reportNumericBean;
	} // [buildTagNumericBean]


	/**
	 * Calculates and returns statistics of inside-tag dropdown responses.
	 */
	private static ReportDropdownBean buildTagDropdownBean( Report report, Question question, int subQuestionIndex, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		QuestionTagField tagField = question.getTagFieldAt( subQuestionIndex );
		// The dropdown comes from the same tag field as tagField, and its multiple mode is copied
		// before loading.
		Dropdown dropdown = question.getTagFieldAt( subQuestionIndex ).getDropdownOptions();
		ReportDropdownBean reportDropdownBean = new ReportDropdownBean();
		reportDropdownBean.setMultipleOn( tagField.getDropdownOptions().getMultipleOn());
		reportDropdownBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Set element title
		String elementTitle = report.getStyleSheet().getInTextElementTitle();
		reportDropdownBean.setElementTitle( elementTitle + " " + tagField.getTagString());

		// Fill in sums for each option
		ReportDropdownBeanDB reportDropdownBeanDB = new ReportDropdownBeanDB();
		// Answers are read for this tag field's index within the question.
		reportDropdownBeanDB.getEssayRawData( question, reportDropdownBean, subQuestionIndex, isEntireCompletedSet, filterIsOn, reportId, report.getSurveyId());

		// Calculate subgroup percentages
		ReportCalculator.computeDropdownStats( reportDropdownBean, element, dropdown );

		// Set label
		String barchartLabel = report.getStyleSheet().getDropdownItems();
		ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getElementAttribute( tagField.getTagString());
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportDropdownBean.setItemsLabel( barchartLabel );

		// Set options
		fillDropdownOptions( report, null, dropdown, reportDropdownBean );

		return reportDropdownBean;
	} // [buildTagDropdownBean]


	/**
	 * Calculates and returns statistics of inside-tag checkbox responses.
	 */
	private static ReportCountBean buildTagCountBean( Report report, Question question, int subQuestionIndex, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		QuestionTagField tagField = question.getTagFieldAt( subQuestionIndex );
		ReportCountBean reportCountBean = new ReportCountBean();
		reportCountBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Set element title
		String elementTitle = report.getStyleSheet().getInTextElementTitle();
		reportCountBean.setElementTitle( elementTitle + " " + tagField.getTagString());

		// Get count
		ReportCountBeanDB reportCountBeanDB = new ReportCountBeanDB();
		// The count for one checkbox tag field is read by its index, and computeCountStats then
		// derives the sums.
		reportCountBeanDB.fill( question, subQuestionIndex, reportCountBean, isEntireCompletedSet, filterIsOn, reportId );

		// Calculate sums and subgroup percentages
		ReportCalculator.computeCountStats( reportCountBean, element );

		// Set label
		String barchartLabel = report.getStyleSheet().getCheckboxItems();
		ReportAttributes reportAttributes = report.getCachedEntry( question.getQuestionId());
		if ( reportAttributes != null ) {
			String customLabel = reportAttributes.getElementAttribute( tagField.getTagString());
			if ( !Utilities.isNullOrEmpty( customLabel ))
				barchartLabel = customLabel;
		}
		reportCountBean.setItemsLabel( barchartLabel );

		// Sets the options
		fillCountOptions( report, reportCountBean );

		return reportCountBean;
	} // [buildTagCountBean]


	/**
	 * Creates a report bean of free text, inside tag comments, or remarks.
	 */
	private static ReportTextBean buildTagTextBean( Report report, Question question, int subQuestionIndex, boolean isEntireCompletedSet, boolean filterIsOn, long reportId )
		throws PersistenceException
	{
		QuestionTagField tagField = question.getTagFieldAt( subQuestionIndex );
		ReportTextBean reportTextBean = new ReportTextBean();

		// Set element title
		String elementTitle = report.getStyleSheet().getInTextElementTitle();
		reportTextBean.setElementTitle( elementTitle + " " + tagField.getTagString());

		// Get essay or remark responses
		ReportTextBeanDB reportTextBeanDB = new ReportTextBeanDB();
		// Answers for one text tag field are read by index, and single-response links are added
		// afterwards.
		reportTextBeanDB.getEssayRawData( question, subQuestionIndex, reportTextBean, isEntireCompletedSet, filterIsOn, reportId, report.getSurveyId());

		// Add URLs for single-response-view
		addResponseUrls( reportTextBean, report.getSurveyId());

		return reportTextBean;
	} // [buildTagTextBean]


	/**
	 * Creates report data bean for cross-tabulation of two questions (from combo matrix).
	 */
	private static ReportCrossTabBean buildCrossTabBean( Question question1, Question question2, ReportElement element, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws PersistenceException
	{
		// Unlike the other builders this one takes no Report, so no stylesheet label or custom
		// attribute is applied. Titles for the pair are set by fill afterwards.
		ReportCrossTabBean reportCrossTabBean = new ReportCrossTabBean();
		reportCrossTabBean.setTotalRespondentCountSurvey( surveyRespondentCount );

		// Get responses
		ReportCrossTabBeanDB reportCrossTabBeanDB = new ReportCrossTabBeanDB();
		// Joint answers to both questions are read first, and fillCrossTab then derives sums and
		// percentages from them.
		reportCrossTabBeanDB.getCrossTabData( question1, question2, reportCrossTabBean, isEntireCompletedSet, filterIsOn, reportId );

		// Calculate sums and percentages
		ReportCalculator.fillCrossTab( question1, question2, reportCrossTabBean, element );

		return reportCrossTabBean;
	} // [buildCrossTabBean]


	/**
	 * Store the data from inside-tag questions into the proper beans.
	 */
	private static void buildEssayBeans( Report report, Question question, ReportElement element, ReportQuestionData reportQuestionData, int questionNo, boolean isEntireCompletedSet, boolean filterIsOn, long reportId, long surveyRespondentCount )
		throws SurveyException
	{
		// The essay array has one slot per tag field, created before the loop so that each index i
		// can be set in place. Type numbers follow the case comments below.
		reportQuestionData.setEssayBeans( new ReportBean[question.getTagFieldCount()]);

		// For each essay
		for ( int i = 0; i < question.getTagFieldCount(); i++ ) {
			QuestionTagField tagField = question.getTagFieldAt( i );
			ReportBean essayBean = null;
			int tagFieldType = tagField.getTagFieldType();
			// Any exception from a builder is logged with the tag string, question number, report
			// id and survey id. It is then rethrown as a SurveyException carrying the stack trace
			// text, which ends the whole fill.
			try {
				switch ( tagFieldType ) {
					case 1: // dropdown
						essayBean = buildTagDropdownBean( report, question, i, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount );
						break;
					case 2: // checkbox
						essayBean = buildTagCountBean( report, question, i, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount );
						break;
					case 3: // text
						essayBean = buildTagTextBean( report, question, i, isEntireCompletedSet, filterIsOn, reportId );
						break;
					case 4: // integer
						essayBean = buildTagNumericBean( report, question, i, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount );
						break;
					case 5: // real number
						essayBean = buildTagNumericBean( report, question, i, element, isEntireCompletedSet, filterIsOn, reportId, surveyRespondentCount );
						break;
				} // [switch]
			}
			catch ( Exception ex ) {
				String excMsg = "Error occurred while filling intext " + tagField.getTagString() + " in question " + questionNo + ", report " + reportId + ", survey " + report.getSurveyId();
				log.error( excMsg );
				throw new SurveyException( Utilities.getStackTraceAsString( ex ));
			}

			// Add to report question data
			essayBean.setDataType( tagFieldType );
			reportQuestionData.setEssayBean( i, essayBean );
		}
	} // [buildEssayBeans]


	/**
	 * Fills in a report bean with dropdown answer options.
	 */
	private static void fillDropdownOptions( Report report, QuestionDropdown question, Dropdown dropdown, ReportDropdownBean dropdownBean ) {
		// Set options from dropdown to dropdown bean
		ArrayList itemList = dropdown.getItems();
		// One option per configured item, in item order. A missing value falls back to the item
		// name. Markers are stripped for the label, while the drilldown link uses the unstripped
		// value.
		int questionDropdownOptionCount = itemList.size();
		ReportOption[] dropdownOptionArray = new ReportOption[questionDropdownOptionCount];
		for ( int i = 0; i < questionDropdownOptionCount; i++ ) {
			DropdownItem item = ( DropdownItem ) itemList.get( i );
			String name = item.getItemName();
			String value = item.getValue();
			if ( value == null )
				value = name;
			String safeValue = ReportTextConverter.stripTextMarker( value );
			String url = null;
			if ( question != null )
				url = LinkResolver.dropdownDrilldownUrl( report, question, value );
			dropdownOptionArray[i] = new ReportOption( safeValue, url );
		}

		// Add answered values that are not among the dropdown items
		dropdownOptionArray = appendUnmatchedOptions( report, question, dropdown, dropdownBean, dropdownOptionArray );

		// Save options
		dropdownBean.setOptions( dropdownOptionArray );
	} // [fillDropdownOptions]


	/**
	 * Compares answer options with a dropdown and finds new ones.
	 * @return new array if items have been added; the passed array otherwise
	 */
	private static ReportOption[] appendUnmatchedOptions( Report report, QuestionDropdown question, Dropdown dropdown, ReportDropdownBean dropdownBean, ReportOption[] dropdownOptionArray ) {
		// Each data entry's label is compared with the dropdown's value list. Labels not found are
		// appended in data order after the existing options. Items A, B and C with answered labels
		// A and D give four options, with D last.
		ReportOption[] dropdownOptionArray2 = dropdownOptionArray;
		int dropdownOptionArrayLength = dropdownOptionArray.length;

		// Find additional options
		ArrayList dataBeanList = dropdownBean.getDataArray();
		String[] dropdownOptionArray3 = dropdown.getValues();
		StringList additionalOptionValues = new StringList();
		// For each data bean element
		for ( int i = 0; i < dataBeanList.size(); i++ ) {
			ReportOption2 reportOption2 = ( ReportOption2 ) dataBeanList.get( i );
			// If not among the dropdown values, then add it to the list
			if ( !Utilities.contains( dropdownOptionArray3, reportOption2.getLabel()))
				additionalOptionValues.add( reportOption2.getLabel());
		}

		// When nothing new is found, the caller's array is returned unchanged and no copy is made.
		if ( additionalOptionValues.size() == 0 )
			return dropdownOptionArray; // no new item value found

		// Enlarge array
		ReportOption[] dropdownOptionArray4 = new ReportOption[dropdownOptionArrayLength + additionalOptionValues.size()];
		// The existing options keep their positions, and new ones fill the slots starting at the
		// old length.
		System.arraycopy( dropdownOptionArray2, 0, dropdownOptionArray4, 0, dropdownOptionArrayLength );
		dropdownOptionArray2 = dropdownOptionArray4;
		// Add new items
		for ( int i = 0; i < additionalOptionValues.size(); i++ ) {
			String label = additionalOptionValues.get( i );
			String safeValue = ReportTextConverter.stripTextMarker( label );
			String url = null;
			if ( question != null )
				url = LinkResolver.dropdownDrilldownUrl( report, question, safeValue );
			dropdownOptionArray2[dropdownOptionArrayLength + i] = new ReportOption( safeValue, url );
		}
		return dropdownOptionArray2;
	} // [appendUnmatchedOptions]


	/**
	 * Fills in a report bean with multiple choice answer options.
	 */
	private static void fillMultipleOptions( Report report, QuestionMultiple question, ReportMultipleBean multipleBean ) {
		// Set options from question to multiple bean
		ArrayList optionList = question.getOptions();
		int questionMultipleOptionCount = optionList.size();
		ReportOption[] multipleOptionArray = new ReportOption[questionMultipleOptionCount];
		for ( int i = 0; i < questionMultipleOptionCount; i++ ) {
			QuestionMultipleOption questionOption = ( QuestionMultipleOption ) optionList.get( i );
			String value = questionOption.getText();
			// Each option's link is built from its index, so an option without text still links
			// correctly.
			String url = LinkResolver.multipleDrilldownUrl( report, question, i );
			// An option without text is labelled by its image file name: a path ending in
			// "red.png" gives "red.png". If the path ends with a slash, the empty remainder falls
			// back to the whole path.
			if ( Utilities.isNullOrEmpty( value )) {
				// Use the image's file name if the option has no text
				String image = questionOption.getImage();
				int p = image.lastIndexOf( "/" );
				value = image.substring( p + 1 );
				if ( Utilities.isNullOrEmpty( value ))
					value = image;
			}
			String safeValue = ReportTextConverter.stripTextMarker( value );
			multipleOptionArray[i] = new ReportOption( safeValue, url );
		}
		multipleBean.setOptions( multipleOptionArray );
	} // [fillMultipleOptions]


	/**
	 * Fills a ReportNumericBean with interval labels and the links to search results.
	 * May use the ReportTexts to append "inclusive" or "exclusive".
	 * @param question4NumberFormat question used for the option links; may be null
	 */
	private static void fillNumericIntervalOptions( Report report, QuestionNumeric question4NumberFormat, ReportNumericBean numericBean, int precision ) {
		// One option is built per interval range stored on the bean. Both ends are rounded to the
		// element's precision before labelling and linking.
		DoubleRangeList intervalRangeNumberArray = numericBean.getIntervalRangeNumberArray();
		int numericType = numericBean.getNumericType();
		ReportOption[] reportOptionArray = new ReportOption[intervalRangeNumberArray.size()];
		ReportTexts reportTexts = report.getStyleSheet();
		for ( int i = 0; i < reportOptionArray.length; i++ ) {
			boolean isLastItem = i == reportOptionArray.length - 1;

			// Round to the given precision
			double intervalBegin = Utilities.round( intervalRangeNumberArray.getRangeStart( i ), precision );
			double intervalEnd = Utilities.round( intervalRangeNumberArray.getRangeEnd( i ), precision );

			StringBuffer label = new StringBuffer();
			String link = null;
			// Integer intervals treat the end as exclusive, so the label shows end minus one after
			// truncation: [10, 20) gives "10 - 19". A one-value interval such as [5, 6) gives just
			// "5".
			if ( numericType == 1 ) {
				// Integer range; the label shows the last included value as end
				long labelBegin = (long) intervalBegin;
				long labelEnd = (long) intervalEnd - 1;
				if ( labelBegin == labelEnd )
					label.append( labelBegin );
				else
					label.append( labelBegin ).append( " - " ).append( labelEnd );
			}
			else {
				// Real intervals print both ends with the stylesheet's inclusive or exclusive
				// markers. The start is always inclusive, and the end is exclusive except on the
				// last interval, which includes its end.
				label.append( intervalBegin );
				label.append( reportTexts.getIntervalInclusive());
				label.append( " - " );
				label.append( intervalEnd );
				if ( isLastItem )
					label.append( reportTexts.getIntervalInclusive());
				else
					label.append( reportTexts.getIntervalExclusive());
			}

			// A link is added only when a numeric question is given, using the rounded interval
			// ends.
			if ( question4NumberFormat != null )
				link = LinkResolver.numericDrilldownUrl( report, question4NumberFormat, intervalBegin, intervalEnd );

			reportOptionArray[i] = new ReportOption( label.toString(), link );
		}
		numericBean.setOptions( reportOptionArray );
	} // [fillNumericIntervalOptions]


	/**
	 * Fills in a report bean with checkbox options.
	 */
	private static void fillCountOptions( Report report, ReportCountBean countBean ) {
		ReportTexts texts = report.getStyleSheet();
		ReportOption[] options = new ReportOption[2];
		// Index 0 is the checked option and index 1 the not-checked option.
		options[0] = new ReportOption( texts.getCheckboxChecked());
		options[1] = new ReportOption( texts.getCheckboxNotChecked());
		countBean.setOptions( options );
	} // [fillCountOptions]


	/**
	 * Initializes rating labels and links.
	 */
	private static void fillRatingOptions( Report report, QuestionRating question, ReportRatingBean ratingBean ) {
		int startIndex = question.getRatingStartLevel();
		int optionIndex = startIndex;

		// The scale runs from the start level to the rating level inclusive, so start 1 and level
		// 5 give 5 options, and start 0 and level 10 give 11. Showing n/a adds one more slot at
		// the front.
		int reportOptionArrayLength = question.getRatingLevel() - startIndex + 1;
		ReportOption[] reportOptionArray;
		if ( question.getShowNA())
			reportOptionArray = new ReportOption[reportOptionArrayLength + 1];
		else
			reportOptionArray = new ReportOption[reportOptionArrayLength];

		// Add the n/a
		if ( question.getShowNA()) {
			String label = question.getNALabel();
			// The n/a option takes slot 0 and links with level -1, which shifts every scale option
			// one place to the right.
			String url = LinkResolver.ratingDrilldownUrl( report, question, -1 );
			reportOptionArray[0] = new ReportOption( label, url );
		}

		for ( int i = 0; i < reportOptionArrayLength; i++, optionIndex++ ) {
			// Each level falls back to its number when it has no label, and its link uses the
			// level value rather than the array index.
			String label = question.getRatingLabel( optionIndex );
			if ( Utilities.isNullOrEmpty( label ))
				label = "" + optionIndex;

			String url = LinkResolver.ratingDrilldownUrl( report, question, optionIndex );

			if ( question.getShowNA())
				reportOptionArray[1 + i] = new ReportOption( label, url );
			else
				reportOptionArray[i] = new ReportOption( label, url );
		}

		// Add the min and max labels
		String minLabel = "";
		String maxLabel = "";
		if ( !Utilities.isNullOrEmpty( question.getMinText()))
			minLabel = " (" + ReportTextConverter.stripTextMarker( question.getMinText()) + ")";
		if ( !Utilities.isNullOrEmpty( question.getMaxText()))
			maxLabel = " (" + ReportTextConverter.stripTextMarker( question.getMaxText()) + ")";
		// The minimum text is appended to the first scale option and the maximum text to the last.
		// With n/a shown and 5 levels, these are slots 1 and 5 of a 6-slot array; without n/a,
		// slots 0 and 4.
		if ( question.getShowNA()) {
			reportOptionArray[1].setLabel( reportOptionArray[1].getLabel() + minLabel );
			reportOptionArray[reportOptionArrayLength].setLabel( reportOptionArray[reportOptionArrayLength].getLabel() + maxLabel );
		}
		else {
			reportOptionArray[0].setLabel( reportOptionArray[0].getLabel() + minLabel );
			reportOptionArray[reportOptionArrayLength - 1].setLabel( reportOptionArray[reportOptionArrayLength - 1].getLabel() + maxLabel );
		}

		ratingBean.setOptions( reportOptionArray );
	} // [fillRatingOptions]


}
