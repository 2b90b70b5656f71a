/*
 * Carries a survey's look-and-feel settings between the admin pages and the actions that fill or
 * read them: colours, fonts, sizes, template, progress bar, question numbering and poll style,
 * plus option lists for the page's selectors. Every member is a plain getter or setter over one
 * field, with no checks, defaults or links between fields, so any rule about which settings apply
 * in which case lies with the callers.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class SurveyLookFeelForm extends AdminActionForm {
  /**
   * The id is held as a long and stays 0 until set; the form itself never checks it against a real
   * survey.
   */
  private long surveyId;
  private String surveyName;
  /**
   * The three kind flags are independent booleans, all false until set; nothing here stops several
   * being true at once.
   */
  private boolean poll;
  private boolean simple;
  private boolean advanced;
  private String css;
  private String bgColor;
  private String bgImage;
  private String template;
  /**
   * Numeric settings are primitives, so an untouched field reads as 0 rather than null, and values
   * such as a negative size pass through unchanged.
   */
  private int columnCount;
  private String font;
  private String fontColor;
  private int fontSize;
  private int formWidth;
  private String titleColor;
  private String titleFont;
  private int titleFontSize;
  private int progressBarText;
  private boolean progressBar;
  /**
   * The list fields are raw ArrayLists with no element type, so nothing here checks what they
   * hold; the getters hand back the stored list itself, and changes made through it show in the
   * form.
   */
  private ArrayList progressBarOptions;
  private String pollStyleCustom;
  private boolean pollSaveStyleAsDefault;
  private String templateName;
  private int questionNumberingType;
  private ArrayList selectStyleAdvancedList;
  private String selectedStyleAdvanced;
  private ArrayList templates;
  private boolean disableSurveyTemplates;
  private String customFont;
  private String customFontUrl;
  private boolean oldThemes;

  public String getCustomFont() {
    return customFont;
  }

  public void setCustomFont(String customFont) {
    this.customFont = customFont;
  }

  public String getCustomFontUrl() {
    return customFontUrl;
  }

  public void setCustomFontUrl(String customFontUrl) {
    this.customFontUrl = customFontUrl;
  }

  /**
   * Boolean accessors here are named getIs/setIs, so under JavaBeans rules their property names
   * carry the Is prefix, for example isOldThemes, and page bindings must use those names.
   */
  public boolean getIsOldThemes() {
    return oldThemes;
  }

  public void setIsOldThemes(boolean oldThemes) {
    this.oldThemes = oldThemes;
  }

  public String getTemplateName() {
    return templateName;
  }
  
  public void setTemplateName(String templateName) {
    this.templateName = templateName;
  }
  
  public boolean getPollSaveStyleAsDefault() {
    return pollSaveStyleAsDefault;
  }
  
  public void setPollSaveStyleAsDefault(boolean pollSaveStyleAsDefault) {
    this.pollSaveStyleAsDefault = pollSaveStyleAsDefault;
  }
  
  public String getPollStyleCustom() {
    return pollStyleCustom;
  }
  
  public void setPollStyleCustom(String pollStyleCustom) {
    this.pollStyleCustom = pollStyleCustom;
  }

  public String getBgColor() {
    return bgColor;
  }
  
  public String getBgImage() {
    return bgImage;
  }
  
  public int getColumnCount() {
    return columnCount;
  }
  
  public String getCss() {
    return css;
  }
  
  public String getFont() {
    return font;
  }
  
  public String getFontColor() {
    return fontColor;
  }
  
  public int getFontSize() {
    return fontSize;
  }
  
  public int getFormWidth() {
    return formWidth;
  }
  
  public long getSurveyId() {
    return surveyId;
  }
  
  public String getSurveyName() {
    return surveyName;
  }
  
  public String getTemplate() {
    return template;
  }
  
  public String getTitleColor() {
    return titleColor;
  }
  
  public String getTitleFont() {
    return titleFont;
  }
  
  public int getTitleFontSize() {
    return titleFontSize;
  }
  
  public void setBgColor(String s) {
    bgColor = s;
  }
  
  public void setBgImage(String s) {
    bgImage = s;
  }
  
  public void setColumnCount(int i) {
    columnCount = i;
  }
  
  public void setCss(String s) {
    css = s;
  }
  
  public void setFont(String s) {
    font = s;
  }
  
  public void setFontColor(String s) {
    fontColor = s;
  }
  
  public void setFontSize(int i) {
    fontSize = i;
  }
  
  public void setFormWidth(int i) {
    formWidth = i;
  }
  
  public void setSurveyId(long l) {
    surveyId = l;
  }
  
  public void setSurveyName(String string) {
    surveyName = string;
  }
  
  public void setTemplate(String string) {
    template = string;
  }
  
  public void setTitleColor(String s) {
    titleColor = s;
  }
  
  public void setTitleFont(String s) {
    titleFont = s;
  }
  
  public void setTitleFontSize(int i) {
    titleFontSize = i;
  }

  public ArrayList getProgressBarOptions() {
	  return progressBarOptions;
  }
  
  public void setProgressBarOptions(ArrayList pbo) {
	  progressBarOptions = pbo;
  }
  
  public boolean getProgressBar() {
    return progressBar;
  }
  
  public int getProgressBarText() {
    return progressBarText;
  }
  
  public void setProgressBar(boolean b) {
    progressBar = b;
  }
  
  /**
   * progressBarText is an int set independently of the progressBar flag; the form does not tie one
   * to the other.
   */
  public void setProgressBarText(int i) {
    progressBarText = i;
  }
  
  public boolean getIsAdvanced() {
    return advanced;
  }

  public boolean getIsSimple() {
    return simple;
  }

  public void setIsAdvanced(boolean b) {
    advanced = b;
  }

  public void setIsSimple(boolean b) {
    simple = b;
  }

  public boolean getIsPoll() {
    return poll;
  }

  public void setIsPoll(boolean b) {
    poll = b;
  }

  public ArrayList getTemplates() {
    return templates;
  }
  public void setTemplates(ArrayList templates) {
    this.templates = templates;
  }
  public ArrayList getSelectStyleAdvancedList() {
    return selectStyleAdvancedList;
  }
  public void setSelectStyleAdvancedList(ArrayList selectStyleAdvancedList) {
    this.selectStyleAdvancedList = selectStyleAdvancedList;
  }
  public String getSelectedStyleAdvanced() {
    return selectedStyleAdvanced;
  }
  /**
   * The argument's name differs from the property; whatever string is passed becomes
   * selectedStyleAdvanced unchanged.
   */
  public void setSelectedStyleAdvanced(String surveyStyleName) {
    this.selectedStyleAdvanced = surveyStyleName;
  }
  public int getQuestionNumberingType() {
    return questionNumberingType;
  }
  public void setQuestionNumberingType(int questionNumberingType) {
    this.questionNumberingType = questionNumberingType;
  }
  /**
   * The field is disableSurveyTemplates but the accessors spell the property
   * disableSurveyTempletes, so pages and population code must use that spelling to reach it.
   */
  public boolean getDisableSurveyTempletes() {
    return disableSurveyTemplates;
  }
  public void setDisableSurveyTempletes(boolean disableSurveyTempletes) {
    this.disableSurveyTemplates = disableSurveyTempletes;
  }
}
