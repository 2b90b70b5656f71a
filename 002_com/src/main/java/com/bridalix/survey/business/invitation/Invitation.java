/*
 * Holds one invitation's message parts and the send and response times of its six stages, and
 * answers scheduling questions about them: which stage was reached, whether a message is due, when
 * the next reminder falls and where a submitted response belongs. getSentTime and getRespondedTime
 * map a stage index from 0 to 5 onto the paired fields so that loops can walk them, and a time of
 * 0 marks a stage as not sent or not answered. The persistence and counting calls each build a
 * fresh InvitationDao and pass this object's invitationId, or the given id, straight through, with
 * no shared state. The two delete methods send a pre-delete event through EventBusManager before
 * calling the DAO delete, so the event always goes out before the rows are removed.
 */
package com.bridalix.survey.business.invitation;

import app.errors.DataAccessException;
import dao.InvitationDao;
import strings.StringTable;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PreInviteeDeleteAllEvent;
import com.bridalix.survey.event.events.PreInviteeDeleteEvent;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.InviteeQuery;
import com.bridalix.survey.util.Logger;

import java.util.ArrayList;

public class Invitation
{
    protected static final Logger log = Logger.getLogger(StringTable.get(111181));

    public static final String KEY_TAG   = "[KEY]";
    public static final String ID_TAG    = "[ID]";
    public static final String REOPEN_TAG= "[REOPEN]";
    public static final String PID_TAG   = "[PID]";

    ////////////////////////////////////////////////////////////////////
    // Stage numbers: 0 is the invitation, 1 to 5 the reminders
    ////////////////////////////////////////////////////////////////////
    public static final int STAGE_1=1;
    public static final int STAGE_2=2;
    public static final int STAGE_3=3;
    public static final int STAGE_4=4;
    public static final int STAGE_5=5;
    /**
     * STAGE_6 is past the last stage index, 5, and serves in this class only as the exclusive
     * upper bound of the stage loops in getNextReminderTime and countPendingStages.
     */
    public static final int STAGE_6=6;

    private long invitationId;
    private String title;
    /**
     * The message parts are kept as PipingString. The String setters wrap their input with
     * createPipingString and the String getters unwrap with the static PipingString.toString,
     * while the ...Piping getters return the stored object itself.
     */
    private PipingString subject;
    private String sender;
    /**
     * This starts as a StringTable entry, so an instance built with the no-argument constructor
     * has a template even if setTemplate is never called.
     */
    private String template= StringTable.get(120497);
    /**
     * sentTime0 to sentTime5 pair with respondedTime0 to respondedTime5 by stage index. Every
     * stage rule below reads 0 as not sent, or for the responded fields as not answered, and
     * treats any positive value as a time comparable with Clock.now().
     */
    private long sentTime0;
    private long sentTime1;
    private long sentTime2;
    private long sentTime3;
    private long sentTime4;
    private long sentTime5;
    private long groupId;
    private long panelId;
    private int status;
    private PipingString body;
    private PipingString greeting;
    private PipingString closing;
    private PipingString signature;
    private PipingString reminderBody;
    private PipingString reminderSubject;
    private long scheduledAt;
    /**
     * Within this class, version is only stored and returned, apart from the debug line in
     * findRespondentIdsByReminder.
     */
    private long version;
    private long respondedTime0;
    private long respondedTime1;
    private long respondedTime2;
    private long respondedTime3;
    private long respondedTime4;
    private long respondedTime5;

    public Invitation()
    {
    }

    public void setInvitationId(long invitationId)
    {
        this.invitationId= invitationId;
    }

    public void setTitle(String title)
    {
        this.title= title;
    }

    public void setSubject(String subject)
    {
        this.subject= PipingString.createPipingString(subject);
    }

    public void setSender(String sender)
    {
        this.sender= sender;
    }

    public void setSentTime0(long sentAt)
    {
        this.sentTime0= sentAt;
    }

    public void setGroupId(long groupId)
    {
        this.groupId= groupId;
    }

    public void setPanelId(long panelId)
    {
        this.panelId= panelId;
    }

    public void setStatus(int status)
    {
        this.status= status;
    }

    public void setTemplate(String template)
    {
        this.template= template;
    }

    public void setBody(String body)
    {
        this.body= PipingString.createPipingString(body);
    }

    public void setGreeting(String greeting)
    {
        this.greeting= PipingString.createPipingString(greeting);
    }

    public void setClosing(String closing)
    {
        this.closing= PipingString.createPipingString(closing);
    }

    public void setReminderBody(String body)
    {
        this.reminderBody= PipingString.createPipingString(body);
    }

    public void setReminderSubject(String subject)
    {
        this.reminderSubject= PipingString.createPipingString(subject);
    }

    public void setSignature(String signature)
    {
        this.signature= PipingString.createPipingString(signature);
    }

    public void setScheduledAt(long time)
    {
        scheduledAt= time;
    }

    public long getInvitationId()
    {
        return invitationId;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubject()
    {
        return PipingString.toString(subject);
    }

    public PipingString getSubjectPiping()
    {
        return subject;
    }

    public String getSender()
    {
        return sender;
    }

    public long getSentTime0()
    {
        return sentTime0;
    }

    public long getGroupId()
    {
        return groupId;
    }

    public long getPanelId()
    {
        return panelId;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Returns the highest reminder index from 1 to 5 that has a positive sent time, and checks
     * each stage on its own. So sentTime3 set while sentTime1 and sentTime2 are 0 still gives 3.
     * sentTime0 is never checked, so a sent invitation with no reminders gives 0.
     */
    public int getStage()
    {
        int stage= 0;

        if (0L<getSentTime1())
            stage= 1;

        if (0L<getSentTime2())
            stage= 2;

        if (0L<getSentTime3())
            stage= 3;

        if (0L<getSentTime4())
            stage= 4;

        if (0L<getSentTime5())
            stage= 5;

        return stage;
    }

    public String getTemplate()
    {
        return template;
    }

    public String getBody()
    {
        return PipingString.toString(body);
    }

    public PipingString getBodyPiping()
    {
        return body;
    }

    public String getGreeting()
    {
        return PipingString.toString(greeting);
    }

    public PipingString getGreetingPiping()
    {
        return greeting;
    }

    public String getClosing()
    {
        return PipingString.toString(closing);
    }

    public PipingString getClosingPiping()
    {
        return closing;
    }

    public String getSignature()
    {
        return PipingString.toString(signature);
    }

    public PipingString getSignaturePiping()
    {
        return signature;
    }

    public long getScheduledAt()
    {
        return scheduledAt;
    }

    /**
     * Sends a PreInviteeDeleteAllEvent carrying invitationId, then has the DAO delete by that id.
     * No id check is made here, so both steps run with whatever invitationId holds. If the send
     * throws, the delete is not reached.
     */
    public void deleteAll() throws DataAccessException
    {
        PreInviteeDeleteAllEvent pe= new PreInviteeDeleteAllEvent(null);

        //////////////////////////////////////////////////////////////////
        // Notify listeners before all invitees of this invitation are deleted
        //////////////////////////////////////////////////////////////////
        pe.setInvitationId(invitationId);

        EventBusManager.instance().send(pe, 3, 2);

        InvitationDao bo= new InvitationDao();

        bo.deleteAll(invitationId);
    }

    /**
     * Nothing is notified or deleted while no invitation id is set. For each id the event goes out
     * before the delete; ids of another invitation's invitees are skipped. An exception stops the
     * loop, and ids handled earlier stay deleted.
     */
    public void deleteInvitees(long[] inviteeIds) throws DataAccessException
    {
        if (invitationId<=0) return;

        // A null array fails on length. Each id costs one DAO lookup, one event and one delete,
        // and each goes through its own InvitationDao.
        for (int i=0; i<inviteeIds.length; i++)
        {
            // only this invitation's own invitees
            if (getInvitation(inviteeIds[i]).getInvitationId() != invitationId) continue;

            PreInviteeDeleteEvent pe= new PreInviteeDeleteEvent(null);

            ////////////////////////////////////////////////////////////////
            // Notify listeners before the invitee is deleted
            ////////////////////////////////////////////////////////////////
            pe.setInvitationId(invitationId);

            pe.setInviteeId(inviteeIds[i]);

            EventBusManager.instance().send(pe, 3, 1);

            InvitationDao bo= new InvitationDao();

            bo.deleteInvitation(inviteeIds[i]);
        }
    }

    /**
     * The static pass-throughs below need no Invitation instance. Each creates its own
     * InvitationDao and returns the DAO result unchanged.
     */
    public static void addInvitation(Invitee invitee) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        bo.addInvitation(invitee);
    }

    public static Invitee getInvitation(long inviteeId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.getInvitation(inviteeId);
    }

    public static Invitee findByIdInSurvey(long surveyId, long inviteeId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.findByIdInSurvey(surveyId, inviteeId);
    }

    public static long getRespondentId(long inviteeId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.getRespondentId(inviteeId);
    }

    public static long countUnsent(long invitationId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.countUnsent(invitationId);
    }

    public static long countPending(long invitationId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.countPending(invitationId);
    }

    public static long countResponded(long invitationId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        // countResponded and countUnresponded use the same DAO query and differ only in the
        // responded flag, true here and false below.
        return bo.countByRespondedFlag(invitationId, true);
    }

    public static long countUnresponded(long invitationId) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.countByRespondedFlag(invitationId, false);
    }

    public long countByStatus(String status) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        // Counts by status string within this object's invitationId, which is passed to the DAO
        // without a positive-id check.
        return bo.countByStatus(invitationId, status);
    }

    public ArrayList listInvitations() throws DataAccessException
    {
        // Returns null rather than an empty list when no positive invitationId is set, so callers
        // must check for null. The paged variant below makes no id check and passes start and
        // count through unchanged.
        if (invitationId<=0) return null;

        InvitationDao bo= new InvitationDao();

        return bo.listInvitations(invitationId);
    }

    public ArrayList listInvitationsPage(int start, int count) throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        return bo.listInvitationsPage(invitationId, start, count);
    }

    ////////////////////////////////////////////////////////////////////
    // Returns the number of invitees for this invitation,
    // or 0 when no invitation id is set.
    ////////////////////////////////////////////////////////////////////
    public long countInvitees() throws DataAccessException
    {
        if (invitationId<=0) return 0L;

        InvitationDao bo= new InvitationDao();

        return bo.countInvitees(invitationId);
    }

    public InviteeQuery findRespondentIdsByReminder(int stage) throws DataAccessException
    {
        // The debug line is written before the id check, so it still appears when null is returned
        // for an id of 0 or below.
        log.debug(StringTable.get(119442)+invitationId+StringTable.get(119492)+version);

        if (invitationId<=0) return null;

        InvitationDao bo= new InvitationDao();

        return bo.findRespondentIdsByReminder(invitationId, stage);
    }

    public long countInvitations() throws DataAccessException
    {
        InvitationDao bo= new InvitationDao();

        // Passes invitationId to the DAO without the positive-id check that countInvitees and
        // listInvitations make.
        return bo.countInvitations(invitationId);
    }

    public String getReminderSubject()
    {
        return PipingString.toString(reminderSubject);
    }

    public String getReminderBody()
    {
        return PipingString.toString(reminderBody);
    }

    public PipingString getReminderSubjectPiping()
    {
        return reminderSubject;
    }

    public PipingString getReminderBodyPiping()
    {
        return reminderBody;
    }

    /**
     * These overloads store the given PipingString as is, without the createPipingString wrapping
     * that the String setters apply.
     */
    public void setReminderSubject(PipingString subject)
    {
        this.reminderSubject= subject;
    }

    public void setReminderBody(PipingString body)
    {
        this.reminderBody= body;
    }


    public long getSentTime1()
    {
        return sentTime1;
    }

    public long getSentTime2()
    {
        return sentTime2;
    }

    public long getSentTime3()
    {
        return sentTime3;
    }

    public long getSentTime4()
    {
        return sentTime4;
    }

    public long getSentTime5()
    {
        return sentTime5;
    }

    public void setSentTime1(long sentTime1)
    {
        this.sentTime1= sentTime1;
    }

    public void setSentTime2(long sentTime2)
    {
        this.sentTime2= sentTime2;
    }

    public void setSentTime3(long sentTime3)
    {
        this.sentTime3= sentTime3;
    }

    public void setSentTime4(long sentTime4)
    {
        this.sentTime4= sentTime4;
    }

    public void setSentTime5(long sentTime5)
    {
        this.sentTime5= sentTime5;
    }

    public long getRespondedTime1()
    {
        return respondedTime1;
    }

    public void setRespondedTime1(long respondedTime1)
    {
        this.respondedTime1= respondedTime1;
    }

    public long getRespondedTime2()
    {
        return respondedTime2;
    }

    public void setRespondedTime2(long respondedTime2)
    {
        this.respondedTime2= respondedTime2;
    }

    public long getRespondedTime3()
    {
        return respondedTime3;
    }

    public void setRespondedTime3(long respondedTime3)
    {
        this.respondedTime3= respondedTime3;
    }

    public long getRespondedTime4()
    {
        return respondedTime4;
    }

    public void setRespondedTime4(long respondedTime4)
    {
        this.respondedTime4= respondedTime4;
    }

    public long getRespondedTime5()
    {
        return respondedTime5;
    }

    public void setRespondedTime5(long respondedTime5)
    {
        this.respondedTime5= respondedTime5;
    }

    public long getRespondedTime0()
    {
        return respondedTime0;
    }

    public void setRespondedTime0(long respondedTime0)
    {
        this.respondedTime0= respondedTime0;
    }

    public long getNextReminderTime()
    {
        // Finds the highest stage with a response, or -1 if none, and returns 0 if that stage is
        // 5. Otherwise it looks among the later stages for the highest one already sent before
        // now. Example: respondedTime0=50, sentTime1=500, sentTime2=2000 and now=1000 give stage 0
        // as the last answered; stage 1 then qualifies and stage 2 does not, so 500 is returned.
        if (log.isDebugEnabled())
            TaskLogger.log(this, StringTable.get(112934), log);

        long now= com.bridalix.survey.util.Clock.now();

        int lastSentReponseAt= -1;

        // The downward scan stops at its first hit, so only the highest answered stage counts,
        // even when lower stages have no response.
        for (int i=Invitation.STAGE_5; 0<=i; i--)
        {
            if (0L<getRespondedTime(i))
            {
                lastSentReponseAt= i;
                break;
            }
        }
        //////////////////////////////////////////////////////////////////
        // Already reached the last reminder
        //////////////////////////////////////////////////////////////////
        if (lastSentReponseAt==Invitation.STAGE_5)
        {
            return 0;
        }

        int nextSendAt= -1;

        for (int i=lastSentReponseAt+1; i<Invitation.STAGE_6; i++)
        {
            // The loop has no break, so when several stages were sent before now, the highest of
            // them wins.
            if (getSentTime(i)<now && 0L<getSentTime(i))
            {
                nextSendAt= i;
            }
        }

        // When no later stage was sent before now, this returns the time of the stage right after
        // the last answered one, which may lie ahead or be 0. With now=400 in the example above it
        // gives sentTime1=500. With nothing sent or answered it gives sentTime0, which is then 0.
        if (nextSendAt==-1) return getSentTime(lastSentReponseAt+1);

        return getSentTime(nextSendAt);
    }

    public int countRespondedStages()
    {
        // Counts reminder stages 1 to 5 that have a response, then takes one off when stage 0 has
        // none; stage 0 itself is never added. Example: responses at stages 1 and 2 only give 2,
        // minus 1, so 1. Adding a response at stage 0 keeps the result at 2.
        int count= 0;

        if (0L<getRespondedTime1()) count++;
        if (0L<getRespondedTime2()) count++;
        if (0L<getRespondedTime3()) count++;
        if (0L<getRespondedTime4()) count++;
        if (0L<getRespondedTime5()) count++;

        if (0L==getRespondedTime0() && 0<count)
            count--;

        return count;
    }

    public int countPendingStages()
    {
        // Counts the stages after the highest answered one that have a positive sent time, without
        // comparing them against the clock. Example with no responses: sentTime0=100,
        // sentTime1=100 and sentTime2=300 count stage 0, skip stage 1 as equal to stage 0, and
        // count stage 2, giving 2.
        if (log.isDebugEnabled())
            TaskLogger.log(this, StringTable.get(112858), log);

        int lastSentReponseAt= -1;
        int count= 0;

        for (int i=Invitation.STAGE_5; 0<=i; i--)
        {
            if (0L<getRespondedTime(i))
            {
                lastSentReponseAt= i;
                break;
            }
        }

        for (int i=lastSentReponseAt+1; i<Invitation.STAGE_6; i++)
        {
            if (0L<getSentTime(i))
            {
                ///////////////////////////////////////////////////////////////
                // Same sent time could happen when the two messages
                // are sent to respondent at the same time
                ///////////////////////////////////////////////////////////////
                if (0<i && getSentTime(i-1)==getSentTime(i))
                {
                    continue;
                }
                count++;
            }
        }

        log.debug(StringTable.get(112888)+count);

        return count;
    }

    //////////////////////////////////////////////////////////////////////////
    // Determines whether the invitation or a reminder message is due to
    // be sent, based on the sentTime and respondedTime already set.
    //////////////////////////////////////////////////////////////////////////
    public boolean isDueForSend()
    {
        if (log.isDebugEnabled())
            TaskLogger.log(this, StringTable.get(112762), log);

        boolean isFirstReminder= false;
        long now= Clock.now();
        // countDueStages counts the stages whose send time is still ahead of now: 0 means none is
        // scheduled ahead and 1 means exactly one is.
        int pendingStage= countDueStages(now);

        if (pendingStage==Invitation.STAGE_1)
            isFirstReminder= true;

        ////////////////////////////////////////////////////////////////
        // Check if it should be sent
        ////////////////////////////////////////////////////////////////
        boolean responded= hasRespondedBefore(now);

        // True in two cases: the last stage sent before now has a response and exactly one stage
        // is ahead, or it has none and no stage is ahead. Example: now=500, sentTime0=100,
        // respondedTime0=150 and sentTime1=600 give one stage ahead plus a response, so true. With
        // every time at 0, no stage is ahead and hasRespondedBefore is false, so it also returns
        // true.
        if (responded && isFirstReminder)      //Need to send first reminder
        {
            log.debug(StringTable.get(112789));
            return true;
        }
        else if (!responded && pendingStage==0)         //Need to send invitation
        {
            log.debug(StringTable.get(112789));
            return true;
        }
        log.debug(StringTable.get(112823));
        return false;
    }

    public long countByStatusDefault() throws DataAccessException
    {
        // Same count as countByStatus, with a fixed status string read from StringTable and this
        // object's invitationId passed unchecked.
        return countByStatus(StringTable.get(112756));
    }

    public long getSentTime(int stage)
    {
        // Any index outside 0 to 5 falls through to 0, which callers read as not sent.
        switch (stage)
        {

            case 0:
                return sentTime0;

            case 1:
                return sentTime1;

            case 2:
                return sentTime2;

            case 3:
                return sentTime3;

            case 4:
                return sentTime4;

            case 5:
                return sentTime5;

        }

        return 0L;
    }

    public long getRespondedTime(int stage)
    {
        // Same mapping for response times. hasRespondedBefore relies on index -1 returning 0 when
        // no stage was sent before now.
        switch (stage)
        {

            case 0:
                return respondedTime0;

            case 1:
                return respondedTime1;

            case 2:
                return respondedTime2;

            case 3:
                return respondedTime3;

            case 4:
                return respondedTime4;

            case 5:
                return respondedTime5;

        }

        return 0L;
    }

    ////////////////////////////////////////////////////////////////////
    // Records a response: the latest stage sent no later than the
    // submitted time and not yet answered gets the submitted time
    ////////////////////////////////////////////////////////////////////
    public void markResponded(long submittedTime)
    {
        if (log.isDebugEnabled())
            TaskLogger.log(this, StringTable.get(112658)+submittedTime, log);

        int stage;

        // Walks down from stage 5 and stops at the first stage that already has a response,
        // recording nothing in that case. Stages never sent, or sent after submittedTime, are
        // passed over. Example with sentTime0=100, sentTime1=200 and no responses:
        // submittedTime=250 goes to stage 1, 150 goes to stage 0, and 50 reaches the warning.
        for (stage= Invitation.STAGE_5; stage>=0; stage--)
        {
            boolean isSent= (0L<getSentTime(stage));
            boolean sentBeforeResponded= (getSentTime(stage)<=submittedTime);
            boolean notYetAnswered= (0L==getRespondedTime(stage));
            boolean prevAllAnswered= !notYetAnswered;

            if (prevAllAnswered) return;         //No need to try. Actually could only go one more level

            if (isSent && sentBeforeResponded && notYetAnswered)
            {
                setRespondedTime(stage, submittedTime);
                return;
            }
        }

        // Reached only when no stage has a response and none was sent at or before submittedTime.
        log.warn(StringTable.get(112701));
    }

    public boolean allSentAnswered()
    {
        // Walks up from stage 0. It returns false at the first stage sent without a response and
        // true at the first stage with neither time set, so later stages are never looked at. A
        // stage that was answered but not sent is passed over. Example: stages 0 and 1 sent and
        // answered, stage 2 empty, stage 3 sent and unanswered gives true.
        for (int i=0; i<6; i++)
        {
            long sentAt= getSentTime(i);
            long respondedAt= getRespondedTime(i);

            if (sentAt>0L && respondedAt==0L)
                return false;

            if (sentAt==0L && respondedAt==0L)
                return true;
        }

        return true;
    }

    public int countSentStages()
    {
        int sentCount= 0;

        // Stops at the first gap, so sentTime0, sentTime1 and sentTime3 set with sentTime2 at 0
        // give 2. Unlike getStage, this includes stage 0.
        for (int i=0; i<6; i++)
        {
            if (0L==getSentTime(i))
                break;

            sentCount++;
        }

        return sentCount;
    }

    private void setRespondedTime(int stage, long submittedTime)
    {
        // Only markResponded calls this in this class, always with an index from 0 to 5, so the
        // default branch just logs the index and the invitation id.
        switch (stage)
        {
            case 0:
                setRespondedTime0(submittedTime);
                break;

            case 1:
                setRespondedTime1(submittedTime);
                break;

            case 2:
                setRespondedTime2(submittedTime);
                break;

            case 3:
                setRespondedTime3(submittedTime);
                break;

            case 4:
                setRespondedTime4(submittedTime);
                break;

            case 5:
                setRespondedTime5(submittedTime);
                break;

            default:
                log.warn(StringTable.get(112602)+stage+StringTable.get(112644)+getInvitationId());
                return;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // Returns true if the last stage sent before the given time
    // has a response.
    ///////////////////////////////////////////////////////////////////////
    private boolean hasRespondedBefore(long now)
    {
        int gap= -1;

        // Takes the highest stage index with a positive send time before now, then checks that
        // stage for a response. When no stage was sent before now, gap stays -1 and
        // getRespondedTime returns 0, giving false.
        for (int i=0; i<6; i++)
        {
            long sentAt= getSentTime(i);

            if (0L<sentAt && sentAt<now)
                gap= i;
        }

        if (0L<getRespondedTime(gap))
            return true;

        return false;
    }

    ///////////////////////////////////////////////////////////////////////
    // Counts the stages that have a sent time after the given time,
    // have no response yet and come later than the previous stage.
    ///////////////////////////////////////////////////////////////////////
    private int countDueStages(long now)
    {
        // Each stage is tested on its own, so a stage can count even when an earlier one did not.
        // A reminder must also be later than the stage just before it, which holds for any
        // positive time when that earlier stage is 0. Example: now=500 with sentTime0=100 and
        // sentTime1=600, both unanswered, counts only stage 1, giving 1.
        int count= 0;

        // Invitation
        if (sentTime0>0 &&
                respondedTime0==0 &&
                now<sentTime0)
            count++;

        // Reminder 1
        if (sentTime1>0 &&
                respondedTime1==0 &&
                now<sentTime1 &&
                sentTime0<sentTime1)
            count++;

        // Reminder 2
        if (sentTime2>0 &&
                respondedTime2==0 &&
                now<sentTime2 &&
                sentTime1<sentTime2)
            count++;

        // Reminder 3
        if (sentTime3>0 &&
                respondedTime3==0 &&
                now<sentTime3 &&
                sentTime2<sentTime3)
            count++;

        // Reminder 4
        if (sentTime4>0 &&
                respondedTime4==0 &&
                now<sentTime4 &&
                sentTime3<sentTime4)
            count++;

        // Reminder 5
        if (sentTime5>0 &&
                respondedTime5==0 &&
                now<sentTime5 &&
                sentTime4<sentTime5)
            count++;

        if (log.isDebugEnabled())
            TaskLogger.log(this, StringTable.get(111208)+count, log);

        return count;
    }

    public long getVersion()
    {
        return version;
    }

    public void setVersion(long version)
    {
        this.version= version;
    }

}
