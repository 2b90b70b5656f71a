/*
 * Decides which filtered reports a respondent belongs to, and writes the respondent-to-report
 * links for a report definition. applyExclusions takes the excluded report ids held on the
 * respondent and removes each id whose filters checkExclusion lets the respondent pass.
 * checkExclusion tests a report's filters in turn, first for entry date, day limit and language
 * value, then for per-question answer conditions, and stops at the first test that excludes.
 * writeReport instead queries the store for each filter criterion. It tallies the ids in a counter
 * map when criteria are combined and pools them in a respondent map otherwise, then hands both
 * maps to the repository. The single shared instance returned by getInstance holds no per-call
 * state.
 */
package com.bridalix.survey.business.report;
import app.exception.SurveyException;
import app.survey.store.ReportFilterRepository;
import app.survey.store.RespondentDao;
import strings.StringTable;

import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Counter;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ReportBuilder
{
  protected static Logger log = Logger.getLogger(StringTable.get(379450));

  // Singleton implementation
  private ReportBuilder()
  {
  }

  /**
   * Created eagerly during class initialization, so getInstance needs no synchronization.
   */
  private static ReportBuilder instance = new ReportBuilder();

  public static ReportBuilder getInstance()
  {
    return instance;
  }

  /**
   * Checks the report filters of the survey against the respondent and adds the id of each
   * non-empty report that does not exclude the respondent.
   */
  public void applyExclusions(Respondent respondent, SurveyProxy survey, boolean useStoredExclusions) throws SurveyException
  {
    // Surveys without report filters leave the respondent's exclusion map untouched.
    if(!survey.hasReportFilters())
      return;

    if(log.isDebugEnabled())
      log.debug(StringTable.get(379794) + respondent.getRespondentId());

    // The report map is rebuilt only when the respondent carries a ticket. Ids of non-empty
    // reports are collected, passed with the respondent id to the DAO, and the resulting map
    // replaces the old one. A SurveySecurityException stops the collection, but the partial map is
    // still stored.
    if(respondent.getTicket() != null)
    {
      ArrayList ids = survey.getRedirectList();
      if(ids.size() > 0)
      {
        HashMap excludeMap = new HashMap();

        User2 user = SystemGlobals.getSystemUser();
        try
        {
          for(int i = 0; i < ids.size(); i++)
          {
            Long id = (Long)ids.get(i);
            Report report = ReportManager.getReport(user, id.longValue(), 0);
            // Only reports with at least one filter are marked. Every marked id starts out
            // excluded, and the second pass below clears those the respondent passes.
            if(report.getFilterCount() > 0)
              excludeMap.put(id, new Boolean(true));
          }
        }
        catch(SurveySecurityException x)
        {
          // ignored
        }

        new RespondentDao().removeCompletedRespondentIds(respondent.getRespondentId(), excludeMap);
        respondent.setExcludedFromReports(excludeMap);
      }
    }

    // Second pass: each non-empty report is checked from the first question, and a respondent who
    // passes has that id removed from the exclusion map. Any id not removed keeps excluding the
    // respondent. A ResponseException or SurveySecurityException ends the pass early and is
    // logged, so later reports keep whatever state they had.
    try
    {
      ArrayList ids = survey.getRedirectList();
      for(int i = 0; i < ids.size(); i++)
      {
        Long id = (Long)ids.get(i);

        Report report = ReportManager.getReport(SystemGlobals.getSystemUser(), id.longValue(), 0);
        if(report.getFilterCount() == 0) // ignore empty reports
          continue;

        // fromBegining is true here, so checkExclusion scans every question from position 1. Only
        // isExcluded of the returned bean is read.
        ExcludeBean bean = checkExclusion(survey, respondent, report, true);
        if(!bean.isExcluded())
        {
          if(log.isDebugEnabled())
            log.debug(StringTable.get(379840));

          respondent.removeExcludedFromReports(id);
        }
      }
    }
    catch(ResponseException x)
    {
      Utilities.logError(null, x, StringTable.get(379866));
    }
    catch(SurveySecurityException x)
    {
      Utilities.logError(null, x, StringTable.get(379906));
    }
  }

  /**
   * Write report to database
   */
  public void writeReport(ReportDefinition rpt, SurveyProxy survey) throws SurveyException
  {
    log.debug(StringTable.get(379627));
    // Nothing is written when the survey has no stored respondents.
    if(survey.getStoredRespondentCount() == 0)
      return;

    // The locked flag keeps a second call on the same definition from running while one is in
    // progress. It is set inside the try, so the finally clears it on every exit, including the
    // early return for an empty group list.
    if(rpt.isLocked())
      return;

    try
    {
      rpt.setLocked(true);
      ReportFilterRepository dao = new ReportFilterRepository();

      ArrayList al = rpt.getGroups();
      if(al == null || al.size() == 0)
      {
        // A report with no groups drops all stored respondent links for the report.
        dao.deleteRespondentLinks(rpt.getReportId(), (Connection)null);
        return;
      }

      // respondentMap gathers the ids of non-combined criteria plus the -1 marker from countKeys.
      // counterMap counts, per respondent id, how many combined criteria returned it, and also
      // holds the -1 counter from mergeKeys.
      HashMap respondentMap = new HashMap();
      HashMap counterMap = new HashMap();

      boolean combineCriteria = false;
      // index counts the combined criteria across all groups, not per group, and goes to
      // syncRespondentLinks with the maps. For example, one combined group with a date range and a
      // value list gives index 2, and a respondent found by both queries ends with a counter of 2.
      int index = 0;
      int groupIndex = 0;
      while(groupIndex < al.size())
      {
        HashMap map = null;

        ReportFilter group = (ReportFilter)al.get(groupIndex);
        // Filter type 0 combines the group's criteria and any other type merges them. The flag is
        // worked out again for each group.
        combineCriteria = (group.getFilterType() == 0);

        long fromDate = group.getStartDate();
        long toDate = group.getStopDate();
        // A positive start or stop date triggers the date query.
        if(fromDate > 0 || toDate > 0)
        {
          map = dao.findCompletedRespondentIds(group, survey.getSurveyId());
          if(combineCriteria)
          {
            countKeys(map, counterMap, respondentMap, index);
            index++;
          }
          else
          {
            // In merge mode index does not change, so these criteria add nothing to the count
            // passed on.
            mergeKeys(map, counterMap, respondentMap, index);
          }
        }

        // Runs only for a positive day count, which matches isOutsideDayLimit treating 0 or less
        // as no limit.
        if(group.getLastNDays() > 0)
        {
          map = dao.findRespondentIdsForFilter(group, survey.getSurveyId());
          if(combineCriteria)
          {
            countKeys(map, counterMap, respondentMap, index);
            index++;
          }
          else
          {
            mergeKeys(map, counterMap, respondentMap, index);
          }
        }

        String[] values = group.getValues();
        if(values != null)
        {
          // Value lists are matched in the store by survey id and the values alone.
          map = dao.findRespondentIdsByValues(survey.getSurveyId(), values);
          if(combineCriteria)
          {
            countKeys(map, counterMap, respondentMap, index);
            index++;
          }
          else
          {
            mergeKeys(map, counterMap, respondentMap, index);
          }
        }

        // extract questions based on report group and constraints passed
        ArrayList constraints = group.getQuestions();
        if(constraints != null)
        {
          // inspect response constraints
          for(int c = 0; c < constraints.size(); c++)
          {
            QuestionCondition rc = (QuestionCondition)constraints.get(c);
            // A constraint naming a question the survey lacks is logged and skipped without
            // advancing index.
            Question q = Utilities.findQuestion(survey.getQuestions(), rc.getQuestionId());
            if(q == null)
            {
              log.warn(StringTable.get(379667) + rc.getQuestionId() + StringTable.get(379728) + survey.getSurveyId() + StringTable.get(379755) + group.getFilterId() + StringTable.get(341337) + rpt.getReportId() + StringTable.get(379775));
              continue;
            }

            ArrayList choiceItems = rc.getOptions();
            // A constraint with no options runs no query, but in combine mode index still advances
            // below.
            if(choiceItems != null && choiceItems.size() != 0)
            {
              map = dao.findMatchingRespondentIds(q, rc);

              if(combineCriteria)
              {
                countKeys(map, counterMap, respondentMap, index);
              }
              else
              {
                mergeKeys(map, counterMap, respondentMap, index);
              }

            }

            if(combineCriteria)
              index++;
          }
        }

        groupIndex++;
      }
      // The repository receives the tallies, the number of combined criteria, the pooled ids, the
      // report id and the survey id. How the links are stored is decided there.
      dao.syncRespondentLinks(counterMap, index, respondentMap, rpt.getReportId(), survey.getSurveyId());
    }
    finally
    {
      rpt.setLocked(false);
    }
  }

  /**
   * Worker method called from applyExclusions
   */
  private ExcludeBean checkExclusion(SurveyProxy survey, Respondent respondent, Report rpt, boolean fromBegining) throws ResponseException, SurveyException
  {
    // With fromBegining false, the scan starts at the respondent's first answered position. A
    // value of 0 or less skips every question condition below.
    int fromPage = 1;
    if(!fromBegining)
      fromPage = respondent.getFirstAnswered();
    int currPage = respondent.getLastAnswered();

    // checkRest becomes false once a conditioned question lies past the last answered position,
    // and stays false. It is passed as keep in later exclusion results. For example, with
    // lastAnswered 3, a condition on question 5 sets it to false.
    boolean checkRest = true;

    ArrayList al = rpt.getFilterList();
    for(int i = 0; i < al.size(); i++)
    {
      ReportFilter fltr = (ReportFilter)al.get(i);
      // Type 0 filters are include filters, and each check below inverts its test for other types.
      boolean include = (fltr.getFilterType() == 0);

      // Date, day and language checks exclude outright, with keep true, before any question is
      // examined.
      if(isOutsideDateRange(respondent, fltr, include))
        return new ExcludeBean(true, true);

      if(isOutsideDayLimit(respondent, fltr, include))
        return new ExcludeBean(true, true);

      if(isValueExcluded(respondent, fltr, include))
        return new ExcludeBean(true, true);

      ArrayList constraints = fltr.getQuestions();
      if(constraints == null)
        continue;

      if(fromPage > 0)
      {
        int startPage = fromPage;
        if(fromBegining)
          startPage = 1;

        // Questions are read by 1-based position up to getQuestionCount, and only those with a
        // condition in this filter are tested.
        for(int c = startPage; c <= survey.getQuestionCount(); c++)
        {
          Question q = survey.getQuestionAt(c);

          QuestionCondition rc = fltr.findQuestion(q.getQuestionId());
          if(rc == null)
            continue;

          if(currPage < c)
            checkRest = false;

          // unanswered questions exclude the respondent in include mode and are skipped otherwise
          if(!respondent.hasResponse(c))
          {
            if(log.isDebugEnabled())
              log.debug(StringTable.get(379590) + c + StringTable.get(379600) + include);
            if(include)
              return new ExcludeBean(true, checkRest);
            continue;
          }

          boolean appendKey = true;
          // Type 1 is rating, 2 numeric, 3 choice, 4 matrix and 5 dropdown, as the casts in each
          // checker show. Any other type passes.
          switch(q.getQuestionType())
          {
            case 1:
            {
              // Responses are loaded only after hasResponse has confirmed that the position was
              // answered.
              Response answer = respondent.loadResponse(c, survey);
              appendKey = !isRatingExcluded(q, answer, rc, include);
              break;
            }

            case 2:
            {
              Response answer = respondent.loadResponse(c, survey);
              appendKey = !isNumericExcluded(q, answer, rc, include);
              break;
            }

            case 3:
            {
              Response answer = respondent.loadResponse(c, survey);
              appendKey = !isChoiceExcluded(q, answer, rc, include);
              break;
            }

            case 4:
            {
              Response answer = respondent.loadResponse(c, survey);
              appendKey = !isMatrixExcluded(q, answer, rc, include);
              break;
            }

            case 5:
            {
              Response answer = respondent.loadResponse(c, survey);
              appendKey = !isDropdownExcluded(q, answer, rc, include);
              break;
            }

          }

          // The first failing condition excludes. A respondent who passes every filter gets
          // excluded false and keep false.
          if(!appendKey)
            return new ExcludeBean(true, checkRest);
        }
      }
    }

    return new ExcludeBean(false, false);
  }

  // counts for each respondent id how many combined criteria it matched
  private void countKeys(HashMap map, HashMap counterMap, HashMap respondentMap, int index) {
    // An empty or null result puts the marker key -1 into respondentMap instead of counting, so no
    // id gains a count from that criterion.
    if(map == null || map.size() == 0)
    {
      log.debug(StringTable.get(379577));
      respondentMap.put(new Long(-1), true);
    }
    else
    {
      for (Iterator iterator = map.keySet().iterator(); iterator.hasNext(); )
      {
        Long id = (Long) iterator.next();
        // An id's counter starts at 1 the first time it is seen and rises by one for each later
        // criterion that returns it.
        Counter counter = (Counter)counterMap.get(id);
        if(counter == null)
        {
          counterMap.put(id, new Counter(1));
        }
        else
        {
          counter.increment();
        }
      }
    }
  }

  /**
   * Pools the ids of a non-combined criterion into respondentMap, copying the result's values as
   * they are. An empty or null result instead increments a Counter stored under key -1 in
   * counterMap, so that key counts the criteria that found nothing.
   */
  private void mergeKeys(HashMap map, HashMap counterMap, HashMap respondentMap, int index) {
    if(map == null || map.size() == 0)
    {
      Counter counter = (Counter)counterMap.get(new Long(-1));
      if(counter == null)
      {
        log.debug(StringTable.get(379512));
        counterMap.put(new Long(-1), new Counter(1));
      }
      else
      {
        counter.increment();
        log.debug(StringTable.get(379545) + counter.getCount());
      }
      index++;
    }
    else
    {
      respondentMap.putAll(map);
    }
  }

  /**
   * Returns true when the entry date falls on the wrong side of the day limit for the filter's
   * mode.
   */
  private boolean isOutsideDayLimit(Respondent respondent, ReportFilter fltr, boolean include) {
    long maxDays = fltr.getLastNDays();
    long time = respondent.getEntryDate();
    // maxDays is a long, so the whole product is computed in long arithmetic and cannot overflow
    // int. For 7 days it subtracts 604800000 ms from the current time.
    long limit = System.currentTimeMillis() - maxDays * 24*60*60*1000;
    boolean match = true;

    if(include)
    {
      // The limit is now less maxDays days, as the store's day select takes it. A maxDays of 0 or
      // less disables the check, as writeReport runs that select only above 0. Include mode
      // rejects times before the limit, and other modes reject times at or after it.
      if(maxDays > 0 && time < limit)
        match = false;
    }
    else
    {
      if(maxDays > 0 && time >= limit)
        match = false;
    }

    if(match)
      return false;

    return true;
  }

  /**
   * Returns true when the entry date fails the filter's bounds. For example, with from 100 and to
   * 200, a time of 150 passes in include mode and is rejected in other modes, while 250 does the
   * reverse.
   */
  private boolean isOutsideDateRange(Respondent respondent, ReportFilter fltr, boolean include) {
    long from = fltr.getStartDate();
    long to = fltr.getStopDate();
    long time = respondent.getEntryDate();
    boolean match1 = true;
    boolean match2 = true;

    // A bound of zero or less is ignored. Include mode rejects times before from or after to.
    // Other modes reject times within the range, from and to included.
    if(include)
    {
      if(from > 0 && time < from)
        match1 = false;

      if(to > 0 && time > to)
        match2 = false;
    }
    else
    {
      // With both bounds at zero or less, nothing is rejected.
      if((from > 0 || to > 0) && (from <= 0 || time >= from) && (to <= 0 || time <= to))
        match1 = false;
    }

    if(match1 && match2)
      return false;

    return true;
  }

  /**
   * Compares the respondent's language code with the filter's value list, and a null or empty list
   * never excludes. Include mode excludes codes missing from the list, and other modes exclude
   * codes that are in it.
   */
  private boolean isValueExcluded(Respondent respondent, ReportFilter fltr, boolean include) {
    String[] values = fltr.getValues();
    String actualValue = respondent.getLanguageCode();

    if(values != null && values.length != 0)
    {
      boolean utilIsMemberOf = Utilities.contains(values, actualValue);
      if(include)
        return !utilIsMemberOf;
      else
        return utilIsMemberOf;
    }

    return false;
  }

  /**
   * Tests the selected rating position against each option's first position, and a condition with
   * no options never excludes. Include mode excludes when no option matches, and other modes when
   * any option does.
   */
  private boolean isRatingExcluded(Question q, Response answer, QuestionCondition rc, boolean include)
  {
    ArrayList choiceItems = rc.getOptions();
    if(choiceItems == null || choiceItems.size() == 0)
      return false;

    // A position of exactly -1 is not below -1, so it is still compared against the options.
    int value = ((RatingResponse)answer).getSelectedPosition();
    if(value < -1) // always excluded when include, else included
    {
      if(include)
        return true;
      else
        return false;
    }

    if(include)
    {
      boolean match = false;
      for(int index = 0; index < choiceItems.size(); index++)
      {
        QuestionConditionOption intitem = (QuestionConditionOption)choiceItems.get(index);
        if(intitem.getPosition1() == value)
        {
          match = true;
          break;
        }
      }

      if(!match)
          return true; // excluded
    }
    else
    {
      for(int index = 0; index < choiceItems.size(); index++)
      {
        QuestionConditionOption intitem = (QuestionConditionOption)choiceItems.get(index);
        if(intitem.getPosition1() == value)
          return true; // excluded
      }
    }

    return false;
  }

  /**
   * Tests a numeric answer against the range in the condition's first option only, ignoring any
   * further options. A bound is active unless it holds its sentinel: Long.MIN_VALUE or
   * Long.MAX_VALUE for numeric type 1, Double.MIN_VALUE or Double.MAX_VALUE otherwise.
   */
  private boolean isNumericExcluded(Question q, Response answer, QuestionCondition rc, boolean include)
  {
    ArrayList choiceItems = rc.getOptions();
    if(choiceItems == null || choiceItems.size() == 0)
      return false;

    QuestionNumeric nq = (QuestionNumeric)q;

    NumericResponse an = (NumericResponse)answer;
    QuestionConditionOption rule = (QuestionConditionOption)choiceItems.get(0);

    ResponseValue option = an.getNumericValue();
    // An answer counts as present unless it is null or both its long and double values hold their
    // MIN_VALUE sentinels. A missing answer excludes only in include mode.
    if(option != null && (option.getLongValue() != Long.MIN_VALUE || option.getDoubleValue() != Double.MIN_VALUE))
    {
      boolean match = false;
      boolean match2 = false;
      // For example, a long range of 10 to 20 in include mode keeps 15 and excludes 25, because 25
      // > 20 clears match2.
      if(include)
      {
        // default value is to include it. hence, if any of the tests does not fail, it should be included
        match = true;
        match2 = true;

        if(nq.getNumericType() == 1)
        {
          long rg1 = rule.getLongValue1();
          long rg2 = rule.getLongValue2();
          long guess = option.getLongValue();
          boolean test2 = (rg2 < Long.MAX_VALUE);
          boolean test1 = (rg1 > Long.MIN_VALUE);

          // first test
          if(test1 && guess < rg1)
            match = false;

          // second test
          if(test2 && guess > rg2)
            match2 = false;
        }
        else
        {
          double rg1 = rule.getDoubleValue1();
          double rg2 = rule.getDoubleValue2();
          double guess = option.getDoubleValue();
          boolean test2 = (rg2 != Double.MAX_VALUE);
          boolean test1 = (rg1 != Double.MIN_VALUE);

          // first test
          if(test1 && guess < rg1)
            match = false;

          // second test
          if(test2 && guess > rg2)
            match2 = false;
        }

        if(match && match2)
          return false;
        else
          return true;
      }
      else
      {
        // Other modes invert the range: a value below rg1 or above rg2 sets match and is kept, so
        // 15 in the range 10 to 20 is excluded. With no active bound, match stays false and every
        // answer is excluded.
        if(nq.getNumericType() == 1)
        {
          long rg1 = rule.getLongValue1();
          long rg2 = rule.getLongValue2();
          long guess = option.getLongValue();
          boolean test2 = (rg2 < Long.MAX_VALUE);
          boolean test1 = (rg1 > Long.MIN_VALUE);

          // first test
          if(test1 && guess < rg1)
            match = true;

          // second test
          if(test2 && guess > rg2)
            match = true;
        }
        else
        {
          double rg1 = rule.getDoubleValue1();
          double rg2 = rule.getDoubleValue2();
          double guess = option.getDoubleValue();
          boolean test2 = (rg2 != Double.MAX_VALUE);
          boolean test1 = (rg1 != Double.MIN_VALUE);

          // first test
          if(test1 && guess < rg1)
            match = true;

          // second test
          if(test2 && guess > rg2)
            match = true;
        }

        if(match)
          return false;
        else
          return true;
      }
    }
    else
    {
      if(include)
        return true;
      else
        return false;
    }
  }

  /**
   * Tests which options are set on a multiple-choice answer, using each option's first position.
   * Condition type 0, or a single option, needs any listed option to be set, and type 2 needs all
   * of them. Include mode excludes on a failed test and other modes on a passed one.
   */
  private boolean isChoiceExcluded(Question q, Response answer, QuestionCondition rc, boolean include)
  {
    ArrayList choiceItems = rc.getOptions();
    if(choiceItems == null || choiceItems.size() == 0)
      return false;

    MultipleResponse an = (MultipleResponse)answer;
    if(an == null || an.isEmpty())
    {
      if(include)
        return true; // excluded in include mode only
      else
        return false;
    }
    else
    {
      int choiceLength = rc.getConditionType();
      int itemLength = choiceItems.size();

      boolean match = false;
      // Any other condition type with more than one option falls through and never excludes.
      if(choiceLength == 0 || itemLength == 1)
      {
        // singular selections
        boolean match2 = false;

        for(int index = 0; index < itemLength; index++)
        {
          QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
          if(an.getOptionValue(item.getPosition1()))
          {
            match2 = true;
          }
        }

        if(include)
        {
          if(!match2)
            return true;
        }
        else
        {
          if(match2)
            return true;
        }

        return false;
      }
      else if(choiceLength == 2)
      {
        // multiple selection
        match = true;

        for(int index = 0; index < itemLength; index++)
        {
          QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
          if(!an.getOptionValue(item.getPosition1()))
            match = false;
        }

        if(include)
        {
          if(!match)
            return true;
        }
        else
        {
          if(match)
            return true;
        }

        return false;
      }

    }

    return false;
  }

  /**
   * Matches options by text value through isSelected. Condition type 0 needs any option selected
   * and type 2 needs all of them. Any other type never excludes, even with a single option.
   */
  private boolean isDropdownExcluded(Question q, Response answer, QuestionCondition rc, boolean include)
  {
    ArrayList choiceItems = rc.getOptions();
    if(choiceItems == null || choiceItems.size() == 0)
      return false;

    DropdownResponse an = (DropdownResponse)answer;
    int choiceLength = rc.getConditionType();
    int itemLength = choiceItems.size();

    if(an == null || an.isEmpty())
    {
      if(include)
        return true; // excluded in include mode only
      else
        return false;
    }

    if(choiceLength == 0)
    {
      // singular selections
      boolean match = false;

      for(int index = 0; index < itemLength; index++)
      {
        QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
        if(an.isSelected(item.getTextValue()))
        {
          match = true;
        }
      }

      if(include)
      {
        if(!match)
          return true;
      }
      else
      {
        if(match)
          return true;
      }

      return false;
    }
    else if(choiceLength == 2)
    {
      // multiple selection
      boolean match = true;

      for(int index = 0; index < itemLength; index++)
      {
        QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
        if(!an.isSelected(item.getTextValue()))
          match = false;
      }

      if(include)
      {
        if(!match)
          return true;
      }
      else
      {
        if(match)
          return true;
      }

      return false;
    }

    return false;
  }

  /**
   * Same rules as the dropdown check, except that an option matches when the answer has a non-null
   * cell at the option's first and second positions.
   */
  private boolean isMatrixExcluded(Question q, Response answer, QuestionCondition rc, boolean include)
  {
    ArrayList choiceItems = rc.getOptions();
    if(choiceItems == null || choiceItems.size() == 0)
      return false;

    MatrixResponse an = (MatrixResponse)answer;
    int choiceLength = rc.getConditionType();
    int itemLength = choiceItems.size();

    if(an == null || an.isEmpty())
    {
      if(include)
        return true; // excluded in include mode only
      else
        return false;
    }

    if(choiceLength == 0)
    {
      // singular selections
      boolean match = false;

      for(int index = 0; index < itemLength; index++)
      {
        QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
        if(an.getCell(item.getPosition1(), item.getPosition2()) != null)
        {
          match = true;
        }
      }

      if(include)
      {
        if(!match)
          return true;
      }
      else
      {
        if(match)
          return true;
      }

      return false;
    }
    else if(choiceLength == 2)
    {
      // multiple selection
      boolean match = true;

      for(int index = 0; index < itemLength; index++)
      {
        QuestionConditionOption item = (QuestionConditionOption)choiceItems.get(index);
        if(an.getCell(item.getPosition1(), item.getPosition2()) == null)
          match = false;
      }

      if(include)
      {
        if(!match)
          return true;
      }
      else
      {
        if(match)
          return true;
      }

      return false;
    }

    return false;
  }

  /**
   * Return bean when report is excluded from this respondent.
   */
  public class ExcludeBean
  {
    /**
     * Whether a filter rejected the respondent. This is an inner class, so creating one needs a
     * ReportBuilder instance.
     */
    boolean excluded;
    /**
     * Holds checkRest at the moment of a question exclusion, true for date, day and language
     * rejections, and false when nothing excluded.
     */
    boolean keep;

    public ExcludeBean(boolean excluded, boolean keep)
    {
      this.excluded = excluded;
      this.keep = keep;
    }

    public boolean isExcluded()
    {
      return excluded;
    }

    public void setExcluded(boolean excluded)
    {
      this.excluded = excluded;
    }

    public boolean isKeep()
    {
      return keep;
    }

    public void setKeep(boolean keep)
    {
      this.keep = keep;
    }
  }
}
