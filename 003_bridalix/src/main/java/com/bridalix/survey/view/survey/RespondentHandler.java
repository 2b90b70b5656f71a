/*
 * Drives one survey page request for one respondent. handle copies the request parameters into a
 * shared RespondentContext, checks that the survey is open, and identifies the respondent by id,
 * ticket, encrypted key, invitee or panelist. It then starts a new respondent, resumes a returning
 * one, or reads the submitted answers of the posted page. Posted answers pass through
 * populateRespondent into Response objects, then through validateResponses, BranchEngine and
 * storeResponses, after which handle picks the next page's first and last section and a STATUS_
 * code. Every helper shares the context, whose hidden-field map collects the values the next form
 * must post back (r, ticket, enc, fromS, toS, per-section question orders). Callers must run
 * handle before the guarded getters, which throw IllegalStateException until then.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.BranchEngine;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.Redirect;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.UploadedFile;
import com.bridalix.survey.business.ValidatorException;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.NewLiveRespondentEvent;
import com.bridalix.survey.event.events.QuotasReachedEvent;
import com.bridalix.survey.event.events.RespondentFileUploadedEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.TransientRespondentCompleteEvent;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.ISurveyBlock;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.util.FileUtil;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.tika.Tika;

/**
 * Handles the parameters and sets the values to the respondent class. Also creates
 * new respondent if not already started the survey.<p>
 */
public class RespondentHandler
{
    /**
     * Message for the IllegalStateException thrown by the guarded getters and setStatus when
     * handle has not yet run.
     */
    private static final String HANDLE_NOT_CALLED_MESSAGE = " handle() method should be called before any other ResourceHandler methods.";

    /**
     * Joins question numbers in a section order value; a section holding questions 4 to 6 in
     * shuffled order is stored as a value like "6-4-5", written by addQuestionOrder and split by
     * getSectionQuestionOrder.
     */
    private static final String DASH_SEPARATOR = "-";

    /**
     * A non-empty value equal to RespondentManager.getSurveyLabel turns on preview mode in
     * isTrackingKeyValid. Preview skips the survey checks, authentication, the open check, file
     * moves and multiple-submission checks.
     */
    public static final String TEST_RESPONDENT_PARAM    = "tr";
    public static final String HIDE_PREVIEW_NOTICE_PARAM = "hide_preview_notice";
    
    /**
     * Copied unchanged from the request into the hidden fields by addDefaultHiddenFields, so it is
     * carried from page to page.
     */
    public static final String DT_PARAM    = "dt";
    /**
     * Read as a long panelist id. In surveys with the survey-event flag it must verify against the
     * ticket through PanelistManager, and an invitee's panelistId attribute must equal it when
     * both are set.
     */
    public static final String PANELIST_PARAM    = "p";

    /**
     * Request parameters and invitee attributes whose names start with this prefix are copied onto
     * the respondent as attributes; those from the invitee also become hidden fields.
     */
    public static final String OPDATA_PREFIX  = "opdata_";
    /**
     * User data parameters are numbered from zero under this prefix and read until the first
     * missing index, so u0, u1 and u3 yield only the first two values.
     */
    public static final String USER_DATA_PREFIX  = "u";
    /**
     * A hidden field named with this prefix and a section index, such as section3, holds that
     * section's question order.
     */
    public static final String SECTION_PREFIX = "section";

    /**
     * When this flag parameter is true and enc matches r and ticket, handle stops with
     * STATUS_REDIRECT before the respondent is loaded.
     */
    public static final String REDIRECT_NOW_TO_PARAM    = "redirectNowTo";
    /**
     * toS is the last section of the posted page and fromS its first; handle maps them to the
     * page's question range and computes the next page from toS.
     */
    public static final String TO_SECTION_PARAM    = "toS";
    public static final String FROM_SECTION_PARAM    = "fromS";
    /**
     * Carries Utilities.encrypt of the respondent id and ticket. isEncryptionValid recomputes it
     * to accept an r and ticket pair for a respondent that is not loaded, and a valid reopen key
     * has this same value.
     */
    public static final String ENCRYPTED_PARAM     = "enc";
    // The key the old upload popup (rupload) checks: Utilities.signTicket over the r and ticket values.
    public static final String UPLOAD_KEY_PARAM    = "en";
    /**
     * Respondent id; getLongParam yields -1 when it is missing or not a number, which handle
     * treats as no respondent yet.
     */
    public static final String RESPONDENT_PARAM = "r";
    /**
     * A non-empty reopen key must equal the enc value for r and ticket, otherwise handle stops
     * with STATUS_NOT_ALLOWED. A valid key resets the multiple-submission status and restarts the
     * respondent at question 1 in prepareReturning.
     */
    public static final String REOPEN_KEY_PARAM = "ro";
    /**
     * Compared as is with the survey password when the survey uses authentication type 1.
     */
    public static final String PARAM_W = "w";
    /**
     * Invitee key, compared with Invitee.getIdKey in getInvitee; a mismatch treats the invitee as
     * not found.
     */
    public static final String KEY_PARAM = "k";
    /**
     * A five-character random code given to each new respondent; on later requests it must equal
     * the ticket stored on the respondent.
     */
    public static final String TICKET_PARAM = "ticket";
    public static final String INVITEE_PARAM = "i";
    /**
     * addDefaultHiddenFields always posts this as "true", so a request carrying it is a page
     * submission and one without it is an entry from a link.
     */
    public static final String PREVIOUS_PAGE_PARAM = "pe";
    /**
     * addDefaultHiddenFields defaults this to next. handle compares it exactly with the action
     * values below and with LANG_PARAM; any other value, or none, counts as next.
     */
    public static final String ACTION_PARAM = "ac";
    public static final String LANG_PARAM = "lang";
    public static final String SURVEY_PARAM = "s";
    public static final String ALT_PARAM = "a";

    /**
     * A non-empty interviewer parameter switches the request to interviewer mode;
     * isInterviewerValid then requires piu and pip to match survey attributes numbered by pip.
     */
    public static final String INTERVIEWER_PARAM = "pie";
    public static final String INTERVIEWER_USER_PARAM = "piu";
    public static final String INTERVIEWER_INDEX_PARAM= "pip";

    // Action values

    public static final String NEXT_ACTION = "next";
    /**
     * Each request's action matches at most one of these, through a case-sensitive equals.
     */
    private static final String CANCEL_ACTION = "cancel";
    private static final String BACK_ACTION = "back";
    private static final String SAVE_ACTION = "save";
    private static final String SEND_LINK_ACTION = "sendLink";

    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.RespondentHandler");

    /** Non-success: password required but not in parameters. */
    public static final int STATUS_AUTH_REQUIRED = -1;
    /** Non-success: InviteeId is set, but could not found from the invitation table. */
    public static final int STATUS_INVITEE_NOT_FOUND = -2;
    /** Non-success: respondent has a ticket, but ticket is not in parameters, or no match. */
    public static final int STATUS_TICKET_MISMATCH = -3;
    /** Success: return respondent to the page. */
    public static final int STATUS_RETURN_TO_PAGE = -4;
    /** Non-success: survey data is saved. */
    public static final int STATUS_SAVED = -5;
    /** Non-success: return survey link sent. */
    public static final int STATUS_LINK_SENT = -6;
    /** Non-success: success + redirect need to be called. */
    public static final int STATUS_REDIRECT = -7;
    /** Non-success: success. */
    public static final int STATUS_FINISHED = -8;
    /** Non-success: plugin authentication error. */
    public static final int STATUS_PLUGIN_AUTH = -9;
    /** Non-success: test respondent, return link is not sent. */
    public static final int STATUS_TEST_NO_LINK = -10;
    /** Non-success: survey is modified after the respondent started.*/
    public static final int STATUS_SURVEY_MODIFIED = -11;
    /** Non-success: access to the respondent not allowed. */
    public static final int STATUS_NOT_ALLOWED = -12;
    public static final int STATUS_UNKNOWN = -13;
    /** Success: redirect to this url right now. */
    public static final int STATUS_REDIRECT_NOW = -14;
    /** Separates keys in the responseMap object. */
    private static final String KEY_VALUE_SEPARATOR = ":";
    /** Separates different params in the responseMap object. */
    private static final String PARAM_SEPARATOR = "&";
    
    /**
     * The single context shared by every method here: handle fills it, the helpers read and change
     * it, and the getters return from it.
     */
    private RespondentContext state;

    /**
     * Starts with respondent id -1 and an empty hidden-field map. The base survey URL set here is
     * the prefix of the return link built by sendReturnLink, and the system user is the
     * persistence context removeRespondent deletes with.
     */
    public RespondentHandler(String languageCode, String surveyBaseUrl) {
      this.state = new RespondentContext(-1, new HashMap<>(), 0L, false, false, "en",-1, true,false );
      state.setLanguageCode(languageCode);
      state.setSurveyUrl(surveyBaseUrl);
        
      state.setPersistenceContext(SystemGlobals.getSystemUser());      
    }

  /**
   * Gets from-section (or page) user just gave answers for.
   *
   * @return Index of the from-section
   */
  public int getFromSection()
  {
    // Only handle sets the debug-mode flag, so this getter and the others guarded the same way
    // throw until handle has run on this handler.
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    // After handle this is the first section of the page to show next, the same value written to
    // the fromS hidden field.
    return state.getPageIndex();
  }

  /**
   * Gets hidden fields created during the survey session.
   *
   * @return HashMap for key-value pairs.
   */
  public HashMap getHiddenFields()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    // Holds every hidden field put by handle and its helpers, for the caller to render into the
    // next form so they are posted back.
    return state.getResponseMap();
  }

  /**
   * Unguarded, so it works before handle; copyInviteeAttributes uses it to expose opdata
   * attributes.
   */
  public void addHiddenField(String field, String value)
  {
    state.getResponseMap().put(field, value);
  }

  /**
   * Sets resource hashmap.
   */
  public void setResources(HashMap resourceMap)
  {
    // These resources are attached to the quota and new-respondent events and passed to the login
    // plugin's checkLogin.
    state.setResources(resourceMap);
  }

  /**
   * Gets status.
   */
  public int getStatus()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    // One of the STATUS_ codes; handle ends early on many outcomes, so the code reflects the step
    // that stopped processing.
    return state.getStatus();
  }

  public void setStatus(int status)
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }
    state.setStatus(status);
  }

  /**
   * Returns the (object) respondent.
   */
  public Respondent getRespondent()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    return state.getRespondent();
  }

  public long getRespondentId()
  {
    // Unguarded; -1 until handle reads r, takes an invitee's or panelist's respondent id, or
    // creates a new respondent.
    return state.getRespondentId();
  }

  /**
   * Returns the invitee id used to access a survey.
   *
   * @return inviteeId access id
   */
  public long getInviteeId()
  {
    // Also unguarded; -1 when the i parameter is missing or not a number.
    return state.getInviteeId();
  }

  /**
   * Returns the invitee email, if set.
   *
   * @return invitee email
   */
  public String getInviteeEmail()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    // The invitee email is looked up once and kept in the context's redirect-url slot.
    // sendReturnLink writes the posted email into the same slot, so after a send-link request this
    // returns that address. A persistence failure leaves the value unchanged.
    if (state.getRedirectUrl() == null && state.getRespondent() != null) {
      try {
        Invitee invitee = Invitation.getInvitee(state.getSurveyId(), state.getInviteeId());
        if (invitee != null) {
          String email = invitee.getInviteeEmail();
          if (email != null) {
            state.setRedirectUrl(email);
          }
        }
      }
      catch (PersistenceException e) {
        // can be ignored
      }
    }

    return state.getRedirectUrl();
  }

  public String getEncryptedKey()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }
    // Returns the context's client-name value, which in the shown code only sendReturnLink sets,
    // to the piped invalid-email message text.
    return state.getClientName();
  }

  /**
   * Gets to-section (or page) user just gave answers for.
   *
   * @return Index of the to-section
   */
  public int getToSection()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }
    // After handle this is the last section of the page to show next, the value written to the toS
    // hidden field.
    return state.getViewIndex();
  }

  /**
   * Were the responses valid?
   */
  public boolean isValid()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }
    // False when validateResponses rejected the posted answers, in which case handle shows the
    // same page again.
    return state.isDisplayEnabled();
  }

  /**
   * Was the user finished with the survey.
   */
  public boolean isReady()
  {
    if (!this.state.isDebugMode()) {
      throw new IllegalStateException(RespondentHandler.HANDLE_NOT_CALLED_MESSAGE);
    }

    // Set only through finishAndClose, which handle calls when a quota is reached.
    return state.isFinished();
  }

  /**
   * Order matters: the preview flag and interviewer check come before addDefaultHiddenFields and
   * checkSurvey because both read those flags, and ids are parsed before the reopen, panelist and
   * invitee checks. Wrong reopen keys, tickets or invitees set a status and return; closed
   * surveys, completed respondents and denied multiple submissions throw. Persistence, response,
   * lock and branch errors are logged and rethrown as SurveyException.
   */
  public void handle(SurveyProxy survey, Map parameters, ArrayList multipleSubmissionsRestrictions) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.handle(): " +
                "start (" + state.getRespondentId() + ")");
    }

    // A survey proxy that reports itself not loaded is refused before anything is written to the
    // context.
    if (!survey.isLoaded())
    {
      throw new SurveyException("RespondentHandler.handle(): " +
                                "Child-survey not allowed.", "survey.errorOccurred");
    }

      state.setSurvey(survey);
      state.setVariables(parameters);
      state.setSurveyId(survey.getSurveyId());
      // Marks handle as started, so the guarded getters stop throwing. This includes getStatus,
      // which is used later in this method.
      state.setDebugMode(true);
      

    try
    {
        // Preview mode must be known first, since checkSurvey, isMultipleCheckRequired,
        // authentication and file handling all branch on it.
        state.setPreview(isTrackingKeyValid());
        

        // A valid interviewer sets the completed flag, which here means interviewer mode:
        // multiple-submission checks are off, the interviewer hidden fields are added, and new
        // respondents get an Interviewer attribute.
        if (hasInterviewer()) {
          if (!isInterviewerValid()) {
            state.setStatus(RespondentHandler.STATUS_NOT_ALLOWED);
            return;
          }
          state.setCompleted(true);
        }

      addDefaultHiddenFields();

      // Throws for locked, broken, out-of-date, quota-full or plugin-blocked surveys unless in
      // preview.
      checkSurvey(survey);

        // Each id is -1 when its parameter is missing or not a number.
        state.setInviteeId(getLongParam(RespondentHandler.INVITEE_PARAM));
        state.setRespondentId(getLongParam(RespondentHandler.RESPONDENT_PARAM));
        state.setPanelistId(getLongParam(PANELIST_PARAM));

      String ticket             = Utilities.getParameter(parameters, RespondentHandler.TICKET_PARAM);
      String encryptedKey       = Utilities.getParameter(parameters, RespondentHandler.ENCRYPTED_PARAM);
      String inviteeKey         = Utilities.getParameter(parameters, RespondentHandler.KEY_PARAM);
      String password           = Utilities.getParameter(parameters, RespondentHandler.PARAM_W);
      String reopenKey          = Utilities.getParameter(parameters, RespondentHandler.REOPEN_KEY_PARAM);
      String action             = Utilities.getParameter(parameters, RespondentHandler.ACTION_PARAM);
      boolean goingBack         = getBooleanParam(RespondentHandler.PREVIOUS_PAGE_PARAM);
      // Entered and valid are tracked apart: no key at all is accepted, while a key that does not
      // match is rejected just below.
      boolean isReopenKeyEntered = !Utilities.isNullOrEmpty(reopenKey);
      boolean isValidReopenKeyEntered = isValidReopenKey(ticket, reopenKey);
      // A request without pe is treated as a fresh entry; the invitee branch below also forces
      // this for invitees.
      boolean newRespondent     = !goingBack;
      boolean inviteeFound      = false;

      if (log.isDebugEnabled()) {
        log.debug("RespondentHandler.handle(): " +
                  "RespondentId: " + state.getRespondentId() +
                  ", reopenKeyEntered: " + isReopenKeyEntered +
                  ", isValidReopenKeyEntered: " + isValidReopenKeyEntered +
                  ", previousPageFound: " + goingBack);
      }

      if (isReopenKeyEntered && !isValidReopenKeyEntered) {
          state.setStatus(RespondentHandler.STATUS_NOT_ALLOWED);
        return;
      }

      // Outside preview, surveys with the event flag accept only a panelist whose id and ticket
      // verify. The panelist's profile respondent id then replaces any r parameter.
      if (!state.isPreview() && survey.isSurveyEventActiveFlag()) {
        if (!isPanelistKeyValid(state.getPanelistId(), ticket)) {
            state.setStatus(RespondentHandler.STATUS_NOT_ALLOWED);
          return;
        }
        else {
            state.setRespondentId(PanelistManager.getInstance().prepareProfileRespondent(state.getPanelistId()));
        }
      }

      // Must run after the panelist step, because for a fresh entry it generates orders only while
      // the respondent id is still negative.
      addSectionQuestionOrders(goingBack);

      // -1 when missing, which keeps fromQuestion and toQuestion at -1 below.
      int fromSection           = getIntParam(RespondentHandler.FROM_SECTION_PARAM);
      int toSection             = getIntParam(RespondentHandler.TO_SECTION_PARAM);
      int fromQuestion                  = -1;
      int toQuestion            = -1;

      // Redirect-now needs a valid enc for the r and ticket pair; without one the flag is ignored
      // and processing continues.
      if (getBooleanParam(RespondentHandler.REDIRECT_NOW_TO_PARAM)) {
        if (isEncryptionValid(state.getRespondentId(), encryptedKey, ticket)) {
            state.setStatus(RespondentHandler.STATUS_REDIRECT);
          return;
        }
      }

      // Each restriction gets the survey before any checkMultiple or setResponse call below.
      if (multipleSubmissionsRestrictions != null && isMultipleCheckRequired()) {
        for (int i=0; i<multipleSubmissionsRestrictions.size(); i++)
        {
          ((MultipleRestriction)multipleSubmissionsRestrictions.get(i)).setSurvey(survey);
        }
      }

      // No respondent id: either an invitee link or a brand-new respondent.
      if (state.getRespondentId() < 0)
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.handle(): no respondent id (" +
                    state.getRespondentId() + ")");
        }

        // if invitation id exists, check that it is correct and in the right survey
        if (state.getInviteeId() > 0) {

          if (log.isDebugEnabled()) {
            log.debug("RespondentHandler.handle(): invitee id found (" +
                      state.getRespondentId() + ")");
          }

          Invitee invitee = getInvitee(inviteeKey);

          if (invitee == null) {
             state.setStatus(RespondentHandler.STATUS_INVITEE_NOT_FOUND);
            return;
          }

          if (log.isDebugEnabled()) {
            log.debug("RespondentHandler.handle(): invitee found (" +
                      state.getRespondentId() + ")");
          }

          // Utilities.parseLong is given 0L as the fallback, so an invitee without a usable
          // panelistId attribute counts as panelist 0.
          long panelistId = Utilities.parseLong(invitee.getAttribute("panelistId"), 0L);

          // For example p=12 with an invitee panelistId of 15 is refused, while a missing p (-1)
          // simply adopts the invitee's value.
          if (state.getPanelistId() > 0 && panelistId != state.getPanelistId()) {
            state.setStatus(RespondentHandler.STATUS_NOT_ALLOWED);
            return;
          }

          state.setPanelistId(panelistId);
          state.getResponseMap().put(RespondentHandler.PANELIST_PARAM, "" + panelistId);
          // Only an invitee already linked to a respondent counts as found. newRespondent is
          // forced true so that respondent is resumed through prepareReturning instead of having
          // the request read as answers.
          if (invitee.getRespondentId() > 0)
          {
            inviteeFound = true;
          }
          newRespondent = true;
          state.setRespondentId(invitee.getRespondentId());
        }

        if (!inviteeFound)
        {
          // Only outside preview and interviewer mode: a closed or full survey throws, and a
          // denied multiple-submission check throws before any new respondent is made.
          if (isMultipleCheckRequired())
          {
            checkSurveyOpen();

            if (log.isDebugEnabled())
            {
              log.debug("RespondentHandler.handle(): checking multiple restrictions (" +
                        state.getRespondentId() + ")");
            }

            if (!checkMultipleSubmissions(multipleSubmissionsRestrictions))
            {
              throw new SurveyException("IMultipleRestriction.checkMultiple(): Multiple responses not allowed",
                                        "survey.multipleResponseError");
            }
          }

          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.handle(): Get new respondent (" +
                      state.getRespondentId() + ")");
          }

          // Either sets STATUS_RETURN_TO_PAGE with a new respondent or leaves an authentication
          // status; copyInviteeAttributes then acts only when a respondent exists and the invitee
          // id is positive.
          startNewRespondent(inviteeKey, password);
          copyInviteeAttributes();

          RespondentPrepopulator.prePopulateRespondent(this.state);

          return;
        }
      }

      try
      {
          // An IllegalArgumentException from the lookup becomes a respondentNotFound error; a null
          // result is handled below.
          state.setRespondentData(RespondentManager.getRespondent(survey, state.getRespondentId(), true));
      }
      catch (IllegalArgumentException ex)
      {
        log.info(ex.getMessage());
        throw new SurveyException("RespondentHandler.handle(): " +
                                  "Respondent is not found in database: " + state.getRespondentId(), "survey.respondentNotFound");
      }

      // The posted page's question range runs from the first question of fromS to the last
      // question of toS.
      if (fromSection != -1)
      {
        SurveySection section = survey.getSectionAt(fromSection);
        fromQuestion = section.getFromQuestion();
      }

      if (log.isDebugEnabled()) {
        log.debug("RespondentHandler.handle(): " +
                  "respondent=" + state.getRespondentId() +
                  ", toSectionPrevPage=" + toSection);
      }

      if (toSection != -1)
      {
        SurveySection section = survey.getSectionAt(toSection);
        toQuestion = section.getToQuestion();
      }

      // A page whose first section starts at question 0 but that has questions is treated as
      // starting at question 1.
      if (fromQuestion == 0 && toQuestion > 0)
      {
        fromQuestion = 1;
      }

      // The id is not in storage. A valid enc lets createNewRespondent build it under this id; a
      // bad enc with a ticket is an error; a bad enc without a ticket starts a new respondent with
      // a new id.
      if (state.getRespondent() == null)
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.handle(): " +
                    "respondent " + state.getRespondentId() + " not found.");
        }

          if (!isEncryptionValid(state.getRespondentId(), encryptedKey, ticket)) {
            if (ticket != null) {
              throw new SurveyException("RespondentHandler.handle(): " +
                                        "Respondent is not found: " + state.getRespondentId(), "survey.respondentNotFound");
            }
            else {
              startNewRespondent(inviteeKey, password);
              RespondentPrepopulator.prePopulateRespondent(this.state);
              return;
            }
          }

        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.handle(): " +
                    "create new respondent object, " +
                    "respondentId " + state.getRespondentId());
        }

        createNewRespondent(ticket);
      }
      else // respondent found
      {
          // These flags describe only the current request, so they are cleared here and set again
          // from the action below; validateResponses reads them to choose partial validation.
          state.getRespondent().setPanelistId(state.getPanelistId());
          state.getRespondent().setStarted(false);
          state.getRespondent().setFinishClicked(false);
          state.getRespondent().setEnded(false);
          state.getRespondent().setLocked(false);

        // Only preview respondents can hit this, when the survey was changed after they entered.
        if (isSurveyModified())
        {
          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.handle(): " +
                      "restart test respondent, survey has been modified (" +
                      state.getRespondentId() + ")");
          }

          state.setStatus(RespondentHandler.STATUS_SURVEY_MODIFIED);
          return;
        }

        // A resumed invitee uses its own stored ticket, so the invitee link need not carry one.
        if (inviteeFound)
        {
          ticket = state.getRespondent().getTicket();
        }

        boolean isComplete = state.getRespondent().getCompletedDate() > 0;

        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.handle(): " +
                    "respondent " + state.getRespondentId() + " found, complete = " + isComplete);
        }

        // A completed invitee may start over as a new respondent when multiple submissions allow
        // it; any other completed respondent is refused.
        if (isComplete)
        {
            if (inviteeFound) {
              if (!checkMultipleSubmissions(multipleSubmissionsRestrictions))
              {
                throw new SurveyException("RespondentHandler.handle(): Respondent has completed",
                                          "survey.respondentComplete");
              }
              startNewRespondent(inviteeKey, password);
              return;
            }
          else
          {
            throw new SurveyException("RespondentHandler.handle(): Respondent has completed",
                                      "survey.respondentComplete");
          }
        }

        // The stored ticket must match; on mismatch r and the posted ticket are echoed as hidden
        // fields with STATUS_TICKET_MISMATCH.
        if (!isTicketValid(ticket))
        {
            state.getResponseMap().put(RespondentHandler.RESPONDENT_PARAM, "" + state.getRespondentId());
            state.getResponseMap().put(RespondentHandler.TICKET_PARAM, ticket);

            state.setStatus(RespondentHandler.STATUS_TICKET_MISMATCH);
          return;
        }
      }

      // Invitee attributes are copied only when the survey's invitation anonymity setting is 0.
      if (state.getInviteeId() > 0 && survey.getInvitationsAnonymity() == 0)
      {
        copyInviteeAttributes();
      }

      RespondentPrepopulator.prePopulateRespondent(this.state);


      // store IP address to respondent
      if (isMultipleCheckRequired())
      {
        // When bit 1 of the survey's prevent-method set is on, the address given through
        // setIpAddress is stored on the respondent.
        if (survey.getPreventMethods().get(1))
        {
            state.getRespondent().setIpAddress(state.getIpAddress());
        }
        if (multipleSubmissionsRestrictions != null)
        {
          for (int i=0; i<multipleSubmissionsRestrictions.size(); i++)
          {
            ((MultipleRestriction)multipleSubmissionsRestrictions.get(i)).setResponse(state.getRespondent());
          }
        }
      }

      // add params to screen
        state.getResponseMap().put(RespondentHandler.RESPONDENT_PARAM, "" + state.getRespondentId());
        // These values must be posted back by the next form: the stored ticket, the enc received,
        // the signed ticket for uploads and the invitee id.
        state.getResponseMap().put(RespondentHandler.TICKET_PARAM, state.getRespondent().getTicket());
        state.getResponseMap().put(RespondentHandler.ENCRYPTED_PARAM, encryptedKey);
        state.getResponseMap().put(RespondentHandler.UPLOAD_KEY_PARAM,
                                   Utilities.signTicket(state.getRespondentId(), state.getRespondent().getTicket()));
        state.getResponseMap().put(RespondentHandler.INVITEE_PARAM, "" + state.getInviteeId());

        if (isValidReopenKeyEntered) {
          resetMultipleStatus(multipleSubmissionsRestrictions, reopenKey);
        }

        // A blocked respondent is reported as finished and nothing posted is read.
        if (state.getRespondent().getBlocked()) {
         state.setStatus(RespondentHandler.STATUS_FINISHED);
        return;
      }

      if (survey.getStoreOPDataOn()) {
        setCustomDataParameters();
      }

      // next is true for an explicit next and for any action that matches none of the others,
      // including a missing one; for example ac=foo counts as next.
      boolean languageChange    = (action != null && action.equals(LANG_PARAM)) ? true : false;
      boolean sendLink          = (action != null && action.equals(SEND_LINK_ACTION)) ? true : false;
      boolean save              = (action != null && action.equals(SAVE_ACTION)) ? true : false;
      boolean goBackNext        = (action != null && action.equals(BACK_ACTION)) ? true : false;
      boolean cancel            = (action != null && action.equals(CANCEL_ACTION)) ? true : false;
      boolean next              = (action != null && action.equals(NEXT_ACTION)) || (!sendLink && !save && !goBackNext && !cancel && !languageChange) ? true : false;

      // An entry without pe, or a resumed invitee, goes to the page of its last answer and
      // restores client-side question orders; no answers are read.
      if (newRespondent)
      {
        prepareReturning(ticket, isValidReopenKeyEntered);
        addClientQuestionOrders();
        return;
      }

      // Saves the respondent and emails a return link. The cache entry is dropped only when the
      // mail went out, while the in-progress count is lowered either way.
      if (sendLink)
      {
        log.debug("RespondentHandler.handle(): Sending return link");
        boolean linkSent = sendReturnLink(parameters);
        setClientQuestionOrders();

        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.handle(): Removing respondent from cache after sending link: " +
                    state.getRespondentId());
        }

        if (linkSent)
        {
          RespondentManager.evictRespondentFromCache(state.getRespondentId());
        }

        survey.decrementInProgressRespondentCount();
        return;
      }

        // Save locks the respondent and back starts it; together with the language-change flag
        // below, these make validateResponses accept partial answers.
        state.getRespondent().setLocked(save);
        state.getRespondent().setStarted(goBackNext);

      // For example with 5 sections a toS of 5 is the last section, and a missing toS (-1) is not.
      boolean isLastSection     = (toSection >= survey.getSurveySectionCount()) ? true : false;

      // A cancel reads nothing, so the respondent keeps its earlier answers.
      if (goingBack && cancel == false)
      {
          state.getRespondent().setLanguageCode(state.getLanguageCode());

          if (languageChange) {
          state.getRespondent().setEnded(true);
        }

        // Answers are stored on the respondent before validation, so an invalid page keeps what
        // was typed when it is shown again.
        populateRespondent(fromQuestion, toQuestion);
          state.setDisplayEnabled(validateResponses(fromQuestion,toQuestion));

        if (state.isDisplayEnabled())
        {
          // A reached quota sends an event, deletes or drops the respondent and ends the session.
          // The respondent is null afterwards, so handle must return here.
          boolean isQuotaReached = RespondentManager.checkQuotaReached(survey, state.getRespondent());

          if (isQuotaReached == true)
          {
            QuotasReachedEvent event = new QuotasReachedEvent(null);
            event.setSurveyId(state.getSurveyId());
            event.setRespondentId(state.getRespondentId());
            event.setResources(state.getResources());
            EventBusManager.instance().send(event, 0, 14, state.getSurveyId());

            removeRespondent();
            finishAndClose(multipleSubmissionsRestrictions);
            return;
          }

          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.handle(): " +
                      "Calling prepareBranch() (" + state.getRespondent().getRespondentId() + ")");
          }

            // Branching is recomputed from the new answers so the filter array and next question
            // used below are current; onBranchPrepared is an empty hook.
            BranchEngine.prepareBranch(survey, state.getRespondent());
            onBranchPrepared();
            logIncludedQuestions("handle()");

          // check redirect from a middle of survey
          if (0 < toSection) {
            SurveySection fromSectionObj = survey.getSectionAt(toSection);
            Redirect redir = state.getRespondent().getRedirect(fromSectionObj.getToQuestion() + 1);
            if (redir != null) {
              if (redir.getRedirectType() == 1) {
                state.setSurveyTitle(redir.getUrl());
                state.setStatus(RespondentHandler.STATUS_REDIRECT_NOW);
                redir.setExternal(true);
              }
              else {
                notifyUrl(survey, redir.getUrl());
                redirectOrEnd(multipleSubmissionsRestrictions);
              }
            }
          }
        }

        // A next question of -1 after branching means no question remains, so this page counts as
        // the last.
        if (state.getRespondent().getNextQuestion() == -1) {
          isLastSection = true;
        }

        // Multiple submissions are checked on the last page, on save, or on every page when the
        // check type is 1; a denial removes the respondent and throws.
        if (isLastSection || save
            || survey.getMultipleSubmissionsCheckType() == 1) {
          if (!checkMultipleSubmissions(multipleSubmissionsRestrictions))
          {
            removeRespondent();

            if (log.isDebugEnabled())
            {
              log.debug("RespondentHandler.handle(): " +
                        "multiple submissions are not allowed, remove respondent (" +
                        state.getRespondentId() + ")");
            }

            throw new SurveyException("IMultipleRestriction.checkMultiple(): Multiple responses not allowed",
                                      "survey.multipleResponseError");
          }
        }

        // Below checks if "Finished" -button was clicked.
        // If yes, the survey is not considered as finished
        // unless the user has accessed the last page.
        if (isLastSection && next) {
          // FinishClicked, together with a next question below 0, is what storeResponses uses to
          // mark a non-storable respondent complete.
          state.getRespondent().setFinishClicked(true);
        }

        // Answers are stored only when valid and not cancelled, and on back only when the survey
        // stores page responses; branching is then prepared again on the stored state.
        if (state.isDisplayEnabled()
            && cancel == false
            && (!goBackNext || survey.getStorePageResponseOn())
            )
        {
          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.handle(): " +
                      "storeResponses() called. (" +
                      state.getRespondent().getRespondentId() + ")");
          }

          storeResponses(isLastSection, false);
            BranchEngine.prepareBranch(survey, state.getRespondent());
        }
      } // goingBack == true

      // To help copypasting in logs
      if (log.isDebugEnabled())
      {
        StringBuffer log2 = new StringBuffer("button clicked: ");
        log2.append(save ? "save" : "");
        log2.append(next ? "next" : "");
        log2.append(goBackNext ? "back" : "");
        log2.append((isLastSection && !goBackNext) ? " Next/finish on last page" : "");
        log2.append((isLastSection & !goBackNext) ? (state.isDisplayEnabled() ? ", all OK" : ", validation not OK, still on last page") : "");
        log2.append(" (r=").append(state.getRespondentId())
            .append(", sections=").append(fromSection).append("-").append(toSection).append(")");
        log.info("RespondentHandler.handle(): " + log2.toString());
      }

      // Defaults to next section, except when moving to next on the last section.

      if (getStatus() == RespondentHandler.STATUS_REDIRECT_NOW) {
        return;
      }

      // check if we go directly to redirect
      if (getStatus() == RespondentHandler.STATUS_FINISHED
          && survey.getRedirectType() == 1)
      {
        notifyUrl(survey, HTMLSurveyUtils.getLocalizedCustomText(survey,
          new RespondentInvite(survey, state.getRespondentId(),
                               parameters,
                               state.getInviteeId())));
        return;
      }

      // Default outcome, changed below to saved, finished or redirect as the case requires.
      state.setStatus(RespondentHandler.STATUS_RETURN_TO_PAGE);

      // Invalid answers show the same page again with the same section range.
      if (!state.isDisplayEnabled())
      {
        state.setViewIndex(toSection);
        state.setPageIndex(fromSection);
      }
      else
      {
        if (save == true)
        {
           state.setStatus(RespondentHandler.STATUS_SAVED);
          //return same page as giving the answers in, don't evaluate next section
           state.setViewIndex(toSection);
           state.setPageIndex(fromSection);
        }
        else if (cancel == true)
        {
          //return same page as giving the answers in, don't evaluate next section
           state.setViewIndex(toSection);
           state.setPageIndex(fromSection);
        }
        else if (languageChange == true)
        {
          // dont go to next section, show you same page where language change was initiated
          state.setViewIndex(toSection);
          state.setPageIndex(fromSection);
        }

        // go to next page or to the last?
        else if (isLastSection == false || goBackNext == true)
        {
          boolean pageFilteredOut      = false;
          boolean pastLastPage = false;
          do
          {
            if (goBackNext == true)
            {
              state.setViewIndex(fromSection - 1);
              state.setPageIndex(PageNavigator.findPreviousPageStart(survey, state.getViewIndex()));
            }
            else
            {
              if (toSection > 0)
              {
                state.setPageIndex(toSection + 1);
                state.setViewIndex(PageNavigator.findNextPageStart(survey, state.getPageIndex()));
              }
              else
              {
                state.setPageIndex(1);
                state.setViewIndex(PageNavigator.findNextPageStart(survey, state.getPageIndex()));
              }
            }

            // Indices outside 1..section count mean the walk ran past either end of the survey.
            if (state.getPageIndex() > 0 && state.getViewIndex() > 0
                && state.getViewIndex() <= survey.getSurveySectionCount() && state.getPageIndex() <= survey.getSurveySectionCount())
            {
              SurveySection fromSectionObj = survey.getSectionAt(state.getPageIndex());
              SurveySection toSectionObj = survey.getSectionAt(state.getViewIndex());
              pageFilteredOut = isPageFilteredOut(fromSectionObj.getFromQuestion(),
                                                  toSectionObj.getToQuestion(),
                                                  state.getRespondent());

              if (pageFilteredOut)
              {
                // The skipped page becomes the new base, so the next pass moves one more page in
                // the same direction.
                fromSection = state.getPageIndex();
                toSection = state.getViewIndex();
              }
            }
            else
            {
              pastLastPage = true;
              break;
            }

          } while (pageFilteredOut);

          // all remaining pages were filtered out
          if (pastLastPage == true && pageFilteredOut == true)
          {
            redirectOrEnd(multipleSubmissionsRestrictions);
          }
        }
        else
        {
          // last page && Next clicked
          redirectOrEnd(multipleSubmissionsRestrictions);
        }
      }

      // sets the last visited pages
      if (state.getRespondent() != null)
      {
          // Records the first section of the page shown next in the respondent's history.
          state.getRespondent().addResponseHistory(state.getPageIndex());
      }

      // redirect finished surveys
      if (getStatus() == RespondentHandler.STATUS_FINISHED
          && survey.getRedirectType() == 1)
      {
        notifyUrl(survey, HTMLSurveyUtils.getLocalizedCustomText(survey,
          new RespondentInvite(survey, state.getRespondentId(), parameters, state.getInviteeId())));
      }

      // store values to hidden fields if same pages
        state.getResponseMap().put(RespondentHandler.FROM_SECTION_PARAM, "" + state.getPageIndex());
        state.getResponseMap().put(RespondentHandler.TO_SECTION_PARAM, "" + state.getViewIndex());

      // Prefills the page about to be shown from the respondent data, after this request changed
      // it.
      if (state.getStatus() == RespondentHandler.STATUS_RETURN_TO_PAGE) {
        RespondentPrepopulator.prePopulateRespondent(this.state);
      }
    }
    catch (PersistenceException ex)
    {
      Utilities.logError(null, ex, "RespondentHandler.handle(): " +
                                    "respondent " + state.getRespondentId() +
                                    " requested survey " + survey.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.PersistenceException");
    }
    catch (ResponseException ex)
    {
      Utilities.logError(null, ex, "RespondentHandler.handle(): " +
                                    "respondent " + state.getRespondentId() +
                                    " requested survey " + survey.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.ResponseCreationException");
    }
    catch (LockException ex)
    {
      Utilities.logError(null, ex, "RespondentHandler.handle(): " +
                                    "respondent " + state.getRespondentId() +
                                    " requested survey " + survey.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.LockException");
    }
    catch (BranchException ex)
    {
      Utilities.logError(null, ex, "RespondentHandler.handle(): " +
                                    "respondent " + state.getRespondentId() +
                                    " requested survey " + survey.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.errorOccurred");
    }

  }

    /**
     * Called after the first prepareBranch in handle; it does nothing.
     */
    private void onBranchPrepared() {
    }

  /**
   * Notifies URL to notify when the filling of the survey is finished or
   * a section/branch redirects to.
   *
   * @param survey
   * @param url The URL.
   */
  private void notifyUrl(SurveyProxy survey, String url) {

    long respondentId = state.getRespondentId();
    // Builds the final URL from the given URL, the hidden fields, survey id and respondent id; an
    // empty result means nothing to notify. getHiddenFields needs handle to have started, which
    // holds for both callers.
    String redirect =
        HTMLSurveyUtils.getRedirectUrl(url, getHiddenFields(),
                                       String.valueOf(survey.getSurveyId()),
                                       respondentId);

    if (Utilities.isNullOrEmpty(redirect)) {
      return;
    }

    try
    {
      URL url2 = new URL(redirect);

      // Reading the input stream sends the GET request; the response body is not read, and only
      // errors matter here.
      HttpURLConnection connection = (HttpURLConnection)url2.openConnection();
      connection.getInputStream();
      log.debug("Notified URL: " + redirect);
    }
    catch (MalformedURLException e) {
      // Malformed and I/O failures alike are logged and mailed.
      handleNotificationFailure(survey, redirect, respondentId, e);
    } catch (IOException e) {
      handleNotificationFailure(survey, redirect, respondentId, e);
    }
  }

  private void handleNotificationFailure(SurveyProxy survey,
                                         String redirect,
                                         long respondentId,
                                         Exception e) {

    // The failure mail goes to the survey's own from address and is also written to the error log
    // with the exception text.
    String fromEmail = survey.getAttribute("fromEmailName");
    String from = survey.getAttribute("fromEmailAddress");
    String subject = "Failed URL notification";
    String surveyIdAsString = String.valueOf(survey.getSurveyId());
    EmailRecipient[] to = new EmailRecipient[1];
    try {
      to[0] = new EmailRecipient(from, fromEmail, SystemGlobals.getCharacterEncoding());
    }
    catch (Exception eex) {
      log.error("RespondentHandler.handleNotificationFail() unable to send email to " + from + ":" + eex.toString());
    }
    String msg =
        "Notification to " + redirect + " has failed. Survey Id: " + surveyIdAsString + ", Respondent Id: " +
        respondentId + ".\n" + e.toString();
    log.error(msg);
    (new EmailManager(SystemGlobals.getCharacterEncoding())).sendEmail(fromEmail, from, to, subject, msg, "text/html");
  }

  /**
   * Stored respondents are deleted, with errors logged and ignored; unstored ones are dropped from
   * the cache and the in-progress count is lowered. Either way the respondent data is cleared, so
   * callers must not use it afterwards.
   */
  private void removeRespondent()
  {
    SurveyProxy survey = state.getSurvey();
    if (state.getRespondent().isPersisted())
    {
      try
      {
        RespondentManager.deleteRespondent(state.getPersistenceContext(),
                                           survey,
                                           state.getRespondentId());
      }
      catch (Exception e)
      {
        Utilities.logError(null, e,
                              "RespondentHandler.handle() " +
                              "delete respondent " + state.getRespondentId() + ", " +
                              "survey " + state.getSurveyId() + " " +
                              "(after multiple submissions check)");
      }
    }
    else
    {
      RespondentManager.evictRespondentFromCache(state.getRespondentId());
      survey.decrementInProgressRespondentCount();
    }
    state.setRespondentData(null);
  }

    /**
     * Debug only: lists the question numbers whose filter bit is clear, where bit q-1 stands for
     * question q; bits {1} over 4 questions give "1, 3, 4, ".
     */
    private void logIncludedQuestions(String method) {
    if (log.isDebugEnabled())
    {
      StringBuffer logStr = new StringBuffer();
      BitSet respondentFilterArray = state.getRespondent().getFilterArray();
      int length = state.getSurvey().getQuestionCount();
      for (int qNo = 1; qNo <= length; qNo++)
      {
        if (!respondentFilterArray.get(qNo-1))
        {
          logStr.append(qNo).append(", ");
        }
      }
      log.debug("RespondentHandler." + method +
                ": Included questions: " + logStr.toString() + "(" + state.getRespondent().getRespondentId() + ")");
    }
  }

  /**
   * Determines included status by using the filter array
   * from the Respondent object.
   *
   * @param section The section from which the items will be checked
   */
  public boolean isFilteredOut(SurveySection section, Respondent respondent)
  {// use the basic "is question descriminated by the branching module" -info.
    // A section is out when its first question is filtered and the next unfiltered question lies
    // past its last one or does not exist. For questions 3 to 5 with 3 filtered, a next unfiltered
    // question of 7 filters the section and 4 keeps it; a null respondent gives false.
    int fromQuestion = section.getFromQuestion();
    int toQuestion = section.getToQuestion();

    if(respondent == null)
    {
      return false;
    }

    if (fromQuestion > 0 && toQuestion > 0 && respondent.getFilterValue(fromQuestion))
    {
      int nextQuestion = respondent.getNextUnfilteredFrom(fromQuestion);
      if (nextQuestion > toQuestion || nextQuestion == -1)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the section's question numbers in display order without filtered ones; the order is
   * created on first use and kept in the hidden fields so it stays fixed across pages.
   */
  public int[] getSectionQuestionOrder(int sectionIndex)
  {
    String name = RespondentHandler.SECTION_PREFIX + sectionIndex;
    
    if(state.getResponseMap().containsKey(name) == false)
    {
      // add questions
      addQuestionOrder(sectionIndex);
    }

    String idList = (String) state.getResponseMap().get(name);
    // Parses the dash-separated value; a non-numeric token throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(idList, RespondentHandler.DASH_SEPARATOR);
    int[] qNums = new int[st.countTokens()];

    int count = 0;
    while (st.hasMoreTokens())
    {
      qNums[count++] = Integer.parseInt(st.nextToken());
    }

    if (state.getRespondent() == null)
    {
      return qNums;
    }

    // With branching type 1 and no branches defined, filtering is skipped and the full order
    // returned.
    if (state.getSurvey().getBranchingType() == 1
        && state.getSurvey().getBranchList().size() == 0)
    {
      return qNums;
    }

    // take question-filtering into account
    // create new int array with filtered qs excluded
    int[] notFiltered = new int[qNums.length];
    int counter = 0;

    // A question is kept only when getNextUnfilteredAfter returns its own number; order 5-3-4,
    // where that call gives 4 for question 3, becomes [5, 4].
    for (int i=0; i < qNums.length; i++)
    {
      int qNo = qNums[i];
      int nextUnfiltered = state.getRespondent().getNextUnfilteredAfter(qNo);

      if (qNums[i] == nextUnfiltered)
      {
        notFiltered[counter] = qNums[i];
        counter++;
      }
    }

    // create final array
    int[] qNums2 = new int[counter];
    // Copies the kept numbers into an array of exact length.
    for (int j=0; j < counter; j++)
    {
      qNums2[j] = notFiltered[j];
    }

    return qNums2;
  }

    /**
     * The store that the client-side question order methods read and write; without it those
     * methods log a warning and do nothing.
     */
    public void setSurveyData(ParameterStore clientData) {
        state.setPageRenderer(clientData);
    }

    /**
     * Stored on the respondent later when bit 1 of the survey's prevent-method set is on and
     * multiple checks apply.
     */
    public void setIpAddress(String ipAddress) {
        state.setIpAddress(ipAddress);
    }

    private boolean isPanelistKeyValid(long panelistId, String panelistKey)
  {
    // True only when PanelistManager verifies the panelist id with the given key.
    PanelistManager manager = PanelistManager.getInstance();
    if (manager.verifyPanelist(panelistId, panelistKey))
    {
      return true;
    }
    return false;
  }

  private boolean isSurveyModified()
  {
    // Only preview respondents are checked; a live respondent's entry date is not compared.
    if (!state.isPreview())
    {
      return false;
    }

    long lastModified = state.getSurvey().getLastModified();
    long entered = state.getRespondent().getEntryDate();

    if (entered < lastModified)
    {
      return true;
    }
    return false;
  }

  /**
   * Parameter values are String arrays and only the first element counts. "true" or "on", ignoring
   * surrounding spaces, is true, so a checked checkbox posting "on" reads as true and a missing
   * parameter as false.
   */
  private boolean getBooleanParam(String name)
  {
      Object param = state.getVariables().get(name);
    if (param != null)
    {
      String[] params = (String[])param;
      String value = params[0];

      if (value != null && (value.trim().equals("true") || value.trim().equals("on")))
      {
        return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * First value of the parameter, or null when absent; no trimming.
   */
  private String getStringParam(String name)
  {
      Object param = state.getVariables().get(name);
    if (param != null)
    {
      String[] params = (String[])param;
      String value = params[0];

      return value;
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns -1 both when the parameter is missing and when it does not parse; Integer.parseInt
   * does not trim, so " 3" also gives -1.
   */
  private int getIntParam(String name)
  {
    int value = -1;

      Object param = state.getVariables().get(name);

    if (param == null)
    {
      return value;
    }

    String[] params = (String[])param;

    try
    {
      value = Integer.parseInt(params[0]);
    }
    catch (Exception e)
    { //nothing => no answer, stick with -1
    }

    return value;
  }

  /**
   * Uses -2 for missing or unparsable values, leaving -1 free as a value the form can send; the
   * rating question passes the result to setRating unchanged.
   */
  private int getOptionalIntParam(String name)
  {
    int value = -2;

      Object param = state.getVariables().get(name);

    if (param == null)
    {
      return value;
    }

    String[] params = (String[])param;

    try
    {
      value = Integer.parseInt(params[0]);
    }
    catch (Exception e)
    { //nothing => no answer, stick with -2
    }

    return value;
  }

  /**
   * Same rules as getIntParam for a long, with -1 as the fallback.
   */
  private long getLongParam(String name)
  {
    long value = -1;

      Object param = state.getVariables().get(name);

    if (param == null)
    {
      return value;
    }

    String[] params = (String[])param;

    try
    {
      value = Long.parseLong(params[0]);
    }
    catch (Exception e)
    { //nothing => no answer, stick with -1
    }

    return value;
  }

  /**
   * Copies u0, u1 and so on into the respondent's user-data columns of the same index and stores
   * them once if any were found; called only from createNewRespondent.
   */
  private void loadUserData()
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.getUserData(): start (" + state.getRespondentId() + ")");
    }

    boolean saveUserData = false;
    int columnCount = 0;
    String value = Utilities.getParameter(state.getVariables(), RespondentHandler.USER_DATA_PREFIX + columnCount);
    while (value != null)
    {
        state.getRespondent().setUserData(columnCount, value);
      columnCount++;
      saveUserData = true;
      value = Utilities.getParameter(state.getVariables(), RespondentHandler.USER_DATA_PREFIX + columnCount);
    }

    if (saveUserData)
    {
      RespondentManager.storeUserData(state.getRespondentId(), state.getSurvey());
    }


    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.getUserData(): end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * Fills the fields every form must post back, so they are present on the next request whichever
   * path handle takes.
   */
  private void addDefaultHiddenFields()
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addDefaultHiddenFields(): " +
                "start (" + state.getRespondentId() + ")");
    }

    // survey
    String customId = state.getSurvey().getCustomId();
    // A custom survey id is preferred over the numeric one for the s field.
    if (customId != null && !customId.equals(""))
    {
      state.getResponseMap().put(RespondentHandler.SURVEY_PARAM, customId);
    }
    else
    {
      state.getResponseMap().put(RespondentHandler.SURVEY_PARAM, "" + state.getSurveyId());
    }

    // locale
    if (state.getLanguageCode() != null)
    {
      state.getResponseMap().put(RespondentHandler.LANG_PARAM, state.getLanguageCode());
    }

    // action
    state.getResponseMap().put(RespondentHandler.ACTION_PARAM, RespondentHandler.NEXT_ACTION);

    // previous page: when posting
    state.getResponseMap().put(RespondentHandler.PREVIOUS_PAGE_PARAM, "true");

    // test respondent
    state.getResponseMap().put(RespondentHandler.TEST_RESPONDENT_PARAM,
                             getStringParam(TEST_RESPONDENT_PARAM));

    // hide preview notice
    state.getResponseMap().put(RespondentHandler.HIDE_PREVIEW_NOTICE_PARAM,
                             getStringParam(HIDE_PREVIEW_NOTICE_PARAM));

    state.getResponseMap().put(RespondentHandler.DT_PARAM, getStringParam(DT_PARAM));

    // panel id
    state.getResponseMap().put(RespondentHandler.PANELIST_PARAM,
                                 getStringParam(PANELIST_PARAM));
    
    // Interviewer fields are carried only in interviewer mode, so each page keeps that mode.
    if (state.isCompleted()) {
      state.getResponseMap().put(RespondentHandler.INTERVIEWER_PARAM, getStringParam(INTERVIEWER_PARAM));
      state.getResponseMap().put(RespondentHandler.INTERVIEWER_USER_PARAM, getStringParam(INTERVIEWER_USER_PARAM));
      state.getResponseMap().put(RespondentHandler.INTERVIEWER_INDEX_PARAM, getStringParam(INTERVIEWER_INDEX_PARAM));
    }


    // add the user data fields, if any
    int count = 0;
    // User data is HTML-encoded for the form, while loadUserData stores the raw posted values.
    String userDataValue = Utilities.getParameter(state.getVariables(), RespondentHandler.USER_DATA_PREFIX + count);
    while (userDataValue != null)
    {
        state.getResponseMap().put(RespondentHandler.USER_DATA_PREFIX + count,
                                 Util.htmlEncode(userDataValue));
      count++;
      userDataValue = Utilities.getParameter(state.getVariables(), RespondentHandler.USER_DATA_PREFIX + count);
    }

    // add pre-fields, if any
    Set keys = state.getVariables().keySet();
    Iterator i = keys.iterator();
    while (i.hasNext())
    {
      String key = (String)i.next();
      // e.g. pre_q1
      if (key.startsWith("pre_q"))
      {
          state.getResponseMap().put(key, Utilities.getParameter(state.getVariables(), key));
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addDefaultHiddenFields(): end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * Sets a status for the chosen method before checking, so a true result leaves the reason in the
   * status; after a false result startNewRespondent overwrites it. Preview and authentication
   * types other than 1, 2 and 3 need no login.
   */
  private boolean isAuthenticationRequired(String inviteeKey, String password) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.isAuthenticatationRequired(): start (" +
                state.getRespondentId() + ")");
    }

    // accessing a test url; no need to authenticate
    if (state.isPreview()) {
      log.debug("RespondentHandler.isAuthenticatationRequired(): " +
                "no authentication, test respondent (" + state.getRespondentId() + ")");
      return false;
    }

    switch (state.getSurvey().getAuthenticationType())
    {
      case 1:
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.isAuthenticatationRequired(): " +
                    "fixed password (" + state.getRespondentId() + ")");
        }

        state.setStatus(RespondentHandler.STATUS_AUTH_REQUIRED);
        // password required but wrong (or missing) => isAuthentication required
        if (password == null || !password.equals(state.getSurvey().getPassword()))
        {
          return true;
        }
        break;
      }
      case 2:
      {

        if (log.isDebugEnabled()) {
          log.debug("RespondentHandler.isAuthenticatationRequired(): " +
                    "Password assigned by invitation (" +
                    state.getRespondentId() + ")");
        }

        state.setStatus(RespondentHandler.STATUS_INVITEE_NOT_FOUND);

        // invitee id and key must be set
        if (state.getInviteeId() < 0 || inviteeKey == null || inviteeKey.equals(""))
        {
          return true;
        }

        // invitee exists and key is entered correctly
        Invitee invitee = getInvitee(inviteeKey);
        if (invitee == null)  // inviteeKey is not valid
        {
          return true;
        }
        break;
      }
      case 3:
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.isAuthenticatationRequired(): " +
                    "plugin " + state.getRespondentId() + "");
        }

        state.setStatus(RespondentHandler.STATUS_PLUGIN_AUTH);

        // A plugin type with no class name, or with a class that is not an ISurveyLogin plugin,
        // closes the survey and mails the error through reportError.
        String pluginClassname = state.getSurvey().getAuthPluginClass();
        if (pluginClassname == null)
        {
          String err = buildNoPluginMessage();
          throw new SurveyException(err, "survey.closed");
        }

        Plugin plugin = PluginManager.getPlugin(pluginClassname);
        if (plugin == null || !(plugin instanceof ISurveyLogin))
        {
          String err = buildPluginErrorMessage(pluginClassname);
          throw new SurveyException(err, "survey.closed");
        }

        ISurveyLogin pluginService = (ISurveyLogin)plugin;
        // The plugin's login result is inverted: a passed login means no authentication is
        // required.
        boolean result = pluginService.checkLogin(state.getSurveyId(), state.getResources());
        return !result;
      }
      default:;
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.isAuthenticatationRequired(): " +
                "authentication not required (" + state.getRespondentId() + ")");
    }

    return false;
  }

  private boolean isValidReopenKey(String ticket, String reopenKey)
  {

    // Both values are needed; a missing ticket or key makes the key invalid.
    if (ticket == null || reopenKey == null)
    {
      return false;
    }

    // A valid reopen key is the same value as the enc parameter. handle reads the r parameter
    // before calling this, so the id used is the one from the request.
    String validReopenKey = Utilities.encrypt(state.getRespondentId(), ticket);
    // Utilities.isEqual compares the recomputed and posted keys.
    return Utilities.isEqual(validReopenKey, reopenKey);
  }

  /**
   * Returns null when the key is missing, the invitee does not exist in this survey or the key
   * differs; only a persistence error throws.
   */
  private Invitee getInvitee(String inviteeKey) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.getInvitee(): start (" + state.getRespondentId() + ")");
    }

    // retrieve invitation key from the form
    if (inviteeKey == null)
    {
      log.debug("Survey module: inviteeId is set, but key is not entered. " +
                "InviteeId = " + state.getInviteeId());
      return null;
    }

    try {
        Invitee invitee = Invitation.getInvitee(state.getSurveyId(), state.getInviteeId());
        if (invitee == null) {
        return null;
      }

      if (!inviteeKey.equals(invitee.getIdKey()))
      {
        log.debug("Survey module: InviteeKey entered was not the same as the key set in "
                  + "the invitee. InviteeId = " + state.getInviteeId());
        return null;
      }
      return invitee;
    }
    catch (PersistenceException ex) {
      Utilities.logError(null, ex,
                            "RespondentHandler.getInvitee(): " +
                            "could not get invitee from db, " +
                            "inviteeId " + state.getInviteeId() + ", " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurvey().getSurveyId());
      throw new SurveyException("RespondentHandler.getInvitee(): " +
                                "Error getting invitee",
                                "survey.getInviteeError");
    }
  }

  private void checkSurveyOpen() throws SurveyException
  {
    // Called before a respondent is started or created, so a full survey admits no one new.
    if (state.isPreview())
    {
      return;
    }

    // Outside preview, a survey at its maximum responses is treated as closed. The exception carries
    // an empty message.
    if (state.getSurvey().isResponseLimitReached())
    {
      throw new SurveyException("", "survey.closed");
    }
  }

  /**
   * Checks in order lock, survey issues, date window, quota and plugin blocks, and throws on the
   * first that fails; preview skips them all.
   */
  private void checkSurvey(SurveyProxy survey) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.checkSurvey(): " +
                "start (" + state.getRespondentId() + ")");
    }

    if (state.isPreview())
    {
      return;
    }

    if (survey.isLocked())
    {
      throw new SurveyException("HTMLSurvey(): Survey is locked.", "survey.LockException");
    }

    if (survey.hasSurveyIssues())
    {
      throw new SurveyException("HTMLSurvey(): Survey conains errors.", "survey.closed");
    }

    long longTime = TimeUtil.getLongTime();
    // Open only when start date <= now <= stop date, compared on TimeUtil's long time.
    if (longTime < survey.getStartDate() || survey.getStopDate() < longTime)
    {
      throw new SurveyException("HTMLSurvey(): Survey is closed by date.", "survey.closed");
    }

    if (survey.isQuotaFull())
    {
      throw new SurveyException("HTMLSurvey(): Survey is closed due to quota reached.", "survey.closed");
    }

    // all kinds of plugin blocks are checked here.
    ArrayList list = PluginManager.getPluginsByInterface(ISurveyBlock.class.getName());

    for (int i = 0; i < list.size(); i++)
    {
      ISurveyBlock client = (ISurveyBlock)list.get(i);
      boolean blocked = client.isSurveyBlocked(state.getSurveyId());
      if (blocked)
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.checkSurvey(): " +
                    "survey " + state.getSurveyId() + " " +
                    "is blocked by plugin " + client.getClass().getName());
        }

        // A blocking plugin's own message is used, with no message key.
        throw new SurveyException(client.getSurveyBlockedMessage(), null);
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.checkSurvey(): end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * Marks each restriction finished first, then chooses STATUS_REDIRECT when the redirect type is
   * 0 and redirect-after is 1, and STATUS_FINISHED otherwise.
   */
  private void redirectOrEnd(ArrayList multipleSubmissionsRestrictions) throws SurveyException
  {
    notifyListenersFinished(multipleSubmissionsRestrictions);

    // check if we redirect when survey is finished immediately
    if (state.getSurvey().getRedirectType() == 0
        && state.getSurvey().getRedirectAfter() == 1) {
      state.setStatus(RespondentHandler.STATUS_REDIRECT);
    }
    else {
      state.setStatus(RespondentHandler.STATUS_FINISHED);
    }
  }

  /**
   * Same as redirectOrEnd, but also sets the finished flag read by isReady.
   */
  private void finishAndClose(ArrayList multipleSubmissionsRestrictions) throws SurveyException {
    notifyListenersFinished(multipleSubmissionsRestrictions);

    // check if we redirect when survey is finished immediately
    if (state.getSurvey().getRedirectType() == 0
        && state.getSurvey().getRedirectAfter() == 1) {
      state.setStatus(RespondentHandler.STATUS_REDIRECT);
    }
    else {
      state.setStatus(RespondentHandler.STATUS_FINISHED);
    }

    state.setFinished(true);
  }

  private void notifyListenersFinished(ArrayList multipleSubmissionsRestrictions) throws SurveyException
  {
    // Skipped in preview and interviewer modes, and when no restriction list was given.
    if (isMultipleCheckRequired())
    {
      if (multipleSubmissionsRestrictions != null)
      {
        for (int i=0; i<multipleSubmissionsRestrictions.size(); i++)
        {
          ((MultipleRestriction)multipleSubmissionsRestrictions.get(i)).setStatus();
        }
      }
    }
  }

  /**
   *
   * @param ticket
   * @throws LockException
   * @throws SurveyException
   */
  private void createNewRespondent(String ticket) throws LockException, SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.createNewRespondent(): start (" + state.getRespondentId() + ")");
    }

    // Builds a respondent for an id that came with a valid enc but is not yet stored; a closed
    // survey throws first.
    checkSurveyOpen();

    // Preview builds a test respondent; otherwise an invited respondent bound to the invitee and
    // panelist ids.
    if (state.isPreview()) {
      state.setRespondentData(RespondentManager.createTestRespondent(state.getSurvey(), state.getRespondentId()));
    }
    else {
      state.setRespondentData(RespondentManager.createInvitedRespondent(state.getSurvey(),
                                                                             state.getRespondentId(),
                                                                             state.getInviteeId(),
                                                                             state.getPanelistId()));
    }

      // Keeps the ticket from the request, the one the enc was checked against.
      state.getRespondent().setTicket(ticket);
    if (state.isCompleted()) {
      state.getRespondent().setAttribute("Interviewer", getStringParam(INTERVIEWER_PARAM));
    }

    NewLiveRespondentEvent event = new NewLiveRespondentEvent(null);
    event.setSurveyId(state.getSurveyId());
    event.setRespondentId(state.getRespondentId());
    event.setResources(state.getResources());
    // Listeners learn of the new live respondent before user data is loaded.
    EventBusManager.instance().send(event, 0, 10, state.getSurveyId());

    loadUserData();

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.createNewRespondent(): end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * When authentication is needed, it only echoes the invitee id and key so the login form can
   * resend them, and keeps the status isAuthenticationRequired chose. Otherwise it takes a new id
   * from RespondentManager, creates the respondent and puts r, ticket, enc, en and i into the
   * hidden fields.
   */
  private void startNewRespondent(String inviteeKey, String password) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.newRespondent(): start (" + state.getRespondentId() + ")");
    }

    // new respondent, check authentication
    if (isAuthenticationRequired(inviteeKey, password))
    {
      if (state.getInviteeId() > 0) {
          state.getResponseMap().put(RespondentHandler.INVITEE_PARAM, "" + state.getInviteeId());
          state.getResponseMap().put(RespondentHandler.KEY_PARAM, "" + inviteeKey);
      }
      return;
    }

    // get next respondentId
    try
    {
      state.setRespondentId(RespondentManager.getNextRespondentId());
      state.setRespondentData(new Respondent(state.getRespondentId(), state.getSurvey().getSurveyData()));
    }
    catch (PersistenceException ex)
    {
      Utilities.logError(null, ex,
                            "RespondentHandler.newRespondent(): " +
                            "unable to get next respondent id, " +
                            "survey " + state.getSurvey().getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.PersistenceException");
    }

    // A new five-character random ticket; enc and the signed upload key en are both derived from
    // it and the new id.
    String ticket = RandomCodeGenerator.randomCode(5);
    String encrypted = Utilities.encrypt(state.getRespondentId(), ticket);

    state.getResponseMap().put(RespondentHandler.TICKET_PARAM, ticket);
    state.getResponseMap().put(RespondentHandler.RESPONDENT_PARAM, "" + state.getRespondentId());
    state.getResponseMap().put(RespondentHandler.ENCRYPTED_PARAM, encrypted);
    state.getResponseMap().put(RespondentHandler.UPLOAD_KEY_PARAM, Utilities.signTicket(state.getRespondentId(), ticket));
    state.getResponseMap().put(RespondentHandler.INVITEE_PARAM, "" + state.getInviteeId());

    // With sections, the first page starts at section 1 and ends where findNextPageStart(1) says;
    // with none, both indices are -1.
    if (state.getSurvey().getSurveySectionCount() > 0)
    {
        state.setPageIndex(1);
        state.setViewIndex(PageNavigator.findNextPageStart(state.getSurvey(), 1));
    }
    else
    {
        state.setPageIndex(-1);
        state.setViewIndex(-1);
    }

    state.getResponseMap().put(RespondentHandler.FROM_SECTION_PARAM, "" + state.getPageIndex());
    state.getResponseMap().put(RespondentHandler.TO_SECTION_PARAM, "" + state.getViewIndex());
    // Status is set last, after the hidden fields, replacing any authentication status.
    state.setStatus(RespondentHandler.STATUS_RETURN_TO_PAGE);
  }

  /**
   * Same test as isFilteredOut but over a page's question range; a fromQuestion of -1 or a null
   * respondent counts as not filtered. For questions 6 to 9 with 6 filtered and no unfiltered
   * question after it (-1), the page is out.
   */
  private boolean isPageFilteredOut(int fromQuestion, int toQuestion,
                                           Respondent respondent)
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.pageFilteredOut(): start (" + state.getRespondentId() + ")");
    }

    if (respondent == null || fromQuestion == -1)
    {
      return false;
    }

    // case: questionFiltering checked, no questions shown on the page.
    if (fromQuestion > 0 && toQuestion > 0 && respondent.getFilterValue(fromQuestion))
    {
      // find out if there are non-filtered questions in the given range
      int nextQuestion = (respondent).getNextUnfilteredFrom(fromQuestion);
      if (nextQuestion == -1 || nextQuestion > toQuestion)
      {
        // no non filtered questions found
        return true;
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.pageFilteredOut(): end (" + state.getRespondentId() + ")");
    }

    return false;
  }

  /**
   * Walks the page's unfiltered questions from fromQuestion to toQuestion. Each response is built
   * from the parameters by question type, stored on the respondent and announced with a
   * ResponseEvent. Nothing is read when no unfiltered question follows or toQuestion exceeds the
   * question count.
   */
  private void populateRespondent(int fromQuestion, int toQuestion) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.populateRespondent(): start (" +
                state.getRespondentId() + ") " +
                "fromQ = " + fromQuestion + " toQ = " + toQuestion);
    }

    try
    {
      int questionNo = fromQuestion;
      int nextQuestion = state.getRespondent().getNextUnfilteredAfter(questionNo);

      if (nextQuestion > 0 && toQuestion <= state.getSurvey().getQuestionCount())
      {
        questionNo = nextQuestion;
        Question question = null;
        // questionNo > 0 stops the walk once getNextUnfilteredAfter runs out.
        while (questionNo <= toQuestion && questionNo > 0)
        {
          question = state.getSurvey().getQuestionAt(questionNo);
          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.populateRespondent(): " +
                      "getting data for question " + questionNo + " " +
                      "(" + state.getRespondentId() + ")");
          }

          // A question number without a question throws as a persistence error.
          if (question == null)
          {
            throw new SurveyException("Question " + questionNo + " in survey " +
                                      state.getSurveyId() + " is not found.", "survey.PersistenceException");
          }

          Response response = null;

          switch (question.getQuestionType())
          {
            case 0:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = no type (" + state.getRespondentId() + ")");
              }

              // A question without a type gets a response only for its tag fields, free text or
              // uploads, which the common part below fills.
              if (question.getTagFieldCount() > 0 ||
                  question.isFreeTextOn() ||
                  (question.getUploadTypes() != null &&
                   question.getUploadTypes().size() > 0)
                  )
              {
                response = state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              break;
            }

            case Question.QUESTION_RATING:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = rating (" + state.getRespondentId() + ")");
              }

              RatingResponse rResponse = null;
              if (state.getRespondent() != null)
              {
                rResponse = (RatingResponse)state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              String inputName = HTMLSurveyUtils.getRatingInputName(questionNo);
              // Missing or non-numeric ratings become -2.
              int value = getOptionalIntParam(inputName);
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "ratingValue from request: " + value + ", " +
                          "question number: " + questionNo + " (" + state.getRespondentId() + ")");
              }
              rResponse.setRating(value);
              response = rResponse;
              break;
            }

            case Question.QUESTION_NUMERIC:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = numeric (" + state.getRespondentId() + ")");
              }

              NumericResponse nResponse = null;
              if (state.getRespondent() != null)
              {
                nResponse = (NumericResponse)state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              String inputName = HTMLSurveyUtils.getNumericInputName(questionNo);
              ResponseValue responseValue = new ResponseValue();
              // The raw text is kept, or null when absent; checking it is left to validation.
              String answer = Utilities.getParameter(state.getVariables(), inputName);
              responseValue.setTextValue(answer);

              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "numeric text value: " + answer + ", " +
                          "question number: " + questionNo + " (" + state.getRespondentId() + ")");
              }
              nResponse.setNumericValue(responseValue);
              response = nResponse;
              break;
            }

            case Question.QUESTION_MULTIPLE:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = multiple choice (" + state.getRespondentId() + ")");
              }

              QuestionMultiple multiple = (QuestionMultiple)question;
              MultipleResponse mResponse = null;
              if (state.getRespondent() != null)
              {
                mResponse = (MultipleResponse)state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              // Cleared first so options left unchecked on this submission do not keep earlier
              // selections.
              mResponse.clearOptionValues();

              if (!multiple.getMultipleOn())
              {
                String inputName = HTMLSurveyUtils.getMultipleOneSelectionInputName(questionNo);
                // -1 for a missing or non-numeric choice leaves no option selected.
                int value = getIntParam(inputName);
                if (value != -1)
                {
                  if (log.isDebugEnabled())
                  {
                    log.debug("RespondentHandler.populateRespondent(): " +
                              "multiple choice value: " + value + ", " +
                              "question number: " + questionNo + " (" + state.getRespondentId() + ")");
                  }

                  mResponse.setOptionValue(value, true);
                }
              }
              else
              {
                // One checkbox parameter per option; missing ones count as not selected.
                for (int optionNo = 0; optionNo < multiple.getOptionCount(); optionNo++)
                {
                  String inputName = HTMLSurveyUtils.getMultipleInputName(questionNo, optionNo);
                  boolean selected = getBooleanParam(inputName);
                  mResponse.setOptionValue(optionNo, selected);
                }
              }

              // add other option, if available
              if (multiple.getOptionCount() > 0
                  && multiple.getOption(multiple.getOptionCount() - 1).getHasField())
              {
                ResponseValue responseValue = new ResponseValue();
                String inputName = HTMLSurveyUtils.getMultipleOtherInputName(questionNo);
                String answer = Utilities.getParameter(state.getVariables(), inputName);

                responseValue.setTextValue(answer);

                if (log.isDebugEnabled())
                {
                  log.debug("RespondentHandler.populateRespondent(): " +
                            "multiple choice text value: " + answer + ", " +
                            "question number: " + questionNo + " (" + state.getRespondentId() + ")");
                }

                mResponse.setOtherValue(multiple.getOptionCount() - 1, responseValue);
              }
              response = mResponse;
              break;
            }

            case Question.QUESTION_MATRIX:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = matrix (" + state.getRespondentId() + "), " +
                          "qNo: " + questionNo);
              }

              QuestionMatrix matrixQuestion = (QuestionMatrix)question;
              MatrixResponse matrixResponse = null;
              if (state.getRespondent() != null)
              {
                matrixResponse = (MatrixResponse)state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              // Cleared first so only cells posted now carry values.
              matrixResponse.clearCellValues();

              // individual cells
              QuestionMatrixCell[][] cells = matrixQuestion.getCells();
              // x runs over columns and y over rows, matching cells[x][y].
              for (int x=0; x<matrixQuestion.getColumnCount(); x++)
              {
                for (int y=0; y<matrixQuestion.getRowCount(); y++)
                {
                  String inputName = HTMLSurveyUtils.getMatrixInputName(questionNo, x, y);
                  String text = Utilities.getParameter(state.getVariables(), inputName);
                  QuestionMatrixCell cell = cells[x][y];

                  if (text == null && cell != null &&
                      cell.getType() != QuestionMatrixCell.CHECKBOX &&
                      cell.getType() != QuestionMatrixCell.RADIO)
                  {
                    // unset checkbox or radio button cells stay null, other input cells get ""
                    if (cell.isInputCell())
                    {
                      text = "";
                    }
                  }

                  if (text != null)  // null means not set
                  {
                    ResponseValue responseValue = new ResponseValue();
                    // A type 3 cell records an empty value with no text.
                    if (cells[x][y].getType() == 3)
                    {
                      matrixResponse.setCellValue(x, y, responseValue);
                    }
                    else
                    {
                      responseValue.setTextValue(text);
                      matrixResponse.setCellValue(x, y, responseValue);
                    }
                  }
                }
              }

              // groups
              QuestionMatrixGroup[] matrixGroups = matrixQuestion.getGroups();
              for (int i = 0; i < matrixGroups.length; i++)
              {
                QuestionMatrixGroup group = matrixGroups[i];

                // A type 3 group posts one choice for the whole group and a type 1 group one
                // choice per row. Each value has the form x_y, so "2_4" sets column 2, row 4; a
                // value without an underscore or with non-numeric parts throws.
                if (group.getGroupType() == 3)
                {
                  String inputName = HTMLSurveyUtils.getMatrixGroupIntersectionInputName(questionNo, group.getStartx(), group.getStarty());
                  String selectedRadio = Utilities.getParameter(state.getVariables(), inputName);

                  if (selectedRadio != null)
                  {
                    ResponseValue responseValue = new ResponseValue();
                    int index = selectedRadio.indexOf("_");

                    matrixResponse.setCellValue(Integer.parseInt(selectedRadio.substring(0, index)),
                                           Integer.parseInt(selectedRadio.substring(index + 1)),
                                           responseValue);
                  }
                }
                else if (group.getGroupType() == 1)
                {
                  for (int y = group.getStarty(); y <= group.getEndy(); y++)
                  {
                    String inputName = HTMLSurveyUtils.getMatrixGroupOnePerRowInputName(questionNo, group.getStartx(), group.getStarty(), y);
                    String selectedRadio = Utilities.getParameter(state.getVariables(), inputName);

                    if (selectedRadio != null)
                    {
                      ResponseValue responseValue = new ResponseValue();
                      int index = selectedRadio.indexOf("_");

                      matrixResponse.setCellValue(Integer.parseInt(selectedRadio.substring(0, index)),
                                             Integer.parseInt(selectedRadio.substring(index + 1)),
                                             responseValue);
                    }
                  }
                }
              } // groups end

              response = matrixResponse;
              break;
            } // matrix

            case Question.QUESTION_DROPDOWN:
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "question type = dropdown (" + state.getRespondentId() + ")");
              }

              DropdownResponse dropdownResponse = null;
              if (state.getRespondent() != null)
              {
                dropdownResponse = (DropdownResponse)state.getRespondent().loadResponse(questionNo, state.getSurvey());
              }

              String inputName = HTMLSurveyUtils.getDropdownInputName(questionNo);
              String[] params = (String[])state.getVariables().get(inputName);

              // Cleared, then each non-empty posted value is set in turn.
              dropdownResponse.clearSelectedValue();

              if (params != null)
              {
                for (int i = 0; i < params.length; i++)
                {
                  String value = params[i];
                  if (value != null && !value.equals(""))
                  {
                    dropdownResponse.setSelectedValue(value);

                    if (log.isDebugEnabled())
                    {
                      log.debug("RespondentHandler.populateRespondent(): " +
                                "question type = dropdown (" + state.getRespondentId() + "), " +
                                "value: " + params[i] + ", " +
                                "qNo: " + questionNo);
                    }
                  }
                }
              }

              response = dropdownResponse;
              break;
            }
            default:;
          }

          // Parts common to every typed response: essay tag fields, free text and uploaded files.
          if (response != null)
          {
            ResponseValue responseValue = null;
            // add essay-tags' answers, if any
            if (question.getTagFieldCount() > 0)
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "getting essay fields response for question " + questionNo);
              }

              for (int i = 0; i < question.getTagFieldCount(); i++)
              {
                QuestionTagField tagField = question.getTagFieldAt(i);
                String inputName = HTMLSurveyUtils.getEssayInputName(questionNo, i);
                responseValue = new ResponseValue();

                String answer = Utilities.getParameter(state.getVariables(), inputName);
                responseValue.setTextValue(answer);

                // A checkbox tag field with any posted value becomes a type 0 value with no text;
                // when not posted it is null.
                if (tagField.getTagFieldType() == QuestionTagField.CHECKBOX)
                {
                  if (responseValue.getTextValue() != null)
                  {
                    responseValue.setTextValue(null);
                    responseValue.setType(0);
                  }
                  else
                  {
                    responseValue = null;
                  }
                }
                response.setTagFieldValue(i, responseValue);
              }
            }

            // add free text, if available
            if (question.isFreeTextOn())
            {
              if (log.isDebugEnabled())
              {
                log.debug("RespondentHandler.populateRespondent(): " +
                          "setting free text response (" + state.getRespondentId() + ")");
              }

              String inputName = HTMLSurveyUtils.getFreeTextInputName(questionNo);
              String answer = Utilities.getParameter(state.getVariables(), inputName);
              responseValue = new ResponseValue();
              // Missing free text is stored as "", so a cleared field replaces the earlier answer.
              if (answer != null)
              {
                responseValue.setTextValue(answer);
              }
              else
              {
                responseValue.setTextValue("");
              }

              response.setFreeTextValue(responseValue);
            }

            // add uploaded files, if available
            if (question.getUploadTypes() != null &&
                question.getUploadTypes().size() > 0)
            {
              String inputName = HTMLSurveyUtils.getUploadInputName(questionNo);
              // The upload parameter lists one temp folder name per file; the names are set on the
              // response before the files are moved.
              String[] uploadedFileFolders = (String[])state.getVariables().get(inputName);

              response.setUploadedFiles(uploadedFileFolders, state.getRespondentId());
              if (uploadedFileFolders != null && uploadedFileFolders.length > 0)
              {
                handleUploadedFiles(response, questionNo, uploadedFileFolders);
              }
            }

            // The response is set even when unchanged, and listeners are then told which question
            // changed.
            state.getRespondent().setResponse(questionNo, response);

            // notify listeners
            if (log.isDebugEnabled())
            {
              log.debug("RespondentHandler.populateRespondent(): " +
                        "send ResponseEvent to listeners (" + state.getRespondentId() + ")");
            }

            ResponseEvent event = new ResponseEvent(null);
            event.setSurveyId(state.getSurveyId());
            event.setQuestionNo(questionNo);
            event.setRespondentId(state.getRespondentId());
            EventBusManager.instance().send(event, 0, 5, state.getSurveyId());
          }
          // Marks the question just read as current before moving to the next unfiltered question
          // after it.
          state.getRespondent().setCurrentResponse(questionNo);
          questionNo++;
          nextQuestion = state.getRespondent().getNextUnfilteredAfter(questionNo);
          questionNo = nextQuestion;
        }
      }

      // no question left and no to-question: reset current response
      if (nextQuestion == 0 && toQuestion == -1)
      {
        state.getRespondent().setCurrentResponse(0);
      }
    }
    catch (PersistenceException ex)
    {
      Utilities.logError(null, ex,
                            "RespondentHandler.populateRespondent(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.PersistenceException");
    }
    catch (ResponseException ex)
    {
      Utilities.logError(null, ex,
                            "RespondentHandler.populateRespondent(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.ResponseCreationException");
    }
    catch (IOException ex) {
      // I/O errors come from moving uploaded files and map to survey.IOException.
      Utilities.logError(null, ex,
                            "RespondentHandler.populateRespondent(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(ex.getMessage(), "survey.IOException");
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.populateRespondent(): " +
                "end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * Moves each uploaded file from its temp folder into the respondent's question folder; nothing
   * moves in preview. Only the first file listed in each folder is taken, and the folder is
   * deleted once empty.
   */
  private void handleUploadedFiles(Response response,
                                          int questionNo,
                                          String[] uploadedFileFolders) throws IOException
  {
        if (state.isPreview()) {
        return;
      }

      for (int i = 0; i < uploadedFileFolders.length; i++)
      {
        // An empty name means no file for that slot.
        if (Utilities.isNullOrEmpty(uploadedFileFolders[i]))
        {
          continue;  // not uploaded
        }

        // 1) Find out if there is a folder for this file in the default temp dir
        File tempDir = FileManager.getUploadTempFolder();
        File uploadDir = new File(tempDir, uploadedFileFolders[i]);
        // Canonical paths resolve names such as .. first, so a name pointing at the temp folder
        // itself or outside it is skipped.
        if (!isSubFolderOf(tempDir, uploadDir))
        {
          // folder is not within the temp dir
          continue;
        }
        if (uploadDir.exists() == false || uploadDir.isDirectory() == false)
        {
          // folder does not exist
          continue;
        }

        // 2) There should be 1 file in the folder, move to target folder
        String[] fileNames = uploadDir.list();

        if (fileNames != null && fileNames.length > 0) {
          // Move the upload to the respondent's folder
          File sourceFile = new File(uploadDir, fileNames[0]);
          // The size is read before the move, from the temp file.
          long fileSize = sourceFile.length();

          // Check file type and compare it to extension
          long timeToCheck = System.currentTimeMillis();
          Tika tika = new Tika();
          String mimetype = null;

          try {
            // The content type comes from Tika's detection; a detection error leaves it null and
            // the move still happens.
            mimetype = tika.detect(sourceFile);

            if (Utilities.isNullOrEmpty(mimetype)) {
              log.warn("File type for " + sourceFile.getAbsolutePath() + " not found.");
            }
            log.info("RespondentHandler.handleUploadedFiles: File type for " + sourceFile.getAbsolutePath() +
                     ": " + mimetype + " (time: " + (System.currentTimeMillis() - timeToCheck) + " ms).");
          }
          catch (IOException e) {
            Utilities.logError(null, e, "Could not detect file type for file " + sourceFile.getAbsolutePath());
          }

          File targetFolder = FileManager.getQuestionFolder(state.getSurveyId(),
                                                                 state.getRespondentId(), questionNo);
          File targetFile = new File(targetFolder, fileNames[0]);
          // An existing file with the same name is replaced.
          if (targetFile.exists()) {
            targetFile.delete();
          }
          sourceFile.renameTo(targetFile);

          // Set file metadata to respondent
          UploadedFile upfile = response.getUploadedFile(uploadedFileFolders[i], state.getRespondentId());
          long uploadTime= System.currentTimeMillis();
          // The extension check uses the original file name; a match marks a new entry "ok",
          // otherwise "unknown".
          boolean matching = FileManager.isExtensionMatchingMimetype(sourceFile.getName(), mimetype);

          // An entry already on the response only gets its size updated.
          if (upfile == null) {
            upfile = new UploadedFile(fileNames[0], mimetype, fileSize, matching ? "ok" : "unknown", uploadTime);
            response.addUploadedFile(upfile);
          }
          else
          {
            upfile.setFileSize(fileSize);
          }

          // Notify listeners
          RespondentFileUploadedEvent event = new RespondentFileUploadedEvent(null,
                  state.getSurveyId(), state.getRespondentId(), questionNo, uploadTime,
                  fileNames[0], fileSize);
          event.setSurveyId(state.getSurveyId());
          event.setRespondentId(state.getRespondentId());
          EventBusManager.instance().send(event, 0, 16, state.getSurveyId());

          // Send file info to cluster members
          if (SystemGlobals.hasEnterpriseFeatures()) {
            String fileUrl = FileManager.buildFileUrl(fileNames[0], state.getSurveyId(),
                                                           state.getRespondentId(),
                                                           questionNo);

            long checksum = FileManager.getCrc32Checksum(targetFile);
            ClusterMember.getInstance()
                .castUploadFile(fileUrl, checksum + "");
          }

        }


        // 3) Delete the folder
        Path p = Paths.get(uploadDir.getAbsolutePath());
        // The temp folder is removed only when empty, so not when a second file remains in it.
        if (FileUtil.isEmptyDirectory(p))
        {
          Files.delete(p);
        }

      }
  }

  /**
   * True only for a strict descendant: with base /tmp/up, /tmp/up/abc is true, /tmp/up itself
   * false, and /tmp/upload false, since Path.startsWith compares whole name elements.
   */
  private static boolean isSubFolderOf(File baseFolder, File folder) throws IOException
  {
    Path basePath = baseFolder.getCanonicalFile().toPath();
    Path folderPath = folder.getCanonicalFile().toPath();
    return folderPath.startsWith(basePath) && !folderPath.equals(basePath);
  }

  /**
   * Sends a resumed respondent to the page holding its last answer; branching is prepared first so
   * the filter is current.
   */
  private void prepareReturning(String ticket, boolean validReopenEntered)
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.prepareRespondentReturning(): start (" + state.getRespondentId() + ")");
    }

      BranchEngine.prepareBranch(state.getSurvey(), state.getRespondent());
      logIncludedQuestions("prepareRespondentReturning()");

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.prepareRespondentReturning(): " +
                "respondent=" + state.getRespondentId() + ", " +
                "lastResponse=" + state.getRespondent().getLastResponse() + ", " +
                "nextQuestion=" + state.getRespondent().getNextQuestion());
    }

      // The enc hidden field is rebuilt from the given ticket.
      state.getResponseMap().put(RespondentHandler.ENCRYPTED_PARAM, Utilities.encrypt(state.getRespondentId(),
                                                                                  ticket));

    int currentResponse = state.getRespondent().getLastResponse();

    // With no last response, or with a valid reopen key, the respondent restarts at question 1.
    currentResponse = (currentResponse > 0 ? currentResponse : 1);

    if (validReopenEntered)
    {
      currentResponse = 1;
    }

    // For example, a last response of 7 in section 3 shows the page that ends at findNextPageStart
    // for section 3 and begins at findPreviousPageStart of that end; a negative end falls back to
    // 1.
    int currentSectionIndex = state.getSurvey().getSurveySectionByQuestionNo(currentResponse);
      state.setViewIndex(PageNavigator.findNextPageStart(state.getSurvey(), currentSectionIndex));

    if (state.getViewIndex() < 0)
    {
        state.setViewIndex(1);
    }

      state.setPageIndex(PageNavigator.findPreviousPageStart(state.getSurvey(), state.getViewIndex()));

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.prepareRespondentReturning(): " +
                "respondent=" + state.getRespondentId() + ", " +
                "currentResponse=" + currentResponse + ", " +
                "fromSection=" + state.getPageIndex() + ", " +
                "toSection=" + state.getViewIndex());
    }

      state.getResponseMap().put(RespondentHandler.FROM_SECTION_PARAM, "" + state.getPageIndex());
      state.getResponseMap().put(RespondentHandler.TO_SECTION_PARAM, "" + state.getViewIndex());

      state.setStatus(RespondentHandler.STATUS_RETURN_TO_PAGE);

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.prepareRespondentReturning(): end (" + state.getRespondentId() + ")");
    }
  }


  /**
   * Returns true once the mail is handed to EmailManager. A missing or invalid email sets the
   * invalid-email message, STATUS_SAVED and the same section range; preview sets
   * STATUS_TEST_NO_LINK. Otherwise a new ticket replaces the respondent's, so only the emailed
   * link carries the current ticket.
   */
  private boolean sendReturnLink(Map parameters) throws SurveyException
  {

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.sendReturnLink(): " +
                "start (" + state.getRespondentId() + ")");
    }

    try
    {
      // The language version of the survey supplies the texts, falling back to the base survey.
      SurveyProxy survey = state.getSurvey().getSurveyByLanguage(state.getLanguageCode());
      if (survey == null)
      {
        survey = state.getSurvey();
      }

      RespondentInvite invite = new RespondentInvite(state.getSurvey(), state.getRespondentId(), parameters, state.getInviteeId());

      state.setRedirectUrl(Utilities.getParameter(parameters, "email"));
      if (state.getRedirectUrl() == null || !Utilities.isValidEmail(state.getRedirectUrl())) {
        state.setClientName(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyComebackInvalidEmailString()));
        state.setStatus(RespondentHandler.STATUS_SAVED);
        state.setViewIndex(getIntParam(RespondentHandler.TO_SECTION_PARAM));
        state.setPageIndex(getIntParam(RespondentHandler.FROM_SECTION_PARAM));

          state.getResponseMap().put(RespondentHandler.FROM_SECTION_PARAM, "" + state.getPageIndex());
          state.getResponseMap().put(RespondentHandler.TO_SECTION_PARAM, "" + state.getViewIndex());
        return false;
      }
      else if (state.isPreview()) {
          state.setStatus(RespondentHandler.STATUS_TEST_NO_LINK);
        return false;
      }

      String ticket = RandomCodeGenerator.randomCode(5);
        state.getRespondent().setTicket(ticket);

      StringBuffer body = new StringBuffer();
      String title = PipingProcessor.processPiping(invite, survey.getHeadingPiping());
      String name = "\"" + title + "\"";
      // The {0} placeholder in the piped mail body is replaced with the quoted, piped survey
      // heading.
      body.append(Utilities.replaceAll(PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyComebackEmailBodyString()), "\\{0\\}", name));
      body.append("<br><br>");

      StringBuffer returnLink = new StringBuffer();

      // Link parts are appended with &, so the base URL is expected to carry a query string
      // already.
      returnLink.append(state.getSurveyUrl());
      if (state.getInviteeId() > 0) {
        returnLink.append("&").append(INVITEE_PARAM).append("=").append(state.getInviteeId());
      }
      returnLink.append("&").append(RESPONDENT_PARAM).append("=").append(state.getRespondentId());
      returnLink.append("&").append(TICKET_PARAM).append("=").append(ticket);
      returnLink.append("&amp;").append(LANG_PARAM).append("=").append(state.getLanguageCode());
      returnLink.append("&").append(PANELIST_PARAM).append("=").append(state.getPanelistId());

      body.append("<a href='");
      body.append(returnLink.toString());
      body.append("'>");
      body.append(returnLink.toString());
      body.append("</a>");

      // Sender address and name come from Utilities for this survey and recipient.
      String returnAddress = Utilities.getReturnAddress(state.getSurveyId(), state.getRedirectUrl());
      String returnName = Utilities.getReturnName(state.getSurveyId(), returnAddress);

      EmailManager sender = new EmailManager(SystemGlobals.getCharacterEncoding());
      EmailRecipient[] to = new EmailRecipient[1];

      try {
        // The recipient's address also serves as display name.
        to[0] = new EmailRecipient(state.getRedirectUrl(), state.getRedirectUrl(), SystemGlobals.getCharacterEncoding());
      }
      catch (Exception e) {
        log.warn("RespondentHandler.sendReturnLink() unable to send email to " + state.getRedirectUrl() + ":" + e.toString());
      }

      String subject = PipingProcessor.processPiping(invite, survey.getSurveyTexts().getSurveyComebackEmailSubjectString());
      String msgStr = body.toString();

      // adding return message customization by event
      SurveySaveEvent event = new SurveySaveEvent(null);
      event.setSurveyId(state.getSurveyId());
      event.setRespondentId(state.getRespondentId());
      event.setSurveyReturnMessage(msgStr);
      // Listeners may rewrite the message, which is read back from the event.
      EventBusManager.instance().send(event, 0, 9, state.getSurveyId());
      msgStr = event.getSurveyReturnMessage();
      // The respondent with the new ticket is stored before the mail is sent, so the stored ticket
      // matches the link.
      storeResponses(true, true);
      sender.sendEmail(returnName, returnAddress, to, subject, msgStr, "text/html");

      state.setStatus(RespondentHandler.STATUS_LINK_SENT);
    }
    catch (Exception e)
    {
      Utilities.logError(null, e,
                            "RespondentHandler.sendReturnLink(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      // Any failure in building, storing or sending is logged and rethrown with key
      // survey.errorOccurred.
      throw new SurveyException(e.getMessage(), "survey.errorOccurred");
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.sendReturnLink(): end (" + state.getRespondentId() + ")");
    }
    return true;
  }

  /**
   * Respondents that RespondentManager reports not active are not written; such a respondent is
   * completed, announced and dropped from the cache when no question remains and Finish was
   * clicked. Others are stored when saveLater is set and updated otherwise.
   */
  private void storeResponses(boolean saveAll, boolean saveLater) throws SurveyException {
    if (!RespondentManager.isRespondentActive(state.getRespondent())) {

      if (state.getRespondent().getNextQuestion() < 0) {
        if (state.getRespondent().getFinishClicked()) {

          state.getRespondent().setCompletedDate(TimeUtil.getLongTime());

          TransientRespondentCompleteEvent event = new TransientRespondentCompleteEvent(null);
          event.setSurveyId(state.getSurveyId());
          event.setRespondentId(state.getRespondentId());
          EventBusManager.instance().send(event, 0, 7, state.getSurveyId());

          RespondentManager.evictRespondentFromCache(state.getRespondentId());
        }
      }

      log.debug("RespondentHandler.storeResponses(): do not store responses, this is a not storable, respondentId " +
                state.getRespondentId());
      return;
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.storeResponses(): start (" + state.getRespondentId() + ")");
    }


    try {
      try {
        if (saveLater) {
          if (log.isDebugEnabled()) {
            log.debug("RespondentHandler.storeResponses(): store respondent " + state.getRespondentId() + ", last response " + state.getRespondent().getLastResponse() + ", storeStart = " + state.getRespondent().getFirstAnswered() + ", storeStop = " + state.getRespondent().getLastAnswered());
          }
          RespondentManager.storeLiveRespondent(state.getSurvey(), state.getRespondentId());

        }
        else {
          if (log.isDebugEnabled()) {
            log.debug("RespondentHandler.storeResponses(): update respondent " + state.getRespondentId() + ", last response " + state.getRespondent().getLastResponse() + ", storeStart = " + state.getRespondent().getFirstAnswered() + ", storeStop = " + state.getRespondent().getLastAnswered());
          }
          RespondentManager.updateLiveRespondent(state.getRespondent(), state.getSurvey());
        }
      }
      catch (PersistenceException pex) {
        reportError(pex.getMessage());
        Utilities.logError(null, pex,
                              "RespondentHandler.storeResponses(): " +
                              "respondent " + state.getRespondentId() + ", " +
                              "survey " + state.getSurveyId());

        // A persistence error is mailed through reportError and logged, and rethrown only when
        // error visibility is not 0; that SurveyException is caught by the outer handler and
        // rethrown with the same key.
        if (SystemGlobals.getErrorVisibility() != 0) {
          throw new SurveyException(pex.getMessage(), "survey.saveResponseError");
        }
      }
    }
    catch (Exception e) {
      Utilities.logError(null, e,
                            "RespondentHandler.storeResponses(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(e.getMessage(), "survey.saveResponseError");
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.storeResponses(): end (" + state.getRespondentId() + ")");
    }
  }

  /**
   * Validates each answered, unfiltered question in fromQuestion..toQuestion against the language
   * version of the survey. Every question is checked, even after a failure, and the result is true
   * only when all passed.
   */
  private boolean validateResponses(int fromQuestion, int toQuestion) throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.validateResponses(): start (" + state.getRespondentId() + ")");
    }

    Response response = null;
    boolean dataWasValid = true;
    SurveyProxy survey = state.getSurvey();
    if (state.getLanguageCode() != null)
    {
      survey = state.getSurvey().getSurveyByLanguage(state.getLanguageCode());
      if (survey == null)
      {
        survey = state.getSurvey();
      }
    }

    int questionCounter = state.getRespondent().getNextUnfilteredAfter(fromQuestion);

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.validateResponses(): " +
                "first question responded to: " + questionCounter + " (" + state.getRespondentId() + ")");
    }

    boolean partialValidation = false;
    // Save, back and language change accept incomplete pages through partial validation.
    if (state.getRespondent().isLocked() ||
        state.getRespondent().isStarted() ||
        state.getRespondent().isEnded())
    {
      partialValidation = true;
    }

    try
    {
      while (questionCounter <= toQuestion && questionCounter > 0)
      {
        Question question = survey.getQuestionAt(questionCounter);
        // Unanswered questions are skipped.
        if (state.getRespondent().hasResponse(questionCounter))
        {
          response = state.getRespondent().loadResponse(questionCounter, survey);
          boolean validated = question.validate(response, partialValidation);
          if (log.isDebugEnabled())
          {
            log.debug("RespondentHandler.validateResponses(): " +
                      "qNo " + questionCounter + " validated: " + validated + " (" + state.getRespondentId() + ")");
          }

          dataWasValid = (dataWasValid && validated);
        }
        questionCounter ++;
        // Same walk as populateRespondent: step past the current question and take the next
        // unfiltered one; a value of 0 or below ends the loop.
        questionCounter = state.getRespondent().getNextUnfilteredAfter(questionCounter);
      }
    }
    catch (PersistenceException e)
    {
      Utilities.logError(null, e,
                            "RespondentHandler.validateResponses(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(e.getMessage(), "survey.errorOccurred");
    }
    catch (ResponseException e)
    {
      Utilities.logError(null, e,
                            "RespondentHandler.validateResponses(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(e.getMessage(), "survey.errorOccurred");
    }
    catch (ValidatorException e)
    {
      Utilities.logError(null, e,
                            "RespondentHandler.validateResponses(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(e.getMessage(), "survey.errorOccurred");
    }
    catch (Exception e)
    {
      // Any other exception is also reported as errorOccurred.
      Utilities.logError(null, e,
                            "RespondentHandler.validateResponses(): " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException(e.getMessage(), "survey.errorOccurred");
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.validateResponses(): end (" + state.getRespondentId() + ")");
    }
    return dataWasValid;
  }

  private boolean isEncryptionValid(long respondentId, String encryptedKey, String ticket)
  {
    // Both values must be present; the key is recomputed from the id and ticket and compared with
    // equals.
    if (encryptedKey == null || ticket == null)
    {
      return false;
    }

    String key = Utilities.encrypt(respondentId, ticket);
    if (encryptedKey.equals(key))
    {
      return true;
    }
    return false;
  }

  private boolean isTicketValid(String ticket)
  {
    // False when there is no ticket or no loaded respondent.
    if (ticket == null || state.getRespondent() == null)
    {
      return false;
    }

    if (!ticket.equals(state.getRespondent().getTicket()))
    {
      return false;
    }
    return true;
  }

  private boolean checkMultipleSubmissions(ArrayList multipleSubmissionsRestrictions) throws SurveyException
  {
    // True when checks are off or no list was given; false as soon as one restriction reports a
    // multiple submission.
    if (!isMultipleCheckRequired())
    {
      return true;
    }

    if (multipleSubmissionsRestrictions != null)
    {
      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.handle(): respondent " + state.getRespondentId() +
                  ": check multiple submission status");
      }

      for (int i=0; i<multipleSubmissionsRestrictions.size(); i++)
      {
        if (((MultipleRestriction)multipleSubmissionsRestrictions.get(i)).checkMultiple())
        {
          return false;
        }
      }
    }
    return true;
  }

  private void resetMultipleStatus(ArrayList multipleSubmissionsRestrictions, String reopenKey) throws SurveyException
  {
    // Recomputes the reopen key from the stored ticket and resets each restriction when it
    // matches; checks are off in preview and interviewer modes.
    if (!isMultipleCheckRequired())
    {
      return;
    }

    String ticket = state.getRespondent().getTicket();
    String key = Utilities.encrypt(state.getRespondentId(), ticket);

    if (reopenKey.equals(key))
    {
      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.handle(): respondent " + state.getRespondentId() +
                  ": valid reopen key is found, reset multiple status.");
      }

      for (int i=0; i<multipleSubmissionsRestrictions.size(); i++)
      {
        ((MultipleRestriction)multipleSubmissionsRestrictions.get(i)).resetStatus();
      }

      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.handle(): respondent " + state.getRespondentId() +
                  ": generate new ticket after multiple submission status reset.");
      }
    }
  }

  /**
   * send error notification to system administrator, at most once an hour
   */
  private void reportError(String errorMsg) {
      long currentTime = TimeUtil.getLongTime();
      long hourMillis = 60 * 60 * 1000; // hour
      // Mails the support address only when at least an hour has passed since the time recorded in
      // SystemGlobals, then records a new time; an error 30 minutes after the last mail is
      // skipped, one two hours later is sent.
      if (currentTime-SystemGlobals.getStartTime() < hourMillis) {
      return;
    }

    String characterSet = SystemGlobals.getCharacterEncoding();
    String supportAddress = SystemGlobals.getEmailForErrors();

    // update timestamp before sending
    SystemGlobals.recordStartTime();
    Utilities.sendErrorEmail(supportAddress, errorMsg, characterSet);
  }

  /**
   * On a submission the posted section orders are carried over unchanged; on a fresh entry without
   * a respondent id an order is generated for each section 1..n. A returning respondent gets its
   * orders later from client data or on demand.
   */
  private void addSectionQuestionOrders(boolean goingBack)
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addSectionQuestionOrders(): start");
    }

    if (goingBack)
    {
        Set keys = state.getVariables().keySet();
      Iterator i = keys.iterator();
      while (i.hasNext())
      {
        String key = (String)i.next();
        if (key.startsWith(RespondentHandler.SECTION_PREFIX))
        {
            String value = Utilities.getParameter(state.getVariables(), key);
            state.getResponseMap().put(key, value);
        }
      }
    }
    else if (state.getRespondentId() < 0)
    {
        ArrayList sections = state.getSurvey().getSurveySections();
      for (int i=0; i<sections.size(); i++)
      {
        addQuestionOrder(i+1);
      }
    }

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addSectionQuestionOrders(): end");
    }
  }

  /**
   * Questions 4 to 6 in a fixed-order section give offsets 0, 1, 2, shifted to "4-5-6"; a random
   * section permutes the offsets first, giving for example "6-4-5".
   */
  private void addQuestionOrder(int sectionIndex)
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addQuestionOrder(" + sectionIndex + "): start");
    }
    String key = RespondentHandler.SECTION_PREFIX + sectionIndex;
    SurveySection section = state.getSurvey().getSectionAt(sectionIndex);
    int from = section.getFromQuestion();
    int to = section.getToQuestion();

    int[] qNums = new int[(to-from)+1];
    if (section.getRandomQuestionOrder())
    {
      qNums = Utilities.getRandomOrder(to - from + 1);
    }
    else
    {
      for (int i=0; i<(to-from)+1; i++)
      {
        qNums[i] = i;
      }
    }

    // add from number
    for (int i=0; i<qNums.length; i++)
    {
      qNums[i] = qNums[i] + from;
    }

    // create link-param value
    String idListStr = "";
    for (int i=0; i<qNums.length; i++)
    {
      idListStr += qNums[i];
      if (i<qNums.length-1)
      {
        idListStr += RespondentHandler.DASH_SEPARATOR;
      }
    }

      state.getResponseMap().put(key, idListStr);

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.addQuestionOrder(" + sectionIndex + "): end");
    }
  }

  /**
   * Reads the stored client section question orders into the hidden fields.
   */
    private void addClientQuestionOrders() {

    try
    {
      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.addClientQuestionOrders(): start");
      }

      // Without client data, the orders stay as addSectionQuestionOrders and
      // getSectionQuestionOrder make them.
      if (state.getPageRenderer() == null)
      {
        log.warn("RespondentHandler.addClientQuestionOrders(): no client data is set, ignore..");
        return;
      }

        long surveyId = state.getSurvey().getSurveyId();
        long respondentId = state.getRespondent().getRespondentId();

      // The client value stored under this key looks like "2:5-3-4&4:9-8", each token giving a
      // section number and its order. A token without a colon throws, and the catch logs a warning
      // and drops the remaining tokens.
      String key = "survey" + surveyId + "resp" + respondentId;
        String value = state.getPageRenderer().getParameter(key);
      if (value == null)
      {
        return;
      }

      StringTokenizer tokens = new StringTokenizer(value, RespondentHandler.PARAM_SEPARATOR);
      while (tokens.hasMoreTokens()) {
        String token = tokens.nextToken();

        // sectionNo:q3-q2-q1
        String[] section = token.split(RespondentHandler.KEY_VALUE_SEPARATOR, 2);
        String sectionNo = section[0];
        String sectionValue = section[1];

        if (!Utilities.isNullOrEmpty(sectionNo)) {
            state.getResponseMap().put(RespondentHandler.SECTION_PREFIX + sectionNo, sectionValue);
        }
      }

      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.addClientQuestionOrders(): end");
      }
    }
    catch (Exception e)
    {
      log.warn("RespondentHandler.getQuestionOrderFromClient(): unable to get question order from the client, " +
               "survey + " + state.getSurveyId() + ", respondent " + state.getRespondentId() + ":" +
               Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Stores the randomized section question orders on the client.
   */
  private void setClientQuestionOrders() {

    try
    {
      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.setClientQuestionOrders(): start");
      }

      // Saves only the orders of randomized sections with more than one question; the value uses
      // the format addClientQuestionOrders reads, with a trailing &.
      if (state.getPageRenderer() == null)
      {
        log.warn("RespondentHandler.setClientQuestionOrders(): no cliend data is set, ignore..");
        return;
      }

      long surveyId = state.getSurvey().getSurveyId();
      long respondentId = state.getRespondent().getRespondentId();

      Iterator i = state.getVariables().keySet().iterator();
      StringBuffer orders = new StringBuffer();
      while (i.hasNext())
      {
        String key = (String)i.next();
        if (key.startsWith(RespondentHandler.SECTION_PREFIX))
        {
          // The part after "section" must parse as a section number in 1..count; otherwise the key
          // is ignored.
          int sectionNo = Utilities.parseInt(key.substring(RespondentHandler.SECTION_PREFIX.length(), key.length()), 0);
          if (sectionNo > 0 && sectionNo <= state.getSurvey().getSurveySectionCount())
          {
            SurveySection section = state.getSurvey().getSectionAt(sectionNo);
            boolean randomOrder = section != null && section.getRandomQuestionOrder();
            boolean singleQuestion = section != null && section.getFromQuestion() == section.getToQuestion();
            if (randomOrder && !singleQuestion)
            {
              String value = Utilities.getParameter(state.getVariables(), key);
              orders.append(sectionNo).append(RespondentHandler.KEY_VALUE_SEPARATOR).append(value);
              orders.append(RespondentHandler.PARAM_SEPARATOR);
            }
          }
        }
      }

      // Nothing is stored when no randomized section was posted.
      if (orders.length() == 0 || orders.toString().trim().equals(""))
      {
        if (log.isDebugEnabled())
        {
          log.debug("RespondentHandler.setClientQuestionOrders(): no data, do not store cookie");
        }
        return;
      }

      String key = "survey" + surveyId + "resp" + respondentId;
      state.getPageRenderer().putParameter(key, orders.toString());

      if (log.isDebugEnabled())
      {
        log.debug("RespondentHandler.setClientQuestionOrders(): cliend data stored: " + orders);
      }
    }
    catch (Exception e)
    {
      log.warn("RespondentHandler.setClientQuestionOrders(): unable to store question order on the client, " +
               "survey + " + state.getSurveyId() + ", respondent " + state.getRespondentId() + ":" +
               Utilities.getStackTraceAsString(e));
    }
  }

  /**
   * Copies each opdata_ request parameter onto the respondent as an attribute of the same name;
   * handle calls it only when the survey stores opdata.
   */
  private void setCustomDataParameters() {

    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.setCustomDataParameters(): " +
                "respondent " + state.getRespondentId() + ": setting the opdata parameters, if any.");
    }

    // save opdata to respondent object
      Set keys = state.getVariables().keySet();
    for (Iterator i = keys.iterator(); i.hasNext(); ) {
      String key = (String)i.next();
      if (key.startsWith(RespondentHandler.OPDATA_PREFIX)) {
        String opdata =
            Utilities.getParameter(state.getVariables(),
                                                                              key);
          state.getRespondent().setAttribute(key, opdata);
      }
    }
  }

  /**
   * Builds, logs and mails through reportError the message for an auth plugin that is missing or
   * of the wrong type; the text becomes the SurveyException message.
   */
  private String buildPluginErrorMessage(String className)
  {
    StringBuffer errorMsg = new StringBuffer();
    errorMsg.append("Errors in survey ").append(state.getSurvey().getSurveyName());
    errorMsg.append(", survey id ").append(state.getSurveyId());
    errorMsg.append(". Plugin survey authentication is selected, but plugin ");
    errorMsg.append(className).append(" is not found or is not instance of ISurveyLogin.");
    errorMsg.append(System.getProperty("line.separator"));
    errorMsg.append("Respondents are not able to respond to the survey.");
    String msg = errorMsg.toString();
    log.warn(msg);
    reportError(msg);
    return msg;
  }

  /**
   * Same for a plugin authentication setting with no class name.
   */
  private String buildNoPluginMessage()
  {
    StringBuffer errorMsg = new StringBuffer();
    errorMsg.append("Errors in survey ").append(state.getSurvey().getSurveyName());
    errorMsg.append(", survey id ").append(state.getSurveyId());
    errorMsg.append(". Plugin survey authentication is selected, but plugin class name is not set.");
    errorMsg.append(System.getProperty("line.separator"));
    errorMsg.append("Respondents are not able to respond to the survey.");
    String msg = errorMsg.toString();
    log.warn(msg);
    reportError(msg);
    return msg;
  }

  /**
   * Binds the invitee id and copies each invitee attribute onto the respondent; opdata ones also
   * become hidden fields. Does nothing without a positive invitee id or a respondent; a
   * persistence error throws with key survey.getInviteeError.
   */
  private void copyInviteeAttributes() throws SurveyException
  {
    if (log.isDebugEnabled())
    {
      log.debug("RespondentHandler.copyInviteeAttributes(): " +
                "respondent " + state.getRespondentId() + ": copying the invitee attributes, if any.");
    }

    if (state.getInviteeId() <= 0) {
      return;
    }

    if (state.getRespondent() == null) {
      return;
    }

      state.getRespondent().setInviteeId(state.getInviteeId());

    try {
      Invitee invitee = Invitation.getInvitee(state.getSurveyId(), state.getInviteeId());
      if (invitee != null && invitee.getAttributesExist())
      {
        HashMap attributes = invitee.getAttributes();

        for (Iterator i = attributes.keySet().iterator(); i.hasNext(); )
        {
          String key = (String)i.next();
          String value = (String)attributes.get(key);
            state.getRespondent().setAttribute(key, value);

          // opdata attributes are also added as hidden fields
          if (key.startsWith(RespondentHandler.OPDATA_PREFIX)) {
            addHiddenField(key, value);
          }
        }
      }
    }
    catch (PersistenceException ex) {
      Utilities.logError(null, ex,
                            "RespondentHandler.copyInviteeAttributes(): " +
                            "could not get invitee from db, " +
                            "inviteeId " + state.getInviteeId() + ", " +
                            "respondent " + state.getRespondentId() + ", " +
                            "survey " + state.getSurveyId());
      throw new SurveyException("RespondentHandler.copyInviteeAttributes(): " +
                                "Error getting invitee",
                                "survey.getInviteeError");
    }
  }

  /**
   * True in preview mode, set from a matching tr parameter.
   */
  protected boolean isTestRespondent() {
    return state.isPreview();
  }

  /**
   * The tr value must equal the survey label RespondentManager gives.
   */
  private boolean isTrackingKeyValid()
  {
    String key = getStringParam(TEST_RESPONDENT_PARAM);
    if (Utilities.isNullOrEmpty(key))
    {
      return false;
    }

    String origKey = RespondentManager.getSurveyLabel(state.getSurvey());
    if (!key.equals(origKey))
    {
      return false;
    }
    return true;
  }

  /**
   * A non-empty pie parameter is enough to enter the interviewer check.
   */
  private boolean hasInterviewer() {
    String interviewerEmail = getStringParam(INTERVIEWER_PARAM);
    if (Utilities.isNullOrEmpty(interviewerEmail)) {
      return false;
    }
    return true;
  }

  /**
   * For example pie, piu and pip=2 must equal the survey attributes piEmail2 and piKey2; a missing
   * or negative pip fails.
   */
  private boolean isInterviewerValid() {

    String interviewerEmail = getStringParam(INTERVIEWER_PARAM);
    if (Utilities.isNullOrEmpty(interviewerEmail)) {
      return false;
    }

    String interviewerUserCode = getStringParam(INTERVIEWER_USER_PARAM);
    int interviewerIndex = getIntParam(INTERVIEWER_INDEX_PARAM);
    if (Utilities.isNullOrEmpty(interviewerUserCode) || interviewerIndex < 0) {
      return false;
    }

    String surveyEmail = state.getSurvey().getAttribute("piEmail" + interviewerIndex);
    String surveyKey = state.getSurvey().getAttribute("piKey" + interviewerIndex);

    if (!Utilities.isEqual(interviewerEmail, surveyEmail)
        || !Utilities.isEqual(interviewerUserCode, surveyKey)) {
      return false;
    }

    return true;
  }

  /**
   * Off in preview and interviewer modes, on otherwise.
   */
  private boolean isMultipleCheckRequired() {
    if (state.isPreview() || state.isCompleted()) {
      return false;
    }
    return true;
  }

    /**
     * Returns the context's survey-title slot, which handle fills with a mid-survey redirect URL
     * for STATUS_REDIRECT_NOW; the base survey URL passed to the constructor is held separately.
     */
    public String getSurveyUrl() {
        return state.getSurveyTitle();
    }

}
