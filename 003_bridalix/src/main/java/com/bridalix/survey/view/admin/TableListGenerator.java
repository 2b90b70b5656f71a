/*
 * Builds the TableBean row lists that the admin screens render, one public static method per
 * screen or list. Each method asks a business manager (surveys, users, invitations, reports,
 * panels, hosts, plugins, cluster, tasks) for data, then fills TableRowBean columns with display
 * text and parameters with ids, flags or URLs that the view reads back. The methods share no
 * mutable state: the static fields are a logger and fixed length and row limits. Private helpers
 * build user rows, decode question and validator type codes, and copy request values into table
 * attributes. The rowSwitch and rowSwitch2 flags carry per-row state such as access, validity or
 * highlighting.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.PipingValidator;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ScheduledTask;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.UploadedFile2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.User3;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.contextguide.ContextGuideManager;
import com.bridalix.survey.business.contextguide.GuideItem;
import com.bridalix.survey.business.contextguide.History;
import com.bridalix.survey.business.contextguide.HistoryEntry;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationList;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.database.InviteeDao;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.business.invitation.InviteeFilter;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportFileManager;
import com.bridalix.survey.business.report.ReportFilter;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.database.RespondentDB;
import com.bridalix.survey.panel.Panel2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeGroup;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.panel.PanelistBean;
import com.bridalix.survey.panel.PanelistBeanList;
import com.bridalix.survey.panel.PanelistSurveyParticipation;
import com.bridalix.survey.panel.PanelistSurveyParticipationList;
import com.bridalix.survey.panel.SampleDefinitionInfo;
import com.bridalix.survey.panel.SampleDefinitionInfoList;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReport;
import com.bridalix.survey.reportportal.ReportPortal;
import com.bridalix.survey.reportportal.ReportPortalItem;
import com.bridalix.survey.reportportal.ReportPortalItemList;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.reportportal.ResourceBeanList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;
import org.devlib.schmidt.imageinfo.ImageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.jgroups.stack.IpAddress;

/**
 * Holds only static members, and no method keeps state between calls; a new TableBean is built and
 * returned on each call.
 */
public class TableListGenerator 
{
	/**
	 * Used for warnings that do not go through Utilities.logError: an image stream that cannot be
	 * closed and a translation without a translator object.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.TableListGenerator");
	/**
	 * getHosts pads its table with placeholder rows up to this count; for example 3 real hosts get
	 * 13 padding rows indexed 3 to 15.
	 */
	private static final int MIN_ROWS = 16;
	
	// -------------------- CHANGE HISTORY TABLE -------------------------
	
	public static TableBean getChangeHistory(User2 currentUser, String subscreenType, String columnKey, long answerId, String viewedColumnName, boolean showScriptRow)
	{
		// The viewing user's language drives every message lookup below, including the label for a
		// special user and the unknown-user fallback.
		User3 currentPrefs = currentUser.getPreferences();
		String language = currentPrefs.getLanguage();
		// The guide is fetched by screen type and answer id, then narrowed to one column by
		// columnKey; a missing column gives a null item, which is handled next.
		GuideItem columnGuide = ContextGuideManager.getContextGuide(subscreenType, answerId).getItem(columnKey);
		TableBean returnBean = null;
		String rowType, userName;
		
		// Both early returns still call setTableAttributes, so the view gets the same title and
		// attributes whether or not any history exists.
		if (columnGuide == null)
		{
			// Could not load the change history
			returnBean = getMessageTable("contextGuide.details.failedToLoad", currentPrefs.getLanguage());
			setTableAttributes(returnBean, viewedColumnName, subscreenType, columnKey, answerId, showScriptRow);
		
			return returnBean;
		}
		
		History changeHistory = columnGuide.getHistory();
		
		if ((changeHistory == null) || (changeHistory.size() == 0))
		{
			// There are no changes
			returnBean = getMessageTable("contextGuide.details.noChanges", currentPrefs.getLanguage());
			setTableAttributes(returnBean, viewedColumnName, subscreenType, columnKey, answerId, showScriptRow);
		
			return returnBean;
		}
		
		returnBean = new TableBean();
			
		// Each history entry becomes one row: column1 holds the timestamp in the user's short date
		// and time format, column2 the login of the user who made the change, column3 the text of
		// the change.
		for (int i = 0; i < changeHistory.size(); i++)
		{
			TableRowBean row = new TableRowBean();
			HistoryEntry entry = changeHistory.getEntry(i);			
			
			// The entry timestamp is passed straight to Date, so it is read as milliseconds since
			// the epoch; the formatter is built again for each row from the user's settings.
			row.setColumn1(Utilities.getDateFormat(currentUser, SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(new Date(entry.getTimestamp())));  // date

			rowType = " - ";
			userName = null;
			long userId = entry.getUserId();
			// Special ids are turned into users by createSpecialUser rather than by a lookup. The
			// long id goes through a string into Integer.parseInt, so it has to fit in an int.
			if (UserManager.isSpecialUserId(userId))
			{
				// This is an ID for a special user
				userName = UserManager.createSpecialUser(Integer.parseInt("" + userId), language).getLogin();
			}
			else
			{
				// Ordinary users are looked up with the system user's rights, not currentUser's. A
				// PersistenceException gives the localized unknown text, so one missing user does
				// not stop the table from being built.
				User2 systemUser = SystemGlobals.getSystemUser();
                try {
                    userName = UserManager.getUserById(systemUser, userId).getLogin(); // add the submitting user's login
                    
                } 
                catch (PersistenceException e) {
                    userName = Util.getEncodedMessage("global.unknown",language); 
                }
			}
			row.setColumn2(userName); 

		    
			rowType = null;
			String old_answer = entry.getDescription();
			String old_answer_values = entry.getRemark();    
			// A non-empty description is used as a message key and formatted with the remark.
			// Otherwise the key is built from the status; for example status 3 gives the key
			// contextGuide.details.3.
			if (!Utilities.isNullOrEmpty(old_answer)) {
		        rowType = Utilities.getMessage(old_answer, old_answer_values,currentPrefs.getLanguage());
		    } else{
		    	rowType = Utilities.getMessage("contextGuide.details."+entry.getStatus(),currentPrefs.getLanguage());
		    }
			row.setColumn3(rowType);  // item changed
			
			returnBean.add(row);
		}
		
		// Keeps the table from being empty: if the loop added no rows, the no-changes message
		// table replaces it.
		if (returnBean.size() == 0)
		{
			returnBean = getMessageTable("contextGuide.details.noChanges", currentPrefs.getLanguage());
		}
				
		// Copies viewedColumnName into the title and subscreenType, columnKey, answerId and
		// showScriptRow into attributes 1 to 4, so the view can repeat the request.
		setTableAttributes(returnBean, viewedColumnName, subscreenType, columnKey, answerId, showScriptRow);
		
		return returnBean;
	}

	// -------------------- SUBFOLDER LIST (DHTML) -------------------------
	
	public static TableBean getSubFolders(User2 currentUser, long folderId)
	{
		ArrayList subItems = SurveyManager2.getSurveyFolder(currentUser, folderId).getSubFolders();
		// When this setting is on, rows the user cannot reach are left out; when it is off they
		// are kept with rowSwitch false so the view can show them disabled.
		boolean showBasedOnAccess = SystemGlobals.getHideSurveysIfNoAccess();
		User3 currentPrefs =  currentUser.getPreferences();
		String language = currentPrefs.getLanguage();
				
		TableBean returnBean = new TableBean();
		
		if ((subItems == null) || (subItems.size() == 0))
		{
			return returnBean;
		}
		
		TableRowBean row;
		ListItem subFolder;
		long subFolderId;
		String subFolderName;
		boolean rowSwitch;
		ResourcePermissions resPerm;
		
		// Access to the parent folder enables every sub-folder row without the per-folder lookups
		// below.
		boolean hasAccess = SurveyManager2.hasFolderAccess(currentUser, folderId, 0);
		
		for (int i = 0; i < subItems.size(); i++)
		{
			subFolder = (ListItem) subItems.get(i);
			
			subFolderId = subFolder.getListItemId();
			subFolderName = subFolder.getListItemName();
			
			rowSwitch = hasAccess;
			
			if (!hasAccess)
			{
				// Check if we have access to this folder at least
				resPerm = currentUser.findResource(2, subFolderId);
				
				if (resPerm != null)
				{
					// A sub-folder counts as accessible when its permission entry has bit 0 or bit
					// 1 set. For example, with the parent denied and hiding on, three sub-folders
					// of which one has bit 1 give a single row.
					if (resPerm.hasPermission(0) || resPerm.hasPermission(1))
					{
						rowSwitch = true;
					}
				}
			}
			
			if (rowSwitch || !showBasedOnAccess)
			{
				row = new TableRowBean();
				
				row.setColumn1(subFolderName);
				row.setColumn2(Utilities.getMessage("button.delete", language));
				row.setParameter1(subFolderId + "");
				row.setRowSwitch(rowSwitch);
			
				returnBean.add(row);
			}
		}
		
		if (returnBean.size() == 0)
		{
			returnBean = getMessageTable("folder.noSubFolders", language);
		}
		
		return returnBean;
	}

	
	// -------------------- SURVEY LIST (DHTML) -------------------------
	
	public static TableBean getSurveyList(User2 currentUser, long folderId, int listType)
	{
		TableBean returnBean = null;
		String language = null;
		ListItem survey;
		ResourcePermissions resPerm = null;
		TableRowBean row=null;
		User3 userPrefs =null;
		String surveyName=null;
		boolean	rowSwitch;
		long surveyId;
		// accessType is the resource type passed to findResource for per-survey permissions; the
		// poll list switches it below.
		int accessType = 3;	// Default for survey lists
		
		if (listType == 2)
		{
			// Poll list
			accessType = 11;
		}
				
		ArrayList surveys = SurveyManager2.getSurveyFolder(currentUser, folderId).getSurveys();
		returnBean = new TableBean();
		
		userPrefs =  currentUser.getPreferences();
		language = userPrefs.getLanguage();
		boolean showBasedOnAccess = SystemGlobals.getHideSurveysIfNoAccess();
		
		if ((surveys == null) || (surveys.size() == 0) ||(currentUser == null) )
		{
			return returnBean;
		}
		
		boolean hasAccess = SurveyManager2.hasFolderAccess(currentUser, folderId, 0);
				
		for (int i = 0; i<surveys.size(); i++)
		{
			survey = (ListItem) surveys.get(i);
			
			// Items of other types are skipped before any access check, so they never show up, not
			// even as disabled rows.
			if (!isSurveyOfType(survey, listType))
			{
				// This survey is not of the required type
				continue;
			}
			
			surveyId = survey.getListItemId();
			surveyName = survey.getListItemName();
			
			rowSwitch = hasAccess;
			
			if (!hasAccess)
			{
				resPerm = currentUser.findResource(accessType, surveyId);
				
				if (resPerm != null)
				{
					if (resPerm.hasPermission(0) || resPerm.hasPermission(1))
					{
						rowSwitch = true;
					}
				}
			}
			
			// rowSwitch becomes the row's enabled flag; the row is kept when it is enabled or when
			// hiding by access is turned off.
			if (rowSwitch || !showBasedOnAccess)
			{
				row = new TableRowBean();
				row.setColumn1(surveyName);
				row.setColumn2(Utilities.getMessage("button.copy", language));
				row.setColumn3(Utilities.getMessage("global.export", language));
				row.setColumn4(Utilities.getMessage("button.rename", language));
				row.setColumn5(Utilities.getMessage("button.delete", language));
				row.setParameter1(surveyId + "");
				row.setRowSwitch(rowSwitch);
				returnBean.add(row);
			}
		}
	
		return returnBean;
	}
	
	/**
	 * Matches a folder item against a list type by reading the item's attribute as an Integer. A
	 * null attribute matches only listType 0. Otherwise the values must be equal: attribute 2 with
	 * listType 2 gives true, and null with listType 2 gives false. An attribute of any other class
	 * throws ClassCastException at the cast.
	 */
	private static boolean isSurveyOfType(ListItem item, int listType)
	{
		Integer type = (Integer) item.getAttribute();
		
		if ((type == null) && (listType == 0))
		{
			// A null value means the survey has not been assigned a type yet; it is treated as a survey
			return true;
		}
		
		if (type == null)
		{
			return false;
		}
		
		if (type.intValue() == listType)
		{
			// The survey is of the correct type
			return true;
		}
		
		return false;
	}
	
	// ----------------- User list ----------------------------- 

	public static TableBean getUserList(User2 currentUser, String searchString, boolean searchCacheOnly, int startRow, int rows)
	{
		TableBean userList = new TableBean();
		// Super users see the whole login cache and the paged list; other users get maps and lists
		// scoped to them by UserManager.
		boolean showAll = (AccessControl.isSuperUser(currentUser)) ;
		ArrayList users	= null;
		HashMap loginCache = null;
				
		if (searchCacheOnly)
		{
			loginCache = new HashMap();
						
			if (showAll)
			{
				loginCache = UserManager.getLoginCache();
			}
			else
			{
				loginCache = UserManager.getLoginMapForList(currentUser);
			}
			
			User2 user;
			Long userId;
			String userLogin, userName;
			// The keys of the cache map are read as Long user ids, and each user is loaded again
			// with currentUser's rights. Rows follow the map's iteration order, and on this path
			// every cached entry is listed, not just one page.
			Iterator ite	= loginCache.keySet().iterator();
			while (ite.hasNext())
			{
				userId = (Long) ite.next();
				user = UserManager.getUserById(currentUser, userId.longValue());
				
				userLogin = user.getLogin();
				userName = user.getUserName();
				
				userList.add(createUserRow(userLogin, userName, userId.longValue(), startRow));
			}
		
			return userList;
		}
		else
		{ 
			// Use the "other" navigation method
		
			if (!Utilities.isNullOrEmpty(searchString))
			{
				// Use the search
				
				users = UserManager.searchUsers(currentUser, searchString);
				
				ListItem item;
				String userName;
				long userId;
				
				for (int i = 0; i < users.size(); i++)
				{
					item = (ListItem) users.get(i);
					
					userName = item.getListItemName();
					userId = item.getListItemId();
					
					// In search results the ListItem name is the login and its attribute is the
					// display name, cast to String.
					userList.add(createUserRow(userName, (String) item.getAttribute(), userId, startRow));
				}
				
				return userList;
			}
			else
			{
				if (showAll)
				{
					// Use the administrator's navigation method
					
					users = UserManager.getUserListPage(currentUser, startRow, rows);
				}
				else
				{
					// Use the default navigation method
					
					users	= UserManager.getUserListItems(currentUser);
				}
			}
		}
		
		ListItem item;
		String userName;
		long userId;
		
		// Shared loop for the paged and the default list paths; the item layout is the same as for
		// search results.
		for (int i = 0; i < users.size(); i++)
		{
			item = (ListItem) users.get(i);
			
			userName = item.getListItemName();
			userId = item.getListItemId();
			
			userList.add(createUserRow(userName ,(String) item.getAttribute(), userId, startRow));
		}
		
		return userList;
	}
	
	/**
	 * Builds one user row: login and name in columns 1 and 2, id in parameter1, the logged-in
	 * state as "true" or "false" in parameter2, fromItem in parameter4. parameter3 is "true" only
	 * when the user has a panel whose attribute cursor is above 0. The panel owner is loaded with
	 * the system user's rights.
	 */
	private static TableRowBean createUserRow(String userLogin, String userName, long userId, int fromItem)
	{
		TableRowBean row = new TableRowBean();
		row.setColumn1(userLogin);
		row.setColumn2(userName);
		row.setParameter4(fromItem + "");
		row.setParameter1(userId + "");
		row.setParameter2(UserManager.isLoggedIn(userId) + "");
		
		// check if panel created for this user
		if (PanelManager.getInstance().isPanelCreated(userId))
		{
			User2 user = UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
			Panel2 panel = PanelManager.getInstance().getUserPanel(user);
			row.setParameter3((panel.getAttributeCursor() > 0) + "");
		}
		else
		{
			row.setParameter3("false");			
		}
		
		row.setRowSwitch(true);
		return row;
	}
	
	// allPerms collects all permission types that are present in the listed permissions.
	public static TableBean getResourcePermissions(User2 currentUser, User2 viewedUser, BitSet allPerms)
	{		
		User3 userPrefs =  currentUser.getPreferences();
		String language = userPrefs.getLanguage();		
		TableBean returnBean = new TableBean();
		ArrayList resPermList = viewedUser.getResources();
		
		// Sort resPermList by resource type
		Collections.sort(resPermList, new ResourceTypeComparator());
		
		int resourceType;
		long resourceId;
		ResourcePermissions resPerm;
		TableRowBean row;
		
		String resourceName;
		boolean hasAccess = false;
		boolean hasAccess_full = false;

		for (int i = 0; i < resPermList.size(); i++)
		{
			row = new TableRowBean();
			resPerm = (ResourcePermissions) resPermList.get(i);
			resourceId = resPerm.getResourceId();
			resourceType = resPerm.getResourceType();			

			row.setParameter1(resPerm.getTimestamp() + "");
			row.setParameter2(resourceId + "");
			row.setParameter3(resourceType + "");
			
			// The editing user may have no access to resources that the edited user has permissions for,
			// so check if the editing user has access to the particular survey/report/folder etc.
			
			try
			{	
				// Checks the editing user's own access by type: 3 and 11 through survey access, 2
				// through folder access, 4 through access to the report's survey, and any other
				// type through AccessControl.checkAccess, which reports denial by throwing. Every
				// branch gives both flags the same value.
				if(resourceType == 3 || resourceType == 11){
					hasAccess = hasAccess_full = SurveyManager2.hasSurveyAccess(currentUser, resourceId, 0);
				}else if(resourceType == 2){
					hasAccess = hasAccess_full = SurveyManager2.hasFolderAccess(currentUser, resourceId, 0);
				}else if(resourceType == 4){
					hasAccess = hasAccess_full = SurveyManager2.hasSurveyAccess(currentUser, ReportManager.getReport(currentUser, resourceId, 0).getSurveyId(), 0);
				}else{
					AccessControl.checkAccess(currentUser, resourceType, resourceId, 0);
					hasAccess = true;
					hasAccess_full = true;
				}
				
			}
			catch (SurveySecurityException e)
			{
				hasAccess = false;
				hasAccess_full = false;
			}
			
			resourceName = ResourceNameManager.getResourceName(resourceType, resourceId);
			
			if (resourceName == null)
			{
				resourceName = "";
			}
			else if (resourceName.length() > 40)
			{
				// Long names are cut for display: a 45-character name becomes its first 40
				// characters plus "..", 42 characters in all.
				resourceName = resourceName.substring(0, 40) + "..";
			}						
			
			row.setColumn1(resourceName);
			row.setColumn2(ActionUtil.getResourceTypeName(resourceType, language));			
			row.setColumn3(ActionUtil.describePermissions(resPerm, language));  // permission types column
			
			allPerms.or(resPerm.getPermissions());
			
			// Types 0 and 1 never get an edit link, whatever the access; column4 then shows "-".
			if (hasAccess && (resourceType > 0) && (resourceType != 1))
			{
				row.setColumn4(Utilities.getMessage("permissionList.edit", language)); // link
			}
			else
			{
				row.setColumn4("-");
			}
			
			// Type 0 rows are disabled even when the editing user has access. rowSwitch2 keeps the
			// access result for every type.
			if (resourceType == 0)
			{
				row.setRowSwitch(false);
			}
			else
			{
				row.setRowSwitch(hasAccess); // Row switch=false means the row title has no edit link
			}
			
			row.setRowSwitch2(hasAccess_full);
			
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	/**
	 * Builds a fixed table of nine resource counts in order: dropdowns, invitee lists, question
	 * libraries, headers, footers, CSS files, images, templates and uploaded files. Each row holds
	 * the localized label, the count as text, an action name in parameter1 and an icon path in
	 * parameter2, which the view uses for the link and image.
	 */
	public static TableBean getResourceCounts(User2 user)
	{
		User3 userPrefs = user.getPreferences();
		String language = userPrefs.getLanguage();
		long userId = user.getUserId();
		
		TableBean returnBean = new TableBean();
																
		// Dropdowns
		
		int dropdownCount = ResourceManager.getInstance().getDropdownCount(user, 1);
		TableRowBean dropdownsRow = new TableRowBean();
												
		dropdownsRow.setColumn1(Utilities.getMessage("resources.dropdowns", language));
		dropdownsRow.setColumn2("" + dropdownCount);
		dropdownsRow.setParameter1("viewDropdownResources");
		dropdownsRow.setParameter2("images/medium/box_content/dropdown_16_16.gif");
		
		returnBean.add(dropdownsRow);
		
		// Invitee Lists
		
		int inviteeListCount = ResourceManager.getInstance().getInviteeListCount(user, 1);
		TableRowBean inviteeListsRow = new TableRowBean();
												
		inviteeListsRow.setColumn1(Utilities.getMessage("resources.inviteeLists", language));
		inviteeListsRow.setColumn2("" + inviteeListCount);
		inviteeListsRow.setParameter1("viewInviteeListResources");
		inviteeListsRow.setParameter2("images/medium/box_content/invitee_list_16_16.gif");
		
		returnBean.add(inviteeListsRow);
		
		// Question libraries
		
		int questionLibCount = ResourceManager.getInstance().getAccessibleSurveyCount(user, 1);
		TableRowBean questionLibRow = new TableRowBean();
												
		questionLibRow.setColumn1(Utilities.getMessage("resources.questionLibraries", language));
		questionLibRow.setColumn2("" + questionLibCount);
		questionLibRow.setParameter1("viewQuestionLibraryResources");
		questionLibRow.setParameter2("images/medium/box_content/question_library_16_16.gif");
		
		returnBean.add(questionLibRow);
								
		// Headers
		
		int headerCount = ResourceManager.getInstance().getHeaderCount(user, 1);
		TableRowBean headerRow = new TableRowBean();
												
		headerRow.setColumn1(Utilities.getMessage("resources.headers", language));
		headerRow.setColumn2("" + headerCount);
		headerRow.setParameter1("viewHeaderResources");
		headerRow.setParameter2("images/medium/box_content/header_footer_16_16.gif");
		
		returnBean.add(headerRow);
		
		// Footers
		
		int footerCount = ResourceManager.getInstance().getFooterCount(user, 1);
		TableRowBean footerRow = new TableRowBean();
												
		footerRow.setColumn1(Utilities.getMessage("resources.footers", language));
		footerRow.setColumn2("" + footerCount);
		footerRow.setParameter1("viewFooterResources");
		footerRow.setParameter2("images/medium/box_content/header_footer_16_16.gif");
		
		returnBean.add(footerRow);
				
		// CSS files
		
		UploadedFile2[] commonCssFiles = FileManager.listCommonCssFiles();
		UploadedFile2[] ownedCssFiles = FileManager.listCssFiles(userId);
		
		// File counts add the shared files to the user's own; 4 common CSS files and 2 owned ones
		// show "6". Both arrays are dereferenced, so FileManager has to return arrays, not null.
		int cssFileCount = commonCssFiles.length + ownedCssFiles.length;
		TableRowBean cssRow = new TableRowBean();
														
		cssRow.setColumn1(Utilities.getMessage("resources.cssFiles", language));
		cssRow.setColumn2("" + cssFileCount);
		cssRow.setParameter1("viewCSSResources");
		cssRow.setParameter2("images/medium/box_content/css_file_16_16.gif");
		
		returnBean.add(cssRow);
		
		// Images
		
		UploadedFile2[] commonImages = FileManager.listCommonImageFiles();
		UploadedFile2[] ownedImages = FileManager.listImageFiles(userId);
		
		int imageCount = commonImages.length + ownedImages.length;
		TableRowBean imageRow = new TableRowBean();
														
		imageRow.setColumn1(Utilities.getMessage("resources.images", language));
		imageRow.setColumn2("" + imageCount);
		imageRow.setParameter1("viewImageResources");
		imageRow.setParameter2("images/medium/box_content/image_16_16.gif");
		
		returnBean.add(imageRow);
		
		// Template files
		
		UploadedFile2[] commonTemplates = FileManager.listCommonTemplateFiles();
		UploadedFile2[] ownedTemplates = FileManager.listTemplateFiles(userId);
		
		int templateCount = commonTemplates.length + ownedTemplates.length;
		TableRowBean templateRow = new TableRowBean();
														
		templateRow.setColumn1(Utilities.getMessage("resources.templates", language));
		templateRow.setColumn2("" + templateCount);
		templateRow.setParameter1("viewTemplateResources");
		templateRow.setParameter2("images/medium/box_content/template_file_16_16.gif");
		
		returnBean.add(templateRow);
		
		// Files
		
		UploadedFile2[] commonFiles = FileManager.listCommonUploadedFiles();
		UploadedFile2[] ownedFiles = FileManager.listUploadedFiles(userId);
		
		int uploadedFileCount = commonFiles.length + ownedFiles.length;
		TableRowBean uploadedFileRow = new TableRowBean();
														
		uploadedFileRow.setColumn1(Utilities.getMessage("resources.files", language));
		uploadedFileRow.setColumn2("" + uploadedFileCount);
		uploadedFileRow.setParameter1("viewFileResources");
		uploadedFileRow.setParameter2("images/medium/box_content/file_16_16.gif");
		
		returnBean.add(uploadedFileRow);
				
		return returnBean;
	}
	
	/**
	 * Builds a checkbox matrix: one row per item in itemList and one column per entry in
	 * permissionList, starting at column 2 after the item name. The viewed user's permissions are
	 * looked up once, for resourceType and resourceId. With no viewed user or an id of 0 or less,
	 * every permission cell is an empty string. An empty or null itemList gives an empty table.
	 */
	public static TableBean getPermissionMatrix(User2 currentUser, User2 viewedUser, long resourceId,  int resourceType, ArrayList itemList, ArrayList permissionList)
	{
		TableBean returnBean = new TableBean();
		ResourcePermissions viewedUserPermissions = null;
		
		if ((viewedUser != null) && (viewedUser.getUserId() > 0))
		{
			viewedUserPermissions = viewedUser.findResource(resourceType, resourceId);
		}
		
		if ((itemList == null) || (itemList.size() == 0))
		{
			return returnBean;
		}
		
		BitSet accessPerms = null;
		
		if (viewedUserPermissions != null)
		{
			accessPerms = viewedUserPermissions.getPermissions();
		}
		
		ListItem item;
		long itemId;
		TableRowBean row;
		String itemName;
		boolean hasItemAccess;  // hasItemAccess for the current user editing the permissions, not for the viewed user
		ListItem permissionItem;
		
		for (int i = 0; i < itemList.size(); i++)
		{
			row = new TableRowBean();
			item = (ListItem) itemList.get(i);
			itemId = item.getListItemId();
			row.setParameter1(itemId + "");
			row.setRowSwitch(true);
			
			// AccessControl.hasAccess is tried first; the type-specific checks below run only when
			// it denies access.
			hasItemAccess = AccessControl.hasAccess(currentUser, resourceType, itemId, 0);
			
			if (!hasItemAccess)
			{
				// Folders without access are shown but disabled; surveys without access and
				// all other items are skipped.
				 
				if (resourceType == 2)
				{
					hasItemAccess = SurveyManager2.hasFolderAccess(currentUser, itemId, 0);
					
					if (!hasItemAccess)
					{
						row.setRowSwitch(false);
					}
				}
				else if (resourceType == 3)
				{
					hasItemAccess = SurveyManager2.hasSurveyAccess(currentUser, itemId, 0);
					
					if (!hasItemAccess)
					{
						continue;
					}
				}
				else
				{
					continue;
				}
			}
			
			itemName = item.getListItemName();
			
			if (itemName == null)
			{
				itemName = "";
			}
			else if (itemName.length() > 40)
			{
				// Same 40-character cut as in getResourcePermissions; a null name shows as an
				// empty cell.
				itemName = itemName.substring(0, 40) + "..";
			}
			
			row.setColumn1(itemName);
			
			for (int p = 0; p < permissionList.size(); p++)
			{
				permissionItem = (ListItem) permissionList.get(p);
				long permission = permissionItem.getListItemId();
								
				if (accessPerms != null)
				{
					// The permission item's id is used as a bit index into the viewed user's
					// permissions, after a cast to int. Permission p goes into column p+2, so the
					// first permission is column 2.
					row.setColumn(Util.getChecked(accessPerms.get((int) permission)), p+2);
				}
				else
				{
					row.setColumn("", p+2);
				}
			}
			
			returnBean.add(row);
		}

		return returnBean;
	}
		
	// -------------------- INVITEE LIST -------------------------
	
	/** Generates the list of invitees (email addresses) administered for an invitation of the specified survey/poll. */
	public static TableBean getInvitees(User2 currentUser, long surveyId, InviteeFilter filter)
	{
		SurveyProxy survey = SurveyManager2.getSurvey(currentUser, surveyId);
		Invitation invitation = InvitationManager.getInstance().getInvitation(currentUser, filter.getInvitationId());
		ArrayList inviteeList = null;
		
		if (!filter.hasFilter())
		{
			inviteeList = invitation.listInviteesPage(filter.getFromRow(), filter.getRange());
		}
		else
		{
			// We should apply the filter to the list
			
			inviteeList = new InviteeDao().getInvitees(filter);
		}
		
		String language = currentUser.getPreferences().getLanguage();
		Invitee invitee;
		TableBean returnBean = new TableBean();
		
		if ((inviteeList == null) || (inviteeList.size() == 0))
		{
			return returnBean;
		}
		
		TableRowBean row;
		String respondent;
		String invitationId = filter.getInvitationId() + "";
		String surveyIdStr = surveyId + "";
		long respondentId;
		boolean hasUnsentInvitee = false;
		boolean isOnInviteeList;
		boolean anonymousInvitations;
		// Anonymity modes 1 and 2 both count as anonymous. Mode 2 also enables the responded text
		// for respondent id -1 below.
		int anonymousInvitationsMode = survey.getInvitationsAnonymity();
		
		if ((anonymousInvitationsMode == 1) || (anonymousInvitationsMode == 2))
		{
			anonymousInvitations = true;
		}
		else
		{
			anonymousInvitations = false;
		}
			
		for (int i = 0; i < inviteeList.size(); i++)
		{
			invitee = (Invitee) inviteeList.get(i);
			row = new TableRowBean();
			row.setColumn1(invitee.getInviteeEmail());
			row.setColumn2(invitee.getInviteeName());
			row.setColumn3(Invitee.getStatusMessage(invitee.getStatus(), language));
			row.setColumn4(Utilities.formatDate(currentUser, invitee.getSentDate()));
			row.setColumn5(invitee.getReminderCount() + "");
			
			// Column 6 contains the respondent id/link, or a message on the response status
			
			isOnInviteeList = invitee.getInviteeListId() != 0;
			respondentId = invitee.getRespondentId();
			respondent = "-";
						
			// Respondent cell: id 0 gives "-". With an id below -1, an invitee-list entry or a
			// non-anonymous survey, a positive id gives a link when not anonymous, or the
			// completed text when anonymous, and -1 gives responded only in mode 2. Any other case
			// gives started.
			if (respondentId == 0)
			{
				respondent = "-";
			}
			else if (((respondentId != -1) && (respondentId <= 0)) || isOnInviteeList || !anonymousInvitations)
			{
				if ((respondentId > 0) && !anonymousInvitations)
				{
					// Example: id 57 with mode 0 gives a link labelled 57 that calls
					// viewSingleResponse(57). Entries not on an invitee list get the green bold
					// inline style, and entries on a list get plain link styling.
					respondent = "<a " + ((isOnInviteeList) ? "" : "style='color: #09974a; font-weight: bold'") + " href=\"javascript:\" onclick=\"return viewSingleResponse(" + respondentId + ")\">" + respondentId + "</a>";
				}
				else if ((respondentId > 0) && anonymousInvitations)
				{
					respondent = "<span style='color: #09974a; font-weight: bold'>" + Utilities.getMessage("invitees.completed", language) + "</span>";
				}
				else if ((respondentId == -1) && (anonymousInvitationsMode == 2))
				{
					respondent = Utilities.getMessage("invitees.responded", language);
				}
			}
			else
			{
				// Reached for id -1 or a positive id when the survey is anonymous and the invitee
				// is not on an invitee list. For example, id 57 with mode 1 and no list shows
				// started.
				respondent = Utilities.getMessage("invitees.started", language);
			}
			
			row.setColumn6(respondent);
			row.setParameter1(invitationId);
			row.setParameter2(surveyIdStr);
			row.setParameter3(invitee.getInviteeId() + "");
			
			// Rows with a sent date and respondent id 0 get rowSwitch and set the table flag
			// written to attribute1.
			if ((invitee.getSentDate() != 0) && (respondentId == 0))
			{
				hasUnsentInvitee = true;
				row.setRowSwitch(true);
			}
			
			returnBean.add(row);
		}
		
		returnBean.setAttribute1("" + hasUnsentInvitee);
		
		return returnBean;
	}
	
	

	// -------------------- SAMPLE DEFINITIONS -------------------------
	
	public static TableBean getSampleRows(User2 currentUser, SampleDefinitionInfoList sdInfoList)
	{
		TableBean tb = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String lang = userPrefs.getLanguage();
	
		for (int i = 0; i < sdInfoList.size(); i++)
		{
			SampleDefinitionInfo sdInfo = sdInfoList.getInfo(i);
			
			TableRowBean row = new TableRowBean();
			
			row.setColumn1(sdInfo.getName());
			row.setColumn2(sdInfo.getPanelistCount() + "");
						
			row.setColumn3(Utilities.getMessage("global.recalculate", lang));
			row.setColumn4(Utilities.getMessage("global.copy", lang));
			row.setColumn5(Utilities.getMessage("global.rename", lang));
			row.setColumn6(Utilities.getMessage("global.delete", lang));
			
			row.setParameter1(sdInfo.getSampleDefinitionId() + "");
			row.setParameter2(sdInfo.isValid() + "");
			tb.add(row);
		}
		
		return tb;
	}	
	
	// -------------------- REUSABLE RESOURCE -------------------------
	
	public static TableBean getReusableFileResources(User2 currentUser, UploadedFile2[] resources, int resourceType, boolean rowSwitch, boolean readImageInfo)
	{
		TableBean tb = new TableBean();
		
		for (int i = 0; i < resources.length; i++)
		{
			UploadedFile2 fileResource = resources[i];
			TableRowBean row = new TableRowBean();
			row.setColumn1(fileResource.getFileName());
			
			row.setParameter1(fileResource.getChecksum());
			row.setParameter2(resourceType + "");
			row.setParameter3(i + ""); // index
			
			if (readImageInfo)
			{
				// If the file is an image, add its dimensions to the row
				InputStream is = null;
				
				try {		
					is = FileManager.openFileInputStream(new UploadedFile2(fileResource.getFileName(),fileResource.getChecksum(),true));
					
					ImageInfo iInfo = new ImageInfo();
					iInfo.setInput(is);
					
					// ImageInfo.check returns false for formats it does not recognize; those rows
					// keep parameter4 and parameter5 unset, and only image files get width and
					// height.
					if (iInfo.check()) {
						row.setParameter4(iInfo.getWidth() +"");
						row.setParameter5(iInfo.getHeight() +"");
					}	
					
				}
				catch (IOException e) {
					Utilities.logError(currentUser, e, "TableListGenerator.getReusableFileResources()");
				}
				finally {
					if (is != null)
					{
						try {
							is.close();
						}
						catch (IOException e2) {
							log.warn("TableListGenerator.getReusableFileResources(): Could not close inputstream: \n\r" + Utilities.getStackTraceAsString(e2));
						}
					}
				}				
			}
			
			row.setRowSwitch(rowSwitch);
			tb.add(row);
		}
		
		return tb;
	}
	
	// -------------------- PANELISTS -------------------------
	
	public static TableBean getPanelistRows(PanelistBeanList panelists, String language)
	{
		TableBean tb = new TableBean();
	
		for (int i = 0; i < panelists.size(); i++)
		{
			PanelistBean panelist = panelists.getBean(i);
			TableRowBean row = new TableRowBean();
			row.setColumn1(panelist.getName());
			row.setColumn2(panelist.getEmail());
						
			if(panelist.getStatus()==1) {
				// Unsubscribed
				row.setColumn3(Utilities.getMessage("panel.panelistStatusUnsubscribed", language));
				row.setRowSwitch(true);
				
			} else {
				row.setColumn3(Utilities.getMessage("panel.panelistStatusSubscribed", language));
			}
			row.setColumn4(Utilities.getMessage("panel.changePassword", language));
			row.setColumn5(Utilities.getMessage("global.delete", language));
			
			row.setParameter1(panelist.getId() + "");
			
			if (panelist.isLocked()) {
				row.setRowSwitch(true);	
			}
			
			tb.add(row);
		}
		
		return tb;
	}
	
	// -------------------- LANGUAGE -------------------------
		
	
	public static ArrayList getLanguageList(User2 currentUser, SurveyProxy survey)
	{
		TableBean tb = new TableBean();
		String ownLanguage = currentUser.getPreferences().getLanguage();
		String reportLanguage;
		long surveyId = survey.getSurveyId();
		String surveyLanguage = survey.getLanguageCode();
		ArrayList languageList = survey.getSurveyLanguages();
				
		for (int i = 0; i < languageList.size(); i++)
		{
			reportLanguage = (String) languageList.get(i);
						
			if (reportLanguage.equals(surveyLanguage))
			{
				continue;
			}
			
			try
			{
				SurveyProxy rprSurvey = SurveyManager2.getSurveyForLanguage(currentUser, surveyId, (String) languageList.get(i));
					
				TableRowBean row = new TableRowBean();
				// parameter1 is the raw language code, parameter3 the URL-encoded code, and
				// parameter2 the up-to-date flag.
				row.setParameter1(reportLanguage);
				row.setParameter3(Util.urlEncode(reportLanguage));
				// The up-to-date flag comes from the loaded translation, not from the base survey.
				row.setParameter2(rprSurvey.isUpToDate() + "");
				
				row.setColumn1(Util.getLanguageDisplayName(reportLanguage, currentUser.getPreferences().getLanguage()));
							
				com.bridalix.survey.business.Invitee owner = rprSurvey.getTranslator();
				
				// Blank or null translator name and email are shown as "-". Without a translator
				// object, columns 2 and 3 stay unset and a warning is logged.
				if (owner != null)
				{
					String contactName = owner.getName();
					
					if ((contactName == null) || contactName.trim().equals(""))
					{
						contactName = "-";
					}
							
					row.setColumn2(contactName);
					
					String contactEmail = owner.getEmail();
					
					if ((contactEmail == null) || contactEmail.trim().equals(""))
					{
						contactEmail = "-";
					}
					
					row.setColumn3(contactEmail);
				}
				else
				{
					log.warn("TableListGenerator.getLanguageList: no translator object was found for childSurvey " + rprSurvey.getSurveyId());
				}
				
				row.setColumn4(Utilities.getMessage("translation.editTranslation", ownLanguage));
				row.setColumn5(Utilities.getMessage("global.delete", ownLanguage));
							
				tb.add(row);
			}
			catch (PersistenceException e)
			{
				Utilities.logError(currentUser, e, "TableListGenerator.getLanguageList()");
			}
		}
		
		return tb;
	}
	
	
	/**
	 * Builds a table of survey links per language. The first row is the default language, marked
	 * with the localized default text. The other rows follow the order of getSurveyLanguages,
	 * skipping the default. Column2 holds HTML-encoded text: for polls the poll source with line
	 * breaks made visible, for surveys the survey URL.
	 */
	public static ArrayList getLanguageUrlList(HttpServletRequest request, User2 currentUser, SurveyProxy survey)
	{
		TableBean tb = new TableBean();
		String language = currentUser.getPreferences().getLanguage();
		ArrayList languages = survey.getSurveyLanguages();
		long surveyId = survey.getSurveyId();
		String defaultLanguage = survey.getLanguageCode();
		TableRowBean row;
		String reportLanguage;
		boolean isPoll = survey.isPoll();
		String defaultSource = null;
		String reportSource = "";
		String text = null;
		// Every non-default survey link starts from this URL, so the custom id used for the
		// default also appears in each language link.
		String defaultUrl = Util.getSurveyUrl(request, surveyId, survey.getCustomId());
		
		if (isPoll)
		{
			defaultSource = Util.getPollSource(request, surveyId, survey.getCustomId(), null, null);
			defaultSource = Util.htmlEncode(defaultSource);
			defaultSource = Util.displayLineBreaks(defaultSource);
		}
		else
		{
			defaultSource = Util.htmlEncode(defaultUrl);
		}
		
		row = new TableRowBean();
		row.setParameter1(defaultLanguage);
		
		text = " (" + Utilities.getMessage("global.default", language) + ")";
		
		row.setColumn1(Util.getLanguageDisplayName(defaultLanguage, language) + text);
		row.setColumn2(defaultSource);
		tb.add(row);
		
		String displayUrl;
		StringBuffer sb;
		
		for (int i = 0; i < languages.size(); i++)
		{
			reportLanguage = (String) languages.get(i);
			
			if (reportLanguage.equals(defaultLanguage))
			{
				continue;
			}
			
			row = new TableRowBean();
			row.setParameter1(reportLanguage);
			row.setColumn1(Util.getLanguageDisplayName(reportLanguage, language));
			reportSource = "";
									
			if (isPoll)
			{
				reportSource = Util.getPollSource(request, surveyId, survey.getCustomId(), null, reportLanguage);
				reportSource = Util.htmlEncode(reportSource);
				reportSource = Util.displayLineBreaks(reportSource);
			}
			else
			{
				// A fresh buffer is copied from defaultUrl for each language, so each URL carries
				// only its own lang parameter; addUrlParameter decides the separator and encoding.
				sb = new StringBuffer(defaultUrl);
				Util.addUrlParameter(sb, "lang", reportLanguage, false);
				displayUrl = sb.toString();
				reportSource = Util.htmlEncode(displayUrl);
			}
			
			row.setColumn2(reportSource);
			tb.add(row);
		}
		
		return tb;
	}

	
	// -------------------- INTERVIEWER - PASS LINKS -------------------------
	
	
	public static TableBean getInterviewerLinks(SurveyProxy survey, String url)
	{
		TableBean tb = new TableBean();
		int maxInterviewers = Utilities.parseInt(SystemGlobals.getProperty("bridalix.invitees.maxinterviewers"), 10);
		StringBuffer sb;
		String email, piu;
		TableRowBean row;
		
		for (int i = 0; i < maxInterviewers; i++)
		{
			email = survey.getAttribute("piEmail" + i);
			
			if (Utilities.isNullOrEmpty(email))
			{
				// No interviewer is set for this index
				continue;
			}
			
			row = new TableRowBean();
			row.setColumn1(email);
			piu = survey.getAttribute("piKey" + i);
			
			// Each link copies the caller's url and adds the interviewer's email, the matching
			// piKey attribute and the index as pie, piu and pip.
			sb = new StringBuffer(url);
			
			Util.addUrlParameter(sb, "pie", email, false);    // piEmail
			Util.addUrlParameter(sb, "piu", piu, false);  // piUserKey
			Util.addUrlParameter(sb, "pip", i + "", false); // piPass
			
			row.setColumn2(sb.toString());
			row.setParameter1(i + "");
			row.setRowSwitch(true);
			tb.add(row);
		}
				
		return tb;
	}
	
	// -------------------- OTHER -------------------------
	
	// Question tags
	
	public static TableBean getQuestionTags(Question question, String language)
	{
		TableBean tb = new TableBean();
		
		ArrayList tags = question.getTagFields();
		QuestionTagField tagField;
		TableRowBean row;
		
		for (int i = 0; i < tags.size(); i++)
		{
			tagField = (QuestionTagField) tags.get(i);
			row = new TableRowBean();
			row.setColumn1(tagField.getTagString());
			row.setColumn2(getQuestionTypeIcon(tagField.getTagFieldType()));
			row.setColumn3(getQuestionTypeName(tagField.getTagFieldType(), language));
			// Validators come from the question's temporary validator map, keyed by tag string; a
			// tag with no entry gets an empty validation cell.
			row.setColumn4(getValidationMessages((ArrayList) question.getTempValidatorMap().get(tagField.getTagString()), language));
			row.setParameter1(i + "");
			row.setRowSwitch(true);
			
			tb.add(row);
		}
		
		return tb;
	}
	
	// Matrix groups
	
	public static TableBean getMatrixGroups(QuestionMatrix matrix, String language)
	{
		TableBean tb = new TableBean();
				
		tb.setTitle(Utilities.getMessage("matrix.group.title", language));
		QuestionMatrixGroup groups[] = matrix.getGroups();
		QuestionMatrixGroup group;
		TableRowBean row;
		
		for (int i=0; i < groups.length; i++)
		{
			group = groups[i];
			
			row = new TableRowBean();
			row.setColumn1(group.getGroupName());
			
			String groupType = "";
			
			// Group types 1 to 5 have labels; any other type leaves the type cell empty.
			switch (group.getGroupType())
			{
				case 1:
					groupType = Utilities.getMessage("matrix.type.onePerRow", language); break;
				case 2:
					groupType = Utilities.getMessage("matrix.type.onePerColumn", language); break;
				case 3:
					groupType = Utilities.getMessage("matrix.type.intersection", language); break;
				case 4:
					groupType = Utilities.getMessage("matrix.type.anyCell", language); break;
				case 5:
					groupType = Utilities.getMessage("matrix.type.customized", language); break;
			}
			
			row.setColumn2(groupType);
			
			// Coordinates are shown 1-based. For example, start (0, 2) and end (3, 4) give "[1,
			// 3]&nbsp;&nbsp;[4, 5]".
			String cellCoords = "[" + (group.getStartx() + 1) + ", " + (group.getStarty() + 1) + "]&nbsp;&nbsp;[" + (group.getEndx() + 1) + ", " + (group.getEndy() + 1) + "]";
			
			row.setColumn3(cellCoords);
			row.setColumn4(group.getHeading());
			row.setParameter1(group.getGroupId() + "");
			
			tb.add(row);
		}
		
		return tb;
	}
		
	// Branches
	
	public static TableBean getQuestionBranches(SurveyProxy survey, Question question, BitSet usedQuestions, int endIndex, int startIndex, int endLength, String language)
	{
		TableBean tb = new TableBean();
		String questionText = Util.removeHTMLTags(Util.removeJavascriptTags(question.getQuestionText())); // returned version has no HTML tags anymore		
		tb.setTitle(questionText);
		String questionTitle;
		
		if (questionText.length() > TITLE_MAX_LENGTH)
		{
			// Example: with endIndex 4 and 50 characters of text, the title is "4. " plus the
			// first 42 characters and " ...".
			questionTitle = endIndex + ". " + questionText.substring(0, TITLE_MAX_LENGTH) + " ...";
		}
		else
		{
			questionTitle = endIndex + ". " + questionText;
		}
		
		tb.setColumnTitle1(questionTitle);
		tb.setAttribute1(endIndex + ""); // question end index
		
		ArrayList branches = survey.getBranchList();
		Branch branch;
		ArrayList branchConds;
		Condition branchCond;
		BitSet flags;
		int questionCount = 1;  // question number of the next page break
		
		for (int i = 0; i < branches.size(); i++)
		{
			branch = (Branch) branches.get(i);
			
			// Only branches that contain the current question contribute rows and change
			// usedQuestions.
			if (!branch.containsQuestion(endIndex))
			{
				continue;
			}
			
			int currentBranchStart = branch.getLastQuestionNo();
			
			BitSet pageBreaks = survey.getPageBreaks();
			
			// questionCount keeps its previous value if no page break is found
			
			for (int pb = currentBranchStart - 1; pb < pageBreaks.length(); pb++)
			{
				if (pageBreaks.get(pb))
				{
					questionCount = pb + 1;  // +1 is for bitset idx -> length
					break;
				}
			}
						
			branchConds = branch.getConditions();
			
			flags = branch.getFilterArray();
						
			// Branching type 1 adds the branch's filter bits to usedQuestions and type 2 removes
			// them; other types leave the set unchanged.
			switch (survey.getBranchingType())
			{
				case 1:
				{
					usedQuestions.or(flags);
					break;
				}
				case 2:
				{
					usedQuestions.andNot(flags);
					break;
				}
			}
						
			int countCondition = branchConds.size();
			
			StringBuffer condList = new StringBuffer("");
			
			// A branch with more than one condition gets a suffix listing every condition's
			// question number; conditions on 2 and 5 give " (" plus the multi-condition label and
			// ": 2, 5)".
			if (countCondition > 1)
			{
				for (int cc = 0; cc < countCondition; cc++)
				{
					branchCond = (Condition) branchConds.get(cc);
					
					if (cc == 0)
					{
						condList.append(" (");
						condList.append(Utilities.getMessage("branch.multiCondition", language));
						condList.append(": ");
					}
					
					condList.append(branchCond.getQuestionNo());
					
					if (cc < countCondition - 1)
					{
						condList.append(", ");	
					}
					else
					{
						condList.append(")");						
					}
				}
			}
			
			for (int j = 0; j < countCondition; j++)
			{
				branchCond = (Condition) branchConds.get(j);
				
				// Only conditions on the current question are listed
				if (branchCond.getQuestionNo() != endIndex)
				{
					continue;
				}
				
				TableRowBean row = new TableRowBean();
				
				// Mark the row if the condition or the branch verifies its conditions
				if (branchCond.isVerify() || branch.isVerifyConditions())
				{
					row.setRowSwitch(true);
				}
				
				String displayTitle = branch.getBranchTitle(); 
				
				if (displayTitle.length() > TITLE_MAX_LENGTH)
				{
					displayTitle = displayTitle.substring(0, TITLE_MAX_LENGTH) + " ...";
				}
					
				row.setColumn1(displayTitle + condList.toString()); // row title
								
				for (int l = startIndex - 1; l < endLength; l++)
				{
					// Cells start at column 2 after the title. With startIndex 3, l starts at 2
					// and maps to column 2, and l = 3 maps to column 3.
					int column = l - (startIndex - 1) + 2; // 1 for title column, 1 because l is 0-based
																
					int questionM1 = l + 1;
					
					String cellValue = "";
					boolean branchVal = flags.get(l);
					
					// Cell rules in order: for questions after endIndex, action 1 gives redirect
					// and action 2 gives notification. A set flag up to questionCount gives
					// invalid. Beyond questionCount the flag is written as "true" or "false".
					// Anything else stays empty.
					if ((branch.getActionType() == 1) && (questionM1 > endIndex))
					{
						cellValue += "redirect";
					}
					else if ((branch.getActionType() == 2) && (questionM1 > endIndex))
					{
						cellValue += "notification";
					}
					else if (branchVal && (questionM1 <= questionCount))
					{
						cellValue += "invalid";
					}
					else if (questionM1 > questionCount)
					{
						cellValue += branchVal;
					}
					
					// Example: startIndex 1, endLength 5, endIndex 2, questionCount 3, flags
					// {1,4}, other action type give "", invalid, "", false, true in columns 2 to
					// 6.
					row.setColumn(cellValue, column);
				}
				
				// parameter1 and parameter2 identify the branch and the condition for the row's
				// edit and delete actions.
				row.setParameter1(branch.getBranchId() + "");
				row.setParameter2(branchCond.getBranchConditionId() + "");
				
				tb.add(row);
			}
		}
		
		return tb;
	}
	
	
	// PAGE QUESTIONS LIST
	
	public static TableBean getPageQuestions(SurveyProxy survey, BitSet selectedQuestions, int firstQuestion, String language)
	{
		TableBean tb = new TableBean();
		
		BitSet qFilter = survey.getFilterArray();
		BitSet pageBreaks = survey.getPageBreaks();
		ArrayList questions = survey.getQuestions();
		
		Question question;
		int start = getNextPageStart(pageBreaks, firstQuestion);
				
		for (int i = start; i < questions.size(); i++)
		{
			if ((survey.getBranchingType() == 1) || (((survey.getBranchingType() == 2)  && (qFilter.get(i)))))
			{
				TableRowBean row = new TableRowBean();
				question = (Question) questions.get(i);
				
				String questionText = Util.removeHTMLTags(question.getQuestionText());
								
				String questionTitle = null;
				
				if (questionText.length() > QUESTION_TEXT_MAX_LENGTH)
				{
					questionTitle = (i + 1) + ") " + questionText.substring(0, QUESTION_TEXT_MAX_LENGTH) + " ...";
				}
				else
				{
					questionTitle = (i + 1) + ") " + questionText;
				}
					
				row.setColumn1(questionTitle);
				row.setColumn2(questionText);
				
				boolean qSelected = false;
				
				if (selectedQuestions != null)
				{
					// A null selectedQuestions leaves every row unchecked.
					qSelected = selectedQuestions.get(i);					
				}
							
				row.setParameter1(i + "");
				row.setParameter2(Util.getChecked(qSelected));
				row.setParameter4((i + 1) + "");
				
				tb.add(row);			
			
			}
		}
		
		return tb;
	}
	
	/**
	 * Returns the first index i, not below startIndex, whose previous bit i-1 is a page break, so
	 * i is the first question after that break. With breaks at bits 2 and 6, startIndex 1 returns
	 * 3. startIndex 4 returns 7, found through the length() fallback because length() is 7.
	 */
	private static int getNextPageStart(BitSet pageBreaks, int startIndex)
	{
		for (int i = startIndex; i < pageBreaks.length(); i++)
		{
			if (pageBreaks.get(i - 1))
			{
				return i;	// return bitset idx + 1
			}
		}
		
		return pageBreaks.length();  // the last possible length
	}
    
	// --------------------- validation question tables -----------------------------------
	
	public static TableBean getQuestionList(SurveyProxy survey, BitSet includeFlags, String language)
	{
        TableBean returnBean = buildQuestionRows(survey, includeFlags, true, true, language);
        
        if (survey.getQuestionCount() > 0)
    	{
    		// Section 1 is used unless it is an intro section and more sections exist, in which
    		// case section 2 is used instead.
    		SurveySection secObj = survey.getSectionAt(1);
    		
    		if (secObj.isIntroSection() && (survey.getSurveySectionCount() > 1))
    		{
    			secObj = survey.getSectionAt(2);
    		}    			
    		
        	int endIdx = secObj.getToQuestion();
                	
        	TableRowBean row;
        	
        	// The count comes from the section's last question number but indexes table rows,
        	// which include the page-break rows inserted by buildQuestionRows.
        	for (int i = 0; i < endIdx; i++)
        	{    		
        		row = (TableRowBean) returnBean.get(i); 
        		row.setRowSwitch(true);
        	}
    	}
        
        // Disable all choices unless the branching type is 2
        
      if(survey.getBranchingType() != 2)
      {
        	TableRowBean row;
        	
        	for (int i = 0; i < returnBean.size(); i++)
        	{    		
        		row = (TableRowBean) returnBean.get(i); 
        		row.setParameter3(" disabled ");
        	}
        }
        
		return returnBean;

	}
	
	/**
	 * Builds one row per question, and with showPageBreaks a separator row (rowSwitch true) before
	 * each question whose previous question has a page break bit. For example, three questions
	 * with bit 1 set give Q1, Q2, separator, Q3. attribute1 is set to "true" only when
	 * hasQuestionsFlag is set and questions exist.
	 */
	public static TableBean buildQuestionRows(SurveyProxy survey, BitSet includeFlags, boolean showPageBreaks, boolean hasQuestionsFlag, String language)
	{
		TableBean returnBean = new TableBean();
		
		BitSet pageBreaks = survey.getPageBreaks();
		ArrayList questions = survey.getQuestions();
		Question question;
		TableRowBean row;
		String questionTitle;
		
		for (int i = 0; i < questions.size(); i++)
		{
			question = (Question) questions.get(i);
			
			if (showPageBreaks && (i != 0) && pageBreaks.get(i - 1))
			{
				// Place a page break entry here, because the previous question has a page break
				
				row = new TableRowBean();
				
				row.setColumn1("---------- " + Utilities.getMessage("questionList.pageBreak", language) + " ----------");
				row.setRowSwitch(true);
				returnBean.add(row);
			}
			
			row = new TableRowBean();
			
			questionTitle = Util.removeHTMLTags(question.getQuestionText());
            //Replace'&nbsp;' by a simple space
            questionTitle = questionTitle.replaceAll("&nbsp;", " ");
            
			// Tags are stripped and &nbsp; replaced first, then the text is HTML-encoded, so a
			// literal &nbsp; shows as a space and is not encoded into visible markup.
			questionTitle = Util.htmlEncode(questionTitle);
						            
			row.setColumn1((i + 1) + ") " + Utilities.truncate(questionTitle, QUESTION_TEXT_MAX_LENGTH));
			row.setColumn2(questionTitle);
			row.setParameter1(i + "");
			// includeFlags is read for every question index, so the caller must pass a non-null
			// bitset; unset bits give unchecked rows.
			row.setParameter2(Util.getChecked(includeFlags.get(i)));
			row.setParameter3("");
			row.setParameter4((i + 1) + "");
						
			returnBean.add(row);
		}
		
		if (hasQuestionsFlag && (questions.size() > 0))
		{
			returnBean.setAttribute1("true");
		}
		
		return returnBean;
	}
	
	// --------------------- report list tables -------------------------------------------

	
	public static TableBean getReportList(User2 currentUser, SurveyProxy survey)
	{
		TableBean returnBean = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String userLanguage = userPrefs.getLanguage();
		
		long surveyId = survey.getSurveyId();		
		
		ArrayList reportList = ReportManager.getReportList(currentUser, survey);
		ListItem reportItem;
		TableRowBean row;
		long reportId;

		// The three labels are looked up once and reused for every row.
		String COPY = Utilities.getMessage("global.copy", userLanguage);
		String RENAME = Utilities.getMessage("global.rename", userLanguage);
		String DELETE = Utilities.getMessage("global.delete", userLanguage);
		
		for (int i = 0; i < reportList.size(); i++)
		{
			reportItem = (ListItem) reportList.get(i);
			reportId = reportItem.getListItemId();
			
			row = new TableRowBean();
				row.setColumn1(reportItem.getListItemName());
				row.setColumn2(COPY);
				row.setColumn3(RENAME);
				row.setColumn4(DELETE);
				row.setParameter1(reportId +"");
			row.setParameter2(surveyId +"");
			returnBean.add(row);
		}
		
		// -------------------- Plugin reports START -------------------------------
		
		ArrayList pluginList = PluginManager.getPluginsByInterface(IReport.class.getName());
		IReport pluginReport;
		
		for (int i = 0; i < pluginList.size(); i++)
		{
			pluginReport = (IReport) pluginList.get(i);
			
			// Each plugin decides per survey whether it offers a report; a plugin that declines
			// adds no row.
			if (pluginReport.availableForSurvey(surveyId))
			{
				row = new TableRowBean();
				
				row.setColumn1(pluginReport.getReportName(surveyId));
				row.setParameter1(pluginReport.getClass().getName());
				row.setRowSwitch2(true);
				
				returnBean.add(row);
			}
		}
		
		// -------------------- Plugin reports END -------------------------------

		return returnBean;
	}
	
	// ---------------- report files execution -----------------
	
	public static TableBean getReportFiles(HttpServletRequest request, User2 currentUser, Report report, boolean executedFilesOnly)
	{
		long reportId = report.getReportId();
		String language = currentUser.getPreferences().getLanguage();
		TableBean returnBean = new TableBean();
		TableRowBean htmlRow = new TableRowBean();
		TableRowBean pdfRow = new TableRowBean();
		
		if (!executedFilesOnly)
		{
			htmlRow.setColumn1(Utilities.getMessage("report.htmlFile", language));
			htmlRow.setColumn2(Utilities.getMessage("report.addFileToPortal", language));
			htmlRow.setParameter1(ReportFileManager.getInstance().getReportFileUrl(report, 1));
			htmlRow.setParameter2("1");
			htmlRow.setParameter3("images/medium/box_content/html_16_16.gif");
			// HTML and PDF rows get a public report URL in parameter4, while the raw and SPSS rows
			// get the localized private label there instead.
			htmlRow.setParameter4(Util.getReportUrl(request, reportId, 1));
			
			pdfRow.setColumn1(Utilities.getMessage("report.pdfFile", language));
			pdfRow.setColumn2(Utilities.getMessage("report.addFileToPortal", language));
			pdfRow.setParameter1(ReportFileManager.getInstance().getReportFileUrl(report, 2));
			pdfRow.setParameter2("2");
			pdfRow.setParameter3("images/medium/box_content/pdf_16_16.gif");
			pdfRow.setParameter4(Util.getReportUrl(request, reportId, 2));	
		}
		
		TableRowBean rawRow = new TableRowBean();
		rawRow.setColumn1(Utilities.getMessage("report.rawDataFile", language));
		rawRow.setColumn2(Utilities.getMessage("report.addFileToPortal", language));
		rawRow.setParameter1(ReportFileManager.getInstance().getReportFileUrl(report, 4));
		rawRow.setParameter2("4");
		rawRow.setParameter3("images/medium/box_content/raw_data_16_16.gif");
		rawRow.setParameter4(Utilities.getMessage("global.private", language));
		
		TableRowBean spssRow = new TableRowBean();
		spssRow.setColumn1(Utilities.getMessage("report.spssFile", language));
		spssRow.setColumn2(Utilities.getMessage("report.addFileToPortal", language));
		spssRow.setParameter1(ReportFileManager.getInstance().getReportFileUrl(report, 6));
		spssRow.setParameter2("6");
		spssRow.setParameter3("images/medium/box_content/spss_16_16.gif");
		spssRow.setParameter4(Utilities.getMessage("global.private", language));
		
		
		if (!executedFilesOnly)
		{
			returnBean.add(htmlRow);
			returnBean.add(pdfRow);
		}
		
		returnBean.add(rawRow);
		
		if (SystemGlobals.hasEdition(2))
		{
			returnBean.add(spssRow);	
		}
		
		return returnBean;
	}

	// ---------------- report elements -----------------

	public static TableBean getReportElements(User2 currentUser, Report report)
	{
		TableBean returnBean = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String lang = userPrefs.getLanguage();
		
		ArrayList elementList = report.getElementList();
		ReportElement element;
		TableRowBean row;
				
		for (int i = 0; i < elementList.size(); i++)
		{
			element = (ReportElement) elementList.get(i);
			
			row = new TableRowBean();
			
			row.setColumn1(element.getName());
			row.setColumn2(Utilities.getMessage("reportElement.chartAttributes", lang));
			row.setColumn4(Utilities.getMessage("global.delete", lang));
			row.setParameter1(element.getReportElementId() + "");
			row.setParameter2(report.getReportId() + "");
			row.setParameter3(i + ""); // index			
			
			boolean rowSwitch = false;
			
			if (i == elementList.size() - 1)
			{
				rowSwitch = true;  // highlight last element in list
			}
			
			row.setRowSwitch(rowSwitch);
			
			row.setRowSwitch2(!element.getValid());
			
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// -------------------- report filters ------------------------------------
	
	public static TableBean getReportFilters(User2 currentUser, Report report)
	{
		TableBean returnBean = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String lang = userPrefs.getLanguage();
		
		ArrayList filterList = report.getFilterList();
		ReportFilter filter;
		TableRowBean row;
		
		if (filterList == null)
		{
			return returnBean;
		}
				
		for (int i = 0; i < filterList.size(); i++)
		{
			filter = (ReportFilter) filterList.get(i);
			
			row = new TableRowBean();
			
			row.setColumn1(filter.getFilterName());
			row.setColumn4(Utilities.getMessage("global.delete", lang));
			row.setParameter1(filter.getFilterId() + "");
			row.setParameter2(report.getReportId() + "");
			row.setParameter3(i + ""); // index
			row.setRowSwitch(!filter.getValid());
			
			returnBean.add(row);
		}
		
		return returnBean;
	}

	// ---------------- resources -----------------
	
	public static TableBean getResourceRows(User2 currentUser, int resourceType, int startRow)
	{
		TableBean tb = new TableBean();
		String language = currentUser.getPreferences().getLanguage();
        
        ResourceBeanList completeList = ReportPortalManager.getInstance().getReportPortalList(currentUser, 1, resourceType, startRow);
		
		for (int i = 0; i < completeList.size(); i++)
		{
			ResourceBean resource = completeList.getBean(i);
			
			TableRowBean row = new TableRowBean();
			
			row.setColumn1(Util.htmlEncode(resource.getResourceName()));
			row.setColumn2(resource.getCreatedBy());
			row.setColumn3(Utilities.getMessage("global.copy", language));
			row.setColumn4(Utilities.getMessage("global.rename", language));
			row.setColumn5(Utilities.getMessage("global.delete", language));
			
			row.setParameter1(resource.getResourceId() + "");
			row.setRowSwitch(true);
			tb.add(row);
		}
		
		return tb;
	}
	
	// ------------------------- report portal zones ------------------------------
		
	public static TableBean getResourceZones(User2 currentUser, ReportPortal portal, int minZone, int currentZone)
	{
		TableBean tb = new TableBean();
		ReportPortalItemList itemList = portal.getItems();
		ReportPortalItem item;
		TableRowBean row = null;
		
		for (int i = 0; i < itemList.size(); i++)
		{
			item = itemList.getItem(i);
			
			if ((item.getZoneNo() > currentZone) || (item.getZoneNo() == minZone))
			{
				row = new TableRowBean();
				
				// -1: default form appearance
				//  0: only for the first zone: the first entry is selected by default
				
				row.setParameter3("-1");
				
				// Only the first row added, and only when minZone is 1, gets "0" as its selection
				// marker.
				if ((minZone == 1) && (tb.size() == 0))
				{
					row.setParameter3("0");
				}
				
				row.setColumn1(Util.htmlEncode(Utilities.truncate(item.getText(), ZONE_TEXT_MAX_LENGTH)));
				row.setParameter1(portal.getId() + "");
				row.setParameter2(i + ""); // index
				row.setParameter4(item.getId() + "");
				
				tb.add(row);
			}
		}
		
		// row still refers to the last row added, so with minZone equal to currentZone the last
		// listed item is highlighted. For zones [1,1,2,3] with both values 1, all four items are
		// listed, the first is marked "0" and the zone 3 item gets rowSwitch.
		if ((row != null) && (minZone == currentZone))
		{
			row.setRowSwitch(true);
		}
		
		return tb;
	}
	
	// -------------------- INVITEE LIST -------------------------------------------------------------------
	
	public static TableBean getInviteeListTable(User2 currentUser, ArrayList lists, int resourceType)
	{
		TableBean returnBean = new TableBean();
		TableRowBean row;
		ListItem listItem;
		String login;
		
		for (int i = 0; i < lists.size(); i++)
		{
			row = new TableRowBean();
			listItem = (ListItem) lists.get(i);
			login =  listItem.getListItemName();
			
			row.setColumn1(Util.htmlEncode(login));
			
			if(resourceType == 2){
				String count = ResourceManager.getInstance().getInviteeCount(currentUser,listItem.getListItemId()) + "";
				String inviteeListUsed = "";
				if(ResourceManager.getInstance().getListReferenceCount(listItem.getListItemId()) > 0){
					String importingInfo = Utilities.getMessage("inviteeList.importing", currentUser.getPreferences().getLanguage());
					inviteeListUsed = " ("+importingInfo+")";
				}
				row.setColumn2(count + inviteeListUsed);
			}
			
			row.setParameter1(listItem.getListItemId() + "");
			row.setParameter2(resourceType + "");
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// -------------------- INVITATION LIST -------------------------------------------------------------------

	public static TableBean getInvitationList(User2 currentUser, long surveyId)
	{
		TableBean returnBean = null;
		SurveyProxy survey = SurveyManager2.getSurvey(currentUser, surveyId);
		
		if (survey == null)
		{
			return new TableBean();
		}
		
		InvitationManager im = InvitationManager.getInstance();	
		InvitationList invitations = im.getInvitationList(currentUser, survey);
		Invitation invitation;
		TableRowBean row;
		
		String language;		
		User3 userPrefs =  currentUser.getPreferences();
		returnBean = new TableBean();
		
		if ((invitations == null) || (invitations.size() == 0))
		{
			return returnBean;
		}
		
		language = userPrefs.getLanguage();	
		
		for (int i = 0; i < invitations.size(); i++)
		{
			invitation = invitations.getInvitationAt(i);
																			
			row = new TableRowBean();
			row.setColumn1(invitation.getInvitationName());
			String invitationStatus = im.getInvitationTaskStatus(currentUser, survey, invitation);
			row.setColumn2(Util.getTaskStatusMessage(language, invitationStatus));
			row.setColumn3(invitation.getInviteeCount() + "");
			
			long sendDate = invitation.getNextSendDate();
			String sendDateStr = null;
			
			// A send date of 0 or less means none is scheduled and shows "-".
			if (sendDate > 0)
			{
				sendDateStr = Utilities.getUserDateFormat(currentUser).format(new Date(sendDate));
			}
			else
			{
				sendDateStr = "-";
			}
			
			row.setColumn4(sendDateStr);
								
			String actionUrl = "";
			String actionMessage = "";
			String actionClass = "greenText";
			
			// The task status picks the action. A null, NOT SCHEDULED, STOPPED or NOT_FOUND status
			// gets activate with yellowText. PENDING or RUNNING gets deactivate with greenText.
			// COMPLETED gets send reminders with no class. Any other status leaves the message key
			// and action empty and the class greenText.
			if ((invitationStatus == null) || invitationStatus.equals("NOT SCHEDULED") || invitationStatus.equals("STOPPED") || invitationStatus.equals("NOT_FOUND"))
			{
				actionMessage = "invitation.action.activate";
				actionUrl = "activateInvitation";
				actionClass = "yellowText";
			}
			else if (invitationStatus.equals("PENDING") || invitationStatus.equals("RUNNING"))
			{
				actionMessage = "invitation.action.deactivate";
				actionUrl = "deactivateInvitation";
				actionClass = "greenText";
			}
			else if (invitationStatus.equals("COMPLETED"))
			{
				actionMessage = "invitation.action.sendReminder";
				actionUrl = "viewSendReminders";
				actionClass = "";
			}
			
			row.setColumn5(Utilities.getMessage(actionMessage, language));
			row.setParameter3(actionUrl);
			row.setParameter4(actionClass);
			row.setColumn6(Utilities.getMessage("global.copy", language));
			row.setColumn7(Utilities.getMessage("global.rename", language));
			row.setColumn8(Utilities.getMessage("global.delete", language));
						
			row.setParameter1(invitation.getInvitationId() + "");
			row.setParameter2(surveyId + "");
			row.setRowSwitch(true);
			returnBean.add(row);
		}
		
		return returnBean;
	}
	

	
	// -------------------- PIPING VALUES LIST -------------------------------------------------------------------
	
	@SneakyThrows
	public static TableBean getPipingRows(SurveyProxy survey, String userLang)
	{
		TableBean tb = new TableBean();
		PipingDetailsMap pipingDetailsMap = survey.getPipingDetails();
		
		if(pipingDetailsMap == null){
			return tb;
		}
		
		PipingDetails[] pipingDetails = pipingDetailsMap.toArray2();		
		PipingDetails pdo;
		String pName;
		String pVariable;

		boolean pipingValid;
		
		for (int i = 0; i < pipingDetails.length; i++)
		{
			pdo = pipingDetails[i];
			pName = pdo.getPipingName();
			pipingValid = PipingValidator.isValid(survey, pdo);
			
			TableRowBean row = new TableRowBean();
			row.setColumn1(pName);
			// For a piping named age, column2 shows ${age}.
			pVariable = "${" + pName + "}";
			row.setColumn2(pVariable);
			
			String source = DescriptionUtil.describePipingSource(pdo, userLang);			
			if(!pipingValid){
				source += " <span class=errorText>(" + Utilities.getMessage("global.invalid", userLang) + ")</span>";
			}
			
			row.setColumn3(source);
			
			String value = DescriptionUtil.getPipingValue(survey, pdo, pName);
			row.setColumn4(Util.prepareForJavaScript(value));
			row.setParameter1(survey.getSurveyId() + "");
			row.setParameter2(pdo.getPipingId() + "");
			
			// The name is first prepared for JavaScript and then URL-encoded with the system
			// character encoding, so parameter3 can be placed in a URL inside script.
			String pipingStr = URLEncoder.encode(Util.prepareForJavaScript(pName), SystemGlobals.getCharacterEncoding());			
			row.setParameter3(pipingStr);
			row.setParameter4(pipingValid + "");

			tb.add(row);
		}
		
		return tb;
	}
	
	
	// -------------------- PANEL ATTRIBUTE GROUPS -----------------------------------------
	
	public static TableBean getGroupRows(User2 currentUser, Panel2 panel)
	{
		TableBean returnBean = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String lang = userPrefs.getLanguage();
		
		int groupCount = panel.getGroupCount();
		PanelAttributeGroup group;
		TableRowBean row;
				
		for (int i = 0; i < groupCount; i++)
		{
			group = panel.getGroup(i);
			
			row = new TableRowBean();
			
			row.setColumn1(group.getName());
			row.setColumn2(group.getAttributeCount() +"");
			row.setColumn3(Utilities.getMessage("global.rename", lang));
			row.setColumn4(Utilities.getMessage("global.delete", lang));
			row.setParameter1(group.getId() +"");
			row.setParameter2(i +""); // index
			
			boolean rowSwitch = false;
			
			if (i == groupCount - 1)
			{
				rowSwitch = true;  // highlight last element in list
			}
			
			row.setRowSwitch(rowSwitch);
			
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// -------------------- PANEL ATTRIBUTES -----------------------------------------
	
	public static TableBean getItemRows(User2 currentUser, Panel2 panel)
	{
		TableBean returnBean = new TableBean();
		User3 userPrefs = currentUser.getPreferences();
		String lang = userPrefs.getLanguage();
		
		int groupCount = panel.getGroupCount();
		PanelAttributeGroup group;
		PanelAttribute attribute;
		
		
		for (int i = 0; i < groupCount; i++)
		{
			group = panel.getGroup(i);
			
			int attributeCount = group.getAttributeCount();
		
			for (int j= 0; j< attributeCount;j++)
			{
				attribute = group.getAttribute(j);
				
				TableRowBean row = new TableRowBean();
				
				row.setColumn1(attribute.getName());
				row.setColumn2(group.getName());
				row.setColumn3(Utilities.getMessage("global.delete", lang));
				// Column5 holds a description of the attribute's values prepared for JavaScript;
				// column4 is not set.
				row.setColumn5(Util.prepareForJavaScript(DescriptionUtil.describeAttributeValues(attribute, lang))); // item values
				row.setParameter1(attribute.getAttributeId() +"");
				row.setParameter2(j +""); // index for attribute
				row.setParameter3(i +""); // index for group
				
				boolean rowSwitch = false;
				
				if (j == attributeCount - 1)
				{
					rowSwitch = true;  // highlight last element in list
				}
				
				row.setRowSwitch(rowSwitch);
				returnBean.add(row);
			}			
		}
		
		return returnBean;
	}
	
	
	
	// -------------------- PANELIST RESPONSES -----------------------------------------
	
	public static TableBean getPanelResponseRows(HttpServletRequest request, User2 currentUser, Panelist panelist, PanelistSurveyParticipationList surveyList, int type)
	{
		TableBean returnBean = new TableBean();
		SimpleDateFormat sdf = Utilities.getUserDateFormat(currentUser);		
		String language = currentUser.getPreferences().getLanguage();
		
		for (int i = 0; i < surveyList.size(); i++)
		{
			PanelistSurveyParticipation surveyEntry = surveyList.getParticipation(i);
			// A completion date above 0 counts as completed. With type 1 a completed entry passes
			// and an uncompleted one fails; with type 0 it is the other way round, and any other
			// type, such as 5, passes both.
			boolean completed = surveyEntry.getCompletedDate() > 0;
			
			// Type 1 lists completed responses, type 0 partially completed ones, other types list both
			if (((type != 1) || completed) && ((type != 0) || !completed))
			{
				if(surveyEntry.getProgress() >= TimeUtil.getLongTime())
				{
					TableRowBean row = new TableRowBean();
	
					row.setColumn1(surveyEntry.getSurveyName());
					
					String startDate = "-";
					String reportLinkCaption = "-";
					
					// Only participations that have started get rowSwitch and the view-response
					// caption; the others keep "-".
					if (surveyEntry.getStartDate() > 0)
					{
						startDate = sdf.format(new Date(surveyEntry.getStartDate()));
						row.setRowSwitch(true);  // response can be viewed
						reportLinkCaption = Utilities.getMessage("panel.viewResponse", language);
					}
					
					row.setColumn2(startDate);
					
					String endDate = "-";
									
					if (surveyEntry.getCompletedDate() > 0)
					{
						endDate = sdf.format(new Date(surveyEntry.getCompletedDate()));
					}
					
					row.setColumn3(endDate);
					
					// getProgress is formatted as the expiry date, the same value used for the
					// filter above.
					String expiryDate = sdf.format(new Date(surveyEntry.getProgress()));
					
					row.setColumn4(expiryDate);
					row.setColumn5(reportLinkCaption);
					
					row.setParameter1(surveyEntry.getSurveyId() + "");
										
					String custGeneralKey = null;
					String respondentUrl = surveyEntry.getDescription();
					
					// A non-blank description is passed as the custom key of the survey URL;
					// otherwise null is passed.
					if ((respondentUrl != null) && !respondentUrl.trim().equals(""))
					{
						custGeneralKey = surveyEntry.getDescription();
					}
					
					StringBuffer url = new StringBuffer(Util.getSurveyUrl(request, surveyEntry.getSurveyId(), custGeneralKey));
								
										// The link adds the panelist id, invitee id and note as p,
										// i and k, plus lang only when the participation has a
										// language code.
										Util.addUrlParameter(url, "p", panelist.getId() + "", false);
										Util.addUrlParameter(url, "i", surveyEntry.getInviteeId() + "", false);
										Util.addUrlParameter(url, "k", surveyEntry.getNote() + "", false);
									
										if (!Utilities.isNullOrEmpty(surveyEntry.getLanguageCode()))
											{
								Util.addUrlParameter(url, "lang", surveyEntry.getLanguageCode() + "", false);
											}
					
					row.setParameter2(url.toString());
					
					row.setParameter3(surveyEntry.getRespondentId() + "");
					row.setParameter4(panelist.getId() + "");
								
					returnBean.add(row);
				}
			}
		}
		
		return returnBean;
	}
	
	// -------------------- hosts : license info -----------------------------------------
	
	public static TableBean getHostsStatus(User2 currentUser)
	{
		TableBean returnBean = new TableBean();
		TableRowBean row;
		String language = currentUser.getPreferences().getLanguage();
		ArrayList hosts;
		LicenseInfo h;
		String baseUrl;
		
		try
		{
			hosts = SystemGlobals.getHosts();
			
			for (int i = 0; i < hosts.size(); i++)
			{
				h = (LicenseInfo) hosts.get(i);
				
				baseUrl = h.getOwner();
				
				if (baseUrl != null)
				{
					row = new TableRowBean();
					row.setColumn1(baseUrl);
					
					try
					{
						new URL(baseUrl + "/admin/setup.do").openConnection().getInputStream().close();
						row.setColumn2(Utilities.getMessage("systemInfo.hosts.testBaseUrl.status.ok", language));
					}
					catch (Exception e)
					{
						row.setColumn2("<font color='red'>" + Utilities.getMessage("systemInfo.hosts.testBaseUrl.status.notOK", language) + "</font>");
					}
					
					returnBean.add(row);
				}
			}
		}
		catch (Exception e)
		{
			Utilities.logError(currentUser, e, "TableListGenerator.getHostsStatus()");
		}
		return returnBean;
	}
	
	/**
	 * Builds the license table for the given hosts and pads it to MIN_ROWS with placeholder rows.
	 * If a host has no owner but has an organization value, the owner is resolved from the request
	 * and stored on the host object itself. An exception stops the loop; it is logged, and the
	 * rows built so far are kept and padded.
	 */
	public static TableBean getHosts(HttpServletRequest request, ArrayList hosts, User2 currentUser)
	{
		LicenseInfo host;
		TableBean returnBean = new TableBean();
		TableRowBean row;
		String language = currentUser.getPreferences().getLanguage();
		
		try
		{
			for (int i = 0; i < hosts.size(); i++)
			{
				host = (LicenseInfo) hosts.get(i);
				
				host.checkLicense();			// edition, expiry, user limit and flags from the key
				
				String hostAddr = host.getOwner();
				String hostAddrSpec = host.getOrganization();
				
				if ((hostAddr == null) && (hostAddrSpec != null))
				{
					host.setOwner(Utilities.resolveHostAddress(request, hostAddrSpec));
				}
				
				row = new TableRowBean();
				
				row.setColumn1(host.getHostId());
				row.setColumn2(host.getOwner());
				row.setColumn3(host.getLicenseKey());
				
				row.setColumn4(Utilities.getEditionName(host.getEdition(), language));
				String daysUntilExpiration = "-";
				int daysLeft = host.getDaysUntilExpiration();
				
				// Only a positive day count is shown; 0 or less shows "-".
				if (daysLeft > 0)
				{
					daysUntilExpiration = Utilities.getMessage("systemInfo.hosts.daysUntilExpiration", "" + daysLeft, language);
				}
				
				row.setColumn5(daysUntilExpiration);
				String userLimit = "";
				int maxUsers = host.getMaxUsers();
				
				// Integer.MAX_VALUE is the marker for no user limit and is shown as the localized
				// unlimited text.
				if (maxUsers < Integer.MAX_VALUE)
				{
					userLimit = "" + maxUsers;
				}
				else
				{
					userLimit = Utilities.getMessage("systemInfo.hosts.unlimited", language);
				}
				
				row.setColumn6(userLimit);
				String rpcStatus = "";
				
				// Columns 7 and 8 show on or off from isValid and isFree.
				if (host.isValid())
				{
					rpcStatus = Utilities.getMessage("global.on", language);
				}
				else
				{
					rpcStatus = Utilities.getMessage("global.off", language);
				}
				
				row.setColumn7(rpcStatus);
				String logMailingStatus = "";
				
				if (host.isFree())
				{
					logMailingStatus = Utilities.getMessage("global.on", language);
				}
				else
				{
					logMailingStatus = Utilities.getMessage("global.off", language);
				}		
				
				row.setColumn8(logMailingStatus);
				String status;
				
				// Status codes 0 to 3 map to OK, not valid, expired and new host, with the two
				// error states in bold red; other codes show "-".
				switch (host.getStatus())
				{
					case 0:
					{
						status = Utilities.getMessage("systemInfo.hosts.license_ok", language);
						break;
					}
					
					case 1:
					{
						status = "<b><font color=red>" + Utilities.getMessage("systemInfo.hosts.license_not_valid", language) + "</font></b>";
						break;
					}
					
					case 2:
					{
						status = "<b><font color=red>" + Utilities.getMessage("systemInfo.hosts.license_expired", language) + "</font></b>";
						break;
					}
					
					case 3:
					{
						status = Utilities.getMessage("systemInfo.hosts.license_new_host", language);
						break;
					}
					
					default:
					{
						status = "-";
						break;
					}
				}
				
				row.setColumn9(status);
				
				row.setParameter1(i + "");
				
				returnBean.add(row);
			}
		}
		catch (Exception e)
		{
			Utilities.logError(currentUser, e, "TableListGenerator.getHosts()");
		}
		
		// Pad table to at least 16 rows
		
		for (int i = returnBean.size(); i < MIN_ROWS; i++)
		{
			row = new TableRowBean();
			row.setColumn1("");
			row.setColumn2("");
			row.setColumn3("");
			row.setColumn4("");
			row.setColumn5("-");
			row.setColumn6("-");
			row.setColumn7("-");
			row.setColumn8("-");
			row.setColumn9("-");
			
			row.setParameter1(i + "");  // actually, 'index'
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// -------------------- cluster members -----------------------------------------
	
	public static TableBean getClusterMembers(HashMap pingMap)
	{
		TableBean returnBean = new TableBean();
		
		if (!SystemGlobals.hasEnterpriseFeatures())
		{
			return returnBean;
		}
		
		Vector members = ClusterMember.getInstance().getMembers();
		IpAddress address;
		TableRowBean row;
		
		Long pingTime;
		
		for (int i = 0; i < members.size(); i++)
		{
			address = (IpAddress) members.get(i);
			row = new TableRowBean();
			
			row.setColumn1(address.getIpAddress().getHostAddress());
			row.setColumn2(address.toString());
				
			pingTime = (Long) pingMap.get(address.getIpAddress().getHostAddress());
			
			if (pingTime == null)
			{
				// The address was not found in the ping reply
				
				row.setColumn3("-1");
			}
			else
			{				
				row.setColumn3(pingTime.toString());
			}
			
			if (i == 0)
			{
				// Highlight the first member
				
				row.setRowSwitch(true);
			}
			
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// -------------------- scheduled tasks --------------------
	
	public static TableBean getScheduledTasks()
	{
		TableBean returnBean = new TableBean();
		TableRowBean row;
		
		ScheduledTask[] tasks = TaskManager.getScheduledTasksArray();
		ScheduledTask task;
		
		if (tasks != null)
		{
			for (int i = 0; i < tasks.length; i++)
			{
				task = tasks[i];
				
				row = new TableRowBean();
				
				row.setColumn1(task.getScheduledTaskId() + "");
				row.setColumn2(task.getTaskName());
				row.setColumn3(TaskManager.getTaskStatus(task.getScheduledTaskId()));
				row.setColumn4(TaskManager.getTaskExecutor(task.getScheduledTaskId()));
				
				returnBean.add(row);
			}
		}
		
		return returnBean;
	}
	
	// -------------------- respondent list --------------------
	
	public static TableBean getRespondentList(User2 currentUser)
	{
		TableBean returnBean = new TableBean();
		TableRowBean row;
		
		HashMap cacheCopy = CacheManager.getRespondentKeys();
		
		if (cacheCopy != null)
		{
			// Dates use the user's short date style with the full time style.
			SimpleDateFormat sdf = Utilities.getDateFormat(currentUser, SimpleDateFormat.SHORT, SimpleDateFormat.FULL);
			
			Iterator ite = cacheCopy.keySet().iterator();
			Respondent r;
			RespondentDB db = new RespondentDB();
			
			while (ite.hasNext())
			{
				r = CacheManager.getRespondentByKey((String) ite.next());
				
				if (r != null)
				{
					row = new TableRowBean();
					
					row.setColumn1(r.getRespondentId() + "");
					row.setColumn2(sdf.format(new Date(r.getEntryDate())));
					
					if (r.isPersisted())
					{
						row.setColumn3(sdf.format(new Date(db.getLastUpdatedDate(r.getRespondentId()))));	
					}
					else
					{
						row.setColumn3("");
					}
					
					returnBean.add(row);
				}
			}
		}
		
		return returnBean;
	}
	
	// -------------------- Plugins -----------------
	
	public static TableBean getPluginList(User2 currentUser)
	{
		TableBean returnBean = new TableBean();
		Properties props = SystemGlobals.getProperties();
		Plugin[] plugins = PluginManager.getPlugins();
		TableRowBean row;
		Plugin plugin;
		String pluginClass;
		String pluginProp;
		
		for (int i = 0; i < plugins.length; i++)
		{
			row = new TableRowBean();
			
			plugin = plugins[i];
			pluginClass = plugin.getClassName();
			
			row.setParameter1(pluginClass);
			
			// COLUMN1: plugin name
			pluginProp = "plugin." + pluginClass + ".name";
			pluginProp = props.getProperty(pluginProp);
			
			// Plugins that failed to load keep their row, with the localized error text appended
			// to the name.
			if (plugin.getFailedToLoad())
			{
				// Add notice that loading of plugin failed
				
				String language = currentUser.getPreferences().getLanguage();
				String errorMsg = Utilities.getMessage("global.error.whileLoading", language);
			
				pluginProp += " &nbsp;(<span class=errorText>" + errorMsg + "<span>)";
			}
			
			row.setColumn1(pluginProp);
			
			// COLUMN2: version + build version
			
			StringBuffer version = new StringBuffer();
			
			pluginProp = "plugin." + pluginClass + ".version";
			pluginProp = props.getProperty(pluginProp);		
			version.append(pluginProp);
			pluginProp = "plugin." + pluginClass + ".build";
			pluginProp = props.getProperty(pluginProp);
			version.append(" ");
			version.append(pluginProp);
			
			row.setColumn2(version.toString());
			
			returnBean.add(row);
		}
		
		return returnBean;
	}
	
	// ---------------------------------------------------------------------------------------
	
	public static TableBean getMessageTable(String messageKey, String language)
	{
		TableBean returnBean = new TableBean();
		TableRowBean row = new TableRowBean();
		row.setColumn1(Utilities.getMessage(messageKey, language));
		row.setRowSwitch(false);
		returnBean.add(row);
				
		return returnBean;
	}
	
	// ---------------------------------------------------------------------------------------
	
	public static TableBean getSimpleListTable(ArrayList listItems) 
	{
		TableBean returnBean = new TableBean();
		TableRowBean row;
		ListItem listItem;
		
		for (int i = 0; i < listItems.size(); i++)
		{
			listItem = (ListItem) listItems.get(i);
			
			row = new TableRowBean();
			
			row.setColumn1(listItem.getListItemName());  // listname
			row.setColumn2((String) listItem.getAttribute());  // path
			row.setParameter1(listItem.getListItemId() + "");     // id
			row.setRowSwitch(true);
			returnBean.add(row);
		}
		
		return returnBean;
	}

	// ---------------------------------------------------------------------------------------
    
    /**
     * Method to obtain the name of the question type.
     * @param type the question type: 1 dropdown, 2 checkbox, 3 text, 4 and 5 numeric
     * @return the name of the type
     */
	private static String getQuestionTypeName(int type, String language){
        switch (type){
			case 1: return Utilities.getMessage("question.dropdown", language);
			case 2: return Utilities.getMessage("question.checkbox", language);
			case 3: return Utilities.getMessage("question.textType", language);
			case 4:
			case 5: return Utilities.getMessage("question.numeric", language);
			// Other codes return the literal text unknown, not a localized message as in
			// getValidationMessages.
			default: return "unknown";
		}
    }
    
    /**
     * Method to obtain the icon of the question type.
     * @param type the question type: 1 dropdown, 2 checkbox, 3 text, 4 and 5 numeric
     * @return the name of the gif icon
     */
	private static String getQuestionTypeIcon(int type){
        switch (type){
			case 1: return "images/dd.gif" ;
			case 2: return "images/check.gif" ;
			case 3: return "images/txt.gif" ;
			case 4:
			case 5: return "images/num.gif" ;
			// Other codes give an empty icon path.
			default: return "" ;
		}
    }
    
    /**
     * Turns a list of validators into HTML text, one localized label per validator followed by
     * <br>, chosen by target type first and then validator type. A null list gives an empty
     * string. The same validator type means different things per target: 6 is required for target
     * 1 but maximum text length for target 2.
     */
    private static String getValidationMessages(ArrayList validations, String language){
        Validator validator = null;
        StringBuffer message = new StringBuffer();
        
        boolean addBr = true;
		
		if (validations == null){
			return "";
		}
        
        for (int i = 0; i < validations.size(); i++)
        {
            addBr = true;
            
            validator = (Validator) validations.get(i);
            
            switch (validator.getTargetType())
            {
                case 1:
                {
                    switch (validator.getValidatorType())
                    {
                        case 6:
                        {
                            message.append(Util.getEncodedMessage("global.required", language));
                            break;					
                        }
                        
                        case 2:
                        {
                            // Target 1 with validator type 2 adds neither a label nor a line
                            // break. So targets 1/6, 1/2 and 2/15 give the required label, <br>,
                            // the email label and <br>.
                            addBr = false;  // this validator is not listed
                            break;
                        }
                        
                        case 14:
                        {
                            message.append(Util.getEncodedMessage("numeric.minValue", language));
                            break;
                        }
                        
                        case 10:
                        {
                            message.append(Util.getEncodedMessage("numeric.maxValue", language));
                            break;
                        }
                        
                        default:
                        {
                            message.append(Util.getEncodedMessage("global.unknown", language));
                        } 
                    }
                    break;
                }
                
                case 7:
                {
                    switch (validator.getValidatorType())
                    {
                        case 5:
                        {
                            message.append(Util.getEncodedMessage("global.required", language));
                            break;					
                        }
                        
                        default:
                        {
                            message.append(Util.getEncodedMessage("global.unknown", language));
                        } 
                    }
                    break;
                }
                case 2:
                {
                    switch (validator.getValidatorType())
                    {
                        case 2:
                        {
                            message.append(Util.getEncodedMessage("global.required", language));
                            break;					
                        }
                        
                        case 10:
                        {
                            message.append(Util.getEncodedMessage("question.validation.minTextLength", language));
                            break;					
                        }
                        
                        case 6:
                        {
                            message.append(Util.getEncodedMessage("question.validation.maxTextLength", language));
                            break;					
                        }
                        
                        case 15:
                        {
                            message.append(Util.getEncodedMessage("global.email", language));
                            break;	
                        }
                        
                        case 23:
                        {
                            message.append(Util.getEncodedMessage("question.validation.mustContain", language));
                            break;	
                        }
                    
                        case 27:
                        {
                            message.append(Util.getEncodedMessage("question.validation.regExp", language));
                            break;
                        }
                        
                        case 19:
                        {
                            message.append(Util.getEncodedMessage("global.date", language));
                            break;	
                        }
                        
                        default:
                        {
                            message.append(Util.getEncodedMessage("global.unknown", language));
                        }
                    }
                    break;
                }
                
                default:
                {
                    message.append(Util.getEncodedMessage("global.unknown", language));
                }
            }
            
            if (addBr)
            {
                message.append("<br>");
            }
        }
        
        return message.toString();
    }
    
	/**
	 * Copies request values into the table: attribute1 becomes the title, and the other arguments
	 * become attributes 1 to 4 in order, the long and the boolean written as text.
	 */
	private static void setTableAttributes(TableBean tb, String attribute1, String attribute2, String attribute3, long attribute4, boolean attribute5)
	{
		tb.setTitle(attribute1);		
		tb.setAttribute1(attribute2);
		tb.setAttribute2(attribute3);
		tb.setAttribute3(attribute4 + "");
		tb.setAttribute4(attribute5 + "");
	}
	
	/**
	 * Limits for displayed text: question titles and zone items are cut at 80 characters, branch
	 * and question titles in the branching grid at 42.
	 */
	private final static int QUESTION_TEXT_MAX_LENGTH = 80;
	private final static int ZONE_TEXT_MAX_LENGTH = 80;
	private final static int TITLE_MAX_LENGTH = 42;
}
