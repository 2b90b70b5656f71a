package com.bridalix.survey.plugin.api;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.util.EmailManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.OperatingSystem;
import com.bridalix.survey.util.EmailRecipient;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.mail.internet.AddressException;
import javax.servlet.http.HttpServletRequest;

/**
 * PluginUtil contains various helper methods for plugin implementors.
 * <p/>
 * <br/>
 * The methods are roughly categorized as follows:<br/>
 * <li>System specific retrievals
 * <li>User specific retrievals
 * <li>Logging
 * <li>Email
 * <li>Miscellaneous
 * <li>Helper methods
 * <br/>
 */
public class PluginUtil {
	/**
	 * The plugin API version.
	 */
	protected final static String PLUGIN_API_VERSION = "1";

	/**
	 * Plugin Logger
	 */
	private final static Logger logger = Logger
			.getLogger("com.bridalix.survey.plugin.api");

	/**
	 * Severity codes for log(String, int), which ignores both its arguments. Messages only reach
	 * log4j through info, debug, warn, error and fatal.
	 */
	public final static int LOGGING_LEVEL_MESSAGE = 1;

	public final static int LOGGING_LEVEL_WARNING = 2;

	public final static int LOGGING_LEVEL_ERROR = 3;

	/**
	 * Survey Access Levels...
	 */
	protected final static int SURVEY_READ_ACCESS = 1;

	protected final static int SURVEY_MODIFY_ACCESS = 2;

	/**
	 * Returns the plugin API version.
	 */
	public static String getPluginVersion() {
		return PLUGIN_API_VERSION;
	}

	/*********************************************************************
	 * System specific retrievals
	 *********************************************************************/

	/**
	 * Returns the currently installed version of Web Survey System.
	 */
	public static String getSurveySystemVersion() {
		return SystemGlobals.getVersion();
	}

	/**
	 * Returns the currently installed version edition numeric code
	 */
	public static int getEdition() {
		return SystemGlobals.getEdition();
	}

	/**
	 * Returns the currently installed version edition (short) name
	 */
	public static String getEditionName(String defaultString) {
		return Utilities.getEditionName(SystemGlobals.getEdition(), defaultString);
	}

	/**
	 * Get maximum number of users allowed on system for this license.
	 */
	public static int getMaxUsers() {
		return SystemGlobals.getMaxUsers();
	}

	/**
	 * Get the number of days left until expiration
	 */
	public static int getDaysUntilExpiration() {
		// A null count from SystemGlobals is reported as 0 days, so a caller cannot tell an unset
		// count from a count of zero.
		Integer count = SystemGlobals.getLicenseCount();
		return count == null ? 0 : count.intValue();
	}

	/**
	 * Returns the Survey Url (Respondent's URL) associated with the specified
	 * survey object.
	 */
	public static String getSurveyUrl(HttpServletRequest request, long surveyId)
			throws com.bridalix.survey.plugin.api.SurveySystemException {
		// The survey lookup for its custom id and the URL building are both inside the try. An
		// unknown survey id therefore reaches the caller as SurveySystemException.
		try {
			return Utilities.getSurveyUrl(request, surveyId, SurveyManager
					.getBusinessSurvey(surveyId).getCustomId());
		} catch (Throwable tr) {
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					tr);
		}
	}

	/**
	 * Returns the System User for access to the backend.
	 */
	public static com.bridalix.survey.plugin.api.User getSystemUser() {
		return new com.bridalix.survey.plugin.api.User(SystemGlobals
				.getSystemUser());
	}

	/**
	 * Check if the given survey is locked by a user other than given user
	 */
	public static boolean isLockedByAnotherUser(long userId, long surveyId)
			throws com.bridalix.survey.plugin.api.SurveySystemException {
		com.bridalix.survey.business.User2 user = null;
		com.bridalix.survey.business.SurveyProxy survey = null;

		try {
			// Both objects are loaded as the system user, not as the user named by userId, so the
			// lookup does not depend on that user's own rights. A failure in either lookup is
			// wrapped in SurveySystemException.
			user = com.bridalix.survey.business.UserManager.getUserById(
					SystemGlobals.getSystemUser(), userId);
			survey = com.bridalix.survey.business.SurveyManager2
					.getSurvey(SystemGlobals.getSystemUser(), surveyId);
		} catch (Throwable tr) {
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					tr);
		}

		// This call runs outside the try, so anything isLockedForUser throws reaches the caller
		// unwrapped.
		return com.bridalix.survey.view.admin.ActionUtil
				.isLockedForUser(user, survey);
	}

	/*********************************************************************
	 * User specific retrievals
	 *********************************************************************/

	/**
	 * Returns plugin User object from the servlet session
	 */
	public static com.bridalix.survey.plugin.api.User getUserFromSession(
			HttpServletRequest request) {
		// Each call wraps the session user in a new plugin User; nothing is cached here.
		return new User(ActionUtil.getUser(request));
	}

	/*********************************************************************
	 * Logging
	 ********************************************************************/
	/**
	 * Currently does nothing.
	 */
	public static void log(String message, int severity) {
	}

	/**
	 * Log the given message. Logging level is info.<br/>
	 * For displaying the logging put the following string in the
	 * log4j.properties file:
	 * 
	 * <pre>
	 * log4j.logger.com.bridalix.survey.plugin.api = INFO
	 * </pre>
	 */
	public static void info(String message) {
		logger.info(message);
	}

	/**
	 * Checks whether debug is enabled. This check can be helpful for long
	 * running logging messages.
	 */
	public static boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	/**
	 * Log the given debugging message. This method log to the logging level
	 * debug.<br/>
	 * For displaying the logging put the following string in the
	 * log4j.properties file:<br/>
	 * log4j.logger.com.bridalix.survey.plugin.api=DEBUG<br/>
	 */
	public static void debug(String message) {
		logger.debug(message);
	}

	/**
	 * Log the given warning message. This method log to the logging level
	 * warning.<br/>
	 * For displaying the logging put the following string in the
	 * log4j.properties file:<br/>
	 * log4j.logger.com.bridalix.survey.plugin.api=WARN<br/>
	 */
	public static void warn(String message) {
		logger.warn(message);
	}

	/**
	 * Log the error message. This method log to the logging level error.<br/>
	 * For displaying the logging put the following string in the
	 * log4j.properties file:<br/>
	 * log4j.logger.com.bridalix.survey.plugin.api=ERROR<br/>
	 */
	public static void error(String message) {
		logger.error(message);
	}

	/**
	 * Log the fatal message. This method log to the logging level fatal.<br/>
	 * For displaying the logging put the following string in the
	 * log4j.properties file:<br/>
	 * log4j.logger.com.bridalix.survey.plugin.api=FATAL<br/>
	 */
	public static void fatal(String message) {
		logger.fatal(message);
	}

	/**
	 * Formats elapsed time to HH:MM:SS format optionally including day and/or
	 * millisecond. (Use getLongTime to get the long time)
	 */
	public static String formatElapsedTimeMillis(long timeMillis,
			String dayLabel, boolean includeMilliseconds) {
		return Util.formatElapsedTimeMillis(timeMillis, dayLabel,
				includeMilliseconds);
	}

	/**
	 * Currently does nothing.
	 */
	public static void log(Throwable tr) {
	}

	/*********************************************************************
	 * Email
	 ********************************************************************/

	/**
	 * Sends Email to the specified recipient.
	 * <p/>
	 * 
	 * @param fromEmail
	 * @param fromName
	 * @param toEmail
	 *            recipient's Email address in one of the following formats;
	 *            test@mail.example test.user@mail.example Test
	 *            User<test.user@mail.example>
	 * @param emailSubject
	 * @param emailBody
	 * @param htmlEmailBody
	 * 
	 * @throws com.bridalix.survey.plugin.api.SurveySystemException
	 */
	public static void sendEmail(String fromEmail, String fromName,
			String toEmail, String emailSubject, String emailBody,
			String htmlEmailBody) throws SurveySystemException, AddressException {

		// Null and empty are both rejected. The check sits before the try, so the caller gets an
		// unchecked IllegalArgumentException, not SurveySystemException, and no EmailManager is
		// built.
		String mainMailServer = SystemGlobals.getMainMailServer();
		if (mainMailServer == null || mainMailServer.equals("")) {
			throw new IllegalArgumentException(
					"Email server should be set before sending emails.");
		}

		try {
			EmailManager emailManager = new EmailManager(SystemGlobals
					.getCharacterEncoding());
			// The one address goes in as a one-element recipient array; EmailRecipient handles
			// which of the documented formats it uses.
			EmailRecipient emails[] = new EmailRecipient[1];
			emails[0] = new EmailRecipient(toEmail);

			emailManager.sendEmail(fromEmail, fromName, emails, emailSubject,
					emailBody, htmlEmailBody);
		} catch (AddressException ae) {
			throw ae;
		} catch (Throwable tr) {
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					tr);
		}
	}

	public static void sendEmail(Email email) throws SurveySystemException {
		// Same server check as the other overload. It is also thrown unwrapped, before anything is
		// sent.
		String mainMailServer = SystemGlobals.getMainMailServer();
		if (mainMailServer == null || mainMailServer.equals("")) {
			throw new IllegalArgumentException(
					"Email server should be set before sending emails.");
		}

		try {
			EmailManager em = new EmailManager(SystemGlobals
					.getCharacterEncoding());
			// Any failure here, including a null email argument, is wrapped in
			// SurveySystemException.
			em.sendEmail(email.getEmailObject());
		} catch (Throwable t) {
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					t);
		}
	}

	/*********************************************************************
	 * Miscellaneous methods
	 *********************************************************************/

	public static void storeProps(Properties props, File file)
			throws IOException {
		Utilities.storeProps(props, file);
	}

	public static long getUploadSurveyFolderSize(long surveyId) {
		return FileManager.getUploadSurveyFolderSize(surveyId);
	}

	public static String getExportFileExtension() {
		return SystemGlobals
				.getProperty("bridalix.data.export.fileExtension");
	}

	public static String getExportKeepFiles() {
		return SystemGlobals
				.getProperty("bridalix.data.export.keepFile");
	}

	public static String getSystemHome() {
		return SystemGlobals.getSystemHome();
	}

	public static String getSystemUrl(HttpServletRequest request) {
		return Util.getSystemUrl(request);
	}

	public static long getLongTime() {
		return com.bridalix.survey.util.TimeUtil.getLongTime();
	}

	/**
	 * This only reports the flag from SystemGlobals; it does not stop any thread itself.
	 */
	public static boolean stopAllThreads() {
		return SystemGlobals.isAllThreadsStopped();
	}

	/*********************************************************************
	 * Licensing
	 ********************************************************************/

	/*
	 * Sets the given license code to the system.
	 */
	public static void setLicenseCode(String licenseCode) {
		// checkLicense runs last, after the setup flag and the new code are stored, so it checks
		// the code just set.
		SystemGlobals.setSetupComplete(true);
		SystemGlobals.setLicenseCode(licenseCode);
		SystemGlobals.checkLicense();
	}

	/**
	 * Gets the Host Id for the system
	 */
	public static String getHostId() {
		return com.bridalix.license.IdGenerator
				.formatId(com.bridalix.license.IdGenerator.generateId(7));
	}

	/********************************************************
	 * Helper methods - to be used internally
	 ********************************************************/
	protected static void getExceptionToThrow(Throwable th)
			throws LockException, RespondentsExistException, SurveySecurityException,
			com.bridalix.survey.plugin.api.SurveySystemException {

		// This method always throws and never returns. Callers can place code after their catch
		// block knowing it runs only on success. The checked business types are tested in this
		// order and rethrown as the plugin exceptions of the same name built from th. Anything else, Errors
		// included, becomes SurveySystemException.
		if (th instanceof com.bridalix.survey.business.LockException)
			throw new LockException(th);
		else if (th instanceof com.bridalix.survey.business.SurveySecurityException)
			throw new SurveySecurityException(th);
		else if (th instanceof com.bridalix.survey.business.RespondentsExistException)
			throw new RespondentsExistException(th);
		else
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					th);
	}

	/**
	 * A convenience method that throws the plugin exception matching the
	 * given throwable, for callers that do not throw
	 * RespondentsExistException
	 * 
	 * @param th
	 *            the throwable to convert
	 * @throws LockException
	 *             as declared
	 * @throws SurveySecurityException
	 *             as declared
	 * @throws SurveySystemException
	 *             as declared
	 */
	protected static void getExceptionToThrow2(Throwable th)
			throws LockException, SurveySecurityException,
			com.bridalix.survey.plugin.api.SurveySystemException {
		// Same mapping as getExceptionToThrow, except that RespondentsExistException is not
		// matched, so it ends up as SurveySystemException.
		if (th instanceof com.bridalix.survey.business.LockException)
			throw new LockException(th);
		else if (th instanceof com.bridalix.survey.business.SurveySecurityException)
			throw new SurveySecurityException(th);
		else
			throw new com.bridalix.survey.plugin.api.SurveySystemException(
					th);
	}

	/**
	 * Helper method for converting list of DropdownItem objects to an array of
	 * String. Each string array element is either only a value or a value and
	 * label, separated by the field separator
	 * 
	 * @param dropdownLabels
	 *            The dropdown labels to convert
	 * 
	 * @return An array of String representing the converted labels, or null
	 *         if there are none
	 */
	protected static String[] convertDropdownItems(ArrayList dropdownLabels)
			throws SurveySystemException {

		// This stays null when the list is null or empty. Callers get null, never a zero-length
		// array.
		String[] labels = null;

		String labelValueSeparator = null;
		int size = 0;
		DropdownItem di = null;

		// The separator is read once per call and outside the try, so a failure here is not
		// wrapped in SurveySystemException.
		labelValueSeparator = com.bridalix.survey.business.SystemGlobals
				.getFieldSeparator();

		try {
			if (dropdownLabels != null && (size = dropdownLabels.size()) > 0) {
				labels = new String[size];

				for (int i = 0; i < size; i++) {
					// Every element must be a DropdownItem. Another type, or a null item name,
					// throws inside the try and becomes SurveySystemException.
					di = (DropdownItem) dropdownLabels.get(i);
					// If item names and values are the same,
					// return only one
					if (di.getItemName().equals(di.getValue())) {
						labels[i] = new String(di.getItemName());
					} else {
						// For example, with a separator of ":", an item named "Yes" with value "1"
						// gives "Yes:1". If name and value are both "Yes", the result is just
						// "Yes". This is the shape that setItems in QuestionDropdown describes.
						labels[i] = new String(di.getItemName()
								+ labelValueSeparator + di.getValue());
					}
				}
			}
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}

		return (labels);
	}

    public static String getCharacterEncoding()
    {
        return SystemGlobals.getCharacterEncoding();
    }    

    public static String getMessage( String key, String defaultMessage )
    {
        return Utilities.getMessage( key, defaultMessage );
    }
    
    public static String getMessage( String key, String arg[], String defaultMessage )
    {
        return Utilities.getMessage(key, arg, defaultMessage);
    }
    
    public static boolean isNullOrEmpty( String s )
    {
        return Utilities.isNullOrEmpty( s );
    }
    
    public static boolean isWindows()
    {
        return OperatingSystem.isWindows();
    }

    public static boolean isUnix()
    {
        return OperatingSystem.isUnix();
    }
}
