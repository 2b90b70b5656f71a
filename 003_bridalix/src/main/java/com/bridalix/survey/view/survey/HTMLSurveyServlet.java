/*
 * Serves survey pages to browsers. Every GET is handled exactly like a POST by doPost. doPost
 * resolves the survey and its language variant from the request, builds the multiple-submission
 * restrictions, and lets a RespondentHandler process the submitted parameters. The handler's
 * status then picks either a redirect or one of the page builders: login, ticket, plugin login,
 * table of contents, question sections, save screen, message, or thank-you page. Each builder
 * fills a StringBuffer inside a shared frame opened by appendPageHeader and closed by
 * appendPageFooter and appendBottomFooter. The two plugin lists are loaded once in the static
 * initializer and shared by all requests, and failures are rendered as an error page or, with no
 * survey, as a standalone fatal page.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.DisplaySurveySaveScreenEvent;
import com.bridalix.survey.event.events.PreSurveyPageEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IReplaceQuestionText;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
import com.bridalix.survey.plugin.interfaces.ISurveyPageText;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
  * Provides access to surveys through a browser.
  */
public final class HTMLSurveyServlet extends HttpServlet {

    /**
     * Compared by exact, case-sensitive equality in isPanelSignupSurvey. A match changes which
     * survey script path is emitted under /admin, and where a finished survey redirects.
     */
    private final static String panelSignupSurveyName = "Panel signup survey";
    /**
     * Redirect target used only when status -7 is reached by the panel signup survey on an /admin
     * servlet path. The nested return URL is already percent-encoded inside the query string, so
     * it must not be encoded again.
     */
    private final static String confirmChangesSavedUrl = "confirm.do?isSimpleLayout=false&confirmMessageKey=global.confirm.changesSaved&confirmType=infoChangesSaved&confirmOkUrl=%2Fadmin%2Fpanelist.do%3Faction%3DviewPanelistList";
	/**
	 * Script tag relative to the servlet root, used for every page that is not the panel signup
	 * survey served under /admin.
	 */
	private final static String surveyScriptTag = "<script language=\"JavaScript\" src=\"include/survey.js?v=7.27\"></script>";
	/**
	 * Same script one directory up, for pages rendered under the /admin path, where relative URLs
	 * resolve one level deeper.
	 */
	private final static String parentSurveyScriptTag = "<script language=\"JavaScript\" src=\"../include/survey.js?v=7.27\"></script>";
	/**
	 * Passed to HTMLSurveyUtils.getQuestionHTML. It has to match the literal name=surveyForm in
	 * the form tags and the document.surveyForm references in the generated scripts.
	 */
	private final static String surveyFormName = "surveyForm";
    
	protected static com.bridalix.survey.util.Logger log = com.bridalix.survey.util.Logger.getLogger("com.bridalix.survey.view.survey.HTMLSurveyServlet");
	  
    /**
     * Limits the messages in getValidationMessageHtml. Matrix-cell, display-value and other-value
     * messages stop once the count reaches this. The general and numeric messages that come first
     * are added without checking it.
     */
    private final static int MAX_VALIDATION_MESSAGES = 5;
    /**
     * Bit index into the survey's getPreventMethods BitSet. Bits 1 and 2 are named here, and bit
     * 3, which asks for the invitation restriction, is read as a literal in
     * createSubmissionPreventers.
     */
    private final static int PREVENT_BY_IP_ADDRESS = 1; 
    private final static int PREVENT_BY_COOKIE = 2; 
    
    /**
     * Holds only the first installed plugin of this interface. It stays null when none is
     * installed, and getQuestionHTML then leaves the question HTML unchanged.
     */
    private static IReplaceQuestionText replaceQuestionTextPlugin = null;
    /**
     * Every page-text plugin found at class load. getSectionsHtml asks each one for extra text
     * under the heading of each unfiltered section other than section 1.
     */
    private static ArrayList surveyPageTextPlugins = null;
    
    static {
        // Runs once when the class is loaded; neither plugin field is reassigned anywhere else, so
        // plugins looked up here serve every later request.
        log.debug("HTMLSurveyServlet.static: start");
        // Look up the replace question text plugin, if one is installed.
        ArrayList plugins = PluginManager.getPluginsByInterface(IReplaceQuestionText.class.getName());
        // Guards against a null list, an empty list and a null first entry before casting, so a
        // missing plugin simply leaves the field null.
        if (plugins != null && plugins.size() > 0 && plugins.get(0) != null) {
            log.debug("HTMLSurveyServlet.static: replaceQuestionTextPlugin was found");
            replaceQuestionTextPlugin = (IReplaceQuestionText) plugins.get(0);
        }
  
        // Stored as returned; getSectionsHtml calls size() on this list for each section it
        // renders.
        surveyPageTextPlugins = PluginManager.getPluginsByInterface(ISurveyPageText.class.getName());
    }
    
  /**
    * Handles the HTTP POST requests to the servlet.
    */
  public void doPost(HttpServletRequest req, HttpServletResponse res)  {
    if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost() start");
    // Headers must be set before anything is written to the body, so the cache and content headers
    // come first.
    setNoCacheHeaders(res);
    res.setHeader("Keep-Alive", "timeout=10, max=10");
    // The character encoding comes from system settings, so the HTML and the form data posted back
    // from it use the same charset.
    res.setContentType("text/html; charset="+SystemGlobals.getCharacterEncoding());
		
    // Add Content-Security-Policy headers for scripts and styles, if configured
    String scriptCSP = SystemGlobals.getStringProperty("bridalix.survey.scriptContentSecurityPolicy", null);
    if (scriptCSP != null) {
        res.addHeader("Content-Security-Policy", scriptCSP);
    }
    String styleCSP = SystemGlobals.getStringProperty("bridalix.survey.styleContentSecurityPolicy", null);
    if (styleCSP != null) {
        res.addHeader("Content-Security-Policy", styleCSP);
    }
    // The request locale is used only to localise error messages in the catch blocks below.
    Locale locale = req.getLocale();
    SurveyProxy mainSurveyProxy = null;
    SurveyProxy surveyProxy = null;
    RespondentHandler respondentHandler = null;
    // The raw parameter map is shared by the RespondentInvite and by RespondentHandler.handle, so
    // both see the same submitted values.
    Map parameterMap = req.getParameterMap();
    // Both r and i default to 0. An invite id of 0 keeps createSubmissionPreventers from adding
    // the invitation restriction, which needs a positive id.
    long r = Util.getRequestLongValue(req, "r", 0);
    long inviteId = Util.getRequestLongValue(req, "i", 0);
    // Created before the try block with no survey, so both catch blocks can pass it to the error
    // page even when the survey lookup fails. The survey is attached once it is known.
    RespondentInvite respondentInvite = new RespondentInvite(null, r, parameterMap, inviteId);
    try {
        String surveyCustomId = req.getParameter("s");
        // langs, the name of the language dropdown in getSectionsHtml, takes precedence over lang.
        // lang is read only when langs is absent.
        String langs = req.getParameter("langs");
        if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost(): 'langs' parameter value: " + langs);
        if (langs == null) {
            langs = req.getParameter("lang");
            if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost(): 'lang' parameter value: " + langs);
        }
        // The main survey is found by custom id with no language. If it is missing, the thrown
        // SurveyException carries a message id that the catch block turns into a localised
        // message.
        mainSurveyProxy = HTMLSurveyUtils.findSurvey(surveyCustomId, null);
        if (mainSurveyProxy == null) {
            throw new SurveyException("HTMLRespondentHandler.doPost(): Survey not found", "survey.surveyNotFound");
        }
    
        // With no language requested, surveyProxy stays null and falls back to the main survey
        // below. Otherwise the language variant is looked up, and the main survey is used if that
        // variant is not found.
        if(langs == null) {
            langs = mainSurveyProxy.getLanguageCode();
            if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost(): mainSurveyProxy.getLanguageCode(): " + langs);
        } else {
            surveyProxy = HTMLSurveyUtils.findSurvey(surveyCustomId, langs);
        }
        if (surveyProxy == null) {
            surveyProxy = mainSurveyProxy;
        }
        // Submission preventers and the invite use the language variant, while handle, the events
        // and the redirect use the main survey.
        respondentInvite.setSurvey(surveyProxy);

        // Built from the language variant's settings: an empty list when it allows multiple
        // submissions, otherwise one restriction per enabled method.
        ArrayList multSubmissionPreventers = createSubmissionPreventers(req, res, surveyProxy, inviteId);
        
        // The survey link always uses the main survey's id and custom id, even when a language
        // variant is displayed.
        String surveyLink = Util.getSurveyUrl(req, mainSurveyProxy.getSurveyId(), mainSurveyProxy.getCustomId());
        if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost(): getting respondentHandler and calling handle()");
        // Plugin resources are created once per request and shared by the handler, the pre-survey
        // event and, on the save screen, the save-screen event.
        HashMap pluginResources = Util.createPluginResources(req, res);
        CookieData cookieData = new CookieData(req, res);
        // Every setter runs before handle(), the single call that processes the submitted
        // parameters and decides the status read below.
        respondentHandler = new RespondentHandler(langs, surveyLink);
        respondentHandler.setSurveyData(cookieData);
        respondentHandler.setIpAddress(req.getRemoteAddr());
        respondentHandler.setResources(pluginResources);

        // handle() receives the main survey, the full parameter map and the restriction list.
        // Afterwards the handler's status, hidden fields and section range drive everything that
        // follows.
        respondentHandler.handle(mainSurveyProxy, parameterMap, multSubmissionPreventers);
        
        // The early return is skipped whenever p or w is present or the action is
        // previewProfileForm, so those requests still get a page even after output was committed.
        if (res.isCommitted() && Utilities.isNullOrEmpty(req.getParameter("p")) && Utilities.isNullOrEmpty(req.getParameter("w")) &&
                !"previewProfileForm".equalsIgnoreCase(req.getParameter("action"))) {
            // If the response has been committed, for example, respondent quota reached, just return.
            return;
        }
       
        // Custom data is read only after handle has run, and the pre-survey event is sent after
        // it too, so the respondent id is known.
        findCustomDataParameters(respondentHandler, req);

        // Sent once per rendered request with the main survey's id, after custom data has been
        // collected.
        sendPreSurveyPageEvent(mainSurveyProxy, respondentHandler, pluginResources);

        // Check the status of the respondent to see whether to redirect
        // or which page to display.
        if (respondentHandler.getStatus() == -7) {
            if (isPanelSignupSurvey(surveyProxy) && req.getServletPath().startsWith("/admin")) {
                res.sendRedirect(confirmChangesSavedUrl);
            } else {
                res.sendRedirect(HTMLSurveyUtils.getRedirectUrl(HTMLSurveyUtils.getLocalizedCustomText(mainSurveyProxy, respondentInvite), 
                        respondentHandler.getHiddenFields(), surveyCustomId, r));
            }
            
        } else if (respondentHandler.getStatus() == -14) {
        	// Status -14 redirects to the URL the handler supplies, with the same hidden fields,
        	// custom id and r.
        	res.sendRedirect(HTMLSurveyUtils.getRedirectUrl(respondentHandler.getSurveyUrl(), respondentHandler.getHiddenFields(), surveyCustomId, r));
        
        // Otherwise display next page or same page with error message if neccessary.
        } else {
        	
            // Returns the page as an HTML string.
            String html = getPageHTML(req, mainSurveyProxy, langs, pluginResources, respondentHandler, respondentInvite);
            PrintWriter out = res.getWriter();
            out.print(html);

        }
        
    } catch (SurveyException e) {
        // A message id, when present, replaces the raw exception text with a message localised for
        // the request locale. The language-variant survey is passed on, and it is still null if
        // the failure happened before it was assigned, which makes sendErrorPage write the fatal
        // page.
        String message = e.getMessage();
        if (e.getMessageId() != null) {
            message = Utilities.getMessage(e.getMessageId(), locale.toString());
        }
        sendErrorPage(req, res, surveyProxy, respondentHandler, message, respondentInvite, locale);
        
    } catch (Exception ex) {
       // Any other exception is logged and shown as the generic localised error, framed with the
       // main survey if that was found.
       Utilities.logException(null, ex, "HTMLSurveyServlet.doPost()");
       sendErrorPage(req, res, mainSurveyProxy, respondentHandler, Utilities.getMessage("survey.errorOccurred", locale.toString()), respondentInvite, locale);
    }
    if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.doPost() end.");
  }
  
  /**
    * Handles the HTTP GET requests to the servlet.
    */
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    // GET shares all POST handling, so survey links carrying query parameters behave the same as
    // form posts.
    doPost(req, res);
  }
   
  /**
   * Builds a PreSurveyPageEvent with the main survey id, the plugin resources and the respondent
   * id known after handle(), then sends it through the event bus keyed by that survey id.
   */
  private void sendPreSurveyPageEvent(SurveyProxy surveyProxy, RespondentHandler respondentHandler, HashMap pluginResources) {
      //======================================================================
      // Send PreSurveyPage event.
      //======================================================================
      PreSurveyPageEvent preSurveyPageEvent = new PreSurveyPageEvent(null);
      preSurveyPageEvent.setSurveyId(surveyProxy.getSurveyId());
      preSurveyPageEvent.setResources(pluginResources); 
      preSurveyPageEvent.setRespondentId(respondentHandler.getRespondentId());
      EventBusManager.instance().send(preSurveyPageEvent, 0, 
              0, surveyProxy.getSurveyId());
  }
  
  /**
    * Sets headers in the servlet response to prevent caching according to HTTP/1.1,
    * HTTP/1.0 and Netscape proxy servers.
    */
  private void setNoCacheHeaders(HttpServletResponse res) {
    // A fixed date in the past makes any cached copy already expired for HTTP/1.0 caches.
    res.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
    res.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
    // addHeader, not setHeader, so this second Cache-Control value is kept alongside the first
    // instead of replacing it.
    res.addHeader("Cache-Control", "post-check=0, pre-check=0");
    res.setHeader("Pragma", "no-cache");
  }

  /**
   * Returns an empty list when the survey allows multiple submissions. Otherwise it adds one
   * restriction per enabled method. For example, bit 1 with IP checks disabled gives only a cookie
   * restriction, and bits 1 and 2 with IP checks enabled give an IP and a cookie restriction.
   */
  private ArrayList createSubmissionPreventers(HttpServletRequest req, HttpServletResponse res, 
          SurveyProxy surveyProxy, long inviteId) {
      ArrayList multSubmissionPreventers = new ArrayList();
     if(!surveyProxy.getMultipleSubmissions()){
          BitSet preventMethods = surveyProxy.getPreventMethods();
          // A system-wide switch: when true, the IP method is not applied, and the cookie method
          // is used in its place below.
          boolean disableIPcheck =  Utilities.isTrue(SystemGlobals.getProperty("bridalix.survey.disableIPcheck"));
          if(preventMethods.get(PREVENT_BY_IP_ADDRESS) && !disableIPcheck){
              multSubmissionPreventers.add(new IpMultipleRestriction(req.getRemoteAddr()));
          }
          // Cookie restriction when bit 2 is set, or when bit 1 asked for IP checks but they are
          // disabled system-wide.
          if(preventMethods.get(PREVENT_BY_COOKIE) || (preventMethods.get(PREVENT_BY_IP_ADDRESS) && disableIPcheck)){
              multSubmissionPreventers.add(new CookieMultipleRestriction(req, res));
          }
          // The invitation restriction needs both bit 3 and a positive invite id, so requests
          // without an i parameter never get it.
          if(preventMethods.get(3) && inviteId > 0){
              multSubmissionPreventers.add(new InvitationMultipleRestriction(inviteId));
          }
     }
     
      return multSubmissionPreventers;
  }

  //---------------------------------------------------------------------------
  // MAIN    
  //---------------------------------------------------------------------------

  /**
    * Returns the HTML for the page that should be displayed depending on
    * the respondent's status.
    */
  private String getPageHTML(HttpServletRequest req, SurveyProxy surveyProxy, String lang, HashMap pluginResources, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {
    if (log.isDebugEnabled()) {
      log.debug("HTMLSurveyServlet.getPageHTML(): getting page HTML");
      log.debug("HTMLSurveyServlet.getPageHTML(): fromSection = "+respondentHandler.getFromSection()+", toSection = "+respondentHandler.getToSection());
    }
   
    // Maps each handler status to a page builder. getLoginHtml receives type 2 for the password
    // form and type 1 for the id-and-key form.
    switch (respondentHandler.getStatus()) {
      case -1: // password login
          return getLoginHtml(req, surveyProxy, respondentHandler, respondentInvite, 2);
      case -2: // id and key login
          return getLoginHtml(req, surveyProxy, respondentHandler, respondentInvite, 1);
      case -3: // ticket login
    	  return getTicketLoginHtml(req, surveyProxy, respondentHandler, respondentInvite);
      case -9: // plugin login
    	  return getPluginLoginHtml(req, surveyProxy, respondentHandler, pluginResources, respondentInvite);
      case -13: // table of contents
          return getTableOfContentsHtml(surveyProxy, lang, respondentHandler.getRespondent(), req, respondentHandler, respondentInvite);
      case -5: // save screen
          return getSaveScreenHtml(surveyProxy, lang, respondentHandler, respondentHandler.getEncryptedKey(), respondentHandler.getInviteeEmail(), respondentInvite, pluginResources);
      case -6: // save confirmation
          return getSaveConfirmationHtml(req, surveyProxy, respondentHandler, respondentInvite);
      case -10: // preview saved
          return getMessagePageHtml(req, surveyProxy, respondentHandler, respondentInvite, Utilities.getMessage("survey.preview.saveMessage", lang));
      case -11: // preview restart
          // The restart message takes the preview link as a parameter, so the localised text wraps
          // a clickable anchor whose label is also localised.
          String previewRestartLabel = Utilities.getMessage("survey.preview.restartLabel", lang);
		  String previewSurveyUrl = Util.getPreviewSurveyURL(req, surveyProxy, lang);
          return getMessagePageHtml(req, surveyProxy, respondentHandler, respondentInvite, 
                  Utilities.getMessage("survey.preview.restart", "<a href=\""+previewSurveyUrl+"\">"+previewRestartLabel+"</a>", lang));
      case -12: // invalid request
          return getMessagePageHtml(req, surveyProxy, respondentHandler, respondentInvite, Utilities.getMessage("survey.invalidRequest", lang));
      case -4: // question pages
    	  return getSectionsHtml(surveyProxy, lang, respondentHandler.getRespondent(), req, respondentHandler, respondentInvite);
      case -8: // thank you page
    	  return getThankYouHtml(req, surveyProxy, respondentHandler, respondentInvite);
      default:
          // An unrecognised status yields an empty string, which doPost writes as an empty body.
          return "";
    }
    
  }
  
  //---------------------------------------------------------------------------
  // PAGES
  //---------------------------------------------------------------------------
  
  // Constructs the table of contents.
  private String getTableOfContentsHtml(SurveyProxy surveyProxy, String lang, Respondent respondent, 
		  HttpServletRequest req, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {

	// Falls back to the main survey when no variant exists for the language. Titles and links then
	// come from whichever proxy was chosen.
	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    StringBuffer html = new StringBuffer(5120);
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
	// Script tags are chosen from the main survey, because isPanelSignupSurvey compares the main
	// survey's name.
	getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);
    html.append("<tr><td>");
    html.append("<table width=\"100%\" cellpadding=0 cellspacing=0 border=0>");
    html.append("<tr><td class=tableOfContentsHeading>");
    html.append(Utilities.getMessage("global.tableOfContents", lang));
    html.append("</td></tr>");
    ArrayList sections = langSurveyProxy.getSurveySections();
    // One link per section, numbered from 1 to match getSectionAt. Each title is piped for the
    // invite, and each URL has HTML tags stripped before going into the href.
    for (int i = 0; i < sections.size(); i++) {
       	SurveySection section = (SurveySection) sections.get(i);
       	int section_no = i + 1;
       	String sectionTitle = PipingProcessor.processPiping(respondentInvite, section.getTitlePiping());
       	String sectionLink = getSectionUrl(req, langSurveyProxy, section, section_no, respondentHandler.getHiddenFields());
       	html.append("<tr><td>");
       	html.append("<a class=\"tableOfContentsLink\" href=\"").append(Util.removeHTMLTags(sectionLink)).append("\">");
       	html.append(sectionTitle);
       	html.append("</a>");
       	html.append("</td></tr>");
    }
    html.append("</table></td></tr>\n");
  
    // Closing order matters: appendPageFooter closes the sections table opened by
    // appendPageHeader, and appendBottomFooter closes the outer table and div before
    // HTMLSurveyUtils adds the page end.
    appendPageFooter(html, 1);
    html.append("&nbsp;");
    appendBottomFooter(html);
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
    return html.toString();
  }
  
  /**
   * Starts from the survey URL and copies the current hidden fields except fromS, toS and any
   * field beginning with section, so the current page position is not carried into the link. It
   * then adds fromS and toS describing the page before the target section.
   */
  private String getSectionUrl(HttpServletRequest req, SurveyProxy surveyProxy, SurveySection section, int sectionNumber, HashMap hiddenFields) {
      StringBuffer sectionUrl = new StringBuffer(Util.getSurveyUrl(req, surveyProxy.getSurveyId(), surveyProxy.getCustomId()));
      
      for (Iterator i = hiddenFields.keySet().iterator(); i.hasNext();) {
          String name = (String) i.next();
          String value = (String) hiddenFields.get(name);
          if (name.equals("fromS") || name.equals("toS") || name.startsWith("section")) continue;
          Util.addUrlParameter(sectionUrl, name, value, false);
      }
      if (sectionNumber > 1) {
    	  // Section 1 gets no position parameters. For a later section, toS is one less than
    	  // findPreviousPageStart's result for the target, and fromS is that call's result for
    	  // toS. For example, if the calls return 4 for section 4 and 2 for section 3, the link
    	  // carries fromS=2 and toS=3.
    	  int from_sNumber = PageNavigator.findPreviousPageStart(surveyProxy, sectionNumber) - 1;
    	  // A negative toS adds no position parameters at all.
    	  if (from_sNumber >= 0) {
    		  int fromSNumber = PageNavigator.findPreviousPageStart(surveyProxy, from_sNumber);
    		  Util.addUrlParameter(sectionUrl, "fromS", ""+fromSNumber, false);
    		  Util.addUrlParameter(sectionUrl, "toS", ""+from_sNumber, false);
    	  }
      }
      return sectionUrl.toString();
 }
  
  // Constructs the Thank You page.
  private String getThankYouHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {
	HashMap hiddenFields = respondentHandler.getHiddenFields();
	// The language comes from the handler's hidden fields, not from the request, so it matches
	// what the respondent was answering in.
	String lang = (String) hiddenFields.get("lang");
	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    Respondent respondent = respondentHandler.getRespondent();
    StringBuffer html = new StringBuffer(10240);
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    getScriptTags(req, surveyProxy, html, respondentHandler);
    // When redirectAfter is 2, the form posts back with redirectNowTo=true and the encoded
    // language, so the finish button below triggers the redirect. Otherwise the form has no action
    // or method.
    if (langSurveyProxy.getRedirectAfter() == 2) {
        html.append("<form  name=surveyForm method=post autocomplete=off action=").append(Util.getSurveyServletMapping()).append(">");
    	html.append("<input type=hidden name=redirectNowTo autocomplete=off value=true>");
    	html.append("<input type=hidden name=lang autocomplete=off value=").append(Util.htmlEncode(lang)).append(">");
    } else {
        html.append("<form  name=surveyForm autocomplete=off>");
    }
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);
    html.append("<tr><td class=thankYouNote>");
    // An HTML comment marker tells the two outcomes apart in the page source without showing
    // anything to the respondent: the quota marker when the handler reports isReady, the completed
    // marker otherwise.
    String statusMarker = respondentHandler.isReady() ? "RESP_QUOTA_FULL" : "RESP_COMPLETED";
    html.append("<!-- ").append(statusMarker).append(" -->");
    // A respondent-specific thank-you note takes precedence and is inserted as is. The survey's
    // piped thank-you text gets its line breaks converted to HTML.
    if (respondent != null && respondent.getThankYouNote() != null) {
    	html.append(respondent.getThankYouNote());
    } else {
        html.append(Util.displayLineBreaks(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getThankYouPiping())));
    }
      
    html.append("</td></tr>\n");

    appendPageFooter(html, 1);

    html.append("&nbsp;");
    // A finish control appears only when redirect type is 0 and redirectAfter is 2: an image link
    // if a finish image is set, otherwise a submit button with the encoded, piped label.
    if (langSurveyProxy.getRedirectType() == 0 && 
        langSurveyProxy.getRedirectAfter() == 2) {
        String finishImageLink = langSurveyProxy.getFinishImage();
        if (finishImageLink != null && !finishImageLink.equals("")) {
            // The link calls submitForm() and returns false, so the browser never follows the
            // placeholder href.
            html.append("<a href=\"submit\" onClick=\"javascript:submitForm();return false\"><img src=");
            html.append(finishImageLink).append(" border=0></a>");
        } else {
        	html.append("<input class=button type=submit value=\"");
        	html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getFinishButtonTextPiping()))).append("\">");
        }
    }

    appendBottomFooter(html);
    // Hidden fields are written after the frame is closed but before the page end, keeping them
    // inside the form opened above.
    html.append(getHiddenInputsHtml(langSurveyProxy, hiddenFields));
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);

    return html.toString();
  }
  
  /**
   * Opens a div sized to the survey's form width, an outer table with corner cells and the title,
   * and an inner sections table that stays open. Callers must close it with appendPageFooter and
   * then appendBottomFooter. A survey with a CSS URL gets the styled page class; otherwise a plain
   * table with cellspacing 4 is used.
   */
  private void appendPageHeader(SurveyProxy langSurveyProxy, RespondentInvite respondentInvite,
		  int numberOfColumns, StringBuffer html) {
      html.append("<div id='page-div' style='width: ").append(langSurveyProxy.getFormWidth()).append("px'>");
    html.append(!Utilities.isNullOrEmpty(langSurveyProxy.getCSS_URL()) ? "<table class=page border=0 cellspacing=0 width='100%'>" : "<table border=0 cellspacing=4 width='100%'>");
    html.append("<tr><td class=topLeftCorner></td>");
    appendSurveyTitle(langSurveyProxy, respondentInvite, numberOfColumns, html);
    html.append("<td class=topRightCorner></td></tr>");
    html.append("<tr><td class=leftSide></td><td class=sections>");
    html.append("<table class=sections border=0 cellspacing=0 width=\"100%\">");
  }
  
  private void appendPageFooter(StringBuffer html, int numberOfColumns) {
    // Closes the inner sections table and its row, then opens the right-aligned buttons cell. That
    // cell stays open so callers can append buttons before appendBottomFooter.
    html.append("</table></td><td class=rightSide></td></tr>");
    html.append("<tr><td class=bottomLeftCorner></td><td align=right class=buttons>");
  }
  
  private void appendBottomFooter(StringBuffer html) {
    // Closes the buttons cell, the outer table and the div opened by appendPageHeader.
    html.append("</td><td class=bottomRightCorner></td></tr></table></div>");
  }
   
  // Constructs the Page HTML for all pages in the current request.
  private String getSectionsHtml(SurveyProxy surveyProxy, String lang, Respondent respondent, 
		  HttpServletRequest req, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {
    try {
      SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
      if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
      // html receives the page. scripts collects each question's client-side check, but only under
      // validation type 2. textAcc accumulates extra script text emitted after checkFields. One
      // KeyIdRegistry is shared by all questions on the page.
      StringBuffer html = new StringBuffer(20 * 1024);
      StringBuffer scripts = new StringBuffer();
      TextAccumulator textAcc = new TextAccumulator();

      int numberOfColumns = langSurveyProxy.getColumnCount();
      HashMap hiddenFields = respondentHandler.getHiddenFields();
      // If the previous submission failed validation, every question on this page is rendered with
      // its validation messages (invalidEntry is !isValid).
      boolean isValid = respondentHandler.isValid();
      int fromSection = respondentHandler.getFromSection();
      int toSection = respondentHandler.getToSection();
      KeyIdRegistry keyIdRegistry = new KeyIdRegistry();
   
      html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
      getScriptTags(req, surveyProxy, html, respondentHandler);
      
      // The onsubmit event is used by the panel signup survey.
            if (langSurveyProxy.getValidationType() == 2) {
                html.append("<form method=post name=surveyForm aria-labelledby=\"surveyPageTitle\" autocomplete=off onsubmit=\"if(checkFields(document.surveyForm)){onSubmitPanelSignupSurvey(); return allowSubmit();}return false;\" ");
          } else {
                html.append("<form method=post name=surveyForm aria-labelledby=\"surveyPageTitle\" autocomplete=off onsubmit=\"onSubmitPanelSignupSurvey(); return allowSubmit()\" ");
      }
      html.append(" action=").append(Util.getSurveyServletMapping()).append(">");
      html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));

      html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 3, respondentInvite));
      html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 5, respondentInvite));
      
      appendPageHeader(langSurveyProxy, respondentInvite, numberOfColumns, html);

      // The switch type is read from the main survey, so every language variant shares it.
      if ( surveyProxy.getLanguageSwitchType() == 2 ) {
            // If this page is in multiple languages and the language switch type is "dropdown box",
            // display a dropdown menu containing the languages
            String actual_lang = lang;
            // Without a request language, the main survey's language marks the selected option.
            if (actual_lang == null) actual_lang = surveyProxy.getLanguageCode();
            java.util.ArrayList languageList = surveyProxy.getSurveyLanguages();
            // The dropdown appears only when the survey has at least two languages.
            if ( languageList != null && languageList.size() > 1 ) {
               html.append("<TR><TD align=center class=\"langSelector\" colspan=");
               html.append(numberOfColumns).append(">");
               // Changing the selection sets the form field ac to lang and submits immediately.
               // The select's name langs is the parameter doPost reads first.
               html.append("<select name=langs class=\"langSelector\" onChange=\"document.surveyForm.ac.value='lang'; document.surveyForm.submit();\">");
               // Option labels are shown in the current page language, e.g. code de appears as
               // German on an English page.
               Locale the_locale = new Locale(actual_lang);
               for(int i = 0; i < languageList.size(); i++)
               {
            		String l = (String) languageList.get(i);
            		
            		// Null codes and codes shorter than two characters are skipped entirely.
            		if ( l != null && l.length() > 1 )
            			{
            			html.append("<option value=\"" + l + "\"");
            			if ( l.equals(actual_lang) )
            				html.append(" selected");
            			java.util.Locale loc = null;
            			
            				// Parses codes by length. Two characters give a language only. Five
            				// characters, such as pt_BR, take characters 0-1 as the language and
            				// 3-4 as the country, skipping the separator. Eight characters also
            				// take 6-7 as the variant. Any other length is passed whole as the
            				// language.
            				if (l.length() == 2)
            					loc = new java.util.Locale(l);
            				else if (l.length() == 5)
            					loc = new java.util.Locale(l.substring(0,2), l.substring(3, 5));
            				else if (l.length() == 8)
            					loc = new java.util.Locale(l.substring(0,2), l.substring(3, 5), l.substring(6, 8));
            				else
            					loc = new java.util.Locale(l);

            				String lDesc = loc.getDisplayName(the_locale);
            				if ( lDesc == null )
            					lDesc = l;

            				html.append(">" + lDesc + "</option>");
            			}
            		
            		} // end for (int i = 0; i < languageList.size(); i++)
               html.append("</select>");
               html.append("</TD></TR>");
               } // end if ( languageList != null && languageList.size() > 1 )
            
            } // end if ( surveyProxy.getLanguageSwitchType() == 2 ) 
      
        // Get the first and last question of the page.
      int firstQuestion  = -1;
      int lastQuestion = -1;	
      int sectionNumber = fromSection;
      int question_id = 1;
      SurveySection section = null;  
      SurveySection lastSection = null;
      int section_text_id = 0;
      if (fromSection > 0) {
         section = langSurveyProxy.getSectionAt(sectionNumber);
         lastSection = langSurveyProxy.getSectionAt(toSection);
         firstQuestion = section.getFromQuestion();
         lastQuestion = lastSection.getToQuestion();
      }
          
      // True only when the page holds at least one question. For example, questions 5 through 8
      // give true, while the -1/-1 defaults give false.
      boolean moreQuestionOnPage = (lastQuestion > 0 && lastQuestion >= firstQuestion) ;
      // Section 1's text at index 0 and its title are printed here, before the introduction. That
      // is why the section loop below skips the heading for section 1. The text index then moves
      // to 1.
      if (sectionNumber == 1) {
        html.append("<tr><td class=spaceBeforeFirstSectionText colspan=").append(numberOfColumns).append("></td></tr>");
        int text_no = 0;
        appendSectionText(html, section, numberOfColumns, text_no, respondentInvite);
        html.append("<tr><td class=spaceAfterFirstSectionText colspan=").append(numberOfColumns).append("></td></tr>");
        appendSectionTitle(html, section, numberOfColumns, respondentInvite);
        section_text_id++;
      }
      // The introduction appears only on a page starting at section 1. If that section is marked
      // as the intro section, sectionNumber advances to 2 so its questions are not listed, though
      // its text and title were already printed above.
      if (fromSection == 1) {
        PipingString introPiping = langSurveyProxy.getIntroPiping();
        if (introPiping != null && !Utilities.isNullOrEmpty(introPiping.toString())) {
          html.append("<tr><td class=spaceBeforeIntro colspan=");
          html.append(numberOfColumns).append("></td></tr>");
          html.append("<tr><td class=introduction align=left colspan=");
          html.append(numberOfColumns).append(">");
          html.append(Util.displayLineBreaks(PipingProcessor.processPiping(respondentInvite, introPiping)));
          html.append("</td></tr>");
        }
        if (section.isIntroSection()) {
          // Don't display this as the first section as there is a separate intro for this.
          sectionNumber++;
        }
      }
      // Build question HTML beginning with NEXT section and ending with TO section.
      if (moreQuestionOnPage)
        html.append("<tr><td class=beforeFirstQuestion colspan=").append(numberOfColumns).append("></td></tr>");
      // Renders every section from sectionNumber up to toSection. The loop does not run at all
      // when sectionNumber is 0 or less.
      while (sectionNumber > 0 && sectionNumber <= toSection) {
        section = langSurveyProxy.getSectionAt(sectionNumber);
        // A filtered-out section gets no heading text, title or plugin text. Its question loop
        // below still runs over whatever order the handler returns for it.
        boolean filteredOut = respondentHandler.isFilteredOut(section, respondent);
        if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.getSectionsScreen() section " + sectionNumber  + ", filtered out = " + filteredOut);
   
        if (sectionNumber != 1
                && !filteredOut
           ) {
          // Each later section starts its text index at 0 for the heading text, then moves to 1
          // after the title.
          section_text_id = 0;
          html.append("<tr><td class=spaceBeforeFirstSectionText colspan=").append(numberOfColumns).append("></td></tr>");
          appendSectionText(html, section, numberOfColumns, section_text_id, respondentInvite);
          html.append("<tr><td class=spaceAfterFirstSectionText colspan=").append(numberOfColumns).append("></td></tr>");
          appendSectionTitle(html, section, numberOfColumns, respondentInvite);
          section_text_id++;
          
          // Each page-text plugin is asked with the survey id, the section's first question and
          // the respondent id. Non-empty results go into a full-width row, inserted as HTML.
          for (int i = 0; i < surveyPageTextPlugins.size(); i++) {
            ISurveyPageText surveyPageTextPlugin = (ISurveyPageText) surveyPageTextPlugins.get(i);
            String surveyPageText = surveyPageTextPlugin.getPageText(langSurveyProxy.getSurveyId(), section.getFromQuestion(), respondent.getRespondentId());
            if (!Utilities.isNullOrEmpty(surveyPageText)) {
                html.append("<tr><td colspan=").append(numberOfColumns).append(">");
                html.append(surveyPageText);
                html.append("</td></tr>");
            }
          }
        }
        
        // The handler supplies the question numbers for the section in display order, which may
        // differ from their numbering.
        int[] questions_order = respondentHandler.getSectionQuestionOrder(sectionNumber);
   		try {
    		// The visible question counter starts at one more than the visible, unfiltered
    		// questions before this section. For example, a section starting at question 6 with
    		// questions 2 and 4 hidden or filtered counts 3 earlier questions and starts at 4.
    		question_id = getRespondedQuestionCount(langSurveyProxy, respondent, section.getFromQuestion()) + 1;
    	} catch(PersistenceException pe) {
    		throw new SurveyException(pe.getMessage());
    	}
							
        // Integer percentage per column: one column gives 100, three give 33 each, and the
        // remainder is dropped.
        int numberOfCells = 100 / numberOfColumns;
        
        // q counts questions placed so far, starting at 1. Each outer iteration fills one table
        // row, because the column loop also advances i.
        int q = 1;
        int prevTextNo = -1;
      // Display questions
      	for(int i = 0; i < questions_order.length; i++) {
          	html.append("<tr><td class=spaceBeforeSectionText colspan=").append(numberOfColumns).append("></td></tr>");
          	try {
          		// Picks the section text shown before this row, where -1 means none. prevTextNo
          		// remembers the last index shown so the same text is not printed twice.
          		section_text_id = findNextSectionTextIndex(langSurveyProxy, section, section_text_id, questions_order, i, prevTextNo);
          		if (section_text_id != -1) prevTextNo = section_text_id;
          	} catch(PersistenceException e) {
          		throw new SurveyException(e.getMessage());
          	}
      		appendSectionText(html, section, numberOfColumns, section_text_id, respondentInvite);
            
     		boolean sectionTextDisplayed = false;
     		// With a reordered section of at least two questions, the first row also shows the
     		// text tied to the first displayed question's position. For example, in a section of
     		// questions 10 to 14 whose order starts with 12, that is text index 3.
     		if (i == 0 && questions_order[0] != section.getFromQuestion() && 1 < questions_order.length) {
            	sectionTextDisplayed = appendSectionText(html, section, numberOfColumns, (questions_order[0] - section.getFromQuestion() + 1), respondentInvite) || sectionTextDisplayed;
                if (sectionTextDisplayed) {
                  // A spacer row follows that text, and then a new row is opened.
                  html.append("<tr><td class=spaceAfterSectionText colspan=").append(numberOfColumns).append("></td></tr>");
                  html.append("<tr>");
                }
     		}
     		
     		boolean visibleQuestionDisplayed = false;
     		int j = 1;
     		try {
				// Each column places questions_order[i], and i advances only while more columns
				// and questions remain. With 2 columns and 3 questions, row 1 places order[0] and
				// order[1], the outer i++ moves to 2, and row 2 places order[2], leaving q at 4.
				for(j = 1; j <= numberOfColumns && q <= questions_order.length; j++) {
					int no = questions_order[i]; 

					html.append("<td valign=top class=question width=\"").append(numberOfCells).append("%\">");
					// The question number in the survey and the displayed counter are passed
					// separately. Validation messages are included when the previous submission
					// was invalid.
					String questionHtml = getQuestionHTML(req, langSurveyProxy, respondent, no, question_id, !isValid, scripts, textAcc, respondentInvite, keyIdRegistry, lang);
					Question question = langSurveyProxy.getQuestionAt(no);
					// Disable question only if no display parameter is passed
					if (!Utilities.isNullOrEmpty(question.getAttribute("disabledForPanelist"))) {
						String displayParam = req.getParameter("a");
						if (Utilities.isNullOrEmpty(displayParam) || !displayParam.equals("1")) {
							questionHtml = questionHtml.replaceAll("place=\"for_disabled\"","disabled style=\"background:#eee;\"");
						}
					}

					// The drilldown mapping comes from the main survey. A question whose
					// panelAttributeName appears as mapTo:'name' in it has its questionTbl hidden
					// inline, so the script can reveal it later.
					String paneAttrDrillMapping = surveyProxy.getAttribute("panelAttributeDrilldownMapping");
					String panelAttributeName = question.getAttribute("panelAttributeName");
					// Drilldown questions are hidden on page load
					if (!Utilities.isNullOrEmpty(paneAttrDrillMapping) && paneAttrDrillMapping.contains("mapTo:'"+panelAttributeName+"'")) {
						questionHtml = questionHtml.replaceAll("class=questionTbl", "class=questionTbl style='display:none;'");
					}

					html.append(questionHtml);
					html.append("</td>");
					// Hidden questions neither advance the visible counter nor count as a visible
					// question for the spacer decision below.
					if (!langSurveyProxy.getQuestionAt(no).getHiddenQuestion()) {
						question_id++;
						visibleQuestionDisplayed = true;
					}
					q++;
					if (j < numberOfColumns && q <= questions_order.length) i++;
				}
			} catch (PersistenceException e) {
				throw new SurveyException(e.getMessage());
			}
     		if (j <= numberOfColumns && q == questions_order.length) {
     			html.append("<td colspan=").append(numberOfColumns - j);
     			html.append("><br></td>");
     		}
     		html.append("</tr>");
     		// After the section's last question, the text at index getQuestionCount, the text that
     		// follows the final question, is appended.
     		if (i == questions_order.length - 1) {
     			section_text_id = section.getQuestionCount();
     			appendSectionText(html, section, numberOfColumns, section_text_id, respondentInvite);
     		}
     		// A spacer row goes between rows only when questions remain and the row just built
     		// showed at least one visible question.
     		if (q <= questions_order.length && visibleQuestionDisplayed) {
            	html.append("<tr><td class=betweenQuestions colspan=");
            	html.append(langSurveyProxy.getColumnCount()).append("></td></tr>");
     		}
     		
     	} // End: all questions in a specific section.
        
        
        sectionNumber++;
        
      } // End: all selected section of the page.
        
        html.append("<tr><td class=afterLastQuestion colspan=").append(numberOfColumns).append("></td></tr>");
        boolean isProgressBar= false;
        appendPageFooter(html, numberOfColumns);
        // Don't display progressbar for intro survey
        if (section != null && !section.isIntroSection() && langSurveyProxy.getProgressBar()) {
        	isProgressBar = true;
        	// A nested table puts the progress bar at 30% on the left and the buttons on the
        	// right. It is closed after the buttons are appended.
        	html.append("<table border=0 cellspacing=0 cellpadding=0 width=\"100%\"><tr>");
        	html.append("<td align=left class=progressBar width=\"30%\">");
        	html.append(HTMLSurveyUtils.getProgressBar(lastSection.getToQuestion(), langSurveyProxy.getQuestionCount(), langSurveyProxy.getProgressBarText()));
        	html.append("</td><td align=right class='buttons-only'>");
        }
        // Don't display back and save buttons for intro section
        if (section != null && !section.isIntroSection()) {
            // Back appears only on pages after the first section, and Save only outside the intro
            // section, subject to each button's own survey flag.
            if (fromSection > 1) {
            	html.append(getBackButtonHtml(langSurveyProxy, respondentInvite));
            }
            html.append(getSaveButtonHtml(langSurveyProxy, respondentInvite));
        }
       
        // The page counts as last when it ends at the final section, unless redirectAfter is 2.
        // The branch check below can also mark a page as last.
        boolean isLastSection = (toSection == langSurveyProxy.getSurveySectionCount() && langSurveyProxy.getRedirectAfter() != 2);
        boolean isFirstSection = fromSection == 1;
        // With branches, the page is the last one when no unfiltered question follows it
        if (!isFirstSection && !isLastSection && surveyProxy.getBranchList().size() > 0 && langSurveyProxy.getRedirectAfter() != 2 && respondent.getNextUnfilteredFrom(section.getToQuestion()) < 0)
        	isLastSection = true;
        
        // A page that is both first and last gets Finish. A first page gets Start, a last page
        // gets Finish, and any other page gets Next. All of them set ac to next.
        if (isLastSection && isFirstSection) {
        	html.append(getFinishButtonHtml(langSurveyProxy, respondentInvite));
        } else if (isFirstSection) {
            html.append(getStartButtonHtml(langSurveyProxy, respondentInvite));
        } else if (isLastSection) {
            html.append(getFinishButtonHtml(langSurveyProxy, respondentInvite));
        } else {
        	html.append(getNextButtonHtml(langSurveyProxy, respondentInvite));
        }
        if (isProgressBar)
    		html.append("</td></tr></table>");
     
        appendBottomFooter(html);
        html.append(getHiddenInputsHtml(langSurveyProxy, hiddenFields));
        HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
        // Choice-filter data is written after the page footer so it covers questions from every
        // section, together with the options already checked on earlier pages.
        appendChoiceFilterScript(langSurveyProxy, respondent, html, fromSection);

        // Scripts come last, after the form markup. addEvents() runs immediately and walks
        // document.surveyForm.elements, so the elements must already exist.
        appendScripts(langSurveyProxy, html, scripts, textAcc, firstQuestion, lastQuestion, respondent);
        return html.toString();

    } catch(SurveyException se) {
    	// SurveyExceptions from the helpers pass through unchanged to doPost, which turns them
    	// into the error page.
    	throw se;
    }
  }

  /**
   * Collects every question's multChoiceFilterData JSON, tags each entry with its question number
   * under q, and writes three script variables. These are the filter array, the options already
   * checked before this page, and the survey's hideFilteredOptions attribute.
   */
  private void appendChoiceFilterScript(SurveyProxy surveyProxy, Respondent respondent, StringBuffer scriptBuffer, int fromSectionNo) {
	  JSONArray array = new JSONArray();
	  JSONObject obj = new JSONObject();
	  try {
		  for(int i=1 ; i<=surveyProxy.getQuestionCount(); i++) {
			  Question q = surveyProxy.getQuestionAt(i);
			  String multipleChoiceFlterStr = q.getAttribute("multChoiceFilterData");
			  if (Utilities.isNullOrEmpty(multipleChoiceFlterStr))
				  continue;
			  
			  JSONParser jsonParser = new JSONParser();
			  // A fresh parser per question. A non-object JSON value fails the cast instead of
			  // being skipped.
			  JSONObject filterObj = (JSONObject) jsonParser.parse(multipleChoiceFlterStr);
			  if (filterObj !=null) {
				  filterObj.put("q", i);
				  JSONArray filt = (JSONArray)filterObj.get("filt");
			      array.add(filterObj);
		      }
		  }
	  } catch (ParseException e) {
		  // Filter data that cannot be parsed stops collecting further filters.
	  } catch (PersistenceException e) {
		// On a persistence failure the filters collected so far are still written; only later
		// questions are lost.
		log.warn("HTMLSurveyServlet.getChoiceFilterJS(): "+Utilities.getStackTraceAsString(e));
	  }
	  obj.put("data", array);	
	  // Find all the checked options for the previous questions
	  StringBuffer checkedOptStr = new StringBuffer();
	  // Earlier answers are read only when at least one filter exists, so surveys without filters
	  // skip the response loads.
	  if (array.size() > 0) {
		  // Only questions before this page's first section count. For example, if section 3
		  // starts at question 11, questions 1 to 10 are scanned.
		  int lastQuestionNo = surveyProxy.getSectionAt(fromSectionNo).getFromQuestion()-1;
		  for(int q=1; q<=lastQuestionNo; q++) {
			  if (respondent != null && respondent.hasResponse(q)) {
				  try {
				  	Response response = respondent.loadResponse(q, surveyProxy);
				  	if (response != null && response instanceof MultipleResponse) {
				  		MultipleResponse mwResponse = (MultipleResponse) response;
				  		for(int oN=0; oN<mwResponse.getOptionCount(); oN++) {
				  			boolean checked = mwResponse.getOptionValue(oN);
				  			if (checked) {
				  				// Each checked option adds a space-terminated token. Options 0 and
				  				// 2 of question 3 give "q3multiple_0 q3multiple_2 ".
				  				checkedOptStr.append("q"+q+"multiple_"+oN+" ");
				  			}
				  		}
				  	}
				  	
				  } catch (ResponseException e) {
				    log.warn("HTMLSurveyServlet.getChoiceFilterJS(): "+Utilities.getStackTraceAsString(e));
				  }
			  }
		  }
	  }
	  scriptBuffer.append("\n<script>");
	  scriptBuffer.append("\nvar multChoiceFilterData = " + obj.toString() + ";");
	  scriptBuffer.append("\nvar checkedOptStr = '" + checkedOptStr.toString() + "';");
	  // String concatenation writes the text null if the attribute value is null.
	  scriptBuffer.append("\nvar hideFilteredOptions = '" + surveyProxy.getAttribute("hideFilteredOptions") + "';");
	  scriptBuffer.append("\n</script>");
  }
  
  /**
   * Also called with a null request and a null survey from the error pages. A null request counts
   * as non-admin, so the jQuery tags are written, and a null survey gets the plain survey script.
   */
  public static void getScriptTags(HttpServletRequest request, SurveyProxy surveyProxy, StringBuffer html, RespondentHandler respondentHandler) {
	  boolean fromAdmin = (request != null && request.getServletPath().startsWith("/admin"));
	  if (!fromAdmin) {
		  	html.append("<script type=\"text/javascript\" src=\"include/jquery/js/jquery-3.5.1.min.js\"></script>");
		    html.append("<script type=\"text/javascript\" src=\"include/jquery/js/jquery-ui.min.js\"></script>");
		    // The upload library is loaded only when the survey has upload questions.
		    if (surveyProxy != null && surveyProxy.hasUploadQuestions()) {
		    	html.append("<script type=\"text/javascript\" src=\"include/filepond/4.28.2/filepond.min.js\"></script>");
		    	html.append("<script type=\"text/javascript\" src=\"include/filepond/4.28.2/filepond.jquery.js\"></script>");
		    	html.append("<script type=\"text/javascript\" src=\"include/filepond/filepond-plugin-file-validate-size.min.js\"></script>");
		    	html.append("<script type='text/javascript'>FilePond.registerPlugin(FilePondPluginFileValidateSize); let fileUploadCounter = 0;</script>");
		    }
		    	
		    // The admin drawing and utility scripts are added only for a test respondent while the
		    // survey's event flag is off.
		    if (respondentHandler != null && respondentHandler.isTestRespondent() && !surveyProxy.isSurveyEventActiveFlag()) {
		    	html.append("<script type='text/javascript' src='admin/include/snap/snap.svg-min.js'></script>");
		    	html.append("<script type='text/javascript' src='admin/include/util.js'></script>");
		    }
	  }
	 
	  // The panel signup survey chooses the script path by servlet location and also receives its
	  // drilldown mapping. Every other survey gets the root-relative script.
	  if (surveyProxy != null && isPanelSignupSurvey(surveyProxy)) {
		  if (fromAdmin) {
		  	html.append(parentSurveyScriptTag);
	    } else {
	    	html.append(surveyScriptTag);
	    }
		  String mappingValue = surveyProxy.getAttribute("panelAttributeDrilldownMapping");
		  if (!Utilities.isNullOrEmpty(mappingValue)) {
		    html.append("<script>");
		    // The mapping attribute is inserted as script source and evaluated, so it must be a
		    // valid script expression.
		    html.append("var attributeDrilldownArray = eval(" + mappingValue + ");");
		    html.append("</script>");
		  }
	  } else {
		  html.append(surveyScriptTag);
	  }
  }
  
  /**
   * Random order: the first row gets text 1, and a later question that is not the section's first
   * gets its offset plus one, e.g. question 13 in a section starting at 10 gives 4. Fixed order:
   * it walks back from the question's index to the nearest non-empty text, returning -1 if that
   * text was just shown. Every other case returns -1.
   */
  private int findNextSectionTextIndex(SurveyProxy surveyProxy, SurveySection section, int text_id, 
		  int[] questions_order, int i, int prevTextNo) {
	  int no = questions_order[i]; 
	  if (section.getRandomQuestionOrder()) {
		  if (i == 0) return 1;
		  // If the section's first question is displayed in a later row, this falls through and
		  // returns -1, adding no text.
		  if ( no != section.getFromQuestion())
			  return (no - section.getFromQuestion()) + 1;
	  } else {
		  int q = section.indexOfQuestion(no);
		  while(0 <= q) {
			  String txt = section.getSectionText(q);
			  if (!Utilities.isNullOrEmpty(txt)) {
				  // The same index as the previous row means this text is already on the page.
				  if (q == prevTextNo) return -1;
				  else return q;
			  }
			  q--;
			  int qq = section.nextTextIndex(q);
			  // The backward walk stops once the next text index from the decremented position is
			  // positive and names a question that is not hidden.
			  if (qq > 0 && !surveyProxy.getQuestionAt(qq).getHiddenQuestion()) break;
		  }
	  }
	  
	  return -1;
  }

  // Returns the text of the question with the given number. If invalidEntry is true,
  // the message explaining an invalid entry is added before the text.
  private String getQuestionHTML(HttpServletRequest req, SurveyProxy surveyProxy, Respondent respondent, int questionNo, int question_id, boolean invalidEntry, 
		  StringBuffer scripts, TextAccumulator textAcc, RespondentInvite respondentInvite, KeyIdRegistry keyIdRegistry, String lang) throws SurveyException {
    try {
    	Question question = null;
    	if (questionNo != -1) question = surveyProxy.getQuestionAt(questionNo);
    	if (question == null) return "";

      //======================================================================
      // Send DisplayQuestion event.
      //======================================================================
      DisplayQuestionEvent displayEvent = new DisplayQuestionEvent(null);
      displayEvent.setSurveyId(surveyProxy.getSurveyId());
      displayEvent.setQuestionNo(questionNo);
      if (respondent != null) {
          displayEvent.setRespondentId(respondent.getRespondentId());
      } else {
          // Events for anonymous views carry respondent id -1.
          displayEvent.setRespondentId(-1);
      }
      EventBusManager.instance().send(displayEvent, 0, 
              6, surveyProxy.getSurveyId());
      
      String root = Util.getSystemUrl(req);
      StringBuffer errorMessageOnPage = null;
      if (invalidEntry) {
    	  errorMessageOnPage = getValidationMessageHtml(surveyProxy, respondent, respondentInvite, questionNo);
      }
      // The admin flag comes from the servlet path, so the same question renders differently under
      // /admin.
      StringBuffer html = HTMLSurveyUtils.getQuestionHTML(surveyProxy, respondent, root, questionNo, question_id, errorMessageOnPage, surveyFormName, "questionText", respondentInvite, req.getServletPath().startsWith("/admin"), keyIdRegistry, lang);
     
      // If replace text plugin is installed, call the plugin's replaceQuestionText() method.
      if (replaceQuestionTextPlugin != null) {
          long respondentId = respondent == null ? -1 : respondent.getRespondentId();
          // The plugin receives the finished HTML with survey, question and respondent ids. Its
          // return value replaces the entire question markup.
          html = new StringBuffer(replaceQuestionTextPlugin.replaceQuestionText(html.toString(), surveyProxy.getSurveyId(), question.getQuestionId(), questionNo, respondentId));
      }
        
	  if (surveyProxy.getValidationType() == 2) {
	    // The check scripts collected here are later wrapped into checkFields by appendScripts.
	    HTMLSurveyUtils.appendValidationScript(scripts, question, questionNo, textAcc, respondentInvite);
	  }
	  return html.toString();
    } catch (PersistenceException e) {
	  Utilities.logException(null, e, "HTMLSurveyServlet.getQuestionHTML()");
	  // Persistence failures become a SurveyException whose message id doPost localises for the
	  // error page.
	  throw new SurveyException("HTMLRespondentHandler.getQuestionHTML()", "survey.displayError");
    }
   }

  // Returns the START button according to the survey properties.
  private StringBuffer getStartButtonHtml(SurveyProxy surveyProxy, RespondentInvite respondentInvite) {
    StringBuffer html = new StringBuffer(1024);
    if (surveyProxy.getStartImage() != null && !surveyProxy.getStartImage().equals("")) {
	  html.append("<a href=\"submit\" onClick=\"");
	  if (surveyProxy.getValidationType() == 2)
	    html.append("if(checkFields(document.surveyForm))");
	    html.append("document.surveyForm.ac.value='next';submitForm();return false\"><img src=");
		html.append(surveyProxy.getStartImage());
		html.append(" border=0></a>");
    }
    else {
	  // The label is piped for the invite and HTML-encoded, so quotes in the text cannot end the
	  // value attribute.
	  html.append("<INPUT class=button id=start TYPE=submit name=submitSurvey value=\"");
	  html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, surveyProxy.getStartButtonTextPiping()))).append("\"");
	  html.append(" onClick=\"document.surveyForm.ac.value='next';\">");
    }
    return html;
  }
  
  // Returns the NEXT button according to the survey properties.
  private StringBuffer getNextButtonHtml(SurveyProxy surveyProxy, RespondentInvite respondentInvite) {
    StringBuffer html = new StringBuffer(1024);
    if (surveyProxy.getNextImage() != null && !surveyProxy.getNextImage().equals("")) {
	  html.append("<a href=\"submit\" onClick=\"javascript:");
	  if (surveyProxy.getValidationType() == 2)
	    html.append("if(checkFields(document.surveyForm))");
	    html.append("document.surveyForm.ac.value='next';submitForm();return false\"><img src=");
		html.append(surveyProxy.getNextImage());
		html.append(" border=0></a>");
    }
    else {
	  html.append("<input class=button id=next type=submit name=submitSurvey value=\"");
	  html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, surveyProxy.getNextButtonTextPiping()))).append("\"");
	  html.append(" onClick=\"document.surveyForm.ac.value='next';\">");
    }
    return html;
  }
  
  // Returns the SAVE HTML for save button if flag is turned on.
  private String getSaveButtonHtml(SurveyProxy surveyProxy, RespondentInvite respondentInvite) {
    // If respondent is allowed to save the data. 
    if (surveyProxy.getSaveAndBack()) {
	  StringBuffer html = new StringBuffer(1024);
	  if (surveyProxy.getSaveImage() != null && !surveyProxy.getSaveImage().equals("")) {
	    html.append("<a href=\"submit\" onClick=\"javascript:");
	    if (surveyProxy.getValidationType() == 2) html.append("if(checkFields(document.surveyForm)){");

	    html.append("document.surveyForm.ac.value='save';submitForm();");
	    if (surveyProxy.getValidationType() == 2) html.append("}");

	    html.append("return false\"><img src=");
		html.append(surveyProxy.getSaveImage());
		html.append(" border=0></a>"); 
      }
      else {
    	// type=button, not submit, so pressing it never runs the form's onsubmit; only the onClick
    	// path submits.
    	html.append("<input class=button type=button id=save name=savebutton ");
		html.append("onClick=\"");
		if (surveyProxy.getValidationType() == 2) html.append("if(checkFields(document.surveyForm)){");
	
		html.append("document.surveyForm.ac.value='save';submitForm();");
		if (surveyProxy.getValidationType() == 2) html.append("}");
		html.append("\" "); 
	    html.append("value=\"").append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, surveyProxy.getSavePiping()))).append("\">");
      }
      return html.toString();
    }
    // Otherwise return a blank string.
    else {
      return "";
    }
  }
  
  // Returns the HTML for the back button if flag is turned on.
  private String getBackButtonHtml(SurveyProxy surveyProxy, RespondentInvite respondentInvite) {
    // If the back button is turned on. 
    if (surveyProxy.getBackButtonOn()) {
      StringBuffer html = new StringBuffer(1024);
          if (surveyProxy.getBackButtonImage() != null && !surveyProxy.getBackButtonImage().equals(""))
          {
        html.append("<a href=\"submit\" onClick=\"javascript:");
	    if (surveyProxy.getValidationType() == 2) html.append("if(checkFields(document.surveyForm)){");
	    html.append("document.surveyForm.ac.value='back';submitForm();");
	    if (surveyProxy.getValidationType() == 2) html.append("}");
            // The semicolon closes the preceding statement or block before return false, which
            // stops the browser following the placeholder href.
            html.append(";return false\"><img src=");
	    html.append(surveyProxy.getBackButtonImage());
	    html.append(" border=0></a>");
          }
          else {
            html.append("<input class=button type=button id=back name=backbutton value=\"");
            html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, surveyProxy.getBackButtonTextPiping()))).append("\" ");
            html.append("onClick=\"");
            if (surveyProxy.getValidationType() == 2) html.append("if(checkFields(document.surveyForm)){");
            html.append("document.surveyForm.ac.value='back';submitForm();");
            if (surveyProxy.getValidationType() == 2) html.append("}");
            html.append("\">");
          }
          return html.toString();
	}
	 
        // Otherwise return a blank string.
	else {
	  return "";
	}
  }
  
  // Returns the FINISH button according to the survey properties.
  private StringBuffer getFinishButtonHtml(SurveyProxy surveyProxy, RespondentInvite respondentInvite) {
    // If a button image has been specified...
    StringBuffer html = new StringBuffer(1024);
    if (surveyProxy.getFinishImage() != null && !surveyProxy.getFinishImage().equals("")) {
      html.append("<a href=\"submit\" onClick=\"javascript:");
      if (surveyProxy.getValidationType() == 2)
        html.append("if(checkFields(document.surveyForm))");
        html.append("document.surveyForm.ac.value='next';submitForm();return false\"><img src=");
        html.append(surveyProxy.getFinishImage());
        html.append(" border=0></a>");
    }
    // Otherwise display a button which has the text depending on the survey properties.
    else {
      html.append("<input class=button id=finish type=submit name=submitSurvey value=\"");
      html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, surveyProxy.getFinishButtonTextPiping()))).append("\"");
      html.append(" onClick=\"document.surveyForm.ac.value='next'; \">");
    }
    return html;
  }
  
  // Returns the HTML for the hidden form fields contained in the given map. 

  private StringBuffer getHiddenInputsHtml(SurveyProxy surveyProxy, HashMap hiddenFields) {
    StringBuffer buff = new StringBuffer("");
    buff.ensureCapacity(1024);
    Iterator i = hiddenFields.keySet().iterator();
    buff.append("\n");
    while (i.hasNext()) {
      String name = (String) i.next();
      name = Util.htmlEncode(name);
      String value = (String) hiddenFields.get(name);
      buff.append("\n<input autocomplete=off type=hidden id=\"").append(name)
          .append("\" name=\"").append(name).append("\" value=\"").append(Util.htmlEncode(value)).append("\">");
    }
    String msg = Util.htmlEncode(Utilities.getMessage("survey.preventDoubleSubmit", surveyProxy.getLanguageCode()));
    buff.append("\n<input autocomplete=off type=hidden name=\"doubleSubmitMessage\" value=\"").append(Util.htmlEncode(msg)).append("\">");
    
    return buff;
  }

  //---------------------------------------------------------------------------
  // HELPERS 
  //---------------------------------------------------------------------------
  
  // Appends section text to the table with the given number of columns.
  private boolean appendSectionText(StringBuffer html, SurveySection section, int numberOfColumns, int _id, RespondentInvite respondentInvite) {
	if (_id == -1) return false;
    boolean sectionTextDisplayed = (section.getTextListSize() > 0 && _id < section.getTextListSize());
    if (sectionTextDisplayed) {
        PipingString sectionText = section.getPipingSectionText(_id);
        if (sectionText != null && !Utilities.isNullOrEmpty(sectionText.toString())) {
          String text = Util.displayLineBreaks(PipingProcessor.processPiping(respondentInvite, sectionText));
          html.append("<tr><td class=sectionText colspan=").append(numberOfColumns);
          html.append(">");
          html.append(text);
          html.append("</td></tr>");
        }
    }
    return sectionTextDisplayed;
  }
  
  //appends section title.
  private void appendSectionTitle(StringBuffer html, SurveySection section, int numberOfColumns, RespondentInvite respondentInvite) {
    PipingString sectionTitle = section.getTitlePiping();
    if (sectionTitle != null && !Utilities.isNullOrEmpty(sectionTitle.toString())) {
        html.append("<tr><td class=sectionTitle colspan=").append(numberOfColumns).append(" style=\"");
        if (section.getTitleColor() != null) {
            html.append("color:").append(section.getTitleColor()).append(";");
        }
        if (section.getTitleFont() != null) {
            html.append("font-family:").append(section.getTitleFont()).append(";");
        }
        html.append("font-size:").append(section.getTitleSize()).append("px\"");
        if (section.getTitleBgColor() != null) {
            html.append(" bgcolor=\"").append(section.getTitleBgColor()).append("\"");
        }
        html.append(">");
        html.append("<span class=sectionTitle>");
        html.append(PipingProcessor.processPiping(respondentInvite, sectionTitle));
        html.append("</span></td></tr>");
    }
  }

  // Appends the required scripts to the given HTML buffer.
  private void appendScripts(SurveyProxy surveyProxy, StringBuffer html, StringBuffer scripts, TextAccumulator textAcc, int min_question_no, int max_question_no, Respondent respondent) throws SurveyException {
    if (min_question_no == 0 && max_question_no > 0) min_question_no = 1;
    html.append("\n<script><!--");
    // Emits the ranking check, the two matrix summation arrays and a call to addEvents. Calling
    // addEvents before its declaration works because the script hoists function declarations.
    html.append("\ncheckRankingGroups();\n");
    appendMatrixSummationInfo(surveyProxy, html);
    html.append("\n");
    appendMatrixSummationResponseInfo(surveyProxy, respondent, html);
    html.append("\naddEvents();");

    html.append("\nfunction addEvents(){");
    html.append("\n\tvar allElements = document.surveyForm.elements;");
    html.append("\n\tfor(var i = 0; i < allElements.length; i++){");
    html.append("\n\t\tvar elemType = allElements[i].type;");
    html.append("\n\t\tif(elemType == \"text\" || elemType == \"checkbox\" || elemType == \"radio\" || elemType == \"select\"){");
    html.append("\n\t\t\tallElements[i].onkeypress = function(e){");
    html.append("\n\t\t\t\t\t\t\t//distinguish between IE's explicit event object (window.event) and Firefox's implicit.");
    html.append("\n\t\t\t\t\t\t\tvar evtobj = window.event? event : e;");
    html.append("\n\t\t\t\t\t\t\tvar keyCode = evtobj.keyCode ? evtobj.keyCode : evtobj.which ? evtobj.which : evtobj.charCode;");
    // Returning false for key code 13 keeps Enter in text, checkbox and radio inputs from
    // submitting the form.
    html.append("\n\t\t\t\t\t\t\treturn (keyCode != 13);");
    html.append("\n\t\t\t\t\t\t};");
    html.append("\n\t\t}");
    html.append("\n\t}");
    html.append("\n\taddMatrixSummationHandlers();");
    html.append("\n}");
    html.append("\n");
    
    html.append(HTMLSurveyUtils.getShowMoreMatrixRowsScript());
    html.append("\n");
    html.append("\n");
    // jQuery UI tooltips on matrix cells with a title. The content is read from the attribute, and
    // the accessible live region is emptied on close.
    html.append("$(\".matrixCell[title]\").tooltip({hide:false, content: function () { \treturn this.getAttribute(\"title\"); }, close: function( event, ui ) { $('[role=log].ui-helper-hidden-accessible').empty(); } , position: {my: \"left bottom\", at: \"right+2 top\"}});");
    html.append("\n");

    // Without validation type 2 there is no checkFields function; only the ranking script is added
    // before the block closes.
    if ( surveyProxy.getValidationType() != 2 ) {
      html.append(HTMLSurveyUtils.getRankingScript(surveyProxy, min_question_no, max_question_no, "document.surveyForm"));
      html.append("\n// --></script>");
      return;
    }

    // checkFields runs every collected question check. If any set status to false, it alerts the
    // combined message, resets the state and returns false.
    html.append("function checkFields(form) {");
    html.append("\n\tvar status = true;\n\tvar cnt = 0;\n\tvar errorStr = \"\";");
    html.append(scripts);
    html.append("\n\tif (status == false){\n\t\talert(errorStr);");
    html.append("\n\t\terrorStr=\"\";\n\t\tstatus=true;\n\t\treturn false;\n\t}");
    html.append("else{\n\t\treturn true;\n\t}");

    html.append("\n}\n");
    html.append(textAcc.getText());
    html.append("\n");
    html.append(HTMLSurveyUtils.getRankingScript(surveyProxy, min_question_no, max_question_no, "document.surveyForm"));
    html.append("\n// --></script>");
  }
  
  // Appends the summation cells and formulas of all matrix questions, if any formula is present.
  private void appendMatrixSummationInfo(SurveyProxy surveyProxy, StringBuffer html) throws SurveyException {
	  
	  StringBuffer junk = new StringBuffer();
	  boolean isFormulaPresent = false;
	  junk.append("var matrixSummationInfo = [");
      for (int q=1; q<=surveyProxy.getQuestionCount(); q++) {
    	  Question qObj = null;
    	  try {
    		  qObj = surveyProxy.getQuestionAt(q);
    	  } catch (PersistenceException pe) {
              Utilities.logException(null, pe, "HTMLSurveyServlet.appendMatrixSummationInfo()");
              throw new SurveyException(pe.getMessage(), "survey.PersistenceException");
    	  }
          
    	  StringBuffer matrixSummationJson = new StringBuffer();
          if ( qObj.getQuestionType() == Question.QUESTION_MATRIX) {
              QuestionMatrix matrixQuestion = (QuestionMatrix)qObj;
              matrixSummationJson.append("{ ");
              matrixSummationJson.append(" matrix: { columns: ");
              
        	  QuestionMatrixCell[][] qmCells = matrixQuestion.getCells();
              for (int i=0; i < matrixQuestion.getColumnCount(); i++) {
            	  if (i==0) matrixSummationJson.append("[");
            	  boolean isNoFormulaInRow = false;
                  for (int j=0; j < matrixQuestion.getRowCount(); j++) {
                      if (j==0) matrixSummationJson.append("[");
                      QuestionMatrixCell cell = qmCells[i][j];
                      if (cell != null && (cell.getType() == QuestionMatrixCell.NUMERIC_DEC || cell.getType() == QuestionMatrixCell.NUMERIC_INT)) {
                    	  // At the last row if noFormula exists append null
                    	  if (j == matrixQuestion.getRowCount()-1) isNoFormulaInRow = true;
                    	  matrixSummationJson.append("{");
                          matrixSummationJson.append("cellType:").append(cell.getType());
                          if (!Utilities.isNullOrEmpty(cell.getFormula())) {
                        	  // Formulas are escaped with JSONValue.escape, so quotes and
                        	  // backslashes inside them cannot end the script string.
                        	  matrixSummationJson.append(",formula:\"").append(JSONValue.escape(cell.getFormula())).append("\"");
                        	  isFormulaPresent = true;
                          }
                          matrixSummationJson.append("}");
                      }
                      if (j < matrixQuestion.getRowCount()-1) {
                    	  matrixSummationJson.append(",");
                      } else {
                    	  matrixSummationJson.append((isNoFormulaInRow) ? "" : "null");
                    	  matrixSummationJson.append("]");
                      }
                  }
                  if (i < matrixQuestion.getColumnCount()-1) {
                	  matrixSummationJson.append(",");
                  } else {
                	  matrixSummationJson.append("]");
                  }
            }
            matrixSummationJson.append("}}");
              
            junk.append(matrixSummationJson);
          } else {
        	  junk.append("null");
          }
          // Commas go only between entries, so the array holds exactly one element per question.
          if (q < surveyProxy.getQuestionCount()) junk.append(",");
      }
      junk.append("];");
      if (isFormulaPresent) html.append(junk);
    }
  
  
  // Appends the respondent's values of the summation cells of all matrix questions, if any formula is present.
  private void appendMatrixSummationResponseInfo(SurveyProxy surveyProxy, Respondent respondent, StringBuffer html) throws SurveyException {
	  
	  StringBuffer junk = new StringBuffer();
	  boolean isFormulaPresent = false;
	  junk.append("var matrixSummationResponseInfo = [");
      for (int q=1; q<=surveyProxy.getQuestionCount(); q++) {
    	  Question qObj = null;
    	  try {
    		  qObj = surveyProxy.getQuestionAt(q);
    	  } catch (PersistenceException pe) {
              Utilities.logException(null, pe, "HTMLSurveyServlet.appendMatrixSummationInfo()");
              throw new SurveyException(pe.getMessage(), "survey.PersistenceException");
    	  }
          
    	  StringBuffer matrixSummationJson = new StringBuffer();
          if ( qObj.getQuestionType() == Question.QUESTION_MATRIX) {
              QuestionMatrix matrixQuestion = (QuestionMatrix)qObj;
              MatrixResponse matrixResp = null;
              try {
            	  matrixResp = (MatrixResponse) respondent.loadResponse(q, surveyProxy);
              } catch (ResponseException exp) {
                  Utilities.logException(null, exp, "HTMLSurveyServlet.appendMatrixSummationResponseInfo()");
                  throw new SurveyException(exp.getMessage(), "survey.PersistenceException");
              }
              matrixSummationJson.append("{ ");
              matrixSummationJson.append(" matrix: { columns: ");
              
        	  QuestionMatrixCell[][] qmCells = matrixQuestion.getCells();
              for (int i=0; i < matrixQuestion.getColumnCount(); i++) {
            	  if (i==0) matrixSummationJson.append("[");
            	  boolean isNoFormulaInRow = false;
                  for (int j=0; j < matrixQuestion.getRowCount(); j++) {
                      if (j==0) matrixSummationJson.append("[");
                      QuestionMatrixCell cell = qmCells[i][j];
                      if (cell != null && (cell.getType() == QuestionMatrixCell.NUMERIC_DEC || cell.getType() == QuestionMatrixCell.NUMERIC_INT)) {
                    	  // At the last row if noFormula exists append null
                    	  if (j == matrixQuestion.getRowCount()-1) isNoFormulaInRow = true;
                          if (!Utilities.isNullOrEmpty(cell.getFormula())) isFormulaPresent = true;
                          ResponseValue rVal = matrixResp.getValue(i, j);
                                    
                          //TODO: Handle INF = case where the divisor is empty in a division formula
                          if (rVal != null && rVal.getScore() != null) {
                              String score = rVal.getScore();
                              // Scores that parse as numbers become number literals; anything else
                              // becomes a quoted, escaped string.
                              appendScoreValue(matrixSummationJson, score);
                          } else {
                              matrixSummationJson.append("0");
                          }
                      }
                      
                      if (j < matrixQuestion.getRowCount()-1) {
                    	  matrixSummationJson.append(",");
                      } else {
                    	  matrixSummationJson.append((isNoFormulaInRow) ? "" : "null");
                    	  matrixSummationJson.append("]");
                      }
                  }
                  if (i < matrixQuestion.getColumnCount()-1) {
                	  matrixSummationJson.append(",");
                  } else {
                	  matrixSummationJson.append("]");
                  }
            }
            matrixSummationJson.append("}}");
              
            junk.append(matrixSummationJson);
          } else {
        	  junk.append("null");
          }
          if (q < surveyProxy.getQuestionCount()) junk.append(",");
      }
      junk.append("];");
      if (isFormulaPresent) html.append(junk);
    }

  // Appends a score as a script number literal, or as a quoted script string if it is not a number.
  private static void appendScoreValue(StringBuffer json, String score) {
      if (!score.startsWith("#") && score.matches("-?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?|-?Infinity|NaN")) {
          json.append(score);
      } else {
          json.append("\"").append(JSONValue.escape(score)).append("\"");
      }
  }

  //---------------------------------------------------------------------------
  // ERROR 
  //---------------------------------------------------------------------------
  
  // Constructs the error page.
  private StringBuffer getErrorPageHtml(Locale locale, SurveyProxy surveyProxy, RespondentHandler respondentHandler, String message, RespondentInvite respondentInvite) throws SurveyException {
    // The system language is replaced by the handler's hidden lang whenever a handler exists, even
    // if that value is null.
    String lang = SystemGlobals.getLanguage();
    if (respondentHandler != null) {
    	lang = (String) respondentHandler.getHiddenFields().get("lang");
    }
    StringBuffer html = new StringBuffer(3072);
    html.append(HTMLSurveyUtils.getPageHeader(surveyProxy, lang, respondentHandler, respondentInvite));
    // With a null request, the script tags are those for a non-admin page.
    getScriptTags(null, surveyProxy, html, respondentHandler);
    html.append(HTMLSurveyUtils.getHeaderOrFooter(surveyProxy, 1, respondentInvite));
    appendPageHeader(surveyProxy, respondentInvite, 1, html);
    html.append("<tr><td height=25 class=dialog></td></tr>");
    html.append("<tr><td class='dialog'>");
    html.append(message);
    html.append("</td></tr>");
    html.append("<tr><td height=15 class=dialog></td></tr>");
  
    appendPageFooter(html, 1);
    html.append("&nbsp;");
    appendBottomFooter(html);
        try {
            // If the footer cannot be built, a fixed closing sequence is written instead, so the
            // page still ends.
            html.append(HTMLSurveyUtils.getHeaderOrFooter(surveyProxy, 2, respondentInvite));
        } catch (Throwable e) {
        	html.append("</TABLE></td></tr><td height=5><tr></td></tr></table></center>");
        }
        // Surveys with their own HTML file get the after-survey tag after the body close instead
        // of the plain document end.
        if (surveyProxy.getHtmlFile() != null && !surveyProxy.getHtmlFile().equals("")){
        	html.append("</BODY>");
        	html.append(surveyProxy.getAfterSurveyTag());
          
        } else {
        	html.append("</BODY></HTML>");
        }
        
    return html;
  }
  
  // Constructs the login page.
  private String getLoginHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, RespondentInvite respondentInvite, int type) throws SurveyException {
    HashMap hiddenFields = respondentHandler.getHiddenFields();
	String lang = (String) hiddenFields.get("lang");
	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    StringBuffer html = new StringBuffer(3072);
    String lastId = (String) hiddenFields.get("i");
    String lastKey = (String) hiddenFields.get("k");
    boolean setFocusToId = false;
    boolean setFocusToPassword = false;
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    html.append("<form  name=surveyForm method=post autocomplete=off")
    	.append(" action=").append(Util.getSurveyServletMapping()).append(">");
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 2, html);
    // Here the script tags are written after the frame has opened, inside the form, unlike the
    // other page builders.
    getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append("<tr><td height=15 width=\"10%\" class=login></td><td width=\"90\" height=15 class=login></td></tr>");
    if (type == 1) {
        // id and key login
        html.append("<tr><td class=login colspan=2>");
        html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginInviteeHelpString()));
        html.append("</td></tr><tr><td class=login height=15 colspan=2></td></tr>");
        html.append("<tr><td width=30% class=login align=right>");
        html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginInviteeIdString()));
        html.append("</td><td width=70% class=login align=left>");
        if (lastId != null) {
            html.append("\t<INPUT TYPE=text autocomplete=off name=i value=\"").append(Util.htmlEncode(lastId)).append("\"></td></tr>");
        }
        else {
            html.append("\t<INPUT TYPE=text autocomplete=off name=i></td></tr>");
        }
        String pageKey = PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginInviteeIdKeyString());
        html.append("<tr><td class=login align=right>").append(pageKey);
        html.append("</td><td class=login  align=left>");
        // An empty previous key is treated like a missing one, while any non-null previous id is
        // refilled even when empty.
        if (lastKey != null && !lastKey.equals("")) {
            html.append("\t<INPUT TYPE=text autocomplete=off name=k value=\"").append(Util.htmlEncode(lastKey)).append("\">");
        } else {
            html.append("\t<INPUT TYPE=text autocomplete=off name=k>");
        }
        setFocusToId = true;
    } else if (type == 2) {
        // password login
        html.append("<tr><td class=login colspan=2>");
        html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginPasswordHelpString()));
        html.append("</td></tr><tr><td class=login height=15 colspan=2></td></tr>");
        html.append("<tr><td width=30% class=login align=right>");
        html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginPasswordString()));
        html.append(":</td><td width=70% class=login align=left>");
        html.append("<INPUT autocomplete=off TYPE=password name=w>");
        setFocusToPassword = true;
    }
    html.append("&nbsp;&nbsp;<INPUT TYPE=submit name=login value=\"");
    html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginButtonString())).append("\">");
    html.append("</td></tr>");
    html.append("<tr><td colspan=2 height=15 class=login></td></tr>");
    appendPageFooter(html, 2);
    html.append("&nbsp;");
    appendBottomFooter(html);
    html.append(getHiddenInputsHtml(langSurveyProxy, hiddenFields));
    HTMLSurveyUtils.appendPageFooter(html, surveyProxy, respondentInvite, lang, respondentHandler);
    html.append("<script><!--");
    if (setFocusToId) {
  	    html.append("\ndocument.surveyForm.elements[\"i\"].focus();");
    } else if (setFocusToPassword) {
  	    html.append("\ndocument.surveyForm.elements[\"w\"].focus();");
    }
    html.append("\n--></script>");
    return html.toString();
  } 
  
  // Constructs the custom login screen.
  private String getPluginLoginHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, HashMap pluginResources, RespondentInvite respondentInvite) throws SurveyException {
    HashMap hiddenFields = respondentHandler.getHiddenFields();
    StringBuffer html = new StringBuffer(3072);
	String lang = (String) hiddenFields.get("lang");
	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append("<form name=surveyForm method=post autocomplete=off")
    	.append(" action=").append(Util.getSurveyServletMapping()).append(">");
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);
    
    long surveyId = langSurveyProxy.getSurveyId();
    String pluginClassName = surveyProxy.getAuthPluginClass();
    if (pluginClassName == null) {
        log.warn("HTMLSurveyServlet.checkAuthentication(): Plugin survey authentication is selected, but plugin class name is not set, surveyId " + surveyId);
        throw new SurveyException("Plugin survey authentication is selected, but plugin class name is not set.", "survey.closed");
    }
    Plugin plugin = PluginManager.getPlugin(pluginClassName);
    if (plugin == null || !(plugin instanceof ISurveyLogin)) {
        log.warn("HTMLSurveyServlet.checkAuthentication(): Plugin survey authentication,  plugin " + pluginClassName + " is not found or is not instance of ISurveyLogin, surveyId " + surveyId);
        throw new SurveyException("Plugin survey authentication, the plugin is not instance of ISurveyLogin", "survey.closed");
    }
    ISurveyLogin salp = (ISurveyLogin) plugin;
    html.append("<tr><td>");
    html.append(salp.getLoginScreen(surveyProxy.getSurveyId(), pluginResources));
    html.append("</td></tr>");

	appendPageFooter(html, 2);
	html.append("&nbsp;");
	appendBottomFooter(html);
    html.append(getHiddenInputsHtml(langSurveyProxy, hiddenFields));
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
    return html.toString();
  } 

  private String getTicketLoginHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {
    HashMap hiddenFields = respondentHandler.getHiddenFields();
    String lang = (String) hiddenFields.get("lang");
    // Unlike the other builders, this one falls back to the main survey's language code when no
    // lang hidden field exists.
    if (lang == null) lang = surveyProxy.getLanguageCode();
    SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
    if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    StringBuffer html = new StringBuffer(4096);
    String lastId = (String) hiddenFields.get("r");
    String lastKey = (String) hiddenFields.get("ticket");
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append("<form  name=surveyForm method=post autocomplete=off")
    	.append(" action=").append(Util.getSurveyServletMapping()).append(">");
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 2, html);
	html.append("<tr><td height=15 width=\"10%\" class=login></td><td width=\"90\" height=15 class=login></td></tr>");
	html.append("<tr><td class=login colspan=2>");
    html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginReturnHelpString()));
    html.append("</td></tr><tr><td class=login height=15 colspan=2></td></tr>");
    html.append("<tr><td class=login><nobr>");
    html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginRespondentIdString()));
    html.append("</nobr></td><td class=login>");
    // The respondent id and ticket entered previously are refilled, HTML-encoded, so a failed
    // attempt keeps them.
    if (lastId != null) {
	 	html.append("<input type=text name=r autocomplete=off value=\"").append(Util.htmlEncode(lastId)).append("\"></td></tr>");
    }
    else {
    	html.append("<input type=text name=r autocomplete=off></td></tr>");
    }
	String ticket = PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginTicketString());
    html.append("<tr><td class=login><nobr>").append(ticket);
    html.append("</nobr></td><td class=login>");
    if (lastKey != null) {
    	html.append("<input type=text name=ticket autocomplete=off value=\"").append(Util.htmlEncode(lastKey)).append("\">");
    }
    else {
    	html.append("<input type=text autocomplete=off name=ticket>");
    }
    html.append("&nbsp;&nbsp;<INPUT TYPE=submit name=login value=\"");
    html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyLoginButtonString()))).append("\">");
    html.append("</td></tr>");
    html.append("<tr><td colspan=2 height=15 class=login></td></tr>");
    appendPageFooter(html, 2);
    html.append("&nbsp;");
    appendBottomFooter(html);
    // Only s and lang are carried as hidden fields here, not the full hidden field map.
    html.append("<input type=hidden name=s autocomplete=off value=").append(Util.htmlEncode((String) hiddenFields.get("s"))).append(">");
    html.append("<input type=hidden name=lang autocomplete=off value=").append(Util.htmlEncode(lang)).append(">");
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler); 
    html.append("<script><!--");
    html.append("\ndocument.surveyForm.elements[\"ticket\"].focus();");
    html.append("\n--></script>");
    return html.toString();
  }
  
  // Constructs the save screen.
  private String getSaveScreenHtml(SurveyProxy surveyProxy, String lang, RespondentHandler respondentHandler, String encryptedKey, String presetEmail, RespondentInvite respondentInvite, HashMap resources) throws SurveyException {
    HashMap hiddenFields = respondentHandler.getHiddenFields();
  	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    StringBuffer html = new StringBuffer(4096);
    
    DisplaySurveySaveScreenEvent savescreenEvent = sendSaveScreenEvent(surveyProxy, respondentHandler, resources);
    
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    // The request is taken from the plugin resources under the key HttpRequest rather than passed
    // in.
    getScriptTags((HttpServletRequest) resources.get("HttpRequest"), surveyProxy, html, respondentHandler);
    html.append("<form method=post name=surveyForm autocomplete=off")
    	.append(" action=").append(Util.getSurveyServletMapping()).append(">");
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);            
    boolean defaultScreen = savescreenEvent.getSaveScreenContent() == null;
    if (defaultScreen) {
	  html.append("<tr><td class=saveAndComeBack id=saveAndComeBackLabelId>");
	  html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyComebackHelpString()));
	  html.append("</td></tr>"); 
	
	  // A non-null encrypted key is shown in red, and the email field is marked aria-invalid true.
	  if (encryptedKey != null) {
	    html.append("<tr><td class=saveAndComeBack height=5></td></tr>");
	    html.append("<tr><td class=saveAndComeBack><font color=red><b>");
	    html.append(Util.htmlEncode(encryptedKey)).append("");
	    html.append("</b></font></td></tr>");
	  }
	
	  html.append("<tr><td class=saveAndComeBack>");
	  html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyComebackEmailString()));
	  html.append(":&nbsp;&nbsp;<input type=text id=email name=\"email\" autocomplete=off value=\"");
	  // A preset email is HTML-encoded before going into the value attribute.
	  if (presetEmail != null) {
	    html.append(Util.htmlEncode(presetEmail));
	  }
	  html.append("\" aria-labelledby=saveAndComeBackLabelId aria-invalid=\"").append(encryptedKey == null ? "false" : "true").append("\" size=30>");
	  html.append("&nbsp;&nbsp;<input type=submit name=sendbutton id=sendbutton onClick=\"document.surveyForm.ac.value='sendLink'\" value=\"");
	  html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyComebackSendButtonString()))).append("\">");
	  html.append("&nbsp;<input type=submit name=cancelbutton onClick=\"document.surveyForm.ac.value='cancel'\" value=\"");
	  html.append(Util.htmlEncode(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getCancelButtonString()))).append("\">");
	  html.append("</td></tr>");
	  html.append("<tr><td class=saveAndComeBack height=7></td></tr>");
    } else {
      html.append(savescreenEvent.getSaveScreenContent());
    } 
    appendPageFooter(html, 1);
    html.append("&nbsp;");
    appendBottomFooter(html);
    html.append(getHiddenInputsHtml(langSurveyProxy, hiddenFields));
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
    if (defaultScreen) {
    html.append("<script type='text/javascript'><!--");
    // Enter in the email field sets ac to sendLink and submits, so it acts like the send button
    // rather than the first submit button in the form.
    html.append("\n$(function() {$('#email').keypress(function(e) { var code = (e.keyCode ? e.keyCode : e.which); if(code == 13) {document.surveyForm.ac.value='sendLink'; document.surveyForm.submit(); return false;} })});");
    html.append("\ndocument.surveyForm.elements[\"email\"].focus();");
    html.append("\n--></script>");
    }
    return html.toString();
  }
 
  /**
   * The same event object is returned after sending, so the caller can read any save-screen
   * content set on it.
   */
  private DisplaySurveySaveScreenEvent sendSaveScreenEvent(SurveyProxy surveyProxy, RespondentHandler respondentHandler, HashMap resources) {
      //======================================================================
      // Send DisplaySurveySaveScreen event.
      //======================================================================
      DisplaySurveySaveScreenEvent savescreenEvent = new DisplaySurveySaveScreenEvent(null);
      long surveyId = surveyProxy.getSurveyId();
      savescreenEvent.setSurveyId(surveyId);
      savescreenEvent.setRespondentId(respondentHandler.getRespondentId());
      savescreenEvent.setResources(resources); 
      EventBusManager.instance().send(savescreenEvent, 0, 
              12, surveyId);
      
      return savescreenEvent;
  }
  
  // Constructs the save confirmation screen.
  private String getSaveConfirmationHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, RespondentInvite respondentInvite) throws SurveyException {
    String lang = (String) respondentHandler.getHiddenFields().get("lang");
  	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    StringBuffer html = new StringBuffer(4096);
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);
    html.append("<tr><td class=saveAndComeBack><br>");
    html.append(PipingProcessor.processPiping(respondentInvite, langSurveyProxy.getSurveyTexts().getSurveyComebackLinkSentString()));
    html.append("<br><br></td></tr>");
    html.append("<tr><td class=saveAndComeBack height=7></td></tr>");
    appendPageFooter(html, 1);
    html.append("&nbsp;");
    appendBottomFooter(html);
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
    return html.toString();
  }
 
  // Constructs a page showing the given message.
  private String getMessagePageHtml(HttpServletRequest req, SurveyProxy surveyProxy, RespondentHandler respondentHandler, RespondentInvite respondentInvite, String pageText) throws SurveyException {
    String lang = (String) respondentHandler.getHiddenFields().get("lang");
  	SurveyProxy langSurveyProxy = surveyProxy.getSurveyByLanguage(lang);
	if (langSurveyProxy == null) langSurveyProxy = surveyProxy;
    
    StringBuffer html = new StringBuffer(4096);
    html.append(HTMLSurveyUtils.getPageHeader(langSurveyProxy, lang, respondentHandler, respondentInvite));
    getScriptTags(req, surveyProxy, html, respondentHandler);
    html.append(HTMLSurveyUtils.getHeaderOrFooter(langSurveyProxy, 1, respondentInvite));
    appendPageHeader(langSurveyProxy, respondentInvite, 1, html);
    html.append("<tr><td class=saveAndComeBack><br>");
    html.append(pageText);
    html.append("<br><br></td></tr>");
    html.append("<tr><td height=7></td></tr>");
    appendPageFooter(html, 1);
    html.append("&nbsp;");
    appendBottomFooter(html);
    HTMLSurveyUtils.appendPageFooter(html, langSurveyProxy, respondentInvite, lang, respondentHandler);
    return html.toString();
  }
  
  /**
   * Returns null when there is no respondent or no stored response, and an empty buffer when the
   * response is valid. Otherwise it returns a red block of messages capped by
   * MAX_VALIDATION_MESSAGES. For example, a general message plus 7 invalid matrix cells shows the
   * general message and 4 cell messages.
   */
  private StringBuffer getValidationMessageHtml(SurveyProxy surveyProxy, Respondent respondent, RespondentInvite respondentInvite, int qno) 
  	 throws SurveyException {
	StringBuffer html = new StringBuffer(1024);
	Question question = null;
	Response response = null;
	int messageCount = 0;
	
	if (respondent == null) return null;
	try {
	  response = respondent.loadResponse(qno, surveyProxy);

	  if (response == null) return null;

	  question = surveyProxy.getQuestionAt(qno);
	  if (!response.isValid()) {
	    html.append("<div style='color: red; font-weight: bold' class='validationError'>");
	    PipingString plainValidationMessage = response.getValidationMessage();
	    if (plainValidationMessage != null && !plainValidationMessage.isEmpty()) {
	      html.append(PipingProcessor.processPiping(respondentInvite, plainValidationMessage));
	      html.append("<br>");
	      messageCount++;
	    }
	    // Numeric questions add the numeric value's own message. Matrix questions add messages of
	    // invalid cells whose type is not 0, walking rows of the first row's length.
	    switch (question.getQuestionType()) {
	      case Question.QUESTION_NUMERIC:
		    NumericResponse nwr = (NumericResponse) response;
		    PipingString message = nwr.getNumericValue().getValidationMessage();
		    if (message != null && !message.isEmpty()) {
		      html.append(PipingProcessor.processPiping(respondentInvite, message));
		      html.append("<br>");
		      messageCount++;
		    }
		    break;
	      case Question.QUESTION_MATRIX:
		    MatrixResponse mr = (MatrixResponse) response;
		    ResponseValue[][] rv = mr.getValues();
		    ResponseValue value = null;
		    for (int i=0; i < rv.length; i++) {
		      for (int j=0; j < rv[0].length; j++) {
			    if (messageCount >= MAX_VALIDATION_MESSAGES) break;
			     value = rv[i][j];
			     if (value != null && value.getType() != 0 && !value.getValid()) {
				   html.append(PipingProcessor.processPiping(respondentInvite, value.getValidationMessage()));
				   html.append("<br>");
				   messageCount++;
			     }
		      }
		    }
		    break;
	      }
	
	      // Display-value messages follow if the cap is not yet reached, stopping as soon as it
	      // is.
	      if (messageCount < MAX_VALIDATION_MESSAGES) {
	        ResponseValue[] displayRV = response.getDisplayValues();
		    for(int m =0; m < displayRV.length; m++) {
		      ResponseValue value = displayRV[m];
		      if (value != null && !value.getValid()) {
			    PipingString message = value.getValidationMessage();
			    if (message != null) {
			      html.append(PipingProcessor.processPiping(respondentInvite, message));
				  html.append("<br>");
				  messageCount++;
			    }
		      }
		      if (messageCount >= MAX_VALIDATION_MESSAGES) break;
		    }
	      }
	
	      // The other-value message comes last, and only when room remains under the cap.
	      if (messageCount < MAX_VALIDATION_MESSAGES) {
	        ResponseValue value = response.getOtherValue();
		    if (value != null && !value.getValid()) {
		      PipingString message = value.getValidationMessage();
			  if (message != null) {
			    html.append(PipingProcessor.processPiping(respondentInvite, message));
			    html.append("<br>");
			    messageCount++;
			  }
		    }
	      }
	
	      html.append("</div>");
	  }
	  return html;
	} catch (PersistenceException pe) {
      Utilities.logException(null, pe, "HTMLSurveyServlet.getValidationMessage()");
      throw new SurveyException(pe.getMessage(), "survey.PersistenceException");
	} catch(ResponseException e) {
	  Utilities.logException(null, e, "HTMLSurveyServlet.getValidationMessage() unexpected ResponseCreationException");
	  throw new SurveyException(e.getMessage(), "survey.errorOccurred");
	}
  }

  /**
   * Request parameters and request attributes whose names start with opdata_ become hidden fields,
   * so getHiddenInputsHtml carries them to later pages. Attributes are added after parameters.
   */
  private void findCustomDataParameters(RespondentHandler respondentHandler, HttpServletRequest req) {
	// Pass along 'opdata' parameters to the RespondentHandler.
	Map reqParams = req.getParameterMap();
	Set keys = reqParams.keySet();
	
	for (String key: (Set<String>) keys) {
          if (key.startsWith("opdata_")) {
              String value = Utilities.getParameter(reqParams, key); 
              if (log.isDebugEnabled()) log.debug("HTMLSurveyServlet.findAndSetCustomDataParameters(): " + key + "=" + value);
              respondentHandler.addHiddenField(key, value);
          }
    }
	// Also pass along 'opdata' attributes set by a servlet that forwarded this request.
	Enumeration attrNames = req.getAttributeNames();
	while (attrNames.hasMoreElements()) {
          String key = (String) attrNames.nextElement();
          if (key.startsWith("opdata_")) {
              String value = (String) req.getAttribute(key); 
              respondentHandler.addHiddenField(key, value);
          }
	}
  }
  
  /**
   * The heading's id surveyPageTitle is what the question form's aria-labelledby points to. An
   * empty heading leaves the title cell empty.
   */
  private void appendSurveyTitle(SurveyProxy surveyProxy, RespondentInvite respondentInvite, int numberOfColumns, StringBuffer html) {
      PipingString title = surveyProxy.getHeadingPiping();
     
      html.append("<td align=left class='title'>");
      if (title != null && !Utilities.isNullOrEmpty(title.toString())) {
  	 html.append("<h1 class='title' id='surveyPageTitle'>").append(PipingProcessor.processPiping(respondentInvite, title)).append("</h1>");
      }
      html.append("</td>");
  }
  
  // Displays an explaining error message to the user.
  private void sendErrorPage(HttpServletRequest req, HttpServletResponse res, SurveyProxy surveyProxy, RespondentHandler respondentHandler, String errorMessage, RespondentInvite respondentInvite, Locale locale) {
	
    if (surveyProxy == null) {
      writeFatalErrorPage(req, res, errorMessage, locale);
      return;
    }

    try {
	  PrintWriter out = res.getWriter();
	  out.print(getErrorPageHtml(locale, surveyProxy, respondentHandler, errorMessage, respondentInvite));
    } catch (Throwable err) {
	  writeFatalErrorPage(req, res, errorMessage, locale);
    }
  }
  
  /**
   * A self-contained page using admin styles and images that needs no survey. The error message is
   * inserted as is. An IOException from getWriter is only logged, leaving the response without a
   * body.
   */
  private void writeFatalErrorPage(HttpServletRequest request, HttpServletResponse response, String errorMessage, Locale locale) {
    try {
	  PrintWriter out = response.getWriter();
	  out.print("<html>");
	  out.print("<head>");
	  out.print("\t<link href=\"admin/style.css\" rel=\"stylesheet\" type=\"text/css\">");
	  StringBuffer scriptBuf = new StringBuffer();
	  // With a null survey and handler, only the jQuery scripts (unless under /admin) and the
	  // plain survey script are emitted.
	  getScriptTags(request, null, scriptBuf, null);
	  out.print( scriptBuf.toString());
	  out.print("\t<title>");
	  out.print(Utilities.getMessage("fatalerror.pageTitle", locale));
	  out.print("</title>");
	  out.print("</head>");
	  out.print("<body background=\"admin/images/mainbg.jpg\" topmargin=\"0\" leftmargin=\"0\">");
	  out.print("\t<div align=\"center\">");
	  out.print("\t<center>");
	  out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"948\" height=\"100%\">");
	  out.print("\t\t\t<tr><td height=\"170\"></td></tr>");
	  out.print("\t\t\t<tr>");
	  out.print("\t\t\t\t<td width=\"948\" align=\"center\" valign=\"top\">");
	  out.print("\t\t\t\t\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"743\" height=\"3\">");
	  out.print("\t\t\t\t\t\t<tr><td width=\"5\" height=\"7\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"723\" height=\"7\" colspan=\"3\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"5\" height=\"7\"></td>");
	  out.print("\t\t\t\t\t\t</tr>");
	  out.print("\t\t\t\t\t\t<tr><td width=\"5\" height=\"1\"><img border=\"0\"");
	  out.print("\t\t\t\t\t\t\t\tsrc=\"admin/images/boxltopcorner.jpg\" width=\"10\" height=\"27\"></td>");
	  out.print("\t\t\t\t\t\t\t<td class=boxicon width=\"20\" height=\"1\"");
	  out.print("\t\t\t\t\t\t\t\tbackground=\"admin/images/boxtopbg.jpg\"><img border=\"0\"");
	  out.print("\t\t\t\t\t\t\t\tsrc=\"admin/images/medium/box_top/error_16_16.png\" width=\"16\" height=\"16\"></td>");
	  out.print("\t\t\t\t\t\t\t<td class=boxTitle width=\"700\" height=\"1\"");
	  out.print("\t\t\t\t\t\t\t\tbackground=\"admin/images/boxtopbg.jpg\">");
	  out.print(Utilities.getMessage("fatalerror.messageTitle", locale));
	  out.print("\t\t\t\t\t\t\t</td>");
	  out.print("\t\t\t\t\t\t\t<td valign=\"bottom\" width=\"3\" height=\"1\"");
	  out.print("\t\t\t\t\t\t\t\tbackground=\"admin/images/boxtopbg.jpg\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"5\" height=\"1\"><img border=\"0\"");
	  out.print("\t\t\t\t\t\t\t\tsrc=\"admin/images/boxrtopcorner.jpg\" width=\"10\" height=\"27\"></td>");
	  out.print("\t\t\t\t\t\t</tr>");
	  out.print("\t\t\t\t\t\t<tr><td width=\"5\" height=\"1\" background=\"admin/images/boxleftedge.jpg\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"723\" class=\"dialogBox\" height=\"1\" bgcolor=\"#F4F4F4\" colspan=\"3\">");
	  out.print("\t\t\t\t\t\t\t\t<br>");
	  out.print(errorMessage);
	  out.print("\t\t\t\t\t\t\t\t<br>");
	  out.print("\t\t\t\t\t\t\t\t<br>");
	  out.print("\t\t\t\t\t\t\t</td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"5\" height=\"1\" background=\"admin/images/boxrightedge.jpg\"></td>");
	  out.print("\t\t\t\t\t\t</tr>");
	  out.print("\t\t\t\t\t\t<tr>");
	  out.print("\t\t\t\t\t\t\t<td width=\"5\" height=\"1\"><img border=\"0\"");
	  out.print("\t\t\t\t\t\t\t\tsrc=\"admin/images/boxlbottomcorner.jpg\" width=\"10\" height=\"10\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"723\" height=\"1\" background=\"admin/images/boxbottombg.jpg\"");
	  out.print("\t\t\t\t\t\t\t\tcolspan=\"3\"></td>");
	  out.print("\t\t\t\t\t\t\t<td width=\"5\" height=\"1\"><img border=\"0\"");
	  out.print("\t\t\t\t\t\t\t\tsrc=\"admin/images/boxrbottomcorner.jpg\" width=\"10\" height=\"10\"></td>");
	  out.print("\t\t\t\t\t\t</tr>");
	  out.print("\t\t\t\t\t</table>");
	  out.print("\t\t\t\t</td>");
	  out.print("\t\t\t</tr>");
	  out.print("\t\t</table>");
	  out.print("</center>");
	  out.print("</div>");
	  out.print("</body>");
	  out.print("</html>");
    } catch (IOException e) {
	  log.warn("HTMLSurveyServlet.redirectToSimpleError(): " + Utilities.getStackTraceAsString(e));
    }
  }
  
    /**
     * For survey question list page determine the number of visible questios being asked to the respondent to 
     * determine the question counter.
     *
     * The respondent's filter array in combination  with the question's hiddenQuestion field decides the number.
     *
     * @param   max_question_no    maximum question number for the current list page
     * @return                     questionOffset
     */
    public int getRespondedQuestionCount(SurveyProxy surveyProxy, Respondent respondent, int max_question_no) {
	// With no respondent the counter offset is 0, so numbering starts at 1.
	if (respondent == null) return 0;
	int questionCounterOffset = 0;
        // A clear bit marks a question that counts; bit i stands for question i+1.
        BitSet filterArray = respondent.getFilterArray();
	int limit = max_question_no - 1;
	// BitSet.size() is the allocated bit capacity, not the number of set bits, so the loop is
	// bounded by both that capacity and limit.
	if (filterArray.size() > 0) {
	    for (int i = 0; i < filterArray.size() && i < limit; i++) {
		if ( ! filterArray.get(i)) {
		    Question q = surveyProxy.getQuestionAt(i+1);
		    if ( ! q.getHiddenQuestion() ) {
			++questionCounterOffset;
		    }
		}
	    }
	} else {
	    // Without filter bits, every question before max_question_no that is not hidden is
	    // counted. For example, max 4 with question 2 hidden gives 2.
	    for (int i = 1; i < max_question_no; i++) {
		Question q = surveyProxy.getQuestionAt(i);
		if ( ! q.getHiddenQuestion() ) {
		    ++questionCounterOffset;
		}
	    }
	}
	return questionCounterOffset;
     }
    
    /**
     * Exact match on the survey name; s must not be null, so callers check it first.
     */
    static boolean isPanelSignupSurvey(SurveyProxy s) {
    	return s.getSurveyName().equals(panelSignupSurveyName);
    }
}
