/*
 * Holds one participant's progress through a survey: answers stored by question number, a BitSet
 * of questions to skip, the order of visited questions, free-form attributes, report exclusions
 * and redirects. The constructor sizes the answer array from the survey's question count and
 * copies the survey's filter. Navigation methods such as getNextQuestion scan that copy forward
 * and return a 1-based question number or -1. Methods that touch storage call RespondentDB or
 * ResponseDB first and change in-memory state only after the call returns, tagging any
 * PersistenceException with a method trace before rethrowing it.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.database.ResponseDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Respondent <br>
 *
 * The Respondent object will hold all the responses.
 *
 */
public class Respondent {

    /**
     * Cap that setAttribute applies through Utilities.truncate before a value is stored.
     */
    public final static int MAX_ATTRIBUTE_LENGTH = 65535;
    
    public static final String INTERVIEWER_ROLE = "Interviewer";
    public static final String INVITEE_ID_ATTRIBUTE = "Invitee Id";

    private boolean      started;                
    private boolean      blocked = false; 
    private long         completedDate;
    private int          currentResponse;
    private long         entryDate;             
    
    /**
     * Maps a report id (Long) to a Boolean; addExcludedFromReports puts entries and
     * removeExcludedFromReports drops them, each after its database call.
     */
    private HashMap      excludedFromReports;
    
    private BranchFormulaMap   respondentType;
    /**
     * Bit i set means question i + 1 is passed over by the getNext methods; bit indices are
     * 0-based while every method taking qNum is 1-based.
     */
    private BitSet       filterArray; 	
    private boolean      finishClicked;
    private boolean      ended;
    private long         inviteeId;    
    private String       ipAddress;
    private boolean      persisted;    
    private long         accessTime;    
    /**
     * deleteResponsePersistent steps this back by one when the deleted question equals it.
     */
    private int		 lastResponse;
    private long 	 lastSaved;
    private boolean	 partial;
    private long         respondentId;    
    private String       languageCode;             
    /**
     * Slot qNum - 1 holds the answer to question qNum and null means unanswered; the length is
     * fixed by the constructor and also marks the end for the navigation scans.
     */
    private Response     responses[];
    private boolean      skipped = false;    
    private boolean      locked;
    private int          pageCount;        
    /**
     * With lastAnswered, the lowest and highest question numbers passed to setResponse; 0 means
     * none yet, and resetAnswered returns both to 0.
     */
    private int          firstAnswered;
    private int          lastAnswered;
    private long         surveyId;    
    private String       thankYouNote;    
    private String       ticket;
    /**
     * Created on the first setUserData call, so getUserData has to allow for null.
     */
    private ArrayList<String>	 userData;
    /**
     * Question numbers in the order addResponseHistory received them; isDecreasingRun and
     * isTurnaround read the three newest.
     */
    private ArrayList<Integer>   responseHistory;

    private HashMap      attributes;
    /**
     * Set by setAttribute when the stored value differs from the new one.
     */
    private boolean      attributesChanged;
    private boolean      flagged;    
    private boolean      marked;    
    private long panelistId;

    RedirectList redirects;    
    
    ////////////////////////////////////////////////////////////////
    //
    // Constructors and mutators
    //
    ////////////////////////////////////////////////////////////////

    public Respondent(long respondentId, Survey2 survey) {
        // The survey must be fully built here: its question count fixes the response array, and
        // its filter is cloned so that later setFilterValue calls change only this respondent.
        this.surveyId = survey.getSurveyId();
        this.respondentId = respondentId;
        responses = new Response[ survey.getQuestionCount() ];

        lastResponse = 0;
        entryDate = TimeUtil.getLongTime();
        // accessTime gets its own clock read, so it can differ slightly from entryDate.
        touch();
        persisted = false;
        filterArray = (BitSet)survey.getFilterArray().clone();
        locked = false;
        pageCount = 1;
        partial = false;
        started = false;
        excludedFromReports = new HashMap();
        responseHistory = new ArrayList<Integer>();
        attributes = new HashMap();
        attributesChanged = false;
        
        redirects = new RedirectList();
    }
    public void setAttribute(String name, String value) {

        if(name != null){
            // put returns the previous value, which is compared with the value as passed, before
            // truncation; a key that had no value counts as a change.
            String existingValue = (String) attributes.put(name, Utilities.truncate(value,Respondent.MAX_ATTRIBUTE_LENGTH));

            if(existingValue == null || !existingValue.equals(value))
                attributesChanged = true;
        }
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
    
    public void setBlocked(boolean blocked)
    {
            this.blocked = blocked;    
    }

    public boolean getBlocked()
    {
        return blocked;
    }
    
    public boolean isStarted() {
        return started;
    }
    
    public void setCompletedDate(long completedDate)
    {
            this.completedDate = completedDate;    
    }

    public void setCurrentResponse(int currentResponse)
    {
            this.currentResponse = currentResponse;    
    }
     
    public void setEntryDate(long entryDate)
    {
        this.entryDate = entryDate;
    }

       
    public void putResponse(int questionNum,Response response){
        
        // Unlike setResponse, this leaves firstAnswered and lastAnswered untouched; a qNum outside
        // 1..responses.length throws ArrayIndexOutOfBoundsException.
        response.setRespondentId(respondentId);
        responses[questionNum - 1] = response;     
    }    

    public void setExcludedFromReports(HashMap excludedFromReports)
    {
        this.excludedFromReports = excludedFromReports; 
    }
    
    public BitSet getFilterArray() {
        return filterArray;
    }

    public void setFilterArray(BitSet filterArray) {
        this.filterArray = filterArray;
    }
    

    public BranchFormulaMap getRespondentType() {
        return respondentType;
    }
    public void setRespondentType(BranchFormulaMap respondentType) {
        this.respondentType = respondentType;
    }    
   

    
    public void setFilterValue( int qNum, boolean filter){            
        // A qNum of 0 or below gives a negative bit index, which BitSet rejects, and that is
        // reported as IllegalArgumentException; large qNum values are accepted because the BitSet
        // grows.
        try {
            if(filter) {
                filterArray.set( qNum -1 );
            }
            else {
                filterArray.clear( qNum - 1);
            }
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Respondent.setFilterValue():Invalid question number: " + qNum);
        }
    }
   
    public void setFinishClicked(boolean finishClicked)
    {
        this.finishClicked = finishClicked;             
    }
    
    
    public void setEnded(boolean ended)
    {
        this.ended = ended;               
    }
    
    public void setInviteeId(long value)
    {
        this.inviteeId = value;             
    }
    
    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;               
    }

    public void setPersisted(boolean persisted)
    {
        this.persisted = persisted;      
    }
    
    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;        
    }    

    public void setAccessTime( long accessTime )
    {
        this.accessTime = accessTime;      
    }
   
 
    public void setLastResponse( int lastResponse )
    {
            this.lastResponse = lastResponse;    
    }

    public void setLastSaved( long lastSaved )
    {
            this.lastSaved = lastSaved;   
    }
    
    public void setPartial(boolean partial)
    {
        this.partial = partial;    
    }
        
    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }
    
    public void setLocked(boolean locked)
    {
        this.locked = locked;    
    }
                
    
    public void setFirstAnswered(int firstAnswered)
    {
        this.firstAnswered = firstAnswered;    
    }
    

    public void setLastAnswered(int lastAnswered)
    {
        this.lastAnswered = lastAnswered;    
    }                
   
    
    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }
    
    public void setThankYouNote(String thankYouNote)
    {
        this.thankYouNote = thankYouNote;    
    }
    
    public void setTicket(String ticket)
    {
        this.ticket = ticket;    
    }
    
    /**
     * The userData list will be overlaid with data from element to element
     *  from the 0 element up.
     */
    public void setUserData(int index, String data) {

	    if( userData == null )
		        userData = new ArrayList<String>();
	    // Entries must be filled from 0 upward: an index equal to the size appends, a smaller one
	    // replaces, and a larger one makes ArrayList.set throw IndexOutOfBoundsException; at size
	    // 1, index 0 or 1 works but 2 does not.
	    if( index == userData.size())
		        userData.add(data);
	    else
		        userData.set(index, data);
    }
    
    ////////////////////////////////////////////////////////////////
    //
    // Accessors
    //
    ////////////////////////////////////////////////////////////////
    
    public String getAttribute(String name)
    {
        String value = null;
        // A null name returns null without reaching the map.
        if(name != null)
	        value = (String)attributes.get(name);
        
        return value ;
    } 
    
    /**
     * return HashMap of respondent attributes
     */
    public HashMap getAttributes()
    {
        return attributes;
    } 
    public boolean getAttributesExist()
    { 
        if(attributes.size() > 0)
            return true;

        return false;
    }
    public boolean isAttributesChanged()
    {
        return attributesChanged;
    }
    
    
    public Response getResponse( int qNum ){
        // Only the upper bound is checked: with 5 slots, qNum 5 returns slot 4 and qNum 6 returns
        // null, while qNum 0 throws ArrayIndexOutOfBoundsException.
        if( responses.length >= qNum)
            return( responses[ qNum - 1] );
        else
            return null;
    }
         
    
    public long getCompletedDate()
    {
        return completedDate;
    }
    
    public int getCurrentResponse()
    {
        return currentResponse;
    }    

    public long getEntryDate()
    {
        return entryDate;
    }
    
    public HashMap getExcludedFromReports()
    {
        return excludedFromReports;
    }
    
    
    public boolean getFilterValue( int qNum ){
        try {
            // Indices beyond the set's highest bit read as false, so only a qNum below 1 reaches
            // the catch.
            return( filterArray.get( qNum - 1) );
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Respondent.getFilterValue():Invalid question number: " + qNum);
        }
    }

    public boolean getFinishClicked()
    {
        return finishClicked;            
    }
    
    
    public boolean isEnded()
    {
        return ended;            
    }
    
    public long getInviteeId()
    {
        return inviteeId;            
    }
    
    
    public String getIpAddress()
    {
        return ipAddress;            
    }
    
    public long getAccessTime( )
    {
        return accessTime;    
    }
    
    public String getLanguageCode()
    {
        return languageCode;        
    }    
    
 
    public int getLastResponse()
    {
            return lastResponse;    
    }

    public long getLastSaved()
    {
            return lastSaved;    
    }
    
    public boolean isPartial()
    {
        return partial;    
    }
    

    public int getNextUnfilteredAfter(int query)
    {
        // Values below 2 come back unchanged without consulting the filter.
        if(query < 2) return(query);

        // Starts at question query itself, so an unfiltered query is returned as is: with bits 2
        // and 3 set, query 3 scans indices 2, 3 and 4 and returns 5, while with bit 2 clear it
        // returns 3.
        int i = query - 1;
                    
        while(filterArray.get(i)){ 
            i++;
        }        
        
        if(i >= responses.length)return(-1);
        
        return(i + 1);            
    }
    
     /**
     * we return below because we want the question after the first unfiltered 
     * question
     */
    public int getNextQuestion(){
        
        int i;        
       
        // Index currentResponse is question currentResponse + 1; set bits are skipped, so
        // currentResponse 2 with bit 2 set and bit 3 clear stops at i = 3.
        for(i = currentResponse; filterArray.get(i) ; i++);
        
        if(i == responses.length)return -1;
        // A redirect whose position is below the 0-based index i also yields -1, the same value as
        // running off the end, so callers cannot tell the two apart from the result.
        if (redirects.findRedirect(i) != null)
            return -1;

        
        // Converts the 0-based index back to a question number.
        return (i + 1);            
    }                    
    
    public int getNextUnfilteredFrom(int query)
    {
        int  i;    
        // query is a 0-based index, so query 4 first examines question 5; unlike getNextQuestion,
        // redirects are not consulted.
        for(i = query;filterArray.get(i); i++);               
                
        if(i == responses.length)return(-1);
        
        return(i + 1);            
    }
    
    public long getRespondentId() {
        return respondentId;
    }

    public void setRespondentId(long respondentId) {
        this.respondentId = respondentId;
    }
    
    public Response loadResponse( int qNum, SurveyProxy survey ) {
        try {
            final Response r;

            r = responses[ qNum - 1 ];

            // Access time is refreshed before either branch, even when the response comes from the
            // survey.
            touch();

            if( r != null )
	            return( r );

            try{
	            // The survey's response is returned without being stored in responses.
	            return survey.getResponse( qNum );
            }
            catch( ResponseException e ){
	            throw new ResponseException("Respondent.getResponse()\n " + e.getMessage() );
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, passes through sneakyThrow with its type unchanged,
            // so this method needs no throws clause.
            throw sneakyThrow(t);
        }
    }
    
    
    public Response[] getResponses(){
        // This is the live array, so writes through it bypass the respondentId stamping and the
        // answered-range tracking of setResponse.
        return( responses );
    }
    
    
    public boolean isLocked()
    {
        return locked;
    }
                
    
    public int getPageCount()
    {
        return pageCount;
    }
    
    
    public int getFirstAnswered()
    {
        return firstAnswered;
    }
    
    
    public int getLastAnswered()
    {
        return lastAnswered;
    }
    
    
    public long getSurveyId()
    {
        return surveyId;
    }        
       
    
    public String getThankYouNote()
    {
        return thankYouNote;
    }    

    
    public String getTicket()
    {
        return ticket;
    }    

    public String getUserData(int index) {
        return (userData != null && index < userData.size() ? userData.get(index) : null);
    }
    
    public ArrayList getResponseHistory()
    {
        return responseHistory;    
    }
    
    public boolean isPersisted() {
        return persisted;
    }
    
    public void addExcludedFromReports(Long reportId, boolean include, boolean updateDb)
    throws PersistenceException
    {
        try {        
            RespondentDB rdb = new RespondentDB();
                
            // The database flag is deleted first; if that throws, the map below stays as it was.
            rdb.deleteFlag(respondentId, reportId);                                     
            // Stored as a Boolean under the report id, replacing any earlier entry for the same
            // id.
            excludedFromReports.put(reportId, Boolean.valueOf(include));         
            
        }catch(PersistenceException e) {
            
            e.addMethodCallTrace("Respondent.addExcludedFromReports()");
            throw e;
        } 
    }
    
    public void setResponse(int qNum, Response response) {

        // 0 means unset, so the first call sets both bounds: setResponse(4) followed by
        // setResponse(2) leaves firstAnswered 2 and lastAnswered 4.
        if (firstAnswered > qNum || firstAnswered == 0)
            firstAnswered = qNum;

        if (lastAnswered < qNum || lastAnswered == 0)
            lastAnswered = qNum;

        response.setRespondentId(respondentId);
        responses[qNum - 1] = response;
    }

    public void addResponseHistory(int qNum)
    {
        responseHistory.add(new Integer(qNum));    
    }

    public void clearFilter(){
        // length() is one past the highest set bit, so the loop clears every set bit and leaves an
        // empty set.
        for(int i = 0; i < filterArray.length(); i++)
        {
            filterArray.clear(i);        
        }
    }     
    
    /**
     * delete response from the Respondent 
     */
    public void deleteResponse(int qNum) {
        // Only the slot is cleared; firstAnswered, lastAnswered and lastResponse keep their
        // values.
        responses[qNum - 1] = null;
    }
    
    /**
     * Deletes the response of the given question from the database and
     * from this Respondent.
     */
    public void deleteResponsePersistent(Question question, int qNum) 
    throws PersistenceException 
    {
        try{                                                              
            
            ResponseDB rdb = new ResponseDB();
            // The database row is deleted first, using the response still in memory; on failure
            // the in-memory response survives.
            rdb.delete(null, question, responses[qNum - 1] );
            
            deleteResponse(qNum);              
            
            //adjust lastResponse
            if( qNum == lastResponse )
                lastResponse --;
            
        }catch(PersistenceException e){
            e.addMethodCallTrace( "Respondent.deleteResponsePersistent()" );
            throw e;
        }                
    }
    
    /**
     * checks if the current respondent is same respondent as the one passed in 
     * by respondentId
     */    
    public boolean isSameRespondent(Respondent respondent)
    {
        // Matches on respondentId alone; a null argument throws NullPointerException.
        if (respondentId == respondent.getRespondentId())
            return true;
        else 
            return false;    
    }
    
    public void incrementPageCount()
    {
        pageCount ++;    
    }
    
    public void loadAllResponses(SurveyProxy survey ) {
        try {
	        try{
            
                RespondentDB rdb = new RespondentDB();
                // RespondentDB receives this object and fills it; both exception types get this
                // method's trace before being rethrown unchecked.
                rdb.loadResponses( this, survey );
            
            }catch( PersistenceException e ){
                e.addMethodCallTrace("Respondent.loadAllResponses()");
                throw e;
            }catch( ResponseException e ){
                e.addMethodCallTrace("Respondent.loadAllResponses()");
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    
    public void removeExcludedFromReports(Long reportId)
    throws PersistenceException
    {
        try {
            RespondentDB rdb = new RespondentDB();
            // Reverse of addExcludedFromReports: a flag is created in the database, then the
            // report id is dropped from the map; a null reportId fails at longValue before
            // anything changes.
            rdb.createFlag(reportId.longValue(), respondentId);            
                                     
            excludedFromReports.remove(reportId);         
            
        }catch(PersistenceException e) {
            e.addMethodCallTrace("Respondent.removeExcludedFromReports()");
            throw e;
        } 
    }
    
    public void resetAnswered(){
        firstAnswered = 0;
        lastAnswered = 0;
    }    
    
    public boolean hasResponse(int qNum) {
        // A qNum outside 1..responses.length throws ArrayIndexOutOfBoundsException rather than
        // returning false.
        return responses[qNum - 1] != null;
    }

    public boolean isSkipped() {
        return skipped;
    }
    
    public void touch() {
        
        setAccessTime(TimeUtil.getLongTime());
    }
        
    /**
     * if responseHistory is a decreasing run of 3
     */
    public boolean isDecreasingRun()
    {
        if (responseHistory.size() < 3){
            return false;
        }
        
        //get the last three items of the response history
        int threeBack = responseHistory.get(responseHistory.size() - 1).intValue();
        int twoBack = responseHistory.get(responseHistory.size() - 2).intValue();
        int oneBack = responseHistory.get(responseHistory.size() - 3).intValue();

        // threeBack is the newest entry and oneBack the oldest of the three, so history ending 9,
        // 6, 4 gives 4 < 6 and 6 < 9 and returns true.
        if (threeBack < twoBack && twoBack < oneBack){
            return true;
        }else{
            return false;        
        }
    }

    public boolean isTurnaround()
    {
        if (responseHistory.size() < 3){
            return false;
        }
        
        int threeBack = responseHistory.get(responseHistory.size() - 1).intValue();
        int twoBack = responseHistory.get(responseHistory.size() - 2).intValue();
        int oneBack = responseHistory.get(responseHistory.size() - 3).intValue();

        // A dip: the middle entry is lower than both neighbours, so history ending 7, 3, 5 gives 5
        // > 3 and 3 < 7 and returns true.
        if (threeBack > twoBack && twoBack < oneBack){
            return true;
        }else{
            return false;        
        }
    }
    
    public boolean isFlagged()
    {
        return flagged;        
    }
    
    public void setFlagged(boolean flagged)
    {
       this.flagged = flagged;    
    }
    
    public boolean isMarked()
    {
        return marked;        
    }
    
    public void setMarked(boolean marked)
    {
       this.marked = marked;    
    }
    
    public long getPanelistId() {
        return panelistId;
    }
    
    public void setPanelistId(long panelistId) {
        this.panelistId = panelistId;
    }
       
    public static void copyResponseValue(SurveyProxy survey, int qNum, Response src, 
                                  Response dest)
    throws PersistenceException{
        try{
            // qNum picks the question whose type decides the branch below; src and dest must both
            // be the Response subclass for that type, or the casts throw ClassCastException.
            Question question = survey.getQuestionAt(qNum);
            
            ResponseValue[] rvs = null;
            //copy the responses of different type of question accordingly
            rvs = src.getResponseValues();
            // Generic values are copied by index, with null entries kept null, before any
            // type-specific fields.
            for(int i = 0; rvs != null && i < rvs.length; i++)
            {                   
                ResponseValue rv = rvs[i];
                dest.setResponseValue(i, (rv == null) ? null : rv.getValue());                   
            }

            //each type of question has additional response values (or fields) in a response
            switch (question.getQuestionType())
            {
                case Question.QUESTION_RATING:
                    RatingResponse rdestr = (RatingResponse)dest;
                    RatingResponse rsrcr = (RatingResponse)src;                        
                    rdestr.setRating(rsrcr.getRating());
                    break;   

                case Question.QUESTION_NUMERIC:
                    NumericResponse ndest = (NumericResponse)dest;
                    NumericResponse nsrc = (NumericResponse)src;                                                   
                    ResponseValue nrv = (nsrc.getNumericValue() != null) ? nsrc.getNumericValue() : null;
                    ndest.setNumericValue((nrv == null) ? null : nrv.getValue()); 
                    
                    break;
                case Question.QUESTION_MULTIPLE:                
                    MultipleResponse mdest = (MultipleResponse)dest;
                    MultipleResponse msrc = (MultipleResponse)src;
                               
                    // set values
                    mdest.setOptionValues(msrc.getOptionValues());
                    
                    //other option exists, handle it
                    QuestionMultiple mquestion = (QuestionMultiple) question;
                    // The other option is the last one, so its free text is copied at index
                    // getOptionCount() - 1.
                    if(mquestion.hasOtherOption())
                    {
                        mquestion.getOption(mquestion.getOptionCount() - 1);                                
                        ResponseValue otherValue = msrc.getOptionTextValue(mquestion.getOptionCount() - 1);
                        mdest.setOptionTextValue(mquestion.getOptionCount() - 1, (otherValue != null) ? otherValue.getValue() : null);
                    }
                    break;
                case Question.QUESTION_DROPDOWN:
                    DropdownResponse dDest = (DropdownResponse)dest;
                    DropdownResponse dSrc = (DropdownResponse)src;
                    
                    ArrayList selectedValues = dSrc.getSelectedValues();
                    for(int i = 0;i < selectedValues.size(); i++){
                       dDest.setSelectedValue((String)selectedValues.get(i));
                    }
                    break;
                case Question.QUESTION_MATRIX: 
                    MatrixResponse matrixDest = (MatrixResponse)dest;
                    MatrixResponse matrixSrc = (MatrixResponse)src;
                    
                    for(int col = 0; col < matrixSrc.getColumnCount(); col++){
                        for(int row = 0; row < matrixSrc.getRowCount(); row++){
                            // set values
                            ResponseValue matrixValue = matrixSrc.getCellValue(col, row);
                            QuestionMatrix matrixQuestion = (QuestionMatrix)question;
                            QuestionMatrixCell matrixSrcCell = matrixQuestion.getCell(col, row);
                            
                            // Only cells holding a non-empty source value and defined as input
                            // cells in the question are copied; all other cells in dest are left
                            // as they are.
                            if(matrixValue==null || matrixValue.isEmpty()
                                || matrixSrcCell==null || !matrixSrcCell.isInputCell())       
                                continue;
                            
                            matrixDest.setCellValue(col, row,
                                        (matrixValue != null) ? matrixValue.getValue() : null);
                        }
                    }
                    // Question types with no case here get only the generic values and the fields
                    // copied below.
                    break;  
            }                        
            
            //copy the responsedate
           dest.setAdditionalValue((src.getAdditionalValue() == null) ? null
                    : src.getAdditionalValue().getValue());
           dest.setResponseDate(src.getResponseDate());
        }catch(PersistenceException e){
            // The trace is added and the same exception rethrown.
            e.addMethodCallTrace("Respondent.copyResponsevalue()");
            throw e;
        }                
    }

    public void addRedirect(String URL, int position, int type)
    {
        // The argument order differs between the two methods: URL comes first here, position first
        // in RedirectList.
        redirects.addRedirect(position, URL, type);
    }
    
     public Redirect getRedirect(int currentQuestion)
    {
        // Returns the most recently added redirect whose position is below currentQuestion, or
        // null.
        return redirects.findRedirect(currentQuestion);           
    }
    
    public boolean isAnonymous() {
        // This class reports false for every instance.
        return false;
    }

    // rethrows the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes this cast unchecked, so the original throwable is thrown whatever its
        // type; returning RuntimeException lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
