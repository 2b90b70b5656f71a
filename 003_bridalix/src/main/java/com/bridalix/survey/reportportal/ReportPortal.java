package com.bridalix.survey.reportportal;

import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.PortalTemplate;

import lombok.SneakyThrows;

import java.util.HashMap;

/**
 * A container for multiple report items.
 */
public class ReportPortal implements Cloneable {

    // changed properties names
    public static final String AUTH_PASSWORD_KEY = "auth pw";
    /**
     * These keys are the names recorded in changedProperties. The string setters record their key
     * only when the value really changes, but setLayout records its key on every call.
     */
    public static final String AUTH_PLUGIN_KEY = "auth plugin";
    public static final String NAME_KEY = "name";
    public static final String HEADING_KEY = "heading";
    public static final String AUTH_TYPE_KEY = "auth type";
    public static final String TEMPLATE_NAME_KEY = "template name";


    public static final int STYLE_NONE = 0;

    public static final int STYLE_FIRST = 1;

    public static final int STYLE_SECOND = 2;

    public static final int STYLE_THIRD = 3;

    /**
     * A single shared value stored under every key of changedProperties. Only the presence of a
     * key carries meaning, so the map works as a set.
     */
    private static final Boolean TRUE_VALUE = new Boolean(true);


    private long id;

    private String name;
    private String heading;

    private String authenticationPlugin;
    private String authenticationPassword;
    private int authenticationType;

    private long createdDate;
    private long modifiedDate;
    private long createdBy;
    private long modifiedBy;

    private ReportPortalItemList items;

    private PortalTemplate layout;

    // This is set to true when the settings (excluding items)
    // have changed. Items are handled separately.
    // The value is used to determine whether the portal
    // should be updated.
    private boolean propertiesChanged;

    // This is set to true when any of the items has been
    // changed or if the list contains a new or removed item.
    //
    // Also, if the item list is in different order from
    // what it was before, the 'itemsChanged' flag must
    // be set to true.
    //
    private boolean itemsChanged;


    /**
     * This collection contains names of the changed report portal properties.
     * The names are one of {@link #NAME_KEY}, {@link #HEADING_KEY},
     * {@link #AUTH_PLUGIN_KEY}, {@link #AUTH_PASSWORD_KEY}, {@link #AUTH_TYPE_KEY}
     * or {@link #TEMPLATE_NAME_KEY}.
     */
    private HashMap changedProperties;


    /**
     * Creates a new ReportPortal instance.
     */
    public ReportPortal(PortalTemplate template) {
        // The template may be null. clone then leaves it null, but getItemsByZone needs a non-null
        // layout.
        this.layout = template;
        this.items = new ReportPortalItemList();
        this.changedProperties = new HashMap();
    }


    /**
     * Returns the authentication password.
     */
    public String getAuthenticationPassword() {
        return authenticationPassword;
    }


    /**
     * Returns the authentication plugin name.
     */
    public String getAuthenticationPlugin() {
        return authenticationPlugin;
    }


    /**
     * Returns the authentication type.
     */
    public int getAuthenticationType() {
        return authenticationType;
    }


    /**
     * Returns the date when the portal was first created.
     */
    public long getCreatedDate() {
        return createdDate;
    }


    /**
     * Returns the user id of the user who created (owns) the portal.
     */
    public long getCreatedBy() {
        return createdBy;
    }


    /**
     * Returns the heading string.
     */
    public String getHeading() {
        return heading;
    }


    /**
     * Returns the report portal's assigned id.
     */
    public long getId() {
        return id;
    }


    /**
     * Returns the item with the specified index.
     *
     * @param index item index
     */
    public ReportPortalItem getItem(int index) {
        return items.getItem(index);
    }


    /**
     * Returns a list containing all the items of this portal.
     */
    public ReportPortalItemList getItems() {
        return items;
    }

    /**
     * Returns a list containing all the items of the given zone in this portal.
     * The returned list will not contain the items of other zones.
     */
    public ReportPortalItemList getItemsByZone(int zoneNo) {
        // Keeps the order of the full item list. Example: with a 3-zone template, zone 3 returns
        // items in zones 3, 4 and 5, while zone 2 returns only zone-2 items. The two tests below
        // never both match one item, so nothing is added twice.
        ReportPortalItemList portalSectionItemList = new ReportPortalItemList();
        for (int i = 0; i < items.size(); i++) {
            ReportPortalItem portalItem = items.getItem(i);
            if (portalItem.getZoneNo() == zoneNo) {
                portalSectionItemList.addItem(portalItem);
            }
            // Items beyond the template's last zone are listed in the last zone.
            if (zoneNo == getLayout().getZoneCount() && zoneNo < portalItem.getZoneNo()) {
                portalSectionItemList.addItem(portalItem);
            }
        }
        return portalSectionItemList;
    }


    /**
     * Returns the user id of the user who last modified the portal.
     */
    public long getModifiedBy() {
        return modifiedBy;
    }


    /**
     * Returns the date when the portal was last modified.
     */
    public long getModifiedDate() {
        return modifiedDate;
    }


    /**
     * Returns the name of the portal.
     */
    public String getName() {
        return name;
    }


    /**
     * Returns the template information of the portal.
     */
    public PortalTemplate getLayout() {
        return layout;
    }


    /**
     * Sets the new authentication password.
     */
    public void setAuthenticationPassword(String password) {
        // Compare before assigning, because afterwards the values are always equal. null to null
        // is not a change, and null to a string is.
        if (valuesDiffer(this.authenticationPassword, password)) {
            markChanged(AUTH_PASSWORD_KEY);
        }
        this.authenticationPassword = password;
    }


    /**
     * Sets the new authentication plugin name.
     */
    public void setAuthenticationPlugin(String plugin) {
        if (valuesDiffer(this.authenticationPlugin, plugin)) {
            markChanged(AUTH_PLUGIN_KEY);
        }
        this.authenticationPlugin = plugin;
    }


    /**
     * Sets the new authentication type.
     */
    public void setAuthenticationType(int type) {
        // The key is recorded only when the int value differs.
        if (this.authenticationType != type) {
            markChanged(AUTH_TYPE_KEY);
        }
        this.authenticationType = type;
    }


    /**
     * Sets the date when this portal was created.
     */
    public void setCreatedDate(long date) {
        // A raised propertiesChanged stays raised. It also resets the modified date to now, even
        // when the date is unchanged.
        setPropertiesChanged(this.propertiesChanged || this.createdDate != date);
        this.createdDate = date;
    }


    /**
     * Sets the user id of the user who created (owns) the portal.
     */
    public void setCreatedBy(long userId) {
        // Same flag handling and date reset as setCreatedDate.
        setPropertiesChanged(this.propertiesChanged || this.createdBy != userId);
        this.createdBy = userId;
    }


    /**
     * Sets the heading string.
     */
    public void setHeading(String heading) {
        if (valuesDiffer(this.heading, heading)) {
            markChanged(HEADING_KEY);
        }
        this.heading = heading;
    }


    /**
     * Sets the ID of the portal.
     */
    public void setId(long id) {
        // Always marks properties as changed, even for the same id. getReportPortal calls this on
        // every portal it builds from the database.
        setPropertiesChanged(true);
        this.id = id;
    }


    /**
     * Replaces the report portal item with the specified index with the
     * given one.
     *
     * @see #addItem
     */
    public void replaceItem(ReportPortalItem item, int index) {
        // The item is validated before the flag is set, so an invalid item leaves both the flag
        // and the list as they were.
        checkItem(item);
        setItemsChanged(true);
        items.setItem(index, item);
    }


    /**
     * Adds the item to the end of the list of portal items.
     * If the item has no zone number, it gets the zone number of the
     * last portal item.
     *
     * @param item portal item to be added
     */
    public void addItem(ReportPortalItem item) {
        // A null item is ignored here, whereas replaceItem throws for one.
        if (item == null) {
            return;
        }

        // Zone 0 means "not set", and the item takes the zone of the current last item. On an
        // empty list it stays 0, and checkItem then throws. A negative zone is not defaulted and
        // is also rejected.
        if (item.getZoneNo() == 0) {
            int zoneNo = 0;
            if (0 < getItemCount()) {
                zoneNo = getItem(getItemCount() - 1).getZoneNo();
            }
            item.setZoneNo(zoneNo);
        }
        checkItem(item);
        setItemsChanged(true);
        items.addItem(item);
    }


    /**
     * Inserts the item as given, with no zone defaulting and no checkItem. The index must be
     * 0..getItemCount(), as ArrayList.add(int, Object) requires.
     */
    public void insertItem(ReportPortalItem item, int index) {
        setItemsChanged(true);
        items.insertItem(item, index);
    }


    /**
     * Sets the id of the user who modified this portal.
     */
    public void setModifiedBy(long userId) {
        // A plain assignment. It does not touch either change flag, so setting only this does not
        // make updateReportPortal save anything.
        this.modifiedBy = userId;
    }


    /**
     * Sets the date when this portal was modified.
     */
    public void setModifiedDate(long date) {
        this.modifiedDate = date;
    }


    /**
     * Sets the new name of the portal.
     */
    public void setName(String name) {
        if (valuesDiffer(this.name, name)) {
            markChanged(NAME_KEY);
        }
        this.name = name;
    }


    /**
     * Sets the new template information for the portal.
     *
     * @param layout new layout info
     */
    public void setLayout(PortalTemplate layout) {
        // Marks the template as changed on every call, even when the layout is the same object or
        // null.
        markChanged(TEMPLATE_NAME_KEY);
        this.layout = layout;
    }


    public boolean containsReport(long reportId) {
        for (int i = 0; i < items.size(); i++) {
            ReportPortalItem portalItem = items.getItem(i);
            if (portalItem != null && portalItem.getReportId() == reportId) {
                return true;
            }
        }

        return false;
    }

   /**
     * Returns the properties changed state flag.
     */
    public boolean isPropertiesChanged() {
        return propertiesChanged;
    }


    /**
     * Returns true if the collection contains changed properties.
     *
     * @return true if the collection contains changed properties
     */
    public boolean hasChangedProperties() {
        // This is separate from propertiesChanged. updateReportPortal saves the portal when either
        // of the two is set.
        return !changedProperties.isEmpty();
    }


    /**
     * Returns true if any of the portal items has been changed.
     *
     * @return true if any of the portal items has been changed
     */
    public boolean isItemsChanged() {
        return itemsChanged;
    }


    /**
     * Sets the item list changed state.
     *
     * @param changed state of the item list
     */
    public void setItemsChanged(boolean changed) {
        // Also stamps the modified date, even when the flag is being set to false.
        this.itemsChanged = changed;
        setModifiedDate(TimeUtil.getLongTime());
    }


    /**
     * Returns the number of report items.
     *
     * @return number of report items
     */
    public int getItemCount() {
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }



    /**
     * Removes the specified portal item.
     *
     * @param index portal item index
     */
    public void removeItem(int index) {
        // Removes first, so an out-of-range index throws before the flag is set.
        items.remove(index);
        setItemsChanged(true);
    }


    /**
     * Creates a new portal item.
     *
     * @return portal item
     */
    public static ReportPortalItem createItem() {
        return new ReportPortalItem();
    }


    /**
     * Removes all items from the portal.
     */
    protected void clearItems() {
        // Does not set itemsChanged or the modified date. Callers save and stamp the portal
        // themselves.
        items.clear();
    }


  /**
     * Moves a portal item from an index to another.
     *
     * @param fi from index
     * @param ti to index
     */
    protected void moveItem(int fi, int ti) {
        // Removes the item and then inserts it, so ti is an index into the shortened list.
        // Example: with A B C, moveItem(0, 2) gives B C and then B C A.
        ReportPortalItem item = getItem(fi);
        removeItem(fi);
        insertItem(item, ti);
    }


    /**
     * Returns a collection containing the names of all changed properties.
     * The keys in this HashMap are property names (strings) and values are
     * booleans (true).
     *
     * @return collection containing the names of all changed properties
     */
    public HashMap getChangedProperties() {
        // Returns the live map, so changes made through it alter hasChangedProperties. Nothing in
        // this class ever clears it.
        return changedProperties;
    }


    /**
     * Returns a new ReportPortal object that is a clone of this instance.
     *
     * @return Clone of this ReportPortal object
     */
    @SneakyThrows
    public Object clone() {
        // super.clone copies every field as it is, so changedProperties is the same map object in
        // both portals. The id is reset to 0 because createReportPortal rejects a portal whose id
        // is above 0.
        ReportPortal portal = (ReportPortal) super.clone();
        // set the items
        portal.id=0;
        // The items are deep-copied, so editing the copy's items does not touch the source. A
        // CloneNotSupportedException from an item passes through unchecked via @SneakyThrows.
        portal.items = (ReportPortalItemList) items.clone();
        PortalTemplate templateInfo = getLayout();
        if (templateInfo != null) {
            // The template is copied only when one is present. A null layout stays null in the
            // copy.
            portal.layout = (PortalTemplate) templateInfo.clone();
        }
        return portal;
    }



    /**
     * Checks that the report portal item is valid.
     * The item must not be null and its zone number must be at least 1.
     *
     * @param item the item to be checked
     */
    private void checkItem(ReportPortalItem item) {
        if (item == null) {
            throw new IllegalArgumentException("Report Portal Item is null");
        } else {
            // Zones are numbered from 1. Zone 0 is only meaningful as addItem's "not set" marker.
            if (item.getZoneNo() < 1) {
                throw new IllegalArgumentException("Report Portal Item zone number is less than 1");
            }
        }
    }


    /**
     * Returns true if the given strings (possibly null) differ.
     *
     * @param s1 string 1
     * @param s2 string 2
     * @return true if the given values differ
     */
    private boolean valuesDiffer(String s1, String s2) {
        // If s1 is non-null and s2 is null, equals returns false, so the values are reported as
        // different.
        if (s1 == null && s2 != null) {
            return true;
        } else if (s1 == null && s2 == null) {
            return false;
        } else {
            return !s1.equals(s2);
        }
    }


    /**
     * Sets the properties changed state flag. Also sets the modified
     * date to the current time.
     */
    private void setPropertiesChanged(boolean b) {
        this.propertiesChanged = b;
        setModifiedDate(TimeUtil.getLongTime());
    }


    private void markChanged(String changedName) {
        // Repeated calls with the same name leave a single entry.
        changedProperties.put(changedName, TRUE_VALUE);
    }


}
