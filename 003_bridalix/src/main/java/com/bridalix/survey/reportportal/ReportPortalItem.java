package com.bridalix.survey.reportportal;

import com.bridalix.survey.bean.LinkBean;

/**
 * Contains info for a single item in a portal section.
 */
public class ReportPortalItem implements Cloneable {

    /**
     * The type field defaults to 0, so a new item is TYPE_TEXT until setType is called.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;


    private long id;
    private long reportId;
    private int type;
    private int zoneNo;
    private String text;
    private String note;
    private LinkBean link;


    /**
     * Creates a new ReportPortalItem instance.
     */
    protected ReportPortalItem() {
        // Starts with a non-null link because clone dereferences it. The link must stay non-null
        // for clone to work.
        link = new LinkBean();
    }


    /**
     * Returns the id of the portal item.
     *
     * @return portal item id
     */
    public long getId() {
        return id;
    }


    /**
     * Returns the link bean of a LINK type portal item.
     *
     * @return link bean data
     */
    public LinkBean getLink() {
        return link;
    }


    /**
     * Returns the text of a TEXT type portal item.
     *
     * @return text string
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the type of portal item.
     *
     * @return portal item type
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the zone number that this item is located in the portal.
     *
     * @return zone index
     */
    public int getZoneNo() {
        return zoneNo;
    }


    /**
     * Sets the new id for the portal item.
     *
     * @param id portal item id
     */
    public void setId(long id) {
        this.id = id;
    }


    /**
     * Sets the link bean of the link type portal item.
     *
     * @param link link data
     */
    public void setLink(LinkBean link) {
        // setType(TYPE_LINK) must be called before setLink, otherwise this throws even on a new
        // item.
        if (type != TYPE_LINK) {
            throw new IllegalArgumentException("Unable to set link: invalid item type.");
        }
        this.link = link;
    }


    /**
     * Sets the text of a text type portal item.
     *
     * @param text text string
     */
    public void setText(String text) {
        // Text is allowed for both known types. Any other type value rejects the text.
        if (type == TYPE_TEXT || type == TYPE_LINK) {
            this.text = text;
        } else {
            throw new IllegalArgumentException("Unable to set text: invalid item type.");
        }
    }


    /**
     * Sets the type of the portal item.
     *
     * @param type portal item type
     */
    public void setType(int type) {
        // Accepts any int without checking it. Changing the type does not clear the existing text
        // or link.
        this.type= type;
    }


    /**
     * Sets the zone number of this item.
     *
     * @param zoneNo zone number
     */
    public void setZoneNo(int zoneNo) {
        this.zoneNo = zoneNo;
    }


    /**
     * Returns a deep copy of this instance.
     *
     * @return deep copy of this portal item
     * @throws CloneNotSupportedException
     */
    public Object clone() throws CloneNotSupportedException {
        // Primitives and the text and note references are copied as they are. The link gets its
        // own copy.
        ReportPortalItem item = (ReportPortalItem) super.clone();
        item.link = (LinkBean) getLink().clone();
        return item;
    }


    public String getNote() {
        return note;
    }


    public void setNote(String note) {
        this.note = note;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }


}
