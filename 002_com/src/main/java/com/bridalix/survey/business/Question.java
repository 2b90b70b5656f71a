package com.bridalix.survey.business;

import app.errors.DataAccessException;
import app.errors.QuestionDao;
import com.bridalix.survey.business.DataStore;

import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomStringUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single question of a survey with its texts, tag fields, validation rules
 * and branch options.
 */
public class Question implements Cloneable {

	protected static final Logger LOG = Logger
			.getLogger(StringDecoder.StringDecoder.decode(2845));

	public static final int QUESTION_NO_TYPE = 0;

	/** Indicates that the question is a rating scale question. */
	public static final int QUESTION_RATING = 1;

	/** Indicates that the question takes a floating point or integer number. */
	public static final int QUESTION_NUMERIC = 2;

	/** Indicates that the question is a multiple answer question. */
	public static final int QUESTION_MULTIPLE = 3;

	/**
	 * Indicates that the question is a matrix multiple-choice question type.
	 */
	public static final int QUESTION_MATRIX = 4;

	/* question drop down box */
	public static final int QUESTION_DROPDOWN = 5;

	public static final String PIPING_END = "#>>";

	public static final String PIPING_START = "<<#";

	/**
	 * The reluctant .+? stops each match at the nearest end marker, so "<<#a#>> and <<#b#>>" gives
	 * two matches, not one spanning both. A placeholder needs at least one character between its
	 * markers.
	 */
	public static final String PIPING_PATTERN = "<<#.+?#>>";

	public static final String PANEL_ATTRIBUTE_ID = "panelAttributeId";

	/**
	 * Indicates that clear should be done on the question and the returned
	 * result.
	 */
	public static final int MODE_CLEAR = 1;

	/** Indicates normal cloning, that is clear is not done. */
	public static final int MODE_CLONE = 0;

	protected ArrayList options;

	protected String compileText;

	protected String containsText;

	protected int pipingLimit; // maximum number of pipings for question

	protected PipingString text; // visible description of the question

	/** The maximum text length of the text inserted in forms. Default 255. */
	protected int maxLength;

	protected boolean strictCompare;

	protected int minCount; // minimum visible text character count for question

	protected long questionId; // question identification number

	/** The (variable) label of the question. */
	protected String lookupKey;

	/** The actual descriptor of the question. */
	protected PipingString questionText;

	/** The type of question, either rating, multiple question or dropdown. */
	protected int type;

	/** The tag prefix letter or letters of this question. */
	protected String tagPrefix;

	/** Optional help text for the entire question. */
	protected String helpText;

	/** The error message displayed for the entire question. */
	protected String errorMessage;

	/** The sort order. */
	protected int sortOrder;

	/** Indicates whether the question was `on' (as opposed to `off'). */
	protected boolean enabled;

	/**
	 * The vector containing the zero or more question ValidationRules of the
	 * question.
	 */
	protected ArrayList validators;

	/** The display mode. */
	protected int displayMode;

	/** Indicates whether 'Other' is selected */
	protected boolean allowOther;

	private static final int INITIAL_SIZE = 3;

	private static final int INDEX_LIMIT = 5;

	private static final int DEBUG_LEVEL = 1;

	private boolean equivalent;

	private boolean intextValidator;

	private long lastModified;

	/**
	 * The vector containing the zero or more question TagFields of the
	 * question.
	 */
	protected ArrayList fields;

	protected ArrayList cachedFields;

	protected HashMap validatorsByTag;

	/** Indicates whether all texts of this question are complete, see updateValidity(). */
	protected boolean valid;

	/**
	 * Constructs a survey question with default settings and no persisted ID.
	 */
	public Question() {
		questionId = -1; // negative -1, has yet to be persisted
		type = QUESTION_NO_TYPE;
		questionText = new PipingString("");
		lookupKey = StringDecoder.StringDecoder.decode(158594);
		enabled = true;
		valid = true;
		minCount = 3; // minimum of 3 characters
		pipingLimit = 50; // maximum number of pipings
		maxLength = 255; // maximum length of 255
		strictCompare = false; // per default free or imprecise
		errorMessage = ""; // message field is initially empty
		helpText = ""; // message field is initially empty

		// These numbers are starting capacities only; the lists grow as needed.
		cachedFields = new ArrayList(INITIAL_SIZE);
		validatorsByTag = new HashMap(INITIAL_SIZE);
		fields = new ArrayList(INITIAL_SIZE);
		validators = new ArrayList(INDEX_LIMIT);
		options = new ArrayList(DEBUG_LEVEL);
		// Every new question gets a random 10-character tag prefix unless one is set later.
		tagPrefix = RandomStringUtil.generate(10);
	}

	/**
	 * Constructs a question with the supplied, existing ID.
	 *
	 * @param questionId
	 *            the unique ID of the question.
	 */
	public Question(long questionId) {
		this();
		this.questionId = questionId;
	}

	/**
	 * Copy constructor of Question. The field list of the original is shared,
	 * its caches are copied, its matching validators are added and its options
	 * are not copied.
	 *
	 * @param origQuestion
	 *            the original Question object to be copied
	 */
	public Question(Question origQuestion) {
		// fields becomes the original's own list, so fields added or removed on either question
		// show in both. validators starts empty from this() and receives only the matching
		// validators. options stays empty, and allowOther, intextValidator and lastModified keep
		// their defaults. The random tag prefix from this() is replaced by the original's.
		this();
		setEquivalent(origQuestion.isEquivalent2());
		setCompileText(origQuestion.getCompileText());
		setContainsText(origQuestion.getContainsText());
		setPipingLimit(origQuestion.getPipingLimit());
		setText(origQuestion.getText());
		setMaxLength(origQuestion.getMaxLength());
		setStrictCompare(origQuestion.isStrictCompare());
		setMinCount(origQuestion.getMinCount());
		setValid(origQuestion.isValid());
		setQuestionId(origQuestion.getQuestionId());
		setLookupKey(origQuestion.getLookupKey());
		setType(origQuestion.getType());
		setQuestionText(origQuestion.getQuestionText());
		setTagPrefix(origQuestion.getTagPrefix());
		setHelpText(origQuestion.getHelpText());
		setErrorMessage(origQuestion.getErrorMessage2());
		setSortOrder(origQuestion.getSortOrder());
		setEnabled(origQuestion.isEnabled());
		setDisplayMode(origQuestion.getDisplayMode());
		fields = origQuestion.getFields();
		addValidators(origQuestion.getMatchingValidators());
		// Both caches are copied into containers of the copy's own, while builtAt and changedAt are
		// not carried over. The copy therefore rebuilds on first access without touching the
		// containers the original uses.
		cachedFields = new ArrayList(origQuestion.cachedFields);
		validatorsByTag = new HashMap(origQuestion.validatorsByTag);
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Copy text from a (other language) version of this question.
	 * 
	 * @param otherQuestion
	 *            a question having texts in a different language.
	 */
	public void copyFrom(Question otherQuestion) {
		LOG.debug(StringDecoder.StringDecoder.decode(191595));
		// A value is taken from the other question only when it is non-null and non-empty, so
		// blanks there never erase texts here.
		if (text != null && !text.equals("")) {
			String otherVal = otherQuestion.getText();
			if (otherVal != null && !otherVal.equals("")) {
				setText(otherVal);
			}
		}
		if (questionText != null && !questionText.equals("")) {
			String otherVal = otherQuestion.getQuestionText();
			if (otherVal != null && !otherVal.equals("")) {
				setQuestionText(otherVal.toString());
			}
		}
		if (helpText != null && !helpText.equals("")) {
			String otherVal = otherQuestion.getHelpText();
			if (otherVal != null && !otherVal.equals("")) {
				setHelpText(otherVal);
			}
		}
		if (errorMessage != null && !errorMessage.equals("")) {
			String otherVal = otherQuestion.getErrorMessage2();
			if (otherVal != null && !otherVal.equals("")) {
				setErrorMessage(otherVal);
			}
		}
		// Dropdown texts and validator messages are first reset to the marker and then filled from
		// the other question. Anything left unfilled keeps the marker, and updateValidity will
		// flag it.
		copyDropdownTexts(otherQuestion.getFields());
		copyErrorMessages(otherQuestion.getValidators());
	}

	/**
	 * Set all the dropdown texts equal to those of another question.
	 * 
	 * @param otherFields
	 */
	protected void copyDropdownTexts(ArrayList otherFields) {
		int size1 = otherFields.size();
		int size2 = fields.size();

		// Only positions present in both lists are visited; extra fields on either side are left
		// untouched.
		for (int i = 0; i < size1 && i < size2; i++) {
			QuestionTagField otherField = (QuestionTagField) otherFields
					.get(i);
			QuestionTagField thisField = (QuestionTagField) fields.get(i);
			int otherType = otherField.getTagFieldType();
			int thisType = thisField.getTagFieldType();
			// Dropdowns are copied only where both fields report tag field type 1.
			if (otherType == 1 && thisType == 1) {
				Dropdown thisDD = thisField.getDropdown();
				// Every text of this dropdown is set to the marker that updateValidity searches
				// for. A text that compareAndKeepText does not replace stays marked.
				thisDD.setAllTexts(thisDD,
						StringDecoder.StringDecoder.decode(95668));
				Dropdown otherDD = otherField.getDropdown();
				thisDD.compareAndKeepText(otherDD);
			}
		}
	}

	/**
	 * Set all the validation rule error messages equal to those of another
	 * question.
	 * 
	 * @param otherValidators
	 */
	protected void copyErrorMessages(ArrayList otherValidators) {
		int size1 = otherValidators.size();
		int size2 = validators.size();
		// All of this question's validators are visited, whatever the size of the other list.
		for (int i = 0; i < size2; i++) {
			ValidationRule thisValidator = (ValidationRule) validators.get(i);
			// If no other rule matches with a non-blank message, the marker remains and the next
			// updateValidity marks the question invalid.
			thisValidator.setErrorText(StringDecoder.StringDecoder.decode(95668));
			// All other rules are scanned, so when several match, the last non-blank message wins.
			for (int j = 0; j < size1; j++) {
				ValidationRule otherValidator = (ValidationRule) otherValidators
						.get(j);
				if (otherValidator != null
						&& thisValidator.matches(otherValidator)) {
					String msg = otherValidator.getErrorMessage();
					if (msg != null && !msg.trim().equals("")) {
						thisValidator.setErrorText(msg);
					}
				}
			}
		}
	}

	/**
	 * Sets the supplied text wherever another question has a non-empty text.
	 * 
	 * @param otherQuestion
	 *            a question whose non-empty texts are replaced.
	 * @param text
	 *            the text to set
	 */
	public void copyFromWithText(Question otherQuestion, String text) {
		String otherVal = otherQuestion.getText();
		if (otherVal != null && !otherVal.equals("")) {
			setText(text);
		}
		otherVal = otherQuestion.getQuestionText();
		if (otherVal != null && !otherVal.equals("")) {
			setQuestionText(text);
		}
		otherVal = otherQuestion.getHelpText();
		if (otherVal != null && !otherVal.equals("")) {
			setHelpText(text);
		}
		otherVal = otherQuestion.getErrorMessage2();
		if (otherVal != null && !otherVal.equals("")) {
			setErrorMessage(text);
		}
		ArrayList otherFields = otherQuestion.getFields();
		// Fields are paired by index with the other question's list. This question needs at least
		// as many fields as the other, or fields.get throws IndexOutOfBoundsException.
		for (int i = 0; i < otherFields.size(); i++) {
			QuestionTagField otherField = (QuestionTagField) otherFields
					.get(i);
			QuestionTagField thisField = (QuestionTagField) fields.get(i);
			int otherFieldType = otherField.getTagFieldType();
			int thisFieldType = thisField.getTagFieldType();
			if (otherFieldType == 1 && thisFieldType == 1) {
				Dropdown dropdown = otherField.getDropdown();
				Dropdown thisDropdown = thisField.getDropdown();
				String dropdownLabel = dropdown.getDropdownLabel();
				if (dropdownLabel != null
						&& !dropdownLabel.equals("")) {
					thisDropdown.setDropdownLabel(text);
				}
				ArrayList otherDropdownItems = dropdown.getDropdownItems();
				ArrayList thisDropdownItems = thisDropdown.getDropdownItems();
				// The loop runs over this dropdown's items but reads the other's items at the same
				// index, so the other dropdown needs at least as many items.
				for (int j = 0; j < thisDropdownItems.size(); j++) {
					DropdownItem otherDropdownItem = (DropdownItem) otherDropdownItems
							.get(j);
					String thisVal = otherDropdownItem.getItemValue();
					String thisName = otherDropdownItem.getItemName();
					DropdownItem thisDropdownItem = (DropdownItem) thisDropdownItems
							.get(j);
					// The item value comes from the other item; when that value is empty, the
					// other item's name stands in for it.
					if (thisVal != null && !thisVal.equals("")) {
						thisDropdownItem.setItemValue(thisVal);
					} else {
						thisDropdownItem.setItemValue(thisName);
					}

					if (thisName != null
							&& !thisName.equals("")) {
						thisDropdownItem.setItemName(text);
					}
				}
			}
		}
		ArrayList otherValidators = otherQuestion.getValidators();
		// Validators are also paired by index, so this question needs at least as many as the
		// other.
		for (int i = 0; i < otherValidators.size(); i++) {
			ValidationRule otherValidator = (ValidationRule) otherValidators
					.get(i);
			otherVal = otherValidator.getErrorMessage();
			if (otherVal != null && !otherVal.equals("")) {
				ValidationRule thisValidator = (ValidationRule) validators
						.get(i);
				thisValidator.setErrorText(text);
			}
		}
	}

	/**
	 * Sets whether the question is equivalent to `default' question, without
	 * conditional branching */
	public void setEquivalent(boolean equivalent) {
		this.equivalent = equivalent;
	}

	/**
	 * Replaces the branch condition at the given option index.
	 *
	 * @param index
	 *            the option index.
	 * @param branchCondition
	 *            the new branch condition.
	 * @throws IllegalArgumentException
	 *             if the option could not be set.
	 */
	public void setOption(int index, BranchCondition branchCondition)
			throws IllegalArgumentException {
		// ArrayList.set cannot append, so index must be below getOptionCount(). Any failure is
		// rethrown as IllegalArgumentException with the index appended.
		try {
			options.set(index, branchCondition);
		} catch (Exception e) {
			throw new IllegalArgumentException(StringDecoder.StringDecoder.decode(191549)
					+ index);
		}
	}

	/**
	 * Sets all the options of this question.
	 * 
	 * @param options
	 *            the vector of options for each alternative (option) of this
	 *            question
	 */
	public void setOptions(ArrayList options) {
		this.options = options;
	}

	/**
	 * Sets the compile text.
	 */
	public void setCompileText(String text) {
		this.compileText = text;
	}

	/**
	 * Sets the contains text.
	 */
	public void setContainsText(String text) {
		this.containsText = text;
	}

	/** Sets the maximum number of piped text placeholders of this question. */
	public void setPipingLimit(int pipingLimit) {
		this.pipingLimit = pipingLimit;
	}

	/**
	 * Sets the question descriptor with the supplied text.
	 */
	public void setText(String text) {
		this.text = PipingString.createPipingString(text);
	}

	/** Sets the maximum text length for entry forms. */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/** Sets whether this question should strictly match. */
	public void setStrictCompare(boolean strictCompare) {
		this.strictCompare = strictCompare;
	}

	/** Sets the minimum length for this question. */
	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	/** Sets the valid flag. */
	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/** Sets the persisted id. */
	public void setQuestionId(long questionId) {
		this.questionId = questionId;
	}

	/**
	 * Sets the lookupKey field, the variable with which simple input is tagged
	 * to this question.
	 */
	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	/** Sets the question text, the question itself. A null text becomes empty. */
	public void setQuestionText(String questionText) {
		if (questionText == null) {
			questionText = "";
		}
		this.questionText = PipingString.createPipingString(questionText);
	}

	/**
	 * Sets the type of question, should be one of the above defined types.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Sets the tag prefix of this question.
	 */
	public void setTagPrefix(String tagPrefix) {
		this.tagPrefix = tagPrefix;
	}

	/**
	 * Sets the help text for the question as a whole.
	 */
	public void setHelpText(String message) {
		this.helpText = message;
	}

	/**
	 * Sets a user supplied error message for potentially entire question
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Method that updates the internal valid flag to indicate whether all the
	 * texts in this question are complete.
	 */
	public void updateValidity() {
		// Checks run in a fixed order and stop at the first text containing the marker, leaving
		// valid false and logging only that place. valid becomes true only when nothing contains
		// the marker.
		String none = StringDecoder.StringDecoder.decode(95668);
		LOG.debug(StringDecoder.StringDecoder.decode(190931) + questionId);
		if (text != null && text.indexOf(none) != -1) {
			valid = false;
			LOG.debug(StringDecoder.StringDecoder.decode(191005) + questionId);
			return;
		} else if (questionText != null
				&& questionText.indexOf(none) != -1) {
			valid = false;
			LOG.debug(StringDecoder.StringDecoder.decode(191085) + questionId);
			return;
		} else if (helpText != null && helpText.indexOf(none) != -1) {
			valid = false;
			LOG.debug(StringDecoder.StringDecoder.decode(191163) + questionId);
			return;
		} else if (errorMessage != null && errorMessage.indexOf(none) != -1) {
			valid = false;
			LOG.debug(StringDecoder.StringDecoder.decode(191238) + questionId);
			return;
		}
		for (int i = 0; i < fields.size(); i++) {
			QuestionTagField field = (QuestionTagField) fields.get(i);
			if (field.getTagFieldType() == 1) {
				Dropdown dropdown = field.getDropdown();
				String label = dropdown.getDropdownLabel();
				if (label != null && label.indexOf(none) != -1) {
					valid = false;
					LOG.debug(StringDecoder.StringDecoder.decode(191314)
							+ field.getTagId()
							+ StringDecoder.StringDecoder.decode(191399) + questionId);
					return;
				}
				ArrayList dropdownItems = dropdown.getDropdownItems();
				for (int j = 0; j < dropdownItems.size(); j++) {
					DropdownItem item = (DropdownItem) dropdownItems.get(j);
					String name = item.getItemName();
					if (name != null && name.indexOf(none) != -1) {
						valid = false;
						// The logged item position is 1-based: the item at j = 2 is logged as 3.
						LOG.debug(StringDecoder.StringDecoder.decode(191413) + (j + 1)
								+ StringDecoder.StringDecoder.decode(178783) + questionId);
						return;
					}
				}
			}
		}
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule validator = (ValidationRule) validators.get(i);
			String text = validator.getErrorMessage();
			if (text != null && text.indexOf(none) != -1) {
				valid = false;
				LOG.debug(StringDecoder.StringDecoder.decode(191470)
						+ validator.getRuleId()
						+ StringDecoder.StringDecoder.decode(191399) + questionId);
				return;
			}
		}
		valid = true;
	}

	/**
	 * Sets the order for sorting and reordering of the questions.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * Sets a boolean value in the question indicating whether the question is
	 * enabled.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Sets the validators of this question, replacing any prior validators.
	 * 
	 * @param validators
	 *            a vector of ValidationRules for the question.
	 */
	public void setValidators(ArrayList validators) {
		this.validators = validators;
	}

	/** Sets whether 'Other' is allowed, also on every option. */
	public void setAllowOther(boolean allowOther) {
		this.allowOther = allowOther;
		// Only options present now are updated; options added later keep their own setting.
		for (int i = 0; i < options.size(); i++) {
			BranchCondition option = (BranchCondition) options.get(i);
			option.setOtherAllowed(allowOther);
		}
	}

	/**
	 * Sets the display of the question.
	 * 
	 * @param displayMode
	 *            a <CODE>Question</CODE> constant
	 */
	public void setDisplayMode(int displayMode) {
		this.displayMode = displayMode;
	}

	/** Returns a value indicating whether the question is same as `default' */
	public boolean isEquivalent2() {
		return equivalent;
	}

	/**
	 * Gets the branch condition for option #index. The options start at index
	 * 0, index 1 and so forth.
	 *
	 * @param index
	 *            the index of the option.
	 * @return the branch condition of option #index.
	 */
	public BranchCondition getOption(int index)
			throws IllegalArgumentException {
		try {
			return (BranchCondition) options.get(index);
		} catch (Exception e) {
			throw new IllegalArgumentException(StringDecoder.StringDecoder.decode(190884)
					+ index);
		}
	}

	/**
	 * Returns all the options of this question. 
	 * @return the vector of Options of this question.
	 */
	public ArrayList getOptions() {
		return options;
	}

	/** Gets number of different branch conditions. */
	public int getOptionCount() {
		return options.size();
	}

	/** Returns the compile text. */
	public String getCompileText() {
		return compileText;
	}

	/** Returns the contains text. */
	public String getContainsText() {
		return containsText;
	}

	/**
	 * Gets the first validation rule of the given type and subtype that
	 * refers to the given tag.
	 */
	public ValidationRule getValidatorForTag(int ruleType, int ruleSubtype,
			String tagId) {
		// The first match in list order wins.
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule rule = (ValidationRule) validators.get(i);
			if (rule.getRuleType() == ruleType
					&& rule.getRuleSubtype() == ruleSubtype
					&& Utilities.stringsEqual(rule.getFieldTag(), tagId)) {
				return rule;
			}
		}
		return null;
	}

	/** Gets the intext validation rules that refer to the given tag. */
	public ArrayList getIntextValidators(String tagId) {
		ArrayList result = new ArrayList();
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule rule = (ValidationRule) validators.get(i);
			if (Utilities.stringsEqual(tagId, rule.getFieldTag())
					&& rule.isIntextValidator()) {
				result.add(rule);
			}
		}
		return result;
	}

	/** Gets the validation rules whose type and subtype are in the fixed sets below. */
	public ArrayList getMatchingValidators() {
		// The three type checks cannot hold at once, so each rule is added at most once. These are
		// the rules the copy constructor carries over and resolvePlaceholders replaces.
		ArrayList result = new ArrayList(2);
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule rule = (ValidationRule) validators.get(i);
			int subtype = rule.getRuleSubtype();
			if (rule.getRuleType() == 2
					&& (subtype == 2 || subtype == 10 || subtype == 6
							|| subtype == 15 || subtype == 19 || subtype == 23
							|| subtype == 27)) {
				result.add(rule);
			}
			if (rule.getRuleType() == 1
					&& (subtype == 2 || subtype == 10 || subtype == 14
							|| subtype == 18 || subtype == 6)) {
				result.add(rule);
			}
			if (rule.getRuleType() == 7 && subtype == 5) {
				result.add(rule);
			}
		}
		return result;
	}

	/** Gets piping limit. */
	public int getPipingLimit() {
		return pipingLimit;
	}

	/** Gets the text of this question. */
	public String getText() {
		return PipingString.toString(text);
	}

	/**
	 * Gets the text of this question, this can contain multiple language
	 * strings.
	 */
	public PipingString getTextObject() {
		return text;
	}

	/** Gets the maximum text length for input entry forms. */
	public int getMaxLength() {
		return maxLength;
	}

	/** Gets the minimum count of this question. */
	public int getMinCount() {
		return minCount;
	}

	/** Gets the persistency context id of this question. */
	public long getQuestionId() {
		return questionId;
	}

	/**
	 * Gets the variable lookup key for this question.
	 */
	public String getLookupKey() {
		return lookupKey;
	}

	/** Gets the PipingString object of the question descriptor. */
	public PipingString getQuestionTextObject() {
		return questionText;
	}

	/**
	 * Gets a string representation of the question text.
	 */
	public String getQuestionText() {
		return questionText == null ? null : questionText.toString();
	}

	/**
	 * Get the question type.
	 */
	public int getType() {
		return type;
	}

	/** Returns this question's tag prefix. */
	public String getTagPrefix() {
		return tagPrefix;
	}

	/**
	 * Gets TagField # index. The first index is 0.
	 * 
	 * @param index
	 *            the 0...n array index of the field.
	 * @return the QuestionTagField at that index.
	 */
	public QuestionTagField getField(int index)
			throws IllegalArgumentException {
		try {
			return (QuestionTagField) fields.get(index);
		} catch (IndexOutOfBoundsException e) {
			// The message carries both the requested index and the current field count.
			throw new IllegalArgumentException(StringDecoder.StringDecoder.decode(190817)
					+ index + StringDecoder.StringDecoder.decode(190862) + fields.size());
		}
	}

	/**
	 * Gets the number of different tag fields.
	 */
	public int getFieldCount() {
		return fields.size();
	}

	/**
	 * Gets the tag field with the specified tag ID.
	 */
	public QuestionTagField getFieldByTagId(String tagId) {
		int index = indexOfFieldTag(tagId);
		if (index == -1) {
			return null;
		} else {
			return getField(index);
		}
	}

	/**
	 * Returns all the tag fields of this question.
	 * 
	 * @return the vector of TagFields of this question.
	 */
	public ArrayList getFields() {
		return fields;
	}

	/**
	 * Gets the number of tag fields, 0 if there is no field list.
	 */
	public int getFieldsSize() {
		// Unlike getFieldCount, this tolerates a null list left by setFields(null).
		if (fields == null) {
			return 0;
		}
		return fields.size();
	}

	/** Returns the help text of this Question. */
	public String getHelpText() {
		return helpText;
	}

	/**
	 * Gets a user supplied error message for this Question.
	 */
	public String getErrorMessage2() {
		return errorMessage;
	}

	/** Gets the sort order for presenting this question in a survey. */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Gets all the validation rules of this question.
	 * 
	 * @return the internal vector of ValidationRules.
	 */
	public ArrayList getValidators() {
		return validators;
	}

	/** Gets a value indicating whether 'Other' is allowed */
	public boolean isAllowOther() {
		return allowOther;
	}

	/** Gets the display mode of this question. */
	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Gets a validation rule for a given persisted ID.
	 *
	 * @param ruleId
	 *            the rule ID.
	 */
	public ValidationRule getValidatorById(long ruleId) {
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule rule = (ValidationRule) validators.get(i);
			if (rule.getRuleId() == ruleId) {
				return rule;
			}
		}
		return null;
	}

	/** Gets the first validation rule of the given type and subtype. */
	public ValidationRule getValidator(int ruleType, int ruleSubtype) {
		for (int i = 0; i < validators.size(); i++) {
			ValidationRule rule = (ValidationRule) validators.get(i);
			if (ruleSubtype == rule.getRuleSubtype()
					&& ruleType == rule.getRuleType()) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * Determines whether the supplied Question perfectly matches this Question.
	 *
	 * @param compareWith
	 *            The Question to get compared with.
	 */
	public boolean matchesQuestion(Question compareWith) {
		LOG.debug(StringDecoder.StringDecoder.decode(190344) + compareWith.getQuestionId());
		if (type != compareWith.getType()) {
			LOG.debug(StringDecoder.StringDecoder.decode(190376));
			return false;
		}
		if (strictCompare != compareWith.isStrictCompare()) {
			LOG.debug(StringDecoder.StringDecoder.decode(190422));
			return false;
		}
		// Both sides share strictCompare by now, so pipingLimit, maxLength and minCount only
		// matter under strict compare.
		if (strictCompare) {
			if (pipingLimit != compareWith.getPipingLimit()) {
				LOG.debug(StringDecoder.StringDecoder.decode(190466));
				return false;
			}
			if (maxLength != compareWith.getMaxLength()) {
				LOG.debug(StringDecoder.StringDecoder.decode(190515));
				return false;
			}
			if (minCount != compareWith.getMinCount()) {
				LOG.debug(StringDecoder.StringDecoder.decode(190566));
				return false;
			}
		}

		// Match fields
		ArrayList otherFields = compareWith.getFields();
		if (fields.size() != otherFields.size()) {
			LOG.debug(StringDecoder.StringDecoder.decode(190612));
			return false;
		}
		// Fields and validators are compared by position, so the same items in another order do
		// not match.
		for (int i = 0; i < fields.size(); i++) {
			if (!((QuestionTagField) fields.get(i))
					.isEquivalent((QuestionTagField) otherFields.get(i))) {
				LOG.debug(StringDecoder.StringDecoder.decode(190659));
				return false;
			}
		}
		// Match validators
		ArrayList otherValidators = compareWith.getValidators();
		if (validators.size() != otherValidators.size()) {
			LOG.debug(StringDecoder.StringDecoder.decode(190712));
			return false;
		}
		for (int i = 0; i < validators.size(); i++) {
			boolean match = ((ValidationRule) validators.get(i))
					.matches((ValidationRule) otherValidators.get(i));
			if (!match) {
				LOG.debug(StringDecoder.StringDecoder.decode(190761));
				return false;
			}
		}
		return true;
	}

	/**
	 * True when toMatch is null or equals the marker value. Otherwise true only if both texts have
	 * the same number of placeholders with identical text in the same order, so placeholders a, b
	 * against b, a gives false.
	 */
	public boolean pipingMatches(String toMatch) {
		if (toMatch == null || toMatch.equals(StringDecoder.StringDecoder.decode(95668))) {
			return true;
		}

		// Compare the piping placeholders of the question text with those
		// of the supplied text.
		Pattern pipeFinder = Pattern
				.compile(StringDecoder.StringDecoder.decode(189869));
		Matcher pipeSearch1 = pipeFinder
				.matcher(questionText == null ? null : questionText
						.toString());
		Matcher pipeSearch2 = pipeFinder.matcher(toMatch);

		// Count the matches in the questionText
		int p1count = 0;
		while (pipeSearch1.find()) {
			p1count++;
		}

		// Count the matches in toMatch
		int p2count = 0;
		while (pipeSearch2.find()) {
			p2count++;
		}

		if (p2count != p1count) {
			LOG.debug(StringDecoder.StringDecoder.decode(190171) + p2count
					+ StringDecoder.StringDecoder.decode(190263) + p1count);
			return false;
		}

		// Since the number of pipes match in both questionText and
		// toMatch, we check if pattern groups from each find operation
		// always match.
		pipeSearch1.reset();
		// Counting consumed both matchers, so both are reset before the pairwise walk.
		pipeSearch2.reset();
		while (pipeSearch1.find()) {
			String group1 = pipeSearch1.group();
			if (!pipeSearch2.find()) {
				LOG.debug(StringDecoder.StringDecoder.decode(190276) + group1);
				return false;
			}

			if (!pipeSearch2.group().equals(group1)) {
				LOG.debug(StringDecoder.StringDecoder.decode(190276) + group1);
				return false;
			}

		}

		return true;
	}

	public boolean isStrictCompare() {
		return strictCompare;
	}

	/** Whether the question is enabled. */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Adds the supplied Option to this question. The option is added last in
	 * the option list.
	 * 
	 * @param option
	 *            the Option to add.
	 */
	public void addOption(BranchCondition option) {
		options.add(option);
	}

	/**
	 * Adds the supplied TagField to this question. The field is added last in
	 * the field list.
	 * 
	 * @param field
	 *            the QuestionTagField to add.
	 */
	public void addField(QuestionTagField field) {
		fields.add(field);
	}

	/**
	 * Adds the supplied ValidationRule to this question. The rule is added last
	 * in the validator list.
	 * 
	 * @param rule
	 *            the ValidationRule to add.
	 */
	public void addValidator(ValidationRule rule) {
		validators.add(rule);
	}

	/**
	 * Adds all the supplied validators last in the validator list.
	 *
	 * @param validations
	 *            the validations to add.
	 */
	public void addValidators(ArrayList validations) {
		validators.addAll(validations);
	}

	/**
	 * Returns a clone of this question with cloned validators, fields and
	 * options and a question ID of 0.
	 * 
	 * @return a clone of this question.
	 */
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies references. Validators, fields and options are then replaced by
		// element-wise clones, while the text objects stay shared with this question. The clone
		// gets its own cache containers, rebuilt from its cloned fields when this cache is built.
		Question myClone = (Question) super.clone();
		// A clone gets ID 0 rather than the -1 of a new question, so hasSameId reports any two
		// clones as the same.
		myClone.questionId = 0;
		myClone.validators = cloneValidators();
		myClone.fields = cloneFields();
		// A null option list stays null in the clone.
		if (options != null) {
			ArrayList clonedOptions = (ArrayList) options
					.clone();
			for (int i = 0; i < clonedOptions.size(); i++) {
				BranchCondition option = (BranchCondition) clonedOptions
						.get(i);
				clonedOptions.set(i, option.clone());
			}
			myClone.options = clonedOptions;
		}
		myClone.cachedFields = new ArrayList(INITIAL_SIZE);
		myClone.validatorsByTag = new HashMap(INITIAL_SIZE);
		if (builtAt > changedAt) {
			myClone.builtAt = -1;
			myClone.rebuildCache();
		}
		return myClone;
	}

	/**
	 * clearOptions acts on the clone's own cloned list, so this question's options are untouched.
	 */
	public Object copyWithoutOptions() throws CloneNotSupportedException {
		Question candidate = (Question) clone();
		candidate.clearOptions();
		return candidate;
	}

	public ArrayList cloneValidators()
			throws CloneNotSupportedException {
		// Without a validator list this returns null, and the clone then carries null.
		if (validators != null) {
			ArrayList clonedValidators = (ArrayList) validators
					.clone();
			for (int i = 0; i < clonedValidators.size(); i++) {
				ValidationRule rule = (ValidationRule) clonedValidators
						.get(i);
				clonedValidators.set(i, rule.clone());
			}
			return clonedValidators;
		}
		return null;
	}

	public ArrayList cloneFields() throws CloneNotSupportedException {
		if (fields != null) {
			ArrayList clonedFields = (ArrayList) fields.clone();
			for (int i = 0; i < clonedFields.size(); i++) {
				QuestionTagField field = (QuestionTagField) clonedFields
						.get(i);
				clonedFields.set(i, field.clone());
			}
			return clonedFields;
		}
		return null;
	}

	/**
	 * Gets the index of the supplied Option object within this question, using
	 * <CODE>ArrayList.indexOf</CODE>.
	 * 
	 * @param option
	 *            the BranchCondition to find index of.
	 * @return the option's index or -1 if it wasn't found.
	 */
	public int indexOfOption(BranchCondition option) {
		return options.indexOf(option);
	}

	/**
	 * Removes an option from this question.
	 *
	 * @param index
	 *            the index of the Option object to remove.
	 */
	public void removeOption(int index) throws IllegalArgumentException {
		try {
			options.remove(index);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException(StringDecoder.StringDecoder.decode(190120)
					+ index);
		}
	}

	/**
	 * Clears the option vector of this question, removing all options.
	 */
	public void clearOptions() {
		options.clear();
	}

	/**
	 * Removes the supplied ValidationRule from this question.
	 *
	 * @param rule
	 *            the validation rule to remove.
	 */
	public void removeValidator(ValidationRule rule) {
		validators.remove(rule);
	}

	/**
	 * Removes a validation rule from this Question.
	 *
	 * @param ruleId
	 *            the validation rule ID of the rule to remove.
	 */
	public void removeValidatorById(long ruleId) {
		Object rule = null;
		// Only the first rule with the given ID is removed.
		for (int i = 0; i < validators.size(); i++) {
			rule = validators.get(i);
			if (((ValidationRule) rule).getRuleId() == ruleId) {
				validators.remove(i);
				return;
			}
		}
	}

	/**
	 * Clears all validators.
	 */
	public void clearValidators() {
		validators.clear();
	}

	/**
	 * Compares the supplied question with this one for matching persistence
	 * base ids.
	 *
	 * @param question
	 *            The Question object to verify the match for.
	 * @return true if the id is matching, false if not.
	 */
	public boolean hasSameId(Question question) {
		// Only IDs are compared, so two unsaved questions, both -1, report a match.
		if (questionId == question.getQuestionId()) {
			return true;
		}
		return false;
	}

	/**
	 * Persists the supplied ValidationRule for this question.
	 *
	 * @param rule
	 *            the rule to save.
	 * @param ancestorFormId
	 *            the top level form ID used for cache refresh.
	 * @exception DataAccessException
	 *                indicating a problem in persistency space for the rules.
	 */
	public void saveValidator(ValidationRule rule, long ancestorFormId)
			throws DataAccessException {
		// The cache is refreshed only after the store call returns, and only with caching enabled.
		// On DataAccessException a context message is added and the same exception is rethrown.
		QuestionDao dao = new DataStore();
		try {
			dao.saveQuestion(rule, questionId, null);
			if (SystemGlobals.isCachingEnabled()) {
				BusinessCache.refreshItemById(ancestorFormId);
			}
		} catch (DataAccessException e) {
			e.addMessage(StringDecoder.StringDecoder.decode(190093));
			throw e;
		}
	}

	/**
	 * Calls the data store for this question's ID and then with its
	 * validators, refreshing the ancestor form's cache afterwards.
	 *
	 * @param ancestorFormId
	 *            the top level form ID used for cache refresh.
	 * @exception DataAccessException
	 *                indicating a problem in persistency space for the rules.
	 */
	public void deleteQuestion(long ancestorFormId)
			throws DataAccessException {
		QuestionDao dao = new DataStore();
		try {
			// The delete call runs before the validators are saved; a failure in either skips the
			// cache refresh.
			dao.deleteQuestions(questionId, null);
			dao.saveQuestions(validators, questionId, null);
			if (SystemGlobals.isCachingEnabled()) {
				BusinessCache.refreshItemById(ancestorFormId);
			}
		} catch (DataAccessException e) {
			e.addMessage(StringDecoder.StringDecoder.decode(190055));
			throw e;
		}
	}

	/**
	 * Verifies the supplied Answer against all validators of this question,
	 * not strictly.
	 *
	 * @throws ValidationException
	 *             if problems occurred.
	 */
	public boolean validate3(Answer answer) throws ValidationException {
		// Same as validate2 with strict set to false.
		return validate2(answer, false);
	}

	/**
	 * Verifies the supplied Answer against all validators of this question.
	 * Calls the <CODE>validate</CODE> functions in each of this question's
	 * validation rules.
	 * <p>
	 * This function clears the validation text of the supplied answer.
	 *
	 * @param strict
	 *            passed on to each rule's validation.
	 * @throws ValidationException
	 *             if problems occurred.
	 */
	public boolean validate2(Answer answer, boolean strict)
			throws ValidationException {
		ValidationRule rule = null;
		boolean matchingValidators = true;
		// The answer is reset to valid with no validation text before any rule runs.
		answer.setValid(true);
		answer.setValidationText((PipingString) null);
		try {
			// Every rule runs even after one fails, so each can record its outcome on the answer.
			// The result is false if any rule returned false.
			for (int i = 0; i < validators.size(); i++) {
				rule = (ValidationRule) validators.get(i);
				if (!rule.validate(this, answer, strict)) {
					matchingValidators = false;
				}
			}
		} catch (ValidationException e) {
			// A rule's exception ends the loop, so later rules are not run, and is rethrown as a
			// new ValidationException with a prefix.
			throw new ValidationException(
					StringDecoder.StringDecoder.decode(190033) + e.getMessage());
		}
		answer.setValid(matchingValidators);
		return matchingValidators;
	}

	/**
	 * Calculates the index of a field in this question having the specified tag
	 * ID.
	 *
	 * @param tagId
	 *            the tag ID of the field to get index of.
	 * @return the index of the field or -1 if the tag wasn't found.
	 */
	public int indexOfFieldTag(String tagId) {
		QuestionTagField field = null;
		for (int i = 0; i < fields.size(); i++) {
			field = (QuestionTagField) fields.get(i);
			if (field.getTagId().equals(tagId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the time of when this question last was changed.
	 */
	public long getLastModified() {
		return lastModified;
	}

	/**
	 * Sets when this question was last changed.
	 */
	public void setLastModified(long timeModified) {
		this.lastModified = timeModified;
	}

	// Time stamps of the last change and of the last cache build.

	long changedAt = 0;

	long builtAt = -1;

	public void setFields(ArrayList fields) {
		this.fields = fields;
	}

	public void setCachedFields(ArrayList cachedFields) {
		this.cachedFields = cachedFields;
	}

	public void setValidatorsByTag(HashMap validatorsByTag) {
		this.validatorsByTag = validatorsByTag;
	}

	/** Gets the cached fields, rebuilding the cache when it is outdated. */
	public ArrayList getCachedFields() throws CloneNotSupportedException {
		// builtAt starts at -1 and changedAt at 0, so the first call always rebuilds. The <= also
		// rebuilds when a change and the last build share a Clock value, e.g. both 500.
		boolean rebuild = builtAt <= changedAt;
		if (LOG.isDebugEnabled()) {
			LOG.debug(StringDecoder.StringDecoder.decode(189972) + getQuestionId()
					+ StringDecoder.StringDecoder.decode(190016) + rebuild);
		}
		if (rebuild) {
			rebuildCache();
		}
		return cachedFields;
	}

	public HashMap getValidatorsByTag() throws CloneNotSupportedException {
		if (builtAt <= changedAt) {
			rebuildCache();
		}
		return validatorsByTag;
	}

	/**
	 * Replaces the cache with clones of the current fields and, per tag ID, clones of the intext
	 * rules that refer to that field. It returns at once while the last build is newer than the
	 * last change. A field without intext rules still gets an empty list under its tag. Copies
	 * and clones have containers of their own, so a rebuild here leaves other questions untouched.
	 */
	public void rebuildCache() throws CloneNotSupportedException {

		// If not yet built after last change, build cache
		if (builtAt > changedAt)
			return;

		if (LOG.isDebugEnabled()) {
			LOG.debug(StringDecoder.StringDecoder.decode(189879) + getQuestionId());
		}
		// Both containers are emptied before refilling, so entries for fields removed since the
		// last build disappear.
		cachedFields.clear();
		validatorsByTag.clear();

		// For each field
		for (int i = 0; i < fields.size(); i++) {
			QuestionTagField field = (QuestionTagField) fields.get(i);

			// Store a copy of this field in the cache
			cachedFields.add(field.clone());

			// Copy the intext validation rules referring to this field
			ArrayList rules = getIntextValidators(field.getTagId());
			ArrayList rulesCopy = new ArrayList(rules.size());
			for (int j = 0; j < rules.size(); j++) {
				ValidationRule rule = (ValidationRule) rules.get(j);
				rulesCopy.add(rule.clone());
			}

			// Store the copied rules by tag
			validatorsByTag.put(field.getTagId(), rulesCopy);
		}

		// Set build time
		builtAt = Clock.now();
	}

	/** Stores a field in the cache unless it is already there. */
	public void addCachedField(QuestionTagField field) {
		// The duplicate check uses contains, that is, equals.
		if (!cachedFields.contains(field)) {
			cachedFields.add(field);
		}
	}

	public void putValidators(String tag, ArrayList rules) {
		validatorsByTag.put(tag, rules);
	}

	public void removeValidatorsByTag(String tagId) {
		validatorsByTag.remove(tagId);
	}

	/**
	 * Rebuilds the fields and intext validators from the cache in the order of
	 * the placeholders in the question text. Returns the TagMismatchReport if
	 * the placeholders do not agree with the cached fields, otherwise null.
	 */
	public synchronized TagMismatchReport resolvePlaceholders() {

		// Without question text there are no placeholders to order by, so fields and validators
		// stay as they are.
		if (questionText == null || questionText.isNull()) {
			return null;
		}

		// Checking first ensures that each placeholder names a distinct cached field and that
		// every cached field is used. So findCachedField in the loop below finds each field, and
		// each field is moved once.
		TagMismatchReport fieldsDiff = findPlaceholderErrors(questionText
				.toString());

		// If placeholder agreement is problematic, stop
		if (fieldsDiff != null) {
			return fieldsDiff;
		}

		// Construct new fields
		ArrayList newFields = new ArrayList();

		// Collect the validation rules of the new fields
		ArrayList savedFields = new ArrayList();

		// The loop collects fields and cloned rules in placeholder order. Afterwards the old rules
		// of the matching types are removed before the collected ones are added, so removeAll
		// cannot take out the rules just collected.
		Pattern pipeFinder = Pattern
				.compile(StringDecoder.StringDecoder.decode(189869));
		Matcher pipeSearch = pipeFinder.matcher(questionText.toString());

		while (pipeSearch.find()) {
			// Retrieve the tag ID of the placeholder
			int startIndex = pipeSearch.start();
			int endIndex = pipeSearch.end();
			// The tag ID is the match without its markers. With markers of length s and e, a match
			// over [start, end) yields the tag at [start + s, end - e).
			String tagId = questionText.substring(startIndex
					+ StringDecoder.StringDecoder.decode(133857).length(), endIndex
					- StringDecoder.StringDecoder.decode(133861).length());

			// Move the cached field to the new fields
			QuestionTagField field = findCachedField(tagId);
			cachedFields.remove(field);
			newFields.add(field);

			// Collect all rules of this tag
			ArrayList rules = (ArrayList) validatorsByTag.get(tagId);

			// A tag with no entry in validatorsByTag adds no rules. The rules found are pointed at
			// this tag before they join the validator list.
			if (rules != null) {

				// Point the rules at this tag
				for (int i = 0; i < rules.size(); i++) {
					((ValidationRule) rules.get(i)).setFieldTag(tagId);
				}
				savedFields.addAll(rules);
			}
		}

		// Finally set fields
		setFields(newFields);

		// Out with the old
		validators.removeAll(getMatchingValidators());

		// in with the new
		validators.addAll(savedFields);

		// Mark cache outdated
		cachedFields.clear();
		validatorsByTag.clear();
		// Stamping changedAt after the clear makes the next getCachedFields or getValidatorsByTag
		// call rebuild from the new field order.
		changedAt = Clock.now();
		return null;
	}

	/**
	 * Find placeholder usage errors.
	 * 
	 * @param text
	 * @return the TagMismatchReport or null.
	 */
	public TagMismatchReport findPlaceholderErrors(String text) {

		// A null text has no placeholders and is reported as agreeing.
		if (text == null) {
			return null;
		}

		TagMismatchReport fieldsDiff = new TagMismatchReport();
		// COPY of used tags!
		HashMap foundTags = new HashMap();

		Pattern pipeFinder = Pattern
				.compile(StringDecoder.StringDecoder.decode(189869));
		Matcher pipeSearch = pipeFinder.matcher(text.toString());

		while (pipeSearch.find()) {
			// Retrieve the tag ID of the placeholder
			int startIndex = pipeSearch.start();
			int endIndex = pipeSearch.end();
			String tagId = text.substring(startIndex
					+ StringDecoder.StringDecoder.decode(133857).length(), endIndex
					- StringDecoder.StringDecoder.decode(133861).length());

			QuestionTagField field = findCachedField(tagId);
			Object tagFound = foundTags.get(tagId);
			// Unknown or repeated tags are errors
			if (field == null || tagFound != null) {
				// A repeated tag is reported once per repeat; its first use still counts as found.
				fieldsDiff.addInvalidTag(tagId);
			} else {
				foundTags.put(tagId, new Boolean(true));
			}
		}

		// Add any non-referenced fields
		if (cachedFields.size() != foundTags.size()) {
			// foundTags holds only distinct tags that exist in the cache. So with distinct cached
			// tag IDs, equal sizes mean every field was referenced. Example: 3 cached fields and a
			// text using 2 of them gives sizes 3 and 2, and the third field is reported unused.
			for (int i = 0; i < cachedFields.size(); i++) {
				String id = ((QuestionTagField) cachedFields.get(i)).getTagId();
				if (foundTags.get(id) == null) {
					fieldsDiff.addUnusedTag(id);
				}
			}
		}
		// An empty report becomes null, so callers only need to test for null.
		return fieldsDiff.isEmpty() ? null : fieldsDiff;
	}

	/**
	 * Searches the cached fields for a field.
	 * 
	 * @param tag
	 *            the tag field identification.
	 * @return the QuestionTagField in cache or null.
	 */
	public QuestionTagField findCachedField(String tag) {
		// A null tag is rejected rather than treated as not found.
		if (tag == null) {
			throw new IllegalArgumentException(StringDecoder.StringDecoder.decode(189810));
		}
		for (int i = 0; i < cachedFields.size(); i++) {
			QuestionTagField field = (QuestionTagField) cachedFields.get(i);
			if (tag.equals(field.getTagId())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Sets the intext validator flag of this question.
	 * 
	 * @param b
	 */
	public void setIntextValidator(boolean b) {
		intextValidator = b;
	}

	/**
	 * Returns the intext validator flag of this question.
	 */
	public boolean isIntextValidator() {
		return intextValidator;
	}

}
