/*
 * Handles one survey request: it checks that the survey is open and that the caller may use it,
 * then finds or creates the respondent record. It copies the posted answers into that record,
 * validates them, and decides which page range to show next or whether the respondent is done.
 * Every step reads and writes one SurveySessionState built in the constructor. That state holds
 * the posted values, the outgoing properties map, the respondent entry, the page range and the
 * result code. processRequest must run first, because it sets the state's finished flag, and the
 * guarded getters throw IllegalStateException until it has. Handlers passed in as a list are asked
 * whether they block, and are told to apply, reset or note a save. Events go out on the event bus
 * when respondents are created, answers are stored, progress is saved or a transient respondent
 * completes.
 */
package com.bridalix.survey.view.survey;

import app.errors.DataAccessException;

import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.ValidationException;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RecordStore;
import com.bridalix.survey.business.RecordException;
import com.bridalix.survey.business.ProcessingException;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.MultipleChoiceAnswer;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.RequestContext;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.ResponseSlots;
import com.bridalix.survey.business.SurveyProgress;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewLiveRespondentEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ISurveyBlock;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.Clock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RandomStringUtil;
import com.bridalix.survey.util.TreeNode;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import panel.PanelistRegistry;

import strings.StringTable;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * All working data lives in the single state object; nothing here synchronizes access to it, and
 * each processRequest call overwrites its survey, posted values and flags.
 */
public class ResponseProcessor
{
    public static final String SECTION_PREFIX = "section";
    public static final String PARAM_R = "r";
    public static final String PARAM_ENC = "enc";
    public static final String PARAM_PIP = "pip";
    public static final String PARAM_FROMS = "fromS";
    public static final String REDIRECT_NOW_TO = "redirectNowTo";
    public static final String PARAM_S = "s";
    public static final String PARAM_AC = "ac";
    public static final String PARAM_K = "k";
    public static final String PARAM_LANG = "lang";
    public static final String PARAM_PE = "pe";
    public static final String PARAM_TR = "tr";
    public static final String OPDATA_PREFIX = "opdata_";
    public static final String PARAM_P = "p";
    public static final String PARAM_PIU = "piu";
    public static final String PARAM_PIE = "pie";
    public static final String PARAM_W = "w";
    public static final String PARAM_TICKET = "ticket";
    public static final String PARAM_U = "u";
    public static final String PARAM_I = "i";
    public static final String PARAM_TOS = "toS";
    public static final String PARAM_RO = "ro";
    public static final String PARAM_NEXT = "next";
    /**
     * The RESULT_ constants name the negative codes kept in the state's count and returned by
     * getResultCode. The code writes the literal numbers, so setCount(-2) after a failed invitee
     * lookup means RESULT_NOT_FOUND, and setCount(-12) after a failed signature or key check means
     * RESULT_ERROR.
     */
    public static final int RESULT_NOT_FOUND = -2;
    public static final int RESULT_CONTINUE = -1;
    /**
     * The only mutable field; every getter and helper goes through it, and its count slot carries
     * the result code chosen during processRequest.
     */
    private SurveySessionState state;
    private static final Logger localLogger = Logger.getLogger(StringTable.text(523814));
    private static final String SEPARATOR_COLON = ":";
    private static final String SEPARATOR_DASH = "-";
    private static final String PARAM_BACK = "back";
    private static final String PARAM_TOC = "toc";
    private static final String PARAM_SAVE = "save";
    private static final String PARAM_SEND_LINK = "sendLink";
    private static final String PARAM_CANCEL = "cancel";
    private static final String SEPARATOR_AMP = "&";
    /**
     * With the two codes above, the constants cover every value from -1 to -13 exactly once, so a
     * stored count maps back to exactly one name.
     */
    public static final int RESULT_REDIRECT = -3;
    public static final int RESULT_OPEN = -7;
    public static final int RESULT_RESUME = -5;
    public static final int RESULT_SAVED = -6;
    public static final int RESULT_LOGIN = -9;
    public static final int RESULT_BLOCKED = -10;
    public static final int RESULT_LOGIN_REQUIRED = -11;
    public static final int RESULT_FINISHED = -8;
    public static final int RESULT_UNKNOWN = -13;
    public static final int RESULT_PAGE = -4;
    public static final int RESULT_ERROR = -12;
    
    /**
     * Stores the first argument as the state's language and the second as its URL. The URL later
     * starts the resume link written into the save mail and the string built by buildQueryString.
     */
    public ResponseProcessor(final String textRenderer, final String resources) {
        this.state = new SurveySessionState(-1, new HashMap(), 0L, false, false, StringTable.text(518879), -1, true, false);
        this.state.setLanguage(textRenderer);
        this.state.setUrl(resources);
        // The cookie store starts as the global one; setListener can replace it before a request
        // is processed.
        this.state.setCookieStore(SystemGlobals.getCookieStore());
    }
    
    /**
     * Returns the first page of the range to show. processRequest sets it through startNewSession,
     * startSurveyFromLink or its own navigation step, and it is -1 when a new session starts on a
     * survey with no pages.
     */
    public int getStepIndex() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getIndex();
    }
    
    /**
     * Returns the outgoing properties map: the respondent id, key, encoded key, invitation id and
     * page range that the next request must send back, plus any values added with setParameter.
     */
    public HashMap getParameters() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getProperties();
    }
    
    /**
     * Adds one outgoing property. processRequest writes its own keys later, so a value set here
     * under one of those keys is replaced during the request.
     */
    public void setParameter(final String value, final String size) {
        this.state.getProperties().put(value, size);
    }
    
    /**
     * Replaces the posted values map. processRequest overwrites the same slot with its request
     * argument, so a call made before processRequest has no lasting effect.
     */
    public void setParameters(final HashMap answers) {
        this.state.setAnswers(answers);
    }
    
    /**
     * The code is one of the RESULT_ values, e.g. -4 when a page should be rendered or -12 when a
     * signature, key or registration check failed.
     */
    public int getResultCode() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getCount();
    }
    
    /**
     * May be null: startNewSession returns before creating an entry when access is denied, and the
     * blocked-submission path clears the entry before throwing.
     */
    public Respondent getRespondent() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getEntry();
    }
    
    /**
     * No finished guard. After processRequest parses it, this holds the respondent id sent with
     * the request, or -1 when that parameter was missing or not a number. startNewSession replaces
     * it with a fresh id from RecordStore.
     */
    public long getSessionId() {
        return this.state.getTimestamp();
    }
    
    /**
     * Holds the invitation id parsed from the request, or -1 when absent or unparsable;
     * findInvitee and loadInvitationAttributes use it as the invitation lookup key.
     */
    public long getInvitationId() {
        return this.state.getStartTime();
    }
    
    /**
     * The title is set by handleSaveAndContinue to the posted e-mail address. When it is still
     * null but a respondent exists, this looks up the invitee and uses the invitee's e-mail. A
     * DataAccessException is swallowed, so the method then returns null.
     */
    public String getRespondentKey() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        // Only fills the title lazily once; after the first successful lookup the stored value is
        // returned on later calls.
        if (this.state.getTitle() == null && this.state.getEntry() != null) {
            try {
                final Invitee invitee = Invitation.find(this.state.getSize(), this.state.getStartTime());
                if (invitee != null) {
                    final String firstName = invitee.getInviteeEmail();
                    if (firstName != null) {
                        this.state.setTitle(firstName);
                    }
                }
            }
            catch (DataAccessException ex) {}
        }
        return this.state.getTitle();
    }
    
    public String getSurveyUrl() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getDescription();
    }
    
    /**
     * Returns the last page of the range to show; together with getStepIndex it bounds the pages
     * rendered next.
     */
    public int getPageIndex() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.getPosition();
    }
    
    /**
     * Returns the continuing flag rather than the finished flag. Only validatePages sets it in
     * this class: after a submit it is true when every answered question in the submitted range
     * passed validation.
     */
    public boolean isFinished() throws IllegalStateException {
        if (!this.state.isFinished()) {
            throw new IllegalStateException(StringTable.text(531574));
        }
        return this.state.isContinuing();
    }
    
    /**
     * Runs the whole request against the survey passed first, the posted map of String arrays, and
     * an optional list of ResponseHandler objects. Early checks may end it with a result code and
     * no exception. Access and state problems throw SurveyException. Data, response, record and
     * processing failures are logged and rewrapped as SurveyException with their own message
     * codes. On normal exit the state holds a result code, a page range and the outgoing
     * properties.
     */
    public void processRequest(final Survey charEncoding, final Map request, final ArrayList rules) throws SurveyException, AccessDeniedException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529452) + this.state.getTimestamp() + StringTable.text(343201));
        }
        // An inactive survey is rejected before the state is touched, so the guarded getters still
        // throw afterwards.
        if (!charEncoding.isActive()) {
            throw new SurveyException(StringTable.text(529488), StringTable.text(397019));
        }
        this.state.setPage(charEncoding);
        this.state.setAnswers(request);
        this.state.setSize(charEncoding.getId());
        // Marks the state as processed before any early return, so callers can read the result
        // code even when a check below stops the request.
        this.state.setFinished(true);
        try {
            // The flag records whether the request's code parameter equals the survey code from
            // RecordStore. Later checks (availability, closed, outdated, handler use) branch on
            // it.
            this.state.setEnabled(this.isTestModeRequest());
            // A present panel parameter with a bad signature ends the request with RESULT_ERROR. A
            // good one sets the visible flag, which makes isProcessable false and makes
            // fillParameters carry the panel values forward.
            if (this.hasPanelParameter()) {
                if (!this.isPanelSignatureValid()) {
                    this.state.setCount(-12);
                    return;
                }
                this.state.setVisible(true);
            }
            // fillParameters reads the visible flag set just above, so the two steps must stay in
            // this order.
            this.fillParameters();
            this.checkSurveyAvailable(charEncoding);
            // These ids come from the posted values; a missing or non-numeric value becomes -1,
            // which the branches below treat as "not given".
            this.state.setStartTime(this.getLongParameter(StringTable.text(526251)));
            this.state.setTimestamp(this.getLongParameter(StringTable.text(523846)));
            this.state.setEndTime(this.getLongParameter(StringTable.text(526258)));
            String key = Utilities.getValue(request, StringTable.text(523848));
            final String value = Utilities.getValue(request, StringTable.text(523855));
            final String user = Utilities.getValue(request, StringTable.text(527926));
            final String remoteAddress = Utilities.getValue(request, StringTable.text(529542));
            final String status = Utilities.getValue(request, StringTable.text(529544));
            final String label = Utilities.getValue(request, StringTable.text(523859));
            // True when the posted submit flag holds one of the two accepted values; a request
            // without it is treated as a resume rather than a page submit.
            final boolean hasFlagParameter = this.hasFlagParameter(StringTable.text(529270));
            final boolean hasStatus = !Utilities.isNullOrEmpty(status);
            final boolean matchesParameter = this.matchesParameter(key, status);
            boolean resumeSession = !hasFlagParameter;
            boolean invitationStarted = false;
            // A status value that is present but does not equal the encoding of respondent id and
            // key is rejected outright. An absent status just skips the listener notification
            // further down.
            if (hasStatus && !matchesParameter) {
                this.state.setCount(-12);
                return;
            }
            // For surveys that require login, the panelist registry must know the id held in
            // endTime together with the posted key; the matching panelist is then stored as the
            // state's user for the login plugin and events.
            if (!this.state.isEnabled() && charEncoding.requiresLogin()) {
                if (!this.isPanelistRegistered(this.state.getEndTime(), key)) {
                    this.state.setCount(-12);
                    return;
                }
                this.state.setUser(PanelistRegistry.getInstance().findPanelist(this.state.getEndTime()));
            }
            // On a submit, this copies the posted page-order properties forward. On a non-submit
            // without a respondent id, it computes a fresh question order for every page.
            this.loadParameters(hasFlagParameter);
            int intParameter = this.getIntParameter(StringTable.text(526245));
            int intParameter2 = this.getIntParameter(StringTable.text(526241));
            // Question positions derived from the page range further down; -1 means no page was
            // given.
            int firstQuestion = -1;
            int lastQuestion = -1;
            // With the redirect flag posted and a valid key for the respondent, a redirect token
            // is built from the request and the request ends with RESULT_OPEN (-7).
            if (this.hasFlagParameter(StringTable.text(529547)) && this.keyMatches(this.state.getTimestamp(), value, key)) {
                final RequestContext requestContext = new RequestContext(charEncoding, this.state.getTimestamp(), request, this.state.getStartTime());
                this.state.setToken(SqlHelper.buildRedirect(charEncoding, requestContext));
                this.state.setCount(-7);
                return;
            }
            // Handlers see the survey before any respondent is loaded, but only outside code-match
            // and panel requests.
            if (rules != null && this.isProcessable()) {
                for (int i = 0; i < rules.size(); ++i) {
                    ((ResponseHandler)rules.get(i)).apply(charEncoding);
                }
            }
            // A non-positive respondent id means no respondent was named: either an invitation
            // link or a brand new session.
            if (this.state.getTimestamp() < 0L) {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(529561) + this.state.getTimestamp() + StringTable.text(343201));
                }
                // Invitation path: the posted user value must equal the invitee's id key,
                // otherwise the request ends with RESULT_NOT_FOUND.
                if (this.state.getStartTime() > 0L) {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(529608) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    final Invitee invitee = this.findInvitee(user);
                    if (invitee == null) {
                        this.state.setCount(-2);
                        return;
                    }
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(529655) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    // The invitee attribute must match any endTime sent with the request. For
                    // example, request 42 with attribute 42 passes, while request 42 with
                    // attribute 43 gives RESULT_ERROR. A request without the value (-1) accepts
                    // the attribute, which is then stored and sent forward.
                    final long ticket = Utilities.parseLongOrDefault(invitee.getAttribute(StringTable.text(499379)), 0L);
                    if (this.state.getEndTime() > 0L && ticket != this.state.getEndTime()) {
                        this.state.setCount(-12);
                        return;
                    }
                    this.state.setEndTime(ticket);
                    this.state.getProperties().put(StringTable.text(526258), "" + ticket);
                    // An invitee with a positive respondent id already started the survey. Its id
                    // is copied into the state, and the code falls through to load that record
                    // instead of creating a new one.
                    if (invitee.getRespondentId() > 0L) {
                        invitationStarted = true;
                    }
                    resumeSession = true;
                    this.state.setTimestamp(invitee.getRespondentId());
                }
                // New respondent: outside code-match and panel requests the survey must not be
                // restricted and no handler may block. A session is then started, invitation
                // attributes are copied in, and answers are loaded for the first page.
                if (!invitationStarted) {
                    if (this.isProcessable()) {
                        this.checkNotClosed();
                        if (ResponseProcessor.localLogger.isDebugEnabled()) {
                            ResponseProcessor.localLogger.debug(StringTable.text(529699) + this.state.getTimestamp() + StringTable.text(343201));
                        }
                        if (!this.canProceed(rules)) {
                            throw new SurveyException(StringTable.text(529760), StringTable.text(529829));
                        }
                    }
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(529858) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    this.startNewSession(user, remoteAddress);
                    this.loadInvitationAttributes();
                    AnswerLoader.load(this.state);
                    return;
                }
            }
            // Loads the stored respondent for the id. An IllegalArgumentException from the store
            // becomes a SurveyException naming that id.
            try {
                this.state.setEntry(RecordStore.loadRespondent(charEncoding, this.state.getTimestamp(), true));
            }
            catch (IllegalArgumentException ex2) {
                ResponseProcessor.localLogger.info(ex2.getMessage());
                throw new SurveyException(StringTable.text(529907) + this.state.getTimestamp(), StringTable.text(529973));
            }
            // Converts the posted page range into question positions. For example, pages 2 to 3
            // give the start index of page 2 and the end index of page 3.
            if (intParameter != -1) {
                firstQuestion = charEncoding.getPageAt(intParameter).getStartIndex();
            }
            if (intParameter2 != -1) {
                lastQuestion = charEncoding.getPageAt(intParameter2).getEndIndex();
            }
            // A range starting at position 0 is moved to 1, so it begins at a positive position;
            // the walks in processPages and validatePages stop on positions that are not positive.
            if (firstQuestion == 0 && lastQuestion > 0) {
                firstQuestion = 1;
            }
            // No stored record for the id. With a matching key and encoded key a respondent is
            // created under that id. With a mismatch, a supplied key is an error, while a missing
            // key just starts a fresh session.
            if (this.state.getEntry() == null) {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(66717));
                }
                if (!this.keyMatches(this.state.getTimestamp(), value, key)) {
                    if (key != null) {
                        throw new SurveyException(StringTable.text(529999) + this.state.getTimestamp(), StringTable.text(529973));
                    }
                    this.startNewSession(user, remoteAddress);
                    AnswerLoader.load(this.state);
                    return;
                }
                else {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(530053) + this.state.getTimestamp());
                    }
                    this.createRespondent(key);
                }
            }
            else {
                // Resets per-request flags on a loaded respondent before this submit sets them
                // again; the start time is taken from the endTime value.
                this.state.getEntry().setStartTime(this.state.getEndTime());
                this.state.getEntry().setBack(false);
                this.state.getEntry().setCompleted(false);
                this.state.getEntry().setFinished(false);
                this.state.getEntry().setTimeout(false);
                // Only requests with a matching survey code can be outdated; such a respondent
                // created before the survey's start limit ends the request with
                // RESULT_LOGIN_REQUIRED (-11).
                if (this.isOutdated()) {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(530125) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    this.state.setCount(-11);
                    return;
                }
                // An invitation resume may arrive without a key, so the stored one is used for the
                // same-key check and the links below.
                if (invitationStarted) {
                    key = this.state.getEntry().getKey();
                }
                // completeRespondent stamps panelId with the current time when a transient
                // respondent completes, so a positive value is read here as already completed.
                final boolean alreadyCompleted = this.state.getEntry().getPanelId() > 0L;
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(530205) + alreadyCompleted);
                }
                // A completed respondent may only start a new session through an invitation, and
                // only when no handler blocks; a direct link to a completed respondent is an
                // error.
                if (alreadyCompleted) {
                    if (invitationStarted) {
                        if (!this.canProceed(rules)) {
                            throw new SurveyException(StringTable.text(530225), StringTable.text(530278));
                        }
                        this.startNewSession(user, remoteAddress);
                        return;
                    }
                    else {
                        throw new SurveyException(StringTable.text(530225), StringTable.text(530278));
                    }
                }
                else if (!this.isSamePage(key)) {
                    this.state.getProperties().put(StringTable.text(523846), "" + this.state.getTimestamp());
                    this.state.getProperties().put(StringTable.text(523848), key);
                    this.state.setCount(-3);
                    return;
                }
            }
            // Invitation attributes are copied onto an existing respondent only when the survey
            // reports zero questions.
            if (this.state.getStartTime() > 0L && charEncoding.getQuestionCount() == 0) {
                this.loadInvitationAttributes();
            }
            AnswerLoader.load(this.state);
            if (this.isProcessable()) {
                // When bit 1 of the survey flags is set, the value given to setLanguage is stored
                // as the respondent's survey index.
                if (charEncoding.getFlags().get(1)) {
                    this.state.getEntry().setSurveyIndex(this.state.getLabel());
                }
                if (rules != null) {
                    for (int j = 0; j < rules.size(); ++j) {
                        ((ResponseHandler)rules.get(j)).applyRespondent(this.state.getEntry());
                    }
                }
            }
            // These outgoing values let the next request name the same respondent; the key comes
            // from the stored entry, not the request.
            this.state.getProperties().put(StringTable.text(523846), "" + this.state.getTimestamp());
            this.state.getProperties().put(StringTable.text(523848), this.state.getEntry().getKey());
            this.state.getProperties().put(StringTable.text(523855), value);
            this.state.getProperties().put(StringTable.text(526251), "" + this.state.getStartTime());
            // Only reached with a non-null status, since matchesParameter is false for null input.
            if (matchesParameter) {
                this.notifyAnswerListeners(rules, status);
            }
            // A deleted respondent is reported as RESULT_FINISHED (-8) without processing the
            // posted answers.
            if (this.state.getEntry().isDeleted()) {
                this.state.setCount(-8);
                return;
            }
            if (charEncoding.needsInstance()) {
                this.copyParameters();
            }
            // The action is read from the posted label. Next is the default: a null or
            // unrecognized label counts as next, while finish, save, timeout, back and refresh
            // each need an exact match.
            final boolean actionFinish = label != null && label.equals(StringTable.text(526253));
            final boolean actionSave = label != null && label.equals(StringTable.text(530304));
            final boolean actionTimeout = label != null && label.equals(StringTable.text(530313));
            final boolean actionBack = label != null && label.equals(StringTable.text(530318));
            final boolean actionRefresh = label != null && label.equals(StringTable.text(530323));
            final boolean actionNext = (label != null && label.equals(StringTable.text(529265))) || (!actionSave && !actionTimeout && !actionBack && !actionRefresh && !actionFinish);
            // A non-submit request (or an invitation resume) goes back to the respondent's stored
            // page, restores any saved question order, and ends with RESULT_PAGE.
            if (resumeSession) {
                this.startSurveyFromLink(key, matchesParameter);
                this.loadSavedResponses();
                return;
            }
            // A save neither validates nor stores the posted answers through processPages.
            // handleSaveAndContinue writes the record, and the record is released only when the
            // save mail was sent.
            if (actionSave) {
                ResponseProcessor.localLogger.debug(StringTable.text(530330));
                final boolean handleSaveAndContinue = this.handleSaveAndContinue(request);
                this.saveResponses();
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(530378) + this.state.getTimestamp());
                }
                if (handleSaveAndContinue) {
                    RecordStore.releaseRecord(this.state.getTimestamp());
                }
                charEncoding.flushChanges();
                return;
            }
            this.state.getEntry().setTimeout(actionTimeout);
            this.state.getEntry().setBack(actionBack);
            // The range is the last page when its end reaches the page count. For example, with 5
            // pages a posted range of 4 to 5 gives true.
            boolean lastPage = intParameter2 >= charEncoding.getTotalPages();
            // Only a real submit that is not a refresh copies answers into the respondent; a
            // refresh only re-renders the same range.
            if (hasFlagParameter && !actionRefresh) {
                this.state.getEntry().setLanguage(this.state.getLanguage());
                if (actionFinish) {
                    this.state.getEntry().setFinished(true);
                }
                this.processPages(firstQuestion, lastQuestion);
                this.state.setContinuing(this.validatePages(firstQuestion, lastQuestion));
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(530458) + this.state.getEntry().getId() + StringTable.text(343201));
                }
                SurveyProgress.update(charEncoding, this.state.getEntry());
                this.logUnansweredSlots(StringTable.text(530512));
                // A respondent status of -1 forces the last-page handling, even when more pages
                // remain.
                if (this.state.getEntry().getStatus() == -1) {
                    lastPage = true;
                }
                // At the end of the survey, on timeout, or in survey mode 1, a blocking handler
                // stops the submission. Entries flagged required get the state's message mailed,
                // and a mail failure is only logged. Other entries are released and flushed. In
                // both cases the entry is cleared and a SurveyException is thrown.
                if ((lastPage || actionTimeout || charEncoding.getSurveyMode() == 1) && !this.canProceed(rules)) {
                    if (this.state.getEntry().isRequired()) {
                        try {
                            RecordStore.sendMail(this.state.getMessage(), charEncoding, this.state.getTimestamp());
                        }
                        catch (Exception ex3) {
                            Utilities.logException(null, ex3, StringTable.text(530521) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize() + StringTable.text(530567));
                        }
                    }
                    else {
                        RecordStore.releaseRecord(this.state.getTimestamp());
                        charEncoding.flushChanges();
                    }
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(530603) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    this.state.setEntry((Respondent)null);
                    throw new SurveyException(StringTable.text(529760), StringTable.text(529829));
                }
                // The respondent is marked completed only by a next action from the last page; a
                // finish action only sets the finished flag above.
                if (lastPage && actionNext) {
                    this.state.getEntry().setCompleted(true);
                }
                // Stores the respondent only when validation passed, the action is not a refresh,
                // and back is either not requested or allowed by the survey.
                if (this.state.isContinuing() && !actionRefresh && (!actionBack || charEncoding.allowsBack())) {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(530689) + this.state.getEntry().getId() + StringTable.text(343201));
                    }
                    this.completeRespondent(lastPage, false);
                }
            }
            // Defaults to RESULT_PAGE; the branches below either repeat the posted range or move
            // it.
            this.state.setCount(-4);
            // A failed validation shows the same pages again so the errors can be corrected.
            if (!this.state.isContinuing()) {
                this.state.setPosition(intParameter2);
                this.state.setIndex(intParameter);
            }
            else if (actionTimeout) {
                this.state.setCount(-5);
                this.state.setPosition(intParameter2);
                this.state.setIndex(intParameter);
            }
            else if (actionRefresh) {
                this.state.setPosition(intParameter2);
                this.state.setIndex(intParameter);
            }
            else if (actionFinish) {
                this.state.setPosition(intParameter2);
                this.state.setIndex(intParameter);
            }
            else if (!lastPage || actionBack) {
                boolean reachable = false;
                boolean pastEnd = false;
                // skip forward (or back) over pages that are already answered past their end
                do {
                    // Back picks the page before the current start and widens to that page's group
                    // start. Forward starts one page after the current end, for example range 3 to
                    // 4 moves to 5 and its group end. A non-positive end restarts at page 1.
                    if (actionBack) {
                        this.state.setPosition(intParameter - 1);
                        this.state.setIndex(QuestionNavigator.findPageStart(charEncoding, this.state.getPosition()));
                    }
                    else if (intParameter2 > 0) {
                        this.state.setIndex(intParameter2 + 1);
                        this.state.setPosition(QuestionNavigator.findPageEnd(charEncoding, this.state.getIndex()));
                    }
                    else {
                        this.state.setIndex(1);
                        this.state.setPosition(QuestionNavigator.findPageEnd(charEncoding, this.state.getIndex()));
                    }
                    // A range outside 1 to the total page count ends the walk and leaves the
                    // out-of-range values in the state.
                    if (this.state.getIndex() <= 0 || this.state.getPosition() <= 0 || this.state.getPosition() > charEncoding.getTotalPages() || this.state.getIndex() > charEncoding.getTotalPages()) {
                        pastEnd = true;
                        break;
                    }
                    final SurveyPage pageAt = charEncoding.getPageAt(this.state.getIndex());
                    final SurveyPage lastPageAt = charEncoding.getPageAt(this.state.getPosition());
                    // A page counts as reachable when its answers already extend beyond its end;
                    // the range is then adopted and the loop tries the next one.
                    reachable = this.isPageReachable(pageAt.getStartIndex(), lastPageAt.getEndIndex(), this.state.getEntry());
                    if (reachable) {
                        intParameter = this.state.getIndex();
                        intParameter2 = this.state.getPosition();
                    }
                } while (reachable);
                // Completion happens only when the walk left the survey after skipping at least
                // one page; on a first-pass break reachable is still false.
                if (pastEnd && reachable) {
                    this.completeProcessing(rules);
                }
            }
            else {
                // Forward from the last page with valid answers finishes the survey.
                this.completeProcessing(rules);
            }
            // The entry can be null only if completeProcessing or an earlier step cleared it;
            // otherwise it records the new start page.
            if (this.state.getEntry() != null) {
                this.state.getEntry().setPageIndex(this.state.getIndex());
            }
            // The page range sent forward is the one chosen above, so the next request submits
            // exactly these pages.
            this.state.getProperties().put(StringTable.text(526245), "" + this.state.getIndex());
            this.state.getProperties().put(StringTable.text(526241), "" + this.state.getPosition());
            // Answers are reloaded only when a page will be rendered; finishing and open results
            // skip it.
            if (this.state.getCount() == -4) {
                AnswerLoader.load(this.state);
            }
        }
        catch (DataAccessException ex4) {
            Utilities.logException(null, ex4, StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(530744) + charEncoding.getId());
            throw new SurveyException(ex4.getMessage(), StringTable.text(526697));
        }
        catch (ResponseException ex5) {
            Utilities.logException(null, ex5, StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(530744) + charEncoding.getId());
            throw new SurveyException(ex5.getMessage(), StringTable.text(527716));
        }
        catch (RecordException ex6) {
            Utilities.logException(null, ex6, StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(530744) + charEncoding.getId());
            throw new SurveyException(ex6.getMessage(), StringTable.text(528186));
        }
        catch (ProcessingException ex7) {
            Utilities.logException(null, ex7, StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(530744) + charEncoding.getId());
            throw new SurveyException(ex7.getMessage(), StringTable.text(397019));
        }
    }
    
    /**
     * Debug only. It lists the 1-based numbers of clear bits in the respondent's slot set.
     * BitSet.size() is the allocated bit count, a multiple of 64, so clear bits past the last used
     * slot are listed too.
     */
    private void logUnansweredSlots(final String s) {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            final StringBuffer sb = new StringBuffer();
            final BitSet slots = this.state.getEntry().getSlots();
            for (int i = 0; i < slots.size(); ++i) {
                if (!slots.get(i)) {
                    sb.append(i + 1 + StringTable.text(193264));
                }
            }
            ResponseProcessor.localLogger.debug(StringTable.text(529410) + s + StringTable.text(529429) + sb.toString() + StringTable.text(343199) + this.state.getEntry().getId() + StringTable.text(343201));
        }
    }
    
    /**
     * True when the respondent has an answer at the page's first position and its last answer lies
     * beyond the page end or is -1. For example, page 3 to 5 with last answer 7 is complete, and
     * with last answer 4 it is not.
     */
    public boolean isPageComplete(final SurveyPage surveyPage, final Respondent respondent) {
        final int startIndex = surveyPage.getStartIndex();
        final int endIndex = surveyPage.getEndIndex();
        if (respondent == null) {
            return false;
        }
        if (startIndex > 0 && endIndex > 0 && respondent.hasAnswer(startIndex)) {
            final int lastAnswerPosition = respondent.getLastAnswerPosition(startIndex);
            if (lastAnswerPosition > endIndex || lastAnswerPosition == -1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the question positions of a page in display order. The order string is generated on
     * first use and then read back from properties.
     */
    public int[] getQuestionIndexes(final int pageIndex) {
        final String string = StringTable.text(524630) + pageIndex;
        if (!this.state.getProperties().containsKey(string)) {
            this.loadQuestionIndexes(pageIndex);
        }
        // The order string holds positions joined by the same separator that loadQuestionIndexes
        // uses; a non-numeric token makes Integer.parseInt throw.
        final StringTokenizer stringTokenizer = new StringTokenizer((String)this.state.getProperties().get(string), StringTable.text(525214));
        final int[] array = new int[stringTokenizer.countTokens()];
        int count = 0;
        while (stringTokenizer.hasMoreTokens()) {
            array[count] = Integer.parseInt(stringTokenizer.nextToken());
            ++count;
        }
        if (this.state.getEntry() == null) {
            return array;
        }
        // A single-page survey whose first page is 0 returns the full order without filtering.
        if (this.state.getPage().getPageCount() == 1 && this.state.getPage().getFirstPage() == 0) {
            return array;
        }
        // Keeps only positions the respondent's getNextPosition maps to themselves, preserving
        // order. For example, order 5, 3, 4 where position 4 maps to 6 gives 5, 3.
        final int[] visible = new int[array.length];
        int visibleCount = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == this.state.getEntry().getNextPosition(array[i])) {
                visible[visibleCount] = array[i];
                ++visibleCount;
            }
        }
        final int[] result = new int[visibleCount];
        for (int j = 0; j < visibleCount; ++j) {
            result[j] = visible[j];
        }
        return result;
    }
    
    /**
     * Replaces the cookie store set in the constructor.
     */
    public void setListener(final AnswerKeys cookieStore) {
        this.state.setCookieStore(cookieStore);
    }
    
    /**
     * Stores the value as the state's label, not its language; processRequest copies it into the
     * respondent's survey index when survey flag bit 1 is set.
     */
    public void setLanguage(final String s) {
        this.state.setLabel(s);
    }
    
    private boolean isPanelistRegistered(final long surveyId, final String sessionKey) {
        return PanelistRegistry.getInstance().isRegistered(surveyId, sessionKey);
    }
    
    /**
     * Only requests whose code matched the survey code can be outdated; such a respondent is
     * outdated when created before the survey's start time limit.
     */
    private boolean isOutdated() {
        if (!this.state.isEnabled()) {
            return false;
        }
        final long startTimeLimit = this.state.getPage().getStartTimeLimit();
        return this.state.getEntry().getCreatedTime() < startTimeLimit;
    }
    
    /**
     * Posted values are String arrays and only the first element is checked. It must equal, after
     * trimming, one of two accepted strings; a missing key gives false.
     */
    private boolean hasFlagParameter(final String key) {
        final Object value = this.state.getValues().get(key);
        if (value != null) {
            final String flag = ((String[])value)[0];
            if (flag != null && (flag.trim().equals(StringTable.text(529273)) || flag.trim().equals(StringTable.text(393362)))) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * Returns the first posted value or null; later values under the same name are ignored.
     */
    private String getParameterValue(final String key) {
        final Object value = this.state.getValues().get(key);
        if (value != null) {
            return ((String[])value)[0];
        }
        return null;
    }
    
    /**
     * Returns -1 for a missing or non-numeric value, e.g. "abc". Callers use -1 as "no page" or
     * "no selection", so a posted -1 looks the same as a missing one.
     */
    private int getIntParameter(final String key) {
        final Object value = this.state.getValues().get(key);
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(((String[])value)[0]);
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Same rule as getIntParameter for longs: missing or unparsable gives -1, which the id checks
     * treat as not supplied.
     */
    private long getLongParameter(final String key) {
        final Object value = this.state.getValues().get(key);
        if (value == null) {
            return -1L;
        }
        try {
            return Long.parseLong(((String[])value)[0]);
        }
        catch (Exception ex) {
            return -1L;
        }
    }
    
    /**
     * Copies numbered section values, suffix 0, 1, 2 and so on, onto the respondent and stops at
     * the first missing number. For example, values 0, 1 and 3 store only 0 and 1. The record is
     * updated only when at least one was found.
     */
    private void loadSections() {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529330) + this.state.getTimestamp() + StringTable.text(343201));
        }
        int i = 0;
        boolean found = false;
        while (true) {
            final String value = Utilities.getValue(this.state.getValues(), StringTable.text(529278) + i);
            if (value == null) {
                break;
            }
            this.state.getEntry().setSection(i, value);
            found = true;
            ++i;
        }
        if (found) {
            RecordStore.updateRecord(this.state.getTimestamp(), this.state.getPage());
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529371) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Seeds the outgoing properties with the values every follow-up request needs. The language
     * code falls back to the survey id when it is null or empty. The default action is next, the
     * submit flag is set, and the survey code and ticket values are carried over.
     */
    private void fillParameters() {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529211) + this.state.getTimestamp() + StringTable.text(343201));
        }
        final String languageCode = this.state.getPage().getLanguageCode();
        if (languageCode != null && !languageCode.equals("")) {
            this.state.getProperties().put(StringTable.text(529263), languageCode);
        }
        else {
            this.state.getProperties().put(StringTable.text(529263), "" + this.state.getSize());
        }
        if (this.state.getLanguage() != null) {
            this.state.getProperties().put(StringTable.text(526253), this.state.getLanguage());
        }
        this.state.getProperties().put(StringTable.text(523859), StringTable.text(529265));
        this.state.getProperties().put(StringTable.text(529270), StringTable.text(529273));
        this.state.getProperties().put(StringTable.text(523878), this.getParameterValue(StringTable.text(523878)));
        this.state.getProperties().put(StringTable.text(526258), this.getParameterValue(StringTable.text(526258)));
        // Panel values are carried forward only when the panel signature passed in processRequest.
        if (this.state.isVisible()) {
            this.state.getProperties().put(StringTable.text(523866), this.getParameterValue(StringTable.text(523866)));
            this.state.getProperties().put(StringTable.text(523870), this.getParameterValue(StringTable.text(523870)));
            this.state.getProperties().put(StringTable.text(523874), this.getParameterValue(StringTable.text(523874)));
        }
        // Numbered section values are HTML-encoded before being sent back out, with the same
        // stop-at-first-gap rule as loadSections.
        int i = 0;
        String value = Utilities.getValue(this.state.getValues(), StringTable.text(529278) + i);
        while (value != null) {
            this.state.getProperties().put(StringTable.text(529278) + i, Util.htmlEncode(value));
            ++i;
            value = Utilities.getValue(this.state.getValues(), StringTable.text(529278) + i);
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529280) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Returns true when access is denied, which makes startNewSession stop before creating a
     * respondent. The result code set here stays as the outcome only on denial; on success
     * startNewSession overwrites it with RESULT_PAGE. Requests whose code matched the survey code
     * always pass.
     */
    private boolean checkSurveyAccess(final String code, final String password) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528789) + this.state.getTimestamp() + StringTable.text(343201));
        }
        if (this.state.isEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528845) + this.state.getTimestamp() + StringTable.text(343201));
            return false;
        }
        switch (this.state.getPage().getMode()) {
            // Mode 1 compares the second argument with the survey password; a null or different
            // value denies with code -1.
            case 1: {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(529012) + this.state.getTimestamp() + StringTable.text(343201));
                }
                this.state.setCount(-1);
                if (password == null || !password.equals(this.state.getPage().getPassword())) {
                    return true;
                }
                break;
            }
            // Mode 2 needs an invitation id and a non-empty first argument that findInvitee
            // accepts; otherwise access is denied with RESULT_NOT_FOUND.
            case 2: {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(528930) + this.state.getTimestamp() + StringTable.text(343201));
                }
                this.state.setCount(-2);
                if (this.state.getStartTime() < 0L || code == null || code.equals("")) {
                    return true;
                }
                if (this.findInvitee(code) == null) {
                    return true;
                }
                break;
            }
            // Mode 3 delegates to the configured login plugin with the survey id and state user. A
            // missing plugin name, an unknown plugin, or a plugin that does not implement
            // ISurveyLogin throws instead of denying.
            case 3: {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(529077) + this.state.getTimestamp() + "");
                }
                this.state.setCount(-9);
                final String loginPlugin = this.state.getPage().getLoginPlugin();
                if (loginPlugin == null) {
                    final String buildMissingSurveyMessage = this.buildMissingSurveyMessage();
                    throw new SurveyException(buildMissingSurveyMessage, StringTable.text(528244));
                }
                final Plugin plugin = PluginManager.getPlugin(loginPlugin);
                if (plugin == null || !(plugin instanceof ISurveyLogin)) {
                    final String logPluginError = this.logPluginError(loginPlugin);
                    throw new SurveyException(logPluginError, StringTable.text(528244));
                }
                return !((ISurveyLogin)plugin).checkLogin(this.state.getSize(), this.state.getUser());
            }
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(529133) + this.state.getTimestamp() + StringTable.text(343201));
        }
        return false;
    }
    
    /**
     * True only when both values are non-null and the encoding of respondent id and key matches
     * the expected value.
     */
    private boolean matchesParameter(final String key, final String expected) {
        return key != null && expected != null && Utilities.matches(Utilities.encode(this.state.getTimestamp(), key), expected);
    }
    
    /**
     * Looks up the invitee by survey id and invitation id and returns it only when its id key
     * equals the given value. A null value returns null without a lookup, and a lookup failure
     * becomes a SurveyException.
     */
    private Invitee findInvitee(final String s) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528456) + this.state.getTimestamp() + StringTable.text(343201));
        }
        if (s == null) {
            ResponseProcessor.localLogger.debug(StringTable.text(528496) + this.state.getStartTime());
            return null;
        }
        try {
            final Invitee find = Invitation.find(this.state.getSize(), this.state.getStartTime());
            if (find != null && s.equals(find.getIdKey())) {
                return find;
            }
            ResponseProcessor.localLogger.debug(StringTable.text(528566) + this.state.getStartTime());
            return null;
        }
        catch (DataAccessException ex) {
            Utilities.logException(null, ex, StringTable.text(528661) + this.state.getStartTime() + StringTable.text(136056) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getPage().getId());
            throw new SurveyException(StringTable.text(528735), StringTable.text(524128));
        }
    }
    
    /**
     * Outside code-match requests, a restricted survey throws with an empty message and only the
     * message code.
     */
    private void checkNotClosed() throws SurveyException {
        if (this.state.isEnabled()) {
            return;
        }
        if (this.state.getPage().isRestricted()) {
            throw new SurveyException("", StringTable.text(528244));
        }
    }
    
    /**
     * The checks run in order: closed, paused, outside the start and end time, then each
     * survey-block plugin. The bounds are inclusive, so a request at exactly the end time passes.
     * The first blocking plugin's own message is thrown.
     */
    private void checkSurveyAvailable(final Survey survey) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528113) + this.state.getTimestamp() + StringTable.text(343201));
        }
        if (this.state.isEnabled()) {
            return;
        }
        if (survey.isClosed()) {
            throw new SurveyException(StringTable.text(528154), StringTable.text(528186));
        }
        if (survey.isPaused()) {
            throw new SurveyException(StringTable.text(528207), StringTable.text(528244));
        }
        final long now = Clock.now();
        if (now < survey.getStartTime() || now > survey.getEndTime()) {
            throw new SurveyException(StringTable.text(528258), StringTable.text(528244));
        }
        final ArrayList pluginsForInterface = PluginManager.getPluginsByInterface(ISurveyBlock.class.getName());
        for (int i = 0; i < pluginsForInterface.size(); ++i) {
            final ISurveyBlock block = (ISurveyBlock)pluginsForInterface.get(i);
            if (block.isSurveyBlocked(this.state.getSize())) {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(528353) + this.state.getSize() + StringTable.text(528394) + block.getClass().getName());
                }
                throw new SurveyException(block.getSurveyBlockedMessage(), null);
            }
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528417) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Ends the survey for this request. Handlers are reset only outside code-match and panel
     * requests. A survey end action of 1 gives RESULT_OPEN (-7), and any other value gives
     * RESULT_FINISHED (-8).
     */
    private void completeProcessing(final ArrayList list) throws SurveyException {
        if (this.isProcessable() && list != null) {
            for (int i = 0; i < list.size(); ++i) {
                ((ResponseHandler)list.get(i)).reset();
            }
        }
        if (this.state.getPage().getEndAction() == 1) {
            this.state.setCount(-7);
        }
        else {
            this.state.setCount(-8);
        }
    }
    
    /**
     * Creates a stored respondent under the id already in the state. Code-match requests get a
     * plain entry, and others get one tied to the invitation id and endTime value. The session
     * key, any panel value, a new-respondent event and the section values follow.
     */
    private void createRespondent(final String sessionKey) throws SurveyException, RecordException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528005) + this.state.getTimestamp() + StringTable.text(343201));
        }
        this.checkNotClosed();
        if (this.state.isEnabled()) {
            this.state.setEntry(RecordStore.createEntry(this.state.getPage(), this.state.getTimestamp()));
        }
        else {
            this.state.setEntry(RecordStore.createInvitedEntry(this.state.getPage(), this.state.getTimestamp(), this.state.getStartTime(), this.state.getEndTime()));
        }
        this.state.getEntry().setSessionKey(sessionKey);
        if (this.state.isVisible()) {
            this.state.getEntry().setParameter(StringTable.text(528054), this.getParameterValue(StringTable.text(523866)));
        }
        final NewLiveRespondentEvent newLiveRespondentEvent = new NewLiveRespondentEvent(null);
        newLiveRespondentEvent.setSurveyId(this.state.getSize());
        newLiveRespondentEvent.setRespondentId(this.state.getTimestamp());
        newLiveRespondentEvent.setResources(this.state.getUser());
        EventBusManager.instance().send(newLiveRespondentEvent, 0, 10, this.state.getSize());
        this.loadSections();
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(528066) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Starts a fresh respondent unless checkSurveyAccess denies access. On denial, the invitation
     * id and user are sent forward so the next request can try again.
     */
    private void startNewSession(final String user, final String remoteAddr) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(527883) + this.state.getTimestamp() + StringTable.text(343201));
        }
        if (this.checkSurveyAccess(user, remoteAddr)) {
            if (this.state.getStartTime() > 0L) {
                this.state.getProperties().put(StringTable.text(526251), "" + this.state.getStartTime());
                this.state.getProperties().put(StringTable.text(527926), "" + user);
            }
            return;
        }
        try {
            // The new id replaces whatever id came with the request, and the in-memory Respondent
            // gets the survey's time limit.
            this.state.setTimestamp(RecordStore.newRespondentId());
            this.state.setEntry(new Respondent(this.state.getTimestamp(), this.state.getPage().getTimeLimit()));
        }
        catch (DataAccessException ex) {
            Utilities.logException(null, ex, StringTable.text(527928) + this.state.getPage().getId());
            throw new SurveyException(ex.getMessage(), StringTable.text(526697));
        }
        // The plain key and its encoding with the new id are both sent forward; later requests are
        // accepted only when they send back a matching pair.
        final String sessionKey = RandomStringUtil.generate(5);
        final String encodedKey = Utilities.encode(this.state.getTimestamp(), sessionKey);
        this.state.getProperties().put(StringTable.text(523848), sessionKey);
        this.state.getProperties().put(StringTable.text(523846), "" + this.state.getTimestamp());
        this.state.getProperties().put(StringTable.text(523855), encodedKey);
        this.state.getProperties().put(StringTable.text(526251), "" + this.state.getStartTime());
        // A survey with pages starts at page 1 through the end of its group; a survey without
        // pages gets -1 for both.
        if (this.state.getPage().getTotalPages() > 0) {
            this.state.setIndex(1);
            this.state.setPosition(QuestionNavigator.findPageEnd(this.state.getPage(), 1));
        }
        else {
            this.state.setIndex(-1);
            this.state.setPosition(-1);
        }
        this.state.getProperties().put(StringTable.text(526245), "" + this.state.getIndex());
        this.state.getProperties().put(StringTable.text(526241), "" + this.state.getPosition());
        this.state.setCount(-4);
    }
    
    /**
     * Same test as isPageComplete, plus a start of -1 counts as unreachable; the navigation loop
     * in processRequest uses it to skip pages already answered past their end.
     */
    private boolean isPageReachable(final int start, final int end, final Respondent respondent) {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(527795) + this.state.getTimestamp() + StringTable.text(343201));
        }
        if (respondent == null || start == -1) {
            return false;
        }
        if (start > 0 && end > 0 && respondent.hasAnswer(start)) {
            final int lastAnswerPosition = respondent.getLastAnswerPosition(start);
            if (lastAnswerPosition == -1 || lastAnswerPosition > end) {
                return true;
            }
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(527840) + this.state.getTimestamp() + StringTable.text(343201));
        }
        return false;
    }
    
    /**
     * Copies posted values into the respondent for each question position from first to last.
     * Positions the respondent skips are passed over through getNextPosition. Nothing is processed
     * when the starting position is not positive or when last lies past the survey's last page.
     */
    private void processPages(final int first, final int last) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526549) + this.state.getTimestamp() + StringTable.text(343201) + StringTable.text(526597) + first + StringTable.text(526607) + last);
        }
        try {
            int i = this.state.getEntry().getNextPosition(first);
            if (i > 0 && last <= this.state.getPage().getLastPage()) {
                // After each position the counter is increased and passed through getNextPosition.
                // For example, with first 3, last 6 and position 5 skipped, the visited positions
                // are 3, 4 and 6.
                for (; i <= last && i > 0; i++, i = this.state.getEntry().getNextPosition(i)) {
                    final Question question = this.state.getPage().getQuestion(i);
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(526615) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    if (question == null) {
                        throw new SurveyException(StringTable.text(390628) + i + StringTable.text(152685) + this.state.getSize() + StringTable.text(526682), StringTable.text(526697));
                    }
                    Answer answer = null;
                    // The question type decides which posted parameters are read; unknown types
                    // leave the answer null, so nothing is stored for them.
                    switch (question.getQuestionType()) {
                        case 0: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527371) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            // Type 0 produces an answer only when the question has tag fields or
                            // free text, which are filled in below.
                            if (question.getTagFieldCount() > 0 || question.isFreeTextOn()) {
                                answer = this.state.getEntry().getAnswer(i, this.state.getPage());
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(526725) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            ChoiceAnswer choiceAnswer = null;
                            if (this.state.getEntry() != null) {
                                choiceAnswer = (ChoiceAnswer)this.state.getEntry().getAnswer(i, this.state.getPage());
                            }
                            // A missing or non-numeric choice parameter stores -1 as the
                            // selection.
                            final int intParameter = this.getIntParameter(SqlHelper.choiceParam(i));
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(526790) + intParameter + StringTable.text(526857) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            choiceAnswer.setSelected(intParameter);
                            answer = choiceAnswer;
                            break;
                        }
                        case 2: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527084) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            NumericAnswer numericAnswer = null;
                            if (this.state.getEntry() != null) {
                                numericAnswer = (NumericAnswer)this.state.getEntry().getAnswer(i, this.state.getPage());
                            }
                            final String paramName = SqlHelper.numericParam(i);
                            final PipingValue answerValue = new PipingValue();
                            final String value = Utilities.getValue(this.state.getValues(), paramName);
                            answerValue.setText(value);
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527150) + value + StringTable.text(526857) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            numericAnswer.setValue(answerValue);
                            answer = numericAnswer;
                            break;
                        }
                        case 3: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(526877) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            final OptionQuestion multipleChoiceQuestion = (OptionQuestion)question;
                            ResponseSlots responseSlots = null;
                            if (this.state.getEntry() != null) {
                                responseSlots = (ResponseSlots)this.state.getEntry().getAnswer(i, this.state.getPage());
                            }
                            // Clears previous selections first, so options not posted this time
                            // end up unselected.
                            responseSlots.clear();
                            // Single-choice questions accept one option index within 0 to option
                            // count minus 1; an out-of-range or missing value leaves nothing
                            // selected.
                            if (!multipleChoiceQuestion.allowsMultiple()) {
                                final int intParameter2 = this.getIntParameter(SqlHelper.singleChoiceParam(i));
                                if (intParameter2 >= 0 && intParameter2 < multipleChoiceQuestion.getOptionCount()) {
                                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                        ResponseProcessor.localLogger.debug(StringTable.text(526951) + intParameter2 + StringTable.text(526857) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                                    }
                                    responseSlots.setFlag(intParameter2, true);
                                }
                            }
                            else {
                                for (int j = 0; j < multipleChoiceQuestion.getOptionCount(); ++j) {
                                    responseSlots.setFlag(j, this.hasFlagParameter(SqlHelper.multiChoiceParam(i, j)));
                                }
                            }
                            // Text for the last option is read only when that option has a field;
                            // it is stored on that option's slot.
                            if (multipleChoiceQuestion.getOptionCount() > 0 && multipleChoiceQuestion.getOption(multipleChoiceQuestion.getOptionCount() - 1).getHasField()) {
                                final PipingValue otherValue = new PipingValue();
                                final String paramName = SqlHelper.otherTextParam(i);
                                final String otherText = Utilities.getValue(this.state.getValues(), paramName);
                                otherValue.setText(otherText);
                                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                    ResponseProcessor.localLogger.debug(StringTable.text(527015) + otherText + StringTable.text(526857) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                                }
                                responseSlots.setValue(multipleChoiceQuestion.getOptionCount() - 1, otherValue);
                            }
                            answer = responseSlots;
                            break;
                        }
                        case 4: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527297) + this.state.getTimestamp() + StringTable.text(527362) + i);
                            }
                            final MatrixQuestion matrixQuestion = (MatrixQuestion)question;
                            MatrixAnswer matrixAnswer = null;
                            if (this.state.getEntry() != null) {
                                matrixAnswer = (MatrixAnswer)this.state.getEntry().getAnswer(i, this.state.getPage());
                            }
                            // The matrix is cleared first, so only cells posted in this request
                            // keep a value.
                            matrixAnswer.clear();
                            final QuestionMatrixCell[][] cells = matrixQuestion.getCells();
                            for (int row = 0; row < matrixQuestion.getRows(); ++row) {
                                for (int column = 0; column < matrixQuestion.getColumns(); ++column) {
                                    final String paramName = SqlHelper.matrixCellParam(i, row, column);
                                    final String cellValue = Utilities.getValue(this.state.getValues(), paramName);
                                    if (cellValue != null) {
                                        final PipingValue answerValue3 = new PipingValue();
                                        // Cells of type 3 store an empty value, so only their
                                        // presence is kept. Other cells keep the posted text.
                                        if (cells[row][column].getType() == 3) {
                                            matrixAnswer.setValue(row, column, answerValue3);
                                        }
                                        else {
                                            answerValue3.setText(cellValue);
                                            matrixAnswer.setValue(row, column, answerValue3);
                                        }
                                    }
                                }
                            }
                            final QuestionMatrixGroup[] groups = matrixQuestion.getGroups();
                            for (int g = 0; g < groups.length; ++g) {
                                final QuestionMatrixGroup questionMatrixGroup = groups[g];
                                // Group types 3 and 1 post a selection as row, separator, column.
                                // Type 3 posts one value per group, and type 1 posts one value per
                                // row from starty to endy.
                                if (questionMatrixGroup.getGroupType() == 3) {
                                    final String paramName = SqlHelper.matrixGroupParam(i, questionMatrixGroup.getStartx(), questionMatrixGroup.getStarty());
                                    final String groupValue = Utilities.getValue(this.state.getValues(), paramName);
                                    if (groupValue != null) {
                                        final int index = groupValue.indexOf(StringTable.text(489695));
                                        // An index above 0 requires text before the separator. For
                                        // example, a value 2, separator, 3 selects row 2 and
                                        // column 3. Values outside the matrix bounds are ignored.
                                        if (index > 0) {
                                            final int selectedRow = Utilities.parseIntOrDefault(groupValue.substring(0, index), -1);
                                            final int selectedColumn = Utilities.parseIntOrDefault(groupValue.substring(index + 1), -1);
                                            if (selectedRow >= 0 && selectedRow < matrixQuestion.getRows() && selectedColumn >= 0 && selectedColumn < matrixQuestion.getColumns()) {
                                                matrixAnswer.setValue(selectedRow, selectedColumn, new PipingValue());
                                            }
                                        }
                                    }
                                }
                                else if (questionMatrixGroup.getGroupType() == 1) {
                                    for (int row = questionMatrixGroup.getStarty(); row <= questionMatrixGroup.getEndy(); ++row) {
                                        final String paramName = SqlHelper.matrixRowGroupParam(i, questionMatrixGroup.getStartx(), questionMatrixGroup.getStarty(), row);
                                        final String rowValue = Utilities.getValue(this.state.getValues(), paramName);
                                        if (rowValue != null) {
                                            final int index = rowValue.indexOf(StringTable.text(489695));
                                            if (index > 0) {
                                                final int selectedRow = Utilities.parseIntOrDefault(rowValue.substring(0, index), -1);
                                                final int selectedColumn = Utilities.parseIntOrDefault(rowValue.substring(index + 1), -1);
                                                if (selectedRow >= 0 && selectedRow < matrixQuestion.getRows() && selectedColumn >= 0 && selectedColumn < matrixQuestion.getColumns()) {
                                                    matrixAnswer.setValue(selectedRow, selectedColumn, new PipingValue());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            answer = matrixAnswer;
                            break;
                        }
                        case 5: {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527211) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            MultipleChoiceAnswer multipleChoiceAnswer = null;
                            if (this.state.getEntry() != null) {
                                multipleChoiceAnswer = (MultipleChoiceAnswer)this.state.getEntry().getAnswer(i, this.state.getPage());
                            }
                            final String paramName = SqlHelper.multiSelectParam(i);
                            final String[] array = (String[])this.state.getValues().get(paramName);
                            // Previous choices are cleared; null and empty posted values are
                            // skipped, so an absent parameter leaves the answer empty.
                            multipleChoiceAnswer.clear();
                            if (array != null) {
                                for (int k = 0; k < array.length; ++k) {
                                    if (array[k] != null && !array[k].equals("")) {
                                        multipleChoiceAnswer.addChoice(array[k]);
                                        if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                            ResponseProcessor.localLogger.debug(StringTable.text(527211) + this.state.getTimestamp() + StringTable.text(527278) + array[k] + StringTable.text(527289) + i);
                                        }
                                    }
                                }
                            }
                            answer = multipleChoiceAnswer;
                            break;
                        }
                        default:
                            break;
                    }
                    if (answer != null) {
                        if (question.getTagFieldCount() > 0) {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527437) + i);
                            }
                            for (int f = 0; f < question.getTagFieldCount(); ++f) {
                                final QuestionTagField field = question.getTagFieldAt(f);
                                final String paramName = SqlHelper.tagFieldParam(i, f);
                                PipingValue fieldValue = new PipingValue();
                                fieldValue.setText(Utilities.getValue(this.state.getValues(), paramName));
                                // Fields of type 2 keep only presence. A posted value becomes an
                                // empty flagged value, and an absent one stores null.
                                if (field.getTagFieldType() == 2) {
                                    if (fieldValue.getText() != null) {
                                        fieldValue.setText(null);
                                        fieldValue.setFlag(0);
                                    }
                                    else {
                                        fieldValue = null;
                                    }
                                }
                                answer.setFieldValue(f, fieldValue);
                            }
                        }
                        // A missing comment is stored as empty text, so a previous comment is
                        // cleared when the field is not posted.
                        if (question.isFreeTextOn()) {
                            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                                ResponseProcessor.localLogger.debug(StringTable.text(527521) + this.state.getTimestamp() + StringTable.text(343201));
                            }
                            final String paramName = SqlHelper.commentParam(i);
                            final String comment = Utilities.getValue(this.state.getValues(), paramName);
                            final PipingValue commentValue = new PipingValue();
                            if (comment != null) {
                                commentValue.setText(comment);
                            }
                            else {
                                commentValue.setText("");
                            }
                            answer.setTextValue(commentValue);
                        }
                        // Each stored answer fires a response event with the survey id, question
                        // number and respondent id.
                        this.state.getEntry().setAnswer(i, answer);
                        if (ResponseProcessor.localLogger.isDebugEnabled()) {
                            ResponseProcessor.localLogger.debug(StringTable.text(527590) + this.state.getTimestamp() + StringTable.text(343201));
                        }
                        final ResponseEvent responseEvent = new ResponseEvent(null);
                        responseEvent.setSurveyId(this.state.getSize());
                        responseEvent.setQuestionNo(i);
                        responseEvent.setRespondentId(this.state.getTimestamp());
                        EventBusManager.instance().send(responseEvent, 0, 5, this.state.getSize());
                    }
                    // The last position advances for every visited question, even one of type 0
                    // that produced no answer.
                    this.state.getEntry().setLastPosition(i);
                }
            }
            // When no question was visited and no range was given, the last position is reset to
            // 0.
            if (i == 0 && last == -1) {
                this.state.getEntry().setLastPosition(0);
            }
        }
        catch (DataAccessException ex2) {
            Utilities.logException(null, ex2, StringTable.text(527664) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex2.getMessage(), StringTable.text(526697));
        }
        catch (ResponseException ex3) {
            Utilities.logException(null, ex3, StringTable.text(527664) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex3.getMessage(), StringTable.text(527716));
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(527749) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Sends a returning respondent to its stored page. The page number defaults to 1 when not
     * positive. It is also forced to 1 when the second argument is true and the respondent's
     * status is negative; processRequest passes matchesParameter there.
     */
    private void startSurveyFromLink(final String s, final boolean restart) throws ProcessingException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526410) + this.state.getTimestamp() + StringTable.text(343201));
        }
        SurveyProgress.update(this.state.getPage(), this.state.getEntry());
        this.logUnansweredSlots(StringTable.text(526466));
        this.state.getProperties().put(StringTable.text(523855), Utilities.encode(this.state.getTimestamp(), s));
        int pageNo = this.state.getEntry().getPageNo();
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (restart && this.state.getEntry().getStatus() < 0) {
            pageNo = 1;
        }
        // Converts the page number to an index, takes its group end as the range end (1 when
        // negative), and then the group start as the range start.
        final int pageIndex = this.state.getPage().getPageIndexOf(pageNo);
        this.state.setPosition(QuestionNavigator.findPageEnd(this.state.getPage(), pageIndex));
        if (this.state.getPosition() < 0) {
            this.state.setPosition(1);
        }
        this.state.setIndex(QuestionNavigator.findPageStart(this.state.getPage(), this.state.getPosition()));
        this.state.getProperties().put(StringTable.text(526245), "" + this.state.getIndex());
        this.state.getProperties().put(StringTable.text(526241), "" + this.state.getPosition());
        this.state.setCount(-4);
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526495) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Returns true only when a save mail was sent; processRequest then releases the record. An
     * invalid or missing address re-shows the page with the return template as message and
     * RESULT_RESUME, and returns false. Requests whose code matched the survey code get
     * RESULT_BLOCKED (-10) and also return false.
     */
    private boolean handleSaveAndContinue(final Map map) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526197) + this.state.getTimestamp() + StringTable.text(343201));
        }
        try {
            // The subject text comes from the survey version for the state's language, falling
            // back to the base survey when none is found.
            Survey language = this.state.getPage().findLanguageSurvey(this.state.getLanguage());
            if (language == null) {
                language = this.state.getPage();
            }
            final RequestContext requestContext = new RequestContext(this.state.getPage(), this.state.getTimestamp(), map, this.state.getStartTime());
            this.state.setTitle(Utilities.getValue(map, StringTable.text(499009)));
            if (this.state.getTitle() == null || !Utilities.isValidEmail(this.state.getTitle())) {
                this.state.setMessage(PipingRenderer.render(requestContext, this.state.getPage().getTemplates().getReturnTemplate()));
                this.state.setCount(-5);
                this.state.setPosition(this.getIntParameter(StringTable.text(526241)));
                this.state.setIndex(this.getIntParameter(StringTable.text(526245)));
                this.state.getProperties().put(StringTable.text(526245), "" + this.state.getIndex());
                this.state.getProperties().put(StringTable.text(526241), "" + this.state.getPosition());
                return false;
            }
            if (this.state.isEnabled()) {
                this.state.setCount(-10);
                return false;
            }
            // A new session key replaces the old one, so only the link in this mail will match the
            // stored key afterwards.
            final String key = RandomStringUtil.generate(5);
            this.state.getEntry().setSessionKey(key);
            final StringBuffer sb = new StringBuffer();
            final String subject = PipingRenderer.render(requestContext, language.getSubjectText());
            final String quotedSubject = StringTable.text(192450) + subject + StringTable.text(192450);
            // The body is the save template with a placeholder replaced by the quoted subject,
            // then the URL, then name-value pairs for invitation id (when positive), respondent
            // id, new key, language and endTime.
            sb.append(Utilities.replace(PipingRenderer.render(requestContext, this.state.getPage().getTemplates().getSaveTemplate()), StringTable.text(390078), quotedSubject));
            sb.append(StringTable.text(97790));
            sb.append(this.state.getUrl());
            if (this.state.getStartTime() > 0L) {
                sb.append(StringTable.text(524640)).append(StringTable.text(526251)).append(StringTable.text(377283)).append(this.state.getStartTime());
            }
            sb.append(StringTable.text(524640)).append(StringTable.text(523846)).append(StringTable.text(377283)).append(this.state.getTimestamp());
            sb.append(StringTable.text(524640)).append(StringTable.text(523848)).append(StringTable.text(377283)).append(key);
            sb.append(StringTable.text(524640)).append(StringTable.text(526253)).append(StringTable.text(377283)).append(this.state.getLanguage());
            sb.append(StringTable.text(524640)).append(StringTable.text(526258)).append(StringTable.text(377283)).append(this.state.getEndTime());
            final String sign = Utilities.sign(this.state.getSize(), this.state.getTitle());
            final String hash = Utilities.hash(this.state.getSize(), sign);
            final MailSender mailSender = new MailSender(SystemGlobals.getCharacterEncoding());
            final TreeNode[] array = new TreeNode[1];
            try {
                array[0] = new TreeNode(this.state.getTitle(), this.state.getTitle(), SystemGlobals.getCharacterEncoding());
            }
            catch (Exception ex) {
                ResponseProcessor.localLogger.warn(StringTable.text(526260) + this.state.getTitle() + StringTable.text(524638) + ex.toString());
            }
            final String pipe = PipingRenderer.render(requestContext, this.state.getPage().getTemplates().getFooterTemplate());
            final String surveyReturnMessage = sb.toString();
            // Event listeners may rewrite the return message; the text read back afterwards is
            // what gets mailed.
            final SurveySaveEvent surveySaveEvent = new SurveySaveEvent(null);
            surveySaveEvent.setSurveyId(this.state.getSize());
            surveySaveEvent.setRespondentId(this.state.getTimestamp());
            surveySaveEvent.setSurveyReturnMessage(surveyReturnMessage);
            EventBusManager.instance().send(surveySaveEvent, 0, 9, this.state.getSize());
            final String returnMessage = surveySaveEvent.getSurveyReturnMessage();
            // The respondent record is saved before the mail goes out, so the link points at
            // stored data even if sending fails.
            this.completeRespondent(true, true);
            mailSender.send(hash, sign, array, pipe, returnMessage, StringTable.text(251040));
            this.state.setCount(-6);
        }
        catch (Exception ex2) {
            Utilities.logException(null, ex2, StringTable.text(526320) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex2.getMessage(), StringTable.text(397019));
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526368) + this.state.getTimestamp() + StringTable.text(343201));
        }
        return true;
    }
    
    /**
     * Persists the respondent. An entry that the record store reports inactive is not saved: if
     * its status is negative and it is enabled, it is stamped complete with the current time,
     * announced on the event bus and released. The second argument chooses saveRecord over
     * saveEntry.
     */
    private void completeRespondent(final boolean lastPage, final boolean saveOnly) throws SurveyException {
        if (!RecordStore.isEntryActive(this.state.getEntry())) {
            if (this.state.getEntry().getStatus() < 0 && this.state.getEntry().isEnabled()) {
                this.state.getEntry().setPanelId(Clock.now());
                final TransientRespondentCompleteEvent transientRespondentCompleteEvent = new TransientRespondentCompleteEvent(null);
                transientRespondentCompleteEvent.setSurveyId(this.state.getSize());
                transientRespondentCompleteEvent.setRespondentId(this.state.getTimestamp());
                EventBusManager.instance().send(transientRespondentCompleteEvent, 0, 7, this.state.getSize());
                RecordStore.releaseRecord(this.state.getTimestamp());
            }
            ResponseProcessor.localLogger.debug(StringTable.text(525783) + this.state.getTimestamp());
            return;
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525881) + this.state.getTimestamp() + StringTable.text(343201));
        }
        try {
            try {
                if (saveOnly) {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(525925) + this.state.getTimestamp() + StringTable.text(525979) + this.state.getEntry().getPageNo() + StringTable.text(525996) + this.state.getEntry().getWidth() + StringTable.text(526012) + this.state.getEntry().getHeight());
                    }
                    RecordStore.saveRecord(this.state.getPage(), this.state.getTimestamp());
                }
                else {
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(526027) + this.state.getTimestamp() + StringTable.text(525979) + this.state.getEntry().getPageNo() + StringTable.text(525996) + this.state.getEntry().getWidth() + StringTable.text(526012) + this.state.getEntry().getHeight());
                    }
                    RecordStore.saveEntry(this.state.getEntry(), this.state.getPage());
                }
            }
            catch (DataAccessException ex) {
                this.logIfOld(ex.getMessage());
                Utilities.logException(null, ex, StringTable.text(526082) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
                if (SystemGlobals.getErrorLevel() != 0) {
                    throw new SurveyException(ex.getMessage(), StringTable.text(526130));
                }
            }
        }
        catch (Exception ex2) {
            Utilities.logException(null, ex2, StringTable.text(526082) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex2.getMessage(), StringTable.text(526130));
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(526155) + this.state.getTimestamp() + StringTable.text(343201));
        }
    }
    
    /**
     * Checks every answered question from first to last and returns false if any fails. The loop
     * does not stop at the first failure, so every answer is validated. Empty answers are allowed
     * once the respondent is done, finished or submitted.
     */
    private boolean validatePages(final int first, final int last) throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525514) + this.state.getTimestamp() + StringTable.text(343201));
        }
        boolean valid = true;
        // Validation uses the survey version for the state's language when one exists, otherwise
        // the base survey.
        Survey survey = this.state.getPage();
        if (this.state.getLanguage() != null) {
            survey = this.state.getPage().findLanguageSurvey(this.state.getLanguage());
            if (survey == null) {
                survey = this.state.getPage();
            }
        }
        int i = this.state.getEntry().getNextPosition(first);
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525561) + i + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
        }
        boolean allowEmptyAnswers = false;
        if (this.state.getEntry().isDone() || this.state.getEntry().isFinished() || this.state.getEntry().isSubmitted()) {
            allowEmptyAnswers = true;
        }
        try {
            for (; i <= last && i > 0; i++, i = this.state.getEntry().getNextPosition(i)) {
                final Question question = survey.getQuestion(i);
                // Unanswered positions are not validated here.
                if (this.state.getEntry().isAnswered(i)) {
                    final boolean answerValid = question.validate(this.state.getEntry().getAnswer(i, survey), allowEmptyAnswers);
                    if (ResponseProcessor.localLogger.isDebugEnabled()) {
                        ResponseProcessor.localLogger.debug(StringTable.text(525630) + i + StringTable.text(525674) + answerValid + StringTable.text(95584) + this.state.getTimestamp() + StringTable.text(343201));
                    }
                    if (!answerValid) {
                        valid = false;
                    }
                }
            }
        }
        catch (DataAccessException ex) {
            Utilities.logException(null, ex, StringTable.text(525687) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex.getMessage(), StringTable.text(397019));
        }
        catch (ResponseException ex2) {
            Utilities.logException(null, ex2, StringTable.text(525687) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex2.getMessage(), StringTable.text(397019));
        }
        catch (ValidationException ex3) {
            Utilities.logException(null, ex3, StringTable.text(525687) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex3.getMessage(), StringTable.text(397019));
        }
        catch (Exception ex4) {
            Utilities.logException(null, ex4, StringTable.text(525687) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(ex4.getMessage(), StringTable.text(397019));
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525738) + this.state.getTimestamp() + StringTable.text(343201));
        }
        return valid;
    }
    
    /**
     * Both values must be present, and the encoded key must equal the encoding of id and key;
     * either null gives false.
     */
    private boolean keyMatches(final long respondentId, final String encodedKey, final String key) {
        return encodedKey != null && key != null && encodedKey.equals(Utilities.encode(respondentId, key));
    }
    
    /**
     * True only when a respondent is loaded and the given key equals its stored key.
     */
    private boolean isSamePage(final String s) {
        return s != null && this.state.getEntry() != null && s.equals(this.state.getEntry().getKey());
    }
    
    /**
     * Always true for code-match and panel requests and for a null handler list; otherwise false
     * as soon as any handler reports blocking.
     */
    private boolean canProceed(final ArrayList list) throws SurveyException {
        if (!this.isProcessable()) {
            return true;
        }
        if (list != null) {
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(525479));
            }
            for (int i = 0; i < list.size(); ++i) {
                if (((ResponseHandler)list.get(i)).isBlocking()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Notifies handlers only when the status equals the encoding of the id with the stored key,
     * not the posted key. The caller passes a status already checked non-null.
     */
    private void notifyAnswerListeners(final ArrayList list, final String anObject) throws SurveyException {
        if (!this.isProcessable()) {
            return;
        }
        final String key = this.state.getEntry().getKey();
        if (anObject.equals(Utilities.encode(this.state.getTimestamp(), key))) {
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(525365));
            }
            if (list != null) {
                for (int i = 0; i < list.size(); ++i) {
                    ((ResponseHandler)list.get(i)).notifySaved();
                }
            }
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(525325) + this.state.getTimestamp() + StringTable.text(525417));
            }
        }
    }
    
    private void logIfOld(final String s) {
        // at most once an hour
        if (Clock.now() - SystemGlobals.getStartTime() < 3600000L) {
            return;
        }
        final String encoding = SystemGlobals.getCharacterEncoding();
        final String logPath = SystemGlobals.getLogPath();
        SystemGlobals.recordStartTime();
        Utilities.writeLog(logPath, s, encoding);
    }
    
    /**
     * On a submit, copies every posted value whose name has the page-order prefix into properties.
     * Without a submit and with no respondent id, it generates an order for pages 1 through the
     * number of page ids.
     */
    private void loadParameters(final boolean fromRequest) {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525223));
        }
        if (fromRequest) {
            final Set keySet = this.state.getValues().keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                final String s = iterator.next();
                if (s.startsWith(StringTable.text(524630))) {
                    final String value = Utilities.getValue(this.state.getValues(), s);
                    this.state.getProperties().put(s, value);
                }
            }
        }
        else if (this.state.getTimestamp() < 0L) {
            final ArrayList pageIds = this.state.getPage().getPageIds();
            for (int i = 0; i < pageIds.size(); ++i) {
                this.loadQuestionIndexes(i + 1);
            }
        }
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525275));
        }
    }
    
    /**
     * Builds the question order for one page. Positions run from the page start to its end,
     * shuffled when the page is randomized. For example, start 4 and end 6 without randomizing
     * gives 4, 5 and 6 joined by the separator. The result is stored under the prefix plus the
     * page number.
     */
    private void loadQuestionIndexes(final int value) {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525169) + value + StringTable.text(525205));
        }
        final String key = StringTable.text(524630) + value;
        final SurveyPage pageAt = this.state.getPage().getPageAt(value);
        final int startIndex = pageAt.getStartIndex();
        final int endIndex = pageAt.getEndIndex();
        int[] array = new int[endIndex - startIndex + 1];
        if (pageAt.isRandomized()) {
            array = Utilities.randomPermutation(endIndex - startIndex + 1);
        }
        else {
            for (int n = 0; n < endIndex - startIndex + 1; ++n) {
                array[n] = n;
            }
        }
        for (int j = 0; j < array.length; ++j) {
            array[j] += startIndex;
        }
        String string = "";
        for (int k = 0; k < array.length; ++k) {
            string = string + array[k];
            if (k < array.length - 1) {
                string = string + StringTable.text(525214);
            }
        }
        this.state.getProperties().put(key, string);
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(525169) + value + StringTable.text(525216));
        }
    }
    
    /**
     * Restores the question order of randomized pages saved by saveResponses, from persistence
     * under a key built from survey id and respondent id. Each token is split at the first
     * separator into page number and order. Any failure, including a token without a separator, is
     * logged as a warning and ends the restore.
     */
    private void loadSavedResponses() {
        try {
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(524888));
            }
            if (this.state.getPersistence() == null) {
                ResponseProcessor.localLogger.warn(StringTable.text(524939));
                return;
            }
            final long id = this.state.getPage().getId();
            final long respondentId = this.state.getEntry().getId();
            final String key = StringTable.text(78018) + id + StringTable.text(524716) + respondentId;
            final String value = this.state.getPersistence().get(key);
            if (value == null) {
                return;
            }
            final StringTokenizer stringTokenizer = new StringTokenizer(value, StringTable.text(524640));
            while (stringTokenizer.hasMoreTokens()) {
                final String[] split = stringTokenizer.nextToken().split(StringTable.text(524638), 2);
                final String pageNo = split[0];
                final String order = split[1];
                if (!Utilities.isNullOrEmpty(pageNo)) {
                    this.state.getProperties().put(StringTable.text(524630) + pageNo, order);
                }
            }
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(525016));
            }
        }
        catch (Exception ex) {
            ResponseProcessor.localLogger.warn(StringTable.text(525065) + this.state.getSize() + StringTable.text(136056) + this.state.getTimestamp() + StringTable.text(524638) + Utilities.getStackTraceAsString(ex));
        }
    }
    
    /**
     * Saves the posted order of randomized pages with more than one question, as page, separator,
     * order and token separator, in the format loadSavedResponses reads. Page numbers outside 1 to
     * the page count are skipped. Nothing is written when no page qualifies.
     */
    private void saveResponses() {
        try {
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(524502));
            }
            if (this.state.getPersistence() == null) {
                ResponseProcessor.localLogger.warn(StringTable.text(524553));
                return;
            }
            final long id = this.state.getPage().getId();
            final long respondentId = this.state.getEntry().getId();
            final Iterator iterator = this.state.getValues().keySet().iterator();
            final StringBuffer sb = new StringBuffer();
            while (iterator.hasNext()) {
                final String s = (String)iterator.next();
                if (s.startsWith(StringTable.text(524630))) {
                    final int pageNo = Utilities.parseIntOrDefault(s.substring(StringTable.text(524630).length(), s.length()), 0);
                    if (pageNo > 0 && pageNo <= this.state.getPage().getTotalPages()) {
                        final SurveyPage pageAt = this.state.getPage().getPageAt(pageNo);
                        final boolean randomized = pageAt != null && pageAt.isRandomized();
                        final boolean singleQuestion = pageAt != null && pageAt.getStartIndex() == pageAt.getEndIndex();
                        if (randomized && !singleQuestion) {
                            final String value = Utilities.getValue(this.state.getValues(), s);
                            sb.append(pageNo).append(StringTable.text(524638)).append(value);
                            sb.append(StringTable.text(524640));
                        }
                    }
                }
            }
            if (sb.length() == 0 || sb.toString().trim().equals("")) {
                if (ResponseProcessor.localLogger.isDebugEnabled()) {
                    ResponseProcessor.localLogger.debug(StringTable.text(524642));
                }
                return;
            }
            final String key = StringTable.text(78018) + id + StringTable.text(524716) + respondentId;
            this.state.getPersistence().put(key, sb.toString());
            if (ResponseProcessor.localLogger.isDebugEnabled()) {
                ResponseProcessor.localLogger.debug(StringTable.text(524721) + sb);
            }
        }
        catch (Exception ex) {
            ResponseProcessor.localLogger.warn(StringTable.text(524787) + this.state.getSize() + StringTable.text(136056) + this.state.getTimestamp() + StringTable.text(524638) + Utilities.getStackTraceAsString(ex));
        }
    }
    
    /**
     * Copies every posted value whose name has the prefix onto the respondent as a parameter; only
     * called when the survey needs an instance.
     */
    private void copyParameters() {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(524404) + this.state.getTimestamp() + StringTable.text(524461));
        }
        final Set keySet = this.state.getValues().keySet();
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String s = iterator.next();
            if (s.startsWith(StringTable.text(523806))) {
                final String value = Utilities.getValue(this.state.getValues(), s);
                this.state.getEntry().setParameter(s, value);
            }
        }
    }
    
    /**
     * Builds the message for an unusable login plugin from survey name, survey id, plugin name and
     * a system property. It logs the message as a warning, writes it through the hourly log gate,
     * and returns it for the exception.
     */
    private String logPluginError(final String s) {
        final StringBuffer sb = new StringBuffer();
        sb.append(StringTable.text(524151)).append(this.state.getPage().getName());
        sb.append(StringTable.text(489184)).append(this.state.getSize());
        sb.append(StringTable.text(524298));
        sb.append(s).append(StringTable.text(524354));
        sb.append(System.getProperty(StringTable.text(2707)));
        sb.append(StringTable.text(524247));
        final String string = sb.toString();
        ResponseProcessor.localLogger.warn(string);
        this.logIfOld(string);
        return string;
    }
    
    /**
     * Same as logPluginError, for a survey in login mode with no plugin configured.
     */
    private String buildMissingSurveyMessage() {
        final StringBuffer sb = new StringBuffer();
        sb.append(StringTable.text(524151)).append(this.state.getPage().getName());
        sb.append(StringTable.text(489184)).append(this.state.getSize());
        sb.append(StringTable.text(524169));
        sb.append(System.getProperty(StringTable.text(2707)));
        sb.append(StringTable.text(524247));
        final String string = sb.toString();
        ResponseProcessor.localLogger.warn(string);
        this.logIfOld(string);
        return string;
    }
    
    /**
     * Needs a positive invitation id and a loaded respondent, otherwise does nothing. It records
     * the invitation id and copies each invitee attribute onto the respondent as a parameter; a
     * lookup failure becomes a SurveyException.
     */
    private void loadInvitationAttributes() throws SurveyException {
        if (ResponseProcessor.localLogger.isDebugEnabled()) {
            ResponseProcessor.localLogger.debug(StringTable.text(523881) + this.state.getTimestamp() + StringTable.text(523936));
        }
        if (this.state.getStartTime() <= 0L) {
            return;
        }
        if (this.state.getEntry() == null) {
            return;
        }
        this.state.getEntry().setInvitationId(this.state.getStartTime());
        try {
            final Invitee find = Invitation.find(this.state.getSize(), this.state.getStartTime());
            if (find != null && find.getAttributesExist()) {
                final HashMap attributes = find.getAttributes();
                final Set keySet = attributes.keySet();
                Iterator<String> iterator = keySet.iterator();
                while (iterator.hasNext()) {
                    final String key = iterator.next();
                    final String s = (String)attributes.get(key);
                    this.state.getEntry().setParameter(key, s);
                }
            }
        }
        catch (DataAccessException ex) {
            Utilities.logException(null, ex, StringTable.text(523978) + this.state.getStartTime() + StringTable.text(136056) + this.state.getTimestamp() + StringTable.text(88641) + this.state.getSize());
            throw new SurveyException(StringTable.text(524063), StringTable.text(524128));
        }
    }
    
    /**
     * Returns the flag set when the request's code parameter matched the survey code.
     */
    protected boolean isInvalid() {
        return this.state.isEnabled();
    }
    
    /**
     * True only when the posted code parameter is non-empty and equals the survey code from
     * RecordStore.
     */
    private boolean isTestModeRequest() {
        final String parameterValue = this.getParameterValue(StringTable.text(523878));
        if (Utilities.isNullOrEmpty(parameterValue)) {
            return false;
        }
        if (!parameterValue.equals(RecordStore.getSurveyCode(this.state.getPage()))) {
            return false;
        }
        return true;
    }
    
    private boolean hasPanelParameter() {
        return !Utilities.isNullOrEmpty(this.getParameterValue(StringTable.text(523866)));
    }
    
    /**
     * The index parameter picks which pair of survey texts to compare. For example, index 2
     * compares the panel value and signature with the texts stored under each prefix plus 2. A
     * missing value, missing signature or negative index fails.
     */
    private boolean isPanelSignatureValid() {
        final String parameterValue = this.getParameterValue(StringTable.text(523866));
        if (Utilities.isNullOrEmpty(parameterValue)) {
            return false;
        }
        final String signatureValue = this.getParameterValue(StringTable.text(523870));
        final int intParameter = this.getIntParameter(StringTable.text(523874));
        if (Utilities.isNullOrEmpty(signatureValue) || intParameter < 0) {
            return false;
        }
        final String text = this.state.getPage().getText(StringTable.text(408380) + intParameter);
        final String signatureText = this.state.getPage().getText(StringTable.text(408388) + intParameter);
        if (Utilities.matches(parameterValue, text) && Utilities.matches(signatureValue, signatureText)) {
            return true;
        }
        return false;
    }
    
    /**
     * False for requests whose code matched the survey code and for signed panel requests;
     * handlers and the closed and blocking checks run only when this is true.
     */
    private boolean isProcessable() {
        return !this.state.isEnabled() && !this.state.isVisible();
    }
    
    /**
     * Holds the redirect target built when processRequest returns RESULT_OPEN for a redirect
     * request; it has no finished guard.
     */
    public String getToken() {
        return this.state.getToken();
    }
    
    /**
     * Builds a link from the base URL with respondent id, key, encoded key and a fixed action
     * value. It calls getParameters, so it throws IllegalStateException before processRequest has
     * run.
     */
    private String buildQueryString() {
        final StringBuffer sb = new StringBuffer(this.state.getUrl());
        Util.addUrlParameter(sb, StringTable.text(523846), "" + this.state.getTimestamp(), false);
        Util.addUrlParameter(sb, StringTable.text(523848), (String)this.getParameters().get(StringTable.text(523848)), false);
        Util.addUrlParameter(sb, StringTable.text(523855), (String)this.getParameters().get(StringTable.text(523855)), false);
        Util.addUrlParameter(sb, StringTable.text(523859), StringTable.text(523862), false);
        return sb.toString();
    }
}
