package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.SystemGlobals;

import java.util.ArrayList;

/**
 * An object from this class represents a dropdown question in a survey.
 *
 * When done a call has to be made to releaseBusinessObject().
 *
 * Use a Question base object to make changes to questions generic to all
 * question types, such as text of question.
 * @see com.bridalix.survey.plugin.api.Question 
 */
public class QuestionDropdown extends Question {

	/**
	 * Cached question kept between keepBusinessObject() and releaseBusinessObject(). While it is
	 * null, every call reloads the survey.
	 */
	private DropdownQuestion businessQuestion = null;
	
	/**
	 * Constructor for the package internal use.
	 */
	protected QuestionDropdown(long surveyId, int questionNo, int currentPageNo,
		com.bridalix.survey.business.User user) {
		
		super(surveyId, questionNo, currentPageNo, user);
	}

	/**
	 * Sets question dropdown items.
	 * @param items the items to be set.
	 */
	public void setItems(String items) throws LockException, RespondentsExistException,
		SurveySecurityException, SurveySystemException {
		
		// Access is checked first, so a locked or protected survey is refused before the business
		// question is loaded or changed.
		super.checkModifyAccess();

		// Same separator as getLabelValueSeparator() and PluginUtil.convertDropdownItems, so
		// strings from getItems() can be fed back here.
		String labelValueSeparator = SystemGlobals.getLicenseFileName();
		getBusinessQuestion().getDropdown().setDropdownItems(items, labelValueSeparator);
	}
	
	/**
	 * Sets question dropdown label.
	 * @param label the dropdown label to be set.
	 */
	public void setLabel(String label) throws LockException, RespondentsExistException,
		SurveySecurityException, SurveySystemException {
		
		super.checkModifyAccess();
		
		getBusinessQuestion().getDropdown().setDropdownLabel(label);
	}

	
	/**
	 * Sets question dropdown multiple on.
	 * @param multipleOn specifies if it is possible to select multiple answer options.
	 */
	public void setMultipleOn(boolean multipleOn) throws LockException, RespondentsExistException,
		SurveySecurityException, SurveySystemException {
		
		super.checkModifyAccess();
		
		getBusinessQuestion().getDropdown().setMultipleOn(multipleOn);
	}

	
	/**
	 * Sets question dropdown size.
	 * @param size the dropdown size to be set.
	 */
	public void setSize(int size) throws LockException, RespondentsExistException,
		SurveySecurityException, SurveySystemException {
		
		super.checkModifyAccess();
		
		getBusinessQuestion().getDropdown().setDropdownSize(size);
	}

	
	/**
	 * Sets question dropdown sort on.
	 * @param sortOn the dropdown sorting flag to be set.
	 */
	public void setSortOn(boolean sortOn) throws LockException, RespondentsExistException,
		SurveySecurityException, SurveySystemException {
		
		super.checkModifyAccess();
		
		getBusinessQuestion().getDropdown().setSortOn(sortOn);
	}
	
	/**
	 * Gets current number of items for question dropdown.
	 * @return current number of items for question dropdown.
	 */
	public int getItemCount() throws SurveySystemException {

    	// A null list counts as 0 items. In that case getItems() returns null, not an empty array.
    	ArrayList itemList = 
    	    loadBusinessQuestion().getDropdown().getDropdownItems();

		if (itemList != null)
			return itemList.size(); 
		else
			return 0;

	}

	
	/**
	 * Gets question dropdown items.
	 * @return the dropdown items.
	 */
	public String[] getItems() throws SurveySystemException {

    	ArrayList dropdownItems = loadBusinessQuestion().getDropdown().getDropdownItems();
        String[] items = PluginUtil.convertDropdownItems(dropdownItems);

		return items;

	}

	
	/**
	 * Gets question dropdown label.
	 * @return the dropdown label.
	 */
	public String getLabel() throws SurveySystemException {
		return loadBusinessQuestion().getDropdown().getDropdownLabel();
	}
  
  /**
   * Returns the token string used as a separator between an item label
   * and an item value when an item string is passed to the setItems() method.
   */                            
  public String getLabelValueSeparator() {
      return SystemGlobals.getLicenseFileName();
  }

	/**
	 * Gets question dropdown multiple on.
	 * @return question dropdown multiple on.
	 */
	public boolean getMultipleOn() throws SurveySystemException {
		return loadBusinessQuestion().getDropdown().getMultipleOn();
	}

	
	/**
	 * Gets question dropdown size.
	 * @return current dropdown size.
	 */
	public int getSize() throws SurveySystemException {
		return loadBusinessQuestion().getDropdown().getDropdownSize();
	}

	
	/**
	 * Gets question dropdown sort on.
	 * @return question dropdown sort on.
	 */
	public boolean getSortOn() throws SurveySystemException {
		return loadBusinessQuestion().getDropdown().getSortOn();
	}
	
	
	/**
	 * Caches the question here and in the base class so later calls skip the reload. Each call
	 * must be paired with releaseBusinessObject().
	 */
	public void keepBusinessObject() throws SurveySystemException {
		try {
			// Lock, access and respondent errors from this lookup all reach the caller as
			// SurveySystemException.
			businessQuestion = getBusinessQuestion();
			
			super.setQuestionObject(businessQuestion);
			
		} catch(Throwable x) {
			throw new SurveySystemException(x);
		}
	}
	
	
	/**
	 * Clears this cache first, then the cache held by the base class.
	 */
	public void releaseBusinessObject() {
		businessQuestion = null;

		super.releaseBusinessObject();
	}
	
	
    /**
     * Setter path: failures are mapped through getExceptionToThrow, so lock and access problems
     * keep their own exception types.
     */
    private DropdownQuestion getBusinessQuestion() throws LockException, RespondentsExistException,
    	SurveySecurityException, SurveySystemException {
    	
    	if (businessQuestion != null) return businessQuestion;
    	
        try {
            return (DropdownQuestion)
                    SurveyManager
                    .getBusinessSurvey(user, surveyId)
                    .getQuestion(questionNo);
        } catch(Throwable x) {
            // getExceptionToThrow always throws; the return below only satisfies the compiler. A
            // question that is not a DropdownQuestion fails the cast and becomes
            // SurveySystemException.
            PluginUtil.getExceptionToThrow(x);
            return null;
        }        
    }

    /**
     * Getter path: every failure, a failed cast included, is wrapped as SurveySystemException, so
     * read methods declare only that type.
     */
    private DropdownQuestion loadBusinessQuestion() throws SurveySystemException {
    	if (businessQuestion != null) return businessQuestion;
    	
        try {    
        	return (DropdownQuestion)SurveyManager
        		.getBusinessSurvey(user, surveyId)
        		.getQuestion(questionNo);
		} catch (Throwable x) {
			throw new SurveySystemException(x);
		}        
    }
    
}
