/*
 * Turns a submitted admin question form into a question stored in a survey. saveQuestion checks
 * the form's type flags in a fixed order and asks the survey for a question of the matching kind
 * in the slot. One private apply method copies that kind's settings and rebuilds its validation
 * rules. The validator plugins chosen in the request are then updated, the settings shared by all
 * kinds are copied, and finish() is called last. Plugin lookups share one statically cached
 * interface class, loaded on first use by loadClass.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.CheckboxCountValidator;
import com.bridalix.survey.business.DropdownCountValidator;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.NonNegativeValidator;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.ValidationRule;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.EssayQuestion;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminViewUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Has no instance fields, so instances differ in nothing; the cached plugin interface class is
 * static and shared by all of them.
 */
public class QuestionFormProcessor  {
  
	public QuestionFormProcessor() {}
  
  
  /**
   * Returns the question built in the slot of questionForm.getQuestionNo(); exceptions from the
   * survey or from applyMultipleSettings go to the caller.
   */
  public Question saveQuestion(QuestionForm questionForm, HttpServletRequest req, Survey survey) throws Exception {
    int questionNo = questionForm.getQuestionNo();    
    // Fetched before setPairIfNotLocked is called; this question later supplies existing validator
    // plugin instances and the text mode.
    Question origQuestion = survey.getQuestion(questionNo);
    Question newQuestion = null;
    
    // the second argument selects the question type
    if (questionForm.getIsRating()) {
      newQuestion = survey.setPairIfNotLocked(questionNo, 1);
      applyRatingSettings(questionForm, newQuestion);
    } else if (questionForm.getIsMultiple()) {
      newQuestion = survey.setPairIfNotLocked(questionNo, 3);
      applyMultipleSettings(questionForm, newQuestion);
    } else if (questionForm.getIsNumeric()) {
      newQuestion = survey.setPairIfNotLocked(questionNo, 2);
      applyNumericSettings(questionForm, newQuestion);
    } else if (questionForm.getIsDropdown()) {
      newQuestion = survey.setPairIfNotLocked(questionNo, 5);
     applyDropdownSettings(questionForm, newQuestion);
    } else if (questionForm.getIsMatrix()) {
    	newQuestion = survey.setPairIfNotLocked(questionNo, 4);
    	applyMatrixSettings(questionForm, survey, newQuestion);
    } else {
      newQuestion = survey.setPairIfNotLocked(questionNo, 0);
    }
    // Runs before the shared text fields are set; origQuestion is passed so selected plugins that
    // already exist keep their stored parameters.
    applyValidators(req, origQuestion, newQuestion, survey.getSessionId(), questionForm.getQuestionNo());
    newQuestion.setQuestionText(questionForm.getQuestionText());
    newQuestion.setTextBefore(questionForm.getTextBefore());
    newQuestion.setTextAfter(questionForm.getTextAfter());
    newQuestion.setLayout(questionForm.getQuestionLayout());
    newQuestion.setFreeTextOn(questionForm.getIsFreeTextOn());
    // The second argument of each getIntOrDefault call is the fallback: 3 rows, 50 columns and,
    // below, a maximum length of 255.
    newQuestion.setFreeTextRows(Utilities.getIntOrDefault(questionForm.getFreeTextRows(), 3));
    newQuestion.setFreeTextColumns(Utilities.getIntOrDefault(questionForm.getFreeTextColumns(), 50));
    newQuestion.setFreeTextLabel(questionForm.getFreeTextLabel());    
    newQuestion.setFreeTextMaxLength(Utilities.getIntOrDefault(questionForm.getFreeTextMaxLength(), 255));
    // Taken from the original question, not from the form, so the form cannot change the text
    // mode.
    newQuestion.setTextMode(origQuestion.getTextMode());
    newQuestion.setAnswerRotationOn(questionForm.getIsAnswerRotationOn());
    newQuestion.setCustomId(questionForm.getCustomId());
    // Upload mode is 1 when upload is ticked and 0 otherwise.
    if (questionForm.getIsFreeTextUploadOn())
      newQuestion.setFileUploadMode(1);
    else
     newQuestion.setFileUploadMode(0);
    // Called after every setter so that it sees the final settings.
    newQuestion.finish();
    return newQuestion;
  }
  
  /**
   * The cast assumes kind 1 from setPairIfNotLocked yields an EssayQuestion; any other type would
   * throw ClassCastException.
   */
  private void applyRatingSettings(QuestionForm questionForm, Question newQuestion) {
    EssayQuestion essayQ = (EssayQuestion)newQuestion;
    essayQ.setPrompt(questionForm.getRatingMinText());
    essayQ.setHint(questionForm.getRatingMaxText());        
    essayQ.setRows(questionForm.getRatingLevel());
    String naLabel = questionForm.getRatingNALabel();    
    essayQ.setDefaultAnswer(naLabel);
    // Spell check is switched on exactly when an N/A label is given, so an empty or null label
    // turns it off.
    essayQ.setSpellCheckOn(!Utilities.isNullOrEmpty(naLabel));
    
    // Any existing (4, 1) rule is removed first, so clearing the required box drops the rule and
    // saving twice never leaves two of them.
    clearValidator(essayQ, 4, 1);        

    if (questionForm.getRatingReq()) { 
      ValidationRule validator = new NonNegativeValidator(4, 1);
      validator.setErrorText(questionForm.getRatingReqErrMsg());  
      essayQ.addRule(validator);
    }    
  }
  
  private void applyNumericSettings(QuestionForm questionForm, Question newQuestion) {
    // Relies on kind 2 yielding a TextQuestion.
    TextQuestion numericQ = (TextQuestion)newQuestion;
    int numType = questionForm.getNumType();    
    numericQ.setLineType(numType);
    numericQ.setPrimaryText(questionForm.getNumPrefix());
    numericQ.setSecondaryText(questionForm.getNumPostfix());
    numericQ.setMaxLength(Utilities.getIntOrDefault(questionForm.getNumFieldSize(), 3));
  
    // Removes all four numeric rule kinds before any are added, so only the rules the current form
    // asks for remain.
    clearValidator(numericQ, 1, 5);
    clearValidator(numericQ, 1, 1);        
    clearValidator(numericQ, 1, 13);        
    clearValidator(numericQ, 1, 9);        
    // The (1, 1) rule is added on every save, whatever boxes are ticked; only rules 5, 13 and 9
    // depend on the form.
    ValidationRule validator = new QuestionValidator(1, 1);        
    validator.setErrorText(questionForm.getNumError());  
    numericQ.addRule(validator);
    
    if (questionForm.getNumReq()) {
      validator = new QuestionValidator(1, 5);
      validator.setErrorText(questionForm.getNumReqError());
      numericQ.addRule(validator);
    }
    if (questionForm.getNumMinOn()) {    
      validator = new QuestionValidator(1, 13);        
      validator.setErrorText(questionForm.getNumMinError());
      // type 1 is an integer field, anything else takes decimals
      if (numType == 1) 
        validator.setRangeEnd(Utilities.getLongOrDefault(questionForm.getNumMin(), 0L));
      else 
        validator.setLowerBound(Utilities.getDoubleOrDefault(questionForm.getNumMin(), 0.0));
      numericQ.addRule(validator);
    }  
    
    if (questionForm.getNumMaxOn()) {      
      validator = new QuestionValidator(1, 9);        
      validator.setErrorText(questionForm.getNumMaxError());
      // The maximum uses the same split by numType as the minimum, with a fallback of 0.
      if (numType == 1) 
        validator.setRangeEnd(Utilities.getLongOrDefault(questionForm.getNumMax(), 0L));
      else 
        validator.setLowerBound(Utilities.getDoubleOrDefault(questionForm.getNumMax(), 0.0));
      numericQ.addRule(validator);
    }    
  }
  
  private void applyMultipleSettings(QuestionForm questionForm, Question newQuestion) throws Exception {
    OptionQuestion optionQ = (OptionQuestion)newQuestion;
    optionQ.setRandomOrder(questionForm.getMultOn());
    optionQ.setColumnCount(questionForm.getMultColCount());
    // The list must hold at least getMultOptCount() beans, or get(i) throws
    // IndexOutOfBoundsException.
    ArrayList optionList = questionForm.getMultOptions();
    ArrayList checkOptionList = new ArrayList();
    
    for (int i = 0; i < questionForm.getMultOptCount(); i++) {
      QuestionMultOptionBean optionBean = (QuestionMultOptionBean) optionList.get(i);
      // Empty rows are skipped and the rest keep their order: four rows with the second one empty
      // give three options.
      if (!optionBean.isEmpty()) { 
        QuestionMultipleOption checkOption = new QuestionMultipleOption();
        checkOption.setOptionText(optionBean.getLabel());
        checkOption.setLayout(optionBean.getLayout());
        checkOption.setImage(optionBean.getImageUrl());
        checkOption.setImageLayout(optionBean.getImageLayout());        
        checkOptionList.add(checkOption);
      }      
    }
    
    // With no non-empty option there is no last option to carry the other field.
    if (questionForm.getMultOtherOn() && !checkOptionList.isEmpty()) {
      QuestionMultipleOption lastOpt = ( QuestionMultipleOption) checkOptionList.get(checkOptionList.size()-1);
      String lastOptText = lastOpt.getOptionText();
      // The suffix is appended only when it is missing, so repeated saves never add it twice; the
      // field flag and tag field are set either way.
      if (lastOptText.indexOf(I.I_2.I(131773)) < 0) {
        lastOpt.setOptionText(lastOptText+I.I_2.I(131773));
      }
      lastOpt.setHasField(true);
      // The tag field is parsed from the final text, after the suffix may have been appended.
      lastOpt.setTagField(QuestionTagField.parseOptionText(lastOpt.getOptionText()));
    }
             
    optionQ.setOptions(checkOptionList);    
    // Both count rules are cleared first, so a minimum or maximum set back to zero removes the old
    // rule.
    clearValidator(optionQ, 3, 2);
    clearValidator(optionQ, 3, 3);
    if (questionForm.getMultMin() > 0) { 
      ValidationRule validator = new CheckboxCountValidator(3, 2);
      validator.setRangeEnd(questionForm.getMultMin());
      validator.setErrorText(questionForm.getMultMinError());  
      optionQ.addRule(validator);
    }
    
    // The maximum rule also needs getMultOn(), the flag that turns on random order above; with it
    // off, a maximum above zero is ignored.
    if (questionForm.getMultOn() && questionForm.getMultMax() > 0) { 
      ValidationRule validator = new CheckboxCountValidator(3, 3);
      validator.setRangeEnd(questionForm.getMultMax());
      validator.setErrorText(questionForm.getMultMaxError());    
      optionQ.addRule(validator);
    }
  }
  
  private void applyDropdownSettings(QuestionForm questionForm, Question newQuestion) {
    DropdownQuestion dropdownQ = (DropdownQuestion)newQuestion;
    Dropdown dropdown = dropdownQ.getDropdown();
    // An existing Dropdown is reused and only the fields below are overwritten, so a new one is
    // made only when the question has none.
    if (dropdown == null) {
      dropdown = new Dropdown();
      dropdownQ.setDropdown(dropdown);
    }
    dropdown.setSortOn(questionForm.getDropdownSortOn());
    // Passes the system field separator along with the raw item string from the form.
    dropdown.setDropdownItems(questionForm.getDropdownItems(), SystemGlobals.getFieldSeparator());
    dropdown.setDropdownSize(questionForm.getDropdownSize());
    dropdown.setMultipleOn(questionForm.getDropdownMultipleOn());
    dropdown.setDropdownLabel(questionForm.getDropdownLabel());    
    
    clearValidator(dropdownQ, 7, 2);
    clearValidator(dropdownQ, 7, 3);
    if (questionForm.getDropdownMin() > 0) {
      ValidationRule validator = new DropdownCountValidator(7, 2);
      validator.setRangeEnd(questionForm.getDropdownMin());
      validator.setErrorText(questionForm.getDropdownMinError());        
      dropdownQ.addRule(validator);
    }    
    // As with checkboxes, the maximum rule is added only when multiple selection is on and the
    // maximum is above zero.
    if (questionForm.getDropdownMultipleOn() && questionForm.getDropdownMax() > 0) {
      ValidationRule validator = new DropdownCountValidator(7, 3);
      validator.setRangeEnd(questionForm.getDropdownMax());
      validator.setErrorText(questionForm.getDropdownMaxError());        
      dropdownQ.addRule(validator);      
    }
  }
  
  /**
   * Takes nothing from the form; the matrix type is always set to 4.
   */
  private void applyMatrixSettings(QuestionForm questionForm, Survey survey, Question newQuestion) {
	  ((MatrixQuestion)newQuestion).setMatrixType(4);
  }
  
  
  private void applyValidators(HttpServletRequest req, Question origQuestion, Question newQuestion, long sessionId, int questionNo) {
    // A null array means the request had no such parameter at all, which is treated as no plugin
    // selected.
    String[] selected = req.getParameterValues(I.I_2.I(414910));
    if (selected == null) {      
      // With nothing selected, every registered validator plugin is removed from the new question.
      addPluginValidators(newQuestion);
      return;      
    }
    
    // Drops unselected plugins first; the loop below then creates or updates only the selected
    // ones.
    retainUnselectedValidators(newQuestion, selected);
    ValidatorPlugin vp;
    HashMap parameters;
    String shortName;
    for (int i = 0; i < selected.length; i++) {
      shortName = selected[i];
      String varName = Utilities.normalizeName(shortName);
      // The lookup is done on the original question, so a plugin that already existed keeps its
      // object and parameters; only an unknown name gets a new ValidatorPlugin.
      vp = AdminViewUtils.findValidatorPlugin(origQuestion, selected[i]);
      if (vp == null) {
        vp = new ValidatorPlugin(8, 1, selected[i], sessionId, questionNo);        
        newQuestion.attachPlugin(vp);
      }
      parameters =  vp.getParameters();
      if (parameters == null)
        parameters = new HashMap();
      // Request values overwrite keys of the same name and other stored keys stay: stored {a=1,
      // b=2} plus request {b=3} gives {a=1, b=3}.
      parameters.putAll(AdminViewUtils.getParametersWithPrefix(req, varName));
      vp.setParameters(parameters);
    }
  }    
    
  private void addPluginValidators(Question newQuestion) {  
    // The interface class is loaded once into the static field and reused by later calls here and
    // in retainUnselectedValidators.
    ArrayList plugins = PluginRegistry.getPluginsFor(pluginValidatorClass == null ? (pluginValidatorClass = loadClass(I.I_2.I(414851))).getName() : pluginValidatorClass.getName());
    ValidatorPlugin vp;
    for (int i = 0; i < plugins.size(); i++) {
      String className = ((IPluginValidator)plugins.get(i)).getClass().getName();
      vp =  AdminViewUtils.findValidatorPlugin(newQuestion, className);
      if (vp != null) {
        newQuestion.removeValidator(vp);
      }
    }
  }
  
  /**
   * Registered validator plugins not named in the selection are looked up on the new question and,
   * if present, removed from it.
   */
  private void retainUnselectedValidators(Question newQuestion, String[] selected) {
    ArrayList plugins = PluginRegistry.getPluginsFor(pluginValidatorClass == null ? (pluginValidatorClass = loadClass(I.I_2.I(414851))).getName() : pluginValidatorClass.getName());
    ValidatorPlugin vp;
    boolean isSelected;
    for (int i = 0; i < plugins.size(); i++) {
    	String className = ((IPluginValidator)plugins.get(i)).getClass().getName();              
      isSelected = false;
      // A plugin counts as selected only when a request value equals its full class name exactly.
      for (int j = 0; j < selected.length; j++) {
        if (className.equals(selected[j])) {
          isSelected = true;
          break;
        }
      }      
      if (!isSelected) {
        vp =  AdminViewUtils.findValidatorPlugin(newQuestion, className);
        if (vp != null) {
          newQuestion.removeValidator(vp);
        }
      }
    }
  }
 
  /**
   * Does nothing when the question has no rule of this (qtype, type) pair; otherwise removes it
   * through its getQuestionId() value.
   */
  private void clearValidator(Question question, int qtype, int type) {
    ValidationRule validator = question.getValidator(qtype, type);
    if (validator != null)
      question.removeValidator(validator.getQuestionId()); 
  }  
  
  // cached plugin validator interface class, loaded on first use
  static Class pluginValidatorClass;
  
  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the
   * original as its cause, so callers need no throws clause.
   */
  static Class loadClass(String s) {
    try {
      return Class.forName(s);
    }
    catch (ClassNotFoundException classnotfoundexception) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
    }
  }
  
}
