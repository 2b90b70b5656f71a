/*
 * Static helpers shared by the Struts admin actions. They read the logged-in admin user and the
 * report portal user from the HTTP session, validate form fields into ActionMessages, fill new
 * surveys, polls and forms with default texts, and turn permission numbers and resource types into
 * localized labels and option lists. The permission helpers chain together:
 * getPermissionItemsForType lists the permission ids offered per resource type,
 * collectPermissionOptions and toOptionBeans map those ids through getPermissionOption, and
 * describePermissions renders one ResourcePermissions as a comma-separated string. Other groups
 * build the pagination menu, the matrix cell beans for the editor, accessible report, folder and
 * survey lists, branching warnings, and date-format checks. The class holds no state of its own
 * beyond its logger; shared state lives in the session under "USER" and "REPORT_PORTAL_USER" and
 * in the business managers it calls.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.TemplateUtils;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Email;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PasswordEncrypter;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.RandomCodeGenerator;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.surveyutil.QuestionMatrixCellBean;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import com.bridalix.survey.util.EmailCreationException;
import com.bridalix.survey.util.EmailException;

/**
 * Class for methods dealing with Struts Action and similar tasks.
 */
public class ActionUtil
{
  /**
   * Shared logger: findValidatorPlugin writes its cast warning here, and grantPermissions logs
   * every saved permission change.
   */
  protected static Logger log = Logger.getLogger(ActionUtil.class.getName());
  
  /**
   * Reads the admin user stored under "USER". request.getSession() creates a session when none
   * exists, so a request without a session gets a new empty one and a null user rather than an
   * exception.
   */
  public static User2 getUser(HttpServletRequest request)
  {
    HttpSession session = request.getSession();
    return (User2)session.getAttribute("USER");  
  }
  
  /**
   * Builds a log prefix that ends in a space so callers can append text directly; login "admin"
   * with id 42 gives "User admin, id 42 ". A null user gives "User unknown ".
   */
  public static String getLogStartText(User2 user) 
  {
    if (user != null) { return "User " + user.getLogin() + ", id " + user.getUserId() + " "; }
    else { return "User unknown "; }
  }
  /**
   * Same lookup as getUser but for the report portal login, which has its own session attribute;
   * canViewReport checks the two users independently.
   */
  public static User2 getReportPortalUser(HttpServletRequest request)
  {
    HttpSession session = request.getSession();
    return (User2)session.getAttribute("REPORT_PORTAL_USER");
  }
  
  /**
   * A null session, or one without a "USER", returns false before UserManager is asked. Otherwise
   * the session is valid only when UserManager reports a cached login for this user id together
   * with this exact session id.
   */
  public static boolean isSessionValid(HttpSession session)
  {
    if (session == null) { return false; }
    User2 user = (User2)session.getAttribute("USER");
    if (user != null && UserManager.isCachedLogin(user.getUserId(),
      session.getId())) 
    {
      return true;
    }
    else { return false; }
  }
    
  /**
   * Falls back to the system-wide language when no user is logged in. Otherwise it uses the user's
   * preferences, which must be non-null on that branch.
   */
  public static String getUserLanguage(HttpServletRequest request)
  {
    User2 user = (User2)request.getSession().getAttribute("USER");
    if (user == null) { return SystemGlobals.getLanguage(); }
    else { return user.getPreferences().getLanguage(); }
  }
  
  /**
   * The mapping must define a forward named "index_do"; getLastAdminPage uses the same forward as
   * its fallback page.
   */
  public static String getIndexPath(ActionMapping mapping)
  {
    return mapping.findForward("index_do").getPath();
  }
  
  /**
   * Returns false and records "global.error.requiredInput" under the form property when the value
   * is null or empty. The field label is resolved from fieldResource in the given language so that
   * the message can name the field.
   */
  public static boolean validateRequired(ActionMessages errors, String property,
    String value, String fieldResource, String language)
  {
    if (Utilities.isNullOrEmpty(value)) 
    {
      String mes = Utilities.getMessage(fieldResource, language);
      errors.add(property, new ActionMessage(
        "global.error.requiredInput", mes));
      return false;
    }
    else { return true; }
  }
    
  /**
   * Empty input passes because this checks format only; pair it with validateRequired for
   * mandatory fields. Zero is accepted, since only negatives are rejected. Text such as "3.5", or
   * a value beyond int range, fails parsing and reaches the catch, which adds the same error key.
   */
  public static boolean validatePositiveNumber(ActionMessages errors, String 
    property, String value, String fieldResource, String language)
  {
    if (Utilities.isNullOrEmpty(value)) { return true; }
    
    String mes = Utilities.getMessage(fieldResource, language);
    try 
    {
      int num = Integer.parseInt(value);
      if (num < 0)
      {
        errors.add(property, new ActionMessage(
          "global.error.invalidPositiveNumber", mes));
        return false;
      }
      else { return true; }
    } 
    catch(Exception e) 
    {
      errors.add(property, new ActionMessage(
        "global.error.invalidPositiveNumber", mes));
      return false;
    }    
  }
  
  /**
   * Both bounds are inclusive and are passed as message arguments. With min 1 and max 10, "10"
   * passes, "11" adds "global.error.numberMustBeBetween" with the label, "1" and "10", and "abc"
   * adds the same error through the catch. Empty input passes.
   */
  public static boolean validateNumberRange(ActionMessages errors, String property,
    String value, int min, int max, String fieldResource, String language)
  {  
    if (Utilities.isNullOrEmpty(value)) { return true; }
    
    String mes = Utilities.getMessage(fieldResource, language);
    try
    {
      int num = Integer.parseInt(value);
      if (min <= num && num <= max) { return true; }
      else
      {
        errors.add(property, new ActionMessage(
          "global.error.numberMustBeBetween", mes, min+"", max+"")); 
        return false;
      }
    }
    catch(Exception e) 
    {
      errors.add(property, new ActionMessage(
        "global.error.numberMustBeBetween", mes, min+"", max+""));
      return false;
    }
  }
  
  /**
   * Unlike the other validators, the value must be non-null because length() is called on it
   * directly. The label is looked up with a Locale built from the language code instead of with
   * the code string.
   */
  public static boolean validateTextLength(ActionMessages errors, 
    String property, String value, String fieldResource, int maxLength, 
    String language)
  {
    if (value.length() > maxLength)
    { 
      String mes = Utilities.getMessage(fieldResource, new Locale(language));
      errors.add(property, new ActionMessage(
        "global.error.textLength", mes, "" + maxLength));
      return false;
    }
    return true;
  }
  
  /**
   * Replaces the user's password with a random one and mails it to the address in the user's
   * preferences. The new password is stored and the user saved before the message is built, so if
   * creating or sending the email throws, the account already holds a password the user has not
   * received.
   */
  public static void sendPasswordEmail(SendPasswordForm form, 
    HttpServletRequest request, User2 user) throws EmailCreationException, EmailException
  {
    // The user's own address serves twice: as the recipient further down, and as the input from
    // which Utilities derives the sender address.
    String from = user.getPreferences().getEmail();
    // Eight-character random code. The mail carries it as generated, while the user record keeps
    // only its encrypted form.
    String password = RandomCodeGenerator.randomCode(8);
    
    // Set the new password in the user details.
    user.setPassword(PasswordEncrypter.encrypt(password));
    UserManager.updateThisUser(user);
    
    // Set the language and the locale for messages and date.
    String idiom = user.getPreferences().getLanguage();
    // FULL date style and SHORT time style in the user's language, so the timestamp line matches
    // the language of the rest of the message.
    DateFormat format = DateFormat.getDateTimeInstance(
      DateFormat.FULL, DateFormat.SHORT, new Locale(idiom));
    String tanasta = format.format(
      new Date(TimeUtil.getLongTime()));
    
    // Get the system url.
    String systemUrl = Util.getSystemUrl(request);
    
    // Helper text for the message body.
    String nl = "<br>";
    String subject = Utilities.getMessage("sendPassword.email.subject", 
      idiom);
    // Lines are joined with "<br>" because the mail is sent as text/html, where plain newlines
    // would not break lines.
    StringBuffer body = new StringBuffer();
    body.append("<i>").append(Utilities.getMessage("sendPassword.email" +
      ".message.date", idiom)).append(" ").append(tanasta);
    body.append("</i>").append(nl).append(nl);    
    body.append(Utilities.getMessage("sendPassword.email.message", idiom));
    body.append(nl).append(Utilities.getMessage("sendPassword.email" +
      ".message2", idiom));
    body.append(nl).append(nl);
    body.append(Utilities.getMessage("sendPassword.email.message.loginName",
      idiom)).append(" ").append(form.getLoginName());
    body.append(nl);
    body.append(Utilities.getMessage("sendPassword.email.message.password",
      idiom)).append(" ").append(password);
    body.append(nl).append(nl).append(nl);
    body.append(Utilities.getMessage("sendPassword.email.message.link",
      idiom)).append("\t ");
    body.append("<a href=\"" + systemUrl + "\">").append(systemUrl).
      append("</a>");
    
    // Send email.
    String email = Utilities.getSenderAddress(from);
    String username = Utilities.getSenderName(email);
    String charset = SystemGlobals.getCharacterEncoding();
    EmailManager mailer = new EmailManager(charset);    
    Email msg = mailer.createEmail(username, email, subject, body.toString(),
      "text/html");
    String name = user.getUserName();
    // A user with no stored display name is addressed by the login name typed into the form.
    if (name == null) { name = form.getLoginName(); }
    msg.addRecipient(from, name);
    
    mailer.sendEmail(msg);
  }

  /**
   * Exact, case-sensitive comparison against a fixed set of action paths. A path with a query
   * string, a trailing slash or different case is not matched and is therefore treated as
   * restricted.
   */
  public static boolean isUnrestrictedPath(String path)
  {
    if (path.equals("/rpt.do")) { return true; }
    else if (path.equals("/rptp.do")) { return true; }
    else if (path.equals("/admin/login.do")) { return true; }
    else if (path.equals("/admin/confirm.do")) { return true; }
    else if (path.equals("/admin/exception.do")) { return true; }
    else if (path.equals("/admin/noAccess.do")) { return true; }
    else if (path.equals("/noAccess.do")) { return true; }
    else if (path.equals("/admin/sendPassword.do")) { return true; }
    else if (path.equals("/admin/changePassword.do")) { return true; }
    else if (path.equals("/admin/translate.do")) { return true; }
    else if (path.equals("/admin/responses.do")) { return true; }
    else if (path.equals("/panelPortal.do")) { return true; }
    else if (path.equals("/admin/ajax.do")) { return true; }
    else if (path.equals("/pageNotFound.do")) { return true; }
    else if (path.equals("/admin/sys.do")) { return true; }

    else { return false; }
  }
  
  /**
   * Only "/rpt.do" counts as a report path, and that path is also in the unrestricted list above.
   */
  public static boolean isReportPath(String path)
  {
    if (path.equals("/rpt.do")) { return true; }
    else { return false; }
  }

  /**
   * Sets the default values for a survey.
   */
  public static void applyDefaultSurveyTexts(SurveyProxy survey, 
    String locale)
  {
    // Set the default language.
    survey.setLanguageCode(survey.getLanguageCode(), locale);

    //Set first date range which is between now and one week later.
    survey.setStartDate(TimeUtil.getLongTime());
    // 1 week in milliseconds is 604800000 and  1 day is 86400000.
    survey.setStopDate(TimeUtil.getLongTime() + 7 * 86400000L);
    // The run period set above starts now and ends 7 × 86400000 ms later; the heading starts out
    // as the survey name.
    survey.setSurveyHeading(survey.getSurveyName());

    // Set first template name and template folder to survey.
    PortalTemplate template = TemplateManager.getInstance().getTemplateSet(
        survey.getUser(), 3).getFirstTemplate();
    // When the set has no first template, the template name and folder keep their previous values.
    // The CSS URL receives the folder.
    if (template != null) {
      // getTemplateSet for type 3 must return a set, because getFirstTemplate is called on it
      // without a null check; only the template itself may be null.
      survey.setTemplateName(template.getName());
      survey.setCssUrl(template.getFolder());
    }
    // One question column: the survey pages divide the row among the columns.
    survey.setColumnCount(1);

    // Only edition 1 gets a default footer; in every other edition the footer is left as it was.
    if (SystemGlobals.hasEdition(1))
    {
      String footer = Utilities.getMessage(
        "surveyAttributesForm.defaultFooter", locale);
      survey.setFooter(footer);
    }
    
    // Set up default button texts.
    survey.setStartButtonText(Utilities.getMessage(
      "survey.texts.startButtonDefault", locale));
    survey.setFinishButtonText(Utilities.getMessage("button.finish", locale));
    survey.setSaveButtonText(Utilities.getMessage("button.save", locale));
    survey.setBackButtonText(Utilities.getMessage(
      "survey.texts.backButtonDefault", locale));
    survey.setNextButtonText(Utilities.getMessage(
      "survey.texts.nextButtonDefault", locale));
    // The cancel label is kept in SurveyTexts rather than on the survey itself, unlike the other
    // button labels.
    survey.getSurveyTexts().setCancelButton(
      Utilities.getMessage("button.cancel", locale));
    
    // Set up other default texts.
    survey.setThankYouNote(Utilities.getMessage(
      "survey.texts.thankYouNoteDefault", locale));

    // By default, collect o.p. data.
    survey.setStoreOPDataOn(true);

    // If the default locale is different from locale of the surveys' texts, use
    // this locale to fill all validation texts as well.
    String defLocale = SystemGlobals.getLanguage();
    // When the locale equals the system language, SurveyTexts is not touched here, so those texts
    // keep whatever values the survey already had. In the other case every text below uses the
    // same locale as the buttons above.
    if (!defLocale.equals(locale)) {
      
      SurveyTexts st = survey.getSurveyTexts();
      st.setWindowTitle(Utilities.getMessage("survey.windowTitleDefault", locale));

      //Upload
      st.setSurveyUploadDenied(Utilities.getMessage("survey.upload.denied", locale));
      st.setSurveyUploadImageName(Utilities.getMessage("survey.upload.imageName", locale));
      st.setSurveyUploadFileNotFound(Utilities.getMessage("survey.upload.fileNotFound", locale));
      st.setSurveyUploadImagesOnly(Utilities.getMessage("survey.upload.imagesOnly", locale));
      st.setSurveyUploadTooBig(Utilities.getMessage("survey.upload.tooBig", locale));

      // Upload panel.
      st.setSurveyUploadSelectTitle(Utilities.getMessage("survey.upload.select.title", locale));
      st.setSurveyUploadSelectHelp(Utilities.getMessage("survey.upload.select.help", locale));
      st.setSurveyUploadSelectLabel(Utilities.getMessage("survey.upload.select.label", locale));

      // Upload buttons.
      st.setSurveyUploadButtonSelect(Utilities.getMessage("survey.upload.button.select", locale));
      st.setSurveyUploadButtonUpload(Utilities.getMessage("survey.upload.button.upload", locale));
      st.setSurveyUploadButtonClose(Utilities.getMessage("survey.upload.button.close", locale));
      st.setSurveyUploadButtonStart(Utilities.getMessage("survey.upload.button.start", locale));
      st.setSurveyUploadButtonBack(Utilities.getMessage("survey.upload.button.back", locale));

      // New Upload panel.
      st.setSurveyUploadNewTitle(Utilities.getMessage("survey.upload.new.title", locale));
      st.setSurveyUploadNewHelp(Utilities.getMessage("survey.upload.new.help", locale));
      st.setSurveyUploadNewImage(Utilities.getMessage("survey.upload.new.image", locale));
      st.setSurveyUploadNewName(Utilities.getMessage("survey.upload.new.name", locale));

      // Upload progress messages.
      st.setSurveyUploadIdle(Utilities.getMessage("survey.upload.idle", locale));
      st.setSurveyUploadInvalidField(Utilities.getMessage("survey.upload.invalidField", locale));
      st.setSurveyUploadFileWaitingForSize(Utilities.getMessage("survey.upload.fileWaitingForSize", locale));
      st.setSurveyUploadFileSizeNotAvailable(Utilities.getMessage("survey.upload.fileSizeNotAvailable", locale));
      st.setSurveyUploadFileLoading(Utilities.getMessage("survey.upload.fileLoading", locale));
      st.setSurveyUploadFileLoadError(Utilities.getMessage("survey.upload.fileLoadError", locale));
      st.setSurveyUploadFileProcessing(Utilities.getMessage("survey.upload.fileProcessing", locale));
      st.setSurveyUploadFileProcessingComplete(Utilities.getMessage("survey.upload.fileProcessingComplete", locale));
      st.setSurveyUploadFileProcessingAborted(Utilities.getMessage("survey.upload.fileProcessingAborted", locale));
      st.setSurveyUploadFileProcessingError(Utilities.getMessage("survey.upload.fileProcessingError", locale));
      st.setSurveyUploadFileProcessingRevertError(Utilities.getMessage("survey.upload.fileProcessingRevertError", locale));
      st.setSurveyUploadFileRemoveError(Utilities.getMessage("survey.upload.fileRemoveError", locale));
      st.setSurveyUploadTapToCancel(Utilities.getMessage("survey.upload.tapToCancel", locale));
      st.setSurveyUploadTapToRetry(Utilities.getMessage("survey.upload.tapToRetry", locale));
      st.setSurveyUploadTapToUndo(Utilities.getMessage("survey.upload.tapToUndo", locale));
      st.setSurveyUploadFileTypeNotAllowed(Utilities.getMessage("survey.upload.fileTypeNotAllowed", locale));
      st.setSurveyUploadMaxFileSizeExceeded(Utilities.getMessage("survey.upload.maxFileSizeExceeded", locale));
      st.setSurveyUploadMaxFileSize(Utilities.getMessage("survey.upload.maxFileSize", locale));

      //Comeback
      st.setSurveyComebackHelp(Utilities.getMessage("survey.comeback.help",locale));
      st.setSurveyComebackEmail(Utilities.getMessage("survey.comeback.email", locale));
      st.setSurveyComebackEmailSubject(Utilities.getMessage("survey.comeback.emailSubject", locale));
      st.setSurveyComebackEmailBody(Utilities.getMessage("survey.comeback.emailBody", locale));
      st.setSurveyComebackLinkSent(Utilities.getMessage("survey.comeback.linkSent", locale));
      st.setSurveyComebackSendButton(Utilities.getMessage("survey.comeback.sendButton", locale));
      st.setSurveyComebackInvalidEmail(Utilities.getMessage("survey.comeback.invalidEmail", locale));

      // Survey login.
      st.setSurveyLoginInviteeId(Utilities.getMessage("survey.texts.loginInviteeId", locale));
      st.setSurveyLoginInviteeIdKey(Utilities.getMessage("survey.texts.loginInviteeIdKey", locale));
      st.setSurveyLoginPassword(Utilities.getMessage("survey.texts.loginPassword", locale));
      st.setSurveyLoginRespondentId(Utilities.getMessage("survey.texts.loginRespondentId", locale));
      st.setSurveyLoginTicket(Utilities.getMessage("survey.texts.loginTicket", locale));
      st.setSurveyLoginButton(Utilities.getMessage("survey.texts.loginButton", locale));
      st.setSurveyLoginReturnHelp(Utilities.getMessage("survey.texts.loginReturnHelp", locale));
      st.setSurveyLoginPasswordHelp(Utilities.getMessage("survey.texts.loginPasswordHelp", locale));
      st.setSurveyLoginInviteeHelp(Utilities.getMessage("survey.texts.loginInviteeHelp", locale));

      // Writes back the same SurveyTexts instance that was read and edited above.
      survey.setSurveyTexts(st);
    }
  }
  
  /**
   * With surveys/voting defaults are opposite from the normal survey
   * defaults. Some variables that normally are filled, are set to null,
   * and some are set to non-null values.
   */
  public static void applyVotingDefaults(SurveyProxy survey, String locale)
  {
    // Captured before the defaults run; it is used below for the default poll template lookup.
    User2 user = survey.getUser();
    // Must run first: it sets every generic text, and the lines below then clear or override the
    // ones a poll does not use, the start button last of all.
    applyDefaultSurveyTexts(survey, locale);
    survey.setNextButtonText(null);
    survey.setFinishButtonText(null);
    survey.setSaveButtonText(null);
    
    // Nulls exactly the login texts that applyDefaultSurveyTexts fills for a non-default locale;
    // here they are cleared whatever the locale.
    SurveyTexts st = survey.getSurveyTexts();
    st.setSurveyLoginInviteeId(null);
    st.setSurveyLoginInviteeIdKey(null);
    st.setSurveyLoginPassword(null);
    st.setSurveyLoginRespondentId(null);
    st.setSurveyLoginTicket(null);
    st.setSurveyLoginButton(null);
    st.setSurveyLoginReturnHelp(null);
    st.setSurveyLoginPasswordHelp(null);
    st.setSurveyLoginInviteeHelp(null);
    survey.setContentType(2);
    survey.setSurveyHeading(survey.getSurveyName());
    survey.setAuthenticationType(0);
    survey.setValidationType(2);
    survey.setDisplayQuestionNumber(1);
    survey.setMultipleSubmissions(false);
    // A fresh BitSet with only bit 2 set is passed, rather than a change to a set the survey
    // already held.
    BitSet permissions = new BitSet();
    permissions.set(2);
    survey.setPreventMethods(permissions);
    survey.setPollAction(4);
    survey.setStoreOPDataOn(true);
    survey.setFormWidth(150);

    // Default template for type 4. When one is found, the name is set first, then processPollStyle
    // runs, then the chart template is applied under the same name. When none is found, the
    // template picked by applyDefaultSurveyTexts stays.
    PortalTemplate template = TemplateManager.getInstance().getDefaultTemplate(
      user, 4);
    if (template != null) {
      survey.setTemplateName(template.getName());
      survey.processPollStyle();
      TemplateUtils.applyChartTemplate(user, survey, template.getName());
    }

    // Replaces the start button default from applyDefaultSurveyTexts with the vote label; nothing
    // after this changes it.
    survey.setStartButtonText(Utilities.getMessage("button.vote", locale));
  }
    
  public static void applyFormDefaults(SurveyProxy survey, String locale)
  {
    // Forms get the same generic texts. Only the question numbering and the content type differ: 1 here, 2 for
    // voting.
    applyDefaultSurveyTexts(survey, locale);
    survey.setDisplayQuestionNumber(1);
    survey.setContentType(1);
  }
  
  /**
   * Both ends are exclusive. With start 1000 and stop 2000 (ms), the times 1000 and 2000 count as
   * outside and only 1001 through 1999 as inside. A stop at or before start makes every time
   * outside.
   */
  public static boolean isOutsideRunPeriod(SurveyProxy survey)
  {
    long time = TimeUtil.getLongTime();
    long start = survey.getStartDate();
    long stop = survey.getStopDate();
    if (start < time && time < stop) {return false; }
    else { return true; }
  }
  
  /**
   * Both placeholder lookups return null for every user and id, so callers must handle a null text
   * and a null hint.
   */
  public static String getPlaceholderText(User2 user, String id) { return null; }
  public static String getPlaceholderHint(User2 user, String id) { return null; }
  /**
   * Returns true in two cases only: the survey is locked, LockManager has no holder for its lock
   * id and a lock message is set; or the survey is locked and a holder exists whose user id
   * differs from the given user's. A lock with no holder and no message, a lock held by the same
   * user id, or an unlocked survey gives false.
   */
  public static boolean isLockedForUser(User2 user, SurveyProxy survey)
  {
    if (survey.isLocked())
    {
      User2 lockUser = LockManager.getInstance().getLock(survey.getLockId());
      if (lockUser == null && survey.getLockMessage() != null)
      {
        return true;
      }
      boolean lockedByOtherUser = (lockUser == null) || (user.getUserId() == lockUser.getUserId()); 
      if (!lockedByOtherUser)
      {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Permission 0 short-circuits: the result is its label alone, whatever else is set. Otherwise
   * the labels of the set permissions are joined with ", " in the fixed order below; permissions 1
   * and 6, for example, give "<read label>, <create report label>".
   */
  public static String describePermissions(ResourcePermissions rp, 
    String locale)
  {
    // This combines permission strings.
    StringBuffer sb = new StringBuffer();

    // Collect all strings into this list.
    ArrayList permStrings = new ArrayList();
    
    if (rp.hasPermission(0)) 
    { 
      return Utilities.getMessage(
        "resourcePermission.permission.admin", locale);
    }
    if (rp.hasPermission(1))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.read", locale));
    }
    if (rp.hasPermission(2))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.modify", locale));
    }
    // The checks do not run in numeric order: 6 and 11 come before 7, and 9 before 8. This order
    // decides the order of the joined string.
    if (rp.hasPermission(4))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.create", locale));
    }
    if (rp.hasPermission(6))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.survey_createReport", locale));
    }
    if (rp.hasPermission(11))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.survey_viewRespondent", locale));
    }    
    if (rp.hasPermission(7))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.survey_deleteRespondent", locale));
    }
    if (rp.hasPermission(5))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.survey_invitations", locale));
    }
    if (rp.hasPermission(12))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.survey_modifyByLibrary", locale));
    }
    if (rp.hasPermission(14)) {
      permStrings.add(Utilities.getMessage(
              "resourcePermission.permission.survey_translations", locale));
    }
    if (rp.hasPermission(9))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.surveyGroup_addGroup", locale));
    }
    if (rp.hasPermission(8))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.surveyGroup_addSurvey", locale));
    }
    if (rp.hasPermission(10))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.userGroup_admin", locale));
    }
    if (rp.hasPermission(13))
    {
      permStrings.add(Utilities.getMessage(
        "resourcePermission.permission.questionLibrary_addLibrary", locale));
    }
    
    // With permission 0 off and none of the listed ones on, the result is an empty string.
    if (!permStrings.isEmpty())
    { sb.append(permStrings.get(0)); }
    // Starts at 1 because the first label was appended without a separator, so the string never
    // begins or ends with ", ".
    for (int i = 1; i < permStrings.size(); i++)
    { sb.append(", ").append(permStrings.get(i)); }
    return sb.toString();
  }
  
  /**
   * Maps a resource type number to its localized name; 12, and any number outside 0–11 and 13,
   * gives an empty string. Cases 10 and 13 use keys outside the resourcePermission.type family.
   */
  public static String getResourceTypeName(int resourceType, String locale)
  {
    switch (resourceType)
    {
      case 0: 
        return Utilities.getMessage("resourcePermission.type.all", locale);
      case 1:
        return Utilities.getMessage("resourcePermission.type.userGroup", locale);
      case 2:
        return Utilities.getMessage("resourcePermission.type.surveyGroup", 
        locale);
      case 3:
        return Utilities.getMessage("resourcePermission.type.survey", locale);
      case 4:
        return Utilities.getMessage("resourcePermission.type.report", locale);
      case 5:
        return Utilities.getMessage("resourcePermission.type.dropdown", 
        locale);
      case 6:
        return Utilities.getMessage("resourcePermission.type.header", locale);
      case 7:
        return Utilities.getMessage("resourcePermission.type.footer", locale);
      case 8:
        return Utilities.getMessage("resourcePermission.type.plugin", locale);
      case 9:
        return Utilities.getMessage("resourcePermission.type.invitationList",
          locale);
      case 10:
        return Utilities.getMessage("resources.questionLibrary", locale);  
      case 11:
        return Utilities.getMessage("resourcePermission.type.poll", locale);
      case 13:
        return Utilities.getMessage("reportPortal.crumbs.portal", locale);
      default: return "";  
    }
  }
  
  /**
   * Transforms the argument list into an ArrayList of OptionBean objects.
   * It takes each ListItem's ID as the numerical ID of ResourcePermissions.
   */
  public static ArrayList toOptionBeans(ArrayList permIds, String locale)
  {
    ArrayList beans = new ArrayList();
    if (permIds != null)
    {
      for (int i = 0; i < permIds.size(); i++) 
      { 
        // Each id goes through getPermissionOption, which returns null for ids that have no case,
        // so such ids add a null entry. A null list gives an empty result.
        beans.add(getPermissionOption(locale, 
          (int)((ListItem)permIds.get(i)).getListItemId())); 
      }
    }
    return beans;
  }
  
  /**
   * Merges the permission options for folders (type 2), surveys (type 3) and type 11, in that
   * order, keeping each permission once. addGroup with addSurvey gives 0, 1, 2, 9, 8 from the
   * folder list, then 12, 6, 11, 7, 5, 14 from the survey list, because 0, 1 and 2 are already
   * marked.
   */
  public static ArrayList collectPermissionOptions(boolean addGroup,
    boolean addSurvey, boolean addAccessibleSurvey, String locale)
  {
    ArrayList permissions = new ArrayList();
    // Records which ids are already listed. A BitSet grows past its initial 12 bits as needed, so
    // id 14 is handled.
    BitSet gotIt = new BitSet(12);
    if (addGroup)
    {
      // The folder list is read first and needs no duplicate check, since gotIt is still empty and
      // the list holds distinct ids. Its ids are still marked so that the later lists skip them.
      ArrayList ids = getPermissionItems(2, locale);
      for (int i = 0; i < ids.size(); i++) 
      { 
        int permission = (int)((ListItem)ids.get(i)).getListItemId();
        permissions.add(ActionUtil.getPermissionOption(locale, permission));
        gotIt.set(permission);
      }
    }
    if (addSurvey)
    {
      ArrayList ids = getPermissionItems(3, locale);
      for (int i = 0; i < ids.size(); i++) 
      { 
        int permission = (int)((ListItem)ids.get(i)).getListItemId();
        if (!gotIt.get(permission))
        {
          gotIt.set(permission);
          permissions.add(ActionUtil.getPermissionOption(locale, permission)); 
        }
      }
    }
    if (addAccessibleSurvey)
    {
      // Type 11 offers the survey list without 5, so after addSurvey every id here is skipped.
      ArrayList ids = getPermissionItems(11, locale);
      for (int i = 0; i < ids.size(); i++) 
      { 
        int permission = (int)((ListItem)ids.get(i)).getListItemId();
        if (!gotIt.get(permission)) 
        {
          gotIt.set(permission);
          permissions.add(ActionUtil.getPermissionOption(locale, permission)); 
        }
      }
    }
    return permissions;
  }
  
  /**
   * BitSet.size() is the allocated bit count, which is at least one past the highest set bit, so
   * every set bit is visited in ascending order and unset bits add nothing.
   */
  public static ArrayList bitSetToOptions(BitSet permissions, String locale)
  {
    ArrayList list = new ArrayList();
    for (int i = 0; i < permissions.size(); i++)
    {
      if (permissions.get(i))
      { list.add(getPermissionOption(locale, i)); }
    }
    return list;
  }
  
  /**
   * Builds an OptionBean from the permission's ".text." message first and its label second. Ids 3
   * and 4, and any id not covered by a case, return null.
   */
  private static OptionBean getPermissionOption(String locale, int permission)
  {
    OptionBean bean = null;
    String name = "";
    String text = "";
    switch (permission)
    {
      case 0:
        name = Utilities.getMessage("resourcePermission.permission.admin", 
          locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
                ".admin", locale);
        bean = new OptionBean(text, name); break;
      case 2:
        name = Utilities.getMessage("resourcePermission.permission.modify", 
          locale);
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".modify", locale);
        bean = new OptionBean(text, name); break;
      case 1:
        name = Utilities.getMessage("resourcePermission.permission.read", 
          locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".read", locale);
        bean = new OptionBean(text, name); break;
      case 5:
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_invitations", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".survey_invitations", locale);
        bean = new OptionBean(text, name); break;
      case 12:
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_modifyByLibrary", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".survey_modifyByLibrary", locale);
        bean = new OptionBean(text, name); break;
      case 7:
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_deleteRespondent", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".survey_deleteRespondent", locale);
        bean = new OptionBean(text, name); break;
      case 6:
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_createReport", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".survey_createReport", locale);
        bean = new OptionBean(text, name); break;
      case 11:
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_viewRespondent", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".survey_viewRespondent", locale);
        bean = new OptionBean(text, name); break;
      case 14:
        name = Utilities.getMessage(
                "resourcePermission.permission.survey_translations", locale);
        text = Utilities.getMessage("resourcePermission.permission.text" +
                ".survey_translations", locale);
        bean = new OptionBean(text, name); break;
      case 10:
        name = Utilities.getMessage(
          "resourcePermission.permission.userGroup_admin", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".userGroup_admin", locale);
        bean = new OptionBean(text, name); break;
      case 9:
        name = Utilities.getMessage(
          "resourcePermission.permission.surveyGroup_addGroup", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".surveyGroup_addGroup", locale);
        bean = new OptionBean(text, name); break;
      case 8:
        name = Utilities.getMessage(
          "resourcePermission.permission.surveyGroup_addSurvey", locale); 
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".surveyGroup_addSurvey", locale);
        bean = new OptionBean(text, name); break;
      case 13:
        name = Utilities.getMessage(
          "resourcePermission.permission.questionLibrary_addLibrary", locale);
        text = Utilities.getMessage("resourcePermission.permission.text" +
          ".questionLibrary_addLibrary", locale);
        bean = new OptionBean(text, name); break;
    }
    return bean;
  }
  
  /**
   * Pairs each localized type name with its type number as a string, in display order. Super users
   * also get the user-group entry after the question library and the "all" entry last. Types 2, 4,
   * 8, 11 and 13 are never offered.
   */
  public static ArrayList getResourceTypeOptions(User2 user, String locale)
  {
    ArrayList options = new ArrayList();
    options.add(new OptionBean(Utilities.getMessage(
      "resourcePermission.type.survey_folder", locale), "3"));
    options.add(new OptionBean(Utilities.getMessage(
      "resources.questionLibrary", locale), "10"));
    if (AccessControl.isSuperUser(user))
    {
      options.add(new OptionBean(Utilities.getMessage(
        "resourcePermission.type.userGroup", locale), "1"));
    }
    options.add(new OptionBean(Utilities.getMessage(
      "resourcePermission.type.dropdown", locale), "5"));
    options.add(new OptionBean(Utilities.getMessage(
      "resourcePermission.type.header", locale), "6"));
    options.add(new OptionBean(Utilities.getMessage(
      "resourcePermission.type.footer", locale), "7"));
    options.add(new OptionBean(Utilities.getMessage(
      "resourcePermission.type.invitationList", locale), "9"));
    if (AccessControl.isSuperUser(user))
    {
      options.add(new OptionBean(Utilities.getMessage(
        "resourcePermission.type.all", locale), "0"));
    }
    return options;
  }
    
  /**
   * Builds the pagination menu list.
   * @param currentItem starting item for the current page (first item is 1)
   */
  public static MenuList buildPaginationMenu(long currentItem, int itemsPerPage,
    long itemCount, String locale)
  {
    // Deduce useful constants.
    long maxItem = itemCount / itemsPerPage;
    // maxItem is the page count: whole pages plus one for a partial page, so 235 items at 10 per
    // page give 23 + 1 = 24. itemsPerPage must be non-zero, or the division above throws
    // ArithmeticException.
    maxItem += (itemCount % itemsPerPage > 0L ? 1L : 0L);
    // Converts the 1-based first item of the page into a 1-based page number: item 121 at 10 per
    // page is page 13, and item 1 is page 1.
    long currentPage = (currentItem - 1L) / itemsPerPage + 1L;
    long remainingItems = maxItem - currentPage;
    // The current block of ten starts at the page rounded down to a multiple of ten (13 gives 10,
    // 7 gives 0) and ends before the next multiple (20). numberAfterPosted is cut to one past the
    // last page, so with 14 pages and current page 13 the block ends before 15.
    long numberBeforePosted = currentPage / 10L * 10L;
    long numberAfterPosted = (currentPage / 10L + 1L) * 10L;
    if (maxItem < numberAfterPosted) 
    { numberAfterPosted = maxItem + 1; }
    // These quotients are only tested for being non-zero, and each decides whether the matching
    // backward jump is shown; tens is non-zero from page 10 on.
    long tethousands = currentPage / 10000L;
    long thousands = currentPage / 1000L;
    long hundreds = currentPage / 100L;
    long tens = currentPage / 10L;
    
    MenuList ml = new MenuList();
    
    // First button.
    if (currentPage >= 10L)
    {
      // Every URL below calls goToPage with the first item number of the target page, not with the
      // page number, and setResourceId stores the same item number.
      MenuListItem mli = new MenuListItem();
      mli.setLabel(Utilities.getMessage("respondentList.pages.first", locale));
      mli.setUrl("javascript:goToPage(" + 1 + ")");
      mli.setResourceId(1);
      ml.add(mli);
    }    
    
    // Ten thousands backwards.
    if (tethousands > 0L)
    {
      // Computes the first item of page numberBeforePosted − 10001; the thousands and hundreds
      // jumps below target pages − 1001 and − 101 in the same way, and a negative result becomes
      // item 1.
      long page = 
        (numberBeforePosted - 10000L) * itemsPerPage - itemsPerPage + 1L; 
        if (page < 0) { page = 1; }
        MenuListItem mli = new MenuListItem();
        mli.setLabel("<<" + 10000);
        mli.setUrl("javascript:goToPage(" + page + ")");
        mli.setResourceId(page);
        ml.add(mli);
    }

    // Thousands backwards.
    if (thousands > 0L)
    {
      long page = 
        (numberBeforePosted - 1000L) * itemsPerPage - itemsPerPage + 1L; 
      if (page < 0) { page = 1; }
      MenuListItem mli = new MenuListItem();
      mli.setLabel("<<" + 1000);
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }

    // Hundreds backwards.
    if (hundreds > 0L)
    {
      long page = 
        (numberBeforePosted - 100L) * itemsPerPage - itemsPerPage + 1L; 
      if (page < 0) { page = 1; }
      MenuListItem mli = new MenuListItem();
      mli.setLabel("<<" + 100);
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }

    // Tens backwards.
    if (tens > 0L)
    {
      // First item of the page just before the block: with block start 10 and 10 per page, 100 −
      // 20 + 1 = 81, the first item of page 9.
      long page = numberBeforePosted * itemsPerPage - (2 * itemsPerPage) + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel("<<" + 10);
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }
    
    // Page numbers of the current block of ten.
    long startPost = numberBeforePosted;
    // A block that starts at 0 is listed from page 1, since there is no page 0.
    if (startPost == 0) { startPost = 1L; }
    // numberAfterPosted is 1 only when maxItem is 0, that is, when there are no items; the current
    // page is then shown alone in brackets.
    if (numberAfterPosted == 1L)
    {
      MenuListItem mli = new MenuListItem();
      mli.setLabel("[" + currentPage + "]");
      ml.add(mli);
    }
    else
    {
      for (long i = startPost; i < numberAfterPosted; i++)
      {
        // First item of page i. The current page is shown in brackets with no link, and the other
        // pages as plain numbers with a link.
        long page = itemsPerPage * (i - 1L) + 1L; 
        if (i == currentPage)
        { 
          MenuListItem mli = new MenuListItem();
          mli.setLabel("[" + currentPage + "]");
          ml.add(mli);
        }
        else
        {
          MenuListItem mli = new MenuListItem();
          mli.setLabel(i + "");
          mli.setUrl("javascript:goToPage(" + page + ")");
          mli.setResourceId(page);
          ml.add(mli);
        }
      }
    }
    
    // remainingItems counts the pages after the current one; these quotients decide whether the
    // 100, 1000 and 10000 forward jumps appear.
    long nextTethousand = remainingItems / 10000L;
    long nextThousand = remainingItems / 1000L;
    long nextHundred = remainingItems / 100L;
    
    // Tens forwards.
    if ((maxItem - numberBeforePosted) / 10L > 0L)
    {
      // Shown when at least ten pages exist from the block start; it links to the first page after
      // the block. In the 24-page example that is page 20, item 20 × 10 − 10 + 1 = 191.
      long page = numberAfterPosted * itemsPerPage - itemsPerPage + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel("10>>");
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }
    
    // Hundreds forwards.
    if (nextHundred > 0L)
    {
      // (numberAfterPosted + 91) × itemsPerPage − 2 × itemsPerPage + 1 is the first item of page
      // numberAfterPosted + 90; the + 991 and + 9991 forms below land on pages + 990 and + 9990.
      long page = (numberAfterPosted + 91) * itemsPerPage - 
        (2 * itemsPerPage) + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel("100>>");
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }

    // Thousands forwards.
    if (nextThousand > 0L)
    {
      long page = (numberAfterPosted + 991) * itemsPerPage - 
        (2 * itemsPerPage) + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel("1000>>");
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);      
    }
    
    // Ten thousands forwards.
    if (nextTethousand > 0L)
    {
      long page = (numberAfterPosted + 9991) * itemsPerPage - 
        (2 * itemsPerPage) + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel("10000>>");
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }
    
    // Final button.
    if (currentPage <= maxItem - 5)
    {
      // First item of the last page, e.g. 24 × 10 − 10 + 1 = 231. The button is shown only while
      // the current page is at least five pages before the last (13 ≤ 19 in the example).
      long page = maxItem * itemsPerPage - itemsPerPage + 1L;
      MenuListItem mli = new MenuListItem();
      mli.setLabel(Utilities.getMessage("respondentList.pages.last", locale));
      mli.setUrl("javascript:goToPage(" + page + ")");
      mli.setResourceId(page);
      ml.add(mli);
    }
    
    return ml;
  }
  /**
   * Builds element names by plain concatenation: 3 gives "section3", section 3 element 1 gives
   * "section3_1", and question 5 gives "question5".
   */
  public static String getSectionName(int index)
  {
    return "section" + index;    
  }
  public static String getSectionElementId(int sectionIndex, int elementIndex)
  {
    return "section" + sectionIndex + "_" + elementIndex;
  }
  public static String getQuestionName(int index)
  {
    return "question" + index;
  }

  /**
   * Grants the given permissions to the target users.
   */
  public static void grantPermissions(User2 loginUser, 
    ArrayList targetUserIds, ArrayList permissions, long targetUserGroupId,
    long targetSurveyId)
  {
    // For each target user, every permission is merged into that user. Types 2, 3, 4 and 11 merge
    // only when the matching SurveyManager2 lock call returns true; any other resource type merges
    // without a lock call.
    for (int i = 0; i < targetUserIds.size(); i++)
    {
      ListItem target = (ListItem)targetUserIds.get(i);
      User2 targetUser = UserManager.getUserById(loginUser, 
        target.getListItemId());

      boolean update = false;
      int grants = 0;
      for (int j = 0; j < permissions.size(); j++)
      {
        ResourcePermissions rp = (ResourcePermissions)permissions.get(j);
        switch (rp.getResourceType())
        {
          // Type 2 locks the folder named by the permission itself, while types 3 and 11 lock the
          // folder passed as targetUserGroupId and type 4 locks targetSurveyId within that folder.
          case 2:
            if (SurveyManager2.lockFolder(loginUser, targetUser, 
              rp.getResourceId()))
            {
              targetUser.mergeResource(rp);
              update = true;
              ++grants;
            }
            break;
          case 3:
            if (SurveyManager2.lockFolder(loginUser, targetUser, 
              targetUserGroupId))
            {
              targetUser.mergeResource(rp);
              update = true;
              ++grants;
            }
            break;
          case 4:
            if (SurveyManager2.lockSurvey(loginUser, targetUser, 
              targetSurveyId, targetUserGroupId))
            {
              targetUser.mergeResource(rp);
              update = true;
              ++grants;
            }
            break;
          case 11:
            if (SurveyManager2.lockFolder(loginUser, targetUser, 
              targetUserGroupId))
            {
              targetUser.mergeResource(rp);
              update = true;
              ++grants;
            }
            break;
          default:
            targetUser.mergeResource(rp);
            update = true;
            ++grants;
        }
      }
      
      // The user is saved once, however many permissions merged; a user for whom every lock call
      // failed is neither saved nor logged.
      if (update)
      {
        // There was at least one permission change, save.
        UserManager.updateUser(loginUser, targetUser, true, 0L);
        // grants is the number of permissions merged for this user, not the number of distinct new
        // rights.
        log.info("user " + loginUser.getLogin() + 
          "(" + loginUser.getUserId() + ") gave " + grants + 
          " new permission(s) to user '" + targetUser.getLogin() + 
          "'(id " + targetUser.getUserId() + ").");
      }
    }
  }
  
  /**
   * The name array and the id array below line up by index with the same ListItem, so callers can
   * pair them; the ids are turned into decimal strings.
   */
  public static String[] getListItemNames(ArrayList items)
  {
    String[] name = new String[items.size()];
    for (int i = 0; i < items.size(); i++)
    { name[i] = ((ListItem)items.get(i)).getListItemName(); }
    return name;
  }
  
  public static String[] getListItemIds(ArrayList items)
  {
    String[] id = new String[items.size()];
    for (int i = 0; i < items.size(); i++)
    { id[i] = ((ListItem)items.get(i)).getListItemId() + ""; }
    return id;
  }

  /**
   * Passes Long.MIN_VALUE as the folder id so that the -2 special case in
   * getPermissionItemsForType never applies and type 2 gets its full list.
   */
  public static ArrayList getPermissionItems(int type, String locale)
  {
    return getPermissionItemsForType(Long.MIN_VALUE, type, locale);
  }
  
  /**
   * Returns the permission ListItems offered for a resource type. Types without a case, such as 0,
   * 8, 12 or 13, return null rather than an empty list, and types 4, 5, 6, 7, 9 and 10 get only
   * the basic three.
   */
  public static ArrayList getPermissionItemsForType(long currentFolderId,
    int type, String locale)
  {
    ArrayList permissions = null;
    String name = "";
    switch (type)
    {
      case 2:
        // The question library folder has only the add library permission.
        if (currentFolderId == -2L)
        {
          permissions = new ArrayList(1);
          permissions.add(new ListItem(
            13L, 
            Utilities.getMessage("resourcePermission.permission.questionLibrary_addLibrary", locale)));
          break;
        }
        // Folders get the basic three followed by 9 and then 8.
        permissions = getBasicPermissionItems(locale);
        name = Utilities.getMessage(
          "resourcePermission.permission.surveyGroup_addGroup", locale);
        permissions.add(new ListItem(
          9L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.surveyGroup_addSurvey", locale);
        permissions.add(new ListItem(
          8L, name));
        break;
      case 3:
        // Surveys get the basic three and then 12, 6, 11, 7, 5 and 14, in that order.
        permissions = getBasicPermissionItems(locale);
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_modifyByLibrary", locale);
        permissions.add(new ListItem(
          12L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_createReport", locale);
        permissions.add(new ListItem(
          6L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_viewRespondent", locale);
        permissions.add(new ListItem(
          11L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_deleteRespondent", locale);
        permissions.add(new ListItem(
          7L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_invitations", locale);
        permissions.add(new ListItem(
          5L, name));
        name = Utilities.getMessage(
                "resourcePermission.permission.survey_translations", locale);
        permissions.add(new ListItem(
                14L, name));
        break;
      case 11:
        // Type 11 gets the same list as surveys without 5.
        permissions = getBasicPermissionItems(locale);
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_modifyByLibrary", locale);
        permissions.add(new ListItem(
          12L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_createReport", locale);
        permissions.add(new ListItem(
          6L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_viewRespondent", locale);
        permissions.add(new ListItem(
          11L, name));
        name = Utilities.getMessage(
          "resourcePermission.permission.survey_deleteRespondent", locale);
        permissions.add(new ListItem(
          7L, name));
        name = Utilities.getMessage(
                "resourcePermission.permission.survey_translations", locale);
        permissions.add(new ListItem(
                14L, name));
        break;
      case 9:
        permissions = getBasicPermissionItems(locale);
        break;
      case 4:
        permissions = getBasicPermissionItems(locale);
        break;
      case 6:
        permissions = getBasicPermissionItems(locale);
        break;
      case 7:
        permissions = getBasicPermissionItems(locale);
        break;
      case 5:
        permissions = getBasicPermissionItems(locale);
        break;
      case 1:
        // Type 1 offers only 10, without the basic three.
        permissions = new ArrayList(1);
        name = Utilities.getMessage(
          "resourcePermission.permission.userGroup_admin", locale);
        permissions.add(new ListItem(
          10L, name));
        break;
      case 10:
        permissions = getBasicPermissionItems(locale);
        break;
    }
    return permissions;
  }
  
  /**
   * Returns a new mutable list holding ids 0, 1 and 2, so the callers above can append to it.
   */
  public static ArrayList getBasicPermissionItems(String locale)
  {    
    ArrayList permissions = new ArrayList();
    String name = Utilities.getMessage(
      "resourcePermission.permission.admin", locale);
    permissions.add(new ListItem(0L, name));
    name = Utilities.getMessage(
      "resourcePermission.permission.read", locale);
    permissions.add(new ListItem(1L, name));
    name = Utilities.getMessage(
      "resourcePermission.permission.modify", locale);
    permissions.add(new ListItem(2L, name));
    return permissions;
  }
  
  /**
   * Gives each listed user permission 0 on resource type 0 with id 0, and saves each user with its
   * own update call.
   */
  public static void assignDefaultPermission(ArrayList userIds, 
    User2 loginUser)
  {
    ResourcePermissions rp = new ResourcePermissions();
    rp.setResourceId(0L);
    rp.setResourceType(0);
    rp.addPermission(0);
    for (int i = 0; i < userIds.size(); i++)
    {
      User2 user = UserManager.getUserById(loginUser, 
        ((ListItem)userIds.get(i)).getListItemId());
      user.mergeResource(rp);
      UserManager.updateUser(loginUser, user, true, 0L);
    }
  }
  
  /**
   * Returns the reports for this survey that are accessible for the
   * current user.
   */
  public static ArrayList getAccessibleReports(User2 user, long surveyId)
  {
    // The full report list is fetched first, and a user with access level 0 on the survey receives
    // it unfiltered.
    ArrayList reportList = ReportManager.getReportList(user,
      SurveyManager2.getSurvey(user, surveyId));
    if (SurveyManager2.hasSurveyAccess(user, surveyId, 0))
    {
      return reportList;
    }
    else
    {
      ArrayList accessibleList = new ArrayList();
      for (int i = 0; i < reportList.size(); i++)
      {
        ListItem report = (ListItem) reportList.get(i);
          
        boolean isAccessible = false;
        // A report is kept only if checkAccess for type 4 at level 0 returns without throwing; a
        // SurveySecurityException just drops that report.
        try {
          AccessControl.checkAccess(user, 4,
            report.getListItemId(), 0);
          isAccessible = true;
        }
        catch (SurveySecurityException sse){}
  
        if (isAccessible)
        {
          accessibleList.add(report);
        }
      }
  
      return accessibleList;
    }
  }
  
  public static ArrayList getAccessibleFolders(User2 user, 
    long currentFolderId)
  {    
    // Folder id 0 stands for the level above the root. The result then holds at most the single
    // entry with id -1, named by ResourceNameManager, and only when the user passes checkAccess on
    // it at level 1.
    if (currentFolderId == 0L)
    {
      ArrayList list = new ArrayList(1);
      try
      {
        AccessControl.checkAccess(user, 2, -1L, 1);
        list.add(new ListItem(
          -1L, ResourceNameManager.getResourceName(2, -1L)));
      }
      catch (SurveySecurityException e) { }
      
      return list;
    }

    // For any other folder, only subfolders with level 1 access are kept, in the folder's own
    // order.
    SurveyFolder folder = SurveyManager2.getSurveyFolder(
      user, currentFolderId);
    ArrayList list = new ArrayList();
    ArrayList subFolders = folder.getSubFolders();
    for (int i = 0; i < subFolders.size(); i++)
    {
      ListItem item = (ListItem)subFolders.get(i);
      if (SurveyManager2.hasFolderAccess(user, item.getListItemId(), 1))
      {
        list.add(item);
      }
    }
   
    return list;
  }
 
  /**
   * Creates a list of surveys from the argument folder with which
   * the named operation is allowed.
   *
   * @param user the login user
   * @param currentFolderId the folder used for finding the surveys
   * @param surveyType the content type of the surveys to list
   * @return a list of accessible surveys
   */
  public static ArrayList getAccessibleSurveys(
    User2 user, long currentFolderId, int surveyType)
  {
    ArrayList accessibleSurveys = new ArrayList();
    // Any exception from the level 0 check leaves adminProbe false, so the loop falls back to
    // checking each survey's permissions.
    boolean adminProbe = false;
    try
    {
      adminProbe = SurveyManager2.hasFolderAccess(user, 
        currentFolderId, 0);
    }
    catch (Exception e) {}
    // Folder id 0 always yields an empty list.
    if (currentFolderId != 0L)
    {
      SurveyFolder folder = SurveyManager2.getSurveyFolder(user, 
        currentFolderId);
      ArrayList surveys = folder.getSurveys();
      for (int i = 0; i < surveys.size(); i++)
      {
        ListItem item = (ListItem)surveys.get(i);
        boolean isRightType = false;
        if (matchesSurveyType(item, surveyType))
        { isRightType = true; }        
        
        if (isRightType)
        {
          if (adminProbe) { accessibleSurveys.add(item); }
          else
          {
            // Without folder-level access, a survey needs permission 0 on its own resource entry:
            // type 3 when listing surveyType 0, type 11 for any other type. A missing entry
            // excludes the survey.
            ResourcePermissions rp = null;
            if (surveyType == 0) 
            { rp = user.findResource(
              3, item.getListItemId()); }
            else { rp = user.findResource(
              11, item.getListItemId()); }
            if (rp != null && rp.hasPermission(0))
            {
              accessibleSurveys.add(item);
            }
          }
        }
      }
    }
    return accessibleSurveys;
  }
  
  /**
   * With surveyType 0, items whose type attribute is null or 0 match and all others do not. With
   * any other surveyType, only items with exactly that type match, so surveyType 4 matches type 4
   * but not null or 0. The attribute must be an Integer, or the cast throws.
   */
  private static boolean matchesSurveyType(ListItem item, int surveyType)
  {
    Integer type = (Integer)item.getAttribute();
    if (type != null && type.intValue() != 0
      || surveyType != 0)
    {
      if (type != null && type.intValue() == surveyType) { return true; }
      else { return false; }
    }
    else { return true; }
  }
  
  /**
   * Determines the branching state of the survey and stores it in the
   * survey. If the out of date flag is on, returns false.
   */
  public static boolean updateBranchingState(User2 user, SurveyProxy survey)
  {
    // A survey flagged out of date is left unchanged and reported as having no branching;
    // addBranchWarnings deals with that flag.
    if (Utilities.isEqual(survey.getAttribute("branchOutOfDate"),
      "true"))
    {
      return false;
    }

    boolean branchingPresent = false;    

    switch (survey.getBranchingType())
    {
      
      // Case 2 checks the filter first and, when it has no set bit, falls through into case 1 to
      // check the branch list too. Case 1 checks only the branch list, and any other type keeps
      // false.
      case 2: // include  
        BitSet filter = survey.getFilterArray();
        if (filter != null && filter.cardinality() > 0)
        {
          branchingPresent = true;
        }
        
        if (branchingPresent)
        {
          break;
        }
        
      case 1: // exclude
        ArrayList branches = survey.getBranchList();
        if (branches.size() > 0)
        {
          branchingPresent = true;
        }
    }
    
    // Update the db.
    survey.setBranchingOn(branchingPresent);            
    
    // Returns the same value that was just passed to setBranchingOn.
    return branchingPresent;
  }
  
  /**
   * Reset the state of the argument survey so that it needs new
   * testing and validation.
   */
  public static void resetSurveyState(User2 user, SurveyProxy survey)
  {
    // The content type and poll action are reset and the survey saved before its poll report is
    // deleted; getPollReportId is read after the save.
    survey.setContentType(0);
    survey.setPollAction(-1);
    SurveyManager2.updateSurvey(user, survey);
    
    // Delete the old reports and create the default ones if needed.
    ReportManager.deleteReport(user, survey.getPollReportId());
    // Default reports are created only when the redirect list is null or empty.
    if (survey.getRedirectList() == null || 
      survey.getRedirectList().size() == 0) 
    { 
      ReportManager.createDefaultReports(user, survey.getSurveyId()); 
    }

    // Mark the other language versions as out of date.
    ArrayList langCodes = survey.getSurveyLanguages();
    // Language versions are marked out of date only when the survey is loaded and has more than
    // one language; every code in the list is passed to getSurveyByLanguage.
    if (survey.isLoaded() && langCodes.size() > 1) 
    {
      for (String lang : (ArrayList<String>) langCodes)
      { survey.getSurveyByLanguage(lang).setIsUpToDate(false); }
    }
  }
  
  
  /**
   * Adds at most one warning under "userWarnings". With the out-of-date flag, exclude-type surveys
   * warn only when they have branches, include-type surveys when the filter has a set bit or
   * branches exist, and other types add nothing. Without the flag, a survey with branching on gets
   * the check-needed warning.
   */
  public static void addBranchWarnings(ActionMessages errors,
    SurveyProxy survey)
  {
    // need to warn only if type is 1 or 2 and there is actually branching
    // or css on currently
    boolean branchOutOfDate = Utilities.isEqual(survey.getAttribute("branchOutOfDate"),
          "true");

    if (branchOutOfDate || survey.isBranchingOn())
    {
      if (branchOutOfDate)
      {
        boolean hasBranching = false;
        switch (survey.getBranchingType())
        {
          case 1: // exclude
            ArrayList branches = survey.getBranchList();
            if (branches.size() > 0)
            {
              hasBranching = true;
            }
            if (hasBranching)
            {
              errors.add("userWarnings", new ActionMessage(
                "branch.message.outOfDateExclude"));
            }
            break;

          case 2: // include
            BitSet filter = survey.getFilterArray();
            if (filter != null && filter.cardinality() > 0)
            {
              hasBranching = true;
            }

            if (!hasBranching)
            {
              branches = survey.getBranchList();
              if (branches.size() > 0)
              {
                hasBranching = true;
              }
            }

            if (hasBranching)
            {
              errors.add("userWarnings", new ActionMessage(
                "branch.message.outOfDateInclude"));
            }
            break;
        }
      }
      else if (survey.isBranchingOn()) // branching is on
      {
        errors.add("userWarnings", new ActionMessage(
          "branch.message.branchCheckNeeded"));
      }
    }
  }
  
  /**
   * Searches the argument question for the plugin validator and
   * return this validator.
   */
  public static ValidatorPlugin findValidatorPlugin(Question question,
    String validatorClassName)
  {
    // Returns the first validator with target type 8 whose text value equals the class name. A
    // match that is not a ValidatorPlugin is logged and null is returned without searching
    // further.
    ArrayList validators = question.getValidators();
    for (int i = 0; i < validators.size(); i++)
    {
      Validator validator = (Validator)validators.get(i);
      
      if (validator.getTargetType() == 8)
      {
        String className = validator.getTextValue();
        if (className != null && className.equals(validatorClassName))
        {
          try
          {
            return (ValidatorPlugin)validator;
          }
          catch(ClassCastException cce)
          {
            log.warn("ActionUtil.validatorPlugin(): cannot cast the plugin "
            + "validator, class name: " + className);
            return null;
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * @param request
   * @param prefix the name prefix that a parameter must have to be retrieved.
   * If parameter name does not have this, it is not put into the HashMap.
   */
  public static HashMap getRequestParamsWithPrefix(HttpServletRequest request,
    String prefix)
  {
    // Keys keep their prefix, and getParameter returns only the first value of a multi-valued
    // parameter. An empty prefix copies every parameter.
    HashMap map = new HashMap();
    Enumeration enm = request.getParameterNames();
    while (enm.hasMoreElements())
    {
      String param = (String)enm.nextElement();
      if (param.startsWith(prefix))
      {
        map.put(param, request.getParameter(param));
      }
    }
    
    return map;
  }
  
  /**
   * Both ranges are inclusive at each end. Only radio cells are cleared, by passing null to
   * setMatrixCell; other cell types and empty positions stay as they are.
   */
  public static void resetRadioCells(SurveyProxy survey, QuestionMatrix matrix,
    int rowIndexInMatrix1, int columnIndexInMatrix1,
    int rowIndexInMatrix2, int columnIndexInMatrix2)
  {
    // Clear the values of the radio cells in the given range.
    for (int i = rowIndexInMatrix1; i <= rowIndexInMatrix2; i++)
    {
      for (int j = columnIndexInMatrix1; j <= columnIndexInMatrix2; j++)
      {
        QuestionMatrixCell cell = matrix.getCell(i, j);
        if (cell != null && cell.getType() == QuestionMatrixCell.RADIO)
        {
          survey.setMatrixCell(matrix, null, i, j);
        }
      }
    }
  }
  
  public static QuestionMatrixCellBean[][] buildMatrixCellBeans(
    QuestionMatrix matrix, String locale)
  {
    // Covers the whole matrix from offset 0, 0 with its full column and row counts.
    return buildMatrixCellBeans(
      matrix, 0, 0, 
      matrix.getColumnCount(), 
      matrix.getRowCount(),
      locale);
  }
  
  /**
   * Builds cell beans.
   */
  public static QuestionMatrixCellBean[][] buildMatrixCellBeans(
    QuestionMatrix matrix, int rowIndexInMatrix, int columnIndexInMatrix,
    int columnCount, int rowCount, 
    String locale)
  {
    // These are the type texts.
    String matrixCellEmpty = Util.getEncodedMessage(
      "matrix.cell.empty", locale);
    String matrixCellText = Util.getEncodedMessage(
      "matrix.cell.text", locale);
    String matrixCellInteger = Util.getEncodedMessage(
      "matrix.cell.integer", locale);
    String matrixCellDecimal = Util.getEncodedMessage(
      "matrix.cell.decimal", locale);
    String matrixCellCheckbox = Util.getEncodedMessage(
      "question.checkbox", locale);
    String matrixCellDropdown = Util.getEncodedMessage(
      "question.dropdown", locale);
    String matrixCellImage = Util.getEncodedMessage(
      "global.image", locale);
    String matrixCellLabel = Util.getEncodedMessage(
      "global.label", locale);
    String matrixCellRadio = Util.getEncodedMessage(
      "question.radio", locale);

    // Run through the cells and add them.
    QuestionMatrixCellBean[][] cells = 
      new QuestionMatrixCellBean[columnCount][rowCount];
    // The result is indexed [i][j]: i plus rowIndexInMatrix selects the first index into
    // matrix.getCells(), and j plus columnIndexInMatrix the second. Each bean stores those offset
    // indices rather than i and j.
    QuestionMatrixCell[][] matrixCells = matrix.getCells();
    QuestionMatrixGroup[] matrixGroups = matrix.getGroups();
    for (int i = 0; i < columnCount; i++)
    {
      for (int j = 0; j < rowCount; j++)
      {
        // Get indices in the original matrix.
        int rowIndexInOriginalMatrix = i + rowIndexInMatrix;
        int columnIndexInOriginalMatrix = j + columnIndexInMatrix;
        
        // Get a matrix cell object if it exists.
        QuestionMatrixCell cell = matrixCells[rowIndexInOriginalMatrix]
          [columnIndexInOriginalMatrix];
        QuestionMatrixCellBean bean = new QuestionMatrixCellBean(
          rowIndexInOriginalMatrix, columnIndexInOriginalMatrix);
        // A position with no cell still gets a bean, with the empty-cell title, the notype image
        // and no id.
        if (cell == null)
        {
          String title = matrixCellEmpty;
          bean.setTitle(Util.prepareForJavaScript(title));
          bean.setImageSrc("images/notype.gif");
        }
        else
        { 
          // Store general values like matrix id, type etc in properties.
          String cellType = "";
          bean.setId(cell.getCellId());
          bean.setIsInputCell(cell.isInputCell());
          // A cell type that has no case keeps an empty type text and no image. Only the two
          // numeric types copy a formula.
          switch (cell.getType())
          {
            // Label is special because it is shown on title not cell type.
            case QuestionMatrixCell.LABEL:
              // The title of a label cell shows its text cut to 50 characters, so the label itself
              // can be identified.
              String abridged = Utilities.abbreviate(cell.getLabel(), 50);
              cellType = matrixCellLabel + ": " + abridged;
              bean.setImageSrc("images/label.gif");
              break;
            case QuestionMatrixCell.DROPDOWN:
              cellType = matrixCellDropdown;
              bean.setImageSrc("images/dd.gif");
              break;
            case QuestionMatrixCell.CHECKBOX:
              cellType = matrixCellCheckbox;
              bean.setImageSrc("images/check.gif");
              break;
            case QuestionMatrixCell.RADIO:
              cellType = matrixCellRadio;
              bean.setImageSrc("images/radio.gif");
              break;
            case QuestionMatrixCell.TEXT:
              cellType = matrixCellText;
              bean.setImageSrc("images/txt.gif");
              break;
            case QuestionMatrixCell.NUMERIC_INT:
            {
              cellType = matrixCellInteger;
              bean.setImageSrc("images/num.gif");
              bean.setFormula(cell.getFormula());
              break;
            }
            case QuestionMatrixCell.NUMERIC_DEC:
            {
              cellType = matrixCellDecimal;
              bean.setImageSrc("images/num.gif");
              bean.setFormula(cell.getFormula());
              break;
            }
            case QuestionMatrixCell.IMAGE:
              cellType = matrixCellImage;
              bean.setImageSrc("images/img_20_20.gif");
              break;
          }
          
          // The cell name is added to the title.
          String cellName = "";
          if (!Utilities.isNullOrEmpty(cell.getName()))
          {
            // A cell named "q1" of checkbox type gets a title of "q1: " followed by the checkbox
            // text.
            cellName = cell.getName() + ":" + " ";
          }
          
          // The title is like button hints.
          bean.setTitle(Util.prepareForJavaScript(cellName + cellType));

          // Help text is set as its own property.
          bean.setHelpText(Util.prepareForJavaScript(cell.getHelpText()));
          
          // Cell gets a background color from the cell itself.
          bean.setBgColor(cell.getBackgroundColor());
        }
        
        // Every group that contains the position and has a non-empty color overwrites the color,
        // so where groups overlap the last one in the array wins. Empty positions can get a group
        // color too.
        if (matrixGroups != null)
        {
          for (int k = 0; k < matrixGroups.length; k++)
          {
            QuestionMatrixGroup group = matrixGroups[k];
            if (group.containsCell(
              rowIndexInOriginalMatrix, columnIndexInOriginalMatrix))
            {
              // A group's background color overrides the cell's own color.
              String bgColor = group.getBackgroundColor();
              if (!Utilities.isNullOrEmpty(bgColor))
              {
                bean.setBgColor(bgColor);
              }
            }
          }
        }
        
        cells[i][j] = bean;
      }
    }
    
    return cells;
  }
  
  /**
   * Splits a flat list into groups of at most maxColumnCount + 1 entries; a null entry ends the
   * current group early and is dropped. With maxColumnCount 2, [a, b, null, c, d, e, f] gives [a,
   * b], [c, d, e], [f], and a null right after a full group produces an empty group. Entries must
   * be PortalTemplate objects or null.
   */
  public static ArrayList partitionIntoGroups(
    ArrayList cellBeans, int maxColumnCount)
  {
    ArrayList groups = new ArrayList();
    for (int i = 0; i < cellBeans.size(); )
    {
      ArrayList cellGroup = new ArrayList();
      for (int j = 0; j <= maxColumnCount; i++, j++) 
      { 
        if (i < cellBeans.size())
        {
          PortalTemplate cell = (PortalTemplate)cellBeans.get(i);
          if (cell == null) 
          { 
            // The break skips the loop's own i++, so this increment is what moves past the null;
            // without it the outer loop would meet the same null again forever.
            i++; // Skip the null.
            break; 
          } // End of row
          else { cellGroup.add(cell); }
        }
        else { break; } // Partial or empty group.
      }
      groups.add(cellGroup);
    }
    return groups;
  }
  
  /**
   * Checks that the word is a date in the given format. The word must have
   * the same length as the format, be parseable with the format in strict
   * mode, have the format's delimiters in the same positions, and each
   * part between the delimiters must be numeric.
   */
  public static boolean isValidDateFormat(String word, String format)
  {
    // Lengths must match exactly, so "9:30" fails against "HH:mm" while "09:30" can pass. Strict
    // parsing then rejects out-of-range fields such as minute 75.
    if (word.length() != format.length()) { return false; }
    else
    {
      // Run the generic simple parser.
      DateFormat parser = new SimpleDateFormat(format);
      try
      {
        // Check date.
        parser.setLenient(false);
        parser.parse(word); 
      }
      catch(Exception e)
      {
        // Only parse errors are caught here; an invalid pattern makes the SimpleDateFormat
        // constructor above throw out of the method.
        return false;
      }
      
      // Check terminators and integer type.
      return matchesDateSeparators(format, word);
    }
  }
  
  /**
   * Checks that the word has the format's separators at the same positions
   * and that the parts between them are integers.
   */
  private static boolean matchesDateSeparators(String format, String word)
  {
    // Separators are '-', '/', ':', space and '.'. Each pass finds the first separator left in the
    // format, requires the same character at the same position in the word, and drops both
    // prefixes. Both strings start with equal length and lose equal prefixes, so charAt never runs
    // past the word. For "HH:mm" and "09:30", ':' at 2 matches, "09" parses, and then "30" parses
    // and ends the loop with true.
    Pattern unit = Pattern.compile("[-/: .]", Pattern.UNICODE_CASE);
    Matcher matcher = null;
    String shortenWord = word;
    String shortenFormat = format;
    boolean intScan = true;
    while(intScan)
    {
      matcher = unit.matcher(shortenFormat);
      if (matcher.find())
      {
        int position = matcher.start();
        char separator = shortenFormat.charAt(position);
        if ((shortenWord.charAt(position) == separator))
        {
          // is the section integer?
          try
          {
            // Each part must parse as an Integer, so an empty part, such as the one between two
            // adjacent separators, also fails.
            new Integer(shortenWord.
              substring(0, position));
          }
          catch(Exception e)
          {
            return false;
          }
          shortenFormat = shortenFormat.substring(position + 1);
          shortenWord = shortenWord.substring(position + 1);
        }
        else { return false; }
      }
      else
      {
        try
        {
          new Integer(shortenWord);
          intScan = false;
        }
        catch(Exception e)
        {
          return false;
        }
      }
    }
    
    return true;
  }
  
  public static String getLastAdminPage(ActionMapping mapping, 
    HttpServletRequest request)
  {
    String url = (String)request.getSession().getAttribute(
      "lastUrlAdminLayout");
    if (Utilities.isNullOrEmpty(url))
    {
      // Default to show as last url.
      url = mapping.findForward("index_do").getPath();
    }
    // Keep only the page after the last slash.
    String URL_PREFIX = "/";
    // Keeps only the part after the last '/', so "/admin/surveys.do" gives "surveys.do". A value
    // with no slash is returned whole, because lastIndexOf gives -1.
    String page = url.substring(
      url.lastIndexOf(URL_PREFIX) + URL_PREFIX.length(),
      url.length());
    
    return page;
  }
  
  public static boolean canViewReport(HttpServletRequest request, 
    Report report, int surveyType)
  {
    boolean canView = false;
    
    User2 user = ActionUtil.getUser(request);
    User2 reportPortalUser = ActionUtil.getReportPortalUser(request);
    // Survey type 4 disables the dirty-report shortcut, and a dirty report of any other type is
    // viewable even with no user in the session. Non-dirty reports need read access at level 1,
    // checked first for the report portal user and then for the admin user.
    boolean isVoting = (surveyType == 4) ? true : false;
    
    // Dirty reports are always visible unless the survey type is 4.
    if (isVoting == false && report.isDirty())
    {
      canView = true;
    }
    else
    {
      // A report portal user may view the report with read access.
      if (reportPortalUser != null)
      {
        try
        {
          ReportManager.requireReportAccess(reportPortalUser, 
            report.getReportId(), report.getSurveyId(),
            1);
          canView = true;
        }
        catch (SurveySecurityException sse) { }
      }

      if (!canView && user != null)
      {
        // Read report must be enabled separately.
        boolean plugInEnabled = AccessControl.hasPluginFeatureAccess(user, 
            14);
        if (plugInEnabled)
        {
          try
          {
            ReportManager.requireReportAccess(user, 
              report.getReportId(), report.getSurveyId(),
              1);
            canView = true;
          }
          catch (SurveySecurityException sse) { }
        }
      }
    }
    
    return canView;
  }

  /**
   * Uses the user's preference email and display name as the survey's default sender. When the
   * preferences are missing or the email is empty, both fall back to Utilities' sender address and
   * name for an empty input, replacing any user name already taken. The survey texts are then
   * filled by applyDefaultSurveyTexts.
   */
  public static void applyDefaultsWithSender(
    User2 user, SurveyProxy survey, String locale)
  {
    // Add defaults for the from address.
    String email = "";
    String name = "";
    if (user.getPreferences() != null)
    {
      email = user.getPreferences().getEmail();
      name = user.getUserName();
    }
    if (Utilities.isNullOrEmpty(email))
    {
      email = Utilities.getSenderAddress("");
      name = Utilities.getSenderName("");
    }
    survey.setAttribute("fromEmailAddress", email);
    survey.setAttribute("fromEmailName", name);

    // Fill the survey texts.
    applyDefaultSurveyTexts(survey, locale);

  }
}
