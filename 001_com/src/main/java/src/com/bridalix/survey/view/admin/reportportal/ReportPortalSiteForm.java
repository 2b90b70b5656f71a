/*
 * A Struts form bean that carries a report portal's settings between the request and the view: its
 * name, title, base and login URLs, encoding, language, message, login password and logout link.
 * It also holds ten zones of items, each stored as a list in one shared list and read back through
 * an iterator.
 */
package com.bridalix.survey.view.admin.reportportal;

import Strings.StringTable;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.struts.action.ActionForm;

public class ReportPortalSiteForm extends ActionForm
{
   public final static int AUTH_TYPE_PRIVATE = 0;
   public final static int AUTH_TYPE_PUBLIC = 1;
   public final static int AUTH_TYPE_PASSWORD = 2;

   private long portalId;
   private String portalName;
   private String portalTitle;
   private String baseUrl;
   private String systemEncoding;
   /**
    * The default language comes from the string table when the form is built, and setUserLanguage
    * replaces it.
    */
   private String userLanguage = StringTable.getString(84128);
   private String message;
   private String loginUrl;
   private String loginPassword;
   private String logoutLink;
   /**
    * Holds one slot per zone: slots 1 to 10 back getZone1Items to getZone10Items, and slot 0 is
    * reached only through getZoneItems and setZoneItems.
    */
   private ArrayList zones;

   public ReportPortalSiteForm()
   {
      zones = new ArrayList();
      // The loop runs for i from 0 to 10 inclusive and adds 11 null slots. Later set calls for
      // indexes up to 10 then succeed, because ArrayList.set on an empty list throws
      // IndexOutOfBoundsException.
      for(int i = 0; i <=10; i++)
         zones.add(i, null);
   }

   public String getBaseUrl()
   {
      return baseUrl;
   }

   public void setBaseUrl(final String baseUrl)
   {
      this.baseUrl = baseUrl;
   }

   public String getPortalName()
   {
      return portalName;
   }

   public void setPortalName(final String portalName)
   {
      this.portalName = portalName;
   }

   public String getPortalTitle()
   {
      return portalTitle;
   }

   public void setPortalTitle(final String portalTitle)
   {
      this.portalTitle = portalTitle;
   }

   /**
    * portalId is exposed under the JavaBean property name p, so form fields and tags must refer to
    * it as p.
    */
   public long getP()
   {
      return portalId;
   }

   public void setP(long portalId)
   {
      this.portalId = portalId;
   }

   public Iterator getZone1Items()
   {
      // The slot must be filled by the matching setter first. A slot still holding null makes
      // iterator() throw NullPointerException, and the same holds for all ten zone getters.
      return ((ArrayList)zones.get(1)).iterator();
   }

   public Iterator getZone2Items()
   {
      return ((ArrayList)zones.get(2)).iterator();
   }

   public Iterator getZone3Items()
   {
      return ((ArrayList)zones.get(3)).iterator();
   }

   public Iterator getZone4Items()
   {
      return ((ArrayList)zones.get(4)).iterator();
   }

   public Iterator getZone5Items()
   {
      return ((ArrayList)zones.get(5)).iterator();
   }

   public Iterator getZone6Items()
   {
      return ((ArrayList)zones.get(6)).iterator();
   }

   public Iterator getZone7Items()
   {
      return ((ArrayList)zones.get(7)).iterator();
   }

   public Iterator getZone8Items()
   {
      return ((ArrayList)zones.get(8)).iterator();
   }

   public Iterator getZone9Items()
   {
      return ((ArrayList)zones.get(9)).iterator();
   }

   public Iterator getZone10Items()
   {
      return ((ArrayList)zones.get(10)).iterator();
   }

   public void setZone1Items(ArrayList zone1Items)
   {
      zones.set(1, zone1Items);
   }

   public void setZone2Items(ArrayList zone2Items)
   {
      zones.set(2, zone2Items);
   }

   public void setZone3Items(ArrayList zone3Items)
   {
      zones.set(3, zone3Items);
   }

   public void setZone4Items(ArrayList zone4Items)
   {
      zones.set(4, zone4Items);
   }

   public void setZone5Items(ArrayList zone5Items)
   {
      zones.set(5, zone5Items);
   }

   public void setZone6Items(ArrayList zone6Items)
   {
      zones.set(6, zone6Items);
   }

   public void setZone7Items(ArrayList zone7Items)
   {
      zones.set(7, zone7Items);
   }

   public void setZone8Items(ArrayList zone8Items)
   {
      zones.set(8, zone8Items);
   }

   public void setZone9Items(ArrayList zone9Items)
   {
      zones.set(9, zone9Items);
   }

   public void setZone10Items(ArrayList zone10Items)
   {
      zones.set(10, zone10Items);
   }

   public ArrayList getZoneItems(int i)    
   {
      // Returns the stored list itself, which is null if the slot was never set. An index outside
      // 0 to 10 throws IndexOutOfBoundsException.
      return ((ArrayList)zones.get(i));
   }

   public void setZoneItems(ArrayList zoneItems, int i)
   {
      // set replaces an existing slot and never grows the list, so i must stay within 0 to 10. The
      // list argument comes before the index.
      zones.set(i, zoneItems);
   }

   public String getLoginPassword()
   {
      return loginPassword;
   }

   public void setLoginPassword(String loginPassword)
   {
      this.loginPassword = loginPassword;
   }

   public String getUserLanguage()
   {
      return userLanguage;
   }

   public void setUserLanguage(String userLanguage)
   {
      this.userLanguage = userLanguage;
   }

   public String getMessage()
   {
      return message;
   }

   public void setMessage(String message)
   {
      this.message = message;
   }

   public String getLoginUrl()
   {
      return loginUrl;
   }

   public void setLoginUrl(String loginUrl)
   {
      this.loginUrl = loginUrl;
   }

   public String getSystemEncoding()
   {
      return systemEncoding;
   }

   public void setSystemEncoding(String systemEncoding)
   {
      this.systemEncoding = systemEncoding;
   }

   public String getLogoutLink()
   {
      return logoutLink;
   }

   public void setLogoutLink(String logoutLink)
   {
      this.logoutLink = logoutLink;
   }
}
