/*
 * Fills a QuestionForm, the backing bean of the question editor, from three sources: fixed
 * defaults, a Question read from a SurveyProxy, and the parameters of an HttpServletRequest.
 * loadQuestion resets the form with setDefaults. It then copies the question's shared fields, plus
 * its type-specific fields through one of the private load helpers. loadFromRequest rebuilds the
 * list fields that a posted form carries, and populateForm adds survey context, plugin validators,
 * the dropdown list and fallback error messages. For matrix questions it also works out which
 * slice of cells to show. Every method changes the passed form in place, and the class keeps no
 * state besides two static marker strings.
 */
package com.bridalix.survey.view.admin.surveyutil;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class QuestionFormBuilder
{
    /**
     * HTML-encoded form of a string-table marker, computed once at class load.
     * restoreEncodedMarkers finds it in the question text and puts the raw marker back.
     */
    private static final String encodedFirstMarker = Util.htmlEncode(StringTable.decode(434243));

    /**
     * Second encoded marker, used the same way. restoreEncodedMarkers replaces it after the first.
     */
    private static final String encodedSecondMarker = Util.htmlEncode(StringTable.decode(434124));

    /**
     * Overwrites each editor field with a starting value. It serves a blank new question, and
     * loadQuestion also calls it as a reset before copying a question's fields over. Messages come
     * from Util.getEncodedMessage in the given language. Other text defaults are string-table
     * entries or empty strings.
     */
    public void setDefaults(QuestionForm form, String language)
    {
        form.setQuestionText(Util.getEncodedMessage(StringTable.decode(495301), language));

        form.setIsDefaultQuestionText(true);
        
        // Rating is the type selected for a new question. loadQuestion later clears this flag and
        // sets the one that matches the question's type.
        form.setIsRating(true);
        form.setIsAdvancedOn(false);

        form.setQuestionLayout(StringTable.decode(495292));
        form.setCustomId("");
        form.setTextAfter("");
        form.setTextBefore("");
        
        form.setIsFreeTextOn(false);
        form.setFreeTextRows(StringTable.decode(424741));
        form.setFreeTextColumns(StringTable.decode(494961));
        form.setFreeTextLabel("");
        form.setFreeTextMaxOn(false);
        form.setFreeTextMaxLength(StringTable.decode(225035));
        form.setFreeTextDataVar("");
        form.setFreeTextMaxError(Util.getEncodedMessage(StringTable.decode(494964), language));
        
        // Rating defaults to levels 1 through 5. addRatingLabels reads ratingLevel + 1 label slots
        // and leaves the first one blank when the start level is 1.
        form.setRatingStartLevel(1);
        form.setRatingLevel(5);
        form.setRatingMaxText(Util.getEncodedMessage(StringTable.decode(495322), language));
        form.setRatingMinText(Util.getEncodedMessage(StringTable.decode(495345), language));
        form.setRatingNALabel(Util.getEncodedMessage(StringTable.decode(495368), language));
        form.setRatingReqErrMsg(Util.getEncodedMessage(StringTable.decode(495018), language));
        
        int numType = 1;
        
        form.setNumType(numType);
        form.setNumFieldSize(StringTable.decode(424741));
        form.setNumPrefix("");
        form.setNumPostfix("");
        form.setNumReq(false);
        form.setNumMinOn(false);
        form.setNumMaxOn(false);
        form.setNumMin("");
        form.setNumMax("");
        form.setNumError(Util.getEncodedMessage(StringTable.decode(493326), language));
        form.setNumReqError(Util.getEncodedMessage(StringTable.decode(493370), language));
        form.setNumMinError(Util.getEncodedMessage(StringTable.decode(493413), language));
        form.setNumMaxError(Util.getEncodedMessage(StringTable.decode(493449), language));
        
        // multiple choice options
        
        form.setMultOptCount(5);
        form.setMultColCount(1);
        form.setMultMin(0L);
        form.setMultMinError(Util.getEncodedMessage(StringTable.decode(495046), language));
        form.setMultMax(0L);
        form.setMultMaxError(Util.getEncodedMessage(StringTable.decode(495089), language));
        form.setMultColCount(1);
        form.setMultOtherDataVar("");

        // Five blank option beans match the option count of 5, so the editor shows five empty
        // rows. loadMultiple pads to the same minimum.
        ArrayList options = new ArrayList(5);
        for (int i = 0; i < 5; i++)
            options.add(new QuestionMultOptionBean());
        form.setMultOptions(options);
        form.setMultOptCount(5);

        // Dropdown defaults
        form.setDropdownItems("");
        form.setDropdownLabel("");
        form.setDropdownSaveName("");
        form.setDropdownMin(0);
        form.setDropdownMinError(Util.getEncodedMessage(StringTable.decode(495132), language));
        form.setDropdownMax(0);
        form.setDropdownMaxError(Util.getEncodedMessage(StringTable.decode(495175), language));
        form.setDropdownDataVars("");
        
        form.setMatrixExists(false);
        form.setMatrixColCount(5);
        form.setMatrixRowCount(5);
        form.setMatrixVisibleRowCount(5);
        form.setMatrixShowHiddenRowsLabel("");

        // The new matrix counts are strings for the editor's resize fields. loadMatrix replaces
        // them with the question's real counts when not reading a request.
        form.setMatrixNewColCount(StringTable.decode(302395));
        form.setMatrixNewRowCount(StringTable.decode(302395));
        form.setMatrixNewVisibleRowCount(StringTable.decode(302395));
    }

    /**
     * Adds survey context and editor lists to a form whose question fields are already set. Order
     * matters: plugin validators and the dropdown list load before fillDefaultErrors, which fills
     * only messages that are empty or whose check is off. fromRequest selects whether plugin
     * choices come from posted parameters or from the question in the survey.
     */
    public void populateForm(HttpServletRequest request, QuestionForm form,
                             User2 user, SurveyProxy survey, boolean fromRequest) throws Exception
    {
        form.setFolderId(survey.getSurveyGroupId());
        form.setSurveyId(survey.getSurveyId());
        form.setQuestionCount(survey.getQuestionCount());
        form.setPipingEnabled(Util.isPipingEnabled(survey));
        
        int questionNo = form.getQuestionNo();
        // Question numbers start at 1, so a previous question exists for any number above 1.
        form.setPrevQuestionExists(questionNo > 1);
        loadPluginValidators(request, form, survey, fromRequest);
        String userLang = user.getPreferences().getLanguage();
        loadDropdownList(form, user, userLang);
        fillDefaultErrors(form, userLang);
        
        // Matrix cells are rebuilt only when the form is not already flagged as a matrix.
        // loadMatrix is called with isRequest false, so the editor's new row, column and
        // visible-row counts reset to the question's own.
        Question q = survey.getQuestionAt(questionNo);
        // type 4 is a matrix question
        if (q.getQuestionType() == Question.QUESTION_MATRIX && !form.getIsMatrix())
            loadMatrix(form, q, userLang, false);
    }

    /**
     * Inserts getMultInsertOptCount blank option beans at getMultInsertIndex and shifts later
     * options down. Example: inserting 3 at index 2 into 5 options keeps options 0 and 1, places
     * blanks at 2 to 4, moves the old 2 to 4 to positions 5 to 7, and sets the count to 8.
     * ArrayList.addAll throws IndexOutOfBoundsException for an index below 0 or above the list
     * size.
     */
    public void insertMultOptions(QuestionForm form)
    {
        int currentSize = form.getMultOptCount();
        int insertCount = form.getMultInsertOptCount();

        ArrayList toAdd = new ArrayList(insertCount);
        for (int i = 0; i < insertCount; i++)
        {
            QuestionMultOptionBean opt = new QuestionMultOptionBean();
            toAdd.add(opt);
        }
        
        ArrayList existingOpts = form.getMultOptions();
        existingOpts.addAll(form.getMultInsertIndex(), toAdd);
        form.setMultOptions(existingOpts);
        // The new count adds to the form's stored count, not to the list size, so the two must
        // agree before the call.
        form.setMultOptCount(currentSize + toAdd.size());
    }

    /**
     * Resets the form with setDefaults, then copies the question at questionNo. The order is
     * shared text, free-text and advanced settings first, then branch membership, then the
     * type-specific fields. Text values pass through Util.getEncodedString before they reach the
     * form.
     */
    public void loadQuestion(QuestionForm form, SurveyProxy survey, int questionNo,
                             String userLang)
									   throws CloneNotSupportedException, SurveyException
    {
        Question q = survey.getQuestionAt(questionNo);
        setDefaults(form, userLang);

        form.setQuestionText(Util.getEncodedString(q.getQuestionText()));
        form.setIsDefaultQuestionText(false);
        
        // Runs before the free-text and validator reads below.
        q.refreshTempLists();
        form.setIsFreeTextOn(q.isFreeTextOn());
        form.setFreeTextRows(q.getFreeTextRows() + "");
        form.setFreeTextColumns(q.getFreeTextColumns() + "");
        form.setFreeTextLabel(Util.getEncodedString(q.getFreeTextLabel()));
        // Upload is on only for upload type 1.
        form.setIsFreeTextUploadOn(q.getUploadType() == 1);
        // A validator of types 2 and 5 carries the free-text max length and its message. Without
        // one, the setDefaults values stay.
        Validator maxLimitValidator = q.getValidatorByTypes(2, 5);

        if (maxLimitValidator != null)
        {
            form.setFreeTextMaxOn(true);
            form.setFreeTextMaxError(
				Util.getEncodedString(maxLimitValidator.getErrorMessage())
            );
            form.setFreeTextMaxLength(maxLimitValidator.getLongValue1() + "");
        }

        form.setFreeTextDataVar(Util.getEncodedString(q.getFreeTextDataVar()));
        form.setQuestionLayout(Util.getEncodedString(q.getQuestionLayout()));


        form.setIsAnswerRotationOn(q.getAnswerRotation());
        form.setIsHiddenQuestionOn(q.getHiddenQuestion());
        form.setCustomId(Util.getEncodedString(q.getCustomId()));


        // The advanced panel opens when any advanced setting differs from its default. That means
        // answer rotation on, a custom id, text before or after, or a layout other than the
        // default layout entry that setDefaults also uses. The hidden-question flag is not part of
        // this test.
        boolean isAdvocated = false;
        isAdvocated |= q.getAnswerRotation();
        isAdvocated |= !Utilities.isNullOrEmpty(q.getCustomId());
        isAdvocated |= !Utilities.isNullOrEmpty(q.getTextBefore());
        isAdvocated |= !Utilities.isNullOrEmpty(q.getTextAfter());
        isAdvocated |=
          !StringTable.decode(495292).equals(q.getQuestionLayout());

        form.setIsAdvancedOn(isAdvocated);
        form.setTextBefore(Util.getEncodedString(q.getTextBefore()));
        form.setTextAfter(Util.getEncodedString(q.getTextAfter()));

        // Every type flag is cleared, including the rating flag that setDefaults turned on, so
        // only the switch below sets one.
        form.setIsRating(false);
        form.setIsDropdown(false);
        form.setIsMatrix(false);
        form.setIsMultiple(false);
        form.setIsNumeric(false);
        form.setIsNoType(false);

        // branchExists becomes true as soon as any branch of the survey contains this question
        // number. The loop stops at the first match.
        ArrayList branches = survey.getBranchList();
        boolean branchExists = false;
        for(int i = 0; i < branches.size(); i++)
        {
            Branch branch = (Branch) branches.get(i);
            if (branch.containsQuestion(questionNo)) {
                branchExists = true;
                break;
            }
        }
        form.setBranchExists(branchExists);

        // Types 1 to 5 map to rating, numeric, multiple choice, matrix and dropdown. Any other
        // value marks the form as having no type.
        switch (q.getQuestionType())
        {
            case 1 :
                form.setIsRating(true);
                loadRating(form, q, userLang);
                break;

            case 2 :
                form.setIsNumeric(true);
                loadNumeric(form, q, userLang);
                break;

            case 3 :
                form.setIsMultiple(true);
                loadMultiple(form, q, userLang);
                // The hide-filtered-options setting comes from a survey attribute, not from the
                // question.
                form.setMultHideFilteredOptions(
                                    survey.getAttribute(StringTable.decode(456759)));
                break;

            case 4 :
                form.setIsMatrix(true);
                loadMatrix(form, q, userLang, false);
                break;

            case 5 :
                form.setIsDropdown(true);
                loadDropdown(form, q, userLang);
                break;

            default :
                form.setIsNoType(true);
                break;
        }
    }

    /**
     * Completes a form after a post. It turns the encoded markers in the question text back to raw
     * form and rebuilds the rating label list and the option list from indexed parameters. The
     * label and option counts are read from values already on the form, so those must be set
     * before this call.
     */
    public void loadFromRequest(HttpServletRequest request, QuestionForm form)
    {
        restoreEncodedMarkers(form);
        addRatingLabels(request, form);
        addMultOptions(request, form);

        // When the request lacks this parameter, the max length is cleared to an empty string.
        if (request.getParameter(StringTable.decode(494864))
            == null)
        {
            form.setFreeTextMaxLength("");
        }
    }

    /**
     * Returns false, leaving the form unchanged, for an id of 0 or below, an unknown dropdown, or
     * any exception. Returns true once the dropdown's fields are copied. The items go into the item
     * text joined by SystemGlobals.getFieldSeparator().
     */
    public boolean loadDropdownById(QuestionForm form, User2 user)
    {
        try
        {
            long dropdownId = form.getDropdownId();
            if (dropdownId <= 0L)
                return false;

            ResourceManager dropdownManager = ResourceManager.getInstance();
            Dropdown dropdown = dropdownManager.getDropdown(user, dropdownId);
            if (dropdown == null)
                return false;

            form.setDropdownSize(dropdown.getDropdownSize());
            form.setDropdownMultipleOn(dropdown.getMultipleOn());
            form.setDropdownSortOn(dropdown.getSortOn());
            form.setDropdownItemCount(dropdown.getItems().size());
            form.setDropdownLabel(Util.getEncodedString(
						dropdown.getDropdownLabel()));
            form.setDropdownItems(Util.getEncodedString(
                        dropdown.getItemsAsText(
                                SystemGlobals.getFieldSeparator())));
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }

    /**
     * Copies a matrix question's sizes and cells into the form. The form's row count comes from
     * the question's column count, and the form's column count from its row count. The window and
     * zoom helpers use the same pairing. With isRequest true, the editor's pending new counts are
     * left as posted.
     */
    public void loadMatrix(QuestionForm form, Question question,
                            String userLang, boolean isRequest)
	{
		QuestionMatrix matrixQ = (QuestionMatrix) question;
        form.setMatrixExists(true);
        form.setMatrixRowCount(matrixQ.getColumnCount());
        form.setMatrixColCount(matrixQ.getRowCount());
        form.setMatrixVisibleRowCount(matrixQ.getVisibleRowCount());
		String displayType = matrixQ.getShowHiddenRowsLabel();
        // A null label becomes an empty string.
        form.setMatrixShowHiddenRowsLabel(displayType == null ? "" : displayType);
		if (!isRequest)
		{
	        form.setMatrixNewRowCount(matrixQ.getColumnCount() + "");
	        form.setMatrixNewColCount(matrixQ.getRowCount() + "");
    	    form.setMatrixNewVisibleRowCount(matrixQ.getVisibleRowCount() + "");
		}
		// Cells are built for the visible window only. getMatrixCells works out that window first,
		// which also sets the scroll arrows and the map flag.
		form.setMatrixCells(getMatrixCells(form, matrixQ, userLang));
		form.setMatrixGroups(TableListGenerator.getMatrixGroups(matrixQ,
                                                                    userLang));
	}

    /**
     * Replaces the HTML-encoded markers in the question text with their raw form, first marker
     * then second. Null or empty text is left as it is.
     */
    private void restoreEncodedMarkers(QuestionForm form)
    {
        String questionText = form.getQuestionText();
        if (Utilities.isNullOrEmpty(questionText))
            return;

        questionText = questionText.replaceAll(encodedFirstMarker, StringTable.decode(434243));
        questionText = questionText.replaceAll(encodedSecondMarker, StringTable.decode(434124));

        form.setQuestionText(questionText);
    }

    /**
     * Replaces the option list with beans rebuilt from request parameters, one per existing
     * option. Each parameter name is a string-table prefix followed by an index from 0 to count -
     * 1. The label is kept both raw and HTML-encoded. Data var and image URL default to empty
     * strings, and the two layouts go through Utilities.toInt with a default of 0.
     */
    private void addMultOptions(HttpServletRequest request, QuestionForm form)
    {
        int existing = form.getMultOptCount();
        int extra = form.getMultInsertOptCount();
        // Capacity counts the insert total too, but only the existing count of beans is created
        // here.
        ArrayList options = new ArrayList(existing + extra);

        for (int i = 0; i < existing; i++)
        {
            QuestionMultOptionBean opt = new QuestionMultOptionBean();
            String label = request.getParameter(StringTable.decode(495235) + i);
            opt.setLabel(label);
            opt.setLabelHTMLEncoded(Util.getEncodedString(label));
            opt.setDataVar(Util.getRequestStringValue(request, StringTable.decode(181478) + i, ""));
            opt.setLayout(Utilities.toInt(request.getParameter(StringTable.decode(495243) + i), 0));
            opt.setImageUrl(Util.getRequestStringValue(request, StringTable.decode(495257) + i, ""));
            opt.setImageLayout(Utilities.toInt(request.getParameter(StringTable.decode(495273) + i), 0));

            options.add(opt);
        }

        form.setMultOptions(options);
    }

    /**
     * Builds ratingLevel + 1 label slots from indexed request parameters. Slot 0 is left blank
     * when the start level is 1, so list indices line up with level numbers. Example: level 5 with
     * start 1 gives six entries, index 0 empty and indices 1 to 5 the encoded posted labels. With
     * start 0, slot 0 is read from the request as well.
     */
    private void addRatingLabels(HttpServletRequest request, QuestionForm form)
    {
        int levelCount = form.getRatingLevel() + 1;
        ArrayList labels = new ArrayList(levelCount);
        for (int l = 0; l < levelCount; l++)
        {
            String label = request.getParameter(StringTable.decode(495218) + l);
            if (l == 0 && form.getRatingStartLevel() == 1)
                labels.add("");
            else
                labels.add(Util.getEncodedString(label));
        }
        form.setRatingLabels(labels);
    }

    /**
     * Puts default messages in the user's language wherever a check is off or its message is
     * empty, so the editor has text to show when a check is turned on. A check that is on and has
     * a message keeps it.
     */
    private void fillDefaultErrors(QuestionForm form, String userLang)
    {
        // With free text off, every free-text field goes back to its setDefaults value, discarding
        // any posted value.
        if (!form.getIsFreeTextOn())
		{
    		form.setFreeTextRows(StringTable.decode(424741));
	    	form.setFreeTextColumns(StringTable.decode(494961));
			form.setFreeTextLabel("");
			form.setIsFreeTextUploadOn(false);
			form.setFreeTextMaxOn(false);
	    	form.setFreeTextMaxLength(StringTable.decode(225035));
			form.setFreeTextMaxError(
				Util.getEncodedMessage(StringTable.decode(494964), userLang));
		}

        // For the rating and numeric required checks, the message is overwritten whenever the
        // check is off, even if one was entered.
        if (!form.getRatingReq()
            || Utilities.isNullOrEmpty(form.getRatingReqErrMsg()))
        {
            form.setRatingReqErrMsg(
                        Util.getEncodedMessage(StringTable.decode(495018), userLang));
        }

        if (!form.getNumReq()
            || Utilities.isNullOrEmpty(form.getNumReqError()))
        {
            form.setNumReqError(
                        Util.getEncodedMessage(StringTable.decode(493370), userLang));
        }

        // For numeric min and max, the message is replaced only when empty, and a null bound
        // becomes an empty string so the field renders blank.
        if (!form.getNumMinOn())
        {
            if (Utilities.isNullOrEmpty(form.getNumMinError()))
            {
                form.setNumMinError(
                        Util.getEncodedMessage(StringTable.decode(493413), userLang));
            }
            
            if (form.getNumMin() == null)
                form.setNumMin("");
        }

        if (!form.getNumMaxOn())
        {
            if (Utilities.isNullOrEmpty(form.getNumMaxError()))
            {
                form.setNumMaxError(
                        Util.getEncodedMessage(StringTable.decode(493449), userLang));
            }
            
            if (form.getNumMax() == null)
                form.setNumMax("");

        }

        // A limit of 0 counts as off for the multiple-choice and dropdown min and max, so their
        // messages are reset to the defaults.
        if (form.getMultMin() == 0L
            || Utilities.isNullOrEmpty(form.getMultMinError()))
        {
            form.setMultMinError(
                    Util.getEncodedMessage(StringTable.decode(495046), userLang)
            );
        }

        if (form.getMultMax() == 0L
            || Utilities.isNullOrEmpty(form.getMultMaxError()))
        {
            form.setMultMaxError(
                    Util.getEncodedMessage(StringTable.decode(495089), userLang)
            );
        }

        if (form.getDropdownMin() == 0
            || Utilities.isNullOrEmpty(form.getDropdownMinError()))
        {
            form.setDropdownMinError(
                    Util.getEncodedMessage(StringTable.decode(495132), userLang)
            );
        }
        if (form.getDropdownMax() == 0
            || Utilities.isNullOrEmpty(form.getDropdownMaxError()))
        {
            form.setDropdownMaxError(
                    Util.getEncodedMessage(StringTable.decode(495175), userLang)
            );
        }
	}

    /**
     * Copies rating texts, levels and labels. A validator of types 4 and 1 marks the question as
     * required and supplies its message.
     */
    private void loadRating(QuestionForm form, Question question, String userLang)
    {
		QuestionRating ratingQ = (QuestionRating) question;
        form.setRatingMaxText(Util.getEncodedString(ratingQ.getMaxText()));
        form.setRatingMinText(Util.getEncodedString(ratingQ.getMinText()));
        form.setRatingStartLevel(ratingQ.getRatingStartLevel());
        form.setRatingLevel(ratingQ.getRatingLevel());
        form.setRatingNALabel(Util.getEncodedString(ratingQ.getNALabel()));
        form.setRatingLabels(ratingQ.getRatingLabelStrings());
        form.setRatingDataVar(Util.getEncodedString(ratingQ.getDataVar()));

        Validator v =
			ratingQ.getValidatorByTypes(4, 1);
        if (v != null)
        {
            form.setRatingReq(true);
            form.setRatingReqErrMsg(Util.getEncodedString(v.getErrorMessage()));
        }
    }

    /**
     * Reads the numeric type and labels, then four validators of type 1. Subtype 13 gives the
     * minimum, 9 the maximum, 5 the required check and 1 the general format message. A check with
     * no validator keeps its setDefaults value.
     */
    private void loadNumeric(QuestionForm form, Question question, String userLang)
    {
		QuestionNumeric numericQ = (QuestionNumeric) question;
        int type = numericQ.getNumericType();
        form.setNumType(type);
        form.setNumPrefix(Util.getEncodedString(numericQ.getPrefixLabel()));
        form.setNumPostfix(Util.getEncodedString(numericQ.getPostfixLabel()));
        form.setNumFieldSize("" + numericQ.getFieldSize());
        form.setNumDataVar(Util.getEncodedString(numericQ.getDataVar()));

        Validator v =
			numericQ.getValidatorByTypes(1, 13);
        if (v != null)
        {
            form.setNumMinOn(true);
            form.setNumMinError(Util.getEncodedString(v.getErrorMessage()));
            // Type 1 reads getLongValue1. Other types read getDoubleValue1, which prints with a decimal
            // part: 5 becomes "5.0".
            if (type == 1)
                form.setNumMin(v.getLongValue1() + "");
            else
                form.setNumMin(v.getDoubleValue1() + "");
        }

        v = numericQ.getValidatorByTypes(1, 9);
        if (v != null)
        {
            form.setNumMaxOn(true);
            form.setNumMaxError(Util.getEncodedString(v.getErrorMessage()));
            if (type == 1)
                form.setNumMax(v.getLongValue1() + "");
            else
                form.setNumMax(v.getDoubleValue1() + "");
        }

        v = numericQ.getValidatorByTypes(1, 5);
        if (v != null)
        {
            form.setNumReq(true);
            form.setNumReqError(Util.getEncodedString(v.getErrorMessage()));
        }
        v = numericQ.getValidatorByTypes(1, 1);
        if (v != null)
        {
            form.setNumError(Util.getEncodedString(v.getErrorMessage()));
        }
    }

    /**
     * Copies the options into beans, padding to at least five so the editor shows five rows.
     * Example: 3 options give 5 beans, with beans 0 to 2 filled and beans 3 and 4 blank. Option 2
     * is then the only candidate for the "other" option.
     */
    private void loadMultiple(QuestionForm form, Question question, String userLang)
    {
		QuestionMultiple multQ = (QuestionMultiple) question;
        form.setMultOn(multQ.getMultipleOn());
        form.setMultColCount(multQ.getColumnCount());
        form.setMultChoiceFilterData(
                       multQ.getAttribute(StringTable.decode(296253)));
        form.setMultOtherDataVar(Util.getEncodedString(multQ.getExtraText()));

        int originalOptionCount = multQ.getOptionCount();
        int optionCount = originalOptionCount;
        // Only the last option can be the "other" option. With no options the index is -1 and
        // never matches.
        int otherOptIndex = optionCount - 1;
        if (optionCount < 5)
            optionCount = 5;

        ArrayList options = new ArrayList(optionCount);
        boolean hasImages = false;

        for (int i = 0; i < optionCount; i++)
        {
            QuestionMultOptionBean opt = new QuestionMultOptionBean();
            if (i < originalOptionCount)
            {
                QuestionMultipleOption origOpt = multQ.getOption(i);
                opt.setLayout(origOpt.getLayout());
                opt.setImageUrl(Util.getEncodedString(origOpt.getImage()));
                opt.setImageLayout(origOpt.getImageLayout());
                // A single option with an image turns images on for the whole list.
                if (!Utilities.isNullOrEmpty(origOpt.getImage()))
                    hasImages = true;
                String label = origOpt.getText();

                if (i == otherOptIndex && origOpt.getHasField() && label != null)
                {
                    // The "other" label gets Utilities.formatOtherLabel before the HTML encoding that
                    // every label gets.
                    label = Utilities.formatOtherLabel(label);
                    form.setMultOtherOn(true);
                }

                opt.setLabelHTMLEncoded(Util.getEncodedString(label));
                opt.setDataVar(Util.getEncodedString(origOpt.getDataVar()));
            }
            options.add(opt);
        }

        form.setMultOptions(options);
        form.setMultOptCount(optionCount);
        form.setMultImagesOn(hasImages);

        // Validator subtypes 2 and 3 of type 3 carry the minimum and maximum selection counts.
        ValidatorMultiple v =
			(ValidatorMultiple) multQ.getValidatorByTypes(3, 2);
        if (v != null)
        {
            form.setMultMin(v.getLongValue1());
            form.setMultMinError(Util.getEncodedString(v.getErrorMessage()));
        }

        v = (ValidatorMultiple) multQ.getValidatorByTypes(3, 3);
        if (v != null)
        {
            form.setMultMax(v.getLongValue1());
            form.setMultMaxError(Util.getEncodedString(v.getErrorMessage()));
        }
    }

    /**
     * Copies the question's dropdown settings and its items, joined into one text with the system
     * field separator. Validators 7/2 and 7/3 supply the min and max selection counts, cast from
     * long to int.
     */
    private void loadDropdown(QuestionForm form, Question question, String userLang)
    {
        QuestionDropdown dropdownQ = (QuestionDropdown) question;
        Dropdown dropdown = dropdownQ.getDropdown();

        form.setDropdownSize(dropdown.getDropdownSize());
        form.setDropdownMultipleOn(dropdown.getMultipleOn());
        form.setDropdownSortOn(dropdown.getSortOn());
        form.setDropdownLabel(Util.getEncodedString(dropdown.getDropdownLabel()));
        form.setDropdownId(dropdown.getDropdownId());
        form.setDropdownItemCount(dropdown.getItems().size());
        form.setDropdownItems(Util.getEncodedString(
            dropdown.getItemsAsText(SystemGlobals.getFieldSeparator())));

        form.setDropdownDataVars(dropdown.getDropdownDataVars());

        Validator rule =
            dropdownQ.getValidatorByTypes(7, 2);
        if (rule != null)
        {
            form.setDropdownMin((int) rule.getLongValue1());
            form.setDropdownMinError(Util.getEncodedString(rule.getErrorMessage()));
        }

        rule = dropdownQ.getValidatorByTypes(7, 3);
        if (rule != null)
        {
            form.setDropdownMax((int) rule.getLongValue1());
            form.setDropdownMaxError(
                Util.getEncodedString(rule.getErrorMessage()));
        }
    }
    
	/**
	 * Works out the visible window on both axes, then the map zoom, and builds cell beans for that
	 * window only. Order matters: the window steps turn the map flag on for large matrices, and
	 * computeMatrixMapZoom reads that flag.
	 */
	private QuestionMatrixCellBean[][] getMatrixCells(QuestionForm form,
	QuestionMatrix matrixQ, String userLang)
	{
		// Get the range of cells that will be displayed on each axis

		computeMatrixColumnWindow(form, matrixQ);
		computeMatrixRowWindow(form, matrixQ);
        computeMatrixMapZoom(form, matrixQ);

		int colCount = form.getMatrixDisplayColCount();
		int rowCount = form.getMatrixDisplayRowCount();
		
		return ActionUtil.buildMatrixCellBeans(matrixQ,
            form.getMatrixDisplayColStart(), form.getMatrixDisplayRowStart(),
        colCount, rowCount, userLang);
	}
    
    /**
     * Skipped when the map is off. Otherwise zoom is the larger axis divided by 30, rounded up.
     * Example: 61 rows and 40 columns give (61 + 29) / 30 = 3.
     */
    private void computeMatrixMapZoom(QuestionForm form,
                                      QuestionMatrix matrixQ)
    {
        if (!form.getMatrixMapOn())
            return;

        int rowCount = matrixQ.getRowCount();
        int colCount = matrixQ.getColumnCount();
        int axisSize = rowCount > colCount ? rowCount : colCount;
        int zoom = (axisSize + 29) / 30;
        form.setMatrixMapZoom(zoom);
    }
    
    /**
     * The column axis uses the question's row count. Up to 18 columns all show, with no arrows.
     * Above that, a 15-column window starts at the form's current start, clamped to 0 and pulled
     * back so it never runs past the end. Example: 40 columns with start 30 leave only 10, so
     * start becomes 25, showing 25 to 39 with the left arrow on and the right arrow off.
     */
    private void computeMatrixColumnWindow(QuestionForm form,
                                           QuestionMatrix matrixQ)
    {
        // Handle the case where the number of columns is 18 or less
        
        int numCols = matrixQ.getRowCount();
        if (numCols <= 18)
        {
            form.setMatrixDisplayColStart(0);
            form.setMatrixDisplayColCount(numCols);
            form.setMatrixArrowRight(false);
            form.setMatrixArrowLeft(false);
            return;
        }
        
        // Handle case when number of columns is greater than 18
        
        int colStart = form.getMatrixDisplayColStart();
        if (colStart < 0)
            colStart = 0;
        
        int fifteenDiff = numCols - colStart;
        int colCount = 15;
        
        if (fifteenDiff < colCount)
        {
            colStart = numCols - colCount;
        }
        
        form.setMatrixDisplayColStart(colStart);
        form.setMatrixDisplayColCount(colCount);
        
        boolean leftArrow  = colStart > 0;
        boolean rightArrow = (colStart + colCount) < numCols;
        
        form.setMatrixArrowLeft(leftArrow);
        form.setMatrixArrowRight(rightArrow);
        // The map flag is only ever turned on here and in the row window, never turned off.
        form.setMatrixMapOn(true);
    }

    /**
     * The row axis uses the question's column count. Up to 20 rows all show. Above that, a 20-row
     * window applies. Example: 50 rows with start 45 leave 5, so start becomes 30, showing 30 to
     * 49 with the up arrow on and the down arrow off. Start 0 gives up off and down on.
     */
    private void computeMatrixRowWindow(QuestionForm form,
                                        QuestionMatrix matrixQ)
    {
        // Handle the case where the number of rows is 20 or less
        
        int numRows = matrixQ.getColumnCount();
        if (numRows <= 20)
        {
            form.setMatrixDisplayRowStart(0);
            form.setMatrixDisplayRowCount(numRows);
            form.setMatrixArrowUp(false);
            form.setMatrixArrowDown(false);
            return;
        }
        
        // Handle case when number of rows is greater than 20
        
        int rowStart = form.getMatrixDisplayRowStart();
        if (rowStart < 0)
            rowStart = 0;
        
        int twentyDiff = numRows - rowStart;
        int rowCount = 20;
        
        if (twentyDiff < rowCount)
        {
            rowStart = numRows - rowCount;
        }
        
        form.setMatrixDisplayRowStart(rowStart);
        form.setMatrixDisplayRowCount(rowCount);
        
        boolean upArrow = rowStart > 0;
        boolean downArrow = (rowStart + rowCount) < numRows;
        
        form.setMatrixArrowUp(upArrow);
        form.setMatrixArrowDown(downArrow);
        form.setMatrixMapOn(true);
    }

    /**
     * Lists each plugin that implements either validator interface and can validate target 1, as
     * one bean each. For a request, a plugin is checked when its class name is among the posted
     * values, and its parameters are the request values prefixed with its id. Otherwise the
     * question's matching ValidatorPlugin decides. If one is found, the plugin is checked and gets
     * its attributes and types. If not, types 8 and 1 and an empty map apply.
     */
    private void loadPluginValidators(HttpServletRequest request,
                                      QuestionForm    form,
                                      SurveyProxy     survey,
                                      boolean         isRequest)
            throws SurveyException
    {
                                             
        Question   question  = survey.getQuestionAt(form.getQuestionNo());
        ArrayList  pluginIds = PluginManager.getPluginsByInterface(
                        new String[] {
            IPluginValidator.class.getName(),
            IPluginRequiredValidator.class.getName()});
        ArrayList  validators = new ArrayList();
        int checkedCount = 0;
        
        for (int i = 0; i < pluginIds.size(); i++)
        {
            IPluginValidator validator = (IPluginValidator) pluginIds.get(i);
            if (!validator.canValidate(1))
                continue;
            
            String className = validator.getClass().getName();
            String validatorId = Utilities.getPluginId(className);
            String label;
            boolean checked = false;
            ValidatorPlugin originalValidator = null;
            HashMap paramMap;
            int targetType = 8;
            int validatorType = 1;

            if (isRequest)
            {
                String[] checkedValidators =
                    request.getParameterValues(StringTable.decode(494945));
                
                checked = Util.isPresent(checkedValidators, className);
                paramMap = ActionUtil.getRequestParamsWithPrefix(request, validatorId);
            }
            else
            {
                originalValidator = ActionUtil.findValidatorPlugin(question,
                                                                className);
                
                if (originalValidator != null)
                {
                    checked = true;
                    paramMap = originalValidator.getAttributes();
                    targetType = originalValidator.getTargetType();
                    validatorType = originalValidator.getValidatorType();
                }
                else
                    paramMap = new HashMap();
            }
            
            label = Utilities.getPluginMessage(className, StringTable.decode(483530));
            PluginExtendedBean extendedBean = new PluginExtendedBean(
                                            className, label, checked);
            extendedBean.setSimpleHTML(validator.getSimpleHTML(paramMap));
            extendedBean.setTargetType(targetType);
            extendedBean.setValidatorType(validatorType);
            validators.add(extendedBean);
            
            if (checked)
                checkedCount++;
        }
        
        // Plugin validation is on when at least one plugin is checked. It counts as present when
        // any plugin was listed, checked or not.
        form.setIsPluginValidatorsOn(checkedCount > 0);
        form.setValidatorPlugins(validators);
        form.setIsPluginValidatorsPresent(validators.size() > 0);
    }
    
    /**
     * Loads the user's dropdowns with argument 1 and sorts them with Utilities.sortList using 0.
     * When the list is null or empty, only a no-dropdowns message is stored and the form's
     * previous list stays. Otherwise the label is cleared and the list is stored.
     */
    private void loadDropdownList(QuestionForm form, User2 user, String userLang)
			throws Exception
    {
        ResourceManager dropdownManager = ResourceManager.getInstance();
        ArrayList dropdowns =
            dropdownManager.getDropdownList(user, 1);
        Utilities.sortList(dropdowns, 0);
        
        if (dropdowns == null || dropdowns.size() == 0)
        {
            String message = Util.getEncodedMessage(StringTable.decode(304230), userLang);
            form.setDropdownListLabel(message);
        }
        else
        {
            form.setDropdownListLabel("");
            form.setDropdownList(dropdowns);
        }
    }
}
