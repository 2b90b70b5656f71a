package com.bridalix.survey.view.admin.surveyutil;

import app.errors.DataAccessException;

import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.CountValidationRule;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.DropdownManager;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.ValidationRule;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.PublishLinks;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * This helper class is used for question form bean population from different
 * sources.
 */
public class QuestionFormPopulator {

  /**
   * HTML-encoded form of the first pattern restored in the question text.
   */
  private static final String firstEncodedPattern = Util.htmlEncode(I.I_2.I(390596));

  /**
   * HTML-encoded form of the second pattern restored in the question text.
   */
  private static final String secondEncodedPattern = Util.htmlEncode(I.I_2.I(390477));
  
  /**
   * Sets default values for question properties in the question form.
   * @param   qForm                 the question form.
   * @param   lang                  the language.
   */
  public void setDefaults(QuestionForm qForm, String lang) {
    // First populate all default content
    // General tab
    qForm.setQuestionText(Util.getEncodedMessage(
        I.I_2.I(429968), lang));
    qForm.setIsDefaultQuestionText(true);
    qForm.setIsRating(true);
    qForm.setIsAdvancedOn(false);
    qForm.setQuestionLayout(I.I_2.I(429959));
    qForm.setCustomId("");
    qForm.setTextAfter("");
    qForm.setTextBefore("");
    qForm.setFreeTextLabel("");
    qForm.setFreeTextMaxLength(I.I_2.I(112152));
    qForm.setIsFreeTextOn(false);
    qForm.setFreeTextRows(I.I_2.I(156474));
    qForm.setFreeTextColumns(I.I_2.I(429699));
    // Rating tab
    qForm.setRatingLevel(5);
    qForm.setRatingMaxText(Util.getEncodedMessage(
        I.I_2.I(429989), lang));
    qForm.setRatingMinText(Util.getEncodedMessage(
        I.I_2.I(430012), lang));
    qForm.setRatingNALabel(Util.getEncodedMessage(
        I.I_2.I(430035), lang));
    qForm.setRatingReqErrMsg(Util.getEncodedMessage(
        I.I_2.I(429702), lang));
    // Numeric
    qForm.setNumType(1);
    qForm.setNumFieldSize(I.I_2.I(156474));
    qForm.setNumPrefix("");
    qForm.setNumPostfix("");
    qForm.setNumReq(false);
    qForm.setNumMinOn(false);
    qForm.setNumMaxOn(false);
    qForm.setNumMin("");
    qForm.setNumMax("");
    qForm.setNumError(Util.getEncodedMessage(
        I.I_2.I(427954), lang));
    qForm.setNumReqError(Util.getEncodedMessage(
        I.I_2.I(427998), lang));
    qForm.setNumMinError(Util.getEncodedMessage(
        I.I_2.I(428041), lang));
    qForm.setNumMaxError(Util.getEncodedMessage(
        I.I_2.I(428077), lang));
    // Multiple and common with matrix
    qForm.setMultOptCount(5);
    qForm.setMultColCount(1);
    qForm.setMultMin(0);
    qForm.setMultMinError(Util.getEncodedMessage(
        I.I_2.I(429730), lang));
    qForm.setMultMax(0);
    qForm.setMultMaxError(Util.getEncodedMessage(
        I.I_2.I(429773), lang));
    qForm.setMultColCount(1);
    // Multiple option set default options
    int optCount = 5;
    // Five empty option beans, matching the option count of 5 set below.
    ArrayList options = new ArrayList(optCount);
    for (int i = 0; i < optCount; i++) {
      options.add(new QuestionMultOptionBean());
    }
    qForm.setMultOptions(options);
    qForm.setMultOptCount(5);
    
    // Dropdown
    qForm.setDropdownItems("");
    qForm.setDropdownLabel("");
    qForm.setDropdownSaveName("");
    qForm.setDropdownMin(0);
    qForm.setDropdownMinError(Util.getEncodedMessage(
        I.I_2.I(429816), lang));
    qForm.setDropdownMax(0);
    qForm.setDropdownMaxError(Util.getEncodedMessage(
        I.I_2.I(429859), lang));
    
    // Matrix
    qForm.setMatrixExists(false);
    qForm.setMatrixColCount(5);
    qForm.setMatrixRowCount(5);
    qForm.setMatrixNewColCount(I.I_2.I(156478));
    qForm.setMatrixNewRowCount(I.I_2.I(156478));
  }
  
  /**
   * Populates basic properties from the given survey.
   * @param   req                   the http servlet request. 
   * @param   qForm                 the question form.
   * @param   user                  the current user.
   * @param   surv                  the survey of the question.
   * @param   fromRequest           whether plugin validators are read from the request.
   * @throws  Exception             the problem occurred in the populating.
   */
  public void populate(HttpServletRequest req, QuestionForm qForm, User user, 
      Survey surv, boolean fromRequest) throws Exception {
    // Survey information
    qForm.setFolderId(surv.getFolderId());
    qForm.setSurveyId(surv.getSurveyId());
    qForm.setQuestionCount(surv.getQuestionCount());
    qForm.setPipingEnabled(Util.isPipingEnabled(surv));
    
    // Get question number and determine if to display previous button
    int sn = qForm.getQuestionNo();
    qForm.setPrevQuestionExists(sn > 1 ? true : false);
    
    // Fill in plugin validators form
    populatePluginValidators(req, qForm, surv, fromRequest);
    
    // Fill dropdowns list and manager info
    String lang = user.getUserInfo().getLanguage();
    loadDropdownList(qForm, user, lang);
    
    // Now populate missing content
    applyRequiredErrors(qForm, lang);

    // Matrix questions places matrix info into question type, but other questions do not
    Question quest = surv.getQuestion(sn);            
    // Type 4 is handled as a matrix here, and populateMatrix casts to MatrixQuestion. The step is
    // skipped when the form is already flagged as matrix.
    if (quest.getQuestionType() == 4 && !qForm.getIsMatrix()) {
      populateMatrix(qForm, quest, lang, false);
    }
  }
  

  /**
   * Simply adds multiple question options to the existing multiple question form.
   * @param   qForm                 the question form.
   */
  public void insertMultOptions(QuestionForm qForm) {
    // Read before the list grows, so the new count is the old count plus the inserted ones: 5
    // options with 3 inserted give 8.
    int currentOptCount = qForm.getMultOptCount();
    int newOptCount = qForm.getMultInsertOptCount();

    // Initialize the new options
    ArrayList tmpArray = new ArrayList(newOptCount);
    for (int i = 0; i < newOptCount; ++i) {
      tmpArray.add(new QuestionMultOptionBean());
    }
    
    // Resize current options array
    ArrayList existingOptions = qForm.getMultOptions();
    // Inserts in place into the form's own list. The insert index must lie between 0 and the
    // current size, or ArrayList throws IndexOutOfBoundsException. A negative insert count already
    // fails when the temporary list is created.
    existingOptions.addAll(qForm.getMultInsertIndex(), tmpArray);

    qForm.setMultOptions(existingOptions);
    qForm.setMultOptCount(currentOptCount + newOptCount);
  }
  
  /**
   * Populates basic properties from the given question copied info question 
   * to the form.
   * @param   qForm                 the question form.
   * @param   q                     the question this question is based on.
   * @param   lang                  the language.
   * @throws  CloneNotSupportedException the problem occurred in the populating.
   */
  public void populateFromQuestion(QuestionForm qForm, Question q, String lang) 
                throws CloneNotSupportedException
  {
    // First populate all default content.
    setDefaults(qForm, lang);
    
    // General form tab.
    qForm.setQuestionText(Util.getEncodedString(q.getQuestionText()));
    // setDefaults has already run, so any field the type-specific step below does not touch keeps
    // its default value.
    qForm.setIsDefaultQuestionText(false);
    q.isRating();
    qForm.setIsFreeTextOn(q.isFreeTextOn());
    qForm.setFreeTextRows("" + q.getFreeTextRows());
    qForm.setFreeTextColumns("" + q.getFreeTextColumns());
    qForm.setFreeTextLabel(Util.getEncodedString(q.getFreeTextLabel()));
    qForm.setFreeTextMaxLength("" + q.getFreeTextMaxLength());
    
    // File upload for the free text field
    qForm.setIsFreeTextUploadOn(q.getFreeTextUpload() == 1);

    // Advanced options tab.
    qForm.setQuestionLayout(Util.getEncodedString(q.getQuestionLayout()));
    qForm.setIsAnswerRotationOn(q.isAnswerRotationOn());
    qForm.setIsHiddenQuestionOn(q.isHidden());
    qForm.setCustomId(Util.getEncodedString(q.getCustomId()));
    
    // Advanced is on, but hide it if there is no values in 
    // Any of this fields/states.
    boolean isAdvanced = q.isAnswerRotationOn();
    isAdvanced = (isAdvanced) || (!Utilities.isNullOrEmpty(q.getCustomId()));
    isAdvanced = (isAdvanced) || (!Utilities.isNullOrEmpty(q.getTextBefore()));
    isAdvanced = (isAdvanced) || (!Utilities.isNullOrEmpty(q.getTextAfter()));
    // A null layout also differs from the default, so it turns the advanced tab on.
    isAdvanced = (isAdvanced) ||
         (!I.I_2.I(429959).equals(q.getQuestionLayout()));
    qForm.setIsAdvancedOn(isAdvanced);
    
    qForm.setTextBefore(Util.getEncodedString(q.getTextBefore()));
    qForm.setTextAfter(Util.getEncodedString(q.getTextAfter()));
    // All type flags are cleared before the switch, so exactly one of them ends up true.
    qForm.setIsRating(false);
    qForm.setIsDropdown(false);
    qForm.setIsMatrix(false);
    qForm.setIsMultiple(false);
    qForm.setIsNumeric(false);
    qForm.setIsNoType(false);
    qForm.setBranchExists(q.getBranchCount() > 0);
    
    // Extended fields tab.
    int qType = q.getQuestionType();
    switch (qType) {
      case 1:
        qForm.setIsRating(true);
        populateRating(qForm, q, lang);
        break;
        
      case 2:
        qForm.setIsNumeric(true);
        populateNumeric(qForm, q, lang);
        break;
        
      case 3:
        qForm.setIsMultiple(true);
        populateMultiple(qForm, q, lang);
        break;
        
      case 4:
        qForm.setIsMatrix(true);
        populateMatrix(qForm, q, lang, false);
        break;
        
      case 5:
        qForm.setIsDropdown(true);
        populateDropdown(qForm, q, lang);
        break;
      
      // Any type code other than 1 to 5 sets only the no-type flag and fills no extended tab.
      default:
        qForm.setIsNoType(true);
        break;
    }
  }

  /**
   * Populates properties from the given http servlet request question form properties,
   * based on the question type.
   * @param   req                   the http servlet request.
   * @param   qForm                 the question form.
   */
  public void populateFromRequest(HttpServletRequest req, QuestionForm qForm) {
    cleanQuestionText(qForm);
    addMultOptions(req, qForm);
    
    // A missing max-length parameter clears the field rather than keeping the old value.
    if (req.getParameter(I.I_2.I(429519)) == null) {
      qForm.setFreeTextMaxLength("");
    }
  }
  

  /**
   * Loads dropdown values, and sets it to the question form field.
   *
   * @param   qForm                 the question form.
   * @param   user                  the user that loads question.
   * @return  True if the dropdown values was loaded successfully into
   *          the given question form.
   */
  public boolean loadDropdown(QuestionForm qForm, User user) {
    // Any exception gives false, but setters that ran before it keep their values.
    try {
      long ddId = qForm.getDropdownId();
      // An id of 0 or below is treated as no dropdown chosen, and the form is left untouched.
      if (ddId <= 0) {
        return false;
      }
      Dropdown dropdown = 
        DropdownManager.getInstance().getDropdown(user, ddId);

      if (dropdown == null) {
        return false;
      }

      qForm.setDropdownSize(dropdown.getDropdownSize());
      qForm.setDropdownMultipleOn(dropdown.getMultipleOn());
      qForm.setDropdownSortOn(dropdown.getSortOn());
      qForm.setDropdownItemCount(dropdown.getDropdownItems().size());
      qForm.setDropdownLabel(Util.getEncodedString(
          dropdown.getDropdownLabel()));
      qForm.setDropdownItems(Util.getEncodedString(
          dropdown.getDropdownItems(SystemGlobals.getLineSeparator())));
    }
    catch(Exception exc) {
      return false;
    }
    return true;
  }
  
  /**
   * Fills in question form with matrix properties form the given matrix question.
   * @param   qForm                 the question form.
   * @param   quest                 the question where matrix is based on.
   * @param   lang                  the language.
   * @param   emptyMap              if true, the new row/column counts are not set.
   */
  public void populateMatrix(QuestionForm qForm, Question quest, String lang, 
      boolean emptyMap) {
           
    MatrixQuestion matq = (MatrixQuestion) quest;

    // Make this panel visible in JSP
    qForm.setMatrixExists(true);
    
    // Save row/col data in forms
    int matrRows = matq.getRowCount();
    int matrCols = matq.getColumnCount();
    
    qForm.setMatrixRowCount(matrRows);
    qForm.setMatrixColCount(matrCols);

    // Set if not set
    if (!emptyMap) {
      qForm.setMatrixNewRowCount(matq.getRowCount() + "");
      qForm.setMatrixNewColCount(matq.getColumnCount() + "");
    }
    
    // Populate cells from question's option values
    QuestionMatrixCellBean cells[][] = 
      populateMatrixCells(qForm, matq, lang);
    // The cells cover only the visible window, not the whole matrix.
    qForm.setMatrixCells(cells);

    // Also create mappings from row and col groups to cells.    
    qForm.setMatrixGroups(PublishLinks.createMatrixGroups(matq, lang));
  }  
  
  /**
   * Cleans question text.
   * @param   qForm                 the question form.
   */
  private void cleanQuestionText(QuestionForm qForm) {
    String qText = qForm.getQuestionText();
    
    if (Utilities.isNullOrEmpty(qText)) {
      return;
    }
    
    // Only these two patterns have their HTML encoding reversed; the rest of the text stays
    // encoded. replaceAll reads the encoded form as a regular expression and the plain form as a
    // replacement string.
    String cleanedText = qText.replaceAll
                                  (firstEncodedPattern, I.I_2.I(390596));
    cleanedText = cleanedText.replaceAll
                                  (secondEncodedPattern, I.I_2.I(390477));
    
    qForm.setQuestionText(cleanedText);
  }
  
  /**
   * Rebuilds the question options of the given question form from the request.
   * @param   req                   the http servlet request.
   * @param   qForm                 the question form.
   */
  private void addMultOptions(HttpServletRequest req, QuestionForm qForm) {
    int curOptCount = qForm.getMultOptCount();
    int newOptCount = qForm.getMultInsertOptCount();
    ArrayList options = 
      new ArrayList(curOptCount + newOptCount);

    // Options are rebuilt only up to the current count. Each is read from request parameters named
    // by a prefix plus the option index. A missing or unparsable layout or image layout becomes 0,
    // and a missing image URL becomes an empty string.
    for (int i = 0; i < curOptCount; i++) {
      QuestionMultOptionBean opt = new QuestionMultOptionBean();
      String propName = 
        I.I_2.I(429902) + i;
      String label = req.getParameter(propName);
      opt.setLabel(label);
      opt.setLabelHTMLEncoded(Util.getEncodedString(label));
      propName = I.I_2.I(429910) + i;
      int layout = Utilities.parseInt(
          req.getParameter(propName), 0);
      opt.setLayout(layout);
      
      // Fills in image from the request
      propName = I.I_2.I(429924) + i;
      String imageUrlOnServer = 
        Util.getRequestStringValue(req, propName, "");
      opt.setImageUrl(imageUrlOnServer);
      propName = I.I_2.I(429940) + i;
      int imageLayout = 
        Utilities.parseInt(req.getParameter(propName), 0);
      opt.setImageLayout(imageLayout);
      
      options.add(opt);
    }
    // The rebuilt list replaces the form's options, and its size equals the current count.
    qForm.setMultOptions(options);
  }

  /**
   * Sets validation errors to its default values if skipping or optional 
   * states didn't put anything in these fields, and default values that
   * are put by default won't appear.
   * @param   qForm                 the question form.
   * @param   lang                  the language.
   */
  private void applyRequiredErrors(QuestionForm qForm, String lang) {
    // Free text.
    if (qForm.getIsFreeTextOn() == false) {
      // With free text off, its fields go back to the same defaults setDefaults uses.
      qForm.setFreeTextLabel("");
      qForm.setFreeTextMaxLength(
          I.I_2.I(112152));
      qForm.setFreeTextRows(I.I_2.I(156474));
      qForm.setFreeTextColumns(I.I_2.I(429699));
    }
    
    // Rating.
    if (qForm.getRatingReq() == false ||
        Utilities.isNullOrEmpty(qForm.getRatingReqErrMsg())) {
      // The message is reset when the rule is off or its text is empty, so a default is ready if
      // the rule is turned on. A custom message on a rule that is off is replaced.
      qForm.setRatingReqErrMsg(Util.getEncodedMessage(
          I.I_2.I(429702), lang));
    }
    
    // Numeric.
    if (qForm.getNumReq() == false || 
        Utilities.isNullOrEmpty(qForm.getNumReqError())) {
      qForm.setNumReqError(Util.getEncodedMessage(
          I.I_2.I(427998), lang));
    }
    if (qForm.getNumMinOn() == false) {
      // With the limit off, a user's own message is kept and only an empty one is filled.
      if (Utilities.isNullOrEmpty(qForm.getNumMinError())) {
        qForm.setNumMinError(Util.getEncodedMessage(
            I.I_2.I(428041), lang));
      }
      if (qForm.getNumMin() == null) {
        qForm.setNumMin("");
      }
    }
    if (qForm.getNumMaxOn() == false) {
      if (Utilities.isNullOrEmpty(qForm.getNumMaxError())) {
        qForm.setNumMaxError(Util.getEncodedMessage(
            I.I_2.I(428077), lang));
      }
      if (qForm.getNumMax() == null) {
        qForm.setNumMax("");
      }
    }

    // Multiple.
    if (qForm.getMultMin() == 0 || 
        Utilities.isNullOrEmpty(qForm.getMultMinError())) {
      // A count of 0 is taken as the rule being off, and its message is reset to the default.
      qForm.setMultMinError(Util.getEncodedMessage(
          I.I_2.I(429730), lang));
    }
    if (qForm.getMultMax() == 0 ||
        Utilities.isNullOrEmpty(qForm.getMultMaxError())) {
      qForm.setMultMaxError(Util.getEncodedMessage(
          I.I_2.I(429773), lang));
    }
    
    // Dropdown.
    if (qForm.getDropdownMin() == 0 ||
        Utilities.isNullOrEmpty(qForm.getDropdownMinError())) {
      qForm.setDropdownMinError(Util.getEncodedMessage(
          I.I_2.I(429816), lang));
    }
    if (qForm.getDropdownMax() == 0 ||
        Utilities.isNullOrEmpty(qForm.getDropdownMaxError())) {
      qForm.setDropdownMaxError(Util.getEncodedMessage(
          I.I_2.I(429859), lang));
    }
  }
  
  /**
   * Populates the question form properties from the question rating properties.
   * @param   qForm                 the question form. Must not be null.
   * @param   quest                 the question to take the properties from.
   *                                Must not be null.
   * @param   lang                  the language.
   */
  private void populateRating(QuestionForm qForm, Question quest, String lang) {
    QuestionRating rating = (QuestionRating) quest;
    
    // First populate rating content.
    qForm.setRatingMaxText(Util.getEncodedString(rating.getMaxText()));
    qForm.setRatingMinText(Util.getEncodedString(rating.getMinText()));
    qForm.setRatingLevel(rating.getRatingLevel());
    qForm.setRatingNALabel(Util.getEncodedString(rating.getNALabel()));
    
    // Required rule.
    ValidationRule reqRule = rating.getValidationRule(4, 1);
    if (reqRule != null) {
      qForm.setRatingReq(true);
      qForm.setRatingReqErrMsg(Util.getEncodedString(
          reqRule.getErrorMessage()));
    }
  }
  
  /**
   * Populates the question form properties from the question number properties.
   * @param   qForm                 the question form. Must not be null.
   * @param   quest                 the question to take the properties from.
   *                                Must not be null.
   * @param   lang                  the language.
   */
  private void populateNumeric(QuestionForm qForm, Question quest, String lang) {
    QuestionNumeric num = (QuestionNumeric) quest;
    int numType = num.getNumberType();
    qForm.setNumType(numType);
    qForm.setNumPrefix(Util.getEncodedString(num.getPrefix()));
    qForm.setNumPostfix(Util.getEncodedString(num.getPostfix()));
    qForm.setNumFieldSize("" + num.getFieldSize());
    
    ValidationRule minRule = num.getValidationRule(1, 13); 
    if (minRule != null) {
      qForm.setNumMinOn(true);
      qForm.setNumMinError(
          Util.getEncodedString(minRule.getErrorMessage()));
      // Number type 1 takes the rule's plain value; every other type takes its numeric value.
      if (numType == 1) {
        qForm.setNumMin("" + minRule.getValue());
      }
      else {
        qForm.setNumMin("" + minRule.getNumericValue());
      }
    }
    
    ValidationRule maxRule = num.getValidationRule(1, 9);
    if (maxRule != null) {
      qForm.setNumMaxOn(true);
      qForm.setNumMaxError(
          Util.getEncodedString(maxRule.getErrorMessage()));
      if (numType == 1) {
        qForm.setNumMax("" + maxRule.getValue());
      }
      else {
        qForm.setNumMax("" + maxRule.getNumericValue());
      }
    }
    
    ValidationRule reqRule = num.getValidationRule(1, 5); 
    if (reqRule != null) {
      qForm.setNumReq(true);
      qForm.setNumReqError(Util.getEncodedString(reqRule.getErrorMessage()));
    }
    
    ValidationRule errRule = num.getValidationRule(1, 1);
    if (errRule != null) {
      qForm.setNumError(Util.getEncodedString(errRule.getErrorMessage()));
    }
  }
  
  /**
   * Populates the question form properties from the question multiple choice 
   * properties.
   * @param   qForm                 the question form. Must not be null.
   * @param   quest                 the question to take the properties from.
   *                                Must not be null.
   * @param   lang                  the language.
   */
  private void populateMultiple(QuestionForm qForm, Question quest, String lang) {
    OptionQuestion multq = (OptionQuestion) quest;
    qForm.setMultOn(multq.isMultipleOn());
    qForm.setMultColCount(multq.getColumnCount());
    
    // Process options; at least five options are shown.
    int questionOptCount = multq.getOptionCount();
    int optCount = questionOptCount;
    // Index of the last real option; only that option may carry the other field. With no options
    // it is -1 and never matches.
    int maxField = questionOptCount - 1;
    if (questionOptCount < 5) {
      optCount = 5;
    }
    
    ArrayList options = new ArrayList(optCount);
    boolean isImageOn = false;
    
    for (int i = 0; i < optCount; i++) {
      QuestionMultOptionBean opt = 
        new QuestionMultOptionBean();
      // Rows past the question's own options stay blank, so at least five rows are shown. A
      // question with 3 options gives 5 rows, the last two empty.
      if (i < questionOptCount) {
        QuestionMultipleOption qOpt = multq.getOption(i);
        opt.setLayout(qOpt.getLayout());
        opt.setImageUrl(qOpt.getImage());
        opt.setImageLayout(qOpt.getImageLayout());
        
        if (!Utilities.isNullOrEmpty(qOpt.getImage())) {
          isImageOn = true;
        }
        
        String label = qOpt.getOptionText();
        // The other-field marker is stripped only from the last option, and only when it has a
        // field and a non-null label.
        if (i == maxField && qOpt.getHasField() && label != null) {
          label = Utilities.stripOtherField(label);
          qForm.setMultOtherOn(true);
        }
        opt.setLabelHTMLEncoded(Util.getEncodedString(label));
      }
      options.add(opt);
    }
    qForm.setMultOptions(options);
    qForm.setMultOptCount(optCount);
    qForm.setMultImagesOn(isImageOn);
    
    // Populate min-max rules.
    CountValidationRule countRule = (CountValidationRule) multq.getValidationRule(3, 2);
    // The rule found under these codes is cast to CountValidationRule, so it must be one or a
    // ClassCastException is thrown. The same holds for the maximum rule below.
    if (countRule != null) {
      qForm.setMultMin(countRule.getCount());
      qForm.setMultMinError(Util.getEncodedString(countRule.getErrorMessage()));
    }
    
    countRule = (CountValidationRule) multq.getValidationRule(3, 3);
    if (countRule != null) {
      qForm.setMultMax(countRule.getCount());
      qForm.setMultMaxError(Util.getEncodedString(countRule.getErrorMessage()));
    }
  }
  
  /**
   * Populates the question form properties from the question dropdown 
   * properties.
   * @param   qForm                 the question form. Must not be null.
   * @param   quest                 the question to take the properties from.
   *                                Must not be null.
   * @param   lang                  the language.
   */
  private void populateDropdown(QuestionForm qForm, Question quest, String lang) {
    DropdownQuestion ddq = (DropdownQuestion) quest;
    Dropdown dropdown = ddq.getDropdown();
    
    qForm.setDropdownSize(dropdown.getDropdownSize());
    qForm.setDropdownMultipleOn(dropdown.getMultipleOn());
    qForm.setDropdownSortOn(dropdown.getSortOn());
    qForm.setDropdownLabel(Util.getEncodedString(
        dropdown.getDropdownLabel()));
    qForm.setDropdownId(dropdown.getDropdownId());
    qForm.setDropdownItemCount(dropdown.getDropdownItems().size());
    qForm.setDropdownItems(Util.getEncodedString(
        dropdown.getDropdownItems(SystemGlobals.getLineSeparator())));
    
    // Populate min-max rules.
    ValidationRule rule = ddq.getValidationRule(7, 2);
    if (rule != null) {
      qForm.setDropdownMin((int) rule.getValue());
      qForm.setDropdownMinError(Util.getEncodedString(rule.getErrorMessage()));
    }
    rule = ddq.getValidationRule(7, 3);
    if (rule != null) {
      qForm.setDropdownMax((int) rule.getValue());
      qForm.setDropdownMaxError(Util.getEncodedString(rule.getErrorMessage()));
    }
  }
  
  /**
   * Populates visible matrix cells in question form to be edited or review.
   * @param   qForm                 the question form.
   * @param   matq                  the question where matrix is based on.
   * @param   lang                  the language.
   * @return  the visible matrix cells.
   */
  private QuestionMatrixCellBean[][] 
                populateMatrixCells(QuestionForm qForm, MatrixQuestion matq,
      String lang) 
  {
    // Both windows must be set first. createMatrixCells reads the display start and count they
    // store, and they are what turns the matrix map on before the zoom check.
    setMatrixColumnWindow(qForm, matq);
    setMatrixRowWindow(qForm, matq);

    // Determine matrix map zoom level
    updateMatrixMapZoom(qForm, matq);
    
    // Set cell values for the visible part of the matrix
    int colCount = qForm.getMatrixDisplayColCount();
    int rowCount = qForm.getMatrixDisplayRowCount();
    QuestionMatrixCellBean[][] cells = 
      AdminRequestHelper.createMatrixCells(matq, 
          qForm.getMatrixDisplayColStart(), 
          qForm.getMatrixDisplayRowStart(), 
          colCount, 
          rowCount, 
          lang);
    
    return cells;
  }

  /**
   * Calculates the matrix map zoom level, if the matrix map is on.
   * @param qForm                   the question form.
   * @param matq                    the question where matrix is based on.
   */
  private void updateMatrixMapZoom(QuestionForm qForm, 
      MatrixQuestion matq)
  {
    
    // When the map is off, the zoom level is left unchanged.
    if (!qForm.getMatrixMapOn()) {
      return;
    }
    
    int matrCols = matq.getColumnCount();
    int matrRows = matq.getRowCount();
    int maxSize = matrCols > matrRows ? matrCols : matrRows;
    
    // Ceiling division of the larger matrix side by 30. For 45 columns and 12 rows it is (45 + 29)
    // / 30 = 2; exactly 30 gives 1 and 31 gives 2.
    int zoomLevel = (maxSize + 30 - 1) / 30;
    qForm.setMatrixMapZoom(zoomLevel);
    
  }
  
  
  /**
   * Sets the cells display window (moving windows).
   * @param   qForm                 the question form.
   * @param   matq                  the question where matrix is based on.
   */
  private void setMatrixColumnWindow(QuestionForm qForm, MatrixQuestion matq) {
    
    // Up to 18 columns (15 plus a slack of 3) are all shown. From 19 columns on, a 15-column
    // window is used.
    int visibleCols = 15;

    int matrCols = matq.getColumnCount();

    // If we don't exceed window size by more than three, then show all columns.
    if (matrCols <= visibleCols + 3) {
      qForm.setMatrixDisplayColStart(0);
      qForm.setMatrixDisplayColCount(matrCols);
      qForm.setMatrixArrowRight(false);
      qForm.setMatrixArrowLeft(false);
      return;
    }

    // Read starting column index from form
    int colStart = qForm.getMatrixDisplayColStart();

    // Check limit fields and correct it
    colStart = colStart < 0 ? 0 : colStart;
    
    // If we behind limit, then calculate again
    colStart = matrCols - colStart >= visibleCols ? colStart : 
               matrCols - visibleCols;

    // Calculate left and right arrows
    boolean leftArrow = 0 < colStart;
    // At this point colStart lies between 0 and matrCols - 15, so the window never runs past the
    // last column. With 40 columns and a stored start of 30, the start becomes 25; the left arrow
    // shows and the right does not, since 25 + 15 equals 40.
    boolean rightArrow = colStart + visibleCols < matrCols;
    
    // Save calculated fields to form
    qForm.setMatrixDisplayColStart(colStart);
    qForm.setMatrixDisplayColCount(visibleCols);
    qForm.setMatrixArrowLeft(leftArrow);
    qForm.setMatrixArrowRight(rightArrow);

    // Turn the matrix map on when only a part of the matrix is shown
    qForm.setMatrixMapOn(true);
  }
  
  
  /**
   * Sets the cells display window (moving windows).
   * @param   qForm                 the question form.
   * @param   matq                  the question where matrix is based on.
   */
  private void setMatrixRowWindow(QuestionForm qForm, MatrixQuestion matq) {
    
    // Rows get no slack: 20 rows are all shown, while 21 switch to a 20-row window.
    int visibleRows = 20;

    int matrRows = matq.getRowCount();

    // If we don't exceed window size, then show all rows.
    if (matrRows <= visibleRows) {
      qForm.setMatrixDisplayRowStart(0);
      qForm.setMatrixDisplayRowCount(matrRows);
      qForm.setMatrixArrowUp(false);
      qForm.setMatrixArrowDown(false);
      return;
    }

    // Read starting row index from form
    int rowStart = qForm.getMatrixDisplayRowStart();

    // Check limit fields and correct it
    rowStart = rowStart < 0 ? 0 : rowStart;
    
    // If we behind limit, then calculate again
    rowStart = matrRows - rowStart >= visibleRows ? rowStart : 
               matrRows - visibleRows;

    // Calculate up and down arrows
    boolean upArrow = 0 < rowStart;
    // With 50 rows and a stored start of 45, the start becomes 30, so rows 30 to 49 show. The up
    // arrow is on and the down arrow off, because 30 + 20 equals 50. A negative stored start
    // becomes 0.
    boolean downArrow = rowStart + visibleRows < matrRows;
    
    // Save calculated fields to form
    qForm.setMatrixDisplayRowStart(rowStart);
    qForm.setMatrixDisplayRowCount(visibleRows);
    qForm.setMatrixArrowUp(upArrow);
    qForm.setMatrixArrowDown(downArrow);

    // Turn the matrix map on when only a part of the matrix is shown
    qForm.setMatrixMapOn(true);
  }

  
  /**
   * Populates plugin validators form.
   * @param   req                   the servlet request.
   * @param   qForm                 the question form.
   * @param   surv                  the survey that this plugin should be applied.
   * @param   fromRequest           the if question form should be initialized
   *                                from request or from question parameter.
   * @throws  DataAccessException   the problem occuring in the populating.
   */
  private void populatePluginValidators(HttpServletRequest req, QuestionForm qForm, 
      Survey surv, boolean fromRequest) throws DataAccessException {
    int qNo = qForm.getQuestionNo();
    Question quest = surv.getQuestion(qNo);

    // Load all validators.
    String classNames[] = new String[] {
        IPluginValidator.class.getName(),
        IPluginRequiredValidator.class.getName()} ;
    
    ArrayList aTmpList = PluginManager.getPluginsByInterface(classNames);
    
    // List for active and inactive validators in one place.
    ArrayList validatorPlugins = new ArrayList();
    
    int cnt = 0;
    
    for(int i=0; i<aTmpList.size(); i++) {
      // Every plugin loaded for either interface name is cast to IPluginValidator, so each must
      // implement it.
      IPluginValidator iUnitTest = 
        (IPluginValidator) aTmpList.get(i);
      
      // Filter those validators that are for applying in other apply types.
      if(iUnitTest.canValidate(1) == false) {
        continue;
      }
      
      String className = iUnitTest.getClass().getName();
      String classShort = Utilities.getShortClassName(className);
      
      boolean selected = false;
      String displayText = null;
      HashMap fLabels = null;
      
      // These defaults stay in request mode and for plugins not attached to the question. Only an
      // attached plugin overrides them.
      int applyType = 8; 
      int targetType = 1; 
      
      // Loads plugins or returns from server based on the fromRequest property.
      if (fromRequest) {
        // See of either checkbox is checked or not in the request.
        String validators[] = req.getParameterValues(
            I.I_2.I(429683));
        // In request mode a plugin counts as selected when its class name is among the submitted
        // checkbox values.
        if (Util.isPresent(validators, className)) {
          selected = true;
        }
        fLabels = AdminRequestHelper.getPluginFieldValues(req, classShort);
      }
      else { 
        // In server mode we already know if this plugin is used for this question
        ValidatorPlugin pluginValidator = 
          AdminRequestHelper.findValidatorPlugin(quest, className);
        if (pluginValidator != null) {
          selected = true;
          fLabels = pluginValidator.getFieldValues();
          applyType = pluginValidator.getTargetType(); 
          targetType = pluginValidator.getValidatorType();
          
        }
        else {
          // A plugin not attached to the question gets an empty map, so getSimpleHTML always
          // receives field values.
          fLabels = new HashMap();
        }
      }
      
      // Display text is displayed near the checkbox button that turns specific
      // plugin on/off.
      String key = I.I_2.I(418912);
      
      displayText = Utilities.getClassProperty(
          className, key);
      
      PluginExtendedBean plValBean = 
        new PluginExtendedBean(className, displayText, selected);

      // Set message to the bean (the message is used to populate plugin pre-defined HTML
      // and deliver it to the page.
      String simpleHTML = iUnitTest.getSimpleHTML(fLabels);
      plValBean.setSimpleHTML(simpleHTML);

      // At the end set apply type and target type for simple validator.
      plValBean.setTargetType(applyType);
      plValBean.setValidatorType(targetType);
      // Every plugin that passes the filter is listed, whether selected or not.
      validatorPlugins.add(plValBean);
 
      if (selected) {  
        cnt = cnt + 1;
      }
    }
    
    // Sets button for opening plugin validators panel to on or off.
    qForm.setIsPluginValidatorsOn(cnt > 0);
          
    // The panel button above is on only when at least one plugin is selected. The present flag
    // below needs only one listed plugin.
    qForm.setValidatorPlugins(validatorPlugins);
    qForm.setIsPluginValidatorsPresent(
        validatorPlugins.size() > 0 ? true : false);
  }

  /**
   * Gets the dropdown listing that will be used for proper drop-down 
   * initialization.
   * @param   qForm               the question form.
   * @param   user                user object.
   * @param   lang                language.
   * @throws  Exception           in case of processing failure.
   */
  private void loadDropdownList(QuestionForm qForm, User user, String lang)
    throws Exception {    
    // Get dropdown list.
    ArrayList dropdowns = DropdownManager.getInstance().getDropdowns
                               (user, 1);
    // With no dropdowns only the label message is set; the dropdown list on the form is left as it
    // was.
    if (dropdowns == null || dropdowns.size() == 0) {
      String message = Util.getEncodedMessage(
          I.I_2.I(418633), lang);
      qForm.setDropdownListLabel(message);
      return;
    }

    // Clears any earlier no-dropdowns message.
    qForm.setDropdownListLabel("");
    qForm.setDropdownList(dropdowns);
  }
}
