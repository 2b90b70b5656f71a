/*
 * Plugin-side snapshot of one invitee of an invitation, holding ids, name, email, send data,
 * status and a map of string attributes. The constructors set only the ids and, optionally, the
 * name and email. copy then fills the remaining fields from a business invitee. Later changes to
 * that business object are not reflected here.
 */
package com.bridalix.survey.plugin.api;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Invitee
{
    public static final int INVITATION_PENDING = 0;
    public static final int INVITATION_SENT = 1;
    public static final int REMINDER_SENT = 2;
    public static final int INVITATION_SEND_ERROR = 3;
    public static final int REMINDER_ERROR = 4;
    public static final int INVALID_EMAIL_ADDRESS = 5;

    private long    surveyId;
    private long    invitationId;
    private long    inviteeId;
    private String  inviteeName;
    private String  inviteeEmail;
    private long    sentDate;
    private int     reminderCount;
    private int     status;
    private long    respondentId;
    private String  idKey;
    private HashMap attributes;

    protected Invitee( long surveyId, long inviteeId )
    {
        this.surveyId = surveyId;
        this.inviteeId = inviteeId;
        // Every constructor creates the map, so the attribute methods never meet a null map.
        attributes = new HashMap();
    }

    protected Invitee( long surveyId, long invitationId, long inviteeId )
    {
        this.surveyId = surveyId;
        this.invitationId = invitationId;
        this.inviteeId = inviteeId;
        attributes = new HashMap();
    }

    protected Invitee( long surveyId, long invitationId, long inviteeId, String inviteeName, String inviteeEmail )
    {
        this.surveyId = surveyId;
        this.invitationId = invitationId;
        this.inviteeId = inviteeId;
        this.inviteeName = inviteeName;
        this.inviteeEmail = inviteeEmail;
        attributes = new HashMap();
    }

    protected void setInviteeName( String in )
    {
        inviteeName = in;
    }


    protected void setInviteeEmail( String in )
    {
        inviteeEmail = in;
    }

    /**
        Get the ID-key used in the email invite
     */
    public String getIdKey()
    {
        return idKey;
    }

    public long getInvitationId()
    {
        return invitationId;
    }

    public long getSurveyId()
    {
        return surveyId;
    }

    public long getInviteeId()
    {
        return inviteeId;
    }

    public String getInviteeName()
    {
        return inviteeName;
    }
    public String getInviteeEmail()
    {
        return inviteeEmail;
    }

    public long getSentDate()
    {
        return sentDate;
    }
    public int getReminderCount()
    {
        return reminderCount;
    }

    public int getStatus()
    {
        return status;
    }

    public long getRespondentId()
    {
       return respondentId;
    }

    /**
        For-internal-use only method for setting attributes
    */
    protected void setAttribute( String name, String value )
    {
        // Null names are ignored; a null value is stored and reads back as null.
        if( name != null ) attributes.put( name, value );
    }

    public String getAttribute( String name )
    {
        // Values are cast to String. Both writers here, setAttribute and copy, store only strings
        // or null.
        if( name != null ) return (String)attributes.get( name );
        return null;
    }

    public HashMap getAttributes()
    {
        // Returns the live map, not a copy: callers that modify it change this invitee's
        // attributes.
        return attributes;
    }

    protected void copy( com.bridalix.survey.business.invitation.Invitee invitee )
    {
        invitationId    = invitee.getInviteeId();
        inviteeName     = copyString(invitee.getName());
        inviteeEmail    = copyString(invitee.getEmail());
        sentDate        = invitee.getInviteTime();
        reminderCount   = invitee.getAttempts();
        status          = invitee.getStatus();
        respondentId    = invitee.getSentTime();

        // Without a token the previous idKey is kept, which for a fresh object is null.
        if( invitee.getToken() != null )
            idKey = copyString(invitee.getToken());

        // Business attributes are merged into the existing map. Matching keys are overwritten, and
        // keys set earlier through setAttribute that the business object lacks are kept.
        if( invitee.hasAttributes() ) {
            HashMap hash = invitee.getAttributes();
            Set keys = hash.keySet();
            Iterator i = keys.iterator();
            while( i.hasNext()) {
                String key = (String)i.next();
                // Keys and values are cast to String, so a non-string entry in the business map
                // throws ClassCastException.
                attributes.put( copyString(key), copyString((String)hash.get( key )));
            }
        }
    }

    private String copyString( String t )
    {
        if( t == null ) return null;

        // Yields a separate String object with equal content, so this snapshot shares no string
        // instances with the business invitee.
        return new String( t );
    }
}
