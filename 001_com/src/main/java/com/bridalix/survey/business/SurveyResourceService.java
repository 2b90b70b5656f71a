/*
 * Serves a user's resource inventory. For each resource type it fetches single items behind a
 * permission check, lists and counts what the user may see, and adds, removes and updates items.
 * While doing so it keeps the database store, the name LookupCache and the user's
 * ResourcePermissions in step. For most types, superusers are answered straight from a DAO or
 * cache, while other users get the ids AccessControl grants, turned into ListItems. An
 * errors.SurveyException from the stores gets a context message and is rethrown. It also starts
 * invitee imports and exports and, as their progress listener, keeps per-list counters of import
 * and invitation events.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.business.invitation.ExportSettings;
import com.bridalix.survey.business.invitation.InvitationBean;
import com.bridalix.survey.business.invitation.InvitationEventListener;
import com.bridalix.survey.business.invitation.InvitationListener;
import com.bridalix.survey.business.invitation.InvitationImporter;
import com.bridalix.survey.business.invitation.InviteeListExporter;
import com.bridalix.survey.business.invitation.InviteeListInviteeReader;
import com.bridalix.survey.business.invitation.InviteeSaver;
import com.bridalix.survey.util.ItemList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ObjectCounter;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import app.survey.store.DropdownDao;
import app.survey.store.HeaderFooterDao;
import app.survey.store.InvitationListStore;
import app.survey.store.ReportPortalDao;
import strings.StringTable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Keeps an inventory of the resources a user can access and lists, adds,
 * updates and removes them by resource type.
 * 
 * Resource types used here: 5 dropdowns, 6 header pages, 7 group pages,
 * 9 invitee lists, 10 folder items, 13 report portals.
 */
public class SurveyResourceService implements InvitationListener,
        InvitationEventListener {
    protected static final Logger log = Logger
            .getLogger(StringTable.get(1698));

    /**
     * The single instance, stored by the constructor on first construction.
     */
    private static SurveyResourceService instance;

    /**
     * Per-list counter keyed by a boxed list id, changed by onInviteeAdded and onInviteeRemoved
     * and read by countAddedPermissions.
     */
    private ObjectCounter added;

    /**
     * Per-list counter keyed by a boxed list id, changed by onInvitationSent and
     * onInvitationFailed and read by countAppended.
     */
    private ObjectCounter appended;

    /**
     * The first construction registers itself as the instance and creates both counters. Any later
     * construction throws IllegalStateException, so getInstance is the way to obtain the service.
     */
    private SurveyResourceService() {

        if (instance == null) {
            instance = this;
            added = new ObjectCounter(); // invitee import events
            appended = new ObjectCounter(); // invitation events
        } else {
            throw new IllegalStateException(StringTable.get(294597));
        }
    }

    static public SurveyResourceService getInstance() {
        // On first use the constructor stores the new object in instance, so later calls return
        // that same object.
        return (instance != null) ? instance : new SurveyResourceService();
    }

    /**
     * Needs access level 1 on resource type 5 for the id. Returns the dropdown only when getInBank
     * is true, and throws SurveyException otherwise.
     */
    public Dropdown getDropdown(User2 user, long dropdownId)
            throws errors.SurveyException, SurveyException {
        AccessControl.checkAccess(user, 5,
                dropdownId, 1);
        try {
            // CacheRegistry is checked first, and only a miss reaches DropdownDao.
            Dropdown dropdown = CacheRegistry.getDropdown(dropdownId);
            if (dropdown == null) {
                dropdown = new DropdownDao().findDropdown(dropdownId, null);
                // The fetched dropdown is cached before the in-bank test, so a later call skips
                // the DAO even if this call throws.
                CacheRegistry.putDropdown(dropdown);
            }
            if (dropdown.getInBank()) {
                return dropdown;
            } else {
                throw new SurveyException();
            }
        } catch (errors.SurveyException e) {
            // The caught exception gets a context message and the same object is rethrown, so the
            // original cause and stack are kept.
            e.addMessage(StringTable.get(294567));
            throw e;
        }
    }

    /**
     * Superusers get whatever DropdownDao.listAll returns. Other users get one ListItem per id
     * that AccessControl grants in the partition.
     */
    public ArrayList listDropdowns(User2 user, int partitionId)
            throws errors.SurveyException {
        ArrayList dropdowns;
        if (AccessControl.isSuperUser(user)) {
            dropdowns = new DropdownDao().listAll();
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    5, partitionId);
            // Only the ids are known here, so the list items are built
            // from the cached names
            dropdowns = new ArrayList(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                String name = LookupCache.lookupBoxed(
                        5, id);
                ListItem listItem = new ListItem(id.longValue(), name);
                dropdowns.add(listItem);
            }
        }
        return dropdowns;
    }

    /**
     * For superusers the count is the size of the type 5 name cache, not a database count. For
     * others it is the number of granted ids.
     */
    public int countDropdowns(User2 user, int partitionId) {
        if (AccessControl.isSuperUser(user)) {
            return CacheRegistry
                    .getStringCacheSize(5);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    5, partitionId);
            return ids.size();
        }
    }

    /**
     * The read check (level 1) runs before the try, so a failed check is not given the lookup
     * message, unlike in getInvitee.
     */
    public RespondentRef getPanelItem(User2 user, long panelItemId)
            throws errors.SurveyException, SurveyException {
        AccessControl.checkAccess(user,
                6, panelItemId,
                1);

        try {
            HeaderFooterDao store = new HeaderFooterDao();
            return store.findPage(panelItemId);
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(294539));
            throw e;
        }
    }

    /**
     * Superusers get HeaderFooterDao.listPages(1). listGroupItems uses listPages(2) with resource
     * type 7.
     */
    public ArrayList listPanelItems(User2 user, int partitionId)
            throws errors.SurveyException {
        ArrayList panelItems;
        if (AccessControl.isSuperUser(user)) {
            HeaderFooterDao store = new HeaderFooterDao();
            panelItems = store.listPages(1);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    6, partitionId);
            // Only the ids are known here, so the list items are built
            // from the cached names
            panelItems = new ArrayList(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                String name = LookupCache.lookupBoxed(
                        6, id);
                ListItem listItem = new ListItem(id.longValue(), name);
                panelItems.add(listItem);
            }
        }
        return panelItems;
    }

    public int countPanelItems(User2 user, int partitionId) {
        if (AccessControl.isSuperUser(user)) {
            return CacheRegistry
                    .getStringCacheSize(6);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    6, partitionId);
            return ids.size();
        }
    }

    /**
     * Same as getPanelItem but checks resource type 7. Both read with HeaderFooterDao.findPage, so
     * only the permission check tells the two apart.
     */
    public RespondentRef getGroupItem(User2 user, long groupItemId)
            throws errors.SurveyException, SurveyException {
        AccessControl.checkAccess(user,
                7, groupItemId,
                1);
        try {
            HeaderFooterDao store = new HeaderFooterDao();
            return store.findPage(groupItemId);
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(294511));
            throw e;
        }
    }

    public ArrayList listGroupItems(User2 user, int partitionId)
            throws errors.SurveyException {
        ArrayList groupItems;
        if (AccessControl.isSuperUser(user)) {
            HeaderFooterDao store = new HeaderFooterDao();
            groupItems = store.listPages(2);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    7, partitionId);
            // Only the ids are known here, so the list items are built
            // from the cached names
            groupItems = new ArrayList(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                String name = LookupCache.lookupBoxed(
                        7, id);
                ListItem listItem = new ListItem(id.longValue(), name);
                groupItems.add(listItem);
            }
        }
        return groupItems;
    }

    public int countGroupItems(User2 user, int partitionId) {
        if (AccessControl.isSuperUser(user)) {
            return CacheRegistry
                    .getStringCacheSize(7);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    7, partitionId);
            return ids.size();
        }
    }

    // Invitation User list stuff! --------------------------------------------

    public InvitationBean getInvitee(User2 user, long inviteeId)
            throws errors.SurveyException, SurveyException {
        try {
            // Here the permission check sits inside the try, so a errors.SurveyException raised by
            // the check also gets this message.
            AccessControl.checkAccess(user,
                    9, inviteeId,
                    1);

            InvitationListStore store = new InvitationListStore();
            return store
                    .findInvitationUser(inviteeId);
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(294478));
            throw e;
        }
    }

    /**
     * Superusers get every invitee list from InvitationListStore. Others get ListItems for the
     * type 9 ids granted in the partition.
     */
    public ArrayList listInvitees(User2 user, int partitionId)
            throws errors.SurveyException {
        ArrayList invitees;
        if (AccessControl.isSuperUser(user)) {
            InvitationListStore store = new InvitationListStore();
            invitees = store.listInvitationUsers();
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    9, partitionId);

            // Only the ids are known here, so the list items are built
            // from the cached names
            invitees = new ArrayList(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                String name = LookupCache.lookupBoxed(
                        9, id);
                ListItem listItem = new ListItem(id.longValue(), name);
                invitees.add(listItem);
            }
        }
        return invitees;
    }

    public int countInvitees(User2 user, int partitionId) {
        if (AccessControl.isSuperUser(user)) {
            return CacheRegistry
                    .getStringCacheSize(9);
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    9, partitionId);
            return ids.size();
        }
    }

    /**
     * Needs read access on the invitee list, then returns InvitationListStore.countItems for that
     * id.
     */
    public int countInviteeOptions(User2 user, long inviteeId) throws errors.SurveyException, SurveyException {
        AccessControl.checkAccess(user,
                9, inviteeId,
                1);
        InvitationListStore store = new InvitationListStore();
        return store.countItems(inviteeId);
    }

    /**
     * Keeps the surveys of the folder returned for id -2 that pass hasAccess as type 10 in the
     * partition. There is no superuser shortcut here, so hasAccess is asked about every survey.
     */
    public ArrayList listAccessibleItems(User2 user, int partitionId)
            throws errors.SurveyException, SurveyException {

        SurveyFolder folder = SurveyManager2.getSurveyFolder(user, -2L);
        ArrayList allItems = folder.getSurveys();
        ArrayList accessibleItems = new ArrayList();
        for (int i = 0; i < allItems.size(); ++i) {
            ListItem item = (ListItem) allItems.get(i);
            if (AccessControl.hasAccess(user, 10,
                    item.getListItemId(), partitionId)) {
                accessibleItems.add(item);
            }
        }
        return accessibleItems;
    }

    /**
     * Superusers get the folder's full survey count with no per-item check. For other users the
     * count is built with the same hasAccess test as listAccessibleItems, so it matches that
     * list's size for the same partition.
     */
    public int countAccessibleItems(User2 user, int partitionId)
            throws errors.SurveyException, SurveyException {

        int count = 0;

        SurveyFolder folder = SurveyManager2.getSurveyFolder(user, -2L);
        ArrayList allItems = folder.getSurveys();
        if (AccessControl.isSuperUser(user))
            return allItems.size();
        for (int i = 0; i < allItems.size(); ++i) {
            ListItem item = (ListItem) allItems.get(i);
            if (AccessControl.hasAccess(user, 10,
                    item.getListItemId(), partitionId)) {
                ++count;
            }
        }
        return count;

    }

    /**
     * startIndex and numberOfItems page only the superuser query to ReportPortalDao. Other users
     * get every type 13 id granted in the partition.
     */
    public ArrayList listResourceItems(User2 user, int partitionId, int startIndex, int numberOfItems) throws errors.SurveyException {
        ArrayList ids;
        if (AccessControl.isSuperUser(user)) {
            ReportPortalDao store = new ReportPortalDao();
            ids = store.listPortals(startIndex, numberOfItems);
        } else {
            ids = AccessControl.listAccessibleResourceIds(user,
                    13, partitionId);
            // Only the ids are known here, so the list items are built
            // from the cached names
            ArrayList listItems = new ArrayList(ids.size());
            for (int i = 0; i < ids.size(); i++) {
                Long id = (Long) ids.get(i);
                String name = LookupCache.lookupBoxed(
                        13, id);
                ListItem listItem = new ListItem(id.longValue(), name);
                listItems.add(listItem);
            }
            // ids is reused to hold the ListItems, so one return covers both branches.
            ids = listItems;
        }
        return ids;
    }

    public int countResourceItems(User2 user, int partitionId) throws errors.SurveyException {
        if (AccessControl.isSuperUser(user)) {
            ReportPortalDao store = new ReportPortalDao();
            return store.countPortals();
        } else {
            ArrayList ids = AccessControl.listAccessibleResourceIds(user,
                    13, partitionId);
            // A null id list counts as zero.
            if (ids == null)
                return 0;
            return ids.size();
        }
    }

    /*
     * Addition ----------------------------------------------------
     */

    public void addDropdown(User2 user, Dropdown dropdown)
            throws errors.SurveyException, SurveyException {
        try {
            // Steps run in order: save, cache, grant permission 0, persist the user, then store
            // the name. An exception stops the sequence there; for example, a failed updateUser
            // leaves a saved and cached dropdown with no LookupCache name.
            DropdownDao store = new DropdownDao();
            store.saveDropdown(dropdown);
            CacheRegistry.putDropdown(dropdown);
            // Grant the current user permissions on this resource
            ResourcePermissions perms = new ResourcePermissions();
            perms.setResourceType(5);
            perms.setResourceId(dropdown.getDropdownId());
            // Level 0 is the level removeDropdown checks, so the creator can later remove the
            // dropdown.
            perms.addPermission(0);
            user.insertResource(perms);
            // update this user with appropriate permissions,
            // using the guest user to change the user record
            UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
            LookupCache.store(5, dropdown
                    .getDropdownId(), dropdown.getDropdownName());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(287209));
            throw e;
        }
    }

    public void addPanelItem(User2 user, RespondentRef panelItem)
            throws errors.SurveyException, SurveyException {
        try {
            HeaderFooterDao store = new HeaderFooterDao();
            store.savePage(panelItem);
            // The resource type follows the page's own type: 2 maps to 7 and anything else to 6.
            // This matches the mapping in removeItemOfType, and both the permission and the
            // LookupCache entry use it.
            int resourceType = 6;
            if (panelItem.getType() == 2)
                resourceType = 7;
            ResourcePermissions perms = new ResourcePermissions();
            perms.setResourceType(resourceType);
            perms.setResourceId(panelItem.getRespondentId());
            perms.addPermission(0);
            user.insertResource(perms);
            // update this user with appropriate permissions,
            // using the guest user to change the user record

            UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
            LookupCache.store(resourceType, panelItem.getRespondentId(), panelItem.getName());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(287172));
            throw e;
        }
    }

    public void addInvitee(User2 user, InvitationBean invitationBean)
            throws errors.SurveyException, SurveyException {
        try {
            InvitationListStore store = new InvitationListStore();
            // Same sequence as addDropdown for resource type 9, but without a CacheRegistry step.
            store.saveInvitationUser(invitationBean);
            // Grant the current user permissions on this resource
            ResourcePermissions perms = new ResourcePermissions();
            perms.setResourceType(9);
            perms.setResourceId(invitationBean.getId());
            perms.addPermission(0);
            user.insertResource(perms);
            // update this user with appropriate permissions,
            // using the guest user to change the user record
            UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
            LookupCache.store(9, invitationBean
                    .getId(), invitationBean.getLabel());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(287136));
            throw e;
        }
    }

    /*
     * End Addition ----------------------------------------------------
     */

    /*
     * Removal----------------------------------------------------
     */

    public void removeDropdown(User2 user, long resourceId)
            throws errors.SurveyException, SurveyException {
        // Removal needs access level 0.
        AccessControl.checkAccess(user, 5,
                resourceId, 0);
        try {
            /*
             * Remove the dropdown from the cache and from the DB.
             */
            CacheRegistry.removeDropdown(resourceId);
            DropdownDao store = new DropdownDao();
            store.deleteDropdown(resourceId, null);
            LookupCache.remove(5, resourceId);
            // removes the user permissions for this resource
            AccessControl.revokeAccess(user,
                    5, resourceId, false);
        } catch (errors.SurveyException e) {

            e.addMessage(StringTable.get(287103));
            throw e;
        }
    }

    public void removeItemOfType(User2 user, long itemId, int type)
            throws errors.SurveyException, SurveyException {
        // type 2 maps to resource type 7 and anything else to 6. For example, type 1 is checked
        // and uncached as a type 6 resource.
        int resourceType = (type == 2) ? 7
                : 6;
        AccessControl.checkAccess(user, resourceType, itemId,
                0);
        try {
            HeaderFooterDao store = new HeaderFooterDao();
            // The page is handed to movePage with its type, not deleted by id as in the other
            // removals.
            store.movePage(itemId, type);
            LookupCache.remove(resourceType, itemId);
            // removes the user permissions for this resource
            AccessControl.revokeAccess(user, resourceType, itemId, false);
        } catch (errors.SurveyException e) {

            e.addMessage(StringTable.get(287066));
            throw e;
        }
    }

    public void removeInvitee(User2 user, long resourceId)
            throws errors.SurveyException, SurveyException {
        // Needs level 0. It deletes the list record, drops its name from LookupCache and revokes
        // the user's permission, in that order.
        AccessControl.checkAccess(user,
                9, resourceId,
                0);
        try {
            InvitationListStore store = new InvitationListStore();
            store.deleteInvitationUser(resourceId);
            LookupCache.remove(9, resourceId);
            // removes the user permissions for this resource
            AccessControl.revokeAccess(user,
                    9, resourceId, false);
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(287030));
            throw e;
        }
    }

    /**
     * Unlike removeInvitee, only InvitationListStore.deleteItems runs. The cached name and the
     * user's permission stay.
     */
    public void purgeInvitee(User2 user, long resourceId)
            throws errors.SurveyException, SurveyException {
        AccessControl.checkAccess(user,
                9, resourceId,
                0);
        try {
            InvitationListStore store = new InvitationListStore();
            store.deleteItems(resourceId);
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(286997));
            throw e;
        }
    }

    /*
     * End Removal ----------------------------------------------------
     */

    /*
     * Update----------------------------------------------------
     */

    public void updateDropdown(User2 user, Dropdown dropdown)
            throws errors.SurveyException, SurveyException {
        long dropdownId = dropdown.getDropdownId();
        // Updates need access level 2.
        AccessControl.checkAccess(user, 5,
                dropdownId, 2);
        try {
            DropdownDao store = new DropdownDao();
            store.updateDropdown(dropdown, null);
            // The cached dropdown is dropped, not replaced, so the next getDropdown reloads the
            // updated version from DropdownDao.
            CacheRegistry.removeDropdown(dropdownId);
            LookupCache.store(5, dropdownId, dropdown
                    .getDropdownName());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(286964));
            throw e;
        }
    }

    public void updateInvitee(User2 user, InvitationBean invitationBean)
            throws errors.SurveyException, SurveyException {
        long resId = invitationBean.getId();
        AccessControl.checkAccess(user,
                9, resId,
                2);
        try {
            InvitationListStore store = new InvitationListStore();
            // The store is updated first, and the LookupCache name changes only if that update
            // succeeds.
            store.updateInvitationUser(invitationBean);
            LookupCache.store(9, resId,
                    invitationBean.getLabel());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(286928));
            throw e;
        }
    }

    public void updatePanelItem(User2 user, RespondentRef headerFooter)
            throws errors.SurveyException, SurveyException {
        long resId = headerFooter.getRespondentId();
        // Always checks and caches under type 6, whereas addPanelItem picks 6 or 7 from the page
        // type. Group pages are updated through updateGroupItem.
        AccessControl.checkAccess(user,
                6, resId,
                2);
        try {
            HeaderFooterDao store = new HeaderFooterDao();
            store.updatePage(headerFooter);
            LookupCache.store(6, resId,
                    headerFooter.getName());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(286897));
            throw e;
        }
    }

    public void updateGroupItem(User2 user, RespondentRef headerFooter)
            throws errors.SurveyException, SurveyException {
        long resId = headerFooter.getRespondentId();
        AccessControl.checkAccess(user,
                7, resId,
                2);
        try {
            HeaderFooterDao store = new HeaderFooterDao();
            store.updatePage(headerFooter);
            LookupCache.store(7, resId,
                    headerFooter.getName());
        } catch (errors.SurveyException e) {
            e.addMessage(StringTable.get(285227));
            throw e;
        }
    }

    /*
     * End Update ---------------------------------------------------------
     */

    public void importInviteeFile(long id, File inviteeFile, 
            String tag)
            throws app.exception.SurveyException, IOException {
        // The importer saves through an InviteeSaver and reports progress to this service. The
        // header is read before the record count is taken.
        InviteeSaver l = new InviteeSaver();
        InvitationImporter importInvitees;
        long currentTime = SystemClock.getCurrentTime();
        importInvitees = new InvitationImporter(currentTime, inviteeFile, tag, id,
                l);
        importInvitees.setProgressListener(this);
        importInvitees.readHeader();
        long rowCount = 0;
        try {
            rowCount = importInvitees.getRecordCount();
        } catch (IllegalAccessException e) {
            // The IllegalAccessException from the count is rethrown as a app.exception.SurveyException with its
            // message appended.
            throw new app.exception.SurveyException(
                    StringTable.get(284564)
                            + e.getMessage());
        }
        // Fewer than 500 records calls importInvitees(false) and 500 or more calls
        // importInvitees(true); for example, 499 gives false and 500 gives true.
        if (rowCount < 500)
            importInvitees.importInvitees(false);
        else
            importInvitees.importInvitees(true);
    }

    public void sendInvitations(User2 user, long inviteeId,
            ExportSettings settings) throws IOException, app.exception.SurveyException {
        AccessControl.checkAccess(user,
                9, inviteeId,
                1);
        // The list's cached name and the settings' file name fill both message templates, for the
        // sender address and for the subject.
        String inviteeName = LookupCache.lookup(
                9, inviteeId);

        String senderEmail = Utilities
                .getMessage(
                        StringTable.get(284514),
                        inviteeName, settings.getFileName());
        String subject = Utilities
                .getMessage(
                        StringTable.get(284541),
                        inviteeName, settings.getFileName());

        // Sending is switched on, and the sender and subject are written into the caller's
        // settings before the export reads them.
        settings.setSendEmail(true);
        settings.setSenderEmail(senderEmail);
        settings.setSubject(subject);

        File exportFile = FileStorage.createUniqueFile(StringTable.get(279272));

        InviteeListInviteeReader inviteeReader = new InviteeListInviteeReader();
        long currentTime = SystemClock.getCurrentTime();
        InviteeListExporter exporter = new InviteeListExporter(currentTime,
                exportFile, inviteeId, inviteeReader, settings);
        exporter.setProgressListener(this);
        exporter.export();
    }

    public ItemList exportInvitees(User2 user, long inviteeId,
            StringBuffer textBuffer) throws IOException, app.exception.SurveyException {
        AccessControl.checkAccess(user,
                9, inviteeId,
                1);
        // Default ExportSettings are used, so nothing is sent; the exported text is returned
        // through textBuffer instead.
        ExportSettings settings = new ExportSettings();
        File exportFile = FileStorage.createUniqueFile(StringTable.get(279272));
        InviteeListInviteeReader inviteeReader = new InviteeListInviteeReader();
        long currentTime = SystemClock.getCurrentTime();
        InviteeListExporter exporter = new InviteeListExporter(currentTime,
                exportFile, inviteeId, inviteeReader, settings);
        exporter.setProgressListener(this);
        ItemList itemList = exporter.export();
        // The file's text is appended to the caller's buffer before the file is deleted.
        StringBuffer inviteeList = FileStorage.readText(exportFile);
        textBuffer.append(inviteeList);
        exportFile.delete();
        return itemList;
    }

    /*
     * These routines receive callbacks from the invitation module.
     * 
     * @see com.bridalix.survey.business.invitation.InvitationListener
     * @see com.bridalix.survey.business.invitation.InvitationEventListener
     */
    public int countAddedPermissions(long listId) {
        // The boxed list id is the key used by the callbacks that change this counter.
        return added.getCount(new Long(listId));
    }

    public int countAppended(long listId) {
        return appended.getCount(new Long(listId));
    }

    public void onInviteeAdded(long jobId, long listId,
            String inviteeGroup) {
        added.decrement(new Long(listId));
    }

    public void onInviteeRemoved(long jobId, long listId,
            String inviteeGroup) {
        added.increment(new Long(listId));
    }

    public void onInvitationSent(long jobId, long listId,
            String inviteeGroup, String invitedSubject) {
        appended.decrement(new Long(listId));
    }

    public void onInvitationFailed(long jobId, long listId,
            String inviteeGroup, String failReason) {
        appended.increment(new Long(listId));
    }

    /**
     * Skipped invitations change neither counter.
     */
    public void onInvitationSkipped(long jobId, long listId,
            String inviteeGroup, String skipText) {
    }
}
