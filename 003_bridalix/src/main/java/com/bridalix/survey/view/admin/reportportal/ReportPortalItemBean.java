package com.bridalix.survey.view.admin.reportportal;

/**
 * <p>
 * ReportPortalItemBean contains information about a ReportPortalItem.
 * </p>
 * 
 */
public class ReportPortalItemBean
{
    /**
     * Constant for item of type text.
     */
    public static final int TYPE_TEXT = 0;

    /**
     * Constant for item of type link.
     */
    public static final int TYPE_LINK = 1;

    /**
     * Holds TYPE_TEXT (0) or TYPE_LINK (1), the same values ReportPortalItemAction uses for text
     * and link items. It defaults to 0, so an unset bean reads as a text item.
     */
    private int type;

    /**
     * Display text of the item. name is a separate field and is set on its own.
     */
    private String text;

    private String name;

    private String link;

    private String icon;

    private String iconTitle;

    /**
     * Alt text for the icon. iconTitle is a separate field, so setting one never fills the other.
     */
    private String iconAlt;

    /**
     * Returns the icon.
     * 
     * @return icon
     */
    public String getIcon()
    {
        return icon;
    }

    /**
     * Returns the icon alt text.
     * 
     * @return icon alt text
     */
    public String getIconAlt()
    {
        return iconAlt;
    }

    /**
     * Returns the icon title.
     * 
     * @return icon title
     */
    public String getIconTitle()
    {
        return iconTitle;
    }

    /**
     * Returns a link to a report.
     * 
     * @return report link to a report
     */
    public String getLink()
    {
        return link;
    }

    /**
     * Returns the item description.
     * 
     * @return item description
     */
    public String getText()
    {
        return text;
    }

    /**
     * Returns the type of item (TYPE_TEXT or TYPE_LINK).
     * 
     * @return Item type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the icon.
     * 
     * @param icon icon address to set
     */
    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    /**
     * Sets the alt text.
     * 
     * @param iconAlt text to set
     */
    public void setIconAlt(String iconAlt)
    {
        this.iconAlt = iconAlt;
    }

    /**
     * Sets the icon title.
     * 
     * @param iconTitle icon title to set
     */
    public void setIconTitle(String iconTitle)
    {
        this.iconTitle = iconTitle;
    }

    /**
     * Sets the link to a report.
     * 
     * @param link link to report to set
     */
    public void setLink(String link)
    {
        this.link = link;
    }

    /**
     * Sets the display text for the item.
     * 
     * @param text item text to set
     */
    public void setText(String text)
    {
        this.text = text;
    }

    /**
     * Sets the type of the portal item.
     * 
     * @param type item type to set
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Returns the name for the item.
     * 
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name for the item.
     * 
     * @param name item name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }
}
