/*
 * Plain holder for one portal item, either a text entry or a link, with the link target, icon,
 * icon title, alt text and a display name; it has only getters and setters.
 */
package com.bridalix.survey.view.admin.reportportal;

public class ReportPortalItemBean {

    /**
     * Codes for the type field. They equal the codes the report portal action writes to menu
     * items: 0 for text and 1 for link.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;

    private int      type;
    private String   text;
    private String   name;
    private String   link;
    private String   icon;
    private String   iconTitle;
    private String   iconAlt;

    public String getIcon() {
        return icon;
    }
    public String getIconAlt() {
        return iconAlt;
    }
    public String getIconTitle() {
        return iconTitle;
    }
    public String getLink() {
        return link;
    }
    public String getText() {
        return text;
    }
    public int getType() {
        return type;
    }
    public void setIcon(String icon) {
        this.icon = icon;
    }
    public void setIconAlt(String iconAlt) {
        this.iconAlt = iconAlt;
    }
    public void setIconTitle(String iconTitle) {
        this.iconTitle = iconTitle;
    }
    public void setLink(String link) {
        this.link = link;
    }
    public void setText(String text) {
        this.text = text;
    }
    public void setType(int type) {
        this.type = type;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
