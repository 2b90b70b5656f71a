/*
 * Shows the no-access error page. For the full layout it first records the current action as the
 * last valid admin URL and loads the navigation. For the simple layout it skips both. It then sets
 * a request attribute and the page header and forwards to the layout's page.
 */
package com.bridalix.survey.view.admin;

import strings.StringTable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class used as an error page to catch attempts from a user to access
 * resources to which he has no rights. To display an appropriate error
 * message we must first prepare a form by loading data into it.
 * 
 */
public class NoAccessAction extends AdminDispatchAction {
  private final static String noAccessForward = "noAccess";
  private final static String noAccessSimpleForward = "noAccessSimple";

  /**
   * 
   * Load basic navigation.
   * 
   * @throws Exception
   */

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {
    AdminActionForm adminForm = (AdminActionForm) form;

    // Only the full layout records the current action and loads navigation.
    if (!adminForm.getIsSimpleLayout()) {
      adminForm.setLastValidAdminUrl(AdminViewUtils.getCurrentActionName(mapping, request));
      populateSuperForm(mapping, adminForm, request, response, -1);
    }

    // Set for both layouts, before the forward is chosen.
    request.setAttribute(StringTable
        .get(481589), StringTable
        .get(493744));
    String forward = (adminForm.getIsSimpleLayout()
        ? StringTable.get(493766)
        : StringTable.get(493781));

    setPageHeader(adminForm, StringTable.get(493790), StringTable.get(
        452263), null);

    return forwardTo(mapping, request, forward);
  }

protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
		HttpServletResponse response, int listId) throws Exception {
    // Navigation is loaded into the form here; the list id is not used.
    loadNavigation(mapping, request, response, form);
	
}
}
