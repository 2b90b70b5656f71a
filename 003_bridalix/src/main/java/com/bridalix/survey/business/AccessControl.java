package com.bridalix.survey.business;

import com.bridalix.survey.database.UserDB;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.api.User;
import com.bridalix.survey.plugin.interfaces.IUserFeatureAccess;
import com.bridalix.survey.util.LongList;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

/**
 * <p>
 * The AccessControl provides general and specific static methods for restricting access to users based on
 * their permissions on various resources.
 */
public class AccessControl
{
	/**
	 * The interface's class name is the key used to look plugins up.
	 */
	private static final String USER_FEATURE_ACCESS_CLASS = IUserFeatureAccess.class.getName();
	
	/**
	 * Determines whether the specified user has the specified (type of) access to the specified resource.
	 *
	 * @param user 			The user to check access for.
	 * @param resourceType	The type of the resource this user is seeking access to.
	 * @param resourceId	The id of the resource this user is seeking access to.
	 * @param recordType	The type of access the user needs to the resource.
	 * @return True if user has the specified access to the resource, or false otherwise.
	 */
	public static boolean hasAccess( User2 user, int resourceType, long resourceId, int recordType )
	{
		// Null users are denied before the super-user check, which would otherwise dereference the
		// user.
		if ( user == null )
			return false;
		
		// Special case: system administrator users can do everything
		
		if( isSuperUser( user ))
			return true;

		// Special case: access types 1 and 8 are always granted on folder resource -2

		if( resourceId == -2L && resourceType == 2 && ( recordType == 1 || recordType == 8 ))
			return true;
			
		// No permission record means no access. A record holding permission 0 grants every access
		// type; otherwise recordType itself must be held.
		ResourcePermissions resources = user.findResource( resourceType, resourceId );

		if ( resources == null )
			return false;

		// Return whether the user has overall access, or permission to the specified resource type

		if ( resources.hasPermission( 0 ))
			return true;
		else if ( !resources.hasPermission( recordType ))
			return false;
		else
			return true;
	}

	/**
	 * Checks that the specified user has the specified (type of) access to the specified resource.
	 *
	 * @param user 			The user to check access for.
	 * @param resourceType	The type of the resource this user is seeking access to.
	 * @param resourceId	The id of the resource this user is seeking access to.
	 * @param recordType	The type of access the user needs to the resource.
	 * @throws SurveySecurityException The user is not authorized to access this resource in this way
	 */
	public static void checkAccess( User2 user, int resourceType, long resourceId, int recordType )
		throws SurveySecurityException
	{
		// Same rules as hasAccess, but throws instead of returning false.
		if ( !hasAccess( user, resourceType, resourceId, recordType ))
			throw new SurveySecurityException();
	}
	
	/**
	 * Checks if a user is super user, otherwise a security exception is thrown.
	 *
	 * @param user The user to check.
	 * @throws SurveySecurityException If the user is not a super user
	 */
	public static void checkSuperUser( User2 user ) throws SurveySecurityException
	{
		if ( !AccessControl.isSuperUser( user ))
			throw new SurveySecurityException();
	}

	/**
	 * Check if user is System Admin. 
	 *
	 * @param user The user object to control.
	 * @return The boolean result.
	 */
	public static boolean isSuperUser( User2 user )
	{
		// A super user holds a record for resource type 0, id 0. The user must not be null.
		if ( user.findResource( 0, 0L ) != null )
			return true;
		
		return false;
	}

	/**
	 * Make sure there is a user in the session, otherwise a SurveySecurityException is thrown.
	 *
	 * @param session The HttpSession to control.
	 * @throws SurveySecurityException If the user is not logged in
	 */
	public static void checkLoggedIn( HttpSession session )
		throws SurveySecurityException
	{
		// The session must hold a User2 under "USER"; any other type fails the cast.
		User2 user = (User2)session.getAttribute( "USER" );
		if ( user == null )
			throw new SurveySecurityException();
	}

	/**
	 * The listAccessibleResourceIds method determines which resources a user has access to
	 * of a given resource type, and at a given access level
	 */
	public static ArrayList listAccessibleResourceIds( User2 user, int resourceType, int accessLevel )
	{
		// Type 10 is looked up as type 3. Permission 0 counts as any access level. Ids are Long
		// objects in the order of the user's records, duplicates kept.
		int actualResourceType = resourceType;
		if ( resourceType == 10 )
			actualResourceType = 3;
		
		ArrayList resources = user.getResources();
		ArrayList resourceIds = new ArrayList( 5 );
		
		for ( int i=0; i < resources.size(); i++ )
		{
			ResourcePermissions r = (ResourcePermissions)resources.get(i);
			if ( r.getResourceType() == actualResourceType )
			{
				if ( r.hasPermission( 0 ) ||
					 r.hasPermission( accessLevel ) )
				{
					resourceIds.add( new Long( r.getResourceId() ) );
				}
			}
		}
		
		return resourceIds;
	}

	/**
	* Returns a list of all users who have access to a specified resource.
	* 
	* @param resourceType The type of the resource to find users for
	* @param resourceId The id of the resource to find users for
	* @param prog The running activity counter (count/current row)
	* @return The list of users.
	* @throws ActivityException If thread is interrupted, or if error.
	**/
	public static ArrayList loadUserSurveys( int resourceType, long resourceId, ActivityProgressCounter prog ) throws ActivityException
	{
		// Users whose lookup throws SurveySecurityException are left out. complete() runs even when
		// no ids are found.
		ArrayList users = new ArrayList();
		
		// get a list of users' ids for internal use
		
		UserDB userDB = new UserDB();
		
		LongList ids = userDB.listUserIds( null, resourceId, resourceType );

		int counter = 0;
		int progress = 25;

		// counter is still 0, so the total is set only for a non-empty id list.
		if ( counter < ids.size() )
			prog.setStepCount( ids.size() );
		
		for ( int i=0; i < ids.size(); i++ )
		{
			try
			{
				// get user information for internal use
				
				User2 user = UserManager.getUserById( SystemGlobals.getSystemUser(), ids.get(i).longValue() );	
				
				// Updates fall at positions 25, 50 and so on, and are skipped when the user at
				// that position fails to load; the count still advances for skipped users.
				users.add( user );
				
				// Update ActivityCounter if it's time
				
				if ( counter > 0 && counter % progress == 0 )
					prog.step();
			}
			catch ( SurveySecurityException e )
			{
				// the user is skipped
			}
			
			counter++;
		}
		
		prog.complete();
		
		return users;
	}
	
	/**
	* Revokes all access that the specified user has on a given resource. 
	* If the resource is a folder, and if recursive is true, the permissions will also be revoked 
	* on all surveys that reside directly under the folder, and all subfolders below the folder will
	* be processed similarly.<p>
	* 
	* @param user The user to revoke access from
	* @param resourceType The resource type to revoke access for
	* @param resourceId The id of the resource type to revoke access for
	* @param recursive A flag indicating whether permissions will also be revoked from all
	*  surveys and  subfolders (and their sub-items).
	* @return True if the user had access to the resource, false otherwise.
	*/
	public static boolean revokeAccess( User2 user, int resourceType, long resourceId, boolean recursive )
	{	
		// Nothing is revoked, and no recursion happens, unless the user holds a record on this
		// resource itself. The same rule applies to each subfolder, so a subfolder without its own
		// record is skipped together with everything below it.
		ResourcePermissions resources = user.findResource( resourceType, resourceId );
		
		if ( resources != null )
		{
			if ( recursive && resourceType == 2 )
			{
				// Recursively delete accesses on the surveys under the current folder
				
				SurveyFolder folder = SurveyManager2.getSurveyFolder( SystemGlobals.getSystemUser(), resourceId );
								
				ArrayList surveys = folder.getSurveys();
				for( int i=0; surveys != null && i < surveys.size(); i++ )
				{
					ListItem survey = (ListItem)surveys.get( i );
					
					// The survey's Integer attribute picks the resource type: 0 gives 3, any other
					// value gives 11.
					ResourcePermissions surveyResources = user.findResource(
						((Integer)survey.getAttribute()).intValue() == 0 ? 3 : 11, survey.getListItemId() );
					
					if( surveyResources != null )
						user.removeResource( surveyResources.getTimestamp() );
				}
			
				ArrayList subFolders = folder.getSubFolders();
				for ( int i=0; subFolders != null && i < subFolders.size(); i++ )
				{
					ListItem subfolder = (ListItem)subFolders.get( i );
					if( subfolder != null )
						AccessControl.revokeAccess( user, resourceType, subfolder.getListItemId(), true );
				}
			}
			
			// The folder's own record is removed only after its contents.
			user.removeResource( resources.getTimestamp() );
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Revokes the access fromUser has on the specified resource and, if that succeeded,
	 * updates the users through the UserManager.
	 * 
	 * @param toUser The first user passed on to the UserManager.
	 * @param fromUser The user to revoke access from. 
	 * @param resourceType The resource type to revoke access rights for
	 * @param resourceId The id of the resource type to revoke access rights for
	 * @param recursive	A flag indicating whether permissions will also be revoked from all 
	 * surveys and  subfolders (and their sub-items).
	 * @param grantedBy The id of the user who is granting permission.
	 */
	public static boolean copyAccess( User2 toUser, User2 fromUser, int resourceType, long resourceId, 
									  boolean recursive, long grantedBy )
	{
		// fromUser loses access first; the UserManager update runs only if that revocation found a
		// record, and the result reports just that.
		boolean success = AccessControl.revokeAccess( fromUser, resourceType, resourceId, recursive );
		
		if ( success )
		{
			UserManager.updateUser( toUser, fromUser, true, grantedBy );
		}
		
		return success;
	}
        
        /**
        * Check whether the first plugin that implements the user feature access interface allows the user access.
        * @param currentUser a user.
        * @param featureId a feature id.
        * @return <code>true</code> if the feature is accessible for the user.
        */
        public static boolean hasPluginFeatureAccess( User2 currentUser, int featureId )
        {
            // Only the first plugin found is asked. With no plugin, or a null first entry, access
            // is granted.
            ArrayList <IUserFeatureAccess> plugins = PluginManager.getPluginsByInterface(USER_FEATURE_ACCESS_CLASS);
            if(plugins == null || plugins.size() == 0)
                return true;
            IUserFeatureAccess plugin = plugins.get(0);
            if(plugin == null)
                return true;
            return plugin.hasFeatureAccess(new User(currentUser),featureId);
        }
}
