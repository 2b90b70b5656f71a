/*
 * Builds the breadcrumb trail, a MenuList of MenuListItem links, shown on the survey admin pages.
 * getCrumbs is the entry point: it picks a private builder by crumb type, trims the result to the
 * last five items, and turns any exception into a single error crumb. Builders reuse each other:
 * invitation crumbs call getCrumbs at the survey level, report and translation crumbs call
 * getSurveyCrumbs, survey crumbs start from getFolderCrumbs, and resource crumbs use add helpers
 * that append to a list they are given. Each link starts from a Struts forward path looked up by
 * name in the ActionMapping, with query parameters appended by Util.addUrlParameter. All members
 * are static, and no state is kept apart from the logger.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class Crumbs {
    /**
     * Shared static logger. getCrumbs writes the full stack trace of any exception it catches
     * here, at warn level, before it falls back to the error crumb.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.Crumbs");

    /**
     * Crumb type codes read by the switch in getCrumbs, each selecting one builder; a value with
     * no case yields an empty list. The level constants below reuse the same small integers across
     * groups, so a level means something only for the crumb type it is passed with. For example, 1
     * is the questions tab for SURVEY_CRUMB, the user list for USER_ADMIN_CRUMB and the dropdown
     * list for RESOURCE_CRUMB.
     */
    public static final int FOLDER_CRUMB          = 1;
    public static final int SURVEY_CRUMB          = 2;
    public static final int USER_ADMIN_CRUMB      = 3;
    public static final int SYSTEM_INFO_CRUMB     = 4;
    public static final int RESOURCE_CRUMB        = 6;
    public static final int TRANSLATION_CRUMB     = 7;
    public static final int REPORT_CRUMB          = 8;
    public static final int REPORT_PORTAL_CRUMB   = 9;
    public static final int PANEL_CRUMB           = 10;
    public static final int INVITATION_CRUMB      = 11;

    // survey sub-levels
    public static final int SURVEY_QUESTIONS_TAB            = 1;
    public static final int SURVEY_TEXTS_TAB                = 2;
    public static final int SURVEY_LOOK_FEEL_TAB            = 3;
    public static final int SURVEY_BEHAVIOR_TAB             = 4;
    public static final int CUSTOM_QUESTION_NUMBERS_TAB     = 5;
    public static final int SURVEY_BRANCHING_TAB            = 6;
    public static final int SURVEY_RESPONSES_TAB            = 7;
    public static final int SURVEY_REPORTS_TAB              = 8;
    public static final int SURVEY_SPARE_TAB                = 9;
    public static final int SURVEY_PIPING_TAB               = 10;
    public static final int SURVEY_PUBLISH_TAB              = 11;
    public static final int SURVEY_INVITATIONS_TAB          = 12;
    public static final int SURVEY_SPARE_TAB_2              = 13;
    public static final int SURVEY_SECURITY_TAB             = 14;
    public static final int SURVEY_START_STOP_DATES_TAB     = 15;
    public static final int SURVEY_QUOTAS_TAB               = 16;

    /** Translation level where the given id is a language version; its parent survey is shown. */
    public static final int LANGUAGE_LEVEL = 1;

    public static final int USER_LEVEL            = 1;
    public static final int USER_SETTINGS_LEVEL   = 2;
    public static final int USER_GROUP_LEVEL      = 3;
    public static final int USER_PERMISSION_LEVEL = 4;

    // user admin sub-levels
    public static final int USER_ADMIN_LIST_LEVEL      = 1;
    public static final int USER_DETAIL_LEVEL          = 2;
    public static final int USER_GROUP_LIST_LEVEL      = 3;
    public static final int USER_GROUP_DETAIL_LEVEL    = 4;
    public static final int USER_PERMISSION_LIST_LEVEL = 5;

    // resource sub-levels
    public static final int RESOURCE_DROPDOWN_LEVEL          = 1;
    public static final int RESOURCE_HEADER_LEVEL            = 2;
    public static final int RESOURCE_FOOTER_LEVEL            = 3;
    public static final int RESOURCE_QUESTION_LIBRARY_LEVEL  = 4;
    public static final int RESOURCE_INVITEE_LIST_LEVEL      = 5;
    public static final int RESOURCE_CSS_LEVEL               = 6;
    public static final int RESOURCE_IMAGE_LEVEL             = 7;
    public static final int RESOURCE_TEMPLATE_LEVEL          = 8;
    public static final int RESOURCE_FILE_LEVEL              = 9;

    public static final int TOP_LEVEL = 1;


    /**
     * Default level from the four-argument overload. No level switch in this class has a case for
     * 0, so each builder gives only its base items: an empty list for USER_ADMIN_CRUMB, the
     * folders plus the survey item for SURVEY_CRUMB, and the root item alone for RESOURCE_CRUMB.
     */
    public static final int NO_LEVEL = 0;

    /** Only five items are allowed in the folder to site map. */
    public static final int FOLDER_MAX_LEVEL = 5;


    /**
     * Overload for crumb types that need no sub-level; it forwards NO_LEVEL.
     */
    public static MenuList getCrumbs(ActionMapping map, User2 user, long resourceId, int crumbType) {
        return getCrumbs(map, user, resourceId, crumbType, NO_LEVEL);
   }


    /**
     * Main dispatcher. The meaning of resourceId depends on crumbType and crumbLevel: it is read
     * as a folder, survey, user, group, report, portal, language version or invitation id. The
     * method never returns null. An unknown type gives an empty list, and a null user or an
     * exception thrown by a builder gives the one-item error list.
     */
    public static MenuList getCrumbs(ActionMapping map, User2 user, long resourceId, int crumbType, int crumbLevel) {

        // Without a user there is no preferred language, so the error label uses the system-wide
        // language from SystemGlobals.
        if(user == null) {
            return getErrorCrumbs(SystemGlobals.getLanguage());
        }

        // The locale is read before the try block so that the catch block can still build the
        // error crumb in the user's language.
        String locale = user.getPreferences().getLanguage();

        try {
            MenuList crumbs = null;

            switch(crumbType) {
                case FOLDER_CRUMB:
                    crumbs = getFolderCrumbs(map, user, resourceId);
                    break;
                case SURVEY_CRUMB:
                    crumbs = getSurveyCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case USER_ADMIN_CRUMB:
                    crumbs = getUserAdminCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case SYSTEM_INFO_CRUMB:
                    crumbs = getSystemInfoCrumbs(map, user);
                    break;
                case RESOURCE_CRUMB:
                    crumbs = getResourceCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case TRANSLATION_CRUMB:
                    crumbs = getTranslationCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case REPORT_CRUMB:
                    crumbs = getReportCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case REPORT_PORTAL_CRUMB:
                    crumbs = getReportPortalCrumbs(map, user, resourceId, crumbLevel);
                    break;
                case PANEL_CRUMB:
                    crumbs = getPanelCrumbs(map, user, resourceId);
                    break;
                case INVITATION_CRUMB:
                    crumbs = getInvitationCrumbs(map, user, resourceId);
                    break;
                default:
                    crumbs = new MenuList();
                    break;
            }

            /* Strip out breadcrumbs if they get to be too many. */
            if(crumbs.size() > FOLDER_MAX_LEVEL) {
                MenuList newCrumbs = new MenuList();
                for(int i=crumbs.size()-FOLDER_MAX_LEVEL; i < crumbs.size(); i++) {
                    newCrumbs.add(crumbs.get(i));
                }
                crumbs = newCrumbs;
                crumbs.setMenuSwitch(true);
            }

            return crumbs;

        } catch(Exception e) {
            log.warn("Crumbs.getCrumbs(): \n" + Utilities.getStackTraceAsString(e));
            return getErrorCrumbs(locale);
        }
    }


    /**
     * Builds a single item with the error icon, the localised error message and no URL.
     */
    private static MenuList getErrorCrumbs(String locale) {
        MenuList crumbs = new MenuList();

        String errorMsg = Utilities.getMessage("crumbs.error.message", locale);
        crumbs.add(new MenuListItem("images/small/error_11_11.png", errorMsg, null));

        return crumbs;
    }


    /**
     * Builds the survey crumbs at the invitations tab, then adds one item for this invitation's
     * detail page. The survey id comes from the invitation manager, not from the caller.
     */
    private static MenuList getInvitationCrumbs(ActionMapping map, User2 user,
                                                long invitationId) {

        InvitationManager im = InvitationManager.getInstance();

        Invitation invitation = im.getInvitation(user, invitationId);

        long surveyId = im.getSurveyIdByInvitation(invitationId);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);

        // This calls the public getCrumbs, not getSurveyCrumbs, so the inner trail is already
        // trimmed to five. An inner failure returns the one-item error list, and the invitation
        // item is still appended to it. Example: three folders, the survey and the tab make six
        // items, trimmed to five here; the invitation item makes six again, and the outer
        // getCrumbs trims back to five.
        MenuList crumbs = getCrumbs(map, user, survey.getSurveyId(),
            Crumbs.SURVEY_CRUMB, SURVEY_INVITATIONS_TAB);

        String iconUrl = "images/small/invitations_11_11.png";
        String label = invitation.getInvitationName();

        ActionForward f = map.findForward("invitation_do");
        StringBuffer url = new StringBuffer(f.getPath());
        // Each URL in this class passes true on its first addUrlParameter call and false on every
        // later one. New parameters follow that order.
        Util.addUrlParameter(url, "action", "viewInvitationDetail", true);
        Util.addUrlParameter(url, "invitationId", invitation.getInvitationId()+"", false);
        Util.addUrlParameter(url, "surveyId", survey.getSurveyId()+"", false);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * Builds the survey crumbs at the reports tab, using the report's own survey id, then adds a
     * link to the report itself.
     */
    private static MenuList getReportCrumbs(ActionMapping map, User2 user,
                                            long reportId, int crumbLevel) {

        long rid = reportId;
        Report report = ReportManager.getReport(user, rid, 0);
        // getSurveyCrumbs is called directly here, so trimming happens only once, in the outer
        // getCrumbs.
        MenuList crumbs = getSurveyCrumbs(map, user, report.getSurveyId(),
            SURVEY_REPORTS_TAB);

        String iconUrl = "images/small/reports_11_11.png";
        String label = report.getName();

        ActionForward f = map.findForward("report_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action", "viewReport", true);
        Util.addUrlParameter(url, "reportId", rid+"", false);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * Starts with a link to the portal list. The item for the portal itself is added only when
     * crumbLevel equals REPORT_PORTAL_CRUMB, so callers pass the type constant 9 as the level too.
     * Any other level, NO_LEVEL included, gives the list link alone.
     */
    private static MenuList getReportPortalCrumbs(ActionMapping map, User2 user,
                                                  long portalId, int crumbLevel) {

        MenuList crumbs = new MenuList();
        String locale = user.getPreferences().getLanguage();

        // add report portals
        String iconUrl = "images/small/report_portal_11_11.png";
        String label = Utilities.getMessage("reportPortal.crumbs", locale);

        ActionForward f = map.findForward("reportPortal_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action", "listPortals", true);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        switch(crumbLevel) {
            case Crumbs.REPORT_PORTAL_CRUMB:
                addPortalCrumb(map, user, portalId, crumbs, crumbLevel);
                break;
        }

        return crumbs;
    }


    /**
     * Builds a one-item trail linking to the panel view with the viewPanel action, labelled in the
     * user's preferred language.
     */
    private static MenuList getPanelCrumbs(ActionMapping map, User2 user,
                                           long surveyId) {

        MenuList crumbs = new MenuList();
        String locale = user.getPreferences().getLanguage();

        // add panel
        String iconUrl = "images/small/panel_11_11.png";
        String label = Utilities.getMessage("panel.title", locale);

        ActionForward f = map.findForward("panel_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action", "viewPanel", true);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * Public variant for callers that have a locale but no User2. It does not go through
     * getCrumbs, so no trimming or exception handling applies, and a failure such as an unknown
     * panel_do forward reaches the caller.
     */
    public static MenuList getPanelCrumbsForLocale(ActionMapping map, long surveyId,
                                                   String locale) {

        MenuList crumbs = new MenuList();

        // add panel
        String iconUrl = "images/small/report_portal_11_11.png";
        String label = Utilities.getMessage("panel.title", locale);

        ActionForward f = map.findForward("panel_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action", "viewPanel", true);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * Appends the item for one portal. The label comes from ResourceNameManager by id, not from a
     * loaded portal object. The resource id is set so that the item carries the portal id.
     */
    private static void addPortalCrumb(ActionMapping map, User2 user,
                                       long portalId, MenuList crumbs, int crumbLevel) {

        String label = ResourceNameManager.getResourceName(13, portalId);

        ActionForward f = map.findForward("reportPortal_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewPortalDetail", true);
        Util.addUrlParameter(url, "portalId", ""+portalId, false);

        MenuListItem i = new MenuListItem("images/small/report_portal_11_11.png", label, url.toString());
        i.setResourceId(portalId);
        crumbs.add(i);
    }


    /**
     * Builds the survey crumbs, then adds a link to that survey's language list.
     */
    private static MenuList getTranslationCrumbs(ActionMapping map, User2 user,
                                                 long surveyId, int crumbLevel) {

        String locale = user.getPreferences().getLanguage();
        long sid = surveyId;

        // At LANGUAGE_LEVEL the given id is a language version, so its parent survey id replaces
        // it for both the trail and the list link. Example: version 42 with parent 7 builds crumbs
        // for survey 7 and a link with surveyId=7; at any other level, 42 itself is used.
        if(crumbLevel == LANGUAGE_LEVEL) {
            sid = SurveyManager2.getParentId(surveyId);
        }

        // NO_LEVEL is passed so that no tab item sits between the survey item and the translations
        // item.
        MenuList crumbs = getSurveyCrumbs(map, user, sid, NO_LEVEL);

        // add language list item
        String iconUrl = "images/small/language_11_11.png";
        String label = Utilities.getMessage("translation.translations", locale);

        ActionForward f = map.findForward("languageList_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewLanguageList", true);
        Util.addUrlParameter(url, "surveyId", sid+"", false);

        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * The root item links to the bare resource_do path with no action parameter. The level then
     * appends one item for the resource type and, for some types, an item for the selected
     * resource.
     */
    private static MenuList getResourceCrumbs(ActionMapping map, User2 user,
                                              long resourceId, int crumbLevel) {

        MenuList crumbs = new MenuList();

        String iconUrl = "images/small/resources_11_11.png";
        String label = Utilities.getMessage("resources.title", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("resource_do");
        StringBuffer url = new StringBuffer(f.getPath());
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        // The dropdown, header, footer and question library levels receive resourceId and may add
        // the selected item. The other types take no id and add only their list link. NO_LEVEL
        // matches no case, so the root item stands alone.
        switch(crumbLevel) {
            case Crumbs.RESOURCE_HEADER_LEVEL:
                addHeaderResources(map, user, resourceId, crumbs);
                break;
            case Crumbs.RESOURCE_FOOTER_LEVEL:
                addFooterResources(map, user, resourceId, crumbs);
                break;
            case Crumbs.RESOURCE_DROPDOWN_LEVEL:
                addDropdownResources(map, user, resourceId, crumbs);
                break;
            case Crumbs.RESOURCE_QUESTION_LIBRARY_LEVEL:
                addQuestionLibraryResources(map, user, resourceId, crumbs);
                break;
            case Crumbs.RESOURCE_INVITEE_LIST_LEVEL:
                addInviteeListResources(map, user, crumbs);
                break;
            case Crumbs.RESOURCE_CSS_LEVEL:
                addCssResources(map, user, crumbs);
                break;
            case Crumbs.RESOURCE_IMAGE_LEVEL:
                addImageResources(map, user, crumbs);
                break;
            case Crumbs.RESOURCE_TEMPLATE_LEVEL:
                addTemplateResources(map, user, crumbs);
                break;
            case Crumbs.RESOURCE_FILE_LEVEL:
                addFileResources(map, user, crumbs);
                break;
        }

        return crumbs;
    }


    /**
     * Every candidate item and URL is built first, whatever the level, and the switch then picks
     * which ones to add. objectId is a user id at the detail and permission levels and a group id
     * at the group detail level. The two list levels add no item that uses it.
     */
    private static MenuList getUserAdminCrumbs(ActionMapping map, User2 user,
                                               long objectId, int crumbLevel) {
        MenuList crumbs = new MenuList();

        // add home item
        String iconUrl = "images/small/users_11_11.png";
        String label = Utilities.getMessage("userAdmin.title", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("userAdmin_do");
        StringBuffer url = new StringBuffer(f.getPath());
        MenuListItem menuItem = new MenuListItem(iconUrl, label, url.toString());

        // add user menu item
        String userMenuIconUrl = "images/small/user_11_11.png";

        ActionForward userMenuForward = map.findForward("user_do");
        StringBuffer userMenuUrl = new StringBuffer(userMenuForward.getPath());
        Util.addUrlParameter(userMenuUrl, "userId", ""+objectId, true);

        // add group item
        String groupMenuIconUrl = "images/small/user_group_11_11.png";
        String groupMenuLabel = Utilities.getMessage("userAdmin.userGroups", user.getPreferences().getLanguage());

        ActionForward groupMenuForward = map.findForward("userGroup_do");
        StringBuffer groupMenuUrl = new StringBuffer(groupMenuForward.getPath());

        MenuListItem groupMenuItem = new MenuListItem(groupMenuIconUrl, groupMenuLabel, groupMenuUrl.toString());

        // add group select menu item
        String groupSelectMenuIconUrl = "images/small/user_group_11_11.png";
        // Uses the same userGroup_do forward as the group list link, but adds the viewUserGroup
        // action and the group id.
        ActionForward groupSelectMenuForward = map.findForward("userGroup_do");
        StringBuffer groupSelectMenuUrl = new StringBuffer(groupSelectMenuForward.getPath());
        Util.addUrlParameter(groupSelectMenuUrl, "action", "viewUserGroup", true);
        Util.addUrlParameter(groupSelectMenuUrl, "userGroupId", objectId+"", false);

        // add permission menu item
        String permissionMenuIconUrl = "images/small/permission_11_11.png";
        ActionForward permissionMenuForward = map.findForward("permissionList_do");
        StringBuffer permissionMenuUrl = new StringBuffer(permissionMenuForward.getPath());
        Util.addUrlParameter(permissionMenuUrl, "userId", ""+objectId, true);

        // add the individual crumbs
        switch(crumbLevel) {
            case USER_ADMIN_LIST_LEVEL:
                crumbs.add(menuItem);
                break;
            case USER_DETAIL_LEVEL:
                String name;
                // Opening one's own record shows a localised "my settings" label and leaves out
                // the user admin home item, giving a single crumb. Another user's record gives the
                // home item plus that user's login. Example: user 5 opening user 5 gets
                // [mySettings]; user 5 opening user 9 gets [userAdmin, login of user 9].
                if(user.getUserId() == objectId) {
                    name = Utilities.getMessage("userForm.mySettingsTitle", user.getPreferences().getLanguage());
                } else {
                    crumbs.add(menuItem);
                    name = UserManager.getUserById(user, objectId).getLogin();
                }
                crumbs.add(new MenuListItem(userMenuIconUrl, name, userMenuUrl.toString()));

                break;
            case USER_GROUP_LIST_LEVEL:
                crumbs.add(menuItem);
                crumbs.add(groupMenuItem);
                break;
            case USER_GROUP_DETAIL_LEVEL:
                crumbs.add(menuItem);
                crumbs.add(groupMenuItem);
                // The group name is looked up through ResourceNameManager by the group id, not
                // through a loaded group object.
                String groupName = ResourceNameManager.getResourceName(1, objectId);
                crumbs.add(new MenuListItem(groupSelectMenuIconUrl, groupName,
                    groupSelectMenuUrl.toString()));
                break;
            case USER_PERMISSION_LIST_LEVEL:
                crumbs.add(menuItem);
                // The permission list crumb is labelled with the target user's login and links
                // with that user's id. The groups item is not part of this trail.
                String login = UserManager.getUserById(user, objectId).getLogin();
                crumbs.add(new MenuListItem(permissionMenuIconUrl, login,
                    permissionMenuUrl.toString()));
                break;
        }

        return crumbs;
    }


    /**
     * Builds the folder chain of the survey's group, then the survey item, then at most one tab
     * item chosen by crumbLevel. Levels with no case, NO_LEVEL included, stop after the survey
     * item. The survey item and each tab item carry the survey id as their resource id.
     */
    private static MenuList getSurveyCrumbs(ActionMapping map, User2 user,
                                            long surveyId, int crumbLevel) {

        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // Polls get their own icon, an extra isPoll=true parameter on the survey link, and a
        // poll-specific message key on the publish tab.
        boolean isPoll = survey.isPoll();

        // first add folders
        MenuList crumbs = getFolderCrumbs(map, user, survey.getSurveyGroupId());

        // add survey crumb
        String iconUrl = "images/small/survey_11_11.png";
        String label = survey.getSurveyName();
        if(isPoll) iconUrl = "images/small/poll_11_11.png";

        ActionForward f = map.findForward("surveyAdmin_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewSurveyAdmin", true);
        Util.addUrlParameter(url, "surveyId", ""+surveyId, false);
        if(isPoll) Util.addUrlParameter(url, "isPoll", ""+isPoll, false);
        MenuListItem i = new MenuListItem(iconUrl, label, url.toString());
        i.setResourceId(surveyId);

        crumbs.add(i);

        // Tab labels are localised with the user's preferred language; the survey label is the
        // stored survey name.
        String locale = user.getPreferences().getLanguage();

        // add items based on crumb level
        switch(crumbLevel) {
            // Each case rebuilds iconUrl, url and i for one tab, using its own forward and action
            // and always passing surveyId. The survey item already in the list is not changed,
            // because i is reassigned to a new object rather than modified.
            case SURVEY_QUESTIONS_TAB:
                String questionsMessage = Utilities.getMessage("global.questions", locale);
                iconUrl = "images/small/questions_11_11.png";
                ActionForward questionsForm = map.findForward("questionList_do");
                url = new StringBuffer(questionsForm.getPath());
                Util.addUrlParameter(url, "action", "viewQuestionList", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, questionsMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_TEXTS_TAB:
                String surveyTextsMessage = Utilities.getMessage("survey.texts.menuLink", locale);
                iconUrl = "images/small/survey_texts_11_11.png";
                ActionForward surveyTextsForm = map.findForward("surveyTexts_do");
                url = new StringBuffer(surveyTextsForm.getPath());
                Util.addUrlParameter(url, "action", "viewSurveyTexts", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, surveyTextsMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_LOOK_FEEL_TAB:
                String lookFeelMessage = Utilities.getMessage("survey.lookFeel", locale);
                iconUrl = "images/small/look_feel_11_11.png";
                ActionForward lookFeelForm = map.findForward("surveyLookFeel_do");
                url = new StringBuffer(lookFeelForm.getPath());
                Util.addUrlParameter(url, "action", "viewSurveyLookFeel", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, lookFeelMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_BEHAVIOR_TAB:
                String behaviorMessage = Utilities.getMessage("survey.behavior.crumbs", locale);
                iconUrl = "images/small/survey_behavior_11_11.png";
                ActionForward behaviorForm = map.findForward("surveyBehavior_do");
                url = new StringBuffer(behaviorForm.getPath());
                Util.addUrlParameter(url, "action", "viewSurveyBehavior", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, behaviorMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

           case CUSTOM_QUESTION_NUMBERS_TAB:
                String customQuestionNoMessage = Utilities.getMessage("customQuestionNo.menuLink", locale);
                iconUrl = "images/small/customQuestionNo_11_11.png";
                ActionForward customQuestionNoForm = map.findForward("customQuestionNumbers_do");
                url = new StringBuffer(customQuestionNoForm.getPath());
                Util.addUrlParameter(url, "action", "viewCustomQuestionNumbers", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, customQuestionNoMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_BRANCHING_TAB:
                String branchesMessage = Utilities.getMessage("global.branching", locale);
                iconUrl = "images/small/branching_11_11.png";
                ActionForward branchesForm = map.findForward("branching_do");
                url = new StringBuffer(branchesForm.getPath());
                Util.addUrlParameter(url, "action", "viewBranchConditions", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, branchesMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_RESPONSES_TAB:
                String responsesMessage = Utilities.getMessage("survey.responses", locale);
                iconUrl = "images/small/single_response_11_11.png";
                ActionForward responsesForm = map.findForward("responses_do");
                url = new StringBuffer(responsesForm.getPath());
                Util.addUrlParameter(url, "action", "viewManageResponses", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, responsesMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_REPORTS_TAB:
                String reportsMessage = Utilities.getMessage("global.reports", locale);
                iconUrl = "images/small/reports_11_11.png";
                ActionForward reportsForm = map.findForward("reportList_do");
                url = new StringBuffer(reportsForm.getPath());
                Util.addUrlParameter(url, "action", "viewReportList", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, reportsMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

           case SURVEY_PIPING_TAB:
                String pipingMessage = Utilities.getMessage("piping.title", locale);
                iconUrl = "images/small/piping_11_11.png";
                ActionForward pipingForm = map.findForward("pipingList_do");
                url = new StringBuffer(pipingForm.getPath());
                Util.addUrlParameter(url, "action", "viewPipingList", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, pipingMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_PUBLISH_TAB:
                // The message key depends on isPoll, so polls and surveys get different publish
                // wording.
                String publishMessage = Utilities.getMessage(isPoll? "survey.publish.poll" :"survey.publish", locale);
                iconUrl = "images/small/publish_11_11.png";
                ActionForward publishForm = map.findForward("publish_do");
                url = new StringBuffer(publishForm.getPath());
                Util.addUrlParameter(url, "action", "viewPublishSurvey", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, publishMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_INVITATIONS_TAB:
                String invitationsMessage = Utilities.getMessage("invitations.title", locale);
                iconUrl = "images/small/invitations_11_11.png";
                ActionForward invitationsForm = map.findForward("invitation_do");
                url = new StringBuffer(invitationsForm.getPath());
                Util.addUrlParameter(url, "action", "viewListInvitations", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, invitationsMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_SECURITY_TAB:
                String securityMessage = Utilities.getMessage("survey.security.crumbs", locale);
                iconUrl = "images/small/survey_security_11_11.png";
                ActionForward securityForm = map.findForward("surveySecurity_do");
                url = new StringBuffer(securityForm.getPath());
                Util.addUrlParameter(url, "action", "viewSurveySecurity", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, securityMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

             case SURVEY_START_STOP_DATES_TAB:
                String startStopMessage = Utilities.getMessage("survey.startStopDates.crumbs", locale);
                iconUrl = "images/small/start_stop_dates_11_11.png";
                // Uses the same surveyAdmin_do forward as the survey item; only the
                // viewStartStopDates action differs.
                ActionForward startStopForm = map.findForward("surveyAdmin_do");
                url = new StringBuffer(startStopForm.getPath());
                Util.addUrlParameter(url, "action", "viewStartStopDates", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, startStopMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;

            case SURVEY_QUOTAS_TAB:
                String quotasMessage = Utilities.getMessage("quota.title", locale);
                iconUrl = "images/small/quota_11_11.png";
                ActionForward quotasForm = map.findForward("quotas_do");
                url = new StringBuffer(quotasForm.getPath());
                Util.addUrlParameter(url, "action", "viewQuotas", true);
                Util.addUrlParameter(url, "surveyId", ""+surveyId, false);

                i = new MenuListItem(iconUrl, quotasMessage, url.toString());
                i.setResourceId(surveyId);
                crumbs.add(i);
                break;
        }

        return crumbs;
    }


    /**
     * Walks up from the given folder through its parents, then reverses the list so that it runs
     * from the root down to the given folder.
     */
    private static MenuList getFolderCrumbs(ActionMapping map, User2 user, long objectId) {
        // first add folders
        MenuList crumbs = new MenuList();
        long folderId = objectId;
        boolean keepGoing = true;
        // True only for the first folder fetched, which is the page's own folder. Each ancestor is
        // highlighted; this folder is not.
        boolean currentLevel = true;
        SurveyFolder folder = null;

        while(keepGoing) {
            folder = SurveyManager2.getSurveyFolder(user, folderId);

           // add the folder to the list of crumbs
           MenuListItem mi = new MenuListItem();
           mi.setIcon("images/small/open_folder_11_11.png");
           mi.setLabel(folder.getFolderName());

           ActionForward f = map.findForward("index_do");
           StringBuffer url = new StringBuffer(f.getPath());
           Util.addUrlParameter(url, "action", "viewFolderContent", true);
           Util.addUrlParameter(url, "folderId", ""+folderId, false);
           mi.setUrl(url.toString());

           if(!currentLevel) mi.setHighlightMenuItem(true);
           currentLevel = false;
           mi.setResourceId(folderId);

           crumbs.add(mi);

            // if we got to the root level, then just stop
            if(folderId < 0) {
                keepGoing = false;
            } else {
                folderId = folder.getParentFolderId();
            }
        }
        // reverse the order of crumbs
        crumbs.reverse();

        // There is no depth limit here. A chain of eight folders returns eight items, and only the
        // trim in getCrumbs cuts the full trail to its last five.
        return crumbs;
    }


    /**
     * Builds a single item linking to the system settings view, labelled in the user's language.
     */
    private static MenuList getSystemInfoCrumbs(ActionMapping map, User2 user) {
        MenuList crumbs = new MenuList();

        // add home item
        String iconUrl = "images/small/setup_11_11.png";
        String label = Utilities.getMessage("systemInfo.title", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("setup_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewSystemSettings", true);
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));

        return crumbs;
    }


    /**
     * Appends the dropdown list link. It then adds the selected dropdown's edit link only when
     * objectId is positive and the dropdown is found. Example: objectId 0 adds one item; objectId
     * 15 with a loaded dropdown adds two.
     */
    private static void addDropdownResources(ActionMapping map, User2 user,
                                             long objectId, MenuList crumbs) {

        // add dropdown resources item
        String dropdownResourcesIcon = "images/small/dropdown_11_11.png";
        String dropdownResourcesLabel = Utilities.getMessage("resources.dropdowns", user.getPreferences().getLanguage());

        ActionForward dropdownResourcesForm = map.findForward("resource_do");
        StringBuffer dropdownResourcesUrl = new StringBuffer(dropdownResourcesForm.getPath());
        Util.addUrlParameter(dropdownResourcesUrl, "action",
            "viewDropdownResources", true);
        MenuListItem menuItem = new MenuListItem(dropdownResourcesIcon, dropdownResourcesLabel, dropdownResourcesUrl.toString());
        crumbs.add(menuItem);

        // An id of zero or below means no dropdown is selected, so only the list link remains.
        if(objectId <= 0) return;

        Dropdown dropdown = ResourceManager.getInstance().getDropdown(user, objectId);
        // A null lookup result returns with just the list link and does not fail the whole trail.
        if(dropdown == null) return;

        // add dropdown item
        String dropdownIcon = "images/small/dropdown_11_11.png";
        String name = dropdown.getName();

        ActionForward dropdownForm = map.findForward("dropdown_do");
        StringBuffer url = new StringBuffer(dropdownForm.getPath());
        Util.addUrlParameter(url, "action", "viewEditDropdown", true);
        Util.addUrlParameter(url, "dropdownId", objectId+"", false);
        crumbs.add(new MenuListItem(dropdownIcon, name, url.toString()));
    }


    /**
     * Follows the same two steps as the dropdown helper, for headers: the list link always, and
     * the header edit link only for a positive id that the ResourceManager resolves.
     */
    private static void addHeaderResources(ActionMapping map, User2 user,
                                           long objectId, MenuList crumbs) {
        // add headers/footers item
        String headerIcon = "images/small/header_footer_11_11.png";
        String headerLabel = Utilities.getMessage("resources.headers", user.getPreferences().getLanguage());

        ActionForward headerForm = map.findForward("resource_do");
        StringBuffer headerUrl = new StringBuffer(headerForm.getPath());
        Util.addUrlParameter(headerUrl, "action",
            "viewHeaderResources", true);
        MenuListItem menuItem = new MenuListItem(headerIcon, headerLabel, headerUrl.toString());
        crumbs.add(menuItem);

        if(objectId <= 0) return;

        ResourceManager resMgr = ResourceManager.getInstance();
        ItemDescriptor header = resMgr.getHeader(user, objectId);
        if(header == null) return;

        // add header item
        headerIcon = "images/small/header_footer_11_11.png";
        String name = header.getName();

        ActionForward fform = map.findForward("headerFooter_do");
        StringBuffer url = new StringBuffer(fform.getPath());
        Util.addUrlParameter(url, "action", "viewEditHeader", true);
        // Headers and footers share the headerFooter_do forward and the headerFooterId parameter;
        // only the action tells them apart.
        Util.addUrlParameter(url, "headerFooterId", objectId+"", false);
        crumbs.add(new MenuListItem(headerIcon, name, url.toString()));
    }


    /**
     * Footer counterpart of addHeaderResources. It loads the item with getFooter and links with
     * the viewEditFooter action.
     */
    private static void addFooterResources(ActionMapping map, User2 user,
                                           long objectId, MenuList crumbs) {
        // add headers/footers item
        String footerIcon = "images/small/header_footer_11_11.png";
        String footerLabel = Utilities.getMessage("resources.footers", user.getPreferences().getLanguage());

        ActionForward footerForm = map.findForward("resource_do");
        StringBuffer footerUrl = new StringBuffer(footerForm.getPath());
        Util.addUrlParameter(footerUrl, "action",
            "viewFooterResources", true);
        MenuListItem menuItem = new MenuListItem(footerIcon, footerLabel, footerUrl.toString());
        crumbs.add(menuItem);

        if(objectId <= 0) return;

        ResourceManager resMgr = ResourceManager.getInstance();
        ItemDescriptor footer = resMgr.getFooter(user, objectId);
        if(footer == null) return;

        // add footer item
        footerIcon = "images/small/header_footer_11_11.png";
        String name = footer.getName();

        ActionForward fform = map.findForward("headerFooter_do");
        StringBuffer url = new StringBuffer(fform.getPath());
        Util.addUrlParameter(url, "action", "viewEditFooter", true);
        Util.addUrlParameter(url, "headerFooterId", objectId+"", false);
        crumbs.add(new MenuListItem(footerIcon, name, url.toString()));
    }


    /**
     * Question libraries are loaded as surveys through SurveyManager2, and the crumb label is that
     * survey's name. The link passes the id as questionLibId, and a positive id that is not found
     * leaves only the list link.
     */
    private static void addQuestionLibraryResources(ActionMapping map, User2 user,
                                                    long objectId, MenuList crumbs) {
        // add question library item
        String qLibIcon = "images/small/question_library_11_11.png";
        String qLibLabel = Utilities.getMessage("resources.questionLibraries", user.getPreferences().getLanguage());

        ActionForward qLibForm = map.findForward("resource_do");
        StringBuffer qLibUrl = new StringBuffer(qLibForm.getPath());
        Util.addUrlParameter(qLibUrl, "action",
            "viewQuestionLibraryResources", true);
        MenuListItem menuItem = new MenuListItem(qLibIcon, qLibLabel, qLibUrl.toString());
        crumbs.add(menuItem);

        if(objectId <= 0) return;

        SurveyProxy library = SurveyManager2.getSurvey(user, objectId);
        if(library == null) return;

        // add library name
        String libIcon = "images/small/question_library_11_11.png";
        String name = library.getSurveyName();

        ActionForward lform = map.findForward("questionLibrary_do");
        StringBuffer url = new StringBuffer(lform.getPath());
        Util.addUrlParameter(url, "action", "viewLibraryContent", true);
        Util.addUrlParameter(url, "questionLibId", objectId+"", false);
        crumbs.add(new MenuListItem(libIcon, name, url.toString()));
    }


    /**
     * Invitee lists, like CSS files, templates, images and files, add only their list link; these
     * helpers take no id, so no item for a selected resource is ever appended.
     */
    private static void addInviteeListResources(ActionMapping map, User2 user, MenuList crumbs) {
        // add invitee list item
        String iceon = "images/small/invitee_list_11_11.png";
        String label = Utilities.getMessage("resources.inviteeLists", user.getPreferences().getLanguage());

        ActionForward lform = map.findForward("resource_do");
        StringBuffer lurl = new StringBuffer(lform.getPath());
        Util.addUrlParameter(lurl, "action",
            "viewInviteeListResources", true);
        MenuListItem menuItem = new MenuListItem(iceon, label, lurl.toString());
        crumbs.add(menuItem);
    }


    /**
     * Appends the CSS list link, using the viewCSSResources action on the shared resource_do
     * forward.
     */
    private static void addCssResources(ActionMapping map, User2 user, MenuList crumbs) {
        String iconUrl = "images/small/css_file_11_11.png";
        String label = Utilities.getMessage("resources.cssFiles", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("resource_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewCSSResources", true);
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));
    }


    private static void addTemplateResources(ActionMapping map, User2 user, MenuList crumbs) {
        String iconUrl = "images/small/template_file_11_11.png";
        String label = Utilities.getMessage("resources.templates", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("resource_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewTemplateResources", true);
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));
    }


    private static void addImageResources(ActionMapping map, User2 user, MenuList crumbs) {
        String iconUrl = "images/small/image_11_11.png";
        String label = Utilities.getMessage("resources.images", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("resource_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewImageResources", true);
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));
    }


    /**
     * Appends the file list link. As with the CSS, image and template helpers, the three-argument
     * constructor is used and no resource id is set on the item.
     */
    private static void addFileResources(ActionMapping map, User2 user, MenuList crumbs) {
        String iconUrl = "images/small/file_11_11.png";
        String label = Utilities.getMessage("resources.files", user.getPreferences().getLanguage());

        ActionForward f = map.findForward("resource_do");
        StringBuffer url = new StringBuffer(f.getPath());
        Util.addUrlParameter(url, "action",
            "viewFileResources", true);
        crumbs.add(new MenuListItem(iconUrl, label, url.toString()));
    }


}
