/*
 * Struts form that carries the state of the report portal item screens between the admin action
 * and its pages. It holds the portal and the item position being worked on, an item's text or link
 * fields, and the per-level item table for the list view. The action fills it from the menu in
 * prepareForm and reads it back in validateItemForm and applyItemForm.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportPortalItemForm extends AdminActionForm {

    /**
     * Same type codes as the action writes to MenuItem and reads from it.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;

    public static final String FIELD_LINK_TEXT = "linkText";
    public static final String FIELD_LINK_REPORT_URL = "reportURL";

    private long portalId;
    private long portalItemId;
    /**
     * 0 means no zone was chosen; the action then takes the level from the item at or before
     * itemPos.
     */
    private int zoneNo;
    private String  portalName;
    /**
     * TableBean entries, one per menu level, built by the action for the list view.
     */
    private ArrayList portalItemTable;
    private int itemType;
    private String linkText;
    private String linkLabel;
    private String linkIconUrl;
    private String linkTitle;
    private String reportURL;
    /**
     * Report ID parsed from reportURL; it is 0 when the URL is not a report URL.
     */
    private long reportId;
    /**
     * Index of the item in the portal's menu, used by the move, edit, insert and deleteItem
     * handlers.
     */
    private int itemPos;
    /**
     * Filled in only when the list view is prepared.
     */
    private int itemCount;
    /**
     * Item kind flags. Both may be set, and then the action applies the link fields last.
     */
    private boolean isText;
    private boolean isLink;

    public int getItemPos() {
        return itemPos;
    }
    public void setItemPos(int itemPos) {
        this.itemPos = itemPos;
    }
    public long getPortalId() {
        return portalId;
    }
    public String getPortalName() {
        return portalName;
    }
    public ArrayList getPortalItemTable() {
        return portalItemTable;
    }
    public void setPortalId(long portalId) {
        this.portalId = portalId;
    }
    public void setPortalName(String portalName) {
        this.portalName = portalName;
    }
    public void setPortalItemTable(ArrayList portalItemTable) {
        this.portalItemTable = portalItemTable;
    }
    public int getItemType() {
        return itemType;
    }
    public String getLinkIconUrl() {
        return linkIconUrl;
    }
    public String getLinkText() {
        return linkText;
    }
    public String getLinkTitle() {
        return linkTitle;
    }
    public long getPortalItemId() {
        return portalItemId;
    }
    public void setItemType(int itemType) {
        this.itemType = itemType;
    }
    public void setLinkIconUrl(String linkIconUrl) {
        this.linkIconUrl = linkIconUrl;
    }
    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }
    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }
    public void setPortalItemId(long portalItemId) {
        this.portalItemId = portalItemId;
    }
    public String getLinkLabel() {
        return linkLabel;
    }
    public void setLinkLabel(String linkLabel) {
        this.linkLabel = linkLabel;
    }
    public String getReportURL() {
        return reportURL;
    }
    public void setReportURL(String reportURL) {
        this.reportURL = reportURL;
    }
    public int getZoneNo() {
        return zoneNo;
    }
    public void setZoneNo(int zoneNo) {
        this.zoneNo = zoneNo;
    }

    public boolean getIsLink() {
        return this.isLink;
    }

    public boolean getIsText() {
        return this.isText;
    }

    public void setIsLink(boolean b) {
        this.isLink = b;
    }

    public void setIsText(boolean b) {
        this.isText = b;
    }
    public long getReportId() {
        return reportId;
    }
    public void setReportId(long reportId) {
        this.reportId = reportId;
    }
    public int getItemCount() {
        return itemCount;
    }
    public void setItemCount(int p_itemCount) {
        this.itemCount = p_itemCount;
    }
}
