package com.bridalix.survey.plugin.api;

import errors.SurveyException;

import app.strings.StringTable;

import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.SurveyLockException;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.UserRegistry;
import com.bridalix.survey.business.ValidationException;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * A survey object.
 */
public class Survey {
  /** Authentication type: none. */
  public static final int AUTH_NONE = 0;
  /** Authentication type: assigned passwords. */
  public static final int AUTH_PASSWORD_ASSIGNED = 2;
  /** Authentication type: a fixed password. */
  public static final int AUTH_PASSWORD_FIXED = 1;

  /** Anonymity type for invitations: none. */
  public static final int ANONYMITY_OFF = 0;
  /** Anonymity type for invitations: partial anonymity. */
  public static final int ANONYMITY_PARTLY = 1;
  /** Anonymity type for invitations: full anonymity. */
  public static final int ANONYMITY_FULL = 2;

  /** Display question number mode: don't display. */
  public static final int DISPLAY_QUESTIONNO_NONE = 1;
  /** Display question number mode: default numbering. */
  public static final int DISPLAY_QUESTIONNO_DEFAULT = 2;
  /** Display question number mode: defined numbers. */
  public static final int DISPLAY_QUESTIONNO_DEFINED = 3;

  /** Prevent duplicate respondents method: Count. */
  public static final int PREVENT_METHOD_COUNT = 4;
  /** Prevent duplicate respondents method: Cookies. */
  public static final int PREVENT_METHOD_COOKIES = 2;
  /** Prevent duplicate respondents method: IP address. */
  public static final int PREVENT_METHOD_IP = 1;
  /** Prevent duplicate respondents method: Invitations. */
  public static final int PREVENT_METHOD_INVITATION = 3;

  /** Progress bar label: Count. */
  public static final int PROGRESS_BAR_COUNT = 2;
  /** Progress bar label: No label. */
  public static final int PROGRESS_BAR_NO_LABEL = 0;
  /** Progress bar label: Percent. */
  public static final int PROGRESS_BAR_PERCENT = 1;

  /** Redirect after survey: do not redirect. */
  public static final int REDIRECT_NONE = 0;
  /** Redirect after survey: after last page. */
  public static final int REDIRECT_AFTER_LASTPAGE = 1;
  /** Redirect after survey: after thank you note. */
  public static final int REDIRECT_AFTER_THANKYOUNOTE = 2;

  /** Client side validation type. */
  public static final int VALIDATION_TYPE_CLIENT = 2;
  /** Server side validation type. */
  public static final int VALIDATION_TYPE_SERVER = 1;

  /** Check for multiple submissions at start and stop. */
  public static final int MULTIPLE_SUBMISSIONS_CHECK_START_STOP = 0;
  /** Check for multiple submissions at every page. */
  public static final int MULTIPLE_SUBMISSIONS_CHECK_EVERY_PAGE = 1;

  /** The survey objects access level. */
  private int accessLevel;
  /** Internal survey object. */
  private com.bridalix.survey.business.Survey businessSurvey;
  /** The survey objects ID. */
  private long surveyId;
  /** The user accessing the survey. */
  private com.bridalix.survey.business.User user;

  /**
   * Creates a new Survey.
   */
  protected Survey(com.bridalix.survey.business.User user, long surveyId, int accessLevel) {
    // No access check happens here; each method checks accessLevel when it is called.
    this.surveyId = surveyId;
    this.user = user;
    this.accessLevel = accessLevel;
  }

  /**
   * Sets the value of an attribute.
   */
  public void setAttribute(String name, String value) throws LockException, SurveySecurityException, SurveySystemException {
    // Access is checked before the try, so SurveySecurityException reaches the caller directly.
    // Any failure while loading or setting goes to PluginUtil.getExceptionToThrow2.
    checkModifyAccess();
    try {
      com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
      sur.setProperty(name, value);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the type of user autentication.
   *
   * @param type the authentication type (AUTH_NONE,
   * 						 AUTH_PASSWORD_FIXED, or AUTH_PASSWORD_ASSIGNED).
   */
  public void setAuthenticationType(int type) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
      sur.setIntIfNotLocked(type);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the back button image (the image used on the back button).
   *
   * @param image the back button image.
   */
  public void setBackButtonImage(String image) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
      sur.setStringIfNotLocked2(image);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * If set to <b>MULTIPLE_SUBMISSIONS_CHECK_START_STOP</b> the multiple submissions check is done at the start
   * and stop of the survey. Otherwise the check is done at every page.
   *
   * @param type the multiple submissions check type,
   * 						 <b>MULTIPLE_SUBMISSIONS_CHECK_START_STOP</b> or
   * 						 <b>MULTIPLE_SUBMISSIONS_CHECK_EVERY_PAGE</b>.
   */
  public void setMultipleSubmissionsCheckType(int type) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setRank(type);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tells if Back button should be displayed.
   *
   * @param display if <i>true</i> the Back button should be displayed.
   */
  public void setBackButtonOn(boolean display) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setBoolIfNotLocked(display);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the back button text (the text on the back button).
   *
   * @param buttonText the back button text.
   */
  public void setBackButtonText(String buttonText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setTitle(buttonText);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the survey page background color (in html format).
   *
   * @param color the background html color, e.g. "#CCCCCC".
   */
  public void setBgColor(String color) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setDescription(color);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the background image displayed on survey pages.
   *
   * @param image the file name of the image, e.g. image.gif.
   */
  public void setBgImage(String image) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setHeader(image);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the URL to the cascading style sheet file to be used for this survey.
   *
   * @param url the url <i>or</i> file name of css file, e.g. sheet.css.
   */
  public void setCSS_URL(String url) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      // setMainCss writes through setNote as well, so the two setters share one stored value and
      // the later call wins.
      loadBusinessSurvey().setNote(url);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the name (file name) of the html file to be used for this survey.
   *
   * @param filename the file name of the file, e.g. footer.html.
   */
  public void setHtmlFile(String filename) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setFooter(filename);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the main cascading style sheet file to be used for this survey.
   *
   * @param css the css file name, e.g. textbased.css.
   */
  public void setMainCss(String css) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      // Shares its stored value with setCSS_URL; both write through setNote.
      loadBusinessSurvey().setNote(css);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets number of answer columns for questions that are displayed in more than
   * one column.
   *
   * @param count the number of answer columns.
   */
  public void setColumnCount(int count) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setIndex(count);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Assigns the survey with a custom identification.
   *
   * @param customId a custom identification.
   */
  public void setCustomId(String customId) throws LockException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    // The access check and loadBusinessSurvey run outside the try, so their exceptions reach the
    // caller directly.
    checkModifyAccess();
    com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
    try {
      String message = sur.getMessage();
      // A survey that already has a custom id keeps it when customId is null or equal to the
      // current one. In that case the method returns without touching the cache or the survey, so
      // null never clears an existing id.
      if (message != null) { // Already has a custom id
        if (customId != null && !message.equals(customId)) {
          // Only a different non-null id replaces the current one; the old name is evicted from
          // LookupCache once the new one has passed the checks.
        }
        else {
          return;
        }
      }

      if (customId != null) {
        // Only a positive result counts as a hit. A name that is already registered is refused
        // only when it belongs to another survey, so setting the survey's own id again passes.
        long id = LookupCache.findId(customId);
        if (id > 0 && surveyId != id) {
          throw new IllegalArgumentException(StringTable.get(377845) + customId + StringTable.get(377856));
        }
        // String.matches requires the whole id to fit the pattern, not just a part of it.
        if (!customId.matches(StringTable.get(265926))) {
          throw new IllegalArgumentException(StringTable.get(377876));
        }
        // Update the lookup cache
        if (message != null) LookupCache.evict(message); // Remove the old custom id from the cache
        LookupCache.storeName(sur.getSessionId(), customId);
      }
      // This line is reached with null only when the survey had no custom id, so storing null
      // leaves it still without one.
      sur.setStatus(customId);
    }
    catch (IllegalArgumentException ill) {
      // Rethrown unchanged so that argument errors reach the caller instead of going to PluginUtil
      // in the clause below.
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * If the question numbers should be displayed or not.
   *
   * @param type <i>DISPLAY_QUESTIONNO_NONE</i>, <i>DISPLAY_QUESTIONNO_DEFAULT</i>,
   * 						 <i>DISPLAY_QUESTIONNO_DEFINED</i>.
   */
  public void setDislpayQuestionNo(int type) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setLimit(type);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the image to be used on the finish button.
   *
   * @param finishImage the image file name, eg. finish.gif.
   */
  public void setFinishButtonImage(String finishImage) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setName(finishImage);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the text to be used on the finish button.
   *
   * @param finishText the button text.
   */
  public void setFinishButtonText(String finishText) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setKey(finishText);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the folder ID of the folder this survey belongs to.
   *
   * @param id the folder Id.
   */
  public void setFolderId(long id) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();

    // Zero is refused before the try, so it reaches the caller as a plain
    // IllegalArgumentException. Negative ids are not checked here.
    if (id == 0) { throw new IllegalArgumentException(StringTable.get(377822)); }

    try {
      loadBusinessSurvey().setEndTime(id);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the name of the font to be used.
   *
   * @param font the font name.
   */
  public void setFont(String font) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setType(font);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the survey font color (in html format).
   *
   * @param color the font color, e.g. "#560000".
   */
  public void setFontColor(String color) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setValue(color);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the font size (in points).
   *
   * @param size the font size.
   */
  public void setFontSize(int size) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setWidth(size);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the maximum upload size in bytes.
   *
   * @param maxFileSize the maximum size.
   */
  public void setMaxUploadSize(long maxFileSize) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setLongIfNotLocked(maxFileSize);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * The anonymity level for invitations of this survey.
   *
   * @param anonymity the new anonymity level.
   */
  public void setInvitationsAnonymity(int anonymity) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setSize(anonymity);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the text to be displayed at the bottom of every page of the survey.
   *
   * @param footer the footer text.
   */
  public void setFooter(String footer) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setRow(footer);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the survey form width in pixels.
   *
   * @param width the form width.
   */
  public void setFormWidth(int width) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setHeight(width);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the header text to be displayed at the top of every page of the survey.
   *
   * @param header the new header text.
   */
  public void setHeader(String header) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setColumn(header);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Maximum number of responses (completed respondents) collected for this survey.
   *
   * @param maxResponses the new max response count.
   */
  public void setMaxResponses(int maxResponses) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setGroup(maxResponses);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tells if respondents should be able to run the survey multiple times.
   *
   * @param enabled if <i>true</i> when respondents can run the survey multiple times.
   */
  public void setMultipleSubmissions(boolean enabled) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setActive(enabled);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the image to be used on the Next button.
   *
   * @param image the image file name, e.g. next.gif.
   */
  public void setNextButtonImage(String image) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setSubject(image);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the text to be used on the Next button.
   *
   * @param text the button text.
   */
  public void setNextButtonText(String text) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setNextButtonText(text);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the password for this survey.
   */
  public void setPassword(String password) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setFormat(password);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the methods used to prevent duplicate respondents.
   *
   * @param bits the prevent methods.
   */
  public void setPreventMethods(java.util.BitSet bits) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setBitSet(bits);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Shows if progress bar should be displayed in every page of the survey.
   *
   * @param display if <i>true</i> the progress bar should be displayed.
   */
  public void setProgressBar(boolean display) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setEditable(display);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the label shown next to the progress bar in survey pages.
   *
   * @param type the label type (PROGRESS_BAR_NO_LABEL, PROGRESS_BAR_PERCENT,
   * 						 or PROGRESS_BAR_COUNT).
   */
  public void setProgressBarLabel(int type) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setLevel(type);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the URL address to redirect the user to at the end of the survey.
   *
   * @param url the destination URL address.
   */
  public void setRedirectAddress(String url) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setAlias(url);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets where the user is redirect.
   *
   * @param afterWhat where to redirect the user, REDIRECT_AFTER_LASTPAGE,
   * 						REDIRECT_AFTER_THANKYOUNOTE, or REDIRECT_NONE.
   */
  public void setRedirectAfter(int afterWhat) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setCode(afterWhat);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tells if the respondent should be able to save and go back in the survey.
   *
   * @param allow if <i>true</i> it is allowed.
   */
  public void setSaveAndBack(boolean allow) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setDirty(allow);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the Save button image (the image used on the Save button).
   *
   * @param image the Save button image.
   */
  public void setSaveButtonImage(String image) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().removeKey(image);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the text to be used on the Save button.
   *
   * @param text the button text.
   */
  public void setSaveButtonText(String text) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().removeName(text);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the image to be used on the Start button.
   *
   * @param image the image file name, e.g. start.gif.
   */
  public void setStartButtonImage(String image) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().removeValue(image);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the text to be used on the Start button.
   *
   * @param text the button text.
   */
  public void setStartButtonText(String text) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setStartButtonText(text);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the date when survey is open, as time since epoch (January 1,
   * 1970, 00:00:00 GMT.) represented in milliseconds.
   *
   * @param startDate the number of milliseconds since January 1, 1970,
   * 						 00:00:00 GMT to when the survey should start.
   */
  public void setStartDate(long startDate) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setStartDate(startDate);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the date when survey is closed, as time since epoch (January 1,
   * 1970, 00:00:00 GMT.) represented in milliseconds.
   *
   * @param date the number of milliseconds since January 1, 1970,
   * 				 00:00:00 GMT to when the survey should stop.
   */
  public void setStopDate(long date) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setDelay(date);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tells if OP data should be stored.
   *
   * @param store if <i>true</i> the data should be stored.
   */
  public void setStoreOPDataOn(boolean store) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setChecked(store);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Tells if page response data should be saved when
   * respondent answers the survey.
   *
   * @param store if <i>true</i> the response should be stored.
   */
  public void setStorePageResponseOn(boolean store) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setRandomized(store);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the survey heading text.
   *
   * @param heading the new heading text.
   */
  public void setSurveyHeading(String heading) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().removeText(heading);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the introduction text of the survey.
   *
   * @param intro the introductional text.
   */
  public void setSurveyIntro(String intro) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setSource(intro);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the name of the survey.
   *
   * @param name the name.
   */
  public void setSurveyName(String name) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setDestination(name);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the new survey sections. Each value is the first question of a section,
   * listed in order.
   *
   * @param sectionArray the new survey section start points.
   */
  public void setSurveySections(int[] sectionArray) throws LockException, RespondentsExistException,
                                                           SurveySecurityException, SurveySystemException, IllegalArgumentException {
    // Access and the edit lock are taken before the array is checked, so a null or empty array is
    // refused only after lockForEditing has called start on the survey.
    checkModifyAccess();
    lockForEditing();

    int len;
    // The short-circuit keeps len from reading the length of a null array. Past this line len is
    // at least 1.
    if (sectionArray == null || (len = sectionArray.length) == 0) { throw new IllegalArgumentException(StringTable.get(377771)); }

    try {
      com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
      sur.commitPages();
      com.bridalix.survey.business.TableRow page =  null;
      // The last question number is where the final section ends.
      int questionCount = sur.getLastQuestionNo();
      int firstQuestion = sectionArray[0];
      int i = 0;
      // With no questions the only accepted layout is one empty section, TableRow(0, -1). A
      // single-element array is accepted whatever its value, because only arrays longer than one
      // with a non-zero first entry are refused.
      if (questionCount == 0) {
        if (len == 1 || firstQuestion == 0) {
          sur.addItem(new TableRow(0, -1));
        }
        else {
          throw new IllegalArgumentException(StringTable.get(377802));
        }
      }
      else {
        if (firstQuestion == 0) {
          // A leading 0 stands for an empty section before the first question, so the next section
          // must start at question 1.
          if (len > 1 && sectionArray[1] != 1) { throw new IllegalArgumentException(StringTable.get(377802)); }

          sur.addItem(new TableRow(0, -1));
          i = 1;
        }

        // Each section runs from its own start to one before the next start. Example: [1, 4, 7]
        // with 9 questions gives rows (1,3), (4,6) and (7,9); [0, 1, 5] with 9 questions gives
        // (0,-1), (1,4) and (5,9).
        while (i < len - 1) {
          int startQuestion = sectionArray[i];
          int endQuestion = sectionArray[i + 1] - 1;

          sur.addItem(new TableRow(startQuestion, endQuestion));
          i++;
        }
        // The final section always ends at the last question. With the single-element array [0] on
        // a survey that has questions, this adds (0, questionCount) after the (0,-1) row added
        // above.
        sur.addItem(new TableRow(sectionArray[len - 1], questionCount));
      }
    }
    catch (ValidationException e) {
      // Layout errors raised by the business survey reach the caller as IllegalArgumentException,
      // the same as the checks above.
      throw new IllegalArgumentException(e.getMessage());
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Calls <i>setSurveySections(int[])</i>.
   */
  public void setSurveyPages(int[] sectionArray) throws LockException, RespondentsExistException,
                                                        SurveySecurityException, SurveySystemException, IllegalArgumentException {
    // Pages and sections are the same thing here, so this only delegates.
    setSurveySections(sectionArray);
  }

  /**
   * Sets the name of the template to be used for this survey.
   *
   * @param name the template name.
   */
  public void setTemplateName(String name) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setGroupName(name);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the thank you note of the survey.
   *
   * @param thankYouNote the thank you note text.
   */
  public void setThankYouNote(String thankYouNote) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setOwner(thankYouNote);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the title color of the survey.
   *
   * @param color the html font color.
   */
  public void setTitleColor(String color) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setRemark(color);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the title font of the survey.
   *
   * @param font the font name.
   */
  public void setTitleFont(String font) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setAnnotation(font);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets a custom attribute for a survey page.
   *
   * @param pageIndex the page index.
   * @param name the attribute name, e.g. <i>pagetitle</i>
   * @param value the attribute value, e.g. <i>Telephone use</i>
   */
  public void setSurveyPageCustomAttribute(int pageIndex, String name, String value)
    throws IllegalArgumentException, LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      // The row is changed in memory first, and setValueAtOrdered below writes the change back.
      // Each loadBusinessSurvey call asks SurveyManager again unless a business object is kept.
      TableRow page = loadBusinessSurvey().getDataAt(pageIndex);
      page.setAttribute(name, value);
      loadBusinessSurvey().setValueAtOrdered(pageIndex, name);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Deletes an <i>attribute</i> from a survey page.
   *
   * @param pageIndex the page index.
   * @param name the attribute name, e.g. <i>pagetitle</i>
   */
  public void deleteSurveyPageCustomAttribute(int pageIndex, String name)
    throws IllegalArgumentException, LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      TableRow page = loadBusinessSurvey().getDataAt(pageIndex);
      page.removeAttribute(name);
      // updateSection writes the removed attribute back for that page.
      loadBusinessSurvey().updateSection(pageIndex);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the title font size of the survey.
   *
   * @param size the font size in points.
   */
  public void setTitleFontSize(int size) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setSequence(size);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Sets the way that the user's answers are validated (client side or server side).
   * Use the constants <i>VALIDATION_TYPE_CLIENT</i> and <i>VALIDATION_TYPE_SERVER</i>.
   *
   * @param type the new validation type (client or server).
   */
  public void setValidationType(int type) throws LockException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    try {
      loadBusinessSurvey().setSlot(type);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Returns the value of the specified attribute.
   *
   * @return the attribute value.
   */
  public String getAttribute(String name) throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getPipedText(name);
  }

  /**
   * Returns the authentication type for this survey.
   *
   * @return the authentication type (AUTH_NONE,
   * 				 AUTH_PASSWORD_FIXED, or AUTH_PASSWORD_ASSIGNED).
   */
  public int getAuthenticationType() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getStatus();
  }

  /**
   * Returns the back button image (the image shown on the back button).
   *
   * @return image the button image.
   */
  public String getBackButtonImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getTitle();
  }

  /**
   * Returns true if Back button should be displayed.
   *
   * @return <i>true</i> if Back button should be displayed.
   */
  public boolean getBackButtonOn() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isActive();
  }

  /**
   * Returns the back button text (the text on the back button).
   *
   * @return the button text.
   */
  public String getBackButtonText() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getDescription();
  }

  /**
    * Returns the html color of the survey page background.
    *
    * @return the html color, e.g. "#CCCCCC".
    */
  public String getBgColor() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getFooter();
  }

  /**
    * Returns the background image of survey's pages.
    *
    * @return the image name including the extension, e.g. image.gif.
    */
  public String getBgImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getLabel();
  }

  /**
   * Returns the number of branches in the survey.
   *
   * @return the number of branches.
   */
  public int getBranchCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getOrder();
  }

  /**
   * Returns the URL to the css file to be used for this survey.
   *
   * @return the url <i>or</i> file name of css file, e.g. sheet.css.
   */
  public String getCSS_URL() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getDisplayName();
  }

  /**
   * Returns number of answer columns for questions that are displayed in more than
   * one column.
   *
   * @return the number of answer columns.
   */
  public int getColumnCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getColumns();
  }

  /**
   * Returns the number of completed respondents, i.e. the number of
   * respondents that have completed the survey.
   *
   * @return the number of completed respondents.
   */
  public long getCompletedRespondentCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getNumber();
  }

  /**
   * Returns the date when the survey was created.
   *
   * @return the creation date.
   */
  public long getCreatedDate() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getCounter();
  }

  /**
   * Returns the custom id of the survey.
   *
   * @return the custom id.
   */
  public String getCustomId() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getMessage();
  }

  /**
   * Gets information on whether question number should be displayed.
   *
   * @return <i>DISPLAY_QUESTIONNO_NONE</i>, <i>DISPLAY_QUESTIONNO_DEFAULT</i>, or
   * 				 <i>DISPLAY_QUESTIONNO_DEFINED</i>.
   */
  public int getDislpayQuestionNo() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getLimit();
  }

  /**
   * Returns the image used on the finish button.
   *
   * @return the image file name.
   */
  public String getFinishButtonImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getNameText();
  }

  /**
   * Gets the anonymity level for invitations of the survey.
   *
   * @return <i>ANONYMITY_OFF</i>, <i>ANONYMITY_PARTLY</i>, <i>ANONYMITY_FULL</i>
   */
  public int getInvitationsAnonymity() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getHeight();
  }

  /**
   * Returns the text to be used on the finish button.
   *
   * @return text to use with the button.
   */
  public String getFinishButtonText() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getValueText();
  }

  /**
   * Returns the folder Id this survey belongs to.
   *
   * @return the folder Id this survey belongs to.
   */
  public long getFolderId() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionKey();
  }

  /**
   * Returns the name of the font used.
   *
   * @return the name of the font.
   */
  public String getFont() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getKeyText();
  }

  /**
    * Returns the html font color to be used for the survey.
    *
    * @return the html color, e.g. "#560000".
    */
  public String getFontColor() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getTypeText();
  }

  /**
   * Returns <i>true</i> if this Survey is actually a poll or <i>false</i> otherwise.
   *
   * @return true if this survey is a poll, otherwise false.
   */
  public boolean isPoll() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isDirty();
  }

  /**
   * Returns the font size in points.
   *
   * @return the font size in points.
   */
  public int getFontSize() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getIndex();
  }

  /**
   * Returns the text (or html) to be displayed at the bottom of the
   * every page of the survey.
   *
   * @return the footer text.
   */
  public String getFooter() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getPosition();
  }

  /**
   * Form width in pixels.
   *
   * @return the form width
   */
  public int getFormWidth() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getFormWidth();
  }

  /**
   * Returns the text (or html) to be displayed at the top of the every
   * page of the survey.
   *
   * @return the header text.
   */
  public String getHeader() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getRowText();
  }

  /**
    * Looks up the html file of the survey; the value is not returned.
    */
  public void getHtmlFile() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    // The value is fetched and discarded; this method returns nothing.
    sur.getHtmlFile();
  }

  /**
   * Returns number of respondents who have started answering this
   * survey but have not yet finished it.
   *
   * @return the number of respondents in progress.
   */
  public long getInProgressRespondentCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getWidth();
  }

  /**
   * Returns the language code of this survey.
   *
   * @return the language code.
   */
  public String getLanguageCode() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSize();
  }

  /**
   * Returns the number of the last question.
   *
   * @return the number of the last question.
   */
  public int getLastQuestionNo() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getLastQuestionNo();
  }

  /**
    * Maximum number of responses (completed respondents) collected for this survey.
    *
    * @return the max completed respondent count.
    */
  public long getMaxResponses() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionCounter();
  }

  /**
   * Returns the maximum upload size in bytes.
   *
   * @return the maximum size.
   */
  public long getMaxUploadSize() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getMaxUploadSize();
  }

  /**
   * Tells if survey can be answered multiple times.
   *
   * @return true if multiple submissions are allowed.
   */
  public boolean getMultipleSubmissions() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isSessionPending();
  }

  /**
    * Returns the image used on the Next button.
    *
    * @return the image to be displayed.
    */
  public String getNextButtonImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionTextValue();
  }

  /**
   * Returns the text used on the Next button.
   *
   * @return the text to be displayed.
   */
  public String getNextButtonText() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionSource();
  }

  /**
   * Returns the survey password.
   *
   * @return the sruvey's password.
   */
  public String getPassword() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionAlias();
  }

  /**
   * Returns the methods used to prevent duplicate answers: PREVENT_METHOD_COUNT,
   * PREVENT_METHOD_COOKIES, PREVENT_METHOD_IP, or PREVENT_METHOD_INVITATION.
   *
   * @return the prevent duplicate answers methods.
   */
  public java.util.BitSet getPreventMethods() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionBits();
  }

  /**
    * Tells if progress bar should be displayed in every page of the survey.
    *
    * @return true if the progress bar should be displayed.
    */
  public boolean getProgressBar() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isSessionLocked();
  }

  /**
    * Returns the label shown next to the progress bar in survey pages.
    *
    * @return the  type (PROGRESS_BAR_NO_LABEL, PROGRESS_BAR_PERCENT,
    * 				 or PROGRESS_BAR_COUNT).
    */
  public int getProgressBarLabel() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionFlags();
  }

  /**
   * Returns the question at the specified index.
   */
  public Question getQuestion(int index) throws SurveySystemException, IllegalArgumentException {
    Question questionObj;

    try {
      com.bridalix.survey.business.Question que = requireBusinessSurvey().getQuestion(index);
      // Type codes 1 to 5 select the matching wrapper class. Any other code, including the 0 set
      // by insertQuestionNoType, yields a plain Question. These codes must stay in step with
      // changeQuestionType and the insert methods.
      switch (que.getType()) {
        case 1:
          questionObj = new QuestionRating(surveyId, index, accessLevel, user);
          break;
        case 2:
          questionObj = new QuestionNumeric(surveyId, index, accessLevel, user);
          break;
        case 3:
          questionObj = new QuestionMultiple(surveyId, index, accessLevel, user);
          break;
        case 4:
          questionObj = new QuestionMatrix(surveyId, index, accessLevel, user);
          break;
        case 5:
          questionObj = new QuestionDropdown(surveyId, index, accessLevel, user);
          break;
        default:
          questionObj = new Question(surveyId, index, accessLevel, user);
      }
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      // Any failure other than an argument error, including the question lookup itself, is wrapped
      // as SurveySystemException.
      throw new SurveySystemException(t);
    }

    return questionObj;
  }

  /**
   * Returns the number of questions in the survey.
   *
   * @return the number of questions.
   */
  public int getQuestionCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionCount();
  }

  /**
   * Returns URL address the user is redirect to after filling the survey.
   *
   * @return the url of the page.
   */
  public String getRedirectAddress() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getRedirectAddress();
  }

  /**
   * Returns after what the user is redirected to a new page.
   *
   * @return <i>REDIRECT_AFTER_LASTPAGE</i>, <i>REDIRECT_AFTER_THANKYOUNOTE</i>,
   * 				 or <i>REDIRECT_NONE</i>.
   */
  public int getRedirectAfter() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getRedirectAfter();
  }

  /**
   * Tells if the respondent should be able to save and go back in the survey.
   *
   * @return <i>true</i> if it is allowed.
   */
  public boolean getSaveAndBack() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isSessionActive();
  }

  /**
   * Returns the Save button image (the image shown on the Save button).
   *
   * @return image the button image.
   */
  public String getSaveButtonImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSaveButtonImage();
  }

  /**
   * Returns the text to be used on the Save button.
   *
   * @return the button text.
   */
  public String getSaveButtonText() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionValue();
  }

  /**
   * Returns the image used on the Start button.
   *
   * @return the image file name.
   */
  public String getStartButtonImage() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getStartButtonImage();
  }

  /**
   * Returns the text to be used on the Start button.
   *
   * @return text to use with the button.
   */
  public String getStartButtonText() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionTimeout();
  }

  /**
   * Gets the date when survey starts to be open, as time since epoch (January 1,
   * 1970, 00:00:00 GMT.) represented in milliseconds.
   *
   * @return the number of milliseconds since January 1, 1970,
   * 				 00:00:00 GMT to when the survey should start.
   */
  public long getStartDate() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionTime();
  }

  /**
   * Returns the date when survey is closed, as time since epoch (January 1,
   * 1970, 00:00:00 GMT.) represented in milliseconds.
   *
   * @return the number of milliseconds since January 1, 1970,
   * 				 00:00:00 GMT to when the survey should stop.
   */
  public long getStopDate() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionExpiry();
  }

  /**
   * Shows if OP data is being stored.
   *
   * @return true if the data is stored.
   */
  public boolean getStoreOPDataOn() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isEnabled();
  }

  /**
    * Shows if page response data is being saved when
    * respondent answers the survey.
    *
    * @return true if the response is stored.
    */
  public boolean getStorePageResponseOn() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isSessionOpen();
  }

  /**
   * Returns number of stored respondents of the survey.
   *
   * @return the number of stored respondents.
   */
  public long getStoredRespondentCount() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getStoredRespondentCount();
  }

  /**
    * Returns the survey heading text.
    *
    * @return the text.
    */
  public String getSurveyHeading() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionRemaining();
  }

  /**
   * Returns the ID of this Survey.
   *
   * @return the surveyID.
   */
  public long getSurveyId() throws SurveySystemException {
    // Reads the field only, so no business object is loaded.
    return surveyId;
  }

  /**
    * Returns the introduction text of the survey.
    *
    * @return the text or html to be displayed.
    */
  public String getSurveyIntro() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionKeyName();
  }

  /**
   * Returns survey languages as an ArrayList.
   *
   * @return the languages.
   */
  public ArrayList getSurveyLanguages() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSurveyLanguages();
  }

  /**
   * Returns the name of this survey.
   *
   * @return the name.
   */
  public String getSurveyName() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionOwner();
  }

  /**
   * Returns the survey's page index for a question.
   *
   * @param questionIndex the index of the question.
   * @return the survey page (index).
   */
  public int getSurveyPageByQuestionNo(int questionIndex) throws SurveySystemException, IllegalArgumentException {
    com.bridalix.survey.business.Survey survey = requireBusinessSurvey();
    // Same call as getSurveySectionByQuestionNo; pages and sections are the same rows here.
    return survey.getValueAt(questionIndex);
  }

  /**
   * Return a custom attribute.
   *
   * @param pageIndex the page index.
   * @param name the attribute name, e.g. "pagetitle"
   * @return the attribute value.
   */
  public String getSurveyPageCustomAttribute(int pageIndex, String name) throws IllegalArgumentException, SurveySystemException {
    return requireBusinessSurvey().getDataAt(pageIndex).getAttribute(name);
  }

  /**
   * Returns the number of pages in the survey.
   *
   * @return the number of pages.
   */
  public int getSurveyPageCount() throws SurveySystemException {
    // Same value as getSurveySectionCount.
    return requireBusinessSurvey().getSessionSize();
  }

  /**
   * Returns the first question (index) for a survey's page index.
   *
   * @param pageIndex the page index.
   * @return the first question index.
   */
  public int getSurveyPageFirstQuestion(int pageIndex) throws SurveySystemException, IllegalArgumentException {
    com.bridalix.survey.business.Survey survey = requireBusinessSurvey();
    return survey.getDataAt(pageIndex).getFirstQuestion();
  }

  /**
   * Returns the last question (index) for a survey's page index.
   * @param pageIndex the index of the page.
   * @return the last question index.
   */
  public int getSurveyPageLastQuestion(int pageIndex) throws SurveySystemException, IllegalArgumentException {
    com.bridalix.survey.business.Survey survey = requireBusinessSurvey();
    return survey.getDataAt(pageIndex).getLastQuestion();
  }

  /**
   * Returns the survey's section index for a question.
   *
   * @param questionIndex the index of the question.
   * @return the survey section (index).
   */
  public int getSurveySectionByQuestionNo(int questionIndex) throws SurveySystemException, IllegalArgumentException {
    com.bridalix.survey.business.Survey survey = requireBusinessSurvey();
    return survey.getValueAt(questionIndex);
  }

  /**
   * Returns the number of sections in the survey.
   *
   * @return the number of sections.
   */
  public int getSurveySectionCount() throws SurveySystemException {
    return requireBusinessSurvey().getSessionSize();
  }

  /**
   * Returns the survey section with the specified id.
   *
   * @param sectionId the id of the wanted section.
   * @return the survey section.
   */
  public SurveySection getSurveySection(int sectionId) throws SurveySystemException, IllegalArgumentException {
    // The returned row is not used; only the lookup itself, and anything it throws, matters before
    // the wrapper is made.
    requireBusinessSurvey().getDataAt(sectionId);
    return new SurveySection(sectionId, surveyId, user);
  }

  /**
   * Returns an ArrayList of <i>Survey Section</i> objects.
   *
   * @return the sections defined in this Survey.
   */
  public ArrayList getSurveySections() throws SurveySystemException, IllegalArgumentException {
    ArrayList rows = requireBusinessSurvey().getSessionWeight();
    ArrayList list = new ArrayList();
    for (int i = 0; i < rows.size(); i++) {
      TableRow row = (TableRow)rows.get(i);
      // The section id is the row position narrowed to int.
      int sectionId = (int)row.getPosition();
      list.add(new SurveySection(sectionId, surveyId, user));
    }
    return list;
  }

  /**
   * Returns the name of the template used by this survey.
   *
   * @return the template name.
   */
  public String getTemplateName() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionProperty();
  }

  /**
    * Returns the thank you note of the survey.
    *
    * @return the thank you note text.
    */
  public String getThankYouNote() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionStamp();
  }

  /**
   * Returns the title color of the survey.
   *
   * @return the html color to be used on the title.
   */
  public String getTitleColor() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getTitleColor();
  }

  /**
   * Returns the title font name of the survey.
   *
   * @return the font name.
   */
  public String getTitleFont() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionAnnotation();
  }

  /**
   * Returns method used for multiple submissions check.
   *
   * @return the multiple submissions check type,
   * 				 <b>MULTIPLE_SUBMISSIONS_CHECK_START_STOP</b> or
   * 				 <b>MULTIPLE_SUBMISSIONS_CHECK_EVERY_PAGE</b>.
   */
  public int getMultipleSubmissionsCheckType() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionRank();
  }

  /**
   * Returns the title text size (in points).
   *
   * @return the text size.
   */
  public int getTitleFontSize() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getSessionSequence();
  }

  /**
   * Returns the user's answers validation type (client side or server side).
   *
   * @return the validation type, VALIDATION_TYPE_CLIENT or VALIDATION_TYPE_SERVER.
   */
  public int getValidationType() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.getValidationType();
  }

  /**
   * Returns <i>true</i> if this survey is locked.
   *
   * @return true if the survey is locked, otherwise false.
   */
  public boolean isLocked() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    return sur.isLockedForUser();
  }

  /**
   * Adds a new dropdown question to the end of the survey.
   *
   * @return the inserted question or null.
   */
  public QuestionDropdown addDropdownQuestion(String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    // The new question goes one past the current last question number, so on an empty survey it
    // lands at 1 if getLastQuestionNo returns 0.
    return insertDropdownQuestion(getLastQuestionNo() + 1, question);
  }

  /**
   * Adds a new matrix question to the end of the survey.
   *
   * @return the inserted question or null.
   */
  public QuestionMatrix addMatrixQuestion(String question, int rows, int cols)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    return insertMatrixQuestion(getLastQuestionNo() + 1, question, rows, cols);
  }

  /**
   * Adds a new multiple choice question to the end of the survey.
   *
   * @return the inserted question or null.
   */
  public QuestionMultiple addMultipleQuestion(String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    return insertMultipleQuestion(getLastQuestionNo() + 1, question);
  }

  /**
   * Adds a new numeric question to the end of the survey.
   *
   * @param question the text of the question to be displayed
   * @param decimals the number of decimals allowed
   * @param errorText to display if the input is not valid
   *
   * @return the inserted question or null.
   */
  public QuestionNumeric addNumericQuestion(String question, int decimals, String errorText)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    return insertNumericQuestion(getLastQuestionNo() + 1, question, decimals, errorText);
  }

  /**
   * Adds a new question to the end of the survey.
   *
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public Question addQuestion(String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    return insertQuestionNoType(getLastQuestionNo() + 1, question);
  }

  /**
   * Adds a new rating question to the end of the survey.
   *
   * @param ranks the number of ranks.
   * @return the inserted rating question or null.
   */
  public QuestionRating addRatingQuestion(String question, int ranks)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    return insertRatingQuestion(getLastQuestionNo() + 1, question, ranks);
  }

  /**
   * Changes the question's type to some other type.
   *
   * @param questionIndex the question index.
   * @param type the new question type
   * @return the edited question.
   */
  public Question changeQuestionType(int questionIndex, int type)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();

    Question q = null;
    try {
      // The business question is changed before the type is checked. An unsupported type reaches
      // setPairIfNotLocked before the default case refuses it.
      com.bridalix.survey.business.Question origQuestion = loadBusinessSurvey().setPairIfNotLocked(questionIndex, type);

      switch (type) {
        case 0:
          q = new Question(surveyId, questionIndex, accessLevel, user);
          break;
        case 1:
          q = new QuestionRating(surveyId, questionIndex, accessLevel, user);
          break;
        case 2:
          q = new QuestionNumeric(surveyId, questionIndex, accessLevel, user);
          // A numeric question gets the same kind of validator that insertNumericQuestion adds.
          // The caller gives no error text here, so a localized default is used.
          QuestionValidator numericValidator = new QuestionValidator (1, 1);
          numericValidator.setErrorText(
            Utilities.getLocalizedText(StringTable.get(377741), StringTable.get(74851)));
          origQuestion.addValidator(numericValidator);
          break;
        case 3:
          q = new QuestionMultiple(surveyId, questionIndex, accessLevel, user);
          break;
        case 4:
          q = new QuestionMatrix(surveyId, questionIndex, accessLevel, user);
          break;
        case 5:
          // The cast relies on setPairIfNotLocked returning a DropdownQuestion for type 5. If it
          // does not, the ClassCastException goes to PluginUtil. The question starts with an empty
          // Dropdown.
          Dropdown dropdown = new Dropdown();
          ((DropdownQuestion)origQuestion).setDropdown(dropdown);
          q = new QuestionDropdown(surveyId, questionIndex, accessLevel, user);
          break;
        default:
          throw new IllegalArgumentException(StringTable.get(152768) + type);
      }
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
    // Still null if the catch clause returned without throwing.
    return q;
  }

  /**
   * Deletes all questions.
   */
  public void deleteAllQuestions() throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException {
    checkModifyAccess();
    lockForEditing();

    com.bridalix.survey.business.Survey sur;
    try {
      sur = loadBusinessSurvey();
      // Removes every question in one call after the same access and respondent checks as a single
      // delete.
      sur.commitFlags();
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Deletes a question from the specified index.
   *
   * @param questionIndex the index of the question.
   */
  public void deleteQuestion(int questionIndex) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();

    com.bridalix.survey.business.Survey sur;
    try {
      sur = loadBusinessSurvey();
      sur.removeColumn(questionIndex);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Tells if internal survey object is currently loaded.
   *
   * @return true if internal Business survey is present.
   */
  public boolean hasBusinessObject() {
    // True only between keepBusinessObject and releaseBusinessObject.
    if (businessSurvey == null) {
      return false;
    }
    else { return true; }
  }

  /**
   * Shows if the survey has respondents.
   *
   * @return <i>true</i> if the survey has respondents.
   */
  public boolean hasRespondents() throws SurveySystemException {
    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();

    // These are the same values returned by getCompletedRespondentCount,
    // getInProgressRespondentCount and getStoredRespondentCount. Any one of them above zero is
    // enough.
    if (sur.getNumber() > 0L || sur.getWidth() > 0L || sur.getStoredRespondentCount() > 0L) { return true; }
    else { return false; }
  }

  /**
   * Inserts a new dropdown question at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public QuestionDropdown insertDropdownQuestion(int questionIndex, String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    QuestionDropdown tableQuestion = null;
    try {
      com.bridalix.survey.business.Question question0 =
        loadBusinessSurvey().getCodeAt(questionIndex);
      // The new question takes the id of the question getCodeAt returns for that index, and
      // setAnswer then puts it at the same index.
      DropdownQuestion question1 = new DropdownQuestion(question0.getId());
      question1.setText(question);
      question1.setType(5);
      question1.setDropdown(new Dropdown());

      loadBusinessSurvey().setAnswer(question1, questionIndex);
      tableQuestion = new QuestionDropdown(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return tableQuestion;
  }

  /**
   * Inserts a new matrix question at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public QuestionMatrix insertMatrixQuestion(int questionIndex, String question, int rows, int cols)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    QuestionMatrix matrixQuestion = null;
    try {
      com.bridalix.survey.business.Question question0 =
        loadBusinessSurvey().getCodeAt(questionIndex);
      MatrixQuestion question1 = new MatrixQuestion (
        question0.getId(), rows, cols);
      question1.setText(question);
      question1.setType(4);

      loadBusinessSurvey().setAnswer((com.bridalix.survey.business.Question) question1, questionIndex);
      matrixQuestion = new QuestionMatrix(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return matrixQuestion;
  }

  /**
   * Inserts a new multiple choice question at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public QuestionMultiple insertMultipleQuestion(int questionIndex, String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    QuestionMultiple multiQuestion = null;
    try {
      com.bridalix.survey.business.Question question0 =
        requireBusinessSurvey().getCodeAt(questionIndex);
      com.bridalix.survey.business.OptionQuestion question1
        = new com.bridalix.survey.business.OptionQuestion(
          question0.getId());
      question1.setText(question);
      question1.setType(3);

      loadBusinessSurvey().setAnswer(question1, questionIndex);
      multiQuestion = new QuestionMultiple(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return multiQuestion;
  }

  /**
   * Inserts a new numeric question at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public QuestionNumeric insertNumericQuestion(int questionIndex, String question, int decimals, String errorText)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {

    checkModifyAccess();
    lockForEditing();
    QuestionNumeric numericQuestion = null;
    try {
      // errorText must be non-empty. The check sits inside the try, but the
      // IllegalArgumentException clause rethrows it unchanged.
      if (errorText == null || errorText.equals("")) {
        throw new IllegalArgumentException(StringTable.get(377257));
      }
      com.bridalix.survey.business.Question question0 =
        loadBusinessSurvey().getCodeAt(questionIndex);
      com.bridalix.survey.business.TextQuestion question1
        = new com.bridalix.survey.business.TextQuestion(
          question0.getId());
      question1.setText(question);
      question1.setType(2);
      // The number of decimals is kept through setLineType.
      question1.setLineType(decimals);

      // Add a numeric validator
      QuestionValidator numericValidator = new QuestionValidator (1, 1);
      numericValidator.setErrorText(errorText);
      question1.addValidator(numericValidator);

      loadBusinessSurvey().setAnswer(question1, questionIndex);
      numericQuestion = new QuestionNumeric(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return numericQuestion;
  }

  /**
   * Inserts a new question without a type at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @return the inserted question or null.
   */
  public Question insertQuestionNoType(int questionIndex, String question)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    Question q = null;
    try {
      com.bridalix.survey.business.Question question0 = requireBusinessSurvey().getCodeAt(questionIndex);
      // Unlike the typed inserts, the question from getCodeAt is edited directly and not passed to
      // setAnswer.
      question0.setType(0);
      question0.setText(question);

      q = new Question(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return q;
  }

  /**
   * Inserts a new rating question at the specified index of the survey.
   *
   * @param questionIndex the index to insert the question to
   * @param question the text of the question to be displayed
   * @param ranks the number of ranks.
   * @return the inserted rating question or null.
   */
  public QuestionRating insertRatingQuestion(int questionIndex, String question, int ranks)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    QuestionRating ratingQuestion = null;
    try {
      com.bridalix.survey.business.Question question0 =
        requireBusinessSurvey().getCodeAt(questionIndex);
      com.bridalix.survey.business.EssayQuestion question1
        = new com.bridalix.survey.business.EssayQuestion(
          question0.getId());
      // The number of ranks is kept through setLineType, the same slot numeric questions use for
      // decimals.
      question1.setLineType(ranks);
      question1.setText(question);
      question1.setType(1);

      loadBusinessSurvey().setAnswer(question1, questionIndex);
      ratingQuestion = new QuestionRating(surveyId, questionIndex, accessLevel, user);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }

    return ratingQuestion;
  }

  /**
   * Keeps the internal Business Survey object loaded, so that it
   * is not loaded again every time a method is called.
   */
  public void keepBusinessObject() throws SurveySystemException {
    // Until releaseBusinessObject is called, every method works on this one instance instead of
    // asking SurveyManager each time.
    businessSurvey = SurveyManager.getBusinessSurvey(user, surveyId);
  }

  /**
   * Moves a question to a new index.
   *
   * @param fromIndex the question index
   * @param toIndex the new index
   */
  public void moveQuestion(int fromIndex, int toIndex)
    throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();
    try {
      loadBusinessSurvey().setPair2(fromIndex, toIndex);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Releases the internal Business Survey object.
   */
  public void releaseBusinessObject() {
    // Later calls go back to fetching the business survey through SurveyManager on each use.
    businessSurvey = null;
  }

  /**
   * Releases the lock on this survey, if it is locked by the user of this object.
   *
   * @exception SurveySecurityException if the survey is locked by another user.
   */
  public void releaseLock() throws SurveySecurityException, SurveySystemException {
    try {
      com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
      // Acts only when the survey is locked. If UserRegistry has no user for the lock holder,
      // nothing is released and no exception is thrown.
      if (sur.isLockedForUser()) {
        com.bridalix.survey.business.User user2 = UserRegistry.getInstance().getUser(sur.getName2());
        if (user2 != null) {
          // Only the lock holder may release the lock. Any other user gets SurveySecurityException
          // and the lock stays in place.
          if (user.getUserId() != user2.getUserId()) {
            throw new SurveySecurityException(StringTable.get(76390) + user.getLogin() + StringTable.get(375728) + surveyId + StringTable.get(375750));
          }
          else {
            sur.stop();
          }
        }
      }
    }
    catch (SurveySecurityException e) {
      // Kept separate so that the security error is not wrapped as SurveySystemException.
      throw e;
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Stores the question at the specified index back to the survey.
   *
   * @param questionIndex the index to update.
   */
  public void updateQuestion(int questionIndex) throws LockException, RespondentsExistException, SurveySecurityException, SurveySystemException, IllegalArgumentException {
    checkModifyAccess();
    lockForEditing();

    com.bridalix.survey.business.Survey sur;
    try {
      sur = loadBusinessSurvey();

      com.bridalix.survey.business.Question question =
        sur.getQuestion(questionIndex);
      // Writes back the question read from the same survey at the same index, so edits made to
      // that object are stored.
      sur.setAnswer(question, questionIndex);
    }
    catch (IllegalArgumentException ill) {
      throw ill;
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow(t);
    }
  }

  /**
   * Sets the access right.
   *
   * @param accessLevel the new access level for the survey.
   */
  protected void setAccess(int accessLevel) {
    // Takes effect at the next checkModifyAccess. Question objects created earlier keep the level
    // they were given.
    this.accessLevel = accessLevel;
  }

  /**
   * Sets the survey id.
   *
   * @param surveyId The new survey id
   */
  protected void setSurveyObjectId(long surveyId) {
    // A business object kept with keepBusinessObject is not cleared here. Load calls go on
    // returning it, and it still belongs to the previous id.
    this.surveyId = surveyId;
  }

  /**
   * Gets access rights of this Survey object.
   *
   * @return the access.
   */
  protected int getAccess() {
    return accessLevel;
  }

  /**
   * Gets the survey id.
   *
   * @return the id
   */
  protected long getSurveyObjectId() {
    return surveyId;
  }

  /**
   * Checks that the users access rights are valid.
   *
   * @exception SurveySecurityException if no modify access.
   */
  protected void checkModifyAccess() throws SurveySecurityException {
    // Levels below 2 are read-only and 2 or higher may modify. For example, accessLevel 1 is
    // refused and 2 passes.
    if (accessLevel < 2) {
      throw new SurveySecurityException(StringTable.get(375683));
    }
  }

  /**
   * Gets a survey business object.
   */
  private com.bridalix.survey.business.Survey loadBusinessSurvey() throws LockException, SurveySecurityException, SurveySystemException {
    // An object kept by keepBusinessObject is reused. Otherwise SurveyManager is asked on every
    // call, so a method that calls this twice makes two lookups.
    if (businessSurvey != null) {
      return businessSurvey;
    }
    return SurveyManager.getBusinessSurvey(user, surveyId);
  }

  /**
   * Gets a survey business object.
   */
  private com.bridalix.survey.business.Survey requireBusinessSurvey() throws SurveySystemException {
    // Same body as loadBusinessSurvey. Only the declared exceptions differ, which lets getters be
    // called without handling LockException or SurveySecurityException.
    if (businessSurvey != null) {
      return businessSurvey;
    }
    return SurveyManager.getBusinessSurvey(user, surveyId);
  }

  /**
   * Checks that the user has access to this survey.
   *
   * @exception SurveySecurityException if no access.
   */
  private void checkAccessLevel() throws SurveySecurityException, SurveySystemException {
    try {
      // Invitation methods check the survey permission through SurveyManager instead of the
      // accessLevel field used by checkModifyAccess.
      if (!com.bridalix.survey.business.SurveyManager.hasSurveyPermission(user, surveyId, 5)) { // No permission
        throw new SurveySecurityException(StringTable.get(375616) + user.getLogin() + StringTable.get(375626) + surveyId);
      }
    }
    catch (SurveySecurityException e) {
      // This clause comes before the Throwable clause, so a refusal stays a
      // SurveySecurityException and is not turned into SurveySystemException.
      throw new SurveySecurityException(e);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Checks that the survey has no respondents and locks it for editing.
   */
  private void lockForEditing() throws RespondentsExistException, LockException, SurveySystemException {
    // Every structural edit (inserting, moving, deleting or retyping questions, and setting
    // sections) goes through this method, so all of them are refused once the survey has a single
    // respondent of any kind.
    if (hasRespondents()) {
      throw new RespondentsExistException(StringTable.get(375562));
    }

    com.bridalix.survey.business.Survey sur = requireBusinessSurvey();
    try {
      // The respondent check comes first, so a survey that already has respondents is never
      // started for editing.
      sur.start();
    }
    catch (SurveyLockException e) {
      // A lock conflict is reported as LockException. Any other failure is reported as
      // SurveySystemException.
      throw new LockException(e);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  // For invitations

  /**
   * Creates a new invitation for the survey.
   *
   * @param name the name for the invitation.
   * 
   * @param fromName
   *            the email sender's name.
   * @param fromEmail
   *            the email sender's email address.
   * @param siteUrl
   *            the site URL address used in the invitation messages.
   */
  public Invitation addInvitation(String name, String fromName, String fromEmail, String siteUrl)
    throws IllegalArgumentException, LockException, SurveySecurityException, SurveySystemException {
    // The checks run in this order: permission, a non-empty name, non-null sender fields, then the
    // email format. An empty fromName passes.
    checkAccessLevel();

    if (name == null || name.equals("")) {
      throw new IllegalArgumentException(StringTable.get(375325));
    }
    if (fromName == null || fromEmail == null) {
      throw new IllegalArgumentException(StringTable.get(375361));
    }
    if (!Utilities.isValidEmail(fromEmail)) {
      throw new IllegalArgumentException(StringTable.get(375391) + fromEmail);
    }

    Invitation invitation = null;
    com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
    try {
      com.bridalix.survey.business.invitation.Invitation businessInvitation =
        new com.bridalix.survey.business.invitation.Invitation();
      businessInvitation.setName(name);
      businessInvitation.setNamePiping(fromName);
      businessInvitation.setSubject(fromEmail);
      // The first send is set one hour after creation: 60 × 60 × 1000 = 3600000 ms added to the
      // current time.
      businessInvitation.setInitialSendTime(SystemClock.getCurrentTime() + 3600000L);

      // The templates are localized to the language of the user creating the invitation.
      String lang = user.getUserInfo().getLanguage();
      String invitationbody0 = Utilities.getLocalizedText(StringTable.get(375414), lang);
      String signature = Utilities.getLocalizedText(StringTable.get(375441), lang);
      String invitationSubject0 = Utilities.getLocalizedText(StringTable.get(375468), lang);
      String replyTo0 = Utilities.getLocalizedText(StringTable.get(375504), lang);

      String surveyName = sur.getSessionOwner();
      // String.replaceAll treats its first argument as a regular expression and gives '$' and '\'
      // in the replacement a special meaning. The survey name is quoted so it is inserted
      // literally.
      String invitationSubject = invitationbody0.replaceAll(StringTable.get(375540), Matcher.quoteReplacement(surveyName));
      String invitationBody1 = invitationSubject0.replaceAll(StringTable.get(375540), Matcher.quoteReplacement(surveyName));
      
      // StringBuffer appends a null siteUrl as the text "null".
      String replyTo = new StringBuffer().append(siteUrl).append(StringTable.get(375546)).toString();
      // The same quoting applies here, so '$' or '\' in siteUrl are inserted literally.
      String replyTo1 = signature.replaceAll(StringTable.get(375540), Matcher.quoteReplacement(replyTo));
      String replyTo2 = replyTo0.replaceAll(StringTable.get(375540), Matcher.quoteReplacement(replyTo));
      
      // These four slots are read back by copyFromBusinessInvitation as invitation subject,
      // invitation message, reminder subject and reminder message, in that order.
      businessInvitation.setBodyPiping(invitationSubject);
      businessInvitation.setFooterPiping(replyTo1);
      businessInvitation.setHeaderPiping(invitationBody1);
      businessInvitation.setReplyToPiping(replyTo2);

      businessInvitation.setLabel(StringTable.get(375255));

      // Save the invitation
      InvitationManager.getInstance().saveInvitation(user, requireBusinessSurvey(), businessInvitation);

      // The id is read only after saveInvitation has run.
      long id = businessInvitation.getInvitationId();
      invitation = new Invitation(surveyId, id, user);
      copyFromBusinessInvitation(invitation, businessInvitation);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }

    // Null if the catch clause returned without throwing.
    return invitation;
  }

  /**
   * Stores an invitation.
   *
   * @param user the user saving the invitation.
   * @param invitation the invitation to save.
   */
  public void addInvitation(User user, long invitationId, Invitation invitation)
    throws IllegalArgumentException, LockException, SurveySecurityException, SurveySystemException {
    InvitationManager svr = InvitationManager.getInstance();
    com.bridalix.survey.business.Survey sur = loadBusinessSurvey();

    com.bridalix.survey.business.invitation.Invitation businessInvitation =
      new com.bridalix.survey.business.invitation.Invitation();
    try {
      // The survey id is set to this survey before copying, whatever the caller's object held.
      invitation.setSurveyId(surveyId);
      copyToBusinessInvitation(invitation, businessInvitation);
      svr.saveInvitation(user.getUserObject(), sur, businessInvitation);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }

    // Copies the id held by the business invitation after saving back into the caller's object.
    invitation.setInvitationId(businessInvitation.getInvitationId());
  }

  /**
   * Delete the specified invitation.
   *
   * @param invitationId the invitation id.
   */
  public void deleteInvitation(long invitationId)
    throws LockException, SurveySecurityException, SurveySystemException {
    checkAccessLevel();
    try {
      InvitationManager svr = InvitationManager.getInstance();
      svr.deleteInvitation(user, requireBusinessSurvey(), invitationId);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Gets the specified invitation from this <code>Survey</code>.
   *
   * @param invitationId
   *            the invitation id.
   */
  public Invitation getInvitation(long invitationId)
    throws SurveySecurityException, SurveySystemException {
    checkAccessLevel();
    Invitation invitation = null;
    try {
      com.bridalix.survey.business.invitation.Invitation businessInvitation =
        InvitationManager.getInstance().getInvitation(user, invitationId);
      // A missing invitation gives null, not an exception. The lookup uses the user and the
      // invitation id only; surveyId is not part of it.
      if (businessInvitation == null) {
        return null;
      }
      invitation = new Invitation(surveyId, invitationId, user);
      copyFromBusinessInvitation(invitation, businessInvitation);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
    return invitation;
  }

  /**
   * Gets an invitee.
   */
  public Invitee getInvitee(long inviteeId)
    throws SurveySecurityException, SurveySystemException {
    checkAccessLevel();
    try {
      com.bridalix.survey.business.invitation.Invitee businessInvitee =
        com.bridalix.survey.business.invitation.Invitation.loadInvitee(surveyId, inviteeId);
      // Unlike getInvitation, a missing invitee is not turned into null here; whatever loadInvitee
      // does for an unknown id decides the outcome.
      Invitee invitee = new Invitee(surveyId, businessInvitee.getInviteeId(), inviteeId);
      invitee.copy(businessInvitee);

      return invitee;
    }
    catch (SurveyException e) {
      // A SurveyException from loading gets a fixed message. Every other failure is wrapped
      // without one.
      throw new SurveySystemException(StringTable.get(375285), e);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Gets the ids of the invitations.
   */
  public long[] getInvitationIds()
    throws SurveySecurityException, SurveySystemException {
    checkAccessLevel();

    try {
      InvitationManager svr = InvitationManager.getInstance();
      return svr.loadPreview(getSurveyId()).getInvitationIds();
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Starts sending a saved invitation.
   */
  public void startInvitation(long invitationId)
    throws SurveySystemException, SurveySecurityException {
    checkAccessLevel();

    try {
      InvitationManager svr = InvitationManager.getInstance();
      svr.startSending(user, requireBusinessSurvey(), invitationId);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Stops sending a saved invitation.
   */
  public void stopInvitation(long invitationId)
    throws SurveySystemException, SurveySecurityException {
    checkAccessLevel();

    try {
      InvitationManager svr = InvitationManager.getInstance();
      svr.cancelSending(user, requireBusinessSurvey(), invitationId);
    }
    catch (Throwable t) {
      throw new SurveySystemException(t);
    }
  }

  /**
   * Updates an invitation.
   *
   * @param invitation the invitation to save.
   * @exception IllegalAccessException if the invitation cannot be updated in its current status.
   */
  public void updateInvitation(Invitation invitation)
    throws LockException, SurveySecurityException, SurveySystemException, IllegalAccessException {
    checkAccessLevel();

    com.bridalix.survey.business.Survey sur = loadBusinessSurvey();
    InvitationManager svr = InvitationManager.getInstance();
    com.bridalix.survey.business.invitation.Invitation businessInvitation = null;
    String invitationSt = "";
    try {
      businessInvitation = svr.getInvitation(user, invitation.getInvitationId());
      // The status is read before anything is copied, so the check below sees the stored state and
      // not the caller's changes.
      invitationSt = svr.getStatus(user, sur, businessInvitation);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }

    // Also reached when the first catch clause returned without throwing, because
    // businessInvitation then stays null.
    if (businessInvitation == null) { // Invitation doesn't exist
      throw new IllegalArgumentException(StringTable.get(375265) + invitation.getInvitationId() + StringTable.get(361834));
    }

    // An invitation whose status equals this StringTable entry cannot be updated. The
    // IllegalAccessException carries no message.
    if (StringTable.get(65902).equals(invitationSt)) {
      throw new IllegalAccessException();
    }

    try {
      copyToBusinessInvitation(invitation, businessInvitation);
      svr.updateInvitation(user, requireBusinessSurvey(), businessInvitation, false);
    }
    catch (Throwable t) {
      PluginUtil.getExceptionToThrow2(t);
    }
  }

  /**
   * Copies the invitation data to the business invitation.
   */
  private void copyToBusinessInvitation(Invitation invitation,
                      com.bridalix.survey.business.invitation.Invitation businessInvitation) {
    // This mapping must mirror copyFromBusinessInvitation so that an invitation read and written
    // back keeps each text in its slot: invitation subject to body, invitation message to footer,
    // reminder subject to header, reminder message to replyTo, last reminder subject to bcc, and
    // last reminder message to cc.
    businessInvitation.setName(invitation.getInvitationName());

    businessInvitation.setNamePiping(
      invitation.getFromName());
    businessInvitation.setSubject(invitation.getFromEmail());
    businessInvitation.setLabel(invitation.getContentType());

    // Overwrites the one-hour-ahead default that addInvitation sets. The times are copied as
    // given, without checks.
    businessInvitation.setInitialSendTime(invitation.getInvitationDate());
    businessInvitation.setReminder1SendTime(invitation.getReminder1Date());
    businessInvitation.setReminder2SendTime(invitation.getReminder2Date());
    businessInvitation.setReminder3SendTime(invitation.getReminder3Date());
    businessInvitation.setReminder4SendTime(invitation.getReminder4Date());
    businessInvitation.setReminder5SendTime(invitation.getReminder5Date());

    businessInvitation.setBodyPiping(
      invitation.getInvitationSubject());
    businessInvitation.setFooterPiping(
      invitation.getInvitationMessage());
    businessInvitation.setHeaderPiping(
      invitation.getReminderSubject());
    businessInvitation.setReplyToPiping(
      invitation.getReminderMessage());
    businessInvitation.setBccPiping(
      invitation.getLastReminderSubject());
    businessInvitation.setCcPiping(
      invitation.getLastReminderMessage());
      
  }

  /**
   * Copies the business invitation data to the invitation.
   */
  private void copyFromBusinessInvitation(Invitation invitation,
                   com.bridalix.survey.business.invitation.Invitation businessInvitation) {

    // Set invitation data
    invitation.setInvitationName(businessInvitation.getName());
    // Reads the sender name through getNamePipingText, the counterpart of setNamePiping in
    // copyToBusinessInvitation.
    invitation.setFromName(businessInvitation.getNamePipingText());
    invitation.setFromEmail(businessInvitation.getSubject());
    invitation.setContentType(businessInvitation.getLabel());

    invitation.setInvitationDate(businessInvitation.getInitialSendTime());
    invitation.setReminder1Date(businessInvitation.getReminder1SendTime());
    invitation.setReminder2Date(businessInvitation.getReminder2SendTime());
    invitation.setReminder3Date(businessInvitation.getReminder3SendTime());
    invitation.setReminder4Date(businessInvitation.getReminder4SendTime());
    invitation.setReminder5Date(businessInvitation.getReminder5SendTime());

    invitation.setInvitationSubject(businessInvitation.getBodyText());
    invitation.setInvitationMessage(businessInvitation.getFooterText());
    invitation.setReminderSubject(businessInvitation.getHeaderText());
    invitation.setReminderMessage(businessInvitation.getReplyToPipingText());
    invitation.setLastReminderSubject(businessInvitation.getBccPipingText());
    invitation.setLastReminderMessage(businessInvitation.getCcPipingText());

    // Dates sent
    invitation.setInvitationSentDate(businessInvitation.getInitialDoneTime());
    // Sent dates flow only from the business invitation to this object. copyToBusinessInvitation
    // never writes them back.
    invitation.setReminder1SentDate(businessInvitation.getReminder1DoneTime());
    invitation.setReminder2SentDate(businessInvitation.getReminder2DoneTime());
    invitation.setReminder3SentDate(businessInvitation.getReminder3DoneTime());
    invitation.setReminder4SentDate(businessInvitation.getReminder4DoneTime());
    invitation.setReminder5SentDate(businessInvitation.getReminder5DoneTime());
  }
}
