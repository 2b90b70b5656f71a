/*
 * Turns survey, user, permission, report, invitation and response data into TableBean rows for the
 * admin JSP pages. Every public method builds a new TableBean and fills TableRowBean objects
 * through their numbered column and parameter setters, then returns it; the boolean row switches
 * carry per-row state such as "allowed" or "last row". Visible text comes from StringTable
 * entries, mostly passed through Utilities.translate with the requesting user's language. Private
 * helpers supply shared pieces: placeholder tables, operator and validator labels, type matching
 * and user rows. The class keeps no mutable state of its own, but a few builders write into a
 * caller's BitSet or into the objects they read.
 */
package com.bridalix.survey.view.admin;

import app.menu.Menu;
import app.menu.MenuItem;
import app.menu.MenuItemList;
import app.menu.MenuManager;
import app.menu.ResourceBeanList;

import app.notify.Choice;
import notify.EntryList;
import app.notify.ItemCollection;
import app.notify.Panel;
import app.notify.Response;
import app.notify.ResponseList;
import app.notify.Score;
import app.notify.Section;
import app.notify.Setting;
import app.notify.SignupSurveyManager;
import app.notify.SurveyInfo;

import app.report.ChartAttributes;
import app.report.ReportManager;
import app.report.ReportSpec;
import app.report.ReportWriteQueue;
import app.report.SurveyDocument;

import image.ImageInfo;

import strings.StringTable;

import app.survey.store.RespondentDao;

import cache.Answer;
import cache.AnswerList;
import survey.cache.CacheEventListener;
import survey.cache.Page;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.ChoiceSelection;
import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.CodedRecord;
import com.bridalix.survey.business.FileStorage;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.Option;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.PipingValidator;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.ScheduledTask;
import com.bridalix.survey.business.StateException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SurveyResourceService;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.business.TaskManager;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserInfo;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.ValidationRule2;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationItemList;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.invitation.Invitee;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IReport;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.TableRowBean;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.jgroups.stack.IpAddress;

public class AdminTableBuilder { 

    /**
     * Shared logger; the shown code writes to it only when closing an image stream fails and when
     * a translation has no session matrix.
     */
    private static final Logger log = Logger.getLogger(StringTable.get(244419));
    /**
     * Lower bound on the rows shown by buildTaskTable. With 3 rules the table is padded with blank
     * rows indexed 3 to 9, so the page always has 10 editable lines.
     */
    private static final int MIN_ROWS = 10;
    private static final int MAX_LABEL_LENGTH = 80;
    /**
     * Character limit for question titles in the matrix tables. A 50-character title keeps its
     * first 42 characters and gets an ellipsis string appended.
     */
    private static final int MAX_TITLE_LENGTH = 42;
    /**
     * Limit passed to Utilities.truncate for option row text and menu item labels.
     */
    private static final int MAX_TEXT_LENGTH = 80;

    //
    // Tables showing the cached answers.

    public static TableBean buildReportResultsTable(User user, String source, String key, long q, String title,boolean allowed) 
            throws errors.SurveyException, SurveyException {

        // Get the cache of the answers.

        UserInfo userInfo = user.getUserInfo();
        // Each cached answer becomes one row: column 1 is the formatted timestamp, column 2 the
        // respondent login and column 3 the answer text. Every return path goes through
        // setReportAttributes, so the page gets title, source, key, q and the allowed flag
        // whatever branch is taken.
        String language = userInfo.getLanguage();
        // Two-step lookup: the cache group is chosen by source and q, then the page inside it by
        // key. The result is used without a null check, so the caller must pass a key that exists.
        Page page = CacheEventListener.getCacheById(source, q).getCache(key);

        // Is the cache modified?

        if (page.isModified()) {
            
            // A modified page returns a single message row instead of listing entries that no
            // longer match the stored data.
            TableBean table = buildMessageTable(StringTable.get(395956), userInfo.getLanguage()); 
            setReportAttributes(table, title, source, key, q,allowed);
            return table;
        }

        //
        // Convert the cache into a table for the JSP.

        AnswerList answers = page.getEntries();

        // A null or empty entry list falls to the else branch and gets the same message table as
        // an empty result.
        if (answers != null &&answers.getSize() != 0) {
            // Add the answers to the table.

            TableBean table = new TableBean();
            
            for (int i = 0; i < answers.getSize(); i++) {

                TableRowBean row = new TableRowBean();
                // Rows keep the order of the answer list; nothing here sorts them.
                Answer a = answers.getItem(i);

                // Set the date of the answer.

                SimpleDateFormat dateFormat = Utilities.getDateFormat(user, 3, 3);
                // The timestamp is taken as epoch milliseconds. The date format comes from the
                // user's settings with both style arguments set to 3.
                String date = dateFormat.format(new Date(a.getTimestamp()));
                row.setColumn1(date);

                // Set the user.

                StringTable.get(4672);
                String userName = null;
                long userId = a.getId();
                
                // System user ids are turned into a synthetic user rather than looked up. The long
                // id is converted through a string to an int, so an id outside the int range
                // raises NumberFormatException.
                if (UserManager.isSystemUserId(userId)) {
                    User systemUser = UserManager.createSystemUser(Integer.parseInt("" + userId), language);
                    userName = systemUser.getLogin();
                    
                } else {
                    // Other ids are looked up with the guest user as the requesting user. A lookup
                    // that throws errors.SurveyException shows a localized fallback text instead of failing
                    // the whole table.
                    User temp = SystemGlobals.getGuestUser();
                    try {
                        User respondent = UserManager.getUser(temp, userId);
                        userName = respondent.getLogin();
                    } catch (errors.SurveyException e) {
                        userName = Util.getEncodedMessage(StringTable.get(337281), language);
                    }
                }
                
                row.setColumn2(userName);

                // Set the text.

                String text = null;
                String answer = a.getText();
                String tag = a.getExtra();
                
                // Non-empty answer text is formatted with the answer's extra value as its
                // argument. Empty text shows a translated string built from a fixed prefix plus
                // the answer name.
                if (!Utilities.isNullOrEmpty(answer)) {
                    text = Utilities.formatMessage(answer, tag, userInfo.getLanguage());
                } else {
                    String name = a.getName();
                    text = Utilities.translate(StringTable.get(396021) + a.getName(), userInfo.getLanguage());
                }
                
                row.setColumn3(text);
                table.add(row);
            }
            
            if (table.size() == 0) {
                table = buildMessageTable(StringTable.get(395990), userInfo.getLanguage());
            }

            // The filled table also gets the report attributes, the same as the two message-table
            // paths.
            setReportAttributes(table, title, source, key, q,allowed);
            return table;

        } else {

            TableBean table = buildMessageTable(StringTable.get(395990), userInfo.getLanguage());
            setReportAttributes(table, title, source, key, q,allowed);
            return table;
        }
    }

    //
    // Tables showing the available list items.

    public static TableBean buildListItemsTable(User user, long id) throws errors.SurveyException, SurveyException {

        // Set up the underlying list.

        ArrayList itemList = SurveyManager.getFolder(user, id).getListItems();
        // In verbose mode only rows the user may use are listed. Otherwise every item is listed,
        // and the row switch tells the page which ones are allowed.
        boolean verbose = SystemGlobals.isVerbose();
        UserInfo userInfo = user.getUserInfo();
        String language= userInfo.getLanguage();
        
        TableBean  table = new TableBean();

        // A null or empty folder list returns an empty table with no message row. The message row
        // further down appears only when every item was filtered out.
        if (itemList == null || itemList.size() == 0)
        {
            return table;
        }
        
        // Add all list items.

        boolean listItemPermission = SurveyManager.hasPermission(user, id, 0);
        
        for (int i = 0; i < itemList.size(); i++) {
            
            ListItem item = (ListItem) itemList.get(i);
            long itemId = item.getListItemId();
            String name = item.getListItemName();
            ResourcePermissions permissions = null;
            // Permission 0 on the whole folder allows every item. Without it, each item is checked
            // on its own resource-type-2 permissions, where either bit 0 or bit 1 is enough.
            boolean allowed = listItemPermission;
            
            if (!allowed) {
                
                // Per-item permissions are read only when the folder-level check failed, which
                // saves a lookup per item for users with folder rights.
                permissions = user.getResourcePermissions(2, itemId);
                
                if (permissions != null &&
                    (permissions.getPermission(0) ||
                     permissions.getPermission(1))) {
                    allowed = true;
                }
            }
            
            // Should we add the list item?
            
            if (allowed || !verbose) {
                TableRowBean row = new TableRowBean();
                row.setColumn1(name);
                row.setColumn2(Utilities.translate(StringTable.get(395922), language));
                // The item id goes to parameter 1 as a string; the page uses it to address the
                // item.
                row.setParameter1(itemId + "");
                // The row switch carries the computed permission, so in non-verbose mode denied
                // items still appear but marked as not allowed.
                row.setRowSwitch(allowed);
                
                table.add(row);
            }
        }
        
        // Add an empty list item message.
        
        if (table.size() == 0) {
           // Reached only in verbose mode when no item passed the permission check.
           table = buildMessageTable(StringTable.get(395936), language);
        }
        
        return table;
    }

    public static TableBean buildAvailableListItemsTable(User user, long folderId, int resource) 
               throws SurveyException, errors.SurveyException {

        // Get all list items.

        Object flags = null;
        Object permission = null;
        TableBean table = new TableBean();
        // Resource type used for the per-item permission lookup: 3 by default, 11 when the
        // requested resource is 2. For example resource 2 makes every item check its type-11
        // permissions.
        int resourceType = 3;
        
        if (resource == 2)
        {
            resourceType = 11;
        }
        // Unlike buildListItemsTable this reads every list item of the folder; matchesType below
        // narrows them to the requested resource.
        ArrayList items = SurveyManager.getFolder(user, folderId).getAllListItems();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        boolean verbose = SystemGlobals.isVerbose();
        
        if (items == null || items.size() == 0) {
            return table;
        }
                
        if (user == null) {
            return table;
        }
        boolean listItemPermission = SurveyManager.hasPermission(user, folderId, 0);
        
        for (int i = 0; i < items.size(); i++) {
            
            ListItem item = (ListItem) items.get(i);
            // Items whose attribute does not equal the resource code are skipped; an item with no
            // attribute matches only code 0.
            if (matchesType(item, resource) == false) {
                continue;
            }

            long id = item.getListItemId();
            String name = item.getListItemName();
            ResourcePermissions permissions = null;
            boolean allowed = listItemPermission;
            // Same rule as in buildListItemsTable: folder permission 0 allows all items, otherwise
            // bit 0 or bit 1 on the item is required.
            if (!allowed) {
                
                permissions = user.getResourcePermissions(resourceType, id);
                
                if (permissions != null && (permissions.getPermission(0) || permissions.getPermission(1))) {
                    allowed = true;
                }
            }
            
            // Should we add the list item?
            
            if (allowed || !verbose) {
                TableRowBean row = new TableRowBean();
                row.setColumn1(name);
                // Columns 2 to 5 hold four fixed translated action labels, identical on every row.
                row.setColumn2(Utilities.translate(StringTable.get(395882), language));
                row.setColumn3(Utilities.translate(StringTable.get(395894), language));
                row.setColumn4(Utilities.translate(StringTable.get(395908), language));
                row.setColumn5(Utilities.translate(StringTable.get(395922), language));
                row.setParameter1(id + "");
                row.setRowSwitch(allowed);
                
                table.add(row);
            }
        }
        return table;
    }    

    //
    // Tables to manage users.

    public static TableBean buildUserTable(User user, String startText, boolean subfolders)
            throws errors.SurveyException, SurveyException 
    {
        TableBean table = new TableBean();
        
        // With subfolders the rows come from a map keyed by Long user ids: the full map for
        // admins, otherwise the one for this user. The map is a HashMap, so row order is not
        // defined, and every key costs one UserManager.getUser call.
        if (subfolders)
        {
            // This initial map is replaced by one of the two lookups below before it is read.
            HashMap map = new HashMap();
            
            if (AccessControl.isAdmin(user))
            {
               map = UserManager.getListItemNames();
            }
            else
            {
               map = UserManager.getUserListItemNames(user);
            }
            
            Set keys = map.keySet();
            Iterator iterator = keys.iterator();
            
            while (iterator.hasNext())
            {
                // Keys must be Long objects; any other key type fails the cast.
                Long storedKey = (Long) iterator.next();
                long key = storedKey.longValue();
                User u = UserManager.getUser(user, key);
                String login = u.getLogin();
                String name = u.getUserName();
                
                // The requesting user is left out of their own list, in both branches.
                if (key != user.getUserId())
                {
                    TableRowBean row = createUserRow(login, name, key);
                    table.add(row);
                }
            }
            return table;
        }
        else
        {
            ArrayList items = null;
            
            // Non-empty search text narrows the list; otherwise all list items for the user are
            // shown. Here the item attribute holds the user name as a String.
            if (!Utilities.isNullOrEmpty(startText)) {
                items = UserManager.searchListItems(user, startText);
            } else {
                items = UserManager.getListItemsForUser(user);
            }
            
            // The returned list is used without a null check.
            for (int i = 0; i < items.size(); i++) {
                ListItem item = (ListItem) items.get(i);
                String userLogin = item.getListItemName();
                long userId = item.getListItemId();
                String userName = (String) item.getAttribute();
                
                if (userId != user.getUserId()) {
                    TableRowBean row = createUserRow(userLogin, userName, userId);
                    table.add(row);
                }
            }
            return table;
        }
    }

    /**
     * One row per permission of the respondent. Every permission BitSet is also ORed into the
     * caller's flags, so afterwards flags holds the union of all of them; flags must therefore be
     * non-null.
     */
    public static TableBean buildPermissionsTable(User user, User respondent, BitSet flags)
            throws app.exception.SurveyException 
    {
        String language = user.getUserInfo().getLanguage();
        TableBean table = new TableBean();
        // Collections.sort below reorders this list in place, by ascending resource type.
        ArrayList list = respondent.getResourcePermissionsList();
        
        // Sort the permissions by resource type.

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object p, Object q) {
                ResourcePermissions a = (ResourcePermissions) p;
                ResourcePermissions b = (ResourcePermissions) q;
                int x = a.getResourceType();
                int y = b.getResourceType();
                // Ascending by resource type. Collections.sort is stable, so entries of the same
                // type keep their relative order.
                return x < y ? -1 : 
                       x > y ?  1 : 0;
        }});
        
        // Add all the permissions.

        for (int i = 0; i < list.size(); i++) {

            TableRowBean row = new TableRowBean();
            ResourcePermissions permissions = (ResourcePermissions) list.get(i);
            long resourceId = permissions.getResourceId();
            int type = permissions.getResourceType();
            // Parameters 1 to 3 hold the permission record id, the resource id and the resource
            // type, which the page needs to edit or delete the entry.
            row.setParameter1(permissions.getResourcePermissionsId() + "");
            row.setParameter2(resourceId + "");
            row.setParameter3(type + "");
            
            // Check if we have write permission to the resource.
            
            boolean writeAllowed = true;
            // Both flags start true. For types handled only by requirePermission they stay true
            // unless that call throws.
            boolean readAllowed = true;
            
            try {
                
                // Types 3 and 11 are checked as surveys and type 2 as a folder, all with
                // permission 0. Type 4 opens the report to find its survey and checks that survey.
                // Any other type relies on requirePermission, which signals denial by throwing.
                if (type == 3 || type == 11) {
                    
                    writeAllowed = SurveyManager.hasSurveyPermission(user, resourceId, 0);
                    readAllowed = writeAllowed;
                    
                } else if (type == 2) {
                    
                    writeAllowed = SurveyManager.hasPermission(user, resourceId, 0);
                    readAllowed = writeAllowed;
                    
                } else if (type == 4) {
                    
                    long surveyId = ReportManager.openReport(user, resourceId, 0).getDefinitionId();
                    writeAllowed = SurveyManager.hasSurveyPermission(user, surveyId, 0);
                    readAllowed = writeAllowed;
                    
                } else {
                    AccessControl.requirePermission(user, type, resourceId, 0);
                }

            } catch (SurveyException e) {
                // Any SurveyException from the checks above, including one from opening a report,
                // denies both read and write for this row.
                writeAllowed = false;
                readAllowed = false;
            }
           
            // Lookup the resource name.
            
            String resourceName = LookupCache.lookup(type, resourceId);
            // Missing names become empty. Names longer than 40 characters keep their first 40 and
            // get a suffix string, so a 55-character name shows 40 characters plus the suffix.
            if (resourceName == null) {
                resourceName = "";
            } else if (resourceName.length() > 40) {
                resourceName = resourceName.substring(0, 40) + StringTable.get(245728);
            }
            row.setColumn1(resourceName);

            // Set the resource type name.
            
            String typeName = PermissionFormatter.getPermissionLabel(type, language);
            row.setColumn2(typeName);

            // Set the permissions description.
            String permissionsDesc = PermissionFormatter.describePermissions(permissions, language);
            row.setColumn3(permissionsDesc);

            // Collect the permissions and check if we may edit this one.
            
            flags.or(permissions.getPermissions());
            
            // Column 4 shows a fixed string when write is denied or the type is 0, 1 or negative,
            // and a translated label otherwise. Just before this, the row's bits are merged into
            // the caller's flags.
            String description = "";
            if (!writeAllowed || type <= 0 || type == 1) {
                description = StringTable.get(311136);
            } else {
                description = Utilities.translate(StringTable.get(395862), language);
            }
            row.setColumn4(description);
            
            // Type 0 rows are never switched on, whatever the write check said. The second switch
            // always carries the read result.
            if (type == 0)
            {
                row.setRowSwitch(false);
            }
            else
            {
                row.setRowSwitch(writeAllowed);
            }
            row.setRowSwitch2(readAllowed);
            table.add(row);
        }
        return table;
    }

    public static TableBean buildStatisticsTable(User user) throws Exception 
    {
        // Fixed nine-row summary in a fixed order: five counts from SurveyResourceService, each
        // called with 1 as second argument, then four file categories. Each row holds a translated
        // label in column 1, the count in column 2 and two StringTable values as parameters.
        String language = user.getUserInfo().getLanguage();
        long userId = user.getUserId();
        TableBean table = new TableBean();
        
        int count = SurveyResourceService.getInstance().countDropdowns(user, 1);
        TableRowBean row1 = new TableRowBean();
        row1.setColumn1(Utilities.translate(StringTable.get(395116), language));
        row1.setColumn2("" + count);
        row1.setParameter1(StringTable.get(395136));
        row1.setParameter2(StringTable.get(395158));
        table.add(row1);
        
        count = SurveyResourceService.getInstance().countInvitees(user, 1);
        TableRowBean row2 = new TableRowBean();
        row2.setColumn1(Utilities.translate(StringTable.get(395203), language));
        row2.setColumn2("" + count);
        row2.setParameter1(StringTable.get(395226));
        row2.setParameter2(StringTable.get(395251));
        table.add(row2);
        
        count = SurveyResourceService.getInstance().countAccessibleItems(user, 1);
        TableRowBean row3 = new TableRowBean();
        row3.setColumn1(Utilities.translate(StringTable.get(395300), language));
        row3.setColumn2("" + count);
        row3.setParameter1(StringTable.get(395328));
        row3.setParameter2(StringTable.get(395357));
        table.add(row3);
        
        count = SurveyResourceService.getInstance().countPanelItems(user, 1);
        TableRowBean row4 = new TableRowBean();
        row4.setColumn1(Utilities.translate(StringTable.get(395410), language));
        row4.setColumn2("" + count);
        row4.setParameter1(StringTable.get(395428));
        row4.setParameter2(StringTable.get(395448));
        table.add(row4);
        
        count = SurveyResourceService.getInstance().countGroupItems(user, 1);
        TableRowBean row5 = new TableRowBean();
        row5.setColumn1(Utilities.translate(StringTable.get(395498), language));
        row5.setColumn2("" + count);
        row5.setParameter1(StringTable.get(395516));
        // This row reuses the same parameter 2 entry as the row above it.
        row5.setParameter2(StringTable.get(395448));
        table.add(row5);

        // File counts add shared and per-user entries. For example 3 shared and 2 user templates
        // give "5". Both arrays are used without null checks.
        Option[] files = FileStorage.listSharedTemplates();
        Option[] files2 = FileStorage.listUserTemplates(userId);
        
        count = files.length + files2.length;
        TableRowBean row6 = new TableRowBean();
        
        row6.setColumn1(Utilities.translate(StringTable.get(395536), language));
        row6.setColumn2("" + count);
        row6.setParameter1(StringTable.get(395555));
        row6.setParameter2(StringTable.get(395572));
        table.add(row6);
        
        files = FileStorage.listSharedReports();
        files2 = FileStorage.listUserReports(userId);
        count = files.length + files2.length;
        TableRowBean row7 = new TableRowBean();
        
        row7.setColumn1(Utilities.translate(StringTable.get(395617), language));
        row7.setColumn2("" + count);
        row7.setParameter1(StringTable.get(395634));
        row7.setParameter2(StringTable.get(395653));
        table.add(row7);

        files = FileStorage.listSharedPolls();
        files2 = FileStorage.listUserPolls(userId);
        count = files.length + files2.length;
        TableRowBean row8 = new TableRowBean();
        
        row8.setColumn1(Utilities.translate(StringTable.get(395695), language));
        row8.setColumn2("" + count);
        row8.setParameter1(StringTable.get(395715));
        row8.setParameter2(StringTable.get(395737));
        table.add(row8);

        files = FileStorage.listSharedReportsFiles();
        files2 = FileStorage.listUserReportsFiles(userId);
        count = files.length + files2.length;
        TableRowBean row9 = new TableRowBean();
        
        row9.setColumn1(Utilities.translate(StringTable.get(395787), language));
        row9.setColumn2("" + count);
        row9.setParameter1(StringTable.get(395803));
        row9.setParameter2(StringTable.get(395821));
        table.add(row9);

        return table;
    }

    //
    // Tables managing permission matrices.

    public static TableBean buildMatrixPermissionTable(User user, User http, long folderId, int resource, ArrayList rows, ArrayList columns)
            throws errors.SurveyException 
    {
        // A grid of permission checkboxes: one row per entry in rows, and one cell per entry in
        // columns holding the checked state of the bit numbered by that column's id.
        TableBean table = new TableBean();
        
        // Get the permissions and list items.

        ResourcePermissions existing = null;
        
        // Existing bits are read only for a second user with a positive id. Otherwise flags stays
        // null and every cell is empty.
        if (http != null && http.getUserId() > 0) {
            existing = http.getResourcePermissions(resource, folderId);
        }
        // Without rows the table is empty even when columns are given.
        if (rows == null || rows.size() == 0) {
            return table;
        }
        
        // Add all permissions.

        BitSet flags = null;
        
        if (existing != null) {
            flags = existing.getPermissions();
        }
        
        for (int k = 0; k < rows.size(); k++) {
            TableRowBean row = new TableRowBean();
            ListItem item = (ListItem) rows.get(k);
            long itemId = item.getListItemId();
            row.setParameter1(itemId + "");
            row.setRowSwitch(true);

            // Should we use this row?
            
            if (!AccessControl.hasPermission(user, resource, itemId, 0)) {
                // Without direct permission 0 on the item: resource 2 keeps the row but turns it
                // off when the folder check also fails; resource 3 drops the row unless survey
                // permission 0 holds; any other resource drops it.
                if (resource == 2) {
                    if (!SurveyManager.hasPermission(user, itemId, 0)) {
                        row.setRowSwitch(false);
                    }
                } else if (resource == 3) {
                    if (!SurveyManager.hasSurveyPermission(user, itemId, 0)) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            // Look up the list item name.

            String itemName = item.getListItemName();
            
            // Same 40-character truncation as the names in the permissions table.
            if (itemName == null) {
                itemName = "";
            } else if (itemName.length() > 40) {
                 itemName = itemName.substring(0, 40) +  StringTable.get(245728);            
            } 
            row.setColumn1(itemName);

            // Set the permissions widgets.

            for (int j = 0; j < columns.size(); j++) {
                
                ListItem col = (ListItem) columns.get(j);
                long colId = col.getListItemId();
                String checked = "";
                
                if (flags != null) {
                    // The column id, cast to int, picks the bit. Cell position is j + 2 because
                    // column 1 holds the item name, so the first column lands in column 2.
                    checked = Util.getChecked(flags.get((int) colId));
                    row.setColumn(checked, j + 2);
                    
                } else {
                    // With no stored permissions every cell is written as empty, so each row has
                    // the same number of cells.
                    row.setColumn("", j + 2);
                }
            }
            
            table.add(row);
        }
        return table;
    }

    //
    // Tables listing the rules.

    public static TableBean buildTaskTable(HttpServletRequest request, ArrayList rules, User admin) 
    {
        // One row per ValidationRule2, then padding up to MIN_ROWS. An exception anywhere in the
        // loop is logged and stops the remaining rules, but the rows already added are kept and
        // padded.
        String label = null;
        String text = null;
        String defaultValue =  null;
        int type = 0;
        TableBean table = new TableBean();
        UserInfo userInfo = admin.getUserInfo();
        String language =  userInfo.getLanguage();
        
        // Add all rules.

        try {
            for (int i = 0; i < rules.size(); i++) {
                
                ValidationRule2 rule = (ValidationRule2) rules.get(i);
                // prepare is called before any getter is read.
                rule.prepare();
                
                String url = rule.getUrl();
                defaultValue = rule.getDefaultValue();
                
                // A rule with no URL but a default value gets a URL resolved against the current
                // request. The URL is stored back into the rule, so the rule object itself
                // changes.
                if (url == null && defaultValue != null) {
                    url = Utilities.resolveUrl(request, defaultValue);
                    rule.setUrl(url);
                }
    
                // Create a row in the table.

                TableRowBean row = new TableRowBean();
                row.setColumn1(rule.getName());
                row.setColumn2(rule.getUrl());
                row.setColumn3(rule.getDescription());
                row.setColumn4(Utilities.translate(rule.getLocale(), language)); 
    
                // A positive count shows a formatted message with the number; zero or less shows
                // the fixed placeholder.
                int count = rule.getCount();
                label = StringTable.get(311136);
                if (count > 0) {
                    text = Utilities.formatMessage(StringTable.get(394799), "" + count, language);
                    row.setColumn5(text);
                } else {
                    row.setColumn5(label);
                }
       
                label = "";
                int limit = rule.getLimit();
                // Integer.MAX_VALUE stands for "no limit" and shows a translated label instead of
                // the number.
                if (limit < Integer.MAX_VALUE) {
                    row.setColumn6("" + limit);
                } else {
                    row.setColumn6(Utilities.translate(StringTable.get(394836), language));
                }
    
                label = "";
                boolean required = rule.isRequired();
                if (required) {
                    label = Utilities.translate(StringTable.get(394863), language);
                    row.setColumn7(label);
                } else {
                    label = Utilities.translate(StringTable.get(394893), language);
                    row.setColumn7(label);
                }
    
                label = StringTable.get(311136);
                type = rule.getType();
                
                // Types 0 to 3 get their own label, where 1 and 2 wrap a translated word between
                // two fixed strings. Any other type keeps the placeholder set just before.
                switch (type) {
                
                case 0:
                    label = Utilities.translate(StringTable.get(394924), language);
                    break;
                case 1:
                    label = StringTable.get(394952) + Utilities.translate(StringTable.get(394972), language) + StringTable.get(395007);
                    break;
                case 2:
                    label = StringTable.get(394952) +  Utilities.translate(StringTable.get(395019), language) + StringTable.get(395007);
                    break;
                case 3:
                    label = Utilities.translate(StringTable.get(395052), language);
                    break;
                }
                
                row.setColumn8(label);
    
                // Add the index of the row.
    
                row.setParameter1("" + i);
     
                table.add(row);
            }
        } catch (Exception e) {
            Utilities.logError(admin, e, StringTable.get(395086));
        }

        // Add a set of empty rows.

        for (int i = table.size(); i < MIN_ROWS; i++) {
      
            // Padding starts at the current size. With 4 rules this adds indexes 4 to 9: empty
            // text columns, placeholders in columns 5 to 8, and the index in parameter 1. A table
            // with 10 or more rows gets no padding.
            TableRowBean row = new TableRowBean();
            row.setColumn1("");
            row.setColumn2("");
            row.setColumn3("");
            row.setColumn4("");
            row.setColumn5(StringTable.get(311136));
            row.setColumn6(StringTable.get(311136));
            row.setColumn7(StringTable.get(311136));
            row.setColumn8(StringTable.get(311136));
            
            row.setParameter1("" + i);
            
            table.add(row);
        }
        return table;
    }

    public static TableBean buildUrlCheckTable(User user) 
    {
        // One row per license rule that has a URL. Each row shows whether a connection to that URL
        // plus a fixed suffix could be opened; the checks run one after another inside the
        // request.
        String label = null;
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language =  userInfo.getLanguage();

        try {    
            
            // Add all URLs.

            ArrayList rules = SystemGlobals.getLicenses();

            for (int i = 0; i < rules.size(); i++) {

                ValidationRule2 rule = (ValidationRule2) rules.get(i);
                String url = rule.getUrl();
                
                if (url != null) {

                    TableRowBean row = new TableRowBean();
                    row.setColumn1(url);

                    // Try to connect to the server.

                    try {
                        // Only opening the input stream is tested; nothing is read. A failure of
                        // any kind, including a malformed URL, shows the failure label for that
                        // row and the loop goes on.
                        URL checkUrl = new URL(url + StringTable.get(394639));
                        InputStream in = checkUrl.openConnection().getInputStream();
                        in.close();
                        row.setColumn2(Utilities.translate(StringTable.get(394655), language));
                    } catch (Exception e) {
                        label = StringTable.get(394694) + 
                                Utilities.translate(StringTable.get(394713), language) + 
                                StringTable.get(394755);
                        row.setColumn2(label);
                    }
                    
                    table.add(row);
                }
            }
        } catch (Exception e) {
            // Errors outside a single connection attempt, such as reading the rule list, are
            // logged and the rows built so far are returned.
            Utilities.logError(user, e, StringTable.get(394763));
        }

        return table;
    }

    //
    // Tables for cluster nodes.

    public static TableBean buildIpAddressTable() 
    {
        // Without enterprise features there is no cluster, so the table is empty.
        TableBean table = new TableBean();
        
        // Is the cluster enabled?

        if (!SystemGlobals.hasEnterpriseFeatures()) {
            return table;
        }

        // Add all IP addresses of the nodes.

        Vector members = ClusterNotifier.getInstance().getMembers();

        for (int i = 0; i < members.size(); i++) {

            // Members are cast to JGroups IpAddress. Column 1 holds the bare host address and
            // column 2 the address's full string form.
            IpAddress address = (IpAddress) members.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(address.getIpAddress().getHostAddress());
            row.setColumn2(address.toString());

            // Mark the first node.

            if (i == 0) {
                // Only the member at index 0 gets the row switch.
                row.setRowSwitch(true);
            }
            table.add(row);
        }

        return table;
    }

    //
    // Tables for tasks.

    public static TableBean buildTaskManagerTable() throws StateException 
    {
        // Columns hold the task id, its name, the status from TaskManager and the stored status. A
        // null task array gives an empty table.
        ScheduledTask[] tasks = null;
        TableBean table = new TableBean();
        
        // Fetch the tasks.

        tasks = TaskManager.getAllTasks();

        // Add all the tasks to the table.

        if (tasks != null) {
            for (int i = 0; i < tasks.length; i++) {

                ScheduledTask task = tasks[i];
 
                TableRowBean row = new TableRowBean();
                row.setColumn1("" + task.getTaskId());
                row.setColumn2(task.getTaskName());
                row.setColumn3(TaskManager.getTaskStatus(task.getTaskId()));
                row.setColumn4(TaskManager.getStoredTaskStatus(task.getTaskId()));
                table.add(row);
            }
        }
        
        return table;
    }

    //
    // Tables for caches.

    public static TableBean buildCacheTable(User user) throws errors.SurveyException 
    {
        // One row per cached interview: column 1 its id, column 2 the last activity time, column 3
        // a date filled only for modified interviews.
        TableBean table = new TableBean();

        // Fetch the cache keys. 

        HashMap codes = CacheRegistry.getListKeys();
        
        if (codes != null) {
            SimpleDateFormat format = Utilities.getDateFormat(user, 3, 0);

            // Add the cache statistics.

            Set set = codes.keySet();
            Iterator iterator = set.iterator();
            RespondentDao dao = new RespondentDao();

            while (iterator.hasNext()) {
                // Registry keys must be Strings. A key whose entry is gone by the time of the
                // lookup returns null and is skipped.
                String key = (String) iterator.next();
                Interview cache = CacheRegistry.getListByKey(key);

                if (cache != null) {

                    TableRowBean row = new TableRowBean();
                    row.setColumn1("" + cache.getInterviewId());
                    String date = format.format(new Date(cache.getLastActive()));
                    row.setColumn2(date);

                    // Is the interview modified?

                    if (cache.getModified()) {
                        // The DAO is queried only for modified interviews, and its result is
                        // formatted as a date.
                        date = format.format(new Date(dao.findRespondentSurveyId(cache.getInterviewId())));
                        row.setColumn3(date);
                    } else {
                        row.setColumn3("");
                    }

                    table.add(row);
                }
            }
        }

        return table;
    }

    //
    // Tables for plugins.

    public static TableBean buildPluginTable(User user) 
    {
        // One row per registered plugin, with texts read from system properties whose keys join a
        // fixed prefix, the class name and a suffix.
        TableBean table = new TableBean();
        Properties prop = SystemGlobals.getProperties();
        
        Plugin[] plugins = PluginRegistry.getPlugins();
        for (int i = 0; i < plugins.length; i++) {
            
            TableRowBean row = new TableRowBean();
            Plugin plugin = plugins[i];
            
            String className = plugin.getClassName();
            // Parameter 1 holds the class name so the page can address the plugin.
            row.setParameter1(className);

            String s1 = prop.getProperty(StringTable.get(362692) + className + StringTable.get(151262));
            
            // A plugin that failed to load gets a translated note appended to its name. String
            // concatenation turns a missing property into the text "null".
            if (plugin.getFailedToLoad()) {
                String s = Utilities.translate(StringTable.get(394558), user.getUserInfo().getLanguage());
                s1 = s1 + StringTable.get(394584) + s + StringTable.get(394615);
            }
            
            row.setColumn1(s1);
            String s2 = prop.getProperty(StringTable.get(362692) + className + StringTable.get(394623));
            String s3 = prop.getProperty(StringTable.get(362692) + className + StringTable.get(394632));
            // Column 2 joins two more properties of the plugin with a fixed separator.
            row.setColumn2(s2 + StringTable.get(1594) + s3);
            table.add(row);
        }
        
        return table;
    }

    //
    // Helper methods.
    
    public static TableBean buildMessageTable(String label, String language) {
        // Single-row placeholder: the translated label in column 1 with the row switched off.
        // Several builders return this when they have nothing to list.
        TableBean  table = new TableBean();
        TableRowBean row = new TableRowBean();
        row.setColumn1(Utilities.translate(label, language));
        row.setRowSwitch(false);
        table.add(row);
        return table;
    }
    
    public static TableBean buildListItemRows(ArrayList list) 
    {
        // One enabled row per item, with its name in column 1 and its id in parameter 1.
        TableBean table = new TableBean();
        for (int i = 0; i < list.size(); i++) {
            ListItem listItem = (ListItem) list.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(listItem.getListItemName());
            row.setParameter1(listItem.getListItemId() + "");
            row.setRowSwitch(true);
            table.add(row);
        }
        return table;
    }
    
    public static TableBean buildListItemUsageTable(User user, ArrayList list, int resource)
                       throws errors.SurveyException, SurveyException 
    {
        // Column 2 is filled only for resource 2: the option count, plus a wrapped translated note
        // when the item has added permissions. Other resources show the name only; every row
        // carries item id and resource.
        TableBean table = new TableBean();
        for (int i = 0; i < list.size(); i++) {
            ListItem listItem = (ListItem) list.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(listItem.getListItemName());
            
            // Are we checking a list item?

            if (resource == 2) {
                
                // Retrieve the number of options.

                String count = "" + SurveyResourceService.getInstance().countInviteeOptions(user, listItem.getListItemId());
                String description = "";
                
                // Retrieve the number of new permissions.

                if (SurveyResourceService.getInstance().countAddedPermissions(listItem.getListItemId()) > 0) {
                    String message = Utilities.translate(StringTable.get(394536), user.getUserInfo().getLanguage());
                    description = StringTable.get(92506) + message + StringTable.get(336143);
                }
                
                row.setColumn2(count + description);
            }
            
            row.setParameter1(listItem.getListItemId() + "");
            row.setParameter2(resource + "");
            table.add(row);
        }
        return table;
    }
    
    // Note: Include the image width and height in parameter 4, 5.

    public static TableBean buildFileTable(User user, Option[] files, int fileType, boolean allowed, boolean getImageInfo) 
               throws UnsupportedEncodingException 
    {
        // One row per file, with name, value, file type and array index as parameters. Width and
        // height go to parameters 4 and 5 only when image info is requested and the image reads as
        // valid.
        TableBean table = new TableBean();
        
        // Add all files.

        for (int i = 0; i < files.length; i++) {
            
            Option file = files[i];
            TableRowBean row = new TableRowBean();
            row.setColumn1(file.getName());
            row.setParameter1(file.getValue());
            row.setParameter2(fileType + "");
            row.setParameter3("" + i);

            // Get the image information.
            
            if (getImageInfo) {

                InputStream in = null;
                
                try {
                    
                    // The local variable is replaced by a new Option with the third argument true
                    // before opening; the caller's array keeps its original entry.
                    file = new Option(file.getName(), file.getValue(), true);
                    in = FileStorage.openFile(file);
                    
                    ImageInfo image = new ImageInfo();
                    image.read(in);
                    
                    // An invalid image leaves parameters 4 and 5 unset, and the row is still
                    // added.
                    if (image.isValid()) {
                        row.setParameter4("" + image.getWidth());
                        row.setParameter5("" + image.getHeight());
                    }
                    
                } catch (IOException e) {
                    // A read failure is logged and the row is still added without dimensions.
                    Utilities.logError(user, e, StringTable.get(393922));
                } finally {
                    // The stream is closed in finally whether reading worked or not; a failed
                    // close only logs a warning.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            log.warn(StringTable.get(393968) + Utilities.getStackTraceAsString(e));
                        }
                    }
                }
            }
            
            row.setRowSwitch(allowed);
            table.add(row);
        }
        
        return table;
    }
    
    // Rows for the translations of a survey.

    public static ArrayList buildLanguageRows(User admin, Survey survey) 
    {
        // The declared return type is ArrayList while a TableBean is returned, so TableBean must
        // be an ArrayList subtype. One row per language other than the default. A errors.SurveyException
        // for one language logs it and skips that language only.
        TableBean table = new TableBean();
        UserInfo userInfo = admin.getUserInfo();
        String language = userInfo.getLanguage();
        long id = survey.getSessionId();
        String defaultLanguage =  survey.getDefaultLanguage();
        ArrayList languages = survey.getLanguages();
        
        // Add all translation rows.
        
        for (int i = 0; i < languages.size(); i++) {
            
            String locale = (String) languages.get(i);
            
            // The default language is skipped here; buildSurveyUrlRows gives it its own row.
            if (!locale.equals(defaultLanguage)) {
                Survey translation = null;
                
                try {
                    translation = SurveyManager.getTranslatedSurvey(admin, id, (String) languages.get(i));
                    TableRowBean row = new TableRowBean();
                    row.setParameter1(locale);
                    // Parameter 2 holds the translation's completed flag as "true" or "false".
                    row.setParameter2(translation.isCompleted() + "");
                    row.setColumn1(Util.getLanguageDisplayName(locale, admin.getUserInfo().getLanguage()));
                    
                    CodedRecord record = translation.getSessionMatrix();

                    // Retrieve the translation details.

                    if (record != null) {
                        String description = record.getDescription();
                        // A null or blank description or note shows the placeholder string
                        // instead.
                        if (description == null || description.trim().equals("")) {
                            description = StringTable.get(311136);
                        }
                        row.setColumn2(description);
                        String name = record.getNotes();
                        if (name == null || name.trim().equals("")) {
                            name = StringTable.get(311136);
                        }
                        row.setColumn3(name);
                    } else {
                        // Without a session matrix, columns 2 and 3 stay unset and only a warning
                        // with the session id is logged.
                        log.warn(StringTable.get(393773) + translation.getSessionId());
                    }
                    
                    row.setColumn4(Utilities.translate(StringTable.get(393857), language));
                    row.setColumn5(Utilities.translate(StringTable.get(391324), language));
                    table.add(row);
                    
                } catch (errors.SurveyException e) {
                    Utilities.logError(admin, e, StringTable.get(393885));
                }
            }
        }
        
        return table;
    }
    
    // Each row holds the language and the survey URL or poll code.

    public static ArrayList buildSurveyUrlRows(HttpServletRequest request, User user, Survey v) 
    {
        // The first row is the default language, marked with a translated note; then one row per
        // other language. Polls show embed code, other surveys show a URL, and both are
        // HTML-encoded for the page.
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        ArrayList languages = v.getLanguages();
        long id = v.getSessionId();
        String defaultLanguage = v.getDefaultLanguage();
        boolean embedCode = v.isPoll();

        // Unencoded base URL; the translated rows append their language parameter to this before
        // encoding.
        String defaultUrl = Util.getSurveyUrl(request, id, v.getMessage());

        // Prepare the embed code or the plain URL for the default language.

        String embedUrl = "";
        String url = null;
        // For polls the embed source is HTML-encoded, then line breaks are made visible, in that
        // order, so the inserted markup is not itself encoded.
        if (embedCode) {
            embedUrl = Util.getPollSource(request, id, v.getMessage(), null, null);
            embedUrl = Util.htmlEncode(embedUrl);
            embedUrl = Util.displayLineBreaks(embedUrl);
            url = embedUrl;
        } else {
            url = Util.getSurveyUrl(request, id, v.getMessage());
            url = Util.htmlEncode(url);
        }

        // Create a row in the table for the default language.
        
        TableRowBean row = new TableRowBean();
        row.setParameter1(defaultLanguage);   
        // The note is a translated word wrapped between two fixed strings and appended to the
        // language's display name.
        String description =  StringTable.get(92506) + 
                                     Utilities.translate(StringTable.get(393758), language) + 
                                     StringTable.get(336143);
        row.setColumn1(Util.getLanguageDisplayName(defaultLanguage, language) + description);
        row.setColumn2(url);
        table.add(row);
              
        // Prepare all translated URLs.

        for (int i = 0; i < languages.size(); i++) {
            
            String locale = (String) languages.get(i);
            
            // The default language already has its row, so it is skipped here.
            if (!locale.equals(defaultLanguage)) {
                
                // Create the URL for a different language.

                row = new TableRowBean();
                row.setParameter1(locale);
                row.setColumn1(Util.getLanguageDisplayName(locale, language));
                String localUrl = "";

                // Is this a poll?

                if (embedCode) {
                    localUrl = Util.getPollSource(request, id, v.getMessage(), null, locale);
                    localUrl = Util.htmlEncode(localUrl);
                    localUrl = Util.displayLineBreaks(localUrl);
                    
                } else {
                    // Each translated URL copies the base and adds the language parameter. For
                    // example two extra languages give two rows, each with its own parameter
                    // value.
                    StringBuffer buffer = new StringBuffer(defaultUrl);
                    Util.addUrlParameter(buffer, StringTable.get(244626), locale, false);
                    localUrl = Util.htmlEncode(buffer.toString());
                }
                
                row.setColumn2(localUrl);
                table.add(row);
            }
        }
        
        return table;
    }
    
    // Add two columns: the label and the complete url.

    public static TableBean buildLinkRows(Survey survey, String url) 
    {
        // Scans indexes 0 up to a configured maximum, 10 when the property is missing or not a
        // number, and adds a row only where the survey has a piped label for that index.
        TableBean table = new TableBean();
        String s = SystemGlobals.getProperty(StringTable.get(393698));
        int max = Utilities.parseIntOrDefault(s, 10);
        
        // Add all rows.
        
        for (int i = 0; i < max; i++) {
            
            String label = survey.getPipedText(StringTable.get(393736) + i);
            
            // Indexes without a label are skipped, but parameter 1 keeps the original index.
            // Labels at 0 and 3 give two rows whose parameters are "0" and "3".
            if (!Utilities.isNullOrEmpty(label)) {
                TableRowBean row = new TableRowBean();
                row.setColumn1(label);
                String link = survey.getPipedText(StringTable.get(393744) + i);
                
                // Each row starts from a fresh copy of the base URL and adds the label, link and
                // index parameters to it.
                StringBuffer buffer = new StringBuffer(url);
                Util.addUrlParameter(buffer, StringTable.get(345006), label, false);
                Util.addUrlParameter(buffer, StringTable.get(393750), link, false);
                Util.addUrlParameter(buffer, StringTable.get(393754), i + "", false);
                row.setColumn2(buffer.toString());
                row.setParameter1(i + "");
                row.setRowSwitch(true);
                table.add(row);
            }
        }
        
        return table;
    }
    
    // Add four columns: tag name, operator symbol, operator label and validators.

    public static TableBean buildQuestionTagTable(Question q, String language) throws CloneNotSupportedException 
    {
        // One row per tag field: tag id, operator symbol, operator label and the description of
        // the validators mapped to that tag. A tag with no entry in the map gets an empty
        // description.
        TableBean table = new TableBean();

        // Draw the tags.
        
        ArrayList fields = q.getTagFields();
        for (int i = 0; i < fields.size(); i++) {

            // Set the parameters.

            QuestionTagField field = (QuestionTagField) fields.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(field.getTagId());

            // Create the operator fields.

            row.setColumn2(operatorSymbol(field.getTagFieldType()));
            row.setColumn3(operatorLabel(field.getTagFieldType(), language));
            ArrayList list = (ArrayList) q.getTagMap().get(field.getTagId());
            String message = describeValidators(list, language);
            row.setColumn4(message);

            // Remember the index.

            row.setParameter1(i + "");
            row.setRowSwitch(true);
            table.add(row);
        }
        
        return table;
    }

    //
    // Tables to manage matrix groups.

    public static TableBean buildMatrixGroupTable(MatrixQuestion matrix, String language) 
    {
        // Column 3 shows the group area with 1-based coordinates. Start 0,2 and end 3,4 show as
        // 1,3 and 4,5 between fixed delimiter strings.
        TableBean table = new TableBean();
        table.setTitle(Utilities.translate(StringTable.get(393664), language));

        // Add all matrix groups.

        QuestionMatrixGroup[] groups = matrix.getGroups(); 
        for (int i = 0; i < groups.length; i++) {

            // Draw the group.

            QuestionMatrixGroup group = groups[i];
            TableRowBean row = new TableRowBean();
            row.setColumn1(group.getGroupName());
   
            // Set the type of the group.

            String type = "";
            // Group types 1 to 5 get a translated name; any other type shows an empty string.
            switch (group.getGroupType()) {
            case 1:
                type = Utilities.translate(StringTable.get(247004), language);
                break;
            case 2:
                type = Utilities.translate(StringTable.get(247044), language);
                break;
            case 3:
                type = Utilities.translate(StringTable.get(247087), language);
                break;
            case 4:
                type = Utilities.translate(StringTable.get(247130), language);
                break;
            case 5:
                type = Utilities.translate(StringTable.get(247210), language);
                break;
            }
            row.setColumn2(type);
            
            // Set the area of the group.

            StringBuffer size = new StringBuffer();
            size.append(StringTable.get(186519));
            size.append(group.getStartx() + 1);
            size.append(StringTable.get(186523));
            size.append(group.getStarty() + 1);
            size.append(StringTable.get(393683));
            size.append(group.getEndx() + 1);
            size.append(StringTable.get(186523));
            size.append(group.getEndy() + 1);
            size.append(StringTable.get(186521));
            row.setColumn3(size.toString());

            row.setColumn4(group.getBackgroundColor());
            // Parameter 1 holds the group id for the page's actions.
            row.setParameter1(group.getGroupId() + "");
            table.add(row);
        }
        return table;   
    }

    //
    // Tables to manage matrix questions.

    public static TableBean buildQuestionColumnsTable(Survey survey, Question question, BitSet delta, int questionIndex, int firstColumn, int lastColumn) 
    {
        // One row per choice of the question, with one cell per data column from firstColumn to
        // lastColumn. The caller's delta BitSet is updated from each choice's selection as the
        // rows are built.
        TableBean table = new TableBean();
        
        // Set the title.

        String title = question.getQuestionText();
        // The table title is the full HTML-encoded text; the column title below may be shortened.
        table.setTitle(Util.htmlEncode(title));
        
        // Length is checked on the raw text and the cut is made before encoding. A 50-character
        // title gives the index, a separator, the first 42 characters encoded and an ellipsis.
        if (title.length() > MAX_TITLE_LENGTH) {
            String ellipsis = StringTable.get(366032);
            StringBuffer column = new StringBuffer();
            column.append(questionIndex); 
            column.append(StringTable.get(217390));
            column.append(Util.htmlEncode(title.substring(0, MAX_TITLE_LENGTH)));
            column.append(ellipsis);
            title = column.toString();
        } else {
            title = questionIndex + StringTable.get(217390) + Util.htmlEncode(title);
        }
       
        // Add the first column title.

        table.setColumnTitle1(title);  
        
        // Set the index of the question.

        table.setAttribute1("" + questionIndex);  
        
        // Find the last position of the question's data row.
        
        TableRow row = survey.getDataAt(survey.getValueAt(questionIndex));
        // The end index of the question's data row. Cells past it show the raw bit value instead
        // of the marker.
        int last = row.getEndIndex();
        // firstColumn is 1-based and becomes a 0-based bit index; end is exclusive. First 3 and
        // last 5 visit bits 2, 3 and 4, written to positions 2 to 4 with column titles "3" to "5".
        int begin = firstColumn - 1;
        int end = lastColumn;
        
        // Add all choices.

        ArrayList choices = question.getChoices();
        for (int i = 0; i < choices.size(); i++) {

            TableRowBean columns = new TableRowBean();
            ChoiceSelection choice = (ChoiceSelection) choices.get(i);
            // Cleared choices are marked through the row switch.
            if (choice.isCleared()) {
                columns.setRowSwitch(true);
            }
       
            // Add the label of the choice.
            
            columns.setColumn1(choice.getLabel());

            // Combine the selection with "or" or "and not".

            BitSet selection = choice.getSelection();
            
            // Survey count 1 ORs each selection into delta and 2 removes it with andNot; any other
            // count leaves delta unchanged. The effect builds up over all choices.
            switch (survey.getCount()) {
            case 1:
                delta.or(selection);
                break;
            case 2:
                delta.andNot(selection);
                break;
            }
            
            // Add the columns with the selected questions.
            
            for (int j = begin; j < end; j++) {
                
                int position = j - begin + 2;
                int index = j + 1;
                
                // Column titles are written again for every choice, with the same values each
                // time.
                table.setColumnTitle("" + index, position);

                // Fill the bits in the data grid.

                String value = "";
                // Inside the data row a set bit shows the marker and a clear bit an empty cell.
                // Past it the cell shows "true" or "false".
                boolean set = selection.get(j);
                if (set && index <= last) {
                    value = value + StringTable.get(393656);
                } else if (index > last) {
                    value = value + set;
                }
                columns.setColumn(value, position);
            }
            
            columns.setParameter1("" + i);
            table.add(columns);
        }
        
        return table;
    }

    public static TableBean buildQuestionRowsTable(Survey u, Question question, BitSet deltas, int start, int column, String language) 
    {
        // Show all row questions.

        TableBean table = new TableBean();
        // collector limits which questions are listed, filter gives the starting point, and the
        // session list supplies the questions.
        BitSet collector = u.getBitSet();
        BitSet filter = u.getSessionBitSet();
        ArrayList set = u.getSessionList();
        // Listing starts at the first index from start whose preceding filter bit is set.
        int begin = findSetEnd(filter, start);
        
        for (int i = begin; i < set.size(); i++) {
            
            // Count 1 lists every question from begin on, count 2 only those whose collector bit
            // is set, and any other count lists none.
            if (!(u.getCount() == 1 || u.getCount() == 2 && collector.get(i))) {
                continue;
            }
            
            TableRowBean rows = new TableRowBean();
            Question output = (Question) set.get(i);
            String questionTitle = Util.htmlEncode(output.getQuestionText());
            String title = null;
            
            // Here the length test and the cut apply to the already encoded text, unlike in the
            // column table. A 60-character title shows its number, a separator, 42 characters and
            // the ellipsis.
            if (questionTitle.length() > MAX_TITLE_LENGTH) {
                title = (i + 1) + 
                          StringTable.get(204423) + 
                          questionTitle.substring(0, MAX_TITLE_LENGTH) + 
                          StringTable.get(366032);
            } else {
                title = (i + 1) + StringTable.get(204423) + questionTitle;
            }
            
            rows.setColumn1(title);
            
            // Set the text of the row.

            rows.setColumn2(questionTitle);
        
            // Set the flags of the question.

            boolean allowed = false;
            
            // With no deltas every checkbox is unchecked.
            if (deltas != null) {
                allowed = deltas.get(i);
            }
            
            rows.setParameter1("" + i);
            rows.setParameter2(Util.getChecked(allowed));
            // Parameter 1 is the 0-based index and parameter 4 the 1-based number shown to the
            // user.
            rows.setParameter4("" + (i + 1));
            table.add(rows);
        }
        
        return table; 
    }

    //
    // Tables showing matrix questions.

    public static TableBean buildMatrixRowsTable(Survey survey, BitSet deltas, String language) 
    {
        // Rows include spacer rows and the title attribute, so the indexes used below count
        // spacers too.
        TableBean rows = buildOptionRowsTable(survey, deltas, true, true, language);

        // Mark the header rows.

        if (survey.getUiCount() > 0) {
               
            // The header depth is the end index of data row 1, or of row 2 when row 1 is empty and
            // the session has more than one entry. That many leading table rows are switched on,
            // so the table needs at least that many rows.
            TableRow row = survey.getDataAt(1);
            if (row.isEmpty() && survey.getSessionSize() > 1) {
                row = survey.getDataAt(2);
            }
            int end = row.getEndIndex();
            
            for (int i = 0; i < end; i++) {
                TableRowBean bean1 = (TableRowBean) rows.get(i);
                bean1.setRowSwitch(true);
            }
        }

        // Set the third parameter of all rows unless the survey uses "and not".

        boolean checked = (survey.getCount() != 2);
        // Every row, spacers included, gets the same parameter 3 value unless the survey count is
        // 2.
        if (checked) {

            for (int i = 0; i != rows.size(); i++) {
                TableRowBean row = (TableRowBean) rows.get(i);
                row.setParameter3(StringTable.get(393645));
            }
        }
        
        return rows;
    }

    public static TableBean buildOptionRowsTable(Survey survey, BitSet deltas, boolean clear, boolean title, String language) 
    {
        // Format the rows.

        TableBean table = new TableBean();
        // A spacer row is placed before row i when the session bit for i - 1 is set. For example
        // bit 1 set puts a spacer between the second and third question.
        BitSet allowed = survey.getSessionBitSet();
        ArrayList realRows = survey.getSessionList();
        int raw = 1;
        for (int i = 0; i < realRows.size(); i++) {

            if (clear && i != 0 && allowed.get(i - 1)) {
                TableRowBean spacing = new TableRowBean();
                String spacer = StringTable.get(393598);
                String label =  Utilities.translate(StringTable.get(393610), language);
                spacer += label + StringTable.get(393633);
                spacing.setColumn1(spacer);
                spacing.setRowSwitch(true);
                table.add(spacing);
            }
 
            // Create a row for the JSP.
            
            TableRowBean rows = new TableRowBean();
            Question output = (Question) realRows.get(i);
            String description = Util.htmlEncode(output.getQuestionText());
            // Column 1 holds the number and the truncated encoded text, column 2 the full encoded
            // text.
            String text = Utilities.truncate(description, MAX_TEXT_LENGTH);
            String row = (i + 1) + StringTable.get(204423) + text;
            rows.setColumn1(row);
            rows.setColumn2(description);
            rows.setParameter1("" + i);

            // Set the checkbox.

            String permission = "";
            boolean allow = false;
            
            // deltas is read without a null check here, unlike in buildQuestionRowsTable.
            allow = deltas.get(i);
            permission = Util.getChecked(allow);
                
            rows.setParameter2(permission);
            rows.setParameter3("");
            rows.setParameter4((i + 1) + "");
            table.add(rows);
        }
        
        // The title attribute is set only when requested and there is at least one question.
        if (title && realRows.size() > 0) {
            table.setAttribute1(StringTable.get(71044));
        }
        
        return table;
    }

    //
    // Tables showing reports.

    public static TableBean buildReportRowsTable(User user, Survey survey) throws app.exception.SurveyException {
        
        // Stored reports come first, each with view, edit and clear labels and its report and
        // survey ids. Plugin reports follow, marked by the second row switch and addressed by
        // class name.
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        long id = survey.getSessionId();
        
        // Add all reports of the survey.

        ArrayList list = ReportManager.listReports(user, survey);
        
        String view = Utilities.translate(StringTable.get(391298), language);
        String edit = Utilities.translate(StringTable.get(391310), language);
        String clear = Utilities.translate(StringTable.get(391324), language);
        
        for (int i = 0; i < list.size(); i++) {
            
            ListItem temp = (ListItem) list.get(i);
            long reportId = temp.getListItemId();
            
            // Add the data to the table.

            TableRowBean index = new TableRowBean();
            index.setColumn1(temp.getListItemName());
            index.setColumn2(view);
            index.setColumn3(edit);
            index.setColumn4(clear);
            index.setParameter1(reportId + "");
            index.setParameter2(id + "");
            table.add(index);
        }
        
        // Add all reports provided by the plugins.

        ArrayList plugins = PluginRegistry.getPluginsFor(IReport.class.getName());

        for (int i = 0; i < plugins.size(); i++) {
            IReport report2 = (IReport) plugins.get(i);

            // Will the plugin add a custom report?

            if (report2.availableForSurvey(id)) {
                // Only plugins that report themselves available for this survey add a row; their
                // name comes from the plugin itself.
                TableRowBean index = new TableRowBean();
                index.setColumn1(report2.getReportName(id));
                index.setParameter1(report2.getClass().getName());
                index.setRowSwitch2(true);
                table.add(index);
            }
        }

        return table;
    }

    //
    // Tables showing file links.

    public static TableBean buildReportLinksTable(HttpServletRequest request, User user, SurveyDocument report) 
    {
        // Three fixed rows, one per output format code 1, 2 and 4. Each holds the file path from
        // ReportWriteQueue and two fixed strings as parameters.
        long id = report.getId();
        String language = user.getUserInfo().getLanguage();
        TableBean table = new TableBean();
        
        // Add the first link.

        TableRowBean row1 = new TableRowBean();
        row1.setColumn1(Utilities.translate(StringTable.get(393334), language));
        row1.setColumn2(Utilities.translate(StringTable.get(393350), language));
        row1.setParameter1(ReportWriteQueue.getInstance().filePath(report, 1));
        row1.setParameter2(StringTable.get(374976));
        row1.setParameter3(StringTable.get(393373));
        row1.setParameter4(Util.getReportUrl(request, id, 1));
        
        // Add the second link.

        TableRowBean row2 = new TableRowBean();
        row2.setColumn1(Utilities.translate(StringTable.get(393414), language));
        row2.setColumn2(Utilities.translate(StringTable.get(393350), language));
        row2.setParameter1(ReportWriteQueue.getInstance().filePath(report, 2));
        row2.setParameter2(StringTable.get(149819));
        row2.setParameter3(StringTable.get(393429));
        row2.setParameter4(Util.getReportUrl(request, id, 2));

        // Add the third link.

        TableRowBean row3 = new TableRowBean();
        row3.setColumn1(Utilities.translate(StringTable.get(393469), language));
        row3.setColumn2(Utilities.translate(StringTable.get(393350), language));
        row3.setParameter1(ReportWriteQueue.getInstance().filePath(report, 4));
        row3.setParameter2(StringTable.get(149823));
        row3.setParameter3(StringTable.get(393488));
        // The third row's parameter 4 is a translated text, while the first two hold report URLs.
        row3.setParameter4(Utilities.translate(StringTable.get(393533), language));
        
        // Add the links to the table.

        table.add(row1);
        table.add(row2);
        table.add(row3);
        
        return table;
    }
    
    //
    // Tables showing report options.

    public static TableBean buildFormRowsTable(User user, SurveyDocument report) 
    {
        // One row per chart of the report; column 3 is left unset.
        TableBean table = new TableBean();
        String language = user.getUserInfo().getLanguage();
        
        // Show all charts.

        ArrayList charts = report.getItems();

        for (int i = 0; i < charts.size(); i++) {
            
            ChartAttributes attr = (ChartAttributes) charts.get(i);
            TableRowBean rows = new TableRowBean();
            
            rows.setColumn1(attr.getChartTitle());
            rows.setColumn2(Utilities.translate(StringTable.get(393304), language));
            rows.setColumn4(Utilities.translate(StringTable.get(391324), language));
            rows.setParameter1(attr.getId() + "");
            rows.setParameter2(report.getId() + "");

            rows.setParameter3(i + "");
      
            // Mark the last row.

            boolean lastRow = false;
            // Only the final chart turns the row switch on; the second switch is the inverse of
            // the chart's reversed flag.
            if (i == (charts.size() - 1)) {
                lastRow = true;
            }
            rows.setRowSwitch(lastRow);
            rows.setRowSwitch2(!attr.isReversed());
            table.add(rows);
        }
        
        return table;
    }

    public static TableBean buildGroupRowsTable(User user, SurveyDocument report) 
    {
        // A null group list returns an empty table.
        TableBean table = new TableBean();
        String language = user.getUserInfo().getLanguage();
        
        // Show all groups.

        ArrayList groups = report.getGroups();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                ReportSpec  group = (ReportSpec) groups.get(i);
                TableRowBean rows = new TableRowBean();
                rows.setColumn1(group.getName());
                rows.setColumn4(Utilities.translate(StringTable.get(391324), language));
                rows.setParameter1(group.getId() + "");
                rows.setParameter2(report.getId() + "");
                rows.setParameter3(i + "");
                // The row switch is on for disabled groups.
                rows.setRowSwitch(!group.isEnabled());
                table.add(rows);
            }
        }
        
        return table;
    }

    //
    // Tables listing resources.

    public static TableBean buildResourceTable(User user, int resourceLabel, int permissionLabel) 
        throws app.exception.SurveyException 
    {
        // One row per resource bean from MenuManager, with creator and view, edit and clear
        // labels; every row is enabled.
        TableBean table = new TableBean();
        String language = user.getUserInfo().getLanguage();
        
        ResourceBeanList list = MenuManager.getInstance().listResourceBeans(user, 1, resourceLabel, permissionLabel);
        
        for (int i = 0; i < list.size(); i++) {
            ResourceBean resource = list.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(resource.getResourceName());
            row.setColumn2(resource.getCreatedBy());
            row.setColumn3(Utilities.translate(StringTable.get(391298), language));
            row.setColumn4(Utilities.translate(StringTable.get(391310), language));
            row.setColumn5(Utilities.translate(StringTable.get(391324), language));
            row.setParameter1(resource.getResourceId() + "");
            row.setRowSwitch(true);
            table.add(row);
        }
        
        return table;
    }

    // Iterate over all menu items and fill the JSP rows. 

    public static TableBean buildResourceEntryRows(User user, Menu menu, int resourceLabel, int permissionLabel) 
    throws app.exception.SurveyException 
    {
        // A menu item is shown when its level is above permissionLabel or equal to resourceLabel.
        // Parameter 2 keeps the item's index in the menu, not its position in the table.
        TableBean table = new TableBean();
        MenuItemList existing = menu.getItems();
        TableRowBean row = null;
        
        for (int i = 0; i < existing.size(); i++) {
            
            MenuItem item = existing.get(i);
            
            if (item.getLevel() > permissionLabel || item.getLevel() == resourceLabel) {
                
                row = new TableRowBean();
                row.setParameter3(StringTable.get(300062));
                
                // When resourceLabel is 1, the first row added gets a different parameter 3 value
                // from the rest.
                if (resourceLabel == 1 && table.size() == 0) {
                    row.setParameter3(StringTable.get(358459));
                }

                row.setColumn1(Utilities.truncate(item.getLabel(), MAX_TEXT_LENGTH));
                row.setParameter1(menu.getResourceId() + "");
                row.setParameter2(i + "");
                row.setParameter4(item.getId() + "");
                table.add(row);
            }
        }
        
        // Mark the last added row.

        if (row != null && resourceLabel == permissionLabel) {
            // The last added row is marked only when both labels are equal. A menu with no
            // matching item has no row to mark.
            row.setRowSwitch(true);
        }
        
        return table;
    }
    
    //
    // Show survey invitations.

    public static TableBean buildInvitationTable(User user, long surveyId)
            throws app.exception.SurveyException 
    {
        // A survey that cannot be found, or one without invitations, gives an empty table.
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        Survey s = SurveyManager.getSurvey(user, surveyId);

        // Is the survey deleted?

        if (s == null) {
            return table;
        }
        
        // Get the invitations of the survey.

        InvitationManager manager = InvitationManager.getInstance();
        InvitationItemList invitations = manager.listInvitations(user, s);
        
        if (invitations == null || invitations.size() == 0) {
            return table;
        }

        // Loop over all items to show their status.

        for (int i = 0; i < invitations.size(); i++) {
            
            Invitation invitation = invitations.getItem(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(invitation.getName());
            
            // The status string from the manager sets column 2 and chooses the message, button and
            // reset values below.
            String label = manager.getStatus(user, s, invitation);
            row.setColumn2(Util.getTaskStatusMessage(language, label));
            
            int total = invitation.countOpenInvitees();
            row.setColumn3(total + "");
            
            // Show the next reminder time.
            
            long nextTime = invitation.getNextReminderTime();
            
            if (nextTime > 0) {
                // A positive next reminder time is shown as date and time; zero or less shows the
                // placeholder.
                SimpleDateFormat format = Utilities.getDateTimeFormat(user);
                String text = format.format(new Date(nextTime));
                row.setColumn4(text);
            } else {
                row.setColumn4(StringTable.get(311136));
            }
            
            // Set the parameters for the buttons.
            
            String message = "";
            String buttonLabel = "";
            // This default reset value stays for statuses matched by no branch, which also leave
            // message and button label empty.
            String reset = StringTable.get(392633);

           // Which state is the task in?
            
            if (label == null || label.equals(StringTable.get(246509)) ||
                                 label.equals(StringTable.get(-1310)) ||
                                 label.equals(StringTable.get(-147))) {
            	
                message = StringTable.get(392643);
                buttonLabel = StringTable.get(392670);
                reset = StringTable.get(392689);
                
            } else if (label.equals(StringTable.get(65902)) ||
                       label.equals(StringTable.get(-381))) {
            	
                message = StringTable.get(392700);
                buttonLabel = StringTable.get(392729);
                reset = StringTable.get(392633);
                
            } else if (label.equals(StringTable.get(-1296))) {
            	
                message = StringTable.get(392750);
                buttonLabel = StringTable.get(392781);
                // The last recognized status clears the reset value.
                reset = "";
            }
            
            row.setColumn5(Utilities.translate(message, language));
            row.setParameter3(buttonLabel);
            row.setParameter4(reset);
            String edit = Utilities.translate(StringTable.get(391298), language);
            row.setColumn6(edit);
            edit = Utilities.translate(StringTable.get(391310), language);
            row.setColumn7(edit);
            edit = Utilities.translate(StringTable.get(391324), language);
            row.setColumn8(edit);

            // Parameters 1 and 2 hold the invitation id and survey id for the edit, view and
            // delete actions.
            row.setParameter1(invitation.getInvitationId() + "");
            row.setParameter2(surveyId + "");
            row.setRowSwitch(true);
            table.add(row);

        }
        
        return table;
    }

    //
    // Show invitees for a survey.

    public static TableBean buildInvitationDetailTable(User user, long id, long key, int offset, int limit) 
            throws app.exception.SurveyException {
        
        // The survey is used only for its mode, and only when the invitee page is non-empty. The
        // invitee page is chosen by offset and limit.
        Survey s = SurveyManager.getSurvey(user, id);
        ArrayList list = InvitationManager.getInstance().getInvitation(user, key).listInviteesPage(offset, limit);
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        TableBean table = new TableBean();
        
        // Add all rows.

        if (list == null || list.size() == 0) {
            return table;
        }
       
        String idKey = id + "";
        String keyKey = key + "";
        String success = StringTable.get(311136);
        boolean activate = false;

        // Should the sent time be hidden?

        int type =  s.getMode();
        // In modes 1 and 2 any non-zero sent value shows a translated label instead of details.
        boolean checked = ((type == 1 ||
                          type == 2) ? true : false);
        
        // Add all invitees.

        for (int i = 0; i < list.size(); i++) {
            
            Invitee invitee = (Invitee) list.get(i);
            TableRowBean row = new TableRowBean();
            row.setColumn1(invitee.getName());
            row.setColumn2(invitee.getEmail());
            row.setColumn3(Invitee.getMessage(invitee.getAttempts(), language));
          
            // Set the invite time.
            
            row.setColumn4(Utilities.formatDate(user, invitee.getInviteTime()));
            row.setColumn5(invitee.getReminderCount() + "");

            // Format the email status.

            long status = invitee.getSentTime();
            success = StringTable.get(311136);

            // Sent value 0 shows the placeholder. A value of -1, or any non-zero value in modes 1
            // and 2, shows the label. A positive value in other modes is built from fixed strings
            // with the value twice. Other negative values keep the placeholder.
            if (status == 0) {
                success = StringTable.get(311136);
            } else if (status == -1 || checked) {
                success = Utilities.translate(StringTable.get(392556), language);
            } else if (status > 0) {
                success = StringTable.get(392575) + status + StringTable.get(246466) + status + StringTable.get(246241);
            }
             
            row.setColumn6(success);
            row.setParameter1(keyKey);
            row.setParameter2(idKey);
            row.setParameter3(invitee.getInviteeId() + "");
            
            // Mark the rows that are invited but not yet sent.
            
            if (invitee.getInviteTime() != 0 && status == 0) {
                row.setRowSwitch(true);
                activate = true;
            }
            table.add(row);
            table.setAttribute1("" + activate);
        }
        
        return table;
    }

    //
    //  Show piping options for a survey.

    public static TableBean buildPipingTable(Survey s, String language) throws Exception 
    {
        // One row per piping option: source name, a code string wrapping that name, kind,
        // description and ids. Invalid options get a translated warning appended to their kind.
        TableBean table = new TableBean();
        
        // Find the piping options.

        PipingDetailsMap options = s.getOptions();
        
        if (options == null) {
            return table;
        }
        
        PipingDetails[] details = options.toArray();
        
        // Add all piping options.

        for (int i = 0; i < details.length; i++) {
            
            PipingDetails option = details[i];
            String id = option.getSourceName();
            boolean anchor = PipingValidator.isPipingValid(s, option);
            TableRowBean rows = new TableRowBean();
            rows.setColumn1(id);
            String code = StringTable.get(392504) + id + StringTable.get(384382);
            rows.setColumn2(code);
            String kind = PipingDescriber.describeKind(option, language);
            
            if (!anchor) {
                kind = kind + StringTable.get(392507) + 
                              Utilities.translate(StringTable.get(392532), language) + 
                              StringTable.get(392547);
            }
            
            rows.setColumn3(kind);
            String check = PipingDescriber.describePiping(s, option, id); 
            check = Util.prepareForJavaScript(check);
            rows.setColumn4(check);
            rows.setParameter1("" + s.getSessionId());
            rows.setParameter2("" + option.getSourceId());
            // Parameter 3 holds the source name prepared for JavaScript and then URL-encoded with
            // the system character encoding; an unsupported encoding throws.
            rows.setParameter3(URLEncoder.encode(Util.prepareForJavaScript(id), SystemGlobals.getCharacterEncoding()));
            // Parameter 4 holds the validity result as "true" or "false".
            rows.setParameter4("" + anchor); 
            table.add(rows);
        }
        
        return table;
    }

    //
    // Manage sections.

    public static TableBean buildSectionRows(User user, Panel g) 
    {
        // One row per section with title, choice count and edit and clear labels. Only the final
        // section gets the row switch.
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        
        int size = g.getSectionCount();
        
        for (int i = 0; i < size; i++) {

            Section section = g.getSection(i);
            TableRowBean rows = new TableRowBean();
            rows.setColumn1(section.getTitle());
            rows.setColumn2(section.getChoiceCount() + "");
            rows.setColumn3(Utilities.translate(StringTable.get(391310), language));
            rows.setColumn4(Utilities.translate(StringTable.get(391324), language));
            rows.setParameter1(section.getId() + "");
            rows.setParameter2(i + "");

            // Mark the last row.

            boolean lastRow = false;

            if (i == (size - 1)) {
                lastRow = true;
            }
            rows.setRowSwitch(lastRow);
            table.add(rows);
        }
        
        return table;
    }

    //
    // Associate elements with sections.

    public static TableBean buildPageElementRowsTable(User user, Panel g) 
        throws errors.SurveyException 
    {
        // One row per choice across all sections, in section order. Parameter 2 is the choice
        // index inside its section and parameter 3 the section index.
        TableBean table = new TableBean();
        UserInfo userInfo =  user.getUserInfo();
        String language = userInfo.getLanguage();
        
        int size = g.getSectionCount();
        
        for (int i = 0; i < size; i++) {
            
            Section section = g.getSection(i);
            int choiceCount = section.getChoiceCount();
            
            for (int j = 0; j < choiceCount; j++) {
                
                Choice option = section.getChoice(j);
                
                TableRowBean rows = new TableRowBean();
                rows.setColumn1(option.getLabel());
                rows.setColumn2(section.getTitle());
                rows.setColumn3(Utilities.translate(StringTable.get(391324), language));
                String visibility = PipingDescriber.describeCondition(option, language);
                visibility = Util.prepareForJavaScript(visibility);
                rows.setColumn5(visibility);
                rows.setParameter1(option.getChoiceId() + "");
                rows.setParameter2(j + "");
                rows.setParameter3(i + "");

                // Mark the last row.

                boolean lastRow = false;
                // The row switch marks the last choice of each section, so a table can hold
                // several marked rows.
                if (j == (choiceCount - 1)) {
                    lastRow = true;
                }
                rows.setRowSwitch(lastRow);
                table.add(rows);
            }
        }
        
        return table;
    }
    
    //
    // Tables listing translations.

    public static TableBean buildTranslationTable(EntryList translations, String language) 
    {
        // Add all translations.

        TableBean table = new TableBean();
        
        // One row per entry: description, name, status, and two action labels.
        for (int i = 0; i < translations.getSize(); i++) {

            // Draw the entry.
            
            Score score = translations.getEntry(i);
            TableRowBean rows = new TableRowBean();
            rows.setColumn1(score.getDescription());
            rows.setColumn2(score.getName());
            
            // Draw a widget showing the status.
            
            String status;
            
            // Entries whose rank equals SurveyInfo.COMPLETED get the completed status and the row
            // switch; every other rank shows the other status.
            if (score.getRank() == SurveyInfo.COMPLETED) {
                status = Utilities.translate(StringTable.get(391357), language);
                rows.setRowSwitch(true);
            } else {
                status = Utilities.translate(StringTable.get(391390), language);
            }

            rows.setColumn3(status);
            String message = Utilities.translate(StringTable.get(391421), language);
            rows.setColumn4(message);

            message = Utilities.translate(StringTable.get(391324), language);
            rows.setColumn5(message);

            rows.setParameter1(score.getId() + "");
            table.add(rows);
        }
        
        return table;
    }

    //
    // Manage responses.

    public static TableBean buildResponseTable(HttpServletRequest request, User user, SurveyInfo u, ResponseList list, int filter) {
        
        // Filter 1 keeps completed responses, 0 keeps the others, and any other value keeps both.
        // A positive score counts as completed and is shown as a time.
        TableBean table = new TableBean();
        SimpleDateFormat fmt = Utilities.getDateTimeFormat(user);
        Date test;
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();

        // Show all responses.

        for (int i = 0; i < list.getSize(); i++) {

            Response response = list.getResponse(i);
            boolean completed = response.getScore() > 0;
            
            // Responses whose total value is below the current clock time are skipped whatever the
            // filter.
            if ((filter == 1 && !completed) ||
                        (filter == 0 && completed) ||
                        response.getTotal() < SystemClock.getCurrentTime()) {
                continue;

            }
            TableRowBean row = new TableRowBean();
            row.setColumn1(response.getName());
            String last = StringTable.get(311136);
            String time = StringTable.get(311136);

            // Show the date when the respondent entered the survey instance.

            if (response.getCount() > 0) {
                
                // A positive count is shown as the entry time, turns on the row switch and fills
                // column 5 with a translated text; otherwise columns 2 and 5 keep the placeholder.
                test = new Date(response.getCount());
                last = fmt.format(test);
                
                // Mark the row.
                
                row.setRowSwitch(true);
                time = Utilities.translate(StringTable.get(391338), language);
            }
            
            row.setColumn2(last);
            
            String last2 = StringTable.get(311136);
            if (response.getScore() > 0) {
                test = new Date(response.getScore());
                last2 = fmt.format(test);
            }
            
            row.setColumn3(last2);
            test = new Date(response.getTotal());
            last = fmt.format(test);
            row.setColumn4(last);
            row.setColumn5(time);

            row.setParameter1(response.getMaxValue() + "");
           
            // Build the survey URL.
           
            String comment = null;
            
            // A blank comment is passed as null to the URL builder; the comment itself must not be
            // null, because trim is called on it.
            if (!response.getComment().trim().equals("")) {
                comment = response.getComment();
            }
            StringBuffer url = new StringBuffer(Util.getSurveyUrl(request, response.getMaxValue(), comment));
            
            // Add the URL parameters.

            Util.addUrlParameter(url, StringTable.get(103000), u.getOwnerId() + "", false);
            Util.addUrlParameter(url, StringTable.get(149851), response.getId() + "", false);
            Util.addUrlParameter(url, StringTable.get(149855), response.getDescription() + "", false);
            
            if (!Utilities.isNullOrEmpty(response.getTag()))
            {
                Util.addUrlParameter(url, StringTable.get(244626), response.getTag() + "", false);
            }
            
            row.setParameter2(url.toString());
            // Parameter 1 holds the max value used as the URL's survey id; parameter 3 holds the
            // min value.
            row.setParameter3(response.getMinValue() + "");
            table.add(row);
        }
        return table;
  
    }

    //
    // Manage settings.

    public static TableBean buildSurveyTable(User user, ItemCollection items) {

        // One row per setting with name, level and four action labels. Parameter 2 holds the
        // enabled flag as a string.
        TableBean table = new TableBean();
        UserInfo userInfo = user.getUserInfo();
        String language = userInfo.getLanguage();
        
        for (int i = 0; i < items.size(); i++) {
            
            Setting entry = items.getSetting(i);
            TableRowBean row =  new TableRowBean();
            row.setColumn1(entry.getName());
            row.setColumn2(entry.getLevel() + "");
            row.setColumn3(Utilities.translate(StringTable.get(391279), language));
            row.setColumn4(Utilities.translate(StringTable.get(391298), language));
            row.setColumn5(Utilities.translate(StringTable.get(391310), language));
            row.setColumn6(Utilities.translate(StringTable.get(391324), language));
            row.setParameter1(entry.getId() + "");
            row.setParameter2("" + entry.isEnabled());
            table.add(row);
        }
        
        return table;
    }

    //
    // Finds the first index from start whose preceding bit is set.

    private static int findSetEnd(BitSet bits, int start) 
    {
        // Returns the first i from start whose preceding bit is set, or the BitSet length when
        // none is. With bits 1 and 4 set and start 1, i = 1 sees bit 0 clear and i = 2 sees bit 1
        // set, so 2 is returned. start must be at least 1, since BitSet.get throws on a negative
        // index.
        for (int i = start; i < bits.length(); i++) {
            if (bits.get(i - 1) == true) {
                return i;
            }
        }
        
        return bits.length();
    }

    //
    // Helper functions.

    private static String describeValidators(ArrayList tags, String language) 
    {
        // A null list gives an empty string. Each validator appends a message chosen by type and
        // subtype, and known combinations get their own message. Unknown ones get a shared
        // fallback message.
        if (tags == null) {
            return "";
        }
        
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < tags.size(); i++) {
            QuestionValidator tag = (QuestionValidator) tags.get(i);
            boolean check = true;
            
            // Type 1 with subtype 2 appends nothing and sets check false, so it also gets no
            // separator. Validators of type 2 subtype 6 and type 1 subtype 2 give one message and
            // one separator.
            switch (tag.getType()) {
            case 1:
                switch (tag.getSubType()) {
                case 2:
                    check = false;
                    break;
                case 6:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391077), language));
                    break;
                case 10:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391262), language));
                    break;
                case 14:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391245), language));
                    break;
                default:
                    buffer.append(Util.getEncodedMessage(StringTable.get(337281), language));
                } // switch
                break;
            case 2:
                switch (tag.getSubType()) {
                case 2:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391077), language));
                    break;
                case 6:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391127), language));
                    break;
                case 10:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391093), language));
                    break;
                case 15:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391161), language));
                    break;
                case 19:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391174), language));
                    break;
                case 23:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391186), language));
                    break;
                case 27:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391218), language));
                    break;
                default:
                    buffer.append(Util.getEncodedMessage(StringTable.get(337281), language));
                } // switch
                break;
            case 7:
                switch (tag.getSubType()) {
                case 5:
                    buffer.append(Util.getEncodedMessage(StringTable.get(391077), language));
                    break;
                default:
                    buffer.append(Util.getEncodedMessage(StringTable.get(337281), language));
                } // switch
                break;
            default:
                buffer.append(Util.getEncodedMessage(StringTable.get(337281), language));
            } // switch
            
            // A separator follows every appended message, including the last, so a non-empty
            // result ends with it.
            if (check) {
                buffer.append(StringTable.get(89003));
            }
            
        } // for
        
        return buffer.toString();
    }

    private static String operatorLabel(int code, String language) 
    {
        // Codes 4 and 5 share one label; unknown codes return a fixed string without translation.
        switch (code) {
        case 1:
            return Utilities.translate(StringTable.get(362448), language);
        case 2:
            return Utilities.translate(StringTable.get(386506), language);
        case 3:
            return Utilities.translate(StringTable.get(391059), language);
        case 4:
        case 5:
            return Utilities.translate(StringTable.get(362516), language);
        default:
            return StringTable.get(336180);
        }
    }

    private static String operatorSymbol(int code) 
    {
        // Codes 4 and 5 share one symbol, and unknown codes give an empty string.
        switch (code) {
        case 1:
            return StringTable.get(386604);
        case 2:
            return StringTable.get(386587);
        case 3:
            return StringTable.get(386557);
        case 4:
        case 5:
            return StringTable.get(386572);
        default:
            return "";
        }
    }

    // A list item without a type attribute counts as type 0.
    
    private static boolean matchesType(ListItem item, int code) 
    {
        // The attribute must be an Integer or null; any other type fails the cast with
        // ClassCastException.
        Integer attribute = (Integer) item.getAttribute();
        
        if (attribute == null && code == 0) {
            return true;
        }
        
        if (attribute != null && attribute.intValue() == code) {
            return true;
        }
        
        return false;
    }

    private static TableRowBean createUserRow(String login, String userName, long userId) 
            throws errors.SurveyException, SurveyException 
    {
    	
        // Parameter 2 holds whether the user has a list item name. Parameter 3 holds "true" or
        // "false" from the panel depth when the user has a signup survey, and a fixed string
        // otherwise.
        TableRowBean result = new TableRowBean();
        result.setColumn1(login);
        result.setColumn2(userName);
        result.setParameter1(userId + "");
        result.setParameter2(UserManager.hasListItemName(userId) + "");

        // Add depth to the row.
        
        if (SignupSurveyManager.getInstance().hasSurvey(userId)) {
            // The user is loaded as the guest user, and the panel comes from loadOrCreate for that
            // user.
            User temp = SystemGlobals.getGuestUser();
            User u = UserManager.getUser(temp, userId);
            Panel g = SignupSurveyManager.getInstance().loadOrCreate(u);
            boolean deep = g.getDepth() > 0;
            result.setParameter3(deep + "");
        } else {
            result.setParameter3(StringTable.get(71398));
        }
        // Every user row is enabled.
        result.setRowSwitch(true);

        return result;
    }

    private static void setReportAttributes(TableBean table, String title, String source, String key, long q, boolean allowed) 
    {
        // Stores the title and the four report values as table attributes, with q and allowed
        // turned into strings.
        table.setTitle(title);
        table.setAttribute1(source);
        table.setAttribute2(key);
        table.setAttribute3("" + q);
        table.setAttribute4("" + allowed);
    }
}
