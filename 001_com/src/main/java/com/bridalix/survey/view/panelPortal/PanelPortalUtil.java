package com.bridalix.survey.view.panelPortal;

import app.notify.SignupSurveyManager;

import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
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
	 * Owner of the panel's survey, looked up with the guest user as the requesting user.
	 */
	public static User getPanelOwner(long panelId) throws errors.SurveyException, SurveyException 
	{
		long userId = SignupSurveyManager.getInstance().getSurvey(panelId).getOwnerId();
        return UserManager.getUser(SystemGlobals.getGuestUser(), userId);
	}
	
	
	/**
	 * Each call looks the panel up again through SignupSurveyManager. Nothing is cached here.
	 */
	public static long getSignUpSurveyId(long panelId) throws errors.SurveyException, SurveyException 
	{
		return SignupSurveyManager.getInstance().getSurvey(panelId).getSignUpSurveyId();
	}

}
