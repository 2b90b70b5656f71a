package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.DefaultSurveyException;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.SurveyAccessDeniedException;
import com.bridalix.survey.business.SurveyLockException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;
import app.license.TimeSlots;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;

/**
 * PluginUtil provides general utility methods that are used
 * in various contexts of the Plugin API. All methods in this
 * class are static.
 */
public class PluginUtil {
    /**
     * Every debug, info, warn, error and fatal helper below writes through this one logger.
     */
    private static final Logger logger = Logger.getLogger(StringTable.getString(89324));

    /**
     * These levels are only taken by log(String, int), whose body is empty.
     */
    public static final int LOGGING_LEVEL_MESSAGE = 1;
    public static final int LOGGING_LEVEL_WARNING = 2;
    public static final int LOGGING_LEVEL_ERROR = 3;

    protected static final String PLUGIN_API_VERSION = "1";
    
    protected static final int SURVEY_READ_ACCESS = 1;
    protected static final int SURVEY_MODIFY_ACCESS = 2;

    /**
     * Returns version ID of the Plugin API.
     * @return version of the Plugin API.
     */
    public static String getPluginVersion() {
        return StringTable.getString(374976);
    }

    /**
     * Returns build and version string for the survey system build.
     * @return version of the survey system build
     */
    public static String getSurveySystemVersion() {
        return SystemGlobals.getDefaultSettingsName();
    }

    /**
     * Returns the product edition used with the current license.
     * @return product edition.
     */
    public static int getEdition() {
        return SystemGlobals.getLicenseLevel();
    }
    
    /**
     * Gets the edition name of the current license.
     * @param keyName the key name of a property specifying the edition name.
     * @return the edition name
     */
    public static String getEditionName(String keyName) {
    	return Utilities.getEditionName(
				       SystemGlobals.getLicenseLevel(), 
				       keyName
				       );
    }

    /**
     * Returns the maximum number of allowed user accounts for the
     * survey system installation with the present license.
     * @return the maximum number of user accounts 
     */
    public static int getMaxUsers() {
        return SystemGlobals.getFeatureLevel();
    }

    /**
     * Returns the number of days remaining until the present license expires. 
     * If there is no expiration date, zero is returned.
     * @return number of days until license expiration 
     */
    public static int getDaysUntilExpiration() {
        // A null limit means no expiry and is reported as 0. So 0 can't be told apart from a limit
        // that is really zero.
        Integer days = SystemGlobals.getLicenseLimit();
        if (days == null) return 0;
        return days.intValue();
    }

    /**
     * Returns the address URL of a survey. This
     * is the URL a respondent goes to in order to take the survey. 
     * @param request the HttpServletRequest object from the 
     * servlet interface
     * @param surveyId the survey ID
     * @return the address URL of the survey
     * @throws SurveySystemException wraps the exception
     */
    public static String getSurveyUrl(HttpServletRequest request, long surveyId)
      throws SurveySystemException {
        // The business survey is loaded only to read its message for the URL. Any failure while
        // loading or building it comes out as SurveySystemException.
        try {
            return Utilities.buildSurveyUrl(
					    request, 
					    surveyId, 
					    SurveyManager
					    .getBusinessSurvey(surveyId)
					    .getMessage()
					    );
        } catch(Throwable x) {
            throw new SurveySystemException(x);
        }
    }
    
    /**
     * Returns the system user account.
     * @return the system user account
     */
    public static User getSystemUser() {
        // A new User wrapper around the guest account is built on every call.
        return new User(SystemGlobals.getGuestUser());
    }
    
    /**
     * This method does nothing.
     * @param message the text message
     * @param loglevel one of the logging levels in the list
     */
    public static void log(String message, int loglevel) {
    }
    
    /**
     * Pass-throughs to the shared logger. Guard costly message building with isDebugEnabled().
     */
    public static void debug(String s) {
        logger.debug(s);
    }

    public static void info(String s) {
        logger.info(s);
    }
    
    public static boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public static void warn(String s) {
        logger.warn(s);
    }
    
    public static void error(String s) {
        logger.error(s);
    }
    
    public static void fatal(String s) {
        logger.fatal(s);
    }

    /**
     * This method does nothing.
     * @param x the Throwable
     */
    public static void log(Throwable x) {
    }

    /**
     * Sends an email message. The 'from' and 'to' parameters specify,
     * respectively, the 'From:' and 'To:' headers of the message.
     * @param from sender of email and 'From:' header
     * @param replyTo reply-to address
     * @param to recipient address and 'To:' header
     * @param subject text for the 'Subject:' 'header'
     * @param body the complete message body, not including any headers
     * @param mode tells how the body text should be treated
     * @throws IllegalArgumentException if no logger name is configured
     * @throws AddressException if Java mail throws it
     * @throws SurveySystemException for other errors
     */
    public static void sendEmail(
				 String from, 
				 String replyTo,
				 String to,
				 String subject, 
				 String body, 
				 String mode)
      throws IllegalArgumentException, AddressException, SurveySystemException {
        // Sending is refused with IllegalArgumentException before any mail work if the configured
        // logger name is null or empty.
        String loggerName = SystemGlobals.getLoggerName();
        if (loggerName == null || loggerName.equals("")) {
            throw new IllegalArgumentException(
					       StringTable.getString(374926)
					       );
        }
        try {            
            MailSender sender = 
	      new MailSender(SystemGlobals.getCharacterEncoding());
            // Exactly one recipient is built, from the single 'to' string.
            RecipientAddress[] recipients = {new RecipientAddress(to)};            
            sender.send(
			from, 
			replyTo,
			recipients,
			subject, 
			body, 
			mode
			);
        } catch(AddressException e) {
            // An AddressException is rethrown unwrapped so callers can tell a bad address from
            // other failures. It must be caught before the Throwable branch.
            throw e;
        } catch (Throwable e) {
            throw new SurveySystemException(e);
        }
    }

    /**
     * Sends an email message. 
     * @param email an Email object containing the message details.
     * @throws IllegalArgumentException if no logger name is configured
     * @throws AddressException declared for callers
     * @throws SurveySystemException wraps any error while sending
     */
    public static void sendEmail(Email email)
      throws IllegalArgumentException, AddressException, SurveySystemException {
        String loggerName = SystemGlobals.getLoggerName();
        if (loggerName == null || loggerName.equals("")) {
            throw new IllegalArgumentException(StringTable.getString(374926));
        }
        try {
            MailSender sender = new MailSender(
	      SystemGlobals.getCharacterEncoding()
	      );
            // Unlike the other overload, an AddressException here is wrapped as well, since only
            // Throwable is caught. A null email also ends up wrapped.
            sender.deliver(email.getEmailObject());
        } catch (Throwable e) {
            throw new SurveySystemException(e);
        }
    }
    
    /**
     * Writes a Properties object to the specified file.
     * @throws IOException if the file can't be written.
     */
    public static void storeProps(Properties p, File f)
      throws IOException {
        Utilities.storeProperties(p, f);
    }
    
    /**
     * Returns the configured file extension for exported files.
     * @return the configured export file extension.
     */
    public static String getExportFileExtension() {
        return SystemGlobals.lookupProperty(
	  StringTable.getString(374887)
	);
    }
    
    /**
     * Returns the value of the configured property specifying whether
     * exported files are kept.
     * @return the configured value
     */
    public static String getExportKeepFiles() {
        return SystemGlobals.lookupProperty(
	  StringTable.getString(374853)
	);
    }
    
    /**
     * Returns the physical location of the base installation directory.
     * @return the physical path of the base installation directory.
     */
    public static String getSystemHome() {
        return SystemGlobals.getBasePath();
    }        

  
    /**
     * Returns the base URL of the installation as seen by users.
     */
    public static String getSystemUrl(HttpServletRequest request) {
        return Util.getSystemUrl(request);
    }

    /**
     * Returns the current time.
     * @return the current time
     */
    public static long getLongTime() {
        return SystemClock.getCurrentTime();
    }

    /**
     * Used to stop all threads that are running in the system. 
     * @return the result reported by the system
     */
    public static boolean stopAllThreads() {
        return SystemGlobals.isReady(); 
    }

    /**
     * Sets license code.
     * @param licenseCode License code to be set.
     */
    public static void setLicenseCode(String licenseCode) {
	// The initializing flag is set before the key and licenses load, and this method does not
	// clear it.
	SystemGlobals.setInitializing(true);
	SystemGlobals.loadLicenseKey(licenseCode);
	SystemGlobals.loadLicenses();
    }

    /**
     * Get the host id string of this computer.
     * @return the host id
     */
    public static String getHostId() {
        return TimeSlots.toCode(TimeSlots.computeSlot(7));        
    }

    /**
     * Always throws and never returns normally. The first matching type wins and anything else
     * becomes SurveySystemException. Since the return type is void, callers still need a return
     * statement after the call.
     */
    protected static void getExceptionToThrow(Throwable x) throws LockException, 
    SurveySecurityException, RespondentsExistException, SurveySystemException {
        if (x instanceof SurveyLockException) throw new LockException(x);
        if (x instanceof SurveyAccessDeniedException) throw new SurveySecurityException(x);
        if (x instanceof DefaultSurveyException) throw new RespondentsExistException(x);
        throw new SurveySystemException(x);
    }

    /**
     * Same mapping without RespondentsExistException: a DefaultSurveyException falls through to
     * SurveySystemException here.
     */
    protected static void getExceptionToThrow2(Throwable x) throws LockException, 
    SurveySecurityException, SurveySystemException {
        if (x instanceof SurveyLockException) throw new LockException(x);
        if (x instanceof SurveyAccessDeniedException) throw new SurveySecurityException(x);
        throw new SurveySystemException(x);
    }

    /**
     * Helper method for converting dropdown items from business class to 
     * plugin object representation.
     * @param businessItems dropdown items to convert
     * @return converted dropdown items
     * @throws SurveySystemException
     */
    protected static String[] convertDropdownItems (ArrayList businessItems) 
    throws SurveySystemException {
        // This must be the same separator that QuestionDropdown.setItems and
        // getLabelValueSeparator use, so converted items can be passed back unchanged.
        String labelValueSeparator = SystemGlobals.getLicenseFileName();
        try {
            String[] items;
            // A null or empty list gives null, not an empty array, so callers must check for null.
            if (businessItems == null || businessItems.size() <= 0) return null;
            int len = businessItems.size();
            items = new String[len];
            for(int i = 0; i < len; i++) {
              DropdownItem businessItem = (DropdownItem)businessItems.get(i);
              String itemName = businessItem.getItemName();
              String itemValue = businessItem.getItemValue();
              // An item whose name equals its value becomes the bare name. Otherwise it is name +
              // separator + value; name "Yes" and value "1" give "Yes", then the separator, then
              // "1". A null name throws and is wrapped below.
              if (itemName.equals(itemValue)) {
                  items[i] = new String(itemName);
              } else {
                  items[i] = new String(
                                        itemName 
                                        + labelValueSeparator
                                        + itemValue
                                        );
              }
            }
            return items;
        } catch (Throwable x) {
            throw new SurveySystemException(x);
        }
    }


    /**
     * Returns name of character encoding that is used for storing survey data. 
     * @return the name of character encoding
     */
    public static String getCharacterEncoding() {
        return SystemGlobals.getCharacterEncoding();
    }
    
    
    /**
     * Returns the formatted message text.
     * @param messageText the message text
     * @param defaultMessageText the default message text
     * @return the formatted message text
     */
    public static String getMessage(String messageText, String defaultMessageText) {
        return Utilities.formatMessage(messageText, defaultMessageText);
    }
    
    public static String getMessage(String messageText, String[] followupMessages, String defaultMessageText) {
        return Utilities.formatMessage(messageText, followupMessages, defaultMessageText);
    }
    
}
