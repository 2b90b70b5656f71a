/*
 * Wraps one stored survey (a numeric id, an acting user, an access level and an optional database
 * name) and exposes it as a plugin API over a SurveyProxy business object. Every call gets the
 * proxy through loadBusinessSurvey or loadBusinessSurveyForRead. Both return a proxy kept by
 * keepBusinessObject if one is kept, and otherwise ask SurveyManager, so the kept proxy is the
 * only proxy state shared between calls. Setters and question edits first pass checkModifyAccess.
 * Calls that change questions or pages also pass checkCanModifyStructure, which refuses surveys
 * with respondents and takes the survey lock, and most invitation calls use checkInvitationAccess
 * instead. Question, page and invitation results are API wrappers built from ids, and invitation
 * data is copied field by field between API and business invitation objects.
 */
package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyMessageException;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.regex.Matcher;

/**
 * <p>NOTE: This class is not thread safe!</p>
 */
public class Survey {

  /**
   * Authentication type codes for setAuthenticationType and getAuthenticationType; the value is
   * passed to the proxy without a range check, so any other int reaches it as is.
   */
  public static final int AUTH_NONE = 0;

  public static final int AUTH_PASSWORD_FIXED = 1;

  public static final int AUTH_PASSWORD_ASSIGNED = 2;

  /**
   * Anonymity levels carried unchecked by setInvitationsAnonymity and getInvitationsAnonymity.
   */
  public static final int ANONYMITY_OFF = 0;
  public static final int ANONYMITY_PARTLY = 1;
  public static final int ANONYMITY_FULL = 2;

  /**
   * Question numbering modes for setDislpayQuestionNo. Unlike the other code groups here this one
   * starts at 1, so 0 is not one of its modes.
   */
  public static final int DISPLAY_QUESTIONNO_NONE = 1;
  public static final int DISPLAY_QUESTIONNO_DEFAULT = 2;
  public static final int DISPLAY_QUESTIONNO_DEFINED = 3;

  /**
   * Values for setMultipleSubmissionsCheckType, passed to the proxy without a range check.
   */
  public static final int MULTIPLE_SUBMISSIONS_CHECK_START_STOP = 0;
  public static final int MULTIPLE_SUBMISSIONS_CHECK_EVERY_PAGE = 1;

  /**
   * Prevent method codes. They are not bit masks: INVITATION is 3, which equals IP | COOKIES, so
   * combining them with | would be ambiguous; the API carries the selection as a BitSet.
   */
  public static final int PREVENT_METHOD_IP = 1;
  public static final int PREVENT_METHOD_COOKIES = 2;
  public static final int PREVENT_METHOD_COUNT = 4;
  public static final int PREVENT_METHOD_INVITATION = 3;

  /**
   * Progress bar label modes; setProgressBarLabel stores them as the proxy's progress bar text
   * setting.
   */
  public static final int PROGRESS_BAR_NO_LABEL = 0;
  public static final int PROGRESS_BAR_PERCENT = 1;
  public static final int PROGRESS_BAR_COUNT = 2;

  /**
   * Redirect modes for setRedirectAfter; REDIRECT_NONE is declared last but holds the lowest
   * value, 0.
   */
  public static final int REDIRECT_AFTER_LASTPAGE = 1;
  public static final int REDIRECT_AFTER_THANKYOUNOTE = 2;
  public static final int REDIRECT_NONE = 0;

  /**
   * Validation type codes for setValidationType, passed through unchecked.
   */
  public static final int VALIDATION_TYPE_SERVER = 1;
  public static final int VALIDATION_TYPE_CLIENT = 2;

  /** This SurveyProxy is used only if it has been set using keepBusinessObject(). */
  private SurveyProxy businessSurvey;

  /**
   * Survey id used for every proxy lookup, for the ownership test in setCustomId and for every
   * wrapper built here; setSurveyObjectId can change it after construction.
   */
  private long surveyId;
  /**
   * Acting user, passed to SurveyManager lookups, question and section wrappers and invitation
   * calls, and compared by user id in releaseLock.
   */
  private User2 user;
  /**
   * Permission level: checkModifyAccess accepts 2 or more. It is also handed to question wrappers,
   * and setAccess can replace it.
   */
  private int accessLevel;
  /**
   * Optional database name. When it is non-null both loaders use the three-argument
   * SurveyManager.getBusinessSurvey; null selects the two-argument lookup.
   */
  private String dbName = null;

  /**
   * Builds an object bound to the default lookup, with dbName left null. No proxy is loaded here,
   * so an unknown surveyId only shows up on the first call that loads.
   */
  protected Survey(User2 user, long surveyId, int accessLevel) {
    this.surveyId = surveyId;
    this.user = user;
    this.accessLevel = accessLevel;
  }

  /**
   * Same as the three-argument constructor, but keeps dbName, which routes later loads and the
   * wrappers getQuestion builds to that database.
   */
  protected Survey(User2 user, long surveyId, String dbName, int accessLevel) {
    this.surveyId = surveyId;
    this.user = user;
    this.dbName = dbName;
    this.accessLevel = accessLevel;
  }

  /**
   * Sets a custom attribute that getAttribute reads back. The single-value setters below, apart
   * from setCustomId, follow the same pattern. checkModifyAccess runs outside the try, so a
   * SurveySecurityException reaches the caller directly. Loading the proxy and the write both sit
   * inside the try, so any Throwable from them, including a lookup failure, goes to
   * PluginUtil.getExceptionToThrow2. These setters do not call checkCanModifyStructure, so they
   * neither test for respondents nor acquire the lock.
   */
  public void setAttribute(String key, String attributeValue) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy survey = loadBusinessSurvey();
      survey.setAttribute(key, attributeValue);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param type <i>Survey.AUTH_NONE</i>, <i>Survey.AUTH_PASSWORD_FIXED</i> or <i>Survey.AUTH_PASSWORD_ASSIGNED</i>
   */
  public void setAuthenticationType(int type) throws LockException, SurveySecurityException, SurveySystemException {
    // No range check happens here; the int goes to the proxy as given.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setAuthenticationType(type);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Back button image value stored as given; null or empty strings are passed on without checks.
   */
  public void setBackButtonImage(String imageURL) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setBackButtonImage(imageURL);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Takes one of the MULTIPLE_SUBMISSIONS_CHECK_ codes; getMultipleSubmissionsCheckType reads it
   * back.
   */
  public void setMultipleSubmissionsCheckType(int multipleSubmissionsCheckType) throws LockException, SurveySecurityException,
      SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setMultipleSubmissionsCheckType(multipleSubmissionsCheckType);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Toggles the back button; getBackButtonOn returns the stored flag.
   */
  public void setBackButtonOn(boolean backButtonOn) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setBackButtonOn(backButtonOn);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Back button label, stored unchanged.
   */
  public void setBackButtonText(String text) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setBackButtonText(text);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Colour string passed through without format checks; getBgColor returns it.
   */
  public void setBgColor(String bgColor) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setBgColor(bgColor);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Background image value, passed to the proxy unchanged.
   */
  public void setBgImage(String bgImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setBgImage(bgImage);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Writes through the proxy's setCssUrl; getCSS_URL reads the value back through the proxy's
   * getCSS_URL.
   */
  public void setCSS_URL(String css_url) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      // Writes the same CSS URL as setMainCss(), so whichever of the two is called last wins.
      businessSurvey.setCssUrl(css_url);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * HTML file value passed to the proxy unchanged.
   */
  public void setHtmlFile(String htmlFile) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setHtmlFile(htmlFile);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Alternative entry point for the stylesheet; getCSS_URL returns whatever this method or
   * setCSS_URL wrote last.
   */
  public void setMainCss(String mainCss) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      // Shares the CSS URL with setCSS_URL().
      businessSurvey.setCssUrl(mainCss);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Column count passed to the proxy with no bounds check, so zero or negative values are not
   * rejected here.
   */
  public void setColumnCount(int columnCount) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setColumnCount(columnCount);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets custom id for the survey. A null value keeps the current custom id. Custom id is global for the complete
   * service and can be used as a survey number in the survey link.
   * 
   * @throws IllegalArgumentException if some other survey already uses the same id
   */
  public void setCustomId(String newCustomId) throws LockException, SurveySecurityException, SurveySystemException {
    // Unlike the other setters, the proxy is loaded before the try, so a lookup failure propagates
    // as SurveySystemException without going through PluginUtil. Decision trace: with old "a1" and
    // new null or "a1", the method returns without any write. With old null and new null, it skips
    // the checks and stores null. With old "a1" and new "b2", it checks uniqueness and format,
    // removes "a1" from ResourceNameManager, registers "b2", then stores "b2" on the proxy.
    checkModifyAccess();
    SurveyProxy businessSurvey = loadBusinessSurvey();

    try {
      String oldCustomId = businessSurvey.getCustomId();
      if (oldCustomId != null) {
        if (newCustomId == null) {
          // keep the old value
          return;
        } else if (oldCustomId.equals(newCustomId)) {
          // same as old value - do nothing..
          return;
        } else {
          // old is removed below, once the new id has been accepted
        }
      }

      // Any previous id is removed from ResourceNameManager only after the new id passes the checks.
      if (newCustomId != null) {
        // Looks up which survey owns the requested id. A result above 0 that differs from
        // this.surveyId means another survey holds it; 0 or below, or this survey's own id, lets
        // the change continue. This local shadows the field, hence this.surveyId on the next line.
        long surveyId = ResourceNameManager.getSurveyId(newCustomId);
        if (surveyId > 0 && this.surveyId != surveyId) {
          throw new IllegalArgumentException("Custom id " + newCustomId + " is already in use.");
        }

        // Uniqueness is tested before this format test, so a malformed id already registered
        // elsewhere is reported as in use. matches() needs the whole string to fit: \w covers
        // letters, digits and underscore, and at least one letter must appear. For example "q2_a"
        // passes, "123" fails for lack of a letter, "a-b" fails on the hyphen, and an empty string
        // fails.
        if (!newCustomId.matches("[\\w]*[A-Za-z][\\w]*")) { // at least one letter
          throw new IllegalArgumentException("Custom survey id can contain only letters (at least one) and numbers.");
        } else {
          // old must be removed
          if (oldCustomId != null) {
            ResourceNameManager.removeSurveyCustomId(oldCustomId);
          }
          // Registration uses the proxy's own getSurveyId() value. The old id is removed just
          // before, so ResourceNameManager does not hold both the old and the new id for this
          // survey after this step.
          ResourceNameManager.setSurveyCustomId(businessSurvey.getSurveyId(), newCustomId);
        }
      }
      // Reached with either the accepted new id, or null when no id existed before; both cases
      // write to the proxy.
      businessSurvey.setCustomId(newCustomId);
    } catch (IllegalArgumentException iae) {
      // Validation failures are rethrown unchanged, bypassing PluginUtil. This catch must stay
      // ahead of the Throwable catch, because Java rejects a subclass catch placed after its
      // superclass.
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param displayQuestionNo one of <br>
   *           Survey.DISPLAY_QUESTIONNO_NONE <br>
   *           Survey.DISPLAY_QUESTIONNO_DEFAULT <br>
   *           Survey.DISPLAY_QUESTIONNO_DEFINED
   */
  public void setDislpayQuestionNo(int displayQuestionNo) throws LockException, SurveySecurityException, SurveySystemException {
    // The mode is not checked against the DISPLAY_QUESTIONNO_ constants before it is passed on.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      // Stored as the display question number, which getDislpayQuestionNo() reads back.
      businessSurvey.setDisplayQuestionNumber(displayQuestionNo);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Stored as the proxy's finish image; getFinishButtonImage reads the same property.
   */
  public void setFinishButtonImage(String finishButtonImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFinishImage(finishButtonImage);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Finish button label, stored unchanged.
   */
  public void setFinishButtonText(String finishButtonText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFinishButtonText(finishButtonText);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @throws IllegalArgumentException if the folder id is 0
   */
  public void setFolderId(long folderId) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    // Zero is refused after the access check but before the proxy is loaded. Negative ids are
    // passed on. The value is stored as the survey's group (folder) id.
    if (folderId == 0) {
      throw new IllegalArgumentException("Folder id cannot be 0.");
    }

    // Lookup or write failures go to PluginUtil.getExceptionToThrow2, as in the other setters;
    // only the zero test above is specific to this method.
    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSurveyGroupId(folderId);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Font name string, not checked here.
   */
  public void setFont(String font) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFont(font);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Font colour string, stored unchanged.
   */
  public void setFontColor(String fontColor) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFontColor(fontColor);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Font size int, passed on without a range check.
   */
  public void setFontSize(int fontSize) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFontSize(fontSize);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Upload limit as a long, returned by getMaxUploadSize. No lower bound is enforced here, so 0 or
   * negative values reach the proxy.
   */
  public void setMaxUploadSize(long size) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setMaxUploadSize(size);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Takes an ANONYMITY_ level; the value is not checked here.
   */
  public void setInvitationsAnonymity(int anonymity) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setInvitationsAnonymity(anonymity);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Footer content, stored as given.
   */
  public void setFooter(String footer) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFooter(footer);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Form width int, passed through without bounds.
   */
  public void setFormWidth(int formWidth) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setFormWidth(formWidth);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Header for the default layout; the tablet and mobile headers below are separate settings.
   */
  public void setHeader(String header) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setHeader(header);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tablet header, stored apart from the value setHeader writes.
   */
  public void setTabletHeader(String tabletHeader) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setTabletHeader(tabletHeader);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Mobile header, stored apart from the values setHeader and setTabletHeader write.
   */
  public void setMobileHeader(String mobileHeader) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setMobileHeader(mobileHeader);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param max Maximum number of respondents/responses who can respond to the survey.
   */
  public void setMaxResponses(int max) throws LockException, SurveySecurityException, SurveySystemException {
    // Takes an int, but getMaxResponses reads the proxy's respondent limit back as a long.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setMaxResponses(max);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Turns multiple submissions on or off; the check mode is the separate setting of
   * setMultipleSubmissionsCheckType.
   */
  public void setMultipleSubmissions(boolean multipleSubmissions) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setMultipleSubmissions(multipleSubmissions);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Stored as the proxy's next image.
   */
  public void setNextButtonImage(String nextButtonImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setNextImage(nextButtonImage);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Next button label, unchanged.
   */
  public void setNextButtonText(String nextButtonText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setNextButtonText(nextButtonText);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param password Password for the survey.
   */
  public void setPassword(String password) throws LockException, SurveySecurityException, SurveySystemException {
    // Password string handed to the proxy as given; getPassword returns the stored value.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setPassword(password);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param methods BitSet of the selected prevent methods.
   * <ul>
   * <li>Survey.PREVENT_METHOD_IP</li>
   * <li>Survey.PREVENT_METHOD_INVITATION</li>
   * </ul>
   */
  public void setPreventMethods(BitSet methods) throws LockException, SurveySecurityException, SurveySystemException {
    // The caller's BitSet is passed on as is, with no filtering to the PREVENT_METHOD_ codes.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setPreventMethods(methods);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Shows or hides the progress bar; setProgressBarLabel sets the label format separately.
   */
  public void setProgressBar(boolean progressBar) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setProgressBar(progressBar);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param progressBarLabel PROGRESS_BAR_NO_LABEL, PROGRESS_BAR_PERCENT or PROGRESS_BAR_COUNT
   */
  public void setProgressBarLabel(int progressBarLabel) throws LockException, SurveySecurityException, SurveySystemException {
    // Written to the proxy's progress bar text property, which getProgressBarLabel reads.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setProgressBarText(progressBarLabel);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param address Custom redirect URL.
   */
  public void setRedirectAddress(String address) throws LockException, SurveySecurityException, SurveySystemException {
    // Redirect target string, not checked here; the companion setting setRedirectAfter holds the
    // redirect mode.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setRedirectAddress(address);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param redirectAfter REDIRECT_NONE, REDIRECT_AFTER_LASTPAGE or REDIRECT_AFTER_THANKYOUNOTE
   */
  public void setRedirectAfter(int redirectAfter) throws LockException, SurveySecurityException, SurveySystemException {
    // The mode is not checked against the REDIRECT_ constants here.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setRedirectAfter(redirectAfter);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Save-and-back flag, read back by getSaveAndBack.
   */
  public void setSaveAndBack(boolean saveAndBack) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSaveAndBack(saveAndBack);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Stored as the proxy's save image.
   */
  public void setSaveButtonImage(String saveButtonImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSaveImage(saveButtonImage);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Save button label, unchanged.
   */
  public void setSaveButtonText(String saveButtonText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSaveButtonText(saveButtonText);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Stored as the proxy's start image.
   */
  public void setStartButtonImage(String startButtonImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStartImage(startButtonImage);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Start button label, unchanged.
   */
  public void setStartButtonText(String startButtonText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStartButtonText(startButtonText);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Start date as a long; no ordering against the stop date is checked here.
   */
  public void setStartDate(long startDate) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStartDate(startDate);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Stop date as a long; it is not compared with the start date here, so a stop before the start
   * is not rejected at this layer.
   */
  public void setStopDate(long stopDate) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStopDate(stopDate);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Flag for the OP data setting, read back by getStoreOPDataOn.
   */
  public void setStoreOPDataOn(boolean storeOPDataOn) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStoreOPDataOn(storeOPDataOn);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Page response storage flag, read back by getStorePageResponseOn.
   */
  public void setStorePageResponseOn(boolean storePageResponse) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setStorePageResponseOn(storePageResponse);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Heading text, unchanged.
   */
  public void setSurveyHeading(String surveyHeading) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSurveyHeading(surveyHeading);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Intro text, unchanged.
   */
  public void setSurveyIntro(String surveyIntro) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSurveyIntro(surveyIntro);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Survey name; addInvitation later inserts this name into the default invitation and reminder
   * subjects.
   */
  public void setSurveyName(String surveyName) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setSurveyName(surveyName);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets survey pages (sections).
   * 
   * @param pages Array that contains first question numbers in the survey pages. Sections' end questions are
   *          determined from the next start question.
   * 
   * @throws IllegalArgumentException if pages is null or its length is 0.
   */
  public void setSurveySections(int[] pages) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Both guards run before the argument check. A caller without rights therefore gets
    // SurveySecurityException even for a null array, and in other cases the lock is already taken
    // when an empty array is refused.
    checkModifyAccess();
    checkCanModifyStructure();

    if (pages == null || pages.length == 0) {
      throw new IllegalArgumentException("Pages can not be null/length 0");
    }

    int pagesCount = pages.length;

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.clearAllQuestions();

      // The highest question number marks the end of the last page. Trace with 10 questions and
      // pages {1,4,8}: the loop adds 1>3 and 4>7, then the final step adds 8>10.
      int lastQuestionNo = businessSurvey.getLastQuestionNo();
      int startQuestion = pages[0];

      // Empty survey: only an empty 0>-1 section can be built. Any single-element array is
      // accepted whatever its value, as is any array that starts with 0. For example {5} gives
      // 0>-1, {0,3} gives 0>-1, and {1,2} throws.
      if (lastQuestionNo == 0) { // no questions in survey
        if (pagesCount == 1 || startQuestion == 0) { // no questions -> only one page 0 > -1 can be created
          com.bridalix.survey.business.SurveySection section = new com.bridalix.survey.business.SurveySection(0, -1); // 0 > -1 -> empty section
          businessSurvey.addSection(section);
        } else {
          throw new IllegalArgumentException("Invalid first page.");
        }
      } else {
        int firstSection = 0;
        // A leading 0 means a page with no questions. When more entries follow, the next one must
        // be 1. With 10 questions, {0,1,5} gives 0>-1, 1>4 and 5>10, while {0,3} throws. A lone
        // {0} gives 0>-1 and then, through the last-section step, 0>10.
        if (startQuestion == 0) {
          if (pagesCount > 1 && pages[1] != 1) {
            throw new IllegalArgumentException("Invalid first page.");
          }
          if (PluginUtil.isDebugEnabled())
            PluginUtil.debug("Survey.setSurveySections(): adding section 0 > -1");
          com.bridalix.survey.business.SurveySection section = new com.bridalix.survey.business.SurveySection(0, -1); // 0 > -1 -> empty section
          businessSurvey.addSection(section);
          firstSection = 1;
        }

        // add complete sections if defined
        for (int i = firstSection; i < pagesCount - 1; i++) {
          // Each page ends one before the next page's first question, so pages[i+1]=4 gives
          // toQuestion 3. This loop does not check that entries ascend.
          int fromQuestion = pages[i];
          int toQuestion = pages[i + 1] - 1; // - 1 to complete at wanted question
          com.bridalix.survey.business.SurveySection section = new com.bridalix.survey.business.SurveySection(fromQuestion, toQuestion);
          if (PluginUtil.isDebugEnabled())
            PluginUtil.debug("Survey.setSurveySections(): adding section " + fromQuestion + " > " + toQuestion);
          businessSurvey.addSection(section);
        }

        // add last section
        if (PluginUtil.isDebugEnabled())
          PluginUtil.debug("Survey.setSurveySections(): adding section " + pages[pagesCount - 1] + " > " + lastQuestionNo);
        // The last page always runs to lastQuestionNo, so the array never states where the final
        // page ends.
        businessSurvey.addSection(new com.bridalix.survey.business.SurveySection(pages[pagesCount - 1], lastQuestionNo));

        // The sections are stored only when real pages were built. The empty-survey path leaves
        // them as they are.
        businessSurvey.storeSurveySections();
      }
    } catch (SurveyMessageException me) { // transform to illegal argument
      // Business-level message exceptions reach plugin callers as IllegalArgumentException with
      // the same message text.
      throw new IllegalArgumentException(me.getMessage());
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      // Other failures go to PluginUtil.getExceptionToThrow, the variant the structural methods
      // use, not getExceptionToThrow2 as in the plain setters.
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * See setSurveySections().
   * 
   * @throws IllegalArgumentException if pages is null or its length is 0.
   */
  public void setSurveyPages(int[] pages) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
    // Delegates without changes, so every guard and trace of setSurveySections applies here.
    setSurveySections(pages);
  }

  /**
   * Template name string, unchanged.
   */
  public void setTemplateName(String name) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setTemplateName(name);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Thank-you note text, unchanged.
   */
  public void setThankYouNote(String thankYouNote) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setThankYouNote(thankYouNote);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Title colour string, unchanged.
   */
  public void setTitleColor(String titleColor) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setTitleColor(titleColor);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Title font name, unchanged.
   */
  public void setTitleFont(String titleFont) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setTitleFont(titleFont);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets a survey page custom attribute
   */
  public void setSurveyPageCustomAttribute(int pageNo, String key, String attribute) throws LockException, SurveySecurityException,
      SurveySystemException {
    // Only checkModifyAccess guards this method: no lock is taken and respondents are not checked.
    // IllegalArgumentException is rethrown ahead of the PluginUtil path.
    checkModifyAccess();

    try {
      // Each loadBusinessSurvey call resolves the proxy again; while keepBusinessObject is in
      // effect both lines use the same kept proxy. The value is stored on the section, and
      // setOptionValue then receives the page number and the key, not the value.
      loadBusinessSurvey().getSectionAt(pageNo).setAttribute(key, attribute);
      loadBusinessSurvey().setOptionValue(pageNo, key);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Deletes a survey page custom attribute
   */
  public void deleteSurveyPageCustomAttribute(int pageNo, String key) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      // The key is removed from the section first, then refreshSectionAt(pageNo) is called on the
      // survey for the same page.
      loadBusinessSurvey().getSectionAt(pageNo).removeAttribute(key);
      loadBusinessSurvey().refreshSectionAt(pageNo);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Title font size int, no range check.
   */
  public void setTitleFontSize(int titleFontSize) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setTitleFontSize(titleFontSize);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * @param type <i>Survey.VALIDATION_TYPE_SERVER</i> or <i>Survey.VALIDATION_TYPE_CLIENT</i>
   */
  public void setValidationType(int type) throws LockException, SurveySecurityException, SurveySystemException {
    // Takes a VALIDATION_TYPE_ code; not checked here.
    checkModifyAccess();

    try {
      SurveyProxy businessSurvey = loadBusinessSurvey();
      businessSurvey.setValidationType(type);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Retrieves a custom attribute with specified name.
   */
  public String getAttribute(String name) throws SurveySystemException {
    // Getters need no access level. They load through loadBusinessSurveyForRead outside any try,
    // so a lookup SurveySystemException or a runtime exception from the proxy reaches the caller
    // unchanged.
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getAttribute(name);
  }

  public int getAuthenticationType() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getAuthenticationType();
  }

  public String getBackButtonImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBackButtonImage();
  }

  public boolean getBackButtonOn() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBackButtonOn();
  }

  public String getBackButtonText() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBackButtonText();
  }

  public String getBgColor() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBgColor();
  }

  public String getBgImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBgImage();
  }

  /**
   * Returns the value written by either setCSS_URL or setMainCss.
   */
  public String getCSS_URL() throws SurveySystemException {
    return loadBusinessSurveyForRead().getCSS_URL();
  }

  public int getColumnCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getColumnCount();
  }

  /**
   * One of the three counts hasRespondents tests before structural edits.
   */
  public long getCompletedRespondentCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getCompletedRespondentCount();
  }

  /**
   * Creation timestamp as the proxy stores it.
   */
  public long getCreatedDate() throws SurveySystemException {
    return loadBusinessSurveyForRead().getCreatedDate();
  }

  /**
   * Creator id as a long, read from the proxy.
   */
  public long getCreatedBy() throws SurveySystemException {
    return loadBusinessSurveyForRead().getCreatedBy();
  }

  /**
   * Returns the custom id of the survey. Null for standard survey number as id.
   */
  public String getCustomId() throws SurveySystemException {
    return loadBusinessSurveyForRead().getCustomId();
  }

  /**
   * Reads back the mode written by setDislpayQuestionNo.
   */
  public int getDislpayQuestionNo() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getDisplayQuestionNumber();
  }

  public String getFinishButtonImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFinishImage();
  }

  public int getInvitationsAnonymity() throws SurveySystemException {
    return loadBusinessSurveyForRead().getInvitationsAnonymity();
  }

  public String getFinishButtonText() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFinishButtonText();
  }

  /**
   * The folder id is the proxy's survey group id; on the write side, setFolderId refuses 0.
   */
  public long getFolderId() throws SurveySystemException {
    return loadBusinessSurveyForRead().getSurveyGroupId();
  }

  public String getFont() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFont();
  }

  public String getFontColor() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFontColor();
  }

  /**
   * Poll flag from the proxy; nothing in this class sets it.
   */
  public boolean isPoll() throws SurveySystemException {
    return loadBusinessSurveyForRead().isPoll();
  }

  public int getFontSize() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFontSize();
  }

  public String getFooter() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFooter();
  }

  public int getFormWidth() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getFormWidth();
  }

  public String getHeader() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getHeader();
  }

  public void getHtmlFile() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    businessSurvey.getHtmlFile();
  }

  /**
   * In-progress respondents, one of the counts hasRespondents tests.
   */
  public long getInProgressRespondentCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getInProgressRespondentCount();
  }

  /**
   * Survey language code as the proxy reports it; addInvitation picks template language from the
   * user's preferences instead.
   */
  public String getLanguageCode() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getLanguageCode();
  }

  /**
   * Highest question number, 0 for an empty survey as setSurveySections treats it; the
   * add*Question methods append at this value plus 1.
   */
  public int getLastQuestionNo() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getLastQuestionNo();
  }

  /**
   * Gets maximum number of respondents/responses who can respond to the survey.
   */
  public long getMaxResponses() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getRespondentLimit();
  }

  /**
   * @return Max allowed file attachment size.
   */
  public long getMaxUploadSize() throws SurveySystemException {
    return loadBusinessSurveyForRead().getMaxUploadSize();
  }

  /**
   * Flag written by setMultipleSubmissions.
   */
  public boolean getMultipleSubmissions() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getMultipleSubmissions();
  }

  public String getNextButtonImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getNextImage();
  }

  public String getNextButtonText() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getNextButtonText();
  }

  /**
   * @return Survey password.
   */
  public String getPassword() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getPassword();
  }

  /**
   * Returns BitSet of the selected prevent methods.
   * <ul>
   * <li>Survey.PREVENT_METHOD_IP</li>
   * <li>Survey.PREVENT_METHOD_INVITATION</li>
   * </ul>
   */
  public BitSet getPreventMethods() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getPreventMethods();
  }

  public boolean getProgressBar() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getProgressBar();
  }

  /**
   * @return PROGRESS_BAR_NO_LABEL, PROGRESS_BAR_PERCENT or PROGRESS_BAR_COUNT
   */
  public int getProgressBarLabel() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getProgressBarText();
  }

  /**
   * Reads the business question to pick the wrapper class from its type code: 1 rating, 2 numeric,
   * 3 multiple, 4 matrix, 5 dropdown, and anything else the plain Question. The wrapper is built
   * from ids and passes dbName along, unlike the insert methods. IllegalArgumentException is
   * rethrown; every other Throwable, including a lookup failure, is wrapped in
   * SurveySystemException.
   */
  public Question getQuestion(int questionNo) throws SurveySystemException {
    Question question;

    try {
      SurveyProxy businessSurvey = loadBusinessSurveyForRead();
      com.bridalix.survey.business.Question checkedQuestion = businessSurvey.getQuestionAt(questionNo);

      switch (checkedQuestion.getQuestionType()) {
      case 1: // rating
        question = new QuestionRating(surveyId, questionNo, dbName, accessLevel, user);
        break;
      case 2: // numeric
        question = new QuestionNumeric(surveyId, questionNo, dbName, accessLevel, user);
        break;
      case 3: // multiple
        question = new QuestionMultiple(surveyId, questionNo, dbName, accessLevel, user);
        break;
      case 4: // matrix
        question = new QuestionMatrix(surveyId, questionNo, dbName, accessLevel, user);
        break;
      case 5: // dropdown
        question = new QuestionDropdown(surveyId, questionNo, dbName, accessLevel, user);
        break;
      default:
        question = new Question(surveyId, questionNo, dbName, accessLevel, user);
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }

    return question;
  }

  /**
   * Question count as the proxy reports it; getLastQuestionNo gives the highest number instead.
   */
  public int getQuestionCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getQuestionCount();
  }

  public String getRedirectAddress() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getRedirectAddress();
  }

  public int getRedirectAfter() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getRedirectAfter();
  }

  public boolean getSaveAndBack() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSaveAndBack();
  }

  public String getSaveButtonImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSaveImage();
  }

  public String getSaveButtonText() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSaveButtonText();
  }

  public String getStartButtonImage() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStartImage();
  }

  public String getStartButtonText() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStartButtonText();
  }

  public long getStartDate() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStartDate();
  }

  public long getStopDate() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStopDate();
  }

  public boolean getStoreOPDataOn() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStoreOPDataOn();
  }

  public boolean getStorePageResponseOn() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStorePageResponseOn();
  }

  /**
   * Stored respondents, the third count hasRespondents tests.
   */
  public long getStoredRespondentCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getStoredRespondentCount();
  }

  public String getSurveyHeading() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveyHeading();
  }

  /**
   * The one getter that needs no proxy: it returns the field directly and never throws.
   */
  public long getSurveyId() {
    return surveyId;
  }

  public String getSurveyIntro() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveyIntro();
  }

  /**
   * Raw ArrayList from the proxy, returned as is; no element type is declared here.
   */
  public ArrayList getSurveyLanguages() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveyLanguages();
  }

  public String getSurveyName() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveyName();
  }

  /**
   * Gets survey page number by question number. The first page is number 0.
   */
  public int getSurveyPageByQuestionNo(int questionNo) throws SurveySystemException {
    // Same lookup as getSurveySectionByQuestionNo; both delegate to the proxy's
    // section-by-question method.
    SurveyProxy survey = loadBusinessSurveyForRead();
    return survey.getSurveySectionByQuestionNo(questionNo);
  }

  /**
   * Gets a custom survey page attribute value.
   */
  public String getSurveyPageCustomAttribute(int pageNo, String key) throws SurveySystemException {
    // getSectionAt(pageNo) is called without a range check here; an unknown page is left to the
    // proxy.
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSectionAt(pageNo).getAttribute(key);
  }

  /**
   * Same as getSurveySectionCount().
   */
  public int getSurveyPageCount() throws SurveySystemException {
    // Alias for getSurveySectionCount.
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveySectionCount();
  }

  /**
   * First question of page pageNo; the empty page that setSurveySections builds reports 0.
   */
  public int getSurveyPageFirstQuestion(int pageNo) throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSectionAt(pageNo).getFromQuestion();
  }

  /**
   * Last question of page pageNo; an empty 0>-1 page reports -1, below its first question.
   */
  public int getSurveyPageLastQuestion(int pageNo) throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSectionAt(pageNo).getToQuestion();
  }

  /**
   * Gets survey page (section) number by question number. The first page is number 0.
   */
  public int getSurveySectionByQuestionNo(int questionNo) throws SurveySystemException {
    SurveyProxy survey = loadBusinessSurveyForRead();
    return survey.getSurveySectionByQuestionNo(questionNo);
  }

  /**
   * Gets survey section (page) count.
   */
  public int getSurveySectionCount() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getSurveySectionCount();
  }

  /**
   * Gets a survey section (page).
   * @param sectionNo The first page is number 0. Be aware that for example, section 0 exists even if there are no
   *          questions in the survey.
   */
  public SurveySection getSurveySection(int sectionNo) {
    // Builds the wrapper from ids only, without loading the proxy. It therefore cannot throw
    // SurveySystemException and does not verify that sectionNo exists. It carries user and
    // surveyId but not dbName or accessLevel.
    return new SurveySection(sectionNo, surveyId, user);
  }

  /**
   * Gets ArrayList of SurveySection objects that represent the survey sections (pages). First survey section (page)
   * is 0 in the ArrayList.
   */
  public ArrayList getSurveySections() throws SurveySystemException {
    SurveyProxy survey = loadBusinessSurveyForRead();
    // Raw list of business sections. Each entry is cast, and its long id is narrowed to int to
    // build an API SurveySection. The result keeps the proxy's order, so index 0 is the first
    // page.
    ArrayList businessSections = survey.getSurveySections();
    ArrayList sections = new ArrayList();
    for (int i = 0; i < businessSections.size(); i++) {
      com.bridalix.survey.business.SurveySection businessSection = (com.bridalix.survey.business.SurveySection) businessSections
          .get(i);
      int sectionId = (int) businessSection.getSectionId();
      sections.add(new SurveySection(sectionId, surveyId, user));
    }
    return sections;
  }

  public String getTemplateName() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getTemplateName();
  }

  public String getThankYouNote() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getThankYouNote();
  }

  public String getTitleColor() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getTitleColor();
  }

  public String getTitleFont() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getTitleFont();
  }

  public int getMultipleSubmissionsCheckType() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getMultipleSubmissionsCheckType();
  }

  public int getTitleFontSize() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getTitleFontSize();
  }

  public int getValidationType() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getValidationType();
  }

  /**
   * Lock state from the proxy; releaseLock and checkCanModifyStructure act on the same lock.
   */
  public boolean isLocked() throws SurveySystemException {
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.isLocked();
  }

  public QuestionDropdown addDropdownQuestion(String text) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    // Appends by inserting one past the last number: with questions up to 7 the new one becomes 8,
    // and an empty survey gets 1. The access, respondent and lock checks happen inside the insert
    // call, after this read.
    int lastQuestionNo = getLastQuestionNo();
    return insertDropdownQuestion(lastQuestionNo + 1, text);
  }

  public QuestionMatrix addMatrixQuestion(String text, int rows, int columns) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    // Appends the matrix with its row and column counts, by the same last-plus-one rule as
    // addDropdownQuestion.
    int lastQuestionNo = getLastQuestionNo();
    return insertMatrixQuestion(lastQuestionNo + 1, text, rows, columns);
  }

  public QuestionMultiple addMultipleQuestion(String text) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Appends a multiple-choice question at the last question number plus 1.
    int lastQuestionNo = getLastQuestionNo();
    return insertMultipleQuestion(lastQuestionNo + 1, text);
  }

  public QuestionNumeric addNumericQuestion(String text, int format, String errorMessage) throws LockException,
      RespondentsExistException, SurveySecurityException, SurveySystemException {
    // Format and error message go to insertNumericQuestion, which refuses a null or empty message.
    int lastQuestionNo = getLastQuestionNo();
    return insertNumericQuestion(lastQuestionNo + 1, text, format, errorMessage);
  }

  public Question addQuestion(String text) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Appends an untyped question (type 0) at the last question number plus 1.
    int lastQuestionNo = getLastQuestionNo();
    return insertQuestionNoType(lastQuestionNo + 1, text);
  }

  public QuestionRating addRatingQuestion(String text, int ratingLevel) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    // Appends a rating question; ratingLevel is passed on unchecked.
    int lastQuestionNo = getLastQuestionNo();
    return insertRatingQuestion(lastQuestionNo + 1, text, ratingLevel);
  }

  /**
   * Changes questionNo's type.
   * @throws IllegalArgumentException if question type is invalid.
   */
  public Question changeQuestionType(int questionNo, int questionType) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    // The proxy changes the type first; the switch then only builds the matching wrapper and adds
    // type-specific defaults. An unknown type therefore reaches survey.changeQuestionType before
    // the default branch throws IllegalArgumentException. The wrappers use the four-argument
    // constructors, without dbName.
    checkModifyAccess();
    checkCanModifyStructure();

    Question question = null;
    try {
      SurveyProxy survey = loadBusinessSurvey();

      com.bridalix.survey.business.Question businessQuestion = survey.changeQuestionType(questionNo, questionType);
      switch (questionType) {
      case 0: // no type
        question = new Question(surveyId, questionNo, accessLevel, user);
        break;
      case 1: // rating
        question = new QuestionRating(surveyId, questionNo, accessLevel, user);
        break;
      case 2: // numeric
        question = new QuestionNumeric(surveyId, questionNo, accessLevel, user);

        // add default validator
        ValidatorNumeric v = new ValidatorNumeric(1, 1);
        // The default error text is always looked up with the fixed language "en", not the user's
        // language; insertNumericQuestion takes the message from the caller instead.
        v.setErrorMessage(Utilities.getMessage("numeric.notNumberErrorDefault", "en"));
        businessQuestion.addValidator(v);
        break;
      case 3: // multiple
        question = new QuestionMultiple(surveyId, questionNo, accessLevel, user);
        break;
      case 4: // matrix
        question = new QuestionMatrix(surveyId, questionNo, accessLevel, user);
        break;
      // For type 5 the proxy must return a business QuestionDropdown, or the cast fails with
      // ClassCastException, which the Throwable catch hands to PluginUtil. A fresh, empty Dropdown
      // is attached.
      case 5: // dropdown
        ((com.bridalix.survey.business.QuestionDropdown) businessQuestion).setDropdown(new Dropdown());
        question = new QuestionDropdown(surveyId, questionNo, accessLevel, user);
        break;
      default:
        throw new IllegalArgumentException("Illegal question type: " + questionType);
      }
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  /**
   * Deletes all questions in the survey.
   */
  public void deleteAllQuestions() throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
    // Requires modify access, no respondents and the lock, in that order; the proxy then deletes
    // all questions.
    checkModifyAccess();
    checkCanModifyStructure();

    try {
      SurveyProxy survey = loadBusinessSurvey();

      // delete all questions
      survey.deleteAllQuestions();
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Deletes a question with a number.
   */
  public void deleteQuestion(int questionNo) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Same three guards as deleteAllQuestions; questionNo is passed on without a range check.
    checkModifyAccess();
    checkCanModifyStructure();

    try {
      SurveyProxy survey = loadBusinessSurvey();

      // delete questions
      survey.deleteQuestion(questionNo);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Checks if this Survey object has access to a business object.
   */
  public boolean hasBusinessObject() {
    // True only after keepBusinessObject and before releaseBusinessObject; during that time the
    // loaders skip SurveyManager.
    if (this.businessSurvey == null) {
      return false;
    }
    return true;
  }

  /**
   * Checks if the survey has respondents.
   */
  public boolean hasRespondents() throws SurveySystemException {
    // Any of the three counts above zero counts as having respondents; for example 0 completed, 0
    // in progress and 1 stored returns true. checkCanModifyStructure uses this to block structural
    // edits.
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    if (businessSurvey.getCompletedRespondentCount() > 0 || businessSurvey.getInProgressRespondentCount() > 0
        || businessSurvey.getStoredRespondentCount() > 0) {
      return true;
    }
    return false;
  }

  public QuestionDropdown insertDropdownQuestion(int questionNo, String text) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    // The typed inserts share this pattern. After the guards, the proxy inserts a question at
    // questionNo. A new typed business question is built on its id, filled in, and written back
    // with setQuestionChecked at the same number. The returned wrapper is built from surveyId and
    // questionNo only.
    checkModifyAccess();
    checkCanModifyStructure();

    QuestionDropdown question = null;
    try {
      SurveyProxy survey = loadBusinessSurvey();

      // create dropdown question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      // The new typed question reuses the id of the question just inserted at this position.
      // setQuestionChecked() then puts it in that position.
      com.bridalix.survey.business.QuestionDropdown dropdown = new com.bridalix.survey.business.QuestionDropdown(
          businessQuestion.getQuestionId());
      dropdown.setQuestionText(text);
      // Type code 5 matches the dropdown branch in getQuestion and changeQuestionType.
      dropdown.setQuestionType(5);
      // Starts with an empty Dropdown, as changeQuestionType does for type 5.
      dropdown.setDropdown(new Dropdown());

      // add question to survey
      loadBusinessSurvey().setQuestionChecked(dropdown, questionNo);

      question = new QuestionDropdown(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  public QuestionMatrix insertMatrixQuestion(int questionNo, String text, int rows, int columns) throws LockException,
      RespondentsExistException, SurveySecurityException, SurveySystemException {
    // Follows the dropdown insert pattern; rows and columns go only to the business constructor
    // and are not checked here.
    checkModifyAccess();
    checkCanModifyStructure();

    QuestionMatrix question = null;
    try {
      SurveyProxy survey = loadBusinessSurvey();

      // create matrix question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      com.bridalix.survey.business.QuestionMatrix matrix = new com.bridalix.survey.business.QuestionMatrix(
          businessQuestion.getQuestionId(), rows, columns);
      matrix.setQuestionText(text);
      // Type code 4 is the matrix branch in getQuestion.
      matrix.setQuestionType(4);

      // add question to survey
      loadBusinessSurvey().setQuestionChecked(matrix, questionNo);

      question = new QuestionMatrix(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  public QuestionMultiple insertMultipleQuestion(int questionNo, String text) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    checkCanModifyStructure();

    QuestionMultiple question = null;
    try {
      // The read loader fetches the proxy for this insert; both loaders have the same body, so the
      // result matches loadBusinessSurvey.
      SurveyProxy survey = loadBusinessSurveyForRead();

      // create multiple question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      com.bridalix.survey.business.QuestionMultiple multiple = new com.bridalix.survey.business.QuestionMultiple(
          businessQuestion.getQuestionId());
      multiple.setQuestionText(text);
      // Type code 3 is the multiple branch in getQuestion.
      multiple.setQuestionType(3);

      // add question to survey
      loadBusinessSurvey().setQuestionChecked(multiple, questionNo);
      question = new QuestionMultiple(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  public QuestionNumeric insertNumericQuestion(int questionNo, String text, int format, String errorMessage) throws LockException,
      RespondentsExistException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    checkCanModifyStructure();

    QuestionNumeric question = null;
    try {
      // Checked after the guards, so the lock is already acquired when an empty message is
      // refused; the IllegalArgumentException passes through the catch below unchanged.
      if (errorMessage == null || errorMessage.equals("")) {
        throw new IllegalArgumentException("Error message can not be null/empty.");
      }

      SurveyProxy survey = loadBusinessSurvey();

      // create numeric question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      com.bridalix.survey.business.QuestionNumeric numeric = new com.bridalix.survey.business.QuestionNumeric(
          businessQuestion.getQuestionId());
      numeric.setQuestionText(text);
      numeric.setQuestionType(2);
      // The format value is stored as the numeric type without a check.
      numeric.setNumericType(format);

      // add validator
      ValidatorNumeric v = new ValidatorNumeric(1, 1);
      // The caller's message becomes the validator's error text; the validator gets the same (1,
      // 1) arguments as the default in changeQuestionType.
      v.setErrorMessage(errorMessage);
      numeric.addValidator(v);

      // add question to survey
      loadBusinessSurvey().setQuestionChecked(numeric, questionNo);

      question = new QuestionNumeric(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  public Question insertQuestionNoType(int questionNo, String text) throws LockException, RespondentsExistException,
      SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    checkCanModifyStructure();

    Question question = null;
    try {
      // Uses the read loader, which has the same lookup order as loadBusinessSurvey.
      SurveyProxy survey = loadBusinessSurveyForRead();

      // create question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      // Type 0 and the text are set directly on the object from insertQuestion(). Unlike the
      // typed inserts, no setQuestionChecked() call follows.
      businessQuestion.setQuestionType(0);
      businessQuestion.setQuestionText(text);

      // The plain Question wrapper matches type 0, as in getQuestion's default branch.
      question = new Question(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  public QuestionRating insertRatingQuestion(int questionNo, String text, int ratingLevel) throws LockException,
      RespondentsExistException, SurveySecurityException, SurveySystemException {
    // The rating level is set on the business object before the text and type code 1; none of the
    // three is checked here.
    checkModifyAccess();
    checkCanModifyStructure();

    QuestionRating question = null;
    try {
      SurveyProxy survey = loadBusinessSurveyForRead();

      // create rating question
      com.bridalix.survey.business.Question businessQuestion = survey.insertQuestion(questionNo);
      com.bridalix.survey.business.QuestionRating rating = new com.bridalix.survey.business.QuestionRating(
          businessQuestion.getQuestionId());
      rating.setRatingLevel(ratingLevel);
      rating.setQuestionText(text);
      rating.setQuestionType(1);

      // add question to survey
      loadBusinessSurvey().setQuestionChecked(rating, questionNo);

      question = new QuestionRating(surveyId, questionNo, accessLevel, user);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    return question;
  }

  /**
   * Keeps the business object as long as this Survey object exists, or until the releaseBusinessObject() method is
   * executed.
   * <p>
   * To also release the possible lock, use releaseLock().
   */
  public void keepBusinessObject() throws SurveySystemException {
    // From here on both loaders return this one proxy instead of asking SurveyManager on each
    // call, so successive getters and setters act on the same object. Calling it again replaces
    // the kept proxy with a fresh lookup.
    this.businessSurvey = SurveyManager.getBusinessSurvey(user, surveyId);
  }

  public void moveQuestion(int fromQuestion, int toQuestion) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Same guards as the other structure changes; fromQuestion and toQuestion are passed to the
    // proxy unchecked.
    checkModifyAccess();
    checkCanModifyStructure();

    try {
      SurveyProxy survey = loadBusinessSurvey();
      survey.moveQuestion(fromQuestion, toQuestion);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  public void releaseBusinessObject() {
    // Drops only the reference; any lock the proxy holds stays until releaseLock.
    this.businessSurvey = null;
  }

  /**
   * Releases the possible lock. Does not release the business object.
   * 
   * @throws SurveySecurityException If the survey is locked by another user.
   */
  public void releaseLock() throws SurveySecurityException, SurveySystemException {
    // Trace: an unlocked survey does nothing. A locked survey with no holder from LockManager also
    // does nothing. A holder with the same user id releases the lock, and a different holder
    // throws SurveySecurityException. Other failures, including loader failures, are wrapped in
    // SurveySystemException.
    try {
      SurveyProxy survey = loadBusinessSurveyForRead();
      if (survey.isLocked()) {
        // get lock user
        User2 lockUser = LockManager.getInstance().getLock(survey.getLockId());

        // is the user same as the lock user
        if (lockUser != null) {
          // Users are matched by getUserId only, not by object identity.
          if (user.getUserId() == lockUser.getUserId()) {
            survey.releaseLock();
          } else {
            throw new SurveySecurityException("User " + user.getLogin() + " can't unlock survey " + surveyId
                + ". The survey is locked by another user.");
          }
        }
      }
    } catch (SurveySecurityException se) {
      throw se;
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void updateQuestion(int questionNo) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
    // Passes the business question currently at questionNo back through setQuestionChecked at the
    // same number, under the full structure guards.
    checkModifyAccess();
    checkCanModifyStructure();

    try {
      SurveyProxy survey = loadBusinessSurvey();
      com.bridalix.survey.business.Question question = survey.getQuestionAt(questionNo);
      survey.setQuestionChecked(question, questionNo);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  public void updateQuestionWithoutRespChk(int questionNo) throws LockException, RespondentsExistException, SurveySecurityException,
      SurveySystemException {
    // Only modify access is checked: there is no respondent test and no lock, and
    // updateQuestionNoCheck replaces setQuestionChecked. PersistenceException is wrapped directly
    // in SurveySystemException; its catch sits before the Throwable catch.
    checkModifyAccess();

    try {
      SurveyProxy survey = loadBusinessSurvey();
      com.bridalix.survey.business.Question question = survey.getQuestionAt(questionNo);
      survey.updateQuestionNoCheck(question, questionNo);
    } catch (PersistenceException pe) {
      throw new SurveySystemException(pe);
    } catch (IllegalArgumentException iae) {
      throw iae;
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  public String getBranchLayoutCSV() throws SurveySystemException {
    // CSV branch layout string from the proxy, returned unchanged.
    SurveyProxy businessSurvey = loadBusinessSurveyForRead();
    return businessSurvey.getBranchLayoutCSV();
  }

  /**
   * Sets the permission to the object.
   */
  protected void setAccess(int access) {
    // Replaces the level that checkModifyAccess tests; nothing is reloaded.
    this.accessLevel = access;
  }

  /**
   * Sets the survey id.
   */
  protected void setSurveyObjectId(long surveyId) {
    // Changes the id that later loads use. A kept proxy is not released, so the loaders keep
    // returning it until releaseBusinessObject.
    this.surveyId = surveyId;
  }

  protected int getAccess() {
    return accessLevel;
  }

  protected long getSurveyObjectId() {
    return surveyId;
  }

  /**
   * Checks whether the user is allowed to modify the survey.
   * 
   * @throws SurveySecurityException If the user is not allowed to modify the survey.
   */
  protected void checkModifyAccess() throws SurveySecurityException {
    // Levels 0 and 1 are refused; 2 and above pass. The check reads only the field, so it needs no
    // proxy and no I/O.
    if (accessLevel < 2) {
      throw new SurveySecurityException("You are not authorized to modify the survey.");
    }
  }

  private SurveyProxy loadBusinessSurvey() throws SurveySystemException {
    // Resolution order: the kept proxy first, then the dbName lookup, then the default lookup.
    if (businessSurvey != null)
      return businessSurvey;
    if (dbName != null) {
      return SurveyManager.getBusinessSurvey(user, surveyId, dbName);
    }
    return SurveyManager.getBusinessSurvey(user, surveyId);
  }

  private SurveyProxy loadBusinessSurveyForRead() throws SurveySystemException {
    // Same body as loadBusinessSurvey; callers may use either name.
    if (businessSurvey != null)
      return businessSurvey;
    if (dbName != null) {
      return SurveyManager.getBusinessSurvey(user, surveyId, dbName);
    }
    return SurveyManager.getBusinessSurvey(user, surveyId);
  }

  /**
   * Checks permission for modifying or reading all invitations by this survey.
   */
  private void checkInvitationAccess() throws SurveySecurityException, SurveySystemException {
    try {
      // Asks SurveyManager2 for access level 5 for this user and survey; the accessLevel field is
      // not consulted. A refusal is thrown inside the try, then caught and wrapped in a new
      // SurveySecurityException; other failures become SurveySystemException.
      if (!SurveyManager2.hasSurveyAccess(user, surveyId, 5)) {
        throw new SurveySecurityException("The user " + user.getLogin() + " is not authorized to access the invitations for survey "
            + surveyId);
      }
    } catch (SurveySecurityException ose) {
      throw new SurveySecurityException(ose);
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Checks if the survey can be allowed to be modified from structural point of view: it must have no respondents and
   * the lock must be acquired.
   */
  private void checkCanModifyStructure() throws LockException, RespondentsExistException, SurveySystemException {
    // Respondents are tested before the lock is attempted, so a survey with answers is refused
    // without locking. hasRespondents runs outside the try, so its SurveySystemException
    // propagates directly.
    if (hasRespondents()) {
      throw new RespondentsExistException("You cannot modify the survey. Delete responses first.");
    } else {

      // try to get and set the lock
      SurveyProxy businessSurvey = loadBusinessSurveyForRead();

      try {
        businessSurvey.acquireLock();
      } catch (com.bridalix.survey.business.LockException e) {
        // The business lock failure is converted to the API LockException, which wraps the
        // original.
        throw new LockException(e);
      } catch (Throwable t) {
        throw new SurveySystemException(t);
      }
    }
  }

  public Invitation addInvitation(String invitationName, String fromName, String fromEmail, String url) throws LockException,
      SurveySecurityException, SurveySystemException {
    // Access is checked before the arguments. The order is: null or empty name, then null sender
    // name or email, then email syntax via Utilities.isValidEmail. An empty fromName passes, since
    // only null is tested.
    checkInvitationAccess();
    if (invitationName == null || invitationName.equals("")) {
      throw new IllegalArgumentException("Invitation name and email required.");
    }

    if (fromName == null || fromEmail == null) {
      throw new IllegalArgumentException("From name and email required.");
    }

    if (!Utilities.isValidEmail(fromEmail)) {
      throw new IllegalArgumentException("Invalid 'from'-email: " + fromEmail);
    }

    Invitation invitation = null;
    // Loaded outside the try, so a lookup failure propagates as SurveySystemException.
    SurveyProxy businessSurvey = loadBusinessSurvey();

    try {
      com.bridalix.survey.business.invitation.Invitation invitationObject = new com.bridalix.survey.business.invitation.Invitation();
      invitationObject.setInvitationName(invitationName);
      invitationObject.setFromName(fromName);
      // The offset added to the invitation date on the next line is 1 × 60 × 60 × 1000 =
      // 3,600,000.
      invitationObject.setFromEmail(fromEmail);
      // Set the initial invitation date to one hour later than current time.
      invitationObject.setInvitationDate(TimeUtil.getLongTime() + 1 * 60 * 60 * 1000);

      // Set the subject and message templates in the user's language.
      String languageCode = user.getPreferences().getLanguage();
      // Four message templates are fetched in the user's preferred language; the survey's own
      // language code is not used.
      String tempSubject = Utilities.getMessage("invitation.default.subject", languageCode);
      String tempMessage = Utilities.getMessage("invitation.default.message", languageCode);
      String tempRemSubject = Utilities.getMessage("invitation.default.reminder.subject", languageCode);
      String tempRemMessage = Utilities.getMessage("invitation.default.reminder.message", languageCode);

      String surveyName = businessSurvey.getSurveyName();
      // replaceAll treats its first argument as a regex, so the braces are escaped to match the
      // literal {0}. quoteReplacement keeps $ and backslash in the survey name literal; without it
      // a name such as "Cost $1" would be read as a group reference. Only the subjects receive the
      // name.
      tempSubject = tempSubject.replaceAll("\\{0\\}", Matcher.quoteReplacement(surveyName));
      tempRemSubject = tempRemSubject.replaceAll("\\{0\\}", Matcher.quoteReplacement(surveyName));

      // Insert the survey link into the default message body.
      String tempString = url + "&i=[ID]&k=[KEY]";

      // The message bodies get the url followed by the literal text &i=[ID]&k=[KEY]; the bracketed
      // tokens are left as written.
      tempMessage = tempMessage.replaceAll("\\{0\\}", Matcher.quoteReplacement(tempString));
      tempRemMessage = tempRemMessage.replaceAll("\\{0\\}", Matcher.quoteReplacement(tempString));

      invitationObject.setInvitationSubject(tempSubject);
      invitationObject.setInvitationMessage(tempMessage);
      invitationObject.setReminderSubject(tempRemSubject);
      invitationObject.setReminderMessage(tempRemMessage);
      // The content type is fixed to text/html for new invitations; updateInvitation copies
      // whatever the caller supplies.
      invitationObject.setContentType("text/html");

      InvitationManager im = InvitationManager.getInstance();
      // The add call receives a proxy from the read loader, which is a second lookup unless a
      // proxy is kept.
      im.addInvitation(user, loadBusinessSurveyForRead(), invitationObject);

      // The id is read from the business record only after the add call.
      long invitationId = invitationObject.getInvitationId();

      invitation = new Invitation(surveyId, invitationId, user);
      // The returned wrapper is filled from the record, including sent dates, so it shows the
      // state of the business object after the add.
      copyRecordToInvitation(invitation, invitationObject);

    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }

    return invitation;
  }

  /**
   * Adds the invitation to this survey. The given survey id is not used; the invitation gets the id of this survey.
   */
  public void addInvitation(User user, long surveyId, Invitation invitation) throws LockException, SurveySecurityException,
      SurveySystemException {
    // The caller's Invitation is updated in place: its survey id becomes this survey's id before
    // copying, and after the try its invitation id is set from the business record.
    InvitationManager im = InvitationManager.getInstance();
    SurveyProxy businessSurvey = loadBusinessSurvey();

    com.bridalix.survey.business.invitation.Invitation invitationObject = new com.bridalix.survey.business.invitation.Invitation();
    try {
      invitation.setSurveyId(this.surveyId);
      copyInvitationToRecord(invitation, invitationObject);
      // The business layer gets the argument's getUserObject(), not the user field of this object.
      im.addInvitation(user.getUserObject(), businessSurvey, invitationObject);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
    invitation.setInvitationId(invitationObject.getInvitationId());
    return;
  }

  public Invitation getInvitation(long invitationId) throws SurveySecurityException, SurveySystemException {
    // The record is fetched by user and invitation id, and the wrapper is labelled with this
    // survey's id. A null record returns null; any Throwable becomes SurveySystemException.
    checkInvitationAccess();

    Invitation invitation = null;
    try {
      InvitationManager im = InvitationManager.getInstance();

      com.bridalix.survey.business.invitation.Invitation invitationRecord = im.getInvitation(user, invitationId);

      if (invitationRecord == null) { // invitation not found
        return null;
      } else {
        invitation = new Invitation(surveyId, invitationId, user);
        copyRecordToInvitation(invitation, invitationRecord);
      }
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }

    return invitation;
  }

  public Invitee getInvitee(long inviteeId) throws SurveySecurityException, SurveySystemException {
    checkInvitationAccess();

    try {
      // The invitee comes from a static lookup on the business Invitation class with this survey's
      // id; its invitation id is taken from the business invitee.
      com.bridalix.survey.business.invitation.Invitee businessInvitee = com.bridalix.survey.business.invitation.Invitation.getInvitee(surveyId, inviteeId);
      if (businessInvitee == null) {
        return null;
      } else {
        Invitee invitee = new Invitee(surveyId, businessInvitee.getInvitationId(), inviteeId);

        // copy data
        invitee.copy(businessInvitee);
        return invitee;
      }
    } catch (PersistenceException pe) {
      // PersistenceException gets an explanatory message; other Throwables are wrapped plainly.
      throw new SurveySystemException("Invitee not found or error has occurred", pe);
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public long[] getInvitationIds() throws SurveySecurityException, SurveySystemException {
    checkInvitationAccess();

    try {
      InvitationManager im = InvitationManager.getInstance();
      // The manager's id collection for this survey is turned into a long[] with toArray().
      return im.getInvitationIds(getSurveyId()).toArray();
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void deleteInvitation(long invitationId) throws SurveySecurityException, SurveySystemException {
    checkInvitationAccess();

    try {
      InvitationManager im = InvitationManager.getInstance();
      // Delete, start and stop all call InvitationManager with the user, a proxy from the read
      // loader and the id, and wrap every failure in SurveySystemException.
      im.deleteInvitation(user, loadBusinessSurveyForRead(), invitationId);
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void startInvitation(long invitationId) throws SurveySecurityException, SurveySystemException {
    checkInvitationAccess();

    try {
      InvitationManager im = InvitationManager.getInstance();
      // Same shape as deleteInvitation; only the manager method differs.
      im.startInvitationTask(user, loadBusinessSurveyForRead(), invitationId);
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void stopInvitation(long invitationId) throws SurveySecurityException, SurveySystemException {
    checkInvitationAccess();

    try {
      InvitationManager im = InvitationManager.getInstance();
      // Counterpart of startInvitation, through stopInvitationTask.
      im.stopInvitationTask(user, loadBusinessSurveyForRead(), invitationId);
    } catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  public void updateInvitation(Invitation invitation) throws LockException, SurveySecurityException, SurveySystemException,
      IllegalAccessException {
    // Works in three steps: fetch the record and its task status, refuse if missing or running,
    // then copy and update. Both loads happen before any check on the record.
    checkInvitationAccess();
    SurveyProxy businessSurvey = loadBusinessSurvey();

    InvitationManager im = InvitationManager.getInstance();
    com.bridalix.survey.business.invitation.Invitation invitationRecord = null;
    // Starts empty, so the RUNNING test below is false when no status was obtained.
    String taskStatus = "";

    try {
      invitationRecord = im.getInvitation(user, invitation.getInvitationId());
      taskStatus = im.getInvitationTaskStatus(user, businessSurvey, invitationRecord);
    } catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }

    if (invitationRecord == null) {
      throw new IllegalArgumentException("Invitation with id " + invitation.getInvitationId() + " not found");
    } else {
      // Only the exact string RUNNING blocks the edit; calling equals on the constant also handles
      // a null status. The refusal is a bare IllegalAccessException with no message.
      if ("RUNNING".equals(taskStatus)) { // don't allow modifying the running invitation
        throw new IllegalAccessException();
      }

      try {
        // Caller values overwrite the stored record fields before the update; the final false
        // argument is passed to updateInvitation as is.
        copyInvitationToRecord(invitation, invitationRecord);
        im.updateInvitation(user, loadBusinessSurveyForRead(), invitationRecord, false);
      } catch (Throwable t) {
        PluginUtil.getExceptionToThrow2(t);
      }
    }
  }

  /**
   * Copies the sixteen editable fields from the API object to the business record: name, sender
   * name and email, content type, invitation date, five reminder dates, and the subject and
   * message pairs for invitation, reminder and last reminder. Sent dates and the invitation id are
   * not copied.
   */
  private void copyInvitationToRecord(Invitation invitation, com.bridalix.survey.business.invitation.Invitation record) {
    record.setInvitationName(invitation.getInvitationName());
    record.setFromName(invitation.getFromName());
    record.setFromEmail(invitation.getFromEmail());
    record.setContentType(invitation.getContentType());
    record.setInvitationDate(invitation.getInvitationDate());
    record.setReminder1Date(invitation.getReminder1Date());
    record.setReminder2Date(invitation.getReminder2Date());
    record.setReminder3Date(invitation.getReminder3Date());
    record.setReminder4Date(invitation.getReminder4Date());
    record.setReminder5Date(invitation.getReminder5Date());
    record.setInvitationSubject(invitation.getInvitationSubject());
    record.setInvitationMessage(invitation.getInvitationMessage());
    record.setReminderSubject(invitation.getReminderSubject());
    record.setReminderMessage(invitation.getReminderMessage());
    record.setLastReminderSubject(invitation.getLastReminderSubject());
    record.setLastReminderMessage(invitation.getLastReminderMessage());
    return;
  }

  /**
   * Copies the same sixteen fields back, plus the six sent dates (invitation and reminders 1 to
   * 5), which flow only from the record to the API object.
   */
  private void copyRecordToInvitation(Invitation invitation, com.bridalix.survey.business.invitation.Invitation record) {
    invitation.setInvitationName(record.getInvitationName());
    invitation.setFromName(record.getFromName());
    invitation.setFromEmail(record.getFromEmail());
    invitation.setContentType(record.getContentType());
    invitation.setInvitationDate(record.getInvitationDate());
    invitation.setReminder1Date(record.getReminder1Date());
    invitation.setReminder2Date(record.getReminder2Date());
    invitation.setReminder3Date(record.getReminder3Date());
    invitation.setReminder4Date(record.getReminder4Date());
    invitation.setReminder5Date(record.getReminder5Date());
    invitation.setInvitationSubject(record.getInvitationSubject());
    invitation.setInvitationMessage(record.getInvitationMessage());
    invitation.setReminderSubject(record.getReminderSubject());
    invitation.setReminderMessage(record.getReminderMessage());
    invitation.setLastReminderSubject(record.getLastReminderSubject());
    invitation.setLastReminderMessage(record.getLastReminderMessage());

    // copy statistics
    invitation.setInvitationSentDate(record.getInvitationSentDate());
    invitation.setReminder1SentDate(record.getReminder1SentDate());
    invitation.setReminder2SentDate(record.getReminder2SentDate());
    invitation.setReminder3SentDate(record.getReminder3SentDate());
    invitation.setReminder4SentDate(record.getReminder4SentDate());
    invitation.setReminder5SentDate(record.getReminder5SentDate());
  }
}
