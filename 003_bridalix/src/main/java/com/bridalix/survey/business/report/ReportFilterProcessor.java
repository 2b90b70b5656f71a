package com.bridalix.survey.business.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.ReportFilterDB;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RespondentCount;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Singleton that decides which reports leave out a respondent. A filter of type 0 keeps only
 * respondents that meet its conditions; any other filter type drops the respondents that meet
 * them.
 */
public class ReportFilterProcessor {
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportFilterProcessor");
	
	/**
	 * The processor keeps no per-call fields, so one eager instance serves all callers.
	 */
	private static ReportFilterProcessor instance = new ReportFilterProcessor();
	
    private ReportFilterProcessor() {
    }
    
    public static ReportFilterProcessor getInstance() {
    	return instance;	
    }
	
	
	 /**
	  * Calculates and saves the respondent's status for all reports of the 
	  * survey that have filter conditions. Reports with filters are first marked 
	  * as excluded, then removed from the excluded list when their filters do 
	  * not exclude the respondent.
	  */
	 public void applyRespondentFilters(Respondent respondent, SurveyProxy survey, boolean allQuestions) throws PersistenceException 
	 {
		 //------------------------------------------------------------------------
		 // 1.	nothing to do, leave
		 //------------------------------------------------------------------------
		 if (!survey.hasReportFilters()) 
			 return;			
		 // Reaching here means hasReportFilters() is true. Otherwise stored exclusions are left
		 // untouched.
		 if (log.isDebugEnabled())
			 log.debug("ReportManager.applyReportFilters: respondent " + respondent.getRespondentId());

		 //------------------------------------------------------------------------
		 // 2.	with a ticket, always exclude all reports that have filters
		 //------------------------------------------------------------------------
		 if (respondent.getTicket() != null) {
			 // A respondent with a ticket starts out excluded from every report in the redirect
			 // list that has filters. Step 3 then removes the reports whose filters the respondent
			 // passes.
			 ArrayList ar = survey.getRedirectList();
			 if (ar.size() > 0) {
				 HashMap excluded = new HashMap();							
				 User2 user = SystemGlobals.getSystemUser();
				 // A SurveySecurityException ends this loop, but the reports gathered so far are
				 // still stored below.
				 try {
					 for (int i=0; i < ar.size(); i++) {
						 Long reportId = (Long)ar.get(i);
						 Report report = ReportManager.getReport(user, reportId.longValue(), 0);				
						 if (report.getFilterCount() > 0) {
							excluded.put(reportId, new Boolean(true));								
						 }
					 }
				 } catch (SurveySecurityException e)
				 {
					// internal call, no security issues, skip				 
				 }
				 // The map is empty when none of the listed reports has filters, and it is still
				 // passed on.
				 RespondentDB respondentDB = new RespondentDB();
				 respondentDB.excludeReportIds(respondent.getRespondentId(), excluded);
				 
				 //------------------------------------------------------------------------
				 // update, cache also to memory 
				 //------------------------------------------------------------------------
				 respondent.setExcludedFromReports(excluded);
			 }
		 }
					 
		 
		 //------------------------------------------------------------------------
		 // 3.	remove all reports that have filters and they are not applicable
		 //------------------------------------------------------------------------
		 try {
			 // This runs for every respondent, with or without a ticket. It only removes
			 // exclusions and never adds them.
			 ArrayList ar = survey.getRedirectList();
			 for (int i=0; i < ar.size(); i++) {
				 Long reportId = (Long)ar.get(i);
				 Report report = ReportManager.getReport(SystemGlobals.getSystemUser(), reportId.longValue(), 0);
				 if (report.getFilterCount() == 0) {
					 continue;
				 }
				 // Only the excluded flag of the result is used here; keep is ignored.
				 FilterResult filterResult = evaluateFilters(survey, respondent, report, true);			
				 if (!filterResult.isExcluded()) {
					 if (log.isDebugEnabled())
						 log.debug(" \t- remove from excluded!");					 
					 respondent.removeExcludedFromReports(reportId);
				 }
			}			
		 } catch (ResponseException e) {
			 Utilities.logError(null, e, "ReportManager: calculateReportFilters()");
		 } catch (SurveySecurityException e) {
			 Utilities.logError(null, e, "ReportManager: calculateReportFilters() unexpected SurveySecurityException");
		 }	
	 }
	 
	
	/**
	 * Recalculates the stored filter flags of a report. 
	 * 
	 * Behaviour:
     * 
     *  1. skip, if there is nothing to filter: no stored respondents, or 
     *     the filters of the report are already being processed
     *  2. without filters, delete all flags of the report
     *  3. otherwise collect flags and counters of all filters and store them
	 */
	public void applyReportFilters(Report report, SurveyProxy survey) 
	{
			log.debug("ReportManager.applyReportFilters: start");
			// This return comes before the try, so the finally block never clears a flag that
			// another run has set.
			if (survey.getStoredRespondentCount() == 0 || report.isFiltersInProcess()) {
				return;
			}								
			try {
				// others have no access now
				report.setFiltersInProcess(true);;
				
				// 1. delete previous status
				ReportFilterDB reportFilterDB = new ReportFilterDB();
				ArrayList reportFilters = report.getFilterList();
				if (reportFilters == null || reportFilters.size() == 0) {					
					// Without filters all stored flags are deleted. The finally block still clears
					// the in-process flag.
					reportFilterDB.deleteAllFlags(report.getReportId(), null);
					return;	 
				}
				
				HashMap flagsToBeStored = new HashMap();
				HashMap countersToBeStored = new HashMap();
				
				// filterIndex counts the conditions of type 0 filters. Each respondent's counter
				// counts how many of those conditions found the respondent, so one found by all of
				// them ends with a counter equal to filterIndex. Example: a date range plus two
				// question conditions gives 3.
				int filterIndex = 0;				
				for (int i=0; i < reportFilters.size(); i++) {
					boolean includeFilter = false;
					ReportFilter reportFilter = (ReportFilter)reportFilters.get(i);
					// Type 0 conditions go through mergeExcludes (counters); the other types go
					// through mergeIncludes (flags).
					if (reportFilter.getFilterType() == 0) {
						includeFilter = true;
					}								
					//------------------------------------------------------------------------
					// take respondents that belong to the date range
					//------------------------------------------------------------------------
					long startDate = reportFilter.getStartDate();
					long stopDate = reportFilter.getStopDate();
					// A date of 0 or less means that bound is unset. One set bound is enough to
					// run the select.
					if (startDate > 0 || stopDate > 0) {
						HashMap tmpFlags = reportFilterDB.runDateSelect(reportFilter, survey.getSurveyId());
						if (includeFilter) {
							// intersection
							mergeExcludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
							filterIndex++;
						} else {
							// union
							mergeIncludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
						}
					}
					//------------------------------------------------------------------------
					// take respondents that belongs to last N days
					//------------------------------------------------------------------------
					if (reportFilter.getLastNDays() > 0) {
						HashMap tmpFlags = reportFilterDB.runLastNDaysSelect(reportFilter, survey.getSurveyId());
						if (includeFilter) {
							mergeExcludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
							filterIndex++;
						} else {
							mergeIncludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
						}
					}
					//------------------------------------------------------------------------
					// take respondents that belongs to survey languages
					//------------------------------------------------------------------------
					String[] languageIds = reportFilter.getValues();
					if (languageIds != null) {
						HashMap tmpFlags = reportFilterDB.runLanguageSelect(survey.getSurveyId(), languageIds);
						if (includeFilter) {
							mergeExcludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
							filterIndex++;
						} else {
							mergeIncludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
						}
					}
					//------------------------------------------------------------------------
					// question filters (one respondent can follow many filter conditions 
					// included and excluded)
					//------------------------------------------------------------------------
					ArrayList questions = reportFilter.getQuestions();
					if (questions != null) {
						for (int j=0; j < questions.size(); j++) {
							// question used on filter
							QuestionCondition condition = (QuestionCondition)questions.get(j);
							Question question = Utilities.findQuestion(survey.getQuestions(), condition.getQuestionId());	
							if (question == null) {	
								// question does not exist anymore, skip
								log.warn("ReportFilterProcessor.applyReportFilters() question with id " + 
										condition.getQuestionId() + " dows not exist in survey " + 
										survey.getSurveyId() + ". Filter condition " +
										reportFilter.getFilterId() + ", report " + report.getReportId() + ". " + 
										"Continue anyway.");
								continue;																
							}
							//------------------------------------------------------------------------
							// this filter has effect only if some options have been selected
							//------------------------------------------------------------------------
							ArrayList options = condition.getOptions();																		
							if (options == null || options.size() == 0) {
								// filter is not defined at all, skip!
							} else {
								HashMap tmpFlags = reportFilterDB.runQuestionSelect(question, condition);	
								//------------------------------------------------------------------------
								// include or exclude respondents
								//------------------------------------------------------------------------
								if (includeFilter) {
									mergeExcludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);									 
								} else {
									mergeIncludes(tmpFlags, countersToBeStored, flagsToBeStored, filterIndex);
								}									
							} 
							// This is counted only for a condition that has options and whose
							// question still exists. A missing question skips this through the
							// continue above.
							if (includeFilter && options != null && options.size() > 0) {
								filterIndex++;							
							}
						}
					}
				}
				//------------------------------------------------------------------------
				// store the results
	            //------------------------------------------------------------------------
	            reportFilterDB.storeIncluded(countersToBeStored, filterIndex, flagsToBeStored, report.getReportId(), survey.getSurveyId());								
			} finally {
				// Cleared on every way out of the try, including the early return and any runtime
				// exception.
				report.setFiltersInProcess(false);				
			}
   	}
   	 
   	/**
	 * Evaluates if respondent should be excluded from report by its filters. 
	 * 
	 * If allQuestions is false, question conditions are checked starting from 
	 * the respondent's first answered question.
	 *
 	 * @return result whose excluded flag is TRUE if respondent should be excluded, 
 	 * FALSE if respondent should be included to report. The keep flag is false when 
 	 * a filtered question lies after the respondent's last answered question.
	 */
	private FilterResult evaluateFilters(SurveyProxy survey, Respondent respondent, Report report, boolean allQuestions) {
		// With allQuestions false, question checks start at the respondent's first answered
		// question. A value of 0 or less there skips all question conditions.
		int firstQuestionNo;
		if (allQuestions) {
			firstQuestionNo = 1;		// full check
		} else {
			firstQuestionNo = respondent.getFirstAnswered();
		}
		int lastQuestionNo = respondent.getLastAnswered();
		ArrayList filters = report.getFilterList();
		// Once this is false it stays false for every later return, across all filters.
		boolean filterQuestions = true;
		for (int i=0; i < filters.size(); i++)
		{
			ReportFilter filter = (ReportFilter)filters.get(i);
			// For a type 0 filter the match helpers return true when the respondent fails the
			// filter. For other types they return true when the respondent meets it.
			boolean exclude = filter.getFilterType() == 0;
			//------------------------------------------------------------------------
			// date range
			//------------------------------------------------------------------------
			if (matchesDateRange(respondent, filter, exclude)) {				
				// The first filter that excludes ends the evaluation, and later filters are not
				// checked.
				return new FilterResult(this, true, true);
			}
			//------------------------------------------------------------------------
			// last N Days
			//------------------------------------------------------------------------
			if (matchesEntryDays(respondent, filter, exclude)) {
				return new FilterResult(this, true, true);
			}
			//------------------------------------------------------------------------
			// compare survey languages
			//------------------------------------------------------------------------
			if (matchesLanguage(respondent, filter, exclude)) {
				return new FilterResult(this, true, true);
			}
			//------------------------------------------------------------------------
			// does this filter contain questions, evaluate each question
			//------------------------------------------------------------------------
			if (filter.getQuestions() != null && firstQuestionNo > 0)
			{
				// Question numbers are 1-based and run up to getQuestionCount() inclusive.
				int questionNo;
				if (allQuestions) {
					questionNo = 1;			// full check
				} else {
					questionNo = firstQuestionNo;
				}
				for (; questionNo <= survey.getQuestionCount(); questionNo++)
				{
					Question question = survey.getQuestionAt(questionNo);
					// this question has filter, check
					QuestionCondition filterQuestion = filter.findQuestion(question.getQuestionId());					
					if (filterQuestion != null) 
					{
						// The question is still evaluated; only keep in the result changes.
						if (lastQuestionNo < questionNo) {
							filterQuestions = false;
						}
						if (!respondent.hasResponse(questionNo)) {
							if (log.isDebugEnabled())
								log.debug("RESPONSE " + questionNo + " DOESN'T EXIST! exclude = " + exclude);
							// a missing answer excludes only for an exclude filter
							if (exclude)
								return new FilterResult(this, true, filterQuestions);
						} else {
							// Each type expects its own response class: 1 RatingResponse, 2
							// NumericResponse, 3 MultipleResponse, 4 MatrixResponse, 5
							// DropdownResponse. The casts in the helpers throw ClassCastException
							// on any other class. Other question types never exclude.
							switch (question.getQuestionType()) {
								case Question.QUESTION_RATING:						
									if (matchesChoice(question, respondent.loadResponse(questionNo, survey), filterQuestion, exclude))
										return new FilterResult(this, true, filterQuestions);
									break;
								case Question.QUESTION_NUMERIC:
									if (matchesNumeric(question, respondent.loadResponse(questionNo, survey), filterQuestion, exclude))
										return new FilterResult(this, true, filterQuestions);	
									break;
								case Question.QUESTION_MULTIPLE:
									if (matchesCheckbox(question, respondent.loadResponse(questionNo, survey), filterQuestion, exclude))
										return new FilterResult(this, true, filterQuestions);	
									break;
								case Question.QUESTION_MATRIX:
									if (matchesMatrix(question, respondent.loadResponse(questionNo, survey), filterQuestion, exclude))
										return new FilterResult(this, true, filterQuestions);	
									break;
								case Question.QUESTION_DROPDOWN:
									if (matchesText(question, respondent.loadResponse(questionNo, survey), filterQuestion, exclude))
										return new FilterResult(this, true, filterQuestions);	
									break;
							}
						}				
					}
				}
			}		
		}		
		//------------------------------------------------------------------------
		// survived all checkings without any exclusions, we can include it
		//------------------------------------------------------------------------
		return new FilterResult(this, false, false);
    }
	

		
	
	/**
	 * Increases the counter of every respondent found in currentFlags. 
	 * An empty result marks all respondents as excluded.
	 */
	private void mergeExcludes(HashMap currentFlags, HashMap countersToBeStored, HashMap flagsToBeStored, int filterIndex) {
		// An empty result means no respondent meets this condition. The -1 key in the flags marks
		// all respondents, and no counter changes.
		if (currentFlags == null || currentFlags.size() == 0) {
			// exclude all
			log.debug("EXCLUDE ALL!");
			flagsToBeStored.put(new Long(-1L), true);
			return;
		}
		// increase the counter of each found respondent
		Iterator respondentIds = currentFlags.keySet().iterator();
		while (respondentIds.hasNext()) {
			Long respondentId = (Long)respondentIds.next();
			// Counters are shared by all type 0 conditions of the report. The first hit starts a
			// counter at 1.
			RespondentCount counter = (RespondentCount)countersToBeStored.get(respondentId);
			if (counter == null) {				
				countersToBeStored.put(respondentId, new RespondentCount(1));
			} else {
				counter.increment();
			}
		}	
	}
	/**
	 * Merges what a condition of a non-type-0 filter found. An empty result is counted under key
	 * -1 in the counters instead. Otherwise the found flags are copied, and later values replace
	 * earlier ones for the same respondent id.
	 */
	private void mergeIncludes(HashMap currentFlags, HashMap countersToBeStored, HashMap flagsToBeStored, int filterIndex) {
		if (currentFlags == null || currentFlags.size() == 0) {
			// nothing found: update the "include all" counter
			RespondentCount counter = (RespondentCount)countersToBeStored.get(new Long(-1L));
			if (counter == null) {	
				log.debug("include all, update counter to 1");
				countersToBeStored.put(new Long(-1L), new RespondentCount(1));
			} else {
				counter.increment();
				log.debug("include all, update counter to " + counter.getCount());
			}
			filterIndex++;
			return;
		}
		// always include
		flagsToBeStored.putAll(currentFlags);
	}

	/**
	 * The entry date is compared with now less lastNDays days, as ReportFilterDB's last N days
	 * select does. A type 0 filter excludes entries before that limit, and other types exclude
	 * entries at or after it; a day count of 0 (no day condition) excludes none, as
	 * applyReportFilters runs the day select only for a count above 0.
	 */
	private boolean matchesEntryDays(Respondent respondent, ReportFilter reportFilter, boolean exclude)
	{
		// entry date
		long lastNDays = reportFilter.getLastNDays();		
		long entryDate = respondent.getEntryDate();      
		long limit = System.currentTimeMillis() - lastNDays * 86400000L;
		boolean startAfterSearchQuery = true;

		if (exclude)
		{
			//------------------------------------------------------------------------
			// exclude, reverse logic: exclude if entry date is before the limit
			//------------------------------------------------------------------------
			if (lastNDays > 0 && entryDate < limit)
				startAfterSearchQuery = false;

			if (!startAfterSearchQuery)
			{
				return true;
			}
		} else
		{
			//------------------------------------------------------------------------
			// include, normal logic: exclude if entry date is at or after the limit
			//------------------------------------------------------------------------
			if (lastNDays > 0 && entryDate >= limit)
				startAfterSearchQuery = false;

			if (!startAfterSearchQuery)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A start or stop date of 0 or less leaves that bound unset, and both bounds are inclusive.
	 * Type 0 example with 1000..2000: entry 2000 stays and 2001 is excluded. For other types, an
	 * entry inside the set bounds returns true.
	 */
	private boolean matchesDateRange(Respondent respondent, ReportFilter reportFilter, boolean exclude)
	{
		// not included in period
		long startDate = reportFilter.getStartDate();
		long stopDate = reportFilter.getStopDate();
		long entryDate = respondent.getEntryDate();
		boolean startAfterSearchQuery = true;
		boolean startBeforeSearchQuery = true;

		if (exclude)
		{
			//------------------------------------------------------------------------
			// exclude, reverse logic: exclude if entry date is outside the range
			//------------------------------------------------------------------------
			if (startDate > 0 && entryDate < startDate)
				startAfterSearchQuery = false;
			if (stopDate > 0 && entryDate > stopDate)
				startBeforeSearchQuery = false;

			if (!startAfterSearchQuery || !startBeforeSearchQuery)
			{
				return true;
			}
		} else
		{
			//------------------------------------------------------------------------
			// include, normal logic: exclude if entry date is inside the range
			//------------------------------------------------------------------------
			if ((startDate > 0 || stopDate > 0) && (startDate <= 0 || entryDate >= startDate) && (stopDate <= 0 || entryDate <= stopDate))
				startAfterSearchQuery = false;

			if (!startAfterSearchQuery || !startBeforeSearchQuery)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty or missing language list never excludes. Type 0 excludes a respondent whose
	 * language code is not listed; other types exclude one whose code is listed.
	 */
	private boolean matchesLanguage(Respondent respondent, ReportFilter reportFilter, boolean exclude)
	{
		String[] languageIds = reportFilter.getValues();

		if (languageIds == null || languageIds.length == 0)
			return false;

		// find if respondent is in languages
		String languageCode = respondent.getLanguageCode();
		boolean found = Utilities.contains(languageIds, languageCode);

		// exclude filter: excluded if not found, otherwise excluded if found
		if (exclude)
			return !found;
		else
		{
			return found;
		}
	}

	/**
	 * The selected position is compared with position1 of each option. A condition without options
	 * never excludes.
	 */
	private boolean matchesChoice(Question question, Response response, QuestionCondition filterQuestion, boolean exclude)
	{
		ArrayList options = filterQuestion.getOptions();
		if (options == null || options.size() == 0)
			return false;
		// filter has atleast ONE option...
		RatingResponse ratingResponse = (RatingResponse) response;
		//------------------------------------------------------------------------
		// does saved response contain any selected option
		//------------------------------------------------------------------------
		int selectedOptionPosition = ratingResponse.getSelectedPosition();
		// below -1: no valid selection
		if (selectedOptionPosition < -1)
		{
			if (exclude)
				return true;
			return false;
		}
		// go through all options and find it
		if (exclude)
		{
			// exclude if not found
			boolean found = false;
			for (int i = 0; i < options.size(); i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				if (option.getPosition1() == selectedOptionPosition)
				{
					found = true;
					break;
				}
			}
			if (!found)
				return true;
			return false;
		} else
		{
			// exclude if found
			for (int i = 0; i < options.size(); i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				if (option.getPosition1() == selectedOptionPosition)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only the first option is used, and its value1 and value2 are the inclusive low and high
	 * limits. Long.MIN_VALUE, Long.MAX_VALUE, Double.MIN_VALUE and Double.MAX_VALUE mark an unset
	 * limit.
	 */
	private boolean matchesNumeric(Question question, Response response, QuestionCondition filterQuestion, boolean exclude)
	{
		ArrayList options = filterQuestion.getOptions();
		if (options == null || options.size() == 0)
			return false;
		QuestionNumeric questionNumeric = (QuestionNumeric) question;
		NumericResponse numericResponse = (NumericResponse) response;
		QuestionConditionOption option1 = (QuestionConditionOption) options.get(0);
		ResponseValue responseValue = numericResponse.getNumericValue();
		// This counts as no value only when both the long and the double hold their sentinel.
		// Double.MIN_VALUE is the smallest positive double, and it is matched here by equality.
		if (responseValue == null || (responseValue.getLongValue() == Long.MIN_VALUE && responseValue.getDoubleValue() == Double.MIN_VALUE))
		{
			// no value, excluded only by an exclude filter
			if (exclude)
				return true;
			else
				return false;
		}
		// go through all options and find it
		if (exclude)
		{
			//------------------------------------------------------------------------
			// works as ranges: exclude if value not between given limits 
			//------------------------------------------------------------------------
			boolean lowLimitOk = true;
			boolean highLimitOk = true;
			// NUMBER TYPE
			if (questionNumeric.getNumericType() == 1)
			{
				// Numeric type 1 uses the long fields; every other type uses the double ones.
				long lowLimit = option1.getLongValue1();
				long highLimit = option1.getLongValue2();
				long value = responseValue.getLongValue();
				boolean existsLowLimit = lowLimit > Long.MIN_VALUE;
				boolean existsHighLimit = highLimit < Long.MAX_VALUE;

				if (existsLowLimit && value < lowLimit)
					lowLimitOk = false;

				if (existsHighLimit && value > highLimit)
					highLimitOk = false;
			} else
			{
				// DECIMAL TYPE
				double lowLimit = option1.getDoubleValue1();
				double highLimit = option1.getDoubleValue2();
				double value = responseValue.getDoubleValue();
				boolean existsLowLimit = lowLimit != Double.MIN_VALUE;
				boolean existsHighLimit = highLimit != Double.MAX_VALUE;

				if (existsLowLimit && value < lowLimit)
					lowLimitOk = false;

				if (existsHighLimit && value > highLimit)
					highLimitOk = false;
			}
			if (!lowLimitOk || !highLimitOk)
				return true;
			return false;
		} else
		{
			//------------------------------------------------------------------------
			// works as ranges, exclude if value between given limits 
			//------------------------------------------------------------------------
			boolean lowLimitOk = false;
			boolean highLimitOk = false;
			// NUMBER TYPE
			if (questionNumeric.getNumericType() == 1)
			{
				long lowLimit = option1.getLongValue1();
				long highLimit = option1.getLongValue2();
				long value = responseValue.getLongValue();
				boolean existsLowLimit = lowLimit > Long.MIN_VALUE;
				boolean existsHighLimit = highLimit < Long.MAX_VALUE;

				if (existsLowLimit && value < lowLimit)
					lowLimitOk = true;

				if (existsHighLimit && value > highLimit)
					highLimitOk = true;
			} else
			{
				// DECIMAL TYPE
				double lowLimit = option1.getDoubleValue1();
				double highLimit = option1.getDoubleValue2();
				double value = responseValue.getDoubleValue();
				boolean existsLowLimit = lowLimit != Double.MIN_VALUE;
				boolean existsHighLimit = highLimit != Double.MAX_VALUE;

				if (existsLowLimit && value < lowLimit)
					lowLimitOk = true;

				if (existsHighLimit && value > highLimit)
					highLimitOk = true;
			}
			if (lowLimitOk || highLimitOk)
				return false;
			return true;
		}
	}

	/**
	 * conditionType 0 needs any listed option checked, and 2 needs all of them. Any other type
	 * with two or more options never excludes.
	 */
	private boolean matchesCheckbox(Question question, Response response, QuestionCondition filterQuestion, boolean exclude)
	{
		ArrayList options = filterQuestion.getOptions();
		if (options == null || options.size() == 0)
			return false;
		MultipleResponse checks = (MultipleResponse) response;
		if (checks == null || checks.isEmpty())
		{
			// no answer, excluded only by an exclude filter
			if (exclude)
				return true;
			else
				return false;
		}
		// go through all options and find it
		{
			// filter has atleast ONE condition...
			int booleanLogic = filterQuestion.getConditionType();
			int numberOfConditions = options.size();
			// With a single option "any" and "all" agree, so that case always takes this branch
			// whatever the condition type.
			if (booleanLogic == 0 || options.size() == 1)
			{
				//------------------------------------------------------------------------
				// ex. 1 == 1 or 2 or 3 => respondent must have ANY active in a list
				//------------------------------------------------------------------------
				boolean found = false;
				for (int i = 0; i < numberOfConditions; i++)
				{
					QuestionConditionOption option = (QuestionConditionOption) options.get(i);
					if (checks.getOptionValue(option.getPosition1()))
						found = true;
				}
				// we have now info if response has ANY selected / in a filter / options, decision
				if (exclude)
				{
					if (!found)
						return true;
				} else
				{
					if (found)
						return true;
				}
			} else if (booleanLogic == 2)
			{
				//------------------------------------------------------------------------
				// respondent must have ALL options selected
				//------------------------------------------------------------------------
				boolean found = true;
				for (int i = 0; i < numberOfConditions; i++)
				{
					QuestionConditionOption option = (QuestionConditionOption) options.get(i);
					if (!checks.getOptionValue(option.getPosition1()))
						found = false;
				}
				// we have now info if response has ALL selected / in a filter / options, decision
				if (exclude)
				{
					if (!found)
						return true;
				} else
				{
					if (found)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Options are matched by their text value. Only conditionType 0 (any) and 2 (all) can exclude;
	 * other types never do, even with one option.
	 */
	private boolean matchesText(Question question, Response response, QuestionCondition filterQuestion, boolean exclude)
	{
		ArrayList options = filterQuestion.getOptions();
		if (options == null || options.size() == 0)
			return false;
		DropdownResponse text = (DropdownResponse) response;
		int booleanLogic = filterQuestion.getConditionType();
		int numberOfConditions = options.size();
		//------------------------------------------------------------------------
		// we must have found what we are looking for!
		//------------------------------------------------------------------------
		if (text == null || text.isEmpty())
		{
			if (exclude)
				return true;
			else
				return false;
		}
		if (booleanLogic == 0)
		{
			//------------------------------------------------------------------------
			// one answer respondent can have only one answer per option
			//------------------------------------------------------------------------
			boolean found = false;
			for (int i = 0; i < numberOfConditions; i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				// it is selected?
				if (text.isSelected(option.getTextValue()))
					found = true;
			}
			if (exclude)
			{
				if (!found)
					return true;
			} else
			{
				if (found)
					return true;
			}
		} else if (booleanLogic == 2)
		{
			boolean found = true;
			for (int i = 0; i < numberOfConditions; i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				// it is not selected!
				if (!text.isSelected(option.getTextValue()))
					found = false;
			}
			if (exclude)
			{
				if (!found)
					return true;
			} else
			{
				if (found)
					return true;
			}
		}
		return false;
	}

	/**
	 * An option counts as selected when the cell at position1, position2 is not null.
	 * conditionType 0 needs any, 2 needs all, and other types never exclude.
	 */
	private boolean matchesMatrix(Question question, Response response, QuestionCondition filterQuestion, boolean exclude)
	{
		ArrayList options = filterQuestion.getOptions();
		if (options == null || options.size() == 0)
			return false;
		MatrixResponse matrix = (MatrixResponse) response;
		int booleanLogic = filterQuestion.getConditionType();
		int numberOfConditions = options.size();
		//------------------------------------------------------------------------
		// we must have found what we are looking for!
		//------------------------------------------------------------------------
		if (matrix == null || matrix.isEmpty())
		{
			if (exclude)
				return true;
			else
				return false;
		}
		if (booleanLogic == 0)
		{
			//------------------------------------------------------------------------
			// one answer respondent can have only one answer per option
			//------------------------------------------------------------------------
			boolean found = false;
			for (int i = 0; i < numberOfConditions; i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				// it is selected?
				if (matrix.getCell(option.getPosition1(), option.getPosition2()) != null)
					found = true;
			}
			if (exclude)
			{
				if (!found)
					return true;
			} else
			{
				if (found)
					return true;
			}
		} else if (booleanLogic == 2)
		{
			boolean found = true;
			for (int i = 0; i < numberOfConditions; i++)
			{
				QuestionConditionOption option = (QuestionConditionOption) options.get(i);
				// it is not selected!
				if (matrix.getCell(option.getPosition1(), option.getPosition2()) == null)
					found = false;
			}
			if (exclude)
			{
				if (!found)
					return true;
			} else
			{
				if (found)
					return true;
			}
		}
		return false;
	}
}
