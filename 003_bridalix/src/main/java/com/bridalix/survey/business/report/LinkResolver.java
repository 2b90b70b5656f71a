package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionCondition;
import com.bridalix.survey.business.QuestionConditionOption;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyProxy;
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
 * Drilldown report utilities used for (1) validating the request to produce drilldown report (2)
 * creating drilldown filter based on validated drilldown request and (3) generating drilldown urls.
 */
public class LinkResolver
{
	/**
	 * Messages are logged under this category name rather than this class's name, so log
	 * configuration must use this string.
	 */
	protected static Logger log = Logger
			.getLogger("com.bridalix.survey.business.report.ReportDrilldownUtils");

	/**
	 * These codes travel in the "tt" parameter and are switched on when validating, naming and
	 * serializing a drilldown. Renumbering them changes what existing URLs mean.
	 */
	public static final int TYPE_RATING = 1;
	public static final int TYPE_MULTIPLE = 2;
	public static final int TYPE_NUMERIC = 3;
	public static final int TYPE_DROPDOWN = 4;
	public static final int TYPE_MATRIX = 5;
	public static final int TYPE_INTEXT = 6;

	public static final String REPORT_URL_PATH = "/rpt.do?a=rpt";

	/**
	 * Internally, Survey uses only one drilldown report URL that points to /rpt.do?a=rptd. User can
	 * specify drilldown report output format with the parameter PARAM_REPORT_FORMAT.
	 */
	private static final String DRILLDOWN_URL_PATH = "/rpt.do?a=rptd";

	/**
	 * Indicates ID of the report being re-parameterized for drilling down (e.g., initially created
	 * or copied report
	 */
	public static final String PARAM_REPORT_ID = "rid";
	/** Indicates ID of the parent report that provided link for drilling down */
	public static final String PARAM_PARENT_ID = "pid";
	/**
	 * Indicates the ID of the question being filtered. Question drilling down to type determines
	 * which one of the parameters (p1 or p2, lv1 or lv2, dv1 or dv2) are relevant for filtering
	 * report records.
	 */
	public static final String PARAM_QUESTION_ID = "qid";
	/**
	 * These keys are the ones parseDrilldownBean reads back, so renaming one breaks the round trip
	 * between generated URLs and parsed beans.
	 */
	public static final String PARAM_TARGET_TYPE = "tt";
	public static final String PARAM_POSITION1 = "p1";
	public static final String PARAM_POSITION2 = "p2";
	public static final String PARAM_LONG_VALUE1 = "lv1";
	public static final String PARAM_LONG_VALUE2 = "lv2";
	public static final String PARAM_DOUBLE_VALUE1 = "dv1";
	public static final String PARAM_DOUBLE_VALUE2 = "dv2";
	public static final String PARAM_TEXT_VALUE = "tv";
	public static final String PARAM_REPORT_FORMAT = "rft";

	/**
	 * Creates a drilldown report URL to report instance that is parameterized to filter and report
	 * records that contains given option of a rating question. Drilldown URL is not generated if
	 * <code>report</code> instance already has a filter by the same rating question. Interface
	 * allows chaining of drilldown report.
	 *
	 * @param report current report
	 * @param question rating question being filtered on
	 * @param position rating option position being filtered
	 *
	 * @return drilldown report URL, or null if URL should not be created.
	 */
	public static String ratingDrilldownUrl(Report report, QuestionRating question, int position)
	{
		if (!report.isFlagged())
			return null; // not a drilldown enabled report

		// Any filter on this rating question blocks drilldown, whatever position it holds.
		if (hasFilterForQuestion(report, question.getQuestionId()))
			return null;

		StringBuffer sb = createDrilldownUrl(report, question, TYPE_RATING);

		// Unlike the other target types, no report format parameter is appended here.
		appendParam(sb, PARAM_POSITION1, position);
		return sb.toString();
	}

	/**
	 * Creates a drilldown report URL to report instance that is parameterized to filter and report
	 * records that contains given option of a multiple choice question. Drilldown URL is not
	 * generated if <code>report</code> instance already has a filter by the same multiple choice
	 * question and multiple option, or if no-drilldown flag is set in <code>report</code>. Interface
	 * allows chaining of drilldown report.
	 *
	 * @param report current report
	 * @param question multiple question being filtered on
	 * @param position multiple option position being filtered
	 *
	 * @return drilldown report URL, or null if URL should not be created.
	 */
	public static String multipleDrilldownUrl(Report report, QuestionMultiple question, int position)
	{
		if (!report.isFlagged())
			return null; // not a drilldown enabled report

		if (isMultipleOptionFiltered(report, question, position))
			return null;

		StringBuffer sb = createDrilldownUrl(report, question, TYPE_MULTIPLE);

		appendParam(sb, PARAM_POSITION1, position);
		// Format 1 is appended as "&rft=1".
		return appendReportFormat(sb.toString(), 1);
	}

	/**
	 * Creates a drilldown report URL to report instance that is parameterized to filter and report
	 * records that contains given item of a dropdown question. Drilldown URL is not generated if
	 * <code>report</code> instance already a filter by the same dropdown question and the dropdown
	 * item, or if no-drilldown flag is set in <code>report</code>. Interface allows chaining of
	 * drilldown report.
	 *
	 * @param report current report
	 * @param question dropdown question being filtered on
	 * @param text dropdown item being filtered
	 *
	 * @return drilldown report URL, or null if URL should not be created.
	 */
	public static String dropdownDrilldownUrl(Report report, QuestionDropdown question, String text)
	{
		if (!report.isFlagged())
			return null; // not a drilldown enabled report

		if (isDropdownFiltered(report, question.getDropdown(), question.getQuestionId(), text))
			return null;

		StringBuffer sb = createDrilldownUrl(report, question, TYPE_DROPDOWN);

		// Dropdown text may contain '&' or '=', which would split the parameter when parsed.
		// parseDrilldownBean decodes it again with decodeParam.
		appendParam(sb, PARAM_TEXT_VALUE, encodeParam(text));
		return appendReportFormat(sb.toString(), 1);
	}

	/**
	 * Creates a drilldown report URL to report instance that is parameterized to filter report
	 * records for numeric answer value falling in given numeric interval. Drilldown URL is not
	 * generated if <code>report</code> instance already has a filter by the same numeric question.
	 * Interface allows chaining of drilldown report.
	 *
	 * Accepts type double to be able to prameterize both integer and double numeric questions. For
	 * integer question, the interval bounds are passed as long values.
	 *
	 * @param report current report
	 * @param question numeric question being filtered on
	 * @param begin numeric value of the begin of the interval
	 * @param end numeric value of the end of the interval
	 * @return drilldown report URL, or null if URL should not be created.
	 */
	public static String numericDrilldownUrl(Report report, QuestionNumeric question, double begin,
			double end)
	{
		if (!report.isFlagged())
			return null; // not a drilldown enabled report

		if (isNumericFiltered(report, question, begin, end))
			return null;

		StringBuffer sb = createDrilldownUrl(report, question, TYPE_NUMERIC);

		// Numeric type 1 writes long bounds. The cast truncates toward zero, so 10.9..20.0 becomes
		// lv1=10&lv2=20. Other numeric types write dv1/dv2 instead.
		if (question.getNumericType() == 1)
		{
			appendParam(sb, PARAM_LONG_VALUE1, (long) begin);
			appendParam(sb, PARAM_LONG_VALUE2, (long) end);
		}
		else
		{
			appendParam(sb, PARAM_DOUBLE_VALUE1, encodeParam("" + begin));
			appendParam(sb, PARAM_DOUBLE_VALUE2, encodeParam("" + end));
		}

		return appendReportFormat(sb.toString(), 1);
	}

	/**
	 * Creates a drilldown report URL to report instance that is parameterized to filter and report
	 * records that contains given cell of a matrix question. Drilldown URL is not generated if
	 * <code>report</code> instance already has a filter by the same matrix cell. Interface
	 * allows chaining of drilldown report.
	 * 
	 * @param report current report
	 * @param question matrix question being filtered on
	 * @param p1 first matrix cell position being filtered
	 * @param p2 second matrix cell position being filtered
	 * 
	 * @return drilldown report URL, or null if URL should not be created.
	 */
	public static String matrixDrilldownUrl(Report report, QuestionMatrix question, int p1, int p2)
	{
		if (!report.isFlagged())
			return null; // not a drilldown enabled report

		if (isMatrixCellFiltered(report, question.getQuestionId(), p1, p2))
			return null;

		StringBuffer sb = createDrilldownUrl(report, question, TYPE_MATRIX);

		appendParam(sb, PARAM_POSITION1, p1);
		appendParam(sb, PARAM_POSITION2, p2);
		return appendReportFormat(sb.toString(), 1);
	}

	/**
	 * Validates the producing of requested drilldown report. Report is valid if requested drilldown
	 * target exists in the survey and if requested drilldown target type is consistent with the
	 * target question.
	 * 
	 * @param survey survey containing the drilldown target question
	 * @return true if requested drilldown report can be produced
	 */
	public static boolean validateDrilldownBean(SurveyProxy survey, DrilldownBean drilldown)
	{
		// Any exception from the lookup or the casts in the type checks counts as an invalid
		// request. It is logged at info level, not rethrown.
		try
		{
			// Ids of zero or below are rejected before the question lookup.
			if (drilldown.getQuestionId() <= 0)
				return false;

			Question question = Utilities.findQuestionById(survey.getQuestions(),
					drilldown.getQuestionId());
			if (question == null)
				return false;

			// The target type must agree with the question type: rating 1, numeric 2, multiple 3,
			// matrix 4, dropdown 5. In-text checks tag fields instead of question type.
			switch (drilldown.getTargetType())
			{
			case TYPE_RATING:
				return isValidRating(drilldown, question);
			case TYPE_MULTIPLE:
				return isValidMultiple(drilldown, question);
			case TYPE_DROPDOWN:
				return isValidDropdown(drilldown, question);
			case TYPE_NUMERIC:
				return isValidNumeric(drilldown, question);
			case TYPE_MATRIX:
				return isValidMatrix(drilldown, question);
			case TYPE_INTEXT:
				return isValidIntext(drilldown, question);
			default:
				log.info("Invalid drilldown target type "
						+ drilldown.getTargetType() + " is requested.: "
						+ toQueryString(drilldown));
				return false;
			}
		}
		catch (Exception e)
		{
			log.info("Invalid drilldown report is requested.: "
					+ (drilldown.getTargetType() == TYPE_INTEXT ? PARAM_QUESTION_ID + "="
							+ drilldown.getQuestionId() + "&" + PARAM_TARGET_TYPE + "="
							+ drilldown.getTargetType() : toQueryString(drilldown)));
			log.info("ReportDrilldownUtils.validateDrilldownBean(): " + Utilities.getStackTraceAsString(e));

			return false;
		}
	}

	/**
	 * Creates report filter for drilling down to the given drilldown report. Drilldown report may
	 * access only on question element. Containing report filter will consists of only
	 * filter-condition, containing filter-condition options will consists of the option that is
	 * valid for requested drilldown target.
	 * 
	 * @param dd drilldown parameters
	 * @return the drilldown filter
	 */
	public static ReportFilter createDrilldownFilter(DrilldownBean dd)
	{
		// The filter holds exactly one condition with one option. Every value field of the bean is
		// copied whatever the target type, so only the fields the question type reads take effect.
		ReportFilter filter = new ReportFilter();

		filter.setFilterName("Drilldown report");
		filter.setFilterType(0);

		QuestionCondition cond = new QuestionCondition();
		cond.setConditionName("Drilldown condition");
		cond.setConditionType(0);
		cond.setQuestionId(dd.getQuestionId());

		QuestionConditionOption qco = new QuestionConditionOption();
		qco.setDoubleValue1(dd.getDoubleValue1());
		qco.setDoubleValue2(dd.getDoubleValue2());
		qco.setLongValue1(dd.getLongValue1());
		qco.setLongValue2(dd.getLongValue2());
		qco.setPosition1(dd.getPosition1());
		qco.setPosition2(dd.getPosition2());
		qco.setTagFieldPosition(dd.getTagFieldPosition());
		qco.setTextValue(dd.getTextValue());

		cond.addOption(qco);
		filter.addQuestion(cond);

		return filter;
	}

	/**
	 * Serializes a bean into the key=value& form that parseDrilldownBean reads. Only the
	 * parameters relevant to the target type are written, and the trailing '&' is kept.
	 */
	public static String toQueryString(DrilldownBean dd)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(PARAM_REPORT_ID).append("=").append(dd.getMainReportId());
		sb.append("&");
		sb.append(PARAM_PARENT_ID).append("=").append(dd.getParentReportId());
		sb.append("&");
		sb.append(PARAM_QUESTION_ID).append("=").append(dd.getQuestionId());
		sb.append("&");
		sb.append(PARAM_TARGET_TYPE).append("=").append(dd.getTargetType());
		sb.append("&");

		switch (dd.getTargetType())
		{
		case TYPE_RATING:
			sb.append(PARAM_POSITION1).append("=").append(dd.getPosition1());
			sb.append("&");
			break;
		case TYPE_MULTIPLE:
			sb.append(PARAM_POSITION1).append("=").append(dd.getPosition1());
			sb.append("&");
			break;
		case TYPE_NUMERIC:
			// Long.MIN_VALUE, Long.MAX_VALUE, Double.MIN_VALUE and Double.MAX_VALUE act as "bound
			// not set" markers, and a bound equal to its marker is left out. Both long and double
			// bounds are written regardless of numeric type.
			if (dd.getLongValue1() > Long.MIN_VALUE)
			{
				sb.append(PARAM_LONG_VALUE1).append("=")
						.append(dd.getLongValue1());
				sb.append("&");
			}
			if (dd.getLongValue2() < Long.MAX_VALUE)
			{
				sb.append(PARAM_LONG_VALUE2).append("=")
						.append(dd.getLongValue2());
				sb.append("&");
			}
			if (dd.getDoubleValue1() != Double.MIN_VALUE)
			{
				sb.append(PARAM_DOUBLE_VALUE1).append("=")
						.append(encodeParam("" + dd.getDoubleValue1()));
				sb.append("&");
			}
			if (dd.getDoubleValue2() < Double.MAX_VALUE)
			{
				sb.append(PARAM_DOUBLE_VALUE2).append("=")
						.append(encodeParam("" + dd.getDoubleValue2()));
				sb.append("&");
			}
			break;
		case TYPE_DROPDOWN:
			sb.append(PARAM_TEXT_VALUE).append("=")
					.append(dd.getTextValue() == null ? "" : encodeParam(dd.getTextValue()));
			sb.append("&");
			break;
		case TYPE_MATRIX:
			sb.append(PARAM_POSITION1).append("=").append(dd.getPosition1());
			sb.append("&");
			sb.append(PARAM_POSITION2).append("=").append(dd.getPosition2());
			sb.append("&");
			break;
		case TYPE_INTEXT:
			// Callers that log an in-text bean through this method get this exception.
			// validateDrilldownBean's catch turns it into false.
			throw new IllegalArgumentException(
					"Intext elements filtering not yet implemented!");
		}

		return sb.toString();
	}

	/**
	 * Gets human friendly drilldown report name based on given parameters.
	 * 
	 * @param survey is used to get hold of question number based on given drilldown
	 * @param baseName is the name of the report under dill-down
	 * @param locale is used to get hold of a localized version of the name
	 * @param dd parameterizes the drill-down report
	 * @return the name of the drilldown report
	 */
	public static String getDrilldownReportName(SurveyProxy survey,
			String baseName, Locale locale, DrilldownBean dd)
	{
		// Produces "<baseName>: <question label> N - <target label> <value>", e.g. "Sales:
		// Question 3 - Rating 4".
		StringBuffer sb = new StringBuffer(baseName);

		sb.append(":").append(" ");

		// If a lookup or cast fails, the error is logged and whatever text was built so far is
		// returned.
		try
		{
			int qnumber = Utilities.getQuestionNumber(survey,
					dd.getQuestionId());
			Question question = survey.getQuestionAt(qnumber);
			sb.append(Utilities.getMessage("global.question", locale)).append(" ")
					.append(qnumber).append(" ").append("-").append(" ");
			int pos1 = dd.getPosition1();

			switch (dd.getTargetType())
			{
			case TYPE_RATING:
				QuestionRating rq = (QuestionRating) question;
				sb.append(Utilities.getMessage("report.drilldown.rating", locale)).append(
						" ");
				// Position -1 is the N/A choice, which isValidRating also allows. The start and
				// top levels show their end labels; with levels 1..5, positions 1 and 5 show the
				// min and max texts, and 3 shows as "3".
				if (pos1 == -1)
					sb.append("\"").append(rq.getNALabel()).append("\"");
				else if (pos1 == rq.getRatingStartLevel())
					sb.append("\"").append(rq.getMinText()).append("\"");
				else if (pos1 == rq.getRatingLevel())
					sb.append("\"").append(rq.getMaxText()).append("\"");
				else
					sb.append(pos1);
				break;
			case TYPE_MULTIPLE:
				QuestionMultiple mq = (QuestionMultiple) question;
				QuestionMultipleOption opt = mq
						.getOption(pos1);
				sb.append(Utilities.getMessage("report.drilldown.multiple", locale)).append(
						" ");
				sb.append("\"").append(opt.getText()).append("\"");
				break;
			case TYPE_NUMERIC:
				QuestionNumeric nq = (QuestionNumeric) question;
				sb.append(Utilities.getMessage("report.drilldown.numeric", locale)).append(
						" ");
				if (nq.getNumericType() == 1)
				{
					// Bounds still at their "not set" markers are omitted from the name, matching
					// toQueryString.
					if (dd.getLongValue1() > Long.MIN_VALUE)
						sb.append(dd.getLongValue1());
					if (dd.getLongValue2() < Long.MAX_VALUE)
						sb.append(" ").append("-").append(" ").append(
								dd.getLongValue2());
				}
				else
				{
					if (dd.getDoubleValue1() != Double.MIN_VALUE)
						sb.append(dd.getDoubleValue1());
					if (dd.getDoubleValue2() < Double.MAX_VALUE)
						sb.append(" ").append("-").append(" ").append(
								dd.getDoubleValue2());
				}
				break;
			case TYPE_DROPDOWN:
				sb.append(Utilities.getMessage("report.drilldown.dropdown", locale)).append(
						" ");
				sb.append("\"").append(dd.getTextValue()).append("\"");
				break;
			case TYPE_MATRIX:
				sb.append(Utilities.getMessage("report.drilldown.matrix", locale)).append(" ");
				sb.append(dd.getPosition1()).append("x").append(
						dd.getPosition2());
				break;
			case TYPE_INTEXT:
				sb.append(Utilities.getMessage("report.drilldown.intext", locale)).append(" ");
				sb.append(dd.getPosition1());
				break;
			default:
				log.info("ReportDrilldownUtil.getDrilldownReportName(): Invalid drilldown target type "
						+ dd.getTargetType()
						+ " is requested.: "
						+ toQueryString(dd));
			}
		}
		catch (Exception e)
		{
			log.warn("ReportDrilldownUtils.getDrilldownReportName(): " + Utilities.getStackTraceAsString(e));
		}

		return sb.toString();
	}

	/**
	 * Gets the localized drilldown report name for the given drilldown query string, shortened to
	 * at most 100 characters.
	 */
	protected static String getDrilldownReportName(SurveyProxy survey, Locale locale,
			String queryString)
	{
		// The bean is rebuilt from the query string, and the resulting name is cut to at most 100
		// characters.
		DrilldownBean dd = parseDrilldownBean(queryString);
		return Utilities.truncate(getDrilldownReportName(survey,
				Utilities.getMessage("report.drilldown", locale), locale, dd), 100);
	}

	/**
	 * Creates the URL to produce drilldown report. The URL is absolute, i.e.,
	 * includes application context.
	 * 
	 * @param queryString drilldown parameters
	 * @return the drilldown report URL
	 */
	protected static String buildDrilldownUrl(String queryString)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(SystemGlobals.getBaseUrlOrDefault());
		builder.append(LinkResolver.DRILLDOWN_URL_PATH);
		// queryString is expected without a leading '&', as toQueryString produces it.
		builder.append("&");
		builder.append(queryString);

		return builder.toString();
	}

	protected static String appendReportFormat(String url, int format)
	{
		StringBuilder builder = new StringBuilder();

		builder.append(url);
		builder.append("&");
		builder.append(PARAM_REPORT_FORMAT);
		builder.append("=");
		builder.append(format);

		return builder.toString();
	}

	/**
	 * Creates base drilldown url that parameterizes targetType, mainReportId (ID of the latest
	 * parent report that is not a drilldown), parentReportId, and questionId. Does not set targetId
	 * and other parameters.
	 * 
	 * @param report current report
	 * @param question question being filtered on
	 * @param targetType drilldown target type
	 * @return the base drilldown url
	 */
	private static StringBuffer createDrilldownUrl(Report report,
			Question question, int targetType)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(SystemGlobals.getBaseUrlOrDefault());
		sb.append(LinkResolver.DRILLDOWN_URL_PATH);

		// A raw-content report points "rid" at itself; any other report points at its main report.
		// Either way "pid" records the immediate parent, so chained drilldowns keep both ids.
		if (report.isRawContentType())
			appendParam(sb, PARAM_REPORT_ID, report.getReportId());
		else
			appendParam(sb, PARAM_REPORT_ID, report.getMainReportId());
		appendParam(sb, PARAM_PARENT_ID, report.getReportId());
		appendParam(sb, PARAM_TARGET_TYPE, targetType);
		appendParam(sb, PARAM_QUESTION_ID, question.getQuestionId());

		return sb;
	}

	/**
	 * Every parameter is prefixed with '&'. This relies on DRILLDOWN_URL_PATH already containing
	 * the '?'.
	 */
	private static void appendParam(StringBuffer sb, String param, long value)
	{
		sb.append("&").append(param).append("=").append(value);
	}

	private static void appendParam(StringBuffer sb, String param,
			String value)
	{
		sb.append("&").append(param).append("=").append(value);
	}

	private static boolean hasFilterForQuestion(Report report, long questionId)
	{
		QuestionCondition cond = findQuestionCondition(report, questionId);
		if (cond != null)
			return true;
		else
			return false;
	}

	private static boolean isMultipleOptionFiltered(Report report,
			QuestionMultiple question, int position)
	{
		// With single selection, any condition on the question blocks the link. With multiple
		// selection, only a condition option at the same position blocks it.
		if (!question.getMultipleOn())
			return hasFilterForQuestion(report, question.getQuestionId());

		QuestionCondition cond = findQuestionCondition(report, question
				.getQuestionId());
		if (cond == null)
			return false;

		QuestionConditionOption qco = cond.getOptionByPosition(position);
		if (qco != null)
			return true;
		else
			return false;
	}

	private static boolean isDropdownFiltered(Report report, Dropdown dropdown,
			long questionId, String selection)
	{
		// Same rule as multiple choice, but options are matched by dropdown text instead of
		// position.
		if (!dropdown.getMultipleOn())
			return hasFilterForQuestion(report, questionId);

		QuestionCondition cond = findQuestionCondition(report, questionId);
		if (cond == null)
			return false;

		QuestionConditionOption qco = cond.getOptionByText(selection);
		if (qco != null)
			return true;
		else
			return false;
	}

	private static boolean isMatrixCellFiltered(Report report, long questionId,
			int row, int col)
	{
		// Unlike findQuestionCondition, this checks every condition for the question in every
		// filter, and blocks only the exact (row, col) cell.
		ArrayList<ReportFilter> list = report.getFilterList();

		for (int i = 0; i < report.getFilterCount(); i++)
		{
			ReportFilter filter = list.get(i);
			ArrayList<QuestionCondition> questions = filter.getQuestions();
			if (questions == null)
				continue;

			for (int j = 0; j < questions.size(); j++)
			{
				QuestionCondition cond = questions.get(j);
				if (cond.getQuestionId() == questionId)
				{
					QuestionConditionOption opt = cond.getOptionByPositions(row,
							col);
					if (opt != null)
						return true;
				}
			}
		}

		return false;
	}

	private static boolean isNumericFiltered(Report report,
			QuestionNumeric question, double begin, double end)
	{
		QuestionCondition cond = findQuestionCondition(report, question
				.getQuestionId());
		// For a non-integer question an existing condition never blocks the link. For an integer
		// question it blocks only narrow intervals: 10..11 gives 11 - 10 = 1 and returns true,
		// while 10..20 still yields a URL.
		if (cond == null)
			return false;
		// an integer interval spanning at most one value cannot be narrowed further
		if (question.isIntegerType() && (long) end - (long) begin <= 1l)
			return true;
		else
			return false;
	}

	private static QuestionCondition findQuestionCondition(Report report,
			long questionId)
	{
		ArrayList<ReportFilter> list = report.getFilterList();

		for (int i = 0; i < report.getFilterCount(); i++)
		{
			ReportFilter filter = list.get(i);

			ArrayList<QuestionCondition> questions = filter.getQuestions();

			if (questions == null)
				return null;

			for (int j = 0; j < questions.size(); j++)
			{
				QuestionCondition q = questions.get(j);
				if (q.getQuestionId() == questionId)
					return q;
			}
		}

		return null;
	}

	private static String decodeParam(String param)
	{
		try
		{
			// The character encoding must match encodeParam's, or text values will not survive the
			// round trip. If decoding fails, the raw string is returned.
			return URLDecoder.decode(param, SystemGlobals.getCharacterEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("ReportDrilldownUtils.deecodeURL() Unable to decode url string "
							+ param + ". Return udecoded string.\n"
							+ Utilities.getStackTraceAsString(e));
			return param;
		}
	}

	private static String encodeParam(String param)
	{
		try
		{
			// If encoding fails, the unencoded string is returned and logged.
			return URLEncoder.encode(param, SystemGlobals.getCharacterEncoding());
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("ReportDrilldownUtils.encodeURL() Unable to encode url string "
							+ param + ". Return unencoded string.\n"
							+ Utilities.getStackTraceAsString(e));
			return param;
		}
	}

	private static boolean isValidRating(DrilldownBean dd, Question question)
	{
		if (question.getQuestionType() != Question.QUESTION_RATING)
		{
			log.info("Invalid target type:  requested question is not of type rating: "
							+ toQueryString(dd));
			return false;
		}
		// -1 stands for the N/A choice, so only positions below -1 are rejected.
		if (dd.getPosition1() < -1)
		{
			log.info("Invalid drilldown: rating option is not set: "
							+ toQueryString(dd));
			return false;
		}
		return true;
	}

	private static boolean isValidDropdown(DrilldownBean dd, Question question)
	{
		if (question.getQuestionType() != Question.QUESTION_DROPDOWN)
		{
			log.info("Invalid target type:  requested question is not of type dropdown: "
							+ toQueryString(dd));
			return false;
		}
		if (Utilities.isNullOrEmpty(dd.getTextValue()))
		{
			log.info("Invalid drilldown: dropdown item value is not set: "
							+ toQueryString(dd));
			return false;
		}

		return true;
	}

	private static boolean isValidMultiple(DrilldownBean dd, Question question)
	{
		if (question.getQuestionType() != Question.QUESTION_MULTIPLE)
		{
			log
					.info("Invalid target type:  requested question is not of type multiple choice: "
							+ toQueryString(dd));
			return false;
		}
		// Multiple choice has no N/A position; positions start at 0.
		if (dd.getPosition1() < 0)
		{
			log.info("Invalid drilldown: multiple option is not set: "
							+ toQueryString(dd));
			return false;
		}
		return true;
	}

	private static boolean isValidMatrix(DrilldownBean dd, Question question)
	{
		if (question.getQuestionType() != Question.QUESTION_MATRIX)
		{
			log.info("Invalid target type:  requested question is not of type matrix: "
					+ toQueryString(dd));
			return false;
		}

		// Both the row and the column must be 0 or above.
		if (dd.getPosition1() < 0 || dd.getPosition2() < 0)
		{
			log.info("Invalid drilldown: matrix cell positions are not set: "
					+ toQueryString(dd));
			return false;
		}

		return true;
	}

	private static boolean isValidIntext(DrilldownBean dd, Question question)
	{
		// Any question type qualifies as long as it has in-text tag fields.
		if (question.getTagFieldCount() <= 0)
		{
			log.info("Invalid target type:  requested question has no in-text elements : "
							+ toQueryString(dd));
			return false;
		}
		if (dd.getTagFieldPosition() < 0)
		{
			log.info("Invalid drilldown: intext position is not set: "
							+ toQueryString(dd));
			return false;
		}

		return true;
	}

	private static boolean isValidNumeric(DrilldownBean dd, Question question)
	{
		if (question.getQuestionType() != Question.QUESTION_NUMERIC)
		{
			log.info("Invalid target type:  requested question is not of type numeric: "
							+ toQueryString(dd));
			return false;
		}

		QuestionNumeric q = (QuestionNumeric) question;
		if (q.getNumericType() == 1)
		{
			// Integer intervals need both bounds set. A bound still at its Long extreme marker
			// means it was never supplied.
			if (dd.getLongValue1() == Long.MIN_VALUE || dd.getLongValue2() == Long.MAX_VALUE)
			{
				log.info("Invalid drilldown: numeric interval is not set: "
								+ toQueryString(dd));
				return false;
			}
		}
		else
		{
			// Double.MIN_VALUE is the smallest positive floating point number
			if (dd.getDoubleValue1() == Double.MIN_VALUE
					|| dd.getDoubleValue2() == Double.MAX_VALUE)
			{
				log.info("Invalid drilldown: numeric interval is not set: "
						+ toQueryString(dd));
				return false;
			}
		}
		return true;
	}

	private static DrilldownBean parseDrilldownBean(String queryString)
	{
		DrilldownBean dd = new DrilldownBean();

		// StringTokenizer skips empty tokens, so a trailing or doubled '&' from toQueryString is
		// harmless. A token without '=' is skipped, and unknown keys such as "a" or "rft" are
		// ignored. A malformed number throws NumberFormatException to the caller.
		StringTokenizer st = new StringTokenizer(queryString, "&");
		while (st.hasMoreTokens())
		{
			String keyValue = st.nextToken();
			int index = keyValue.indexOf("=");

			if (index < 0)
				continue;

			String key = keyValue.substring(0, index);
			// The value starts after the first '=', so any further '=' stays in the value.
			String value = keyValue.substring(index + 1, keyValue.length());

			if (key.equals(PARAM_REPORT_ID))
				dd.setMainReportId(Long.parseLong(value));
			else if (key.equals(PARAM_PARENT_ID))
				dd.setParentReportId(Long.parseLong(value));
			else if (key.equals(PARAM_QUESTION_ID))
				dd.setQuestionId(Long.parseLong(value));
			else if (key.equals(PARAM_TARGET_TYPE))
				dd.setTargetType(Integer.parseInt(value));
			else if (key.equals(PARAM_POSITION1))
				dd.setPosition1(Integer.parseInt(value));
			else if (key.equals(PARAM_POSITION2))
				dd.setPosition2(Integer.parseInt(value));
			else if (key.equals(PARAM_TEXT_VALUE))
				dd.setTextValue(decodeParam(value));
			else if (key.equals(PARAM_LONG_VALUE1))
				dd.setLongValue1(Long.parseLong(value));
			else if (key.equals(PARAM_LONG_VALUE2))
				dd.setLongValue2(Long.parseLong(value));
			else if (key.equals(PARAM_DOUBLE_VALUE1))
				dd.setDoubleValue1(Double.parseDouble(value));
			else if (key.equals(PARAM_DOUBLE_VALUE2))
				dd.setDoubleValue2(Double.parseDouble(value));
		}

		return dd;
	}
}
