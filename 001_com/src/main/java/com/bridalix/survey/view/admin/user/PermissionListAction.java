package com.bridalix.survey.view.admin.user;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.Util;

import java.util.BitSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the permissions page.
 */
public class PermissionListAction extends AdminViewDispatchAction
{
    /**
     * Dispatch action for the permission list. Viewing and deleting each check feature access and
     * user access level 2, and forward to the no-access page on refusal.
     */
    public static final String PERMISSION_LIST_SCREEN = "permissionList";
    public static final String ADD_PERMISSION_SCREEN = "addPermission";
    public static final String USER_ADMIN_SCREEN = "userAdmin";

    public static final Logger log = Logger.getLogger(StringTable.get(244419));

    /**
     * Default dispatch. It records an action name on the form, then renders the same page as
     * viewPermissions.
     */
    public ActionForward unspecified(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    {
        PermissionListForm listForm = (PermissionListForm) form;
        listForm.setAction(StringTable.get(410191));
        return viewPermissions(mapping, form, request, response);
    }

    public ActionForward viewPermissions(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    {
        // <validate>
        PermissionListForm listForm = (PermissionListForm) form;
        User2 currentUser = ActionUtil.getUser(request);

        // The form's userId is passed as the fallback value for the request parameter.
        long userId = Util.getRequestLongValue(
            request,
            StringTable.get(73591),
            listForm.getUserId());

        // Users may view their own permissions without feature 39. Viewing anyone else's requires
        // it.
        boolean userCanEditHimself = userId == currentUser.getUserId();

        if (!userCanEditHimself && !AccessControl.hasPluginFeatureAccess(currentUser, 39))
        {
            log.info(getLogStartText(currentUser) + StringTable.get(410111));
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        User2 shownSaUser = UserManager.getUserById(currentUser, userId);

        if (!hasUserAccess(currentUser, listForm.getUserId(), 2))
        {
            return prepareNoAccessPage(mapping, request, response, listForm);
        }

        // </validate>

        listForm.setFrom(Util.getRequestStringValue(request, StringTable.get(407908), listForm.getFrom()));

        // Must run before the log line and populateSuperForm. Both read the user name and id that
        // fillPermissionListForm writes into the form.
        fillPermissionListForm(listForm, currentUser, shownSaUser);

        // <log/>
        log.info(getLogStartText(currentUser) + StringTable.get(410157) + listForm.getUserName()
            + StringTable.get(402707) + listForm.getUserId() + StringTable.get(387539));
        // </log>

        populateSuperForm(mapping, listForm, request, response, -1);

        return prepareForward(mapping, request, StringTable.get(409996));
    }

    public ActionForward deletePerm(ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    {
        // <validate>
        PermissionListForm listForm = (PermissionListForm) form;
        User2 currentUser = ActionUtil.getUser(request);

        long userId = listForm.getUserId();

        // Deleting has no self exception. Feature 38 is required even for one's own permissions.
        if (!AccessControl.hasPluginFeatureAccess(currentUser, 38))
        {
            log.info(getLogStartText(currentUser) + StringTable.get(410064));
            return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
        }

        if (!hasUserAccess(currentUser, listForm.getUserId(), 2))
        {
            return prepareNoAccessPage(mapping, request, response, listForm);
        }
        // </validate>

        User2 shownSaUser = UserManager.getUserById(currentUser, userId);

        // Deletes only when the request carries selected resource ids. Otherwise nothing is
        // changed.
        deleteSelectedPermissions(request, currentUser, shownSaUser);

        String urlParams[][] =
        {
            {StringTable.get(73591), userId + ""}
        };

        // Redirects after the delete, so reloading the result page does not resend the delete. The
        // userId parameter keeps the list on the same user.
        return prepareRedirect(mapping, request, StringTable.get(406894), urlParams);
    }

    protected void populateSuperForm(ActionMapping mapping, AdminActionForm superForm, HttpServletRequest request,HttpServletResponse response, int freeze)
    {
        PermissionListForm form = (PermissionListForm) superForm;
        long userId = form.getUserId();
        String userName = form.getUserName();

        // An empty array is passed, so setContextGuide receives no extra parameters.
        String [][]from = new String[][] {};
        setCrumbs(mapping, superForm, request, userId, 3, 2);

        // Page-action links carry both userId and from, so the next page keeps the same target
        // user and origin.
        String paramsPermList[][] = {{StringTable.get(73591), userId + ""}, {StringTable.get(407908), form.getFrom()}};

        //the page actions depend on the value of the 'from' request parameter
        if(form.getFrom().equals(StringTable.get(358459))){
        	setContextGuide(mapping, superForm, request, StringTable.get(409959), from);
        	setActionMenu(mapping, superForm, request, StringTable.get(408900), paramsPermList);
        }
        else{
            setContextGuide(mapping, superForm, request, StringTable.get(409981), from);
            setActionMenu(mapping, superForm, request, StringTable.get(409996), paramsPermList);
        }
        setPageAttributes(superForm,StringTable.get(410011),StringTable.get(410043), userName);
    }

    /**
     * The user record is saved once, after all deletions. A value that is not a number makes
     * Long.parseLong throw before that save, so this method saves none of the deletions. A
     * repeated id calls removeResource twice, and the logged count includes the repeat.
     */
    private void deleteSelectedPermissions(
        HttpServletRequest request,
        User2 currentUser,
        User2 shownSaUser) {
        String[] selectedValues = request.getParameterValues(StringTable.get(409899));

        if (selectedValues != null)
        {
            for (int i = 0; i < selectedValues.length; i++)
            {
                long resourceId = Long.parseLong(selectedValues[i]);
                shownSaUser.removeResource(resourceId);
            }

            UserManager.updateUser(currentUser, shownSaUser, false, currentUser.getUserId());

            log.info(getLogStartText(currentUser) + StringTable.get(409917) + selectedValues.length + StringTable.get(409930) + shownSaUser.getLogin() + StringTable.get(387533) + shownSaUser.getUserId() + StringTable.get(387539));
        }
    }

    private void fillPermissionListForm(PermissionListForm form, User2 currentUser, User2 shownSaUser)
    {
        form.setUserName(shownSaUser.getLogin());
        form.setUserId(shownSaUser.getUserId());
        form.setFrom(form.getFrom());
        // 12 is only an initial size, and the BitSet grows if more bits are set. visData goes to
        // getResourcePermissions before bitSetToOptions reads it, so keep that order.
        BitSet visData = new BitSet(12);

        form.setPermissions(TableListGenerator.getResourcePermissions(
            currentUser, shownSaUser, visData));

        form.setPermissionExplanations(ActionUtil.bitSetToOptions(
            visData, form.getUserLanguage()));
        form.setConfirmDeleteMessage(
            Utilities.translate(StringTable.get(409873), form.getUserLanguage()));
        form.setConfirmExit(true);
    }
}
