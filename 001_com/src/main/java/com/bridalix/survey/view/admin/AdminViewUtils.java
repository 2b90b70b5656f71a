package com.bridalix.survey.view.admin;
import strings.StringTable;

import com.bridalix.survey.bean.TemplateBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.TemplateUtils;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.HashUtil;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.RandomTextGenerator;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.SystemClock;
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

/**
 * Provides some utility methods for the Struts admin application.
 *
 */
public class AdminViewUtils {
  private static final Logger logger = Logger.getLogger(StringTable.get(244419));

  /**
   * Returns the current user object from the specified session. If no such
   * user exists in the session, null is returned.
   */
  public static User2 getCurrentUser(HttpServletRequest request) {
    // getSession() creates a session when none exists, so null here means no user, not no session.
    // Unlike isLoggedIn, no session-activity check is made.
    return (User2) request.getSession().getAttribute(StringTable.get(207475));
  }

  /**
   * Returns the alternate user object from the specified session. If no such
   * user exists in the session, null is returned.
   */
  public static User2 getAlternateUser(HttpServletRequest request) {
    return (User2) request.getSession().getAttribute(StringTable.get(389499));
  }

  /**
   * @return true, if the user is logged in, false otherwise
   */
  public static boolean isLoggedIn(HttpSession session) {
    if (session == null) {
      return false;
    }
    User2 user = (User2) session.getAttribute(StringTable.get(207475));
    // A user object in the session is not enough; UserManager must also report this session ID as
    // active for that user.
    if ((user != null)
        && UserManager.isCachedLogin(user.getUserId(), session.getId())) {
      return true;
    }
    return false;
  }

  /**
   * Returns the language code (locale) for the user or the system default, if
   * no user is logged in.
   */
  public static String getUserLanguage(HttpServletRequest request) {
    User2 user = (User2) request.getSession().getAttribute(StringTable.get(207475));
    // Without a user in the session, the system default from SystemGlobals is used.
    if (user == null) {
      return SystemGlobals.getLanguage();
    }
    return user.getPreferences().getLanguage();
  }

  /**
   * Returns the path of a fixed forward of the specified action mapping.
   */
  public static String getForwardPath(ActionMapping mapping) {
    return mapping.findForward(StringTable.get(386422)).getPath();
  }

  /**
   * Returns false, and adds an error message to the specified ActionMessages 
   * object if the specified required field is blank.
   * Returns true if the field has a value.
   */
  public static boolean validateRequired(ActionMessages messages, String propertyName, String propertyValue,
      String descriptionKey, String usersLanguage) {
    if (Utilities.isNullOrEmpty(propertyValue)) {
      String fieldDescription = Utilities.getText(descriptionKey, usersLanguage);
      messages.add(propertyName, new ActionMessage(StringTable.get(389472), fieldDescription));
      return false;
    }
    return true;
  }

  /**
   * Returns false, and adds an error message to the specified ActionMessages 
   * object if the property value is not a valid non-negative integer.
   * Returns true if the property has no value (i.e. empty string) or if the 
   * value is a non-negative integer.
   */
  public static boolean validateNonNegativeInt(ActionMessages messages, String propertyName, String propertyValue,
      String descriptionKey, String usersLanguage) {
    // Return true here if the value is empty or null; checking whether the
    // value has been entered (and is not blank) is up to the other validator.
    if (Utilities.isNullOrEmpty(propertyValue)) {
      return true;
    }
    String fieldDescription = Utilities.getText(descriptionKey, usersLanguage);
    // Non-numeric text and values outside the int range both make parseInt throw, and they get the
    // same message as a negative number. Zero is accepted.
    try {
      if (Integer.parseInt(propertyValue) >= 0) {
        return true;
      }
      messages.add(propertyName, new ActionMessage(StringTable.get(389437), fieldDescription));
      return false;
    } catch (Exception ex) {
    }
    messages.add(propertyName, new ActionMessage(StringTable.get(389437), fieldDescription));
    return false;
  }

  /**
   * Returns false and adds the specified error message to the ActionMessages 
   * object if the property value has more than maxLength characters.
   */
  public static boolean validateMaxLength(ActionMessages messages, String propertyName, String propertyValue,
      String descriptionKey, int maxLength, String usersLanguage) {
    // propertyValue must not be null, because unlike the other validators there is no empty check
    // before length().
    if (propertyValue.length() > maxLength) {
      String fieldDescription = Utilities.getMessage(
          descriptionKey, new java.util.Locale(usersLanguage));
      messages.add(propertyName, new ActionMessage(StringTable.get(280244),
          fieldDescription, "" + maxLength));
      return false;
    }
    return true;
  }

  /**
   * Generates a new login password for the user, stores it and sends it by
   * e-mail to the user. The user's login name is taken from the form object.
   */
  public static void sendPasswordEmail(SendPasswordForm form, HttpServletRequest request, User2 user)
      throws Exception {
    String emailAddress = user.getPreferences().getEmail();
    // Only the digest is stored. The plain 8-character password exists only in the mail body.
    String password = RandomTextGenerator.generateText(8);
    String encryptedPassword = HashUtil.computeDigest(password);
    user.setPassword(encryptedPassword);
    // The new password is saved before the mail is built and sent, so an exception while sending
    // leaves it in effect even though the user has not received it.
    UserManager.updateThisUser(user);
    String language = user.getPreferences().getLanguage();
    // The date is formatted as FULL and the time as SHORT, both in the user's language.
    java.text.DateFormat format = SimpleDateFormat.getDateTimeInstance(DateFormat.FULL,
        DateFormat.SHORT, new java.util.Locale(language));
    String date = format.format(new Date(SystemClock.getCurrentTime()));
    String systemUrl = Util.getSystemUrl(request);
    String lineBreak = StringTable.get(89003);
    String subject = Utilities.getText(StringTable.get(389196), language);
    StringBuffer body = new StringBuffer();
    body.append(StringTable.get(389223));
    body.append(Utilities.getText(StringTable.get(389227), language)).append(StringTable.get(1594)).append(date);
    body.append(StringTable.get(389259)).append(lineBreak).append(lineBreak);
    body.append(Utilities.getText(StringTable.get(389264), language)).append(lineBreak);
    body.append(Utilities.getText(StringTable.get(389291), language)).append(lineBreak).append(lineBreak);
    body.append(Utilities.getText(StringTable.get(389319), language)).append(StringTable.get(1594)).append(form.getLoginName()).append(lineBreak);
    body.append(Utilities.getText(StringTable.get(389356), language)).append(StringTable.get(1594)).append(password);
    body.append(lineBreak).append(lineBreak).append(lineBreak);
    body.append(Utilities.getText(StringTable.get(389392), language)).append(StringTable.get(389424));
    body.append(StringTable.get(389427) + systemUrl + StringTable.get(267090)).append(systemUrl).append(StringTable.get(246241));
    String toAddress = Utilities.getSenderAddress(emailAddress);
    String messageId = Utilities.getSenderName(toAddress);
    MailSender sender = new MailSender(SystemGlobals.getCharacterEncoding());
    SurveyMimeMessage message = sender.createMessage(messageId, toAddress, subject, body.toString(), StringTable.get(375255));
    String personalName = user.getUserName();
    // Without a user name, the login name from the form is used as the recipient's display name.
    if (personalName == null) {
      personalName = form.getLoginName();
    }
    message.addRecipient(emailAddress, personalName);
    sender.deliver(message);
  }
  
  /**
   * Returns true, if the specified name is one of the reserved names.
   */
  public static boolean isReservedName(String name) {
    // name must not be null. The default name tested by isDefaultName is the first entry here, so
    // it is also reserved.
    if (name.equals(StringTable.get(388968))) {
      return true;
    }
    if (name.equals(StringTable.get(388976))) {
      return true;
    }
    if (name.equals(StringTable.get(388985))) {
      return true;
    }
    if (name.equals(StringTable.get(389001))) {
      return true;
    }
    if (name.equals(StringTable.get(389019))) {
      return true;
    }
    if (name.equals(StringTable.get(389039))) {
      return true;
    }
    if (name.equals(StringTable.get(389058))) {
      return true;
    }
    if (name.equals(StringTable.get(389071))) {
      return true;
    }
    if (name.equals(StringTable.get(389094))) {
      return true;
    }
    if (name.equals(StringTable.get(389114))) {
      return true;
    }
    if (name.equals(StringTable.get(389134))) {
      return true;
    }
    if (name.equals(StringTable.get(389150))) {
      return true;
    }
    if (name.equals(StringTable.get(389165))) {
      return true;
    }
    if (name.equals(StringTable.get(389182))) {
      return true;
    }
    return false;
  }

  /**
   * Returns true, if the specified name is the default name.
   */
  public static boolean isDefaultName(String name) {
    if (name.equals(StringTable.get(388968))) {
      return true;
    }
    return false;
  }

  /**
   * Applies various defaults to the specified Survey object. This code is
   * common to various survey creation methods.
   */
  public static void applySurveyDefaults(SurveyProxy survey, String language) throws Exception {
    survey.setStartDate(SystemClock.getCurrentTime());
    // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
    survey.setStopDate(SystemClock.getCurrentTime() + 1000L * 60L * 60L * 24L * 7L); // 1 week from now.
    survey.setSurveyHeading(survey.getSurveyName());
    
    // Apply inherited default settings, if any.
    PortalTemplate chartSettings = TemplateManager.getInstance().getTemplateSet(survey.getUser(), 3).getFirstTemplate();
    // A first template found for the survey's user sets the template name and the CSS URL (its
    // folder).
    if (chartSettings != null) {
      survey.setTemplateName(chartSettings.getName());
      survey.setCssUrl(chartSettings.getFolder());
    }

    // The footer text is only set at license level 1.
    if (SystemGlobals.hasEdition(1)) {
      survey.setFooter(Utilities.getText(StringTable.get(360598), language));
    }
    
    survey.setStartButtonText(Utilities.getText(StringTable.get(388827), language));
    survey.setFinishButtonText(Utilities.getText(StringTable.get(388859), language));
    survey.setSaveButtonText(Utilities.getText(StringTable.get(256368), language));
    survey.setBackButtonText(Utilities.getText(StringTable.get(388873), language));
    survey.setNextButtonText(Utilities.getText(StringTable.get(388904), language));
    survey.setThankYouNote(Utilities.getText(StringTable.get(388935), language));
    survey.setStoreOPDataOn(true);

    // Default texts are only set if the language differs from the system default.
    if (!SystemGlobals.getLanguage().equals(language)) {
      // The texts are filled and then written back with setValidation.
      SurveyTexts textBundle = survey.getSurveyTexts();
      textBundle.setWindowTitle(Utilities.getText(StringTable.get(93781), language));
      textBundle.setSurveyUploadDenied(Utilities.getText(StringTable.get(93807), language));
      textBundle.setSurveyUploadImageName(Utilities.getText(StringTable.get(93828), language));
      textBundle.setSurveyUploadFileNotFound(Utilities.getText(StringTable.get(93852), language));
      textBundle.setSurveyUploadImagesOnly(Utilities.getText(StringTable.get(93879), language));
      textBundle.setSurveyUploadTooBig(Utilities.getText(StringTable.get(93904), language));
      textBundle.setSurveyUploadSelectTitle(Utilities.getText(StringTable.get(93925), language));
      textBundle.setSurveyUploadSelectHelp(Utilities.getText(StringTable.get(93952), language));
      textBundle.setSurveyUploadSelectLabel(Utilities.getText(StringTable.get(93978), language));
      textBundle.setSurveyUploadButtonSelect(Utilities.getText(StringTable.get(94005), language));
      textBundle.setSurveyUploadButtonUpload(Utilities.getText(StringTable.get(94033), language));
      textBundle.setSurveyUploadButtonClose(Utilities.getText(StringTable.get(94061), language));
      textBundle.setSurveyUploadButtonStart(Utilities.getText(StringTable.get(94088), language));
      textBundle.setSurveyUploadButtonBack(Utilities.getText(StringTable.get(94115), language));
      textBundle.setSurveyUploadNewTitle(Utilities.getText(StringTable.get(94141), language));
      textBundle.setSurveyUploadNewHelp(Utilities.getText(StringTable.get(94165), language));
      textBundle.setSurveyUploadNewImage(Utilities.getText(StringTable.get(94188), language));
      textBundle.setSurveyUploadNewName(Utilities.getText(StringTable.get(94212), language));
      textBundle.setSurveyComebackHelp(Utilities.getText(StringTable.get(94235), language));
      textBundle.setSurveyComebackEmail(Utilities.getText(StringTable.get(94256), language));
      textBundle.setSurveyComebackEmailSubject(Utilities.getText(StringTable.get(94278), language));
      textBundle.setSurveyComebackEmailBody(Utilities.getText(StringTable.get(94307), language));
      textBundle.setSurveyComebackLinkSent(Utilities.getText(StringTable.get(94333), language));
      textBundle.setSurveyComebackSendButton(Utilities.getText(StringTable.get(94358), language));
      textBundle.setSurveyComebackInvalidEmail(Utilities.getText(StringTable.get(94385), language));
      textBundle.setSurveyLoginInviteeId(Utilities.getText(StringTable.get(94414), language));
      textBundle.setSurveyLoginInviteeIdKey(Utilities.getText(StringTable.get(94442), language));
      textBundle.setSurveyLoginPassword(Utilities.getText(StringTable.get(94473), language));
      textBundle.setSurveyLoginRespondentId(Utilities.getText(StringTable.get(94500), language));
      textBundle.setSurveyLoginTicket(Utilities.getText(StringTable.get(94531), language));
      textBundle.setSurveyLoginButton(Utilities.getText(StringTable.get(94556), language));
      textBundle.setSurveyLoginReturnHelp(Utilities.getText(StringTable.get(94581), language));
      textBundle.setSurveyLoginPasswordHelp(Utilities.getText(StringTable.get(94610), language));
      textBundle.setSurveyLoginInviteeHelp(Utilities.getText(StringTable.get(94641), language));
      survey.setSurveyTexts(textBundle);
    }
  }
    
  /**
   * Initializes some common survey properties with the proper values. This is
   * used when creating a new survey.
   */
  public static void initNewSurvey(SurveyProxy survey, String usersLanguage) throws Exception {
    User2 user = survey.getUser();
    // Defaults are applied first so that the fixed values below override them; the survey heading
    // and the store-OP-data flag are set again here.
    applySurveyDefaults(survey, usersLanguage);

    survey.setContentType(2);
    survey.setSurveyHeading(survey.getSurveyName());
    survey.setAuthenticationType(0);
    survey.setValidationType(2);
    survey.setDisplayQuestionNumber(1);
    survey.setMultipleSubmissions(false);
    // Only bit 2 is set.
    BitSet dataTypes = new BitSet();
    dataTypes.set(2);
    survey.setPreventMethods(dataTypes);
    survey.setPollAction(4);
    survey.setStoreOPDataOn(true);
    survey.setFormWidth(150);
    
    // Apply the user's default template, if any.
    PortalTemplate chartSettings = TemplateManager.getInstance().getDefaultTemplate(user, 4);
    // The user's default template comes last, so its name and chart template take precedence
    // over the fixed values. processPollStyle runs between setTemplateName and the template.
    if (chartSettings != null) {
      survey.setTemplateName(chartSettings.getName());
      survey.processPollStyle();
      TemplateUtils.applyChartTemplate(user, survey, chartSettings.getName());
    }        

    // This start button text replaces the one set by applySurveyDefaults.
    survey.setStartButtonText(Utilities.getText(StringTable.get(388815), usersLanguage));
  }

  /**
   * Initializes some common survey properties with the proper values. This is
   * used when creating a draft survey.
   */
  public static void initNewDraft(SurveyProxy survey, String usersLanguage) throws Exception {
    applySurveyDefaults(survey, usersLanguage);
    // A draft gets content type 1 instead of 2, and it skips the fixed values and default template
    // that initNewSurvey applies.
    survey.setDisplayQuestionNumber(1);
    survey.setContentType(1);
  }

  /**
   * Returns false if the current time lies strictly between the survey's
   * start and stop dates, true otherwise.
   */
  public static boolean isSurveyActive(SurveyProxy survey) {
    long currentTime = SystemClock.getCurrentTime();
    long validFrom = survey.getStartDate();
    long validUntil = survey.getStopDate();
    // Both bounds are exclusive, so at exactly validFrom or validUntil the method returns true.
    if ((validFrom < currentTime) && (currentTime < validUntil)) {
      return false;
    }
    return true;
  }

  /**
   * Currently always returns null.
   */
  public static String getUserLabel(User2 user, String language) {
    return null;
  }

  /**
   * Currently always returns null.
   */
  public static String getCardinalityLabel(User2 user, String language) {
    return null;
  }

  /**
   * Returns true if the specified survey is locked and the specified user
   * does not hold the lock, or if no holder exists but a lock message does.
   */
  public static boolean isAccessDenied(User2 user, SurveyProxy survey) {
    if (survey.isLocked()) {
      User2 owner = LockManager.getInstance().getLock(survey.getLockId());
      if ((owner == null) && (survey.getLockMessage() != null)) {
        return true;
      } else if ((owner == null) || (user.getUserId() == owner.getUserId())) {
        return false;
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Lists the permissions in the specified permission object, and returns the
   * list of permissions that are on as a String.
   */
  public static String describePermissions(ResourcePermissions perms, String usersLanguage) {
    // With permission 0 off and none of the listed ones on, the result is an empty string.
    StringBuffer text = new StringBuffer();
    ArrayList list = new ArrayList();
    // Permission 0 short-circuits: its label alone is returned and the other flags are not listed.
    // Otherwise the labels follow the order of these checks, not the numeric ID, and permission 3
    // is never listed.
    if (perms.hasPermission(0)) {
      return Utilities.getText(StringTable.get(386868), usersLanguage);
    } else {
      if (perms.hasPermission(1)) {
        list.add(Utilities.getText(StringTable.get(386904), usersLanguage));
      }
      if (perms.hasPermission(2)) {
        list.add(Utilities.getText(StringTable.get(386939), usersLanguage));
      }
      if (perms.hasPermission(4)) {
        list.add(Utilities.getText(StringTable.get(388778), usersLanguage));
      }
      if (perms.hasPermission(6)) {
        list.add(Utilities.getText(StringTable.get(387029), usersLanguage));
      }
      if (perms.hasPermission(11)) {
        list.add(Utilities.getText(StringTable.get(387079), usersLanguage));
      }
      if (perms.hasPermission(7)) {
        list.add(Utilities.getText(StringTable.get(387131), usersLanguage));
      }
      if (perms.hasPermission(5)) {
        list.add(Utilities.getText(StringTable.get(387185), usersLanguage));
      }
      if (perms.hasPermission(12)) {
        list.add(Utilities.getText(StringTable.get(386976), usersLanguage));
      }
      if (perms.hasPermission(14)) {
        list.add(Utilities.getText(StringTable.get(387234), usersLanguage));
      }
      if (perms.hasPermission(9)) {
        list.add(Utilities.getText(StringTable.get(387341), usersLanguage));
      }
      if (perms.hasPermission(8)) {
        list.add(Utilities.getText(StringTable.get(387392), usersLanguage));
      }
      if (perms.hasPermission(10)) {
        list.add(Utilities.getText(StringTable.get(387444), usersLanguage));
      }
      if (perms.hasPermission(13)) {
        list.add(Utilities.getText(StringTable.get(387284), usersLanguage));
      }

    }

    // Now join the permission labels into a single line.
    if (!list.isEmpty()) {
      text.append(list.get(0));
    }
    for (int i = 1; i < list.size(); i++) {
      text.append(StringTable.get(186523)).append(list.get(i));
    }
    return text.toString();
  }

  /**
   * Returns the descriptive localized text label for the specified permission
   * ID.
   */
  public static String getPermissionLabel(int id, String usersLanguage) {
    // IDs without a case, such as 12 and 14, give an empty string rather than null.
    switch (id) {
    case 0:
      return Utilities.getText(StringTable.get(387878), usersLanguage);
    case 1:
      return Utilities.getText(StringTable.get(387710), usersLanguage);
    case 2:
      return Utilities.getText(StringTable.get(388624), usersLanguage);
    case 3:
      return Utilities.getText(StringTable.get(388593), usersLanguage);
    case 4:
      return Utilities.getText(StringTable.get(388660), usersLanguage);
    case 5:
      return Utilities.getText(StringTable.get(387744), usersLanguage);
    case 6:
      return Utilities.getText(StringTable.get(387777), usersLanguage);
    case 7:
      return Utilities.getText(StringTable.get(387808), usersLanguage);
    case 8:
      return Utilities.getText(StringTable.get(388691), usersLanguage);
    case 9:
      return Utilities.getText(StringTable.get(387839), usersLanguage);
    case 10:
      return Utilities.getText(StringTable.get(387684), usersLanguage);
    case 11:
      return Utilities.getText(StringTable.get(388722), usersLanguage);
    case 13:
      return Utilities.getText(StringTable.get(388751), usersLanguage);
    default:
      return "";
    }
  }

  /**
   * Returns a list of OptionBean objects for the permission IDs of the
   * specified list of ListItem objects.
   * 
   * @param list
   *          The list of ListItem objects holding permission IDs
   * @param usersLanguage
   *          The language code of the current user.        
   * @return an ArrayList of OptionBean objects; empty if the list is null
   */
  public static ArrayList getListItemLabels(ArrayList list, String usersLanguage) {
    ArrayList options = new ArrayList();
    if (list != null) {
      for (int i = 0; i < list.size(); i++) {
        // The long list item ID is narrowed to int before the lookup.
        options.add(buildOptionBean(usersLanguage, (int)((ListItem)list.get(i)).getListItemId()));
      }
    }
    return options;
  }

  /**
   * Collects options from up to three sets of permission items (resource
   * types 2, 3 and 11), as selected by the boolean parameters. Each
   * permission is added only once.
   * @return returns an ArrayList of option objects.
   */
  public static ArrayList collectOptions(boolean xSurveys, boolean xPublicSurveys, boolean xPrivateSurveys, String usersLanguage) {
    ArrayList options = new ArrayList();
    final int size = 12;
    // BitSet grows as needed, so IDs above 11, such as 14, are still tracked; 12 is only the
    // initial capacity.
    BitSet sPermissions = new BitSet(size); // permissions already added.
    if (xSurveys) {
      // Types 2, 3 and 11 always yield a non-null list from getListItems. The base IDs 0, 1 and 2
      // that they share appear only once in the result, in order of first occurrence.
      ArrayList list = getListItemsByType(2, usersLanguage);
      for (int i = 0; i < list.size(); i++) {
        int id = (int) ((ListItem)list.get(i)).getListItemId();
        options.add(buildOptionBean(usersLanguage, id));
        sPermissions.set(id);
      }
    }
    if (xPublicSurveys) {
      ArrayList list = getListItemsByType(3, usersLanguage);
      for (int i = 0; i < list.size(); i++) {
        int id = (int) ((ListItem)list.get(i)).getListItemId();
        if (!sPermissions.get(id)) {
          sPermissions.set(id);
          options.add(buildOptionBean(usersLanguage, id));
        }
      }
    }
    if (xPrivateSurveys) {
      ArrayList list = getListItemsByType(11, usersLanguage);
      for (int i = 0; i < list.size(); i++) {
        int id = (int) ((ListItem)list.get(i)).getListItemId();
        if (!sPermissions.get(id)) {
          sPermissions.set(id);
          options.add(buildOptionBean(usersLanguage, id));
        }
      }
    }
    return options;
  }

  /**
   * Returns an ArrayList of option objects for the permissions set in the
   * specified BitSet. 
   */
  public static ArrayList optionsFromBitSet(BitSet sPermissions, String usersLanguage) {
    ArrayList options = new ArrayList();
    // size() is the number of bits allocated, a multiple of 64, not the index of the highest set
    // bit, and the clear bits are skipped by the get test. Set IDs with no case in
    // buildOptionBean, such as 3 and 4, add a null element.
    for (int i = 0; i < sPermissions.size(); i++) {
      if (sPermissions.get(i)) {
        options.add(buildOptionBean(usersLanguage, i));
      }
    }
    return options;
  }

  /**
   * Returns an OptionBean object for the specified permission, or null
   * if the permission is unknown.
   * @param usersLanguage The user's preferred language
   * @return returns an OptionBean element containing the name and description
   * for the given option.
   */
  private static OptionBean buildOptionBean(String usersLanguage, int permission) {
    OptionBean str = null;
    String value = "";
    String description = "";

    // IDs 3 and 4, and any ID without a case, leave str null, so callers' lists can contain null
    // entries.
    switch (permission) {
    case 0:
      description = Utilities.getText(StringTable.get(386868), usersLanguage);
      value = Utilities.getText(StringTable.get(387906), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 1:
      description = Utilities.getText(StringTable.get(386904), usersLanguage);
      value = Utilities.getText(StringTable.get(387947), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 2:
      description = Utilities.getText(StringTable.get(386939), usersLanguage);
      value = Utilities.getText(StringTable.get(387987), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 5:
      description = Utilities.getText(StringTable.get(387185), usersLanguage);
      value = Utilities.getText(StringTable.get(388200), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 6:
      description = Utilities.getText(StringTable.get(387029), usersLanguage);
      value = Utilities.getText(StringTable.get(388029), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 7:
      description = Utilities.getText(StringTable.get(387131), usersLanguage);
      value = Utilities.getText(StringTable.get(388141), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 8:
      description = Utilities.getText(StringTable.get(387392), usersLanguage);
      value = Utilities.getText(StringTable.get(388423), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 9:
      description = Utilities.getText(StringTable.get(387341), usersLanguage);
      value = Utilities.getText(StringTable.get(388367), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 10:
      description = Utilities.getText(StringTable.get(387444), usersLanguage);
      value = Utilities.getText(StringTable.get(388480), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 11:
      description = Utilities.getText(StringTable.get(387079), usersLanguage);
      value = Utilities.getText(StringTable.get(388084), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 12:
      description = Utilities.getText(StringTable.get(386976), usersLanguage);
      value = Utilities.getText(StringTable.get(388309), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 13:
      description = Utilities.getText(StringTable.get(387284), usersLanguage);
      value = Utilities.getText(StringTable.get(388531), usersLanguage);
      str = new OptionBean(value, description);
      break;
    case 14:
      description = Utilities.getText(StringTable.get(387234), usersLanguage);
      value = Utilities.getText(StringTable.get(388254), usersLanguage);
      str = new OptionBean(value, description);
      break;
    }
    return str;
  }

  /**
   * This method returns the name and description of all the standard user
   * permissions for use on the user permissions form.
   * 
   * @param user
   *          the user object for to determine permissions
   * @param usersLanguage
   *          the user object for to determine localization
   * @return arraylist of OptionBean elements containing the name and description
   * for all possible options.
   */
  public static ArrayList getUserOptions(User2 user, String usersLanguage) {
    ArrayList list = new ArrayList();
    list.add(new OptionBean(Utilities.getText(StringTable.get(387646), usersLanguage), StringTable.get(149821)));
    list.add(new OptionBean(Utilities.getText(StringTable.get(387684), usersLanguage), StringTable.get(185034)));
    // Non-admins get six options and admins eight, with the admin entries placed third and last.
    if (AccessControl.isSuperUser(user)) {
      list.add(new OptionBean(Utilities.getText(StringTable.get(387710), usersLanguage), StringTable.get(374976)));
    }
    list.add(new OptionBean(Utilities.getText(StringTable.get(387744), usersLanguage), StringTable.get(149825)));
    list.add(new OptionBean(Utilities.getText(StringTable.get(387777), usersLanguage), StringTable.get(149827)));
    list.add(new OptionBean(Utilities.getText(StringTable.get(387808), usersLanguage), StringTable.get(149829)));
    list.add(new OptionBean(Utilities.getText(StringTable.get(387839), usersLanguage), StringTable.get(149833)));
    if (AccessControl.isSuperUser(user)) {
      list.add(new OptionBean(Utilities.getText(StringTable.get(387878), usersLanguage), StringTable.get(358459)));
    }
    return list;
  }

  /**
   * Returns a list of pagination links for the page containing the specified
   * row, given the maximum number of rows per page and the total number of
   * rows. Besides the links to the pages of the current block of ten pages,
   * links are added for jumping backwards and forwards by larger steps.
   * 
   * @param resourceId
   *          the row number the current page is computed from
   * @param maxRowsPerPage
   *          the maximum number of rows to display per page
   * @param totalRowCount
   *          the total number of rows to display links for
   */
  public static MenuList buildPagination(long resourceId, int maxRowsPerPage, long totalRowCount,
      String usersLanguage) {
    // maxRowsPerPage must be positive, since zero makes these divisions throw ArithmeticException.
    // lastPage rounds up: 95 rows at 10 per page give 9 full pages plus a partial one, so lastPage
    // is 10. With no rows lastPage is 0.
    long lastPage = totalRowCount / maxRowsPerPage;
    if (totalRowCount % maxRowsPerPage > 0) {
      lastPage++;
    }
    // resourceId is a 1-based row number, mapped to the page that holds it: row 21 at 10 rows per
    // page is on page 3, and rows 1 to 10 are on page 1. Every URL and resource ID built below is
    // likewise the first row of a page, (page - 1) * maxRowsPerPage + 1.
    long currentPage = (resourceId - 1L) / maxRowsPerPage + 1L;
    long remainingPages = lastPage - currentPage;
    // Pages are listed in blocks of ten keyed on currentPage / 10. For page 23 the block starts at
    // 20 and nextDecadeStart is 30, so pages 20 to 29 are listed. For pages below 10 the block
    // starts at 0, which firstPage later turns into 1. nextDecadeStart is the exclusive end of the
    // page loop and is cut back to lastPage + 1 when the block would run past the last page.
    long previousDecade = currentPage / 10;
    long previousDecadeStart = previousDecade * 10;
    long nextDecadeStart = (previousDecade + 1) * 10;
    if (lastPage < nextDecadeStart) {
      nextDecadeStart = lastPage + 1;
    }

    // A back link appears only once the current page number reaches its step size; the 1000-page
    // link, for example, needs currentPage >= 1000. previousDecade5 equals previousDecade.
    long previousDecade2 = currentPage / 10000;
    long previousDecade3 = currentPage / 1000;
    long previousDecade4 = currentPage / 100;
    long previousDecade5 = currentPage / 10; // 10^1

    MenuList menu = new MenuList();
    // The first-page link is only added once the current page is beyond the first block of ten,
    // and it always points at row 1.
    if (currentPage >= 10) {
      MenuListItem first = new MenuListItem();
      first.setLabel(Utilities.getText(StringTable.get(246214), usersLanguage));
      first.setUrl(StringTable.get(387550));
      first.setResourceId(1);
      menu.add(first);
    }
    // Links back by 10000, 1000, 100 and 10 pages.
    if (previousDecade2 > 0) {
      // This is the first row of page previousDecadeStart - 10000, and results below zero are
      // raised to row 1. The 1000 and 100 links below use the same formula with their own step.
      long firstPageInDecade = (previousDecadeStart - 10000) * maxRowsPerPage
          - maxRowsPerPage + 1;
      if (firstPageInDecade < 0) {
        firstPageInDecade = 1;
      }
      MenuListItem previous1 = new MenuListItem();
      previous1.setLabel(StringTable.get(387573));
      previous1
          .setUrl(StringTable.get(387581) + firstPageInDecade
              + StringTable.get(336143));
      previous1.setResourceId(firstPageInDecade);
      menu.add(previous1);
    }
    if (previousDecade3 > 0) {
      long firstPageInDecade = (previousDecadeStart - 1000) * maxRowsPerPage
          - maxRowsPerPage + 1;
      if (firstPageInDecade < 0) {
        firstPageInDecade = 1;
      }
      MenuListItem previous1 = new MenuListItem();
      previous1.setLabel(StringTable.get(387602));
      previous1
          .setUrl(StringTable.get(387581) + firstPageInDecade
              + StringTable.get(336143));
      previous1.setResourceId(firstPageInDecade);
      menu.add(previous1);
    }
    if (previousDecade4 > 0) {
      long firstPageInDecade = (previousDecadeStart - 100) * maxRowsPerPage
          - maxRowsPerPage + 1;
      if (firstPageInDecade < 0) {
        firstPageInDecade = 1;
      }
      MenuListItem previous1 = new MenuListItem();
      previous1.setLabel(StringTable.get(387609));
      previous1
          .setUrl(StringTable.get(387581) + firstPageInDecade
              + StringTable.get(336143));
      previous1.setResourceId(firstPageInDecade);
      menu.add(previous1);
    }
    if (previousDecade5 > 0) {
      // This is the first row of the page just before the current block. For page 23 at 10 rows
      // per page the block starts at 20, so the link targets page 19, row 181.
      long page = previousDecadeStart * maxRowsPerPage - maxRowsPerPage * 2
          + 1;
      MenuListItem previous1 = new MenuListItem();
      previous1.setLabel(StringTable.get(387615));
      previous1.setUrl(StringTable.get(387581) + page + StringTable.get(336143));
      previous1.setResourceId(page);
      menu.add(previous1);
    }

    long firstPage = 1;
    if (previousDecadeStart != 0) {
      firstPage = previousDecadeStart;
    }
    // nextDecadeStart is 1 only when there are no rows (lastPage 0) and the current page is in the
    // first block. In that case only the current page label is shown, with no URL.
    if (nextDecadeStart == 1) {
      MenuListItem previous1 = new MenuListItem();
      previous1.setLabel(StringTable.get(186519) + currentPage
          + StringTable.get(186521));
      menu.add(previous1);
    } else {
      // Each page of the block links to its first row, except the current page, which gets a label
      // without URL or resource ID.
      for (long page = firstPage; page < nextDecadeStart; page++) {
        long pageLocation = (page - 1) * maxRowsPerPage + 1;
        if (page == currentPage) {
          MenuListItem previous1 = new MenuListItem();
          previous1.setLabel(StringTable.get(186519) + currentPage
              + StringTable.get(186521));
          menu.add(previous1);
        } else {
          MenuListItem previous1 = new MenuListItem();
          previous1.setLabel(page + "");
          previous1.setUrl(StringTable.get(387581) + pageLocation
              + StringTable.get(336143));
          previous1.setResourceId(pageLocation);
          menu.add(previous1);
        }
      }
    }
    // The forward step links depend on the pages left after the current one, not on the block end.
    // With 150 pages left the 100-page link appears but the 1000-page link does not.
    long remainingPages5 = remainingPages / 10000;
    long remainingPages4 = remainingPages / 1000;
    long remainingPages3 = remainingPages / 100;

    // Links forward by 10, 100, 1000 and 10000 pages.
    if (((lastPage - previousDecadeStart) / 10) > 0) {
      // This link needs at least ten pages from the start of the current block, and it points at
      // the first row of the next block.
      long startRow = nextDecadeStart * maxRowsPerPage - maxRowsPerPage + 1;
      MenuListItem next = new MenuListItem();
      next.setLabel(StringTable.get(387620));
      next.setUrl(StringTable.get(387581) + startRow + StringTable.get(336143));
      next.setResourceId(startRow);
      menu.add(next);
    }
    if (remainingPages3 > 0) {
      // (nextDecadeStart + 91) * rows - 2 * rows + 1 is the first row of page nextDecadeStart +
      // 90. With nextDecadeStart 30 and 10 rows per page that is page 120, row 1191. The 1000 and
      // 10000 links use +991 and +9991 for pages nextDecadeStart + 990 and + 9990.
      long pageLocation = (nextDecadeStart + 91) * maxRowsPerPage
          - maxRowsPerPage * 2 + 1;
      MenuListItem next = new MenuListItem();
      next.setLabel(StringTable.get(387625));
      next
          .setUrl(StringTable.get(387581) + pageLocation + StringTable.get(336143));
      next.setResourceId(pageLocation);
      menu.add(next);
    }
    if (remainingPages4 > 0) {
      long pageLocation = (nextDecadeStart + 991) * maxRowsPerPage
          - maxRowsPerPage * 2 + 1;
      MenuListItem next = new MenuListItem();
      next.setLabel(StringTable.get(387631));
      next
          .setUrl(StringTable.get(387581) + pageLocation + StringTable.get(336143));
      next.setResourceId(pageLocation);
      menu.add(next);
    }
    if (remainingPages5 > 0) {
      long pageLocation = (nextDecadeStart + 9991) * maxRowsPerPage
          - maxRowsPerPage * 2 + 1;
      MenuListItem next = new MenuListItem();
      next.setLabel(StringTable.get(387638));
      next
          .setUrl(StringTable.get(387581) + pageLocation + StringTable.get(336143));
      next.setResourceId(pageLocation);
      menu.add(next);
    }

    // A link to the last page is shown unless it is close to the current page.
    if (currentPage <= lastPage - 5) {
      // The last-page link is left out when the current page is within four pages of the end. It
      // points at the first row of lastPage.
      long pageLocation = lastPage * maxRowsPerPage - maxRowsPerPage
          + 1;
      MenuListItem next = new MenuListItem();
      next.setLabel(Utilities.getText(StringTable.get(246375), usersLanguage));
      next
          .setUrl(StringTable.get(387581) + pageLocation + StringTable.get(336143));
      next.setResourceId(pageLocation);
      menu.add(next);
    }
    return menu;
  }

  /**
   * @return a url parameter string for the specified start row
   */
  public static String toSelectUrl(int start) {
    return StringTable.get(387542) + start;
  }

  /**
   * @return a url parameter string for the specified start and end values
   */
  public static String toRangeUrl(int start, int end) {
    return StringTable.get(387542) + start + StringTable.get(340611) + end;
  }

  /**
   * @return a url parameter string for the specified id
   */
  public static String toIdUrl(int id) {
    return StringTable.get(267081) + id;
  }

  /**
   * This method takes and applies the values in the userPermissions ArrayList to 
   * the users in the sources array.
   * 
   * @param user The user object who will be granting permissions.
   * @param sources An ArrayList of ListItem objects holding the IDs of the
   * users to apply the permissions to.
   * @param userPermissions An ArrayList of ResourcePermissions objects.
   * @param currentFolder the id of the current folder.
   * @param surveyId the id of the current survey.
   * @see ListItem
   */
  public static void applyPermissions(User2 user, ArrayList sources, ArrayList userPermissions, long currentFolder, long surveyId)
      throws errors.SurveyException, SurveyException {
    ResourcePermissions tempPermission;
    User2 sourceUser;
    boolean needsUpdate;
    int objectsAffected;
    // Each source user is loaded, given all applicable permissions and then written at most once.
    // A failure part way leaves the users already processed updated.
    for (int i = 0; i < sources.size(); i++) {
      sourceUser = UserManager.getUserById(user,((ListItem)sources.get(i)).getListItemId());
      needsUpdate = false;
      objectsAffected = 0;
      for (int j = 0; j < userPermissions.size(); j++) {
        tempPermission = (ResourcePermissions)userPermissions.get(j);
        // Type 2 grants folder access on the permission's own resource ID, types 3 and 11 on
        // currentFolder, and type 4 on surveyId within currentFolder. A permission is stored on
        // the user only when its grant call returns true. Other types are stored without any grant
        // call.
        switch (tempPermission.getResourceType()) {
        case 2:
          if (SurveyManager2.lockFolder(user, sourceUser, tempPermission.getResourceId())) {
            sourceUser.mergeResource(tempPermission);
            needsUpdate = true;
            objectsAffected++;
          }
          break;
        case 3:
          if (SurveyManager2.lockFolder(user, sourceUser, currentFolder)) {
            sourceUser.mergeResource(tempPermission);
            needsUpdate = true;
            objectsAffected++;
          }
          break;
        case 4:
          if (SurveyManager2.lockSurvey(user, sourceUser, surveyId, currentFolder)) {
            sourceUser.mergeResource(tempPermission);
            needsUpdate = true;
            objectsAffected++;
          }
          break;
        case 11:
          if (SurveyManager2.lockFolder(user, sourceUser, currentFolder)) {
            sourceUser.mergeResource(tempPermission);
            needsUpdate = true;
            objectsAffected++;
          }
          break;
        default:
          sourceUser.mergeResource(tempPermission);
          needsUpdate = true;
          objectsAffected++;
        }
      }
      // No record is written and nothing is logged for a user to whom no permission applied.
      // objectsAffected counts the permissions stored on this user.
      if (needsUpdate) {
        UserManager.updateUser(user, sourceUser, true, 0L);
        logger.info(StringTable.get(387490) + user.getLogin() + StringTable.get(336141)+ user.getUserId()
            + StringTable.get(387496) + objectsAffected +
            StringTable.get(387504) + sourceUser.getLogin() + StringTable.get(387533) + sourceUser.getUserId()
            + StringTable.get(387539));
      }
    }
  }
    
  /**
   * This method takes an ArrayList of ListItems and returns a String array
   * of values representing the names of the items in the ListItem ArrayList
   * @param list The input list
   * @return An array of Strings forming the names of the ListItems.
   */
  public static String[] extractListItemNames(ArrayList list) {
    String[] strArray = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      strArray[i] = ((ListItem)list.get(i)).getListItemName();
    }
    return strArray;
  }
    
  /**
   * This method takes an ArrayList of ListItems and returns a String array
   * of values representing the ListItem Ids of the items in the ListItem ArrayList
   * @param list The input list
   * @return An array of Strings forming the ListItem IDs of the ListItems.
   */
  public static String[] extractListItemIds(ArrayList list) {
    String[] strArray = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      // The long ID is turned into its decimal text.
      strArray[i] = ((ListItem)list.get(i)).getListItemId() + "";
    }
    return strArray;
  }
    
  /**
   * Returns the list of permission items for the specified resource type.
   * @param resourceType The resource type.
   * @param usersLanguage The language code for the labels.
   * @return an ArrayList of ListItem Objects or null for an unknown resourceType.
   */
  public static ArrayList getListItemsByType(int resourceType, String usersLanguage) {
    // Long.MIN_VALUE never equals -2, so this method never picks the single-item variant of type 2
    // in getListItems.
    return getListItems(Long.MIN_VALUE, resourceType, usersLanguage);
  }

  /**
   * Returns the list of permission items for the specified resource type.
   * @param id The id of the specific object that the list is being formed for.
   * @param resourceType The resource type.
   * @param usersLanguage The language code for the labels.
   * @return an ArrayList of ListItem Objects or null for an unknown resourceType.
   */
  public static ArrayList getListItems(long id, int resourceType, String usersLanguage) {
    ArrayList list;
    switch (resourceType) {
    case 1:
      list = new ArrayList(1);
      list.add(new ListItem(10L,
          Utilities.getText(StringTable.get(387444), usersLanguage)));
      break;
    case 2:
      // A folder ID of -2 gets only item 13 instead of the base options plus 9 and 8.
      if (id == -2L) {
        list = new ArrayList(1);
        list.add(new ListItem(13L,
            Utilities.getText(StringTable.get(387284), usersLanguage)));
      } else {
        list = getBaseOptions(usersLanguage);
        list.add(new ListItem(9L,
            Utilities.getText(StringTable.get(387341), usersLanguage)));
        list.add(new ListItem(8L,
            Utilities.getText(StringTable.get(387392), usersLanguage)));
      }
      break;
    case 3:
      list = getBaseOptions(usersLanguage);
      list.add(new ListItem(12L,
          Utilities.getText(StringTable.get(386976), usersLanguage)));
      list.add(new ListItem(6L,
          Utilities.getText(StringTable.get(387029), usersLanguage)));
      list.add(new ListItem(11L,
          Utilities.getText(StringTable.get(387079), usersLanguage)));
      list.add(new ListItem(7L,
          Utilities.getText(StringTable.get(387131), usersLanguage)));
      list.add(new ListItem(5L,
          Utilities.getText(StringTable.get(387185), usersLanguage)));
      list.add(new ListItem(14L, 
          Utilities.getText(StringTable.get(387234), usersLanguage)));
      break;
    // These types share only the base options. Types 3 and 11 differ only in that 3 also offers
    // item 5. Any type without a case, including 0 and 8, returns null.
    case 4:
    case 5:
    case 6:
    case 7:
    case 9:
    case 10:
      list = getBaseOptions(usersLanguage);
      break;
    case 11:
      list = getBaseOptions(usersLanguage);
      list.add(new ListItem(12L,
          Utilities.getText(StringTable.get(386976), usersLanguage)));
      list.add(new ListItem(6L,
          Utilities.getText(StringTable.get(387029), usersLanguage)));
      list.add(new ListItem(11L,
          Utilities.getText(StringTable.get(387079), usersLanguage)));
      list.add(new ListItem(7L,
          Utilities.getText(StringTable.get(387131), usersLanguage)));
      list.add(new ListItem(14L,
          Utilities.getText(StringTable.get(387234), usersLanguage)));
      break;
    default:
      list = null;
    }
    return list;
  }

  /**
   * Returns the base list of options common to several different
   * resource types.
   * @param usersLanguage the user's language code.
   */
  public static ArrayList getBaseOptions(String usersLanguage) {
    // A new list is built on each call, so callers may append to it without affecting others.
    ArrayList list = new ArrayList();
    list.add(new ListItem(0L, Utilities.getText(StringTable.get(386868), usersLanguage)));
    list.add(new ListItem(1L,
        Utilities.getText(StringTable.get(386904), usersLanguage)));
    list.add(new ListItem(2L, Utilities
        .getText(StringTable.get(386939), usersLanguage)));
    return list;
  }

  /**
   * Resets the permissions of the users listed in the sources ArrayList.
   * 
   * @param sources An ArrayList of ListItem objects holding the IDs of the
   * users whose permissions are reset.
   * @param user the user performing the reset
   * @see ListItem
   */
  public static void resetPermissions(ArrayList sources, User2 user)
      throws errors.SurveyException, SurveyException {
    // One permissions object, with resource type 0, resource ID 0 and permission 0, is handed to
    // every listed user.
    ResourcePermissions perms = new ResourcePermissions();
    perms.setResourceId(0);
    perms.setResourceType(0);
    perms.addPermission(0);
    // Each user is saved on its own, so a failure stops the loop with earlier users already reset.
    for (int i = 0; i < sources.size(); i++) {
      User2 sourceUser = UserManager.getUserById(user, ((ListItem)sources.get(i)).getListItemId());
      sourceUser.mergeResource(perms);
      UserManager.updateUser(user, sourceUser, true, 0L);
    }
  }

  /**
   * @return An ArrayList containing available report items for the current user.
   */
  public static ArrayList filterAccessible(User2 user, long surveyId)
      throws errors.SurveyException, SurveyException {
    ArrayList full = ReportManager.getReportList(user, SurveyManager2.getSurvey(user, surveyId));
    // Holding permission 0 on the survey returns the full report list without per-report checks.
    if (SurveyManager2.hasSurveyAccess(user, surveyId, 0)) {
      return full;
    }
    ArrayList filtered = new ArrayList();
    for (int i = 0; i < full.size(); i++) {
      ListItem item = (ListItem) full.get(i);
      try {
        // A SurveyException means access is denied and the report is left out. Other exceptions
        // propagate.
        AccessControl.checkAccess(user, 4, item.getListItemId(), 0);
        filtered.add(item);
      } catch (SurveySecurityException ex) {
        // Denied, so ignore
      }
    }
    return filtered;
  }
  
  /**
   * Returns all list items accessible for the specified resource. If 0 is
   * specified as the resource ID, only the top-level item is returned, if the
   * user has access to it. Otherwise the items of the specified folder that
   * the user has access to are returned.
   * 
   * @param user the user accessing the resource.
   * @param resourceId the ID of the resource to retrieve items for.
   * @return an ArrayList of list item objects or an empty list
   */
  public static ArrayList getListItemsForResource(User2 user, long resourceId)
      throws SurveyException, errors.SurveyException {
    SurveyFolder wrapper = null;
    ArrayList listItems = null;

    // Resource ID 0 stands for the top level. The list holds item -1 only if the user has
    // permission 1 on it; otherwise it stays empty.
    if (resourceId == 0) {
      listItems = new ArrayList(1);
      try {
        AccessControl.checkAccess(user, 2, -1L, 1);
        listItems.add(new ListItem(-1L, LookupCache.lookup(2, -1L)));
      } catch (SurveySecurityException ex) {
      }
    } else {
      wrapper = SurveyManager2.getSurveyFolder(user, resourceId);
      listItems = new ArrayList();
      ArrayList items = wrapper.getSubFolders();
      for (int i = 0; i < items.size(); i++) {
        ListItem item = (ListItem) items.get(i);
        boolean allowed = SurveyManager2.hasFolderAccess(user, item.getListItemId(), 1);
        if (allowed) {
          listItems.add(item);
        }
      }
    }
    return listItems;
  }

  /**
   * Returns the items of the specified folder whose attribute matches the
   * specified type and which the user has access to.
   *
   * @param user a user entity with current permissions
   * @param resourceId the id of the folder to be examined.
   * @param resourceType the type to select items by.
   * @return an arrayList of ListItem Objects showing viewable items for this
   * accessor.
   */
  public static ArrayList getPermittedItems(User2 user, long resourceId, int resourceType)
      throws errors.SurveyException, SurveyException {
    ArrayList listItems = new ArrayList();

    boolean hasPermission = false;
    // Any failure of this check counts as no blanket permission, and items are then checked one by
    // one.
    try {
      hasPermission = SurveyManager2.hasFolderAccess(user, resourceId, 0);
    } catch (Exception se) {
      // Assume the user has no permission here.
    }

    // Resource ID 0 yields an empty list.
    if (resourceId != 0L) {
      boolean include = false;
      ArrayList tempList = SurveyManager2.getSurveyFolder(user, resourceId).getSurveys();
      for (int i = 0; i < tempList.size(); i++) {
        ListItem item = (ListItem) tempList.get(i);
        include = false;

        if (matchesAttribute(item, resourceType)) {
          include = true;
        }
        if (include) {
          if (hasPermission) {
            listItems.add(item);
          } else {
            ResourcePermissions tempPerm = null;
            // Without blanket permission, resource type 0 checks the user's permissions of type 3
            // on the item, and every other type checks those of type 11. Only permission 0 admits
            // the item.
            if (resourceType == 0) {
              tempPerm = user.findResource(3,
                  item.getListItemId());
            } else {
              tempPerm = user.findResource(11,
                  item.getListItemId());
            }
            
            if ((tempPerm != null) && tempPerm.hasPermission(0)) {
              listItems.add(item);
            }
          }
        }

      }
    }
    return listItems;
  }
  
  /**
   * The attribute must be an Integer or null; any other type makes this cast throw
   * ClassCastException. A null attribute and 0 are treated alike, so both match only type 0, and a
   * non-zero attribute matches only the equal type.
   */
  private static boolean matchesAttribute(ListItem item, int resourceType) {
    Integer intObj = (Integer) item.getAttribute();
    if ((intObj != null && intObj.intValue() != 0) || resourceType != 0) {
      // An item without an attribute only matches type 0.
      return intObj != null && intObj.intValue() == resourceType;
    }
    return true;
  }

  /**
   * Returns true if the specified survey has branching, and stores that
   * state on the survey.
   */
  public static boolean hasBranching(User2 user, SurveyProxy survey) throws errors.SurveyException,
      SurveyException {
    // A survey with this attribute returns false before any branching is read and without calling
    // setBranchingOn, so its stored flag is left unchanged.
    if (Utilities.isEqual(survey.getAttribute(StringTable.get(96758)), StringTable.get(71044))) {
      return false;
    }
    boolean hasBranching = false;
    // Branching types other than 1 and 2 leave the result false. Type 2 also counts the filter
    // bits, and a null set counts as none.
    switch (survey.getBranchingType()) {
    case 1:
      hasBranching = survey.getBranchList().size() > 0; // one or more branches?
      break;
    case 2:
      BitSet ids = survey.getFilterArray();
      boolean hasFilters = false;
      if (ids != null) {
        hasFilters = ids.cardinality() > 0;
      }
      hasBranching = hasFilters
          || (survey.getBranchList().size() > 0);
      break;
    }
    // The result is stored on the survey as a side effect.
    survey.setBranchingOn(hasBranching);
    return hasBranching;
  }

  /**
   * Adds warning messages regarding out-of-date branching of the specified
   * survey, or a needed branch check.
   */
  public static void addBranchingWarnings(ActionMessages messages, SurveyProxy survey) {
    boolean locked = Utilities.isEqual(survey.getAttribute(StringTable.get(96758)), StringTable.get(71044));
    if (!locked && !survey.isBranchingOn()) {
      return;
    }
    // When flagged, only the branching warnings can be added, and the branch-check warning is not
    // added even if branching is on. All warnings go under the same message key.
    if (locked) {
      switch (survey.getBranchingType()) {
      case 1:
        if (survey.getBranchList().size() > 0) { // one or more branches?
          messages.add(StringTable.get(386758), new ActionMessage(StringTable.get(386771)));
        }
        break;
      case 2:
        BitSet cid = survey.getFilterArray();
        boolean hasFilters = false;
        if (cid != null) {
          hasFilters = cid.cardinality() > 0;
        }
        if (hasFilters || survey.getBranchList().size() > 0) {
          messages.add(StringTable.get(386758), new ActionMessage(StringTable.get(386803)));
        }
        break;
      }
    } else if (survey.isBranchingOn()) {
      messages.add(StringTable.get(386758), new ActionMessage(StringTable.get(386835)));
    }
  }

  /**
   * Returns the validator plug-in matching the specified class name, or null if 
   * no such validator exists among those defined by the current question.
   *
   * @param question The question to search through for the plugin in his
   *        validator list.
   * @param plugInName The name of the validator plug-in to retrieve.
   */
  public static ValidatorPlugin findValidatorPlugin(Question question, String plugInName) {
    ArrayList validators = question.getValidators();
    for (int i = 0; i < validators.size(); i++) {
      Validator validator = (Validator) validators.get(i);
      // Only validators with target type 8 are compared by name, and the first one with matching
      // text decides the result.
      if (validator.getTargetType() == 8) {
        String text = validator.getTextValue();
        if ((text != null) && text.equals(plugInName)) {
          try {
            return (ValidatorPlugin) validator;
          } catch (ClassCastException cce) {
            logger.warn(StringTable.get(386681) + text);
            return null;
          }
        }
      }
    }
    return null;
  }

  /**
   * Prefix matching is case-sensitive, and an empty prefix takes every parameter. For a parameter
   * with several values, only the first is kept, as getParameter returns.
   */
  public static HashMap getParametersWithPrefix(HttpServletRequest request, String prefix) {
    HashMap params = new HashMap();
    Enumeration names = request.getParameterNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      if (name.startsWith(prefix)) {
        params.put(name, request.getParameter(name));
      }
    }
    return params;
  }

  /**
   * Marks the cells of type 4 within the specified bounds of the matrix as
   * input cells of the survey.
   * 
   * @param survey the survey being edited
   * @param question the matrix question
   * @param row1 row of top left cell
   * @param col1 col of top left cell
   * @param row2 row of bottom right cell
   * @param col2 col of bottom right cell
   */
  public static void markInputCells(SurveyProxy survey, QuestionMatrix question,
      int row1, int col1, int row2, int col2) throws Exception {
    // Both bounds are inclusive, and if row2 < row1 or col2 < col1 nothing is marked. Null cells
    // and cells of other types are skipped.
    for (int r = row1; r <= row2; r++) {
      for (int c = col1; c <= col2; c++) {
        QuestionMatrixCell cell = question.getCell(r, c);
        if ((cell != null) && (cell.getType() == 4)) {
          survey.setMatrixCell(question, null, r, c);
        }
      }
    }
  }

  public static QuestionMatrixCellBean[][] buildMatrixCells(QuestionMatrix question,
      String usersLanguage) {
    return buildMatrixCellBeans(question, 0, 0, question.getColumnCount(),
        question.getRowCount(), usersLanguage);
  }

  /**
   * Returns a collection of beans for each cell in the specified
   * question matrix.
   * 
   * @param question the question
   * @param firstRow the first row index to create beans for
   * @param firstCol the first column index to create beans for
   * @param rowCount the number of rows of bean cells to create
   * @param columnCount the number of columns of bean cells to create
   * @return a bean cell array
   */
  public static QuestionMatrixCellBean[][] buildMatrixCellBeans(QuestionMatrix question,
      int firstRow, int firstCol, int rowCount, int columnCount, String usersLanguage) {
    // The titles are looked up once per call, not once per cell.
    String emptyTitle = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386431), usersLanguage);
    String type5Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386449), usersLanguage);
    String type6Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386466), usersLanguage);
    String type7Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386486), usersLanguage);
    String type3Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386506), usersLanguage);
    String type2Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(362448), usersLanguage);
    String type8Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(362422), usersLanguage);
    String type1Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(362409), usersLanguage);
    String type4Title = com.bridalix.survey.view.util.
      Util.getEncodedMessage(StringTable.get(386524), usersLanguage);

    // The bean array is indexed from 0, while cells are read at row + firstRow and col + firstCol.
    // The requested block must lie inside the question's cell array, or the read throws
    // ArrayIndexOutOfBoundsException.
    QuestionMatrixCellBean[][] cells2d = new QuestionMatrixCellBean[rowCount][columnCount];
    QuestionMatrixCell[][] cells = question.getCells();
    QuestionMatrixGroup[] groups = question.getGroups();
    for (int row = 0; row < rowCount; row++) {
      for (int col = 0; col < columnCount; col++) {
        int r = row + firstRow;
        int c = col + firstCol;
        QuestionMatrixCell cell = cells[r][c];
        QuestionMatrixCellBean bean = new QuestionMatrixCellBean(r, c);

        String text;
        if (cell == null) {
          // Empty positions get no cell ID, input flag or name prefix, only the empty title and
          // image.
          bean.setTitle(Util.prepareForJavaScript(emptyTitle));
          bean.setImageSrc(StringTable.get(386539));
        } else {
          text = "";
          bean.setId(cell.getQuestionMatrixCellId()); // Update the bean's cell ID
          bean.setIsInputCell(cell.isInputCell());

          switch (cell.getType()) {
          case 1:
            String label = Utilities.truncate(cell.getLabel(), 50);
            text = type1Title + StringTable.get(811) + label;
            bean.setImageSrc(StringTable.get(386639));
            break;
          case 2:
            text = type2Title;
            bean.setImageSrc(StringTable.get(386604));
            break;
          case 3:
            text = type3Title;
            bean.setImageSrc(StringTable.get(386587));
            break;
          case 4:
            text = type4Title;
            bean.setImageSrc(StringTable.get(386656));
            break;
          case 5:
            text = type5Title;
            bean.setImageSrc(StringTable.get(386557));
            break;
          case 6:
            text = type6Title;
            bean.setImageSrc(StringTable.get(386572));
            break;
          // Types 6 and 7 use the same image but different titles.
          case 7:
            text = type7Title;
            bean.setImageSrc(StringTable.get(386572));
            break;
          case 8:
            text = type8Title;
            bean.setImageSrc(StringTable.get(386618));
            break;
          // Unknown types keep an empty text but still get the name prefix and cell ID.
          default:
            break;
          }
          // Prefix the cell name to the title.
          String name = "";
          if (!Utilities.isNullOrEmpty(cell.getName())) {
            name = cell.getName() + StringTable.get(1718) +
            StringTable.get(1594);
          }
          bean.setTitle(Util.prepareForJavaScript(name + text));
        }
        // The loop does not stop at the first match. When groups overlap, the last group in the
        // array with a non-empty color sets the background.
        if (groups != null) {
          // Use the background color of any enclosing group.
          for (int g = 0; g < groups.length; g++) {
            QuestionMatrixGroup group = groups[g];
            if (group.containsCell(r, c)) {
              String backColor = group.getBackgroundColor();
              if (!Utilities.isNullOrEmpty(backColor))
                bean.setBgColor(backColor);
            }
          }
        }
        cells2d[row][col] = bean;
      }
    }
    return cells2d;
  }

  public static void prepareSurveyForEdit(User2 user, SurveyProxy survey) 
      throws app.exception.SurveyException {
    // Content type and poll style are set before updateSurvey so that the stored survey carries
    // them.
    survey.setContentType(0);
    survey.setPollAction(-1);
    SurveyManager2.updateSurvey(user, survey);
    // The report named by getPollReportId is deleted, and default reports are created only when
    // the survey then lists none.
    ReportManager.deleteReport(user, survey.getPollReportId());
    
    if (survey.getRedirectList() == null || survey.getRedirectList().size() == 0) {
      ReportManager.createDefaultReports(user, survey.getSurveyId());
    }

    ArrayList names = survey.getSurveyLanguages();
    // In a loaded survey with two or more languages, every language version is marked out of
    // date; a single language is left as it is.
    if (survey.isLoaded() && (names.size() > 1)) {
      for (String name : (ArrayList<String>) names) {
        survey.getSurveyByLanguage(name).setIsUpToDate(false);
      }
    }
  }

  /**
   * Splits the specified list of TemplateBean instances into groups of at
   * most maxItemsPerColumn + 1 items. A null entry ends the current group.
   * 
   * @param templates The templates to group.
   * @param maxItemsPerColumn the desired number of survey templates to include in each list. 
   * @return a list of the template groups
   */
  public static ArrayList partitionIntoGroups(ArrayList templates, int maxItemsPerColumn) {
    // An empty template list gives an empty list of groups.
    ArrayList groups = new ArrayList();
    for (int i = 0; i < templates.size();) {
      ArrayList group = new ArrayList();
      // k runs from 0 to maxItemsPerColumn inclusive, so a group holds up to maxItemsPerColumn + 1
      // items. With 2 and five templates the groups are [a, b, c] and [d, e]. maxItemsPerColumn
      // must not be negative, or the inner loop never runs, i never advances and the outer loop
      // does not end.
      for (int k = 0; (k <= maxItemsPerColumn) && (i < templates.size()); k++, i++) {
        TemplateBean tBean = (TemplateBean) templates.get(i);
        if (tBean == null) {
          // The break skips the loop's own i++, so i is advanced here to step past the null, and
          // the null is never added. A null at the start of a group, as with two nulls in a row,
          // yields an empty group.
          i++;
          break;
        }
        group.add(tBean);
      }
      groups.add(group);
    }
    return groups;
  }

  /**
   * Returns true if the specified date value matches the specified date format pattern.
   * @return true, if the date format is valid
   */
  public static boolean isValidDateFormat(String dateValue, String pattern) {
    // The length check rejects values whose fields are not padded to the pattern, such as a
    // one-digit day against a two-letter day field. It also gives matchesPattern the equal lengths
    // it relies on.
    if (dateValue.length() != pattern.length()) {
      return false; // They can't be the same!
    }
    // A new SimpleDateFormat is created per call because instances of that class are not
    // thread-safe and must not be shared between requests. It uses the default locale.
    DateFormat fmt = new SimpleDateFormat(pattern);
    try {
      // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
      // over. parse() need not consume the whole string, so the length and layout checks around it
      // are still needed.
      fmt.setLenient(false); // match required format
      fmt.parse(dateValue); // check date is valid
    } catch (Exception ex) {
      return false;
    }
    if (!matchesPattern(pattern, dateValue)) {
      return false;
    }
    return true;
  }

  /**
   * Checks that the separators found in the pattern appear at the same
   * positions in the date value, and that the date value holds numbers
   * between them.
   */
  private static boolean matchesPattern(String pattern, String dateValue) {
    // Each match in the pattern marks a separator position. Pattern and value are cut after each
    // separator by the same amount, so positions stay aligned only because both strings start with
    // equal length; a shorter value would make charAt throw.
    Pattern p = Pattern.compile(StringTable.get(135423), Pattern.UNICODE_CASE);
    boolean found = true;
    String remainingPattern = pattern;
    String remainingDate = dateValue;
    while (found) {
      Matcher m = p.matcher(remainingPattern);
      if (m.find()) {
        int index = m.start();
        char value = remainingPattern.charAt(index);
        if (remainingDate.charAt(index) != value) {
          return false;
        }
        try {
          // The text before each separator must parse as an integer. An empty piece fails, as with
          // two separators in a row or a leading separator. Integer parsing also accepts a leading
          // minus sign.
          new Integer(remainingDate.substring(0, index));
        } catch (Exception ex) {
          return false;
        }
        remainingDate = remainingDate.substring(index + 1);
        remainingPattern = remainingPattern.substring(index + 1);
      } else {
        try {
          // After the last separator the remaining text must also be a whole integer, and that
          // ends the loop.
          new Integer(remainingDate);
          found = false;
        } catch (Exception ex) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * Returns the portion of the current action path that follows the last 
   * separator character. If no action path is stored in the session, the
   * path of a fixed forward of the mapping is used.
   */
  public static String getCurrentActionName(ActionMapping mapping, HttpServletRequest request) {
    String actionPath = (String) request.getSession().getAttribute(StringTable.get(386403));
    if (Utilities.isNullOrEmpty(actionPath)) {
      actionPath = mapping.findForward(StringTable.get(386422)).getPath();
    }
    // Without the separator, lastIndexOf gives -1 and the whole path is returned. A path ending in
    // the separator gives an empty string.
    return actionPath.substring(actionPath.lastIndexOf(StringTable.get(340595)) + 1, actionPath.length());
  }
  
  /**
   * Returns true if the current or alternate user of the request may access
   * the specified resource.
   * @param request A HttpServletRequest object used to obtain user access details.
   * @param survey The resource to check access for.
   * @param resourceType The resourceType to be tested.
   * @return true if access is allowed, otherwise false.
   */
  public static boolean canAccessResource(HttpServletRequest request, Report survey, int resourceType)
      throws errors.SurveyException {
    User2 user = AdminViewUtils.getCurrentUser(request);
    User2 altUser = AdminViewUtils.getAlternateUser(request);
    // Resource type 4 forces a permission check even on a dirty report. Any other type lets a
    // dirty report through at once.
    boolean privateAccess = (resourceType == 4);

    if (!privateAccess && survey.isDirty()) {
      return true;
    }
    // The alternate user is checked first, and without the feature check applied to the current
    // user below.
    if (altUser != null) {
      try {
        ReportManager.requireReportAccess(altUser, survey.getReportId(), survey.getSurveyId(), 1);
        return true;
      } catch (SurveySecurityException ex) {
        // Denied!
      }
    }
    if (user == null) {
      return false;
    }
    // The current user needs feature 14 as well as permission 1 on the resource.
    if (!AccessControl.hasPluginFeatureAccess(user, 14)) {
      return false;
    }
    try {
      ReportManager.requireReportAccess(user, survey.getReportId(), survey.getSurveyId(), 
          1);
      return true;
    } catch (SurveySecurityException ex) {
      // Denied.
    }
    return false;
  }
  
  /**
   * Stores the e-mail address and name of the specified user on the survey,
   * or default values if the user has no e-mail address, and applies the
   * survey defaults.
   * 
   * @param user the user adding the survey 
   * @param survey the survey being added
   * @param language the user's current language
   */
  public static void addWithOwner(User2 user, SurveyProxy survey, String language) throws Exception {
    String email = "";
    String name = "";

    // Without user info both fields stay empty and are then replaced by defaults.
    if (user.getPreferences() != null) {
      email = user.getPreferences().getEmail();
      name = user.getUserName();
    }
    // A missing e-mail address replaces the name as well, even when the user has one.
    if (Utilities.isNullOrEmpty(email)) {
      email = Utilities.getSenderAddress("");
      name = Utilities.getSenderName("");
    }
    survey.setAttribute(StringTable.get(275125), email);
    survey.setAttribute(StringTable.get(275101), name);
    // The survey defaults are applied after the two owner properties are stored.
    applySurveyDefaults(survey, language);
  }
}
