/*
 * Serves the admin pages that list, add, edit, reorder and delete the attributes of the current
 * user's sign-up survey panel, and creates that survey. Each handler loads the panel through
 * SignupSurveyManager.loadOrCreate and reads or fills a PanelAttributeForm. View handlers then
 * call populateSuperForm for navigation and header and forward to a page. Change handlers apply
 * the change through the manager and end with the same createRedirect call. Saves pass through
 * validateForm and then populateChoice, which turns the form, including its delimited
 * selection-items text, into a Choice; joinSelectionItems does the reverse for the edit view. A
 * panel whose depth is above zero refuses attribute edits.
 */
package com.bridalix.survey.view.admin.panel;

import app.notify.Choice;
import app.notify.Label;
import app.notify.Panel;
import app.notify.Section;
import app.notify.SignupSurveyManager;

import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.panelPortal.PanelPortalUtil;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class PanelAttributeAction extends AdminDispatchAction {
    private static final String ATTRIBUTES_PAGE = "panelAttributes";
    private static final String ADD_PAGE = "panelAttributeAdd";
    private static final String EDIT_PAGE = "panelAttributeEdit";

    /**
     * Upper bound, in characters, that validateForm applies to each option's text and to its code.
     */
    private static final int MAX_ID_LENGTH = 255;
    private static final int MAX_LABEL_LENGTH = 255;

    /**
     * Gates every request in two steps. Without license level 2 the request goes to the alternate
     * forward. A user lacking feature access 68 is logged and sent to the tertiary forward. Only
     * when both checks pass does the superclass execute run.
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm                 actionForm,
            HttpServletRequest         request,
            HttpServletResponse        response)
              throws Exception {
        ActionForward forward;

        // license level 2 is required
        if (!SystemGlobals.hasLicenseLevel(2)) {
            forward = forwardAlternate(mapping, request, response, (AdminActionForm)actionForm);
        } else {
            User currentUser = AdminViewUtils.getCurrentUser(request);
            // user does not have access to feature
            if (!AccessControl.hasFeatureAccess(currentUser, 68)) {
                logger.info(buildUserLabel(currentUser)
                        + StringTable.get(484337));
                forward = forwardTertiary(mapping, request, response, (AdminActionForm)actionForm);
            } else {
                forward = super.execute(mapping, actionForm, request, response);
            }
        }
        return forward;
    }

   //===========================================================================
   // View Edit Panel Attributes Page
   //===========================================================================
   //
   public ActionForward viewEditPanelAttributes(ActionMapping mapping,
                                                ActionForm    actionForm,
                                                HttpServletRequest   request,
                                                HttpServletResponse  response)
                                                throws Exception
   {
       PanelAttributeForm form = (PanelAttributeForm)actionForm;

       User currUser = AdminViewUtils.getCurrentUser(request);

       // Get panel
       //
       Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

       // The form's panel id is taken from panel.getUpdatedAt(); populateSuperForm and the logging
       // in other handlers read it back from the form.
       form.setPanelId(panel.getUpdatedAt());
       form.setAttributesTable(AdminTableBuilder.buildPageElementRowsTable(currUser, panel));
       form.setResourceName(panel.getName());
       form.setProfileSurveyId(panel.getParentId());
       form.setIsSignUpSurveyValid(panel.isEnabled());
       // Exposes to the page the same depth test that viewEdit and editPanelAttribute use to
       // refuse edits.
       form.setDenyAttributeEdit(panel.getDepth() > 0);

       logger.info(buildUserLabel(currUser) + StringTable.get(486420) + panel.getUpdatedAt());

       // Set basic form information
       //
       populateSuperForm(mapping, form, request, response, -1);

       return forwardTo(mapping, request, StringTable.get(485798));
   }


   //===========================================================================
   // View Add Panel Attribute Page
   //===========================================================================
   //
   public ActionForward viewAddPanelAttribute(ActionMapping        mapping,
                                                                                ActionForm                    actionForm,
                                                                                HttpServletRequest            request,
                                                                                HttpServletResponse           response)
    throws Exception
   {
      PanelAttributeForm     form = (PanelAttributeForm)actionForm;

     User currUser = AdminViewUtils.getCurrentUser(request);

     // Get panel
     //
     Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

     form.setPanelId(panel.getUpdatedAt());

     // Fills the category, type, selection type and selection mode drop-downs; addPanelAttribute
     // repeats this on validation failure so the re-shown page has them too.
     populateFormLists(form, currUser, panel);

     form.setProfileSurveyId(panel.getParentId());
     form.setConfirmExit(true);

     logger.info(buildUserLabel(currUser) + StringTable.get(486379) + panel.getUpdatedAt());

     // Set basic form information
     //
     populateSuperForm(mapping, form, request, response, -2);

     return forwardTo(mapping, request, StringTable.get(486277));
   }

    //===========================================================================
    // View Edit Page
   //===========================================================================
   //
   public ActionForward viewEdit(ActionMapping        mapping,
                                                                    ActionForm                 actionForm,
                                                                    HttpServletRequest         request,
                                                                    HttpServletResponse        response)
    throws Exception
   {
       PanelAttributeForm     form = (PanelAttributeForm )actionForm;

       User currUser = AdminViewUtils.getCurrentUser(request);
       Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

        // Attribute editing is denied
        //
        if (panel.getDepth() > 0) {
            ActionMessages messages = new ActionMessages();
            addNoticeMessage(messages, StringTable.get(486203));
            saveMessages(request, messages);
            return viewEditPanelAttributes(mapping, form, request, response);
        }

       // The choice is found by attribute id, and its section index comes from findSectionIndex on
       // the choice's own id; attributePos is not set here and keeps whatever the request bound.
       Choice choice = panel.getChoice(form.getAttributeId());
       String name = choice.getLabel();

       // This field mapping is the inverse of populateChoice: value to attributeLabel, label to
       // attributeName, flags to attributeType, note to datePattern, position to selectionMode and
       // maxLength to selectionType. A change on one side needs the same change on the other.
       form.setAttributeLabel(choice.getValue());
       form.setAttributeName(name);
       form.setAttributeType(choice.getFlags());
       form.setDatePattern(choice.getNote());
       form.setCategoryPos(panel.findSectionIndex(choice.getChoiceId()));
       form.setSelectionMode(choice.getPosition());
       form.setSelectionType(choice.getMaxLength());
       // Options are flattened into one editable text; this pairs with parseSelectionItems, which
       // splits on the same delimiter and the same separator when the form is saved.
       form.setSelectionItems(joinSelectionItems(choice, SystemGlobals.getLicenseFileName()));
       form.setResourceName(name);

       populateFormLists(form, currUser, panel);

       form.setConfirmExit(true);

      logger.info(buildUserLabel(currUser) + StringTable.get(486324) + panel.getUpdatedAt() + StringTable.get(486366) + name);

      // Set basic form information
      //
      populateSuperForm(mapping, form, request, response, -3);

      return forwardTo(mapping, request, StringTable.get(486228));
   }


    //===========================================================================
    // Add Panel Attribute
    //===========================================================================
    //
    public ActionForward addPanelAttribute(ActionMapping         mapping,
                                                                                ActionForm                    actionForm,
                                                                                HttpServletRequest            request,
                                                                                HttpServletResponse           response)
   throws Exception
    {
      PanelAttributeForm     form = (PanelAttributeForm     )actionForm;

      User currUser = AdminViewUtils.getCurrentUser(request);
      Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

      form.setPanelId(panel.getUpdatedAt());

      // Verify form fields
      //
      ActionMessages messages = validateForm(form);

      // On any message the add page is re-shown with its lists and header rebuilt, and nothing is
      // written to the panel.
      if (hasAnyMessages(messages)) {
         populateFormLists(form, currUser, panel);
              populateSuperForm(mapping, form, request, response, -2);

         return forwardWithMessages(mapping, request, StringTable.get(486277), null, messages);
      }

      Choice choice = new Choice();

      // Label, value, note and flags are always copied; the selection settings and options are
      // copied only for type 2.
      populateChoice(form, choice);

      // categoryPos is the section index picked from buildCategoryList, whose option values are
      // section indexes written as strings.
      Section section = panel.getSection(form.getCategoryPos());

      // Add question
      //
      SignupSurveyManager.getInstance().addQuestion(currUser, panel, section, choice);

      logger.info(buildUserLabel(currUser) + StringTable.get(486295) + panel.getUpdatedAt());

        // Redirect
        //
        final String alertId = StringTable.get(486083);
        // The inner pair is passed to createRedirect along with alertId; deletePanelAttribute adds
        // a second pair carrying the panel id.
        String[][] options = {{ StringTable.get(480859), StringTable.get(486059)}};

        return createRedirect(mapping, request, alertId, options);
    }


    //===========================================================================
    // Edit Panel Attribute
    //===========================================================================
    //
    public ActionForward editPanelAttribute(ActionMapping mapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {
        PanelAttributeForm form = (PanelAttributeForm) actionForm;

        User currUser = AdminViewUtils.getCurrentUser(request);
        Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

        // Attribute editing is denied
        //
        if (panel.getDepth() > 0) {
            ActionMessages messages = new ActionMessages();
            addNoticeMessage(messages, StringTable.get(486203));
            saveMessages(request, messages);
            return viewEditPanelAttributes(mapping, form, request, response);
        }

        // Verify form fields
        //
        ActionMessages messages = validateForm(form);

        if (hasAnyMessages(messages)) {
            populateFormLists(form, currUser, panel);
            populateSuperForm(mapping, form, request, response, -3);

            return forwardWithMessages(mapping, request, StringTable.get(486228), null, messages);
        }

        // The replacement is a fresh Choice holding only what populateChoice copies from the form,
        // not the stored choice.
        Choice choice = new Choice();

        populateChoice(form, choice);

        // The old section is looked up by attribute id before the removal below, while the
        // attribute is still in the panel.
        final int oldSection = panel.findSectionIndex(form.getAttributeId());
        final int newSection = form.getCategoryPos();
        final boolean hasCategoryChanged = (oldSection != newSection);

        Section section = panel.getSection(oldSection);

        // Remove question and add to new section
        //
        SignupSurveyManager.getInstance().removeQuestion(currUser, panel, section, form.getAttributePos());

        // Example: an attribute at position 3 of section 1 saved with category 0 is removed from
        // section 1 and appended to section 0. Saved with category 1, it is reinserted at position
        // 3 and keeps its place in the order.
        if (hasCategoryChanged) {
            section = panel.getSection(newSection);
            SignupSurveyManager.getInstance().addQuestion(currUser, panel, section, choice);
        } else {
            SignupSurveyManager.getInstance().insertQuestion(currUser, panel, section, choice, form.getAttributePos());
        }

        logger.info(buildUserLabel(currUser) + StringTable.get(486247) + choice.getLabel() + StringTable.get(186523) + panel.getUpdatedAt());

        final String alertId = StringTable.get(486083);
        String[][] options = {{StringTable.get(480859), StringTable.get(486059)}};

        return createRedirect(mapping, request, alertId, options);
    }

    //===========================================================================
    // Create Sign Up Survey
    //===========================================================================
    //
    public ActionForward createSignUpSurvey(ActionMapping mapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws Exception {
        PanelAttributeForm form = (PanelAttributeForm) actionForm;

        User currUser = AdminViewUtils.getCurrentUser(request);


        // No panel is loaded here. The panel id comes from the submitted form and is turned into
        // the portal URL that createSurvey receives as its config id.
        long panelId = form.getPanelId();
        String configId = PanelPortalUtil.getPanelPortalUrl(mapping, request, panelId);

        // Create signup survey
        //
        SignupSurveyManager.getInstance().createSurvey(currUser, configId);

        logger.info(buildUserLabel(currUser) + StringTable.get(486169) + form.getPanelId());

        final String alertId = StringTable.get(486083);
        String[][] options = {{StringTable.get(480859), StringTable.get(486059)}};

        return createRedirect(mapping, request, alertId, options);
    }

    //==========================================================================
    // Move Panel Attribute Up
    //==========================================================================
    //
    public ActionForward movePanelAttributeUp( ActionMapping        mapping,
                                                   ActionForm                 actionForm,
                                                   HttpServletRequest         request,
                                                   HttpServletResponse        response)
                                                   throws Exception
   {
      PanelAttributeForm      form = (PanelAttributeForm )actionForm;

      User currUser = AdminViewUtils.getCurrentUser(request);
        Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

        form.setPanelId(panel.getUpdatedAt());

        // Section index and position come from request parameters, with 0 as the fallback argument
        // given to Util.getRequestIntValue.
        Section section = panel.getSection(Util.getRequestIntValue(request, StringTable.get(485225), 0));
        int pos = Util.getRequestIntValue(request, StringTable.get(486010), 0);

      // The target index is pos - 1, for example from 2 to 1; no bounds are checked in this
      // method.
      SignupSurveyManager.getInstance().moveQuestion(currUser, section, pos, pos -1);

      logger.info(buildUserLabel(currUser) + StringTable.get(486136) + form.getPanelId());

        final String alertId = StringTable.get(486083);
        String[][] options = {{StringTable.get(480859), StringTable.get(486059)}};

        return createRedirect(mapping, request, alertId, options);
   }


    //=========================================================================
    // Move Panel Attribute Down
    //=========================================================================
    //
    public ActionForward movePanelAttributeDown( ActionMapping         mapping,
                                                     ActionForm                 actionForm,
                                                     HttpServletRequest         request,
                                                     HttpServletResponse        response)
                                                     throws Exception
   {
      PanelAttributeForm      form = (PanelAttributeForm )actionForm;

      User currUser = AdminViewUtils.getCurrentUser(request);
        Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

        form.setPanelId(panel.getUpdatedAt());

        Section section = panel.getSection(Util.getRequestIntValue(request, StringTable.get(485225), 0));
        int pos = Util.getRequestIntValue(request, StringTable.get(486010), 0);

      // The target index is pos + 1, for example from 2 to 3.
      SignupSurveyManager.getInstance().moveQuestion(currUser, section, pos, pos + 1);

      logger.info(buildUserLabel(currUser) + StringTable.get(486101) + form.getPanelId());

      // Redirect
      //
        final String alertId = StringTable.get(486083);
        String[][] options = {{ StringTable.get(480859), StringTable.get(486059)}};
        return createRedirect(mapping, request, alertId, options);
   }


   //===========================================================================
   // Delete Panel Attribute
   //===========================================================================
   //
   public ActionForward deletePanelAttribute( ActionMapping        mapping,
                                                  ActionForm                 actionForm,
                                                  HttpServletRequest         request,
                                                  HttpServletResponse        response)
                                                  throws Exception
    {
        PanelAttributeForm      panelAttributeForm = (PanelAttributeForm )actionForm;

        User currUser = AdminViewUtils.getCurrentUser(request);
        Panel panel = SignupSurveyManager.getInstance().loadOrCreate(currUser);

        // Section and position come from request parameters, not from attributeId, so the delete
        // acts on whichever entry sits at that index.
        Section section = panel.getSection(Util.getRequestIntValue(request, StringTable.get(485225), 0));
        int pos = Util.getRequestIntValue(request, StringTable.get(486010), 0);

      SignupSurveyManager.getInstance().removeQuestion(currUser, panel, section, pos);

      // The form's panel id is not refreshed from the loaded panel here, so the log and the
      // redirect's extra pair use the id bound from the request.
      logger.info(buildUserLabel(currUser) + StringTable.get(486023) + panelAttributeForm.getPanelId());

      // Redirect
      //
        final String alertId = StringTable.get(486083);
        // The second pair adds the panel id to the redirect, on top of the pair that every other
        // handler sends.
        String[][] options = {{ StringTable.get(480859), StringTable.get(486059)},
                                                   {StringTable.get(480900), panelAttributeForm.getPanelId() + ""}};
        return createRedirect(mapping, request, alertId, options);
    }


    /*=========================================================================
     *                           Support Methods                               *
     *=======================================================================*/

    //=========================================================================
    // Populate Super Form
    //=========================================================================
    //
    protected void populateSuperForm( ActionMapping         mapping,
                                                                    AdminActionForm     superAdminForm,
                                                                    HttpServletRequest  request,
                                                                    HttpServletResponse response,
                                                                    int                 subPageFlag)
                                                                    throws Exception
    {
       PanelAttributeForm      form = (PanelAttributeForm)superAdminForm;
      long panelId = form.getPanelId();

      // Load Navigation
      //
      loadPageActionsWithFlag(mapping, superAdminForm, request, StringTable.get(483190), (String[][])null, true);
        loadBreadcrumbs(mapping, superAdminForm, request, panelId, 10);
        String[][] options = {{ StringTable.get(480900), form.getPanelId() + ""}};
        loadPageActions(mapping, superAdminForm, request, StringTable.get(485798), options);

      // Callers pass -1 for the list page, -2 for add and -3 for edit; any other value leaves the
      // page header unset.
      switch (subPageFlag)
      {
         case -3:
            setPageHeader(superAdminForm, StringTable.get(485943), StringTable.get(485985), form.getResourceName());
            break;

         case -2:
            setPageHeader(superAdminForm, StringTable.get(485878), StringTable.get(485919), form.getResourceName());
            break;

         case -1:
            setPageHeader(superAdminForm, StringTable.get(485814), StringTable.get(485857), form.getResourceName());
            break;

         default:
            break;
      }
    }


   // Populate Form Option Lists
   //
   private void populateFormLists(PanelAttributeForm form, User user, Panel panel) {
       // The user's language drives the translation of the fixed lists; the category list comes
       // from the panel's section titles and is not translated.
       String locale = user.getUserInfo().getLanguage();

       form.setCategoryList(buildCategoryList(panel));
       form.setAttributeTypeList(buildAttributeTypeList(locale));
       form.setSelectionTypeList(buildSelectionTypeList(locale));
       form.setSelectionModeList(buildSelectionModeList(locale));
   }

   /**
    * Two translated options whose values are the same two string-table entries that
    * buildSelectionTypeList uses, so either field receives one of the same two codes.
    */
   private ArrayList buildSelectionModeList(String locale) {
        String value;
        ArrayList list = new ArrayList(4);

        value = Utilities.translate(StringTable.get(391954), locale);
        list.add(new OptionBean(value, StringTable.get(485786)));

        value = Utilities.translate(StringTable.get(391916), locale);
        list.add(new OptionBean(value, StringTable.get(485796)));

        return list;
   }

   private ArrayList buildSelectionTypeList(String locale) {
       String value;
       ArrayList list = new ArrayList(4);

       value = Utilities.translate(StringTable.get(392027), locale);
       list.add(new OptionBean(value, StringTable.get(485786)));

       value = Utilities.translate(StringTable.get(391990), locale);
       list.add(new OptionBean(value, StringTable.get(485796)));

       return list;
   }

   /**
    * Option values are section indexes as strings. For example, the third section gets "2", which
    * categoryPos carries back to getSection.
    */
   private ArrayList buildCategoryList(Panel panel) {
       final int count = panel.sectionCount();
       ArrayList list = new ArrayList(count);

       for (int i = 0;  i < count; i++) {
           Section section = panel.getSection(i);
           list.add(new OptionBean(section.getTitle(), i + ""));
       }

      return list;
   }

   /**
    * Seven translated type options in a fixed order; the chosen value is stored in attributeType.
    */
   private ArrayList buildAttributeTypeList(String locale) {
       String value;
       ArrayList list = new ArrayList(4);

       value = Utilities.translate(StringTable.get(391699), locale);
       list.add(new OptionBean(value, StringTable.get(485786)));

       value = Utilities.translate(StringTable.get(391641), locale);
       list.add(new OptionBean(value, StringTable.get(485788)));

       value = Utilities.translate(StringTable.get(391759), locale);
       list.add(new OptionBean(value, StringTable.get(485790)));

       value = Utilities.translate(StringTable.get(391784), locale);
       list.add(new OptionBean(value, StringTable.get(485792)));

       value = Utilities.translate(StringTable.get(391808), locale);
       list.add(new OptionBean(value, StringTable.get(149827)));

       value = Utilities.translate(StringTable.get(391729), locale);
       list.add(new OptionBean(value, StringTable.get(485794)));

       value = Utilities.translate(StringTable.get(391670), locale);
       list.add(new OptionBean(value, StringTable.get(485796)));

      return list;
   }

   /**
    * Splits items on the string-table delimiter, trims each token and skips empty ones. A token
    * with the separator after its first character is split into text before it and trimmed code
    * after it. Otherwise the whole token is both text and code. Example with a separator of ":":
    * "Red : r" gives text "Red " and code "r", while ":x" keeps ":x" as both, because index 0 is
    * not above 0.
    */
   private void parseSelectionItems(Choice choice, String items, String separator) {
      StringTokenizer st = new StringTokenizer(items, StringTable.get(68806));

      while (st.hasMoreTokens()) {
         String token = st.nextToken().trim();

         if (!token.equals("")) {
            final int index = token.indexOf(separator);
            String text = token;
            String code = token;

            if (index > 0) {
               text = token.substring(0, index);
               code = token.substring(index + separator.length()).trim();
            }

            Label option = new Label();
            option.setText(text);
            option.setCode(code);

            choice.addOption(option);
         }
      }
   }

   /**
    * Builds the text that parseSelectionItems reads. Options are joined with the same delimiter.
    * Each one is written as its text alone when Utilities.equalOrEmpty holds for text and code,
    * and otherwise as text, separator and code. Example with separator ":": options (Red, r) and
    * (Blue, Blue) give "Red:r", then the delimiter, then "Blue".
    */
   private String joinSelectionItems(Choice choice, String separator) {
      final int count = choice.getOptionCount();
      final StringBuffer sb = new StringBuffer();

      for (int i = 0; i < count; i++) {
         Label option = choice.getOption(i);

         if (i > 0) {
            sb.append(StringTable.get(68806));
         }

         String text = option.getText();
         String code = option.getCode();

         if (Utilities.equalOrEmpty(text, code)) {
            sb.append(text);
         } else {
            sb.append(text).append(separator).append(code);
         }
      }

      return sb.toString();
   }


   // Validate form fields
   //-------------------------------------------------------------------------
    private ActionMessages validateForm(PanelAttributeForm form) {
        ActionMessages messages = new ActionMessages();
        int type = form.getAttributeType();

        // Validate name
        //
        if (Utilities.isNullOrEmpty(form.getAttributeName())) {
            addReversedMessage(messages, StringTable.get(485723),
                StringTable.get(485757));
        }

        // Validate selection items
        //
        if (type == 2) {
            final String items = form.getSelectionItems();
            final StringTokenizer st = new StringTokenizer(items, StringTable.get(68806));
         final String separator = SystemGlobals.getLicenseFileName();

            while (st.hasMoreTokens()) {
                String token = st.nextToken().trim();

                if (!token.equals("")) {
                    final int index = token.indexOf(separator);
                  String text = token;
                  String code = token;

                    if (index > 0) {
                        text = token.substring(0, index);
                        code = token.substring(index + separator.length()).trim();
                    }

                    // Text and code are each limited to MAX_ID_LENGTH characters. The first token
                    // over the limit, for example a 256-character text, returns at once, so at
                    // most one length message is reported.
                    if (text.length() > MAX_ID_LENGTH) {
                        addPropertyArrayMessage(messages, StringTable.get(280244),
                            new String[] {text, StringTable.get(280268)},
                            StringTable.get(485771));
                     return messages;
                    }

                    if (code.length() > MAX_ID_LENGTH) {
                        addPropertyArrayMessage(messages, StringTable.get(280244),
                            new String[] {code, StringTable.get(280268)},
                            StringTable.get(485771));
                     return messages;
                    }
                }
            }
        }

        return messages;
    }


   // Copy form fields into the choice
   //-------------------------------------------------------------------------
    private void populateChoice(PanelAttributeForm form, Choice choice) {
       // This is the inverse of the mapping in viewEdit.
       choice.setLabel(form.getAttributeName());
       choice.setValue(form.getAttributeLabel());
       choice.setNote(form.getDatePattern());

       final int type = form.getAttributeType();

       choice.setFlags(form.getAttributeType());

       // Other types leave position, max length and options at the fresh Choice's defaults.
       if (type == 2) {
          choice.setPosition(form.getSelectionMode());
          choice.setMaxLength(form.getSelectionType());
          parseSelectionItems(choice, form.getSelectionItems(), SystemGlobals.getLicenseFileName());
       }
   }


}
