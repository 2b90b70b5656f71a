/*
 * Holds the state a report portal page is rendered from: title, base URL, message, login and
 * logout data, and up to ten zones of item lists. ReportPortalSiteAction fills the zones by
 * number, and the view reads them through getZone1Items to getZone10Items. All zones live in one
 * list indexed by zone number.
 */
package com.bridalix.survey.view.admin.reportportal;

import strings.StringTable;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.struts.action.ActionForm;

/**
 * Session form used for maintaining the state of the report portal pages.
 */
public class ReportPortalSiteForm extends ActionForm {

    /**
     * These values equal the menu modes that ReportPortalSiteAction compares as literals.
     */
    public final static int AUTH_TYPE_PRIVATE = 0;
    public final static int AUTH_TYPE_PASSWORD = 2;
    public final static int AUTH_TYPE_PUBLIC = 1;

    private long portalId;
    private String portalName;
    private String portalTitle;

    private String baseUrl;

    private String systemEncoding;

    /**
     * The default language comes from the string table. It picks the logout link label until
     * setUserLanguage replaces it.
     */
    private String userLanguage = StringTable.get(74851);
    private String message;
    private String loginUrl;
    private String loginPassword;
    private String logoutLink;

    /**
     * Slot 0 has no named accessor; slots 1 to 10 hold one ArrayList of portal item beans per
     * zone.
     */
    private ArrayList zoneItemLists = new ArrayList();

    public ReportPortalSiteForm() {
        // Filling 11 null slots lets set(index, ...) work for indexes 0 to 10. Without this,
        // ArrayList.set would throw on the empty list.
        for (int i = 0; i <= 10; i++) {
            zoneItemLists.add(i, null);
        }
    }


    public String getBaseUrl() {
        return baseUrl;
    }

	public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

	public String getPortalName() {
	    return portalName;
	}


	public void setPortalName(String name) {
	    this.portalName = name;
	}


	public String getPortalTitle() {
	    return portalTitle;
	}


	public void setPortalTitle(String title) {
	    this.portalTitle = title;
	}


	/**
	 * The property name p is what ties the portal id to the request property of that name.
	 */
	public long getP() {
	    return portalId;
	}


	public void setP(long id) {
	    this.portalId = id;
	}


    /**
     * A zone that was never set still holds null, so its getter throws NullPointerException. Any
     * zone the view reads must be set first.
     */
    public Iterator getZone1Items() {
		return ((ArrayList)(zoneItemLists.get(1))).iterator();
	}

	public Iterator getZone2Items() {
		return ((ArrayList)(zoneItemLists.get(2))).iterator();
	}

	public Iterator getZone3Items() {
		return ((ArrayList)(zoneItemLists.get(3))).iterator();
	}

	public Iterator getZone4Items() {
		return ((ArrayList)(zoneItemLists.get(4))).iterator();
	}

	public Iterator getZone5Items() {
		return ((ArrayList)(zoneItemLists.get(5))).iterator();
	}

	public Iterator getZone6Items() {
		return ((ArrayList)(zoneItemLists.get(6))).iterator();
	}

	public Iterator getZone7Items() {
		return ((ArrayList)(zoneItemLists.get(7))).iterator();
	}

	public Iterator getZone8Items() {
		return ((ArrayList)(zoneItemLists.get(8))).iterator();
	}

	public Iterator getZone9Items() {
		return ((ArrayList)(zoneItemLists.get(9))).iterator();
	}

	public Iterator getZone10Items() {
		return ((ArrayList)(zoneItemLists.get(10))).iterator();
	}

	public void setZone1Items(ArrayList zone1Items) {
		zoneItemLists.set(1, zone1Items);
	}

	public void setZone2Items(ArrayList zone2Items) {
		zoneItemLists.set(2, zone2Items);
	}

	public void setZone3Items(ArrayList zone3Items) {
		zoneItemLists.set(3, zone3Items);
	}

	public void setZone4Items(ArrayList zone4Items) {
		zoneItemLists.set(4, zone4Items);
	}

	public void setZone5Items(ArrayList zone5Items) {
		zoneItemLists.set(5, zone5Items);
	}

	public void setZone6Items(ArrayList zone6Items) {
		zoneItemLists.set(6, zone6Items);
	}

	public void setZone7Items(ArrayList zone7Items) {
		zoneItemLists.set(7, zone7Items);
	}

	public void setZone8Items(ArrayList zone8Items) {
		zoneItemLists.set(8, zone8Items);
	}

	public void setZone9Items(ArrayList zone9Items) {
		zoneItemLists.set(9, zone9Items);
	}

	public void setZone10Items(ArrayList zone10Items) {
		zoneItemLists.set(10, zone10Items);
	}

	/**
	 * This and setZoneItems accept zone numbers 0 to 10 only; any other number throws
	 * IndexOutOfBoundsException.
	 */
	public ArrayList getZoneItems(int zoneNum) {
		return (ArrayList)zoneItemLists.get(zoneNum);
	}

	public void setZoneItems(ArrayList zoneItems, int zoneNum) {
		zoneItemLists.set(zoneNum, zoneItems);
	}


	public String getLoginPassword() {
	    return loginPassword;
	}


	public void setLoginPassword(String loginPassword) {
	    this.loginPassword = loginPassword;
	}


	public String getUserLanguage() {
	    return userLanguage;
	}


	public void setUserLanguage(String language) {
	    this.userLanguage = language;
	}


	public String getMessage() {
	    return message;
	}


	public void setMessage(String message) {
	    this.message = message;
	}


	public String getLoginUrl() {
	    return loginUrl;
	}


	public void setLoginUrl(String loginUrl) {
	    this.loginUrl = loginUrl;
	}


	public String getSystemEncoding() {
	    return systemEncoding;
	}


	public void setSystemEncoding(String encoding) {
	    this.systemEncoding = encoding;
	}


	public String getLogoutLink() {
		return logoutLink;
	}


	public void setLogoutLink(String logoutLink) {
		this.logoutLink = logoutLink;
	}
}
