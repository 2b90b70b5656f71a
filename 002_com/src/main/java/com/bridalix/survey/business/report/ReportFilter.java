package com.bridalix.survey.business.report;

import app.errors.DataAccessException;

import app.export.FilterStore;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.AnswerValue;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.CriteriaValue;
import com.bridalix.survey.business.FilterCondition;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.MultipleChoiceAnswer;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.NumericQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseSlots;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Counter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import error.CodedException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A ReportFilter object is a singleton that checks respondents against the exclusion
 * filters of reports and exports the respondents matching a report's filters.
 *
 */
public class ReportFilter {
	
	private static final Logger LOG = Logger.getLogger(StringCrypt.StringTable.getString(191693));

	// Singleton instance of this class.
	private static ReportFilter instance = new ReportFilter();

	/**
	 * Constructor for ReportFilter.class.
	 */
	private ReportFilter() {}
	
	/**
	 * Returns an instance of ReportFilter.class.
	 * @return ReportFilter
	 */
	public static ReportFilter getInstance() {
		return instance;
	}

	// For support of specific operation flags.
	public class ExcludeBean {
		boolean inverted;
		boolean matchAll;
		
		public ExcludeBean(boolean inverted, boolean matchAll) {
			this.inverted = inverted;
			this.matchAll = matchAll;
		}

		public boolean getInverted() {
			return inverted;
		}

		public void setInverted(boolean inverted) {
			this.inverted = inverted;
		}

		public boolean getMatchAll() {
			return matchAll;
		}

		public void setMatchAll(boolean matchAll) {
			this.matchAll = matchAll;
		}
	}
	
	/**
	 * Checks the given Respondent against the exclusion criteria of each report listed
	 * by the survey and records on the Respondent whether it is excluded.  Active
	 * surveys only.
	 * @param newResponse
	 * @param survey
	 * @param setFlag
	 */
	public void applyExclusions(Respondent newResponse, Survey survey, boolean setFlag) throws CodedException {
		if(!survey.isActive()) {
			return;
		}
		
		LOG.debug(StringCrypt.StringTable.getString(347094)+newResponse.getId());
		try {
			// Filter out the responses, but only in the given survey and for
			// the given respondent.
			ArrayList<Long> lst = survey.getRespondentIds();
			
			// Each ID is looked up as a report and also used as the key for excludeRespondent.
			// Reports without filters leave the respondent's state for that ID unchanged.
			for(int i=0; i<lst.size(); i++) {
				Long respId = lst.get(i);
				ReportContext ctx = ReportManager.getReport(SystemGlobals.getFileSender(), respId.longValue(), 0);
				
				if(ctx.getFilterCount() == 0) {
					continue;
				}

				if(matchesExclusions(survey, newResponse, ctx, true)) {
					newResponse.excludeRespondent(respId, true, setFlag);
				} else {
					newResponse.excludeRespondent(respId);
				}
			}
		}
		catch (ResponseException x) {
			// Errors are logged, not rethrown, so IDs after the failing one are not checked.
			Utilities.logException(null, x, StringCrypt.StringTable.getString(347140));
		}
		catch (AccessDeniedException x) {
			Utilities.logException(null, x, StringCrypt.StringTable.getString(347180));
		}
	}

	/**
	 * Collects the respondent IDs matching the filters of the report for the given
	 * survey and exports them.
	 * @param report record containing exclusion criteria
	 * @param survey
	 */
	public void writeReport(ReportContext report, Survey survey) throws DataAccessException {
		LOG.debug(StringCrypt.StringTable.getString(346927));

		// isMore works as a busy flag, so a report that is already being written is skipped. The
		// finally block always clears it, even when an export throws.
		if(survey.getId() == 0 || report.isMore()) {
			return;
		}

		try
		{
			// Set before any work so that a second call for the same report returns at the check
			// above.
			report.setMore(true);
			
	        FilterStore store = new FilterStore();
			ArrayList fils = report.getFilters();
	        
	        // With no filters an empty export is written, and the finally block still clears the
	        // busy flag.
	        if(fils == null || fils.size() == 0) {
		        // No filter criteria is set.
	        	store.exportEmpty(report.getReportId(), (Connection) null);
		        return;
	        }

	        HashMap hash = new HashMap();
	        HashMap exHash = new HashMap();
	        
	        // Number of top-level constraints collected so far.
	        int filterIdx = 0;
	        HashMap ret = null;
	        
			for(int i=0; i<fils.size(); i++) {
				ReportNode nextNode = (ReportNode) fils.get(i);
				boolean topLevel = nextNode.getLevel() == 0;

				// Collect the respondent IDs qualifying with each filter.
				// They are passed to exportResults() once all filters are done.
				long startId = nextNode.getStartId();
				long endId   = nextNode.getEndId();

				// The range filter applies when either bound is positive.
				if(startId > 0 || endId > 0) {
					ret = store.exportNode(nextNode, survey.getSurveyId());
					if(topLevel) {
						// Count this set of respondent IDs as a separate constraint.
						appendKeys(ret, exHash, hash, filterIdx);
						// exHash counts, per respondent ID, how many top-level constraints
						// returned it. Each top-level range, tag set and known question adds one
						// to filterIdx, which exportResults receives with it.
						filterIdx++;
					} else {
						mergeKeys(ret, exHash, hash, filterIdx);
					}
				}
				
				String[] tags = nextNode.getTags();
				if(tags != null) {
					ret = store.exportTags(survey.getSurveyId(), tags);
					if(topLevel) {
						// Count this set of respondent IDs as a separate constraint.
						appendKeys(ret, exHash, hash, filterIdx);
						filterIdx++;
					} else {
						mergeKeys(ret, exHash, hash, filterIdx);
					}
				}
				
		        ArrayList kids = nextNode.getChildren();
		        if(kids == null) {
		        	continue;
		        }
		        
		        for(int j=0; j<kids.size(); j++) {
		        	FilterCondition child = (FilterCondition) kids.get(j);
		        	
					Question q = Utilities.findQuestion(survey.getQuestions(), child.getQuestionId());
					
					// A condition on a question the survey lacks is logged and skipped, and it
					// does not add to filterIdx.
					if(q == null) {
						LOG.warn(StringCrypt.StringTable.getString(346967)+child.getQuestionId()+StringCrypt.StringTable.getString(347028)+survey.getSurveyId()+StringCrypt.StringTable.getString(347055)+nextNode.getLength()+StringCrypt.StringTable.getString(200197)+report.getReportId()+StringCrypt.StringTable.getString(347075));
						continue;
					}
	
					ArrayList critList = child.getCriteria();
					if(critList != null && critList.size() != 0) {
						ret = store.exportFilter(q, child);
						if(topLevel) {
							appendKeys(ret, exHash, hash, filterIdx);
						} else {
							mergeKeys(ret, exHash, hash, filterIdx);
						}
					}

					// A known top-level question counts as a constraint even when its condition
					// has no criteria and nothing was exported.
					if(topLevel) {
						filterIdx++;
					}
	        	}
			}
			
	        // Now that all respondent IDs that match each filter have been collected,
	        // export them.
	        store.exportResults(exHash, filterIdx, hash, report.getReportId(), survey.getSurveyId());
		}
		finally {
			report.setMore(false);
		}
	}

	/**
	 * Returns true if the given answers of the Respondent object are found to match
	 * the pre-set exclusion criteria of the Report.  Only invoked on active surveys.
	 * @param sur
	 * @param response
	 * @param control
	 * @param deleteAll
	 * @return boolean
	 */
	private boolean matchesExclusions(Survey sur, Respondent response, ReportContext control, boolean deleteAll) throws ResponseException, DataAccessException {
        // Clear any previously set flags.
		response.resetFlags();

		// Clear the calculated values.
		response.resetValues();

        ArrayList nodeList = control.getFilters();

		for(int i=0; i<nodeList.size(); i++) {
			ReportNode nextNode = (ReportNode) nodeList.get(i);
			boolean topLevel = nextNode.getLevel() == 0;

        	// inverted is true only for level-0 nodes, and every check below flips its meaning
        	// with it. A top-level node excludes respondents who fall outside its criteria, while
        	// a deeper node excludes those who fall inside them.
        	boolean inverted = topLevel;
        
			// Start/end range.
			if(isOutsideRange(response, nextNode, inverted)) {
				return true;
			}
        
			// Tags.
			if(matchesTagFilter(response, nextNode, inverted)) {
				return true;
			}
	        
			// Match against these particular filters.
			ArrayList filters = nextNode.getChildren();
			if(filters == null) {
				continue;
			}

			// Go through each question of the respondent and skip those without
			// filter criteria.
			for(int j=1; j<=response.getQuestionCount(); j++) {
				Question q = sur.getQuestion(j);
				
				FilterCondition crit = nextNode.findChild(q.getQuestionId());
				if(crit == null) {
					// Not found so no filter criteria on this question.
					continue;
				}

				boolean found = false;
				// Type 4 goes to checkMatrix and type 5 to checkOptions. Any other type never
				// excludes.
				switch(q.getType()) {
					case 1:
						found = checkSingleChoice(q, response.getAnswer(j, sur), crit, inverted);
						break;
					case 2:
						found = checkNumeric(q, response.getAnswer(j, sur), crit, inverted);
						break;
					case 3:
						found = checkFlags(q, response.getAnswer(j, sur), crit, inverted);
						break;
					case 4:
						found = checkMatrix(q, response.getAnswer(j, sur), crit, inverted);
						break;
					case 5:
						found = checkOptions(q, response.getAnswer(j, sur), crit, inverted);
						break;
					default:
						break;
				}

				// Answer is excluded.
				if(found) {
					return true;
				}
			}
        }

		return false;
	}

	private void appendKeys(HashMap ret, HashMap totals, HashMap resHash, int filterIdx) {
		if(ret == null || ret.size() == 0) {
			LOG.debug(StringCrypt.StringTable.getString(346914));
			// An empty top-level result is marked by key -1 in resHash rather than counted in
			// totals.
			resHash.put(new Long(-1), true);
			return;
		}

		// Consolidate the respondent IDs while recording their counts.
		Set ekeys = ret.keySet();
		for(Iterator it = ekeys.iterator(); it.hasNext();) {
			Long respId = (Long) it.next();
			Counter ctr = (Counter) totals.get(respId);
			
			if(ctr == null) {
				totals.put(respId, new Counter(1));
			} else {
				ctr.increment();
			}
		}
	}

	private void mergeKeys(HashMap ret, HashMap totals, HashMap resHash, int filterIdx) {
		if(ret == null || ret.size() == 0) {
			// Check against the 'no responses' IDs.
			Counter cnt = (Counter) totals.get(new Long(-1));
			if(cnt == null) {
				LOG.debug(StringCrypt.StringTable.getString(346849));
				totals.put(new Long(-1), new Counter(1));
			} else {
				cnt.increment();
				LOG.debug(StringCrypt.StringTable.getString(346882)+cnt.getCount());						
			}
			filterIdx++;
			return;
		}

		// Nested results are merged into resHash, not counted, and a later put for the same ID
		// replaces the earlier value.
		resHash.putAll(ret);
	}
	
	private boolean isOutsideRange(Respondent response, ReportNode nextNode, boolean inverted) {
    	long startId = nextNode.getStartId();
    	long endId   = nextNode.getEndId();

		long tstamp = response.getTimestamp();
		boolean insideStart = true;
		boolean insideEnd = true;
		
		if(inverted) {
			if(startId > 0 && tstamp < startId) {
				insideStart = false;
			}
			if(endId > 0 && tstamp > endId) {
				insideEnd = false;
			}
		} else if((startId > 0 || endId > 0)
				&& (startId <= 0 || tstamp >= startId)
				&& (endId <= 0 || tstamp <= endId)) {
			insideStart = false;
		}

		// Returns true when either bound fails, and a bound of 0 or less is ignored. For example,
		// inverted with start 100 and end 200, timestamp 150 gives false and 250 gives true. When
		// not inverted, true only when tstamp lies within every bound that is set.
		return insideStart && insideEnd ? false : true; 
	}

	/**
	 * Matching the respondent's answer text against the tags of the node.
	 * @param response
	 * @param nextNode
	 * @param inverted
	 * @return
	 */
	private boolean matchesTagFilter(Respondent response, ReportNode nextNode, boolean inverted) {
    	// Tags.
    	String[] tags = nextNode.getTags();
    	String text = response.getAnswerText();
		// A node without tags never excludes. Otherwise the answer text is checked for membership
		// in the tags, inverted for top-level nodes.
		if(tags == null || tags.length == 0) {
			return false;
		}
		
		boolean has = Utilities.contains(tags, text);
		return inverted ? !has : has;
	}
	
	private boolean checkSingleChoice(Question q, Answer ans, FilterCondition crit, boolean deleteAll) {
		ArrayList critList = crit.getCriteria();
		if(critList == null || critList.size() == 0) {
			return false;
		}

		ChoiceAnswer ca = (ChoiceAnswer) ans;

		int ansOptId = ca.getSelectedOption();

		// A negative option ID means no choice was made.
		if(ansOptId < 0) {
			// Skipped the question but we have filters on this.
			return deleteAll ? true : false;
		}

		// When not inverted, the respondent is excluded if the chosen option is listed; when
		// inverted, if it is not. For example, with criteria {3, 5} and answer 5, the first case
		// gives true and the second false.
		if(!deleteAll) {
			for(int k=0; k<critList.size(); k++) {
				CriteriaValue cv = (CriteriaValue) critList.get(k);
				if(cv.getOptionId() == ansOptId) {
					return true;
				}
			}
			return false;
		}
		
		for(int k=0; k<critList.size(); k++) {
			CriteriaValue cv = (CriteriaValue) critList.get(k);
			
			if(cv.getOptionId() == ansOptId) {
				return false;
			}
		}
		return true;
	}

	private boolean checkNumeric(Question q, Answer ans, FilterCondition crit, boolean deleteAll) {
		ArrayList critList = crit.getCriteria();
		if(critList == null || critList.size() == 0) {
			return false;
		}

		NumericQuestion nq = (NumericQuestion) q;
		NumericAnswer na = (NumericAnswer) ans;
		// Only the first criterion is used.
		CriteriaValue cv = (CriteriaValue) critList.get(0);
		AnswerValue value = na.getAnswerValue();

		// Long.MIN_VALUE together with Double.MIN_VALUE marks an empty answer.
		if(value == null || (value.getLongValue() == Long.MIN_VALUE && value.getDoubleValue() == Double.MIN_VALUE)) {
			// Skipped the question but we have filters on this.
			return deleteAll ? true : false;
		}

		boolean rv = false;

		if(!deleteAll) {
			if(nq.getNumericType() == 1) {
				long min  = cv.getMinLong();
				long max = cv.getMaxLong();
				long value1 = value.getLongValue();
				// A bound equal to Long.MAX_VALUE or Long.MIN_VALUE means that side is open.
				boolean hasMax = max < Long.MAX_VALUE;
				boolean hasMin = min > Long.MIN_VALUE;

				if(hasMin && value1 < min) {
					rv = true;
				}
				if(hasMax && value1 > max) {
					rv = true;
				}
			}
			else {
				double min  = cv.getMinDouble();
				double max = cv.getMaxDouble();
				double value1 = value.getDoubleValue();
				// Here Double.MAX_VALUE and Double.MIN_VALUE mark open sides. Double.MIN_VALUE is
				// the smallest positive double, not the most negative one.
				boolean hasMax = max != Double.MAX_VALUE;
				boolean hasMin = min != Double.MIN_VALUE;

				if(hasMin && value1 < min) {
					rv = true;
				}
				if(hasMax && value1 > max) {
					rv = true;
				}
			}
			// Excluded when the value lies inside [min, max], bounds included. For example, with
			// min 10 and max 20, 15 gives true and 25 gives false.
			return rv ? false : true;
		}
		
		if(nq.getNumericType() == 1) {
			long min  = cv.getMinLong();
			long max = cv.getMaxLong();
			long value1 = value.getLongValue();
			boolean hasMax = max < Long.MAX_VALUE;
			boolean hasMin = min > Long.MIN_VALUE;

			if(hasMin && value1 < min) {
				rv = true;
			}
			if(hasMax && value1 > max) {
				rv = true;
			}
		}
		else {
			double min  = cv.getMinDouble();
			double max = cv.getMaxDouble();
			double value1 = value.getDoubleValue();
			boolean hasMax = max != Double.MAX_VALUE;
			boolean hasMin = min != Double.MIN_VALUE;

			if(hasMin && value1 < min) {
				rv = true;
			}
			if(hasMax && value1 > max) {
				rv = true;
			}
		}
		// Excluded when the value lies outside the bounds, so with min 10 and max 20, 25 gives
		// true.
		return rv ? true : false;
	}
	
	private boolean checkFlags(Question q, Answer ans, FilterCondition crit, boolean deleteAll) {
		ArrayList critList = crit.getCriteria();
		if(critList == null || critList.size() == 0) {
			return false;
		}
		
		ResponseSlots slots = (ResponseSlots) ans;
		
		if(slots == null || slots.isComplete()) {
			// Skipped the question but we have filters on this.
			return deleteAll ? true : false;
		}
		
		int matchMode = crit.getMatchMode();
		int len = critList.size();
		boolean rv = false;

		// In mode 0, or with a single criterion, one set flag is enough. In mode 2 every listed
		// flag must be set, and any other mode never excludes.
		if(matchMode == 0 || critList.size() == 1) {
			boolean anySet = false;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				if(slots.isFlagSet(cv1.getOptionId())) {
					anySet = true;
				}
			}
			if(deleteAll) {
				if(!anySet) {
					return true;
				}
			} else if(anySet) {
				return true;
			}
		}
		else if(matchMode == 2) {
			boolean allSet = true;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				if(!slots.isFlagSet(cv1.getOptionId())) {
					allSet = false;
				}
			}
			if(deleteAll) {
				if(!allSet) {
					return true;
				}
			} else if(allSet) {
				return true;
			}
		}
		return rv;
	}
	
	private boolean checkOptions(Question q, Answer ans, FilterCondition crit, boolean deleteAll) {
		ArrayList critList = crit.getCriteria();
		if(critList == null || critList.size() == 0) {
			return false;
		}
		
		MultipleChoiceAnswer mca = (MultipleChoiceAnswer) ans;
		
		int matchMode = crit.getMatchMode();
		int len = critList.size();
		boolean rv = false;
		
		if(mca == null || mca.isSkipped()) {
			// Skipped the question but we have filters on this.
			return deleteAll ? true : false;
		}
		// In mode 0 one selected value is enough and in mode 2 all must be selected. Other modes
		// never exclude.
		if(matchMode == 0) {
			boolean anySet = false;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				if(mca.isSelected(cv1.getValueId())) {
					anySet = true;
				}
			}
			if(deleteAll) {
				if(!anySet) {
					return true;
				}
			} else if(anySet) {
				return true;
			}
		}
		else if(matchMode == 2) {
			boolean allSet = true;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				if(!mca.isSelected(cv1.getValueId())) {
					allSet = false;
				}
			}
			if(deleteAll) {
				if(!allSet) {
					return true;
				}
			} else if(allSet) {
				return true;
			}
		}
		return rv;
	}

	private boolean checkMatrix(Question q, Answer ans, FilterCondition crit, boolean deleteAll) {
		ArrayList critList = crit.getCriteria();
		if(critList == null || critList.size() == 0) {
			return false;
		}
		
		MatrixAnswer mca = (MatrixAnswer) ans;
		
		int matchMode = crit.getMatchMode();
		int len = critList.size();
		boolean rv = false;
		
		if(mca == null || mca.isSkipped()) {
			// Skipped the question but we have filters on this.
			return deleteAll ? true : false;
		}
		if(matchMode == 0) {
			boolean anySet = false;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				// A cell found by option ID and text counts as answered.
				if(mca.getCell(cv1.getOptionId(), cv1.getText()) != null) {
					anySet = true;
				}
			}
			if(deleteAll) {
				if(!anySet) {
					return true;
				}
			} else if(anySet) {
				return true;
			}
		}
		else if(matchMode == 2) {
			boolean allSet = true;
			for(int ndx=0; ndx<len; ndx++) {
				CriteriaValue cv1 = (CriteriaValue) critList.get(ndx);
				if(mca.getCell(cv1.getOptionId(), cv1.getText()) == null) {
					allSet = false;
				}
			}
			if(deleteAll) {
				if(!allSet) {
					return true;
				}
			} else if(allSet) {
				return true;
			}
		}
		return rv;
	}
	
}
