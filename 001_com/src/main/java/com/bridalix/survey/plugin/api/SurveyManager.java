package com.bridalix.survey.plugin.api;

import strings.StringTable;

import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;

import java.util.ArrayList;

/**
 * This class provides simplified access to basic SurveyManager operations. For the rare cases where more direct control of the survey related
 * operations is desired the code will have to access the objects in the business object layer directly.
 */
public class SurveyManager {
	/**
	 * Returns a folder matching the specified ID for the given user. If the given user does not have permission to access this folder a security
	 * exception will be thrown.
	 * 
	 * @param user
	 *            A valid user that requires access to the specified folder
	 * @param folderId
	 *            The ID for the folder to load
	 * @return The folder with the matching ID
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static Folder getFolder(User user, long folderId)
			throws SurveySystemException, SurveySecurityException {
		// Permission level 1 is checked here. Any failure in the lookup, including a null user, is
		// reported as a system error rather than as a denial.
		boolean access = false;
		try {
			access = SurveyManager2.hasFolderAccess(user.getUserObject(), folderId, 1);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}

		if (!access) {
			throw new SurveySecurityException(StringTable.get(76390) + user.getLogin()
					+ StringTable.get(378196) + folderId);
		}
		// The folder is loaded only so that an ID that cannot be loaded raises
		// SurveySystemException here. The returned Folder carries just the user and the ID.
		getBusinessFolder(folderId);
		return (new Folder(user, folderId));
	}

	/**
	 * Returns null when the survey lookup yields null or no interview is found for the ID. The
	 * Respondent holds only the two IDs, not the loaded interview.
	 */
	public static Respondent getNotCachedRespondent(long respondentId, long surveyId) throws SurveySystemException
	{
		SurveyProxy s = getBusinessSurvey(surveyId);
		com.bridalix.survey.business.Respondent interview = null;
		// A null survey skips the interview lookup, so the method returns null instead of
		// throwing.
		if( s !=null)
		{
			try
			{
				interview = RespondentManager.getNotCachedRespondent(s, respondentId);
			} catch (Throwable th) {
				throw new SurveySystemException(th);
			}
		}
		Respondent respondent = null;
		if (interview != null) {
			respondent = new Respondent(surveyId, respondentId);
		}
		return respondent;
	}

	/**
	 * Returns the Survey Preview Key for the given SurveyId
	 * @param surveyId
	 *            The ID of the survey
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static String getSurveyPreviewKey(long surveyId) throws SurveySystemException {
		// There is no null check here: whatever getBusinessSurvey returns is passed straight to
		// getPreviewKey.
		SurveyProxy s = getBusinessSurvey(surveyId);
		return RespondentManager.getSurveyLabel(s);
	}

	/**
	 * Returns a respondent matching the specified ID.
	 * 
	 * @param respondentId
	 *            The ID of the respondent to return
	 * @return The respondent matching the ID of the specified respondent
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static Respondent getRespondentForAdmin(long respondentId, long surveyId) throws SurveySystemException
	{
		// Same shape as getNotCachedRespondent. Null is returned when there is no survey or no
		// interview.
		SurveyProxy s = getBusinessSurvey(surveyId);
		com.bridalix.survey.business.Respondent interview = null;
		if( s !=null)
		{
			try
			{
				interview = RespondentManager.getOrLoadRespondent(s, respondentId, true);
			} catch (Throwable th) {
				throw new SurveySystemException(th);
			}
		}
		Respondent respondent = null;
		if (interview != null) {
			respondent = new Respondent(surveyId, respondentId);
		}
		return respondent;
	}

    /**
     * Same shape as getRespondentForAdmin, except that the loaded interview has its ended flag
     * cleared before the wrapper is built.
     */
    public static Respondent getRespondentForSurvey(long respondentId, long surveyId) throws SurveySystemException
	{
		SurveyProxy s = getBusinessSurvey(surveyId);
		com.bridalix.survey.business.Respondent interview = null;
		if( s !=null)
		{
			try
			{
				interview = RespondentManager.getRespondent(s, respondentId, true);
				if (interview != null)
				{
					// The ended flag is cleared every time this method finds an interview,
					// whatever its previous state.
					interview.setEnded(false);
				}
			} catch (Throwable th) {
				throw new SurveySystemException(th);
			}
		}
		Respondent respondent = null;
		if (interview != null) {
			respondent = new Respondent(surveyId, respondentId);
		}
		return respondent;
	}

	/**
	 * Returns a list of the Ids of the respondents who have responsed to the survey with the given Id
	 * @param user - the user requesting the list
	 * @param surveyId - the id of the survey
	 * @param includeIncompleteRespondents - specify true is you want to include incomplete records as well or false to only include complete records
	 * @return ArrayList of the ids for the respondents
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static ArrayList getRespondentIds(User user, long surveyId, boolean
			includeIncompleteRespondents) throws SurveySystemException, SurveySecurityException
	{
		// The security exception must stay caught before Throwable. It is reported as a security failure,
		// and every other failure as a system failure.
		try {
			return RespondentManager.getRespondentIds(user.getUserObject(), surveyId, includeIncompleteRespondents).getList();
		} catch (com.bridalix.survey.business.SurveySecurityException surveyEx) {
			throw new SurveySecurityException(surveyEx);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}


	/**
	 * Returns a Survey object that matches the given survey ID. Note that a security exception will occur if the user does not have sufficient
	 * permissions to view the specified survey.
	 * 
	 * @param user
	 *            The user to use in accessing the specified survey
	 * @param surveyId
	 *            The ID of the survey to load
	 * @return The survey object matching the specified ID
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static Survey getSurvey(User user, long surveyId) throws SurveySecurityException, SurveySystemException {
		// Both levels are queried before the read check. A failure in either lookup is therefore a
		// system error, even for a user who would have been denied.
		boolean readAccess = false;
		boolean writeAccess = false;
		try {
			readAccess = SurveyManager2.hasSurveyAccess(user.getUserObject(), surveyId, 1);
			writeAccess = SurveyManager2.hasSurveyAccess(user.getUserObject(), surveyId, 2);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}

		if (!readAccess) {
			throw new SurveySecurityException(StringTable.get(76390) + user.getLogin()
					+ StringTable.get(378170) + surveyId);
		}

		// The Survey gets level 2 when the write check passed, otherwise level 1. A user with
		// write access but no read access has already been rejected above.
		int permissions = 1;
		if (writeAccess) {
			permissions = 2;
		}

		// Create the object
		return new Survey(user.getUserObject(), surveyId, permissions);
	}

	/**
	 * Returns a Survey object that matches the given survey ID. If the survey Id key cannot be converted to a long then SurveyManager
	 * will try to find a matching SurveyKey. Note that a security exception will occur if the user does not have sufficient
	 * permissions to view the specified survey.
	 *
	 * @param user
	 *            The user to use in accessing the specified survey
	 * @param surveyKey
	 *            The Id Key of the survey to load, this could either be the SurveyId or Survey Key
	 * @return The survey object matching the specified ID or <code>null</code> if no matching survey key was found
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static Survey getSurvey(User user, String surveyKey) throws SurveySecurityException, SurveySystemException {
        // Any string that parses as a long is treated as an ID and is never looked up as a key, so
        // "42" loads survey 42. Other strings, including null, go to ResourceNameManager.getSurveyId.
        long surveyId;
        try
        {
            surveyId = Long.parseLong(surveyKey);
        }
		catch (Exception e)
		{
            surveyId = ResourceNameManager.getSurveyId(surveyKey);
            // A found ID of zero or below means no match, and yields null rather than an
            // exception.
            if( surveyId <= 0)
            {
				return null;
            }
		}

		return getSurvey(user, surveyId);
	}

	/**
	 * Returns the count of surveys which have been created between the two dates provided
	 * @param organisationId ID of organisation
	 * @param lower lowest range date
	 * @param upper upper range date
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static long getSurveysCreatedCount(long organisationId, long lower, long upper) throws SurveySystemException
	{
		// Any failure from the business call, checked or not, is rethrown as
		// SurveySystemException.
		try {
			return SurveyManager2.getSurveysCreatedCount(organisationId, lower, upper);
		} catch( Throwable th ) {
			throw new SurveySystemException( th );
		}
	}

	/**
	 * Returns the count of surveys created relative to the date provided
	 * @param organisationId ID of organisation
	 * @param lower range date
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static long getSurveysCreatedCount(long organisationId, long lower) throws SurveySystemException
	{
		try {
			return SurveyManager2.getSurveysCreatedCount( organisationId, lower );
		} catch( Throwable th ) {
			throw new SurveySystemException( th );
		}
	}

	/**
	 * Creates a folder with the given ID under the specified parent folder. Note that if the user does not have adequate access to create the
	 * specified folder a security exception will be thrown.
	 * 
	 * @param user
	 *            The user to use in creating the folder
	 * @param parentId
	 *            The ID of the parent folder that will contain the new folder
	 * @param name
	 *            The name of the new folder
	 * @param description
	 *            The description for the new folder
	 * @return The newly **created** folder
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static Folder createFolder(User user, long parentId, String name, String description)
			throws SurveySecurityException, SurveySystemException {
		SurveyFolder surveyFolder = null;
		try {
			// The new folder's ID is read from the returned folder. A security exception from
			// creation is reported as a security failure.
			surveyFolder = SurveyManager2.createSurveyFolder(
					user.getUserObject(), parentId, name, description, 0 );
			return (new Folder(user, surveyFolder.getFolderId()));
		} catch (com.bridalix.survey.business.SurveySecurityException surveyEx) {
			throw new SurveySecurityException(surveyEx);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Returns a newly created respondent for the given survey ID.
	 * 
	 * @param surveyId
	 *            The survey the respondent will be tied to
	 * @return The newly created respondent
	 * @throws LockException
	 *             Indicates that the survey was locked at the time of the operation
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static Respondent createRespondent(long surveyId) throws LockException,
			SurveySystemException {
		com.bridalix.survey.business.Respondent newInterview = null;
		// getBusinessSurvey sits outside the try, so its SurveySystemException propagates as is.
		// Failures in createRespondentForSurvey, including a null result, are wrapped.
		SurveyProxy s = getBusinessSurvey(surveyId);
		try {
			newInterview = RespondentManager.createRespondentForSurvey(s);
			return (new Respondent(surveyId, newInterview.getRespondentId()));
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Creates an new survey in the specified folder. Note that if the user does not have adequate access to create the specified survey a security
	 * exception will be thrown.
	 * 
	 * @param user
	 *            The user to use in creating the survey
	 * @param folderId
	 *            The ID of the parent folder that will contain the new survey
	 * @return The newly **created** Survey
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static Survey createSurvey(User user, long folderId) throws SurveySecurityException,
			SurveySystemException {
		SurveyProxy surveyObj = null;

		try {
			// The returned wrapper always gets level 2 and takes its ID from the created survey.
			surveyObj = SurveyManager2.createSurvey(
					user.getUserObject(), folderId, StringTable.get(258053),
					4);
			return (new Survey(user.getUserObject(), surveyObj.getSurveyId(),
					2));
		} catch (com.bridalix.survey.business.SurveySecurityException surveyEx) {
			throw new SurveySecurityException(surveyEx);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Deletes the specified folder if it does not contain any items. <strong>Use with caution</strong>.
	 * 
	 * @param user
	 *            The user attempting to delete the specified folder
	 * @param folderId
	 *            The ID of the folder to ultimately delete
	 * @throws IllegalArgumentException
	 *             Indicates that an invalid option was specified for the operation
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static void deleteFolder(User user, long folderId) throws IllegalArgumentException,
			SurveySecurityException, SurveySystemException {
		// IDs of zero or below are rejected before any permission lookup is made.
		if (folderId <= 0) {
			throw new IllegalArgumentException(StringTable.get(374978) + folderId);
		}

		boolean access = false;
		try {
			// Deletion is checked at level 0, not at the level 1 used by getFolder.
			access = SurveyManager2.hasFolderAccess(user.getUserObject(), folderId, 0);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}

		if (!access) {
			throw new SurveySecurityException(StringTable.get(76390) + user.getLogin()
					+ StringTable.get(375003) + folderId);
		}
		try
		{
			// The folder counts as empty only when it holds no surveys and no subfolders. Each case
			// has its own message.
			SurveyFolder folder = getBusinessFolder(folderId);
			if(folder.getSubFolders() != null && folder.getSubFolders().size() > 0)
			{
				throw new IllegalArgumentException(StringTable.get(375046) + folderId + StringTable.get(375054));
			}
			if(folder.getSurveys() != null && folder.getSurveys().size() > 0)
			{
				throw new IllegalArgumentException(StringTable.get(375046) + folderId + StringTable.get(375093));
			}

			// The folder is empty so lets remove it
			SurveyManager2.deleteSurveyFolder(user.getUserObject(), folderId);
		} catch (IllegalArgumentException iae) {
			throw iae;
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Deletes all respondents that have not yet completed the survey
	 * @param user
	 *            The user attempting to perform the respondent deletion
	 * @param surveyId
	 *            The ID of the survey to delete incomplete respondents for
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to perform the operation
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static void deleteIncompleteRespondents(User user, long surveyId)
			throws SurveySecurityException, SurveySystemException
	{
		try
		{
			// The survey is loaded as the system user, and only the deletion runs as the caller. A
			// security exception is reported as a security failure.
			SurveyProxy s = getBusinessSurvey(surveyId);
			RespondentManager.deleteIncompleteRespondents(user.getUserObject(), s);
		}
		catch (com.bridalix.survey.business.SurveySecurityException surveyEx)
		{
			throw new SurveySecurityException( surveyEx );
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Deletes the specified respondent from the system
	 * 
	 * @param user
	 *            The user attempting to perform the respondent deletion
	 * @param respondentId
	 *            The ID of the respondent to delete
	 * @param surveyId
	 *            The survey we are deleting the respondent for
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 */
	public static void deleteRespondent(User user, long respondentId, long surveyId)
			throws SurveySecurityException, SurveySystemException
	{
		try
		{
			// The survey is loaded as the system user, and the deletion itself runs with the
			// caller's user.
			SurveyProxy s = getBusinessSurvey(surveyId);
			RespondentManager.deleteRespondent(user.getUserObject(), s, respondentId);
		}
		catch (com.bridalix.survey.business.SurveySecurityException surveyEx)
		{
			throw new SurveySecurityException( surveyEx );
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Removes the respondent from the given survey from the cache system without deleting the respondent completely. This method is primarily
	 * used in cases where memory needs to be cleaned up after running large volumes of respondents through a survey.
	 * 
	 * @param user
	 *            The user attempting to perform the respondent deletion
	 * @param surveyId
	 *            The id of the survey to delete the respondent from cache for
	 * @param respondentId
	 *            The Id of the respondent to delete from cache
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static void deleteRespondentFromCache(User user, long surveyId, long respondentId)
			throws SurveySystemException
	{
		try
		{
			// The survey is loaded only so that an unknown or failing survey ID raises
			// SurveySystemException. The cache removal itself is keyed by respondent ID alone.
			getBusinessSurvey(surveyId);
			RespondentManager.evictRespondentFromCache( respondentId );
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Deletes all of the respondents from the specified survey.
	 * 
	 * @param user
	 *            The user attempting to perform the respondent deletion
	 * @param surveyId
	 *            The ID of the survey to delete respondents for
	 * @throws SurveySecurityException
	 *             Indicates that the user lacks adequate access rights to effect the deletion action
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static void deleteRespondents(User user, long surveyId)
			throws SurveySecurityException, SurveySystemException
	{
		try
		{
			SurveyProxy s = getBusinessSurvey(surveyId);
			RespondentManager.deleteAllRespondents(user.getUserObject(), s);
		}
		catch (com.bridalix.survey.business.SurveySecurityException surveyEx)
		{
			throw new SurveySecurityException( surveyEx );
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Deletes the specified survey from the system.
	 * 
	 * @param user
	 *            The user attempting to delete the specified survey
	 * @param surveyId
	 *            The ID of the survey to delete from the system
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to access the requested information
	 * @throws LockException
	 *             Indicates that a lock exception has occurred
	 * @throws RespondentsExistException
	 *             Indicates that the operation failed; respondents must be removed from the specified survey prior to deletion
	 */
	public static void deleteSurvey(User user, long surveyId) throws LockException,
			SurveySecurityException, RespondentsExistException, SurveySystemException {

		try {
			SurveyManager2.deleteSurvey( user.getUserObject(), surveyId );
		} catch (Throwable th) {
			PluginUtil.getExceptionToThrow( th );
		}
	}

	/**
	 * Removes a survey from cache if it has been loaded into cache.
	 * 
	 * @param surveyId
	 *            The ID of the survey to remove from cache
	 */
	public static void removeSurveyFromCache(long surveyId) {
		// There is no wrapping here: whatever removeSurvey throws reaches the caller unchanged.
		CacheManager.removeSurvey( surveyId );
	}

	/**
	 * Save the respondent data
	 * @param respondentId
	 *            The ID of the respondent to store
	 * @param surveyId
	 *            The ID of the survey the respondent belongs to
	 */
	public static void storeRespondent(long respondentId, long surveyId) throws SurveySystemException
	{
		try
		{
			// No user is involved. The survey is loaded as the system user, and every failure is
			// reported as a system failure.
			SurveyProxy s = getBusinessSurvey(surveyId);
			RespondentManager.storeLiveRespondent(s, respondentId);
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Updates the specified survey
	 * @param user
	 *            The user performing the update
	 * @param surveyId
	 *            The ID of the survey to update
	 * @throws SurveySecurityException
	 *             Indicates that the user did not have sufficient privileges to perform the operation
	 * @throws SurveySystemException
	 *             Indicates that a system error occurred during the operation
	 */
	public static void updateSurvey(User user, long surveyId) throws SurveySystemException, SurveySecurityException {
		try
		{
			SurveyProxy s = getBusinessSurvey(surveyId);
			// The update runs with the caller's user. A security exception is reported as a
			// security failure.
			SurveyManager2.updateSurvey(user.getUserObject(), s);
		}
		catch (com.bridalix.survey.business.SurveySecurityException surveyEx)
		{
			throw new SurveySecurityException(surveyEx);
		}
		catch (Throwable th)
		{
			throw new SurveySystemException(th);
		}
	}

	/**
	 * Loads as the system user from SystemGlobals, not as the caller, so callers must do their own
	 * permission check first, as getFolder and deleteFolder do.
	 */
	protected static SurveyFolder getBusinessFolder(long folderId) throws SurveySystemException
	{
		SurveyFolder folder = null;
		try
		{
			folder = SurveyManager2.getSurveyFolder(SystemGlobals.getSystemUser(), folderId);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
		return folder;
	}

	/**
	 * Same system-user lookup, for surveys. The result is returned as is.
	 */
	protected static SurveyProxy getBusinessSurvey(long surveyId) throws SurveySystemException
	{
		SurveyProxy s = null;

		try
		{
			s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
		return s;
	}

	/**
	 * Uses the given business user instead of the system user. SurveySection loads its data through
	 * this overload.
	 */
	protected static SurveyProxy getBusinessSurvey(User2 user, long surveyId) throws SurveySystemException
	{
		SurveyProxy s = null;

		try
		{
			s = SurveyManager2.getSurvey(user, surveyId);
		} catch (Throwable th) {
			throw new SurveySystemException(th);
		}
		return s;
	}

	/**
	 * There is one database, so dbName selects nothing: the same lookup as the two-argument form.
	 */
	protected static SurveyProxy getBusinessSurvey(User2 user, long surveyId, String dbName) throws SurveySystemException
	{
		return getBusinessSurvey(user, surveyId);
	}

}
