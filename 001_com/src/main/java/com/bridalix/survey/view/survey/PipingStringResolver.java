/*
 * Replaces piping placeholders in survey text with values for one respondent invite. The values
 * can be earlier answers, respondent attributes or URL parameters, invitee data, or fixed values.
 * resolvePiping walks the placeholder names and their start and end offsets, looks up each name's
 * PipingDetails, and splices resolved text in place of each placeholder. resolveDetail,
 * resolveByType and the question helpers then dispatch on numeric type codes to pick the value
 * source and its formatting. For a survey that is not the main survey, details and respondents are
 * looked up on its parent survey.
 */
package com.bridalix.survey.view.survey;

import Strings.StringTable;

import errors.SurveyException;

import com.bridalix.survey.persistence.PersistenceException;

import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.ReportException;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.IntegerList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

/**
 * This class resolves the piping string to text to be displayed.
 */
public class PipingStringResolver {
	protected static Logger log = Logger.getLogger(StringTable.get(214583));
	public static final String OPEN_PAREN = "(";
	public static final String CLOSE_PAREN = ")";

	/**
	 * Returns null only for a null piping. The unchanged text comes back when the invite is null,
	 * the text has no piping, the survey is null, piping is disabled, or any exception is thrown
	 * while resolving.
	 */
	public static String resolvePiping(RespondentInvite clock, PipingString piping){

		if (piping == null) {
			return null;
		}

		if (clock == null || !piping.hasPiping()) {
			return piping.toString();
		}

		SurveyProxy survey = clock.getSurvey();
		if (survey == null) {
			return piping.toString();
		}

		// return original string back if piping is disabled
		boolean isEnabled = Util.isPipingEnabled(survey);
		if (!isEnabled) {
			return piping.toString();
		}

		try{
			String pipingString = piping.toString();

			StringBuffer pipedText = new StringBuffer();
			StringList pipingStrings = piping.getPipingNames();
			IntegerList startIndexes = piping.getStartIndexes();
			IntegerList stopIndexes = piping.getEndIndexes();
			// start is the offset just past the last replaced placeholder, and copying resumes
			// there. For example, one placeholder with start index 3 and end index 9 copies
			// offsets 0 to 3, appends the resolved value, sets start to 9, then copies from 9 to
			// the end.
			int start = 0;
			int stop = 0;

			// Names, start indexes and end indexes are matched by position, so the three lists
			// must stay aligned and in ascending order. A name with no details is skipped without
			// moving start, so its placeholder text is copied unchanged with the next chunk.
			for (int i=0; i<pipingStrings.size(); i++){
				String name = pipingStrings.get(i);
				PipingDetails detail;

				// resolve piping string in two different ways.
				if(survey.isMainSurvey()){
					detail = survey.getPipingDetailsByKey(name);

				}else{
					// The parent survey is fetched with the system user for every placeholder
					// name. A lookup failure here is not caught locally and falls into the catch
					// below, which returns the raw text.
					SurveyProxy s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(),SurveyManager2.getParentId(survey.getSurveyId()));
					detail = s.getPipingDetailsByKey(name);
				}

				if(detail != null) {
					// copy the text before the piping variable
					Utilities.appendSubstring(pipingString, start, startIndexes.get(i), pipedText);
					pipedText.append(resolveDetail(survey, clock, detail));
					stop = stopIndexes.get(i);
					start = stop;
				}
			}

			// copy the rest of the text
			Utilities.appendSubstring(pipingString, start, pipingString.length(), pipedText);
			return pipedText.toString();
		} catch (Exception ex) {
			// Adds the survey name and id to the error log line before falling back to the
			// unresolved text.
			String info = StringTable.get(214789);
			if (survey != null) {
				info = survey.getSurveyName() + StringTable.get(72784) + survey.getSurveyId();
			}
			log.error(StringTable.get(214797) + PipingString.toString(piping) + StringTable.get(214848)+info);
			return piping.toString();
		}
	}

	// marker texts for selected and unselected checkbox or radio cells, in the given language
	public static String selectedMarker(String language){
		return Utilities.getMessage(StringTable.get(214773), language);
	}
	public static String unselectedMarker(String language){
		return Utilities.getMessage(StringTable.get(214754), language);
	}

	/**
	 * Only piping type 1 is resolved. For any other type, or when the source gives null, the
	 * result is the piping name wrapped between two table strings, so the reader sees the
	 * unresolved name rather than empty text.
	 */
	private static String resolveDetail (SurveyProxy survey, RespondentInvite clock, PipingDetails detail)
			throws SurveyException, ReportException  {

		String text = null;
		switch (detail.getPipingType()) {

		case 1:
			text = resolveByType(survey, clock, detail);
			break;
		default:;
		}

		if (text == null) {
			return StringTable.get(214635) + detail.getPipingName() + StringTable.get(214637);
		} else {
			return text;
		}
	}

	/**
	 * Source type 1 reads a question answer, 2 a respondent attribute or URL parameter, 3 invitee
	 * data, and 4 the fixed value from the details. Any other code gives null, which resolveDetail
	 * turns into the wrapped name.
	 */
	private static String resolveByType (SurveyProxy survey, RespondentInvite clock, PipingDetails details)
			throws SurveyException, ReportException  {

		switch (details.getSourceType()) {

		case 1:
			return getQuestionAnswerText(survey, clock.getRespondentId(), details);

		case 2:
			return getLoggerValue(survey, clock, details);

		case 3:
			return getInviteeText(clock.getInviteeId(), details);

		case 4:
			return details.getFixedValue();

		default:
			return null;
		}
	}

	/**
	 * Prefers the respondent attribute named by the URL parameter name. If there is no respondent
	 * or the attribute is null, it reads the URL parameter whose key is a table prefix plus that
	 * name from the invite's URL params. A PersistenceException on the parent lookup is swallowed
	 * and the given survey is kept.
	 */
	private static String getLoggerValue(SurveyProxy survey, RespondentInvite clock, PipingDetails detail)
			throws SurveyException, ReportException  {

		String name = detail.getURLParamName();
		SurveyProxy s = survey;
		if (!survey.isMainSurvey()) {
			try {
				s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), SurveyManager2.getParentId(survey.getSurveyId()));
			} catch (PersistenceException ex) {
				// fall back to the given survey
			}
		}

		Respondent respondent = RespondentManager.getOrLoadRespondent(s, clock.getRespondentId(), true);
		if (respondent != null) {
			String value = respondent.getAttribute(name);
			if (value != null)
				return value;
		}

		return Utilities.getParameter(clock.getURLParams(), StringTable.get(214746) + name);
	}

	/**
	 * The invitee id from the invite arrives here as invitationId. A non-positive id gives null,
	 * and so does a load failure, which is logged with its stack trace.
	 */
	private static String getInviteeText(long invitationId, PipingDetails details){

		if (invitationId <= 0) {
			return null;
		}
		Invitee invitee = null;
		try {
			invitee = Invitation.loadInvitee(invitationId);
		} catch (PersistenceException e) {
			log.error(StringTable.get(214691) + invitationId + StringTable.get(214723) + Utilities.getStackTraceAsString(e));
		}
		if (invitee == null) {
			return null;
		}

		// Invitee data type 1 is the name, 2 the email, 3 the attribute named in the details, and
		// 4 the id itself as decimal text.
		switch (details.getInviteeDataType()) {

		case 1:
			return invitee.getInviteeName();
		case 2:
			return invitee.getInviteeEmail();
		case 3:
			return invitee.getAttribute(details.getInviteeDataName());
		case 4:
			return "" + invitationId;

		default:
			return null;
		}
	}


	private static String getQuestionAnswerText(SurveyProxy survey, long respondentId,
			PipingDetails pipingDetails) throws SurveyException, ReportException  {

		if (survey == null) {
			return null;
		}

		long questionId = pipingDetails.getQuestionId();
		if (questionId <= 0) {
			return null;
		}

		// The question position is 1-based, and a value of zero or below means the question was
		// not found.
		int index = Utilities.getQuestionIndex(survey, questionId);
		if (index <= 0) {
			return null;
		}

		SurveyProxy s = survey;
		if (!survey.isMainSurvey()) {
			try {
				s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), SurveyManager2.getParentId(survey.getSurveyId()));
			} catch (PersistenceException ex) {
				// fall back to the given survey
			}
		}

		Respondent respondent = RespondentManager.getOrLoadRespondent(s, respondentId, true);

		if (respondent == null) {
			return null;
		}

		Response[] answers = respondent.getResponses();

		// The response array is 0-based, so position 3 reads answers[2]. An array shorter than the
		// position gives null instead of an index error.
		if (answers.length < index) {
			return null;
		}

		Response answer = answers[index - 1];
		if (answer == null){
			return null;

		}

		Question question;
		try {
			// The question is read from the given survey at the same position, while the
			// respondent came from the parent survey when one was found.
			question = survey.getQuestionAt(index);
		} catch (PersistenceException e) {
			log.error(StringTable.get(214639) + questionId + StringTable.get(197162) + survey.getSurveyId() + StringTable.get(2018) +
					Utilities.getStackTraceAsString(e));
			return null;
		}

		String language = respondent.getLanguageCode();
		// Question source type 1 reads an in-text field, 2 formats the answer by question type, 3
		// uses the value of the last choice, and 4 uses the open value.
		switch (pipingDetails.getQuestionSourceType()) {

		case 1:
			return getItemText(question, answer, pipingDetails, language);
		case 2:
			return getTypedAnswerText(question, answer, pipingDetails, language);
		case 3:
			return getRadioText(answer);
		case 4:
			return getAnswerText(answer.getOpenValue());
		default:
			return null;
		}
	}


	/**
	 * Each branch casts the question and answer to type-specific classes. A response class that
	 * does not match the type code throws ClassCastException, which resolvePiping catches before
	 * returning the raw text.
	 */
	private static String getTypedAnswerText(Question question, Response answer,
			PipingDetails pipingDetails, String language) {

		int questionType = question.getQuestionType();
		switch (questionType) {

		case 1:
			return getRatingText(question, answer);
		case 2:
			return getChoice2Text(answer);
		case 3:
			return getMultipleChoiceText(question, answer, pipingDetails);
		case 4:
			return getMatrixText(question, answer, pipingDetails, language);
		case 5:
			return getCheckboxText(answer, pipingDetails);
		default:
			return null;
		}
	}

	/*
	 * Rating question answers.
	 */
	private static String getRatingText(Question question, Response answer) {

		RatingResponse ratingAnswer = (RatingResponse) answer;
		QuestionRating ratingQuestion = (QuestionRating) question;
		int score;

		// A score of -1 means not applicable when the question shows that option. Otherwise the
		// score is used as a label index when in range, and a non-empty label replaces the number.
		// At the start level the min text is appended in the wrapper strings, and at the top level
		// the max text. If both levels are equal, only the min text is added.
		if (ratingAnswer.isEmpty()) {
			return null;
		}

		score = ratingAnswer.getRating();
		if (ratingQuestion.getShowNA() && score == -1) {
			return ratingQuestion.getNALabel();
		}

		String input = "" + score;
		if (score >= 0 && score < ratingQuestion.getRatingLabels().size()){
			String label = ratingQuestion.getRatingLabel(score);
			if (!Utilities.isNullOrEmpty(label)) {
				input = label;
			}
		}

		if (score == ratingQuestion.getRatingStartLevel()) {
			input = input + StringTable.get(214635) +ratingQuestion.getMinText() + StringTable.get(214637);

		} else if (score == ratingQuestion.getRatingLevel()) {
			input = input + StringTable.get(214635) +ratingQuestion.getMaxText() + StringTable.get(214637);
		}

		return input;
	}

	/**
	 * Gives the text of the numeric response value, or null when it has none.
	 */
	private static String getChoice2Text(Response answer){
		NumericResponse choice2Answer = (NumericResponse) answer;
		ResponseValue value = choice2Answer.getValue();
		return getAnswerText(value);
	}


	/*
	 * Multiple choice answers.
	 */
	private static String getMultipleChoiceText(Question question,
			Response answer, PipingDetails pipingDetails) {

		// Selected options are joined in index order with the separator, and the last option is
		// formatted as the other text. For example, with three options and choices true, false,
		// true, the result is option 0, the separator, then formatted option 2. Null is returned
		// when nothing is selected.
		MultipleResponse choiceAnswer = (MultipleResponse) answer;
		QuestionMultiple multipleChoiceQuestion = (QuestionMultiple) question;

		StringBuffer temp = new StringBuffer();
		boolean[] choices = choiceAnswer.getOptionValues();
		boolean hasItems = false;
		for (int index = 0; index < choices.length; index++) {
			if (choices[index]) {
				String option = multipleChoiceQuestion.getOption(index).getText();
				if (hasItems) {
					temp.append(separator(pipingDetails));
				}
				if (index == multipleChoiceQuestion.getOptionCount() - 1) {
					option = Utilities.formatOtherText(option);
				}
				temp.append(option);
				hasItems = true;
			}
		}
		if (hasItems) {
			return temp.toString();
		} else {
			return null;
		}
	}

	/**
	 * Joins the selected dropdown values with the separator by appending each object. An empty
	 * selection gives null.
	 */
	private static String getCheckboxText(Response answer, PipingDetails pipingDetails) {
		DropdownResponse dropdownAnswer = (DropdownResponse) answer;
		StringBuffer tmp = new StringBuffer();
		ArrayList selections = dropdownAnswer.getSelectedValues();
		boolean hadItems = false;
		for (int j = 0;j < selections.size(); j++){
			if (hadItems) {
				tmp.append(separator(pipingDetails));
			}
			tmp.append(selections.get(j));
			hadItems = true;
		}

		if (hadItems) {
			return tmp.toString();
		} else {
			return null;
		}
	}

	/**
	 * The cell and its value are looked up by column then row from the details. A missing cell
	 * gives null. A checkbox or radio cell yields a selected or unselected marker depending on
	 * whether a value exists, and other cells yield the value text.
	 */
	private static String getMatrixText (Question question, Response answer, PipingDetails pipingDetails, String language) {

		MatrixResponse matrixAnswer = (MatrixResponse) answer;
		QuestionMatrix matrixQuestion = (QuestionMatrix) question;
		int row = pipingDetails.getMatrixCellRow();
		int column = pipingDetails.getMatrixCellCol();
		QuestionMatrixCell cell = matrixQuestion.getCell(column, row);

		ResponseValue ans = matrixAnswer.getCellValue(column, row);

		if (cell == null) {
			return null;
		}
		if (cell.isCheckbox() || cell.isRadioButton()) {
			return ans == null ? unselectedMarker(language) : selectedMarker(language);
		}
		return getAnswerText(ans);
	}

	/**
	 * Finds the tag field by the in-text element name, and a negative index gives null. Checkbox
	 * fields yield a marker, and other fields yield the value text.
	 */
	private static String getItemText(Question question, Response answer, PipingDetails pipingDetails, String language){
		int used = question.indexOfTagField(pipingDetails.getIntextElementName());
		if (used < 0) {
			return null;
		}
		ResponseValue ans = answer.getTagValue(used);
		if (question.getTagFieldAt(used).isCheckbox()) {
			return ans == null ? unselectedMarker(language) : selectedMarker(language);
		}
		return getAnswerText(ans);
	}

	private static String getRadioText(Response answer) {
		if (answer instanceof MultipleResponse) {
			MultipleResponse choiceAnswer = (MultipleResponse) answer;
			// Only the value of the last choice is used, and only for a MultipleResponse.
			ResponseValue ans = choiceAnswer.getChoiceValue(choiceAnswer.getOptionCount() - 1);
			return getAnswerText(ans);
		}

		return null;
	}

	/**
	 * Null-safe wrapper, so every helper returns null for a missing value rather than throwing.
	 */
	private static String getAnswerText(ResponseValue ans) {
		if (ans == null) {
			return null;
		} else {
			return ans.getText();
		}
	}

	/**
	 * Uses the delimiter from the details whenever it is non-null, even if empty. Otherwise it
	 * uses a default string from the string table.
	 */
	private static String separator(PipingDetails details) {
		if (details.getMultipleValueDelimiter() != null) {
			return details.getMultipleValueDelimiter();

		} else {
			return StringTable.get(186235);
		}
	}
}
