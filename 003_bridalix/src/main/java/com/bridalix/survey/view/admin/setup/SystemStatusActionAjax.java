/*
 * Serves the Ajax calls of the admin system status page. execute screens the user and catches
 * every failure, and then DispatchAction routes the request to one handler per panel. Each handler
 * checks for a logged-in user and sets an XML content type in the configured charset. It then
 * collects figures from static manager calls into a buffered items document of label/value or list
 * entries, and prints that document in one write. No instance state is kept: the only shared state
 * is the static logger and the cap on most-active surveys.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;
import com.bridalix.survey.view.util.XmlResponses;
import com.bridalix.survey.view.util.XmlTags;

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

/**
 * DispatchAction calls the handler method whose name is the value of the request parameter named
 * in this action's mapping, so each public handler below is reached by its name and must keep this
 * signature.
 */
public class SystemStatusActionAjax extends DispatchAction {
   
   /**
    * Shared by execute and the handlers, for warnings about failed requests and debug traces of
    * which user called which handler.
    */
   protected static Logger log = Logger.getLogger(
      "com.bridalix.survey.view.admin.setup.SystemStatusActionAjax");
   
   /**
    * Passed as the size bound to SurveyManager2.getSurveyList in getMostActiveSurveys.
    */
   private static final int mostActiveLimit = 10;

   /**
    * Any Throwable from dispatching or a handler becomes a logged warning and a localized error
    * message instead of a servlet error page. Handlers print their buffered XML only as their last
    * step, so a failure before that leaves nothing else in the response. A logged-in user who is
    * not a super user gets the no-access message and no status data, as the page admits only
    * super users.
    */
   @Override
   public ActionForward execute(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      try {
         User2 user = ActionUtil.getUser(request);
         // Only a logged-in user who is not a super user is refused here. A null user passes
         // through to dispatch, which is why each handler repeats its own login check.
         if (user != null && !AccessControl.isSuperUser(user)) {
            response.getWriter().print(XmlResponses.messageInfoXml("global.noAccess",
               "images/medium/box_content/no_access_16_16.gif", ActionUtil.getUserLanguage(request)));
            return null;
         }
         // Every handler returns null, which tells Struts the response is already written and no
         // forward follows.
         return super.execute(mapping, form, request, response);
      }
      catch (Throwable t) {
         log.warn("SystemStatusActionAjax: unable to process the ajax request: " +
            Utilities.getStackTraceAsString(t));
         // The language is fetched again because the variables from the try block are out of scope
         // here.
         String language = ActionUtil.getUserLanguage(request);
         response.getWriter().print(XmlResponses.messageInfoXml("global.ajax.errorOccurred",
            "images/medium/box_content/error_16_16.gif", language));
      }
      return null;
   }
   
   /**
    * Reports live activity as label/value items: online users, cached respondents, last-hour
    * respondent counts with per-minute averages, running invitations, the next scheduled
    * invitation time and cached panelists.
    */
   public ActionForward getCurrentActivity(ActionMapping mapping,
         ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

      User2 user = ActionUtil.getUser(request);
      String language = ActionUtil.getUserLanguage(request);
      // Not logged in: send the login error message and stop, before any content type is set or
      // any figure is gathered.
      if (user == null) {
         response.getWriter().print(XmlResponses.messageInfoXml(
            "global.ajax.errorLogin", "images/medium/box_content/attention_16_16.gif", language));
         return null;
      }
      
      log.debug("User " + user.getLogin() + " ajax request: " +
         "SystemStatusActionAjax.getCurrentActivity()");
      // Set only once the user is known, so the login error above goes out without this header.
      response.setContentType("application/xml; charset=" + 
         SystemGlobals.getCharacterEncoding());

      // Every item is appended between the opening and closing items tags, each under a fixed
      // label key.
      StringBuffer xml = new StringBuffer(XmlTags.xmlHeader);
      xml.append("<items>\n");

      XmlResponses.appendLabelValueItem(xml, "online_user_count", 
                                        "" + UserManager.getLoginCache().size());
      XmlResponses.appendLabelValueItem(xml, "online_ongoing_respondents", 
                                        "" + CacheManager.getRespondentKeys().size());
      // hourly counts are also shown as an average per minute
      XmlResponses.appendLabelValueItem(xml, "respondents_started_last_hour", 
                                        "" + RespondentManager.getCompletedRespondentCount());
      // The average per minute is the hourly count divided by 60.0 and rounded to one decimal, so
      // 90 in the hour gives 1.5.
      XmlResponses.appendLabelValueItem(xml, "respondents_started_last_hour_per_minute", 
                                        "" + Utilities.round(RespondentManager.getCompletedRespondentCount() / 60., 1));
      XmlResponses.appendLabelValueItem(xml, "respondents_completed_last_hour", 
                                        "" + RespondentManager.getInProgressRespondentCount());
      XmlResponses.appendLabelValueItem(xml, "respondents_completed_last_hour_per_minute", 
                                        "" + Utilities.round(RespondentManager.getInProgressRespondentCount() / 60., 1));
      XmlResponses.appendLabelValueItem(xml, "total_running_invitations", 
                                        "" + InvitationManager.getInvitationRecordCount());
      // The count is treated as epoch milliseconds and formatted with the user's date-time pattern
      // only when it is positive; zero or less sends "-" instead.
      long time = InvitationManager.getTotalInviteeCount();
      Date date = new Date(time);
      SimpleDateFormat format = Utilities.getDateTimeFormat(user);
      if (time > 0) {
         XmlResponses.appendLabelValueItem(xml, "next_scheduled_invitation", 
                                           "" + format.format(date));
      }
      else {
         XmlResponses.appendLabelValueItem(xml, "next_scheduled_invitation", "-");
      }
      XmlResponses.appendLabelValueItem(xml, "online_panelists", 
                                        "" + PanelistManager.getCachedPanelistCount());

      xml.append("</items>\n");

      response.getWriter().print(xml.toString());
      return null;
   }

   /**
    * Sends a single item, the running survey count, in the same items envelope the other handlers
    * use.
    */
   public ActionForward getRunningSurveys(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      User2 user = ActionUtil.getUser(request);
      String language = ActionUtil.getUserLanguage(request);
      // Same login check as the other handlers, since execute lets requests without a user
      // through.
      if (user == null) {
         response.getWriter().print(XmlResponses.messageInfoXml(
            "global.ajax.errorLogin", "images/medium/box_content/attention_16_16.gif", language));
         return null;
      }
      
      response.setContentType("application/xml; charset=" + 
         SystemGlobals.getCharacterEncoding());
      StringBuffer xml = new StringBuffer(XmlTags.xmlHeader);
      xml.append("<items>\n");
      
      XmlResponses.appendLabelValueItem(xml, "runningSurveys", 
                                        "" + SurveyManager2.getRunningSurveyCount());

      xml.append("</items>\n");
      
      response.getWriter().print(xml.toString());
      return null;
   }
   
   /**
    * Lists up to mostActiveLimit surveys, each as a list item holding the survey's name, its admin
    * link and the item's Integer attribute.
    */
   public ActionForward getMostActiveSurveys(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      User2 user = ActionUtil.getUser(request);
      String language = ActionUtil.getUserLanguage(request);
      if (user == null) {
         response.getWriter().print(XmlResponses.messageInfoXml(
            "global.ajax.errorLogin", "images/medium/box_content/attention_16_16.gif", language));
         return null;
      }
      
      response.setContentType("application/xml; charset=" + 
         SystemGlobals.getCharacterEncoding());
      StringBuffer xml = new StringBuffer(XmlTags.xmlHeader);
      xml.append("<items>\n");

      ArrayList mostActive = SurveyManager2.getSurveyList(mostActiveLimit);
      // A null list is treated like an empty one, so the response is then just an empty items
      // element.
      for (int idx = 0; mostActive != null && idx < mostActive.size(); idx++) {
         ListItem li = (ListItem) mostActive.get(idx);
         
         StringList sl = new StringList();
         sl.add(li.getListItemName());
         // For id 42 the link is the base URL followed by
         // /admin/surveyAdmin.do?action=viewSurveyAdmin&surveyId=42.
         String linkUrl = SystemGlobals.getBaseUrlOrDefault() + 
            "/admin/surveyAdmin.do?action=viewSurveyAdmin" + "&" + 
            "surveyId" + "=" + 
            li.getListItemId();
         sl.add(linkUrl);
         // The attribute must be an Integer. Any other type, or null, throws here, and execute
         // then turns the failure into the generic error message and drops the items built so far.
         sl.add(((Integer)li.getAttribute()).toString());
         // Labels follow the list position, survey0 for the first, so the order returned by
         // getSurveyList is kept.
         XmlResponses.appendListValueItem(xml, "survey" + idx, sl);
      }

      xml.append("</items>\n");
      
      response.getWriter().print(xml.toString());
      return null;
   }

   /**
    * Sends seven system-wide totals: surveys, respondents, users, folders, report portals,
    * panelists and invitations.
    */
   public ActionForward getResourceCounts(ActionMapping mapping, ActionForm form,
         HttpServletRequest request, HttpServletResponse response) throws Exception {
      User2 user = ActionUtil.getUser(request);
      String language = ActionUtil.getUserLanguage(request);
      if (user == null) {
         response.getWriter().print(XmlResponses.messageInfoXml(
            "global.ajax.errorLogin", "images/medium/box_content/attention_16_16.gif", language));
         return null;
      }
      
      log.debug("User " + user.getLogin() + " ajax request: " +
         "SystemStatusActionAjax.getResourceCounts()");
      response.setContentType("application/xml; charset=" + 
         SystemGlobals.getCharacterEncoding());
      StringBuffer xml = new StringBuffer(XmlTags.xmlHeader);
      xml.append("<items>\n");

      XmlResponses.appendLabelValueItem(xml, "total_survey_count", 
                                        "" + SurveyManager2.getTotalSurveyCount());
      XmlResponses.appendLabelValueItem(xml, "total_respondent_count", 
                                        "" + RespondentManager.getTotalRespondentCount());
      XmlResponses.appendLabelValueItem(xml, "total_user_count", 
                                        "" + UserManager.getTotalUserCount());
      XmlResponses.appendLabelValueItem(xml, "total_folder_count", 
                                        "" + SurveyManager2.getTotalFolderCount());
      XmlResponses.appendLabelValueItem(xml, "total_report_portal_count", 
                                        "" + ReportPortalManager.getReportPortalCount());
      XmlResponses.appendLabelValueItem(xml, "total_panelist_count", 
                                        "" + PanelistManager.countPanelists());
      XmlResponses.appendLabelValueItem(xml, "total_invitation_count", 
                                        "" + InvitationManager.getTotalInvitationCount());

      xml.append("</items>\n");
      
      response.getWriter().print(xml.toString());
      return null;
   }

   /**
    * Sends memory use, disk use and uptime, each already formatted as text for the user's
    * language.
    */
   public ActionForward getSystemResourceStatus(ActionMapping mapping,
         ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

      User2 user = ActionUtil.getUser(request);
      String language = ActionUtil.getUserLanguage(request);
      if (user == null) {
         response.getWriter().print(XmlResponses.messageInfoXml(
            "global.ajax.errorLogin", "images/medium/box_content/attention_16_16.gif", language));
         return null;
      }
      
      log.debug("User " + user.getLogin() + " ajax request: " +
         "SystemStatusActionAjax.getSystemResourceStatus()");
      response.setContentType("application/xml; charset=" + 
         SystemGlobals.getCharacterEncoding());

      StringBuffer xml = new StringBuffer(XmlTags.xmlHeader);
      xml.append("<items>\n");

      // The locale is built from the user's preferred language code alone, with no country, and
      // serves both the byte-size and the elapsed-time formatting.
      Locale locale = new Locale(user.getPreferences().getLanguage());
      XmlResponses.appendLabelValueItem(xml, "memory_usage", "" + 
                                        Util.formatBytes(SystemGlobals.getUsedMemory(), locale));
      // Disk usage is the sum of the upload and reports sizes from FileManager, added before
      // formatting.
      long diskSize = FileManager.getUploadDiskSize() + FileManager.getReportsDiskSize();
      XmlResponses.appendLabelValueItem(xml, "disk_usage", 
         "" + Util.formatBytes(diskSize, locale));
      XmlResponses.appendLabelValueItem(xml, "uptime", "" + 
                                        Util.formatElapsedTime(
                                           SystemGlobals.getElapsedTime(), locale));

      xml.append("</items>\n");

      response.getWriter().print(xml.toString());
      return null;
   }
}
