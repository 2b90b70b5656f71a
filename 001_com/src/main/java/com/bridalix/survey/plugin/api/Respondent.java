package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;

import java.util.HashMap;

/**
 * A respondent of a survey, identified by the survey identifier and the
 * respondent identifier.
 */
public class Respondent {

    private static final String ATTRIBUTE_PREFIX = "opdata_"; 

    private long                respondentId;
    /**
     * Cached interview, set by keepBusinessObject. While it is null, each call loads the interview
     * again.
     */
    private Interview          interview;
    private long                surveyId;


    protected Respondent(long surveyId, long respondentId) {
    
        this.respondentId = respondentId;
        this.surveyId = surveyId;
    }


    /**
     * This method adds user defined data to the transaction data. Previous data
     * with the given name is overwritten. User defined data is stored as name-value
     * pairs.
     * 
     * @param name Name of user data. Must begin with the attribute prefix.
     * @param data User defined string
     * 
     * @exception SurveySystemException
     */
    public void setAttribute(String name, String data)
        throws SurveySystemException
    {
        // Names that are null or lack the required prefix are ignored without error. getAttribute
        // applies no such check.
        if ((name != null) && (name.startsWith(StringTable.get(378162)))) {
            Interview response = requireBusinessResponse();
            if (response != null) response.setVariable(name, data);
        }
    }


    /**
     * This method sets the status of a transaction. The true value indicates that
     * the transaction has been marked as finished.
     * 
     * @param finished The state of the finish button
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setFinishClicked(boolean finished)
        throws SurveySystemException {

        requireBusinessResponse().setFinished(finished);
    }


    /**
     * This method sets the blocked state of a transaction.
     * 
     * @param blocked Block flag for the transaction
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setBlocked(boolean blocked)
        throws SurveySystemException {

        // The blocked state is kept in the interview's append-mode flag, and getBlocked reads it
        // back.
        requireBusinessResponse().setAppendMode(blocked);
    }


    /**
     * This method sets the Thank-You note for a transaction.
     * 
     * @param thankYouNote The text displayed on the Thank-You page
     * 
     * @exception SurveySystemException
     *                   
     */
    public void setThankYouNote(String thankYouNote)
        throws SurveySystemException {

        // The thank-you note is stored as the interview title.
        requireBusinessResponse().setTitle(thankYouNote);
    }


    /**
     * This method gets the user defined data associated with an attribute name.
     * 
     * @param name Name of user data
     * @return Attribute value
	 *
	 * @exception SurveySystemException
     */
    public String getAttribute(String name)
        throws SurveySystemException {

        return requireBusinessResponse().getVariable(name);
    }


    /**
     * This method returns a list of all user data associated with a transaction.
     * 
     * @return A HashMap with attributes
     * 
     * @exception SurveySystemException
     *                   
     */
    public HashMap getAttributes()
        throws SurveySystemException {

        return requireBusinessResponse().getVariables();
    }


    /**
     * This method returns true if any user data is associated with transaction.
     * 
     * @return True if any attributes exist
	 *
	 * @exception SurveySystemException
     */
    public boolean getAttributesExist()
        throws SurveySystemException {

        return requireBusinessResponse().hasVariables();
    }


    /**
     * This method returns a string containing information of a transaction.
     * 
     * @param level Specifies the setting
     * @return String containing data
     * 
     * @exception SurveySystemException
     */
    public String getUserData(int level)
        throws SurveySystemException {

        return requireBusinessResponse().getText(level);
    }


    /**
     * This method sets the current editable question for a transaction. The question
     * number passed must reference an existing question, otherwise an exception is thrown.
     * 
     * @param questionNo Editable question number; cannot be less than 1
     * @exception IllegalArgumentException
     *                   -- Question number not correct
     * @exception SurveySystemException
     */
    public void setCurrentResponse(int questionNo)
        throws IllegalArgumentException, SurveySystemException
    {
        Interview   response    = requireBusinessResponse();
        // The upper bound is the number of question bits. Example: with 10 bits, 0 and 11 are
        // rejected and 1 through 10 are accepted.
        int         questionBits  = response.getQuestionBits().size();
        
        if ((questionNo < 1) || (questionNo > questionBits))
            throw new IllegalArgumentException(
                StringTable.get(378112) + questionNo + StringTable.get(378138) + questionBits);
    
        response.setCursor(questionNo);
    }
    
    
    /**
     * This method gets the time when this transaction was closed (completed).
     * 
     * @return Completion time in milliseconds
     * 
     * @exception SurveySystemException
     */
    public long getCompletedDate()
        throws SurveySystemException {
    
        // The completion time is read from the interview's start time value.
        return requireBusinessResponse().getStartedAt();
    }
    
    
    /**
     * This method is used to get the original invitee identifier.
     * 
     * @return Invitee ID
     * @exception SurveySystemException
     */
    public long getInviteeId()
    	throws SurveySystemException {
        // The invitee id is read from the interview's save time value.
        return requireBusinessResponse().getSaveTime();
    }


    /**
     * This method gets the question number from the response set by
     * setCurrentResponse.
     * 
     * @return Editable question number
     * 
     * @exception SurveySystemException 
     */
     public int getCurrentResponse()
         throws SurveySystemException {
         return requireBusinessResponse().getCursor();
    }
    
    
    /**
     * This method returns the date and time when the transaction was created.
     * 
     * @return When the transaction was created
     * 
     * @exception SurveySystemException 
     */
    public long getEntryDate()
    	throws SurveySystemException {

        // The entry date is read from the interview's updated time.
        return requireBusinessResponse().getUpdatedAt();
    }


    /**
     * This method returns the IP address which was detected for this transaction.
     * 
     * @return The IP address of the respondent
     * 
     * @exception SurveySystemException 
     */
    public String getIpAddress()
    	throws SurveySystemException {

        // The IP address is read from the interview's redirect URL field.
        return requireBusinessResponse().getRedirectUrl();
    }


    /**
     * This method returns the language code for this respondent.
     * 
     * @return The language code
     * 
     * @exception SurveySystemException
     */
    public String getLanguageCode()
        throws SurveySystemException
    {
        return requireBusinessResponse().getLanguage();
    }

    
    /**
     * This method gives the question number of the last response for the
     * transaction - i.e. the last question answered.
     * 
     * @return Last question number
     *
     * @exception SurveySystemException 
     */
    public int getLastResponse()
        throws SurveySystemException {

        return requireBusinessResponse().getLastIndex();
    }


    /**
     * This method gives the question number of the next non filtered-out question.
     * 
     * @return Editable question number
     * 
     * @exception SurveySystemException
     *                   
     */
    public int getNextQuestion()
        throws SurveySystemException {

        return requireBusinessResponse().getNextQuestion();
    }


    /**
     * This method gets the respondent ID, uniquely identifying the respondent.
     * 
     * @return Respondent ID
     */
    public long getRespondentId() {
        return respondentId;
    }


    /**
     * This returns the blocked status of the transaction. This can be set by the setBlocked method.
     * 
     * @return True if the respondent is blocked
     * 
     * @exception SurveySystemException
     *                   
     */
    public boolean getBlocked()
        throws SurveySystemException {

        // Reads the append-mode flag written by setBlocked.
        return requireBusinessResponse().getAppendMode();
    }


    /**
     * This method gets whether the Finish button has been clicked on the respondent's side or not.
     * 
     * @return True if the respondent finished
     * 
     * @exception SurveySystemException
     *                   
     */
    public boolean getFinishClicked()
        throws SurveySystemException {

        return requireBusinessResponse().getFinished();
    }


    /**
     * This method returns the Thank-You note associated with the transaction. This can be set using the setThankYouNote method.
     * 
     * @return The text displayed on the Thank-You note
     * 
     * @exception SurveySystemException
     *                   
     */
    public String getThankYouNote()
        throws SurveySystemException {

        return requireBusinessResponse().getTitle();
    }
    
    
    /**
     * This method returns the {@link Response} object with the given question
     * number from the transaction.
     * 
     * @param questionNo Question number
     * @return Response object
     * @exception IllegalArgumentException
     * @exception SurveySystemException
     */
    public Response getResponse(int questionNo)
    	throws IllegalArgumentException, SurveySystemException {

        Interview          response    = requireBusinessResponse();
        // This lookup sits outside the try, so its failures are not wrapped here.
        Survey              questionnaire   =
            SurveyManager.getBusinessSurvey(surveyId);
        Response     responseObject;

        try {

            ItemSlots    itemSlots;

            // Question data is loaded before the wrapper is chosen, so a failed load is reported
            // before any type dispatch.
            itemSlots = response.loadQuestion(questionNo, questionnaire);

            // We return the appropriate object depending on
            // the question type.
        
            switch (questionnaire.getQuestion(questionNo).getType()) {

                // The question type code selects the response wrapper. Any other code falls back
                // to a plain Response.
                case 1  :
                    responseObject =
                        new ResponseRating(surveyId, respondentId, questionNo);
                    break;

                case 2  :
                    responseObject =
                        new ResponseNumeric(surveyId, respondentId, questionNo);
                    break;

                case 3  :
                    responseObject =
                        new ResponseMultiple(surveyId, respondentId, questionNo);
                    break;

                case 4  :
                    responseObject =
                        new ResponseMatrix(surveyId, respondentId, questionNo);
                    break;

                case 5  :
                    responseObject =
                        new ResponseDropdown(surveyId, respondentId, questionNo);
                    break;

                default                 :
                    responseObject =
                        new Response(surveyId, respondentId, questionNo);
                    break;
            }

            // If the question is filtered out and complete, store it back
            // in the response.
            if (!itemSlots.isVisible() && itemSlots.isComplete())
                response.setQuestion(questionNo, itemSlots);
        }
        catch (IllegalArgumentException ex) {
            // IllegalArgumentException is rethrown unchanged so a bad question number keeps its
            // type. Other failures become SurveySystemException.
            throw ex;
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }

        return responseObject;
    }


    /**
     * Gets the SurveyId from the Respondent object.
     * 
     * @return SurveyId
     */
     public long getSurveyId() {
    	return surveyId;
    }
     

    /**
     * This method returns the unique transaction ticket.
     * 
     * @return The transaction ticket
     * 
     * @exception SurveySystemException
     *                   
     */
    public String getTicket()
        throws SurveySystemException {

        // The ticket is read from the interview description.
        return requireBusinessResponse().getDescription();
    }


    /**
     * This method indicates whether a specified question has been filtered out or
     * not for the transaction.
     * 
     * @param questionNo Editable question number
     * @return True if the question is filtered out
     * 
     * @exception IllegalArgumentException
     * @exception SurveySystemException 
     *                   
     */
    public boolean isFilteredOut(int questionNo)
        throws IllegalArgumentException, SurveySystemException {

        // The filtered-out state is the interview's question bit for that number.
        return requireBusinessResponse().getQuestionBit(questionNo);
    }


    /**
     * This method indicates whether the response data has been persisted or not.
     * 
     * @return Persisted state of the transaction
     * 
     * @exception SurveySystemException
     */
    public boolean isPersisted()
        throws SurveySystemException {

        // The persisted state is read from the interview's modified flag.
        return requireBusinessResponse().getModified();
    }


    /**
     * This method removes the response data for the given question.
     * 
     * @param questionNo Question Number
     * 
     * @exception SurveySystemException
     *                   
     */
    public void deleteResponse(int questionNo)
        throws SurveySystemException {

        Interview          response    = requireBusinessResponse();

        try {
            // The question is looked up from the survey, so the interview removes its data by both
            // object and number.
            response.removeQuestion(
                SurveyManager.getBusinessSurvey(surveyId)
                    .getQuestion(questionNo), questionNo);
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    /**
     * True only between keepBusinessObject and releaseBusinessObject.
     */
    public boolean hasBusinessObject() {
        return (interview != null);
    }


    public void keepBusinessObject() throws SurveySystemException {
        try {
            // The cached load passes false as the last argument. requireBusinessResponse passes
            // true when nothing is cached.
            interview =
                RespondentManager.getInterview(
                    SurveyManager.getBusinessSurvey(surveyId), respondentId,
					false);
        }
        catch (Throwable ex) {
            throw new SurveySystemException(ex);
        }
    }


    public void releaseBusinessObject() {
        interview = null;
    }


    /**
     * Returns the kept interview if there is one. Otherwise it loads the interview anew for each
     * call.
     */
    private Interview requireBusinessResponse() throws SurveySystemException {
        if (interview != null) {
            return interview;
        }
        else {
            try {
                return RespondentManager.getInterview(
                    SurveyManager.getBusinessSurvey(surveyId), respondentId,
					true);
            }
            catch (Throwable ex) {
                throw new SurveySystemException(ex);
            }
        }
    }

}
