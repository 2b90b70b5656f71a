/*
 * Builds path-style navigation menus, each a MenuList of MenuListItem entries, for folders,
 * surveys, reports, invitations, users and resources. The public getMenu picks a private builder
 * by mode. Each builder makes items from a label, a name looked up with Utilities.getText in the
 * user's language, and a URL formed from a Struts forward path plus query parameters added through
 * Util.addUrlParameter. Builders nest: getPath puts the folder chain from getUserId in front of a
 * survey item, the report, invitation and survey-step builders extend getPath's list, and the void
 * helpers append to a list their caller owns. getMenu then keeps at most the last five items and
 * turns any exception into a one-item error menu.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.invitation.Invitation;
import com.bridalix.survey.business.invitation.InvitationManager;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.MenuList;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Every method is static and the class holds no state beyond the logger and the int constants, so
 * each call builds a fresh MenuList and nothing carries over between calls.
 */
public class ActionMenuBuilder {

    /**
     * Used only in getMenu's catch block, where the whole stack trace is logged at warn level
     * before the error menu is returned.
     */
    private static final Logger LOG = Logger.getLogger(I.I_2.I(244419));

    public final static int add = 1;

    public final static int addUrlParameter = 2;

    public final static int append = 3;

    public final static int findForward = 4;

    public final static int get = 6;

    public final static int getDropdownName = 7;

    public final static int getLanguage = 8;

    public final static int getLogger = 9;

    public final static int getLogin = 10;

    public final static int getPath = 11;

    public final static int getStackTraceAsString = 1;

    public final static int getUserId = 2;

    public final static int getUserInfo = 3;

    public final static int reverse = 4;

    public final static int setIcon = 5;

    public final static int setLabel = 6;

    public final static int setMenuSwitch = 7;

    public final static int setResourceId = 8;

    public final static int setUrl = 9;

    public final static int size = 10;

    public final static int toString = 11;

    public final static int warn = 12;

    public final static int MODE_13 = 13;

    public final static int MODE_14 = 14;

    public final static int MODE_15 = 15;

    public final static int KIND_1 = 1;

    public final static int STEP_1 = 1;

    public final static int STEP_2 = 2;

    public final static int STEP_3 = 3;

    public final static int STEP_4 = 4;

    public final static int LEVEL_1 = 1;

    public final static int LEVEL_2 = 2;

    public final static int LEVEL_3 = 3;

    public final static int LEVEL_4 = 4;

    public final static int LEVEL_5 = 5;

    public final static int TYPE_1 = 1;

    public final static int TYPE_2 = 2;

    public final static int TYPE_3 = 3;

    public final static int TYPE_4 = 4;

    public final static int TYPE_5 = 5;

    public final static int TYPE_6 = 6;

    public final static int TYPE_7 = 7;

    public final static int TYPE_8 = 8;

    public final static int TYPE_9 = 9;

    public final static int OPTION_1 = 1;

    public final static int OPTION_0 = 0;

    public final static int OPTION_5 = 5;

    /**
     * Delegates with param 0. For builders that read param this is the case with no extra item:
     * mode 2 gives the folder chain plus the survey only, modes 6 and 9 give just their first
     * item, mode 7 keeps resourceId as the survey id, and mode 3 matches no case in getLogin and
     * returns an empty list.
     */
    public static MenuList getMenu(ActionMapping mapping, User2 user, long resourceId, int mode)
                    throws ViewException {
        return getMenu(mapping, user, resourceId, mode, 0);
    }

    /**
     * The mode picks one builder, and param is handed on to modes 2, 3, 6, 7, 8 and 9, though the
     * mode 8 builder does not read it. Modes 5, 12 and higher, and anything below 1, hit the
     * default and yield an empty list. resourceId means a different thing per mode: a folder id
     * for mode 1, a survey id for modes 2 and 7, a report id for mode 8 and an invitation id for
     * mode 11.
     */
    public static MenuList getMenu(ActionMapping mapping, User2 user, long resourceId, int mode,
                    int param)
                    throws ViewException {
        // With no user there is no language to read, so the error menu is localized with the value
        // SystemGlobals.getLanguage() returns.
        if (user == null)
            return getErrorMenu(SystemGlobals.getLanguage());

        MenuList menuList;
        // Read before the try so the catch block can localize the error menu; an exception thrown
        // by this line goes to the caller instead of producing the error menu.
        String language = user.getPreferences().getLanguage();
        try {
            switch (mode) {
                case 1:
                    menuList = getUserId(mapping, user, resourceId);
                    break;

                case 2:
                    menuList = getPath(mapping, user, resourceId, param);
                    break;

                case 3:
                    menuList = getLogin(mapping, user, resourceId, param);
                    break;

                case 4:
                    menuList = getUserInfo(mapping, user);
                    break;

                case 6:
                    menuList = getLogger(mapping, user, resourceId, param);
                    break;

                case 7:
                    menuList = getLanguage(mapping, user, resourceId, param);
                    break;

                case 8:
                    menuList = addUrlParameter(mapping, user, resourceId, param);
                    break;

                case 9:
                    menuList = append(mapping, user, resourceId, param);
                    break;

                case 10:
                    menuList = findForward(mapping, user, resourceId);
                    break;

                case 11:
                    menuList = add(mapping, user, resourceId);
                    break;
                default:
                    // An unknown mode returns this empty list without any logging.
                    menuList = new MenuList();
            }

            // keep only the last five entries of a long path
            if (menuList.size() > 5) {
                MenuList newMenuList = new MenuList();
                // For a list of 8 items, i runs from 3 to 7, so items 3 to 7 are copied and items
                // 0 to 2 are dropped. Because the folder chain is ordered root first, the
                // outermost folders are the ones that go.
                for (int i = (menuList.size() - 5); i < menuList.size(); i++) {
                    newMenuList.add(menuList.get(i));
                }
                menuList = newMenuList;
                // Only a trimmed list is flagged here; a list of five or fewer keeps whatever
                // switch value MenuList gives it.
                menuList.setMenuSwitch(true);
            }

            return menuList;
        } catch (Exception e) {
            // Any Exception from a builder ends up here, including runtime ones such as the
            // NullPointerException from a forward the mapping does not have. The caller then gets
            // only the single error item and never a partial menu.
            LOG.warn(I.I_2.I(407361) + Utilities.getStackTraceAsString(e));
            return getErrorMenu(language);
        }

    }

    /**
     * Builds the fallback menu: one item whose name is localized for the given language and whose
     * URL is null, so it has no link target.
     */
    private static MenuList getErrorMenu(String language) {
        MenuList items = new MenuList();
        String homeLabel = Utilities.getText(I.I_2.I(407311), language);
        items.add(new MenuListItem(I.I_2.I(407332), homeLabel,
                        null));
        return items;
    }


    /**
     * Mode 11: resourceId is an invitation id. The survey id comes from a second lookup on the
     * same id, the survey's path is built by the public getMenu in mode 2 with step 12, and the
     * invitation item is appended last.
     */
    private static MenuList add(ActionMapping mapping, User2 user,
                    long resourceId)
                    throws Exception {
        InvitationManager im = InvitationManager.getInstance();
        Invitation i = im.getInvitation(user, resourceId);
        // The survey id is fetched by invitation id here rather than read from the Invitation
        // object loaded on the line above.
        long surveyId = im.getSurveyIdByInvitation(resourceId);
        SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
        // Going through getMenu rather than getPath means this inner list may already be trimmed
        // to five. An exception inside it is caught there and yields the error menu, to which the
        // invitation item is still appended. The outer getMenu trims again, so five inner items
        // plus the invitation item end up as the last five.
        MenuList items = getMenu(mapping, user, survey.getSurveyId(),
                        2, 12);
        String label = I.I_2.I(406645);
        String name = i.getName();
        ActionForward forward = mapping.findForward(I.I_2.I(406698));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407277), true);
        // The first parameter of a URL is added with true and every later one with false, the
        // order every URL in this class follows.
        Util.addUrlParameter(url, I.I_2.I(407298), i.getInvitationId() + "", false);
        Util.addUrlParameter(url, I.I_2.I(-23318), survey.getSurveyId() + "",
                        false);

        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * Mode 8: resourceId is read as a report id. The report's survey id feeds getPath with step 8,
     * and an item naming the report, with the report id in its URL, comes last. The result is
     * folder chain, survey, step item, report.
     */
    private static MenuList addUrlParameter(ActionMapping mapping, User2 user,
                    long resourceId, int param)
                    throws Exception {
        long documentId = resourceId;
        // resourceId is treated as a document id. The survey for the path is taken from the loaded
        // report.
        Report doc = ReportManager.getReport(user, documentId, 0);
        long surveyId = doc.getSurveyId();
        // Called directly rather than through getMenu, so nothing is trimmed until getMenu trims
        // the final result.
        MenuList items = getPath(mapping, user, surveyId, 8);
        String label = I.I_2.I(406416);
        String name = doc.getName();
        ActionForward forward = mapping.findForward(I.I_2.I(407247));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407257), true);
        Util.addUrlParameter(url, I.I_2.I(407268), documentId + "",
                        false);
        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * Mode 9 always makes one item with a single URL parameter. Param 9 adds a second item for
     * resourceId through getDropdownName, and any other param leaves the list at one item.
     */
    private static MenuList append(ActionMapping mapping, User2 user,
                    long resourceId, int param) {
        MenuList items = new MenuList();
        String language = user.getPreferences().getLanguage();
        String label = I.I_2.I(407118);
        String name = Utilities.getText(I.I_2.I(407215), language);
        ActionForward forward = mapping.findForward(I.I_2.I(407076));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407235), true);
        items.add(new MenuListItem(label, name, url.toString()));
        switch (param) {
            case 9:
                getDropdownName(mapping, user, resourceId, items, param);
                break;
            default:
        }
        return items;
    }

    /**
     * Mode 10: one item with one URL parameter, built only from a forward lookup and a localized
     * name.
     */
    private static MenuList findForward(ActionMapping mapping, User2 user,
                    long resourceId) {
        MenuList items = new MenuList();
        String language = user.getPreferences().getLanguage();
        String label = I.I_2.I(407186);
        String name = Utilities.getText(I.I_2.I(407155), language);
        ActionForward forward = mapping.findForward(I.I_2.I(407167));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407176), true);
        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * A public builder outside getMenu. The caller supplies the language instead of a user, and no
     * trimming or exception handling is applied, so a forward the mapping lacks makes this method
     * throw. Its name text, forward and URL parameter match those of findForward; only the label
     * differs.
     */
    public static MenuList get(ActionMapping mapping, long resourceId,
                    String language) {
        MenuList items = new MenuList();
        String label = I.I_2.I(407118);
        String name = Utilities.getText(I.I_2.I(407155), language);
        ActionForward forward = mapping.findForward(I.I_2.I(407167));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407176), true);
        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * Appends to mlist instead of returning a new list. The name is read from ResourceNameManager with
     * kind 13, and the item carries resourceId.
     */
    private static void getDropdownName(ActionMapping mapping, User2 user,
                    long resourceId, MenuList mlist,
                    int param) {
        String name = ResourceNameManager.getResourceName(13, resourceId);
        ActionForward forward = mapping.findForward(I.I_2.I(407076));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407092), true);
        // resourceId is also placed in the URL, as the second parameter.
        Util.addUrlParameter(url, I.I_2.I(407109), "" + resourceId, false);
        MenuListItem mitem = new MenuListItem(I.I_2.I(407118), name, url.toString());
        mitem.setResourceId(resourceId);
        mlist.add(mitem);
    }

    /**
     * Builds the survey path without a step item (param 0), then one more item for the survey.
     * With param 1, resourceId is first passed through SurveyManager2.getParentId and the result
     * is used everywhere after. Any other param uses resourceId unchanged.
     */
    private static MenuList getLanguage(ActionMapping mapping, User2 user,
                    long resourceId, int param)
                    throws Exception {
        String language = user.getPreferences().getLanguage();
        long surveyId = resourceId;
        // Only the five-argument getMenu can pass 1 here; the four-argument form passes 0, which
        // keeps resourceId as the survey id.
        if (param == 1) {
            surveyId = SurveyManager2.getParentId(resourceId);
        }

        // Param 0 makes getPath add no step item, so the item built below takes the step position
        // after the survey item.
        MenuList items = getPath(mapping, user, surveyId, 0);
        String label = I.I_2.I(406986);
        String name = Utilities.getText(I.I_2.I(407018), language);
        ActionForward forward = mapping.findForward(I.I_2.I(407043));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(407059), true);
        Util.addUrlParameter(url, I.I_2.I(-23318), surveyId + "",
                        false);
        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * Mode 6 starts with one item whose URL is the bare forward path. Param 1 to 9 then picks a
     * helper that appends more items: up to two for params 1 to 4 and one for params 5 to 9. Param
     * 0 and values above 9 leave the single item. The helpers for 1 to 4 treat resourceId as their
     * own id and skip their second item when it is not positive.
     */
    private static MenuList getLogger(ActionMapping mapping, User2 user,
                    long resourceId, int param)
                    throws Exception {
        MenuList items = new MenuList();
        String label = I.I_2.I(406937);
        String name = Utilities.getText(I.I_2.I(406970), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        // No query parameters are added to this item, unlike the helper items below, which use the
        // same forward with one parameter.
        items.add(new MenuListItem(label, name, url.toString()));
        switch (param) {

            case 1:
                reverse(mapping, user, resourceId, items);
                break;

            case 2:
                setIcon(mapping, user, resourceId, items);
                break;

            case 3:
                setLabel(mapping, user, resourceId, items);
                break;

            case 4:
                setMenuSwitch(mapping, user, resourceId, items);
                break;

            case 5:
                setResourceId(mapping, user, items);
                break;

            case 6:
                setUrl(mapping, user, items);
                break;

            case 7:
                toString(mapping, user, items);
                break;

            case 8:
                size(mapping, user, items);
                break;

            case 9:
                warn(mapping, user, items);
                break;

            default:
        }
        return items;
    }

    /**
     * Mode 3: every candidate item and URL is built first, and the switch on param then decides
     * which items go into the list and in what order. Whenever more than one item is added, the
     * root item comes first.
     */
    private static MenuList getLogin(ActionMapping mapping, User2 user,
                    long resourceId, int param)
                    throws errors.SurveyException,
                    SurveyException {
        MenuList items = new MenuList();
        String rootLabel = I.I_2.I(406732);
        String rootName = Utilities.getText(I.I_2.I(406761), user.getPreferences()
                        .getLanguage());
        // Every forward is looked up before the switch. If the mapping lacks any one of them,
        // Struts findForward returns null and the getPath() call on it throws, even when the
        // selected case would not use that item.
        ActionForward rootForward = mapping.findForward(I.I_2.I(406777));
        StringBuffer rootUrl = new StringBuffer(rootForward.getPath());
        MenuListItem root = new MenuListItem(rootLabel, rootName,
                        rootUrl.toString());
        String loginLabel = I.I_2.I(406790);
        ActionForward loginForward = mapping.findForward(I.I_2.I(406818));
        StringBuffer loginUrl = new StringBuffer(loginForward.getPath());
        Util.addUrlParameter(loginUrl, I.I_2.I(73591), "" + resourceId,
                        true);
        String groupLabel = I.I_2.I(406826);
        String groupName = Utilities.getText(I.I_2.I(402714), user.getPreferences()
                        .getLanguage());
        ActionForward groupForward = mapping.findForward(I.I_2.I(402822));
        StringBuffer groupUrl = new StringBuffer(groupForward.getPath());
        MenuListItem group = new MenuListItem(groupLabel, groupName,
                        groupUrl.toString());
        String groupLabel2 = I.I_2.I(406826);
        ActionForward groupForward2 = mapping.findForward(I.I_2.I(402822));
        StringBuffer groupUrl2 = new StringBuffer(groupForward2.getPath());
        Util.addUrlParameter(groupUrl2, I.I_2.I(256486), I.I_2.I(402735), true);
        Util.addUrlParameter(groupUrl2, I.I_2.I(402749), resourceId + "",
                        false);
        String loginNameLabel = I.I_2.I(406860);
        ActionForward loginNameForward = mapping.findForward(I.I_2.I(406894));
        StringBuffer loginNameUrl = new StringBuffer(loginNameForward.getPath());
        Util.addUrlParameter(loginNameUrl, I.I_2.I(73591), "" + resourceId,
                        true);
        switch (param) {
            case 1:
                items.add(root);
                break;
            case 2:
                String loginName = null;
                // When resourceId is the current user's own id, no root item is added and the name
                // is localized text instead of a login, so the list has one item. For any other
                // user, root comes first and the login is fetched through UserManager.
                if (user.getUserId() == resourceId)
                    loginName = Utilities.getText(I.I_2.I(406912), user.getPreferences().getLanguage());
                else {
                    items.add(root);
                    loginName = UserManager.getUserById(user, resourceId).getLogin();
                }
                items.add(new MenuListItem(loginLabel, loginName, loginUrl.toString()));
                break;
            case 3:
                items.add(root);
                items.add(group);
                break;
            case 4:
                items.add(root);
                items.add(group);
                // The group name comes from ResourceNameManager with kind 1.
                String groupName2 = ResourceNameManager.getResourceName(1, resourceId);
                items.add(new MenuListItem(groupLabel2, groupName2, groupUrl2.toString()));
                break;
            case 5:
                items.add(root);
                // Unlike case 2, case 5 always adds root and looks up the login through
                // UserManager, even for the current user's own id.
                String loginName2 = UserManager.getUserById(user, resourceId).getLogin();
                items.add(new MenuListItem(loginNameLabel, loginName2, loginNameUrl.toString()));
                break;

            // Params outside 1 to 5, including the 0 that the four-argument getMenu passes, give
            // an empty list.
            default:
        }
        return items;
    }

    /**
     * Mode 2 and the base for modes 7, 8 and 11, with resourceId as a survey id. The list is the
     * folder chain, then one survey item, then at most one step item chosen by param.
     */
    private static MenuList getPath(ActionMapping mapping, User2 user,
                    long resourceId, int param)
                    throws Exception {
        SurveyProxy survey = SurveyManager2.getSurvey(user, resourceId);
        // The isPoll result picks between two labels for the survey item and is also sent in its
        // URL, where string concatenation turns it into "true" or "false".
        boolean isDirty = survey.isPoll();
        // The folder chain starts from the value survey.getSurveyGroupId() returns, used as a folder
        // id.
        MenuList items = getUserId(mapping, user,
                        survey.getSurveyGroupId());

        String sessionName = I.I_2.I(405486);
        String sessionOwner = survey.getSurveyName();
        if (isDirty)
            sessionName = I.I_2.I(405516);
        ActionForward forward = mapping.findForward(I.I_2.I(405544));
        StringBuffer formViewForwardUrl = new StringBuffer(forward.getPath());
        Util.addUrlParameter(formViewForwardUrl, I.I_2.I(256486), I.I_2.I(405559), true);
        Util.addUrlParameter(formViewForwardUrl, I.I_2.I(-23318), resourceId + "",
                        false);
        Util.addUrlParameter(formViewForwardUrl, I.I_2.I(405575), "" + isDirty,
                        false);
        MenuListItem mitem = new MenuListItem(sessionName, sessionOwner, formViewForwardUrl
                        .toString());
        // The survey id is stored on the item as well as in its URL, as getStackTraceAsString does
        // for the step item.
        mitem.setResourceId(resourceId);
        items.add(mitem);
        String language = user.getPreferences().getLanguage();
        // Each case passes four values to getStackTraceAsString: a label used as is, a name to
        // localize, a forward name and the value of the first URL parameter. Params 0, 9, 13 and
        // any other unlisted value add no step item. For example, a survey in folder -1 with step
        // 3 gives three items: folder, survey, step.
        switch (param) {
            case 1:
                MenuListItem item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(
                                405582), I.I_2.I(405615), I.I_2.I(405632), I.I_2.I(405648));
                items.add(item);
                break;
            case 2:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(405665), I.I_2.I(405701),
                                I.I_2.I(405723), I.I_2.I(405738));
                items.add(item);
                break;
            case 3:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(405754), I.I_2.I(405787),
                                I.I_2.I(405803), I.I_2.I(405821));
                items.add(item);
                break;
            case 4:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(405840), I.I_2.I(405879),
                                I.I_2.I(405902), I.I_2.I(405920));
                items.add(item);
                break;
            case 5:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406126), I.I_2.I(406166),
                                I.I_2.I(406192), I.I_2.I(406217));
                items.add(item);
                break;
            case 6:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406243), I.I_2.I(406276),
                                I.I_2.I(406293), I.I_2.I(406306));
                items.add(item);
                break;
            case 7:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406327), I.I_2.I(406366),
                                I.I_2.I(406383), I.I_2.I(406396));
                items.add(item);
                break;
            case 8:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406416), I.I_2.I(406447),
                                I.I_2.I(406462), I.I_2.I(406476));
                items.add(item);
                break;
            case 10:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406491), I.I_2.I(392294),
                                I.I_2.I(406521), I.I_2.I(406535));
                items.add(item);
                break;
            case 11:
                // Step 11 is the only step whose name depends on isPoll; the other arguments of
                // every case do not.
                String sessionName2 = isDirty ? I.I_2.I(406550) : I.I_2.I(406570);
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406585), sessionName2,
                                I.I_2.I(406616), I.I_2.I(406627));
                items.add(item);
                break;
            case 12:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406645), I.I_2.I(406680),
                                I.I_2.I(406698), I.I_2.I(406712));
                items.add(item);
                break;
            case 14:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(406027), I.I_2.I(406066),
                                I.I_2.I(406089), I.I_2.I(406107));
                items.add(item);
                break;
            case 15:
                item = getStackTraceAsString(mapping, language, resourceId, I.I_2.I(405939), I.I_2.I(405979),
                                I.I_2.I(405544), I.I_2.I(406008));
                items.add(item);
                break;
            default:
        }

        return items;
    }

    /**
     * Builds one step item. name2 is localized for language, getDropdownName2 names the forward,
     * param2 is the value of the first URL parameter, and resourceId is both the second URL
     * parameter and the item's resource id. label2 is used unchanged.
     */
    private static MenuListItem getStackTraceAsString(ActionMapping mapping,
                    String language, long resourceId, String label2, String name2, String getDropdownName2,
                    String param2) {
        name2 = Utilities.getText(name2, language);
        ActionForward forward = mapping.findForward(getDropdownName2);
        StringBuffer stackTraceAsStringUrl = new StringBuffer(forward.getPath());
        Util.addUrlParameter(stackTraceAsStringUrl, I.I_2.I(256486), param2, true);
        Util.addUrlParameter(stackTraceAsStringUrl, I.I_2.I(-23318), resourceId + "", false);
        MenuListItem stackTraceAsString = new MenuListItem(label2, name2, stackTraceAsStringUrl
                        .toString());
        stackTraceAsString.setResourceId(resourceId);
        return stackTraceAsString;
    }

    // walks up the folder chain until a negative id, then orders it root first
    private static MenuList getUserId(ActionMapping mapping, User2 user,
                    long folderId)
                    throws errors.SurveyException {
        MenuList items = new MenuList();
        boolean more = true;

        // The body runs at least once, and the walk ends only when the folder data gives a
        // negative id; ids of 0 or more continue to the parent. For example, folderId 12 whose
        // parent is 5, whose parent is -1, appends items for 12, 5 and -1.
        while (more) {
            SurveyFolder sw = SurveyManager2.getSurveyFolder(user, folderId);
            MenuListItem item = new MenuListItem();

            item.setIcon(I.I_2.I(405424));

            item.setLabel(sw.getFolderName());

            ActionForward forward = mapping.findForward(I.I_2.I(386422));
            StringBuffer url = new StringBuffer(forward.getPath());

            Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(405459), true);
            Util.addUrlParameter(url, I.I_2.I(405477), "" + folderId, false);

            item.setUrl(url.toString());
            // The folder id appears both as a URL parameter and as the item's resource id.
            item.setResourceId(folderId);

            items.add(item);

            // The check follows the add, so the item for the negative id stays in the list.
            if (folderId < 0)
                more = false;
            else
                folderId = sw.getParentFolderId();
        }

        // Turns 12, 5, -1 into -1, 5, 12, so the outermost folder comes first and trimming in
        // getMenu removes it before the folder the walk started from.
        items.reverse();

        return items;
    }

    /**
     * Mode 4: one item with one URL parameter; getMenu does not pass resourceId for this mode.
     */
    private static MenuList getUserInfo(ActionMapping mapping,
                    User2 user) {
        MenuList items = new MenuList();
        String label = I.I_2.I(405350);
        String name = Utilities.getText(I.I_2.I(405379), user.getPreferences()
                        .getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(405396));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(405405), true);
        items.add(new MenuListItem(label, name, url.toString()));
        return items;
    }

    /**
     * Mode 6, param 1, always appends a first item. When resourceId is positive and
     * ResourceManager returns a Dropdown for it, a second item follows, named after that dropdown
     * and carrying resourceId in its URL. Both items share the same label.
     */
    private static void reverse(ActionMapping mapping, User2 user,
                    long resourceId, MenuList items)
                    throws errors.SurveyException,
                    SurveyException {
        String label = I.I_2.I(405289);
        String name = Utilities.getText(I.I_2.I(395116), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395136), true);
        items.add(new MenuListItem(label, name, url.toString()));
        // Zero and negative ids stop here, so the list keeps only the first item.
        if (resourceId <= 0) {
            return;
        }
        Dropdown dd = ResourceManager.getInstance().getDropdown(user,
                        resourceId);
        if (dd == null) {
            return;
        }
        String label2 = I.I_2.I(405289);
        String name2 = dd.getDropdownName();
        ActionForward forward2 = mapping.findForward(I.I_2.I(405321));
        StringBuffer url2 = new StringBuffer(forward2.getPath());
        Util.addUrlParameter(url2, I.I_2.I(256486), I.I_2.I(405333), true);
        Util.addUrlParameter(url2, I.I_2.I(267311), resourceId + "",
                        false);
        items.add(new MenuListItem(label2, name2, url2.toString()));
    }

    /**
     * Always adds the first item. The header item is added only when resourceId is positive and the
     * getHeader returns a non-null entry.
     */
    private static void setIcon(ActionMapping mapping, User2 user,
                    long resourceId, MenuList items)
                    throws errors.SurveyException,
                    SurveyException {
        String label = I.I_2.I(405191);
        String name = Utilities.getText(I.I_2.I(395410), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395428), true);
        items.add(new MenuListItem(label, name, url.toString()));
        if (resourceId <= 0) {
            return;
        }
        ItemDescriptor panelItem = ResourceManager.getInstance().getHeader(user, resourceId);
        if (panelItem == null) {
            return;
        }
        String label2 = I.I_2.I(405191);
        String name2 = panelItem.getName();
        // Header and footer items use the same label, forward and id parameter name; only the
        // value of the first URL parameter tells them apart.
        ActionForward forward2 = mapping.findForward(I.I_2.I(405228));
        StringBuffer url2 = new StringBuffer(forward2.getPath());
        Util.addUrlParameter(url2, I.I_2.I(256486), I.I_2.I(405274), true);
        Util.addUrlParameter(url2, I.I_2.I(405259), resourceId + "",
                        false);
        items.add(new MenuListItem(label2, name2, url2.toString()));
    }

    /**
     * Always adds the first item. The footer item is added only when resourceId is positive and
     * getFooter returns a non-null entry.
     */
    private static void setLabel(ActionMapping mapping, User2 user,
                    long resourceId, MenuList items)
                    throws errors.SurveyException,
                    SurveyException {
        String label = I.I_2.I(405191);
        String name = Utilities.getText(I.I_2.I(395498), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395516), true);
        items.add(new MenuListItem(label, name, url.toString()));
        if (resourceId <= 0) {
            return;
        }
        ItemDescriptor panelItem = ResourceManager.getInstance().getFooter(user, resourceId);
        if (panelItem == null) {
            return;
        }
        String label2 = I.I_2.I(405191);
        String name2 = panelItem.getName();
        ActionForward forward2 = mapping.findForward(I.I_2.I(405228));
        StringBuffer url2 = new StringBuffer(forward2.getPath());
        Util.addUrlParameter(url2, I.I_2.I(256486), I.I_2.I(405244), true);
        Util.addUrlParameter(url2, I.I_2.I(405259), resourceId + "",
                        false);
        items.add(new MenuListItem(label2, name2, url2.toString()));
    }

    /**
     * Always adds the first item. The survey item is added only when resourceId is positive and
     * the survey is found. Its name is the survey's name.
     */
    private static void setMenuSwitch(ActionMapping mapping, User2 user,
                    long resourceId, MenuList items)
                    throws errors.SurveyException {
        String label = I.I_2.I(405099);
        String name = Utilities.getText(I.I_2.I(395300), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395328), true);
        items.add(new MenuListItem(label, name, url.toString()));
        if (resourceId <= 0) {
            return;
        }
        SurveyProxy survey = SurveyManager2.getSurvey(user, resourceId);
        if (survey == null) {
            return;
        }
        String label2 = I.I_2.I(405099);
        String name2 = survey.getSurveyName();
        ActionForward forward2 = mapping.findForward(I.I_2.I(405139));
        StringBuffer url2 = new StringBuffer(forward2.getPath());
        Util.addUrlParameter(url2, I.I_2.I(256486), I.I_2.I(405158), true);
        Util.addUrlParameter(url2, I.I_2.I(405177), resourceId + "",
                        false);
        items.add(new MenuListItem(label2, name2, url2.toString()));
    }

    /**
     * Mode 6, param 5: appends one item with one URL parameter and no id.
     */
    private static void setResourceId(ActionMapping mapping, User2 user,
                    MenuList items) {
        String label = I.I_2.I(405063);
        String name = Utilities.getText(I.I_2.I(395203), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395226), true);
        items.add(new MenuListItem(label, name, url.toString()));
    }

    /**
     * Mode 6, param 6: the same shape as the param 5 item, with its own label, name text and
     * parameter value.
     */
    private static void setUrl(ActionMapping mapping, User2 user,
                    MenuList items) {
        String label = I.I_2.I(405031);
        String name = Utilities.getText(I.I_2.I(395536), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395555), true);
        items.add(new MenuListItem(label, name, url.toString()));
    }

    /**
     * Mode 6, param 8: one more fixed-shape item on the shared forward, carrying no id.
     */
    private static void size(ActionMapping mapping, User2 user,
                    MenuList items) {
        String label = I.I_2.I(404994);
        String name = Utilities.getText(I.I_2.I(395695), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395715), true);
        items.add(new MenuListItem(label, name, url.toString()));
    }

    /**
     * Mode 6, param 7: one item on the shared forward with one parameter; resourceId is not passed
     * in.
     */
    private static void toString(ActionMapping mapping, User2 user,
                    MenuList items) {
        String label = I.I_2.I(404965);
        String name = Utilities.getText(I.I_2.I(395617), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395634), true);
        items.add(new MenuListItem(label, name, url.toString()));
    }

    /**
     * Mode 6, param 9: the last of the single-item helpers, built the same way as the others on
     * the shared forward.
     */
    private static void warn(ActionMapping mapping, User2 user,
                    MenuList items) {
        String label = I.I_2.I(404925);
        String name = Utilities.getText(I.I_2.I(395787), user.getPreferences().getLanguage());
        ActionForward forward = mapping.findForward(I.I_2.I(404953));
        StringBuffer url = new StringBuffer(forward.getPath());
        Util.addUrlParameter(url, I.I_2.I(256486), I.I_2.I(395803), true);
        items.add(new MenuListItem(label, name, url.toString()));
    }

}
