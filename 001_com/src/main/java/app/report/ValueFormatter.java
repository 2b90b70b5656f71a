/*
 * Decides which survey reports a respondent is left out of, and prepares the respondent lists
 * behind those reports. filterItems walks the survey's redirect list of report ids, opens each
 * report as the system user, and asks shouldExclude whether the respondent fails that report's
 * filter groups; the result goes into the respondent's excluded-from-reports map with a propagate
 * flag. shouldExclude checks each group's date range, language list and per-question conditions,
 * handing each answered question to a matcher for its type. collectResults instead builds match
 * counts for a whole report and passes them to ReportFilterStore.mergeReport. The single shared
 * instance holds no per-call state.
 */
package app.report;
import errors.SurveyException;
import app.survey.store.ReportFilterStore;
import app.survey.store.RespondentDao;
import app.strings.StringTable;

import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.util.Counter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ValueFormatter
{
	static private final Logger log = Logger.getLogger(StringTable.get(184930));
	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	static private ValueFormatter instance = new ValueFormatter();

	private ValueFormatter()
	{
	}

	static public ValueFormatter getInstance()
	{
		return instance;
	}

	/**
	 * Refreshes the respondent's report exclusions against every report in the survey's redirect
	 * list, and returns at once when the survey has no report filters. A PipingException or
	 * business SurveyException raised while evaluating is logged and swallowed, so exclusions
	 * already set for earlier ids stay and later ids are not evaluated.
	 */
	public void filterItems(Respondent interview, SurveyProxy survey) throws app.exception.SurveyException
	{
		if(!survey.hasReportFilters())
			return;
		log.debug(StringTable.get(339710)+interview.getRespondentId());
		// With a ticket, the exclusion map is rebuilt first: each listed report that has filter
		// groups is marked true, and after the store call the map replaces the respondent's
		// current one.
		if(interview.getTicket()!=null)
		{
			ArrayList ids=survey.getRedirectList();
			RespondentDao dao=new RespondentDao();
			if(ids.size()>0)
			{
				HashMap map=new HashMap();
				User2 guest=SystemGlobals.getSystemUser();
				// A failure opening any report ends this loop; ids already put in the map are kept
				// and still stored below.
				try
				{
					for(int i=0;i<ids.size();++i)
					{
						Long id=(Long)ids.get(i);
						SurveyDocument document=ReportManager.openReport(guest, id.longValue(), 0);
						if(document.getGroupCount()>0)
							map.put(id, new Boolean(true));
					}
				}
				catch(com.bridalix.survey.business.SurveyException e)
				{
				}
				dao.removeCompletedRespondentIds(interview.getRespondentId(),map);
				interview.setExcludedFromReports(map);
			}
		}
		try
		{
			ArrayList ids=survey.getRedirectList();
			// dynamic forces evaluation from question 1. It starts true when the back button is
			// on, and once a report modified after the respondent's entry date sets it, it stays
			// true for every later id in the list.
			boolean dynamic=false;
			if(survey.getBackButtonOn())
				dynamic=true;
			HashMap map=interview.getExcludedFromReports();
			for(int i=0;i<ids.size();++i)
			{
				Long id=(Long)ids.get(i);
				SurveyDocument document=ReportManager.openReport(SystemGlobals.getSystemUser(), id.longValue(), 0);
				Boolean exflag=(Boolean)map.get(id);
				boolean found=false;
				boolean exclude=false;
				if(exflag!=null)
				{
					found=true;
					if(exflag.booleanValue())
						exclude=true;
				}
				if(document.getModifiedTime()>interview.getEntryDate())
				{
					log.debug(StringTable.get(339756));
					dynamic=true;
				}
				if(log.isDebugEnabled())
				{
					log.debug(StringTable.get(339785)+interview.getFirstAnswered());
					log.debug(StringTable.get(339804)+id.longValue());
					log.debug(StringTable.get(339815)+(exflag!=null));
					if(exflag!=null)
						log.debug(StringTable.get(339831)+exflag.booleanValue());
					log.debug(StringTable.get(339857)+dynamic);
				}
				// Skipped only when the id already has a true entry and dynamic is false, so an
				// existing exclusion sticks. Reports with no groups are not evaluated and keep
				// whatever entry they have.
				if(dynamic || !found || !exclude)
				{
					if(document.getGroupCount()!=0)
					{
						ExcludeBean bean=shouldExclude(survey, interview, document,dynamic);
						if(bean.getExcluded())
						{
							boolean propagate=bean.getPropagate();
							// A new id is added with its propagate flag; an existing entry is
							// overwritten only when propagate is true, and otherwise keeps its
							// value.
							if(!found)
							{
								interview.addExcludedFromReports(id, propagate, true);
								log.debug(StringTable.get(339878)+propagate);
							}
							else if(propagate)
							{
								// Writes straight into the map returned by getExcludedFromReports instead of
								// going through addExcludedFromReports.
								map.put(id,propagate);
								log.debug(StringTable.get(339925) + propagate);
							}
						}
						else
						{
							log.debug(StringTable.get(339977)+id);
							// A report the respondent now passes clears any entry the respondent
							// had for it.
							if(found)
							{
								log.debug(StringTable.get(339998));
								interview.removeExcludedFromReports(id);
							}
						}
					}
				}
			}
		}
		catch (PipingException e)
		{
			Utilities.logError(null, e, StringTable.get(340024));
		}
		catch (com.bridalix.survey.business.SurveyException e)
		{
			Utilities.logError(null, e, StringTable.get(340064));
		}
	}

	/**
	 * Builds the respondent sets behind one report document and hands them to mergeReport. Nothing
	 * happens when the survey has no stored respondents or the document is already flagged
	 * validated; the flag is held for the whole run and cleared in finally, so a nested call on
	 * the same document returns at once and a failure still releases it.
	 */
	public void collectResults(SurveyDocument document, SurveyProxy survey) throws SurveyException
	{
		log.debug(StringTable.get(339543));

		if(survey.getStoredRespondentCount()==0L || document.getValidated())
			return;
		try
		{
			document.setValidated(true);
			ReportFilterStore dao=new ReportFilterStore();
			ArrayList items=document.getGroups();
			// A report without filter groups has its stored respondent list deleted and nothing is
			// merged.
			if(items==null || items.size()==0)
			{
				dao.deleteReportRespondents(document.getSurveyId(),(Connection)null);
				return;
			}
			HashMap answerMap=new HashMap();
			HashMap requestMap=new HashMap();
			// condition counts the type-0 criteria seen; requestMap holds, per respondent id, how
			// many of those criteria returned it. Example: a type-0 group with a date range and a
			// names list, where respondent 7 appears in both lookups, leaves requestMap[7]=2 and
			// condition=2.
			int condition=0;
			for(int i=0;i<items.size();++i)
			{
				ReportSpec spec=(ReportSpec)items.get(i);
				// Type-0 groups go through recordMatches and each of their criteria adds one to
				// condition; other groups go through applyMatches, which unions ids into answerMap
				// and does not change condition here.
				boolean logic=(spec.getType()==0?true:false);

				/*date*/
				long start=spec.getStartTime();
				long end=spec.getEndTime();
				// The date criterion applies when either bound is above 0.
				if(start>0L || end>0L)
				{
					HashMap map=dao.findReport(spec,survey.getSurveyId());
					if(logic)
					{
						recordMatches(map,requestMap,answerMap, condition);
						++condition;
					}
					else
						applyMatches(map,requestMap,answerMap, condition);
				}

				/*labels*/
				String names[]=spec.getNames();
				if(names!=null)
				{
					HashMap map=dao.findRespondentIdsBySurvey(survey.getSurveyId(), names);
					if(logic)
					{
						recordMatches(map,requestMap,answerMap, condition);
						++condition;
					}
					else
						applyMatches(map,requestMap,answerMap, condition);
				}
				ArrayList contains=spec.getItems();
				if(contains!=null)
				{
					for(int g=0;g<contains.size();++g)
					{
						ValidatorSettings vs=(ValidatorSettings)contains.get(g);
						Question question=Utilities.findQuestion(survey.getQuestions(),vs.getFlag());
						// A condition on a question the survey does not contain is logged and
						// skipped without counting toward condition.
						if(question == null)
						{
							log.warn(StringTable.get(339583)+vs.getFlag()+StringTable.get(339644)+
								 survey.getSurveyId()+
								StringTable.get(339671)+spec.getId()+StringTable.get(193239)+
								document.getSurveyId()+StringTable.get(339691));
							continue;
						}
						ArrayList items2=vs.getItems();
						// A condition with no items adds no ids, yet under type 0 it still counts
						// toward condition below.
						if(items2!=null && items2.size()!=0)
						{
							HashMap map=dao.buildReport(question,vs);
							if(logic)
								recordMatches(map,requestMap,answerMap, condition);
							else
								applyMatches(map,requestMap,answerMap, condition);
						}
						if(logic)
							++condition;
					}
				}
			}
			dao.mergeReport(requestMap, condition, answerMap, document.getSurveyId(), survey.getSurveyId());
		}
		finally
		{
			document.setValidated(false);
		}
	}

	/**
	 * Returns excluded=true at the first filter group the respondent fails; date and language
	 * failures always carry propagate=true. For question conditions, questions are scanned from
	 * the first answered position, or from 1 when dynamic, to the last question; propagate turns
	 * false once a conditioned question lies beyond the last answered position and stays false for
	 * the rest of the call. Passing every group yields (false,false).
	 */
	private ExcludeBean shouldExclude(SurveyProxy survey, Respondent interview, SurveyDocument document, boolean dynamic) throws PipingException, SurveyException
	{
		int index=interview.getFirstAnswered();
		int maxindex=interview.getLastAnswered();
		ArrayList grps=document.getGroups();
		boolean propagate=true;
		for(int i=0;i<grps.size();i++)
		{
			ReportSpec spec=(ReportSpec)grps.get(i);
			boolean include=(spec.getType()==0?true:false);
			if(isOutOfRange(interview, spec, include))
				return new ExcludeBean(true, true);
			if(matchesTextValue(interview, spec, include))
				return new ExcludeBean(true, true);

			/*now check item value*/
			ArrayList items=spec.getItems();
			// Question conditions are checked only when the first answered position is above 0.
			if(items!=null && index>0)
			{
				int min=index;
				if(dynamic)
					min=1;
				for(int g=min;g<=survey.getQuestionCount(); g++)
				{
					Question question=survey.getQuestionAt(g);
					ValidatorSettings vs=spec.findItemById(question.getQuestionId());
					if(vs!=null)
					{
						if(maxindex<g)
							propagate=false;
						// An unanswered conditioned question fails an include group but is ignored
						// by an exclude group.
						if(!interview.hasResponse(g))
						{
							if(log.isDebugEnabled())
								log.debug(StringTable.get(339506)+g+StringTable.get(339516)+include);
							if(include)
								return new ExcludeBean(true, propagate);
						}
						else
						{
							// Each matcher returns true when the answer fails the condition;
							// question types outside 1 to 5 never fail.
							switch (question.getQuestionType())
							{
								case 1:
									if(matchesChoice(question, interview.loadResponse(g, survey), vs, include))
										return new ExcludeBean(true, propagate);
									break;
								case 2:
									if(matchesNumericRange(question, interview.loadResponse(g, survey), vs, include))
										return new ExcludeBean(true, propagate);
									break;
								case 3:
									if(matchesSelections(question, interview.loadResponse(g, survey), vs, include))
										return new ExcludeBean(true, propagate);
									break;
								case 4:
									if(matchesMatrix(question, interview.loadResponse(g, survey), vs, include))
										return new ExcludeBean(true, propagate);
									break;
								case 5:
									if(matchesValueList(question, interview.loadResponse(g, survey), vs, include))
										return new ExcludeBean(true, propagate);
									break;
							}
						}
					}
				}
			}
		}
		return new ExcludeBean(false,false);
	}

	/**
	 * Counts, per respondent id in newItems, how many type-0 criteria returned it, using a Counter
	 * in globalItems that starts at 1. An empty or null result instead puts key -1 into
	 * passedItems. condition is not used.
	 */
	private void recordMatches(HashMap newItems, HashMap globalItems, HashMap passedItems, int condition)
	{
		if(newItems == null || newItems.size()==0)
		{
			log.debug(StringTable.get(339493));
			passedItems.put(new Long(-1L),true);
			return;
		}
		for(Iterator it=newItems.keySet().iterator(); it.hasNext();)
		{
			Long idx=(Long)it.next();
			Counter counter=(Counter)globalItems.get(idx);
			if(counter==null)
				globalItems.put(idx, new Counter(1));
			else
				counter.increment();			
		}
	}

	/**
	 * Unions a non-type-0 result into passedItems. An empty or null result instead counts one more
	 * empty lookup under key -1 in globalItems, starting at 1; condition is a value parameter, so
	 * the caller's count is unaffected.
	 */
	private void applyMatches(HashMap newItems, HashMap globalItems, HashMap passedItems, int condition)
	{
		if(newItems==null || newItems.size()==0)
		{
			Counter counter=(Counter)globalItems.get(new Long(-1));
			if(counter==null)
			{
				log.debug(StringTable.get(339428));
				globalItems.put(new Long(-1), new Counter(1));
			}
			else
			{
				counter.increment();
				log.debug(StringTable.get(339461)+counter.getCount());
			}
			++condition;
			return;
		}
		passedItems.putAll(newItems);
	}

	/**
	 * Returns true when the entry date fails the group's date range; a bound of 0 or less is
	 * unset. Include fails outside the range: start=100, end=200, entry=250 fails. Exclude fails
	 * when at least one bound is set and the entry lies inside: entry=150 with the same bounds
	 * fails. With no bounds neither mode fails.
	 */
	private boolean isOutOfRange(Respondent interview, ReportSpec spec, boolean include)
	{
		long startDate=spec.getStartTime();
		long endDate=spec.getEndTime();
		long updatedAt=interview.getEntryDate();
		boolean start=true;
		boolean end=true;
		if(include)
		{
			if(startDate>0L && updatedAt<startDate)
				start=false;
			if(endDate>0L && updatedAt>endDate)
				end=false;
		}
		else
		{
			if((startDate>0L || endDate>0L) && (startDate<=0L || updatedAt>=startDate) && (endDate<=0L || updatedAt<=endDate))
				start=false;
		}
		return !(start && end);
	}

	/**
	 * Compares the respondent's language code with the group's names; an empty or null list never
	 * fails. Include fails when the code is absent, exclude when it is present.
	 */
	private boolean matchesTextValue(Respondent interview, ReportSpec spec, boolean include)
	{
		String names[]=spec.getNames();
		String tag=interview.getLanguageCode();
		if(names==null || names.length==0)
			return false;
		boolean found=Utilities.contains(names, tag);
		if(include)
			return !found;
		return found;
	}

	/**
	 * Fails an include condition when the selected position is negative or matches no item row,
	 * and an exclude condition when it matches some item row. A condition without items never
	 * fails.
	 */
	private boolean matchesChoice(Question question, Response answer,
		ValidatorSettings vs, boolean include)
	{
		ArrayList items=vs.getItems();
		if(items==null || items.size()==0)
			return false;
		RatingResponse choice=(RatingResponse)answer;
		int value = choice.getSelectedPosition();
		if(value<0)
		{
			if(include)
				return true;
			return false;
		}
		if(include)
		{
			boolean intersected=false;
			for(int i=0; i < items.size(); ++i)
			{
				if(((CellValueRange)items.get(i)).getRow()==value)
				{
					intersected=true;
					break;
				}
			}
			if(!intersected)
				return true;
			return false;
		}
		for(int i=0; i < items.size(); ++i)
		{
			if(((CellValueRange)items.get(i)).getRow()==value)
				return true;
		}
		return false;
	}

	/**
	 * Only the first item's range is used; numeric type 1 compares longs, any other type doubles.
	 * A bound counts as set unless it equals its extreme (Long.MAX_VALUE or Double.MAX_VALUE
	 * above, Long.MIN_VALUE or Double.MIN_VALUE below); infUB and infLB are true when set. Include
	 * fails outside the set bounds, exclude inside them. Example, long range 10..20: 25 fails
	 * include and passes exclude; 15 does the reverse.
	 */
	private boolean matchesNumericRange(Question question, Response answer,
		ValidatorSettings vs, boolean include)
	{
		ArrayList items=vs.getItems();
		if(items==null || items.size()==0)
			return false;
		QuestionNumeric textQuestion=(QuestionNumeric)question;
		NumericResponse answerNumberic=(NumericResponse)answer;
		CellValueRange range=(CellValueRange)items.get(0);
		ResponseValue value=answerNumberic.getValue();

		// A null value, or one holding both minimum sentinels, counts as no answer: it fails
		// include and passes exclude.
		if(value==null || (value.getLongValue()==Long.MIN_VALUE && value.getDoubleValue()==Double.MIN_VALUE))
		{
			if(include)
				return true;
			return false;
		}
		if(include)
		{
			boolean beforeEnd = true;
			boolean afterBegin = true;
			if(textQuestion.getNumericType() == 1)
			{
				long lb = range.getMinLong();
				long ub = range.getMaxLong();
				boolean infUB = ub < Long.MAX_VALUE;
				boolean infLB = lb > Long.MIN_VALUE;
				long actual= value.getLongValue();
				if(infLB && actual < lb)
					afterBegin = false;
				if(infUB && actual > ub)
					beforeEnd = false;
			}
			else
			{
				double lb = range.getMinDouble();
				double ub = range.getMaxDouble();
				boolean infUB = ub != Double.MAX_VALUE;
				boolean infLB = lb != Double.MIN_VALUE;
				double actual=value.getDoubleValue();
				if(infLB && actual < lb) // value before beginning
					afterBegin = false;
				if(infUB && actual > ub) // value after end
					beforeEnd = false;
			}
			if(afterBegin && beforeEnd)
				return false;
			return true;
		}
		else
		{
			boolean yes=false;
			if(textQuestion.getNumericType() == 1)
			{
				long lb = range.getMinLong();
				long ub = range.getMaxLong();
				boolean infUB = ub < Long.MAX_VALUE;
				boolean infLB = lb > Long.MIN_VALUE;
				long actual=value.getLongValue();
				if(infLB && actual < lb)
					yes=true;
				if(infUB && actual > ub)
					yes=true;
			}
			else
			{
				double lb = range.getMinDouble();
				double ub = range.getMaxDouble();
				boolean infUB = ub != Double.MAX_VALUE;
				boolean infLB = lb != Double.MIN_VALUE;
				double actual=value.getDoubleValue();
				if(infLB && actual < lb) // value before beginning
					yes=true;
				if(infUB && actual > ub) // value after end
					yes=true;
			}
			if(yes)
				return false;
			return true;
		}
	}

	/**
	 * Comparison 0, or a single item, means any: include fails when no item row is selected,
	 * exclude when at least one is. Comparison 2 means all: include fails unless every item row is
	 * selected, exclude fails when every one is. Other comparisons with several items never fail.
	 * An empty or null answer fails include only.
	 */
	private boolean matchesSelections(Question question, Response answer,
		ValidatorSettings vs, boolean include)
	{
		ArrayList items=vs.getItems();
		if(items==null || items.size()==0)
			return false;
		MultipleResponse choice=(MultipleResponse)answer;
		boolean intersected=false;
		if(choice==null || choice.isEmpty())
		{
			if(include)
				return true;
			return false;
		}
		int comparison=vs.getComparison();
		int i, max=items.size();
		if(comparison==0/*any*/ || items.size()==1)
		{
			for(i=0;i<max;++i)
			{
				if(choice.getOptionValue(((CellValueRange)items.get(i)).getRow()))
					intersected=true;
			}
			if(include)
			{
				if(!intersected)
					return true;
				return false;
			}
			else
			{
				if(intersected)
					return true;
				return false;
			}
		}
		else if(comparison==2/*equal*/)
		{
			boolean equal=true;
			for(i=0;i<max;++i)
			{
				if(!choice.getOptionValue(((CellValueRange)items.get(i)).getRow()))
					equal=false;
			}
			if(include)
			{
				if(!equal)
					return true;
				return false;
			}
			else
			{
				if(equal)
					return true;
				return false;
			}
		}
		return false;
	}

	/**
	 * Same any/all rules as matchesSelections, matching dropdown selections by item text; there is
	 * no single-item shortcut, so with one item only comparisons 0 and 2 can fail.
	 */
	private boolean matchesValueList(Question question, Response answer,
		ValidatorSettings vs, boolean include)
	{
		ArrayList items=vs.getItems();
		if(items==null || items.size()==0)
			return false;
		DropdownResponse input=(DropdownResponse)answer;
		int comparison=vs.getComparison();
		int i, max=items.size();
		if(input==null || input.isEmpty())
		{
			if(include)
				return true;
			return false;
		}
		boolean intersected=false;
		if(comparison==0/*any*/)
		{
			for(i=0;i<max;++i)
			{
				if(input.isSelected(((CellValueRange)items.get(i)).getText()))
					intersected=true;
			}
			if(include)
			{
				if(!intersected)
					return true;
				return false;
			}
			if(intersected)
				return true;
			return false;
		}
		if(comparison==2/*equal*/)
		{
			boolean equal=true;
			for(i=0;i<max;++i)
			{
				if(!input.isSelected(((CellValueRange)items.get(i)).getText()))
					equal=false;
			}
			if(include)
			{
				if(!equal)
					return true;
				return false;
			}
			if(equal)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Same any/all rules, where an item matches when the answer holds a non-null cell at its row
	 * and column.
	 */
	private boolean matchesMatrix(Question question, Response answer,
		ValidatorSettings vs, boolean include)
	{
		ArrayList items=vs.getItems();
		if(items==null || items.size()==0)
			return false;
		MatrixResponse matrix=(MatrixResponse)answer;
		int comparison=vs.getComparison();
		int i, max=items.size();
		if(matrix==null || matrix.isEmpty())
		{
			if(include)
				return true;
			return false;
		}
		boolean intersected=false;
		if(comparison==0/*any*/)
		{
			for(i=0;i<max;++i)
			{
				CellValueRange item=(CellValueRange)items.get(i);
				if(matrix.getCell(item.getRow(), item.getColumn())!=null)
					intersected=true;
			}
			if(include)
			{
				if(!intersected)
					return true;
				return false;
			}
			if(intersected)
				return true;
			return false;
		}
		if(comparison==2/*equal*/)
		{
			boolean equal=true;
			for(i=0;i<max;++i)
			{
				CellValueRange item=(CellValueRange)items.get(i);
				if(matrix.getCell(item.getRow(), item.getColumn())==null)
					equal=false;
			}
			if(include)
			{
				if(!equal)
					return true;
				return false;
			}
			if(equal)
				return true;
			return false;
		}
		return false;
	}

	/**
	 * Result of shouldExclude: whether the respondent is left out of a report, and the propagate
	 * flag filterItems stores with that exclusion.
	 */
	public class ExcludeBean
	{
		boolean excluded;
		boolean propagate;

		public ExcludeBean(boolean excluded, boolean propagate)
		{
			this.excluded=excluded;
			this.propagate=propagate;
		}

		public boolean getExcluded()
		{
			return this.excluded;
		}

		public void setExcluded(boolean excluded)
		{
			this.excluded=excluded;
		}

		public boolean getPropagate()
		{
			return this.propagate;
		}

		public void setPropagate(boolean propagate)
		{
			this.propagate=propagate;
		}

	}

}
