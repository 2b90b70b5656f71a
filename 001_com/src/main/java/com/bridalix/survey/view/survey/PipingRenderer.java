package com.bridalix.survey.view.survey;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.AnswerSet;
import com.bridalix.survey.business.AnswerSet2;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionState;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.ValueList;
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
		// A null piping gives null. Every other early exit (no range, no piping, no survey, piping
		// disabled) returns the text unchanged.
		if (piping == null) 
			return null;

		if ((range == null) || (!piping.hasPiping()))
			return piping.toString();

		Survey survey = range.getParent();
		if (survey == null) 
			return piping.toString();

		if (!Util.isPipingEnabled(survey)) 
			return piping.toString();

		try {
			String pipingString = piping.toString();
			StringBuffer processed = new StringBuffer();

			StringList names = piping.getPipingNames();
			IntList start = piping.getPipingStartIndices();
			IntList stop = piping.getPipingStopIndices();

			// names, start and stop are parallel lists, so entry i of each describes the same
			// reference. prev marks the end of the last replaced reference. A reference with no
			// details is not replaced. Its text is copied unchanged by the next appendRange, which
			// starts at prev. This relies on the references being listed in text order.
			int prev = 0;
			for (int i = 0; i < names.size(); i++) {
				String name = (String)names.get(i);
				PipingDetails details = survey.getPipingDetails(name);
				if (details != null) {
					Utilities.appendRange(pipingString, prev, start.getInt(i), processed);
					processed.append(resolvePiping(survey, range, details));
					prev = stop.getInt(i);
				}
			}
			// Copies the text after the last replaced reference. If nothing was replaced, this
			// copies the whole string.
			Utilities.appendRange(pipingString, prev, pipingString.length(), processed);
			return processed.toString();
		} catch (Exception e) {
			String owner = StringTable.get(336180);
			if (survey != null) owner = survey.getSessionOwner() + StringTable.get(-1354) + survey.getSessionId();
			logger.warning(StringTable.get(336188)+PipingString.toString(piping)+StringTable.get(336239)+owner);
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
		return Utilities.fillTemplate(StringTable.get(336164), input);
	}

	/**
	 * Wraps input to indicate that it corresponds to text of an option question
	 * or a column of a matrix question that is not checked.
	 * @param input the text to be wrapped
	 * @return the wrapped input
	 */
	public static String wrapUnselected(String input) {
		return Utilities.fillTemplate(StringTable.get(336145), input);
	}

	private static String resolvePiping(Survey survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		String result = null;
		switch(details.getCategory()) {

			case 1: result = resolveSource(survey, range, details);
			break;

			default:
		}

		// Any unresolved value becomes the source name placed between two fixed strings, never an
		// empty result. Unresolved covers an unknown category, an unknown source type or a missing
		// answer.
		if (result == null) {
			result = StringTable.get(336141)+details.getSourceName()+StringTable.get(336143);
		}
		return result;
	}

	private static String resolveSource(Survey survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		switch(details.getSourceType()) {

			// Answer and variable lookups use the range's minimum id as the interview context.
			// Invitation lookups use its maximum id.
			case 1: return getAnswerText(survey, range.getMinId(), details);

			case 2: return getVariableValue(survey, range, details);

			case 3: return getInvitationValue(range.getMaxId(), details);

			// The fallback is returned as stored. It does not pass through escapeHtml, unlike
			// variable and invitation values.
			case 4: return details.getFallback();

			default:
		}

		return null;
	}

	private static String getVariableValue(Survey survey, IdRange range, PipingDetails details) throws SurveyException, PipingException {
		String name = details.getDefaultValue();
		Interview interview = RespondentManager.getInterview(survey, range.getMinId(), true);
		if (interview != null) {
			// A variable stored on the interview wins. Otherwise the range values are searched
			// under the name with a fixed prefix, and the result is null if neither has it.
			String value = interview.getVariable(name);
			if (value != null) return escapeHtml(value);
		}

		return escapeHtml(Utilities.lookupValue(range.getValues(), StringTable.get(336133)+name));
	}

	private static String getInvitationValue(long id, PipingDetails details) {
		// An id of zero or less means no invitation. A load failure is logged and treated the same
		// way.
		if (id <= 0) {
			return null;
		}

		Invitee invitee = null;
		try {
			invitee = Invitation.loadInvitation(id);
		} catch (SurveyException se) {
			logger.error(StringTable.get(336078)+id+StringTable.get(336110)+Utilities.getStackTraceAsString(se));
		}

		if (invitee == null) return null;

		switch (details.getOrder()) {
			// The id is digits only, so it is returned without escaping.
			case 4: return ""+id;

			case 2: return escapeHtml(invitee.getName());

			case 1: return escapeHtml(invitee.getEmail());

			case 3: return escapeHtml(invitee.getAttribute(details.getAttributeName()));

			default:
		}
		return null;
	}

	private static String getAnswerText(Survey survey, long contextId, PipingDetails details) throws SurveyException, PipingException {
		// 1. get the question with this tag id
		if (survey == null) 
			return null;

		long tagId = details.getQuestionId();
		if (tagId <= 0) 
			return null;

		// Question numbers are 1-based. The length check below keeps qid-1 inside the array.
		int qid = Utilities.getQuestionNumber(survey, tagId);
		if (qid <= 0) 
			return null;

		// 2. get current answer options
		Interview interview = RespondentManager.getInterview(survey, contextId, true);
		if (interview == null) {
			return null;
		}

		ItemSlots[] questions = interview.getQuestions();
		if (questions.length < qid) {
			return null;
		}
		ItemSlots question = questions[qid-1];
		if (question == null) {
			return null;
		}

		Question q = null;
		try {
			q = survey.getQuestion(qid);
		} catch (SurveyException e) {
			logger.error(StringTable.get(336026)+tagId+StringTable.get(146032)+survey.getSessionId()+StringTable.get(811)+Utilities.getStackTraceAsString(e));
			return null;
		}

		String language = interview.getLanguage();
		switch (details.getIndex()) {
			case 2: return getQuestionAnswer(q, question, details, language);

			case 3: return getLastAnswer(question);

			case 4: return toText(question.getParent());

			case 1: return getTagFieldAnswer(q, question, details, language);

			default:
		}
		return null;	
	}

	private static String getQuestionAnswer(Question q, ItemSlots question, PipingDetails details, String language) {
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

	private static String getEssayAnswer(Question q, ItemSlots question) {

		QuestionState state = (QuestionState)question;
		EssayQuestion essay = (EssayQuestion)q;

		// Check order matters. With spell check on and 0 rows, state 0 returns the default answer
		// rather than the hint. With 1 row, state 1 returns the prompt. Any other state is
		// returned as its number, e.g. "3".
		if (state.isComplete()) {
			return null;
		}
		int s = state.getState();

		if ((essay.getSpellCheckOn()) && ( s == 0)) {
			return essay.getDefaultAnswer();
		}

		if (s == 1) {
			return essay.getPrompt();
		}

		if (s == essay.getRows()) {
			return essay.getHint();
		}

		return ""+s;
	}

	private static String getAnswerSetValue(ItemSlots question) {
		AnswerSet2 answers = (AnswerSet2)question;
		return toText(answers.getAnswer());
	}

	private static String getOptionAnswer(Question q, ItemSlots question, PipingDetails details) {
		AnswerSet answers = (AnswerSet)question;
		OptionQuestion options = (OptionQuestion)q;
		StringBuffer b = new StringBuffer();
		boolean[] selected = answers.getSelected();
		boolean separate = false;
		// A separator goes only between selected options. Selected [true, false, true] with texts
		// A, B, C gives "A" + separator + "C". No selection gives null, so the caller's
		// placeholder is used.
		for (int i = 0; i < selected.length; i++) {
			if (selected[i]) {
				String text = options.getOption(i).getText();
				if (separate) {
					b.append(getSeparator(details));
				}
				// the last option gets its text formatted separately
				if (i == options.getOptionCount() - 1) {
					text = Utilities.formatLastOption(text);
				}
				b.append(text);
				separate = true;
			}
		}
		if (separate) return b.toString();
		return null;
	}

	private static String getMatrixAnswer(Question q, ItemSlots question, PipingDetails details, String language) {
		QuestionMatrix matrix = (QuestionMatrix)question;
		MatrixQuestion mq = (MatrixQuestion)q;

		// The start index selects the row and the column index the column, in the same order for
		// both lookups.
		int row = details.getStartIndex();
		int col = details.getColumnIndex();

		QuestionMatrixCell qmc = mq.getCell(row, col);
		PipingValue cell = matrix.getCell(row, col);

		if (qmc == null) {
			return null;
		}

		if (!(qmc.isCheckbox() || qmc.isRadioButton())) {
			return toText(cell);
		}

		// A missing stored value counts as unchecked. The wrapped text is the interview language.
		if (cell == null) return wrapUnselected(language);

		return wrapSelected(language);
	}

	private static String getTagFieldAnswer(Question q, ItemSlots question, PipingDetails details, String language) {
		int index = q.getTagFieldIndex(details.getText());
		// A negative index means the question has no tag field with this text.
		if (index < 0) {
			return null;
		}
		ItemSlots state = question;
		PipingValue answer = state.getItem(index);
		QuestionTagField field = q.getTagFieldAt(index);
		if (field.isCheckbox()) {
			if (answer == null) return wrapUnselected(language);
			return wrapSelected(language);
		}
		return toText(answer);
	}

	private static String getLastAnswer(ItemSlots question) {
		if (question instanceof AnswerSet) {
			AnswerSet as = (AnswerSet)question;
			return toText(as.getAnswer(as.getSize()-1));
		}
		return null;
	}

	private static String toText(PipingValue value) {
		if (value == null) return null;
		return escapeHtml(value.asString());
	}

	/**
	 * Null passes through. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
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

	private static String getValueListAnswer(ItemSlots question, PipingDetails details) {
		ValueList values = (ValueList)question;
		StringBuffer b = new StringBuffer();
		ArrayList l = values.getValues();
		boolean separate = false;
		for (int i = 0; i < l.size(); i++) {
			if (separate) {
				b.append(getSeparator(details));
			}
			// Each value goes through String.valueOf, so a null element becomes "null". An empty
			// list gives null.
			b.append(escapeHtml(String.valueOf(l.get(i))));
			separate = true;
		}
		if (separate) return b.toString();
		return null;
	}

	private static String getSeparator(PipingDetails details) {
		// Any non-null per-item separator is used, including an empty one. Only null falls back to
		// the table string.
		if (details.getListSeparator() != null) return details.getListSeparator();
		return StringTable.get(186523);
	}

}
