/*
 * Models one survey question: its texts, free-text box settings, upload settings, embedded tag
 * fields and validators, plus a map of string attributes. Tags written as <<#id#>> in the question
 * text correspond to QuestionTagField entries. They are edited through cloned temp copies built by
 * refreshTempLists, checked by getTagFieldDiff and committed by syncTagFieldsFromText, with two
 * timestamps deciding when the copies must be rebuilt. For translation, replaceAllLabels writes a
 * placeholder into every filled text, compareAndKeepText and the merge helpers bring existing
 * texts back, and updateTranslationStatus looks for the "<@empty@>" marker. validate runs every
 * validator against a Response, and the persistence methods write the validator list through
 * ValidatorDB and refresh the cached survey.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.ValidatorDB;
import com.bridalix.survey.persistence.ExtrasPersistence;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Question implements Cloneable
{
    /**
     * Shared by all instances; the debug calls below are guarded by isDebugEnabled where the
     * message is costly to build.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.Question");

    // Question types:
    public static final int QUESTION_NO_TYPE = 0;
    /**
     * Values stored in questionType; the constructor starts at 0, the no-type value, until a
     * setter assigns one of these.
     */
    public static final int QUESTION_RATING = 1;
    public static final int QUESTION_NUMERIC = 2;
    public static final int QUESTION_MULTIPLE = 3;
    public static final int QUESTION_MATRIX = 4;
    public static final int QUESTION_DROPDOWN = 5;

    /**
     * TAG_START and TAG_END are each three characters long, and the substring calls in
     * syncTagFieldsFromText and getTagFieldDiff strip exactly these lengths from every match to
     * get the tag id.
     */
    public static final String TAG_END = "#>>";
    /**
     * With the reluctant ".+?" in TAG_PATTERN, the text "<<#a#>> and <<#b#>>" yields two matches,
     * "<<#a#>>" and "<<#b#>>", rather than one match spanning both.
     */
    public static final String TAG_START = "<<#";

    // A regular expression pattern for tag tags in the question text:
    public static final String TAG_PATTERN = TAG_START + ".+?" + TAG_END;

    public static final String PANEL_ATTRIBUTE_ID = "panelAttributeId";
    public static final String DISABLED_FOR_PANELIST = "disabledForPanelist";
    public static final String PANEL_ATTRIBUTE_NAME = "panelAttributeName";
    public static final String MULT_CHOICE_FILTER_DATA = "multChoiceFilterData";

    /**
     * Keys under which the upload setters mirror their values into the attributes map, so these
     * values can be read back through getAttribute as strings.
     */
    public static final String UPLOAD_FILE_TYPES = "uploadFileTypes";
    public static final String UPLOAD_FILE_COUNT_LIMIT = "uploadFileCountLimit";
    public static final String UPLOAD_FILE_INSTRUCTIONS = "uploadFileInstructions";

    public static final int DEFAULT_ONE = 1;
    public static final int DEFAULT_ZERO = 0;

    // **************************************************************************
    // Global member variables
    // **************************************************************************

    protected String customId;
    protected String displayNo;
    protected int freeTextColumns;
    /**
     * Held as PipingString rather than String; getFreeTextLabel converts it back with
     * toStringOrNull.
     */
    protected PipingString freeTextLabel;
    protected int freeTextMaxLength;
    protected boolean freeTextOn;
    protected int freeTextRows;
    private String freeTextDataVar;
    protected long questionId;
    protected String questionLayout;
    /**
     * Never null through setQuestionText, which turns null into an empty text; the tag ids between
     * <<# and #>> in it drive syncTagFieldsFromText.
     */
    protected PipingString questionText;
    protected int questionType;
    protected String textAfter;
    protected String textBefore;
    protected int uploadType;
    /**
     * Either null or a non-empty list: setUploadTypes stores null when every entry is filtered
     * out, and hasUploadTypes checks both conditions.
     */
    private ArrayList uploadTypes;
    private int uploadFileCountLimit;
    private PipingString uploadFileInstructions;
    protected boolean valid;
    /**
     * Holds every validator of the question, whether it targets the whole question or one tag
     * field by its target id.
     */
    protected ArrayList validators;
    protected int weight;
    protected boolean upToDate; // False while any text still contains the empty marker

    // A random ID generated when the question is created
    protected String uniqueId;

    protected boolean deleted;

    // **************************************************************************
    // Embedded elements (validator and intext)
    // **************************************************************************

    private static final int INITIAL_CAPACITY_SMALL = 3;
    private static final int INITIAL_CAPACITY_LARGE = 5;

    public static final int UNSET_INT = 0;
    public static final int NO_INDEX = 0;
    public static final boolean DEFAULT_FALSE = false;
    public static final boolean DISABLED = false;
    public static final boolean DEFAULT_TRUE = true;
    public static final String  NO_STRING = null;
    public static final long NO_LONG_VALUE = 0L;
    public static final String NO_NAME = null;

    // **************************************************************************
    // Attributes
    // **************************************************************************

    private boolean answerRotation;
    private boolean hiddenQuestion;
    private long lastModified;

    /**
     * Editable clones of tagFields, filled by refreshTempLists and emptied again by
     * syncTagFieldsFromText once the edits are committed.
     */
    protected ArrayList tempTagFields;
    /**
     * Maps a tag string to the list of cloned validators that belong to that tag field during
     * editing.
     */
    protected HashMap tempValidatorMap;

    /**
     * String values keyed by names such as UPLOAD_FILE_TYPES; attributeSetFlags records, for each
     * key, that setAttribute or removeAttribute touched it, whereas setAttributeSilently leaves no
     * flag.
     */
    private HashMap attributes = new HashMap();
    private HashMap attributeSetFlags = new HashMap();

    /**
     * A new question has id -1 until setQuestionId or the long constructor sets one, so two
     * unsaved questions report hasSameId as true.
     */
    public Question()
    {
        questionId = -1;
        questionType = 0;
        questionText = new PipingString("");
        questionLayout = "vertical";
        valid = true;
        upToDate = true;

        freeTextRows = 3;
        freeTextColumns = 50;
        freeTextMaxLength = 255;
        freeTextOn = false;

        textBefore = "";
        textAfter = "";

        // These lists must exist before any refresh, because refreshTempLists calls clear on the
        // temp list and map instead of creating them.
        tempTagFields = new ArrayList(INITIAL_CAPACITY_SMALL);
        tempValidatorMap = new HashMap(INITIAL_CAPACITY_SMALL);
        tagFields = new ArrayList(INITIAL_CAPACITY_SMALL);
        validators = new ArrayList(INITIAL_CAPACITY_LARGE);

        // Every new instance draws its own random code; the copy constructor overwrites it with
        // the source's code through setRandomId.
        this.uniqueId = RandomCodeGenerator.randomCode(10);
    }

    public Question(long questionId)
    {
        // Runs the default constructor first so every collection and default exists, then replaces
        // only the id.
        this();
        this.questionId = questionId;
    }

    public Question(Question question)
    {
        // Copies values through the setters, so PipingString fields are rebuilt from their string
        // forms and the upload setters write attributes and set their flags.
        this();

        this.setAnswerRotation(question.getAnswerRotation());
        this.setCustomId(question.getCustomId());
        this.setDisplayNo(question.getDisplayNo());
        this.setFreeTextColumns(question.getFreeTextColumns());
        this.setFreeTextLabel(question.getFreeTextLabel());
        this.setFreeTextMaxLength(question.getFreeTextMaxLength());
        this.setFreeTextOn(question.isFreeTextOn());
        this.setFreeTextRows(question.getFreeTextRows());
        this.setIsUpToDate(question.isUpToDate());
        this.setQuestionId(question.getQuestionId());
        this.setQuestionLayout(question.getQuestionLayout());
        this.setQuestionType(question.getQuestionType());
        this.setQuestionText(question.getQuestionText());
        this.setRandomId(question.getRandomId());
        this.setTextAfter(question.getTextAfter());
        this.setTextBefore(question.getTextBefore());

        this.setUploadType(question.getUploadType());

        // Passes the source's list object, which setUploadTypes filters in place and then keeps,
        // so both questions can end up holding the same upload type list.
        this.setUploadTypes(question.getUploadTypes());

        this.setUploadFileCountLimit(question.getUploadFileCountLimit(), true);

        this.setUploadFileInstructions(question.getUploadFileInstructions(), true);

        this.setValid(question.isValid());
        this.setWeight(question.getWeight());

        // Assigned by reference, not cloned: this copy and the source share one tag field list,
        // and the two temp fields below are shared the same way.
        this.tagFields = question.getTagFields();
        // Only validators selected by getDependentValidators are copied; validators of other
        // target and type combinations are not carried over.
        this.addValidators(question.getDependentValidators());

        this.tempTagFields = question.tempTagFields;
        this.tempValidatorMap = question.tempValidatorMap;
    }

    public boolean isUpToDate()
    {
        return this.upToDate;
    }

    /*
     * Keeps the texts of oldQuestion wherever this question has a non-empty text of its own.
     */
    public void compareAndKeepText(Question oldQuestion)
    {
        // Texts are replaced one by one, each only when both this question and oldQuestion have a
        // non-empty value; tag fields and validators are then merged by the helpers below.
        log.debug("Question.compareAndKeepText(): start");

        String oldText;

        if ((questionText != null) && !questionText.textEquals(""))
        {
            oldText = oldQuestion.getQuestionText();
            if ((oldText != null) && !oldText.equals(""))
            {
                this.setQuestionText(oldText);
            }
        }

        if ((freeTextLabel != null) && !freeTextLabel.textEquals(""))
        {
            oldText = oldQuestion.getFreeTextLabel();
            if ((oldText != null) && !oldText.equals(""))
            {
                this.setFreeTextLabel(oldText);
            }
        }

        // Upload instructions count only when this question has at least one upload type;
        // otherwise the instructions stay as they are.
        if (this.hasUploadTypes() && (uploadFileInstructions != null) && !uploadFileInstructions.textEquals(""))
        {
            oldText = oldQuestion.getUploadFileInstructions();
            if ((oldText != null) && !oldText.equals(""))
            {
                this.setUploadFileInstructions(oldText, true);
            }
        }

        if ((textAfter != null) && !textAfter.equals(""))
        {
            oldText = oldQuestion.getTextAfter();
            if ((oldText != null) && !oldText.equals(""))
            {
                this.setTextAfter(oldText);
            }
        }

        if ((textBefore != null) && !textBefore.equals(""))
        {
            oldText = oldQuestion.getTextBefore();
            if ((oldText != null) && !oldText.equals(""))
            {
                this.setTextBefore(oldText);
            }
        }

        ArrayList oldTagFields = oldQuestion.getTagFields();

        // Iterate through all intext elements of the second question to merge the labels:
        mergeTagFieldValues(oldTagFields);

        // Iterate through all validators of the second question to merge the error messages:
        mergeValidatorErrorMessages(oldQuestion.getValidators());
    }

    /**
     * Pairs tag fields by position and stops at the shorter list, so with 3 old and 2 current
     * fields only indexes 0 and 1 are looked at; a pair is merged only when both fields have tag
     * field type 1.
     */
    protected void mergeTagFieldValues(ArrayList oldTagFields)
    {
        int oldQuestionSize = oldTagFields.size();
        int currentQuestionSize = tagFields.size();

        for (int i = 0; (i < oldQuestionSize) && (i < currentQuestionSize); i++)
        {
            QuestionTagField incomingElement = (QuestionTagField) oldTagFields.get(i);
            QuestionTagField matchingElement = (QuestionTagField) tagFields.get(i);

            // Only dropdown tag fields are merged
            if ((incomingElement.getTagFieldType() == 1) && (matchingElement.getTagFieldType() == 1))
            {
                Dropdown matchingDropdown = matchingElement.getDropdownOptions();
                // The matching dropdown is passed to its own copyValues together with the empty
                // marker before the incoming dropdown is merged into it.
                matchingDropdown.copyValues(matchingDropdown, "<@empty@>");
                Dropdown incomingDropdown = incomingElement.getDropdownOptions();

                matchingDropdown.merge(incomingDropdown);
            }
        }
    }

    /**
     * Each validator first gets the empty marker as its message, then takes the message of any
     * equivalent incoming validator whose message is not blank. When several equivalents match,
     * the last one in the incoming list wins, and with no match the marker stays, so
     * updateTranslationStatus later reports the question as not up to date.
     */
    protected void mergeValidatorErrorMessages(ArrayList validatorsFromOtherQuestion)
    {
        for (int i = 0; i < validators.size(); i++)
        {
            Validator matchingValidator = (Validator) validators.get(i);
            matchingValidator.setErrorMessage("<@empty@>");

            for (int j = 0; j < validatorsFromOtherQuestion.size(); j++)
            {
                Validator validatorFromOtherQuestion = (Validator)validatorsFromOtherQuestion.get(j);

                if ((validatorFromOtherQuestion != null) && matchingValidator.isEquivalent(validatorFromOtherQuestion))
                {
                    String incomingError = validatorFromOtherQuestion.getErrorMessage();
                    if ((incomingError != null) && !incomingError.trim().equals(""))
                    {
                        matchingValidator.setErrorMessage(incomingError);
                    }
                }
            }
        }
    }

    /**
     * Writes tempText into each text of this question whose counterpart in targetQuestion is
     * non-empty. Tag fields, dropdown items and validators are paired by index, so this question
     * must have at least as many of each as the target has, or get throws
     * IndexOutOfBoundsException.
     */
    public void replaceAllLabels(Question targetQuestion, String tempText)
    {
        String incomingText;

        incomingText = targetQuestion.getFreeTextLabel();
        if ((incomingText != null) && !incomingText.equals(""))
        {
            this.setFreeTextLabel(tempText);
        }

        incomingText = targetQuestion.getUploadFileInstructions();
        if ((incomingText != null) && !incomingText.equals(""))
        {
            this.setUploadFileInstructions(tempText, true);
        }

        incomingText = targetQuestion.getQuestionText();
        if ((incomingText != null) && !incomingText.equals(""))
        {
            this.setQuestionText(tempText);
        }

        incomingText = targetQuestion.getTextAfter();
        if ((incomingText != null) && !incomingText.equals(""))
        {
            this.setTextAfter(tempText);
        }

        incomingText = targetQuestion.getTextBefore();
        if ((incomingText != null) && !incomingText.equals(""))
        {
            this.setTextBefore(tempText);
        }

        ArrayList targetTagFields = targetQuestion.getTagFields();

        for (int i = 0; i < targetTagFields.size(); i++)
        {
            QuestionTagField tagField = (QuestionTagField) targetTagFields.get(i);
            QuestionTagField replaceTagField = (QuestionTagField) this.tagFields.get(i);

            // Only dropdown tag fields are handled
            if ((tagField.getTagFieldType() == 1) && (replaceTagField.getTagFieldType() == 1))
            {
                Dropdown dropdown = tagField.getDropdownOptions();
                Dropdown replaceDropdown = replaceTagField.getDropdownOptions();

                incomingText = dropdown.getDropdownLabel();
                if ((incomingText != null) && !incomingText.equals(""))
                {
                    replaceDropdown.setDropdownLabel(tempText);
                }

                ArrayList itemList = dropdown.getItems();
                ArrayList replaceItemList = replaceDropdown.getItems();
                // Loops over this question's items but reads the target's list at the same index,
                // which requires the target dropdown to have at least as many items.
                for (int j = 0; j < replaceItemList.size(); j++)
                {
                    DropdownItem ddi = (DropdownItem) itemList.get(j);
                    String itemOriginalText = ddi.getValue();
                    String itemLabel = ddi.getItemName();

                    DropdownItem rddi = (DropdownItem) replaceItemList.get(j);

                    // Item value gets the target's value, or the target's item label when that
                    // value is null or empty, for example value "" with label "Yes" gives value
                    // "Yes".
                    if ((itemOriginalText != null) && !itemOriginalText.equals(""))
                    {
                        rddi.setValue(itemOriginalText);
                    }
                    else
                    {
                        rddi.setValue(itemLabel);
                    }

                    // The item name is replaced by tempText only when the target item has a label;
                    // items without a label keep their current name.
                    if ((itemLabel != null) && !itemLabel.equals(""))
                    {
                        rddi.setItemName(tempText);
                    }
                }
            }
        }

        ArrayList targetValidators = targetQuestion.getValidators();
        // Validators are paired by index with this question's list, and only the error message of
        // a validator whose target counterpart has a message is replaced.
        for (int i = 0; i < targetValidators.size(); i++)
        {
            Validator targetValidator = (Validator) targetValidators.get(i);
            incomingText = targetValidator.getErrorMessage();
            if ((incomingText != null) && !incomingText.equals(""))
            {
                Validator validator = (Validator) validators.get(i);
                validator.setErrorMessage(tempText);
            }
        }
    }

    public void setAnswerRotation(boolean answerRotation)
    {
        this.answerRotation = answerRotation;
    }

    public void setCustomId(String customId)
    {
        this.customId = customId;
    }

    public void setDisplayNo(String displayNo)
    {
        this.displayNo = displayNo;
    }

    public void setFreeTextColumns(int freeTextColumns)
    {
        this.freeTextColumns = freeTextColumns;
    }

    public void setFreeTextLabel(String freeTextLabel)
    {
        this.freeTextLabel = PipingString.valueOf(freeTextLabel);
    }

    public void setFreeTextMaxLength(int freeTextMaxLength)
    {
        this.freeTextMaxLength = freeTextMaxLength;
    }

    public void setFreeTextOn(boolean freeTextOn)
    {
        this.freeTextOn = freeTextOn;
    }

    public void setFreeTextRows(int freeTextRows)
    {
        this.freeTextRows = freeTextRows;
    }

    public void setIsUpToDate(boolean isUpToDate)
    {
        this.upToDate = isUpToDate;
    }

    public void setQuestionId(long questionId)
    {
        this.questionId = questionId;
    }

    public void setQuestionLayout(String questionLayout)
    {
        this.questionLayout = questionLayout;
    }

    public void setQuestionText(String questionText)
    {
        if (questionText == null) questionText = "";
        this.questionText = PipingString.valueOf(questionText);
    }

    public void setQuestionType(int questionType)
    {
        this.questionType = questionType;
    }

    public void setRandomId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public void setTextAfter(String textAfter)
    {
        this.textAfter = textAfter;
    }

    public void setTextBefore(String textBefore)
    {
        this.textBefore = textBefore;
    }

    /**
     * Sets upToDate to false if any text of the question still contains the empty marker, otherwise to true.
     */
    public void updateTranslationStatus()
    {
        // Checks run in a fixed order: free text label, upload instructions, question text, text
        // after, text before, then dropdown labels and items, then validator messages. The first
        // hit sets upToDate to false and returns, so only that first location is logged.
        final String EMPTY_MARKER = "<@empty@>";

        log.debug("Question.setTranslationStatus(): Setting translation status for question " + this.questionId);

        if (this.freeTextLabel != null)
        {
            if (this.freeTextLabel.indexOf(EMPTY_MARKER) != -1)
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Free text label is NOT up to date in question " + this.questionId);

                return;
            }
        }

        if (this.uploadFileInstructions != null)
        {
            if (this.uploadFileInstructions.indexOf(EMPTY_MARKER) != -1)
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Upload file instructions label is NOT up to date in question " + this.questionId);

                return;
            }
        }

        if (this.questionText != null)
        {
            if (this.questionText.indexOf(EMPTY_MARKER) != -1)
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Question text is NOT up to date in question " + this.questionId);

                return;
            }
        }

        if (this.textAfter != null)
        {
            String text = this.textAfter;
            if (text.indexOf(EMPTY_MARKER) != -1)
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Text after is NOT up to date in question " + this.questionId);

                return;
            }
        }

        if (this.textBefore != null)
        {
            String text = this.textBefore;
            if (text.indexOf(EMPTY_MARKER) != -1)
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Text before is NOT up to date in question " + this.questionId);

                return;
            }
        }

        QuestionTagField tagField;
        Dropdown dropdown;
        for (int i = 0; i < this.tagFields.size(); i++)
        {
            tagField = (QuestionTagField) this.tagFields.get(i);
            // Only tag fields of type 1 have a dropdown to inspect; fields of other types are
            // skipped.
            if (tagField.getTagFieldType() == 1)
            {
                dropdown = tagField.getDropdownOptions();
                String text = dropdown.getDropdownLabel();
                if ((text != null) && (text.indexOf(EMPTY_MARKER) != -1))
                {
                    this.upToDate = false;
                    log.debug("Question.setTranslationStatus(): Dropdown label is NOT up to date in intext element " + tagField.getTagString() + " in question " + this.questionId);

                    return;
                }

                ArrayList dropdownItems = dropdown.getItems();
                for (int j = 0; j < dropdownItems.size(); j++)
                {
                    text = ((DropdownItem) dropdownItems.get(j)).getItemName();
                    if ((text != null) && (text.indexOf(EMPTY_MARKER) != -1))
                    {
                        this.upToDate = false;
                        log.debug("Question.setTranslationStatus(): Label in dropdown item " + (j + 1) +
                                  " is NOT up to date in question " + this.questionId);

                        return;
                    }
                }
            }
        }

        Validator v;
        for (int i = 0; i < this.validators.size(); i++)
        {
            v = (Validator) this.validators.get(i);

            String text = v.getErrorMessage();
            if ((text != null) && (text.indexOf(EMPTY_MARKER) != -1))
            {
                this.upToDate = false;
                log.debug("Question.setTranslationStatus(): Error message is NOT up to date in validator " + v.getValidatorId() +
                          " in question " + this.questionId);

                return;
            }
        }

        // Reached only when no checked text contains the marker; texts that are null are treated
        // as up to date.
        this.upToDate = true;
    }

    public void setUploadType(int uploadType)
    {
        this.uploadType = uploadType;
    }

    /**
     * Splits on commas and trims each part, so "pdf, doc ,x-y" passes "pdf", "doc" and "x-y" to
     * addUploadType, which keeps the first two and rejects "x-y" because of the hyphen.
     */
    public void parseUploadTypes(String text)
    {
        String[] types = text.split(",");
        for (int i = 0; i < types.length; i++) this.addUploadType(types[i].trim());
    }

    /**
     * Filters the caller's list in place and then stores that same list, so the caller sees the
     * removals. A null argument changes nothing, while a list that ends up empty clears both the
     * field and the attribute.
     */
    public void setUploadTypes(ArrayList types)
    {
        if (types == null) return;

        // Discard entries that are empty or contain characters other than letters and hyphens:
        for (int i = types.size() - 1; 0 <= i; i--)
        {
            String type = (String) types.get(i);
            if (Utilities.isNullOrEmpty(type) || !type.matches("[a-zA-Z\\-]+")) types.remove(i);
        }

        if (0 < types.size())
        {
            this.uploadTypes = types;
            // The attribute holds the list's toString form, for example "[pdf, doc]", and
            // setAttribute also sets the flag for this key.
            this.setAttribute(Question.UPLOAD_FILE_TYPES, this.uploadTypes.toString());
        }
        else
        {
            this.removeAttribute(Question.UPLOAD_FILE_TYPES);
            this.uploadTypes = null;
        }
    }

    /*
     * Clear the upload types
     */
    public void clearUploadTypes()
    {
        // Removing the attribute still records a set flag for the key, so the removal itself shows
        // up as a change in attributeSetFlags.
        this.removeAttribute(Question.UPLOAD_FILE_TYPES);
        this.uploadTypes = null;
    }

    /**
     * Accepts letters only, unlike setUploadTypes, which also accepts hyphens; null or empty input
     * is ignored. Duplicates are not filtered, so adding "pdf" twice stores it twice.
     */
    public void addUploadType(String type)
    {
        // Skip and discard if the type contains any characters other than letters:
        if (Utilities.isNullOrEmpty(type) || !type.matches("[a-zA-Z]+")) return;

        // Created lazily, because the field stays null until the first accepted type arrives.
        if (this.uploadTypes == null) this.uploadTypes = new ArrayList();
        this.uploadTypes.add(type);
        this.setAttribute(Question.UPLOAD_FILE_TYPES, this.uploadTypes.toString());
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    /**
     * Stores the given list by reference; later add, remove and clear calls act on the caller's
     * list.
     */
    public void setValidators(ArrayList validators)
    {
        this.validators = validators;
    }

    public void setDeleted(boolean delete)
    {
        this.deleted = delete;
    }

    public void setWeight(int weight)
    {
        this.weight = weight;
    }

    // Getters:

    public boolean getAnswerRotation()
    {
        return this.answerRotation;
    }

    public String getCustomId()
    {
        return this.customId;
    }

    public String getDisplayNo()
    {
        return this.displayNo;
    }

    /**
     * @param validatorType  target type of the validator
     * @param validatorType2  validator type
     * @param tagFieldId  target id (e.g. tag id of intext elements)
     * @return a matching object of Validator, or null
     */
    public Validator findValidator(int validatorType, int validatorType2, String tagFieldId)
    {
        // Returns the first validator whose target type, validator type and target id all match;
        // the id is compared with Utilities.equalsNullSafe rather than equals.
        for (int i = 0; i < validators.size(); i ++)
        {
            Validator v = (Validator) validators.get(i);
            if (v.getTargetType() == validatorType && (v.getValidatorType() == validatorType2) && Utilities.equalsNullSafe(v.getTargetId(), tagFieldId))
            {
                return v;
            }
        }

        return null;
    }

    public ArrayList getValidatorsByTagId(String tagFieldId)
    {
        ArrayList tagValidators = new ArrayList();

        for (int i = 0; i < this.validators.size(); i++)
        {
            Validator v = (Validator) this.validators.get(i);
            // Requires both a matching target id and usesIntext, so question-level validators with
            // the same id are left out.
            if (Utilities.equalsNullSafe(tagFieldId, v.getTargetId()) && v.usesIntext())
            {
                tagValidators.add(v);
            }
        }

        return tagValidators;
    }

    /**
     * Collects the validators that are replaced wholesale by syncTagFieldsFromText and carried
     * over by the copy constructor. A validator is picked for target type 2 with validator type 2,
     * 10, 6, 15, 19, 23 or 27; for target type 1 with 2, 10, 14, 18 or 6; or for target type 7
     * with 5. The three target types are distinct, so each validator is added at most once.
     */
    public ArrayList getDependentValidators()
    {
        ArrayList dependentValidators = new ArrayList(2);

        for (int i = 0; i < this.validators.size(); i++)
        {
            Validator v = (Validator) this.validators.get(i);
            int validatorType = v.getValidatorType();
            if (v.getTargetType() == 2 && (validatorType == 2 ||
                                           validatorType == 10 ||
                                           validatorType == 6 ||
                                           validatorType == 15 ||
                                           validatorType == 19 ||
                                           validatorType == 23 ||
                                           validatorType == 27))
            {
                dependentValidators.add(v);
            }

            if (v.getTargetType() == 1 && (validatorType == 2 ||
                                           validatorType == 10 ||
                                           validatorType == 14 ||
                                           validatorType == 18 ||
                                           validatorType == 6))
            {
                dependentValidators.add(v);
            }

            if (v.getTargetType() == 7 && validatorType == 5)
            {
                dependentValidators.add(v);
            }
        }

        return dependentValidators;
    }

    public int getFreeTextColumns()
    {
        return this.freeTextColumns;
    }

    public String getFreeTextLabel()
    {
        // Converts the PipingString back to plain text, returning null for a null label where
        // toString would fail.
        return PipingString.toStringOrNull(this.freeTextLabel);
    }

    public PipingString getFreeTextLabelPiping()
    {
        return this.freeTextLabel;
    }

    public int getFreeTextMaxLength()
    {
        return this.freeTextMaxLength;
    }

    public int getFreeTextRows()
    {
        return this.freeTextRows;
    }

    public String getFreeTextDataVar()
    {
        return freeTextDataVar;
    }

    public void setFreeTextDataVar(String freeTextDataVar)
    {
        this.freeTextDataVar = freeTextDataVar;
    }

    public long getQuestionId()
    {
        return this.questionId;
    }

    public String getQuestionLayout()
    {
        return this.questionLayout;
    }

    public PipingString getQuestionTextPiping()
    {
        return this.questionText;
    }

    public String getQuestionText()
    {
        // Guards null only defensively, since setQuestionText never stores null.
        if (this.questionText == null) return null;
        return this.questionText.toString();
    }

    public int getQuestionType()
    {
        return this.questionType;
    }

    public String getRandomId()
    {
        return this.uniqueId;
    }

    /**
     * @param index
     * @return intext element at the index
     * @throws IllegalArgumentException if the index is out of range
     */
    public QuestionTagField getTagFieldAt(int index)
    {
        // Turns the list's IndexOutOfBoundsException into an IllegalArgumentException whose
        // message gives the index and the number of tag fields.
        try
        {
            return (QuestionTagField) this.tagFields.get(index);
        }
        catch (IndexOutOfBoundsException ine)
        {
            throw new IllegalArgumentException("Question.getIntextElement(): Invalid index: " + index + ", number of intexts: " + this.tagFields.size());
        }
    }

    /**
     * @return number of intext elements
     */
    public int getIntextCount()
    {
        return this.tagFields.size();
    }


    /**
     * @return intext element with tagId, or null if not found
     */
    public QuestionTagField getTagFieldById(String tagId)
    {
        // Looks up by tag string first, so getTagFieldAt is called only with an index that exists.
        int index = this.indexOfTagField(tagId);
        if (index == -1) return null;

        return getTagFieldAt(index);
    }

    /**
     * NOTE: you should never change the content of the returned list.
     * @return intext element ArrayList.
     */
    public ArrayList getTagFields()
    {
        // Returns the live list, so any change to it affects this question and every copy that
        // shares it.
        return this.tagFields;
    }

    public int getTagFieldCount()
    {
        // Unlike getIntextCount, this tolerates a null list, which setTagFields(null) or a clone
        // of a question without tag fields can leave behind.
        if (this.tagFields == null) return 0;

        return tagFields.size();
    }

    public String getTextAfter()
    {
        return this.textAfter;
    }

    public String getTextBefore()
    {
        return this.textBefore;
    }

    public int getUploadType()
    {
        return this.uploadType;
    }

    public ArrayList getUploadTypes()
    {
        return this.uploadTypes;
    }

    public boolean hasUploadTypes()
    {
        return ((this.uploadTypes != null) && (0 < this.uploadTypes.size()));
    }

    public int getUploadFileCountLimit()
    {
        return this.uploadFileCountLimit;
    }

    /**
     * With setResponseValue true the attribute is written and flagged as set; with false it is
     * written silently, so the value changes without a flag. For example, 5 is stored as the
     * attribute string "5".
     */
    public void setUploadFileCountLimit(int uploadFileCountLimit, boolean setResponseValue)
    {
        this.uploadFileCountLimit = uploadFileCountLimit;

        if (setResponseValue) this.setAttribute(Question.UPLOAD_FILE_COUNT_LIMIT, uploadFileCountLimit + "");
        else this.setAttributeSilently(Question.UPLOAD_FILE_COUNT_LIMIT, uploadFileCountLimit + "");
    }

    public String getUploadFileInstructions()
    {
        return PipingString.toStringOrNull(this.uploadFileInstructions);
    }

    public PipingString getUploadFileInstructionsPiping()
    {
        return this.uploadFileInstructions;
    }

    public void setUploadFileInstructions(String uploadFileInstructions, boolean setResponseValue)
    {
        // The attribute receives the raw string, which may be null, while the field holds its
        // PipingString form.
        this.uploadFileInstructions = PipingString.valueOf(uploadFileInstructions);

        if (setResponseValue) this.setAttribute(Question.UPLOAD_FILE_INSTRUCTIONS, uploadFileInstructions);
        else this.setAttributeSilently(Question.UPLOAD_FILE_INSTRUCTIONS, uploadFileInstructions);
    }

    /**
     * @param validatorId
     * @return a reference to validator with specified validator id
     */
    public Validator getValidatorById(long validatorId)
    {
        // Returns the first validator with this id, or null when none has it.
        Validator v = null;

        for (int i = 0; i < this.validators.size(); i++)
        {
            v = (Validator) this.validators.get(i);
            if (v.getValidatorId() == validatorId)
            {
                return v;
            }
        }

        return null;
    }

    public Validator getValidatorByTypes(int targetType, int validatorType)
    {
        // Returns the first validator with both the given validator type and target type, in list
        // order.
        Validator v = null;

        for (int i = 0; i < this.validators.size(); i++)
        {
            v = (Validator) this.validators.get(i);
            if ((validatorType == v.getValidatorType()) && (targetType == v.getTargetType()))
            {
                return v;
            }
        }

        return null;
    }

    public ArrayList getValidators()
    {
        return this.validators;
    }

    public boolean getDeleted()
    {
        return this.deleted;
    }

    public int getWeight()
    {
        return this.weight;
    }

    /**
     * Compares structure, not wording: type, free text on or off, and box dimensions only when
     * free text is on. It then requires equal tag field counts and pairwise isEquivalent, then
     * equal validator counts and pairwise isEquivalent, returning false at the first difference.
     */
    public boolean isEquivalent2(Question q)
    {
        log.debug("Call question.isEquivalent() : " + q.getQuestionId());

        if (this.questionType != q.getQuestionType())
        {
            log.debug("Question.isEquivalent(): false (questionType)");
            return false;
        }

        if (this.freeTextOn != q.isFreeTextOn())
        {
            log.debug("Question.isEquivalent(): false (freeTextOn)");
            return false;
        }

        if (this.freeTextOn)
        {
            if (this.freeTextColumns != q.getFreeTextColumns())
            {
                log.debug("Question.isEquivalent(): false (freeTextColumns)");
                return false;
            }

            if (this.freeTextMaxLength != q.getFreeTextMaxLength())
            {
                log.debug("Question.isEquivalent(): false (freeTextMaxLength)");
                return false;
            }

            if (this.freeTextRows != q.getFreeTextRows())
            {
                log.debug("Question.isEquivalent(): false (freeTextRows)");
                return false;
            }
        }

        ArrayList intexts = q.getTagFields();
        if (this.tagFields.size() != intexts.size())
        {
            log.debug("Question.isEquivalent(): false (in-text count)");
            return false;
        }

        for (int i = 0; i < this.tagFields.size(); i++)
        {
            if (!(((QuestionTagField) this.tagFields.get(i)).isEquivalent((QuestionTagField) intexts.get(i)))) {
                log.debug("isEquivalent(): false (in-text equivalency)");
                return false;
            }
        }

        ArrayList vs = q.getValidators();

        if (this.validators.size() != vs.size()) {
            log.debug("isEquivalent(): false (validators size)");
            return false;
        }

        for (int i = 0; i < this.validators.size(); i++) {
            Validator v1 = (Validator)this.validators.get(i);
            Validator v2 = (Validator)vs.get(i);

            if (log.isDebugEnabled()) {
                log.debug("isEquivalent(): validator Q=" + this.getQuestionId() + ": " + v1.toString());
                log.debug("isEquivalent(): validator Q=" + q.getQuestionId() + ": " + v2.toString());
            }

            if (!(v1.isEquivalent(v2))) {
                log.debug("isEquivalent(): false (validators equivalency)");
                return false;
            }
        }
        return true;
    }

    public boolean isEqual(Question q2)
    {
        // isEquivalent2 has already checked that both questions have as many tag fields and
        // validators as each other, so the index loops below stay within both lists.
        if (!isEquivalent2(q2))
        {
            return false;
        }

        // Text before and after count as equal only when both are null or both are equal strings;
        // a null against "" is a difference.
        if (this.getTextBefore() != null)
        {
            if (!this.getTextBefore().equals(q2.getTextBefore()))
            {
                return false;
            }
        }
        else if (q2.getTextBefore() != null)
        {
            return false;
        }

        if (this.getTextAfter() != null)
        {
            if (!this.getTextAfter().equals(q2.getTextAfter()))
            {
                return false;
            }
        }
        else if (q2.getTextAfter() != null)
        {
            return false;
        }

        // PipingString.areEqual compares the PipingString forms directly rather than their string
        // conversions.
        if (!PipingString.areEqual(this.getQuestionTextPiping(), q2.getQuestionTextPiping())) return false;

        if (!PipingString.areEqual(this.getFreeTextLabelPiping(), q2.getFreeTextLabelPiping())) return false;

        if (!PipingString.areEqual(this.getUploadFileInstructionsPiping(), q2.getUploadFileInstructionsPiping())) return false;

        ArrayList intexts = q2.getTagFields();

        for (int i = 0; i < this.tagFields.size(); i++)
        {
            if (!(((QuestionTagField) this.tagFields.get(i)).isEqual((QuestionTagField) intexts.get(i))))
            {
                log.debug("Question.isEqual(): false (in-text equivalency)");
                return false;
            }
        }

        ArrayList vs = q2.getValidators();

        for (int i = 0; i < this.validators.size(); i++)
        {
            Validator v1 = (Validator)this.validators.get(i);
            Validator v2 = (Validator)vs.get(i);

            // Validators are compared with isSameValidator here, a different test from the
            // isEquivalent used by isEquivalent2.
            if (!(v1.isSameValidator(v2)))
            {
                log.debug("Question.isEquivalent(): false (validators equivalency)");
                return false;
            }
        }

        return true;
    }

    /**
     * Checks that the given text contains the same tag fields, in the same order, as the question text.
     *
     * @param modifiedQuestionText
     * @return false if modifiedQuestionText and this text have different tag fields
     */
    public boolean checkTagFieldEquivalent(String modifiedQuestionText)
    {
        // Null or the bare empty marker means there is nothing to check, so the text is accepted.
        if ((modifiedQuestionText == null) || modifiedQuestionText.equals("<@empty@>")) return true;

        Pattern tagTagPattern = Pattern.compile(Question.TAG_PATTERN);
        Matcher currentQuestionMatcher = tagTagPattern.matcher(questionText == null ? null : questionText.toString());
        Matcher newQuestionMatcher = tagTagPattern.matcher(modifiedQuestionText);

        int incomingTagTagCount = 0;
        int currentTagTagCount = 0;

        // Counts first so that a text with extra or missing tags is rejected before any pairing is
        // done.
        while (currentQuestionMatcher.find())
        {
            currentTagTagCount++;
        }

        while (newQuestionMatcher.find())
        {
            incomingTagTagCount++;
        }

        if (incomingTagTagCount != currentTagTagCount)
        {
            log.debug("Question.checkTagFieldEquivalent(): DON'T MATCH: " +"Number of the start tag in the new text = " + incomingTagTagCount +
                      ", in orig = " + currentTagTagCount);

            return false;
        }

        // Both matchers are reset and walked together, so the tags must appear in the same order:
        // "<<#a#>> <<#b#>>" against "<<#b#>> <<#a#>>" fails at the first pair even though the
        // counts agree.
        currentQuestionMatcher.reset();
        newQuestionMatcher.reset();
        String currentPattern;
        String newPattern;
        while (currentQuestionMatcher.find())
        {
            currentPattern = currentQuestionMatcher.group();
            if (!newQuestionMatcher.find())
            {
                log.debug("Question.checkTagFieldEquivalent(): DON'T MATCH, missing tagfield: " + currentPattern);
                return false;
            }

            newPattern = newQuestionMatcher.group();
            if (!newPattern.equals(currentPattern))
            {
                log.debug("Question.checkTagFieldEquivalent(): DON'T MATCH, missing tagfield: " + currentPattern);
                return false;
            }
        }

        return true;
    }

    public boolean isFreeTextOn()
    {
        return this.freeTextOn;
    }

    public boolean isValid()
    {
        return this.valid;
    }

    // **************************************************************************
    // Modifiers
    // **************************************************************************

    public void addTagField(QuestionTagField f)
    {
        this.tagFields.add(f);
    }

    public void addValidator(Validator v)
    {
        this.validators.add(v);
    }

    public void addValidators(ArrayList vs)
    {
        // Appends the given validators without copying them, so both lists then refer to the same
        // Validator objects.
        this.validators.addAll(vs);
    }

    /**
     * Returns a copy with question id 0 and its own copies of validators, tag fields, attributes and upload types.
     *
     * @see #cloneValidators()
     */
    public Object clone()
    {
        Question q;
        try
        {
            // super.clone copies every field as it is; the lines below replace the collections
            // that need separate copies, while tempTagFields, tempValidatorMap and
            // attributeSetFlags stay shared with the original.
            q = (Question) super.clone();

            // The copy gets id 0 and keeps the same random code until regenerateRandomId is called
            // on it.
            q.questionId = 0;
            q.validators = this.cloneValidators();
            q.tagFields = this.cloneTagFields();
            q.attributes = this.copyAttributes();
            q.uploadTypes = this.copyUploadTypes();

            return q;
        }
        catch (CloneNotSupportedException e)
        {
            // CloneNotSupportedException cannot actually occur because the class implements
            // Cloneable; sneakyThrow lets the catch block end in a throw without declaring the
            // exception.
            throw sneakyThrow(e);
        }
    }

    public void regenerateRandomId()
    {
        this.uniqueId = RandomCodeGenerator.randomCode(10);
    }

    private HashMap copyAttributes()
    {
        HashMap attrs = new HashMap();
        // Copies keys and values into a new map, so adding or removing keys on the copy does not
        // affect the original.
        if (0 < this.attributes.size()) for (String k : (Set<String>) this.attributes.keySet()) attrs.put(k, this.attributes.get(k));

        return attrs;
    }

    private ArrayList copyUploadTypes()
    {
        // Keeps null as null, so hasUploadTypes gives the same answer on the clone as on the
        // original.
        if (this.uploadTypes == null) return null;
        ArrayList types = new ArrayList();
        types.addAll(this.uploadTypes);

        return types;
    }

    public ArrayList cloneValidators()
    {
        ArrayList vs = null;
        if (this.validators != null)
        {
            // ArrayList.clone only copies the list itself, so each element is then replaced by its
            // own clone.
            vs = (ArrayList) this.validators.clone();
            for (int i = 0; i < vs.size(); i++) vs.set(i, ((Validator) vs.get(i)).clone());
        }

        return vs;
    }

    public ArrayList cloneTagFields()
    {
        ArrayList intexts = null;
        if (this.tagFields != null)
        {
            // Same two-step copy as cloneValidators: a shallow copy of the list, then each tag
            // field replaced by its clone.
            intexts = (ArrayList) this.tagFields.clone();
            for (int i = 0; i < intexts.size(); i++)
            {
                intexts.set(i, ((QuestionTagField) intexts.get(i)).clone());
            }
        }
        return intexts;
    }

    public void removeValidator(Validator validator)
    {
        // Uses List.remove(Object), which removes the first element equal to the argument under
        // Validator's equals.
        this.validators.remove(validator);
    }

    public void removeValidatorById(long validatorId)
    {
        Validator v = null;

        // Removes only the first validator with the id and then stops.
        for (int i = 0; i < this.validators.size(); i++)
        {
            v = (Validator) this.validators.get(i);
            if (v.getValidatorId() == validatorId)
            {
                this.validators.remove(i);
                return;
            }
        }
    }

    public void clearValidators()
    {
        this.validators.clear();
    }

    /**
     * Use this method to check if two Question belong to the same Question in the database.
     */

    public boolean hasSameId(Question q)
    {
        // Compares ids only; two questions that both still have the default -1, or both have 0
        // after cloning, count as the same.
        if (this.questionId == q.getQuestionId())
        {
            return true;
        }

        return false;
    }

    /**
     * Update a validator in database, then update survey cache
     * @param validator
     */
    public void updateValidator(Validator validator, long surveyId)
    {
        try
        {
            // Writes a single validator under this question's id, then refreshes the cached
            // survey, but only when enterprise features are on.
            ExtrasPersistence persister = new ValidatorDB();
            persister.updateValidator(validator, this.questionId, null);

            if (SystemGlobals.hasEnterpriseFeatures()) CacheManager.refreshSurvey(surveyId);
        }
        catch (Exception e)
        {
            // A PersistenceException gets this method recorded in its call trace; any exception is
            // then rethrown as it is, checked or not, without being wrapped.
            if (e instanceof PersistenceException) ((PersistenceException) e).addMethodCallTrace("Question.updateValidator()");
            throw sneakyThrow(e);
        }
    }

    /**
     * Store validators for the question in database.
     *
     * Goal: Clear question from old validators in database and store validators in memory.
     *
     * @param surveyId survey id of the current question, used for refreshing the cached survey
     */
    public void updateValidatorsPersistent(long surveyId)
    {
        try
        {
            // The old rows are deleted before the in-memory list is stored, so the stored set ends
            // up matching this.validators instead of being added on top of it.
            ExtrasPersistence persister = new ValidatorDB();

            // delete old validators
            persister.deleteValidators(this.questionId, null);

            // save new validators
            persister.storeValidators(this.validators, this.questionId, null);

            // The cache refresh comes after both database steps; if either step throws, the
            // refresh is skipped.
            if (SystemGlobals.hasEnterpriseFeatures()) CacheManager.refreshSurvey(surveyId);
        }
        catch (Exception e)
        {
            if (e instanceof PersistenceException) ((PersistenceException) e).addMethodCallTrace("Question.updateValidatorsPersistent()");
            throw sneakyThrow(e);
        }
    }

    /**
     * @throws ValidatorException if a validator failed to instantiate
     */
    public boolean validate(Response response) throws ValidatorException
    {
        // Passes false for checkAllValidators.
        return this.validate(response, false);
    }

    /**
    Validates this <CODE>Question</CODE> in relation to the respondents answers.
    All <CODE>Validator</CODE>s in the question are checked; the result is false if any of them fails.

    @param response The {@link Response} object which contains all of the respondent's answers.
    @param checkAllValidators passed on to each validator
    @throws ValidatorException if a validator failed to instantiate
    */
    public boolean validate(Response response, boolean checkAllValidators) throws ValidatorException
    {
        // This local valid hides the field of the same name, so validating never changes isValid
        // of the question.
        boolean valid = true;

        if (log.isDebugEnabled()) log.debug("Question.validate(): question id: " + this.getQuestionId());

        // The response is marked valid and its message cleared before the validators run, and set
        // to the overall result at the end. If a validator throws, it stays marked valid.
        response.setValid(true);
        response.setErrorText(null);

        try
        {
            Validator validator;
            for (int i = 0; i < this.validators.size(); i++)
            {
                validator = (Validator) this.validators.get(i);

                // Evaluates every validator; a single failure makes the result false
                if (!validator.validate(this, response, checkAllValidators))
                {
                    valid = false;
                }
            }
        }
        catch (ValidatorException x)
        {
            // The caught exception is replaced by a new ValidatorException whose message starts
            // with "question.validate()".
            throw new ValidatorException("question.validate()\n " + x.getMessage());
        }

        response.setValid(valid);

        return valid;
    }

    public void numberValidators(int questionNo)
    {
        Validator validator;
        for (int i = 0; i < this.validators.size(); i++)
        {
            validator = (Validator)this.validators.get(i);
            // Only ValidatorPlugin instances receive the question number; other validators are
            // skipped.
            if (validator instanceof ValidatorPlugin) ((ValidatorPlugin)validator).setQuestionNo(questionNo);
        }
    }

    /**
     * @param tagId tag string of the intext element
     * @return index of element tagId, or -1 if not found.
     */
    public int indexOfTagField(String tagId)
    {
        QuestionTagField f;
        for (int i = 0; i < this.tagFields.size(); i++)
        {
            f = (QuestionTagField) this.tagFields.get(i);

            // Calls equals on each field's tag string, so each stored tag field is expected to
            // have a non-null tag string.
            if (f.getTagString().equals(tagId))
            {
                return i;
            }
        }

        return -1;
    }

    // **************************************************************************
    // Text tag definition
    // **************************************************************************

    /**
     * This is the actual list of definition for text tag fields in the question
     */
    protected ArrayList tagFields;

    public long getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(long lastModified)
    {
        this.lastModified = lastModified;
    }

    // These long variables store the time when the tag fields were last parsed from the text and when the temp lists were last refreshed.
    // if the lastRefreshTime is bigger that lastParseTime, that means no text has changed since the last refresh.
    long lastParseTime = 0;
    /**
     * Starting at -1 against 0 makes the first read of the temp lists trigger a refresh.
     */
    long lastRefreshTime = -1;

    public void setTagFields(ArrayList tagFields)
    {
        this.tagFields = tagFields;
    }

    public void setTempTagFields(ArrayList tempIntexts)
    {
        this.tempTagFields = tempIntexts;
    }

    public void setTempValidatorMap(HashMap validatorMap)
    {
        this.tempValidatorMap = validatorMap;
    }

    /**
     * @return temporary version of the tag field list.
     */
    public ArrayList getTempTagFields()
    {
        // Uses <= so that a parse and a refresh within the same TimeUtil tick still cause a
        // refresh; for example both at 1000 gives 1000 <= 1000, which is true.
        boolean needRefresh = (lastRefreshTime <= lastParseTime);
        if (log.isDebugEnabled())
        {
            log.debug("Question.getTempIntextElements(): question " + this.getQuestionId() + ", needRefresh = " + needRefresh);
        }
        if (needRefresh)
        {
            this.refreshTempLists();
        }
        return tempTagFields;
    }

    public HashMap getTempValidatorMap()
    {
        // Same staleness test as getTempTagFields, so either getter rebuilds both the temp list
        // and the temp map together.
        if (lastRefreshTime <= lastParseTime)
        {
            this.refreshTempLists();
        }
        return tempValidatorMap;
    }

    public void refreshTempLists()
    {
        // Rebuilds only when the last refresh is not newer than the last parse; otherwise unsaved
        // edits in the temp lists would be lost.
        if (lastRefreshTime > lastParseTime) return;
        if (log.isDebugEnabled()) log.debug("Question.prepareIntextsForEditing(): Refresh temp lists for intext and validators, question " + this.getQuestionId());

        // Both temp collections are cleared in place, so any caller holding them sees them emptied
        // and then refilled.
        this.tempTagFields.clear();
        this.tempValidatorMap.clear();

        // Push the all tag fields into the intext temp list:
        QuestionTagField f;
        for (int i = 0; i < this.tagFields.size(); i++)
        {
            f = (QuestionTagField) this.tagFields.get(i);
            // Each temp field is a clone, so edits made during editing do not reach tagFields
            // until syncTagFieldsFromText commits them.
            tempTagFields.add(f.clone());

            // Push the validators of a specific field to the temp map:
            ArrayList fTagValidators = this.getValidatorsByTagId(f.getTagString());
            ArrayList fTagValidatorsClone = new ArrayList(fTagValidators.size());
            for (int k = 0; k < fTagValidators.size(); k ++)
            {
                fTagValidatorsClone.add(((Validator) fTagValidators.get(k)).clone());
            }

            // Validators are stored under the tag string even when the list is empty, so every tag
            // field has an entry in the map after a refresh.
            tempValidatorMap.put(f.getTagString(), fTagValidatorsClone);
        }

        this.lastRefreshTime = TimeUtil.getLongTime();
    }

    public void addTempTagField(QuestionTagField f)
    {
        // Uses contains, which relies on QuestionTagField's equals, to avoid adding the same field
        // twice.
        if (!tempTagFields.contains(f)) tempTagFields.add(f);
    }

    public void putTempValidators(String uid, ArrayList validators)
    {
        tempValidatorMap.put(uid, validators);
    }

    public void removeTempValidators(String uid)
    {
        tempValidatorMap.remove(uid);
    }

    /**
     * Copies the updated collection of tag fields to the real one. Also add the updated validators to the real validator list.
     */
    public synchronized QuestionTagFieldError syncTagFieldsFromText()
    {
        // Stop if there are undefined, duplicated or unused tag fields. No values of the new text will be stored at all.
        if ((this.questionText == null) || this.questionText.isEmpty()) return null;

        // Only a text whose tags match the temp tag fields one to one is committed; on error
        // nothing is changed and the temp lists are kept for further editing.
        QuestionTagFieldError error = this.getTagFieldDiff(this.questionText.toString());
        if (error != null) return error;

        ArrayList realIntexts = new ArrayList();
        ArrayList revisedValidators = new ArrayList();

        // QuestionTagField: Copy the collection of the tag field of the new text to the real collection with initial values.
        Matcher m = Pattern.compile(Question.TAG_PATTERN).matcher(questionText.toString());
        int index;
        QuestionTagField f;
        ArrayList fValidators;
        Validator v;
        String t;
        // The new tag field list follows the order in which tags appear in the text.
        // getTagFieldDiff has already ruled out unknown and duplicated tags, so each lookup finds
        // a temp field, and removing it ensures it is taken only once.
        while (m.find())
        {
            index = m.start();
            int lastIndex = m.end();

            t = questionText.substring(index + TAG_START.length(), lastIndex - TAG_END.length());

            // Synchronize field values
            f = this.getTempTagField(t); // A temp version of the tag field

            tempTagFields.remove(f);
            realIntexts.add(f);

            // Synchronize validators
            fValidators = (ArrayList)tempValidatorMap.get(t);
            if (fValidators != null)
            {
                for (int i = 0; i < fValidators.size(); i++)
                {
                    v = (Validator)fValidators.get(i);
                    // Target ids are rewritten to the tag id from the text, so validators end up
                    // pointing at the tag they are now filed under.
                    v.setTargetId(t);
                }
                revisedValidators.addAll(fValidators);
            }
        }

        this.setTagFields(realIntexts);

        // Every dependent validator is dropped before the revised ones are added, so validators of
        // deleted tags disappear and edited ones are not doubled.
        this.validators.removeAll(this.getDependentValidators());
        this.validators.addAll(revisedValidators);

        this.tempTagFields.clear();
        this.tempValidatorMap.clear();

        // Moving lastParseTime past lastRefreshTime marks the temp lists as stale, so the next
        // getTempTagFields call rebuilds them from the committed state.
        this.lastParseTime = TimeUtil.getLongTime();

        return null;
    }

    /**
     * @return an error object that contains list of unused and undefined tags, or null if there are none
     */
    public QuestionTagFieldError getTagFieldDiff(String modifiedText)
    {
        if (modifiedText == null) return null;

        QuestionTagFieldError e = new QuestionTagFieldError();

        // Tags of the new text that are defined in the temp collection
        HashMap newTagTags = new HashMap();

        // Compares the text against tempTagFields, not tagFields, so the temp lists should have
        // been refreshed before this call.
        Matcher m = Pattern.compile(Question.TAG_PATTERN).matcher(modifiedText.toString());
        int index;
        String t;
        QuestionTagField f;
        boolean wasShown;

        while (m.find())
        {
            index = m.start();
            int lastIndex = m.end();

            t = modifiedText.substring(index + TAG_START.length(), lastIndex - TAG_END.length());

            f = this.getTempTagField(t); // A temp version of the tag field
            wasShown = (newTagTags.get(t) != null);

            // A tag is undefined when no temp field has its id or when it already appeared earlier
            // in the text. For example, with temp fields A and B, the text "<<#A#>> <<#A#>>
            // <<#C#>>" reports A and C as undefined.
            if (f == null || wasShown)
            {
                e.addUndefinedTag(t);
            }
            else
            {
                newTagTags.put(t, new Boolean(true));
            }
        }

        // Temp fields missing from the text are reported as unused, and this pass runs only when
        // the counts differ. In the example above the counts are 2 and 1, so B is listed.
        if (tempTagFields.size() != newTagTags.size())
        {
            for (int i = 0; i < tempTagFields.size(); i++)
            {
                QuestionTagField origTag = (QuestionTagField) tempTagFields.get(i);
                t = origTag.getTagString();
                if (newTagTags.get(t) == null)
                {
                    e.addUnusedTag(t);
                }
            }
        }

        if (!e.isEmpty()) return e;

        return null;
    }

    /**
     * Get a tag of a question by the tagId from a temp collection of intext.
     *
     * @param tagId
     * @return field that has the tag id, or null
     */
    public QuestionTagField getTempTagField(String tagId)
    {
        // A null id throws at once instead of returning null, which would be read as "not found".
        if (tagId == null) throw new IllegalArgumentException("Question.getTempIntextElement(String tagId): tagId is null");

        QuestionTagField f;
        for (int i = 0; i < tempTagFields.size(); i++)
        {
            f = (QuestionTagField) tempTagFields.get(i);
            if (tagId.equals(f.getTagString()))
            {
                return f;
            }
        }

        return null;
    }

    public void setHiddenQuestion(boolean hidden)
    {
        this.hiddenQuestion = hidden;
    }

    public boolean getHiddenQuestion()
    {
        return this.hiddenQuestion;
    }

    // **************************************************************************
    // Attribute getters and setters
    // **************************************************************************

    public String getAttribute(String key)
    {
        // Values that are not Strings are returned as null, the same as missing keys.
        Object value = this.attributes.get(key);
        if (value instanceof String) return (String)value;

        return null;
    }

    public void setAttribute(String key, String value)
    {
        this.attributes.put(key, value);
        this.attributeSetFlags.put(key, new Boolean(true));
    }

    public void setAttributeSilently(String key, String value)
    {
        this.attributes.put(key, value);
    }

    public HashMap getAttributes()
    {
        return this.attributes;
    }

    public HashMap getAttributeSetFlags()
    {
        return this.attributeSetFlags;
    }

    public void removeAttribute(String key)
    {
        this.attributes.remove(key);
        // A removal sets the flag just as setAttribute does, so the key shows as changed even
        // though no value is left for it.
        this.attributeSetFlags.put(key, new Boolean(true));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to T is never checked at runtime, so the original exception, checked
        // or not, propagates unchanged. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
