/*
 * Carries portal display state and login input between ReportPortalSiteAction and the portal
 * pages. The action fills the title, base URL, encoding, messages and per-zone item lists, and
 * Struts binds request values such as p and the login fields. zoneItems has eleven slots, where
 * slot 0 is unused and slots 1 to 10 each hold one zone's item list. The zone getters assume the
 * action has filled the slot first.
 */
package com.bridalix.survey.view.admin.reportportal;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.struts.action.ActionForm;

public class ReportPortalSiteForm extends ActionForm
{
	private long portalId;

	private String portalName;
	private String portalTitle;
	
	private String systemEncoding;
	private String baseUrl;
	private String loginPassword;
	
	private String loginUsername;
	/**
	 * These start false and are set only by the action's login checks.
	 */
	private boolean requireLoginUsername = false;
	private boolean loginFailed = false;
	
	private String loginUrl;
	/**
	 * The default "en" is the language passed to the logout-message lookup when nothing else is
	 * bound.
	 */
	private String userLanguage = "en";
	private String message;
	
	private String logoutLink;
	
	
	private ArrayList zoneItems = new ArrayList();
	
	/**
	 * The action compares these same literal values (0, 1, 2) and also uses 3 for plugin login,
	 * which has no constant here.
	 */
	public static final int AUTH_TYPE_PRIVATE = 0;
	public static final int AUTH_TYPE_PUBLIC = 1;
	public static final int AUTH_TYPE_PASSWORD = 2;
	

	public ReportPortalSiteForm()
	{
	    super();
	    
	    // ArrayList.set only accepts an index below the current size, so slots 0 to 10 are
	    // pre-filled with null. Without this, setZoneItems would throw.
	    for (int n = 0; n <= 10; n++)
	    {
	        zoneItems.add(n, null);
	    }
	}

	public String getBaseUrl()
	{
		return baseUrl;
	}

	public void setBaseUrl(String string)
	{
		baseUrl = string;
	}

	
	public String getPortalName()
	{
		return portalName;
	}

	public void setPortalName(String portalName)
	{
		this.portalName = portalName;
	}

	public String getPortalTitle()
	{
		return portalTitle;
	}

	public void setPortalTitle(String string)
	{
		portalTitle = string;
	}
	
	/**
	 * The bean property is named p, so a request value p binds to portalId.
	 */
	public long getP()
	{
		return portalId;
	}

	public void setP(long l)
	{
		portalId = l;
	}
	
    /**
     * Each zone getter calls iterator() on its slot. A slot that was never set is still null and
     * throws, so pages should only read zones the layout filled.
     */
    public Iterator getZone1Items()
    {
        return ((ArrayList)zoneItems.get(1)).iterator();
    }
    
    public Iterator getZone2Items()
    {
        return ((ArrayList)zoneItems.get(2)).iterator();
    }
    
    public Iterator getZone3Items()
    {
        return ((ArrayList)zoneItems.get(3)).iterator();
    }
    
    public Iterator getZone4Items()
    {
        return ((ArrayList)zoneItems.get(4)).iterator();
    }

    public Iterator getZone5Items()
    {
        return ((ArrayList)zoneItems.get(5)).iterator();
    }

    public Iterator getZone6Items()
    {
        return ((ArrayList)zoneItems.get(6)).iterator();
    }

    public Iterator getZone7Items()
    {
        return ((ArrayList)zoneItems.get(7)).iterator();
    }

    public Iterator getZone8Items()
    {
        return ((ArrayList)zoneItems.get(8)).iterator();
    }

    public Iterator getZone9Items()
    {
        return ((ArrayList)zoneItems.get(9)).iterator();
    }

    public Iterator getZone10Items()
    {
        return ((ArrayList)zoneItems.get(10)).iterator();
    }

    public void setZone1Items(ArrayList list)
    {
        zoneItems.set(1, list);
    }

    public void setZone2Items(ArrayList list)
    {
        zoneItems.set(2, list);
    }

    public void setZone3Items(ArrayList list)
    {
        zoneItems.set(3, list);
    }

    public void setZone4Items(ArrayList list)
    {
        zoneItems.set(4, list);
    }

    public void setZone5Items(ArrayList list)
    {
        zoneItems.set(5, list);
    }

    public void setZone6Items(ArrayList list)
    {
        zoneItems.set(6, list);
    }

    public void setZone7Items(ArrayList list)
    {
        zoneItems.set(7, list);
    }

    public void setZone8Items(ArrayList list)
    {
        zoneItems.set(8, list);
    }

    public void setZone9Items(ArrayList list)
    {
        zoneItems.set(9, list);
    }

    public void setZone10Items(ArrayList list)
    {
        zoneItems.set(10, list);
    }

    /**
     * Returns the stored list or null. A zone number outside 0 to 10 throws
     * IndexOutOfBoundsException.
     */
    public ArrayList getZoneItems(int zoneNo)
    {
        return (ArrayList) zoneItems.get(zoneNo);
    }

    /**
     * The list comes first and the zone number second, the reverse of the getter's single
     * argument.
     */
    public void setZoneItems(ArrayList arrayList, int n)
    {
        zoneItems.set(n, arrayList);
    }    

    public String getLoginPassword()
    {
        return loginPassword;
    }

    public void setLoginPassword(String string)
    {
        loginPassword = string;
    }

    public String getUserLanguage()
    {
        return userLanguage;
    }

    public void setUserLanguage(String string)
    {
        userLanguage = string;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String string)
    {
        message = string;
    }

    public String getLoginUrl()
    {
        return loginUrl;
    }

    public void setLoginUrl(String string)
    {
        loginUrl = string;
    }

    public String getSystemEncoding()
    {
        return systemEncoding;
    }

    public void setSystemEncoding(String string)
    {
        systemEncoding = string;
    }

    public String getLogoutLink()
    {
        return logoutLink;
    }

    public void setLogoutLink(String string)
    {
        logoutLink = string;
    }

    public String getLoginUsername()
    {
        return loginUsername;
    }

    public void setLoginUsername(String string)
    {
        loginUsername = string;
    }

    public boolean getRequireLoginUsername()
    {
        return requireLoginUsername;
    }

    public void setRequireLoginUsername(boolean b)
    {
        requireLoginUsername = b;
    }

    public boolean isLoginFailed()
    {
        return loginFailed;
    }

    public void setLoginFailed(boolean b)
    {
        loginFailed = b;
    }
}
