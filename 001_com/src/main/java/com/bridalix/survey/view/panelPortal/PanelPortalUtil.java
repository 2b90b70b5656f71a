package com.bridalix.survey.view.panelPortal;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.panel.PanelManager;
import com.bridalix.survey.panel.Panelist;
import com.bridalix.survey.view.util.Util;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

import strings.StringTable;

public class PanelPortalUtil 
{
	/**
	 * Absolute portal URL: the system URL followed by the mapped URL, with panelId as a parameter.
	 */
	public static String getPanelPortalUrl(ActionMapping mapping, HttpServletRequest request, long panelId)
	{
		String[][] params = new String[][] {{StringTable.getString(73839), panelId + ""}};
   	    String url = Util.createUrl(mapping, StringTable.getString(480210), params);        
   	    StringBuffer sb = new StringBuffer (Util.getSystemUrl(request));
   	    sb.append(url);                    
   	    return sb.toString();
	}

	
	/**
	 * Link of the password change e-mail: the portal's change password page for the panelist and
	 * the key of the request.
	 */
	public static String getPanelPortalPwChangeUrl(ActionMapping mapping, HttpServletRequest request, Panelist panelist)
	{
		StringBuffer sb = new StringBuffer(Util.getSystemUrl(request));
		sb.append(Util.createUrl(mapping, "panelPortal_do", new String[][] {{"action", "viewChangePassword"}}));
		Util.addUrlParameter(sb, "panelId", panelist.getPanelId() + "", false);
		Util.addUrlParameter(sb, "pid", panelist.getId() + "", false);
		Util.addUrlParameter(sb, "pwChangeRequestKey", panelist.getPwChangeRequestKey(), false);
		return sb.toString();
	}

	/**
	 * Owner of the panel, looked up with the system user as the requesting user.
	 */
	public static User2 getPanelOwner(long panelId)
	{
		long userId = PanelManager.getInstance().getPanel(panelId).getUserId();
        return UserManager.getUserById(SystemGlobals.getSystemUser(), userId);
	}
	
	
	/**
	 * Each call looks the panel up again through PanelManager (its start date holds the sign-up
	 * survey id). Nothing is cached here.
	 */
	public static long getSignUpSurveyId(long panelId)
	{
		return PanelManager.getInstance().getPanel(panelId).getStartDate();
	}

}
