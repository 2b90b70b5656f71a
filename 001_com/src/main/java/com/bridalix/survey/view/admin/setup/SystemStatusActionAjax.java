/*
 * Serves the XML fragments for the admin system status views, with one Struts dispatch method for
 * each panel: current activity, running surveys, most active surveys, resource counts and system
 * resources. Every handler first resolves the current user and the callback path. It replies with
 * a fixed option message when the user is missing or fails AccessControl.isAdmin. Otherwise it
 * builds a StringBuffer from the XML declaration, a fixed opening string, one field per figure and
 * a fixed closing string. The reply is printed straight to the response writer and null is
 * returned. The execute override turns any failure in a handler into the same kind of option
 * reply.
 */
package com.bridalix.survey.view.admin.setup;

import app.panelist.PanelistEventListener;

import db.DbUtil;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.SurveyService;
import com.bridalix.survey.business.ReportRepository;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.QuotaManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.XmlTags;
import com.bridalix.survey.view.util.XmlWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class SystemStatusActionAjax extends DispatchAction {
	protected static Logger log = Logger.getLogger(Strings.StringTable.get(537280));
	
	/**
	 * The limit passed to SurveyService.getSurveyList, so it sets how many survey entries
	 * getMostActiveSurveys asks for.
	 */
	private static final int MOST_ACTIVE_COUNT = 10;
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// DispatchAction picks the handler method from the request parameter that the mapping
		// names, and anything thrown inside that handler, errors included, lands in the catch
		// below.
		try {
			return super.execute(mapping, form, request, response);
		} catch (Throwable t) {
			// The full stack trace is logged at warn level and the caller still gets a well-formed
			// option reply carrying the callback path, rather than the exception reaching the
			// container.
			log.warn(Strings.StringTable.get(538668)+Utilities.getStackTraceAsString(t));
			String callbackFn = AdminRequestHelper.getRequestPath(request); 
			response.getWriter().print(XmlWriter.buildOption(Strings.StringTable.get(508950), 
					Strings.StringTable.get(538729), callbackFn));
			// Null tells Struts that the response is already written and no forward follows.
			return null;
		}
	}
	
	public ActionForward getCurrentActivity(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Both values are fetched before the check because the rejection reply needs the callback
		// path too.
		User user = AdminRequestHelper.getCurrentUser(request);
		String callbackFn = AdminRequestHelper.getRequestPath(request);
	
		// Without a logged-in user, or for a user who is not a super user (the status page admits
		// only super users), the reply is the same fixed option message used by every handler, and
		// nothing is counted or logged.
		if (user == null || !AccessControl.isAdmin(user)) {
			response.getWriter().print(XmlWriter.buildOption(
					Strings.StringTable.get(537344), 
					Strings.StringTable.get(537367), 
					callbackFn));
			
			return null;
		}
		
		// This runs only after the admin check has passed, so user is known to be non-null when
		// getLogin is called.
		log.debug(Strings.StringTable.get(85923)+user.getLogin()+Strings.StringTable.get(538349));
		
		StringBuffer xml = new StringBuffer(XmlTags.xmlDeclaration);
		// The two per-minute figures below divide the hourly count by 60.0 and hand the quotient
		// to Utilities.round with 1. For example, 125 completes give 2.083…, which is about 2.1.
		xml.append(Strings.StringTable.get(537477));
		
		// Amount of people in active sessions
		XmlWriter.appendField(xml, Strings.StringTable.get(538408), UserManager.getLoggedInUsers().size()+"");
		
		// Amount of active reports
		XmlWriter.appendField(xml, Strings.StringTable.get(538426), ReportRepository.getReports().size()+"");
		
		// Amount of completes we got in the last hour
		XmlWriter.appendField(xml, Strings.StringTable.get(538453), QuotaManager.getCompletedCount()+"");
		
		// Amount of completes per minute we got in the last hour
		XmlWriter.appendField(xml, Strings.StringTable.get(538483), 
				Utilities.round(QuotaManager.getCompletedCount()/60.0,1)+"");
	
		// Amount of partials started in the last hour
		XmlWriter.appendField(xml, Strings.StringTable.get(538524), QuotaManager.getPartialCount()+"");
		
		// Amount of partials started per minute in the last hour
		XmlWriter.appendField(xml, Strings.StringTable.get(538556), 
				Utilities.round(QuotaManager.getPartialCount()/60.0,1)+"");
	
		// Amount of running invitations
		XmlWriter.appendField(xml, Strings.StringTable.get(538599), InvitationManager.countRunning()+"");
		
		// Next scheduled invitation
		long scheduledDate = InvitationManager.getNextScheduledTime();
		// The Date is built either way but is only formatted when the time is positive; zero or a
		// negative value takes the fixed fallback text instead.
		Date date = new Date(scheduledDate);
		// The format is chosen from this user, so the same instant can print differently for
		// different admins.
		SimpleDateFormat dateFormat = Utilities.getDateFormat(user);
		if(scheduledDate > 0){	
			// Appending "" changes nothing here, because format already returns a String.
			XmlWriter.appendField(xml, Strings.StringTable.get(538625), dateFormat.format(date)+"");
		}else 
			XmlWriter.appendField(xml, Strings.StringTable.get(538625), Strings.StringTable.get(459870));
		
		// Amount of active panelists logged in
		XmlWriter.appendField(xml, Strings.StringTable.get(538651), PanelistEventListener.getCachedCount()+"");
	  	
		// The closing string must come after every field, so any new field has to be appended
		// above this line.
		xml.append(Strings.StringTable.get(537517));
		
		// Send the XML back to the browser
		response.getWriter().print(xml.toString());
		
		return null;
	}
	
	public ActionForward getRunningSurveys(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminRequestHelper.getCurrentUser(request);
		String callbackFn = AdminRequestHelper.getRequestPath(request);
		
		// Same rejection as the other handlers; unlike getCurrentActivity, no debug line is logged
		// for this request.
		if (user == null || !AccessControl.isAdmin(user)) 
		{
			response.getWriter().print(XmlWriter.buildOption(
					Strings.StringTable.get(537344), 
					Strings.StringTable.get(537367), 
					callbackFn));
			
			return null;
		}
		
		StringBuffer xml = new StringBuffer(XmlTags.xmlDeclaration);
		xml.append(Strings.StringTable.get(537477));
		
		// Amount of running surveys
		XmlWriter.appendField(xml, Strings.StringTable.get(538334), SurveyService.countSurveys()+"");
		
		// Only one field sits between the opening and closing strings: the
		// SurveyService.countSurveys figure.
		xml.append(Strings.StringTable.get(537517));
		
		// Send the XML back to the browser
		response.getWriter().print(xml.toString());
		
		return null;
	}
	
	public ActionForward getMostActiveSurveys(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		User user = AdminRequestHelper.getCurrentUser(request);
		String callbackFn = AdminRequestHelper.getRequestPath(request);
	
		if (user == null || !AccessControl.isAdmin(user)) {
			response.getWriter().print(XmlWriter.buildOption(Strings.StringTable.get(537344), 
														Strings.StringTable.get(537367), 
														callbackFn));
			return null;
		}
	
		// Only this handler sets the content type, joining a fixed prefix with the configured
		// character encoding. It runs before the first getWriter call on this path, which the
		// servlet API needs for the charset to apply to the written text.
		response.setContentType(Strings.StringTable.get(461045)+SystemGlobals.getCharacterEncoding());
		StringBuffer xml = new StringBuffer(XmlTags.xmlDeclaration);
		xml.append(Strings.StringTable.get(537477));
		
		// Most active surveys
		ArrayList surveyList = SurveyService.getSurveyList(MOST_ACTIVE_COUNT);
	
		// The null check in the loop condition makes a null list produce the same empty document
		// as an empty list.
		for (int i = 0; surveyList != null && i < surveyList.size(); i++)
		{
			// Each element is cast to ListItem and its attribute to Integer. A different type
			// throws ClassCastException, which execute turns into the option reply.
			ListItem li = (ListItem)surveyList.get(i);
			StringList list = new StringList();
			
			list.add(li.getListItemName());
			// The second value is a link made of the configured base URL, fixed path pieces and
			// the item's id appended last.
			list.add(SystemGlobals.getBaseUrl() + 
					Strings.StringTable.get(538289)+
					Strings.StringTable.get(443141)+
					Strings.StringTable.get(535284)+Strings.StringTable.get(413910)+
					li.getListItemId());
			
			list.add(((Integer)li.getAttribute()).toString());
			// Field names are a fixed prefix plus the loop index, so entries come out numbered 0,
			// 1, 2 in list order. Each one carries name, link and attribute value in that order.
			XmlWriter.appendListField(xml, Strings.StringTable.get(85185)+i, list);
		}
		
		xml.append(Strings.StringTable.get(537517));
	
		// Send the XML back to the browser
		response.getWriter().print(xml.toString());
		
		return null;
	}
	
	public ActionForward getResourceCounts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		User user = AdminRequestHelper.getCurrentUser(request);
		String callbackFn = AdminRequestHelper.getRequestPath(request);
	
		if (user == null || !AccessControl.isAdmin(user))
		{
			response.getWriter().print(XmlWriter.buildOption(Strings.StringTable.get(537344), Strings.StringTable.get(537367), callbackFn));
			return null;
		}
	
		log.debug(Strings.StringTable.get(85923)+user.getLogin()+Strings.StringTable.get(538083));
		
		// Seven figures follow, each turned into text by appending "", and their append order is
		// the field order in the reply.
		StringBuffer xml = new StringBuffer(XmlTags.xmlDeclaration);
		xml.append(Strings.StringTable.get(537477));
		
		// Amount of surveys
		XmlWriter.appendField(xml, Strings.StringTable.get(538141), SurveyService.countAllSurveys()+"");
	
		// Amount of respondents
		XmlWriter.appendField(xml, Strings.StringTable.get(538160), QuotaManager.getRespondentCount()+"");
	
		// Amount of users
		XmlWriter.appendField(xml, Strings.StringTable.get(538183), UserManager.getUserCount()+"");
	
		// Amount of folders
		XmlWriter.appendField(xml, Strings.StringTable.get(538200), SurveyService.countRootItems()+"");
	
		// Amount of report portals
		XmlWriter.appendField(xml, Strings.StringTable.get(538219), DbUtil.count()+"");
	
		// Amount of cached panelists
		XmlWriter.appendField(xml, Strings.StringTable.get(538245), PanelistEventListener.countPanelists()+"");
		
		// Amount of invitations
		XmlWriter.appendField(xml, Strings.StringTable.get(538266), InvitationManager.getTotalCount()+"");
	  	
		xml.append(Strings.StringTable.get(537517));
		
		// Send the XML back to the browser
		response.getWriter().print(xml.toString());
		
		return null;
	}
	
	public ActionForward getSystemResourceStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		User user = AdminRequestHelper.getCurrentUser(request);
		String callbackfn = AdminRequestHelper.getRequestPath(request);
	
		if (user == null || !AccessControl.isAdmin(user))
		{
			response.getWriter().print(XmlWriter.buildOption(Strings.StringTable.get(537344), Strings.StringTable.get(537367), callbackfn));
			return null;
		}
		
		log.debug(Strings.StringTable.get(85923)+user.getLogin()+Strings.StringTable.get(537413));
		
		StringBuffer xml = new StringBuffer(XmlTags.xmlDeclaration);
		xml.append(Strings.StringTable.get(537477));
		
		// The locale is built from the user's language code alone, with no country, and both the
		// byte formatting and the elapsed-time formatting use it.
		Locale locale = new Locale(user.getUserInfo().getLanguage());
	
		// Memory
		XmlWriter.appendField(xml, Strings.StringTable.get(537486), Util.formatBytes(SystemGlobals.getTotalMemory(), locale)+"");
	
		// Disk space
		long diskSpace = FileManager.getAppDataSize() + FileManager.getDataSize();
		// The disk figure is the application data size plus the data size from FileManager, summed
		// before formatting. For example, 300 and 200 bytes are formatted as one 500-byte value.
		XmlWriter.appendField(xml, Strings.StringTable.get(537499), Util.formatBytes(diskSpace, locale)+"");
	
		// Up-time
		XmlWriter.appendField(xml, Strings.StringTable.get(537510), Util.formatElapsedTime(SystemGlobals.getUptime(), locale)+"");
	
		// As in the other handlers, the closing string must follow the last field appended.
		xml.append(Strings.StringTable.get(537517));
		
		// Send the XML back to the browser
		response.getWriter().print(xml.toString());
		
		return null;
	}
}
