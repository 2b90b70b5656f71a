package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MultipleChoiceQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.RatingQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.ClockThread;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Generates drilldown reports for the selected questions of a survey
 * in a background thread.
 */
public class ReportGenerator {

	protected static Logger log = Logger.getLogger(I.I_2.I(560672));
	private long surveyId;
	private User user;
	private String namePrefix;
	private long userId;
	private int[] questionPositions;

	/**
	 * Only stores the arguments; all work happens in the thread started by startReport. A null
	 * questionPositions produces no reports.
	 */
	public ReportGenerator(User user, long surveyId, String namePrefix, long userId, int[] questionPositions) {
		this.user = user;
		this.surveyId = surveyId;
		this.namePrefix = namePrefix;
		this.userId = userId;
		this.questionPositions = questionPositions;
	}

	/**
	 * Returns at once. Every call starts a new thread, so two calls generate the same reports
	 * twice.
	 */
	public void startReport() {
		Thread thread = new  ReportGeneratorThread();
		thread.start();
	}


	/**
	 * Inner class to run drilldown report generation
	 */
	class ReportGeneratorThread extends Thread{

		String surveyName;
		String languageLabel;
		Locale loc;

		@SuppressWarnings("synthetic-access")
		public ReportGeneratorThread(){
			super();
			// Runs below Thread.NORM_PRIORITY (5). As a daemon it does not keep the JVM alive, so
			// an unfinished run is dropped at shutdown.
			setPriority(3);
			setDaemon(true);
			setName(I.I_2.I(561029));
		}

		@Override
		public void run() {
			try {
	            // In restricted mode no report is made; the run only logs and returns.
	            if(SystemGlobals.isRestrictedMode() ){
	            	log.info(I.I_2.I(560917));
	            	return;
	            }

	            String lang = user.getUserInfo().getLanguage();
	            // These fields must be set before any addDrilldowns call, because buildReportTitle
	            // and addDrilldownReport read languageLabel, loc and surveyName.
	            loc = new Locale(user.getUserInfo().getLanguage() );
	            languageLabel = Utilities.getLocalizedText(I.I_2.I(560971), lang);
				Survey survey = SurveyService.getSurvey(user, surveyId );
				surveyName = survey.getName();

				// loop through selected question numbers
				if( questionPositions != null){
					for(int i=0; i < questionPositions.length; i++){
						int position = questionPositions[i];
						// Positions outside this range are skipped without notice, and so is a
						// position whose question is null.
						if( 0 <= position && position <= survey.getQuestionCount()) {
							Question question = survey.getQuestion(position);
							if(question != null)
								addDrilldowns( question, position);
						}
					}
				}

			}catch(Exception e){
				// Any exception ends the run, so the remaining positions are not processed.
				// Reports already added stay in place.
				Utilities.logException(null, e, I.I_2.I(560992) + surveyId + I.I_2.I(83803)+ user.getUserId());
			}
	    }

		/**
		 * Add drilldown reports for this question
		 * @param question
		 * @param pos position of question in survey
		 */
		private void addDrilldowns( Question question, int pos) {
			// Question types other than 1, 3 and 5 produce no drilldown reports.
			switch (question.getQuestionType() ){
				case 1:	// rating
					addRatingDrilldowns( (RatingQuestion) question, pos);
					break;
				case 3:	// multiple choice
					addMultipleDrilldowns( (MultipleChoiceQuestion) question, pos);
					break;
				case 5:	// dropdown
					addDropdownDrilldowns( (DropdownQuestion) question, pos);
					break;
				default:
					break;
			}
		}


		/**
		 * Add drilldown reports for a rating question
		 * @param q
		 */
		private void addRatingDrilldowns(RatingQuestion q, int pos){

			// One report per scale value, start and end inclusive. Start 1 and end 5 gives five
			// reports labelled 1 to 5, with the start and end labels appended to the first and
			// last when set. If start equals end, only the start label is used. If start is
			// greater than end, the loop does not run.
			for(int i = q.getStart(); i <= q.getEnd(); i++){
				String ansLabel = i +"";
				if( i == q.getStart() ) {
					if( ! Utilities.isNullOrEmpty(q.getStartLabel())) {
						ansLabel +=  I.I_2.I(90850) + q.getStartLabel() + I.I_2.I(214637);
					}
				}else if( i == q.getEnd() ) {
					if( ! Utilities.isNullOrEmpty(q.getEndLabel())) {
						ansLabel +=I.I_2.I(90850) + q.getEndLabel() + I.I_2.I(214637);
					}
				}

				DrilldownBean drilldownBean = new DrilldownBean();
				drilldownBean.setQuestionId( q.getQuestionId() );
				drilldownBean.setTargetType(1);
				drilldownBean.setPosition1(i);
				addDrilldownReport( q, pos, drilldownBean, ansLabel);
			}

			// add other choice
			if( q.hasOtherChoice()  ) {
				String ansLabel = q.getOtherChoiceText();
				DrilldownBean drilldownBean = new DrilldownBean();
				drilldownBean.setQuestionId( q.getQuestionId() );
				drilldownBean.setTargetType(1);
				// The other choice is targeted with position 0 rather than a scale value.
				drilldownBean.setPosition1(0);
				addDrilldownReport( q, pos, drilldownBean, ansLabel);
			}
		}

		/** Add DropDown choices */
		private void addDropdownDrilldowns( DropdownQuestion dropdownQuestion, int pos)
		{
			Dropdown dropdown = dropdownQuestion.getDropdown();
			if(dropdown == null)
				return;

			@SuppressWarnings("unchecked")
			ArrayList<DropdownItem> items = dropdown.getDropdownItems();
			for(int i = 0; i < items.size(); i++)
			{
				DropdownItem item = items.get(i);
				String ansLabel = item.getItemName();

				DrilldownBean drilldownBean = new DrilldownBean();
				drilldownBean.setQuestionId( dropdownQuestion.getQuestionId() );
				// Target type 4 matches the item by its name text, not its index, so items with
				// equal names give identical filters.
				drilldownBean.setTargetType( 4);
				drilldownBean.setTextValue(item.getItemName());
				addDrilldownReport( dropdownQuestion, pos, drilldownBean, ansLabel);
			}
		}


		/**
		 * Add drilldown reports for a multiple choice question
		 * @param q
		 */
		private void addMultipleDrilldowns(MultipleChoiceQuestion q, int pos){

			// add each option
			@SuppressWarnings("unchecked")
			ArrayList <QuestionMultipleOption> options = q.getOptions();
			for(int i = 0; i < options.size(); i++) {
				QuestionMultipleOption mqOption = options.get(i);
				String ansLabel = mqOption.getOptionText();
				DrilldownBean drilldownBean = new DrilldownBean();
				drilldownBean.setQuestionId( q.getQuestionId() );
				drilldownBean.setTargetType(2);
				// The position is the zero-based index in the options list.
				drilldownBean.setPosition1(i);
				addDrilldownReport( q, pos, drilldownBean, ansLabel);
			}

		}

		private String buildReportTitle( int pos, String ansLabel) {
			StringBuffer rt = new StringBuffer(namePrefix);
			rt.append( I.I_2.I(405107)).append( I.I_2.I(459870)).append( I.I_2.I(405107));
			rt.append( languageLabel );
			rt.append(pos).append(I.I_2.I(214637)).append( I.I_2.I(405107));
			rt.append( ansLabel );
			// The title is the prefix, separators, language label, question position and answer
			// label, cut to 100 characters.
			return Utilities.truncate(rt.toString(), 100);
		}

		/**
		 * Add drilldown report for <code>q</code> using <code>drilldownBean</code>.
		 *
		 * @param q
		 * @param pos
		 * @param drilldownBean
		 * @param ansLabel
		 * @return true if the report was added
		 */
		private boolean addDrilldownReport(Question q, int pos, DrilldownBean drilldownBean, String ansLabel) {
			// Stays 0 in the error log when the failure happens before a report exists.
			long reportId = 0;
			try {
				Survey survey = SurveyService.getSurvey(user, surveyId);
				String reportTitle = buildReportTitle( pos, ansLabel);
				String reportTextTitle = DrilldownUrls.buildDescription(survey, Utilities.getMessage(I.I_2.I(560796), loc), loc, drilldownBean);

				// create report
				ReportDefinition qReport = getOrCreateReport(reportTitle );
				if( qReport == null )
					return false;
				reportId = qReport.getReportId();

				// add drilldown info, attached to new report
				String title = qReport.getReportTitle();
				if(title == null)
					title = "";
				// Appends to the report's existing title, so a copied report keeps its base title
				// in front.
				qReport.setReportTitle( title + I.I_2.I(398556) + reportTextTitle );	// add to text title for report, describes this group
				ReportFilter filter =DrilldownUrls.buildDrilldownQuery(drilldownBean);
				// The group name is the question position and answer label, also cut to 100
				// characters.
				filter.setName(Utilities.truncate( pos + I.I_2.I(214637) + I.I_2.I(405107) + ansLabel, 100));
				// If a later step throws, the method returns false, but the report and its group
				// may already have been added.
				qReport.saveNewGroup(filter);
				// make report public
				ReportManager.publishReport(user, qReport);
				// write questions for this report
				ReportBuilder.getInstance().writeReport(qReport, survey);
				return true;
			}catch(Exception e){
				log.error(I.I_2.I(560823) + reportId + I.I_2.I(101619) + surveyId);
				return false;
			}
		}

		/**
		 * Returns a report with the given title.
		 * If a base report id is set, that report is copied, otherwise a new report
		 * is created from the user's default settings.
		 * @param title
		 * @return the report, or null on failure
		 */
		private ReportDefinition getOrCreateReport( String title) {
			try {
				// When userId is above 0, it is used as the id of the report to copy. Titles are
				// cut to 96 characters here. Any exception returns null, which the caller treats
				// as "not added".
				if( userId > 0) {
					ReportDefinition reportDefinition = ReportManager.getReport(user, userId, 0);
					return  ReportManager.copyReport(user, reportDefinition, Utilities.truncate(title, 96));
				}else {
					// create a simple report from the user's defaults
					ReportDefinition qReport = createUserDefaultAttributes(Utilities.truncate(title, 96), surveyName);
					ReportManager.addReport(user,qReport);
					return qReport;
				}
			}catch(Exception e){
				log.error(I.I_2.I(560728) + userId + I.I_2.I(101619) + surveyId + I.I_2.I(398556) + Utilities.getStackTraceAsString(e) );
				return null;
			}
		}


		/**
		 * Create a report definition using the user's default settings, with a single
		 * report element covering all questions.
		 */
		private ReportDefinition createUserDefaultAttributes(String title, String surveyName){
			// May be null or empty. ReportElement.createUserDefaultAttributes then falls back to
			// the factory attributes.
			HashMap ca = user.getUserInfo().getDefaultChartAttributes();
			ReportDefinition reportDefn = new ReportDefinition();
			// The title is stored as the report type and copied into the question number text.
			reportDefn.setReportType( title );
			reportDefn.setDescription( surveyName );
			reportDefn.setSurveyId( surveyId );
			reportDefn.setQuestionNumberText( reportDefn.getReportType() );
			reportDefn.setUserId(user.getUserId());
			reportDefn.setCreationTime( ClockThread.getTime());

			ReportElement reportElement = new ReportElement();
			reportElement.createUserDefaultAttributes(ca);
			reportElement.setName(Utilities.getLocalizedText(I.I_2.I(411613), user.getUserInfo().getLanguage() ));

			// The single element covers all questions, with a summary and a horizontal bar chart.
			reportElement.setAllQuestions(true);
			reportElement.setReportType( ReportElement.REPORTTYPE_SUMMARY, true);
			reportElement.setReportType( ReportElement.REPORTTYPE_BARCHART_HORIZONTAL, true);
			reportDefn.addElement(reportElement);
			reportDefn.setReady(true);
			return reportDefn;
		}
	}

}
