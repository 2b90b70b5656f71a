/*
 * Shows and saves a user's confirmation-popup preferences as a Struts dispatch action. Both the
 * view and save paths first run the same two access checks, then work on the user whose id is in
 * PreferencesForm, which need not be the acting user. Viewing copies three stored preference
 * attributes into the form, adds a translated option list and fills the page frame before
 * forwarding. Saving writes the form values back under the same three attribute keys, persists the
 * user and redirects to a confirmation. The on/off flags are stored as one of two StringTable
 * strings, and loadPreferenceAttributes must read them back with the same keys and string that
 * savePreferenceAttributes writes.
 */
package com.bridalix.survey.view.admin.user;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PreferencesAction extends AdminViewDispatchAction
{
    public static final String PREFERENCES_SCREEN = "preferences";

    /**
     * A request with no dispatch method name is treated as a request to view the preferences page.
     */
    protected ActionForward unspecified(ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response) throws Exception
    {
        return viewPreferences(mapping, form, request, response);
    }

    public ActionForward viewPreferences(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws Exception
    {
        PreferencesForm preferencesForm = (PreferencesForm) form;
        // <validate>
        User2 currentUser = ActionUtil.getUser(request);
        // A user opening their own preferences skips the feature check for 53, but the
        // hasUserAccess level-2 check below still runs for them.
        boolean userCanEditHimself = currentUser.getUserId() == preferencesForm.getUserId();

        if (!userCanEditHimself && !AccessControl.hasPluginFeatureAccess(currentUser, 53))
        {
            log.info(getLogStartText(currentUser) + StringTable.get(409359));
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        // Runs for every caller, including users viewing themselves, so both checks must pass
        // before anything is loaded.
        if (!hasUserAccess(currentUser, preferencesForm.getUserId(),2))
        {
            return prepareNoAccessPage(mapping, request, response, preferencesForm);
        }

        // The loaded user is the one named by the form's userId, not the acting user;
        // loadPreferenceAttributes calls its parameter currentUser but receives this shown user.
        loadPreferenceAttributes(UserManager.getUserById(currentUser, preferencesForm.getUserId()), preferencesForm);
        // The option labels are translated into the acting user's language, not the shown user's.
        preferencesForm.setConfirmBehaviorList(buildConfirmBehaviorList(currentUser));
        // </validate>

        // <log>
        log.info(getLogStartText(currentUser) + StringTable.get(409826));
        // </log>

        populateSuperForm(mapping,preferencesForm,request,response,-1);

        return prepareForward(mapping,request,StringTable.get(409861));
    }

    public ActionForward savePreferences(ActionMapping mapping,
                                        ActionForm form,
                                        HttpServletRequest request,
                                        HttpServletResponse response) throws Exception
    {
        PreferencesForm preferencesForm = (PreferencesForm) form;
        // <validate>
        User2 currentUser = ActionUtil.getUser(request);
        long userId = preferencesForm.getUserId();
        // Same rule as viewing, but saving is gated by feature 52 instead of 53, so a user may be
        // able to view another user's preferences without being allowed to save them.
        boolean userCanEditHimself = currentUser.getUserId()==userId;

        if (!userCanEditHimself && !AccessControl.hasPluginFeatureAccess(currentUser, 52))
        {
            log.info(getLogStartText(currentUser) + StringTable.get(409119));
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        if (!hasUserAccess(currentUser, userId, 2))
        {
            return prepareNoAccessPage(mapping, request, response, preferencesForm);
        }

        // Fetched only after both checks pass, so a refused request never reads the target user.
        User2 shownSaUser = UserManager.getUserById(currentUser, userId);
        // </validate>

        savePreferenceAttributes(shownSaUser, preferencesForm);

        // Saving one's own preferences updates as the system user (no access check) and replaces
        // the session attribute with the updated User2 object. Saving another user's preferences
        // updates as the acting user.
        if(currentUser.getUserId()==userId)
        {
            UserManager.updateUser(SystemGlobals.getSystemUser(), shownSaUser, false, userId);
            //<log>
            log.info(getLogStartText(currentUser) + StringTable.get(409754));
            //</log>
            request.getSession().setAttribute(StringTable.get(207475),shownSaUser);
        }
        else
        {
            UserManager.updateUser(currentUser, shownSaUser, false, currentUser.getUserId());
            //<log>
            log.info(getLogStartText(currentUser) + StringTable.get(409786)
                        + shownSaUser.getLogin() + StringTable.get(402707) + userId + StringTable.get(387539));
            //</log>
        }

        // The redirect carries the user id so the preferences page reopens for the same user after
        // the save.
        String[][] urlParams = new String [][] { {StringTable.get(256486), StringTable.get(408782)},
                                                {StringTable.get(73591),userId + ""}
                                              };
        return prepareConfirmSavedRedirect(mapping,request,Util.createUrl(mapping, StringTable.get(406818), urlParams));
    }

    private void savePreferenceAttributes(User2 shownSaUser, PreferencesForm preferencesForm)
    {
        boolean isConfirmInfoPopupOn = preferencesForm.getIsConfirmInfoPopupOn();
        boolean isConfirmWarningPopupOn = preferencesForm.getIsConfirmWarningPopupOn();

        // Each boolean becomes one of two fixed strings; loadPreferenceAttributes treats only the
        // 378824 string (or a missing value) as on, so these two ids must stay in step with it.
        String isConfirmInfoPopupOnString = isConfirmInfoPopupOn ? StringTable.get(378824) : StringTable.get(378827);
        String isConfirmWarningPopupOnString = isConfirmWarningPopupOn ? StringTable.get(378824) : StringTable.get(378827);

        String confirmChangesSavedBehavior = preferencesForm.getConfirmChangesSavedBehavior();

        shownSaUser.getPreferences().setAttribute(StringTable.get(404888), isConfirmInfoPopupOnString);
        shownSaUser.getPreferences().setAttribute(StringTable.get(404898), isConfirmWarningPopupOnString);
        // The behavior value is stored exactly as the form holds it, with no check against the
        // three option values built in buildConfirmBehaviorList.
        shownSaUser.getPreferences().setAttribute(StringTable.get(407698), confirmChangesSavedBehavior);
    }

    private void loadPreferenceAttributes(User2 currentUser, PreferencesForm preferencesForm)
    {
        String isConfirmInfoPopupOnString = currentUser.getPreferences().getAttribute(StringTable.get(404888));
        String isConfirmWarningPopupOnString = currentUser.getPreferences().getAttribute(StringTable.get(404898));
        // No default is applied here, so a user who never saved a behavior leaves the form field
        // null.
        String confirmChangesSavedBehavior = currentUser.getPreferences().getAttribute(StringTable.get(407698));

        // A missing attribute counts as on: null gives true, the 378824 string gives true, and any
        // other value, such as the 378827 string, gives false.
        boolean isConfirmInfoPopupOn = isConfirmInfoPopupOnString == null || isConfirmInfoPopupOnString.equals(StringTable.get(378824)) ? true : false;
        boolean isConfirmWarningPopupOn = isConfirmWarningPopupOnString == null || isConfirmWarningPopupOnString.equals(StringTable.get(378824)) ? true : false;

        preferencesForm.setIsConfirmInfoPopupOn(isConfirmInfoPopupOn);
        preferencesForm.setIsConfirmWarningPopupOn(isConfirmWarningPopupOn);
        preferencesForm.setConfirmChangesSavedBehavior(confirmChangesSavedBehavior);
    }

    private ArrayList buildConfirmBehaviorList(User2 currentUser)
    {
        String userLanguage = currentUser.getPreferences().getLanguage();

        ArrayList  behaviorList = new ArrayList();

        // The third option's value is the same 378827 string that marks a popup flag as off.
        OptionBean thirdOption = new OptionBean(Utilities.translate(StringTable.get(409615), userLanguage), StringTable.get(378827));
        OptionBean secondOption = new OptionBean(Utilities.translate(StringTable.get(409648), userLanguage), StringTable.get(409689));
        OptionBean firstOption = new OptionBean(Utilities.translate(StringTable.get(409708), userLanguage), StringTable.get(409742));

        // Options are created in reverse but added first to third, so the list order is
        // firstOption, secondOption, thirdOption.
        behaviorList.add(firstOption);
        behaviorList.add(secondOption);
        behaviorList.add(thirdOption);

        return behaviorList;
    }


    /* (non-Javadoc)
     * @see com.bridalix.survey.view.admin.AdminViewDispatchAction#populateSuperForm(org.apache.struts.action.ActionMapping, com.bridalix.survey.view.admin.AdminActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, int)
     */
    protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm, HttpServletRequest request, HttpServletResponse response, int freeze) {
        PreferencesForm preferencesForm = (PreferencesForm) superForm;
        long userId = preferencesForm.getUserId();
        // Unlike an empty array, this holds one row with no parameters, which is what
        // setContextGuide receives here.
        String[][] from = new String[][] {new String[] {} };

        setContextGuide(mapping,superForm,request,StringTable.get(409576), from);
        setCrumbs(mapping,superForm,request,userId, 3, 2);

        // The from parameter is set to the 358459 string, the value
        // PermissionListAction.populateSuperForm compares against to choose its context guide and
        // action menu.
        String[][] urlParams = new String [][] { {StringTable.get(73591),userId + ""},
                                                 {StringTable.get(407908),StringTable.get(358459)}
                                               };
        // The action menu links keep the shown user's id so its entries open pages for that user
        // rather than the acting user.
        setActionMenu(mapping,superForm,request,StringTable.get(408900),urlParams);

        setPageAttributes(superForm,StringTable.get(408851),StringTable.get(409592),preferencesForm.getLoginName());

    }

}
