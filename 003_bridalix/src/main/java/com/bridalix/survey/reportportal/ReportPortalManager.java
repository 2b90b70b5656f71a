package com.bridalix.survey.reportportal;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.database.ReportPortalDB;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.ReportPortalDeletedEvent;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.PortalLayoutInfo;

import lombok.SneakyThrows;

import java.util.ArrayList;

/**
 * A manager class for Report Portal object.
 * Resource type 13 denotes a report portal.
 */
public class ReportPortalManager {

    protected static Logger log = Logger.getLogger(ReportPortalManager.class.getName());

    /**
     * The single instance, shared by every caller of getInstance.
     */
    private static ReportPortalManager instance;


    /**
     * Registers itself as the instance. A second construction throws IllegalStateException.
     */
    private ReportPortalManager() {
      if (instance == null) {
            instance = this;
      } else {
            throw new IllegalStateException("A ReportPortalManager instance is already created");
      }
    }


    public static ReportPortalManager getInstance() {
        if (instance != null) {
            return instance;
        }
        else {
            return new ReportPortalManager();
        }
    }


    /**
     * Returns a ReportPortal object from the DB that has the specified portal id.
     *
     * @param user current user
     * @param portalId portal id
     * @return report portal info
     * @throws SurveyException
     */
    @SneakyThrows
    public ReportPortal getReportPortal(User2 user, long portalId) {
        // Read access (level 1) on resource type 13 is checked before the cache lookup, so cached
        // portals are guarded as well.
        AccessControl.checkAccess(user, 13, portalId, 1);

        ReportPortal portal = CacheManager.getReportPortal(portalId);
        if (portal != null) {
            // A cached portal is returned as it is, skipping the layout defaulting and re-caching
            // below.
            return portal;
        } else {
            portal = new ReportPortal(new PortalTemplate());
            // The id is set before load so that the database knows which row to read. This also
            // marks propertiesChanged.
            portal.setId(portalId);

            ReportPortalDB db = new ReportPortalDB();
            try {
                db.load(portal);
            } catch (PersistenceException e) {
                e.addMethodCallTrace("ReportPortalManager.createReportPortal()");
                throw e;
            }
        }

        if (portal.getLayout() == null) {
            // Template set 2 is the same default that createNamedReportPortal uses.
            portal.setLayout(TemplateManager.getInstance().getDefaultTemplate(user, 2));
        }
        CacheManager.putReportPortal(portal);
        return portal;
    }


    /**
     * Returns a list of the report portal resources available to the user.
     *
     * @param user current user
     * @param groupId group id
     * @param offset index of the first resource
     * @param maxCount maximum number of resources
     * @return portal list
     */
    @SneakyThrows
    public ResourceBeanList getReportPortalList(User2 user, int groupId, int offset, int maxCount) {
        ResourceManager resourceManager = ResourceManager.getInstance();

        try {
            // Offset and count are passed through unchanged. Integer.MAX_VALUE means no limit.
            return toResourceBeanList(resourceManager.getResourceList(user, groupId, offset, maxCount));
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.getReportPortalList");
            throw e;
        }
    }


    /**
     * Every element must be a ListItem, or the cast throws.
     */
    private ResourceBeanList toResourceBeanList(ArrayList items) {
        ResourceBeanList beanList = new ResourceBeanList();
        for (int i = 0; i < items.size(); i++) {
            beanList.addBean(ResourceBean.convertToResourceBean((ListItem) items.get(i)));
        }
        return beanList;
    }

    public ResourceBeanList searchReportPortals(User2 user, int groupId, String nameSearchKey) {
        // Super users search the database directly. Other users are filtered in memory from their
        // permitted list using a case-sensitive substring match, where an empty key matches every
        // named portal.
        if (AccessControl.isSuperUser(user)) {
            ReportPortalDB db = new ReportPortalDB();
            ArrayList items = db.searchList(nameSearchKey);
            return toResourceBeanList(items);
        } else {
            ResourceBeanList allAllowedReportPortals = getReportPortalList(user, groupId, 0, Integer.MAX_VALUE);
            ResourceBeanList matchingBeans = new ResourceBeanList();
            for (int i = 0; i < allAllowedReportPortals.size(); i++) {
                ResourceBean bean = allAllowedReportPortals.getBean(i);
                String resourceName = bean.getResourceName();
                if (resourceName != null && (resourceName.indexOf(nameSearchKey) >= 0)) {
                    matchingBeans.addBean(bean);
                }
            }
            return matchingBeans;
        }
    }


    /**
     * Inserts a new report portal into the database.
     *
     * @param user
     * @param portal report portal to insert to the DB
     * @throws SurveyException
     */
    @SneakyThrows
    public void createReportPortal(User2 user, ReportPortal portal) {
        if (portal == null) {
            throw new IllegalArgumentException("Unable to create report portal: portal is null.");
        }
        // Only an unsaved portal (id 0 or below) is accepted. A clone satisfies this because clone
        // resets its id to 0.
        if (portal.getId() > 0) {
            throw new IllegalArgumentException("Unable to create report portal: portal id is already set.");
        }

        // Set the modifier and the creator of the portal.
        portal.setModifiedBy(user.getUserId());
        // This also marks propertiesChanged. The created date is not set here, so callers such as
        // createNamedReportPortal set it themselves.
        portal.setCreatedBy(user.getUserId());

        // Now create the report portal in the DB
        ReportPortalDB db = new ReportPortalDB();
        try {
            // From here on, the permission, the resource name and the cache entry are all keyed by
            // portal.getId() as it stands after create.
            db.create(portal);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.createReportPortal()");
            throw e;
        }
        // Super users get no explicit permission entry. Other creators get level 0, the level
        // deleteReportPortal requires, and the user record is saved as the system user.
        if (!AccessControl.isSuperUser(user)) {
            // Now give the portal creator permission to this portal
            ResourcePermissions perm = new ResourcePermissions();
            perm.setResourceType(13);
            perm.setResourceId(portal.getId());
            perm.addPermission(0);
            user.insertResource(perm);
            UserManager.updateUser(SystemGlobals.getSystemUser(), user, false, 0L);
        }

        ResourceNameManager.setResourceName(13, portal.getId(), portal.getName());
        CacheManager.putReportPortal(portal);
    }

    /**
     * Creates a new report portal with the given name and the default
     * portal template and inserts it into the database.
     *
     * @param user
     * @param name name of the new portal
     * @throws SurveyException
     */
    public ReportPortal createNamedReportPortal(User2 user, String name) {
        PortalTemplate portalTemplate = TemplateManager.getInstance().getDefaultTemplate(user, 2);
        ReportPortal newPortal = new ReportPortal(portalTemplate);
        newPortal.setName(name);
        newPortal.setCreatedDate(TimeUtil.getLongTime());
        createReportPortal(user, newPortal);
        return newPortal;
    }


    /**
     * Creates a new report portal that has the settings of the copied portal.
     *
     * @param user current user
     * @param portalId id of the source portal
     * @param portalName name of the new portal
     * @return the new portal
     * @throws SurveyException
     */
    @SneakyThrows
    public ReportPortal copyReportPortal(User2 user, long portalId, String portalName) {
        AccessControl.checkAccess(user, 13, portalId, 1);

        try {
            ReportPortal sourcePortal = getReportPortal(user, portalId);
            // The copy has id 0, so createReportPortal accepts it. Its items and template are
            // independent copies, and it keeps the source's created date.
            ReportPortal destPortal = (ReportPortal) sourcePortal.clone();

            // Change the new portal's name.
            if (!Utilities.isNullOrEmpty(portalName)) {
              destPortal.setName(portalName);
            }

            createReportPortal(user, destPortal);
            return destPortal;
        }
        catch(Exception e) {
            // Survey exceptions are passed on, a failed clone is wrapped and
            // any other exception is thrown unchanged.
            SurveyException se;
            if (e instanceof SurveyException) {
                se = (SurveyException) e;
            } else if (e instanceof CloneNotSupportedException) {
                se = new SurveyException(e.getMessage());
            } else {
                throw e;
            }
            se.addMethodCallTrace("ReportPortalManager.copyReportPortal() (id " + portalId + ")");
            throw se;
        }
    }

    /**
     * Updates the report portal information.
     *
     * @param user
     * @param portal report portal info to be update
     * @throws SurveyException
     */
    @SneakyThrows
    public void updateReportPortal(User2 user, ReportPortal portal) {
        // Edit access is level 2. It is checked before the id test below, using the id as given.
        AccessControl.checkAccess(user, 13, portal.getId(), 2);

        if (portal.getId() <= 0) {
            SurveyException e = new SurveyException("ReportPortal must have ID set");
            e.addMethodCallTrace("ReportPortalManager.updateReportPortal()");
            throw e;
        }

        ReportPortalDB db = new ReportPortalDB();
        try {
            // Update portal properties, if changed.
            // This handles items later.
            if (portal.isPropertiesChanged() || portal.hasChangedProperties()) {
                // false because db.update follows immediately.
                changeModifiedByAndDate(user, portal, false);
                db.update(portal);
                ResourceNameManager.setResourceName(13, portal.getId(), portal.getName());
                CacheManager.refreshReportPortal(portal.getId());
            }

            if (portal.isItemsChanged()) {
                changeModifiedByAndDate(user, portal, false);
                db.updateItems(portal);
                CacheManager.refreshReportPortal(portal.getId());
            }
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.updateReportPortal()");
            throw e;
        }
    }


    /**
     * Deletes a report portal info from the DB and revokes all
     * permissions that are made to the portal.
     *
     * @param user current user
     * @param id portal id
     * @throws SurveyException
     */
    @SneakyThrows
    public void deleteReportPortal(User2 user, long id) {
        // Deleting requires level 0, the same level createReportPortal grants to the creator.
        AccessControl.checkAccess(user, 13, id, 0);

        // The portal is loaded before deletion so that its name can be sent with the event.
        ReportPortal portal = getReportPortal(user, id);
        ReportPortalDB db = new ReportPortalDB();
        try {
            // Delete the portal and its items from the DB
            db.delete(id);
            ResourceNameManager.removeResourceName(13, id);

            // Remove all permissions to this portal
            AccessControl.revokeAccess(user, 13, id, false);

            // Notify listeners that the portal was deleted
           ReportPortalDeletedEvent portalDeletedEvent = new ReportPortalDeletedEvent(null);
            portalDeletedEvent.setUserId(user.getUserId());
            portalDeletedEvent.setReportPortalId(id);
            portalDeletedEvent.setReportPortalName(portal == null ? "" : portal.getName());
            EventBusManager.instance().send(portalDeletedEvent, 7, 0);
        }
        catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.updateReportPortal()");
            throw e;
        }
        // Reached only when every step above succeeded. On a PersistenceException the cache entry
        // stays.
        CacheManager.removeReportPortal(id);
    }


    public PortalLayoutInfo getPortalLayoutInfo(User2 user) {
        return TemplateManager.getInstance().getTemplateSet(user, 2);
    }


    /**
     * Insert a portal item to the specified index into the specified portal.
     * If the index is not less than the portal's item count, the item is
     * appended to the portal.
     *
     * @param user current user
     * @param portalId report portal id where the item is added
     * @param item portal item being added
     * @param index location where the item is added
     * @throws SurveyException
     */
    @SneakyThrows
    public void insertPortalItem(User2 user, long portalId, ReportPortalItem item, int index) {
        try {
            ReportPortal portal = getReportPortal(user, portalId);
            // Any index at or past the end appends. The append path performs its own access check
            // and zone defaulting.
            if (portal.getItemCount() <= index) {
                addPortalItem(user, portalId, item);
            } else {
                AccessControl.checkAccess(user, 13, portalId, 2);
                // The database is written first, so a failure leaves the in-memory list as it was.
                new ReportPortalDB().insertItem(portalId, item, index);

                portal.insertItem(item, index);
                // true writes the portal row with the new modifier and date.
                changeModifiedByAndDate(user, portal, true);
                return;
            }
        } catch (SurveyException e) {
            e.addMethodCallTrace("ReportPortalManager.insertPortalItem()");
            throw e;
        }
    }


    @SneakyThrows
    public void removePortalItem(User2 user, ReportPortal portal, int index) {
        AccessControl.checkAccess(user, 13, portal.getId(), 2);

        ReportPortalDB db = new ReportPortalDB();

        try {
            // The index must be less than the size.
            db.deleteItem(portal.getId(), portal.getItem(index).getId(), index);
            portal.removeItem(index);
            changeModifiedByAndDate(user, portal, true);
        } catch (SurveyException e) {
            e.addMethodCallTrace("ReportPortalManager.removePortalItem()");
            throw e;
        }
    }

    public void moveItemUp(User2 user, ReportPortal reportPortal, int fromIndex) {
        ReportPortalItem fromPortalItem = reportPortal.getItem(fromIndex);
        // The first item cannot move up in the list, so it only drops one zone, and never below
        // zone 1.
        if(fromIndex < 1) {//if the portal item is at first position
            if(fromPortalItem.getZoneNo() > 1) {
                fromPortalItem.setZoneNo(fromPortalItem.getZoneNo() - 1);
                updateReportPortal(user, reportPortal);
            }
            return;
        }
        ReportPortalItem toPortalItem = reportPortal.getItem(fromIndex - 1);
        // Example: if the item at index 3 is in zone 2 and index 2 is in zone 1, the item moves to
        // zone 1 and keeps index 3. Only items within the same zone swap places.
        if(toPortalItem.getZoneNo() < fromPortalItem.getZoneNo()) {
            fromPortalItem.setZoneNo(toPortalItem.getZoneNo());
            updateReportPortal(user, reportPortal);
        } else {
            movePortalItem(user, reportPortal, fromIndex, fromIndex - 1);
        }

    }

    public void moveItemDown(User2 user, ReportPortal reportPortal, int fromIndex) {
        ReportPortalItem fromPortalItem = reportPortal.getItem(fromIndex);
        // The last item only moves to the next zone, up to the template's zone count.
        if (fromIndex >= reportPortal.getItemCount() - 1) {//if the portal item is at last position
            if (fromPortalItem.getZoneNo() < reportPortal.getLayout().getZoneCount()) {
                fromPortalItem.setZoneNo(fromPortalItem.getZoneNo() + 1);
                updateReportPortal(user, reportPortal);
            }
            return;
        }
        ReportPortalItem toPortalItem = reportPortal.getItem(fromIndex + 1);
        // Example: if the item is in zone 1 and the next one is in zone 3, the item jumps to zone
        // 3 and keeps its index.
        if (fromPortalItem.getZoneNo() < toPortalItem.getZoneNo()) {
            fromPortalItem.setZoneNo(toPortalItem.getZoneNo());
            updateReportPortal(user, reportPortal);
        } else {
            movePortalItem(user, reportPortal, fromIndex, fromIndex + 1);
        }
    }

    /**
     * Moves the portal item from one index position to another.
     *
     * @param user current user
     * @param reportPortal portal where the items belong
     * @param fromIndex source item index
     * @param toIndex destination index
     * @throws SurveyException
     */
    @SneakyThrows
    public void movePortalItem(User2 user, ReportPortal reportPortal, int fromIndex, int toIndex) {
        AccessControl.checkAccess(user, 13, reportPortal.getId(), 2);


        if (0 <= reportPortal.getId()) {
            new SurveyException("ReportPortal id can't be less than 1").addMethodCallTrace("ReportPortalManager.movePortalItem()");
        }

        ReportPortalDB db = new ReportPortalDB();
        try {
            // The new modifier and date are written before the move. The database move then
            // happens first, and the list is updated only if it succeeds.
            changeModifiedByAndDate(user, reportPortal, true);
            db.moveItem(reportPortal, fromIndex, toIndex);
            reportPortal.moveItem(fromIndex, toIndex);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.movePortalItem()");
            throw e;
        }
    }

    public void clearPortalItems(User2 user, ReportPortal reportPortal) throws PersistenceException {
        AccessControl.checkAccess(user, 13, reportPortal.getId(), 2);
        ReportPortalDB db = new ReportPortalDB();
        try {
            // The database rows are deleted first. The in-memory list is cleared only if that
            // succeeds.
            db.deleteItems(reportPortal.getId());
            reportPortal.clearItems();
            changeModifiedByAndDate(user, reportPortal, true);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.movePortalItem()");
            throw e;
        }
    }

    /**
     * Appends a new portal item to the specified portal.
     *
     * @param user current user
     * @param portalId portal id
     * @param item portal item to append
     * @throws SurveyException
     */
    @SneakyThrows
    public void addPortalItem(User2 user, long portalId, ReportPortalItem item) {
        AccessControl.checkAccess(user, 13, portalId, 2);

        try {
            ReportPortal portal = getReportPortal(user, portalId);

			// Any zone below 1 is replaced before portal.addItem, with the zone of the last item
			// or 1 when the portal is empty. This way addItem's own check never rejects the item.
			if (item.getZoneNo() < 1) {
				if (portal.getItemCount() > 0) {
					item.setZoneNo(portal.getItem(portal.getItemCount() - 1).getZoneNo());
				} else {
					item.setZoneNo(1);
				}
			}


			// Added in memory first. getItemCount() - 1 is then the index of the appended item,
			// which is also used for the database row.
			portal.addItem(item);
            new ReportPortalDB().insertItem(portalId, item, portal.getItemCount() - 1);
            changeModifiedByAndDate(user, portal, true);
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.addPortalItem()");
            throw e;
        } catch (SurveySecurityException e) {
            e.addMethodCallTrace("ReportPortalManager.addPortalItem()");
            throw e;
        } catch (SurveyException e) {
            e.addMethodCallTrace("ReportPortalManager.addPortalItem()");
            throw e;
        }
    }


    /**
     * With updateToDB true the whole portal row is written. The cache is refreshed in both cases.
     */
    @SneakyThrows
    private void changeModifiedByAndDate(User2 user, ReportPortal portal, boolean updateToDB) {
        // Set the new modified by and date and write changes to DB, if needed.
        portal.setModifiedBy(user.getUserId());
        portal.setModifiedDate(TimeUtil.getLongTime());
        try {
            if (updateToDB) {
                ReportPortalDB db = new ReportPortalDB();
                db.update(portal);
            }
            CacheManager.refreshReportPortal(portal.getId());
        } catch (PersistenceException e) {
            e.addMethodCallTrace("ReportPortalManager.changePortalModifiedByAndDate()");
            throw e;
        }
    }


    /**
     * Returns the number of report portals in the DB.
     *
     * @return report portal count
     */
    public static int getReportPortalCount() {
        ReportPortalDB db = new ReportPortalDB();
        return db.getCount();
    }
}
