/*
 * Runs one survey request from start to finish: it checks access, finds or creates the respondent,
 * copies posted answers into it, validates them, saves them and picks the range of pages to show
 * next. All results go into one SurveyViewState. process is the entry point and must run first,
 * because it is what sets the debug flag that the guarded getters check before they return
 * anything. Inside process, QuotaManager loads or creates the respondent, loadAnswers and
 * validateQuestions work over the question range, BranchEvaluator decides visibility, and
 * finishRespondentData persists the data. The outcome is a negative STATUS_MINUS code in the page
 * index plus a page range and an answers map, which carries values forward to the next page. The
 * SurveyCondition objects in the conds list are called only when shouldNotify holds.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.AccessDeniedException;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.BranchEvaluator;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BusinessLockException;
import com.bridalix.survey.business.ChoiceAnswer;
import com.bridalix.survey.business.ChoiceAnswer2;
import com.bridalix.survey.business.Clock;
import com.bridalix.survey.business.DropdownAnswer;
import com.bridalix.survey.business.ItemContainer;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.RatingAnswer;
import com.bridalix.survey.business.report.ReportException;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ValidationException;
import com.bridalix.survey.business.ValidatorConfig;
import com.bridalix.survey.business.invitation.InvitationRecord;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewLiveRespondentEvent;
import com.bridalix.survey.event.events.QuotasReachedEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ISurveyBlock;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.KeyGenerator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailRecipient;
import com.bridalix.survey.util.SurveyMailer;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;
import app.panelist.PanelistEventListener;
import strings.StringTable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Handles a survey entry request: checks access, loads or creates the respondent, stores the
 * posted answers and works out which questions to show next.
 */
public class SurveyEntryHandler {

    private static final String HANDLE_ORDER_MESSAGE =
            " handle() method should be called before any other ResourceHandler methods.";

    private static final String DASH = "-";

    public static final String KEY_CHECK_LOGIN = "tr";
    public static final String KEY_CONTAINS_KEY = "dt";
    public static final String KEY_COUNT = "p";
    public static final String KEY_DEBUG = "opdata_";
    public static final String KEY_EQUALS = "u";
    public static final String KEY_ERROR = "section";
    public static final String KEY_GET = "redirectNowTo";
    public static final String KEY_CHARACTER_ENCODING = "toS";
    public static final String KEY_CLASS = "fromS";
    public static final String KEY_END_Y = "enc";
    public static final String KEY_GROUP_TYPE = "r";
    public static final String KEY_HAS_FIELD = "ro";
    public static final String KEY_INPUT_STREAM = "w";
    public static final String KEY_LOGGER = "k";
    public static final String KEY_MESSAGE = "ticket";
    public static final String KEY_NAME = "i";
    public static final String KEY_PLUGIN = "pe";
    public static final String KEY_PLUGINS = "ac";
    public static final String KEY_PROPERTY = "lang";
    public static final String KEY_STACK = "s";
    public static final String KEY_START_X = "a";
    public static final String KEY_START_Y = "pie";
    public static final String KEY_BLOCKED = "piu";
    public static final String KEY_RETURN = "pip";
    public static final String KEY_NEXT = "next";

    private static final String KEY_CANCEL = "cancel";
    private static final String KEY_BACK = "back";
    private static final String KEY_SAVE = "save";
    private static final String KEY_SEND_LINK = "sendLink";

    /**
     * Shared by every instance. Almost all debug output is wrapped in isDebugEnabled, so the
     * string-table lookups and concatenation run only when debug logging is on.
     */
    protected static Logger logger = Logger.getLogger(StringTable.get(442286));

    /**
     * Set by checkSurveyStatus for access mode 1 when the posted key does not equal the survey's
     * access key. It is also left in place when the check passes, until createAnonymousRespondent
     * overwrites it with STATUS_MINUS_4.
     */
    public static final int STATUS_MINUS_1 = -1;

    /**
     * Set for access mode 2 in checkSurveyStatus. process also sets it directly when an invitation
     * id is posted but findInvitee returns no invitee for the token.
     */
    public static final int STATUS_MINUS_2 = -2;

    /**
     * Set by process when a stored respondent is found but the posted handler differs from the one
     * saved on it; the respondent id and handler are echoed back into the answers.
     */
    public static final int STATUS_MINUS_3 = -3;

    /**
     * The normal outcome: a page range is to be shown. After process sets it, the answers are
     * loaded once more at the end of the request.
     */
    public static final int STATUS_MINUS_4 = -4;

    /**
     * Set when a valid submission asks for the previous page. handleResume also sets it when the
     * posted email is missing or invalid, together with the save-error footer.
     */
    public static final int STATUS_MINUS_5 = -5;

    /**
     * Set by handleResume after the resume link mail has been built, the data saved and the mail
     * sent.
     */
    public static final int STATUS_MINUS_6 = -6;

    /**
     * Set by finishDispatch and finishDispatchEnd when the survey has login return mode 0 and
     * redirect mode 1. process also sets it when the flag parameter is set and the posted
     * reference matches.
     */
    public static final int STATUS_MINUS_7 = -7;

    /**
     * Completion status from finishDispatch in every other mode, and for a respondent that is
     * already closed. With login return mode 1, process follows it with a server-side call to the
     * survey redirect URL.
     */
    public static final int STATUS_MINUS_8 = -8;

    /**
     * Set for access mode 3, where a login plugin decides whether the entry is allowed.
     */
    public static final int STATUS_MINUS_9 = -9;

    /**
     * Set by handleResume when the request is a visible one; the save is skipped and no mail is
     * sent.
     */
    public static final int STATUS_MINUS_10 = -10;

    /**
     * Set when isExpired finds that the stored respondent started before the survey's resume
     * cutoff.
     */
    public static final int STATUS_MINUS_11 = -11;

    /**
     * Rejection code for a failed link check, a panelist key that does not match, a failed
     * panelist check on a panel survey, or a last-modified value that differs from the
     * invitation's.
     */
    public static final int STATUS_MINUS_12 = -12;

    public static final int STATUS_MINUS_13 = -13;

    /**
     * Set when the redirect URL has redirect mode 1. The URL goes into the view state header, and
     * process returns right after its logging step.
     */
    public static final int STATUS_MINUS_14 = -14;

    private static final String COLON = ":";
    private static final String AMPERSAND = "&";
    /**
     * The one place where this handler keeps its per-request state. Every getter that checks
     * isDebug throws IllegalStateException until process has called setDebug(true).
     */
    private SurveyViewState viewState =
            new SurveyViewState(-1, new HashMap<>(), 0L, false, false,
                    StringTable.get(84128), -1, true, false);

    /**
     * Start of the page range chosen by the last process call: QA in process, echoed into the
     * answers alongside the end.
     */
    public int getQuestionIndex() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getQuestionIndex();
    }

    /**
     * Output map that process and its helpers fill: ids, reference, range bounds, per-page
     * question orders and copied parameters. requestReturnUrl also reads it through this guarded
     * getter, which works only because process has already set debug.
     */
    public HashMap getAnswers() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getAnswers();
    }

    /**
     * Writes into the answers map without the debug guard. loadInvitationDetails uses it for
     * invitation data keys that carry the stored-value prefix.
     */
    public void setValue(String key, String value) {
        viewState.getAnswers().put(key, value);
    }

    /**
     * Stores the request map as the view state's options. process passes getOptions on to the
     * events it sends and to the login plugin in checkSurveyStatus.
     */
    public void setInputParams(HashMap params) {
        viewState.setOptions(params);
    }

    /**
     * Constructs a SurveyEntryHandler and initializes its locale.
     *
     * @param l the locale in text form
     * @param charset the charset of the survey
     */
    public SurveyEntryHandler(String l, String charset) {
        viewState.setLocale(l);
        // The second constructor argument is stored as the survey name; no charset handling uses
        // it in this class.
        viewState.setSurveyName(charset);
        // The session id starts as the server id. setSessionId may replace it, and process copies
        // it onto the respondent only when bit 1 of the survey flags is set.
        viewState.setSessionId(SystemGlobals.getServerId());
    }

    /**
     * Holds a STATUS_MINUS code once process has decided the outcome. process calls this getter
     * itself, which works only because the debug flag is set at the start of process.
     */
    public int getPageIndex() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getPageIndex();
    }

    /**
     * Overwrites the page index, that is, the status code, from outside.
     */
    public void setStatus(int status) throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        viewState.setPageIndex(status);
    }

    /**
     * Returns the respondent held by the view state. It is null after finishRespondent has run or
     * when createAnonymousRespondent refused the entry.
     */
    public Respondent getRespondent() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getCurrentPage();
    }

    /**
     * Returns the start-time slot of the view state. process loads the respondent by this value,
     * puts it on every event as the respondent id, and reads it as -1 from getLongParam when the
     * parameter is absent.
     */
    public long getRespondentId() {
        return viewState.getStartTime();
    }

    /**
     * Returns the end-time slot of the view state. The code uses it as the invitation id:
     * InvitationRecord.load, setInvitationId and the resume link all take it, and a value of 0 or
     * less means no invitation.
     */
    public long getEndTime() {
        return viewState.getEndTime();
    }

    public String getToken() throws IllegalStateException {
        if (!viewState.isDebug())
            throw new IllegalStateException(StringTable.get(450736));

        // Fall back to the address stored with the invitation
        if (viewState.getHandler() == null && viewState.getCurrentPage() != null) {
            try {
                // The invitation is looked up only when no handler was set yet and a respondent
                // exists. If the load fails, the exception is swallowed and the handler stays
                // null.
                Invitee invitee =
                        InvitationRecord.load(viewState.getSurveyId(), viewState.getEndTime());
                if (invitee != null) {
                    String l = invitee.getEmail();
                    // A null email is not cached, so a later call tries the lookup again.
                    if (l != null) viewState.setHandler(l);
                }
            } catch (errors.SurveyException oi) {
                // ignored
            }
        }

        return viewState.getHandler();
    }

    /**
     * Set only by handleResume, to the resolved save-error text, when the posted email is
     * rejected.
     */
    public String getFooter() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getFooter();
    }

    /**
     * End of the page range chosen by the last process call: QB in process, or the end found by
     * QuestionNavigator.
     */
    public int getMaxPages() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.getMaxPages();
    }

    /**
     * Returns the view state's valid flag, which holds the result of validateQuestions from the
     * last request that posted answers.
     */
    public boolean isFlagged() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.isValid();
    }

    public boolean isDirty() throws IllegalStateException {
        if (!viewState.isDebug()) {
            throw new IllegalStateException(StringTable.get(450736));
        }
        return viewState.isDirty();
    }

    /**
     * The caller must pass the parameter map it also gave to setInputParams, because most lookups
     * here go through getInputParams. The order is fixed: availability, then the link check, then
     * blockers, then the respondent, then answers, then navigation. Each internal exception type
     * is rethrown as a SurveyException with its own code.
     */
    public void process(Survey jz, Map params, ArrayList conds)
            throws SurveyException, AccessDeniedException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(448351) + viewState.getStartTime()
                    + StringTable.get(214637));
        }

        // This is checked before any state is touched, so an unavailable survey leaves the guarded
        // getters throwing.
        if (!jz.isAvailable())
            throw new SurveyException(StringTable.get(448387), StringTable.get(444234));

        viewState.setSurvey(jz);
        viewState.setVariables(params);
        viewState.setDuration(jz.getId());
        // Must come before getPageIndex at the end of this method and before requestReturnUrl,
        // both of which go through guarded getters.
        viewState.setDebug(true);

        try {
            // visible is true only when the posted description equals QuotaManager.describeSurvey
            // for this survey. A visible request skips checkBlockers, checkNotBlocked and
            // checkSurveyStatus, turns off condition notification and creates finished
            // respondents.
            viewState.setVisible(matchesSurveyDescription());
            if (hasLinkValue()) {
                // A posted link value must match the survey's stored properties. If it does not,
                // the request stops here, before any parameter has been copied into the answers.
                if (!isInvitationValid()) {
                    viewState.setPageIndex(STATUS_MINUS_12);
                    return;
                }
                viewState.setEditable(true);
            }
            // Needs the survey, which was set above, because it reads the survey's custom id.
            prepareParams();

            checkBlockers(jz);

            // Each of these falls back to -1 when the parameter is missing or not a number. The
            // start-time slot is -1 for a first visit, which sends control into the branch that
            // creates a new respondent.
            viewState.setEndTime(getLongParam(StringTable.get(444768)));
            viewState.setStartTime(getLongParam(StringTable.get(444770)));
            viewState.setLastModified(getLongParam(StringTable.get(444784)));
            String handler = Utilities.getParameter(params, StringTable.get(444772));
            String ref = Utilities.getParameter(params, StringTable.get(445123));
            String token = Utilities.getParameter(params, StringTable.get(446577));
            String panelistKey = Utilities.getParameter(params, StringTable.get(448441));
            String pk = Utilities.getParameter(params, StringTable.get(448443));
            String action = Utilities.getParameter(params, StringTable.get(447914));
            // A request without the flag counts as a plain get: nothing posted is saved, and the
            // navigation is simply rebuilt from the respondent's branch state.
            boolean showResult = isFlagSet(StringTable.get(447922));
            boolean isPanelist = !Utilities.isNullOrEmpty(pk);
            // True only when pk equals Utilities.createReference(start id, handler). A pk that is
            // present but does not match rejects the request below.
            boolean panelistMatch = isMatchingKey(handler, pk);
            boolean getRequest = !showResult;
            boolean invited = false;

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(448446)
                        + viewState.getStartTime() + StringTable.get(448489)
                        + isPanelist + StringTable.get(448510)
                        + panelistMatch + StringTable.get(448538)
                        + showResult);
            }

            if (isPanelist && !panelistMatch) {
                viewState.setPageIndex(STATUS_MINUS_12);
                return;
            }
            // For a panel survey, unless the request is visible, the handler must be a panelist
            // key for the posted last-modified value before the respondent is refreshed from the
            // panelist listener.
            if (!viewState.isVisible() && jz.isPanelSurvey()) {
                if (!matchesPanelistKey(viewState.getLastModified(), handler)) {
                    viewState.setPageIndex(STATUS_MINUS_12);
                    return;
                }
                viewState.setCurrentPage(
                        PanelistEventListener.getInstance().refreshPanelistSurvey(
                                viewState.getLastModified()));
            }
            // Runs before the start-id branch. For a posted form it keeps the posted question
            // orders. For a new respondent (start id below 0) it builds an order for every page.
            loadParamsIntoAnswers(showResult);

            // QA and QB are the first and last page of the range that was just shown, -1 when
            // missing. Amin and Bmax become the first and last question numbers of that range.
            int QA = getIntParam(StringTable.get(444762));
            int QB = getIntParam(StringTable.get(444758));
            int Amin = -1;
            int Bmax = -1;

            // The flag together with a matching reference ends the request at once with
            // STATUS_MINUS_7.
            if (isFlagSet(StringTable.get(448560))
                    && matchesToken(viewState.getStartTime(), ref, handler)) {
                viewState.setPageIndex(STATUS_MINUS_7);
                return;
            }

            if (conds != null && shouldNotify()) {
                for (int i = 0; i < conds.size(); i++) {
                    ((SurveyCondition) conds.get(i)).setSurvey(jz);
                }
            }

            // No respondent id yet: anonymous or invited entry
            if (viewState.getStartTime() < 0L) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(448574)
                            + viewState.getStartTime() + StringTable.get(214637));
                }
                // An invitation id is present. The token must equal the invitee's key, otherwise
                // the request fails with STATUS_MINUS_2.
                if (viewState.getEndTime() > 0L) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(448621)
                                + viewState.getStartTime() + StringTable.get(214637));
                    }

                    Invitee invitee = findInvitee(token);
                    if (invitee == null) {
                        viewState.setPageIndex(STATUS_MINUS_2);
                        return;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(448668)
                                + viewState.getStartTime() + StringTable.get(214637));
                    }

                    // The invitee's stored value is parsed with default 0. A posted positive value
                    // must equal it: posted 5 against a stored 7 is rejected, while a missing
                    // value (-1) is accepted and replaced by 7.
                    long lm = Utilities.parseLong(invitee.getValue(StringTable.get(214488)), 0L);

                    if (viewState.getLastModified() > 0L && lm != viewState.getLastModified()) {
                        viewState.setPageIndex(STATUS_MINUS_12);
                        return;
                    }

                    viewState.setLastModified(lm);
                    viewState.getAnswers().put(StringTable.get(444784), "" + lm);

                    // Only an invitee that already has a respondent id counts as invited.
                    // getRequest is forced on so that a returning invitee gets fresh navigation
                    // and no posted data is saved.
                    if (invitee.getRespondentId() > 0L) {
                        invited = true;
                    }
                    getRequest = true;
                    viewState.setStartTime(invitee.getRespondentId());
                }

                // This path creates a new respondent. Any blocking condition aborts it, and
                // createAnonymousRespondent may still refuse through checkSurveyStatus, in which
                // case no respondent is set.
                if (!invited) {
                    if (shouldNotify()) {
                        checkNotBlocked();
                        if (logger.isDebugEnabled()) {
                            logger.debug(StringTable.get(448712) + viewState.getStartTime()
                                    + StringTable.get(214637));
                        }
                        if (!canProceed(conds)) {
                            throw new SurveyException(StringTable.get(448773),
                                    StringTable.get(448842));
                        }
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(448871) + viewState.getStartTime()
                                + StringTable.get(214637));
                    }

                    createAnonymousRespondent(token, panelistKey);
                    loadInvitationDetails();
                    SurveyAnswerLoader.load(viewState);
                    return;
                }
            }

            // An IllegalArgumentException from the loader becomes a SurveyException naming the
            // requested id.
            try {
                viewState.setCurrentPage(QuotaManager.loadRespondent(jz,
                        viewState.getStartTime(), true));
            } catch (IllegalArgumentException e) {
                logger.info(e.getMessage());
                throw new SurveyException(StringTable.get(448920) + viewState.getStartTime(),
                        StringTable.get(448986));
            }

            // Converts page numbers into question numbers: Amin is the first question of page QA,
            // and Bmax is the last question of page QB.
            if (QA != -1) {
                Amin = jz.getPage(QA).getMinValue();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(449012) + viewState.getStartTime()
                        + StringTable.get(449052) + QB);
            }

            if (QB != -1) {
                Bmax = jz.getPage(QB).getMaxValue();
            }

            // A first page that starts at question 0 is moved to start at 1. For example, a range
            // 0..4 becomes 1..4, so loadAnswers and validateQuestions never ask for question 0.
            if (Amin == 0 && Bmax > 0) {
                Amin = 1;
            }

            if (viewState.getCurrentPage() == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(443821) + viewState.getStartTime()
                            + StringTable.get(73653));
                }

                // No stored respondent under this id. A posted reference that matches proves the
                // handler, so the respondent is created under the posted id. A handler that fails
                // the check throws, while a missing handler starts a fresh anonymous respondent.
                if (!matchesToken(viewState.getStartTime(), ref, handler)) {
                    if (handler != null) {
                        throw new SurveyException(StringTable.get(449073) + viewState.getStartTime(),
                                StringTable.get(448986));
                    }
                    createAnonymousRespondent(token, panelistKey);
                    SurveyAnswerLoader.load(viewState);
                    return;
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(449127) + viewState.getStartTime());
                }
                createRespondent(handler);
            } else {
                // Clears the navigation flags left from an earlier request before this request's
                // action sets them again.
                viewState.getCurrentPage().setLastModified(viewState.getLastModified());
                viewState.getCurrentPage().setGoStart(false);
                viewState.getCurrentPage().setFinishing(false);
                viewState.getCurrentPage().setGoTo(false);
                viewState.getCurrentPage().setGoPrevious(false);

                if (isExpired()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(449199) + viewState.getStartTime()
                                + StringTable.get(214637));
                    }
                    viewState.setPageIndex(STATUS_MINUS_11);
                    return;
                }

                // An invitee does not post a handler, so the stored one is taken; that lets the
                // isCurrentValue check below pass.
                if (invited) {
                    handler = viewState.getCurrentPage().getHandler();
                }

                boolean recordFinished = viewState.getCurrentPage().getFinishTime() > 0L;

                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(443821) + viewState.getStartTime()
                            + StringTable.get(449279) + recordFinished);
                }

                // A finished record may not be continued. An invitee instead starts a new
                // anonymous respondent if no condition blocks; anyone else gets an exception.
                if (recordFinished) {
                    if (invited) {
                        if (!canProceed(conds)) {
                            throw new SurveyException(StringTable.get(449299),
                                    StringTable.get(449352));
                        }
                        createAnonymousRespondent(token, panelistKey);
                        return;
                    }
                    throw new SurveyException(StringTable.get(449299), StringTable.get(449352));
                }

                // The posted handler must equal the one stored on the respondent. If not, the id
                // and handler are echoed back and STATUS_MINUS_3 is returned.
                if (!isCurrentValue(handler)) {
                    viewState.getAnswers().put(StringTable.get(444770),
                            "" + viewState.getStartTime());
                    viewState.getAnswers().put(StringTable.get(444772), handler);
                    viewState.setPageIndex(STATUS_MINUS_3);
                    return;
                }
            }

            // With invitation load mode 0 the invitation data is copied into the respondent again
            // on every request, not only when it is created.
            if (viewState.getEndTime() > 0L && jz.getInvitationLoadMode() == 0) {
                loadInvitationDetails();
            }

            SurveyAnswerLoader.load(viewState);

            // Conditions and the session id are tied to the respondent only for ordinary requests,
            // that is, neither visible nor link entries.
            if (shouldNotify()) {
                if (jz.getFlags().get(1)) {
                    viewState.getCurrentPage().setSessionId(viewState.getSessionId());
                }

                if (conds != null) {
                    for (int i = 0; i < conds.size(); i++) {
                        ((SurveyCondition) conds.get(i)).setRespondent(viewState.getCurrentPage());
                    }
                }
            }

            // Echoes the identity fields into the answers so that the next page posts them back.
            viewState.getAnswers().put(StringTable.get(444770), "" + viewState.getStartTime());
            viewState.getAnswers().put(StringTable.get(444772),
                    viewState.getCurrentPage().getHandler());
            viewState.getAnswers().put(StringTable.get(445123), ref);
            viewState.getAnswers().put(StringTable.get(444768), "" + viewState.getEndTime());

            if (panelistMatch) {
                notifyMatched(conds, pk);
            }

            if (viewState.getCurrentPage().isClosed()) {
                viewState.setPageIndex(STATUS_MINUS_8);
                return;
            }

            if (jz.storesParameters()) {
                copyStoredValues();
            }

            // Each flag compares the action with a string-table value. defaultAction is true for
            // the default value, and also whenever none of the other five matched, including a
            // null action. This holds because && binds tighter than ||.
            boolean goTo = action != null && action.equals(StringTable.get(444779));
            boolean XmlRequest = action != null && action.equals(StringTable.get(449378));
            boolean goPrevious = action != null && action.equals(StringTable.get(449387));
            boolean goStart = action != null && action.equals(StringTable.get(449392));
            boolean goPage = action != null && action.equals(StringTable.get(449397));
            boolean defaultAction = action != null && action.equals(StringTable.get(447917))
                    || !XmlRequest && !goPrevious && !goStart && !goPage && !goTo;

            // A plain get only rebuilds the navigation and restores the saved question orders; it
            // stores nothing and returns.
            if (getRequest) {
                advanceQuestion(handler, panelistMatch);
                loadPipedValues();
                return;
            }

            // Save-and-resume request. handleResume mails a resume link, and the randomized
            // question orders are kept in the cookie store. The cached respondent is evicted only
            // when the mail step completed.
            if (XmlRequest) {
                logger.debug(StringTable.get(449404));
                boolean endrev = handleResume(params);
                saveMatrixSelections();

                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(449452) + viewState.getStartTime());
                }
                if (endrev) {
                    QuotaManager.evictCachedRespondent(viewState.getStartTime());
                }

                jz.updateStatistics();
                return;
            }

            viewState.getCurrentPage().setGoPrevious(goPrevious);
            viewState.getCurrentPage().setGoStart(goStart);
            // forward means the range just shown ends on or beyond the last page.
            boolean forward = QB >= jz.getPageCount();

            // The answers posted for the range are copied into the respondent and validated. A
            // goPage request skips this step, so its answers are neither loaded nor saved.
            if (showResult && !goPage) {
                viewState.getCurrentPage().setLocale(viewState.getLocale());

                if (goTo) {
                    viewState.getCurrentPage().setGoTo(true);
                }

                loadAnswers(Amin, Bmax);
                viewState.setValid(validateQuestions(Amin, Bmax));

                if (viewState.isValid()) {
                    // A full quota ends the respondent at once: an event is sent, the data is
                    // stored or evicted, the conditions finish, and the request ends with
                    // STATUS_MINUS_7 or STATUS_MINUS_8.
                    if (QuotaManager.isAnyQuotaFull(jz, viewState.getCurrentPage())) {
                        QuotasReachedEvent ev = new QuotasReachedEvent(null);
                        ev.setSurveyId(viewState.getSurveyId());
                        ev.setRespondentId(viewState.getStartTime());
                        ev.setResources(viewState.getOptions());

                        EventBusManager.instance().send(ev, 0, 14, viewState.getSurveyId());

                        finishRespondent();
                        finishDispatchEnd(conds);
                        return;
                    }

                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(449532) + viewState.getCurrentPage().getRespondentId()
                                + StringTable.get(214637));
                    }
                    // Branches are evaluated only after a valid submission, so the visibility used
                    // below reflects the answers just posted.
                    BranchEvaluator.evaluate(jz, viewState.getCurrentPage());
                    debug(StringTable.get(449586));

                    Clock vars = new Clock(jz, viewState.getStartTime(), params, viewState.getEndTime());
                    String url = SurveyQuestionRenderer.getRedirectUrl(viewState.getCurrentPage(), vars);
                    if (!Utilities.isNullOrEmpty(url)) {
                        // Redirect mode 1 sends the browser to the URL with STATUS_MINUS_14. Any
                        // other mode calls the URL from the server and ends the survey. Processing
                        // continues in both cases; the status is checked further down.
                        if (viewState.getCurrentPage().getRedirectMode() == 1) {
                            viewState.setHeader(url);
                            viewState.setPageIndex(STATUS_MINUS_14);
                        } else {
                            requestReturnUrl(jz, url);
                            finishDispatch(conds);
                        }
                    }
                }

                // A respondent with no last question is treated as having reached the end.
                if (viewState.getCurrentPage().getLastQuestionNo() == -1) {
                    forward = true;
                }

                // Blocking conditions are checked only when leaving the range forward or back, or
                // always when next-check mode is 1. A block stores or evicts the respondent before
                // throwing.
                if ((forward || goPrevious || jz.getNextCheckMode() == 1) && !canProceed(conds)) {
                    finishRespondent();
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(449595) + viewState.getStartTime()
                                + StringTable.get(214637));
                    }
                    throw new SurveyException(StringTable.get(448773), StringTable.get(448842));
                }

                if (forward && defaultAction) {
                    viewState.getCurrentPage().setFinishing(true);
                }

                // Saves only valid data that was actually loaded. A jump to the start saves only
                // when the survey has save-on-back enabled.
                if (viewState.isValid() && !goPage && (!goStart || jz.isSaveOnBack())) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(449681) + viewState.getCurrentPage().getRespondentId()
                                + StringTable.get(214637));
                    }
                    finishRespondentData(forward, false);
                }
            }

            if (logger.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append(StringTable.get(449736))
                        .append(goPrevious ? StringTable.get(449387) : "")
                        .append(defaultAction ? StringTable.get(447917) : "")
                        .append(goStart ? StringTable.get(449392) : "")
                        .append(forward && !goStart ? StringTable.get(449753) : "")
                        .append(forward & !goStart
                                ? (viewState.isValid() ? StringTable.get(449779) : StringTable.get(449788))
                                : "")
                        .append(StringTable.get(449828)).append(viewState.getStartTime())
                        .append(StringTable.get(449833)).append(QA)
                        .append(StringTable.get(443710)).append(QB)
                        .append(StringTable.get(214637));
                logger.info(StringTable.get(449845) + sb.toString());
            }

            // A browser redirect is already set up, so no range needs to be chosen.
            if (getPageIndex() == STATUS_MINUS_14) {
                return;
            }

            if (getPageIndex() == STATUS_MINUS_8 && jz.getLoginReturnMode() == 1) {
                Clock vars = new Clock(jz, viewState.getStartTime(), params, viewState.getEndTime());
                requestReturnUrl(jz, SurveyQuestionRenderer.getSurveyRedirectUrl(jz, vars));
                return;
            }

            // STATUS_MINUS_4 is the default. The branches below either keep it and set a range, or
            // replace it through finishDispatch.
            viewState.setPageIndex(STATUS_MINUS_4);

            // Invalid answers show the same range again, so the errors can be displayed.
            if (!viewState.isValid()) {
                viewState.setMaxPages(QB);
                viewState.setQuestionIndex(QA);
            } else if (goPrevious) {
                viewState.setPageIndex(STATUS_MINUS_5);
                viewState.setMaxPages(QA);
                viewState.setQuestionIndex(QB);
            } else if (goPage) {
                viewState.setMaxPages(QA);
                viewState.setQuestionIndex(QB);
            } else if (goTo) {
                viewState.setMaxPages(QB);
                viewState.setQuestionIndex(QA);
            } else if (!forward || goStart) {
                // Picks the next range, or the previous one for goStart, and keeps moving while
                // isOutOfRange says the respondent's answer skips the whole range. A skipped range
                // becomes QA and QB, so the next pass steps again from there.
                boolean selectNext = false;
                boolean outOfRange = false;

                // Skip pages that have nothing to show
                do {
                    if (goStart) {
                        viewState.setMaxPages(QA - 1);
                        viewState.setQuestionIndex(
                                QuestionNavigator.findPageStart(jz, viewState.getMaxPages()));
                    } else if (QB > 0) {
                        viewState.setQuestionIndex(QB + 1);
                        viewState.setMaxPages(
                                QuestionNavigator.findPageEnd(jz, viewState.getQuestionIndex()));
                    } else {
                        viewState.setQuestionIndex(1);
                        viewState.setMaxPages(
                                QuestionNavigator.findPageEnd(jz, viewState.getQuestionIndex()));
                    }

                    // Stops once a bound is 0 or less or beyond the page count. The break happens
                    // before selectNext is recomputed, so selectNext still holds the previous
                    // pass's result.
                    if (viewState.getQuestionIndex() <= 0 || viewState.getMaxPages() <= 0
                            || viewState.getMaxPages() > jz.getPageCount()
                            || viewState.getQuestionIndex() > jz.getPageCount()) {
                        outOfRange = true;
                        break;
                    }

                    ValidatorConfig conf = jz.getPage(viewState.getQuestionIndex());
                    ValidatorConfig back = jz.getPage(viewState.getMaxPages());

                    selectNext = isOutOfRange(conf.getMinValue(), back.getMaxValue(),
                            viewState.getCurrentPage());
                    if (selectNext) {
                        QA = viewState.getQuestionIndex();
                        QB = viewState.getMaxPages();
                    }
                } while (selectNext);

                // The survey ends only when at least one range was skipped and the walk then ran
                // off the end. A first range that is already out of range leaves STATUS_MINUS_4
                // with those bounds.
                if (outOfRange && selectNext) {
                    finishDispatch(conds);
                }
            } else {
                // Moving forward past the last page finishes the respondent.
                finishDispatch(conds);
            }

            if (viewState.getCurrentPage() != null) {
                viewState.getCurrentPage().setCurrentQuestion(viewState.getQuestionIndex());
            }

            // Completion with login return mode 1 calls the survey redirect URL from the server.
            if (getPageIndex() == STATUS_MINUS_8 && jz.getLoginReturnMode() == 1) {
                Clock vars = new Clock(jz, viewState.getStartTime(), params, viewState.getEndTime());
                requestReturnUrl(jz, SurveyQuestionRenderer.getSurveyRedirectUrl(jz, vars));
            }

            // Stores the chosen range under the same keys that QA and QB were read from, so the
            // next request posts it back.
            viewState.getAnswers().put(StringTable.get(444762), "" + viewState.getQuestionIndex());
            viewState.getAnswers().put(StringTable.get(444758), "" + viewState.getMaxPages());

            if (viewState.getPageIndex() == STATUS_MINUS_4) {
                SurveyAnswerLoader.load(viewState);
            }
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(443821) + viewState.getStartTime()
                    + StringTable.get(449874) + jz.getId());
            throw new SurveyException(oi.getMessage(), StringTable.get(445376));
        } catch (ReportException ti) {
            Utilities.logError(null, ti, StringTable.get(443821) + viewState.getStartTime()
                    + StringTable.get(449874) + jz.getId());
            throw new SurveyException(ti.getMessage(), StringTable.get(446367));
        } catch (BusinessLockException t) {
            Utilities.logError(null, t, StringTable.get(443821) + viewState.getStartTime()
                    + StringTable.get(449874) + jz.getId());
            throw new SurveyException(t.getMessage(), StringTable.get(446837));
        } catch (BranchException c_) {
            Utilities.logError(null, c_, StringTable.get(443821) + viewState.getStartTime()
                    + StringTable.get(449874) + jz.getId());
            throw new SurveyException(c_.getMessage(), StringTable.get(444234));
        }
    }

    /**
     * Builds the return URL from the answers, the survey id and the respondent id, then requests
     * it from the server. An empty URL does nothing, and both URL and I/O failures go to
     * reportFailure.
     */
    private void requestReturnUrl(Survey jz, String url) {
        long key = viewState.getStartTime();

        String loginurl =
                SurveyQuestionRenderer.buildReturnUrl(url, getAnswers(), String.valueOf(jz.getId()), key);

        if (Utilities.isNullOrEmpty(loginurl)) {
            return;
        }

        try {
            ((HttpURLConnection) new URL(loginurl).openConnection()).getInputStream();
            logger.debug(StringTable.get(448336) + loginurl);
        } catch (MalformedURLException e) {
            reportFailure(jz, loginurl, key, e);
        } catch (IOException e) {
            reportFailure(jz, loginurl, key, e);
        }
    }

    /**
     * Mails the failed URL, the survey id, the respondent id and the exception to the address
     * taken from a survey property, and also logs it at error level.
     */
    private void reportFailure(Survey jz, String loginurl, long key, Exception e) {
        String sender = jz.getProperty(StringTable.get(195678));
        String recipient = jz.getProperty(StringTable.get(195702));
        String subject = StringTable.get(448184);
        String sid = String.valueOf(jz.getId());
        MailRecipient[] r = new MailRecipient[1];
        try {
            r[0] = new MailRecipient(recipient, sender, SystemGlobals.getCharacterEncoding());
        } catch (Exception e1) {
            logger.error(StringTable.get(448208) + recipient + StringTable.get(443139)
                    + e1.toString());
        }
        String message = StringTable.get(448276) + loginurl
                + StringTable.get(448293) + sid
                + StringTable.get(448318) + key
                + StringTable.get(144834) + e.toString();

        logger.error(message);
        (new SurveyMailer(SystemGlobals.getCharacterEncoding())).send(sender, recipient, r, subject,
                message, StringTable.get(150409));
    }

    /**
     * A persistent respondent is stored, and storage errors are only logged. Otherwise the cached
     * copy is evicted and the statistics are refreshed. In both cases the respondent reference is
     * cleared, so callers must not use it afterwards.
     */
    private void finishRespondent() {
        Survey jz = viewState.getSurvey();

        if (viewState.getCurrentPage().isPersistent()) {
            try {
                QuotaManager.storeRespondent(viewState.getResponseSet(), jz, viewState.getStartTime());
            } catch (Exception e) {
                Utilities.logError(null, e, StringTable.get(448102) + viewState.getStartTime()
                        + StringTable.get(101619) + viewState.getSurveyId() + StringTable.get(448148));
            }
        } else {
            QuotaManager.evictCachedRespondent(viewState.getStartTime());
            jz.updateStatistics();
        }

        viewState.setCurrentPage((Respondent) null);
    }

    /**
     * Logs the question numbers whose bit in the visible mask is off, with bit i-1 standing for
     * question i. For 4 questions with bits 0 and 2 set, it lists 2 and 4.
     */
    private void debug(String position) {
        if (logger.isDebugEnabled()) {
            StringBuffer buffer = new StringBuffer();
            BitSet mask = viewState.getCurrentPage().getVisibleMask();
            int count = viewState.getSurvey().getQuestionCount();
            for (int i = 1; i <= count; i++) {
                if (!mask.get(i - 1)) {
                    buffer.append(i + StringTable.get(186235));
                }
            }
            logger.debug(StringTable.get(448060) + position + StringTable.get(448079)
                    + buffer.toString() + StringTable.get(214635)
                    + viewState.getCurrentPage().getRespondentId() + StringTable.get(214637));
        }
    }

    /**
     * Uses the same rule as isOutOfRange, but takes both bounds from one config. With min 3 and
     * max 5, an answered question 3 whose answer number is 6, or -1, gives true; an unanswered one
     * gives false.
     */
    public boolean isOverLimit(ValidatorConfig conf, Respondent data) {
        int min = conf.getMinValue();
        int max = conf.getMaxValue();
        if (data == null) {
            return false;
        }

        boolean v = false;
        if (min > 0 && max > 0 && data.hasAnswer(min)) {
            int n = data.getAnswerNumber(min);
            if (n > max || n == -1) {
                v = true;
            }
        }

        return v;
    }

    /**
     * Returns the stored order of questions for page q, creating it first if it is missing. The
     * order is filtered to visible questions unless there is no respondent, or the layout mode is
     * 1 and the survey has no branches.
     */
    public int[] getSelectedIds(int q) {
        String key = StringTable.get(443131) + q;
        if (!viewState.getAnswers().containsKey(key)) {
            initQuestionOrder(q);
        }

        String st = (String) viewState.getAnswers().get(key);
        // The separator is the same string-table value that initQuestionOrder joins with.
        StringTokenizer tok = new StringTokenizer(st, StringTable.get(443710));
        int[] sel = new int[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            sel[i] = Integer.parseInt(tok.nextToken());
            i++;
        }

        if (viewState.getCurrentPage() == null) {
            return sel;
        }

        if (viewState.getSurvey().getLayoutMode() == 1 && viewState.getSurvey().getBranches().size() == 0) {
            return sel;
        }

        // Keep only the questions the respondent can see
        int[] tmp = new int[sel.length];
        int count = 0;
        for (int j = 0; j < sel.length; j++) {
            // A question counts as visible when getVisibleQuestion returns it unchanged. For
            // stored order 4,2,3 where getVisibleQuestion(3) returns 4, the result is 4,2.
            int v = viewState.getCurrentPage().getVisibleQuestion(sel[j]);
            if (sel[j] == v) {
                tmp[count] = sel[j];
                count++;
            }
        }

        int[] result = new int[count];
        for (int j = 0; j < count; j++) {
            result[j] = tmp[j];
        }

        return result;
    }

    public void setCookieStore(CookieStore handler) {
        viewState.setCookieStore(handler);
    }

    /**
     * This value is copied onto the respondent in process when survey flag bit 1 is set.
     */
    public void setSessionId(String sid) {
        viewState.setSessionId(sid);
    }

    private boolean matchesPanelistKey(long respondentId, String handler) {
        if (PanelistEventListener.getInstance().isPanelistKey(respondentId, handler)) {
            return true;
        }

        return false;
    }

    /**
     * Only visible requests can expire: the respondent's start time must be earlier than the
     * survey's resume cutoff.
     */
    private boolean isExpired() {
        if (!viewState.isVisible()) {
            return false;
        }
        long editTime = viewState.getSurvey().getResumeCutoff();
        if (viewState.getCurrentPage().getStartTime() < editTime) {
            return true;
        }
        return false;
    }

    /**
     * Looks only at the first value of the parameter's String array, trims it, and compares it
     * with two accepted string-table values. A missing parameter counts as not set.
     */
    private boolean isFlagSet(String key) {
        Object o = viewState.getInputParams().get(key);
        if (o != null) {
            String flag = ((String[]) o)[0];
            if (flag != null && (flag.trim().equals(StringTable.get(68888))
                    || flag.trim().equals(StringTable.get(437303)))) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Request parameters are String arrays; only the first element is returned, or null when the
     * key is missing.
     */
    private String getParam(String key) {
        Object o = viewState.getInputParams().get(key);
        if (o != null) {
            return ((String[]) o)[0];
        } else {
            return null;
        }
    }

    /**
     * Returns -1 for both missing and unparsable values, so a posted "-1" looks the same as no
     * value.
     */
    private int getIntParam(String key) {
        Object o = viewState.getInputParams().get(key);
        if (o != null) {
            try {
                return Integer.parseInt(((String[]) o)[0]);
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Uses -2 as the fallback so that a rating answer can tell a missing or bad value apart from a
     * posted -1.
     */
    private int getIntParamOr(String key) {
        Object o = viewState.getInputParams().get(key);
        if (o != null) {
            try {
                return Integer.parseInt(((String[]) o)[0]);
            } catch (Exception e) {
                return -2;
            }
        }

        return -2;
    }

    /**
     * Returns -1 when the value is missing or unparsable, which process treats as no id.
     */
    private long getLongParam(String key) {
        Object o = viewState.getInputParams().get(key);
        if (o != null) {
            try {
                return Long.parseLong(((String[]) o)[0]);
            } catch (Exception e) {
                return -1L;
            }
        }

        return -1L;
    }

    /**
     * Reads the indexed parameters from index 0 upward and stops at the first gap. If indexes 0, 1
     * and 3 are posted, only 0 and 1 reach the respondent. Data-found is fired only if at least
     * one value was read.
     */
    private void loadItemValues() {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447980) + viewState.getStartTime() + StringTable.get(214637));
        }

        int i = 0;
        boolean update = false;
        String value = Utilities.getParameter(viewState.getInputParams(), StringTable.get(447928) + i);
        while (value != null) {
            viewState.getCurrentPage().setItemValue(i, value);
            update = true;
            i++;
            value = Utilities.getParameter(viewState.getInputParams(), StringTable.get(447928) + i);
        }

        if (update) {
            QuotaManager.fireDataFound(viewState.getStartTime(), viewState.getSurvey());
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(448021) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    /**
     * Populate the answers hashmap from the input parameters.
     */
    private void prepareParams() {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447860) + viewState.getStartTime() + StringTable.get(214637));
        }

        // A non-empty custom id is preferred over the numeric survey id.
        String csid = viewState.getSurvey().getCustomId();
        if (csid != null && !csid.equals("")) {
            viewState.getAnswers().put(StringTable.get(447912), csid);
        } else {
            viewState.getAnswers().put(StringTable.get(447912), "" + viewState.getSurveyId());
        }
        if (viewState.getLocale() != null) {
            viewState.getAnswers().put(StringTable.get(444779), viewState.getLocale());
        }
        // Sets the default action and flag values, so a form built from these answers posts a
        // default submission.
        viewState.getAnswers().put(StringTable.get(447914), StringTable.get(447917));
        viewState.getAnswers().put(StringTable.get(447922), StringTable.get(68888));

        // Echoes the description, the next parameter and the last-modified value. HashMap accepts
        // null, so missing parameters are stored as null.
        viewState.getAnswers().put(StringTable.get(442366), getParam(StringTable.get(442366)));
        viewState.getAnswers().put(StringTable.get(447925), getParam(StringTable.get(447925)));
        viewState.getAnswers().put(StringTable.get(444784), getParam(StringTable.get(444784)));

        if (viewState.isLinkEntry()) {
            viewState.getAnswers().put(StringTable.get(442340), getParam(StringTable.get(442340)));
            viewState.getAnswers().put(StringTable.get(442344), getParam(StringTable.get(442344)));
            viewState.getAnswers().put(StringTable.get(442348), getParam(StringTable.get(442348)));
        }

        // The indexed values are HTML-encoded for output. loadItemValues stores the same
        // parameters unencoded on the respondent.
        int i = 0;
        String value = Utilities.getParameter(viewState.getInputParams(), StringTable.get(447928) + i);
        while (value != null) {
            viewState.getAnswers().put(StringTable.get(447928) + i, Util.htmlEncode(value));
            i++;
            value = Utilities.getParameter(viewState.getInputParams(), StringTable.get(447928) + i);
        }

        for (String k : (Set<String>) viewState.getInputParams().keySet()) {
            if (k.startsWith(StringTable.get(437741))) {
                viewState.getAnswers().put(k, Utilities.getParameter(viewState.getInputParams(), k));
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447930) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    /**
     * Returns true when the respondent may not be created for the survey's access mode.
     */
    private boolean checkSurveyStatus(String anon, String or) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447438) + viewState.getStartTime() + StringTable.get(214637));
        }

        // A visible request is never refused, and the status code is left untouched.
        if (viewState.isVisible()) {
            logger.debug(StringTable.get(447494) + viewState.getStartTime() + StringTable.get(214637));
            return false;
        }

        switch (viewState.getSurvey().getAccessMode()) {
            case 1:
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(447661) + viewState.getStartTime()
                            + StringTable.get(214637));
                }
                // The status code is set before the check, so it stays as the reason if the check
                // refuses the entry.
                viewState.setPageIndex(STATUS_MINUS_1);
                if (or == null || !or.equals(viewState.getSurvey().getAccessKey())) {
                    return true;
                }
                break;
            case 2:
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(447579) + viewState.getStartTime()
                            + StringTable.get(214637));
                }

                viewState.setPageIndex(STATUS_MINUS_2);
                // Invite-only mode needs an invitation id, a non-empty token and an invitee whose
                // key equals the token.
                if (viewState.getEndTime() < 0L || anon == null || anon.equals("")) {
                    return true;
                } else {
                    if (findInvitee(anon) == null) {
                        return true;
                    }
                }
                break;
            case 3:
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(447726) + viewState.getStartTime() + "");
                }

                viewState.setPageIndex(STATUS_MINUS_9);
                // Login mode needs a configured plugin that implements ISurveyLogin. Without one,
                // the administrator is mailed and an exception is thrown. The entry is refused
                // when checkLogin returns false.
                String name = viewState.getSurvey().getLoginPluginName();
                if (name == null) {
                    String message = buildErrorMessageNoParam();
                    throw new SurveyException(message, StringTable.get(446895));
                } else {
                    Plugin surveyLogin = PluginManager.getPlugin(name);
                    if (surveyLogin != null && surveyLogin instanceof ISurveyLogin) {
                        return !((ISurveyLogin) surveyLogin).checkLogin(
                                viewState.getSurveyId(), viewState.getOptions());
                    } else {
                        String message = buildErrorMessage(name);
                        throw new SurveyException(message, StringTable.get(446895));
                    }
                }
            // Any other access mode is open.
            default:
                break;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447782) + viewState.getStartTime() + StringTable.get(214637));
        }

        return false;
    }

    /**
     * True only when both values are given and the panelist key equals the reference built from
     * the start id and the handler.
     */
    private boolean isMatchingKey(String handler, String panelistKey) {
        if (handler != null && panelistKey != null) {
            return Utilities.matches(Utilities.createReference(viewState.getStartTime(), handler),
                    panelistKey);
        }

        return false;
    }

    /**
     * A null token gives null without any load. Otherwise the invitee is returned only if its key
     * equals the token exactly. A load failure is logged and rethrown with an invitation-specific
     * code.
     */
    private Invitee findInvitee(String token) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447105) + viewState.getStartTime() + StringTable.get(214637));
        }

        if (token == null) {
            logger.debug(StringTable.get(447145) + viewState.getEndTime());
            return null;
        }

        try {
            Invitee invitee = InvitationRecord.load(viewState.getSurveyId(), viewState.getEndTime());
            if (invitee != null && token.equals(invitee.getKey())) {
                return invitee;
            } else {
                logger.debug(StringTable.get(447215) + viewState.getEndTime());
                return null;
            }
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(447310) + viewState.getEndTime()
                    + StringTable.get(150961) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurvey().getId());
            throw new SurveyException(StringTable.get(447384), StringTable.get(442616));
        }
    }

    /**
     * Visible requests bypass the entry block.
     */
    private void checkNotBlocked() throws SurveyException {
        if (viewState.isVisible()) {
            return;
        }

        if (viewState.getSurvey().isEntryBlocked()) {
            throw new SurveyException("", StringTable.get(446895));
        }
    }

    /**
     * Checks run in a fixed order: inactive, suspended, outside the open window, respondent limit
     * reached, then each ISurveyBlock plugin. The first failure throws. The window is inclusive:
     * with open 100 and close 200, times 100 and 200 pass, and 201 fails.
     */
    private void checkBlockers(Survey jz) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446764) + viewState.getStartTime() + StringTable.get(214637));
        }

        if (viewState.isVisible()) {
            return;
        }

        if (jz.isInactive()) {
            throw new SurveyException(StringTable.get(446805), StringTable.get(446837));
        }
        if (jz.isSuspended()) {
            throw new SurveyException(StringTable.get(446858), StringTable.get(446895));
        }

        long time = SystemClock.getCurrentTime();

        if (time < jz.getOpenTime() || jz.getCloseTime() < time) {
            throw new SurveyException(StringTable.get(446909), StringTable.get(446895));
        }

        if (jz.isRespondentLimitReached()) {
            throw new SurveyException(StringTable.get(446949), StringTable.get(446895));
        }

        ArrayList inIfaceImpls = PluginManager.getPluginsByInterface(ISurveyBlock.class.getName());
        for (int i = 0; i < inIfaceImpls.size(); i++) {
            ISurveyBlock inIface = (ISurveyBlock) inIfaceImpls.get(i);
            if (inIface.isSurveyBlocked(viewState.getSurveyId())) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(447002) + viewState.getSurveyId()
                            + StringTable.get(447043) + inIface.getClass().getName());
                }
                // The message from the first plugin that blocks becomes the exception text.
                throw new SurveyException(inIface.getSurveyBlockedMessage(), null);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(447066) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    /**
     * Conditions are told the respondent has finished before the completion status is chosen.
     */
    private void finishDispatch(ArrayList conds) throws SurveyException {
        notifyConditionsStart(conds);

        if (viewState.getSurvey().getLoginReturnMode() == 0
                && viewState.getSurvey().getRedirectMode() == 1) {
            viewState.setPageIndex(STATUS_MINUS_7);
        } else {
            viewState.setPageIndex(STATUS_MINUS_8);
        }
    }

    /**
     * Same as finishDispatch, and also marks the view state finished; used on the quota-full path.
     */
    private void finishDispatchEnd(ArrayList conds) throws SurveyException {
        notifyConditionsStart(conds);

        if (viewState.getSurvey().getLoginReturnMode() == 0
                && viewState.getSurvey().getRedirectMode() == 1) {
            viewState.setPageIndex(STATUS_MINUS_7);
        } else {
            viewState.setPageIndex(STATUS_MINUS_8);
        }

        viewState.setFinished(true);
    }

    private void notifyConditionsStart(ArrayList conds) throws SurveyException {
        if (shouldNotify() && conds != null) {
            for (int i = 0; i < conds.size(); i++) {
                ((SurveyCondition) conds.get(i)).onFinish();
            }
        }
    }

    /**
     * Creates a respondent under the posted id. Visible requests get a finished respondent; others
     * carry the invitation id and last-modified value. After the handler is set, a live-respondent
     * event is sent and the indexed item values are copied in.
     */
    private void createRespondent(String ref) throws SurveyException, BusinessLockException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446656) + viewState.getStartTime() + StringTable.get(214637));
        }

        checkNotBlocked();

        if (viewState.isVisible()) {
            viewState.setCurrentPage(
                    QuotaManager.createFinishedRespondent(viewState.getSurvey(), viewState.getStartTime()));
        } else {
            viewState.setCurrentPage(
                    QuotaManager.createRespondentWithData(viewState.getSurvey(), viewState.getStartTime(),
                            viewState.getEndTime(), viewState.getLastModified()));
        }
        viewState.getCurrentPage().setHandler(ref);

        // For link entries, the posted link value is kept as a respondent property.
        if (viewState.isLinkEntry()) {
            viewState.getCurrentPage().setProperty(StringTable.get(446705),
                    getParam(StringTable.get(442340)));
        }

        NewLiveRespondentEvent ev = new NewLiveRespondentEvent(null);
        ev.setSurveyId(viewState.getSurveyId());
        ev.setRespondentId(viewState.getStartTime());
        ev.setResources(viewState.getOptions());

        EventBusManager.instance().send(ev, 0, 10, viewState.getSurveyId());

        loadItemValues();

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446717) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    private void createAnonymousRespondent(String anonymous, String invitedRef)
            throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446534) + viewState.getStartTime() + StringTable.get(214637));
        }

        // When the entry is refused, the status from checkSurveyStatus stays. The invitation id
        // and token are echoed back so that the next form can try again.
        if (checkSurveyStatus(anonymous, invitedRef)) {
            if (viewState.getEndTime() > 0L) {
                viewState.getAnswers().put(StringTable.get(444768), "" + viewState.getEndTime());
                viewState.getAnswers().put(StringTable.get(446577), "" + anonymous);
            }
            return;
        }

        try {
            // A fresh id comes from QuotaManager, and the respondent gets room for the survey's
            // answer count.
            viewState.setStartTime(QuotaManager.getDefaultId());
            viewState.setCurrentPage(
                    new Respondent(viewState.getStartTime(), viewState.getSurvey().getAnswerCount()));
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(446579) + viewState.getSurvey().getId());
            throw new SurveyException(oi.getMessage(), StringTable.get(445376));
        }

        // A new 5-character handler and its reference go into the answers. Later requests must
        // post both back to pass matchesToken and isCurrentValue.
        String l = KeyGenerator.generate(5);
        String h = Utilities.createReference(viewState.getStartTime(), l);

        viewState.getAnswers().put(StringTable.get(444772), l);
        viewState.getAnswers().put(StringTable.get(444770), "" + viewState.getStartTime());
        viewState.getAnswers().put(StringTable.get(445123), h);
        viewState.getAnswers().put(StringTable.get(444768), "" + viewState.getEndTime());

        // A survey with no pages gets the range -1..-1.
        if (viewState.getSurvey().getPageCount() > 0) {
            viewState.setQuestionIndex(1);
            viewState.setMaxPages(QuestionNavigator.findPageEnd(viewState.getSurvey(), 1));
        } else {
            viewState.setQuestionIndex(-1);
            viewState.setMaxPages(-1);
        }
        viewState.getAnswers().put(StringTable.get(444762), "" + viewState.getQuestionIndex());
        viewState.getAnswers().put(StringTable.get(444758), "" + viewState.getMaxPages());
        viewState.setPageIndex(STATUS_MINUS_4);
    }

    /**
     * minQ is the first question of the candidate range and maxQ its last. The range is skipped
     * when question minQ is answered and its answer number is -1 or beyond maxQ. For range 7..9,
     * an answer number of 12 skips it; an unanswered question 7 never does.
     */
    private boolean isOutOfRange(int minQ, int maxQ, Respondent data) {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446446) + viewState.getStartTime() + StringTable.get(214637));
        }

        if (data == null || minQ == -1) {
            return false;
        }

        if (minQ > 0 && maxQ > 0 && data.hasAnswer(minQ)) {
            int n = data.getAnswerNumber(minQ);
            if (n == -1 || n > maxQ) {
                return true;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446491) + viewState.getStartTime() + StringTable.get(214637));
        }

        return false;
    }

    /**
     * Copies the posted values of the questions from onStart to onEnd into the respondent.
     */
    private void loadAnswers(int onStart, int onEnd) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(445228) + viewState.getStartTime() + StringTable.get(214637)
                    + StringTable.get(445276) + onStart + StringTable.get(445286) + onEnd);
        }

        int i = onStart;
        Question qa = null;
        ItemContainer answer = null;

        try {
            // Starts at the first visible question at or after onStart. Nothing is loaded when
            // that is 0 or less, or when onEnd is past the question count.
            i = viewState.getCurrentPage().getVisibleQuestion(i);
            if (i > 0 && onEnd <= viewState.getSurvey().getQuestionCount()) {
                // Each step moves to the next visible question after i. The loop ends once that
                // passes onEnd or no visible question is left.
                for (; i <= onEnd && i > 0; i++, i = viewState.getCurrentPage().getVisibleQuestion(i)) {
                    qa = viewState.getSurvey().getQuestion(i);
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(445294) + i + StringTable.get(90850)
                                + viewState.getStartTime() + StringTable.get(214637));
                    }
                    if (qa == null) {
                        throw new SurveyException(StringTable.get(434275) + i + StringTable.get(197162)
                                + viewState.getSurveyId() + StringTable.get(445361),
                                StringTable.get(445376));
                    }
                    answer = null;

                    switch (qa.getQuestionType()) {
                        case 0:
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(446022) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }
                            // A type 0 question is stored only when it has tag fields or a default
                            // value; otherwise it produces no answer or event.
                            if (qa.getTagFieldCount() <= 0 && !qa.hasDefaultValue()) {
                                break;
                            }
                            answer = viewState.getCurrentPage().getAnswer(i, viewState.getSurvey());
                            break;
                        case 1: {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445404) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }
                            RatingAnswer number = null;
                            if (viewState.getCurrentPage() != null) {
                                number = (RatingAnswer) viewState.getCurrentPage().getAnswer(i,
                                        viewState.getSurvey());
                            }

                            // A missing or bad rating is stored as -2, using getIntParamOr.
                            int select = getIntParamOr(SurveyQuestionRenderer.numberParamName(i));
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445469) + select + StringTable.get(281199) + i
                                        + StringTable.get(90850) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }

                            number.setValue(select);
                            answer = number;
                            break;
                        }
                        case 2: {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445743) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }
                            ChoiceAnswer2 choice = null;
                            if (viewState.getCurrentPage() != null) {
                                choice = (ChoiceAnswer2) viewState.getCurrentPage().getAnswer(i,
                                        viewState.getSurvey());
                            }
                            String name = SurveyQuestionRenderer.choiceParamName(i);
                            PipingValue selection = new PipingValue();
                            String input = Utilities.getParameter(viewState.getInputParams(), name);
                            selection.setText(input);
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445809) + input + StringTable.get(281199) + i
                                        + StringTable.get(90850) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }

                            choice.setOption(selection);
                            answer = choice;
                            break;
                        }
                        case 3: {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445536) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }

                            OptionQuestion cq = (OptionQuestion) qa;
                            ChoiceAnswer choiceset = null;
                            if (viewState.getCurrentPage() != null) {
                                choiceset = (ChoiceAnswer) viewState.getCurrentPage().getAnswer(i,
                                        viewState.getSurvey());
                            }

                            // The choice is cleared first, so options that were not posted end up
                            // unselected.
                            choiceset.clear();

                            // A single-select question takes one index and ignores -1. A
                            // multi-select question sets each option from its own flag parameter.
                            if (!cq.isMultiSelect()) {
                                int select = getIntParam(SurveyQuestionRenderer.comboParamName(i));
                                if (select != -1) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(StringTable.get(445610) + select
                                                + StringTable.get(281199) + i + StringTable.get(90850)
                                                + viewState.getStartTime() + StringTable.get(214637));
                                    }
                                    choiceset.setFlag(select, true);
                                }
                            } else {
                                for (int j = 0; j < cq.getOptionCount(); j++) {
                                    choiceset.setFlag(j,
                                            isFlagSet(SurveyQuestionRenderer.comboItemParamName(i, j)));
                                }
                            }

                            // When the last option has a text field, its posted text is stored
                            // under that option's index.
                            if (cq.getOptionCount() > 0 && cq.getOption(cq.getOptionCount() - 1).getHasField()) {
                                PipingValue selection = new PipingValue();
                                String cname = SurveyQuestionRenderer.comboOtherParamName(i);
                                String input = Utilities.getParameter(viewState.getInputParams(), cname);
                                selection.setText(input);
                                if (logger.isDebugEnabled()) {
                                    logger.debug(StringTable.get(445674) + input + StringTable.get(281199)
                                            + i + StringTable.get(90850) + viewState.getStartTime()
                                            + StringTable.get(214637));
                                }
                                choiceset.setItem2(cq.getOptionCount() - 1, selection);
                            }

                            answer = choiceset;
                            break;
                        }
                        case 4: {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445948) + viewState.getStartTime()
                                        + StringTable.get(446013) + i);
                            }
                            QuestionMatrix mq = (QuestionMatrix) qa;
                            MatrixAnswer matrix = null;
                            if (viewState.getCurrentPage() != null) {
                                matrix = (MatrixAnswer) viewState.getCurrentPage().getAnswer(i,
                                        viewState.getSurvey());
                            }
                            // The matrix is cleared first, so only cells posted in this request
                            // remain.
                            matrix.clear();

                            QuestionMatrixCell[][] cells = mq.getCells();

                            for (int j = 0; j < mq.getRowCount(); j++) {
                                for (int k = 0; k < mq.getColumnCount(); k++) {
                                    String cname = SurveyQuestionRenderer.matrixCellParamName(i, j, k);
                                    String select = Utilities.getParameter(viewState.getInputParams(), cname);
                                    QuestionMatrixCell cell = cells[j][k];

                                    // An input cell that is missing from the post is stored as
                                    // empty text, so a blank field still records a cell, except
                                    // for types 3 and 4.
                                    if (select == null && cell != null && cell.getType() != 3
                                            && cell.getType() != 4 && cell.isInputCell()) {
                                        select = "";
                                    }

                                    if (select != null) {
                                        PipingValue selection = new PipingValue();
                                        // A type 3 cell stores an empty value, so only its
                                        // presence is recorded, not the posted text.
                                        if (cells[j][k].getType() == 3) {
                                            matrix.setCell(j, k, selection);
                                        } else {
                                            selection.setText(select);
                                            matrix.setCell(j, k, selection);
                                        }
                                    }
                                }
                            }

                            QuestionMatrixGroup[] groups = mq.getGroups();

                            for (int j = 0; j < groups.length; j++) {
                                QuestionMatrixGroup group = groups[j];

                                // Group type 3 posts one selection for the whole group. Group type
                                // 1 posts one selection for each value from starty to endy. Each
                                // selection names the row and column to set.
                                if (group.getGroupType() == 3) {
                                    String cname = SurveyQuestionRenderer.matrixGroupParamName(i,
                                            group.getStartx(), group.getStarty());
                                    String select = Utilities.getParameter(viewState.getInputParams(), cname);
                                    if (select != null) {
                                        // value is "row,column"
                                        int st = select.indexOf(StringTable.get(389712));
                                        matrix.setCell(Integer.parseInt(select.substring(0, st)),
                                                Integer.parseInt(select.substring(st + 1)), new PipingValue());
                                    }
                                } else if (group.getGroupType() == 1) {
                                    for (int k = group.getStarty(); k <= group.getEndy(); k++) {
                                        String cname = SurveyQuestionRenderer.matrixMultiGroupParamName(i,
                                                group.getStartx(), group.getStarty(), k);
                                        String select = Utilities.getParameter(viewState.getInputParams(), cname);
                                        if (select != null) {
                                            int st = select.indexOf(StringTable.get(389712));
                                            matrix.setCell(Integer.parseInt(select.substring(0, st)),
                                                    Integer.parseInt(select.substring(st + 1)), new PipingValue());
                                        }
                                    }
                                }
                            }
                            answer = matrix;
                            break;
                        }
                        case 5: {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(445870) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }
                            DropdownAnswer dim = null;
                            if (viewState.getCurrentPage() != null) {
                                dim = (DropdownAnswer) viewState.getCurrentPage().getAnswer(i,
                                        viewState.getSurvey());
                            }
                            String cname = SurveyQuestionRenderer.listParamName(i);
                            String[] selected = (String[]) viewState.getInputParams().get(cname);

                            // The list is rebuilt from all posted values, and empty strings are
                            // skipped.
                            dim.clearItems();
                            if (selected != null) {
                                for (int j = 0; j < selected.length; j++) {
                                    if (selected[j] != null && !selected[j].equals("")) {
                                        dim.addItem(selected[j]);
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(StringTable.get(445870) + viewState.getStartTime()
                                                    + StringTable.get(445937) + selected[j]
                                                    + StringTable.get(244582) + i);
                                        }
                                    }
                                }
                            }
                            answer = dim;
                            break;
                        }
                        default:
                            break;
                    }

                    if (answer != null) {
                        if (qa.getTagFieldCount() > 0) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(446088) + i);
                            }
                            for (int j = 0; j < qa.getTagFieldCount(); j++) {
                                QuestionTagField tagField = qa.getTagFieldAt(j);
                                String name = SurveyQuestionRenderer.tagFieldParamName(i, j);
                                PipingValue input = new PipingValue();
                                input.setText(Utilities.getParameter(viewState.getInputParams(), name));
                                // A type 2 tag field records only whether it was posted: present
                                // becomes number 0 with no text, absent becomes null.
                                if (tagField.getTagFieldType() == 2) {
                                    if (input.getText() != null) {
                                        input.setText((String) null);
                                        input.setNumber(0);
                                    } else {
                                        input = null;
                                    }
                                }
                                answer.setItem(j, input);
                            }
                        }

                        // A question with a default value always gets a default item, empty text
                        // when the parameter is missing.
                        if (qa.hasDefaultValue()) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(446172) + viewState.getStartTime()
                                        + StringTable.get(214637));
                            }
                            String cname = SurveyQuestionRenderer.defaultValueParamName(i);
                            String dvalue = Utilities.getParameter(viewState.getInputParams(), cname);
                            PipingValue input = new PipingValue();
                            if (dvalue != null) {
                                input.setText(dvalue);
                            } else {
                                input.setText("");
                            }

                            answer.setDefaultItem(input);
                        }
                        // Every stored answer fires a ResponseEvent carrying the question number.
                        viewState.getCurrentPage().setAnswer(i, answer);

                        if (logger.isDebugEnabled()) {
                            logger.debug(StringTable.get(446241) + viewState.getStartTime()
                                    + StringTable.get(214637));
                        }

                        ResponseEvent ev = new ResponseEvent(null);
                        ev.setSurveyId(viewState.getSurveyId());
                        ev.setQuestionNo(i);
                        ev.setRespondentId(viewState.getStartTime());

                        EventBusManager.instance().send(ev, 0, 5, viewState.getSurveyId());
                    }
                    // Every visited question, including type 0 questions without an answer,
                    // becomes the last loaded one.
                    viewState.getCurrentPage().setLastLoaded(i);
                }
            }

            // When nothing was visible and the range end is -1, the last loaded question is reset
            // to 0.
            if (i == 0 && onEnd == -1) {
                viewState.getCurrentPage().setLastLoaded(0);
            }
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(446315) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(oi.getMessage(), StringTable.get(445376));
        } catch (ReportException ti) {
            Utilities.logError(null, ti, StringTable.get(446315) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(ti.getMessage(), StringTable.get(446367));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(446400) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    /**
     * The invited argument receives panelistMatch from process; when true, navigation restarts at
     * question 1. Branches are evaluated first, so the next question number reflects the stored
     * answers.
     */
    private void advanceQuestion(String ref, boolean invited) throws BranchException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444946) + viewState.getStartTime() + StringTable.get(214637));
        }

        BranchEvaluator.evaluate(viewState.getSurvey(), viewState.getCurrentPage());
        debug(StringTable.get(445002));

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(445031) + viewState.getStartTime()
                    + StringTable.get(445091) + viewState.getCurrentPage().getNextQuestionNo()
                    + StringTable.get(445107) + viewState.getCurrentPage().getLastQuestionNo());
        }

        viewState.getAnswers().put(StringTable.get(445123),
                Utilities.createReference(viewState.getStartTime(), ref));

        // next is a question number: 0 or less becomes 1. The page end is found from the page
        // holding that question, and a negative end becomes 1.
        int next = viewState.getCurrentPage().getNextQuestionNo();
        if (next <= 0) {
            next = 1;
        }

        if (invited) {
            next = 1;
        }

        int q = viewState.getSurvey().getPageStart(next);
        viewState.setMaxPages(QuestionNavigator.findPageEnd(viewState.getSurvey(), q));

        if (viewState.getMaxPages() < 0) {
            viewState.setMaxPages(1);
        }

        // The range start is found from the range end, so the start and end always belong to the
        // same page group.
        viewState.setQuestionIndex(
                QuestionNavigator.findPageStart(viewState.getSurvey(), viewState.getMaxPages()));

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(445031) + viewState.getStartTime() + StringTable.get(445127)
                    + next + StringTable.get(445146) + viewState.getQuestionIndex()
                    + StringTable.get(445161) + viewState.getMaxPages());
        }

        viewState.getAnswers().put(StringTable.get(444762), "" + viewState.getQuestionIndex());
        viewState.getAnswers().put(StringTable.get(444758), "" + viewState.getMaxPages());
        viewState.setPageIndex(STATUS_MINUS_4);

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(445174) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    private boolean handleResume(Map params) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444714) + viewState.getStartTime() + StringTable.get(214637));
        }

        try {
            // Texts come from the translation for the locale when there is one, otherwise from the
            // base survey.
            Survey jz = viewState.getSurvey().getTranslation(viewState.getLocale());
            if (jz == null) {
                jz = viewState.getSurvey();
            }

            Clock vars =
                    new Clock(viewState.getSurvey(), viewState.getStartTime(), params, viewState.getEndTime());

            viewState.setHandler(Utilities.getParameter(params, StringTable.get(220136)));
            // A missing or invalid email shows the save-error text with STATUS_MINUS_5 and keeps
            // the posted range; false means nothing was saved or mailed.
            if (viewState.getHandler() == null || !Utilities.isValidEmail(viewState.getHandler())) {
                viewState.setFooter(PipingStringResolver.resolve(vars, jz.getTexts().getSaveErrorText()));
                viewState.setPageIndex(STATUS_MINUS_5);

                viewState.setMaxPages(getIntParam(StringTable.get(444758)));
                viewState.setQuestionIndex(getIntParam(StringTable.get(444762)));

                viewState.getAnswers().put(StringTable.get(444762), "" + viewState.getQuestionIndex());
                viewState.getAnswers().put(StringTable.get(444758), "" + viewState.getMaxPages());
                return false;
            }

            if (viewState.isVisible()) {
                viewState.setPageIndex(STATUS_MINUS_10);
                return false;
            }

            // A new handler replaces the stored one, so older resume links fail the isCurrentValue
            // check from then on.
            String handler = KeyGenerator.generate(5);
            viewState.getCurrentPage().setHandler(handler);

            StringBuffer textB = new StringBuffer();
            String bodyD = PipingStringResolver.resolve(vars, jz.getResumeLinkText());
            // The resolved link text is wrapped in the same string-table value on both sides and
            // put in place of a placeholder in the mail body.
            String mailA = StringTable.get(333343) + bodyD + StringTable.get(333343);
            textB.append(Utilities.replace(PipingStringResolver.resolve(vars, jz.getTexts().getSaveMailBody()),
                    StringTable.get(433725), mailA));
            textB.append(StringTable.get(98190));

            // The resume URL carries the invitation id when there is one, plus the respondent id,
            // the new handler, the locale and the last-modified value, which are the parameters
            // process reads. The URL is added to the body twice.
            StringBuffer params2 = new StringBuffer();
            params2.append(viewState.getEntryUrl());
            if (viewState.getEndTime() > 0L) {
                params2.append(StringTable.get(443141)).append(StringTable.get(444768))
                        .append(StringTable.get(413910)).append(viewState.getEndTime());
            }
            params2.append(StringTable.get(443141)).append(StringTable.get(444770))
                    .append(StringTable.get(413910)).append(viewState.getStartTime());
            params2.append(StringTable.get(443141)).append(StringTable.get(444772))
                    .append(StringTable.get(413910)).append(handler);
            params2.append(StringTable.get(317208)).append(StringTable.get(444779))
                    .append(StringTable.get(413910)).append(viewState.getLocale());
            params2.append(StringTable.get(443141)).append(StringTable.get(444784))
                    .append(StringTable.get(413910)).append(viewState.getLastModified());
            textB.append(StringTable.get(444786));
            textB.append(params2.toString());
            textB.append(StringTable.get(439767));
            textB.append(params2.toString());
            textB.append(StringTable.get(316566));

            String recipientAddress = Utilities.getRecipientAddress(viewState.getSurveyId(), viewState.getHandler());
            String senderAddress = Utilities.getSenderAddress(viewState.getSurveyId(), recipientAddress);

            SurveyMailer sender = new SurveyMailer(SystemGlobals.getCharacterEncoding());
            MailRecipient[] rec = new MailRecipient[1];
            try {
                rec[0] = new MailRecipient(viewState.getHandler(), viewState.getHandler(),
                        SystemGlobals.getCharacterEncoding());
            } catch (Exception e) {
                logger.warn(StringTable.get(444796) + viewState.getHandler() + StringTable.get(443139)
                        + e.toString());
            }

            String subject = PipingStringResolver.resolve(vars, jz.getTexts().getSaveMailSubject());

            String body = textB.toString();
            SurveySaveEvent ev = new SurveySaveEvent(null);
            ev.setSurveyId(viewState.getSurveyId());
            ev.setRespondentId(viewState.getStartTime());
            ev.setSurveyReturnMessage(body);

            // Listeners may replace the message, so the text is read back from the event before
            // sending.
            EventBusManager.instance().send(ev, 0, 9, viewState.getSurveyId());

            // Plugins may have replaced the message
            String message = ev.getSurveyReturnMessage();

            // The respondent is saved with the new handler before the mail goes out; if saving
            // throws, no mail is sent.
            finishRespondentData(true, true);
            sender.send(senderAddress, recipientAddress, rec, subject, message, StringTable.get(150409));

            viewState.setPageIndex(STATUS_MINUS_6);
        } catch (Exception e) {
            Utilities.logError(null, e, StringTable.get(444856) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(e.getMessage(), StringTable.get(444234));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444904) + viewState.getStartTime() + StringTable.get(214637));
        }

        return true;
    }

    private void finishRespondentData(boolean forward, boolean showResult) throws SurveyException {
        // An inactive respondent is not saved. A transient one without a last question also gets a
        // finish time, a completion event and is evicted from the cache.
        if (!QuotaManager.isActiveRespondent(viewState.getCurrentPage())) {
            if (viewState.getCurrentPage().getLastQuestionNo() < 0
                    && viewState.getCurrentPage().isTransient()) {
                viewState.getCurrentPage().setFinishTime(SystemClock.getCurrentTime());

                TransientRespondentCompleteEvent ev = new TransientRespondentCompleteEvent(null);
                ev.setSurveyId(viewState.getSurveyId());
                ev.setRespondentId(viewState.getStartTime());

                EventBusManager.instance().send(ev, 0, 7, viewState.getSurveyId());
                QuotaManager.evictCachedRespondent(viewState.getStartTime());
            }
            logger.debug(StringTable.get(444300) + viewState.getStartTime());
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444398) + viewState.getStartTime() + StringTable.get(214637));
        }

        try {
            try {
                // showResult picks updateRespondent for the save-and-resume path; otherwise the
                // respondent is finalized.
                if (showResult) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(444442) + viewState.getStartTime()
                                + StringTable.get(444496) + viewState.getCurrentPage().getNextQuestionNo()
                                + StringTable.get(444513) + viewState.getCurrentPage().getFirstShownQuestion()
                                + StringTable.get(444529) + viewState.getCurrentPage().getLastShownQuestion());
                    }
                    QuotaManager.updateRespondent(viewState.getSurvey(), viewState.getStartTime());
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(444544) + viewState.getStartTime()
                                + StringTable.get(444496) + viewState.getCurrentPage().getNextQuestionNo()
                                + StringTable.get(444513) + viewState.getCurrentPage().getFirstShownQuestion()
                                + StringTable.get(444529) + viewState.getCurrentPage().getLastShownQuestion());
                    }
                    QuotaManager.finalizeRespondent(viewState.getCurrentPage(), viewState.getSurvey());
                }
            } catch (errors.SurveyException oi) {
                // A storage failure mails the administrator, at most once an hour, and is rethrown
                // only when the save error mode is not 0. Any other exception is always rethrown.
                notifyAdministrator(oi.getMessage());

                Utilities.logError(null, oi, StringTable.get(444599) + viewState.getStartTime()
                        + StringTable.get(101619) + viewState.getSurveyId());

                if (SystemGlobals.getSaveErrorMode() != 0) {
                    throw new SurveyException(oi.getMessage(), StringTable.get(444647));
                }
            }
        } catch (Exception e) {
            Utilities.logError(null, e, StringTable.get(444599) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(e.getMessage(), StringTable.get(444647));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444672) + viewState.getStartTime() + StringTable.get(214637));
        }
    }

    private boolean validateQuestions(int onStart, int onEnd) throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444010) + viewState.getStartTime() + StringTable.get(214637));
        }

        boolean result = true;
        Survey jz = viewState.getSurvey();

        // Validation texts follow the locale's translation when there is one.
        if (viewState.getLocale() != null) {
            jz = viewState.getSurvey().getTranslation(viewState.getLocale());
            if (jz == null) {
                jz = viewState.getSurvey();
            }
        }

        int i = viewState.getCurrentPage().getVisibleQuestion(onStart);

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444057) + i + StringTable.get(90850) + viewState.getStartTime()
                    + StringTable.get(214637));
        }

        boolean ignoreBlank = false;

        // Back, jump and stay requests let blank required answers pass.
        if (viewState.getCurrentPage().isBackRequest()
                || viewState.getCurrentPage().isJumpRequest()
                || viewState.getCurrentPage().isStayRequest()) {
            ignoreBlank = true;
        }

        try {
            // Every visible question in the range is validated; the loop does not stop at the
            // first failure.
            while (i <= onEnd && i > 0) {
                Question qa = jz.getQuestion(i);
                if (viewState.getCurrentPage().isQuestionVisible(i)) {
                    boolean isValid = qa.validate(viewState.getCurrentPage().getAnswer(i, jz), ignoreBlank);
                    if (logger.isDebugEnabled()) {
                        logger.debug(StringTable.get(444126) + i + StringTable.get(444170) + isValid
                                + StringTable.get(90850) + viewState.getStartTime() + StringTable.get(214637));
                    }
                    if (!isValid) {
                        result = false;
                    }
                }
                i++;
                i = viewState.getCurrentPage().getVisibleQuestion(i);
            }
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(444183) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(oi.getMessage(), StringTable.get(444234));
        } catch (ReportException ti) {
            Utilities.logError(null, ti, StringTable.get(444183) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(ti.getMessage(), StringTable.get(444234));
        } catch (ValidationException jc) {
            Utilities.logError(null, jc, StringTable.get(444183) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(jc.getMessage(), StringTable.get(444234));
        } catch (Exception e) {
            Utilities.logError(null, e, StringTable.get(444183) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(e.getMessage(), StringTable.get(444234));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(444255) + viewState.getStartTime() + StringTable.get(214637));
        }

        return result;
    }

    /**
     * True only when current equals the reference built from start and previous. Either value
     * being null gives false.
     */
    private boolean matchesToken(long start, String current, String previous) {
        if (current == null || previous == null) {
            return false;
        }

        if (!current.equals(Utilities.createReference(start, previous))) {
            return false;
        }

        return true;
    }

    /**
     * True when the posted handler equals the one stored on the current respondent; a null handler
     * or no respondent gives false.
     */
    private boolean isCurrentValue(String current) {
        if (current == null || viewState.getCurrentPage() == null) {
            return false;
        }

        String ref = viewState.getCurrentPage().getHandler();
        if (!current.equals(ref)) {
            return false;
        }

        return true;
    }

    /**
     * Visible and link requests, or a null list, always proceed. Otherwise any single blocking
     * condition stops the entry.
     */
    private boolean canProceed(ArrayList conds) throws SurveyException {
        if (!shouldNotify()) {
            return true;
        }

        if (conds != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443821) + viewState.getStartTime() + StringTable.get(443975));
            }

            for (int i = 0; i < conds.size(); i++) {
                SurveyCondition surveyCondition = (SurveyCondition) conds.get(i);
                if (surveyCondition.isBlocking()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void notifyMatched(ArrayList conds, String token) throws SurveyException {
        if (!shouldNotify()) {
            return;
        }

        String rnNa = viewState.getCurrentPage().getHandler();
        // Conditions are notified only when the posted key matches the reference built from the
        // respondent id and the stored handler.
        if (token.equals(Utilities.createReference(viewState.getStartTime(), rnNa))) {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443821) + viewState.getStartTime() + StringTable.get(443861));
            }

            for (int i = 0; i < conds.size(); i++) {
                SurveyCondition surveyCondition = (SurveyCondition) conds.get(i);
                surveyCondition.onMatch();
            }

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443821) + viewState.getStartTime() + StringTable.get(443913));
            }
        }
    }

    /**
     * Mails the message to the administrator, at most once an hour.
     */
    private void notifyAdministrator(String message) {
        // The rate limit is shared through SystemGlobals, not per handler. If the last mail went
        // out 59 minutes ago, this call does nothing.
        if (SystemClock.getCurrentTime() - SystemGlobals.getLastAdminMailTime() < 3600000L) {
            return;
        }

        String textEncoding = SystemGlobals.getCharacterEncoding();
        String adminMail = SystemGlobals.getAdminEmail();
        // The send time is marked before mailing, so a failed send still suppresses further mails
        // for an hour.
        SystemGlobals.markAdminMailSent();

        Utilities.sendMail(adminMail, message, textEncoding);
    }

    private void loadParamsIntoAnswers(boolean showResult) {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(443719));
        }

        // A posted form carries its question orders back, so the keys with the order prefix are
        // copied. A new respondent instead gets a fresh order for every page, numbered from 1.
        if (showResult) {
            for (String k : (Set<String>) viewState.getInputParams().keySet()) {
                if (k.startsWith(StringTable.get(443131))) {
                    String v = Utilities.getParameter(viewState.getInputParams(), k);
                    viewState.getAnswers().put(k, v);
                }
            }
        } else if (viewState.getStartTime() < 0L) {
            ArrayList qs = viewState.getSurvey().getPages();
            for (int i = 0; i < qs.size(); i++) {
                initQuestionOrder(i + 1);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(443771));
        }
    }

    /**
     * Stores the order of the questions on page q, shuffled if the page is randomized.
     */
    private void initQuestionOrder(int q) {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(443665) + q + StringTable.get(443701));
        }

        String key = StringTable.get(443131) + q;

        ValidatorConfig conf = viewState.getSurvey().getPage(q);
        int startRn = conf.getMinValue();
        int endRn = conf.getMaxValue();

        // Offsets 0..n-1 are built, shuffled if the page is randomized, then shifted by the first
        // question. Page questions 4..6 give 4,5,6, or a permutation of them, joined with the
        // string-table separator.
        int[] rn = new int[endRn - startRn + 1];

        if (conf.isRandomized()) {
            rn = Utilities.randomPermutation(endRn - startRn + 1);
        } else {
            for (int i = 0; i < endRn - startRn + 1; i++) {
                rn[i] = i;
            }
        }

        for (int i = 0; i < rn.length; i++) {
            rn[i] += startRn;
        }

        String line = "";
        for (int i = 0; i < rn.length; i++) {
            line += rn[i];
            if (i < rn.length - 1) {
                line += StringTable.get(443710);
            }
        }

        viewState.getAnswers().put(key, line);

        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(443665) + q + StringTable.get(443712));
        }
    }

    /**
     * Restores the question orders saved by saveMatrixSelections from the cookie store, keyed by
     * survey and respondent ids. Each entry is split at its first separator into a page and an
     * order.
     */
    private void loadPipedValues() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443384));
            }

            if (viewState.getCookieStore() == null) {
                logger.warn(StringTable.get(443435));
                return;
            }

            long surveyId = viewState.getSurvey().getId();
            long respondentId = viewState.getCurrentPage().getRespondentId();

            String key = StringTable.get(85185) + surveyId + StringTable.get(291737) + respondentId;
            String value = viewState.getCookieStore().get(key);
            if (value == null) {
                return;
            }

            StringTokenizer tok = new StringTokenizer(value, StringTable.get(443141));
            while (tok.hasMoreTokens()) {
                // An entry without the separator throws on elem[1]. The catch below logs a
                // warning, and entries after it are not restored.
                String[] elem = tok.nextToken().split(StringTable.get(443139), 2);

                String name = elem[0];
                String entry = elem[1];

                if (!Utilities.isNullOrEmpty(name)) {
                    viewState.getAnswers().put(StringTable.get(443131) + name, entry);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443512));
            }
        } catch (Exception e) {
            logger.warn(StringTable.get(443561) + viewState.getSurveyId() + StringTable.get(150961)
                    + viewState.getStartTime() + StringTable.get(443139)
                    + Utilities.getStackTraceAsString(e));
        }
    }

    /**
     * Saves the posted question orders of randomized pages with more than one question into the
     * cookie store, as page-separator-order entries. If no page qualifies, nothing is written and
     * an older stored value stays.
     */
    private void saveMatrixSelections() {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443003));
            }

            if (viewState.getCookieStore() == null) {
                logger.warn(StringTable.get(443054));
                return;
            }

            long surveyId = viewState.getSurvey().getId();
            long respondentId = viewState.getCurrentPage().getRespondentId();

            String key;
            Iterator i = viewState.getInputParams().keySet().iterator();

            boolean isMatrix = false;
            boolean isSingleChoiceType = false;
            StringBuffer buffer = new StringBuffer();

            while (i.hasNext()) {
                key = (String) i.next();
                if (key.startsWith(StringTable.get(443131))) {
                    int j = Utilities.parseInt(key.substring(StringTable.get(443131).length(), key.length()), 0);
                    if (j > 0 && j <= viewState.getSurvey().getPageCount()) {
                        ValidatorConfig conf = viewState.getSurvey().getPage(j);

                        // The page number comes from the key suffix, and an unparsable suffix
                        // gives 0, which is skipped. A page whose first and last question are
                        // equal has nothing to shuffle.
                        isMatrix = conf != null && conf.isRandomized();
                        isSingleChoiceType = conf != null && conf.getMinValue() == conf.getMaxValue();
                        if (isMatrix && !isSingleChoiceType) {
                            String value = Utilities.getParameter(viewState.getInputParams(), key);

                            buffer.append(j).append(StringTable.get(443139)).append(value);
                            buffer.append(StringTable.get(443141));
                        }
                    }
                }
            }

            if (buffer.length() == 0 || buffer.toString().trim().equals("")) {
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(443143));
                }
                return;
            }

            key = StringTable.get(85185) + surveyId + StringTable.get(291737) + respondentId;
            viewState.getCookieStore().put(key, buffer.toString());
            if (logger.isDebugEnabled()) {
                logger.debug(StringTable.get(443217) + buffer);
            }
        } catch (Exception e) {
            logger.warn(StringTable.get(443283) + viewState.getSurveyId() + StringTable.get(150961)
                    + viewState.getStartTime() + StringTable.get(443139)
                    + Utilities.getStackTraceAsString(e));
        }
    }

    private void copyStoredValues() {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(442905) + viewState.getStartTime() + StringTable.get(442962));
        }

        // Each parameter with the stored-value prefix is copied, unencoded, as a respondent
        // property under its full name.
        for (String reference : (Set<String>) viewState.getInputParams().keySet()) {
            if (reference.startsWith(StringTable.get(442278))) {
                String value = Utilities.getParameter(viewState.getInputParams(), reference);
                viewState.getCurrentPage().setProperty(reference, value);
            }
        }
    }

    /**
     * Builds a message with the survey title, the survey id, the plugin name and a system
     * property. It is logged and mailed to the administrator (rate-limited), then returned as the
     * exception text.
     */
    private String buildErrorMessage(String pluginName) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(442639)).append(viewState.getSurvey().getTitle());
        buffer.append(StringTable.get(442657)).append(viewState.getSurveyId());
        buffer.append(StringTable.get(442799));
        buffer.append(pluginName).append(StringTable.get(442855));
        buffer.append(System.getProperty(StringTable.get(2811)));
        buffer.append(StringTable.get(442748));

        String message = buffer.toString();
        logger.warn(message);
        notifyAdministrator(message);

        return message;
    }

    private String buildErrorMessageNoParam() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(442639)).append(viewState.getSurvey().getTitle());
        buffer.append(StringTable.get(442657)).append(viewState.getSurveyId());
        buffer.append(StringTable.get(442670));
        buffer.append(System.getProperty(StringTable.get(2811)));
        buffer.append(StringTable.get(442748));

        String message = buffer.toString();
        logger.warn(message);
        notifyAdministrator(message);

        return message;
    }

    /**
     * Copies the data stored with the invitation into the respondent.
     */
    private void loadInvitationDetails() throws SurveyException {
        if (logger.isDebugEnabled()) {
            logger.debug(StringTable.get(442369) + viewState.getStartTime() + StringTable.get(442424));
        }

        // Without an invitation id or a respondent, nothing is copied.
        if (viewState.getEndTime() <= 0L) {
            return;
        }

        if (viewState.getCurrentPage() == null) {
            return;
        }

        viewState.getCurrentPage().setInvitationId(viewState.getEndTime());

        try {
            Invitee invitee = InvitationRecord.load(viewState.getSurveyId(), viewState.getEndTime());

            if (invitee != null && invitee.hasData()) {
                HashMap data = invitee.getData();
                // Every invitation data entry becomes a respondent property, and the ones with the
                // stored-value prefix also go into the answers for the page.
                for (String key : (Set<String>) data.keySet()) {
                    String value = (String) data.get(key);
                    viewState.getCurrentPage().setProperty(key, value);
                    if (key.startsWith(StringTable.get(442278))) {
                        setValue(key, value);
                    }
                }
            }
            return;
        } catch (errors.SurveyException oi) {
            Utilities.logError(null, oi, StringTable.get(442466) + viewState.getEndTime()
                    + StringTable.get(150961) + viewState.getStartTime()
                    + StringTable.get(101619) + viewState.getSurveyId());
            throw new SurveyException(StringTable.get(442551), StringTable.get(442616));
        }
    }

    protected boolean isVisible() {
        return viewState.isVisible();
    }

    /**
     * Requires a non-empty description parameter that equals the one QuotaManager builds for this
     * survey.
     */
    private boolean matchesSurveyDescription() {
        String description = getParam(StringTable.get(442366));

        if (Utilities.isNullOrEmpty(description)) {
            return false;
        }

        if (!description.equals(QuotaManager.describeSurvey(viewState.getSurvey()))) {
            return false;
        }

        return true;
    }

    private boolean hasLinkValue() {
        if (Utilities.isNullOrEmpty(getParam(StringTable.get(442340)))) {
            return false;
        }

        return true;
    }

    /**
     * The link value and the second parameter must match the survey properties whose keys end in
     * the posted index. A missing value, or an index that is missing or negative, fails.
     */
    private boolean isInvitationValid() {
        String SN = getParam(StringTable.get(442340));

        if (Utilities.isNullOrEmpty(SN)) {
            return false;
        }

        String perc = getParam(StringTable.get(442344));
        int Tc = getIntParam(StringTable.get(442348));

        if (Utilities.isNullOrEmpty(perc) || Tc < 0) {
            return false;
        }

        String stamped = viewState.getSurvey().getProperty(StringTable.get(442352) + Tc);
        String stamp = viewState.getSurvey().getProperty(StringTable.get(442360) + Tc);

        if (!Utilities.matches(SN, stamped) || !Utilities.matches(perc, stamp)) {
            return false;
        }

        return true;
    }

    /**
     * Conditions, blocking checks and session binding apply only to ordinary requests, meaning
     * neither visible nor link entries.
     */
    private boolean shouldNotify() {
        return !viewState.isVisible() && !viewState.isLinkEntry();
    }

    public String getReturnUrl() {
        return viewState.getLanguage();
    }
}
