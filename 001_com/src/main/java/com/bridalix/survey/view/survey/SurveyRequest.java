/*
 * Turns one submitted survey page into a respondent state for the view layer. The request
 * parameters map each name to a String array. load is the single entry point. It checks the survey
 * and the request, finds or creates the respondent and its Interview, writes the posted answers
 * into it, validates and stores them, and then picks the next page range. Results come back
 * through fields, not a return value: respondentStatus holds one of the negative RESULT_ codes,
 * questionNo and endQuestionNo hold the page range, and resources collects values for rendering.
 * Response store listeners given to load are prepared, attached, cleared, checked for blocking and
 * completed at set points, but only when the request is neither a preview nor extended.
 */
package com.bridalix.survey.view.survey;

import app.notify.SurveyEventListener;

import strings.StringTable;

import com.bridalix.survey.business.AnswerSet;
import com.bridalix.survey.business.AnswerSet2;
import com.bridalix.survey.business.BranchApplier;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.InvalidBranchException;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionState;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.view.survey.RequestContext;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.TextQuestion;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidationException3;
import com.bridalix.survey.business.ValueList;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewLiveRespondentEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.ISurveyBlock;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * All per-request state lives in mutable instance fields that load and its helpers fill and the
 * getters read back, with no synchronization around them.
 */
public class SurveyRequest
{
    private static final String DASH = "-";

    public static final String TR_KEY = "tr";
    public static final String P_KEY = "p";
    public static final String OPDATA_PREFIX = "opdata_";
    public static final String U_KEY = "u";
    public static final String SECTION_KEY = "section";

    public static final String REDIRECT_TO_KEY = "redirectNowTo";
    public static final String TO_S_KEY = "toS";
    public static final String FROM_S_KEY = "fromS";
    public static final String ENC_KEY = "enc";
    public static final String R_KEY = "r";
    public static final String RO_KEY = "ro";
    public static final String W_KEY = "w";
    public static final String K_KEY = "k";
    public static final String TICKET_KEY = "ticket";
    public static final String I_KEY = "i";
    public static final String PE_KEY = "pe";
    public static final String AC_KEY = "ac";
    public static final String LANG_KEY = "lang";
    public static final String S_KEY = "s";

    public static final String PIE_KEY = "pie";
    public static final String PIU_KEY = "piu";
    public static final String PIP_KEY = "pip";

    public static final String NEXT_KEY = "next";
    private static final String CANCEL_KEY = "cancel";
    private static final String BACK_KEY = "back";
    private static final String TOC_KEY = "toc";
    private static final String SAVE_KEY = "save";
    private static final String SEND_LINK_KEY = "sendLink";

    private static final Logger LOG = Logger.getLogger(StringTable.get(505545));

    /**
     * Outcome codes written into respondentStatus. RESULT_12 rejects extended params, an enc
     * mismatch or a session mismatch. RESULT_1, RESULT_2 and RESULT_9 come from checkAccess.
     * RESULT_3 is a token that does not match the stored interview. RESULT_4 shows a page and
     * RESULT_5 follows Next or an invalid e-mail address. RESULT_6 means a resume link was mailed
     * and RESULT_10 is the same action in preview. RESULT_7 and RESULT_8 end the survey and
     * RESULT_11 is an expired preview.
     */
    public static final int RESULT_2 = -2;
    public static final int RESULT_1 = -1;
    public static final int RESULT_3 = -3;
    public static final int RESULT_7 = -7;
    public static final int RESULT_5 = -5;
    public static final int RESULT_6 = -6;
    public static final int RESULT_4 = -4;
    public static final int RESULT_8 = -8;
    public static final int RESULT_9 = -9;
    public static final int RESULT_10 = -10;
    public static final int RESULT_11 = -11;
    public static final int RESULT_12 = -12;
    public static final int RESULT_13 = -13;

    private static final String COLON = ":";
    private static final String AMPERSAND = "&";

    /**
     * The request parameters passed to load. The single-value helpers read only element 0 of each
     * String array, while the list question type in applyResponses reads the whole array.
     */
    private Map params;

    /**
     * Start page of the range the view should show next. It stays -1 until load or one of its
     * helpers picks a range.
     */
    private int questionNo = -1;

    /**
     * Values handed to the view under string-table keys: ids, tokens and page numbers, plus the
     * per-page question orders that storeRange writes and getQuestionIds reads back.
     */
    private HashMap resources = new HashMap();

    private int respondentStatus;

    private Interview interview;
    /**
     * Stays 0 until load reads it from the request. There, -1 (absent or not a number) sends the
     * request down the new-visitor path.
     */
    private long respondentId = 0;
    private long inviteeId;
    private String sectionName;
    private long sessionId;
    /**
     * Set by load when the request carries this survey's preview key. Preview skips the
     * availability and finished checks and creates a preview interview instead of a stored one.
     */
    private boolean readOnly = false;
    /**
     * Set only after the extended params have matched the survey's piped texts. Together with
     * readOnly it switches off normal flow (see isNormalFlow), so listeners are left alone.
     */
    private boolean extended = false;
    private String redirectUrl;
    private String warningMessage;
    private long surveyId;
    private String surveyKey = StringTable.get(500610);
    private Survey surveyDefinition;
    private String baseUrl;
    private User currentUser;
    private int endQuestionNo = -1;
    /**
     * Starts true, so a request that never reaches validatePages reports that no question is
     * invalid.
     */
    private boolean allQuestionsValid = true;
    private boolean initialized = false;
    private HashMap extraParams;
    private String outcomeMessage;
    /**
     * Cookie store given through setCache. When it is null, loadCookieData and saveCookieData log
     * a warning and do nothing.
     */
    private CookieStore cache;
    /**
     * Class object for the survey block plugin interface. checkSurveyAvailable loads it on first
     * use through loadClass and reuses it afterwards.
     */
    static Class iSurveyBlockClass;

    /**
     * Only records the survey key and base URL, both used later in the mailed resume link and in
     * buildResumeUrl. Nothing is read from the survey until load is called.
     */
    public SurveyRequest(String surveyKey, String baseUrl)
    {
        this.surveyKey = surveyKey;
        this.baseUrl = baseUrl;
        // The user captured here is passed on when a transient respondent is saved in load.
        currentUser = SystemGlobals.getCurrentUser();
    }

    public int getQuestionNo() throws IllegalStateException
    {
        // The same guard sits in each getter that exposes load's results. Callers must have called
        // load first, even if load returned early.
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return questionNo;
    }

    public HashMap getResources() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return resources;
    }

    public void addResource(String key, String value)
    {
        resources.put(key, value);
    }

    public void setExtraParams(HashMap map)
    {
        extraParams = map;
    }

    public int getRespondentStatus() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return respondentStatus;
    }

    public Interview getSurvey() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return interview;
    }

    /**
     * Unlike the guarded getters, this one works before load and then returns 0.
     */
    public long getRespondentId()
    {
        return respondentId;
    }

    public long getInvitationId()
    {
        return inviteeId;
    }

    public String getRedirectUrl() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        // When handleInvitation has set no address, falls back to the invitee's name, looked up
        // again on each call. A lookup failure is ignored and the result stays null.
        if (this.redirectUrl == null && interview != null)
        {
            try
            {
                Invitee invitee = Invitation.loadInvitee(surveyId, inviteeId);
                if (invitee != null)
                {
                    String redirect = invitee.getName();
                    if (redirect != null)
                    {
                        redirectUrl = redirect;
                    }
                }
            }
            catch (errors.SurveyException e)
            {
            }
        }
        return redirectUrl;
    }

    public String getWarningMessage() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return warningMessage;
    }

    public int getEndQuestionNo() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return endQuestionNo;
    }

    public boolean isAllQuestionsValid() throws IllegalStateException
    {
        if (!initialized)
        {
            throw new IllegalStateException(StringTable.get(512494));
        }
        return allQuestionsValid;
    }

    /**
     * This is the main entry point of the class.
     */
    public void load(Survey survey, Map params, ArrayList listeners) throws SurveyException, app.exception.SurveyException
    {
        // respondentId is still 0 at this point, because it is read from the request further down.
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(511183) + respondentId + StringTable.get(336143));
        }
        // The request is refused unless the survey reports isLockedByOther(). This check runs
        // before any field is set, so initialized stays false and the getters keep throwing.
        if (!survey.isLockedByOther())
        {
            throw new SurveyException(StringTable.get(511219), StringTable.get(382437));
        }
        this.surveyDefinition = survey;
        this.params = params;
        this.surveyId = survey.getSessionId();
        // Set before the try block, so the getters work after any early return or exception below.
        initialized = true;
        try
        {
            // Preview mode must be known first, because fillResources, checkSurveyAvailable and
            // the branches below all read readOnly.
            readOnly = isPreviewRequest();

            // Extended params are accepted only when they match the survey's piped texts. A
            // mismatch ends the request with RESULT_12 before any resource is filled.
            if (hasExtendedParams())
            {
                if (!isValidExtendedParams())
                {
                    respondentStatus = RESULT_12;
                    return;
                }
                this.extended = true;
            }

            // Runs after extended is decided, because fillResources copies the three extended
            // params only when extended is true.
            fillResources();

            checkSurveyAvailable(survey);

            // Absent or non-numeric ids come back from getLongParam as -1, and a respondent id of
            // -1 selects the new-visitor path below.
            inviteeId = getLongParam(StringTable.get(507982));
            respondentId = getLongParam(StringTable.get(505577));
            sessionId = getLongParam(StringTable.get(507989));

            // The token, auto-send value, sent-from value, access code, enc and action are each
            // the first value of a parameter, or null when absent.
            String token = Utilities.getParameter(params, StringTable.get(505579));
            String autoSendTo = Utilities.getParameter(params, StringTable.get(505586));
            String sentFrom = Utilities.getParameter(params, StringTable.get(509657));
            String accessCode = Utilities.getParameter(params, StringTable.get(511273));
            String enc = Utilities.getParameter(params, StringTable.get(511275));
            String action = Utilities.getParameter(params, StringTable.get(505590));
            boolean pe = isTrueParam(StringTable.get(511001));
            // encodingExist and encodingMatch differ on purpose. An enc that is present but does
            // not equal the encoded token rejects the request below. An absent enc only leaves
            // encodingMatch false, so the stores are not cleared later.
            boolean encodingExist = !Utilities.isNullOrEmpty(enc);
            boolean encodingMatch = isEncodingMatch(token, enc);
            // Language choice is shown when the pe flag was not posted. The invitation path below
            // forces it on as well.
            boolean goToLanguageChoice = !pe;

            if (encodingExist && !encodingMatch)
            {
                respondentStatus = RESULT_12;
                return;
            }

            // For a non-preview survey with a next item, the session id and token must pass
            // SurveyEventListener's name check. The respondent id is then computed from the
            // session id and replaces the one from the request.
            if (!readOnly && survey.hasNextItem())
            {
                if (!matchesSurveyName(sessionId, token))
                {
                    respondentStatus = RESULT_12;
                    return;
                }
                else
                {
                    respondentId = SurveyEventListener.getInstance().computeLayoutId(sessionId);
                }
            }

            // When pe is set, copies the posted page orders into resources. Otherwise, for a new
            // visitor only, builds a fresh order for every page.
            collectParams(pe);

            // qno and endQno are page numbers, or -1 when absent. They become question indexes
            // through getDataAt further down.
            int qno = getIntParam(StringTable.get(507976));
            int endQno = getIntParam(StringTable.get(507972));

            int startQuestion = -1;
            int endQuestion = -1;

            // Under this flag, an auto-send value that equals the respondent id encoded with the
            // token goes straight to the outcome message with RESULT_7, before any listener or
            // interview work.
            if (isTrueParam(StringTable.get(511278)))
            {
                if (isValidToken(respondentId, autoSendTo, token))
                {
                    RequestContext y = new RequestContext(survey, respondentId, this.params, inviteeId);
                    outcomeMessage = QuestionHtmlBuilder.buildOutcomeMessage(survey, y);
                    respondentStatus = RESULT_7;
                    return;
                }
            }

            // Listeners are cast to ResponseStore, so the list must hold only that type. prepare()
            // runs only in normal flow.
            if (listeners != null && isNormalFlow())
            {
                for (int n = 0; n < listeners.size(); n++)
                {
                    ((ResponseStore) listeners.get(n)).prepare(survey);
                }
            }

            // A new visitor (respondentId < 0) with an invitee id above 0 is handled as an
            // invitation. The invitee must match the sent-from value, and its stored session id
            // must agree with any session id in the request.
            boolean isInvitation = false;
            if (respondentId < 0)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(511292) + respondentId + StringTable.get(336143));
                }
                if (inviteeId > 0)
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(511339) + respondentId + StringTable.get(336143));
                    }

                    // findInvitee returns null both for a null sent-from value and for a token
                    // mismatch. Either case ends with RESULT_2.
                    Invitee i = findInvitee(sentFrom);

                    if (i == null)
                    {
                        respondentStatus = RESULT_2;
                        return;
                    }

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(511386) + respondentId + StringTable.get(336143));
                    }

                    // A missing or unparsable session attribute gives 0. That passes the check
                    // only when the request carried no session id above 0. For example, a request
                    // session id of 5 against an attribute of 0 is rejected, while a request
                    // without one takes the attribute.
                    long surveySessionId = Utilities.toLong(i.getAttribute(StringTable.get(480928)), 0l);
                    if (sessionId > 0 && surveySessionId != sessionId)
                    {
                        respondentStatus = RESULT_12;
                        return;
                    }

                    // The invitee's session id replaces the request's and is also published in
                    // resources for the next request.
                    sessionId = surveySessionId;
                    resources.put(StringTable.get(507989), "" + surveySessionId);

                    // Only a sent time above 0 makes this an invitation. The sent time is copied
                    // into respondentId in either case, and without an invitation the entry page
                    // below is shown.
                    if (i.getSentTime() > 0)
                    {
                        isInvitation = true;
                    }
                    goToLanguageChoice = true;
                    respondentId = i.getSentTime();
                }

                // A new visitor without an invitation always ends at the entry page. In normal
                // flow a finished survey or a blocking listener throws first.
                if (!isInvitation)
                {
                    if (isNormalFlow())
                    {
                        checkNotFinished();

                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(StringTable.get(511430) + respondentId + StringTable.get(336143));
                        }

                        if (!noBlockingListeners(listeners))
                        {
                            throw new SurveyException(StringTable.get(511491),
                                    StringTable.get(511560));
                        }
                    }

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(511589) + respondentId + StringTable.get(336143));
                    }

                    showEntryPage(sentFrom, accessCode);
                    return;
                }
            }

            try
            {
                // Loads the interview for the respondent id chosen above. The id may come from the
                // request, from the name check or from the invitee's sent time.
                interview = RespondentManager.loadInterview(survey, respondentId, true);
            }
            catch (IllegalArgumentException e)
            {
                LOG.info(e.getMessage());
                throw new SurveyException(StringTable.get(511638) + respondentId,
                        StringTable.get(511704));
            }

            // Page numbers become question indexes: the start index of the first page and the end
            // index of the last page. A range that starts at 0 and has a positive end is moved to
            // start at 1, so index 1 is the first one processed.
            if (qno != -1)
            {
                startQuestion = survey.getDataAt(qno).getStartIndex();
            }
            if (endQno != -1)
            {
                endQuestion = survey.getDataAt(endQno).getEndIndex();
            }
            if (startQuestion == 0 && endQuestion > 0)
            {
                startQuestion = 1;
            }

            // No stored interview. A valid token starts a new respondent. An invalid token throws
            // when a token was posted at all, and shows the entry page when none was.
            if (interview == null)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(507056) + respondentId + StringTable.get(-679));
                }

                boolean validToken = isValidToken(respondentId, autoSendTo, token);

                if (!validToken)
                {
                    if (token != null)
                    {
                        throw new SurveyException(StringTable.get(511730) + respondentId,
                                StringTable.get(511704));
                    }
                    else
                    {
                        showEntryPage(sentFrom, accessCode);
                        return;
                    }
                }
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(511784) + respondentId);
                }
                // Creates the interview and sets its description to the token, so later requests
                // are compared against it.
                startNewRespondent(token);
            }
            else
            {
                // An existing interview is reset to neutral flags, with the session id as timer
                // start. The completed and add-mode flags are set again below from the posted
                // action.
                interview.setTimerStart(sessionId);
                interview.setAddMode(false);
                interview.setFinished(false);
                interview.setSuspended(false);
                interview.setCompleted(false);

                // Can only be true for preview requests; see isExpired.
                if (isExpired())
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(511856) + respondentId + StringTable.get(336143));
                    }
                    respondentStatus = RESULT_11;
                    return;
                }

                if (isInvitation)
                {
                    // For invitations the token is replaced by the interview's own description,
                    // which the mismatch test below then compares against itself.
                    token = interview.getDescription();
                }

                boolean interviewStarted = interview.getStartedAt() > 0;

                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(507056) + respondentId + StringTable.get(511936)
                            + interviewStarted);
                }

                // An interview that has already started cannot be entered again this way. An
                // invitation gets the entry page unless a listener blocks; every other case
                // throws.
                if (interviewStarted)
                {
                    if (isInvitation)
                    {
                        if (!noBlockingListeners(listeners))
                        {
                            throw new SurveyException(StringTable.get(511956), StringTable.get(512009));
                        }
                        showEntryPage(sentFrom, accessCode);
                        return;
                    }

                    throw new SurveyException(StringTable.get(511956), StringTable.get(512009));
                }
                else
                {
                    // A token that differs from the interview's description gives RESULT_3. The
                    // respondent id and token are left in resources for the view.
                    if (!matchesCurrentKey(token))
                    {
                        resources.put(StringTable.get(505577), "" + respondentId);
                        resources.put(StringTable.get(505579), token);
                        respondentStatus = RESULT_3;
                        return;
                    }
                }

            }

            // Invitee attributes are copied into the interview only when the survey's count is 0.
            if (inviteeId > 0 && survey.getCount() == 0)
            {
                loadInviteeAttributes();
            }

            if (isNormalFlow())
            {
                // Bit 1 of the survey's question state decides whether the section name from
                // setSectionName is stored on the interview.
                if (survey.getQuestionState().get(1))
                {
                    interview.setSectionName(sectionName);
                }

                if (listeners != null)
                {
                    for (int n = 0; n < listeners.size(); n++)
                    {
                        ((ResponseStore) listeners.get(n)).attach(interview);
                    }
                }
            }

            // These overwrite the defaults from fillResources with the resolved ids and the
            // interview's description.
            resources.put(StringTable.get(505577), "" + respondentId);
            resources.put(StringTable.get(505579), interview.getDescription());
            resources.put(StringTable.get(505586), autoSendTo);
            resources.put(StringTable.get(507982), "" + inviteeId);

            // clearResponseStores checks enc again, this time against the interview's description,
            // and clears the stores only if that matches too.
            if (encodingMatch)
            {
                clearResponseStores(listeners, enc);
            }

            // An interview in append mode ends here with RESULT_8, before any answers are read.
            if (interview.getAppendMode())
            {
                respondentStatus = RESULT_8;
                return;
            }

            // Prefixed params become interview variables only when the survey is enabled.
            if (survey.isEnabled())
            {
                applyPrefixedParams();
            }

            // The action parameter selects one path. An absent or unknown action counts as cancel:
            // for example, a null action gives fromCancel true and every other flag false.
            boolean fromSave = action != null && action.equals(StringTable.get(507984));
            boolean fromBack = action != null && action.equals(StringTable.get(512035));
            boolean fromNext = action != null && action.equals(StringTable.get(512044));
            boolean fromAdd = action != null && action.equals(StringTable.get(512049));
            boolean fromPreview = action != null && action.equals(StringTable.get(512054));
            boolean fromCancel = action != null && action.equals(StringTable.get(510996))
                    || (!fromBack && !fromNext && !fromAdd && !fromPreview && !fromSave);

            if (goToLanguageChoice)
            {
                // The language-choice path returns before any answers are read. It only moves to
                // the last visited page and restores the page orders from the cookie.
                showLastPage(token, encodingMatch);
                loadCookieData();
                return;
            }

            // The fromBack action runs the e-mail path. handleInvitation mails the resume link,
            // the page orders are saved to the cookie, and the survey's answers are cleared. The
            // respondent is released only when the link was sent.
            if (fromBack)
            {
                LOG.debug(StringTable.get(512061));
                boolean redirect = handleInvitation(this.params);
                saveCookieData();
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(512109) + respondentId);
                }
                if (redirect)
                {
                    RespondentManager.releaseRespondent(respondentId);
                }
                survey.clearAnswers();
                return;
            }

            // Both flags are set before applyResponses and validatePages. validatePages reads the
            // completed flag.
            interview.setCompleted(fromNext);
            interview.setAddMode(fromAdd);
            // The last page is reached when the end page number is at least the session size. For
            // example, endQno 5 with session size 5 gives true, and endQno -1 gives false.
            boolean isLastPage = endQno >= survey.getSessionSize();

            // Answers are read only when the pe flag was posted and the action is not preview.
            if (pe && !fromPreview)
            {
                interview.setLanguage(surveyKey);
                if (fromSave)
                {
                    interview.setSuspended(true);
                }

                // Answers are applied first, then validated over the same range, then branching
                // runs on the updated answers. validatePages and BranchApplier read what
                // applyResponses has just stored.
                applyResponses(startQuestion, endQuestion);
                allQuestionsValid = validatePages(startQuestion, endQuestion);

                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(512189) + interview.getInterviewId()
                            + StringTable.get(336143));
                }

                BranchApplier.apply(survey, interview);
                logQuestionBits(StringTable.get(512243));

                // A resume state of -1 after branching is handled as if the last page had been
                // reached.
                if (interview.getResumeState() == -1)
                {
                    isLastPage = true;
                }

                // At an end point (the last page, Next, or session mode 1), a blocking listener
                // stops the request. A transient interview is saved and any other one is released,
                // then the request fails.
                if ((isLastPage || fromNext || survey.getSessionMode() == 1)
                        && !noBlockingListeners(listeners))
                {
                    if (interview.isTransient())
                    {
                        try
                        {
                            // A failure here is only logged, so the exception thrown below is
                            // still the one the caller sees.
                            RespondentManager.saveTransientRespondent(currentUser, survey, respondentId);
                        }
                        catch (Exception ex)
                        {
                            Utilities.logError(null, ex, StringTable.get(512252) + respondentId + StringTable.get(85691) + surveyId + StringTable.get(512298));
                        }
                    }
                    else
                    {
                        RespondentManager.releaseRespondent(respondentId);
                        survey.clearAnswers();
                    }

                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(512334) + respondentId + StringTable.get(336143));
                    }

                    // Cleared before throwing, so the end-of-method code that records the visit
                    // does not run.
                    interview = null;
                    throw new SurveyException(StringTable.get(511491), StringTable.get(511560));
                }

                // Cancel on the last page marks the interview finished before it is saved.
                if (isLastPage && fromCancel)
                {
                    interview.setFinished(true);
                }

                // Only valid, non-preview submissions are saved. In add mode they are saved only
                // while the survey session is open.
                if (allQuestionsValid && !fromPreview && (!fromAdd || survey.isSessionOpen()))
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(512420) + interview.getInterviewId()
                                + StringTable.get(336143));
                    }
                    saveRespondent(isLastPage, false);
                }
            }

            // The default outcome is RESULT_4. Invalid answers keep the posted range, so the same
            // page is shown again.
            respondentStatus = RESULT_4;

            if (!allQuestionsValid)
            {
                endQuestionNo = endQno;
                questionNo = qno;
            }
            else if (fromNext)
            {
                // Next sets RESULT_5 and swaps the range: endQuestionNo takes qno and questionNo
                // takes endQno. Preview and Save below do the same swap without changing the
                // status.
                respondentStatus = RESULT_5;
                endQuestionNo = qno;
                questionNo = endQno;
            }
            else if (fromPreview)
            {
                endQuestionNo = qno;
                questionNo = endQno;
            }
            else if (fromSave)
            {
                endQuestionNo = qno;
                questionNo = endQno;
            }
            else if (!isLastPage || fromAdd)
            {
                // Moves page by page while isPageOpen holds for the next range, so such pages are
                // passed over. Add mode steps back one page instead, and a request without an end
                // page starts at page 1. Leaving the valid page range sets finished.
                boolean proceed = false;
                boolean finished = false;
                do
                {
                    if (fromAdd)
                    {
                        endQuestionNo = qno - 1;
                        // Add mode moves backwards. For example, qno 4 gives an end page of 3, and
                        // getStartPage supplies the start of the range ending there.
                        questionNo = PageNavigator.getStartPage(survey, endQuestionNo);
                    }
                    else if (endQno > 0)
                    {
                        questionNo = endQno + 1;
                        // For example, endQno 3 gives questionNo 4, and getEndPage supplies the
                        // last page of the range starting there.
                        endQuestionNo = PageNavigator.getEndPage(survey, questionNo);
                    }
                    else
                    {
                        questionNo = 1;
                        endQuestionNo = PageNavigator.getEndPage(survey, questionNo);
                    }
                    // A range outside 1 to the session size stops the walk. For example, with 5
                    // pages a questionNo of 6 sets finished.
                    if (questionNo <= 0 || endQuestionNo <= 0 || endQuestionNo > survey.getSessionSize()
                            || questionNo > survey.getSessionSize())
                    {
                        finished = true;
                        break;
                    }
                    TableRow startItem = survey.getDataAt(questionNo);
                    TableRow endItem = survey.getDataAt(endQuestionNo);
                    // The page numbers are mapped to question indexes before isPageOpen checks
                    // whether the range can be passed over.
                    proceed = isPageOpen(startItem.getStartIndex(), endItem.getEndIndex(),
                            interview);
                    if (proceed)
                    {
                        // qno and endQno advance, so the next pass starts after this range.
                        qno = questionNo;
                        endQno = endQuestionNo;
                    }
                } while (proceed);

                // The break leaves proceed at its value from the previous pass. So this holds only
                // when an earlier pass moved over an open page and the following step left the
                // range. A first step that falls outside the range does not complete the
                // listeners.
                if (finished && proceed)
                {
                    finishListeners(listeners);
                }
            }
            else
            {
                // The last page with a non-add action completes the listeners. finishListeners
                // also sets RESULT_7 or RESULT_8.
                finishListeners(listeners);
            }

            if (interview != null)
            {
                // Records on the interview the start page that is about to be shown.
                interview.recordVisit(questionNo);
            }

            // The chosen range is published for the view, so it can post the numbers back with the
            // next submission.
            resources.put(StringTable.get(507976), "" + questionNo);
            resources.put(StringTable.get(507972), "" + endQuestionNo);

        }
        catch (errors.SurveyException e)
        {
            // Each of the four exception types is logged with the respondent and survey ids and
            // rethrown as this package's SurveyException with its own string-table code.
            Utilities.logError(null, e, StringTable.get(507056) + respondentId
                    + StringTable.get(512475) + survey.getSessionId());
            throw new SurveyException(e.getMessage(), StringTable.get(508428));
        }
        catch (PipingException pi)
        {
            Utilities.logError(null, pi, StringTable.get(507056) + respondentId
                    + StringTable.get(512475) + survey.getSessionId());
            throw new SurveyException(pi.getMessage(), StringTable.get(509447));
        }
        catch (BusinessException r)
        {
            Utilities.logError(null, r, StringTable.get(507056) + respondentId
                    + StringTable.get(512475) + survey.getSessionId());
            throw new SurveyException(r.getMessage(), StringTable.get(509917));
        }
        catch (InvalidBranchException ex)
        {
            Utilities.logError(null, ex, StringTable.get(507056) + respondentId
                    + StringTable.get(512475) + survey.getSessionId());
            throw new SurveyException(ex.getMessage(), StringTable.get(382437));
        }
    }

    /**
     * Works only at debug level. Lists the 1-based positions of clear bits in the interview's
     * question bits. BitSet.size() counts allocated bits, so clear positions past the highest set
     * bit are listed too.
     */
    private void logQuestionBits(String surveyName)
    {
        if (LOG.isDebugEnabled())
        {
            StringBuffer s = new StringBuffer();
            BitSet questionBits = interview.getQuestionBits();
            for (int i = 0; i < questionBits.size(); i++)
            {
                if (!questionBits.get(i))
                {
                    s.append((i + 1) + StringTable.get(186523));
                }
            }
            LOG.debug(StringTable.get(511141) + surveyName + StringTable.get(511160)
                    + s.toString() + StringTable.get(336141) + interview.getInterviewId()
                    + StringTable.get(336143));
        }
    }

    /**
     * True only when the interview has the page's first question and findUnsetFrom, starting
     * there, returns -1 or an index past the page end. For example, with start 3 and end 6, a
     * result of 7 gives true and a result of 5 gives false. A null interview or a start or end of
     * 0 or less gives false.
     */
    public boolean isPageFinished(TableRow item, Interview interview)
    {
        int startQuestion = item.getStartIndex();
        int endQuestion = item.getEndIndex();
        if (interview == null)
        {
            return false;
        }
        if (startQuestion > 0 && endQuestion > 0)
        {
            if (!interview.hasQuestion(startQuestion))
            {
                return false;
            }
            int q = interview.findUnsetFrom(startQuestion);
            if (q > endQuestion || q == -1)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a page's question order from resources and builds it with storeRange on first use.
     * Without an interview, or for one question per page in order 0, the stored list is returned
     * as it is. Otherwise only entries for which findUnsetNear returns the entry itself are kept.
     * For example, [4,5,6] where findUnsetNear(5) returns 6 becomes [4,6].
     */
    public int[] getQuestionIds(int pageNo)
    {
        String resultKey = StringTable.get(506361) + pageNo;
        if (!resources.containsKey(resultKey))
        {
            storeRange(pageNo);
        }
        String resultValue = (String) resources.get(resultKey);
        // The stored value is the list written by storeRange or collectParams, split on the same
        // separator that storeRange uses to join it.
        StringTokenizer tokens = new StringTokenizer(resultValue, StringTable.get(506945));
        int[] result = new int[tokens.countTokens()];
        int n = 0;
        while (tokens.hasMoreTokens())
        {
            result[n] = Integer.parseInt(tokens.nextToken());
            n++;
        }
        if (interview == null)
        {
            return result;
        }
        if (surveyDefinition.getQuestionsPerPage() == 1 && surveyDefinition.getOrder() == 0)
        {
            return result;
        }
        // Two passes: filtered is sized for the worst case, then the first c entries are copied
        // into an array of exact size.
        int[] filtered = new int[result.length];
        int c = 0;
        for (int i = 0; i < result.length; i++)
        {
            int nearest = interview.findUnsetNear(result[i]);
            if (result[i] == nearest)
            {
                filtered[c] = result[i];
                c++;
            }
        }
        int[] result2 = new int[c];
        for (int i = 0; i < c; i++)
        {
            result2[i] = filtered[i];
        }

        return result2;
    }

    public void setCache(CookieStore cookieStore)
    {
        this.cache = cookieStore;
    }

    public void setSectionName(String split)
    {
        this.sectionName = split;
    }

    /**
     * The surveyId parameter shadows the field. load passes the session id here.
     */
    private boolean matchesSurveyName(long surveyId, String token)
    {
        if (SurveyEventListener.getInstance().isSurveyNamed(surveyId, token))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns false for every request that is not a preview. For a preview, the interview is
     * expired when its update time lies before the survey's timeout value.
     */
    private boolean isExpired()
    {
        if (!readOnly)
        {
            return false;
        }
        long y = surveyDefinition.getTimeout();

        if (interview.getUpdatedAt() < y)
        {
            return true;
        }
        return false;
    }

    /**
     * Trims the first value of the array and accepts either of two string-table values. A missing
     * parameter or a null first value gives false. A value that is not a String array throws
     * ClassCastException.
     */
    private boolean isTrueParam(String key)
    {
        Object o = params.get(key);
        if (o != null)
        {
            String value = ((String[]) o)[0];
            if (value != null
                    && (value.trim().equals(StringTable.get(511004)) || value.trim()
                    .equals(StringTable.get(378824))))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first array element, or null when the parameter is absent.
     */
    private String getParam(String key)
    {
        Object o = params.get(key);
        if (o != null)
        {
            return ((String[]) o)[0];
        }
        return null;
    }

    /**
     * Returns -1 for absent or unparsable values, so callers read -1 as not given. For example,
     * "abc" gives -1, and a real "-1" cannot be told apart from a missing one.
     */
    private int getIntParam(String key)
    {
        Object o = params.get(key);
        if (o == null)
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(((String[]) o)[0]);
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Same contract as getIntParam, but for long values: absent or unparsable gives -1.
     */
    private long getLongParam(String key)
    {
        Object o = params.get(key);
        if (o == null)
        {
            return -1;
        }
        try
        {
            return Long.parseLong(((String[]) o)[0]);
        }
        catch (Exception e)
        {
        }
        return -1;
    }

    /**
     * Copies numbered parameters (the prefix plus 0, 1, and so on) into the interview's texts and
     * stops at the first gap. For example, values for 0 and 1 but not 2 store two texts, and a
     * value for 3 is never read. RespondentManager stores the texts only when at least one was
     * found.
     */
    private void applyAnswers()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(511061) + respondentId + StringTable.get(336143));
        }
        int n = 0;
        String key = null;
        boolean found = false;
        while ((key = Utilities.getParameter(params, StringTable.get(511009) + n)) != null)
        {
            interview.setText(n, key);
            found = true;
            n++;
        }
        if (found)
        {
            RespondentManager.storeTexts(respondentId, surveyDefinition);
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(511102) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Fills the view defaults: a display name (the survey message, or the survey id when the
     * message is empty), the survey key, the default action and pe values, the preview and session
     * params, the extended params when extended is set, and the numbered text params.
     */
    private void fillResources()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(510942) + respondentId + StringTable.get(336143));
        }
        String name = surveyDefinition.getMessage();
        if (name != null && !name.equals(""))
        {
            resources.put(StringTable.get(510994), name);
        }
        else
        {
            resources.put(StringTable.get(510994), "" + surveyId);
        }
        if (surveyKey != null)
        {
            resources.put(StringTable.get(507984), surveyKey);
        }
        // The ids, tokens and page numbers written here are defaults. load and its helpers
        // overwrite them once the respondent is resolved.
        resources.put(StringTable.get(505590), StringTable.get(510996));
        resources.put(StringTable.get(511001), StringTable.get(511004));
        resources.put(StringTable.get(505609), getParam(StringTable.get(505609)));
        resources.put(StringTable.get(507989), getParam(StringTable.get(507989)));
        if (extended)
        {
            resources.put(StringTable.get(505597), getParam(StringTable.get(505597)));
            resources.put(StringTable.get(505601), getParam(StringTable.get(505601)));
            resources.put(StringTable.get(505605), getParam(StringTable.get(505605)));
        }
        String key;
        // Uses the same numbered prefix and stop-at-first-gap rule as applyAnswers. Here the
        // values are HTML-encoded for resources, while applyAnswers stores the raw values in the
        // interview.
        for (int n = 0; (key = Utilities.getParameter(params, StringTable.get(511009) + n)) != null; n++)
        {
            resources.put(StringTable.get(511009) + n, Util.htmlEncode(key));
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(511011) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Invitation checking
     */
    private boolean checkAccess(String sentFrom, String accessCode) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(510520) + respondentId + StringTable.get(336143));
        }
        // Returns true when access is denied, and showEntryPage then creates no respondent.
        // Preview always grants access. Status 1 needs an access code equal to the session alias,
        // status 2 a matching invitee, and status 3 a login plugin. The status code is set even
        // when access is granted.
        if (readOnly)
        {
            LOG.debug(StringTable.get(510576) + respondentId + StringTable.get(336143));
            return false;
        }
        else
        {
            switch (surveyDefinition.getStatus())
            {
                case 1:
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(510743) + respondentId + StringTable.get(336143));
                    }
                    respondentStatus = RESULT_1;
                    // For example, a null access code returns true and leaves RESULT_1. The
                    // correct alias breaks out and false is returned; showEntryPage then replaces
                    // RESULT_1 with RESULT_4.
                    if (accessCode == null || !accessCode.equals(surveyDefinition.getSessionAlias()))
                    {
                        return true;
                    }
                    break;
                case 2:
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(510661) + respondentId + StringTable.get(336143));
                    }
                    respondentStatus = RESULT_2;
                    // Access is denied for a missing invitee id, an empty sent-from value, or a
                    // sent-from value that findInvitee cannot match.
                    if (inviteeId < 0 || sentFrom == null || sentFrom.equals(""))
                    {
                        return true;
                    }
                    else if (findInvitee(sentFrom) == null)
                    {
                        return true;
                    }
                    break;
                case 3:
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(510808) + respondentId
                                + "");
                    }
                    respondentStatus = RESULT_9;
                    // A missing plugin name, or a plugin that is absent or not an ISurveyLogin,
                    // throws. The message is logged and passed to logErrorOnce first.
                    String surveyLoginName = surveyDefinition.getSurveyName();
                    if (surveyLoginName == null)
                    {
                        String msg = buildNullSurveyError();
                        throw new SurveyException(msg, StringTable.get(509975));
                    }
                    Plugin plugin = PluginRegistry.findPlugin(surveyLoginName);
                    if (plugin != null && (plugin instanceof ISurveyLogin))
                    {
                        // checkLogin is given the extra params from setExtraParams. Its result is
                        // negated to fit this method's convention that true means denied.
                        return !((ISurveyLogin) plugin).checkLogin(surveyId, extraParams);
                    }
                    else
                    {
                        String msg = buildAccessError(surveyLoginName);
                        throw new SurveyException(msg, StringTable.get(509975));
                    }
                default:
                    break;
            }
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(510864) + respondentId + StringTable.get(336143));
            }
            return false;
        }
    }

    /**
     * Compares enc with the key encoded for respondentId at call time. In load that is still the
     * id taken from the request. Either value null gives false.
     */
    private boolean isEncodingMatch(String key, String enc)
    {
        if (key == null || enc == null)
        {
            return false;
        }
        return Utilities.equalsSafe(Utilities.encodeToken(respondentId, key), enc);
    }

    /**
     * Returns the invitee for inviteeId only when its token equals the given one. A null token or
     * a mismatch returns null. A load failure is logged and rethrown as SurveyException.
     */
    private Invitee findInvitee(String token) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(510187) + respondentId + StringTable.get(336143));
        }
        if (token == null)
        {
            LOG.debug(StringTable.get(510227) + inviteeId);
            return null;
        }
        Invitee invitee = null;
        try
        {
            invitee = Invitation.loadInvitee(surveyId, inviteeId);
            if (invitee != null && token.equals(invitee.getToken()))
            {
                return invitee;
            }
            LOG.debug(StringTable.get(510297) + inviteeId);
            return null;
        }
        catch (errors.SurveyException e)
        {
            Utilities.logError(null, e, StringTable.get(510392) + inviteeId + StringTable.get(130083)
                    + respondentId + StringTable.get(85691) + surveyDefinition.getSessionId());
            throw new SurveyException(StringTable.get(510466), StringTable.get(505859));
        }
    }

    /**
     * Preview requests are never stopped here. Otherwise a finished survey throws with an empty
     * message.
     */
    private void checkNotFinished() throws SurveyException
    {
        if (readOnly)
        {
            return;
        }
        if (surveyDefinition.isFinished())
        {
            throw new SurveyException("", StringTable.get(509975));
        }
    }

    /**
     * Preview requests skip every check. Otherwise the survey must be neither locked for the user
     * nor complete, the clock must lie between session time and expiry with both bounds allowed,
     * and no registered ISurveyBlock plugin may block the survey. A blocking plugin's own message
     * becomes the exception text.
     */
    private void checkSurveyAvailable(Survey survey) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509844) + respondentId + StringTable.get(336143));
        }
        if (readOnly)
        {
            return;
        }
        if (survey.isLockedForUser())
        {
            throw new SurveyException(StringTable.get(509885), StringTable.get(509917));
        }
        if (survey.isComplete())
        {
            throw new SurveyException(StringTable.get(509938), StringTable.get(509975));
        }
        long now = SystemClock.getCurrentTime();
        if (now < survey.getSessionTime())
        {
            throw new SurveyException(StringTable.get(509989), StringTable.get(509975));
        }
        if (now > survey.getSessionExpiry())
        {
            throw new SurveyException(StringTable.get(509989), StringTable.get(509975));
        }

        // The interface class is resolved by name once and cached, then used to ask PluginRegistry
        // for every plugin registered under that name.
        Class c = iSurveyBlockClass == null ? (iSurveyBlockClass = loadClass(StringTable.get(510029)))
                : iSurveyBlockClass;
        ArrayList plugins = PluginRegistry.getPluginsFor(c.getName());
        for (int i = 0; i < plugins.size(); i++)
        {
            ISurveyBlock block = (ISurveyBlock) plugins.get(i);
            if (block.isSurveyBlocked(surveyId))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(510084) + surveyId + StringTable.get(510125)
                            + block.getClass().getName());
                }
                throw new SurveyException(block.getSurveyBlockedMessage(), null);
            }
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(510148) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Completes the response stores only in normal flow. The final status is set in every mode:
     * completion action 1 gives RESULT_7 and any other value gives RESULT_8.
     */
    private void finishListeners(ArrayList listeners) throws SurveyException
    {
        if (isNormalFlow() && listeners != null)
        {
            for (int n = 0; n < listeners.size(); n++)
            {
                ((ResponseStore) listeners.get(n)).complete();
            }
        }
        if (surveyDefinition.getCompletionAction() == 1)
        {
            respondentStatus = RESULT_7;
        }
        else
        {
            respondentStatus = RESULT_8;
        }
    }

    /**
     * Creates the interview for a new respondent: a preview interview when readOnly, otherwise one
     * bound to the invitee and session. The token becomes the description that matchesCurrentKey
     * and clearResponseStores compare against later. An extended request also stores the
     * subsession param as a variable.
     */
    private void startNewRespondent(String token) throws SurveyException,
            BusinessException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509736) + respondentId + StringTable.get(336143));
        }
        checkNotFinished();
        if (readOnly)
        {
            interview = RespondentManager.createPreviewInterview(surveyDefinition, respondentId);
        }
        else
        {
            interview = RespondentManager.createInterview(surveyDefinition, respondentId, inviteeId,
                    sessionId);
        }
        interview.setDescription(token);
        if (extended)
        {
            interview.setVariable(StringTable.get(509785), getParam(StringTable.get(505597)));
        }

        // Notify listeners that a new interview has been started.
        NewLiveRespondentEvent event = new NewLiveRespondentEvent(null);
        event.setSurveyId(surveyId);
        event.setRespondentId(respondentId);
        event.setResources(extraParams);
        EventBusManager.instance().send(event, 0, 10, surveyId);

        // Texts are applied after the interview exists and the event has been sent, because
        // applyAnswers writes into interview.
        applyAnswers();
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509797) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * When access is granted, allocates a new respondent id, drops any interview, and creates a
     * 5-character description and its encoded form. The view is pointed at page 1 (or -1 for an
     * empty session) with RESULT_4. When access is denied, the status from checkAccess stays and
     * only invitee data is added.
     */
    private void showEntryPage(String token, String accessCode) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509614) + respondentId + StringTable.get(336143));
        }
        if (!checkAccess(token, accessCode))
        {
            try
            {
                respondentId = RespondentManager.createRespondentId();
                interview = null;
            }
            catch (errors.SurveyException e)
            {
                Utilities.logError(null, e, StringTable.get(509659)
                        + surveyDefinition.getSessionId());
                throw new SurveyException(e.getMessage(), StringTable.get(508428));
            }
            String description = RandomTextGenerator.generateText(5);
            // The pair matches what isValidToken checks in load: the value under the auto-send key
            // must equal the respondent id encoded with the value under the token key.
            String encoding = Utilities.encodeToken(respondentId, description);
            resources.put(StringTable.get(505579), description);
            resources.put(StringTable.get(505577), "" + respondentId);
            resources.put(StringTable.get(505586), encoding);
            resources.put(StringTable.get(507982), "" + inviteeId);
            if (surveyDefinition.getSessionSize() > 0)
            {
                questionNo = 1;
                endQuestionNo = PageNavigator.getEndPage(surveyDefinition, 1);
            }
            else
            {
                questionNo = -1;
                endQuestionNo = -1;
            }
            resources.put(StringTable.get(507976), "" + questionNo);
            resources.put(StringTable.get(507972), "" + endQuestionNo);
            respondentStatus = RESULT_4;
            return;
        }
        // Reached only when access was denied. The invitee id and sent-from value go back to the
        // view unchanged.
        if (inviteeId > 0)
        {
            resources.put(StringTable.get(507982), "" + inviteeId);
            resources.put(StringTable.get(509657), "" + token);
        }
    }

    /**
     * Checks whether the page's first question has been reached and the next unset
     * question lies beyond the end question.
     */
    private boolean isPageOpen(int startQuestion, int endQuestion, Interview interview)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509526) + respondentId + StringTable.get(336143));
        }
        if (interview == null)
        {
            return false;
        }
        if (startQuestion == -1)
        {
            return false;
        }
        // Same test as isPageFinished, but a start of -1 is also rejected early. For example, with
        // start 4 and end 6, findUnsetFrom(4) returning 7 or -1 gives true, and returning 5 gives
        // false.
        if (startQuestion > 0 && endQuestion > 0 && interview.hasQuestion(startQuestion))
        {
            int i = interview.findUnsetFrom(startQuestion);
            if (i == -1 || i > endQuestion)
            {
                return true;
            }
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509571) + respondentId + StringTable.get(336143));
        }
        return false;
    }

    /**
     * Walks the question indexes of the range, starting at findUnsetNear(start) and moving on with
     * findUnsetNear(i + 1). Posted form values go into each question's state by type: 0 only tag
     * and comment fields, 1 an integer, 2 one text value, 3 option flags plus an optional text for
     * the last option, 4 matrix cells and groups, and 5 a list of values.
     */
    private void applyResponses(int startQuestion, int endQuestion) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(508280) + respondentId + StringTable.get(336143)
                    + StringTable.get(508328) + startQuestion + StringTable.get(508338)
                    + endQuestion);
        }

        String key = null;
        PipingValue piu = null;

        try
        {
            int i = interview.findUnsetNear(startQuestion);
            // Nothing is processed when findUnsetNear gives 0 or less, or when the end index lies
            // beyond the survey's question count.
            if (i > 0 && endQuestion <= surveyDefinition.getSessionCount())
            {
                for (; i <= endQuestion && i > 0; i++, i = interview.findUnsetNear(i))
                {
                    Question question = surveyDefinition.getQuestion(i);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(508346) + i + StringTable.get(92506) + respondentId
                                + StringTable.get(336143));
                    }
                    // A gap in the survey's question list stops the walk with an exception that
                    // names the index and the survey.
                    if (question == null)
                    {
                        throw new SurveyException(StringTable.get(376090) + i
                                + StringTable.get(146032) + surveyId + StringTable.get(508413),
                                StringTable.get(508428));
                    }
                    QuestionState state = null;
                    switch (question.getQuestionType())
                    {
                        case 0:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(509102) + respondentId + StringTable.get(336143));
                            }
                            // A type 0 question with neither tag fields nor a comment leaves state
                            // null. Nothing is stored and no event is sent, but the cursor still
                            // moves.
                            if ((question.getTagFieldCount() <= 0) && !question.hasCommentField())
                            {
                                break;
                            }
                            state = interview.loadQuestion(i, surveyDefinition);
                            break;
                        case 1:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508456) + respondentId + StringTable.get(336143));
                            }
                            TextQuestion question1 = null;
                            if (interview != null)
                            {
                                question1 = (TextQuestion) interview.loadQuestion(i,
                                        surveyDefinition);
                            }
                            // An absent or non-numeric value is stored as -1.
                            int q = getIntParam(QuestionHtmlBuilder.idOf(i));
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508521) + q + StringTable.get(508588) + i
                                        + StringTable.get(92506) + respondentId + StringTable.get(336143));
                            }
                            question1.setState(q);
                            state = question1;
                            break;
                        case 2:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508815) + respondentId + StringTable.get(336143));
                            }
                            AnswerSet2 x = null;
                            if (interview != null)
                            {
                                x = (AnswerSet2) interview.loadQuestion(i, surveyDefinition);
                            }
                            // A missing parameter is stored as a PipingValue holding null.
                            key = QuestionHtmlBuilder.bodyId(i);
                            piu = new PipingValue();
                            String q1 = Utilities.getParameter(params, key);
                            piu.setStringValue(q1);
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508881) + q1 + StringTable.get(508588) + i
                                        + StringTable.get(92506) + respondentId + StringTable.get(336143));
                            }
                            x.setValue(piu);
                            state = x;
                            break;
                        case 3:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508608) + respondentId + StringTable.get(336143));
                            }
                            OptionQuestion question2 = (OptionQuestion) question;
                            AnswerSet answerset = null;
                            if (interview != null)
                            {
                                answerset = (AnswerSet) interview.loadQuestion(i, surveyDefinition);
                            }
                            // Flags are cleared first, so options not posted now do not keep flags
                            // from an earlier submission.
                            answerset.clearAnswers();
                            // When isRandomOrder() is false, one selected index is read. When it
                            // is true, each option is read as its own boolean param. A missing
                            // index sets no flag.
                            if (!question2.isRandomOrder())
                            {
                                int q4 = getIntParam(QuestionHtmlBuilder.namedIdOf(i));
                                if (q4 != -1)
                                {
                                    if (LOG.isDebugEnabled())
                                    {
                                        LOG.debug(StringTable.get(508682) + q4
                                                + StringTable.get(508588) + i + StringTable.get(92506)
                                                + respondentId + StringTable.get(336143));
                                    }
                                    answerset.setFlag(q4, true);
                                }
                            }
                            else
                            {
                                for (int j = 0; j < question2.getOptionCount(); j++)
                                {
                                    answerset.setFlag(j, isTrueParam(QuestionHtmlBuilder.namedId(i, j)));
                                }
                            }
                            // When the last option has a field, its text comes from the container
                            // param and is stored at that option's index. For example, with 4
                            // options it is stored at index 3.
                            if (question2.getOptionCount() > 0
                                    && question2.getOption(question2.getOptionCount() - 1)
                                    .getHasField())
                            {
                                piu = new PipingValue();
                                key = QuestionHtmlBuilder.containerId(i);
                                String q3 = Utilities.getParameter(params, key);
                                piu.setStringValue(q3);
                                if (LOG.isDebugEnabled())
                                {
                                    LOG.debug(StringTable.get(508746) + q3 + StringTable.get(508588) + i
                                            + StringTable.get(92506) + respondentId + StringTable.get(336143));
                                }
                                answerset.setAnswer(question2.getOptionCount() - 1, piu);
                            }
                            state = answerset;
                            break;
                        case 4:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(509028) + respondentId + StringTable.get(509093) + i);
                            }
                            MatrixQuestion question3 = (MatrixQuestion) question;
                            QuestionMatrix rr = null;
                            if (interview != null)
                            {
                                rr = (QuestionMatrix) interview.loadQuestion(i, surveyDefinition);
                            }
                            // All cells are cleared, then any posted cell value marks its cell.
                            // Rows run to getWidth() and columns to getHeight(), and both index
                            // cells[row][col].
                            rr.clearAll();
                            QuestionMatrixCell[][] cells = question3.getCells();
                            for (int row = 0; row < question3.getWidth(); row++)
                            {
                                for (int col = 0; col < question3.getHeight(); col++)
                                {
                                    key = QuestionHtmlBuilder.cellId(i, row, col);
                                    String value = Utilities.getParameter(params, key);
                                    if (value != null)
                                    {
                                        PipingValue dy = new PipingValue();
                                        // Cells of type 3 get an empty PipingValue. All other
                                        // types keep the posted text.
                                        if (cells[row][col].getType() == 3)
                                        {
                                            rr.setCell(row, col, dy);
                                        }
                                        else
                                        {
                                            dy.setStringValue(value);
                                            rr.setCell(row, col, dy);
                                        }
                                    }
                                }
                            }
                            // Group type 3 posts one value for the whole group. Type 1 posts one
                            // value per column from starty to endy. Each value is split at the
                            // first separator into a row and a column number that select the cell
                            // to mark.
                            QuestionMatrixGroup[] groups = question3.getGroups();
                            for (int g = 0; g < groups.length; g++)
                            {
                                QuestionMatrixGroup group = groups[g];
                                if (group.getGroupType() == 3)
                                {
                                    key = QuestionHtmlBuilder.rangeId(i, group.getStartx(),
                                            group.getStarty());
                                    String h = Utilities.getParameter(params, key);
                                    if (h != null)
                                    {
                                        int k = h.indexOf(StringTable.get(471307));
                                        rr.setCell(Integer.parseInt(h.substring(0, k)),
                                                Integer.parseInt(h.substring(k + 1)), new PipingValue());
                                    }
                                }
                                else if (group.getGroupType() == 1)
                                {
                                    for (int col = group.getStarty(); col <= group.getEndy(); col++)
                                    {
                                        key = QuestionHtmlBuilder.rangeIdWithSuffix(i, group.getStartx(),
                                                group.getStarty(), col);
                                        String h = Utilities.getParameter(params, key);
                                        if (h != null)
                                        {
                                            int k = h.indexOf(StringTable.get(471307));
                                            rr.setCell(Integer.parseInt(h.substring(0, k)),
                                                    Integer.parseInt(h.substring(k + 1)), new PipingValue());
                                        }
                                    }
                                }
                            }
                            state = rr;
                            break;
                        case 5:
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(508942) + respondentId + StringTable.get(336143));
                            }
                            ValueList vi = null;
                            if (interview != null)
                            {
                                vi = (ValueList) interview.loadQuestion(i, surveyDefinition);
                            }
                            // Uses the whole value array and skips null and empty entries. For
                            // example, ["a", "", "b"] stores a and b.
                            key = QuestionHtmlBuilder.dataId(i);
                            String q6[] = (String[]) params.get(key);
                            vi.clear();
                            if (q6 != null)
                            {
                                for (int k = 0; k < q6.length; k++)
                                {
                                    if (q6[k] == null || q6[k].equals(""))
                                    {
                                        continue;
                                    }
                                    vi.add(q6[k]);
                                    if (LOG.isDebugEnabled())
                                    {
                                        LOG.debug(StringTable.get(508942) + respondentId
                                                + StringTable.get(509009) + q6[k]
                                                        + StringTable.get(509020) + i);
                                    }
                                }
                            }
                            state = vi;
                            break;
                        default:
                            break;
                    }

                    // Tag fields are filled for any type that produced a state. For tag field type
                    // 2, a posted value only marks presence: it becomes a PipingValue of type 0
                    // with a null value. When nothing was posted, null is stored.
                    if (state != null)
                    {
                        if (question.getTagFieldCount() > 0)
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(509168) + i);
                            }
                            for (int k = 0; k < question.getTagFieldCount(); k++)
                            {
                                QuestionTagField field = question.getTagFieldAt(k);
                                key = QuestionHtmlBuilder.idPair(i, k);
                                piu = new PipingValue();
                                piu.setStringValue(Utilities.getParameter(params, key));
                                if (field.getTagFieldType() == 2)
                                {
                                    if (piu.getStringValue() != null)
                                    {
                                        piu.setStringValue(null);
                                        piu.setType(0);
                                    }
                                    else
                                    {
                                        piu = null;
                                    }
                                }
                                state.setItem(k, piu);
                            }
                        }
                        // A comment field always gets a value, the empty string when nothing was
                        // posted.
                        if (question.hasCommentField())
                        {
                            if (LOG.isDebugEnabled())
                            {
                                LOG.debug(StringTable.get(509252) + respondentId + StringTable.get(336143));
                            }
                            key = QuestionHtmlBuilder.fieldId(i);
                            String q = Utilities.getParameter(params, key);
                            piu = new PipingValue();
                            if (q != null)
                            {
                                piu.setStringValue(q);
                            }
                            else
                            {
                                piu.setStringValue("");
                            }
                            state.setParent(piu);
                        }
                        // Each stored answer sends a ResponseEvent with the survey, question and
                        // respondent ids.
                        interview.setQuestion(i, state);
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug(StringTable.get(509321) + respondentId + StringTable.get(336143));
                        }

                        ResponseEvent event = new ResponseEvent(null);
                        event.setSurveyId(surveyId);
                        event.setQuestionNo(i);
                        event.setRespondentId(respondentId);
                        EventBusManager.instance().send(event, 0, 5, surveyId);
                    }
                    // The cursor follows the walk, so after the loop it rests on the last index
                    // processed.
                    interview.setCursor(i);
                }
            }

            // When the walk ends on index 0 and the range had no end (-1), the cursor is reset to
            // 0.
            if (i == 0 && endQuestion == -1)
            {
                interview.setCursor(0);
            }
        }
        catch (errors.SurveyException e)
        {
            // Both failure types are logged and rethrown as SurveyException with separate
            // string-table codes.
            Utilities.logError(null, e, StringTable.get(509395) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(e.getMessage(), StringTable.get(508428));
        }
        catch (PipingException pi)
        {
            Utilities.logError(null, pi, StringTable.get(509395) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(pi.getMessage(), StringTable.get(509447));
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(509480) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Applies branching, then moves to the page that holds the interview's last index. An index of
     * 0 or less becomes 1, and a matched token with a negative resume state also restarts at 1.
     * getValueAt maps the index to a page, getEndPage gives the end page (at least 1) and
     * getStartPage the start of that range.
     */
    private void showLastPage(String key, boolean foundValidToken)
            throws InvalidBranchException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(508141) + respondentId + StringTable.get(336143));
        }
        BranchApplier.apply(surveyDefinition, interview);
        logQuestionBits(StringTable.get(508197));
        // The token encoded with the respondent id goes into resources under the auto-send key,
        // matching what isValidToken checks.
        resources.put(StringTable.get(505586), Utilities.encodeToken(respondentId, key));
        int i = interview.getLastIndex();
        if (i <= 0)
        {
            i = 1;
        }

        if (foundValidToken && interview.getResumeState() < 0)
        {
            i = 1;
        }

        int nr = surveyDefinition.getValueAt(i);
        endQuestionNo = PageNavigator.getEndPage(surveyDefinition, nr);
        if (endQuestionNo < 0)
        {
            endQuestionNo = 1;
        }
        questionNo = PageNavigator.getStartPage(surveyDefinition, endQuestionNo);
        resources.put(StringTable.get(507976), "" + questionNo);
        resources.put(StringTable.get(507972), "" + endQuestionNo);
        respondentStatus = RESULT_4;
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(508226) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Mails a resume link for the current respondent and returns true only when the mail path ran.
     * The address comes from a request param and is kept in redirectUrl, which getRedirectUrl then
     * returns. In preview only RESULT_10 is set.
     */
    private boolean handleInvitation(Map params) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507928) + respondentId + StringTable.get(336143));
        }
        try
        {
            // The subsession for surveyKey supplies the subject text, with the main survey as
            // fallback.
            Survey survey = surveyDefinition.getSubSession(surveyKey);
            if (survey == null)
            {
                survey = surveyDefinition;
            }
            RequestContext y = new RequestContext(surveyDefinition, respondentId, params, inviteeId);
            redirectUrl = Utilities.getParameter(params, StringTable.get(480558));
            // A missing or invalid address shows the posted range again with RESULT_5 and a
            // warning rendered from the survey's invalid-email message.
            if (redirectUrl == null || !Utilities.isValidEmail(redirectUrl))
            {
                warningMessage = PipingRenderer.render(y, surveyDefinition.getSessionFilter().getInvalidEmailMessage());
                respondentStatus = RESULT_5;
                endQuestionNo = getIntParam(StringTable.get(507972));
                questionNo = getIntParam(StringTable.get(507976));
                resources.put(StringTable.get(507976), "" + questionNo);
                resources.put(StringTable.get(507972), "" + endQuestionNo);
                return false;
            }

            if (readOnly)
            {
                respondentStatus = RESULT_10;
                return false;
            }
            else
            {
                // A new token replaces the description. A link carrying an earlier token no longer
                // equals what matchesCurrentKey compares against.
                String token = RandomTextGenerator.generateText(5);
                interview.setDescription(token);

                StringBuffer s = new StringBuffer();

                String subject = PipingRenderer.render(y,
                        survey.getPipingDetails());
                // The rendered subject, wrapped in a string-table value on each side, replaces a
                // placeholder in the rendered save-mail body. The base URL and the invitee,
                // respondent, token, survey key and session params follow it.
                String returnMessage = StringTable.get(185709) + subject + StringTable.get(185709);
                returnMessage = Utilities.replace(PipingRenderer.render(y, surveyDefinition.getSessionFilter()
                        .getSaveEmailBody()), StringTable.get(375540),
                        returnMessage);
                s.append(returnMessage);
                s.append(StringTable.get(94712));
                s.append(baseUrl);
                if (inviteeId > 0)
                {
                    s.append(StringTable.get(506371)).append(StringTable.get(507982)).append(StringTable.get(1646)).append(inviteeId);
                }
                s.append(StringTable.get(506371)).append(StringTable.get(505577)).append(StringTable.get(1646)).append(respondentId);
                s.append(StringTable.get(506371)).append(StringTable.get(505579)).append(StringTable.get(1646)).append(token);
                s.append(StringTable.get(506371)).append(StringTable.get(507984)).append(StringTable.get(1646)).append(surveyKey);
                s.append(StringTable.get(506371)).append(StringTable.get(507989)).append(StringTable.get(1646)).append(sessionId);

                String fromAddress = Utilities.getSenderAddress(surveyId, redirectUrl);
                String fromName = Utilities.getSenderName(surveyId, fromAddress);

                MailSender sender = new MailSender(SystemGlobals.getCharacterEncoding());
                RecipientAddress[] recipients = new RecipientAddress[1];
                // A recipient that cannot be built is only logged, and recipients[0] stays null
                // for the send call.
                try
                {
                    recipients[0] = new RecipientAddress(redirectUrl, redirectUrl, SystemGlobals.getCharacterEncoding());
                }
                catch (Exception e)
                {
                    LOG.warn(StringTable.get(507991) + redirectUrl + StringTable.get(506369) + e);
                }
                String mailSubject = PipingRenderer.render(y, surveyDefinition.getSessionFilter().getSaveEmailSubject());
                String message = s.toString();

                // Listeners may replace the message text before it is sent.
                SurveySaveEvent event = new SurveySaveEvent(null);
                event.setSurveyId(surveyId);
                event.setRespondentId(respondentId);
                event.setSurveyReturnMessage(message);
                EventBusManager.instance().send(event, 0, 9, surveyId);
                // The text taken back from the event, possibly replaced by a listener, is what
                // gets mailed.
                String stringToUse = event.getSurveyReturnMessage();

                // The respondent is saved through storeRespondent before the mail goes out. Any
                // exception in this block, including a send failure, becomes a SurveyException
                // after the save has already happened.
                saveRespondent(true, true);
                sender.send(fromName, fromAddress, recipients, mailSubject, stringToUse, StringTable.get(243937));
                respondentStatus = RESULT_6;
            }
        }
        catch (Exception e)
        {
            Utilities.logError(null, e, StringTable.get(508051) + respondentId + StringTable.get(85691) + surveyId);
            throw new SurveyException(e.getMessage(), StringTable.get(382437));
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(508099) + respondentId + StringTable.get(336143));
        }
        return true;
    }

    /**
     * Stores the interview. A respondent that is not stored is only released when it
     * has ended.
     */
    private void saveRespondent(boolean fillAll, boolean sendLink) throws SurveyException
    {
        // An interview that RespondentManager does not report as stored is not written here. If
        // its resume state is negative and its session is open, it gets a start time, a
        // TransientRespondentCompleteEvent is sent and it is released.
        if (!RespondentManager.isStored(interview))
        {
            if (interview.getResumeState() < 0 && interview.isSessionOpen())
            {
                interview.setStartedAt(SystemClock.getCurrentTime());
                TransientRespondentCompleteEvent event = new TransientRespondentCompleteEvent(null);
                event.setSurveyId(surveyId);
                event.setRespondentId(respondentId);
                EventBusManager.instance().send(event, 0, 7, surveyId);
                RespondentManager.releaseRespondent(respondentId);
            }
            LOG.debug(StringTable.get(507514) + respondentId);
            return;
        }

        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507612) + respondentId + StringTable.get(336143));
        }
        try
        {
            try
            {
                // sendLink selects storeRespondent; otherwise storeAnswers runs. A storage
                // SurveyException is logged and passed to logErrorOnce, and it propagates only
                // when the storage error mode is not 0. Any other exception always propagates.
                if (sendLink)
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(507656) + respondentId + StringTable.get(507710)
                                + interview.getLastIndex() + StringTable.get(507727)
                                + interview.getMinIndex() + StringTable.get(507743)
                                + interview.getMaxIndex());
                    }
                    RespondentManager.storeRespondent(surveyDefinition, respondentId);
                }
                else
                {
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(507758) + respondentId + StringTable.get(507710)
                                + interview.getLastIndex() + StringTable.get(507727)
                                + interview.getMinIndex() + StringTable.get(507743)
                                + interview.getMaxIndex());
                    }
                    RespondentManager.storeAnswers(interview, surveyDefinition);
                }
            }
            catch (errors.SurveyException e)
            {
                logErrorOnce(e.getMessage());
                Utilities.logError(null, e, StringTable.get(507813) + respondentId + StringTable.get(85691) + surveyId);
                if (SystemGlobals.getStorageErrorMode() != 0)
                {
                    throw new SurveyException(e.getMessage(), StringTable.get(507861));
                }
            }
        }
        catch (Exception e)
        {
            Utilities.logError(null, e, StringTable.get(507813) + respondentId + StringTable.get(85691) + surveyId);
            throw new SurveyException(e.getMessage(), StringTable.get(507861));
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507886) + respondentId + StringTable.get(336143));
        }
    }

    /**
     * Check validity of questions
     */
    private boolean validatePages(int startAnswer, int endAnswer) throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507245) + respondentId + StringTable.get(336143));
        }

        boolean allValid = true;

        // Validation uses the subsession for surveyKey when one exists and the main survey
        // otherwise.
        Survey survey = surveyDefinition;
        if (surveyKey != null)
        {
            survey = surveyDefinition.getSubSession(surveyKey);
            if (survey == null)
            {
                survey = surveyDefinition;
            }
        }

        int i = interview.findUnsetNear(startAnswer);
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507292) + i + StringTable.get(92506) + respondentId
                    + StringTable.get(336143));
        }
        boolean isCompleted = false;

        // Questions are checked with the complete flag on when the interview is completed,
        // suspended or flagged. In load, Next sets completed and Save sets suspended before this
        // runs.
        if (interview.isCompleted() || interview.isSuspended()
                || interview.isFlagged())
        {
            isCompleted = true;
        }
        try
        {
            // Only visible questions are validated, and the loop keeps going after a failure, so
            // every question in the range is checked in one pass.
            while (i <= endAnswer && i > 0)
            {
                Question question = survey.getQuestion(i);
                if (interview.isQuestionVisible(i))
                {
                    boolean valid = question.isValid(interview.loadQuestion(i,
                            survey), isCompleted);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug(StringTable.get(507361) + i + StringTable.get(507405) + valid
                                + StringTable.get(92506) + respondentId + StringTable.get(336143));
                    }
                    if (!valid)
                    {
                        allValid = false;
                    }
                }
                i = interview.findUnsetNear(i + 1);
            }
        }
        catch (errors.SurveyException e)
        {
            // Each failure type is logged and rethrown as SurveyException with the same
            // string-table code.
            Utilities.logError(null, e, StringTable.get(507418) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(e.getMessage(), StringTable.get(382437));
        }
        catch (PipingException pi)
        {
            Utilities.logError(null, pi, StringTable.get(507418) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(pi.getMessage(), StringTable.get(382437));
        }
        catch (ValidationException3 ve)
        {
            Utilities.logError(null, ve, StringTable.get(507418) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(ve.getMessage(), StringTable.get(382437));
        }
        catch (Exception e)
        {
            Utilities.logError(null, e, StringTable.get(507418) + respondentId + StringTable.get(85691)
                    + surveyId);
            throw new SurveyException(e.getMessage(), StringTable.get(382437));
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507469) + respondentId + StringTable.get(336143));
        }
        return allValid;
    }

    /**
     * True when token equals encodeToken(layoutId, encodingToken). load passes the auto-send value
     * as token and the request token as encodingToken.
     */
    private boolean isValidToken(long layoutId, String token, String encodingToken)
    {
        if (token == null || encodingToken == null)
        {
            return false;
        }
        if (token.equals(Utilities.encodeToken(layoutId, encodingToken)))
        {
            return true;
        }
        return false;
    }

    /**
     * False for a null token or a null interview. Otherwise it requires an exact match with the
     * interview's description.
     */
    private boolean matchesCurrentKey(String token)
    {
        if (token == null || interview == null)
        {
            return false;
        }
        if (!token.equals(interview.getDescription()))
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true outside normal flow and for a null list. Otherwise it returns false as soon as
     * one ResponseStore reports isBlocking. load turns false into an exception or an early
     * release.
     */
    private boolean noBlockingListeners(ArrayList listeners) throws SurveyException
    {
        if (!isNormalFlow())
        {
            return true;
        }

        if (listeners == null)
            return true;

        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507056) + respondentId + StringTable.get(507210));
        }
        for (int n = 0; n < listeners.size(); n++)
        {
            if (((ResponseStore) listeners.get(n)).isBlocking())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the response stores when enc matches the key of the current interview.
     */
    private void clearResponseStores(ArrayList listeners, String enc) throws SurveyException
    {
        if (!isNormalFlow())
        {
            return;
        }
        // Compares enc with the interview's description, not with the request token, so the stores
        // are cleared only when that description, encoded with the respondent id, equals enc.
        String key = interview.getDescription();
        if (enc.equals(Utilities.encodeToken(respondentId, key)))
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(507056) + respondentId + StringTable.get(507096));
            }
            for (int n = 0; n < listeners.size(); n++)
            {
                ((ResponseStore) listeners.get(n)).clear();
            }
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(507056) + respondentId + StringTable.get(507148));
            }
        }
    }

    /**
     * Sends the message by mail, at most once an hour.
     */
    private void logErrorOnce(String msg)
    {
        // 3600000 ms is one hour, measured from SystemGlobals.getLastErrorTime(). Within that time
        // nothing is sent.
        if (SystemClock.getCurrentTime() - SystemGlobals.getLastErrorTime() < 3600000L)
        {
            return;
        }
        String enc = SystemGlobals.getCharacterEncoding();
        String email = SystemGlobals.getLogLevel();
        SystemGlobals.refreshStartTime();
        Utilities.sendMail(email, msg, enc);
    }

    /**
     * With fromLanguagePage, copies every posted page-order param into resources, HTML-encoded.
     * Otherwise, for a new visitor only (respondentId < 0), builds a new order for each page, one
     * per entry of the session weight list, numbered from 1.
     */
    private void collectParams(boolean fromLanguagePage)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(506954));
        }
        if (fromLanguagePage)
        {
            for (Iterator it = params.keySet().iterator(); it.hasNext();)
            {
                String key = (String) it.next();
                if (key.startsWith(StringTable.get(506361)))
                {
                    String value = Utilities.getParameter(params, key);
                    resources.put(key, value == null ? null : Util.htmlEncode(value));
                }
            }
        }
        else if (respondentId < 0)
        {
            ArrayList weight = surveyDefinition.getSessionWeight();
            for (int i = 0; i < weight.size(); i++)
            {
                storeRange(i + 1);
            }
        }
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(507006));
        }
    }

    /**
     * Builds one page's question order and stores it in resources under the page-order prefix plus
     * the page number, joined by a string-table separator. A wrapped page gets a shuffled order;
     * any other page keeps ascending order.
     */
    private void storeRange(int pageNo)
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(506900) + pageNo + StringTable.get(506936));
        }

        String resultKey = StringTable.get(506361) + pageNo;
        TableRow item = surveyDefinition.getDataAt(pageNo);
        int startQuestion = item.getStartIndex();
        int endQuestion = item.getEndIndex();
        int[] newQuestions = new int[endQuestion - startQuestion + 1];

        if (item.isWrapped())
        {
            newQuestions = Utilities.shuffledRange(endQuestion - startQuestion + 1);
        }
        else
        {
            for (int i = 0; i < endQuestion - startQuestion + 1; i++)
            {
                newQuestions[i] = i;
            }
        }

        // Offsets 0 to n-1 are shifted by the start index. For example, start 4 and end 6 give
        // 4,5,6 in order, or a permutation such as 6,4,5 when the page is wrapped.
        for (int i = 0; i < newQuestions.length; i++)
        {
            newQuestions[i] += startQuestion;
        }

        String resultValue = "";
        for (int i = 0; i < newQuestions.length; i++)
        {
            resultValue += newQuestions[i];
            if (i < newQuestions.length - 1)
            {
                resultValue += StringTable.get(506945);
            }
        }
        resources.put(resultKey, resultValue);

        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(506900) + pageNo + StringTable.get(506947));
        }
    }

    /**
     * Reads the page orders that saveCookieData wrote, from the cookie keyed by survey id and
     * interview id, and puts them into resources HTML-encoded. Each entry is a page number, a
     * separator and data, and entries are split on another separator. Any failure, such as an
     * entry without the inner separator, is logged and ends the reading.
     */
    private void loadCookieData()
    {
        try
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(506619));
            }
            if (cache == null)
            {
                LOG.warn(StringTable.get(506670));
                return;
            }

            long surveyId = surveyDefinition.getSessionId();
            long layoutId = interview.getInterviewId();
            String key = StringTable.get(75652) + surveyId + StringTable.get(506447) + layoutId;

            String duplicateCookie = cache.getCookie(key);
            if (duplicateCookie == null)
            {
                return;
            }
            StringTokenizer tokenizer = new StringTokenizer(duplicateCookie, StringTable.get(506371));
            while (tokenizer.hasMoreTokens())
            {
                String[] pair = tokenizer.nextToken().split(StringTable.get(506369), 2);
                String questionId = pair[0];
                String data = pair[1];
                if (!Utilities.isNullOrEmpty(questionId))
                {
                    resources.put(StringTable.get(506361) + questionId, Util.htmlEncode(data));
                }
            }
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(506747));
            }
        }
        catch (Exception ex)
        {
            LOG.warn(StringTable.get(506796) + surveyId + StringTable.get(130083)
                    + respondentId + StringTable.get(506369) + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Collects the posted page-order params for pages that are wrapped and have more than one
     * question, in the format loadCookieData parses, and writes them under the same cookie key.
     * Nothing is written when no entry is collected, and failures only log a warning.
     */
    private void saveCookieData()
    {
        try
        {
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(506233));
            }
            if (cache == null)
            {
                LOG.warn(StringTable.get(506284));
                return;
            }

            long surveyId = surveyDefinition.getSessionId();
            long layoutId = interview.getInterviewId();
            Iterator i = params.keySet().iterator();
            StringBuffer b = new StringBuffer();
            while (i.hasNext())
            {
                String header = (String) i.next();
                if (!header.startsWith(StringTable.get(506361)))
                {
                    continue;
                }
                // A suffix that does not parse gives 0 and fails the range check. For example, the
                // prefix plus "3" with 5 pages is kept, while the prefix plus "x" is not.
                int pageNo = Utilities.toInt(header.substring(StringTable.get(506361).length(), header.length()), 0);
                if (pageNo <= 0 || pageNo > surveyDefinition.getSessionSize())
                {
                    continue;
                }
                TableRow item = surveyDefinition.getDataAt(pageNo);
                boolean singleQuestionPage = item != null
                        && item.isWrapped();
                boolean singleQuestion = item != null
                        && item.getStartIndex() == item.getEndIndex();

                // Only wrapped pages with more than one question pass. For example, a wrapped page
                // from question 4 to 4 is skipped.
                if (!singleQuestionPage || singleQuestion)
                {
                    continue;
                }

                String data = Utilities.getParameter(params, header);
                b.append(pageNo).append(StringTable.get(506369)).append(data);
                b.append(StringTable.get(506371));
            }
            if (b.length() == 0 || b.toString().trim().equals(""))
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug(StringTable.get(506373));
                }
                return;
            }
            String key = StringTable.get(75652) + surveyId + StringTable.get(506447) + layoutId;
            cache.setCookie(key, b.toString());
            if (LOG.isDebugEnabled())
            {
                LOG.debug(StringTable.get(506452) + b);
            }
        }
        catch (Exception ex)
        {
            LOG.warn(StringTable.get(506518) + surveyId + StringTable.get(130083)
                    + respondentId + StringTable.get(506369) + Utilities.getStackTraceAsString(ex));
        }
    }

    /**
     * Copies every param whose name starts with the string-table prefix into interview variables,
     * keeping the full name, prefix included.
     */
    private void applyPrefixedParams()
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(506135) + respondentId + StringTable.get(506192));
        }
        for (Iterator it = params.keySet().iterator(); it.hasNext();)
        {
            String key = (String) it.next();
            if (key.startsWith(StringTable.get(505537)))
            {
                String value = Utilities.getParameter(params, key);
                interview.setVariable(key, value);
            }
        }
    }

    /**
     * Builds the error message for a login plugin that could not be found, logs it as a
     * warning and mails it.
     *
     * @param pluginName - the name of the plugin which failed to load
     */
    private String buildAccessError(String pluginName)
    {
        // The message combines the owner, survey id, plugin name and a system property. Its text
        // is also the message of the exception that checkAccess throws.
        StringBuffer buff = new StringBuffer();
        buff.append(StringTable.get(505882)).append(surveyDefinition.getOwner());
        buff.append(StringTable.get(470796)).append(surveyId);
        buff.append(StringTable.get(506029));
        buff.append(pluginName).append(StringTable.get(506085));
        buff.append(System.getProperty(StringTable.get(1565)));
        buff.append(StringTable.get(505978));
        String errorMsg = buff.toString();

        LOG.warn(errorMsg);
        logErrorOnce(errorMsg);

        return errorMsg;
    }

    /**
     * Same layout as buildAccessError but without a plugin name, used when getSurveyName()
     * returned null.
     */
    private String buildNullSurveyError()
    {
        StringBuffer buff = new StringBuffer();
        buff.append(StringTable.get(505882)).append(surveyDefinition.getOwner());
        buff.append(StringTable.get(470796)).append(surveyId);
        buff.append(StringTable.get(505900));
        buff.append(System.getProperty(StringTable.get(1565)));
        buff.append(StringTable.get(505978));
        String errorMsg = buff.toString();

        LOG.warn(errorMsg);
        logErrorOnce(errorMsg);

        return errorMsg;
    }

    /**
     * Passes inviteeId to setLastModified, then copies every attribute of the invitee into
     * interview variables under the attribute's own name. A load failure is logged and rethrown as
     * SurveyException.
     */
    private void loadInviteeAttributes() throws SurveyException
    {
        if (LOG.isDebugEnabled())
        {
            LOG.debug(StringTable.get(505612) + respondentId + StringTable.get(505667));
        }

        interview.setLastModified(inviteeId);

        // Copies the invitee's attributes into the interview variables.
        try
        {
            Invitee invitee = Invitation.loadInvitee(surveyId, inviteeId);
            if (invitee != null && invitee.hasAttributes())
            {
                HashMap m = invitee.getAttributes();
                for (Iterator it = m.keySet().iterator(); it.hasNext();)
                {
                    String key = (String) it.next();
                    String value = (String) m.get(key);

                    interview.setVariable(key, value);
                }
            }
        }
        catch (errors.SurveyException e)
        {
            Utilities.logError(null, e, StringTable.get(505709) + inviteeId + StringTable.get(130083)
                    + respondentId + StringTable.get(85691) + surveyId);
            throw new SurveyException(StringTable.get(505794), StringTable.get(505859));
        }
    }

    protected boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * @return true iff we are running in preview mode
     */
    private boolean isPreviewRequest()
    {
        // Preview needs a non-empty preview param equal to RespondentManager.getPreviewKey for
        // this survey. Any other value leaves the request in normal mode.
        String previewKey = getParam(StringTable.get(505609));
        if (Utilities.isNullOrEmpty(previewKey))
        {
            return false;
        }

        if (!previewKey.equals(RespondentManager.getPreviewKey(surveyDefinition)))
        {
            return false;
        }

        return true;
    }

    /**
     * @return true iff some of the extended params have been defined.
     */
    private boolean hasExtendedParams()
    {
        String subsession = getParam(StringTable.get(505597));

        return !Utilities.isNullOrEmpty(subsession);
    }

    /**
     * Checks the extended params against the survey's piped texts.
     */
    private boolean isValidExtendedParams()
    {
        // The subsession and language params must equal the survey's piped texts for the given
        // page. A missing language or a negative or unparsable page fails. For example, page 2 is
        // compared with the piped texts named by the two string-table prefixes plus 2.
        String subsession = getParam(StringTable.get(505597));
        if (Utilities.isNullOrEmpty(subsession))
        {
            return false;
        }
        String language = getParam(StringTable.get(505601));
        int page = getIntParam(StringTable.get(505605));

        if (Utilities.isNullOrEmpty(language) || page < 0)
        {
            return false;
        }
        else
        {
            String actualSubsession = surveyDefinition.getPipedText(
                    StringTable.get(393736) + page);
            String actualLanguage = surveyDefinition.getPipedText(
                    StringTable.get(393744) + page);
            if (!Utilities.equalsSafe(subsession, actualSubsession)
                    || !Utilities.equalsSafe(language, actualLanguage))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Normal flow is neither preview nor extended. Listener calls and the finished and blocking
     * checks in load run only then.
     */
    private boolean isNormalFlow()
    {
        return !readOnly && !extended;
    }

    public String getOutcomeMessage()
    {
        return outcomeMessage;
    }

    /**
     * Builds a URL from the base URL with the respondent id, the token and encoded token from
     * resources, and an action param. getResources throws when load was not called.
     */
    private String buildResumeUrl()
    {
        StringBuffer buff = new StringBuffer(baseUrl);
        Util.addUrlParameter(buff, StringTable.get(505577), "" + respondentId, false);
        Util.addUrlParameter(buff, StringTable.get(505579), (String) getResources().get(StringTable.get(505579)), false);
        Util.addUrlParameter(buff, StringTable.get(505586), (String) getResources().get(StringTable.get(505586)), false);
        Util.addUrlParameter(buff, StringTable.get(505590), StringTable.get(505593), false);
        return buff.toString();
    }

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the original exception attached as
     * cause.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
