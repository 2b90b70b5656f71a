package com.bridalix.survey.view.survey;

import Strings.StringTable;

import errors.SurveyException;

import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.Clock;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.ChoiceAnswer2;
import com.bridalix.survey.business.DropdownAnswer;
import com.bridalix.survey.business.ItemContainer;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.RatingAnswer;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.report.ReportException;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.util.IntList2;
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

	public static String resolvePiping(Clock clock, PipingString piping){

		if (piping == null) {
			return null;
		}

		if (clock == null || !piping.hasPiping()) {
			return piping.toString();
		}

		Survey survey = clock.getSurvey();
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
			IntList2 startIndexes = piping.getPipingStartIndices();
			IntList2 stopIndexes = piping.getPipingStopIndices();
			int start = 0;
			int stop = 0;

			// Names, start indexes and stop indexes are parallel lists, so the i-th name spans
			// startIndexes[i] to stopIndexes[i]. A name without details leaves start unchanged, so
			// its raw text is copied along with the next chunk. For text of length 20 with an
			// unresolved name at 3..8 and a resolved one at 12..17, this copies 0..12, then the
			// value, then 17..20.
			for (int i=0; i<pipingStrings.size(); i++){
				String name = pipingStrings.get(i);
				PipingDetails detail;

				// resolve piping string in two different ways.
				if(survey.isOriginal()){
					detail = survey.getPipingDetails(name);

				}else{
					// For a copied survey the details come from the original survey, loaded again
					// for every name.
					Survey s = SurveyService.getSurvey(SystemGlobals.getSystemUser(),survey.getOriginalSurveyId());
					detail = s.getPipingDetails(name);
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
			// Any failure, including a ClassCastException from a mismatched answer type, discards
			// the partly piped text and returns the original string.
			String info = StringTable.get(214789);
			if (survey != null) {
				info = survey.getName() + StringTable.get(72784) + survey.getId();
			}
			log.error(StringTable.get(214797) + PipingString.toString(piping) + StringTable.get(214848)+info);
			return piping.toString();
		}
	}

	// marker texts for selected and unselected checkbox or radio cells, in the given language
	public static String selectedMarker(String language){
		return Utilities.lookup(StringTable.get(214773), language);
	}
	public static String unselectedMarker(String language){
		return Utilities.lookup(StringTable.get(214754), language);
	}

	private static String resolveDetail (Survey survey, Clock clock, PipingDetails detail)
			throws SurveyException, ReportException  {

		String text = null;
		// Only piping type 1 is resolved. Any other type, or a null result, yields the detail's
		// name between two fixed strings.
		switch (detail.getPipingType()) {

		case 1:
			text = resolveByType(survey, clock, detail);
			break;
		default:;
		}

		if (text == null) {
			return StringTable.get(214635) + detail.getName() + StringTable.get(214637);
		} else {
			return text;
		}
	}

	private static String resolveByType (Survey survey, Clock clock, PipingDetails details)
			throws SurveyException, ReportException  {

		switch (details.getSourceType()) {

		case 1:
			return getQuestionAnswerText(survey, clock.getRespondentId(), details);

		case 2:
			return getLoggerValue(survey, clock, details);

		case 3:
			return getInviteeText(clock.getInvitationId(), details);

		case 4:
			return details.getText();

		default:
			return null;
		}
	}

	private static String getLoggerValue(Survey survey, Clock clock, PipingDetails detail)
			throws SurveyException, ReportException  {

		String name = detail.getLoggerName();
		Survey s = survey;
		// If the original survey cannot be loaded, the given survey is used instead.
		if (!survey.isOriginal()) {
			try {
				s = SurveyService.getSurvey(SystemGlobals.getSystemUser(), survey.getOriginalSurveyId());
			} catch (SurveyException ex) {
				// fall back to the given survey
			}
		}

		// A respondent variable takes precedence; otherwise the clock property keyed by the name
		// with a fixed prefix is used.
		Respondent respondent = QuotaManager.findOrLoadRespondent(s, clock.getRespondentId(), true);
		if (respondent != null) {
			String value = respondent.getVariable(name);
			if (value != null)
				return value;
		}

		return Utilities.lookup(clock.getProperties(), StringTable.get(214746) + name);
	}

	private static String getInviteeText(long invitationId, PipingDetails details){

		// Without an invitation id this returns null, so the name placeholder is shown.
		if (invitationId <= 0) {
			return null;
		}
		Invitee invitee = null;
		try {
			invitee = InvitationRecord.loadInvitation(invitationId);
		} catch (SurveyException e) {
			log.error(StringTable.get(214691) + invitationId + StringTable.get(214723) + Utilities.getStackTraceAsString(e));
		}
		if (invitee == null) {
			return null;
		}

		switch (details.getInviteeField()) {

		case 1:
			return invitee.getName();
		case 2:
			return invitee.getEmail();
		case 3:
			return invitee.getAttribute(details.getInviteeAttribute());
		case 4:
			return "" + invitationId;

		default:
			return null;
		}
	}


	private static String getQuestionAnswerText(Survey survey, long respondentId,
			PipingDetails pipingDetails) throws SurveyException, ReportException  {

		if (survey == null) {
			return null;
		}

		long questionId = pipingDetails.getQuestionId();
		if (questionId <= 0) {
			return null;
		}

		// The index is 1-based and 0 or less means not found; the answers array is 0-based, hence
		// index - 1 after the length check.
		int index = Utilities.getQuestionIndex(survey, questionId);
		if (index <= 0) {
			return null;
		}

		Survey s = survey;
		if (!survey.isOriginal()) {
			try {
				s = SurveyService.getSurvey(SystemGlobals.getSystemUser(), survey.getOriginalSurveyId());
			} catch (SurveyException ex) {
				// fall back to the given survey
			}
		}

		Respondent respondent = QuotaManager.findOrLoadRespondent(s, respondentId, true);

		if (respondent == null) {
			return null;
		}

		ItemContainer[] answers = respondent.getAnswers();

		if (answers.length < index) {
			return null;
		}

		ItemContainer answer = answers[index - 1];
		if (answer == null){
			return null;

		}

		Question question;
		try {
			// The question comes from the given survey while the answers come from s; both are
			// addressed by the same index.
			question = survey.getQuestion(index);
		} catch (SurveyException e) {
			log.error(StringTable.get(214639) + questionId + StringTable.get(197162) + survey.getId() + StringTable.get(2018) +
					Utilities.getStackTraceAsString(e));
			return null;
		}

		String language = respondent.getLanguage();
		switch (pipingDetails.getAnswerType()) {

		case 1:
			return getItemText(question, answer, pipingDetails, language);
		case 2:
			return getTypedAnswerText(question, answer, pipingDetails, language);
		case 3:
			return getRadioText(answer);
		case 4:
			return getAnswerText(answer.getValue());
		default:
			return null;
		}
	}


	private static String getTypedAnswerText(Question question, ItemContainer answer,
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
	private static String getRatingText(Question question, ItemContainer answer) {

		// Both casts require the answer and question types to match; a mismatch throws and is
		// handled in resolvePiping.
		RatingAnswer ratingAnswer = (RatingAnswer) answer;
		QuestionRating ratingQuestion = (QuestionRating) question;
		int score;

		if (ratingAnswer.isSkipped()) {
			return null;
		}

		score = ratingAnswer.getScore();
		// A score of -1 gives the no-answer text only when that option exists; otherwise it is
		// shown as "-1". With 5 labels, a score of 2 shows label 2 if it is non-empty, while 7
		// shows "7". The low or high score text is appended when the score equals either limit.
		if (ratingQuestion.hasNoAnswerOption() && score == -1) {
			return ratingQuestion.getNoAnswerText();
		}

		String input = "" + score;
		if (score >= 0 && score < ratingQuestion.getLabels().size()){
			String label = ratingQuestion.getLabel(score);
			if (!Utilities.isNullOrEmpty(label)) {
				input = label;
			}
		}

		if (score == ratingQuestion.getLowScore()) {
			input = input + StringTable.get(214635) +ratingQuestion.getLowScoreText() + StringTable.get(214637);

		} else if (score == ratingQuestion.getHighScore()) {
			input = input + StringTable.get(214635) +ratingQuestion.getHighScoreText() + StringTable.get(214637);
		}

		return input;
	}

	private static String getChoice2Text(ItemContainer answer){
		ChoiceAnswer2 choice2Answer = (ChoiceAnswer2) answer;
		PipingValue value = choice2Answer.getSelectedValue();
		return getAnswerText(value);
	}


	/*
	 * Multiple choice answers.
	 */
	private static String getMultipleChoiceText(Question question,
			ItemContainer answer, PipingDetails pipingDetails) {

		ChoiceAnswer choiceAnswer = (ChoiceAnswer) answer;
		OptionQuestion multipleChoiceQuestion = (OptionQuestion) question;

		StringBuffer temp = new StringBuffer();
		boolean[] choices = choiceAnswer.getSelections();
		boolean hasItems = false;
		for (int index = 0; index < choices.length; index++) {
			if (choices[index]) {
				String option = multipleChoiceQuestion.getOption(index).getText();
				if (hasItems) {
					temp.append(separator(pipingDetails));
				}
				// The last option is treated as the other option and formatted separately.
				if (index == multipleChoiceQuestion.getOptionCount() - 1) {
					option = Utilities.formatOtherOption(option);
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

	private static String getCheckboxText(ItemContainer answer, PipingDetails pipingDetails) {
		DropdownAnswer dropdownAnswer = (DropdownAnswer) answer;
		StringBuffer tmp = new StringBuffer();
		ArrayList selections = dropdownAnswer.getSelectedItems();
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

	private static String getMatrixText (Question question, ItemContainer answer, PipingDetails pipingDetails, String language) {

		MatrixAnswer matrixAnswer = (MatrixAnswer) answer;
		QuestionMatrix matrixQuestion = (QuestionMatrix) question;
		int row = pipingDetails.getRow();
		int column = pipingDetails.getColumn();
		QuestionMatrixCell cell = matrixQuestion.getCell(row, column);

		PipingValue ans = matrixAnswer.getValue(row, column);

		if (cell == null) {
			return null;
		}
		if (cell.isCheckbox() || cell.isRadioButton()) {
			// Any non-null value marks a checkbox or radio cell as selected.
			return ans == null ? unselectedMarker(language) : selectedMarker(language);
		}
		return getAnswerText(ans);
	}

	private static String getItemText(Question question, ItemContainer answer, PipingDetails pipingDetails, String language){
		int used = question.getItemIndex(pipingDetails.getItemKey());
		if (used < 0) {
			return null;
		}
		PipingValue ans = answer.getValue(used);
		if (question.getItem(used).isCheckbox()) {
			return ans == null ? unselectedMarker(language) : selectedMarker(language);
		}
		return getAnswerText(ans);
	}

	private static String getRadioText(ItemContainer answer) {
		if (answer instanceof ChoiceAnswer) {
			ChoiceAnswer choiceAnswer = (ChoiceAnswer) answer;
			// Only the value of the last choice is used, and only for a ChoiceAnswer.
			PipingValue ans = choiceAnswer.getChoiceValue(choiceAnswer.getChoiceCount() - 1);
			return getAnswerText(ans);
		}

		return null;
	}

	private static String getAnswerText(PipingValue ans) {
		if (ans == null) {
			return null;
		} else {
			return ans.getText();
		}
	}

	private static String separator(PipingDetails details) {
		// A null separator falls back to a fixed default string.
		if (details.getSeparator() != null) {
			return details.getSeparator();

		} else {
			return StringTable.get(186235);
		}
	}
}
