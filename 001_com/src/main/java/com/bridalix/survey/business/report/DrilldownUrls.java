/*
 * Builds drilldown report URLs from a loaded ReportDefinition and a survey question, reads such a
 * URL back into a DrilldownBean, and checks, converts and describes that bean. Each build method
 * returns null when the report is not loaded or its query already constrains the same question,
 * option, value, cell or narrow range. Each build method writes its pairs through buildBaseUrl and
 * appendLongParam or appendStringParam. parseBean, describeBean, buildDescription and
 * isValidDrilldown all use the same name keys and the same TYPE_ codes. buildDrilldownQuery turns
 * a bean into a one-condition ReportFilter, and buildTitle feeds a parsed URL into
 * buildDescription.
 */
package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Builds, describes and parses the URLs of drilldown report requests.
 *          
 * @see DrilldownBean
 */
public class DrilldownUrls
{
  /**
   * Shared by every static method here: info for drilldowns that are rejected or have an unknown
   * type, warn for encoding failures and description failures.
   */
  protected static Logger LOG = Logger.getLogger(I.I_2.I(354077));

  /**
   * Target type codes that buildBaseUrl writes into the URL and that isValidDrilldown,
   * describeBean and buildDescription each switch on; a code outside 1 to 6 only reaches their
   * default branches.
   */
  public static final int TYPE_MAIN = 1;
  public static final int TYPE_MULTIPLE_ON = 2;
  public static final int TYPE_RANGE = 3;
  public static final int TYPE_TEXT = 4;
  public static final int TYPE_OPTION_TEXT = 5;
  public static final int TYPE_PARENT = 6;
  
  public static final String REPORT_URL_PATH = "/rpt.do?a=rpt";
  
  private static final String DRILLDOWN_URL_PATH = "/rpt.do?a=rptd";

  public static final String PARAM_REPORT_ID = "rid";
  public static final String PARAM_PARENT_ID = "pid";
  public static final String PARAM_QUESTION_ID = "qid";
  public static final String PARAM_MAIN_REPORT_ID = "tt";
  public static final String PARAM_P1 = "p1";
  public static final String PARAM_P2 = "p2";
  public static final String PARAM_LEVEL1 = "lv1";
  public static final String PARAM_LEVEL2 = "lv2";
  public static final String PARAM_DOUBLE_VALUE1 = "dv1";
  public static final String PARAM_DOUBLE_VALUE2 = "dv2";
  public static final String PARAM_TEXT_VALUE = "tv";
  public static final String PARAM_RFT = "rft";
  
  /**
   * Creates an URL that takes the user to a main level report for this question. If the question
   * is already a part of the report's query or the report is not loaded yet, returns null.
   */
  public static String buildMainReportUrl(ReportDefinition def, QuestionRating question, int position) {
    // The loaded check comes before any look at the definition's groups, so an unloaded report
    // never gets a link.
    if (!def.isLoaded())
      return null;
    if (containsQuestion(def, question.getQuestionId()))
      return null;
    StringBuffer b = buildBaseUrl(def, question, TYPE_MAIN);
    // Written under the name key that parseBean reads into position1.
    appendLongParam(b, I.I_2.I(354153), position);
    return b.toString();
  }

  /**
   * Creates an URL that takes the user to a level 1 report for the given multiple choice question and
   * option position. If the question is already a part of the report's query or the report is not
   * loaded yet, returns null.
   */
  public static String buildMultipleOnUrl(ReportDefinition def, QuestionMultiple question, int position) {
    if (!def.isLoaded())
      return null;
    if (containsOption(def, question, position))
      return null;
    StringBuffer b = buildBaseUrl(def, question, TYPE_MULTIPLE_ON);
    appendLongParam(b, I.I_2.I(354153), position);
    // The level pair goes last, after the option position; appendLevel works on the finished
    // string.
    return appendLevel(b.toString(), 1);
  }
  
  /**
   * Creates an URL that takes the user to a level 1 report for the given text question and value.
   * If the question is already a part of the report's query or the report is not loaded yet,
   * returns null.
   */
  public static String buildTextUrl(ReportDefinition def, QuestionDropdown question, String value) {
    if (!def.isLoaded())
      return null;
    // For a dropdown without multiple selection, any existing constraint on the question blocks
    // the link. With multiple selection, only a constraint that already holds this exact text
    // blocks it.
    if (containsValue(def, question.getDropdown(), question.getQuestionId(), value))
      return null;
    StringBuffer b = buildBaseUrl(def, question, TYPE_TEXT);
    // The value is URL-encoded so spaces and delimiters cannot split the pair; parseBean reverses
    // this through decodeParam.
    appendStringParam(b, I.I_2.I(354159), encodeParam(value));
    return appendLevel(b.toString(), 1);
  }
  
  /**
   * Creates an URL that takes the user to a level 1 report for the given numeric question and
   * value range. If the question is already a part of the report's query or the report is not
   * loaded yet, returns null.
   */
  public static String buildRangeUrl(ReportDefinition def, QuestionNumeric question, double value1, double value2) {
    if (!def.isLoaded())
      return null;
    if (containsRange(def, question, value1, value2))
      return null;
    StringBuffer b = buildBaseUrl(def, question, TYPE_RANGE);
    // Numeric type 1 writes whole-number bounds under the keys parseBean reads into longValue1 and
    // longValue2. The cast truncates toward zero, so 3.9 and 7.2 become 3 and 7.
    if (question.getNumericType() == 1) { 
      appendLongParam(b, I.I_2.I(354162), (long) value1);
      appendLongParam(b, I.I_2.I(354166), (long) value2);
    }
    else {
      // Other numeric types write the bounds as encoded decimal text under the keys parseBean
      // reads into doubleValue1 and doubleValue2, for example 2.5 becomes "2.5".
      appendStringParam(b, I.I_2.I(354170), encodeParam("" + value1));
      appendStringParam(b, I.I_2.I(354174), encodeParam("" + value2));
    }
    return appendLevel(b.toString(), 1);
  }

  /**
   * Creates an URL that takes the user to a level 1 report for the given matrix question cell.
   * If the question is already a part of the report's query or the report is not
   * loaded yet, returns null.
   */
  public static String buildOptionTextUrl(ReportDefinition def, QuestionMatrix question, int option, int row) {
    if (!def.isLoaded())
      return null;
    // A link is refused only when both the option and the row already appear together in one
    // condition option.
    if (containsCell(def, question.getQuestionId(), option, row))
      return null;
    StringBuffer b = buildBaseUrl(def, question, TYPE_OPTION_TEXT);
    // The option becomes position1 and the row becomes position2 when parsed, matching the order
    // validateOptionText and buildDescription expect.
    appendLongParam(b, I.I_2.I(354153), option);
    appendLongParam(b, I.I_2.I(354156), row);
    return appendLevel(b.toString(), 1);
  }

  /**
   * Returns true only for a positive question id that names a question in the survey and passes
   * the validator for the bean's target type. Any exception from the lookup or a validator is
   * logged with the bean's description and turned into false.
   */
  public static boolean isValidDrilldown(SurveyProxy survey, DrilldownBean bean) {
    try {
      // Find the target question of the drilldown
      if (bean.getQuestionId() <= 0)
        return false;
      // The question may be missing if the survey changed after the link was made; null ends
      // validation here.
      Question question = Utilities.findQuestion(survey.getQuestions(), bean.getQuestionId());
      if (question == null)
        return false;
      switch (bean.getTargetType()) {
        case DrilldownUrls.TYPE_MAIN : 
          return validateMainReport(bean, question);
        case DrilldownUrls.TYPE_MULTIPLE_ON :
          return validateMultipleOn(bean, question);
        case DrilldownUrls.TYPE_RANGE :
          return validateRange(bean, question);
        case DrilldownUrls.TYPE_TEXT :
          return validateTextValue(bean, question);
        case DrilldownUrls.TYPE_OPTION_TEXT:
          return validateOptionText(bean, question);
        case DrilldownUrls.TYPE_PARENT:
          return validateParent(bean, question);
        default : 
          // An unknown target type is logged with the full bean so the bad link can be traced.
          LOG.info(I.I_2.I(355472) + bean.getTargetType() + I.I_2.I(355323) + describeBean(bean));
          return false;
      }
    }
    catch (Exception e) {
      LOG.info(I.I_2.I(355503) + describeBean(bean));
      LOG.info(I.I_2.I(355544) + Utilities.getStackTraceAsString(e));
      return false;
    }
  }
  
  /**
   * Every value field of the bean is copied into one condition option, whatever the target type.
   * The option sits in one condition for the bean's question, inside one filter, so the result
   * narrows a report to exactly this drilldown. Filter and condition types are both set to 0.
   */
  public static ReportFilter buildDrilldownQuery(DrilldownBean bean) {
    ReportFilter filter = new ReportFilter();
    filter.setFilterName(I.I_2.I(355435));
    filter.setFilterType(0);
    QuestionCondition constr = new QuestionCondition();
    constr.setConditionName(I.I_2.I(355452));
    constr.setConditionType(0);
    constr.setQuestionId(bean.getQuestionId());
    QuestionConditionOption item = new QuestionConditionOption();
    item.setDoubleValue1(bean.getDoubleValue1());
    item.setDoubleValue2(bean.getDoubleValue2());
    item.setLongValue1(bean.getLongValue1());
    item.setLongValue2(bean.getLongValue2());
    item.setPosition1(bean.getPosition1());
    item.setPosition2(bean.getPosition2());
    item.setTagFieldPosition(bean.getTagFieldPosition());
    item.setTextValue(bean.getTextValue());
    constr.addOption(item);
    filter.addQuestion(constr);
    return filter;
  }

  /**
   * Renders the bean as name/value pairs. Each pair is followed by the same pair separator that
   * appendLongParam writes and uses the same name keys that parseBean reads, so the result is in
   * query form. The common ids and the target type always appear, and then only the fields that
   * belong to that type.
   */
  public static String describeBean(DrilldownBean bean) {
    StringBuffer b = new StringBuffer();
    b.append(I.I_2.I(354138)).append(I.I_2.I(3100)).append(bean.getMainReportId());
    b.append(I.I_2.I(3692));
    b.append(I.I_2.I(354142)).append(I.I_2.I(3100)).append(bean.getParentReportId());
    b.append(I.I_2.I(3692));
    b.append(I.I_2.I(354146)).append(I.I_2.I(3100)).append(bean.getQuestionId());
    b.append(I.I_2.I(3692));
    b.append(I.I_2.I(354150)).append(I.I_2.I(3100)).append(bean.getTargetType());
    b.append(I.I_2.I(3692));
    // Parent and unknown types add nothing.
    switch (bean.getTargetType()) {
      case DrilldownUrls.TYPE_MAIN : 
        b.append(I.I_2.I(354153)).append(I.I_2.I(3100)).append(bean.getPosition1());
        b.append(I.I_2.I(3692));
        break;
      case DrilldownUrls.TYPE_MULTIPLE_ON :
        b.append(I.I_2.I(354153)).append(I.I_2.I(3100)).append(bean.getPosition1());
        b.append(I.I_2.I(3692));
        break;
      case DrilldownUrls.TYPE_RANGE :
        // A bound equal to Long.MIN_VALUE or Long.MAX_VALUE is left out, so a range with no lower
        // bound lists only its upper bound.
        if (bean.getLongValue1() > Long.MIN_VALUE) {
          b.append(I.I_2.I(354162)).append(I.I_2.I(3100)).append(bean.getLongValue1());
          b.append(I.I_2.I(3692));
        }
        if (bean.getLongValue2() < Long.MAX_VALUE) {
          b.append(I.I_2.I(354166)).append(I.I_2.I(3100)).append(bean.getLongValue2());
          b.append(I.I_2.I(3692));
        }
        // The double bounds are encoded like in buildRangeUrl so the decimal text stays inside its
        // pair.
        if (bean.getDoubleValue1() != Double.MIN_VALUE) {
          b.append(I.I_2.I(354170)).append(I.I_2.I(3100)).append(encodeParam("" + bean.getDoubleValue1()));
          b.append(I.I_2.I(3692));
        }
        if (bean.getDoubleValue2() < Double.MAX_VALUE) {
          b.append(I.I_2.I(354174)).append(I.I_2.I(3100)).append(encodeParam("" + bean.getDoubleValue2()));
          b.append(I.I_2.I(3692));
        }
        break;
      case DrilldownUrls.TYPE_TEXT :
        b.append(I.I_2.I(354159)).append(I.I_2.I(3100)).append(encodeParam(bean.getTextValue()));
        b.append(I.I_2.I(3692));
        break;
      case DrilldownUrls.TYPE_OPTION_TEXT:
        b.append(I.I_2.I(354153)).append(I.I_2.I(3100)).append(bean.getPosition1());
        b.append(I.I_2.I(3692));
        b.append(I.I_2.I(354156)).append(I.I_2.I(3100)).append(bean.getPosition2());
        b.append(I.I_2.I(3692));
        break;
      case DrilldownUrls.TYPE_PARENT:
        break;
      default : 
        break;
    }
    return b.toString();
  }
  
  /**
   * Return a human-readable description of a drilldown.
   */
  public static String buildDescription(SurveyProxy survey, String baseString, Locale locale, DrilldownBean bean) {
    StringBuffer descr = new StringBuffer(baseString);
    descr.append(I.I_2.I(3201)).append(I.I_2.I(2851));
    try {
      int qIndex = Utilities.findQuestionIndex(survey, bean.getQuestionId());
      Question baseQuestion = survey.getQuestionAt(qIndex);
      descr.append(Utilities.getMessage(I.I_2.I(189927), locale)).append(I.I_2.I(2851)).append(qIndex);
      descr.append(I.I_2.I(2851)).append(I.I_2.I(98914)).append(I.I_2.I(2851));
      // position1 is read once, but only the main and multiple-on branches use this local.
      int position = bean.getPosition1();
      switch (bean.getTargetType()) {
        case DrilldownUrls.TYPE_MAIN :
          // This cast assumes the target type matches the question's class. isValidDrilldown
          // checks this through getQuestionType.
          QuestionRating ratingQuestion = (QuestionRating) baseQuestion;
          descr.append(Utilities.getMessage(I.I_2.I(355097), locale)).append(I.I_2.I(2851));
          // Show a more useful value if this is a label
          if (position == -1)
            descr.append(I.I_2.I(333343)).append(ratingQuestion.getNALabel()).append(I.I_2.I(333343));
          else if (position == ratingQuestion.getRatingStartLevel())
            descr.append(I.I_2.I(333343)).append(ratingQuestion.getMinText()).append(I.I_2.I(333343));
          else if (position == ratingQuestion.getRatingLevel())
            descr.append(I.I_2.I(333343)).append(ratingQuestion.getMaxText()).append(I.I_2.I(333343));
          else
            descr.append(position);
          break;
        case DrilldownUrls.TYPE_MULTIPLE_ON :
          QuestionMultiple choiceQuestion = (QuestionMultiple) baseQuestion;
          // The bean's position1 picks the option whose text is quoted.
          QuestionMultipleOption option = choiceQuestion.getOption(position);
          descr.append(Utilities.getMessage(I.I_2.I(355147), locale)).append(I.I_2.I(2851));
          descr.append(I.I_2.I(333343)).append(option.getText()).append(I.I_2.I(333343));
          break;
        case DrilldownUrls.TYPE_RANGE :
          QuestionNumeric numQuestion = (QuestionNumeric) baseQuestion;
          descr.append(Utilities.getMessage(I.I_2.I(355173), locale)).append(I.I_2.I(2851));
          // Integer numeric questions print the long bounds and others the double bounds. An unset
          // upper bound is omitted, so only the lower value appears.
          if (numQuestion.getNumericType() == 1) {
            if (bean.getLongValue1() > Long.MIN_VALUE)
              descr.append(bean.getLongValue1());
            if (bean.getLongValue2() < Long.MAX_VALUE)
              descr.append(I.I_2.I(2851)).append(I.I_2.I(98914)).append(I.I_2.I(2851)).append(bean.getLongValue2());
          } else {
            if (bean.getDoubleValue1() != Double.MIN_VALUE)
              descr.append(bean.getDoubleValue1());
            if (bean.getDoubleValue2() < Double.MAX_VALUE)
              descr.append(I.I_2.I(2851)).append(I.I_2.I(98914)).append(I.I_2.I(2851)).append(bean.getDoubleValue2());
          }
          break;
        case DrilldownUrls.TYPE_TEXT :
          descr.append(Utilities.getMessage(I.I_2.I(355121), locale)).append(I.I_2.I(2851));
          descr.append(I.I_2.I(333343)).append(bean.getTextValue()).append(I.I_2.I(333343));
          break;
        case DrilldownUrls.TYPE_OPTION_TEXT:
          descr.append(Utilities.getMessage(I.I_2.I(355222), locale)).append(I.I_2.I(2851));
          // The option position comes first, then the row position.
          descr.append(bean.getPosition1()).append(I.I_2.I(3042)).append(bean.getPosition2());
          break;
        case DrilldownUrls.TYPE_PARENT:
          // Shows position1, not tagFieldPosition, which is the field validateParent checks.
          descr.append(Utilities.getMessage(I.I_2.I(355198), locale)).append(I.I_2.I(2851));
          descr.append(bean.getPosition1());
          break;
        default :
          LOG.info(I.I_2.I(355246) + bean.getTargetType() + I.I_2.I(355323)
              + describeBean(bean));
          break;
      }
    } catch (Exception e) {
      LOG.warn(I.I_2.I(355340) + Utilities.getStackTraceAsString(e));
    }
    return descr.toString();
  }

  /**
   * Parses the URL's pairs into a bean and describes it under a localized heading. The result is
   * cut to 100 characters. Unknown names in the URL are ignored by parseBean.
   */
  protected static String buildTitle(SurveyProxy survey, Locale locale, String drilldownUrl) {
    DrilldownBean bean = parseBean(drilldownUrl);
    return Utilities.truncate(buildDescription(survey, Utilities.getMessage(I.I_2.I(355080), locale), locale,
        bean), 100);
  }

  protected static String buildFullUrl(String query) {
    // The base URL and the report path are followed by the pair separator and the caller's query.
    return SystemGlobals.getSystemBaseUrl() + I.I_2.I(355061) + I.I_2.I(3692) + query;
  }

  protected static String appendLevel(String url, int level) {
    // Adds one more pair naming the drilldown level; for level 1 the URL ends with the level name,
    // the delimiter and 1.
    return url + I.I_2.I(3692) + I.I_2.I(355076) + I.I_2.I(3100) + level;
  }

  // Constructs a base URL, adding the base and report path, the report ids, the target type and the question id
  private static StringBuffer buildBaseUrl(ReportDefinition def, Question question, int type) {
    // The first id pair, which parseBean reads as the main report id, holds the survey id when the
    // definition is in state zero and its creation time otherwise. The survey id is also always
    // written under the key parseBean reads as the parent report id. The type and question id
    // follow.
    StringBuffer b = new StringBuffer();
    b.append(SystemGlobals.getSystemBaseUrl()).append(I.I_2.I(355061));
    if (def.isStateZero())
      appendLongParam(b, I.I_2.I(354138), def.getSurveyId());
    else
      appendLongParam(b, I.I_2.I(354138), def.getCreatedTime());
    appendLongParam(b, I.I_2.I(354142), def.getSurveyId());
    appendLongParam(b, I.I_2.I(354150), type);
    appendLongParam(b, I.I_2.I(354146), question.getQuestionId());
    return b;
  }

  private static void appendLongParam(StringBuffer b, String name, long value) {
    // The separator comes before each pair, so the first pair is also separated from the path.
    b.append(I.I_2.I(3692)).append(name).append(I.I_2.I(3100)).append(value);
  }

  private static void appendStringParam(StringBuffer b, String name, String value) {
    // The value is appended as given; callers pass it through encodeParam first.
    b.append(I.I_2.I(3692)).append(name).append(I.I_2.I(3100)).append(value);
  }

  // Returns true if the report definition's query already contains a constraint on the question.
  private static boolean containsQuestion(ReportDefinition def, long questionId) {
    // Any constraint on the question counts, whatever options it holds.
    if (findConstraint(def, questionId) != null)
      return true;
    return false;
  }
  
  /**
   * A single-choice question is blocked by any constraint on it. A multiple-selection question is
   * blocked only when its constraint already holds an option at this position.
   */
  private static boolean containsOption(ReportDefinition def, QuestionMultiple question, int localPosition) {
    if (!question.getMultipleOn())
      return containsQuestion(def, question.getQuestionId());
    QuestionCondition constraint = findConstraint(def, question.getQuestionId());
    if (constraint == null)
      return false;
    // Now, see if this constraint contains this exact item
    QuestionConditionOption item = constraint.getOptionByPosition(localPosition);
    if (item != null)
      return true;
    return false;
  }

  private static boolean containsValue(ReportDefinition def, Dropdown question, long questionId, String value) {
    if (!question.getMultipleOn())
      return containsQuestion(def, questionId);
    QuestionCondition constraint = findConstraint(def, questionId);
    if (constraint == null)
      return false;
    // Now, see if this constraint contains this exact item
    QuestionConditionOption item = constraint.getOptionByText(value);
    if (item != null)
      return true;
    return false;
  }

  /**
   * Scans every filter and every constraint for the question. Returns true as soon as one of them
   * holds an option matching both positions; other constraints on the same question are still
   * checked.
   */
  private static boolean containsCell(ReportDefinition def, long questionId, int position1, int position2) {
    // Loop through the filters
    ArrayList list = def.getGroups();
    for (int i = 0; i < def.getGroupCount(); i++) {
      // For each filter, get the array of constraints
      ArrayList constrs = ((ReportFilter) list.get(i)).getQuestions();

      // Loop through the constraints for this filter
      for (int j = 0; j < constrs.size(); j++) {
        QuestionCondition constraint = (QuestionCondition) constrs.get(j);
        if (constraint.getQuestionId() == questionId) {
          // Found a constraint that selects this question
          QuestionConditionOption item = constraint.getOptionByPositions(position1, position2);
          if (item != null)
            return true;
        }
      }
    }
    return false;
  }

  /**
   * Needs an existing constraint on the question. Blocks only integer questions whose truncated
   * bounds differ by at most 1. For example, 4.0 to 5.0 gives 1 and is blocked, while 4.0 to 10.0
   * gives 6 and still gets a link. Non-integer questions are never blocked here.
   */
  private static boolean containsRange(ReportDefinition def, QuestionNumeric question, double value1, double value2) {
    QuestionCondition constraint = findConstraint(def, question.getQuestionId());
    if (constraint == null)
      return false;
    if (question.isIntegerType() && ((long) value2 - (long) value1) <= 1)
      return true;
    return false;
  }

  /**
   * Returns the first constraint for the question in group order, or null. Group count comes from
   * getGroupCount, while entries are read from the getGroups list.
   */
  private static QuestionCondition findConstraint(ReportDefinition def, long questionId) {
    // Loop through the filters
    ArrayList list = def.getGroups();
    for (int i = 0; i < def.getGroupCount(); i++) {
      // For each filter, get the array of constraints
      ReportFilter filter = (ReportFilter) list.get(i);
      ArrayList constrs = filter.getQuestions();
      // A filter with a null constraint list ends the search with null, so later filters are not
      // checked.
      if (constrs == null)
        return null;
      // Loop through the constraints for this filter
      for (int j = 0; j < constrs.size(); j++) {
        QuestionCondition constraint = (QuestionCondition) constrs.get(j);
        if (constraint.getQuestionId() == questionId)
          return constraint;
      }
    }
    return null;
  }
  
  // Decodes a URL parameter value using the system character encoding
  private static String decodeParam(String param) {
    try {
      return URLDecoder.decode(param, SystemGlobals.getCharacterEncoding());
    }
    catch (UnsupportedEncodingException e) {
      LOG.warn(I.I_2.I(354971) + param + I.I_2.I(355034) + Utilities.getStackTraceAsString(e));
      return param; 
    }
  }

  // Convert any parameter string to an URL-compatible codes (no spaces etc.)
  private static String encodeParam(String param) {
    // On an unsupported system encoding, the failure is logged and the value is returned
    // unencoded.
    try {
      return URLEncoder.encode(param, SystemGlobals.getCharacterEncoding());
    }
    catch (UnsupportedEncodingException e) {
      LOG.warn(I.I_2.I(354881) + param + I.I_2.I(354943) + Utilities.getStackTraceAsString(e));
      return param; 
    }
  }
    
  /**
   * Rejects a non-rating question. Position -1 is allowed because buildDescription shows it as the
   * N/A label, while anything lower is rejected.
   */
  private static boolean validateMainReport(DrilldownBean bean, Question question) {
    // Each validator first requires the question's getQuestionType code that matches its target
    // type: 1 for main, 2 for range, 3 for multiple-on, 4 for option text and 5 for text.
    if (question.getQuestionType() != Question.QUESTION_RATING) {
      LOG.info(I.I_2.I(354770) + describeBean(bean));
      return false;
    }
    if (bean.getPosition1() < -1) {
      LOG.info(I.I_2.I(354835) + describeBean(bean));
      return false;
    }
    return true;
  }

  /**
   * Needs a dropdown question and a text value that is neither null nor empty.
   */
  private static boolean validateTextValue(DrilldownBean bean, Question question) {
    if (question.getQuestionType() != Question.QUESTION_DROPDOWN) {
      LOG.info(I.I_2.I(354651) + describeBean(bean));
      return false;
    }
    if (Utilities.isNullOrEmpty(bean.getTextValue())) {
      LOG.info(I.I_2.I(354718) + describeBean(bean));
      return false;
    }
    return true;
  }
  
  /**
   * Needs a multiple choice question and a position of zero or more; the range check on the option
   * list is not done here.
   */
  private static boolean validateMultipleOn(DrilldownBean bean, Question question) {
    if (question.getQuestionType() != Question.QUESTION_MULTIPLE) {
      LOG.info(I.I_2.I(354529) + describeBean(bean));
      return false;
    }
    // Also, it must contain a specific option position
    if (bean.getPosition1() < 0) {
      LOG.info(I.I_2.I(354603) + describeBean(bean));
      return false;
    }
    return true;
  }

  /**
   * Needs a matrix question with both the option position and the row position at zero or more.
   */
  private static boolean validateOptionText(DrilldownBean bean, Question question) {
    if (question.getQuestionType() != Question.QUESTION_MATRIX) {
      LOG.info(I.I_2.I(354409) + describeBean(bean));
      return false;
    }
    // Also, it must contain a specific position
    if (bean.getPosition1() < 0 || bean.getPosition2() < 0) {
      LOG.info(I.I_2.I(354474) + describeBean(bean));
      return false;
    }
    return true;
  }
  
  /**
   * Needs a question with at least one tag field and a tag field position of zero or more.
   */
  private static boolean validateParent(DrilldownBean bean, Question question) {
    // A parent drilldown checks the question's tag field count rather than its getQuestionType
    // code.
    if (question.getTagFieldCount() <= 0) {
      LOG.info(I.I_2.I(354293) + describeBean(bean));
      return false;
    }
    if (bean.getTagFieldPosition() < 0) {
      LOG.info(I.I_2.I(354361) + describeBean(bean));
      return false;
    }
    return true;
  }
  
  /**
   * Needs a numeric question. The cast below relies on that check. Integer questions must have
   * both long bounds set, and others both double bounds, where set means different from the MIN or
   * MAX value.
   */
  private static boolean validateRange(DrilldownBean bean, Question question) {
    if (question.getQuestionType() != Question.QUESTION_NUMERIC) {
      LOG.info(I.I_2.I(354178) + describeBean(bean));
      return false;
    }
    // Also, it must contain a specific range
    if (((QuestionNumeric) question).getNumericType() == 1) {
      if (bean.getLongValue1() == Long.MIN_VALUE || bean.getLongValue2() == Long.MAX_VALUE) {
        LOG.info(I.I_2.I(354244) + describeBean(bean));
        return false;
      }
    } else {
      if (bean.getDoubleValue1() == Double.MIN_VALUE || bean.getDoubleValue2() == Double.MAX_VALUE) {
        LOG.info(I.I_2.I(354244) + describeBean(bean));
        return false;
      }
    }
    return true;
  }

  /**
   * Splits the string on the pair separator and reads each name up to the first delimiter. Tokens
   * without a delimiter and unknown names are skipped, and a repeated name overwrites the earlier
   * value. A malformed number throws NumberFormatException out of this method. Only the text value
   * is URL-decoded; other values are parsed as given.
   */
  private static DrilldownBean parseBean(String query) {
    DrilldownBean bean = new DrilldownBean();
    StringTokenizer st = new StringTokenizer(query, I.I_2.I(3692));
    while (st.hasMoreTokens()) {
      String name_value = st.nextToken();
      int eq = name_value.indexOf(I.I_2.I(3100));
      if (eq < 0)
        continue;
      String name = name_value.substring(0, eq);
      String value = name_value.substring(eq + 1, name_value.length());
      
      if (name.equals(I.I_2.I(354138)))
      	bean.setMainReportId(Long.parseLong(value));
      else if (name.equals(I.I_2.I(354142)))
        bean.setParentReportId(Long.parseLong(value));
      else if (name.equals(I.I_2.I(354146)))
        bean.setQuestionId(Long.parseLong(value));
      else if (name.equals(I.I_2.I(354150)))
        bean.setTargetType(Integer.parseInt(value));
      else if (name.equals(I.I_2.I(354153)))
        bean.setPosition1(Integer.parseInt(value));
      else if (name.equals(I.I_2.I(354156)))
        bean.setPosition2(Integer.parseInt(value));
      else if (name.equals(I.I_2.I(354159)))
      	bean.setTextValue(decodeParam(value));
      else if (name.equals(I.I_2.I(354162)))
        bean.setLongValue1(Long.parseLong(value));
      else if (name.equals(I.I_2.I(354166)))
        bean.setLongValue2(Long.parseLong(value));
      else if (name.equals(I.I_2.I(354170)))
        bean.setDoubleValue1(Double.parseDouble(value));
      else if (name.equals(I.I_2.I(354174)))
        bean.setDoubleValue2(Double.parseDouble(value));
    }
    return bean;
  }
}
