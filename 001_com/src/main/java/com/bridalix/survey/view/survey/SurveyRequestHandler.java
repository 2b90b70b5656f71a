/*
 * Handles one survey page request. load checks that the survey is available and that the caller
 * may access it, then finds, creates or starts the respondent from the request parameters (a map
 * of String arrays). It applies the submitted answers for the current section range and picks an
 * outcome code plus the section range the page shows next. Results stay in instance state, which
 * getters return and which throw until load has set initialized, and in the resources map the page
 * echoes back on its next submit. Helpers share returnMessageId (the respondent id), respondent,
 * invitationId, startValue, loadOnly and previewMode, so load sets these in a fixed order before
 * calling helpers that read them.
 */
package com.bridalix.survey.view.survey;

import text.MessageResources;

import limits.ApiLimits;

import com.bridalix.survey.business.AnswerSet;
import com.bridalix.survey.business.QuestionRange;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.RespondentUpdater;
import com.bridalix.survey.business.ChoiceAnswers;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyDataException;
import com.bridalix.survey.business.MatrixAnswers;
import com.bridalix.survey.business.SelectQuestion;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SelectAnswers;
import com.bridalix.survey.business.TextAnswers;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.NumericAnswers;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.RequestContext;
import com.bridalix.survey.business.ValidationException;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationFinder;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewLiveRespondentEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ISurveyBlock;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailAttachment;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TokenGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One instance serves one request: construct it, optionally call setParameters, setListener and
 * setSplitParameter, call load once, then read the getters; load does not reset fields, so a
 * second load on the same instance starts from leftover state.
 */
public class SurveyRequestHandler
{
    private static final String SEPARATOR = "-";

    public static final String TR          = "tr";
    public static final String P           = "p";
    public static final String OPDATA_PREFIX = "opdata_";
    public static final String U           = "u";
    public static final String SECTION     = "section";
    public static final String REDIRECT_NOW_TO = "redirectNowTo";
    public static final String TO_S        = "toS";
    public static final String FROM_S      = "fromS";
    public static final String ENC         = "enc";
    public static final String R           = "r";
    public static final String RO          = "ro";
    public static final String W           = "w";
    public static final String K           = "k";
    public static final String TICKET      = "ticket";
    public static final String I_KEY       = "i";
    public static final String PE          = "pe";
    public static final String AC          = "ac";
    public static final String LANG        = "lang";
    public static final String S_KEY       = "s";
    public static final String PIE         = "pie";
    public static final String PIU         = "piu";
    public static final String PIP         = "pip";
    public static final String NEXT        = "next";

    private static final String CANCEL = "cancel";
    private static final String BACK   = "back";
    private static final String TOC    = "toc";
    private static final String SAVE        = "save";
    private static final String SEND_LINK   = "sendLink";

    /**
     * The logger name comes from a resource lookup; most debug output below is guarded by
     * isDebugEnabled so the message concatenation is skipped when debug logging is off.
     */
    private static final Logger logger = Logger.getLogger( MessageResources.get( 503799 ) );

    public static final int STATE_M2 = -2;   // Invitation required or not found.
    public static final int STATE_M1 = -1;   // Password required.
    public static final int STATE_M3 = -3;   // Respondent key does not match.
    public static final int STATE_M7 = -7;   // Redirect to another survey.
    public static final int STATE_M5 = -5;   // Save requested.
    public static final int STATE_M6 = -6;   // Save link has been sent.
    public static final int STATE_M10 = -10; // Save link requested by a load-only request.
    public static final int STATE_M4 = -4;   // A section has been loaded.
    public static final int STATE_M8 = -8;   // End.
    public static final int STATE_M9 = -9;   // Login required.
    public static final int STATE_M11 = -11; // Expired.
    public static final int STATE_M12 = -12; // Access denied.
    public static final int STATE_M13 = -13;

    private static final String COLON = ":";
    private static final String AMPERSAND = "&";

    /**
     * Request parameters as given to load; single-value readers cast each value to String[] and
     * use only its first element, while choice answers read the whole array.
     */
    private Map requestParams;

    /**
     * Hold section numbers or -1 after load; load writes them into resources under the same keys
     * it read the from- and to-section parameters from, so the next submit carries them back.
     */
    private int currentQuestionNo = -1;

    /**
     * Output values for the page: ids, keys, section range, question orders and HTML-encoded extra
     * parameters; getResources returns this map itself and putResource adds to it.
     */
    private HashMap resources = new HashMap();

    /**
     * Holds the outcome of load as one of the STATE_ codes, with STATE_M4 for a normal page; it
     * starts at 0 and keeps its last value if load throws.
     */
    private int     respondentId;
    private Respondent respondent;
    /**
     * Respondent id: read from the request, then replaced by an id allocated through ApiLimits for
     * limited surveys, by the invitation's respondent, or by a fresh id in startNewSurvey; a
     * negative value means the request gave none.
     */
    private long    returnMessageId = 0;
    /**
     * Invitation id from the request; it is 0 until load runs and -1 afterwards when the parameter
     * is missing or unparsable.
     */
    private long    invitationId;
    /**
     * Value passed to respondent.setSplit when survey flag 1 is set; it must be supplied through
     * setSplitParameter before load.
     */
    private String  splitParameter;
    /**
     * Start value from the request or, on invitation requests, the invitation's own value; load
     * refuses the request when both are positive and differ.
     */
    private long    startValue;
    /**
     * True when the request carries the survey's owner key; such requests skip the availability
     * and closed checks and all listener calls, and get respondents from createOwnerRespondent.
     */
    private boolean loadOnly = false;
    /**
     * Set only when the tag parameter matches the survey's credential properties; like loadOnly it
     * suppresses listener calls and notifications.
     */
    private boolean previewMode = false;
    /**
     * Looked up lazily from the invitation by getInvitationUrl, but handleSaveRequest overwrites
     * it with the address submitted for the save link.
     */
    private String invitationUrl;
    /**
     * Save warning text resolved by handleSaveRequest when no valid address was submitted.
     */
    private String warning;

    private long    surveyId;   // Survey definition id.
    /**
     * Replaced by the constructor argument; load reads a request parameter into a local of the
     * same name, so initResources, checkAnswersComplete, handleSaveRequest and setSurveyKey see
     * the constructor value, not the request value.
     */
    private String surveyKey = MessageResources.get( 498856 );

    private Survey surveyDefinition;

    /**
     * Base URL from the constructor, used to build the save link and the redirect URL; load's
     * local baseUrl, read from the request, shadows it inside load.
     */
    private String baseUrl;

    /**
     * System user, used as the acting user when load deletes a stored respondent after a blocking
     * listener.
     */
    private User user;
    private int  nextQuestionNo = -1;

    /**
     * Result of checkAnswersComplete for the submitted range; it stays true on requests that apply
     * no answers.
     */
    private boolean valid = true;
    /**
     * Set by load right after the readiness check; the public getters that test it throw
     * IllegalStateException until then.
     */
    private boolean initialized = false;

    /**
     * Map given by setParameters; passed to the login plugin's checkLogin and attached to the
     * NewLiveRespondentEvent of a created respondent.
     */
    private HashMap loginParams;
    /**
     * Holds the value computed by ParameterNames.getRedirect for an immediate STATE_M7 redirect;
     * nothing else in this class writes it.
     */
    private String errorMessage;
    /**
     * Cache used by loadExtraParameters and saveExtraParameters to keep randomized question orders
     * per respondent; when it is null those methods only log a warning and return.
     */
    private RespondentCache listener;

    /**
     * Resolved lazily by checkSurveyAvailable through loadClass and then reused by all instances;
     * its name selects the block plugins from the registry.
     */
    static Class surveyBlockClass;

    /**
     * Only records the key, base URL and system user; no request data is read until load.
     */
    public SurveyRequestHandler( String surveyKey, String baseUrl )
    {
        this.surveyKey = surveyKey;
        this.baseUrl   = baseUrl;

        this.user = SystemGlobals.getSystemUser();
    }

    /**
     * Returns the current section number chosen by load, or -1 when load set none; callable only
     * after load.
     */
    public int getQuestionNo() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return currentQuestionNo;
    }


    /**
     * Returns the live resources map rather than a copy, so later changes by the caller and by
     * this handler are visible to both.
     */
    public HashMap getResources() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return resources;
    }


    /**
     * Unlike the getters this works before load, but load's own puts under the same key overwrite
     * values added here.
     */
    public void putResource( String key, String value )
    {
        resources.put( key, value );
    }


    /**
     * Must be called before load for access mode 3 to hand these parameters to the login plugin.
     */
    public void setParameters( HashMap map )
    {
        loginParams = map;
    }


    /**
     * Returns the outcome state code held in the respondentId field, not a respondent id; compare
     * it with the STATE_ constants.
     */
    public int getRespondentId() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return respondentId;
    }

    /**
     * Returns the respondent loaded or created by load; null when load returned before one was
     * set, and null after the blocking-listener path cleared it before throwing.
     */
    public Respondent getSurveyId() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return respondent;
    }

    /**
     * Respondent id from the last load; it has no initialization check and reads 0 before load.
     */
    public long getReturnMessageId()
    {
        return returnMessageId;
    }

    /**
     * Returns the invitation id; it has no initialization check, so it reads 0 before load and -1
     * after a request without a parsable invitation parameter.
     */
    public long getSize()
    {
        return invitationId;
    }

    /**
     * Looks the invitation up only when a respondent exists and no URL is cached; a lookup error,
     * a null invitation or a null URL leaves the result null, and a later call tries the lookup
     * again.
     */
    public String getInvitationUrl() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
        {
            if ( invitationUrl == null  &&  respondent != null )
            {
                try
                {
                    Invitation invitation =  InvitationFinder.find( surveyId, invitationId );

                    if ( invitation != null )
                    {
                        String url = invitation.getUrl();

                        if ( url != null )
                            invitationUrl = url;
                    }
                }
                catch ( errors.SurveyException e )
                {
                    // Ignored; the URL stays unset.
                }
            }

            return invitationUrl;
        }
    }


    /**
     * Non-null only after handleSaveRequest took its branch for a request without a valid address.
     */
    public String getWarning() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return warning;
    }


    /**
     * Returns nextQuestionNo, the end section of the range chosen by load.
     */
    public int getEndQuestionNo() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return nextQuestionNo;
    }

    /**
     * False when checkAnswersComplete found an invalid visible answer in the submitted range; load
     * then keeps the same range so the page is shown again.
     */
    public boolean isValid() throws IllegalStateException
    {
        if ( !initialized )
            throw new IllegalStateException( MessageResources.get( 510164 ) );
        else
            return valid;
    }

    /**
     * Processes one request against surveyDef and sets respondentId to a STATE_ code together with
     * the section range to show; each early return leaves the code and whatever resources were
     * written before it. Failures from lower layers in three exception families are logged with
     * the respondent and survey ids and rethrown as SurveyException with a category resource
     * chosen per family.
     */
    public void load( Survey surveyDef, Map requestParams,
                      ArrayList listeners ) throws SurveyException, AccessDeniedException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 509099 ) + returnMessageId + MessageResources.get( 334816 ) );

        // Readiness is checked before initialized is set, so after this failure the getters keep
        // throwing.
        if ( !surveyDef.isReady() )
            throw new SurveyException( MessageResources.get( 509135 ), MessageResources.get( 380734 ) );

        this.surveyDefinition = surveyDef;
        this.requestParams = requestParams;

        this.surveyId = surveyDef.getId();
        // Set before any other step so the getters work after every early return and after later
        // exceptions.
        this.initialized = true;

        try
        {
            // Must come before the tag check and initResources, which depend on loadOnly and
            // previewMode.
            loadOnly = isOwnerRequest();

            // A non-empty tag parameter switches to preview mode only if matchesCredentials
            // accepts tag, key and index; otherwise the request is refused with STATE_M12 before
            // any resources are filled.
            if ( hasTagParameter() )
            {
                if ( matchesCredentials() )
                    previewMode = true;
                else
                {
                    respondentId = STATE_M12;
                    return;
                }
            }

            // initResources reads previewMode, so it runs only after the credential check has set
            // it.
            initResources();
            // Throws for disabled, stopped, out-of-window or plugin-blocked surveys, except on
            // owner requests.
            checkSurveyAvailable( surveyDef );

            // Each of these reads -1 when the parameter is missing or not a number.
            invitationId  = getLongParameter( MessageResources.get( 507613 ) );
            returnMessageId = getLongParameter( MessageResources.get( 503831 ) );
            startValue = getLongParameter( MessageResources.get( 506115 ) );

            // These locals shadow the surveyKey and baseUrl fields for the rest of load; the
            // fields keep the constructor values.
            String surveyKey = Utilities.getParameter( requestParams, MessageResources.get( 503833 ) );
            String baseUrl = Utilities.getParameter( requestParams, MessageResources.get( 503840 ) );
            String encKey = Utilities.getParameter( requestParams, MessageResources.get( 507615 ) );
            String srcBaseUrl = Utilities.getParameter( requestParams, MessageResources.get( 509189 ) );
            String returnKey  = Utilities.getParameter( requestParams, MessageResources.get( 509191 ) );

            String action = Utilities.getParameter( requestParams, MessageResources.get( 503844 ) );

            // Without the first-page flag the request is handled as a resume request further down,
            // which only restores the saved position and applies no answers.
            boolean firstPage = isTrueParameter( MessageResources.get( 508959 ) );
            boolean hasReturnKey = ( !Utilities.isNullOrEmpty( returnKey ) ? true : false );
            // Compares the submitted return key with the encoding of the request's respondent id
            // and key; false when either string is null.
            boolean returnKeyMatch = checkKeyMatch( surveyKey, returnKey );

            boolean isInvitationRequest = !firstPage;

            boolean invitationFound = false;

            // A return key that is present but does not match refuses the request; an absent key
            // falls through unchecked.
            if ( hasReturnKey && !returnKeyMatch )
            {
                respondentId = STATE_M12;
                return;
            }


            // For non-owner requests on limited surveys, ApiLimits must allow the start value and
            // key; when it does, it allocates the respondent id that load uses from here on.
            if ( !loadOnly && surveyDef.isLimited() )
            {
                boolean exceeded = checkUrlParameter( startValue, surveyKey );

                if ( !exceeded )
                {
                    respondentId = STATE_M12;
                    return;
                }
                else
                {
                    // This local shadows the respondentId field, so the state code is left
                    // untouched by the allocation.
                    long  respondentId = ApiLimits.getInstance().allocateRespondentId( startValue );
                    this.returnMessageId = respondentId;
                }
            }

            // Runs before invitation resolution, so returnMessageId here is still the request's
            // value or the allocated one; a negative id on a non-first-page request makes fresh
            // orders for every section.
            initQuestionOrder( firstPage );

            // Section numbers, -1 when absent; the getSection calls below turn them into question
            // numbers.
            int fromSectionNo = getIntParameter( MessageResources.get( 506104 ) );
            int toSectionNo = getIntParameter( MessageResources.get( 506100 ) );

            int fromQuestionNo = -1;
            int toQuestionNo = -1;

            // An immediate redirect is taken only when the submitted encoded id matches
            // returnMessageId and the request key; the target goes to errorMessage with STATE_M7.
            boolean redirectNowToSurvey = isTrueParameter( MessageResources.get( 509194 ) );

            if ( redirectNowToSurvey )
            {
                boolean match = matchesReturnMessage( returnMessageId, baseUrl, surveyKey );

                if ( match )
                {
                    RequestContext ctx =
                        new RequestContext( surveyDef, returnMessageId, requestParams, invitationId );

                    errorMessage = ParameterNames.getRedirect( surveyDef, ctx );
                    respondentId = STATE_M7;
                    return;
                }
            }

            // Listeners hear surveyLoaded only on normal requests, not on owner or preview ones.
            if ( listeners != null )
            {
                if ( canNotify() )
                {
                    for ( int i = 0; i < listeners.size(); i++ )
                    {
                        SurveyListener listener = ( SurveyListener )listeners.get( i );
    
                        listener.surveyLoaded( surveyDef );
                    }
                }
            }

            // No respondent id yet: either an invitation supplies one or a new respondent is
            // started.
            if ( returnMessageId < 0 )
            {
                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 509208 ) + returnMessageId + MessageResources.get( 334816 ) );

                if ( invitationId > 0 )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 509255 ) + returnMessageId + MessageResources.get( 334816 ) );

                    // Uses the encoded key parameter as the invitation key; a missing key or one
                    // that differs from the stored invitation's gives STATE_M2.
                    Invitation inv = findInvitation( encKey );

                    if ( inv == null )
                    {
                        respondentId = STATE_M2;

                        return;
                    }
                    else
                    {
                        if ( logger.isDebugEnabled() )
                            logger.debug( MessageResources.get( 509302 ) + returnMessageId + MessageResources.get( 334816 ) );

                        // The invitation's start value defaults to 0 when absent; for example
                        // request start 5 with invitation value 7 is refused, while a request
                        // without a start value (-1) simply adopts 7.
                        long tempStartValue = Utilities.toLong( inv.getParameter( MessageResources.get( 479231 ) ), 0L );

                        if ( startValue > 0 && tempStartValue != startValue )
                        {
                            respondentId = STATE_M12;
                            return;
                        }
                        else
                        {
                            startValue = tempStartValue;
                            resources.put( MessageResources.get( 506115 ), "" + 
                                                       tempStartValue );
                        }

                        // Only an invitation already tied to a positive respondent id counts as
                        // found; otherwise its id still replaces returnMessageId and a new survey
                        // starts below.
                        if ( inv.getRespondentId() > 0 )
                        {
                            invitationFound = true;
                        }

                        isInvitationRequest = true;
                        returnMessageId = inv.getRespondentId();
                    }
                }

                // Normal requests must find the survey open and no blocking listener before a new
                // respondent is started; owner and preview requests skip both checks.
                if ( !invitationFound )
                {
                    if ( canNotify() )
                    {
                        checkNotEnded();

                        if ( logger.isDebugEnabled() )
                            logger.debug( MessageResources.get( 509346 ) + returnMessageId + MessageResources.get( 334816 ) );

                        if ( !allowsContinue( listeners ) )
                            throw new SurveyException( MessageResources.get( 509407 ), MessageResources.get( 509476 ) );
                    }

                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 509505 ) + returnMessageId + MessageResources.get( 334816 ) );

                    // New request.
                    startNewSurvey( encKey, srcBaseUrl );
                    return;
                }
            }

            // Retrieve respondent data.
            try
            {
                // An IllegalArgumentException from the lookup is logged and turned into a
                // SurveyException naming the id.
                this.respondent = RespondentManager.getRespondent( surveyDef, returnMessageId, true );
            }
            catch ( IllegalArgumentException e )
            {
                logger.info( e.getMessage() );
                throw new SurveyException( MessageResources.get( 509554 ) + returnMessageId, MessageResources.get( 509620 ) );
            }

            // Converts section numbers into the first question of the from-section and the last
            // question of the to-section; -1 leaves that bound unset.
            if ( fromSectionNo != -1 )
                fromQuestionNo = surveyDef.getSection( fromSectionNo ).getFirstQuestion();

            if ( toSectionNo != -1 )
                toQuestionNo = surveyDef.getSection( toSectionNo ).getLastQuestion();

            // A range starting at question 0 with a positive end is moved to start at 1, so 0..5
            // becomes 1..5.
            if ( fromQuestionNo == 0  &&  toQuestionNo > 0 )
                fromQuestionNo = 1;

            // No stored respondent under this id: when the submitted encoded id matches the id and
            // key, a respondent is created for that id; otherwise a supplied key is an error and a
            // missing key starts a new survey.
            if ( respondent == null )
            {
                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( -494 ) );

                if ( !matchesReturnMessage( returnMessageId, baseUrl, surveyKey ) )
                {
                    if ( surveyKey != null )

                        throw new SurveyException( MessageResources.get( 509646 ) + returnMessageId,
                                                   MessageResources.get( 509620 ) );

                    else
                        // New request.
                        startNewSurvey( encKey, srcBaseUrl );

                    return;
                }
                else
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 509700 ) + returnMessageId );

                    createRespondent( surveyKey );

                    // Invitation parameters are copied only for a positive invitation id and
                    // invitation mode 0.
                    if ( invitationId > 0  &&  surveyDef.getInvitationMode() == 0 )
                    {
                        // Copy the invitation's parameters to the respondent.
                        applyInvitationFields();
                    }
                }

            }
            else
            {
                // Existing respondent: per-request flags are reset here before the action flags
                // below set them again.
                this.respondent.setStartValue( startValue );
                this.respondent.setSendLink( false );
                this.respondent.setClosing( false );
                this.respondent.setResponded( false );
                this.respondent.setSaved( false );

                // isExpired can be true only on owner requests.
                if ( isExpired() )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 509772 ) + returnMessageId + MessageResources.get( 334816 ) );

                    this.respondentId = STATE_M11;
                    return;
                }

                // For invitation-bound respondents the stored key replaces the request key, so the
                // isCurrentRespondent check below succeeds.
                if ( invitationFound )
                    surveyKey = respondent.getKey();

                // A positive completed date marks the respondent finished; an invitation then
                // starts a new survey if listeners allow, while a direct request is refused with
                // an exception.
                boolean finished = ( respondent.getCompletedDate() > 0 ? true : false );

                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 509852 ) + finished );

                if ( finished )
                {
                    if ( invitationFound )
                    {
                        if ( !allowsContinue( listeners ) )
                            throw new SurveyException( MessageResources.get( 509872 ), MessageResources.get( 509925 ) );
    
                        startNewSurvey( encKey, srcBaseUrl );
                        return;
                    }
                    else
                        throw new SurveyException( MessageResources.get( 509872 ), MessageResources.get( 509925 ) );
                }

                // A key that does not match the respondent yields STATE_M3, with the id and
                // submitted key echoed for the page.
                if ( !isCurrentRespondent( surveyKey ) )
                {
                    resources.put( MessageResources.get( 503831 ), "" + returnMessageId );
                    resources.put( MessageResources.get( 503833 ), surveyKey );
                    respondentId = STATE_M3;
                    return;
                }
            }

            if ( canNotify() )
            {
                // Survey flag 1 decides whether the value from setSplitParameter is recorded on
                // the respondent.
                if ( surveyDef.getFlags().get( 1 ) )
                    respondent.setSplit( splitParameter );

                if ( listeners != null )
                {
                    for ( int i = 0; i < listeners.size(); i++ )
                    {
                        SurveyListener listener = ( SurveyListener )listeners.get( i );
        
                        listener.respondentLoaded( respondent );
                    }
                }
            }

            // Echo values for the next submit; the base URL slot receives the request value read
            // into the local baseUrl, which is where startNewSurvey put the encoded id.
            resources.put( MessageResources.get( 503831 ), "" + returnMessageId );
            resources.put( MessageResources.get( 503833 ), respondent.getKey() );
            resources.put( MessageResources.get( 503840 ), baseUrl );
            resources.put( MessageResources.get( 507613 ), "" + 
                                                        invitationId );

            // Listeners learn of a matching return key only after the respondent is known, because
            // notifyRespondentKey encodes again with the respondent's stored key.
            if ( returnKeyMatch )
                notifyRespondentKey( listeners, returnKey );

            // An ended respondent goes straight to STATE_M8 without applying answers.
            if ( respondent.isEnded() )
            {
                respondentId = STATE_M8;
                return;
            }

            if ( surveyDef.storesRequestParameters() )
                // Copy the prefixed request parameters to the respondent.
                loadRespondentParameters();

            // Each flag compares the action parameter with one resource value; mCancel is also
            // true when none of the others matched, including when no action was sent.
            boolean mNext = ( action != null && action.equals( MessageResources.get( 506110 ) ) ? true : false );
            boolean mBack = ( action != null && action.equals( MessageResources.get( 509951 ) ) ? true : false );
            boolean mSave = ( action != null && action.equals( MessageResources.get( 509960 ) ) ? true : false );
            boolean mSendLink = ( action != null && action.equals( MessageResources.get( 509965 ) ) ? true : false );
            boolean mBackFromToc = ( action != null && action.equals( MessageResources.get( 509970 ) ) ? true : false );
            boolean mCancel = ( ( action != null && action.equals( MessageResources.get( 508954 ) ) ) ||
                                ( !mBack && !mSave && !mSendLink && !mBackFromToc && !mNext ) ? true : false );

            // Resume requests restore the saved position and the cached randomized orders, then
            // return without applying answers.
            if ( isInvitationRequest )
            {
                loadCurrentPosition( surveyKey, returnKeyMatch );
                loadExtraParameters();

                return;
            }

            // mBack goes through handleSaveRequest, stores the randomized orders in the cache and
            // releases the respondent from RespondentManager; the state code is the one
            // handleSaveRequest set.
            if ( mBack )
            {
                handleSaveRequest( requestParams );

                saveExtraParameters();

                RespondentManager.release( returnMessageId );

                return;
            }

            // Set before answers are applied so persistence and listeners see this request's save
            // and send-link choice.
            respondent.setSaved( mSave );
            respondent.setSendLink( mSendLink );

            // True when the submitted to-section is at or past the section count, e.g. 4 sections
            // and toSectionNo 4; a missing to-section (-1) gives false.
            boolean isEndQuestionNo = ( toSectionNo >= surveyDef.getSectionCount() ? true : false );

            // Answers are applied only on first-page submits where mBackFromToc is not set.
            if ( firstPage  &&  !mBackFromToc )
            {
                // The respondent receives the constructor's key, not the request's.
                respondent.setSurveyKey( this.surveyKey );

                if ( mNext )
                    respondent.setResponded( true );

                // The order matters: answers are written, then validated, then RespondentUpdater
                // recomputes state, and a state of -1 afterwards also counts as reaching the end.
                applyResponses( fromQuestionNo, toQuestionNo );

                valid = checkAnswersComplete( fromQuestionNo, toQuestionNo );

                RespondentUpdater.update( surveyDef, respondent );

                if ( respondent.getState() == -1 )
                {
                    isEndQuestionNo = true;
                }

                // At the end, on save, or in completion mode 1, a blocking listener discards the
                // respondent: a stored one is deleted with failures only logged, others are
                // released, then the survey is refreshed and the request fails.
                if ( ( isEndQuestionNo  ||  mSave  ||  surveyDef.getCompletionMode() == 1 )  &&
                     !allowsContinue( listeners ) )
                {
                    if ( respondent.isStored() )
                    {
                        try
                        {
                            RespondentManager.delete( user, surveyDef, returnMessageId );
                        }
                        catch ( Exception e )
                        {
                            Utilities.logError( null, e, MessageResources.get( 509977 ) + returnMessageId + MessageResources.get( 85126 ) +
                                                       surveyId + MessageResources.get( 510023 ) );
                        }
                    }
                    else
                        RespondentManager.release( returnMessageId );

                    surveyDef.refresh();

                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 510059 ) + returnMessageId + MessageResources.get( 334816 ) );

                    respondent = null;

                    throw new SurveyException( MessageResources.get( 509407 ), MessageResources.get( 509476 ) );
                }

                // Marks the respondent closing when the end is reached without a recognised
                // action.
                if ( isEndQuestionNo  &&  mCancel )
                    respondent.setClosing( true );

                // Persisted only when the answers are valid; send-link requests persist here only
                // if the survey completes on send link.
                if ( valid  &&  !mBackFromToc  &&  ( !mSendLink || surveyDef.completesOnSendLink() ) )
                {
                    persistRespondent( isEndQuestionNo, false );
                }
            }

            // Default outcome for a shown page, replaced below by the save or finish codes.
            this.respondentId = STATE_M4;

            // Invalid answers: the same from- and to-sections are written back, so the same page
            // appears again.
            if ( !valid )
            {
                nextQuestionNo = toSectionNo;
                currentQuestionNo = fromSectionNo;
            }
            else
            {
                // For save, mBackFromToc and mNext, currentQuestionNo takes the submitted
                // to-section and nextQuestionNo the from-section.
                if ( mSave )
                {
                    this.respondentId = STATE_M5;
                    nextQuestionNo = fromSectionNo;
                    currentQuestionNo = toSectionNo;
                }
                else if ( mBackFromToc )
                {
                    nextQuestionNo = fromSectionNo;
                    currentQuestionNo = toSectionNo;
                }
                else if ( mNext )
                {
                    nextQuestionNo = fromSectionNo;
                    currentQuestionNo = toSectionNo;
                }
                else if ( !isEndQuestionNo || mSendLink )
                {
                    // Moves to the next section range and keeps moving while isQuestionActive
                    // reports that a jump skips the whole range; for example, after section 2 the
                    // current section becomes 3 and next becomes the end of the range starting at
                    // 3.
                    boolean isQuestionActive = false;
                    boolean breakOut = false;

                    do
                    {
                        // mSendLink steps backward: next becomes the section before the submitted
                        // from-section and current the start of that range.
                        if ( mSendLink )
                        {
                            nextQuestionNo = fromSectionNo - 1;
                            currentQuestionNo =
                                QuestionNavigator.getRangeStart( surveyDef, nextQuestionNo );
                        }
                        else if ( toSectionNo > 0 )
                        {
                            currentQuestionNo = toSectionNo + 1;
                            nextQuestionNo =
                                QuestionNavigator.getRangeEnd( surveyDef, currentQuestionNo );
                        }
                        else
                        {
                            currentQuestionNo = 1;
                            nextQuestionNo =
                                QuestionNavigator.getRangeEnd( surveyDef, currentQuestionNo );
                        }

                        // Any bound outside 1..section count stops the search with breakOut set.
                        if ( currentQuestionNo <= 0  || nextQuestionNo <= 0 ||
                             nextQuestionNo > surveyDef.getSectionCount() ||
                             currentQuestionNo > surveyDef.getSectionCount() )
                        {
                            breakOut = true;
                            break;
                        }

                        QuestionRange qRange =
                            surveyDef.getSection( currentQuestionNo );

                        QuestionRange nqRange =
                            surveyDef.getSection( nextQuestionNo );

                        // True when the first question of the current section has a jump beyond
                        // the last question of the next section, or to -1.
                        isQuestionActive = isQuestionActive( qRange.getFirstQuestion(),
                                                             nqRange.getLastQuestion(), respondent );

                        // A skipped range becomes the submitted range, so the next pass looks
                        // beyond it.
                        if ( isQuestionActive )
                        {
                            fromSectionNo = currentQuestionNo;
                            toSectionNo = nextQuestionNo;
                        }
                    }
                    while ( isQuestionActive );

                    // Every remaining section was skipped.
                    if ( breakOut  &&  isQuestionActive )
                        notifyListenersFinished( listeners );
                }
                else
                    notifyListenersFinished( listeners );
            }

            // Stores the chosen current section on the respondent.
            if ( respondent != null )
                respondent.setCurrentQuestion( currentQuestionNo );

            // Written under the keys the from- and to-section parameters were read from, so the
            // next submit carries this range back.
            resources.put( MessageResources.get( 506104 ), "" + currentQuestionNo );
            resources.put( MessageResources.get( 506100 ), "" + nextQuestionNo );
        }
        catch ( errors.SurveyException e )
        {
            // Each exception family gets its own category resource in the rethrown
            // SurveyException; the original message is kept.
            Utilities.logError( null, e, MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 510145 ) + surveyDef.getId() );
            throw new SurveyException( e.getMessage(), MessageResources.get( 506693 ) );
        }
        catch ( app.exception.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 510145 ) + surveyDef.getId() );
            throw new SurveyException( e.getMessage(), MessageResources.get( 507403 ) );
        }
        catch ( SurveyDataException e )
        {
            Utilities.logError( null, e, MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 510145 ) + surveyDef.getId() );
            throw new SurveyException( e.getMessage(), MessageResources.get( 507875 ) );
        }
    }


    /**
     * Same test as isQuestionActive, but on a QuestionRange: true when the respondent has a jump
     * at the range's first question landing past its last question or at -1. For range 4..6, a
     * jump from 4 to 8 gives true and a jump to 5 gives false; a null respondent or non-positive
     * bounds give false.
     */
    public boolean isQuestionSkipped( QuestionRange range, Respondent respondent )
    {
        int firstQuestionNo = range.getFirstQuestion();
        int lastQuestionNo = range.getLastQuestion();

        if ( respondent == null )
            return false;

        if ( firstQuestionNo <= 0  ||  lastQuestionNo <= 0 )
            return false;

        if ( !respondent.hasJump( firstQuestionNo ) )
            return false;
    
        int jumpQuestionNo = respondent.getJumpTarget( firstQuestionNo );

        if ( jumpQuestionNo > lastQuestionNo  ||  jumpQuestionNo == -1 )
            return true;
        else
            return false;
    }

    /**
     * Returns the question numbers of a section in display order, parsed from the separator-joined
     * string in resources, which storeQuestionIds creates and caches on first use.
     */
    public int[] getQuestionIds( int questionNo )
    {
        String key = MessageResources.get( 504615 ) + questionNo;

        // Generates the order only if neither the page submit nor an earlier call put one under
        // this key.
        if ( !resources.containsKey( key ) )
            storeQuestionIds( questionNo );

        String qi = ( String )resources.get( key );

        StringTokenizer toks = new StringTokenizer( qi, MessageResources.get( 505199 ) );
        int[] qIds = new int[toks.countTokens()];
        int i = 0;

        while ( toks.hasMoreTokens() )
        {
            qIds[i] = Integer.parseInt( toks.nextToken() );
            i++;
        }

        // Without a respondent, or in paging mode 1 with skip mode 0, every id is returned
        // unfiltered.
        if ( respondent == null )
            return qIds;

        if ( surveyDefinition.getPagingMode() == 1  &&  surveyDefinition.getSkipMode() == 0 )
            return qIds;

        // Keeps only ids that resolveJump maps to themselves, so ids 4,5,6 where 5 resolves to 7
        // give 4,6; the survivors are then copied into an array of exact length.
        int[] uaQIds = new int[qIds.length];
        int j = 0;

        for ( int x = 0; x < qIds.length; x++ )
        {
            int jumpId = respondent.resolveJump( qIds[x] );

            if ( qIds[x] == jumpId )
            {
                uaQIds[j] = qIds[x];
                j++;
            }
        }

        int[] qtemp = new int[j];

        for ( int x = 0; x < j; x++ )
        {
            qtemp[x] = uaQIds[x];
        }

        return qtemp;
    }


    /**
     * Must be set before load for randomized orders to be cached and restored; null turns that off
     * with a warning.
     */
    public void setListener( RespondentCache listener )
    {
        this.listener = listener;
    }


    public void setSplitParameter( String piP )
    {
        this.splitParameter = piP;
    }


    /**
     * Passes on ApiLimits' verdict for the start value and key; load treats false as a refusal.
     */
    private boolean checkUrlParameter( long respondentId, String surveyKey )
    {
        if ( ApiLimits.getInstance().isAllowed( respondentId, surveyKey ) )
            return true;
        else
            return false;
    }


    /**
     * Normal requests never expire here; owner requests expire when the respondent's timestamp is
     * earlier than the survey's expiry time.
     */
    private boolean isExpired()
    {
        if ( !loadOnly )
            return false;

        long expires = surveyDefinition.getExpiryTime();

        if ( respondent.getTimestamp() < expires )
            return true;
        else
            return false;
    }


    /**
     * True when the first value, trimmed, equals either of two resource strings; a missing
     * parameter or a null first value gives false.
     */
    private boolean isTrueParameter( String paramName )
    {
        Object responses = requestParams.get( paramName );

        if ( responses != null )
        {
            String response = ( ( String[] )responses )[0];
    
            if ( response != null  &&
                ( response.trim().equals( MessageResources.get( 508962 ) ) ||
                  response.trim().equals( MessageResources.get( 377137 ) ) ) )
                return true;
            else
                return false;
        }
        else
            return false;
    }


    /**
     * Returns the first value untrimmed, or null when the parameter is absent.
     */
    private String getParameter( String paramName )
    {
        Object response = requestParams.get( paramName );

        if ( response != null )
            return ( ( String [] )response )[0];
        else
            return null;
    }


    /**
     * Every exception is caught, so missing, unparsable or malformed values give -1; for example
     * "12" gives 12 and "abc" gives -1, and a submitted -1 cannot be told apart from absence.
     */
    private int getIntParameter( String paramName )
    {
        int result = -1;

        Object responses = requestParams.get( paramName );

        if ( responses == null )
            return result;

        try
        {
            result = Integer.parseInt( ( ( String[] )responses )[0] );
        }
        catch ( Exception e )
        {
            return result;
        }

        return result;
    }


    /**
     * Long counterpart of getIntParameter with the same -1 fallback for missing or unparsable
     * values.
     */
    private long getLongParameter( String paramName )
    {
        long result = -1;

        Object responses = requestParams.get( paramName );

        if ( responses == null )
            return result;

        try
        {
            result = Long.parseLong( ( ( String[] )responses )[0] );
        }
        catch ( Exception e )
        {
            return result;
        }

        return result;
    }


    /**
     * Copies indexed extra parameters (prefix plus 0, 1, ...) onto the respondent, stopping at the
     * first missing index, so indexes 0, 1 and 3 store only 0 and 1; they are saved only when at
     * least one was found.
     */
    private void storeExtraParameters()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 509019 ) + returnMessageId + MessageResources.get( 334816 ) );

        int inc = 0;

        String dp =
            Utilities.getParameter( requestParams, MessageResources.get( 508967 ) + inc );

        boolean hasParams = false;

        while ( dp != null )
        {
            respondent.setExtraParameter( inc, dp );
            hasParams = true;
            inc++;
            dp = Utilities.getParameter( requestParams, MessageResources.get( 508967 ) + inc );
        }

        if ( hasParams )
            RespondentManager.saveParameters( returnMessageId, surveyDefinition );

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 509060 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Fills the resources the page echoes back: the survey reference or, when empty, the numeric
     * id, the constructor key, a default action, the first-page flag, owner and start parameters,
     * preview credentials and the indexed extra parameters.
     */
    private void initResources()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508900 ) + returnMessageId + MessageResources.get( 334816 ) );

        String surveyRef = surveyDefinition.getReference();

        if ( surveyRef == null  ||  surveyRef.equals( "" ) )
            resources.put( MessageResources.get( 508952 ), "" + surveyId );
        else
            resources.put( MessageResources.get( 508952 ), surveyRef );

        if ( surveyKey != null )
            resources.put( MessageResources.get( 506110 ), surveyKey );

        // The default action is the resource value load tests for mCancel, so a page submitted
        // without changing it is handled as cancel.
        resources.put( MessageResources.get( 503844 ), MessageResources.get( 508954 ) );

        // The first-page flag gets a value that isTrueParameter accepts, so the echoed form is
        // handled as a first-page submit.
        resources.put( MessageResources.get( 508959 ), MessageResources.get( 508962 ) );
        // Copied raw from the request; the values are null when the parameter is absent.
        resources.put( MessageResources.get( 503863 ), getParameter( MessageResources.get( 503863 ) ) );
        resources.put( MessageResources.get( 506115 ), getParameter( MessageResources.get( 506115 ) ) );

        // Preview credentials are echoed only in preview mode, so the next submit passes
        // matchesCredentials again.
        if ( previewMode )
        {
            resources.put( MessageResources.get( 503851 ), getParameter( MessageResources.get( 503851 ) ) );
            resources.put( MessageResources.get( 503855 ), getParameter( MessageResources.get( 503855 ) ) );
            resources.put( MessageResources.get( 503859 ), getParameter( MessageResources.get( 503859 ) ) );
        }

        int inc = 0;

        String dp =
            Utilities.getParameter( requestParams, MessageResources.get( 508967 ) + inc );

        while ( dp != null )
        {
            // HTML-encoded for output here, while storeExtraParameters stores the raw value on the
            // respondent.
            resources.put( MessageResources.get( 508967 ) + inc, Util.htmlEncode( dp ) );

            inc++;

            dp = Utilities.getParameter( requestParams, MessageResources.get( 508967 ) + inc );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508969 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Returns true when access for a new respondent is refused. respondentId is set to the
     * matching state before each test, and startNewSurvey overwrites it with STATE_M4 when access
     * passes. Mode 1 compares a password, mode 2 needs a matching invitation, mode 3 asks a login
     * plugin; other modes pass.
     */
    private boolean checkRespondentState( String invitationKey, String password )
                                          throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508478 ) + returnMessageId + MessageResources.get( 334816 ) );

        // Owner requests are never refused.
        if ( loadOnly )
        {
            logger.debug( MessageResources.get( 508534 ) + returnMessageId + MessageResources.get( 334816 ) );

            return false;
        }

        switch ( surveyDefinition.getAccessMode() )
        {
            case 1:

                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 508701 ) + returnMessageId + MessageResources.get( 334816 ) );

                respondentId = STATE_M1;

                // A null or differing password refuses; a match breaks out to the final false.
                if ( password == null  ||  !password.equals( surveyDefinition.getPassword() ) )
                    return true;

                break;

            case 2:

                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 508619 ) + returnMessageId + MessageResources.get( 334816 ) );

                respondentId = STATE_M2;

                // Mode 2 refuses a negative invitation id, an empty key, or a key that
                // findInvitation rejects.
                if ( invitationId < 0  ||  invitationKey == null  ||  invitationKey.equals( "" ) )
                    return true;
                else
                {
                    Invitation inv = findInvitation( invitationKey );

                    if ( inv == null )
                        return true;
                    else
                        break;
                }

            case 3:

                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 508766 ) + returnMessageId + "" );

                respondentId = STATE_M9;

                String plugin = surveyDefinition.getLoginPlugin();

                // A missing plugin name, or a plugin that is absent or not an ISurveyLogin, is a
                // configuration error: it is logged, mailed within the hourly limit and thrown.
                if ( plugin == null )
                {
                    String msg = buildNullKeyError();
                    throw new SurveyException( msg, MessageResources.get( 507933 ) );
                }
                else
                {
                    // Load the login plugin.

                    Plugin pi = PluginRegistry.getPlugin( plugin );

                    // checkLogin returning true means the login succeeded, so its negation is the
                    // refusal result.
                    if ( pi == null  ||  !( pi instanceof ISurveyLogin ) )
                    {
                        String msg = buildLoginError( plugin );
                        throw new SurveyException( msg, MessageResources.get( 507933 ) );
                    }
                    else
                        return !( ( ISurveyLogin )pi ).checkLogin( surveyId, loginParams );
                }

            default:

                break;
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508822 ) + returnMessageId + MessageResources.get( 334816 ) );

        return false;
    }


    /**
     * Encodes returnMessageId with the given key and compares through Utilities.safeEquals; it
     * uses the field as it is at call time, so load calls it before returnMessageId changes.
     */
    private boolean checkKeyMatch( String returnMessageSK, String returnKey )
    {
        if ( returnMessageSK != null && returnKey != null )
        {
            String rid = Utilities.encodeId( returnMessageId, returnMessageSK );
            return Utilities.safeEquals( rid, returnKey );
        }
        else
            return false;
    }


    /**
     * The parameter named surveyKey is the invitation key: the invitation is returned only when it
     * exists and its key equals this one, null otherwise, and lookup errors become a
     * SurveyException.
     */
    private Invitation findInvitation( String surveyKey ) throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508145 ) + returnMessageId + MessageResources.get( 334816 ) );

        if ( surveyKey == null )
        {
            logger.debug( MessageResources.get( 508185 ) + invitationId );

            return null;
        }

        Invitation inv = null;

        try
        {
            inv = InvitationFinder.find( surveyId, invitationId );

            if ( inv != null  &&  surveyKey.equals( inv.getKey() ) )
                return inv;
            else
            {
                logger.debug( MessageResources.get( 508255 ) + invitationId );

                return null;
            }
        }
        catch ( errors.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 508350 ) + invitationId + MessageResources.get( 129243 ) +
                                       returnMessageId + MessageResources.get( 85126 ) + surveyDefinition.getId() );

            throw new SurveyException( MessageResources.get( 508424 ), MessageResources.get( 504113 ) );
        }
    }


    /**
     * Throws with an empty message when the survey is closed; owner requests pass.
     */
    private void checkNotEnded() throws SurveyException
    {
        // Just ignore this condition.
        if ( loadOnly )
            return;

        if ( surveyDefinition.isClosed() )
            throw new SurveyException( "", MessageResources.get( 507933 ) );
    }


    /**
     * Checks run in order: disabled, stopped, outside the start..end window, then each block
     * plugin; the first failure throws. Owner requests skip them all.
     */
    private void checkSurveyAvailable( Survey survey ) throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507802 ) + returnMessageId + MessageResources.get( 334816 ) );

        if ( loadOnly )
            return;

        if ( survey.isDisabled() )
            throw new SurveyException( MessageResources.get( 507843 ), MessageResources.get( 507875 ) );

        if ( survey.isStopped() )
            throw new SurveyException( MessageResources.get( 507896 ), MessageResources.get( 507933 ) );

        long currentTime = SystemClock.getCurrentTime();

        // Both bounds are inclusive: with start 1000 and end 2000, time 2000 passes and 2001
        // throws.
        if ( currentTime < survey.getStartTime()  ||
             currentTime > survey.getEndTime() )
            throw new SurveyException( MessageResources.get( 507947 ), MessageResources.get( 507933 ) );

        // Check that the survey is not blocked.
        ArrayList blockers = PluginRegistry.getPlugins(
                        ( surveyBlockClass == null ? 
                          ( surveyBlockClass = loadClass( MessageResources.get( 507987 ) ) ) :
                          surveyBlockClass ).getName() );

        // Any registered ISurveyBlock plugin may veto; its own message is thrown with a null
        // category.
        for ( int i = 0; i < blockers.size(); i++ )
        {
            ISurveyBlock cb = ( ISurveyBlock )blockers.get( i );

            if ( cb.isSurveyBlocked( surveyId ) )
            {
                if ( logger.isDebugEnabled() )
                {
                    logger.debug( MessageResources.get( 508042 ) + surveyId + MessageResources.get( 508083 ) +
                                  cb.getClass().getName() );
                }
                    throw new SurveyException( cb.getSurveyBlockedMessage(), null );
            }
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 508106 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Tells listeners the survey finished, except on owner or preview requests, then in every case
     * picks STATE_M7 for end action 1 and STATE_M8 otherwise.
     */
    private void notifyListenersFinished( ArrayList listeners ) throws SurveyException
    {
        if ( canNotify() )
        {
            if ( listeners != null )
            {
                for ( int i = 0; i < listeners.size(); i++ )
                {
                    SurveyListener listener = ( SurveyListener )listeners.get( i );

                    listener.surveyFinished();
                }
            }
        }

        if ( surveyDefinition.getEndAction() == 1 )
            respondentId = STATE_M7;
        else
            respondentId = STATE_M8;
    }


    /**
     * Checks the survey is open, creates an owner or regular respondent for returnMessageId, sets
     * its key and preview tag and announces it on the event bus with the login parameters; only
     * then stores the indexed extra parameters, which need the respondent to exist.
     */
    private void createRespondent( String surveyKey ) throws SurveyException, SurveyDataException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507694 ) + returnMessageId + MessageResources.get( 334816 ) );

        checkNotEnded();

        if ( loadOnly )
            respondent = RespondentManager.createOwnerRespondent( surveyDefinition, returnMessageId );
        else
            respondent = RespondentManager.createRespondent( surveyDefinition, returnMessageId,
                                              invitationId, startValue );

        respondent.setKey( surveyKey );

        if ( previewMode )
        {
            respondent.setParameter( MessageResources.get( 507743 ), 
                               getParameter( MessageResources.get( 503851 ) ) );
        }

        NewLiveRespondentEvent event = new NewLiveRespondentEvent( null );
        event.setSurveyId( surveyId );
        event.setRespondentId( returnMessageId );
        event.setResources( loginParams );
        EventBusManager.instance().send( event, 0, 0xa, surveyId );

        // Store the indexed extra parameters of the request.
        storeExtraParameters();

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507755 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * The two parameters are the invitation key and password, passed on to checkRespondentState.
     * When access is refused, the invitation id and key are echoed for a retry and the refusal
     * state stays; otherwise a new respondent id is reserved without creating the respondent, a
     * key is generated and the page points at the first section range.
     */
    private void startNewSurvey( String returnMessageSK, String returnMessageSI ) throws SurveyException
    {
        if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 507570 ) + returnMessageId + MessageResources.get( 334816 ) );

        if ( checkRespondentState( returnMessageSK, returnMessageSI ) )
        {
            if ( invitationId > 0 )
            {
                resources.put( MessageResources.get( 507613 ), "" + invitationId );
                resources.put( MessageResources.get( 507615 ), "" + returnMessageSK );
            }

            return;
        }

        try
        {
            returnMessageId = RespondentManager.nextRespondentId();
            // No respondent exists yet for the new id; load creates it when the next submit
            // returns a matching encoded id.
            respondent = null;
        }
        catch ( errors.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 507617 ) + surveyDefinition.getId() );
            throw new SurveyException( e.getMessage(), MessageResources.get( 506693 ) );
        }

        // The key and the encoded id go to resources so the next submit can return them to
        // matchesReturnMessage.
        String surveyKey2 = TokenGenerator.generate( 5 );
        String encId = Utilities.encodeId( returnMessageId, surveyKey2 );

        resources.put( MessageResources.get( 503833 ), surveyKey2 );
        resources.put( MessageResources.get( 503831 ), "" + returnMessageId );
        resources.put( MessageResources.get( 503840 ), encId );
        resources.put( MessageResources.get( 507613 ), "" + invitationId );

        // This is new respondent.
        if ( surveyDefinition.getSectionCount() > 0 )
        {
            // With sections, the page starts at section 1 and runs to the end of its range; with
            // none, both are -1.
            currentQuestionNo = 1;
            nextQuestionNo =
                QuestionNavigator.getRangeEnd( surveyDefinition, currentQuestionNo );
        }
        else
        {
            currentQuestionNo = -1;
            nextQuestionNo = -1;
        }

        resources.put( MessageResources.get( 506104 ), "" +
                                                   currentQuestionNo );
        resources.put( MessageResources.get( 506100 ), "" +
                                                   nextQuestionNo );

        respondentId = STATE_M4;
    }



    /**
     * True when the respondent has a jump at firstQuestionNo landing past lastQuestionNo or at -1,
     * meaning the range is skipped; a null respondent, firstQuestionNo -1 or non-positive bounds
     * give false. For bounds 4 and 6, a jump 4→8 gives true.
     */
    private boolean isQuestionActive( int firstQuestionNo, int lastQuestionNo,
                                      Respondent respondent )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507482 ) + returnMessageId + MessageResources.get( 334816 ) );

        if ( respondent == null )
            return false;

        if ( firstQuestionNo == -1 )
            return false;

        if ( firstQuestionNo > 0  &&  lastQuestionNo > 0 )
        {
            if ( respondent.hasJump( firstQuestionNo ) )
            {
                int jumpQuestionNo = respondent.getJumpTarget( firstQuestionNo );

                if ( jumpQuestionNo > lastQuestionNo  ||  jumpQuestionNo == -1 )
                    return true;
            }
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507527 ) + returnMessageId + MessageResources.get( 334816 ) );

        return false;
    }


    /**
     * Writes the submitted answers for fromQuestionNo..toQuestionNo onto the respondent while
     * following jumps: each step increments and then resolves, so 3..5 with 4 jumping to 5 visits
     * 3 and 5. Each question with an answer object gets tag fields and comment, is stored and is
     * announced with a ResponseEvent.
     */
    private void applyResponses( int fromQuestionNo, int toQuestionNo ) throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506545 ) + returnMessageId + MessageResources.get( 334816 ) +
                          MessageResources.get( 506593 ) + fromQuestionNo + MessageResources.get( 506603 ) + toQuestionNo );

        int startQuestion = fromQuestionNo;

        int questionNo = -1;

        try
        {
            questionNo = respondent.resolveJump( startQuestion );

            // Nothing is applied when the first resolved question is not positive or the range
            // ends past the question count.
            if ( questionNo > 0  &&  toQuestionNo <= surveyDefinition.getQuestionCount() )
            {
                for ( ;
                      questionNo <= toQuestionNo  &&  questionNo > 0;
                      questionNo++,
                            questionNo = respondent.resolveJump( questionNo ) )
                {
                    Question q = surveyDefinition.getQuestion( questionNo );

                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 506611 ) + questionNo + MessageResources.get( 91829 ) +
                                      returnMessageId + MessageResources.get( 334816 ) );

                    AnswerSet temp = null;

                    // A missing question definition aborts the whole request.
                    if ( q == null )
                        throw new SurveyException(
                            MessageResources.get( 374405 ) + questionNo + MessageResources.get( 145192 ) +
                            surveyId + MessageResources.get( 506678 ),
                            MessageResources.get( 506693 ) );

                    else
                    {
                        switch ( q.getQuestionType() )
                        {
                            case 0:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 507058 ) + returnMessageId + MessageResources.get( 334816 ) );

                                // Type 0 has no answer of its own; its answer object is fetched
                                // only to carry tag fields or a comment.
                                if ( q.getTagFieldCount() > 0  ||  q.hasComment() )
                                    temp = respondent.getAnswers( questionNo, surveyDefinition );

                                break;

                            case 1:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 506721 ) + returnMessageId + MessageResources.get( 334816 ) );

                                NumericAnswers ca = null;

                                if ( respondent != null )
                                    ca = ( NumericAnswers ) respondent.getAnswers( questionNo, surveyDefinition );

                                // The numeric value is -1 when the field is missing or unparsable.
                                ca.setValue( getIntParameter( ParameterNames.numericField( questionNo ) ) );

                                temp = ca;

                                break;

                            case 2:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 506860 ) + returnMessageId + MessageResources.get( 334816 ) );

                                TextAnswers ta = null;

                                if ( respondent != null )
                                    ta = ( TextAnswers ) respondent.getAnswers( questionNo, surveyDefinition );

                                String name = ParameterNames.textField( questionNo );
                                PipingValue av = new PipingValue();
                                // The text is null when the field was not submitted.
                                av.setText( Utilities.getParameter( requestParams, name ) );

                                ta.setText( av );

                                temp = ta;

                                break;

                            case 3:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 506786 ) + returnMessageId + MessageResources.get( 334816 ) );

                                SelectQuestion sq = ( SelectQuestion )q;

                                SelectAnswers sa = null;

                                if ( respondent != null )
                                    sa = ( SelectAnswers )respondent.getAnswers( questionNo, surveyDefinition );

                                // Clearing first leaves unsubmitted options deselected;
                                // single-select reads one index field where -1 means none,
                                // multi-select one true/false field per option.
                                sa.clear();

                                if ( !sq.isMultiple() )
                                {
                                    int index =
                                        getIntParameter( ParameterNames.selectField( questionNo ) );

                                    if ( index != -1 )
                                    {
                                        sa.setSelected( index, true );
                                    }
                                }
                                else
                                {
                                    for ( int i = 0; i < sq.getOptionCount(); i++ )
                                    {
                                        String key = ParameterNames.selectOptionField( questionNo, i );

                                        sa.setSelected( i, isTrueParameter( key ) );
                                    }
                                }

                                // Text field of the last option, if it has one.

                                if ( sq.getOptionCount() > 0  &&
                                     sq.getOption( sq.getOptionCount() - 1 ).getHasField() )
                                {
                                    PipingValue fav = new PipingValue();
                                    String fieldName = ParameterNames.otherField( questionNo );

                                    fav.setText( Utilities.getParameter( requestParams, fieldName ) );
                                    sa.setOtherText( sq.getOptionCount() - 1, fav );
                                }

                                temp = sa;

                                break;

                            case 4:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 506993 ) + returnMessageId + MessageResources.get( 334816 ) );

                                MatrixQuestion mq = ( MatrixQuestion )q;

                                MatrixAnswers ma = null;

                                if ( respondent != null )
                                    ma = ( MatrixAnswers )respondent.getAnswers( questionNo, surveyDefinition );

                                // Cleared so only cells present in this request hold values.
                                ma.clear();

                                QuestionMatrixCell cells[][] = mq.getCells();

                                for ( int row = 0; row < mq.getRowCount(); row++ )
                                {
                                    for ( int col = 0; col < mq.getColumnCount(); col++ )
                                    {
                                        String fieldName = ParameterNames.matrixCellField( questionNo, row, col );
                                        String value = Utilities.getParameter( requestParams, fieldName );

                                        if ( value != null )
                                        {
                                            PipingValue matrixAnswerValue = new PipingValue();

                                            // Only submitted cells are set; type 3 cells record
                                            // their presence with an empty value instead of the
                                            // submitted text.
                                            if ( cells[row][col].getType() == 3 )
                                            {
                                                // Cells of type 3 get an empty value.
                                                ma.setCell( row, col, matrixAnswerValue );
                                            }
                                            else
                                            {
                                                matrixAnswerValue.setText( value );
                                                ma.setCell( row, col, matrixAnswerValue );

                                            }
                                        }
                                    }
                                }

                                QuestionMatrixGroup[] groups = mq.getGroups();

                                for ( int i = 0; i < groups.length; i++ )
                                {
                                    QuestionMatrixGroup mg = groups[i];

                                    // Group type 3 submits one list field per group and type 1 one
                                    // radio field per row from starty to endy; each value names a
                                    // row and column, parsed by parseMatrixCell, and that cell
                                    // gets an empty value, while unparsable values are ignored.
                                    if ( mg.getGroupType() == 3 )
                                    {
                                        String fieldName = ParameterNames.matrixListField( questionNo, mg.getStartx(), mg.getStarty() );
                                        String lstoption = Utilities.getParameter( requestParams, fieldName );

                                        if ( lstoption != null )
                                        {
                                            int[] cell = parseMatrixCell( lstoption, mq );

                                            if ( cell != null )
                                                ma.setCell( cell[0], cell[1], new PipingValue() );
                                        }

                                    }
                                    else if ( mg.getGroupType() == 1 )
                                    {
                                        for ( int iterY = mg.getStarty(); iterY <= mg.getEndy(); iterY++ )
                                        {
                                            String fieldName = ParameterNames.matrixRadioField( questionNo, mg.getStartx(), mg.getStarty(), iterY );
                                            String rdoOption = Utilities.getParameter( requestParams, fieldName );

                                            if ( rdoOption != null )
                                            {
                                                int[] cell = parseMatrixCell( rdoOption, mq );

                                                if ( cell != null )
                                                    ma.setCell( cell[0], cell[1], new PipingValue() );
                                            }
                                        }
                                    }
                                }

                                temp = ma;

                                break;

                            case 5:

                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 506926 ) + returnMessageId + MessageResources.get( 334816 ) );

                                ChoiceAnswers qa = null;

                                if ( respondent != null )
                                    qa = ( ChoiceAnswers ) respondent.getAnswers( questionNo, surveyDefinition );

                                String field = ParameterNames.choiceField( questionNo );
                                // Every value of the choice field is used; null and empty strings
                                // are skipped after the old choices are cleared.
                                String[] responses = ( String[] )requestParams.get( field );

                                qa.clearChoices();

                                if ( responses != null )
                                {
                                    for ( int i = 0; i < responses.length; i++ )
                                    {
                                        if ( responses[i] != null  &&  !responses[i].equals( "" ) )
                                            qa.addChoice( responses[i] );
                                    }
                                }

                                temp = qa;

                                break;
                        }

                        // Only question types that produced an answer object get tag fields,
                        // comment, storage and an event.
                        if ( temp != null )
                        {
                            // Tag fields.

                            if ( q.getTagFieldCount() > 0 )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 507124 ) + questionNo );

                                for ( int otqIter = 0; otqIter < q.getTagFieldCount(); otqIter++ )
                                {
                                    QuestionTagField otqField = q.getTagFieldAt( otqIter );

                                    String fieldName = ParameterNames.tagField( questionNo, otqIter );
                                    PipingValue av = new PipingValue();

                                    av.setText( Utilities.getParameter( requestParams, fieldName ) );

                                    // Type 2 tag fields keep no text: a submitted one becomes
                                    // number 0 with null text, an absent one becomes null.
                                    if ( otqField.getTagFieldType() == 2 )
                                    {
                                        if ( av.getText() != null )
                                        {
                                            av.setText( ( String )null );
                                            av.setNumber( 0 );
                                        }
                                        else
                                            av = null;
                                    }

                                    temp.setTagValue( otqIter, av );
                                }
                            }

                            // Add the comment.
                            if ( q.hasComment() )
                            {
                                if ( logger.isDebugEnabled() )
                                    logger.debug( MessageResources.get( 507208 ) + returnMessageId + MessageResources.get( 334816 ) );

                                String commentField = ParameterNames.commentField( questionNo );
                                String commentText = Utilities.getParameter( requestParams, commentField );

                                PipingValue av = new PipingValue();

                                // A missing comment is stored as an empty string, not null.
                                if ( commentText != null )
                                    av.setText( commentText );
                                else
                                    av.setText( "" );
                                
                                temp.setComment( av );
                            }

                            respondent.setAnswers( questionNo, temp );

                            if ( logger.isDebugEnabled() )
                                logger.debug( MessageResources.get( 507277 ) + returnMessageId + MessageResources.get( 334816 ) );

                            ResponseEvent event = new ResponseEvent( null );
                            event.setSurveyId( surveyId );
                            event.setQuestionNo( questionNo );
                            event.setRespondentId( returnMessageId );
                            // One ResponseEvent is sent per stored question, after setAnswers.
                            EventBusManager.instance().send( event, 0, 5, surveyId );
                        }
                    }

                    // Marked visited even when its type produced no answer object.
                    respondent.markVisited( questionNo );
                }
            }

            // When the walk ended at question 0 and no upper bound was given, question 0 is marked
            // visited.
            if ( questionNo == 0  &&
                 toQuestionNo == -1 )
            {
                respondent.markVisited( 0 );
            }
        }
        catch ( errors.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 507351 ) + returnMessageId + MessageResources.get( 85126 ) + surveyId );
            throw new SurveyException( e.getMessage(), MessageResources.get( 506693 ) );
        }
        catch ( app.exception.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 507351 ) + returnMessageId + MessageResources.get( 85126 ) + surveyId );
            throw new SurveyException( e.getMessage(), MessageResources.get( 507403 ) );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 507436 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Splits at the first divider resource and parses row and column, each -1 on failure; returns
     * null without a divider or when either index lies outside the matrix. On a 3 by 3 matrix, row
     * 1 and column 2 give {1,2}, while row 3 gives null.
     */
    private static int[] parseMatrixCell( String value, MatrixQuestion mq )
    {
        int div = value.indexOf( MessageResources.get( 469610 ) );

        if ( div < 0 )
            return null;

        int row = Utilities.toInt( value.substring( 0, div ), -1 );
        int col = Utilities.toInt( value.substring( div + 1 ), -1 );

        if ( row < 0  ||  row >= mq.getRowCount()  ||  col < 0  ||  col >= mq.getColumnCount() )
            return null;

        return new int[] { row, col };
    }


    /**
     * Restores the saved position for resume requests. The respondent's index, raised to 1 if not
     * positive, or 1 when status is set and the state is negative, is mapped to a section and
     * expanded to its range; a negative end falls back to 1. Sets STATE_M4.
     */
    private void loadCurrentPosition( String surveyKey, boolean status ) throws app.exception.SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506267 ) + returnMessageId + MessageResources.get( 334816 ) );

        // Recomputes respondent state before getState is read below.
        RespondentUpdater.update( surveyDefinition, respondent );

        resources.put( MessageResources.get( 503840 ), Utilities.encodeId( returnMessageId, surveyKey ) );

        int surveyIndex = respondent.getCurrentIndex();

        if ( surveyIndex <= 0 )
            surveyIndex = 1;

        if ( status  &&  respondent.getState() < 0 )
            surveyIndex = 1;

        surveyIndex = surveyDefinition.toSectionIndex( surveyIndex );
        nextQuestionNo =
            QuestionNavigator.getRangeEnd( surveyDefinition, surveyIndex );

        if ( nextQuestionNo < 0 )
            nextQuestionNo = 1;

        currentQuestionNo =
            QuestionNavigator.getRangeStart( surveyDefinition, nextQuestionNo );

        resources.put( MessageResources.get( 506104 ), "" +
                                                   currentQuestionNo );
        resources.put( MessageResources.get( 506100 ), "" +
                                                   nextQuestionNo );

        respondentId = STATE_M4;

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506323 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * With a valid address in the map, sends the save link: it sets a new respondent key, builds
     * the message from the variant's save-link content, appends the link parameters, lets an event
     * rewrite the text, persists and mails. Without one, it keeps the submitted range and sets
     * STATE_M5 with a warning.
     */
    private void handleSaveRequest( Map map ) throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506056 ) + returnMessageId + MessageResources.get( 334816 ) );

        try
        {
            // Variant for the constructor key, falling back to the base survey when there is none.
            Survey sDef = surveyDefinition.getVariant( surveyKey );

            if ( sDef == null )
                sDef = surveyDefinition;

            RequestContext ctx =
                new RequestContext( surveyDefinition, returnMessageId, map, invitationId );

            // The submitted address is kept in invitationUrl, so getInvitationUrl returns it
            // afterwards.
            invitationUrl = Utilities.getParameter( map, MessageResources.get( 478861 ) );

            if ( invitationUrl != null  &&  Utilities.isValidAddress( invitationUrl ) )
            {
                // Owner requests send nothing and get STATE_M10.
                if ( loadOnly == true )
                {
                    respondentId = STATE_M10;
                    return;
                }

                // The fresh key replaces the respondent's key, so only this link carries it and
                // earlier keys no longer pass isCurrentRespondent.
                String encKey = TokenGenerator.generate( 5 );
                respondent.setKey( encKey );

                StringBuffer resID = new StringBuffer();

                String bodyText = ClusterManager.resolve( ctx, sDef.getSaveLinkContent() );

                // The content is wrapped in the same resource string on both sides, then placed
                // into the body template at its placeholder resource.
                String encodedDocument = MessageResources.get( 184795 ) + bodyText + MessageResources.get( 184795 );

                String msg = ClusterManager.resolve( ctx, surveyDefinition.getMessages().getSaveLinkBody() );

                msg = Utilities.replace( msg, MessageResources.get( 373855 ),
                                           encodedDocument );

                // Link parameters follow baseUrl as name and value pairs, joined with the pair and
                // assignment resource strings.
                resID.append( msg );
                resID.append( MessageResources.get( 94035 ) );
                resID.append( baseUrl );
                resID.append( MessageResources.get( 504625 ) ).append( MessageResources.get( 503831 ) );
                resID.append( MessageResources.get(  1196 ) ).append( returnMessageId );
                resID.append( MessageResources.get( 504625 ) ).append( MessageResources.get( 503833 ) );
                resID.append( MessageResources.get(  1196 ) ).append( encKey );
                resID.append( MessageResources.get( 504625 ) ).append( MessageResources.get( 506110 ) );
                resID.append( MessageResources.get(  1196 ) ).append( surveyKey );
                resID.append( MessageResources.get( 504625 ) ).append( MessageResources.get( 506115 ) );
                resID.append( MessageResources.get(  1196 ) ).append( startValue );

                String suRL = Utilities.resolveRecipient( surveyId, invitationUrl );
                String host = Utilities.resolveMailHost( surveyId, suRL );

                MailSender sender = new MailSender( SystemGlobals.getCharacterEncoding() );

                MailAttachment[] attach = new MailAttachment[1];

                // A failure to build the attachment is only logged and leaves attach[0] null.
                try
                {
                    attach[0] =
                        new MailAttachment( invitationUrl, invitationUrl,
                                            SystemGlobals.getCharacterEncoding() );
                }
                catch ( Exception e )
                {
                    logger.warn( MessageResources.get( 506117 ) + invitationUrl + MessageResources.get( 504623 ) + e.toString() );
                }

                String sendFrom = ClusterManager.resolve( ctx, surveyDefinition.getMessages().getSaveLinkSender() );
                String rawmsg = resID.toString();

                // Notify assigned plugins.
                SurveySaveEvent event = new SurveySaveEvent( null );
                event.setSurveyId( surveyId );
                event.setRespondentId( returnMessageId );
                event.setSurveyReturnMessage( rawmsg );
                EventBusManager.instance().send( event, 0, 9, surveyId );

                // Plugins on the event bus may replace the message, so it is read back from the
                // event.
                rawmsg = event.getSurveyReturnMessage();

                // Saved before mailing, so a failed send still leaves the respondent and its new
                // key stored while the error surfaces as a SurveyException.
                persistRespondent( true, true );

                sender.send( host, suRL, attach, sendFrom,
                               rawmsg, MessageResources.get( 242676 ) );

                respondentId = STATE_M6;
            }
            else
            {
                warning = ClusterManager.resolve( ctx, surveyDefinition.getMessages().getSaveWarning() );
                respondentId = STATE_M5;
                // Echoes the submitted range back under the same keys.
                nextQuestionNo = getIntParameter( MessageResources.get( 506100 ) );
                currentQuestionNo = getIntParameter( MessageResources.get( 506104 ) );

                resources.put( MessageResources.get( 506104 ), "" + currentQuestionNo );
                resources.put( MessageResources.get( 506100 ), "" + nextQuestionNo );
                return;
            }
        }
        catch ( Exception e )
        {
            // Every exception, mail failures included, is logged and rethrown with one category.
            Utilities.logError( null, e, MessageResources.get( 506177 ) + returnMessageId + MessageResources.get( 85126 ) + surveyId );
            throw new SurveyException( e.getMessage(), MessageResources.get( 380734 ) );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506225 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Respondents RespondentManager does not persist are not stored: one with a negative state and
     * answers gets a completion time and an event and is released. Persistent respondents go
     * through saveResponse for saves and persist otherwise.
     */
    private void persistRespondent( boolean complete, boolean isSave ) throws SurveyException
    {
        if ( !RespondentManager.isPersistent( respondent ) )
        {
            if ( respondent.getState() < 0  &&
                 respondent.isAnswered() )
            {
                respondent.setCompletedTime( SystemClock.getCurrentTime() );
            
                TransientRespondentCompleteEvent event = new TransientRespondentCompleteEvent( null );
                event.setSurveyId( surveyId );
                event.setRespondentId( returnMessageId );
                EventBusManager.instance().send( event, 0, 7, surveyId );

                RespondentManager.release( returnMessageId );
            }

            logger.debug( MessageResources.get( 505642 ) + returnMessageId );
            return;
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505740 ) + returnMessageId + MessageResources.get( 334816 ) );

        try
        {
            try
            {
                if ( isSave )
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 505784 ) + returnMessageId +
                                      MessageResources.get( 505838 ) +
                                      respondent.getCurrentIndex() +
                                      MessageResources.get( 505855 ) +
                                      respondent.getProgress() +
                                      MessageResources.get( 505871 ) +
                                      respondent.getProgress() );

                    RespondentManager.saveResponse( surveyDefinition, returnMessageId );
                }
                else
                {
                    if ( logger.isDebugEnabled() )
                        logger.debug( MessageResources.get( 505886 ) + returnMessageId );

                    RespondentManager.persist( respondent, surveyDefinition );
                }
            }
            catch ( errors.SurveyException e )
            {
                reportError( e.getMessage() );

                Utilities.logError( null, e, MessageResources.get( 505941 ) + returnMessageId + MessageResources.get( 85126 ) +
                                           surveyId );

                // Storage errors are mailed within the hourly limit and logged; they fail the
                // request only when the global error-handling setting is non-zero.
                if ( SystemGlobals.getErrorHandling() != 0 )
                    throw new SurveyException( e.getMessage(), MessageResources.get( 505989 ) );
            }
        }
        catch ( Exception e )
        {
            Utilities.logError( null, e, MessageResources.get( 505941 ) + returnMessageId +
                                       MessageResources.get( 85126 ) + surveyId );

            throw new SurveyException( e.getMessage(), MessageResources.get( 505989 ) );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 506014 ) + returnMessageId + MessageResources.get( 334816 ) );
    }


    /**
     * Validates each visible question in the range, following jumps as applyResponses does,
     * against the constructor key's variant; one invalid answer makes the result false, but
     * checking continues to the end. An empty range gives true.
     */
    private boolean checkAnswersComplete( int startQuestion, int endQuestion )
                                         throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505499 ) + returnMessageId + MessageResources.get( 334816 ) );

        Survey sDef;
        boolean complete = true;

        sDef = surveyDefinition;

        if ( surveyKey != null )
        {
            sDef = surveyDefinition.getVariant( surveyKey );

            if ( sDef == null )
                sDef = surveyDefinition;
        }

        int questionNo = respondent.resolveJump( startQuestion );

        boolean completed = false;

        // Partial, resumed or restored respondents pass true to isAnswerValid.
        if ( respondent.isPartial() ||
             respondent.isResumed() ||
             respondent.isRestored() )
            completed = true;

        try
        {
            for ( ;
                  questionNo <= endQuestion  &&
                  questionNo > 0;
                  questionNo++,
                        questionNo = respondent.resolveJump( questionNo ) )
            {
                Question q = sDef.getQuestion( questionNo );

                if ( respondent.isVisible( questionNo ) )
                {
                    if ( !q.isAnswerValid( respondent.getAnswers( questionNo, sDef ), completed ) )
                    {
                        complete = false;
                    }
                }
            }
        }
        catch ( errors.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 505546 ) +
                                       returnMessageId + MessageResources.get( 85126 ) +
                                       surveyId );

            throw new SurveyException( e.getMessage(), MessageResources.get( 380734 ) );
        }
        catch ( app.exception.SurveyException e )
        {
            Utilities.logError( null, e, MessageResources.get( 505546 ) +
                                       returnMessageId + MessageResources.get( 85126 ) +
                                       surveyId );

            throw new SurveyException( e.getMessage(), MessageResources.get( 380734 ) );
        }
        catch ( ValidationException e )
        {
            Utilities.logError( null, e, MessageResources.get( 505546 ) +
                                       returnMessageId + MessageResources.get( 85126 ) +
                                       surveyId );

            throw new SurveyException( e.getMessage(), MessageResources.get( 380734 ) );
        }
        catch ( Exception e )
        {
            Utilities.logError( null, e, MessageResources.get( 505546 ) +
                                       returnMessageId + MessageResources.get( 85126 ) +
                                       surveyId );

            throw new SurveyException( e.getMessage(), MessageResources.get( 380734 ) );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505597 ) + returnMessageId + MessageResources.get( 334816 ) );

        return complete;
    }


    /**
     * True only when both strings are present and the submitted encoding equals the encoding of
     * the given id and key.
     */
    private boolean matchesReturnMessage( long returnMessageId, String returnMessageSI, String surveyKey )
    {
        String encId;

        if ( returnMessageSI == null  ||  surveyKey == null )
            return false;

        encId = Utilities.encodeId( returnMessageId, surveyKey );

        if ( returnMessageSI.equals( encId ) )
            return true;
        else
            return false;
    }


    /**
     * True when the given key equals the loaded respondent's key; null on either side gives false.
     */
    private boolean isCurrentRespondent( String returnMessageSK )
    {
        if ( returnMessageSK == null  ||  respondent == null )
            return false;

        else if ( returnMessageSK.equals( respondent.getKey() ) )
            return true;
        else
            return false;
    }


    /**
     * False as soon as one listener reports blocking; a null list allows.
     */
    private boolean allowsContinue( ArrayList listeners ) throws SurveyException
    {
        // Listeners are not consulted for owner or preview requests.
        if ( !canNotify() )
            return true;

        if ( listeners != null )
        {
            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 505464 ) );

            for ( int i = 0; i < listeners.size(); i++ )
            {
                SurveyListener listener = ( SurveyListener )listeners.get( i );

                if ( listener.isBlocking() )
                    return false;
            }
        }

        return true;
    }


    /**
     * Notifies respondentKeyMatched when returnKey equals the id encoded with the respondent's
     * stored key; load has already checked it against the request key.
     */
    private void notifyRespondentKey( ArrayList listeners, String returnKey ) throws SurveyException
    {
        // Listeners are not notified for owner or preview requests.
        if ( !canNotify() )
            return;

        String surv = respondent.getKey();
        String rid = Utilities.encodeId( returnMessageId, surv );

        if ( returnKey.equals( rid ) )
        {
            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 505350 ) );

            if ( listeners != null )
            {
                for ( int i = 0; i < listeners.size(); i++ )
                {
                    SurveyListener listener = ( SurveyListener )listeners.get( i );

                    listener.respondentKeyMatched();
                }
            }

            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 505310 ) + returnMessageId + MessageResources.get( 505402 ) );
        }

        return;
    }


    /**
     * Mails the message to the admin address unless a report went out within the last 3,600,000
     * ms, so a report 10 minutes earlier suppresses this one; the report is marked before sending.
     */
    private void reportError( String stack )
    {
        // This will limit the error to one per hour.
        if ( SystemClock.getCurrentTime() - SystemGlobals.getLastErrorReportTime() < 3600000 )
            return;

        String communicationCharset = SystemGlobals.getCharacterEncoding();
        String adminEmail = SystemGlobals.getAdminEmail();
        SystemGlobals.markErrorReported();

        Utilities.sendErrorReport( adminEmail, stack, communicationCharset );
    }


    /**
     * On first-page submits, copies every parameter starting with the order prefix into resources
     * so submitted orders survive; otherwise, for requests without a respondent id, generates an
     * order for each section 1..n.
     */
    private void initQuestionOrder( boolean isPageLoad )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505208 ) );

        if ( isPageLoad )
        {
            for ( Iterator iter = requestParams.keySet().iterator();  iter.hasNext(); )
            {
                String param = ( String )iter.next();

                if ( param.startsWith( MessageResources.get( 504615 ) ) )
                {
                    String value = Utilities.getParameter( requestParams, param );

                    resources.put( param, value );
                }
            }
        }
        else if ( returnMessageId < 0 )
        {
            ArrayList sections = surveyDefinition.getSections();

            for ( int i = 0; i < sections.size(); i++ )
                storeQuestionIds( i + 1 );
        }

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505260 ) );
    }


    /**
     * Builds a section's question order and stores it in resources under the prefix plus the
     * section number: offsets 0..n-1, shuffled when randomized, shifted by the first question and
     * joined with the separator resource. Questions 4..6 give 4, 5, 6 in order, or for example 6,
     * 4, 5 when shuffled.
     */
    private void storeQuestionIds( int questionNo )
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505154 ) + questionNo +
                          MessageResources.get( 505190 ) );

        String k = MessageResources.get( 504615 ) + questionNo;
        QuestionRange qr = surveyDefinition.getSection( questionNo );
        int q1 = qr.getFirstQuestion();
        int q2 = qr.getLastQuestion();

        int[] r = new int[q2 - q1 + 1];

        // Replaces the array when randomized; shuffledIndexes is asked for the same count of
        // offsets.
        if ( qr.isRandomized() )
            r = Utilities.shuffledIndexes( q2 - q1 + 1 );
        else
        {
            for ( int i = 0; i < q2 - q1 + 1; i++ )
                r[i] = i;
        }

        for ( int i = 0; i < r.length; i++ )
            r[i] += q1;

        String qi = "";

        for ( int i = 0; i < r.length; i++ )
        {
            qi += r[i];

            if ( i < r.length - 1 )
                qi += MessageResources.get( 505199 );
        }

        resources.put( k, qi );

        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 505154 ) + questionNo +
                          MessageResources.get( 505201 ) );
    }


    /**
     * Restores randomized orders saved by saveExtraParameters under a cache key built from the
     * survey and respondent ids. Each entry is split at the first inner separator into section
     * number and order and put under the order prefix; any exception, such as an entry without the
     * separator, ends processing with a warning.
     */
    private void loadExtraParameters()
    {
        try
        {
            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 504873 ) );

            if ( listener == null )
            {
                logger.warn( MessageResources.get( 504924 ) );
                return;
            }

            long surveyId = surveyDefinition.getId();
            long respondentId = respondent.getRespondentId();
            String key = MessageResources.get( 75114 ) + surveyId +
                         MessageResources.get( 504701 ) + respondentId;

            String link = listener.get( key );

            if ( link == null )
                return;

            StringTokenizer toks =
                new StringTokenizer( link, MessageResources.get( 504625 ) );

            while ( toks.hasMoreTokens() )
            {
                String string = toks.nextToken();
                String[] parts = string.split( MessageResources.get( 504623 ), 2 );

                String ref = parts[0];
                String extra = parts[1];

                if ( !Utilities.isNullOrEmpty( ref ) )
                    resources.put( MessageResources.get( 504615 ) + ref, extra );

            }

            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 505001 ) );
        }
        catch ( Exception e )
        {
            logger.warn( MessageResources.get( 505050 ) + surveyId +
                         MessageResources.get( 129243 ) + returnMessageId +
                         MessageResources.get( 504623 ) + Utilities.getStackTraceAsString( e ) );
        }
    }


    /**
     * Saves the submitted orders of randomized sections with more than one question into the cache
     * as entries of section number, inner separator and order, each followed by the entry
     * separator, which loadExtraParameters splits back. Nothing is written when no entry
     * qualifies; errors become warnings.
     */
    private void saveExtraParameters()
    {
        try
        {
            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 504487 ) );

            if ( listener == null )
            {
                logger.warn( MessageResources.get( 504538 ) );
                return;
            }

            long surveyId = surveyDefinition.getId();
            long respondentId =  respondent.getRespondentId();
            String key = null;
            Iterator iter = requestParams.keySet().iterator();
            StringBuffer buf = new StringBuffer();

            while ( iter.hasNext() )
            {
                String parameter = ( String )iter.next();

                if ( parameter.startsWith( MessageResources.get( 504615 ) ) )
                {
                    String qno = parameter.substring( MessageResources.get( 504615 ).length(), parameter.length() );

                    int no = Utilities.toInt( qno, 0 );

                    // A non-numeric suffix parses to 0 and is skipped, as is a number past the
                    // section count.
                    if ( no <= 0  ||  no > surveyDefinition.getSectionCount() )
                        continue;

                    QuestionRange range = surveyDefinition.getSection( no );

                    boolean rangeBlock = ( range != null  &&  range.isRandomized() ? true : false );
                    boolean seq = ( range != null  &&  range.getFirstQuestion() == range.getLastQuestion()  ? true : false );

                    if ( rangeBlock  &&  !seq )
                    {
                        String pValue = Utilities.getParameter( requestParams, parameter );

                        buf.append( no ).append( MessageResources.get( 504623 ) ).append( pValue );
                        buf.append( MessageResources.get( 504625 ) );
                    }
                }
            }

            if ( buf.length() == 0  ||  buf.toString().trim().equals( "" ) )
            {
                if ( logger.isDebugEnabled() )
                    logger.debug( MessageResources.get( 504627 ) );

                return;
            }

            key = MessageResources.get( 75114 ) + surveyId +
                  MessageResources.get( 504701 ) + respondentId;

            listener.put( key, buf.toString() );

            if ( logger.isDebugEnabled() )
                logger.debug( MessageResources.get( 504706 ) + buf );
        }
        catch ( Exception e )
        {
            logger.warn( MessageResources.get( 504772 ) + surveyId +
                         MessageResources.get( 129243 ) + returnMessageId +
                         MessageResources.get( 504623 ) + Utilities.getStackTraceAsString( e ) );
        }
    }


    /**
     * Copies every request parameter that starts with the prefix resource onto the respondent,
     * with the full parameter name as key.
     */
    private void loadRespondentParameters()
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 504389 ) + returnMessageId + MessageResources.get( 504446 ) );

        for ( Iterator iter = requestParams.keySet().iterator(); iter.hasNext(); )
        {
            String key = ( String )iter.next();

            if ( key.startsWith( MessageResources.get( 503791 ) ) )
            {
                String value = Utilities.getParameter( requestParams, key );
                respondent.setParameter( key, value );
            }
        }
    }


    /**
     * Builds the message for a missing or unusable login plugin, logs it, mails it within the
     * hourly limit and returns it for the exception.
     */
    private String buildLoginError( String plugin )
    {
        StringBuffer msgBuf = new StringBuffer();

        msgBuf.append( MessageResources.get( 504136 ) + surveyDefinition.getName() );
        msgBuf.append( MessageResources.get( 469099 ) + surveyId );
        msgBuf.append( MessageResources.get( 504283 ) );
        msgBuf.append( plugin + MessageResources.get( 504339 ) );
        msgBuf.append( System.getProperty( MessageResources.get( 1115 ) ) );
        msgBuf.append( MessageResources.get( 504232 ) );

        String msg = msgBuf.toString();

        logger.warn( msg );
        reportError( msg );

        return msg;
    }


    /**
     * Same steps as buildLoginError, for a survey in login mode that names no login plugin.
     */
    private String buildNullKeyError()
    {
        StringBuffer msgBuf = new StringBuffer();

        msgBuf.append( MessageResources.get( 504136 ) + surveyDefinition.getName() );
        msgBuf.append( MessageResources.get( 469099 ) + surveyId );
        msgBuf.append( MessageResources.get( 504154 ) );
        msgBuf.append( System.getProperty( MessageResources.get( 1115 ) ) );
        msgBuf.append( MessageResources.get( 504232 ) );

        String msg = msgBuf.toString();

        logger.warn( msg );
        reportError( msg );

        return msg;
    }


    /**
     * Records the invitation id on the respondent first and then copies every invitation
     * parameter; the id stays recorded even when the lookup fails and the request is aborted.
     */
    private void applyInvitationFields() throws SurveyException
    {
        if ( logger.isDebugEnabled() )
            logger.debug( MessageResources.get( 503866 ) +
                          returnMessageId +
                          MessageResources.get( 503921 ) );

        respondent.setInvitationId( invitationId );

        try
        {
            // Load the invitation.
            Invitation inv =
                InvitationFinder.find( surveyId, invitationId );

            if ( inv != null  &&  inv.hasParameters() )
            {
                // Get the parameter map of the invitation.
                HashMap params = inv.getParameters();

                Iterator keys = params.keySet().iterator();

                while ( keys.hasNext() )
                {
                    String key = ( String )keys.next();
                    String value = ( String )params.get( key );

                    respondent.setParameter( key, value );
                }
            }
        }
        catch ( errors.SurveyException e )
        {
            Utilities.logError( null, e,
                MessageResources.get( 503963 ) +
                invitationId +
                MessageResources.get( 129243 ) +
                returnMessageId +
                MessageResources.get( 85126 ) +
                surveyId );

            throw new SurveyException( MessageResources.get( 504048 ),
                                       MessageResources.get( 504113 ) );
        }
    }


    /**
     * Exposes whether the request carried the owner key.
     */
    protected boolean isLoadOnly()
    {
        return loadOnly;
    }


    /**
     * True when the owner parameter is non-empty and equals the survey's owner key from
     * RespondentManager.
     */
    private boolean isOwnerRequest()
    {
        String owner = getParameter( MessageResources.get( 503863 ) );

        if ( Utilities.isNullOrEmpty( owner ) )
            return false;

        if ( !owner.equals( RespondentManager.getOwnerKey( surveyDefinition ) ) )
            return false;

        return true;
    }


    private boolean hasTagParameter()
    {
        String tag = getParameter( MessageResources.get( 503851 ) );

        if ( Utilities.isNullOrEmpty( tag ) )
            return false;
        else
            return true;
    }


    /**
     * Preview access needs a tag, a key and a non-negative index; tag and key must equal the
     * survey properties named by two resource prefixes plus the index, so index 2 reads both
     * properties with suffix 2. Compared through Utilities.safeEquals.
     */
    private boolean matchesCredentials()
    {
        String tag = getParameter( MessageResources.get( 503851 ) );

        if ( Utilities.isNullOrEmpty( tag ) )
            return false;

        String key = getParameter( MessageResources.get( 503855 ) );
        int index = getIntParameter( MessageResources.get( 503859 ) );

        if ( Utilities.isNullOrEmpty( key )  ||  index < 0 )
            return false;

        String pieKey = surveyDefinition.getProperty(
                        MessageResources.get( 392079 ) + index );

        String piKey = surveyDefinition.getProperty(
                       MessageResources.get( 392087 ) + index );

        if ( Utilities.safeEquals( tag, pieKey ) &&
             Utilities.safeEquals( key, piKey ) )
             return true;
        else
            return false;
    }


    /**
     * Listeners and notifications run only for requests that are neither owner nor preview
     * requests.
     */
    private boolean canNotify()
    {
        return !loadOnly  &&  !previewMode;
    }


    /**
     * Set only by load's immediate-redirect branch; a STATE_M7 from notifyListenersFinished leaves
     * it unchanged.
     */
    public String getErrorMessage()
    {
        return errorMessage;
    }


    /**
     * Appends the respondent id, the key and encoded id from resources and a fixed action to
     * baseUrl; getResources makes it throw before load.
     */
    private String buildRedirectUrl()
    {
        StringBuffer buf = new StringBuffer( baseUrl );

        Util.addUrlParameter( buf, MessageResources.get( 503831 ),
                              "" + returnMessageId, false );
        Util.addUrlParameter( buf, MessageResources.get( 503833 ),
                              ( String )getResources().get( MessageResources.get( 503833 ) ), false );
        Util.addUrlParameter( buf, MessageResources.get( 503840 ),
                              ( String )getResources().get( MessageResources.get( 503840 ) ), false );
        Util.addUrlParameter( buf, MessageResources.get( 503844 ),
                              MessageResources.get( 503847 ), false );

        return buf.toString();
    }


    /**
     * Class lookup for the block plugin type; a missing class becomes a NoClassDefFoundError that
     * carries the original cause.
     */
    static Class loadClass( String name )
    { 
        try
        {
            return Class.forName( name );
        }
        catch ( ClassNotFoundException e )
        {
            throw ( NoClassDefFoundError )new NoClassDefFoundError().initCause( e );
        }
    }
}
