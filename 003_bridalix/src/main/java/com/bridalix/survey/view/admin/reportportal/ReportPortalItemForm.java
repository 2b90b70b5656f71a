/*
 * Holds the state of one report-portal item being edited in the admin area as plain properties:
 * the portal and item it belongs to, the report or URL it points to, its zone and position, and
 * its text or link display fields. Every method here only stores or returns a field, with no
 * validation and no derived values, so callers may set and read properties in any order.
 */
package com.bridalix.survey.view.admin.reportportal;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

public class ReportPortalItemForm extends AdminActionForm
{

    private long portalId;
    private long portalItemId;
    private long reportId;
    private String reportURL;
    private int zoneNo;
    private int itemCount;

    private String portalName;

    /**
     * The setter stores the caller's list reference without copying it, and the getter hands back
     * that same object, so changes made through either side are shared.
     */
    private ArrayList portalItemTable;
    
    /**
     * The item-type constants below give 0 for text and 1 for link. setItemType stores any int
     * without checking it against them.
     */
    private int itemType;
    
    private String linkText;
    
    private String linkLabel;
    private String linkIconUrl;
    private String linkTitle;
    
    private int itemPos;
    
    /**
     * These two flags are independent booleans. Nothing in this class keeps them consistent with
     * itemType or with each other, so both can be true at once.
     */
    private boolean isText;
    private boolean isLink;
    
    // report file formats
    public static final int REPORT_FILE_TYPE_HTML = 1;
    /**
     * The format codes are not contiguous (1, 2, 4, 6), so code that maps them must not assume a
     * dense range.
     */
    public static final int REPORT_FILE_TYPE_PDF = 2;
    public static final int REPORT_FILE_TYPE_RAW_DELIMITED = 4;
    public static final int REPORT_FILE_TYPE_SPSS = 6;
    

    /*
     * Item types
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_LINK = 1;
    
    /**
     * These strings equal the property names of linkText and reportURL, so they must change
     * together if either property is renamed.
     */
    public static final String FIELD_LINK_TEXT = "linkText";
    public static final String FIELD_LINK_REPORT_URL = "reportURL";

    public ReportPortalItemForm()
    {
    }

    public int getItemPos()
    {
        return itemPos;
    }

    public void setItemPos(int pos)
    {
        itemPos = pos;
    }

    public long getPortalId()
    {
        return portalId;
    }

    public String getPortalName()
    {
        return portalName;
    }
    
    public ArrayList getPortalItemTable()
    {
        return portalItemTable;
    }

    public void setPortalId(long l)
    {
        portalId = l;
    }

    public void setPortalName(String string)
    {
        portalName = string;
    }
    
    public void setPortalItemTable(ArrayList table)
    {
        portalItemTable = table;
    }

    public int getItemType()
    {
        return itemType;
    }

    public String getLinkIconUrl()
    {
        return linkIconUrl;
    }

    public String getLinkText()
    {
        return linkText;
    }

    public String getLinkTitle()
    {
        return linkTitle;
    }

    public long getPortalItemId()
    {
        return portalItemId;
    }

    public void setItemType(int i)
    {
        itemType = i;
    }

    public void setLinkIconUrl(String string)
    {
        linkIconUrl = string;
    }

    public void setLinkText(String string)
    {
        linkText = string;
    }

    public void setLinkTitle(String string)
    {
        linkTitle = string;
    }

    public void setPortalItemId(long l)
    {
        portalItemId = l;
    }

    public String getLinkLabel()
    {
        return linkLabel;
    }

    public void setLinkLabel(String string)
    {
        linkLabel = string;
    }

    public String getReportURL()
    {
        return reportURL;
    }

    public void setReportURL(String string)
    {
        reportURL = string;
    }

    public int getZoneNo()
    {
        return zoneNo;
    }

    public void setZoneNo(int n)
    {
        zoneNo = n;
    }

    /**
     * With the JavaBeans get prefix on a boolean, the bean property names are isLink and isText,
     * not link and text.
     */
    public boolean getIsLink()
    {
        return isLink;
    }

    public boolean getIsText()
    {
        return isText;
    }

    public void setIsLink(boolean b)
    {
        isLink = b;
    }

    public void setIsText(boolean b)
    {
        isText = b;
    }
    public long getReportId()
    {
        return reportId;
    }

    public void setReportId(long l)
    {
        reportId = l;
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public void setItemCount(int n)
    {
        itemCount = n;
    }

}
