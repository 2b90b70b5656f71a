/*
 * Builds, parses, checks and describes drilldown links for survey reports. Each build*Url method
 * returns null unless the document is published and its duplicate check passes. It then uses
 * startUrl to write the base address and the main report, parent report, target type and question
 * keys, and adds the keys for its target. parseDrilldown turns such a query string back into a
 * DrilldownBean, which isValidDrilldown checks against the question type, buildDrilldownRequest
 * wraps in a one-item ReportSpec, and describeDrilldown and appendDrilldownDescription render as
 * text. Every duplicate check walks the document's groups and matches ValidatorSettings by their
 * flag, which buildDrilldownRequest fills with the question ID.
 */
package app.report;

import com.bridalix.survey.bean.DrilldownBean;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.CellValueRange;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ValidatorSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class ColumnList {

	/**
	 * Shared logger: each validate* rejection and each unknown target type is logged at info
	 * level, while encoding and description failures are logged as warnings.
	 */
	protected static final Logger LOG = Logger.getLogger(
		I.I_2.I(184930));

	//
	// TargetType
	//
	public final static int TARGET_TYPE_ESSAY		= 1;
	public final static int TARGET_TYPE_OPTION		= 2;
	/**
	 * The numbers do not follow declaration order: RANGE is 3 and DROPDOWN is 4. These values
	 * travel in the target-type key of every URL and are matched by the switches below, so
	 * changing one breaks links that were already built.
	 */
	public final static int TARGET_TYPE_DROPDOWN	= 4;
	public final static int TARGET_TYPE_RANGE		= 3;
	public final static int TARGET_TYPE_GRID		= 5;
	public final static int TARGET_TYPE_PARENT_REPORT = 6;


	//
	// URL-construction
	//
	public final static String REPORT_URL_PATH		= "/rpt.do?a=rpt";
	private final static String DRILLDOWN_URL_PATH	= "/rpt.do?a=rptd";

	//
	// Params
	//
	public final static String PARAM_REPORT_ID		= "rid";
	public final static String PARAM_PARENT_ID		= "pid";
	public final static String PARAM_QUESTION_ID	= "qid";
	public final static String PARAM_TARGET_TYPE	= "tt";
	public final static String PARAM_POSITION1		= "p1";
	public final static String PARAM_POSITION2		= "p2";
	public final static String PARAM_PARENT_REPORT	= "lv1";
	public final static String PARAM_LEVEL2			= "lv2";

	// range
	public final static String PARAM_DOUBLE1		= "dv1";
	public final static String PARAM_DOUBLE2		= "dv2";
	public final static String PARAM_TEXT_VALUE		= "tv";
	public final static String PARAM_TAG_FIELD_POSITION = "rft";

	/**
	 * Build drilldown-to-essay-question URL.
	 * @param aa can be draft or real
	 * @return URL if valid drilldown or <code>null</code> otherwise.
	 */
	public static String buildChoiceUrl(SurveyDocument aa, QuestionRating prompt,
		int p1) {
		// A draft or unpublished document yields no link at all. hasItem ignores p1, so a question
		// that already has any stored item for this document gets null whatever rating is asked
		// for.
		if (!aa.getPublished())
			return null;

		if (hasItem(aa, prompt.getQuestionId()))
			return null;  // don't allow to create duplicates

		StringBuffer url = startUrl(aa, prompt, TARGET_TYPE_ESSAY);
		// The rating value goes under the key that parseDrilldown reads back into position1.
		appendLongParam(url, I.I_2.I(310282), p1);
		return url.toString();
	}

	/**
	 * Build drilldown-to-multiple-option-question URL.
	 * @param aa can be draft or real
	 * @return URL if valid drilldown or <code>null</code> otherwise.
	 */
	public static String buildMultipleOptionUrl(SurveyDocument aa,
		QuestionMultiple option, int p1) {
		if (!aa.getPublished())
			return null;

		// hasOption compares option by option only when the question allows multiple answers;
		// otherwise any stored item for the question blocks the link.
		if (hasOption(aa, option, p1))
			return null; // don't allow to create duplicates

		StringBuffer url = startUrl(aa, option, TARGET_TYPE_OPTION);
		// The option index p1 is stored as position1, the same key the essay and grid links use
		// for their first position.
		appendLongParam(url, I.I_2.I(310282), p1);
		return url.toString();
	}

	/**
	 * Build drilldown-to-text-question URL.
	 * @param aa can be draft or real
	 * @return URL if valid drilldown or <code>null</code> otherwise.
	 */
	public static String buildTextUrl(SurveyDocument aa, QuestionDropdown dropdown,
		String tv) {
		if (!aa.getPublished())
			return null;

		Dropdown dd = dropdown.getDropdown();
		// With a single-value dropdown, any stored item for the question counts as a duplicate;
		// with multiple values, only an item that already holds tv does.
		if (hasDropdownValue(aa, dd, dropdown.getQuestionId(), tv))
			return null; // don't allow to create duplicates

		StringBuffer url = startUrl(aa, dropdown, TARGET_TYPE_DROPDOWN);
		// tv is encoded so that separator characters inside it cannot split it into extra
		// parameters.
		appendStringParam(url, I.I_2.I(310288), urlEncode(tv));
		return url.toString();
	}

	/**
	 * Build drilldown-to-range URL.
	 * @param aa can be draft or real
	 * @return URL if valid drilldown or <code>null</code> otherwise.
	 */
	public static String buildRangeUrl(SurveyDocument aa, QuestionNumeric prompt,
		double min, double max) {
		if (!aa.getPublished())
			return null;

		// isRangeDuplicate only reports duplicates for integer questions whose truncated range
		// spans at most one, so most range links are built even when an item exists.
		if (isRangeDuplicate(aa, prompt, min, max))
			return null; // don't allow to create duplicates

		StringBuffer url = startUrl(aa, prompt, TARGET_TYPE_RANGE);
		// Numeric type 1 writes the bounds as longs, truncated toward zero, so min 2.7 and max 5.9
		// appear as 2 and 5. Any other type writes each double's string form, such as 2.7, under
		// the double keys.
		if (prompt.getNumericType() == 1) {
			appendLongParam(url, I.I_2.I(310291), (long)min);
			appendLongParam(url, I.I_2.I(310295), (long)max);
		} else {
			// use strings:
			appendStringParam(url, I.I_2.I(310299), urlEncode("" + min));
			appendStringParam(url, I.I_2.I(310303), urlEncode("" + max));
		}

		return url.toString();
	}

	/**
	 * Build drilldown-to-multiple-grid-question URL.
	 * @param aa can be draft or real
	 * @return URL if valid drilldown or <code>null</code> otherwise.
	 */
	public static String buildGridUrl(SurveyDocument aa, QuestionMatrix prompt,
		int row, int column) {
		if (!aa.getPublished())
			return null;

		// Only a stored cell at exactly this row and column blocks the link; other cells of the
		// same grid do not.
		if (hasGridCell(aa, prompt.getQuestionId(), row, column))
			return null; // don't allow to create duplicates

		StringBuffer url = startUrl(aa, prompt, TARGET_TYPE_GRID);
		// row and column go under the keys that parseDrilldown reads into position1 and position2.
		appendLongParam(url, I.I_2.I(310282), row);
		appendLongParam(url, I.I_2.I(310285), column);
		return url.toString();
	}


	//
	// Helper methods
	//
	public static boolean isValidDrilldown(SurveyProxy survey, DrilldownBean bean) {
		try {
			// A question ID of zero or less, or one not found among the survey's questions, is
			// rejected without logging.
			if (bean.getQuestionId() <= 0)
				return false;

			Question question = Utilities.findQuestion(
				survey.getQuestions(), bean.getQuestionId());
			if (question == null)
				return false;

			// Each target type hands the bean to a checker that confirms the question type and the
			// fields that target needs. The grid target goes to validateOptionText and the essay
			// target to validateMainReport.
			switch (bean.getTargetType()) {

				case TARGET_TYPE_DROPDOWN:
					return validateText(bean, question);

				case TARGET_TYPE_ESSAY:
					return validateMainReport(bean, question);

				case TARGET_TYPE_OPTION:
					return validateMultipleOption(bean, question);

				case TARGET_TYPE_RANGE:
					return validateRange(bean, question);

				case TARGET_TYPE_GRID:
					return validateOptionText(bean, question);

				case TARGET_TYPE_PARENT_REPORT:
					return validateParentReport(bean, question);

				default:
					// An unknown target type is logged and falls through to the false at the end.
					LOG.info(I.I_2.I(311513) + bean.getTargetType() +
						I.I_2.I(311364) + describeDrilldown(bean));
			}

		} catch (Exception e) {
			// Any exception during lookup or checking is logged with the bean's description and
			// stack trace, and the drilldown counts as invalid.
			LOG.info(I.I_2.I(311544) + describeDrilldown(bean));
			LOG.info(I.I_2.I(311585) + Utilities.getStackTraceAsString(e));
		}
		return false;
	}

	public static ReportSpec buildDrilldownRequest(DrilldownBean bean) {
		// The request is one ReportSpec holding one ValidatorSettings whose flag is the question
		// ID, which is the field findItem and hasGridCell match on.
		ReportSpec target = new ReportSpec();
		target.setName(I.I_2.I(311476));
		target.setType(0);

		ValidatorSettings params = new ValidatorSettings();
		params.setText(I.I_2.I(311493));
		params.setComparison(0);
		params.setFlag(bean.getQuestionId());

		// only one item
		CellValueRange range = new CellValueRange();
		// Every bean field is copied whatever the target type, so fields the target does not use
		// carry the bean's current values unchanged.
		range.setMinDouble(bean.getDoubleValue1());
		range.setMaxDouble(bean.getDoubleValue2());
		range.setMinLong(bean.getLongValue1());
		range.setMaxLong(bean.getLongValue2());
		range.setRow(bean.getPosition1());
		range.setColumn(bean.getPosition2());
		range.setOption(bean.getTagFieldPosition());
		range.setText(bean.getTextValue());
		params.addItem(range);

		target.addItem(params);
		return target;
	}

	public static String describeDrilldown(DrilldownBean bean) {
		StringBuffer desc = new StringBuffer();
		// Each field is written as key, key/value separator, value, then the parameter separator,
		// using the keys startUrl writes, so the result reads like a query string with a trailing
		// separator.
		desc.append(I.I_2.I(310267)).append(I.I_2.I(1646)).append(bean.getMainReportId());
		desc.append(I.I_2.I(74144));
		desc.append(I.I_2.I(310271)).append(I.I_2.I(1646)).append(bean.getParentReportId());
		desc.append(I.I_2.I(74144));
		desc.append(I.I_2.I(310275)).append(I.I_2.I(1646)).append(bean.getQuestionId());
		desc.append(I.I_2.I(74144));
		desc.append(I.I_2.I(310279)).append(I.I_2.I(1646)).append(bean.getTargetType());
		desc.append(I.I_2.I(74144));

		switch (bean.getTargetType()) {

			case TARGET_TYPE_DROPDOWN:
				desc.append(I.I_2.I(310288)).append(
					I.I_2.I(1646)).append(bean.getTextValue() == null ? "" : urlEncode(bean.getTextValue()));
				desc.append(I.I_2.I(74144));
				break;

			case TARGET_TYPE_PARENT_REPORT:
				// A parent-report bean makes this method throw IllegalArgumentException instead of
				// returning text.
				throw new IllegalArgumentException(I.I_2.I(311429));

			case TARGET_TYPE_ESSAY:
				desc.append(I.I_2.I(310282)).append(I.I_2.I(1646)).append(bean.getPosition1());
				desc.append(I.I_2.I(74144));
				break;

			case TARGET_TYPE_OPTION:
				desc.append(I.I_2.I(310282)).append(I.I_2.I(1646)).append(bean.getPosition1());
				desc.append(I.I_2.I(74144));
				break;

			case TARGET_TYPE_GRID:
				desc.append(I.I_2.I(310282)).append(I.I_2.I(1646)).append(bean.getPosition1());
				desc.append(I.I_2.I(74144));
				desc.append(I.I_2.I(310285)).append(I.I_2.I(1646)).append(bean.getPosition2());
				desc.append(I.I_2.I(74144));
				break;

			case TARGET_TYPE_RANGE:
				// Long bounds are included only when they differ from Long.MIN_VALUE and
				// Long.MAX_VALUE, the values this class treats as an open end.
				if (bean.getLongValue1() > Long.MIN_VALUE) {
					desc.append(I.I_2.I(310291)).append(I.I_2.I(1646)).append(bean.getLongValue1());
					desc.append(I.I_2.I(74144));
				}
				if (bean.getLongValue2() < Long.MAX_VALUE) {
					desc.append(I.I_2.I(310295)).append(I.I_2.I(1646)).append(bean.getLongValue2());
					desc.append(I.I_2.I(74144));
				}
				// Double.MIN_VALUE is the smallest positive double, not the most negative one, so
				// only a lower bound equal to it is left out of the description.
				if (bean.getDoubleValue1() != Double.MIN_VALUE) {
					desc.append(I.I_2.I(310299)).append(
						I.I_2.I(1646)).append(urlEncode("" + bean.getDoubleValue1()));
					desc.append(I.I_2.I(74144));
				}
				if (bean.getDoubleValue2() < Double.MAX_VALUE) {
					desc.append(I.I_2.I(310303)).append(
						I.I_2.I(1646)).append(urlEncode("" + bean.getDoubleValue2()));
					desc.append(I.I_2.I(74144));
				}
				break;
		}
		return desc.toString();
	}

	// Appends a readable description of the drilldown target to the given text.
	public static String appendDrilldownDescription(SurveyProxy survey,
		String description, Locale locale,
		DrilldownBean bean) {

		// Text appended before an exception is kept, because the catch below only logs and the
		// partial description is still returned.
		StringBuffer desc = new StringBuffer(description);
		desc.append(I.I_2.I(1718)).append(I.I_2.I(1594));
		try {
			// pos is the question's number in the survey; it is used both to fetch the question
			// and as the number shown in the text.
			int pos = Utilities.getQuestionNumber(survey, bean.getQuestionId());
			Question question = survey.getQuestionAt(pos);

			desc.append(Utilities.getMessage(
				I.I_2.I(203294), locale)).
				append(I.I_2.I(1594)).append(pos);

			desc.append(I.I_2.I(1594)).append(I.I_2.I(311136)).
				append(I.I_2.I(1594));
			// p1 is read once and used by the essay and option branches.
			int p1 = bean.getPosition1();

			switch (bean.getTargetType()) {

				case TARGET_TYPE_PARENT_REPORT: {
					desc.append(Utilities.getMessage(
						I.I_2.I(311239), locale)).append(
							I.I_2.I(1594));
					desc.append(bean.getPosition1());
					break;
				}

				case TARGET_TYPE_ESSAY: {
					// The casts rely on the question type matching the target; a mismatch throws
					// ClassCastException, which the catch turns into a warning and a shorter
					// description.
					QuestionRating eq = (QuestionRating)question;
					desc.append(Utilities.getMessage(
						I.I_2.I(311138), locale)).append(I.I_2.I(1594));
					// The branches are checked in order, so a question whose getRatingLevel() is 0 or 1
					// never reaches the hint branch.
					if (p1 == 0) {
						// With a rating level of 5, p1 0 shows the getNALabel text, 1 the minimum
						// text, 5 the maximum text, and 3 just the number 3.
						desc.append(I.I_2.I(185709)).append(
							eq.getNALabel()).append(I.I_2.I(185709));
					} else if (p1 == 1) {
						desc.append(I.I_2.I(185709)).append(
							eq.getMinText()).append(I.I_2.I(185709));
					} else if (p1 == eq.getRatingLevel()) {
						desc.append(I.I_2.I(185709)).append(
							eq.getMaxText()).append(I.I_2.I(185709));
					} else {
						desc.append(p1);
					}
					break;
				}

				case TARGET_TYPE_RANGE: {
					QuestionNumeric tq = (QuestionNumeric)question;
					desc.append(Utilities.getMessage(
						I.I_2.I(311214), locale)).append(I.I_2.I(1594));
					// Numeric type 1 prints the long bounds and any other type the double bounds.
					// A bound equal to its open-end value is left out, and the upper bound is
					// preceded by the same joining text written after the question number.
					boolean single =
						(tq.getNumericType() == 1);
					if (single) { // long
						if (bean.getLongValue1() > Long.MIN_VALUE) {
							desc.append(bean.getLongValue1());
						}
						if (bean.getLongValue2() < Long.MAX_VALUE) {
							desc.append(I.I_2.I(1594)).
								append(I.I_2.I(311136)).append(I.I_2.I(1594));
							desc.append(bean.getLongValue2());
						}
					} else {
						if (bean.getDoubleValue1() != Double.MIN_VALUE) {
							desc.append(bean.getDoubleValue1());
						}
						if (bean.getDoubleValue2() < Double.MAX_VALUE) {
							desc.append(I.I_2.I(1594)).
								append(I.I_2.I(311136)).append(I.I_2.I(1594));
							desc.append(bean.getDoubleValue2());
						}
					}
					break;
				}

				case TARGET_TYPE_OPTION: {
					QuestionMultiple oq = (QuestionMultiple)question;
					QuestionMultipleOption option = oq.getOption(p1);
					desc.append(Utilities.getMessage(
						I.I_2.I(311188), locale)).append(
							I.I_2.I(1594));
					// The option's text, not its index, is shown, wrapped in the same marker
					// strings as the rating labels.
					desc.append(I.I_2.I(185709)).append(option.getText()).
						append(I.I_2.I(185709));
					break;
				}

				case TARGET_TYPE_DROPDOWN: {
					desc.append(Utilities.getMessage(
						I.I_2.I(311162), locale)).append(I.I_2.I(1594));
					// The text value is shown exactly as stored in the bean, with no decoding.
					desc.append(I.I_2.I(185709)).append(bean.getTextValue()).append(I.I_2.I(185709));
					break;
				}

				case TARGET_TYPE_GRID: {
					desc.append(Utilities.getMessage(
							I.I_2.I(311263), locale)).
							append(I.I_2.I(1594));
					// A grid cell is shown as position1, a separator string, then position2.
					desc.append(bean.getPosition1());
					desc.append(I.I_2.I(77204));
					desc.append(bean.getPosition2());
					break;
				}

				default:
					LOG.info(I.I_2.I(311287) + bean.getTargetType() +
						I.I_2.I(311364) + describeDrilldown(bean));
			}
		} catch (Exception e) {
			// A failure is logged as a warning and not rethrown, so callers always get a string.
			LOG.warn(I.I_2.I(311381) + 
				Utilities.getStackTraceAsString(e));
		}
		return desc.toString();
	}

	protected static String describeDrilldownParams(SurveyProxy survey,
		Locale locale,
		String urlQueryString) {

		// The query string is parsed first, so a malformed number makes parseDrilldown throw
		// before any description is built.
		DrilldownBean bean = parseDrilldown(urlQueryString);

		// The localized prefix plus description is limited to 100 by Utilities.truncate.
		return Utilities.truncate(
			appendDrilldownDescription(survey, 
				Utilities.getMessage(I.I_2.I(311119), locale),
				locale, bean), 100);
	}

	protected static String buildBaseUrl(String iRequestParams) {
		// Joins the base URL, the same path string startUrl writes, the parameter separator and
		// the caller's already formatted parameters.
		return SystemGlobals.getBaseUrlOrDefault() + I.I_2.I(311100) +
			I.I_2.I(74144) + iRequestParams;
	}

	protected static String appendIntParam(String new_s, int val) {
		// Adds one more key/value pair, preceded by the parameter separator, to an existing URL
		// string, with the int written in decimal.
		return new_s + I.I_2.I(74144) + I.I_2.I(311115) + I.I_2.I(1646) + val;
	}
	
	//
	// Privates: utils
	//
	private static StringBuffer startUrl(SurveyDocument aa, Question question,
		int targetType) {
		// Every drilldown link starts with the base URL, the path, then the main report, parent
		// report, target type and question ID keys. Each is added by appendLongParam, so each
		// begins with the parameter separator.
		StringBuffer url = new StringBuffer();
		url.append(SystemGlobals.getBaseUrlOrDefault());
		url.append(I.I_2.I(311100));

		// For a draft, the main report key repeats the survey ID; otherwise it takes
		// getStartTime(). The parent report key always gets the survey ID.
		if (aa.isDraft()) {
			appendLongParam(url, I.I_2.I(310267), aa.getSurveyId());
		} else {
			appendLongParam(url, I.I_2.I(310267), aa.getStartTime());
		}
		appendLongParam(url, I.I_2.I(310271), aa.getSurveyId());

		appendLongParam(url, I.I_2.I(310279), targetType);
		appendLongParam(url, I.I_2.I(310275), question.getQuestionId());

		return url;
	}


	private static void appendLongParam(StringBuffer url, String name,
		long value) {
		// Every parameter, including the first after the path, gets a leading separator. Nothing
		// is encoded here, so string values must be encoded by the caller.
		url.append(I.I_2.I(74144)).append(name)
			.append(I.I_2.I(1646)).append(value);
	}

	private static void appendStringParam(StringBuffer url, String name,
		String value) {
		// value is appended exactly as given; buildTextUrl and buildRangeUrl pass it through
		// urlEncode first.
		url.append(I.I_2.I(74144)).append(name)
			.append(I.I_2.I(1646)).append(value);
	}

	private static boolean hasItem(SurveyDocument aa, long qid) {
		// True whenever findItem locates settings for the question, whatever items those settings
		// hold.
		if (findItem(aa, qid) != null)
			return true;

		return false;
	}

	private static boolean hasOption(SurveyDocument aa, QuestionMultiple q,
		int row) {
		// Single-answer questions allow one drilldown per question, so any stored settings count;
		// multi-answer questions compare by option index.
		if (!q.getMultipleOn())
			return hasItem(aa, q.getQuestionId());

		ValidatorSettings settings = findItem(aa, q.getQuestionId());
		if (settings == null)
			return false;

		// A non-null item at the option index counts as a duplicate.
		if (settings.findItemByIndex(row) != null) {
			return true;
		}
		return false;
	}

	private static boolean hasDropdownValue(SurveyDocument aa, Dropdown dd,
			long qid, String value) {
		// Same pattern as hasOption, except that a multi-value dropdown is matched on the stored
		// text value through findItemByValue.
		if (dd.getMultipleOn() == false) {
			return hasItem(aa, qid);
		}

		ValidatorSettings settings = findItem(aa, qid);
		if (settings == null)
			return false;

		if (settings.findItemByValue(value) != null) {
			return true;
		}
		return false;
	}

	private static boolean hasGridCell(SurveyDocument aa, long qid, int row,
		int col) {

		ArrayList sections = aa.getGroups();
		// Every group is visited and null item lists are skipped. Every settings object with this
		// question's flag is asked for the cell, so several matching settings are all checked.
		for (int i = 0; i < aa.getGroupCount(); i++) {
			ArrayList units = ((ReportSpec)sections.get(i)).
				getItems();
			if (units == null)
				continue;

			for (int j = 0; j < units.size(); j++) {
				ValidatorSettings settings = (ValidatorSettings)units.get(j);
				if (settings.getFlag() != qid)
					continue;

				CellValueRange range = settings.findItem(row, col);
				if (range != null)
					return true;
			}
		}
		return false;
	}

	private static boolean isRangeDuplicate(SurveyDocument aa, QuestionNumeric prompt,
		double min, double max) {

		// A range is never a duplicate when no settings exist for the question or when the
		// question is not integer-typed.
		if (findItem(aa, prompt.getQuestionId()) == null)
			return false;

		if (!prompt.isIntegerType())
			return false;

		// single line: only ranges spanning at most one count as duplicates
		if (((long)max - (long)min) > 1)
			return false;

		// Example: min 3.0 and max 4.0 give 4 - 3 = 1, so the range is a duplicate, while 3.0 to
		// 5.0 gives 2 and the link is built. Bounds are truncated first, so 3.9 to 4.1 also gives
		// 1.
		return true;
	}

	private static ValidatorSettings findItem(SurveyDocument aa, long qid) {

		// Returns the first ValidatorSettings whose flag equals qid, scanning groups in order and
		// each group's items in order. A group with a null item list ends the search with null.
		ArrayList sections = aa.getGroups();
		for (int i = 0; i < aa.getGroupCount(); i++) {

			ArrayList units = ((ReportSpec)sections.get(i)).getItems();
			if (units == null)
				return null;

			for (int j = 0; j < units.size(); j++) {
				ValidatorSettings settings = (ValidatorSettings)units.get(j);
				if (settings.getFlag() == qid) {
					return settings;
				}
			}
		}
		return null;
	}

	private static String urlEncode(String text) {
		try {
			// The character encoding comes from SystemGlobals; if the platform does not support
			// it, the text is logged and returned unencoded.
			return URLEncoder.encode(text, SystemGlobals.getCharacterEncoding());

		} catch (UnsupportedEncodingException e) {
			LOG.warn(I.I_2.I(311010) +
				text + I.I_2.I(311072) + Utilities.getStackTraceAsString(e));
			return text;
		}
	}

	private static boolean validateMainReport(DrilldownBean bean,
		Question question) {
		// The essay target needs a rating question and a position1 of zero or more. Zero passes,
		// and appendDrilldownDescription shows it as the getNALabel text.
		if (question.getQuestionType() != Question.QUESTION_RATING) {
			LOG.info(I.I_2.I(310899) +
				describeDrilldown(bean));

			return false;
		}

		if (bean.getPosition1() < 0) {
			LOG.info(I.I_2.I(310964) +
				describeDrilldown(bean));

			return false;
		}
		return true;
	}


	private static boolean validateText(DrilldownBean bean, Question question) {
		// A dropdown target needs a dropdown question and a non-empty text value; null and empty
		// strings are both rejected.
		if (question.getQuestionType() != Question.QUESTION_DROPDOWN) {
			LOG.info(I.I_2.I(310780) +
				describeDrilldown(bean));

			return false;
		}

		if (Utilities.isNullOrEmpty(bean.getTextValue())) {
			LOG.info(I.I_2.I(310847) +
				describeDrilldown(bean));

			return false;
		}
		return true;
	}

	private static boolean validateMultipleOption(DrilldownBean bean,
		Question question) {
		// A multiple-choice target needs a multiple question and a position1 of zero or more.
		if (question.getQuestionType() != Question.QUESTION_MULTIPLE) {
			LOG.info(I.I_2.I(310658) +
				describeDrilldown(bean));

			return false;
		}

		if (bean.getPosition1() < 0) {
			LOG.info(I.I_2.I(310732) +
				describeDrilldown(bean));

			return false;
		}
		return true;
	}

	private static boolean validateOptionText(DrilldownBean bean,
		Question question) {
		// Grid targets need a matrix question and both positions zero or more, so row 0, column 2
		// passes and row -1 fails.
		if (question.getQuestionType() != Question.QUESTION_MATRIX) {
			LOG.info(I.I_2.I(310538) +
				describeDrilldown(bean));

			return false;
		}

		if (bean.getPosition1() < 0 || bean.getPosition2() < 0) {
			LOG.info(I.I_2.I(310603) +
				describeDrilldown(bean));

			return false;
		}

		return true;
	}

	private static boolean validateParentReport(DrilldownBean bean,
		Question question) {
		// The question type is not tested here: any question with at least one tag field passes,
		// given a tag field position of zero or more. Only the question ID is logged, since
		// describeDrilldown throws for this target type.
		if (question.getTagFieldCount() <= 0) {
			LOG.info(I.I_2.I(310422) +
				bean.getQuestionId());

			return false;
		}

		if (bean.getTagFieldPosition() < 0) {
			LOG.info(I.I_2.I(310490) +
				bean.getQuestionId());

			return false;
		}

		return true;
	}


	private static boolean validateRange(DrilldownBean bean, Question question) {
		if (question.getQuestionType() != Question.QUESTION_NUMERIC) {
			LOG.info(I.I_2.I(310307) +
				describeDrilldown(bean));

			return false;
		}

		// Integer questions are checked on the long bounds and others on the double bounds. A
		// bound still equal to the extreme value that describeDrilldown leaves out is rejected, so
		// both ends must be set.
		boolean isInteger = ((QuestionNumeric)question).getNumericType() == QuestionNumeric.INTEGER_TYPE;
		if (isInteger) {
			if (bean.getLongValue1() == Long.MIN_VALUE || 
				bean.getLongValue2() == Long.MAX_VALUE) {
				LOG.info(I.I_2.I(310373) +
					describeDrilldown(bean));

				return false;
			}
		} else {
			if (bean.getDoubleValue1() == Double.MIN_VALUE ||
				bean.getDoubleValue2() == Double.MAX_VALUE) {
				LOG.info(I.I_2.I(310373) +
					describeDrilldown(bean));

				return false;
			}
		}
		return true;
	}

	//
	// Parser
	//
	private static DrilldownBean parseDrilldown(String queryString) {
		DrilldownBean bean = new DrilldownBean();
		// Splits on the parameter separator, then splits each pair at its first key/value
		// separator, so a value may itself contain that separator; pairs without one are skipped.
		StringTokenizer tokenizer =
			new StringTokenizer(queryString, I.I_2.I(74144));

		while (tokenizer.hasMoreTokens()) {
			String pair = tokenizer.nextToken();
			int equalSign = pair.indexOf(I.I_2.I(1646));
			if (equalSign < 0)
				continue;

			String key = pair.substring(0, equalSign);
			String value = pair.substring(equalSign + 1, pair.length());

			// Keys are matched exactly and unknown keys are ignored. A repeated key overwrites the
			// earlier value, and a non-numeric value for a numeric key throws
			// NumberFormatException to the caller.
			if (key.equals(I.I_2.I(310267))) {
				bean.setMainReportId(Long.parseLong(value));

			} else if (key.equals(I.I_2.I(310271))) {
				bean.setParentReportId(Long.parseLong(value));

			} else if (key.equals(I.I_2.I(310275))) {
				bean.setQuestionId(Long.parseLong(value));

			} else if (key.equals(I.I_2.I(310279))) {
				bean.setTargetType(Integer.parseInt(value));

			} else if (key.equals(I.I_2.I(310282))) {
				bean.setPosition1(Integer.parseInt(value));

			} else if (key.equals(I.I_2.I(310285))) {
				bean.setPosition2(Integer.parseInt(value));
			} else if (key.equals(I.I_2.I(310288))) {
				// The text value is kept exactly as it appears in the query string; no URL
				// decoding happens here.
				bean.setTextValue(value);

			} else if (key.equals(I.I_2.I(310291))) {
				bean.setLongValue1(Long.parseLong(value));

			} else if (key.equals(I.I_2.I(310295))) {
				bean.setLongValue2(Long.parseLong(value));

			} else if (key.equals(I.I_2.I(310299))) {
				bean.setDoubleValue1(Double.parseDouble(value));

			} else if (key.equals(I.I_2.I(310303))) {
				bean.setDoubleValue2(Double.parseDouble(value));
			}
		}
		// Fields whose keys were absent keep whatever the new DrilldownBean started with.
		return bean;
	}
}
