/*
 * Serves the admin system status page with small fragments fetched by AJAX. Struts' DispatchAction
 * picks the handler method from a request parameter, and execute wraps that dispatch so any
 * failure turns into an error fragment. Each handler gets the current user from the request and,
 * if there is none, prints an error fragment and stops. Otherwise it builds an XML-headed fragment
 * of labeled fields from static counts held by the manager classes, prints it straight to the
 * response writer and returns null, so Struts does no forward. The handlers share only the logger
 * and the list size constant, so they can be called in any order.
 */
package com.bridalix.survey.view.admin.setup;

import strings.StringTable;

import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.panel.PanelistManager;
import com.bridalix.survey.reportportal.ReportPortalManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.ResourceHtml;
import com.bridalix.survey.view.util.Util;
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
 * Action to render system status page parts requested via AJAX.
 */
public class SystemStatusAjaxAction extends DispatchAction {
    private static final Logger log = Logger.getLogger(StringTable.get(251522));
    /**
     * Passed as the argument to SurveyManager2.getSurveyList in getMostActiveSurveys below.
     */
    private static final int MOST_ACTIVE_COUNT = 10;

    /**
     * Overrides the dispatch entry point so that no Throwable escapes to the container, whether it
     * comes from resolving the handler or from the handler itself. The client always gets a
     * fragment back, either the handler's output or the error fragment.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        try {
            // DispatchAction chooses the handler method by the value of the request parameter
            // named in the mapping and invokes it.
            return super.execute(mapping, form, request, response);
        } catch (Throwable t) {
            // Errors are written to the response instead of forwarding
            log.warn(new StringBuffer().append(StringTable.get(467802)).append(Utilities.getStackTraceAsString(t)).toString());
            // The value from getUserLanguage is passed as the third argument of inputHtml, the
            // same way each handler builds its not-logged-in output.
            String pageUrl = ActionUtil.getUserLanguage(request);
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(467863), StringTable.get(467881), pageUrl));
            // A null forward tells Struts that the response has already been written.
            return null;
        }
    }

    /**
     * Builds nine fields in this order: login cache size, respondent key count, completed count
     * and its rate, in-progress count and its rate, invitation record count, next invitation time
     * and cached panelist count.
     */
    public ActionForward getCurrentActivity(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        User2 currentUser = ActionUtil.getUser(request);
        String pageUrl = ActionUtil.getUserLanguage(request);

        // Requests without a user get only the error fragment, and no status values are read.
        if (currentUser == null) {
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(466790), StringTable.get(466813), pageUrl));
            return null;
        } else {
            // The debug line is written only for a known user, because it includes that user's
            // login.
            log.debug(new StringBuffer().append(StringTable.get(78756)).append(currentUser.getLogin()).append(StringTable.get(467483)).toString());
        }

        // Every handler opens its fragment with the XML header plus the same opening string and
        // closes it with the same closing string. Fields are appended in between in display order.
        StringBuffer htmlBfr = new StringBuffer(XmlTags.xmlHeader);
        htmlBfr.append(StringTable.get(466923));
        ResourceHtml.appendField(htmlBfr, StringTable.get(467542),
                    new StringBuffer().append("").append(UserManager.getLoginCache().size()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467560),
                    new StringBuffer().append("").append(CacheManager.getRespondentKeys().size()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467587),
                    new StringBuffer().append("").append(RespondentManager.getCompletedRespondentCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467617),
                    new StringBuffer().append("").append(Utilities.round((((double) RespondentManager.getCompletedRespondentCount())/((double) 60)), 1)).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467658),
                    new StringBuffer().append("").append(RespondentManager.getInProgressRespondentCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467690),
                    new StringBuffer().append("").append(Utilities.round((((double) RespondentManager.getInProgressRespondentCount())/((double) 60)), 1)).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467733),
                    new StringBuffer().append("").append(InvitationManager.getInvitationRecordCount()).toString());
        // getTotalInviteeCount returns the start time of the next scheduled invitation task in epoch
        // milliseconds. The Date is built for any value, but it is only formatted, in the current
        // user's date format, when the value is positive. Otherwise the fallback text is shown.
        long nextInvitationId = InvitationManager.getTotalInviteeCount();
        Date date = new Date(nextInvitationId);
        SimpleDateFormat dateFmt = Utilities.getDateTimeFormat(currentUser);
        // Both branches use the same label key, so the field name stays the same whether the time
        // or the fallback text is shown.
        if (nextInvitationId > 0)
          ResourceHtml.appendField(htmlBfr, StringTable.get(467759),
                    new StringBuffer().append("").append(dateFmt.format(date)).toString());
        else
          ResourceHtml.appendField(htmlBfr, StringTable.get(467759),
                    StringTable.get(363441));
        ResourceHtml.appendField(htmlBfr, StringTable.get(467785),
                    new StringBuffer().append("").append(PanelistManager.getCachedPanelistCount()).toString());

        // The closing string must come after the last field, or the fragment is left open.
        htmlBfr.append(StringTable.get(466963));
        // Nothing is printed until the whole fragment is built. If a count call throws earlier,
        // the response is still empty when execute writes its error fragment.
        response.getWriter().print(htmlBfr.toString());
        return null;
    }

    public ActionForward getRunningSurveys(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        User2 currentUser = ActionUtil.getUser(request);
        String pageUrl = ActionUtil.getUserLanguage(request);

        if (currentUser == null) {
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(466790), StringTable.get(466813), pageUrl));
            return null;
        }

        StringBuffer htmlBfr = new StringBuffer(XmlTags.xmlHeader);
        htmlBfr.append(StringTable.get(466923));
        // This fragment holds only one field, the running survey count.
        ResourceHtml.appendField(htmlBfr, StringTable.get(467468),
                    new StringBuffer().append("").append(SurveyManager2.getRunningSurveyCount()).toString());

        htmlBfr.append(StringTable.get(466963));
        response.getWriter().print(htmlBfr.toString());
        return null;
    }

    /**
     * Lists up to MOST_ACTIVE_COUNT surveys. Each one becomes a named list of three values: its
     * name, a link built from the base URL and its id, and its attribute value.
     */
    public ActionForward getMostActiveSurveys(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        User2 currentUser = ActionUtil.getUser(request);
        String pageUrl = ActionUtil.getUserLanguage(request);

        if (currentUser == null) {
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(466790), StringTable.get(466813), pageUrl));
            return null;
        }

        StringBuffer htmlBfr = new StringBuffer(XmlTags.xmlHeader);
        htmlBfr.append(StringTable.get(466923));

        ArrayList mostActiveSurveys = SurveyManager2.getSurveyList(MOST_ACTIVE_COUNT);
        ListItem item;
        StringList itemFields;
        // The null test sits in the loop condition, so a null list gives an empty fragment that
        // still has its header, opening and closing.
        for (int i = 0; mostActiveSurveys != null && i < mostActiveSurveys.size(); i++) {
            item = (ListItem)mostActiveSurveys.get(i);
            itemFields = new StringList();
            itemFields.add(item.getListItemName());
            // The link is the base URL (or its default), then four fixed string-table parts, then
            // the item id appended last.
            itemFields.add(new StringBuffer().append(SystemGlobals.getBaseUrlOrDefault()).append(
                    StringTable.get(467423)).append(
                    StringTable.get(76333)).append(
                    StringTable.get(-21723)).append(
                    StringTable.get(377283)).append(
                    item.getListItemId()).toString());
            // The attribute must be an Integer. Anything else fails the cast, and execute then
            // answers with the error fragment.
            itemFields.add(((Integer)item.getAttribute()).toString());

            // Each list is named by a fixed prefix plus the loop index, so entries are numbered
            // from 0. For example, the third survey uses index 2.
            ResourceHtml.appendList(htmlBfr,
                    new StringBuffer().append(StringTable.get(78018)).append(i).toString(), itemFields);
        }

        htmlBfr.append(StringTable.get(466963));
        response.getWriter().print(htmlBfr.toString());
        return null;
    }

    /**
     * Builds seven whole-system totals: surveys, respondents, users, folders, report portals,
     * panelists and invitations.
     */
    public ActionForward getResourceCounts(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        User2 currentUser = ActionUtil.getUser(request);
        String pageUrl = ActionUtil.getUserLanguage(request);

        if (currentUser == null) {
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(466790), StringTable.get(466813), pageUrl));
            return null;
        } else {
            log.debug(new StringBuffer().append(StringTable.get(78756)).append(currentUser.getLogin()).append(StringTable.get(467217)).toString());
        }

        StringBuffer htmlBfr = new StringBuffer(XmlTags.xmlHeader);
        htmlBfr.append(StringTable.get(466923));

        ResourceHtml.appendField(htmlBfr, StringTable.get(467275),
                    new StringBuffer().append("").append(SurveyManager2.getTotalSurveyCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467294),
                    new StringBuffer().append("").append(RespondentManager.getTotalRespondentCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467317),
                    new StringBuffer().append("").append(UserManager.getTotalUserCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467334),
                    new StringBuffer().append("").append(SurveyManager2.getTotalFolderCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467353),
                    new StringBuffer().append("").append(ReportPortalManager.getReportPortalCount()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467379),
                    new StringBuffer().append("").append(PanelistManager.countPanelists()).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(467400),
                    new StringBuffer().append("").append(InvitationManager.getTotalInvitationCount()).toString());

        htmlBfr.append(StringTable.get(466963));
        response.getWriter().print(htmlBfr.toString());
        return null;
    }
    
    /**
     * Builds three fields: used memory, disk space of the file stores, and elapsed time, each
     * formatted for the user's locale.
     */
    public ActionForward getSystemResourceStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request,
                HttpServletResponse response) throws Exception {
        User2 currentUser = ActionUtil.getUser(request);
        String pageUrl = ActionUtil.getUserLanguage(request);

        if (currentUser == null) {
            response.getWriter().print(ResourceHtml.inputHtml(StringTable.get(466790), StringTable.get(466813), pageUrl));
            return null;
        } else {
            log.debug(new StringBuffer().append(StringTable.get(78756)).append(currentUser.getLogin()).append(StringTable.get(466859)).toString());
        }

        StringBuffer htmlBfr = new StringBuffer(XmlTags.xmlHeader);
        htmlBfr.append(StringTable.get(466923));

        // The Locale is built from the preferred language alone, with no country, and it requires
        // getPreferences to return a non-null value.
        Locale locale = new Locale(currentUser.getPreferences().getLanguage());
        ResourceHtml.appendField(htmlBfr, StringTable.get(466932),
                    new StringBuffer().append("").append(Util.formatBytes(SystemGlobals.getUsedMemory(), locale)).toString());
        // The upload and report store sizes are summed and shown as one value. For example, 300
        // and 200 bytes give 500 passed to formatBytes.
        long storesSize = FileManager.getUploadDiskSize() + FileManager.getReportsDiskSize();
        ResourceHtml.appendField(htmlBfr, StringTable.get(466945),
                    new StringBuffer().append("").append(Util.formatBytes(storesSize, locale)).toString());
        ResourceHtml.appendField(htmlBfr, StringTable.get(466956),
                    new StringBuffer().append("").append(Util.formatElapsedTime(SystemGlobals.getElapsedTime(), locale)).toString());

        htmlBfr.append(StringTable.get(466963));
        response.getWriter().print(htmlBfr.toString());
        return null;
    }
}
