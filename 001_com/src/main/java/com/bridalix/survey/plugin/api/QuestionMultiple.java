package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.OptionQuestion;

import java.util.ArrayList;

/**
 * These are API methods for Multiple Choice and Multiple Select questions.
 */
public class QuestionMultiple extends Question {

    /**
     * Displays image on the left side of the text option.
     */
    public  static final int LAYOUT_IMAGE_LEFT  = 1;

    /**
     * Displays image on the right side of the text option.
     */
    public  static final int LAYOUT_IMAGE_RIGHT = 2;

    /**
     * Displays image above the text option.
     */
    public  static final int LAYOUT_IMAGE_TOP   = 3;

    /**
     * Displays image below the text option.
     */
    public  static final int LAYOUT_IMAGE_BOTTOM= 4;

    /**
     * This constant is used to refer to multiple choice (radio) buttons that appear on the left side of the text option. It can be used by the getOptionButtonLayout and addOption methods.
     */
    public  static final int LAYOUT_BUTTON_LEFT  = 1;

    /**
     * This constant is used to refer to multiple choice (radio) buttons that appear on the right side of the text option. It can be used by the getOptionButtonLayout and addOption methods.
     */
    public  static final int LAYOUT_BUTTON_RIGHT = 2;

    /**
     * This constant is used to refer to multiple choice (radio) buttons that appear above the text option. It can be used by the getOptionButtonLayout and
     * addOption methods.
     */
    public  static final int LAYOUT_BUTTON_TOP   = 3;

    /**
     * This constant is used to refer to multiple choice (radio) buttons that appear below the text option. It can be used by the getOptionButtonLayout and
     * addOption methods.
     */
    public  static final int LAYOUT_BUTTON_BOTTOM= 4;


    /**
     * Cached business question, set by keepBusinessObject and cleared by releaseBusinessObject.
     * While it is null, each accessor loads the question again from SurveyManager.
     */
    private OptionQuestion businessQuestion = null;


    protected QuestionMultiple(long surveyId, int questionNo, int mode, com.bridalix.survey.business.User user) {
        super(surveyId, questionNo, mode, user);
    }


    /**
     * This method transforms Multiple Choice/Multiple Select questions. Passing in a true value changes it to a Multiple Select. False turns the question into a
     * Multiple Choice question.
     * 
     * @param multipleOn Sets question to act like a multiple select question
     *                   
     * @exception LockException
     *                   
     * @exception RespondentsExistException
     *                   
     * @exception SurveySecurityException
     *                   
     * @exception SurveySystemException
     *                   
     */
    public void setMultipleOn(boolean multipleOn) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException
    {
    
        // Access is checked before the business question is touched, so a refused caller changes
        // nothing.
        super.checkModifyAccess();
       
        // The multiple-select flag is kept in the business question's random-order property, and
        // getMultipleOn reads the same property back.
        getBusinessQuestion().setRandomOrder(multipleOn);
    
    }
    

    /**
     * This method is used to set how many columns the multiple choice or
     * multiple select options are arranged in.
     * 
     * @param columnCount Number of columns to display in the question
     * 
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException
     */
    public void setColumnCount(int columnCount) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException 
    {
        super.checkModifyAccess();
    
        // The column count is stored as the business question's layout value, and getColumnCount
        // returns it from there.
        getBusinessQuestion().setLayout(columnCount);    
    }


    /**
     * This method is used to turn the other field of the last option on or off.
     * 
     * @param enable True turns on this option; false turns off the other
     *               specify line.
     * 
     * @exception IllegalArgumentException
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException 
     */
    public void setOtherField(boolean enable)
        throws IllegalArgumentException, LockException, RespondentsExistException,
    		SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();

        OptionQuestion      question    = getBusinessQuestion();
        int                 count       = question.getOptionCount();
        QuestionMultipleOption       option;

        // The other field always sits on the last option, so an empty question has nowhere to put
        // it.
        if (count == 0)
            throw new IllegalArgumentException(
                StringTable.get(377294));

        try {

            option = question.getOption(count - 1);

            // Both branches check the current flag first, so enabling or disabling twice does not
            // append or cut the marker twice.
            if (enable) {
                if (!option.getHasField()) {
                    option.setOptionText(option.getOptionText() +
                        StringTable.get(131773));
                    option.setHasField(true);
                }
            }
            else {
                if (option.getHasField()) {
                    option.setHasField(false);
                    // The 11 characters cut here must match the length of the marker appended when
                    // enabling. If that string changes length, this cut no longer removes exactly
                    // the marker.
                    option.setOptionText(option.getOptionText().substring(0,
                        option.getOptionText().length() - 11));
                }
            }
        }
        catch (Throwable ex) {
            // Any failure while editing the option, including an index error, is reported as
            // SurveySystemException.
            throw new SurveySystemException(ex);
        }
    }


    /**
     * This method returns whether or not the multiple select is checked -- the question is a Multiple Select question.
     * 
     * @return True if it is a multiple select
     * 
     * @exception SurveySystemException
     */
    public boolean getMultipleOn()
        throws SurveySystemException
    {
        // Reads the random-order property that setMultipleOn writes.
        return requireBusinessQuestion().isRandomOrder();
    }


    /**
     * Returns the layout column count for multiple choice/select questions.
     * 
     * @return the layout column count
	 *
	 * @exception SurveySystemException
     */
    public int getColumnCount()
        throws SurveySystemException
    {
        return requireBusinessQuestion().getLayout();
    }


    /**
     * This method returns the number of options that a Multiple Choice/Multiple Select question has.
     * 
     * @return A count of the number of options
     * 
     * @exception SurveySystemException
     */
    public int getOptionCount()
        throws SurveySystemException
    {
        return requireBusinessQuestion().getOptionCount();
    }


    /**
     * This method determines if the last option is an other (the user can
     * specify his own answer).
     * 
     * @return True if last option is an other
     */
    public boolean getOtherField()
        throws SurveySystemException
     {
        try {

            OptionQuestion   question    = requireBusinessQuestion();
            int              count       = question.getOptionCount();

            // An empty question has no last option, so it reports no other field instead of asking
            // for index -1.
            if (count <= 0) {
                return false;
            }
            else {
                return question.getOption(count - 1).getHasField();
            }
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    /**
     * The code in this method returns the text for an option, without the
     * other field marker.
     * 
     * @param index which option
     * @return index option text
     * @exception IllegalArgumentException
     *                   
     */
    public String getOptionText(int index)
        throws IllegalArgumentException, SurveySystemException {

        QuestionMultipleOption    qmo     = 
        	requireBusinessQuestion().getOption(index);

        String      text    = qmo.getOptionText();

        // replaceAll treats the marker as a regular expression and removes every occurrence, not
        // only the trailing one.
        if (qmo.getHasField())
           return text.replaceAll(StringTable.get(131773), "");
        else
           return text;
    }


    /**
     * Returns the image displayed along with the option.
     * 
     * @param index Option number
     * @return Url of image displayed along with the option.
     * @exception IllegalArgumentException
     *                   
     */
     public String getOptionImage(int index)
        throws IllegalArgumentException, SurveySystemException {
        return requireBusinessQuestion().getOption(index).getImage();
    }


    /**
     * Returns the layout of a option button (radio button or checkbox), whether it appears on the left, right, top or bottom of the option text.
     * 
     * @param index Option Number
     * @return The layout of the option button
     * 
     * @exception IllegalArgumentException
     *
     * @exception SurveySystemException
     */
    public int getOptionButtonLayout(int index)
    throws IllegalArgumentException, SurveySystemException {
        return requireBusinessQuestion().getOption(index).getLayout();
    }


    /**
     * Returns the layout of the image of a specified option, whether it appears on the left,
     * right, top or bottom of the option text.
     * 
     * @param index Option Number
     * @return The layout of the option image
     * 
     * @exception IllegalArgumentException
     *
     * @exception SurveySystemException
     */
     public int getOptionImageLayout(int index)
     throws IllegalArgumentException, SurveySystemException {
        return requireBusinessQuestion().getOption(index).getImageLayout();
    }


    /**
     * This method adds an option at the end of the question. If the last option is an other, the new option becomes the other.
     * 
     * @param optionText The text to display for the new option
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException
     */
    public void addOption(String optionText)
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException
        {
        super.checkModifyAccess();

        OptionQuestion      question    =   getBusinessQuestion();
        QuestionMultipleOption       option      =   new QuestionMultipleOption();
        int                 count;

        option.setOptionText(optionText);

        // The count is read before the new option is added, so count - 1 still names the current
        // last option.
        count = question.getOptionCount();

        if (count > 0)
            append(question.getOption(count - 1), option);

        // append runs first, so the new option enters the list already carrying the field and the
        // marker when the previous last option had them.
        question.addOption(option);
    }
    
    
     /**
     *  This method inserts an option at a given index of a question.
     *  If it is inserted at the end and the last option is an other, the new option becomes the other.
     * @param index What index position to insert this option.
     * @param optionText The text to display for the new option
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException
     */
    public void addOption(int index, String optionText)
         throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException
         {
         super.checkModifyAccess();

         QuestionMultipleOption       option;
         OptionQuestion          question    =   getBusinessQuestion();
         option      =   new QuestionMultipleOption();
         int                 count;
             
         option.setOptionText(optionText);            
         count = question.getOptionCount();					
         // Only an insert at the end moves the other field. An insert at a smaller index leaves
         // the field on the option that is still last.
         if (index == count)
             if (count > 0)
        {
        append(question.getOption(count - 1), option);
            }
    		    			
    	// Example: with 3 options and index 3, the field moves from option 2 to the new option.
    	// With index 1 nothing moves.
    	question.insertOption(index, option);
    }


    /**
     * This method adds an option at the end of the question. If the last option is an other, the new option becomes the other.
     * 
     * @param optionText The text or caption to display for the new option
     * @param image The URL of the picture to be displayed along with the option text
     * @param layout The layout of the button (radio button or checkbox) with respect to the option text. Layout values allowed are   QuestionMultiple.LAYOUT_BUTTON_*
     * @param imageLayout The layout of the image (displayed along with the option text). The layout values allowed are QuestionMultiple.LAYOUT_IMAGE_*
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException
     */
    public void addOption(String optionText, String image, int layout, int imageLayout)
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException
         {
        super.checkModifyAccess();

        OptionQuestion      question    =   getBusinessQuestion();
        int                 count       =   question.getOptionCount();
        QuestionMultipleOption       option      =   new QuestionMultipleOption();

        option.setOptionText(optionText);
        option.setImage(image);
        option.setLayout(layout);
        option.setImageLayout(imageLayout);

        if (count > 0)
            append(question.getOption(count - 1), option);

        question.addOption(option);
    }
    
    
     /**
     *  This method inserts an option at a given index of a question.
     *  If it is inserted at the end and the last option is an other, the new option becomes the other.
     * @param index The index at which this option is to be added.
     * @param optionText The text to display for the new option
     * @param image The URL of the picture to be displayed along with the option text
     * @param layout The layout of the button (radio button or checkbox) with respect to the option text. Layout values allowed are   QuestionMultiple.LAYOUT_BUTTON_*
     * @param imageLayout The layout of the image (displayed along with the option text). The layout values allowed are QuestionMultiple.LAYOUT_IMAGE_*
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * @exception SurveySystemException
     */
    public void addOption(int index, String optionText, String image, int layout, int imageLayout)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException{
         super.checkModifyAccess();

         OptionQuestion          question    =   getBusinessQuestion();
         QuestionMultipleOption       option      =   new QuestionMultipleOption();
         option.setOptionText(optionText);
         option.setImage(image);
         option.setLayout(layout);
         option.setImageLayout(imageLayout);
         
         int                 count;
         count = question.getOptionCount();
    	 // Same rule as the two-argument insert: the other field moves only for an insert at the
    	 // end.
    	 if (index == question.getOptionCount())
				if (count > 0)
        			append(question.getOption(count - 1), option);    			
    	
        question.insertOption(index, option);
    }


    /**
     *  The code in this method removes an option from a Multiple Choice/Multiple Select question.
     * 
     * @param index The index of the option that is to be removed
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
     public void removeOption(int index)
     throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        super.checkModifyAccess();

        OptionQuestion      question    = getBusinessQuestion();
        // count holds the last index here, not the option count. With no options it is -1.
        int                 count       = question.getOptionCount() - 1;

        // Removing the last option hands its other field to the option before it. Example: with 3
        // options and index 2, the field moves from option 2 to option 1 before option 2 is
        // removed.
        if (index == count) {
        
            // When only one option remains (count 0), it has no predecessor, so its field goes
            // with it.
            if (count > 0)
                append(question.getOption(count), question.getOption(count - 1));
        }
        question.removeOption(index);
    }


    /**
     * This method removes all of the options from a Multiple Choice/Multiple Select question.
     * @exception LockException
     * @exception RespondentsExistException
     * @exception SurveySecurityException
     * 
     * @exception SurveySystemException
     *                   
     */
    public void removeOptions()
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
        super.checkModifyAccess();

        OptionQuestion      question    = getBusinessQuestion();
        ArrayList           options     = new ArrayList(0);

        // All options are replaced by one empty list, which also drops any other field.
        question.setOptions(options);
    }


    public void keepBusinessObject()
    	throws SurveySystemException {
        try {
            // Loads directly rather than through getBusinessQuestion, so an existing cache is
            // replaced by a fresh load and any failure becomes SurveySystemException.
            businessQuestion =
                (OptionQuestion)SurveyManager
                    .getBusinessSurvey(user, surveyId)
                    .getQuestion(questionNo);
            // The base class receives the same object, so its own accessors work on this cached
            // instance.
            super.setQuestionObject(businessQuestion);
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    public void releaseBusinessObject() {
        // The subclass cache is cleared before the base class releases its copy, so later calls
        // load the question again.
        businessQuestion = null;
        super.releaseBusinessObject();
    }



    /**
     * Used by setters. Returns the cached question or loads it, and exceptions are mapped by
     * PluginUtil.getExceptionToThrow.
     */
    private OptionQuestion getBusinessQuestion()
        throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (OptionQuestion) SurveyManager
                .getBusinessSurvey(user, surveyId)
				.getQuestion(questionNo);
		}
		catch (Throwable ex) {
		    // If this call returns instead of throwing, the caller gets null.
		    PluginUtil.getExceptionToThrow(ex);
		    return null;
		}
    }


    /**
     * Used by getters. Same lookup as getBusinessQuestion, but every failure is wrapped as
     * SurveySystemException.
     */
    private OptionQuestion requireBusinessQuestion()
        throws SurveySystemException {

        if (businessQuestion != null) {
            return businessQuestion;
        }

		try {
            return (OptionQuestion) SurveyManager
                .getBusinessSurvey(user, surveyId)
				.getQuestion(questionNo);
		}
		catch (Throwable ex) {
		    throw new SurveySystemException(ex);
		}
    }


    /**
     * Moves the other field from the current last option to the next option.
     */
    private void append(QuestionMultipleOption currentOption, QuestionMultipleOption nextOption)
    	throws SurveySystemException {
    	// Moves the field only when the current option has it. A null current option leaves
    	// nextOption untouched. The marker is stripped from the current text and appended to the
    	// next, so only one of the two carries it.
    	try {
            if (currentOption != null && currentOption.getHasField()) {
                currentOption.setHasField(false);
                currentOption.setOptionText(
                    currentOption.getOptionText().replaceAll(StringTable.get(131773), ""));
                nextOption.setHasField(true);
                nextOption.setOptionText(nextOption.getOptionText() +
                    StringTable.get(131773));
                }
            }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }

}
