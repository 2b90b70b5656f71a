/*
 * Lets an admin view and edit the display settings of a single report element: its element-level
 * size and label attributes, plus separate bar chart and pie chart attribute maps. execute runs
 * the feature, permission, report-access and survey-restriction checks, copies report and survey
 * identifiers into the ReportElementAttributesForm, and then defers to the superclass. Each
 * handler reloads the report through ReportManager.getReport using the report id held in the form,
 * selects an element by position, changes it, and rebuilds the page through populateForm and
 * populateSuperForm. Chart attribute names coming from the page carry a two-character prefix that
 * selects the bar chart or pie chart map.
 */
package com.bridalix.survey.view.admin.report;

import app.errors.DataAccessException;

import strings.StringTable;

import com.bridalix.survey.business.PermissionChecker;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.report.ReportContext;
import com.bridalix.survey.business.report.ReportElement;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.AttributeMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminAction;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminRequestHelper;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.util.LabelValueBean;

/**
 * Inherits its forwarding, logging-prefix, error and return-link helpers from AdminAction; the
 * handlers below depend on the form that execute has already filled with report and survey ids.
 */
public class ReportElementAttributesAction extends AdminAction
{
  
  private static final String reportElementAttributesName = "reportElementAttributes";

  private static final String reportElementChartAttributesName = "reportElementChartAttributes";


  /**
   * Checks run in a fixed order, and the first one that fails returns: feature flag, then user
   * permission, then access to the report, then survey restriction. Only after all four pass does
   * the form receive ids and control move to the superclass.
   */
  public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    User user = AdminRequestHelper.getUser(request);
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    // The feature check comes before anything reads the form or loads a report, so a disabled
    // feature never touches report data.
    if (!SystemGlobals.isFeatureEnabled(1)) {
      return forwardFeatureDisabled(mapping, request, response, (AdminActionForm)form);
    }

    if (!PermissionChecker.hasPermission(user, 11)) {
        // A user without the permission is logged with the user prefix and sent to the
        // no-permission forward; no report is loaded.
        logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496995)).toString());
        return forwardNoPermission(mapping, request, response, aForm);      
    }
    
    // The request parameter is read first, and the form's stored report id is passed as the
    // default, so a form that already holds an id keeps working when the parameter is absent.
    long aReportId =
        Util.getRequestLongValue(request, StringTable.get(421944), aForm.getReportId());
    ReportContext aReport = 
          ReportManager.getReport(user, aReportId, 0);
    // The survey id comes from the loaded report rather than from the request, so the access and
    // restriction checks below always apply to the report's own survey.
    long surveyId = aReport.getSurveyId();
    Survey survey = SurveyManager.getSurvey(user, surveyId);
    String surveyName = survey.getName();
    
    // The report must be loaded before this check, because the check needs the survey id taken
    // from it.
    if (!ReportManager.hasAccess(user, aReportId, surveyId, 2)) {      
      logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(486176)).append(aReport.getStackTrace()).append(StringTable.get(402120)).append(aReportId).append(StringTable.get(372663)).append(surveyName).append(StringTable.get(417351)).append(surveyId).append(StringTable.get(402126)).toString());
      return forwardNoPermission(mapping, request, response, aForm);      
    }
    
    // A restricted survey leads to the switch-survey forward instead of the no-permission one, so
    // the user is asked to pick a survey instead of being refused.
    if (AdminRequestHelper.isSurveyRestricted(user, survey)) {
      logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(497036)).append(aReport.getStackTrace()).append(StringTable.get(402120)).append(aReportId).append(StringTable.get(497059)).append(surveyName).append(StringTable.get(497071)).append(surveyId).append(StringTable.get(497078)).toString());
      return forwardSwitchSurvey(mapping, request, response, aForm);      
    }
    
    // Later handlers read the report id and survey id only from the form, so these values must be
    // set here, before the superclass takes over.
    aForm.setReportId(aReport.getReportId());
    aForm.setReportName(aReport.getStackTrace());
    aForm.setSurveyName(aReport.getStackTrace());
    aForm.setSurveyName(survey.getName());
    aForm.setSurveyId(survey.getSurveyId());
    
    return super.execute(mapping, form, request, response);
      
  }
  
  
  /**
   * Shows the attribute editor for one element. The element is picked by the position parameter in
   * the request; for example, a position of 2 loads element 2 of the report and stores 2 and that
   * element's id in the form, so that later save and delete requests address the same element.
   */
  public ActionForward viewEditReportChartAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    User user = AdminRequestHelper.getUser(request);
    // When the request has no position parameter, the default of 0 selects the element at position
    // 0.
    int elementPos = Util.getRequestIntValue(request, StringTable.get(486777), 0);
      
    ReportElement element =
          ReportManager.getReport(user, aForm.getReportId(), 0).getElement(elementPos);
    aForm.setElementPos(elementPos);
    aForm.setElementId(element.getReportElementId());
    // populateForm can change the element: if the element has no element attributes it restores
    // the factory ones before copying values into the form.
    populateForm(aForm, user, element);        
    aForm.setResourceName(element.getName());
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496936)).append(aForm.getReportName()).append(StringTable.get(402120)).append(aForm.getReportId()).append(StringTable.get(496663)).append(elementPos).append(StringTable.get(489184)).append(aForm.getSurveyId()).toString());
    // Passing -1 takes the branch in populateSuperForm that sets the return link and the resource
    // selection label, which uses the resource name set just above.
    populateSuperForm(mapping, aForm, request, response, -1);
    return forwardTo(mapping, request, StringTable.get(496859));

  }

  
  /**
   * Adds a chart attribute, or replaces one of the same name, using the name and value the user
   * entered. An empty name skips the change and only redisplays the page. The change is made on
   * the element object returned by getReport; this handler itself makes no save call.
   */
  public ActionForward addAndUpdateAttribute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    User user = AdminRequestHelper.getUser(request);
    String newAttrName = aForm.getNewAttributeName();
    String newAttrValue = aForm.getNewAttributeValue();    
    int elementPos = Util.getRequestIntValue(request, StringTable.get(486777), 0);
    ReportElement element =
          ReportManager.getReport(user, aForm.getReportId(), 0).getElement(elementPos);
    aForm.setElementPos(elementPos);
    aForm.setElementId(element.getReportElementId());
    // A name that does not start with the bar chart prefix always goes to the pie chart map, so
    // any unknown prefix is treated as pie chart. A non-empty name shorter than two characters
    // makes substring(2) throw.
    if (!Utilities.isNullOrEmpty(newAttrName)) {
      // the first two characters are the chart type prefix
      if (newAttrName.startsWith(StringTable.get(191959))) {
        element.setBarchartAttribute(newAttrName.substring(2), newAttrValue);
      } else {
        element.setPiechartAttribute(newAttrName.substring(2), newAttrValue);        
    }
      // The name is reset to the value of the first entry that getChartAttributes builds, so the
      // redisplayed selector goes back to its first entry; the value field is cleared.
      aForm.setNewAttributeName(StringTable.get(418978));
      aForm.setNewAttributeValue("");
    }
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496883)).append(aForm.getReportName()).append(StringTable.get(402120)).append(aForm.getReportId()).append(StringTable.get(496663)).append(elementPos).append(StringTable.get(489184)).append(aForm.getSurveyId()).toString());
    // The form is rebuilt after the change so that the bar and pie option lists show the value
    // just added.
    populateForm(aForm, user, element);        
    populateSuperForm(mapping, aForm, request, response, -1);
    return forwardTo(mapping, request, StringTable.get(496859));
  }

  
  /**
   * Replaces the element's attributes with factory settings and redisplays them. Since the restore
   * runs before populateForm, the form shows the restored values, not the previous ones.
   */
  public ActionForward getFactorySettings(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    User user = AdminRequestHelper.getUser(request);
    int elementPos = Util.getRequestIntValue(request, StringTable.get(486777), 0);
    ReportElement element =
          ReportManager.getReport(user, aForm.getReportId(), 0).getElement(elementPos);
    aForm.setElementPos(elementPos);
    aForm.setElementId(element.getReportElementId());
    element.restoreFactoryAttributes();
    populateForm(aForm, user, element);
    aForm.setResourceName(element.getName());
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496804)).append(aForm.getReportName()).append(StringTable.get(402120)).append(aForm.getReportId()).append(StringTable.get(496663)).append(elementPos).append(StringTable.get(489184)).append(aForm.getSurveyId()).toString());
    populateSuperForm(mapping, aForm, request, response, -1);
    return forwardTo(mapping, request, StringTable.get(496859));
  }

  
  /**
   * Unlike the view handlers, this reads the element position from the form and not from the
   * request, so it relies on an earlier view having stored the position there.
   */
  public ActionForward deleteAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    User user = AdminRequestHelper.getUser(request);      
    
    int elementPos = aForm.getElementPos();
    long reportId = aForm.getReportId();   
    // The names to delete come from the request's checked attribute values; when none are checked,
    // nothing is removed.
    removeRequestedAttributes(request,
        ReportManager.getReport(user, aForm.getReportId(), 0).getElement(elementPos));    
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496684)).append(aForm.getReportName()).append(StringTable.get(402120)).append(aForm.getReportId()).append(StringTable.get(496663)).append(elementPos).append(StringTable.get(489184)).append(aForm.getSurveyId()).toString());
    // The three pairs carry a method value, the report id and the element position, so the
    // forwarded request can find the same report element again.
    String[][] parameters = new String[][]
    {
        { StringTable.get(263704), StringTable.get(496747) },
        { StringTable.get(421944), reportId + "" },
        { StringTable.get(486777), elementPos + "" },
    };
    return forwardWithParameters(mapping, request, StringTable.get(496777), parameters);
  }
  

  /**
   * Validates the three numeric fields. On success it removes the checked chart attributes, writes
   * the element attributes from the form, optionally stores everything as the user's defaults,
   * calls removeElementRecord on the report context, and forwards with parameters. When validation
   * fails, none of these steps run.
   */
  public ActionForward saveReportElementAttributes(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    User user = AdminRequestHelper.getUser(request);      
    
    int elementPos = aForm.getElementPos();
    long reportId = aForm.getReportId();
    
    // Validation runs before the report is loaded, but both are needed on the error path, which
    // redisplays the element from its stored values.
    ActionMessages messages = validateForm(aForm);
    ReportContext rContext = ReportManager.getReport(user, aForm.getReportId(), 0);
    ReportElement rElement = rContext.getElement(elementPos);
    // On field errors the screen is shown again with the messages and the element's stored values;
    // nothing is removed, set or saved.
    if (hasErrors(messages)) {
      populateForm(aForm, user, rElement);
      populateSuperForm(mapping, aForm, request, response, -1);
      return findForwardWithMessages(mapping, request, StringTable.get(496859), null, messages);
    }
    // Removal affects only the bar and pie chart maps, while setElementAttributes writes only the
    // element map, so these two steps do not overwrite each other's changes.
    removeRequestedAttributes(request, rElement);
    setElementAttributes(request, aForm, rElement);
    // Defaults are copied only when the save-as-default box is set, and the copy happens after
    // this request's removals and settings, so the stored defaults reflect the edited element.
    if (aForm.getSaveAsDefault()) {
      saveAsDefaultAttributes(user, rElement);
    }
    rContext.removeElementRecord(rElement);
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496608)).append(aForm.getReportName()).append(StringTable.get(402120)).append(aForm.getReportId()).append(StringTable.get(496663)).append(elementPos).append(StringTable.get(489184)).append(aForm.getSurveyId()).toString());
    String[][] parameters = new String[][]
    {
        { StringTable.get(263704), StringTable.get(486872) },
        { StringTable.get(421944), reportId + "" },
        { StringTable.get(421944), reportId + "" },
    };
    return forwardWithParameters(mapping, request, StringTable.get(486890), parameters);
  }
  
  
  /**
   * Merges the element's three attribute maps into a single flat map, stores it as the user's
   * default chart attributes, and persists the user through UserManager.updateUser, which can
   * throw DataAccessException. Element attributes keep their plain names, while chart attributes
   * get their chart type prefix added. Keys are written in the order element, bar, pie, so if two
   * keys are equal the later put replaces the earlier one.
   */
  private void saveAsDefaultAttributes(User user, 
      ReportElement element) throws DataAccessException 
  {
    HashMap attrMap = new HashMap();
    AttributeMap elementAttrsMap = element.getElementAttributes();
    AttributeMap barchartAttrMap = element.getBarchartAttributes();
    AttributeMap piechartAttrMap = element.getPiechartAttributes();
    for (String elementAttrName : (Set<String>)elementAttrsMap.getNames()) {
      String elementAttrValue = elementAttrsMap.getValue(elementAttrName);
      attrMap.put(new String(elementAttrName), new String(elementAttrValue));
    }
    // chart attributes are stored with their chart type prefix
    for (String barchartAttrName : (Set<String>)barchartAttrMap.getNames()) {
      String barchartAttrValue = barchartAttrMap.getValue(barchartAttrName);
      // This uses the same bar chart prefix that addAndUpdateAttribute and
      // removeRequestedAttributes test and strip, so a stored name such as the prefix followed by
      // a chart attribute name matches the form those handlers accept.
      attrMap.put(new StringBuffer().append(StringTable.get(191959)).append(barchartAttrName).toString(), new String(barchartAttrValue));
    }
    for (String piechartAttrName : (Set<String>)piechartAttrMap.getNames()) {
      String attrValue = piechartAttrMap.getValue(piechartAttrName);
      attrMap.put(new StringBuffer().append(StringTable.get(191962)).append(piechartAttrName).toString(), new String(attrValue));
    }    
    // The map replaces the user's default chart attributes as a whole; nothing is merged with
    // defaults stored earlier.
    user.getUserInfo().setDefaultChartAttributes(attrMap);
    UserManager.updateUser(user);
    logger.info(new StringBuffer().append(getUserLogPrefix(user)).append(StringTable.get(496542)).toString());
  }
  
  
  /**
   * Width, height and label length each have to be non-empty and parse as an int; a field that
   * fails adds exactly one error under its own key. For example, "400" and "-5" pass, but " 400",
   * "12.5" and "3000000000" fail, because Integer.parseInt rejects spaces, decimals and values
   * beyond the int range. Because all three fields are checked, up to three errors can be returned
   * together.
   */
  private ActionMessages validateForm(ReportElementAttributesForm aForm)
  {
    ActionMessages errors = new ActionMessages();
    String chartWidth = aForm.getChartWidth();
    String chartHeight = aForm.getChartHeight();
    String labelMaxLength = aForm.getLabelMaxLength();
    if (Utilities.isNullOrEmpty(chartWidth)) {
      addError(errors, StringTable.get(496359), StringTable.get(496405));
    } else {
      // Only the parse result matters here; the parsed number is thrown away, and the original
      // string is what setElementAttributes stores later.
      try {
        Integer.parseInt(chartWidth);
      } catch (Exception e) {
        addError(errors, StringTable.get(496359), StringTable.get(496405));
      }
    }
    if (Utilities.isNullOrEmpty(chartHeight)) {
      addError(errors, StringTable.get(496416), StringTable.get(496463));
    } else {
      try {
        Integer.parseInt(chartHeight);
      } catch (Exception e) {
        addError(errors, StringTable.get(496416), StringTable.get(496463));
      }
    }
    if (Utilities.isNullOrEmpty(labelMaxLength)) {
      addError(errors, StringTable.get(496475), StringTable.get(496527));
    } else {
      try {
        Integer.parseInt(labelMaxLength);
      } catch (Exception e) {
        addError(errors, StringTable.get(496475), StringTable.get(496527));
      }
    }
    return errors;
  }
  

  /**
   * Writes the validated form strings into the element map as they are, so a value such as "-5"
   * that passed validation is stored without change.
   */
  private void setElementAttributes(HttpServletRequest request,
      ReportElementAttributesForm aForm, ReportElement element)
  {
    element.setElementAttribute(StringTable.get(191719), aForm.getChartHeight());
    element.setElementAttribute(StringTable.get(191739), aForm.getChartWidth());
    element.setElementAttribute(StringTable.get(191758), aForm.getLabelMaxLength());
    // Appending the boolean to the empty string produces the text "true" or "false".
    element.setElementAttribute(StringTable.get(362911), new StringBuffer().append("").append(aForm.getShowRatioValues()).toString());
  }

  
  /**
   * Deletes each chart attribute whose prefixed name appears among the request's multi-valued
   * checkbox parameter. A missing parameter gives null, which leaves the element as it is.
   */
  private void removeRequestedAttributes(HttpServletRequest request,
      ReportElement element)
  {
    String[] allAttrNames =
        request.getParameterValues(StringTable.get(496339));
    if (allAttrNames != null) {
      for (int i = 0; i < allAttrNames.length; i++) {
        // The prefix is removed before the map is chosen, because the maps store names without it;
        // a value without the bar chart prefix is removed from the pie chart map.
        String attrName = allAttrNames[i].substring(2);
        if (allAttrNames[i].startsWith(StringTable.get(191959))) {
          element.removeBarchartAttribute(attrName);
        } else {
          element.removePiechartAttribute(attrName);
        }
      }
    }            
  }


  /**
   * Copies the element's stored attributes into the form and builds the three option lists in the
   * form's user language. Because the factory restore runs first, an element with no element
   * attributes has them restored before anything is read.
   */
  private void populateForm(ReportElementAttributesForm aForm, User user, ReportElement element)
  {
    String language = aForm.getUserLanguage();
    
    if ((element.getElementAttributes() == null) || 
        (element.getElementAttributes().size() <= 0)) {
      element.restoreFactoryAttributes();      
    }
    aForm.setChartHeight(element.getElementAttribute(StringTable.get(191719)));
    aForm.setChartWidth(element.getElementAttribute(StringTable.get(191739)));
    aForm.setLabelMaxLength(element.getElementAttribute(StringTable.get(191758)));
    // The checkbox is true only if the stored value exactly matches the string that
    // isAttributeTrue compares against; a missing attribute gives false.
    aForm.setShowRatioValues(isAttributeTrue(element, StringTable.get(362911)));
    
    // The chart attribute catalogue depends only on the language, not on the element, so every
    // element gets the same list.
    aForm.setChartAttributes(getChartAttributes(aForm.getUserLanguage()));      
    aForm.setBarchartAttributes(getBarchartAttributes(element.getBarchartAttributes(), language));
    aForm.setPiechartAttributes(getPiechartAttributes(element.getPiechartAttributes(), language));
  }
  
  
  /**
   * Lists the element's bar chart attributes in a fixed, grouped order for display. A null or
   * empty map gives an empty list. Otherwise each group starts with a localized header bean whose
   * value is fixed, followed by one bean for each listed name that has a non-empty value. Headers
   * are added even when their group ends up empty, and names in the map that this list does not
   * mention never appear.
   */
  private ArrayList getBarchartAttributes(AttributeMap mapping, String language)
  { 
    ArrayList<LabelValueBean> options = new ArrayList<LabelValueBean>();
    if ((mapping != null) && (mapping.size() > 0)) {
      
      // A map holding a value for just one listed name produces four beans: the three group
      // headers plus that one attribute.
      String label = Utilities.getLocalizedText(StringTable.get(493181), language);
      options.add(new LabelValueBean(label, StringTable.get(496180)));
      addOption(mapping, options, StringTable.get(191780));
      addOption(mapping, options, StringTable.get(191789));
      addOption(mapping, options, StringTable.get(354145));
      addOption(mapping, options, StringTable.get(354158));
      addOption(mapping, options, StringTable.get(191856));
      addOption(mapping, options, StringTable.get(354043));
      addOption(mapping, options, StringTable.get(358344));
      addOption(mapping, options, StringTable.get(191843));
      addOption(mapping, options, StringTable.get(354070));
      
      label = Utilities.getLocalizedText(StringTable.get(496196), language);
      options.add(new LabelValueBean(label, StringTable.get(496234)));
      addOption(mapping, options, StringTable.get(191872));
      addOption(mapping, options, StringTable.get(354088));
      addOption(mapping, options, StringTable.get(354182));
      addOption(mapping, options, StringTable.get(353977));
      addOption(mapping, options, StringTable.get(496246));
     
      label = Utilities.getLocalizedText(StringTable.get(494088), language);
      options.add(new LabelValueBean(label, StringTable.get(496259)));
      addOption(mapping, options, StringTable.get(359648));
      addOption(mapping, options, StringTable.get(128396));
      addOption(mapping, options, StringTable.get(106047));
      addOption(mapping, options, StringTable.get(191800));
      addOption(mapping, options, StringTable.get(352465));
      addOption(mapping, options, StringTable.get(191812));
      addOption(mapping, options, StringTable.get(191905));
      addOption(mapping, options, StringTable.get(191905));
      addOption(mapping, options, StringTable.get(359410));
      addOption(mapping, options, StringTable.get(191914));
      addOption(mapping, options, StringTable.get(496293));
      addOption(mapping, options, StringTable.get(352310));
      addOption(mapping, options, StringTable.get(352344));
      addOption(mapping, options, StringTable.get(352380));
      addOption(mapping, options, StringTable.get(496324));
            
      addOption(mapping, options, StringTable.get(355169));
      addOption(mapping, options, StringTable.get(352683));
      addOption(mapping, options, StringTable.get(352733));
      addOption(mapping, options, StringTable.get(352714));
      addOption(mapping, options, StringTable.get(352774));
      addOption(mapping, options, StringTable.get(352790));
      addOption(mapping, options, StringTable.get(352810));
      addOption(mapping, options, StringTable.get(354217));
      addOption(mapping, options, StringTable.get(354206));
    }    
    return options;
  }
  
  
  /**
   * Follows the same header-then-options scheme as getBarchartAttributes, with its own set of
   * names; a null or empty map gives an empty list, and names not listed here are never shown.
   */
  private ArrayList getPiechartAttributes(AttributeMap mapping, String language)
  {
    ArrayList<LabelValueBean> options = new ArrayList<LabelValueBean>();
    if ((mapping != null) && (mapping.size() > 0)) {
      
      String label = Utilities.getLocalizedText(StringTable.get(493181), language);
      options.add(new LabelValueBean(label, StringTable.get(496180)));
      addOption(mapping, options, StringTable.get(191780));
      addOption(mapping, options, StringTable.get(191889));
      addOption(mapping, options, StringTable.get(191895));
      addOption(mapping, options, StringTable.get(358549));
      addOption(mapping, options, StringTable.get(358566));
      
      label = Utilities.getLocalizedText(StringTable.get(496196), language);
      options.add(new LabelValueBean(label, StringTable.get(496234)));
      addOption(mapping, options, StringTable.get(191872));
      addOption(mapping, options, StringTable.get(496246));
      
      label = Utilities.getLocalizedText(StringTable.get(494088), language);
      options.add(new LabelValueBean(label, StringTable.get(496259)));
      addOption(mapping, options, StringTable.get(359648));
      addOption(mapping, options, StringTable.get(106047));
      addOption(mapping, options, StringTable.get(128396));
      addOption(mapping, options, StringTable.get(191905));
      addOption(mapping, options, StringTable.get(359410));
      addOption(mapping, options, StringTable.get(191914));
      addOption(mapping, options, StringTable.get(191943));
      addOption(mapping, options, StringTable.get(354307));
      addOption(mapping, options, StringTable.get(496278));
      addOption(mapping, options, StringTable.get(354244));
      addOption(mapping, options, StringTable.get(496293));
      addOption(mapping, options, StringTable.get(354325));
      addOption(mapping, options, StringTable.get(352310));
      addOption(mapping, options, StringTable.get(352344));
      addOption(mapping, options, StringTable.get(352380));
      addOption(mapping, options, StringTable.get(353271));
      addOption(mapping, options, StringTable.get(496307));
      
      
      addOption(mapping, options, StringTable.get(354206));
    }    
    return options;
  }
  
  
  // Adds the attribute as an option only when it has a value
  private void addOption(AttributeMap attributes, ArrayList options, String name)
  {
    String value = attributes.getValue(name);
    if (!Utilities.isNullOrEmpty(value)) {
      options.add(new LabelValueBean(value, name));
    }
  }
      

  
  /**
   * Builds the catalogue of attribute choices for the selector as OptionBean label and value
   * pairs, with labels localized into the given language. Pairs with an empty value act as section
   * headers or spacers; the rest carry attribute names to submit. The catalogue has two parts,
   * each introduced by a localized title placed between fixed strings, and then split into groups
   * whose headers have a fixed suffix added.
   */
  private ArrayList getChartAttributes(String language)
  {
    ArrayList<OptionBean> options = new ArrayList<OptionBean>();
    
    // The value of this first entry is also what addAndUpdateAttribute puts back into the new-name
    // field, so after an add the selector returns to this entry.
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493091), language), StringTable.get(418978)));
    options.add(new OptionBean("",""));

    options.add(new OptionBean(new StringBuffer().append(StringTable.get(493135)).append(Utilities.getLocalizedText(StringTable.get(493141), language)).append(StringTable.get(493175)).toString(),""));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(493181), language)).append(StringTable.get(1953)).toString(),""));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493222), language), StringTable.get(493260)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493271), language), StringTable.get(493308)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493318), language), StringTable.get(493360)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493375), language), StringTable.get(493420)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493438), language), StringTable.get(493475)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493485), language), StringTable.get(493528)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493544), language), StringTable.get(493589)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493607), language), StringTable.get(493645)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493656), language), StringTable.get(493694)));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(493705), language)).append(StringTable.get(1953)).toString(),""));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493742), language), StringTable.get(493782)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493795), language), StringTable.get(493840)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493858), language), StringTable.get(493903)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493921), language), StringTable.get(493963)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493978), language), StringTable.get(494020)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494035), language), StringTable.get(494075)));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(494088), language)).append(StringTable.get(1953)).toString(),""));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494133), language), StringTable.get(494173)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494186), language), StringTable.get(494225)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494237), language), StringTable.get(494271)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494278), language), StringTable.get(494319)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494333), language), StringTable.get(494376)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494392), language), StringTable.get(494434)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494449), language), StringTable.get(494487)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494498), language), StringTable.get(494542)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494559), language), StringTable.get(494599)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494612), language), StringTable.get(494655)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494671), language), StringTable.get(494716)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494734), language), StringTable.get(494780)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494799), language), StringTable.get(494846)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494866), language), StringTable.get(494910)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494927), language), StringTable.get(494962)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494970), language), StringTable.get(495014)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495031), language), StringTable.get(495080)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495102), language), StringTable.get(495150)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495171), language), StringTable.get(495216)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495234), language), StringTable.get(495283)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495305), language), StringTable.get(495355)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495378), language), StringTable.get(495426)));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(new StringBuffer().append(StringTable.get(493135)).append(Utilities.getLocalizedText(StringTable.get(495447), language)).append(StringTable.get(493175)).toString(),""));
    options.add(new OptionBean("",""));
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(493181), language)).append(StringTable.get(1953)).toString(),""));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493222), language), StringTable.get(495481)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495492), language), StringTable.get(495527)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495535), language), StringTable.get(495570)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495578), language), StringTable.get(495624)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495643), language), StringTable.get(495692)));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(493705), language), ""));
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(493742), language)).append(StringTable.get(1953)).toString(), StringTable.get(495714)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495727), language), StringTable.get(495772)));
    options.add(new OptionBean("",""));
    
    options.add(new OptionBean(new StringBuffer().append(Utilities.getLocalizedText(StringTable.get(494088), language)).append(StringTable.get(1953)).toString(),""));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494133), language), StringTable.get(495787)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494186), language), StringTable.get(495800)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494237), language), StringTable.get(495812)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494449), language), StringTable.get(495819)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494498), language), StringTable.get(495830)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494559), language), StringTable.get(495847)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495860), language), StringTable.get(495905)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(495923), language), StringTable.get(495967)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494612), language), StringTable.get(495984)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494734), language), StringTable.get(496000)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494799), language), StringTable.get(496019)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(496039), language), StringTable.get(496084)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(496102), language), StringTable.get(496148)));
    options.add(new OptionBean(Utilities.getLocalizedText(StringTable.get(494035), language), StringTable.get(496167)));
    return options;
  }


  /**
   * Fills the survey and report information that the page layout needs, using ids that are already
   * in the form; this is why execute has to set them first. Only the -1 case does more, setting a
   * return link with the survey and report ids and the resource selection label; any other value
   * adds nothing. Every call in this class passes -1.
   */
  protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
      HttpServletRequest request, HttpServletResponse response, int submitButtonPressed)
      throws Exception
  {
    ReportElementAttributesForm aForm = (ReportElementAttributesForm)form;
    long surveyId = aForm.getSurveyId();
    long reportId = aForm.getReportId();
    populateSurveyInfo(mapping, form, request, surveyId);
    populateReportInfo(mapping, form, request, reportId, 8);
    switch (submitButtonPressed) {
      case -1:
        String [][] requestParameters = new String[][] {
          { StringTable.get(-21723), surveyId + "" },
          { StringTable.get(421944), reportId + "" }
        };
        setReturnLink(mapping, form, request, StringTable.get(493039), requestParameters);
        // The resource name comes from the form, so the handlers set it before calling this;
        // addAndUpdateAttribute does not set it and uses whatever value the form already holds.
        setResourceSelection(form, StringTable.get(446263), StringTable.get(493068), aForm.getResourceName());
        break;
      default:        
        break;
    }
  }

  /**
   * Returns true only for an exact, case-sensitive match with the table string; a missing
   * attribute and any other text both give false.
   */
  private boolean isAttributeTrue(ReportElement element, String attrName)
  {
    String attrValue = element.getElementAttribute(attrName);
    if (attrValue != null) {
      return attrValue.equals(StringTable.get(73150));
    } else {
      return false;
    }
  }

}
