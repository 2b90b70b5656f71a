/*
 * Expands piping placeholders in survey text into live values for one respondent context.
 * processPiping walks the placeholder positions reported by the PipingString, looks each key up in
 * the survey, and splices in the string built by resolvePiping. resolveSource then dispatches on
 * the source type to a previous answer, a respondent or request variable, invitee data, or a fixed
 * fallback. Answer lookups load the respondent through RespondentManager and pick a formatter by
 * question type, several of which pass values through escapeHtml. Failures fall back to the
 * unprocessed text rather than propagating.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.exception.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

/**
 * PipingRenderer replaces piping strings with actual data.
 */
public class PipingRenderer {

	private static final Logger logger = Logger.getLogger(StringTable.get(244419));
	
	/**
	 * Opening parenthesis.
	 */
	public final static String leftParenthesis = "(";

	/**
	 * Closing parenthesis.
	 */
	public final static String rightParenthesis = ")";

	/**
	 * Replaces piping strings with data. 
	 * @param range the id range corresponding to this context
	 * @param piping the piping string
	 * @return the piping string with replaced data, if they were available,
	 * or with no changes otherwise
	 */
	public static String processPiping(IdRange range, PipingString piping) {
		if (piping == null) 
			return null;

		// A missing range or text without placeholders needs no work, so the plain text is
		// returned as is.
		if ((range == null) || (!piping.hasPiping()))
			return piping.toString();

		SurveyProxy survey = range.getParent();
		if (survey == null) 
			return piping.toString();

		// Piping can be switched off per survey, and then the placeholders stay literal in the
		// output.
		if (!Util.isPipingEnabled(survey)) 
			return piping.toString();

		try {
			String pipingString = piping.toString();
			StringBuffer processed = new StringBuffer();

			StringList names = piping.getPipingNames();
			IntList start = piping.getPipingStartIndices();
			IntList stop = piping.getPipingStopIndices();

			// prev marks the end of the last copied segment. For each known key, the literal text
			// from prev to the placeholder's start index is copied, then the resolved value, and
			// prev jumps to the stop index. Example: in "Hi [x]!" with start 3 and stop 6, the
			// result is "Hi " + value + "!".
			int prev = 0;
			for (int i = 0; i < names.size(); i++) {
				String name = names.get(i);
				PipingDetails details = survey.getPipingDetailsByKey(name);
				// Keys the survey does not define leave prev unchanged, so the next copy carries
				// their placeholder text over literally.
				if (details != null) {
					Utilities.appendRange(pipingString, prev, start.getInt(i), processed);
					processed.append(resolvePiping(survey, range, details));
					prev = stop.getInt(i);
				}
			}
			// Copies the tail after the last resolved placeholder, or the whole text if none
			// resolved.
			Utilities.appendRange(pipingString, prev, pipingString.length(), processed);
			return processed.toString();
		} catch (Exception e) {
			// Any failure, including one partway through the loop, discards the partial buffer.
			// The error is logged with the survey name and id, and the raw text is returned.
			String owner = StringTable.get(336180);
			if (survey != null) owner = survey.getSurveyName() + StringTable.get(-1354) + survey.getSurveyId();
			logger.error(StringTable.get(336188)+PipingString.toString(piping)+StringTable.get(336239)+owner);
		}
		return piping.toString();
	}

	/**
	 * Wraps input to indicate that it corresponds to text of an option question
	 * or a column of a matrix question that is checked.
	 * @param input the text to be wrapped
	 * @return the wrapped input
	 */
	public static String wrapSelected(String input) {
		return Utilities.getMessage(StringTable.get(336164), input);
	}

	/**
	 * Wraps input to indicate that it corresponds to text of an option question
	 * or a column of a matrix question that is not checked.
	 * @param input the text to be wrapped
	 * @return the wrapped input
	 */
	public static String wrapUnselected(String input) {
		return Utilities.getMessage(StringTable.get(336145), input);
	}

	/**
	 * Only category 1 is resolved. For any other category, or when resolution yields null, the
	 * source name wrapped in the two table strings is returned in place of a value.
	 */
	private static String resolvePiping(SurveyProxy survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		String result = null;
		switch(details.getCategory()) {

			case 1: result = resolveSource(survey, range, details);
			break;

			default:
		}

		if (result == null) {
			result = StringTable.get(336141)+details.getSourceName()+StringTable.get(336143);
		}
		return result;
	}

	/**
	 * The range supplies two different ids: its min id is the respondent context for answers and
	 * variables, and its max id is the invitee id. Unknown source types give null, which
	 * resolvePiping turns into the wrapped source name.
	 */
	private static String resolveSource(SurveyProxy survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		switch(details.getSourceType()) {

			case 1: return getAnswerText(survey, range.getMinId(), details);

			case 2: return getVariableValue(survey, range, details);

			case 3: return getInvitationValue(range.getMaxId(), details);

			case 4: return details.getFallback();

			default:
		}

		return null;
	}

	/**
	 * The variable name comes from the details' default value. A respondent attribute with that
	 * name wins. Otherwise the value is read from the range's parameter values under the name with
	 * a table prefix. Both paths are HTML-escaped, and null stays null.
	 */
	private static String getVariableValue(SurveyProxy survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		String name = details.getDefaultValue();
		Respondent interview = RespondentManager.getOrLoadRespondent(survey, range.getMinId(), true);
		if (interview != null) {
			String value = interview.getAttribute(name);
			if (value != null) return escapeHtml(value);
		}

		return escapeHtml(Utilities.getParameter(range.getValues(), StringTable.get(336133)+name));
	}

	/**
	 * Non-positive ids have no invitee, and a load failure is logged and treated the same way. The
	 * order field picks the datum: 1 is the name, 2 the email, 3 a named custom attribute, and 4
	 * the id itself, which is digits only and is not escaped.
	 */
	private static String getInvitationValue(long id, PipingDetails details) {
		if (id <= 0) {
			return null;
		}

		Invitee invitee = null;
		try {
			invitee = Invitation.loadInvitee(id);
		} catch (SurveyException se) {
			logger.error(StringTable.get(336078)+id+StringTable.get(336110)+Utilities.getStackTraceAsString(se));
		}

		if (invitee == null) return null;

		switch (details.getOrder()) {
			case 4: return ""+id;

			case 2: return escapeHtml(invitee.getInviteeEmail());

			case 1: return escapeHtml(invitee.getInviteeName());

			case 3: return escapeHtml(invitee.getAttribute(details.getInviteeDataName()));

			default:
		}
		return null;
	}

	/**
	 * The tag id is mapped to a 1-based question number, which indexes both the respondent's
	 * responses (at qid-1) and survey.getQuestionAt. The length check keeps qid-1 in range; for
	 * example, qid 5 with 4 responses gives null. The details' index then selects the formatted
	 * answer, the last option's value, the open value, or one tag field.
	 */
	private static String getAnswerText(SurveyProxy survey, long contextId, PipingDetails details) throws SurveyException, PipingException {
		// 1. get the question with this tag id
		if (survey == null) 
			return null;

		long tagId = details.getQuestionId();
		if (tagId <= 0) 
			return null;

		int qid = Utilities.getQuestionNumber(survey, tagId);
		if (qid <= 0) 
			return null;

		// 2. get current answer options
		Respondent interview = RespondentManager.getOrLoadRespondent(survey, contextId, true);
		if (interview == null) {
			return null;
		}

		Response[] questions = interview.getResponses();
		if (questions.length < qid) {
			return null;
		}
		Response question = questions[qid-1];
		if (question == null) {
			return null;
		}

		Question q = null;
		try {
			q = survey.getQuestionAt(qid);
		} catch (SurveyException e) {
			// A missing question definition is logged and gives null, so only this placeholder
			// falls back instead of the whole string.
			logger.error(StringTable.get(336026)+tagId+StringTable.get(146032)+survey.getSurveyId()+StringTable.get(811)+Utilities.getStackTraceAsString(e));
			return null;
		}

		String language = interview.getLanguageCode();
		switch (details.getIndex()) {
			case 2: return getQuestionAnswer(q, question, details, language);

			case 3: return getLastAnswer(question);

			case 4: return toText(question.getOpenValue());

			case 1: return getTagFieldAnswer(q, question, details, language);

			default:
		}
		return null;	
	}

	/**
	 * Dispatches on question type. Each branch casts the response and question to the matching
	 * classes, so both must fit the question's type.
	 */
	private static String getQuestionAnswer(Question q, Response question, PipingDetails details, String language) {
		switch(q.getQuestionType()) {
			case 1: return getEssayAnswer(q, question);

			case 2: return getAnswerSetValue(question);

			case 3: return getOptionAnswer(q, question, details);

			case 4: return getMatrixAnswer(q, question, details, language);

			case 5: return getValueListAnswer(question, details);

			default:
		}

		return null;
	}

	private static String getEssayAnswer(Question q, Response question) {

		RatingResponse state = (RatingResponse)question;
		QuestionRating essay = (QuestionRating)q;

		// Check order matters. With N/A shown and rating level 0, rating 0 returns the N/A label
		// rather than the max text. With rating level 1, rating 1 returns the min text. Any other rating is
		// returned as its number, e.g. "3".
		if (state.isEmpty()) {
			return null;
		}
		int s = state.getRating();

		if ((essay.getShowNA()) && ( s == 0)) {
			return essay.getNALabel();
		}

		if (s == 1) {
			return essay.getMinText();
		}

		if (s == essay.getRatingLevel()) {
			return essay.getMaxText();
		}

		return ""+s;
	}

	private static String getAnswerSetValue(Response question) {
		NumericResponse answers = (NumericResponse)question;
		return toText(answers.getValue());
	}

	/**
	 * Joins the texts of all checked options in option order, with the separator only between
	 * entries. Example: options A, B, C checked as true, false, true give "A" + separator + C,
	 * where C, being the last option, first goes through formatOtherText. Nothing checked gives
	 * null, so the caller shows the wrapped source name.
	 */
	private static String getOptionAnswer(Question q, Response question, PipingDetails details) {
		MultipleResponse answers = (MultipleResponse)question;
		QuestionMultiple options = (QuestionMultiple)q;
		StringBuffer b = new StringBuffer();
		boolean[] selected = answers.getOptionValues();
		boolean separate = false;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				String text = options.getOption(i).getText();
				if (separate) {
					b.append(getSeparator(details));
				}
				// the last option gets its text formatted separately
				if (i == options.getOptionCount() - 1) {
					text = Utilities.formatOtherText(text);
				}
				b.append(text);
				separate = true;
			}
		}
		if (separate) return b.toString();
		return null;
	}

	private static String getMatrixAnswer(Question q, Response question, PipingDetails details, String language) {
		MatrixResponse matrix = (MatrixResponse)question;
		QuestionMatrix mq = (QuestionMatrix)q;

		// The details' start and end indices are reused as the row and column of the matrix cell.
		int row = details.getStartIndex();
		int col = details.getEndIndex();

		QuestionMatrixCell qmc = mq.getCell(row, col);
		ResponseValue cell = matrix.getCellValue(row, col);

		if (qmc == null) {
			return null;
		}

		// Text-like cells give their escaped value. Checkbox and radio cells give the respondent
		// language code, wrapped as selected when a value is present and as unselected when it is
		// null.
		if (!(qmc.isCheckbox() || qmc.isRadioButton())) {
			return toText(cell);
		}

		if (cell == null) return wrapUnselected(language);

		return wrapSelected(language);
	}

	private static String getTagFieldAnswer(Question q, Response question, PipingDetails details, String language) {
		// The details' text names the tag field, and an unknown name gives null. Checkbox fields
		// render as the wrapped language code like matrix checkboxes, and other fields as their
		// escaped value.
		int index = q.indexOfTagField(details.getText());
		if (index < 0) {
			return null;
		}
		Response state = question;
		ResponseValue answer = state.getTagValue(index);
		QuestionTagField field = q.getTagFieldAt(index);
		if (field.isCheckbox()) {
			if (answer == null) return wrapUnselected(language);
			return wrapSelected(language);
		}
		return toText(answer);
	}

	private static String getLastAnswer(Response question) {
		// Only multiple-choice responses have a last option whose value is returned escaped. Any
		// other response type gives null.
		if (question instanceof MultipleResponse) {
			MultipleResponse as = (MultipleResponse)question;
			return toText(as.getOptionResponseValue(as.getOptionCount()-1));
		}
		return null;
	}

	private static String toText(ResponseValue value) {
		// Null maps to null so that callers fall through to the wrapped source name.
		if (value == null) return null;
		return escapeHtml(value.getText());
	}

	/**
	 * Null passes through. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		// The buffer starts at the input length and grows when entities lengthen the text.
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Each selected value is converted with String.valueOf, escaped and joined with the separator.
	 * An empty selection gives null.
	 */
	private static String getValueListAnswer(Response question, PipingDetails details) {
		DropdownResponse values = (DropdownResponse)question;
		StringBuffer b = new StringBuffer();
		ArrayList l = values.getSelectedValues();
		boolean separate = false;
		for (int i = 0; i < l.size(); i++) {
			if (separate) {
				b.append(getSeparator(details));
			}
			b.append(escapeHtml(String.valueOf(l.get(i))));
			separate = true;
		}
		if (separate) return b.toString();
		return null;
	}

	private static String getSeparator(PipingDetails details) {
		// A separator set on the details, even an empty one, overrides the table default.
		if (details.getListSeparator() != null) return details.getListSeparator();
		return StringTable.get(186523);
	}

}
