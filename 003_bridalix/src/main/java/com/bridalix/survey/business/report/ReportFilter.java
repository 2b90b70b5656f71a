package com.bridalix.survey.business.report;

import com.bridalix.survey.business.QuestionCondition;

import java.util.ArrayList;

/**
 * Items in the filter with their related values.
 * 
 */
public class ReportFilter implements Cloneable {
	/**
	 * Flag 'on'.
	 */
	public static final int FLAG_ON = 1;
	/**
	 * Flag 'off'.
	 */
	public static final int FLAG_OFF = 0;
	/** 
	 * Maximum percentage value.
	 */
	public static final int MAX_PERCENT = 100;
	/**
	 * ArrayList of QuestionCondition-objects.
 	 */
	private ArrayList questions;
	/**
	 * Name of the filter.
 	 */
	private String filterName;
	/**
	 * Type of the filter.
 	 */
	private int  filterType;
	/** 
	 * Id of the Survey.
	 */
	private long surveyId;
	/** 
	 * Id of the Filter.
	 */
	private long filterId;
	/** 
	 * Start date of the Filter.
	 */
	private long startDate;
	/** 
	 * Stop date of the Filter.
	 */
	private long stopDate;
	/** 
	 * Represents whether the filter should or should not be included in reports.
	 */
	private boolean valid;
	
	/** Used for 'last N days' filter */
	private int lastNDays;
	/** Filter values */
	private String[] values;
	
	
	/**
	 * Creates a default ReportFilter.
	 */
	public ReportFilter(){
		// New filters start valid, that is, included in reports.
		this.valid = true;
	}
	
	/**
	 * Creates a ReportFilter with given name. 
	 * @param p_filterName - Name of the filter.
	 */
	public ReportFilter(String p_filterName){
		this.filterName = p_filterName;
		this.valid = true;
	}
	/** 
	 * Creates a ReportFilter with given filterId and name.
	 * @param p_filterId
	 * @param p_filterName
	 */
	public ReportFilter(long p_filterId, String p_filterName){
		this.filterId = p_filterId;
		this.filterName = p_filterName;
		this.valid = true;
	}
	
	/**
	 * Clones the ReportFilter-object (and QuestionConditions included in it).
	 * 
	 * @see java.lang.Object#clone()
	 */
	protected Object clone() throws CloneNotSupportedException {
	    // super.clone copies fields shallowly. The questions list and each QuestionCondition are
	    // copied below, so changes to the clone's conditions do not reach the original. The values
	    // array stays shared with the original.
	    ReportFilter f_clone = (ReportFilter) super.clone();
	    
	    if(questions != null) {
	    	ArrayList clonedQuestions = (ArrayList) questions.clone();
	    	
	    	for(int i=0; i < clonedQuestions.size(); i++) {
	    		clonedQuestions.set(i, ((QuestionCondition) clonedQuestions.get(i)).clone());
	    	}
	    	f_clone.questions = clonedQuestions;
	    }
	    return f_clone;
	}
	
	/**
	 * Sets the arrayList of questions for this filter.
	 * @param al - ArrayList of QuestionCondition-objects
	 */
	public void setQuestions(ArrayList al){
		// Stores the caller's list itself, so later changes the caller makes to that list show up
		// in this filter.
		this.questions = al;
	}
	
	/**
	 * Sets the filterName.
	 * @param p_filterName
	 */
	public void setFilterName(String p_filterName){
		this.filterName = p_filterName;
	}
	/**
	 * Sets the filterType
	 * @param p_filterType
	 */
	public void setFilterType(int p_filterType){
		this.filterType = p_filterType;
	}
	/**
	 * Sets the surveyId.
	 * @param p_surveyId
	 */
	public void setSurveyId(long p_surveyId){
		this.surveyId = p_surveyId;
	}
	/**
	 * Sets the filterId.
	 * @param p_filterId
	 */
	public void setFilterId(long p_filterId){
		this.filterId = p_filterId;
	}
	/**
	 * Sets the startDate.
	 * @param p_startDate
	 */
	public void setStartDate(long p_startDate){
		this.startDate = p_startDate;
	}
	/**
	 * Sets the stopDate.
	 * @param p_stopDate
	 */
	public void setStopDate(long p_stopDate){
		this.stopDate = p_stopDate;
	}

	/**
	 * Sets the valid parameter.
	 * @param valid
	 */
	public void setValid(boolean valid){
		this.valid = valid;
	}
	
	/**
	 * Finds a QuestionCondition with the given id. Returns null if cant' find it.
	 * @param p_questionId
	 * @return QuestionCondition
	 */
	public QuestionCondition findQuestion(long p_questionId){
		// Returns the first condition with the given id. Returns null when the list is null or
		// nothing matches.
		QuestionCondition questionCondition = null;
		if(questions != null){
			QuestionCondition f_question;
			for(int i=0; i < questions.size(); i++){
				f_question = (QuestionCondition)questions.get(i);
				if(f_question.getQuestionId()==p_questionId){
					questionCondition = f_question;
					break;
				}
			}
		}
		return questionCondition;
	}
	
	/**
	 * Gives the filtered question items.
	 * @return ArrayList
	 */
	public ArrayList getQuestions(){
		// Returns the internal list, which is null until it is set or a question is added.
		return this.questions;
	}
	
	/**
	 * Gives the name of the filter.
	 * @return String
	 */
	public String getFilterName(){
		return this.filterName;
	}
	
	/**
	 * Gives the type of the filter.
	 * @return int
	 */
	public int getFilterType(){
		return this.filterType;
	}
	/**
	 * Gives the id of the survey.
	 * @return long
	 */
	public long getSurveyId(){
		return this.surveyId;
	}
	/**
	 * Gives the id of the Filter.
	 * @return long
	 */
	public long getFilterId(){
		return this.filterId;
	}
	/**
	 * Gives the startDate of the filter.
	 * @return long
	 */
	public long getStartDate(){
		return this.startDate;
	}
	/**
	 * Gives the stopDate of the filter.
	 * @return long
	 */
	public long getStopDate(){
		return this.stopDate;
	}
	/**
	 * Gives the valid parameter.
	 */
	public boolean getValid(){
		return this.valid;
	}
	
	/**
	 * Adds a question to the filter. 
	 * @param p_question
	 */
	public void addQuestion(QuestionCondition p_question){
		
		if(questions==null){
			// The list is created lazily on the first add.
			questions = new ArrayList(5);
		}
		questions.add(p_question);
	}
	
	/**
	 * Removes question item from the arratList based on the id it has
	 * @param p_questionId
	 */
	public void removeQuestion(long p_questionId){
		// Removes only the first condition with the given id. Does nothing when none matches.
		QuestionCondition conditionToRemove = findQuestion(p_questionId);
		if(conditionToRemove!=null){
			questions.remove(conditionToRemove);
		}
	}
	
	/**
	 * Removes a QuestionCondition-object from the ArrayList of
	 * conditions of the ReportFilter. 
	 * @param p_q - QuestionCondition
	 */
	public void removeItem(QuestionCondition p_q){
		if(questions==null){
			return;
		}
		else{
			// Matching uses equals(), and only the first equal element is removed.
			if(questions.contains(p_q)){
				questions.remove(p_q);
			}
		}
	}
	
	public int getLastNDays() {
		return lastNDays;
	}

	public void setLastNDays(int lastNDays) {
		this.lastNDays = lastNDays;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}
}
