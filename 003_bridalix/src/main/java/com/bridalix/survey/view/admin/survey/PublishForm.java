/*
 * Holds the state of a survey publishing page as a Struts form bean built on AdminActionForm. It
 * carries the survey id and poll flag, the lists of publish links and interviewers, a new
 * interviewer's email, page layout options, replaceable text labels and on/off toggles for each
 * section. Every member is a plain field behind a getter and setter with no logic, so a value
 * stored while the instance lives is read back unchanged. Defaults come only from field
 * initializers, and nothing checks or normalizes a value when it is set.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 * Publish form
 */
public class PublishForm extends AdminActionForm {

	/**
	 * surveyId and isPoll are package-private, like most fields here, so classes in this package
	 * can read or write them directly without going through the accessors.
	 */
	long surveyId;
	boolean isPoll;
	
	/**
	 * Both lists are raw ArrayLists that stay null until their setters run. The getters hand back
	 * the stored list itself, so a caller's changes to it show up in this form.
	 */
	ArrayList publishLinks;
	ArrayList interviewers;
	boolean disableNewInterviewer;
	/**
	 * Starts at -1, which is not a valid index into any list, so until setInterviewerPos is called
	 * the value cannot name an entry of interviewers.
	 */
	int interviewerPos = -1;
	
	/**
	 * The constant's value is the same string as the newInterviewerEmail bean property name, so
	 * code that needs that name can use the constant instead of a literal.
	 */
	public static final String FIELD__NEW_INTERVIEWER_EMAIL = "newInterviewerEmail";
	String newInterviewerEmail;
	
	/**
	 * Layout defaults are page size "A4" and an empty background image, and every boolean layout
	 * switch starts off.
	 */
	String pageSize = "A4";
	String backgroundImage = "";
	boolean enablePageBreaks = false;
	boolean ratingVerticalLayout = false;
	boolean multipleVerticalLayout = false;
	boolean multipleSingleColumn = false;
	boolean numericVerticalLayout = false;
	boolean dropdownVerticalLayout = false;
	boolean dropdownSingleColumn = false;
	boolean matrixVerticalLayout = false;
	boolean matrixScaleDown = false;
	/**
	 * These default to 5 and "drop". The setters take any int and any string, so a value the page
	 * does not offer is kept exactly as given.
	 */
	int matrixExtractDropdown = 5;
	String matrixCutOrDrop = "drop";
	boolean showBranchingText = false;
	/**
	 * Unlike the text labels below, the three branching texts have no initializer and are null
	 * until they are set.
	 */
	String branchBeginningText;
	String branchConditionText;
	String branchEndingText;
	boolean useCJKFont = false;
	/**
	 * The default holds a font name and a bracketed language note in one string, and the setter
	 * replaces the whole string.
	 */
	String cjkFontDropdown = "STSong-Light(Simplified Chinese)";
	
	/**
	 * Each label starts as an English default and changes only through its setter, which also
	 * accepts null or empty strings.
	 */
	String referTo = "refer to";
	String otherChoice = "If you have chosen \"other\", please specify";
	String matrixDropped = "This matrix question is too large and therefore dropped";	
	String matrixCut = "This matrix question is too large to be fully displayed, and is cut";	
	String greaterThan = "value greater than";
	String lessThan = "value less than";
	String valueRange = "value in the range of";
	String valueNone = "none of the values in";	
	String valueOne = "one of the values in";	
	String atLeastOne = "at least one of the following items";
	String item = "item";
	String itemAll = "all of the following items";
	String itemNone = "none of the following items";
	String not = "NOT";
	String and = "AND";
	String or = "OR";
	String page = "Page";
	String of = "of";

	// section toggles
	private boolean ratingSectionOn = false;
	/**
	 * The section toggles are private, unlike the fields above, so they can only be read and
	 * changed through their is/set methods. All of them start false.
	 */
	private boolean multipleChoiceSectionOn = false;
	private boolean numericSectionOn = false;
	private boolean dropdownSectionOn = false;
	private boolean matrixSectionOn = false;
	private boolean branchingSectionOn = false;
	private boolean textsSectionOn = false;
	private boolean cjkFontSectionOn = false;
	
	// getter / setter methods
	public int getInterviewerPos() {
		return interviewerPos;
	}
	public void setInterviewerPos(int interviewer) {
		this.interviewerPos = interviewer;
	}
	public String getNewInterviewerEmail() {
		return newInterviewerEmail;
	}
	public void setNewInterviewerEmail(String newInterviewerEmail) {
		this.newInterviewerEmail = newInterviewerEmail;
	}
	/**
	 * Under JavaBeans naming, this getter and setIsPoll expose a property called isPoll rather
	 * than poll, so references to it from pages or forms must use that name.
	 */
	public boolean getIsPoll() {
		return isPoll;
	}
	public void setIsPoll(boolean isPoll) {
		this.isPoll = isPoll;
	}
	public long getSurveyId() {
		return surveyId;
	}
	public void setSurveyId(long id) {
		surveyId = id;
	}
	public ArrayList getPublishLinks() {
		return publishLinks;
	}
	public void setPublishLinks(ArrayList publishLinks) {
		this.publishLinks = publishLinks;
	}
	public ArrayList getInterviewers() {
		return interviewers;
	}
	public void setInterviewers(ArrayList interviewers) {
		this.interviewers = interviewers;
	}
	public boolean getDisableNewInterviewer() {
		return disableNewInterviewer;
	}
	public void setDisableNewInterviewer(boolean disableNewInterviewer) {
		this.disableNewInterviewer = disableNewInterviewer;
	}
	public String getPageSize() {
		return pageSize;
	}
	/**
	 * The parameter is named pdfSize, but it replaces pageSize. Any string is stored, not only
	 * "A4".
	 */
	public void setPageSize(String pdfSize) {
		this.pageSize = pdfSize;
	}
	public String getBackgroundImage() {
		return backgroundImage;
	}	
	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	/**
	 * The boolean layout options use get getters instead of is getters. JavaBeans accepts a get
	 * method for a boolean too, so this property is still named enablePageBreaks.
	 */
	public boolean getEnablePageBreaks() {
		return this.enablePageBreaks;
	}
	public void setEnablePageBreaks(boolean enablePageBreaks) {
		this.enablePageBreaks = enablePageBreaks;
	}
	public boolean getRatingVerticalLayout() {
		return this.ratingVerticalLayout;
	}
	public void setRatingVerticalLayout(boolean ratingVerticalLayout) {
		this.ratingVerticalLayout = ratingVerticalLayout;
	}
	public boolean getMultipleVerticalLayout() {
		return this.multipleVerticalLayout;
	}
	public void setMultipleVerticalLayout(boolean multipleVerticalLayout) {
		this.multipleVerticalLayout = multipleVerticalLayout;
	}
	public boolean getMultipleSingleColumn() {
		return this.multipleSingleColumn;
	}
	public void setMultipleSingleColumn(boolean multipleSingleColumn) {
		this.multipleSingleColumn = multipleSingleColumn;
	}
	public boolean getNumericVerticalLayout() {
		return this.numericVerticalLayout;
	}
	public void setNumericVerticalLayout(boolean numericVerticalLayout) {
		this.numericVerticalLayout = numericVerticalLayout;
	}
	public boolean getDropdownVerticalLayout() {
		return this.dropdownVerticalLayout;
	}
	public void setDropdownVerticalLayout(boolean dropdownVerticalLayout) {
		this.dropdownVerticalLayout = dropdownVerticalLayout;
	}
	public boolean getDropdownSingleColumn() {
		return this.dropdownSingleColumn;
	}
	public void setDropdownSingleColumn(boolean dropdownSingleColumn) {
		this.dropdownSingleColumn = dropdownSingleColumn;
	}
	public boolean getMatrixVerticalLayout() {
		return this.matrixVerticalLayout;
	}
	public void setMatrixVerticalLayout(boolean matrixVerticalLayout) {
		this.matrixVerticalLayout = matrixVerticalLayout;
	}
	public boolean getMatrixScaleDown() {
		return this.matrixScaleDown;
	}
	public void setMatrixScaleDown(boolean matrixScaleDown) {
		this.matrixScaleDown = matrixScaleDown;
	}
	public int getMatrixExtractDropdown() {
		return this.matrixExtractDropdown;
	}
	public void setMatrixExtractDropdown(int matrixExtractDropdown) {
		this.matrixExtractDropdown = matrixExtractDropdown;
	}
	public String getMatrixCutOrDrop() {
		return this.matrixCutOrDrop;
	}
	public void setMatrixCutOrDrop(String matrixCutOrDrop) {
		this.matrixCutOrDrop = matrixCutOrDrop;
	}
	public boolean getShowBranchingText() {
		return this.showBranchingText;
	}
	public void setShowBranchingText(boolean showBranchingText) {
		this.showBranchingText = showBranchingText;
	}

	/** Retrieve and set the branching texts - START **/
	public String getBranchConditionText() {
		return this.branchConditionText;
	}
	public void setBranchConditionText(String text) {
		this.branchConditionText = text;
	}
	public String getBranchBeginningText() {
		return this.branchBeginningText;
	}
	public void setBranchBeginningText(String text) {
		this.branchBeginningText = text;
	}
	public String getBranchEndingText() {
		return this.branchEndingText;
	}
	public void setBranchEndingText(String text) {
		this.branchEndingText = text;
	}	
	/** Retrieve and set the branching texts - END **/

	/** Retrieve and set the CJK font settings - START **/
	public boolean getUseCJKFont() {
		return this.useCJKFont;
	}
	public void setUseCJKFont(boolean useCJKFont) {
		this.useCJKFont = useCJKFont;
	}
	public String getCJKFontDropdown() {
		return this.cjkFontDropdown;
	}
	/**
	 * This setter and getCJKFontDropdown form a property named CJKFontDropdown, because JavaBeans
	 * does not lower-case a name whose first two letters are capitals. getUseCJKFont, by contrast,
	 * gives useCJKFont, and the backing field is cjkFontDropdown.
	 */
	public void setCJKFontDropdown(String cjkFontDropdown) {
		this.cjkFontDropdown = cjkFontDropdown;
	}
	/** Retrieve and set the CJK font settings - END **/
		
	/** Retrieve and set the text messages - START **/
	public String getReferTo() {
		return this.referTo;
	}
	public void setReferTo(String text) {
		this.referTo = text;
	}
	public String getOtherChoice() {
		return this.otherChoice;
	}
	public void setOtherChoice(String text) {
		this.otherChoice = text;
	}
	public String getMatrixDropped() {
		return this.matrixDropped;
	}
	public void setMatrixDropped(String text) {
		this.matrixDropped = text;
	}
	public String getMatrixCut() {
		return this.matrixCut;
	}
	public void setMatrixCut(String text) {
		this.matrixCut = text;
	}
	public String getGreaterThan() {
		return this.greaterThan;
	}
	public void setGreaterThan(String text) {
		this.greaterThan = text;
	}
	public String getLessThan() {
		return this.lessThan;
	}
	public void setLessThan(String text) {
		this.lessThan = text;
	}
	public String getValueRange() {
		return this.valueRange;
	}
	public void setValueRange(String text) {
		this.valueRange = text;
	}
	public String getValueNone() {
		return this.valueNone;
	}
	public void setValueNone(String text) {
		this.valueNone = text;
	}
	public String getValueOne() {
		return this.valueOne;
	}
	public void setValueOne(String text) {
		this.valueOne = text;
	}
	public String getAtLeastOne() {
		return this.atLeastOne;
	}
	public void setAtLeastOne(String text) {
		this.atLeastOne = text;
	}
	public String getItem() {
		return this.item;
	}
	public void setItem(String text) {
		this.item = text;
	}
	public String getItemAll() {
		return this.itemAll;
	}
	public void setItemAll(String text) {
		this.itemAll = text;
	}
	public String getItemNone() {
		return this.itemNone;
	}
	public void setItemNone(String text) {
		this.itemNone = text;
	}
	public String getNot() {
		return this.not;
	}
	public void setNot(String text) {
		this.not = text;
	}
	public String getAnd() {
		return this.and;
	}
	public void setAnd(String text) {
		this.and = text;
	}
	public String getOr() {
		return this.or;
	}
	public void setOr(String text) {
		this.or = text;
	}
	public String getPage() {
		return this.page;
	}
	public void setPage(String text) {
		this.page = text;
	}
	public String getOf() {
		return this.of;
	}
	public void setOf(String text) {
		this.of = text;
	}
	/** Retrieve and set the text messages - END **/
	
	/** Section toggles - START **/
	public boolean isRatingSectionOn() {
		// The toggles use is getters, which JavaBeans recognizes only for a primitive boolean;
		// that matches these fields.
		return this.ratingSectionOn;
	}
	public void setRatingSectionOn(boolean sectionOn) {
		this.ratingSectionOn = sectionOn;
	}
	public boolean isMultipleChoiceSectionOn() {
		return this.multipleChoiceSectionOn;
	}
	public void setMultipleChoiceSectionOn(boolean sectionOn) {
		this.multipleChoiceSectionOn = sectionOn;
	}
	public boolean isNumericSectionOn() {
		return this.numericSectionOn;
	}
	public void setNumericSectionOn(boolean sectionOn) {
		this.numericSectionOn = sectionOn;
	}
	public boolean isDropdownSectionOn() {
		return this.dropdownSectionOn;
	}
	public void setDropdownSectionOn(boolean sectionOn) {
		this.dropdownSectionOn = sectionOn;
	}
	public boolean isMatrixSectionOn() {
		return this.matrixSectionOn;
	}
	public void setMatrixSectionOn(boolean sectionOn) {
		this.matrixSectionOn = sectionOn;
	}
	public boolean isBranchingSectionOn() {
		return this.branchingSectionOn;
	}
	public void setBranchingSectionOn(boolean sectionOn) {
		this.branchingSectionOn = sectionOn;
	}
	public boolean isTextsSectionOn() {
		return this.textsSectionOn;
	}
	public void setTextsSectionOn(boolean sectionOn) {
		this.textsSectionOn = sectionOn;
	}
	/**
	 * The same naming rule applies here, so this pair exposes CJKFontSectionOn, while the other
	 * toggles start with a lower-case letter, as ratingSectionOn does.
	 */
	public boolean isCJKFontSectionOn() {
		return this.cjkFontSectionOn;
	}
	public void setCJKFontSectionOn(boolean sectionOn) {
		this.cjkFontSectionOn = sectionOn;
	}
	/** Section toggles - END **/
	
}
