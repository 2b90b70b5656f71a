/*
 * Shows the page used when the question library is locked. It records the current action as the
 * last valid admin URL only for the full layout, sets a request attribute and the page header, and
 * forwards to the page for the layout. Unlike the no-access page, it loads navigation for both
 * layouts.
 */
package com.bridalix.survey.view.admin;

import strings.StringTable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class used as an error page shown when the question library is locked.
 * 
 */
public class QuestionLibraryLockedAction extends AdminDispatchAction {
  final static private String questionLibraryLockedForward = "questionLibraryLocked";
  final static private String questionLibraryLockedSimpleForward = "questionLibraryLockedSimple";

  /**
   * 
   * Load basic navigation.
   */

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception {

    AdminActionForm adminForm = (AdminActionForm) form;

    // The simple layout leaves the last valid admin URL unchanged.
    if (!adminForm.getIsSimpleLayout())
        adminForm.setLastValidAdminUrl(AdminViewUtils.getCurrentActionName(mapping, request));

    request.setAttribute(StringTable
        .get(481589), StringTable
        .get(492428));
    String forward = (adminForm.getIsSimpleLayout()
        ? StringTable.get(492443)
        : StringTable.get(492471));

    setPageHeader(adminForm, StringTable
        .get(492100), StringTable.get(492493), null);

    // Runs for both layouts, after the page header is set.
    populateSuperForm(mapping, adminForm, request, response, -1);

    return forwardTo(mapping, request, forward);
  }

protected void populateSuperForm(ActionMapping mapping, AdminActionForm form, HttpServletRequest request,
		HttpServletResponse response, int listId) throws Exception {
    loadNavigation(mapping, request, response, form);
	
}
}
