package com.bridalix.survey.view.admin.resource;

import Strings.StringTable;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownManager;
import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.ResourceNames;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminBaseAction;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.MenuListItem;
import com.bridalix.survey.view.util.Util;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/*** The object responsible for executing all actions related to a dropdown screens.*/
public class DropdownAction extends AdminBaseAction
{
   /** Forward to the add dropdown screen.*/
   public static final String DROPDOWN_ADD_SCREEN = "dropdownAdd";
   /** Forward to the dropdown edit screen.*/
   public static final String DROPDOWN_EDIT_SCREEN = "dropdownEdit";
   /** Forward to the dropdown resources screen.*/
   public static final String RESOURCES_SCREEN = "resources";
   /** Forward to the add dropdown simple layout screen.*/
   public static final String DROPDOWN_ADD_SIMPLE_SCREEN = "dropdownAddSimple";
   /** Forward to the dropdown edit simple layout screen.*/
   public static final String DROPDOWN_EDIT_SIMPLE_SCREEN = "dropdownEditSimple";

   /**
    * These limits apply separately to each item's name and value in validateDropdownForm, and the
    * value is counted after trimming.
    */
   private static final int MAX_ITEM_NAME_LENGTH = 255;
   private static final int MAX_ITEM_VALUE_LENGTH = 255;

   /** Calls <i>viewDropdownResources</i> method.
   * If no action is given, it is assumed that the user wants to view the dropdown screen.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward unspecified(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      return viewDropdownResources(mapping, form, request, response);
   }

   /** Calls <i>viewDropdownResources</i> method.
   * This method should be called when a cancel button has been pressed on the add or edit dropdown screens.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward cancelled(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      return viewDropdownResources(mapping, form, request, response);
   }

   /** Checks the access credentials and logging the action.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   @Override
   public ActionForward execute(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      // A user without permission 22 is logged and forwarded before super.execute is reached, so
      // no handler below runs for them.
      User user = AdminRequestHelper.getSurvey(request);
      DropdownForm actionForm = (DropdownForm)form;

      // make sure this is the right credentials to use this action
      if (!PermissionChecker.hasPermission(user, 22))
      {
         logger.info(describeSurvey(user) + StringTable.getString(552651));
         return forwardTertiary(mapping, request, response, actionForm);
      }

      return super.execute(mapping, form, request, response);
   }

   /** This command forwards the user to the dropdown screen.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward viewDropdownResources(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      logger.info(describeSurveyFromRequest(request) + StringTable.getString(552613));
      DropdownForm actionForm = (DropdownForm)form;
      // The simple-layout flag is carried as "true" or "false" so the resources screen keeps the
      // layout the user was in.
      String params[][] =
         {
         { StringTable.getString(167193), StringTable.getString(474377) },
         { StringTable.getString(468510), "" + actionForm.getIsSimpleLayout() }
      };
      return buildRedirect(mapping, request, StringTable.getString(484329), params);
   }

   /** Allows for viewing the add dropdown screen.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward viewAddDropdown(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      DropdownForm actionForm = (DropdownForm)form;
      User user = AdminRequestHelper.getSurvey(request);

      // Clears every field so the add screen starts empty whatever the form held before. Id 0
      // marks the dropdown as new, and size 1 is the default.
      actionForm.setDropdownId(0);
      actionForm.setName("");
      actionForm.setLabel("");
      actionForm.setItems("");
      actionForm.setDropdownSize(1);
      actionForm.setSortOn(false);
      actionForm.setMultipleOn(false);

      logger.info(describeSurvey(user) + StringTable.getString(552567));
      actionForm.setConfirmExit(true);

      // Page type -2 selects the add-page header and crumbs in populateSuperForm. Page type -3
      // selects the edit ones.
      populateSuperForm(
         mapping,
         actionForm,
         request,
         response,
         -2);

      return forwardByLayout(mapping, actionForm, request, StringTable.getString(552416), StringTable.getString(552428));
   }

   /** This command forwards the user to the edit dropdown screen.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward viewEditDropdown(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      DropdownForm actionForm = (DropdownForm)form;
      User user = AdminRequestHelper.getSurvey(request);
      // The id is resolved before the permission check so the check runs against the dropdown
      // actually requested.
      long dropdownId = resolveDropdownId(actionForm, request);

      if (!checkSurveyPermission(user, 5, dropdownId, 2))
      {
         logger.info(describeSurvey(user) + StringTable.getString(552478));
         return forwardTertiary(mapping, request, response, actionForm);
      }

      DropdownManager manager = DropdownManager.getInstance();
      // Loaded only after the permission check has passed.
      Dropdown dropdown = manager.getDropdown(user, dropdownId);

      // update the field values
      actionForm.setDropdownId(dropdownId);
      actionForm.setName(dropdown.getDropdownName());
      actionForm.setLabel(dropdown.getDropdownLabel());
      actionForm.setItems(dropdown.getDropdownItems(SystemGlobals.getItemSeparator()));
      actionForm.setDropdownSize(dropdown.getDropdownSize());
      actionForm.setSortOn(dropdown.getSortOn());
      actionForm.setMultipleOn(dropdown.getMultipleOn());

      populateSuperForm(
         mapping,
         actionForm,
         request,
         response,
         -3);
      actionForm.setConfirmExit(true);

      logger.info(
         describeSurveyFromRequest(request)
            + StringTable.getString(552531)
            + dropdown.getDropdownName()
            + StringTable.getString(481906)
            + dropdownId
            + StringTable.getString(214637));

      return forwardByLayout(mapping, actionForm, request, StringTable.getString(552351), StringTable.getString(552364));
   }

   /** This command creates a new dropdown. It uses the data that has been entered in the add dropdown
   * form bean.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward addDropdown(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      Dropdown dropdown;
      DropdownForm actionForm = (DropdownForm)form;
      User user = AdminRequestHelper.getSurvey(request);
      // Validation comes first. On any error nothing is stored, and the add page is shown again
      // with page type -2 so the header and crumbs still match.
      ActionMessages errors = validateDropdownForm(actionForm);

      if (!hasErrors(errors))
      {
         // add the new dropdown
         dropdown = new Dropdown();

         dropdown.setDropdownName(actionForm.getName());
         dropdown.setDropdownLabel(actionForm.getLabel());
         dropdown.setSortOn(actionForm.getSortOn());
         dropdown.setMultipleOn(actionForm.getMultipleOn());
         dropdown.setDropdownSize(actionForm.getDropdownSize());
         // New dropdowns are always placed in the bank. editDropdown never sets this, so an edit
         // keeps whatever value was loaded.
         dropdown.setInBank(true);
         dropdown.setDropdownItems(actionForm.getItems(), SystemGlobals.getItemSeparator());

         DropdownManager manager = DropdownManager.getInstance();
         manager.addDropdown(user, dropdown);

         logger.info(
            describeSurvey(user)
               + StringTable.getString(552446)
               + dropdown.getDropdownName()
               + StringTable.getString(481906)
               + dropdown.getDropdownId()
               + StringTable.getString(431167));

         // return to the resource view screen
         String params[][] = { { StringTable.getString(167193), StringTable.getString(474377)}};

         // Redirecting instead of forwarding means reloading the result page does not submit the
         // add again.
         return redirectWithReturn(mapping, request, Util.createUrl(mapping, StringTable.getString(484329), params));
      }
      else
      {
         populateSuperForm(
            mapping,
            (AdminActionForm)form,
            request,
            response,
            -2);
         return forwardByLayoutWithMessages(mapping, actionForm, request, StringTable.getString(552416), StringTable.getString(552428), null, errors);
      }
   }

   /** This action updates the attributes for the given dropdown.
   * The updates are made using the data in the edit dropdown form bean.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward editDropdown(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      Dropdown dropdown;
      DropdownForm actionForm = (DropdownForm)form;
      User user = AdminRequestHelper.getSurvey(request);
      // As in viewEditDropdown, the id comes from the form or, when that is 0, from the request.
      long dropdownId = resolveDropdownId(actionForm, request);

      // make sure this is the right credentials to use this action
      if (!checkSurveyPermission(user, 5, dropdownId, 2))
      {
         logger.info(describeSurvey(user) + StringTable.getString(552297));
         return forwardTertiary(mapping, request, response, actionForm);
      }

      ActionMessages errors = validateDropdownForm(actionForm);

      if (!hasErrors(errors))
      {
         // read the dropdown
         DropdownManager manager = DropdownManager.getInstance();
         dropdown = manager.getDropdown(user, dropdownId);

         // Captured before the setters overwrite it. The recent menu is rebuilt only when the name
         // actually changes.
         String oldName = dropdown.getDropdownName();

         // update the dropdown attributes
         dropdown.setDropdownName(actionForm.getName());
         dropdown.setDropdownLabel(actionForm.getLabel());
         dropdown.setSortOn(actionForm.getSortOn());
         dropdown.setMultipleOn(actionForm.getMultipleOn());
         dropdown.setDropdownSize(actionForm.getDropdownSize());
         dropdown.setDropdownItems(actionForm.getItems(), SystemGlobals.getItemSeparator());
         manager.updateDropdown(user, dropdown);

         // update the recently selected
         if (!actionForm.getName().equals(oldName))
            createRecentItem(mapping, actionForm, request);

         logger.info(
            describeSurvey(user)
               + StringTable.getString(552383)
               + dropdown.getDropdownName()
               + StringTable.getString(481906)
               + dropdown.getDropdownId()
               + StringTable.getString(431167));

         // return to the resource view screen
         String params[][] = { { StringTable.getString(167193), StringTable.getString(474377)}};

         return redirectWithReturn(mapping, request, Util.createUrl(mapping, StringTable.getString(484329), params));
      }
      else
      {
         // On errors the dropdown is neither read nor updated, and the edit page is shown again
         // with page type -3.
         populateSuperForm(
            mapping,
            (AdminActionForm)form,
            request,
            response,
            -3);
         return forwardByLayoutWithMessages(mapping, actionForm, request, StringTable.getString(552351), StringTable.getString(552364), null, errors);
      }


   }

   /** This action deletes the given dropdown.
     * @param mapping    The ActionMapping used to select this instance
   * @param form       The optional ActionForm bean for this request (if any)
   * @param request    The HTTP request we are processing
   * @param response   The HTTP response we are creating   */
   public ActionForward deleteDropdown(
      ActionMapping mapping,
      ActionForm form,
      HttpServletRequest request,
      HttpServletResponse response) throws Exception
   {
      DropdownForm actionForm = (DropdownForm)form;
      User user = AdminRequestHelper.getSurvey(request);
      long dropdownId = resolveDropdownId(actionForm, request);

      // Deletion passes 0 as the last argument, where view and edit pass 2.
      if (!checkSurveyPermission(user, 5, dropdownId, 0))
      {
         logger.info(describeSurvey(user) + StringTable.getString(552220));
         return forwardTertiary(mapping, request, response, actionForm);
      }

      // determine the dropdown name for logging purposes
      String dropdownName = ResourceNames.getResourceName(5, dropdownId);

      // delete the dropdown
      DropdownManager manager = DropdownManager.getInstance();
      manager.removeDropdown(user, dropdownId);

      // update the recently selected items
      removeMenuItem(request, 5, dropdownId);

      logger.info(
         describeSurvey(user)
            + StringTable.getString(552274)
            + dropdownName
            + StringTable.getString(431161)
            + dropdownId
            + StringTable.getString(431167));

      // forward to the resources view screen
      return viewDropdownResources(mapping, form, request, response);
   }

   /** This method is a helper for validating the add and edit dropdown forms.
     * @param  form The form bean to validate.
     * @return The present errors in the validated form.     */
   private ActionMessages validateDropdownForm(DropdownForm form)
   {
      // Rules enforced here: the name is required and has no HTML characters. Items are required,
      // must not be blank, and have no HTML characters. Each item's name and value is at most 255
      // characters.
      ActionMessages errors = new ActionMessages();
      String name = form.getName();
      String items = form.getItems();

      // make sure name exist and is valid
      if (Utilities.isNullOrEmpty(name))
         addMessageToProperty(errors, StringTable.getString(552181), StringTable.getString(552209));

      else if (Util.containsHtmlCharacters(name))
         addMessageToProperty(errors, StringTable.getString(492600), StringTable.getString(552209));

      // Items made only of whitespace count as missing, just like null.
      if ((items != null) && !items.trim().equals(""))
      {
         String item, itemName, itemValue;

         // check for items that contain html characters
         if (Util.containsHtmlCharacters(items))
            addMessageToProperty(errors, StringTable.getString(492558), StringTable.getString(552214));

         // make sure the items are not longer than the maximum allowed
         StringTokenizer tokenizer = new StringTokenizer(items, StringTable.getString(398556));
         String separator = SystemGlobals.getItemSeparator();

         while (tokenizer.hasMoreTokens())
         {
            // get the item and separate it into name value pair
            item = tokenizer.nextToken().trim();

            if (!item.equals(""))
            {
               // check if the item is structured as name, separator, value
               itemName = itemValue = item;
               int idx = item.indexOf(separator);

               // idx > 0 rather than >= 0: an item that starts with the separator is not split,
               // and the whole item is used as both name and value. For example, a 300-character
               // item with a 1-character separator at index 10 gives a 10-character name and a
               // value of up to 289 characters, which passes.
               if (idx > 0)
               {
                  itemName = item.substring(0, idx);
                  itemValue = item.substring(idx + separator.length()).trim();
               }

               // Both length checks add the same message and stop at the first offending item, so
               // at most one length error is reported per form.
               if(itemName.length() > MAX_ITEM_NAME_LENGTH)
               {
                  addMessageObjToProperty(errors, StringTable.getString(492470), "", StringTable.getString(552214));
                  break;
               }
               if(itemValue.length() > MAX_ITEM_VALUE_LENGTH)
               {
                  addMessageObjToProperty(errors, StringTable.getString(492470), "", StringTable.getString(552214));
                  break;
               }
            }
         }
      }
      else
         addMessageToProperty(errors, StringTable.getString(492515), StringTable.getString(552214));

      return errors;
   }

   /** Determines whether the simple layout was requested.
     * @param  request The HttpServletRequest that may contain a layout parameter.
     * @return True if simple layout was requested, false otherwise.     */
   private boolean isSimpleLayoutRequested(HttpServletRequest request)
   {
      String layoutParam = request.getParameter(StringTable.getString(468510));
      // Only an exact match on the expected value selects the simple layout. A missing parameter
      // or any other value gives the full layout.
      if (!Utilities.isNullOrEmpty(layoutParam) && layoutParam.equals(StringTable.getString(68888)))
         return true;
      return false;
   }

   /** Resolves the dropdownId, falling back to the request parameter if the form value is not set.
     * @param  form The form bean that may contain the dropdownId.
     * @param  request The HttpServletRequest that may contain the dropdownId parameter.
     * @return The resolved dropdownId as a long.     */
   private long resolveDropdownId(DropdownForm form, HttpServletRequest request)
   {
      // 0 in the form means "not set", so the request parameter is used instead, with -1 as the
      // default passed when it is absent.
      long dropdownId = form.getDropdownId();
      if (dropdownId == 0)
         dropdownId = Util.retrieveLongValue(request, StringTable.getString(181521), -1L);
      return dropdownId;
   }

   /** Creates a recent menu item for the newly added/updated dropdown.
     * @param mapping The ActionMapping used to select this instance.
     * @param actionForm The DropdownForm containing the dropdown data.
     * @param request The HttpServletRequest used to store menu items.     */
   private void createRecentItem(
      ActionMapping mapping,
      DropdownForm actionForm,
      HttpServletRequest request)
   {
      // add this item to the recent menu
      long dropdownId = actionForm.getDropdownId();
      // Uses the id held by the form, not a value resolved from the request.
      String name = actionForm.getName();
      String params[][] =
         {
         { StringTable.getString(167193), StringTable.getString(484709) },
         { StringTable.getString(181521), "" + dropdownId }
      };
      MenuListItem item =
         Util.createRecentItem(
         mapping,
         request,
         StringTable.getString(474399),
         name,
         StringTable.getString(484697),
         params);
      // Type 5 and this id let deleteDropdown remove the entry again through removeMenuItem.
      item.setResourceType(5);
      item.setResourceId(dropdownId);
      addMenuItem(request, item);
   }

   /** This method populates parts of the superform bean necessary for the dropdown screens.
     * @param mapping The ActionMapping used to create the actions.
     * @param actionForm The DropdownForm containing the dropdown data.
     * @param request The HttpServletRequest used to store menu items.
     * @param pageType The type of dropdown page being shown.     */
   @Override
   protected void populateSuperForm(
      ActionMapping mapping,
      AdminActionForm actionForm,
      HttpServletRequest request,
      HttpServletResponse response,
      int pageType) throws Exception
   {
      DropdownForm dropdownForm = (DropdownForm)actionForm;
      // The layout flag is re-read from the request on every call and overwrites whatever the form
      // held.
      boolean simpleLayout = isSimpleLayoutRequested(request);

      dropdownForm.setIsSimpleLayout(simpleLayout);

      // The simple layout skips page actions, crumbs, recent menu and header entirely.
      if (!dropdownForm.getIsSimpleLayout())
      {
         // set the user actions
         String params[][] = null;
         setPageActions(
            mapping,
            actionForm,
            request,
            StringTable.getString(552073),
            params);

         // Only -2 (add) and -3 (edit) get a guide, crumbs and header. Any other page type gets
         // just the page actions set above.
         switch (pageType)
         {
            case -2 :
               setPageActionsAndGuide(
                  mapping,
                  actionForm,
                  request,
                  StringTable.getString(552083),
                  params);

               // set the breadcrumb trail
               setCrumbsForClassPair(
                  mapping,
                  actionForm,
                  request,
                  0,
                  6,
                  1);

               // set the form header and guide items
               setPageHeader(
                  actionForm,
                  StringTable.getString(552103),
                  StringTable.getString(552133),
                  null);
               break;

            case -3 :
               setPageActionsAndGuide(
                  mapping,
                  actionForm,
                  request,
                  StringTable.getString(552146),
                  params);

               // set the breadcrumb trail
               setCrumbsForClassPair(
                  mapping,
                  actionForm,
                  request,
                  dropdownForm.getDropdownId(),
                  6,
                  1);

               // add this item to the recent menu
               if (!Utilities.isNullOrEmpty(dropdownForm.getName()))
                  createRecentItem(mapping, dropdownForm, request);

               // set the form header and guide items
               setPageHeader(
                  actionForm,
                  StringTable.getString(552103),
                  StringTable.getString(552167),
                  dropdownForm.getName());
               break;
         }
      }
   }
}
