/*
 * Mails survey invitations in two ways. sendInvitations walks an Invitation's invitee list on the
 * caller's thread and picks initial, reminder or escalation text for each invitee. The three
 * public sendTo methods instead start an InvitationSenderThread, which looks up invitee ids and
 * sends on a low-priority daemon thread. Both paths render piping strings per invitee and end in
 * sendToInvitee, which builds a MIME message through the shared MailSender, delivers it and saves
 * the outcome back on the invitee. The stopRequested flag is polled before each invitee, so
 * requestStop halts every loop of this instance between sends. A thread needs its mode set and,
 * outside MODE_IDS, its invitation set before start.
 */
package com.bridalix.survey.business.invitation;

import errors.SurveyException;

import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PanelistInvitedEvent;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.MessageCreationException;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.ValidationException;
import com.bridalix.survey.view.survey.PipingRenderer;

import app.survey.store.InviteeDao;
import strings.StringTable;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Sends invitation e-mails to invitees on a background thread and records the
 * result of each send attempt on the invitee.
 */
public class InvitationSender {

    private final static String keyPrefix = "&k";
    private final static String idKeyPrefix = "&i";
    static final Logger logger = Logger.getLogger(StringTable.get(1698));

    /**
     * Invite types passed to sendToInvitee; TYPE_SKIP is both the no-send result of
     * determineInviteType and the type used for plain id-list mailings.
     */
    private final static int TYPE_REMINDER = 1;
    private final static int TYPE_INITIAL  = 2;
    private final static int TYPE_ESCALATION = 3;
    /**
     * Thread modes; run uses the mode to decide which invitee ids are looked up and which type
     * they are mailed as.
     */
    private final static int MODE_IDS = 1;
    private final static int MODE_BY_STATUS = 2;
    private final static int MODE_SURVEY = 3;
    private final static int TYPE_SKIP = 4;
    
    /**
     * Set by requestStop and polled before each invitee by every send loop of this instance,
     * including the loops run on its sender threads.
     */
    boolean stopRequested = false;
    /**
     * One MailSender built with the system encoding and shared by every send from this instance,
     * on any thread.
     */
    MailSender mailSender = new MailSender(SystemGlobals.getCharacterEncoding());
    
    
    /** 
     * Send an invitation to a list of invitee ids. 
     * 
     * @param context the survey context that the E-Mail is being sent from.
     * @param ids the list of invitee ids.
     * @param name the from: name attribute.
     * @param subject the message subject line.
     * @param bodyTemplate the message body.  
     */
    public void sendToInviteeIds(Survey context, long[] ids, String name, String subject, 
            String bodyTemplate, String htmlTemplate, String textTemplate) {
        
        // Returns as soon as the thread starts; the ids array is stored as given and read later on
        // that thread.
        InvitationSenderThread task = new InvitationSenderThread(context, ids, name, subject, 
                bodyTemplate, htmlTemplate, textTemplate);

        task.setMode(MODE_IDS);
        // Overrides the NORM_PRIORITY - 1 set in the thread constructor, so mailing runs just
        // above minimum priority.
        task.setPriority(Thread.MIN_PRIORITY + 1);
        task.start();
        
    }
    
    /**
     * Sends reminders to the invitees of the invitation, selected by response.
     * 
     * @throws SurveyException 
     */
    public void sendToSurveyInvitees(Survey context, Invitation invitation, String name, String subject, 
            String bodyTemplate, String htmlTemplate, String textTemplate) throws SurveyException {
    	// Ids are null because run looks them up from the invitation in MODE_SURVEY.
    	InvitationSenderThread task = new InvitationSenderThread(context, null, name, subject, 
    			bodyTemplate, htmlTemplate, textTemplate);

    	task.setMode(MODE_SURVEY);
    	task.setPriority(Thread.MIN_PRIORITY + 1);
    	// Must come before start, because run dereferences the invitation in this mode.
    	task.setInvitation(invitation);
    	task.start();
    }

    /**
     * Sends initial invitations to the invitees of the invitation, selected by status.
     * @throws SurveyException 
     */
    public void sendToSurveyByKey(Survey context, Invitation invitation, String name, String subject, 
            String bodyTemplate, String htmlTemplate, String textTemplate) throws SurveyException {
    	// Ids are null because run looks them up by status from the invitation in MODE_BY_STATUS.
    	InvitationSenderThread task = new InvitationSenderThread(context, null, name, subject, 
    			bodyTemplate, htmlTemplate, textTemplate);

    	task.setMode(MODE_BY_STATUS);
    	task.setPriority(Thread.MIN_PRIORITY + 1);
    	// Must come before start, because run dereferences the invitation in this mode.
    	task.setInvitation(invitation);
    	task.start();
    }
    
    /** sends invitations to a group defined by the invitation object. */
    public void sendInvitations(Survey survey, Invitation invitation) throws SurveyException {
        
        // Holds the pending list or the by-status list, depending on whether the initial mailing
        // is done.
        ArrayList invitees = listInvitees(invitation);

        String subject  = invitation.getSubject();
        PipingString namePath = invitation.getNamePiping();
        PipingString invitationPath  = invitation.getBodyPiping();
        PipingString disclaimerPath  = invitation.getFooterPiping();
        PipingString reminderPath = invitation.getHeaderPiping();
        PipingString fromAddressPath = invitation.getReplyToPiping();
        PipingString bccPath = invitation.getBccPiping();
        PipingString ccPath  = invitation.getCcPiping();
        String formName = invitation.getLabel();
        // Stays 0 and is passed into every IdRange built below.
        long surveyId = 0;
        
        // Only logs; a piping string without the expected tokens does not stop the mailing.
        checkPipingTokens(invitation, disclaimerPath, fromAddressPath, ccPath);
        
        // loop through the list of invitees and email them.
        for (int i = 0; i < invitees.size(); i++) {
            // Checked before each invitee, so a stop takes effect between sends and never
            // interrupts one.
            if (isStopRequested()) {
                return;
            }
            Invitee invitee = (Invitee) invitees.get(i);
            
            // determine invite type: 2=initial,1=reminder,3=escalation
            int type = determineInviteType(invitation, invitee);
            // Skipped invitees get no mail and are not saved.
            if (type != TYPE_SKIP) { 
                
                IdRange range = new IdRange(survey, surveyId, invitee.getInvitationId());
                String name = PipingRenderer.processPiping(range, namePath);
                String body = null;
                String label = null;
                // Body and label come from paired piping strings: body and footer for initial,
                // header and reply-to for reminder, bcc and cc for escalation.
                if (type == TYPE_INITIAL) {       // initial
                    body = PipingRenderer.processPiping(range, invitationPath);
                    label = PipingRenderer.processPiping(range, disclaimerPath);
                } else if (type == TYPE_REMINDER) {      // reminder
                    body = PipingRenderer.processPiping(range, reminderPath);
                    label = PipingRenderer.processPiping(range, fromAddressPath);
                } else if (type == TYPE_ESCALATION) {      // escalation
                    body = PipingRenderer.processPiping(range, bccPath);
                    label = PipingRenderer.processPiping(range, ccPath);
                }
                
                // The session id goes in as the surveyId argument, the label as the html template
                // and the form label as the text template.
                sendToInvitee(survey.getSessionId(), invitee, name, subject, body, label, formName, type);
            }
        }        
    }
    
    /** Determines if the sender should send initial, reminder or escalation emails. */
    private int determineInviteType(Invitation invitation, Invitee invitee) {
        // Defaults to skip, which is only kept when the invitee was already invited and the
        // invitation allows no missed slots.
        int type = TYPE_SKIP;
        
        int maxAttempts = invitation.getMissedSlotCount();
        // An invitee with no invite time has never had its initial mail, whatever the attempt
        // limit.
        if (invitee.getInviteTime() == 0l) {
            type = TYPE_INITIAL;
        } else if (0 < maxAttempts) {
            boolean isInviteePending = 0 < invitee.getStatus() ? true : false;
            boolean surveyInProgress = 1 < invitation.getCurrentSlot() ? true : false; 
            // Example: invite time set, missed slot count 2, status 1, current slot 2 and a
            // reminder due gives escalation; the same with status 0 gives reminder.
            if (isInviteePending && surveyInProgress && invitation.isReminderDue()) {
                type = TYPE_ESCALATION;
            } else {
                type = TYPE_REMINDER;
            }
        }
        return type;
    }
    
    /** Retrieves the list of invitees the sender is supposed to send to */
    private ArrayList listInvitees(Invitation invitation) throws SurveyException {
        ArrayList invitees = null;
        
        try {
            // A done time of 0 means the initial mailing is still open, so pending invitees are
            // taken; a positive one switches to invitees whose status matches the last completed
            // slot.
            if (0 == invitation.getInitialDoneTime()) { 
                invitees = invitation.listPendingInvitees();
            }
        
            int mailingGroup = invitation.getCompletedSlot();
            
            // Get invitees by status once the initial mailing is done
            if (0 < invitation.getInitialDoneTime()) {
    
                invitees = invitation.listInviteesByStatus(mailingGroup);
            }
            
            return invitees;
        }
        catch (SurveyException ex) {
            // Adds the invitation id to the exception's detail before passing it on.
            ex.appendDetail(StringTable.get(336250) + invitation.getInvitationId());
            throw ex;
        }
    }
    
    /** sends the invitation to a series of ids that will be looked up one by one */
    private void sendToIdList(Survey context, long [] ids, String name, String subject, 
            String bodyTemplate, String htmlTemplate, String textTemplate, int type) {

        // Templates are wrapped once and each iteration renders from these wrappers, so
        // overwriting the parameters below does not feed one invitee's text into the next.
        PipingString namePath = new PipingString(name);
        PipingString bodyPath = new PipingString(bodyTemplate);
        PipingString htmlPath = new PipingString(htmlTemplate);
        long surveyId = 0;
        for (int i = 0; i < ids.length; i++) {
            
            if (isStopRequested()) {
                return;
            }
            
            long id = ids[i];
            // Non-positive ids are skipped without logging.
            if (id > 0) {
            
                Invitee invitee = null;
                try {
                    // A load failure is logged with the survey name and id, and the loop moves on
                    // to the next id.
                    invitee = Invitation.loadInvitation(id);
                }
                catch (SurveyException ex) {
                    logger.error(StringTable.get(76390) + context.getName() + StringTable.get(335976) + id);
                    continue;
                }
                
                // Pipes against this invitee id with survey id 0.
                IdRange range = new IdRange(context, surveyId, id);
                name = PipingRenderer.processPiping(range, namePath);
                bodyTemplate = PipingRenderer.processPiping(range, bodyPath);
                htmlTemplate = PipingRenderer.processPiping(range, htmlPath);
                
                // The rendered html goes in as the html template, while textTemplate is passed
                // through without piping.
                sendToInvitee(context.getSessionId(), invitee, name, subject, bodyTemplate, htmlTemplate, textTemplate, type);
            }
        }
    }
    
    /** 
     * Sends the invitation to a single invitee.  Because this is a mass mailing
     * a number of special cases must be handled by this method.
     */
    private void sendToInvitee(long surveyId, Invitee invitee, 
            String name, String subject, String bodyTemplate, String htmlTemplate, String textTemplate, int type) {
        
        // Every exception ends up in the outer catch and is logged, including the rethrown save
        // failure below, so one bad invitee never stops the caller's loop.
        try {
            
            // An initial mail to an invitee that already has an invite time is dropped, so a rerun
            // or a duplicate id does not mail twice.
            if (type == TYPE_INITIAL && invitee.getInviteTime() > 0) {
                logger.debug(StringTable.get(335639) + invitee.getName() + StringTable.get(335673));
                return;
            }
            
            // Generate the message body and substitute replacement segments
            // with the appropriate notification values.
            String body = null;

            // substitute placeholder tags with fresh invitation attributes.
            body = InvitationTemplates.fillPlaceholders(htmlTemplate, invitee);
            
            // Check the html
            if (logger.isDebugEnabled() && body != null && (body.indexOf(StringTable.get(335092)) < 0 ||
                    body.indexOf(StringTable.get(335095)) < 0)) {
                logger.debug(StringTable.get(335729) + invitee.getName());
            }
            
            // Create mail message 
            SurveyMimeMessage mailMessage = null;
            try {
                // The placeholder-filled html is passed as the html part, and bodyTemplate goes in
                // unfilled.
                mailMessage = mailSender.createMessage(name, subject, bodyTemplate, body, textTemplate);
            }
            catch (MessageCreationException ex) {
                // Stores attempts value 3 for an initial mail and 4 otherwise, saves, and sends
                // nothing.
                if (type == TYPE_INITIAL) {
                    invitee.setAttempts(3);
                } else {
                    invitee.setAttempts(4);
                }
                Invitation.saveInvitee(invitee);
                return;
            }
            
            RecipientAddress toAddress = null;
            try {
                // Any exception while building the address stores attempts value 5, logs a warning
                // with its message and saves without sending.
                toAddress = new RecipientAddress(invitee.getName(), invitee.getEmail(), 
                        SystemGlobals.getCharacterEncoding());
            }
            catch (Exception ex) {
                invitee.setAttempts(5);
                logger.warn(StringTable.get(335822) + invitee.getName() + 
                        StringTable.get(92506) + ex.getMessage() + StringTable.get(325));
                Invitation.saveInvitee(invitee);
                return;
            }
            
            // Schedule and send the email to the invitee.
            mailMessage.addRecipient(toAddress);
            
            try {
                // A validation failure at delivery stores attempts value 3 and saves, leaving
                // invite time and status untouched.
                mailSender.deliver(mailMessage);
            }
            catch (ValidationException ex) {
                invitee.setAttempts(3);
                Invitation.saveInvitee(invitee);
                return;
            }

            // record the result of the send
            if (toAddress.getStatus() != 3) {
                // After delivery the recipient's status decides the attempts value: 1, unless the
                // status is 3, in which case 3 is stored.
                invitee.setAttempts(1);
            } else {
                invitee.setAttempts(3);
            }
            
            // update counters
            if (type == TYPE_INITIAL) {
            	// Stamping the invite time makes later runs treat the invitee as already invited:
            	// determineInviteType stops choosing initial, and the guard above drops repeat
            	// initial mails.
            	invitee.setInviteTime(SystemClock.getCurrentTime());
            } else {
            	// Each non-initial send raises status by one; a first reminder moves status from 0
            	// to 1, which lets determineInviteType pick escalation once the current slot
            	// passes 1 and a reminder is due.
            	invitee.setStatus(invitee.getStatus() + 1);
            }
            
            try {
                Invitation.saveInvitee(invitee);
            }
            catch (SurveyException ex) {
                // Adds the invitee's name to the detail; the rethrow is caught by the outer catch
                // of this method and logged.
                ex.appendDetail(StringTable.get(335897) + invitee.getName());
                throw ex;
            }
            
            // The attribute is parsed with a default of 0, and only a positive id on an initial
            // send publishes the event.
            long panelistId = Utilities.parseLong(invitee.getAttribute(StringTable.get(335931)), 0L);
            if (0 < panelistId && type == TYPE_INITIAL) {
                
                PanelistInvitedEvent evt = new PanelistInvitedEvent(null);
                evt.setSurveyId(surveyId);
                evt.setInviteeId(invitee.getInvitationId());
                evt.setPanelistId(panelistId);
                // Carries the surveyId argument, which the callers in this class fill with the
                // session id.
                EventBusManager.instance().send(evt, 3, 3);
            }
            
        }
        catch (Exception ex) {
            logger.error(StringTable.get(335942) + invitee.getName() + StringTable.get(1718) + Utilities.getStackTraceAsString(ex));
        }
    }

    /** Logs whether each of the piping strings contains the expected tokens. */
    private void checkPipingTokens(Invitation invitation, PipingString disclaimerPath,
            PipingString fromAddressPath, PipingString ccPath) {
        // Each of the three strings is checked the same way: skipped when null or empty, a debug
        // line when both tokens are present, a warning when either is missing.
        if (!PipingString.isNullOrEmpty(disclaimerPath)) {
            if (disclaimerPath.toString().indexOf(StringTable.get(335092)) >= 0 &&
                    disclaimerPath.toString().indexOf(StringTable.get(335095)) >= 0) {
                logger.debug(StringTable.get(335194) + invitation.getName() + 
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            } else {
                logger.warn(StringTable.get(335098) + invitation.getName() +
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            }
        }
        if (!PipingString.isNullOrEmpty(fromAddressPath)) {
            if (fromAddressPath.toString().indexOf(StringTable.get(335092)) >= 0 &&
                    fromAddressPath.toString().indexOf(StringTable.get(335095)) >= 0) {
                logger.debug(StringTable.get(335361) + invitation.getName() + 
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            } else {
                logger.warn(StringTable.get(335263) + invitation.getName() +
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            }
        }
        if (!PipingString.isNullOrEmpty(ccPath)) {
            if (ccPath.toString().indexOf(StringTable.get(335092)) >= 0 &&
                    ccPath.toString().indexOf(StringTable.get(335095)) >= 0) {
                logger.debug(StringTable.get(335545) + invitation.getName() + 
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            } else {
                logger.warn(StringTable.get(335443) + invitation.getName() +
                        StringTable.get(107158) + invitation.getInvitationId() + 
                        StringTable.get(107164));
            }
        }
    }
    
    /** 
     * Returns true if an attempt has been made to stop running invitation
     * senders.  
     */
    protected boolean isStopRequested() {
        return stopRequested;
    }

    /** Issues a stop request to all running broadcast senders. */
    protected void requestStop() {
        // Reaches every thread started by this instance, since they all poll this same field.
        stopRequested = true;
    }
    
    /**
     * This inner class facilitates the asynchronous processing of invitations.
     * 
     */
    protected class InvitationSenderThread extends Thread {
        Survey context;
        Invitation invitation;
        User user;
        int mode;
        long[] ids;
        String name;
        String subject;
        String bodyTemplate;
        String htmlTemplate;
        String textTemplate;

        /**
         * Daemon, so a pending mailing never keeps the JVM alive; callers replace this priority
         * before start.
         */
        private InvitationSenderThread() {
            super();
            this.setName(StringTable.get(336366));
            this.setDaemon(true);
            this.setPriority(Thread.NORM_PRIORITY - 1);
        }
        
        /**
         * Constructor; the mode defaults to IDS.
         * @param context
         * @param ids
         * @param name
         * @param subject
         * @param bodyTemplate
         */
        public InvitationSenderThread(Survey context, long[] ids, String name, String subject, 
                String bodyTemplate, String htmlTemplate, String textTemplate) {
            // Runs the private constructor first to set name, daemon flag and priority.
            this();
            this.ids = ids;
            this.name = name;
            this.subject = subject;
            this.bodyTemplate = bodyTemplate;
            this.htmlTemplate = htmlTemplate;
            this.textTemplate = textTemplate;
            this.context = context;
            
            // Callers that need another mode call setMode before start.
            this.mode = MODE_IDS;
        }

        /** sends to the invitees selected by the mode. */
        public void run()  {   
            try {
                InviteeDao dao = null;
                // One DAO per run, used only by the two lookup modes.
                dao = new InviteeDao();
                long[] inviteeIds;
                    
                switch (mode) {
                case MODE_IDS:
                    sendToIdList(context, ids, name, subject, bodyTemplate, htmlTemplate, textTemplate, TYPE_SKIP);
                    break;
                case MODE_BY_STATUS:
                    try {
                        // Initial mailings go to the invitation's invitees whose status matches a
                        // fixed key; they are mailed as TYPE_INITIAL, so anyone already invited is
                        // dropped in sendToInvitee.
                        inviteeIds = dao.listInviteeIdsByStatus(invitation.getInvitationId(), StringTable.get(311669));
                    }
                    catch (SurveyException ex) {
                        // The detail is appended and the exception rethrown to the outer catch,
                        // which logs it and ends the thread without sending.
                        ex.appendDetail(StringTable.get(336300));
                        throw ex;
                    }
                    sendToIdList(context, inviteeIds, name, subject, bodyTemplate, htmlTemplate, textTemplate, TYPE_INITIAL);
                    break;
                case MODE_SURVEY:
                    try {
                        // Reminders go to invitees looked up with a response flag of false and are
                        // mailed as TYPE_REMINDER.
                        inviteeIds = dao.listInviteeIdsByResponse(invitation.getInvitationId(), false);
                    }
                    catch (SurveyException ex) {
                        ex.appendDetail(StringTable.get(336300));
                        throw ex;
                    }
                    sendToIdList(context, inviteeIds, name, subject, bodyTemplate, htmlTemplate, textTemplate, TYPE_REMINDER);
                    break;
                default:
                	// An unknown mode only logs a warning and sends nothing.
                	logger.warn(StringTable.get(235140));
                	break;
                }
                
            }
            catch (Exception ex) {
                // Logs the full stack trace, and the thread then ends.
                logger.error(StringTable.get(336334) + Utilities.getStackTraceAsString(ex));
            }
        }

        /**
         * Gets the mode
         * @return mode
         */
        protected int getMode() {
            return mode;
        }

        /**
         * Sets the mode
         * @param mode The mode to set.
         */
        protected void setMode(int mode) {
            // Only takes effect before start, because run reads the mode once in its switch.
            this.mode = mode;
        }

        /** Sets the invitation whose invitees are looked up. */
        private void setInvitation(Invitation invitation) {
            // Required before start in MODE_BY_STATUS and MODE_SURVEY, where run reads the
            // invitation id.
            this.invitation = invitation;
        }

    }    
}
