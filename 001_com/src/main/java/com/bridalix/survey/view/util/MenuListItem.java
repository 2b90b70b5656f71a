/*
 * Holds the display data for one menu entry, plus flags and a resource type and id that callers
 * such as FIFOMenuList.remove match on. Labels passed to the three-argument constructor or
 * setLabel are shortened by truncateLabel, while setFullLabel stores them as given. onclick is
 * kept non-null. Equality depends on the URL alone, so list lookups such as indexOf treat items
 * with the same URL as the same entry.
 */
package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import app.strings.StringTable;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Represents a menu item with an icon, a label and a URL.
 */
public class MenuListItem implements Serializable {

    private static final Logger logger = Logger.getLogger(StringTable.get(244419) );
    /**
     * Labels of this length or longer are cut to maxLabelLength − 2 characters plus a string-table
     * suffix.
     */
    private static final int maxLabelLength = 28;

    private String style;
    private String icon;
    private String label;
    private String url;
    private String onclick;
    private boolean hasWarning;
    private boolean confirmExit;
    private boolean hideMenuItem;
    private int resourceType;
    private long resourceId;

    public MenuListItem() {
        // onclick is the only field set here, to the empty string; icon, label and url stay null.
        onclick = "";
    }

    public MenuListItem(String icon, String label, String url) {
        this.icon = icon;
        // label must not be null, since truncateLabel reads its length.
        this.label = truncateLabel(label);
        this.url = url;
        onclick = "";
        hasWarning = false;
    }

    public MenuListItem(String icon, String url) {
        this.icon = icon;
        this.url = url;
        onclick = "";
        hasWarning = false;
    }

    public String getOnclick() {
        return onclick;
    }

    public void setOnclick(String onclick) {
        // Mapping null to "" means getOnclick never returns null, as every constructor also starts
        // onclick at "".
        if (onclick == null) {
            this.onclick = "";
        } else {
            this.onclick = onclick;
        }
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Sets the label without truncating it.
     */
    public void setFullLabel(String label) {
        this.label = label;
    }

    public void setLabel(String label) {
        this.label = truncateLabel(label);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Encodes url with the system's configured character encoding. If that encoding is
     * unsupported, it logs a warning and returns the url unencoded.
     */
    public String getEncodedUrl() {
        try {
            return URLEncoder.encode(url, SystemGlobals.getCharacterEncoding() ); 
        } catch (UnsupportedEncodingException ex) {
            logger.warn(StringTable.get(245731) + url + StringTable.get(811) + Utilities.getStackTraceAsString(ex));
            return url;
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getHasWarning() {
        return hasWarning;
    }

    public void setHasWarning(boolean warning) {
        this.hasWarning = warning;
    }

    /**
     * This item's url must be non-null or the comparison throws NullPointerException; a null url
     * on the other item simply gives false.
     */
    public boolean equals(Object o) {
        if (!(o instanceof MenuListItem)) {
            return false;
        }
        MenuListItem mli = (MenuListItem) o;
        if (url.equals(mli.getUrl())) {
            return true;
        } else {
            return false;
        }
    }

    public long getResourceId() {
        return resourceId;
    }

    public int getResourceType() {
        return resourceType;
    }

    public void setResourceId(long id) {
        resourceId = id;
    }

    public void setResourceType(int type) {
        resourceType = type;
    }

    /**
     * Example: a 30-character label becomes its first 26 characters followed by the string-table
     * suffix. A 27-character label is returned whole, while one of exactly 28 is cut.
     */
    private String truncateLabel(String label) {
        if (label.length() < maxLabelLength) {
            return label;
        } else {
            return label.substring(0, maxLabelLength - 2) + StringTable.get(245728) ;
        }
    }

    public boolean getConfirmExit() {
        return confirmExit;
    }

    public void setConfirmExit(boolean confirmExit) {
        this.confirmExit = confirmExit;
    }

    public boolean getHideMenuItem() {
        return hideMenuItem;
    }

    public void setHideMenuItem(boolean hideMenuItem) {
        this.hideMenuItem = hideMenuItem;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
}
