package com.bridalix.survey.plugin.api;

import strings.StringTable;
import app.survey.store.InviteeDao;

import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.UserRegistry;
import com.bridalix.survey.business.invitation.InvitationException;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.InvitationTemplates;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * API view of an invitation: sender, content, one invitation date, up to five reminder dates and
 * their sent times. Invitee changes go to the business layer, and most of them check the survey
 * lock first.
 */
public class Invitation
{
    /**
     * Public token constants. This class itself never substitutes them into any text.
     */
    public static final String KEY_PLACE_HOLDER = "[KEY]";
    public static final String ID_PLACE_HOLDER = "[ID]";
    public static final String REOPEN_PLACE_HOLDER = "[REOPEN]";
    public static final String PANELIST_ID_PLACE_HOLDER = "[PID]";

    private long                    surveyId;
    private long                    invitationId;

    private String                  invitationName;
    private String                  fromName;
    private String                  fromEmail;
    /**
     * The default content type comes from the string table and applies until setContentType is
     * called.
     */
    private String                  contentType = StringTable.get(375255);
    /**
     * Dates are longs, and 0 (the default) means unset. getReminderCount and getSendDates rely on
     * this.
     */
    private long                    invitationDate;
    private long                    reminder1Date;
    private long                    reminder2Date;
    private long                    reminder3Date;
    private long                    reminder4Date;
    private long                    reminder5Date;
    /**
     * Sent times can only be set through the protected setters, so only package code or subclasses
     * record them.
     */
    private long                    invitationSentDate;
    private long                    reminder1SentDate;
    private long                    reminder2SentDate;
    private long                    reminder3SentDate;
    private long                    reminder4SentDate;
    private long                    reminder5SentDate;
    private String                  invitationSubject;
    private String                  invitationMessage;
    private String                  reminderSubject;
    private String                  reminderMessage;
    private String                  lastReminderSubject;
    private String                  lastReminderMessage;

    /**
     * Business user acting on this invitation, used for survey lookups, the lock check and loading
     * the business invitation.
     */
    private com.bridalix.survey.business.User owner;

    /**
        Creates a new invitation with specified name.
    */
    public Invitation( String invitationName, com.bridalix.survey.business.User owner )
    {
        // surveyId and invitationId stay 0 until they are set through the protected setters.
        this.invitationName = invitationName;
        this.owner = owner;
    }

    /**
        Creates invitation.
    */
    protected Invitation( long surveyId, long invitationId, com.bridalix.survey.business.User owner )
    {
        this.surveyId = surveyId;
        this.invitationId = invitationId;
        this.owner = owner;
    }

    /**
        Sets invitation id.
    */
    protected void setInvitationId( long invitationId )
    {
        this.invitationId = invitationId;
    }


    public void setInvitationName( String invitationName )
    {
        this.invitationName = invitationName;
    }

    /**
        Set invitation sent time.
    */
    protected void setInvitationSentDate( long invitationSentDate )
    {
        this.invitationSentDate = invitationSentDate;
    }
    /**
        Set first reminder sent time.
    */
    protected void setReminder1SentDate( long reminder1SentDate )
    {
        this.reminder1SentDate = reminder1SentDate;
    }
    /**
        Set second reminder sent time.
    */
    protected void setReminder2SentDate( long reminder2SentDate )
    {
        this.reminder2SentDate = reminder2SentDate;
    }
    /**
        Set third reminder sent time.
    */
    protected void setReminder3SentDate( long reminder3SentDate )
    {
        this.reminder3SentDate = reminder3SentDate;
    }
    /**
        Set fourth reminder sent time.
    */
    protected void setReminder4SentDate( long reminder4SentDate )
    {
        this.reminder4SentDate = reminder4SentDate;
    }
    /**
        Set fifth reminder sent time.
    */
    protected void setReminder5SentDate( long reminder5SentDate )
    {
        this.reminder5SentDate = reminder5SentDate;
    }

    public void setFromName( String fromName )
    {
        this.fromName = fromName;
    }

    public void setFromEmail( String fromEmail )
        throws IllegalArgumentException
    {
        // Validation comes before assignment, so an invalid address throws and leaves the previous
        // value.
        if( !Utilities.isValidEmail( fromEmail ))
            throw new IllegalArgumentException( StringTable.get(375195) + fromEmail );
        this.fromEmail = fromEmail;
    }

    public void setInvitationDate( long invitationDate )
    {
        this.invitationDate = invitationDate;
    }


    public void setContentType( String contentType )
    {
        this.contentType = contentType;
    }

    public void setInvitationSubject( String invitationSubject )
    {
        this.invitationSubject = invitationSubject;
    }

    public void setInvitationMessage( String invitationMessage )
    {
        this.invitationMessage = invitationMessage;
    }

    public void setReminderSubject( String reminderSubject )
    {
        this.reminderSubject = reminderSubject;
    }

    public void setReminderMessage( String reminderMessage )
    {
        this.reminderMessage = reminderMessage;
    }

    public long getInvitationId()
    {
        return invitationId;
    }

    public String getInvitationName()
    {
        return invitationName;
    }

    public String getFromName()
    {
        return fromName;
    }

    public String getFromEmail()
    {
        return fromEmail;
    }

    public long getInvitationDate()
    {
        return invitationDate;
    }

    /**
        Determines from reminder date fields how many reminders there are.
    */
    public int getReminderCount()
    {
        // The highest set reminder wins, not the number of set reminders. For example, with only
        // reminder1Date and reminder3Date positive, the count is 3.
        int length = 0;
        if( 0L < reminder1Date )  length = 1;
        if( 0L < reminder2Date )  length = 2;
        if( 0L < reminder3Date )  length = 3;
        if( 0L < reminder4Date )  length = 4;
        if( 0L < reminder5Date )  length = 5;

        return length;
    }

    /**
        Returns the content type of this invitation.
    */
    public String getContentType()
    {
        return contentType;
    }

    public String getInvitationSubject()
    {
        return invitationSubject;
    }

    public String getInvitationMessage()
    {
        return invitationMessage;
    }

    public String getReminderSubject()
    {
        return reminderSubject;
    }

    public String getReminderMessage()
    {
        return reminderMessage;
    }


    public String getLastReminderMessage()
    {
        return lastReminderMessage;
    }

    public void setLastReminderMessage(String reminderMessage)
    {
        this.lastReminderMessage = reminderMessage;
    }

    public String getLastReminderSubject()
    {
        return lastReminderSubject;
    }

    public void setLastReminderSubject(String reminderSubject)
    {
        this.lastReminderSubject = reminderSubject;
    }



    /**
        Returns the list of send-dates defined: the invitation date followed
        by one date per reminder.
    */
    public long[] getSendDates()
    {
        int reminderCount = getReminderCount();
        // The length is 1 plus the reminder count. With reminders 1 and 3 set, the result is
        // {invitation, r1, 0, r3}, since the unset reminder2Date is copied as 0.
        long[] sendDates = new long[1+getReminderCount()];
        sendDates[0] = invitationDate;
        if( reminderCount > 0 ) sendDates[1] = reminder1Date;
        if( reminderCount > 1 ) sendDates[2] = reminder2Date;
        if( reminderCount > 2 ) sendDates[3] = reminder3Date;
        if( reminderCount > 3 ) sendDates[4] = reminder4Date;
        if( reminderCount > 4 ) sendDates[5] = reminder5Date;

        return sendDates;
    }
    /**
        Sets the dates when each message should be transmitted.
        The parameter array must have at least 1 number (the invitation date) and
        no more than 6 (up to and including 5 reminders).

        @param sendDates the array of dates.
    */
    public void setSendDates( long[] sendDates )
    {
        // Accepts 1 to 6 dates. A null or out-of-range array throws IllegalArgumentException
        // before any field changes.
        if( sendDates == null || sendDates.length < 1 || sendDates.length > 6 ) {
            throw new IllegalArgumentException( StringTable.get(375240) );
        }

        invitationDate = sendDates[0];

        // Slots past the array's end keep their current values; a shorter array does not reset
        // them to 0. For example, {t0, t1} after five reminders leaves reminders 2 to 5 as they
        // were.
        if( sendDates.length > 1 ) reminder1Date = sendDates[1];
        if( sendDates.length > 2 ) reminder2Date = sendDates[2];
        if( sendDates.length > 3 ) reminder3Date = sendDates[3];
        if( sendDates.length > 4 ) reminder4Date = sendDates[4];
        if( sendDates.length > 5 ) reminder5Date = sendDates[5];
    }


    /**
        Gets the first reminder date.
    */
    public long getReminder1Date()
    {
        return reminder1Date;
    }

    /**
        Sets the first reminder date.
    */
    public void setReminder1Date( long reminder )
    {
        reminder1Date = reminder;
    }

    /**
        Gets the second reminder date.
    */
    public long getReminder2Date()
    {
        return reminder2Date;
    }

    /**
        Sets the second reminder date.
    */
    public void setReminder2Date( long reminder )
    {
        reminder2Date = reminder;
    }

    /**
        Gets the third reminder date.
    */
    public long getReminder3Date()
    {
        return reminder3Date;
    }

    /**
        Sets the third reminder date.
    */
    public void setReminder3Date( long reminder )
    {
        reminder3Date = reminder;
    }

    /**
        Gets the fourth reminder date.
    */
    public long getReminder4Date()
    {
        return reminder4Date;
    }

    /**
        Sets the fourth reminder date.
    */
    public void setReminder4Date( long reminder )
    {
        reminder4Date = reminder;
    }

    /**
        Gets the fifth reminder date.
    */
    public long getReminder5Date()
    {
        return reminder5Date;
    }

    /**
        Sets the fifth reminder date.
    */
    public void setReminder5Date( long reminder )
    {
        reminder5Date = reminder;
    }



    // Extra methods.



    /**
        Returns survey id.
    */
    public long getSurveyId()
    {
        return surveyId;
    }

    /**
        For internal use only, package wide.
    */
    protected void setSurveyId( long newId )
    {
        surveyId = newId;
    }

    /**
        Get the time the invitation was sent out.
    */
    public long getInvitationSentDate()
    {
        return invitationSentDate;
    }

    /**
        Get the time the first reminder was sent out.
    */
    public long getReminder1SentDate()
    {
        return reminder1SentDate;
    }

    /**
        Get the time the second reminder was sent out.
    */
    public long getReminder2SentDate()
    {
        return reminder2SentDate;
    }

    /**
        Get the time the third reminder was sent out.
    */
    public long getReminder3SentDate()
    {
        return reminder3SentDate;
    }

    /**
        Get the time the fourth reminder was sent out.
    */
    public long getReminder4SentDate()
    {
        return reminder4SentDate;
    }

    /**
        Get the time the fifth reminder was sent out.
    */
    public long getReminder5SentDate()
    {
        return reminder5SentDate;
    }

    /**
        Adds invitees to the database from a file.
        A LockException is thrown if the survey is locked by another user.

        @exception InvitationException some sort of file format error.
    */
    public void addInvitees( User user, File inputFile, String contentType )
        throws LockException, SurveySystemException, InvitationException
    {
        // The lock is checked and the file is validated and copied before the task is created. The
        // task receives the copy, not inputFile.
        File temporaryFile = prepareInviteeFile(user, inputFile, contentType);
        try {
            // The last argument is false here and true in addInviteesInThread; the returned id is
            // ignored here.
            InvitationManager.getInstance().createTaskForUser(user.getUserObject(), invitationId, temporaryFile, contentType, false);
        } catch ( Throwable t ) {
            throw new SurveySystemException(t);
        }
    }

    /**
        Adds invitees to the database from a file in a separate thread.
        A LockException is thrown if the survey is locked by another user.

        @exception InvitationException some sort of file format error.
    */
    public long addInviteesInThread( User user, File inputFile, String contentType )
        throws LockException, SurveySystemException, InvitationException
    {
        File temporaryFile = prepareInviteeFile(user, inputFile, contentType);
        try {
            // Returns the id produced by createTaskForUser.
            return InvitationManager.getInstance().createTaskForUser(user.getUserObject(), invitationId, temporaryFile, contentType, true);
        } catch ( Throwable t ) {
            throw new SurveySystemException(t);
        }
    }

    /**
        Checks the lock and the invitee file, then copies the file to a new
        temporary file and returns it.
    */
    private File prepareInviteeFile( User user, File inputFile, String contentType )
            throws LockException, SurveySystemException, InvitationException
    {
        // The lock is checked first, so a survey locked by another user fails before the file is
        // read or copied.
        checkNotLockedByOther ();
        String tok = null;
        try {
            // A non-null result becomes an InvitationException with that text; null means the file
            // was accepted.
            tok = InvitationTemplates.readInviteeFile(inputFile, contentType, StringTable.get(74851));
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }

        if( tok != null ) throw new InvitationException( tok );

        File tempFile;
        try {
            // The file is copied to a uniquely named file so the task works on its own copy of
            // inputFile.
            tempFile = FileStorage.createUniqueFile();
            FileStorage.copyFile( inputFile, tempFile );
        } catch (Throwable t) {

            throw new SurveySystemException( t );
        }
        return tempFile;
    }

    /**
        Adds one invitee. The invitation id must not be negative.
        A LockException is thrown if the survey is locked by another user.

        @param email the email address.
        @param name the name of the invitee.
    */
    public void addInvitee( String email, String name, HashMap attributes )
        throws LockException, SurveySystemException
    {
        // Both arguments are validated before the lock check and before anything is written.
        if( !Utilities.isValidEmail( email )) throw new IllegalArgumentException( StringTable.get(375195) + email );
        // An invitationId of 0 passes this check; only negative ids are rejected.
        if( invitationId < 0 ) throw new IllegalArgumentException( StringTable.get(375219) );

        checkNotLockedByOther();

        try {
            com.bridalix.survey.business.invitation.Invitee inv = new com.bridalix.survey.business.invitation.Invitee();
            inv.setEmail( email );
            inv.setName( name );
            inv.setAttributes( attributes );
            inv.generateToken();
            inv.setInviteeId( invitationId );

            InviteeDao dbInvitee = new InviteeDao();
            dbInvitee.assignEntry( inv, invitationId );

        } catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

    /**
        Delete ALL invitees from the database.
        A LockException is thrown if the survey is locked by another user.
    */
    public void deleteInvitees()
        throws LockException, SurveySystemException
    {
       // Removes every invitee of this invitation, but only after the lock check passes.
       checkNotLockedByOther();

        try {
            loadBusinessInvitation().deleteAllInvitees();
        } catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

    /**
        Delete ALL listed invitees from the database.
        A LockException is thrown if the survey is locked by another user.
    */
    public void deleteInvitees(long[] ids)
        throws LockException, SurveySystemException
    {
        checkNotLockedByOther();

        try {
            loadBusinessInvitation().deleteInvitees(ids);
        } catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

   /**
        Update one invitee in the database.

        @param name the name of the invitee.
        @param email the email address.
    */
    public void updateInvitee( long inviteeId, String name, String email )
        throws LockException, SurveySystemException, IllegalArgumentException
    {
       // Only the address is checked here. The record is then loaded, changed and saved through
       // the business Invitation.
       if( !Utilities.isValidEmail( email )) throw new IllegalArgumentException( StringTable.get(375195) + email );

        try {

            com.bridalix.survey.business.invitation.Invitee invitee
                = com.bridalix.survey.business.invitation.Invitation.loadInvitation( inviteeId );
            invitee.setEmail( email );
            invitee.setName( name );
            com.bridalix.survey.business.invitation.Invitation.saveInvitation( invitee );

        } catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

   /**
        Get invitee from the database.

        @param inviteeId invitee id.
    */
    public Invitee getInvitee( long inviteeId )
        throws SurveySystemException
    {
        try {

            com.bridalix.survey.business.invitation.Invitee inv =
                com.bridalix.survey.business.invitation.Invitation.loadInvitee( surveyId, inviteeId );
            // Wraps the loaded record in an API Invitee; copy then fills in the remaining fields
            // from it.
            Invitee invitee = new Invitee(surveyId, invitationId, inviteeId);
            invitee.copy(inv);
            return invitee;
        } catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

   /**
        Get invitee ids for all invitees for this invitation
    */
    public long[] getInviteeIds()
        throws SurveySystemException
    {
        try {
            // One id per listed invitee, in list order; an empty list gives an empty array.
            ArrayList list = loadBusinessInvitation().listInvitees();

            long[] ids = new long[list.size()];
            for (int i = 0; i < list.size(); i++) {
                com.bridalix.survey.business.invitation.Invitee invitee = (com.bridalix.survey.business.invitation.Invitee)list.get(i);
                ids[i] = invitee.getInvitationId();
            }
            return ids;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

    /**
        Returns the invitee count of this invitation.
     */
    public long getInviteeCount()
        throws SurveySystemException
    {
        try {
            // Delegates to countOpenInvitees on a freshly loaded business invitation.
            return loadBusinessInvitation().countOpenInvitees();
        } catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

    /**
        Returns the task status for this invitation.
    */
    public String getTaskStatus()
        throws SurveySecurityException, SurveySystemException
    {
        // Both loads sit outside the try, so their SurveySystemException or
        // SurveySecurityException propagates without being wrapped.
        com.bridalix.survey.business.invitation.Invitation    inv = loadBusinessInvitation();

        Survey survey = SurveyManager.getBusinessSurvey( owner, surveyId );
        try {
            return InvitationManager.getInstance().getStatus( owner, survey, inv );
        } catch ( Throwable t ) {
            throw new SurveySystemException(t);
        }
    }


    /**
     * This class keeps no cached business object. These three methods are no-ops with the same
     * signatures as in Folder.
     */
    public boolean hasBusinessObject()
    {
        return false;
    }

    public void keepBusinessObject()
        throws SurveySystemException
    {}

    public void releaseBusinessObject()
    {}


    // private methods


    /**
        Checks that the survey is not locked by another user. The steps are:
        1) Get the Name2 of the Survey (which is the user name of the lock owner).
        2) Get the lock owner User from the registry.
        3) If this is not null, then the survey IS locked.
        3b) If this is null, then the survey IS NOT locked.
        4) If locked, compare the userId of the lock owner with the userId of the
        owner. If they differ, a LockException is thrown.
    */
    private void checkNotLockedByOther()
            throws LockException, SurveySystemException
    {
        // The survey's Name2 is treated as the lock owner's user name. No matching user means the
        // survey is not locked.
        try {

            Survey mySurvey;
            // 1
            mySurvey = SurveyManager.getBusinessSurvey( owner, surveyId );
            // 2
            com.bridalix.survey.business.User lockOwner = UserRegistry.getInstance().getUser(mySurvey.getName2());
            // 3+4
            if( lockOwner != null ) {
                // A lock held by the owner itself is allowed; only another user's lock throws.
                if( lockOwner.getUserId() != owner.getUserId()) {
                    String error = StringTable.get(375128) + invitationId
                        + StringTable.get(375157) + surveyId
                        + StringTable.get(375167);
                   throw new LockException( error );
                }
            }
        }
        catch( LockException t ) {

            // Rethrown unchanged so that the Throwable handler below does not wrap it as
            // SurveySystemException.
            throw t;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

    /**
        Retrieves up-to-date business Invitation.
    */
    private com.bridalix.survey.business.invitation.Invitation loadBusinessInvitation()
        throws SurveySystemException
    {
        try {
            // Loaded fresh on every call; nothing is cached.
            return InvitationManager.getInstance().getInvitation(owner, invitationId);
        }
        catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }
}
