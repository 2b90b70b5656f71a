package com.bridalix.survey.plugin.api;

import java.util.ArrayList;

/**
 * Represents the Dropdown question-type.
 * <br/>This class contains methods to:
 * <ul>
 *  <li>Get/Set the survey label, size, items, 
 *      sorting mode</li>  
 * </ul>
 */
public class QuestionDropdown extends Question {
   /**
    * Business Question object holding information about
	* questions.
    */
    private com.bridalix.survey.business.QuestionDropdown dropdown = null;

    /**
     * Creates a new representation of a question with 
     * the specified ID, surveyId, QuestionNumber and 
     * user.  
     * @param id question's id
     * @param surveyId question's surveyId
     * @param questionNumber question's questionNumber
     * @param user current user
     */
    protected QuestionDropdown( long id,
                              int surveyId,
                              int questionNumber,
                              com.bridalix.survey.business.User2 user )
    {
        super( id, surveyId, questionNumber, user );
    }
    /**
     * Creates a new representation of a question with 
     * the specified ID, surveyId, custom Id and index.  
     * @param id question's id
     * @param surveyId question's surveyId
     * @param customId question's custom id
     * @param index question's index
     * @param user current user
     */
    protected QuestionDropdown( long id,
                              int surveyId,
                              String customId,
                              int index,
                              com.bridalix.survey.business.User2 user )
    {
        super( id, surveyId, customId, index, user);
    }
    /**
     * Sets a new set of items.
     * <br/>If the labels are the same as the values, then 
     * set one label instead of label:value, setting one label will set both label and value for that item.<br/>
     * @param labels items to set for this dropdown, a label and its value
     * separated by the label-value separator.  
     * @throws LockException if the survey was locked by another user.
     * @throws RespondentsExistException if the survey has already started.
     * @throws SurveySecurityException 
     * @throws SurveySystemException 
     */
    public void setItems( String labels )
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        // This check runs before the dropdown is loaded, so if it throws, nothing is loaded or
        // changed.
        super.checkModifyAccess();
		
        // The separator is read at call time, so labels must be joined with the value
        // getLabelValueSeparator returns now.
        String labelValueSeparator = com.bridalix.survey.business.SystemGlobals.getFieldSeparator();
        getDropdownForModify().getDropdown().setDropdownItems( labels, labelValueSeparator );
    }
    /**
     * Sets the label for the specified dropdown object.
     * @param label 
     * @throws LockException
     * @throws RespondentsExistException
     * @throws SurveySecurityException
     * @throws SurveySystemException
     */
    public void setLabel( String label )
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        super.checkModifyAccess();
        getDropdownForModify().getDropdown().setDropdownLabel( label );
    }
    /**
     * Selects multiple values  
     * @param multipleOn indicates whether multiple answers can be selected.
     * @throws LockException
     * @throws RespondentsExistException
     * @throws SurveySecurityException
     * @throws SurveySystemException
     */
    public void setMultipleOn( boolean multipleOn )
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        super.checkModifyAccess();
        getDropdownForModify().getDropdown().setMultipleOn( multipleOn );
    }
    /**
     * Sets a new size for this dropdown
     * @param size indicates new size that this dropdown should 
     * have
     * @throws LockException
     * @throws RespondentsExistException
     * @throws SurveySecurityException
     * @throws SurveySystemException
     */
    public void setSize( int size )
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        super.checkModifyAccess();
        getDropdownForModify().getDropdown().setDropdownSize( size );
    }
    /**
     * Sets whether to sort the items.
     * @param alphabeticalOn indicates whether order should be 
     * done.
     * @throws LockException
     * @throws RespondentsExistException
     * @throws SurveySecurityException
     * @throws SurveySystemException
     */
    public void setSortOn( boolean alphabeticalOn )
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        super.checkModifyAccess();
        getDropdownForModify().getDropdown().setSortOn( alphabeticalOn );
    }
    /**
     * Gets the number of all items in this dropdown
	 * 
     * @return number of items
     * @throws SurveySystemException
     */
    public int getItemCount() throws SurveySystemException
    {
	// A null item list counts as 0 here, while getItems returns null in the same case.
	ArrayList labels = getDropdownForRead().getDropdown().getDropdownItems(); 
	if( labels != null ){
	    return labels.size();
	}else{
	    return 0;
	}
    }
    /**
     * Gets the list of items in this dropdown
     * <br/><b>Note:</b> If there are no items in a dropdown,
     * null will be returned
     * @return an array of the items of this dropdown.
     * <br/>Each array element is either only a value or a 
     * value and label
     * @throws SurveySystemException
     */
    public String[] getItems() throws SurveySystemException
    {
        ArrayList labels = getDropdownForRead().getDropdown().getDropdownItems() ;
        // A null item list and an empty one both come back as null, not as an empty array.
        return PluginUtil.convertDropdownItems( labels );
    }
    /**
     * Gets label for the specified dropdown
     * @return the dropdowns label
     * @throws SurveySystemException
     */
    public String getLabel() throws SurveySystemException
    {
        return getDropdownForRead().getDropdown().getDropdownLabel();
    }
    /**
     * The label-value separator is the character used to separate
     * a value from its label
     * @return the label value separator
     */
    public String getLabelValueSeparator()
    {
        // This is read from the system settings, not from this question, so every dropdown returns
        // the same value.
        return com.bridalix.survey.business.SystemGlobals.getFieldSeparator();
    }
    /**
     * Gets whether or not a user can select several answers
     * (multiple select)
     * @return boolean indicates whether or not multiple answers are allowed
     * @throws SurveySystemException
     */
    public boolean getMultipleOn() throws SurveySystemException
    {
        return getDropdownForRead().getDropdown().getMultipleOn();
    }
    /**
     * Gets the size of this dropdown object
     * @return int size for this dropdown
     * @throws SurveySystemException
     */
    public int getSize() throws SurveySystemException
    {
        return getDropdownForRead().getDropdown().getDropdownSize();
    }
    /**
     * Checks whether or not to sort the dropdown
     * @return boolean, true if the dropdown should 
     * be sorted and false otherwise.
     * @throws SurveySystemException
     */
    public boolean getSortOn() throws SurveySystemException
    {
        return getDropdownForRead().getDropdown().getSortOn();
    }
    /**
     * Retrieves a business dropdown object.<br>
     * The business object obtained by calling this method should not be used outside of a plugin
     * session, since it may not exist outside of a plugin session.
     * @throws SurveySystemException
     */
    @Override
    public void keepBusinessObject() throws SurveySystemException
    {
        try{
            // This goes through the modify path, so lock, respondent and security exceptions are
            // also possible; the catch wraps all of them in SurveySystemException. If a dropdown
            // is already kept, that same object is kept again.
            this.dropdown = getDropdownForModify();
            super.setQuestionObject( this.dropdown );
        }catch( Throwable th ){
            throw new SurveySystemException( th );
        }
    }
    /**
     * Clears the internal reference to the question object,
     * so that the business object becomes a subject to garbage
     * collection.
     */
    @Override
    public void releaseBusinessObject()
    {
        // The field is cleared before the superclass releases its own copy. Later getters and
        // setters then load the question again instead of using the old object.
        this.dropdown = null;
        super.releaseBusinessObject();
    }
    /***********************************
     * Implementation of helper methods 
     ***********************************/
    /**
     * This is a <code>Facade</code> method to wrap around the
     * call to create the dropdown object.
     * @return QuestionDropdown object, the caller's intention to get
     * a question is verified and the caller has "modify" access
     */
    private com.bridalix.survey.business.QuestionDropdown getDropdownForModify()
        throws 
            com.bridalix.survey.plugin.api.LockException,
            com.bridalix.survey.plugin.api.RespondentsExistException,
            com.bridalix.survey.plugin.api.SurveySecurityException,
            com.bridalix.survey.plugin.api.SurveySystemException
    {
        com.bridalix.survey.business.QuestionDropdown dd =  null;
	
        // A kept object is returned as is and skips the lookup. Without keepBusinessObject, every
        // call loads the survey again for this user.
        if( this.dropdown != null )
            return this.dropdown;
        
        try
        {
            // questionNo selects the question. If that question is not a dropdown, the cast fails
            // and is mapped like any other error.
            dd = (com.bridalix.survey.business.QuestionDropdown) SurveyManager.getBusinessSurvey( super.user, super.surveyId ).getQuestionAt( super.questionNo );
        }
        catch( Throwable th )
        {
            // getExceptionToThrow always throws, so the return below is reached only when the
            // lookup succeeded.
            com.bridalix.survey.plugin.api.PluginUtil.getExceptionToThrow( th );
        }
        return dd;
    }
    /**
     * Helper method to retrieve a populated
     * question object 
     * @return a QuestionDropdown object, the caller's intention to get
     * a question is verified and the caller has "read" access
     */
    private com.bridalix.survey.business.QuestionDropdown getDropdownForRead()
        throws com.bridalix.survey.plugin.api.SurveySystemException
    {
        com.bridalix.survey.business.QuestionDropdown dd =  null;
	
        // Same caching rule as in getDropdownForModify.
        if( this.dropdown != null ) 
            return this.dropdown;
	
        try
        {
            dd = (com.bridalix.survey.business.QuestionDropdown) SurveyManager.getBusinessSurvey( super.user, super.surveyId ).getQuestionAt( super.questionNo );
        }
        catch( Throwable th )
        {
            // Unlike the modify path, every failure here is wrapped in SurveySystemException, lock
            // and security exceptions included, because only that type is declared.
            throw new com.bridalix.survey.plugin.api.SurveySystemException( th );
        }
	return dd;
    }


}
