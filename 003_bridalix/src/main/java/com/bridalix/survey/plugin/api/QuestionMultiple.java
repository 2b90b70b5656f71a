package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.User2;

import java.util.ArrayList;

/**
 * Represents a multiple-choice question.
 */
public class QuestionMultiple extends Question {

	/** Represents on model of an image layout: text to left, image to right. */
	public static final int LAYOUT_IMAGE_LEFT = 1;

	/** Represents on model of an image layout: text to right, image to left. */
	public static final int LAYOUT_IMAGE_RIGHT = 2;

	/** Represents on model of an image layout: text to top, image to bottom. */
	public static final int LAYOUT_IMAGE_TOP = 3;

	/** Represents on model of an image layout: text to bottom, image to top. */
	public static final int LAYOUT_IMAGE_BOTTOM = 4;

	/** Represents one model of a button layout: button to left of text. */
	public static final int LAYOUT_BUTTON_LEFT = 1;

	/** Represents one model of a button layout: button to right of text. */
	public static final int LAYOUT_BUTTON_RIGHT = 2;

	/** Represents one model of a button layout: button to top of text. */
	public static final int LAYOUT_BUTTON_TOP = 3;

	/** Represents one model of a button layout: button to bottom of text. */
	public static final int LAYOUT_BUTTON_BOTTOM = 4;

	/** Business object reference. */
	private com.bridalix.survey.business.QuestionMultiple
	multipleBusiness = null;

	/**
	 * Creates a QuestionMultiple object from a business multiple object.
	 * .
	 * @param	surveyId			Id of survey.
	 * @param	questionNo			Index position of question in survey.
	 * @param	questionType		One of question types defined.
	 */
	protected QuestionMultiple(long surveyId, int questionNo, int questionType,
			User2 user) {
		super(surveyId, questionNo, questionType, user);
	}

	/**
	 * Creates a QuestionMultiple object from a business multiple object.
	 * .
	 * @param	surveyId			Id of survey.
	 * @param	questionNo			Index position of question in survey.
	 * @param	questionName		Token naming question used in expressions.
	 * @param	questionType		One of question types defined.
	 */
	protected QuestionMultiple(long surveyId, int questionNo,
			String questionName, int questionType, User2 user) {
		super(surveyId, questionNo, questionName, questionType, user);
	}

	/**
	 * Sets this question as "multiple answer multiple-choice". With this set on,
	 * more than one answer can be chosen.
	 * .
	 * @param multipleOn	True sets this on, false off.
	 */
	public void setMultipleOn(boolean multipleOn) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		fetchMultipleForModify().setMultipleOn(multipleOn);
	}

	/**
	 * Sets the number of columns over which the answer choices are layed out.
	 * .
	 * @param columnCount	Number of columns.
	 */
	public void setColumnCount(int columnCount) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		fetchMultipleForModify().setColumnCount(columnCount);
	}

	/**
	 * Sets the other-field on/off in the question. When this is set on, the last
	 * multiple option is marked as having a text field in which the respondent
	 * can enter an explanation.
	 * .
	 * @param otherField	True sets this on, false off.
	 */
	public void setOtherField(boolean otherField) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		// The other-field always sits on the last option, so with no options there is nothing to
		// mark; this case throws an unchecked exception, not one of the declared ones.
		int count = b.getOptionCount();
		if (count == 0) {
			throw new IllegalArgumentException("Multiple options should exist" +
			" before setting other-field on.");
		}
		try {
			// Only the last option is touched; the getHasField checks make repeated calls with the
			// same value a no-op, so the marker is never appended or stripped twice.
			QuestionMultipleOption o = b.getOption(count-1);
			if (otherField) {
				if (!o.getHasField()) {
					// The marker text and the hasField flag change together: the option text ends
					// with "<<#TXT10#>>" exactly when hasField is true.
					o.setText(o.getText() + "<<#TXT10#>>");
					o.setHasField(true);
				}
			}
			else {
				if (o.getHasField()) {
					o.setHasField(false);
					// Drops the last 11 characters, the length of "<<#TXT10#>>", so this relies on
					// the marker still ending the text, e.g. "Other<<#TXT10#>>" becomes "Other".
					o.setText(o.getText().substring(0, o.getText().length()-11));
				}
			}
		}
		catch(Throwable e) {
			// Any failure from the option, runtime ones included, reaches the caller as
			// SurveySystemException.
			throw new SurveySystemException(e);
		}
	}

	// -----------------------------------------------------------
	//		Get methods.
	// -----------------------------------------------------------

	/**
	 * Returns true if this question is multiple-answer, false if single. When
	 * multiple is set on, more than one answer can be chosen.
	 * .
	 * @return	True if multiple, false otherwise.
	 */
	public boolean getMultipleOn() throws SurveySystemException {
		return fetchMultipleForRead().getMultipleOn();
	}

	/**
	 * Returns the number of columns over which this question's choices are
	 * layed out.
	 * .
	 * @return Number of columns.
	 */
	public int getColumnCount() throws SurveySystemException {
		return fetchMultipleForRead().getColumnCount();
	}

	/**
	 * Returns the number of options in this question.
	 * .
	 * @return Number of options.
	 */
	public int getOptionCount() throws SurveySystemException {
		return fetchMultipleForRead().getOptionCount();
	}

	/**
	 * Returns true if the last option of this question has a field in which
	 * respondents can enter an explanation.
	 * .
	 * @return	True if other field, falser otherwise.
	 */
	public boolean getOtherField() throws SurveySystemException {
		try {
			com.bridalix.survey.business.QuestionMultiple b = 
				fetchMultipleForRead();
			int count = b.getOptionCount();
			// With no options there is no last option, so the answer is false instead of an index
			// error.
			if (count <= 0) return false;
			return b.getOption(count-1).getHasField();
		}
		catch(Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * Returns the text of an option positioned by the index.
	 * .
	 * @param	index	Positioning index.
	 * @return	Text of option.
	 */
	public String getOptionText(int index) throws SurveySystemException {
		// index is passed straight to getOption; the valid range is whatever that accepts.
		QuestionMultipleOption o = fetchMultipleForRead().getOption(index);
		String text = o.getText();
		if (o.getHasField()) {
			// The marker is stripped so callers get the option text without it.
			text = text.replaceAll("<<#TXT10#>>", "");
		}
		return text;
	}

	/**
	 * Returns the image of an option positioned by the index.
	 * .
	 * @param	index	Positioning index.
	 * @return	Image of option.
	 */
	public String getOptionImage(int index) throws SurveySystemException {
		return fetchMultipleForRead().getOption(index).getImage();
	}

	/**
	 * Returns the button layout of an option positioned by the index. This can
	 * be one of the <code>LAYOUT_BUTTON</code>models: left, right, top or
	 * bottom.
	 * .
	 * @param	index	Positioning index.
	 * @return	Button layout value
	 */
	public int getOptionButtonLayout(int index) throws SurveySystemException {
		return fetchMultipleForRead().getOption(index).getLayout();
	}

	/**
	 * Returns the image layout of an option positioned by the index. This can
	 * be one of the <code>LAYOUT_IMAGE</code> models: left, right, top or
	 * bottom.
	 * .
	 * @param	index	Positioning index.
	 * @return	Image layout value.
	 */
	public int getOptionImageLayout(int index) throws SurveySystemException {
		return fetchMultipleForRead().getOption(index).getImageLayout();
	}

	// -----------------------------------------------------------
	//		Add and remove methods.
	// -----------------------------------------------------------

	/**
	 * Adds an option at the last position of this question.
	 * .
	 * @param optionText Text of new option.
	 */
	public void addOption(String optionText) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		QuestionMultipleOption o = new QuestionMultipleOption();
		o.setText(optionText);
		int count = b.getOptionCount();
		if (count > 0) {
			// Appending makes a new last option, so the other-field moves from the old last option
			// to this one and stays on the last option.
			moveOtherField(b.getOption(count-1), o);
		}
		b.addOption(o);
	}

	/**
	 * Adds an option at the specified position of this question. Options after
	 * the specified, if any, are shifted one position upwards.
	 * .
	 * @param index		Position for new option (note that indexing starts from 0).
	 * @param optionText Text of new option.
	 */
	public void addOption(int index, String optionText) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		QuestionMultipleOption o = new QuestionMultipleOption();
		o.setText(optionText);
		int count = b.getOptionCount();
		// Only an insert at the end changes which option is last; an earlier insert leaves the
		// other-field where it is.
		if (index == count) {
			if (count > 0) {
				moveOtherField(b.getOption(count-1), o);
			}
		}
		b.insertOption(index, o);
	}

	/**
	 * Adds an option at the last position of this question.
	 * .
	 * @param optionText		Text of new option.
	 * @param optionImg		Image of new option.
	 * @param optButtonLayout	Button layout of new option.
	 * @param optImageLayout	Image layout of new option.
	 */
	public void addOption(String optionText, String optionImg,
			int optButtonLayout, int optImageLayout) throws LockException,
			RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		int count = b.getOptionCount();
		QuestionMultipleOption o = new QuestionMultipleOption();
		o.setText(optionText);
		o.setImage(optionImg);
		o.setLayout(optButtonLayout);
		o.setImageLayout(optImageLayout);
		if (count > 0) {
			moveOtherField(b.getOption(count-1), o);
		}
		b.addOption(o);
	}

	/**
	 * Adds an option at the specified position of this question. Options after
	 * the specified, if any, are shifted one position upwards.
	 * .
	 * @param index				Position for new option (note that indexing
	 * 							begins from 0).
	 * @param optionText		Text of new option.
	 * @param optionImg			Image of new option.
	 * @param optButtonLayout	Button layout of new option.
	 * @param optImageLayout	Image layout of new option.
	 */
	public void addOption(int index, String optionText, String optionImg,
			int optButtonLayout, int optImageLayout) throws LockException,
			RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		QuestionMultipleOption o = new QuestionMultipleOption();
		o.setText(optionText);
		o.setImage(optionImg);
		o.setLayout(optButtonLayout);
		o.setImageLayout(optImageLayout);
		int count = b.getOptionCount();
		// As in the two-argument insert, only an insert at the end moves the other-field.
		if (index == b.getOptionCount()) {
			if (count > 0) {
				moveOtherField(b.getOption(count-1), o);
			}
		}
		b.insertOption(index, o);
	}

	/**
	 * Removes an option from this question. The options after the specified,
	 * if any, are shifted one position downwards.
	 * .
	 * @param index	Position of option to remove (note that indexing begins
	 * 				from 0).
	 */
	public void removeOption(int index) throws LockException,
	RespondentsExistException, SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		com.bridalix.survey.business.QuestionMultiple b = 
			fetchMultipleForModify();
		int last = b.getOptionCount() - 1;
		// Removing the last option while another remains hands the other-field to the option that
		// becomes last. With one option (last == 0) the field goes with it; on an empty question
		// last is -1 and nothing moves.
		if (index == last && last > 0) {
			moveOtherField(b.getOption(last), b.getOption(last-1));
		}
		b.removeOption(index);
	}

	/**
	 * Removes all options from this question.
	 */
	public void removeOptions() throws LockException, RespondentsExistException,
	SurveySecurityException, SurveySystemException {
		checkModifyAccess();
		// The whole list is replaced in one step, so no other-field is carried anywhere.
		fetchMultipleForModify().setOptions(new ArrayList<>(0));
	}


	// -----------------------------------------------------------
	//		Routines to support interface Question.
	// -----------------------------------------------------------

	/**
	 * Keeps a reference to the business method multiple object used in all updates.
	 */
	@Override
	public void keepBusinessObject() throws SurveySystemException {
		try {
			// The cast fails if the question at questionNo is not a multiple-choice one; that
			// failure is wrapped as SurveySystemException. The kept object is also registered with
			// the base class.
			multipleBusiness = (com.bridalix.survey.business.QuestionMultiple)
			SurveyManager.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
			super.setQuestionObject(multipleBusiness);
		}
		catch(Throwable t) {
			throw new SurveySystemException(t);
		}
	}

	/**
	 * Overrides method in base class to clear business method multiple object.
	 */
	@Override
	public void releaseBusinessObject() {
		// Once cleared, every fetch looks the question up again by survey id and position.
		multipleBusiness = null;
		super.releaseBusinessObject();
	}

	// -----------------------------------------------------------
	//		Private routines.
	// -----------------------------------------------------------

	/**
	 * Fetches multiple business object for modification.
	 * .
	 * @return					Multiple business object.
	 */
	private com.bridalix.survey.business.QuestionMultiple
	fetchMultipleForModify() throws LockException, RespondentsExistException, 
	SurveySecurityException, SurveySystemException {
		// Returns the kept object when keepBusinessObject has run; otherwise each call does a
		// fresh lookup.
		if (multipleBusiness != null) return multipleBusiness;
		try {
			return (com.bridalix.survey.business.QuestionMultiple)SurveyManager
			.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			PluginUtil.getExceptionToThrow(e);
		}
		return null;
	}

	/**
	 * Fetches multiple business object for reading.
	 * .
	 * @return					Multiple business object.
	 */
	private com.bridalix.survey.business.QuestionMultiple
	fetchMultipleForRead() throws SurveySystemException {
		// Same lookup as for modify, but any failure, a failed cast included, is wrapped as
		// SurveySystemException.
		if (multipleBusiness != null) return multipleBusiness;
		try {
			return (com.bridalix.survey.business.QuestionMultiple)SurveyManager
			.getBusinessSurvey(user, surveyId).getQuestionAt(questionNo);
		}
		catch(Throwable e) {
			throw new SurveySystemException(e);
		}
	}

	/**
	 * Moves the other-hasField from one option to another.
	 * .
	 * @param fromOption	From-option.
	 * @param toOption		To-option.
	 */
	private void moveOtherField(QuestionMultipleOption fromOption,
			QuestionMultipleOption toOption) throws SurveySystemException {
		try {
			// Nothing moves unless the source carries the field, so a plain last option leaves the
			// target unchanged.
			if (fromOption == null || !fromOption.getHasField()) return;
			// Remove has field from last one, mark new last.
			fromOption.setHasField(false);
			fromOption.setText(fromOption.getText().replaceAll(
					"<<#TXT10#>>", ""));
			toOption.setHasField(true);
			// The marker goes after the target's own text, keeping the rule that it ends the text.
			toOption.setText(toOption.getText() + "<<#TXT10#>>");
		}
		catch(Throwable e) {
			throw new SurveySystemException(e);
		}
	}
}
