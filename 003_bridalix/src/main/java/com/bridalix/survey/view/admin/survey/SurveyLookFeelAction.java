/*
 * Backs the admin look & feel screen for a survey or a poll: it loads the stored layout settings
 * into a SurveyLookFeelForm, redisplays it on validation errors, and writes the edited values back
 * to the SurveyProxy. Every request first goes through execute, which checks feature and survey
 * permissions, refuses when another user holds the survey lock, and otherwise takes the lock
 * before dispatching to a handler. Survey handlers work with the template set whose id is 3 and
 * with an optional HTML wrapper file split at a <survey> tag into before and after markup. Poll
 * handlers work with template set 4 and a custom poll style, and they remember the last custom
 * style in the user's preferences. Every path that shows the screen refills the template dropdowns
 * and the breadcrumbs, menu and page title before forwarding.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.TemplateManager;
import com.bridalix.survey.business.TemplateUtils;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.PortalLayoutInfo;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * Action for look & feel screen for survey or poll.
 */
public class SurveyLookFeelAction extends AdminViewDispatchAction {

	/**
	 * Stored template names that begin with this prefix put the screen into old-themes mode rather
	 * than simple mode, for both surveys and polls.
	 */
	public static final String OLD_THEME_PREFIX = "v6 ";

    private static final String BLACK_COLOR = "black";

	/**
	 * The forward names here are passed to prepareForward, while the matching screen names below
	 * are passed to setActionMenu; they happen to share the same strings.
	 */
	private static final String SURVEY_LOOK_FEEL_FORWARD = "surveyLookFeel";

	private static final String POLL_LOOK_FEEL_FORWARD = "pollLookFeel";

    public static final String SURVEY_LOOK_FEEL_SCREEN = "surveyLookFeel";

    private static final String POLL_LOOK_FEEL_SCREEN = "pollLookFeel";

	/**
	 * Mode switch passed to populateSuperForm and populateTemplates to choose the survey or the
	 * poll variant of the menu, title and template set.
	 */
	private static final int SURVEY_MODE = 1;

	private static final int POLL_MODE = 2;

	// Logger
	protected static Logger log = 
			Logger.getLogger("com.bridalix.survey.view.admin.survey.SurveyLookFeelAction");

	// Form field names
	private static final String CSS_PARAM = "css";

	/**
	 * These parameter names are the field keys that validation errors are attached to, so the page
	 * can show each message next to its input.
	 */
	private static final String COLUMN_COUNT_PARAM = "columnCount";

	private static final String CUSTOM_FONT_PARAM = "customFont";

	private static final String CUSTOM_FONT_URL_PARAM = "customFontUrl";

	private static final String FORM_WIDTH_PARAM = "formWidth";

	private static final String TEMPLATE_NAME_PARAM = "templateName";

	private static final String TEMPLATE_PARAM = "template";

    // --- methods from superclass ---
    // ----------------
	// Entry point
	// ----------------
	@Override
	public ActionForward execute(ActionMapping mapping,ActionForm form, 
	        HttpServletRequest request, HttpServletResponse response) {
		// Guards every dispatched action. Each failed check returns a no-access or locked page
		// without taking the survey lock.
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();
		User2 user = ActionUtil.getUser(request);

		// Permission
		if (!AccessControl.hasPluginFeatureAccess(user, 3)) {
		    log.info(this.getLogStartText(user) + "does not have access to edit survey feature.");
			return prepareNoAccessPage(mapping, request, response, (AdminActionForm) form);
		}
        // Survey access check
		if (!(hasSurveyAccess(user, surveyId, 2) ||
              hasSurveyAccess(user, surveyId, 12))) {
			// The resource name is looked up only to label the permission-denied log line.
			String resourceName = ResourceNameManager.getResourceName(3, surveyId);
			if (log.isInfoEnabled()) {
			    log.info(this.getLogStartText(user) + 
			    		 "cannot access survey look & feel for '" + 
			    	     resourceName +
			    	     "' (id " + 
			    	     surveyId + 
			    	     "): permission denied.");
			}
			return prepareNoAccessPage(mapping, request, response, myForm);
		}
		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);		
		// A survey locked by someone else is rejected before acquireLock, so the current holder
		// keeps the lock.
		if (ActionUtil.isLockedForUser(user, survey)) {
			if (log.isInfoEnabled()) {
			    log.info(this.getLogStartText(user) + "cannot access survey look & feel for '" 
			    		+ survey.getSurveyName() + "' (id " + surveyId + ")"
			    		+ ": survey is locked by another user.");
			}
			return prepareSurveyLockedPage(mapping, request, response, myForm);
		}

		// Lock the survey for this user
		survey.acquireLock();
		
		// Only after all checks pass and the lock is held does the superclass execute run the
		// requested handler method.
		return super.execute(mapping, form, request, response);
    }

    // ---------------
    // unspecified
	// ---------------
	public ActionForward unspecified(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response) {
	    // Fallback when the request names no handler: the survey view is shown, not the poll view.
	    return this.viewSurveyLookFeel(mapping, form, request, response);
	}

	//---------------------
	// View survey look & feel
	//---------------------
	public ActionForward viewSurveyLookFeel(ActionMapping mapping, ActionForm form,
	         HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// The form is filled first because populateSuperForm reads the survey name from the form
		// to build the page title.
		this.fillFormFromSurvey(user, myForm, survey);
		this.populateSuperForm(mapping, (AdminActionForm) form, request, response, SURVEY_MODE);
		if (log.isInfoEnabled()) {
            log.info(this.getLogStartText(user) + "is viewing survey look and feel screen for survey '" + 
                      myForm.getSurveyName() + 
                      "' (id " + 
                      surveyId + ").");
        }
		return this.prepareForward(mapping, request, SURVEY_LOOK_FEEL_FORWARD);
	}

    // ---------------------
    // viewPollLookFeel
    // ---------------------
    public ActionForward viewPollLookFeel(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response) {

		User2 user = ActionUtil.getUser(request);
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// The poll path fills the form and loads the chart templates separately;
		// fillFormFromSurvey loads its own templates, but fillFormFromPoll does not.
		fillFormFromPoll(myForm, user, survey);
		populateTemplates(myForm, user, POLL_MODE);
		this.populateSuperForm(mapping, (AdminActionForm) form, request, response, POLL_MODE);
		if (log.isInfoEnabled()) {
            log.info(this.getLogStartText(user) + "is viewing look and feel screen for poll '" +
                      myForm.getSurveyName() + "' (id " + surveyId + ").");
	    }
		return this.prepareForward(mapping, request, POLL_LOOK_FEEL_FORWARD);
    }
    
    
	// ---------------------
	// Start advanced poll style 
	// ---------------------
	public ActionForward selectAdvancedPollStyle(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		String selectedStyle = myForm.getSelectedStyleAdvanced();
		// An empty advanced selection means no chart template was picked, so the user's remembered
		// custom style or the default template's CSS is loaded instead.
		if (Utilities.isNullOrEmpty(selectedStyle)) {
			populateDefaultPollStyle(myForm, user);
		}
		else {
			// The selected name is looked up in poll template set 4; an unknown name yields null,
			// and populatePollStyle then falls back to the default style.
			PortalLayoutInfo layout = TemplateManager.getInstance().getTemplateSet(user, 4);
			PortalTemplate template = layout.getByName(selectedStyle);
			populatePollStyle(myForm, user, template);
		}		
		if (log.isInfoEnabled()) {
            log.info(this.getLogStartText(user) + "is selecting advanced style for poll '" +
                      myForm.getSurveyName() + "' (id " + myForm.getSurveyId() + ").");
		}
		// Dropdown lists are not kept between requests, so they are rebuilt before the poll screen
		// is redisplayed.
		populateTemplates(myForm, user, POLL_MODE);
		this.populateSuperForm(mapping, (AdminActionForm) form, request, response, POLL_MODE);
		return this.prepareForward(mapping, request, POLL_LOOK_FEEL_FORWARD);
	}


	//---------------------
	// SAVE survey look & feel
	//---------------------
	public ActionForward saveSurveyLookFeel(ActionMapping mapping, ActionForm form,
	        HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();
		String resourceName = ResourceNameManager.getResourceName(3, surveyId);
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// If any validation errors, re-open the main screen with error already set.
		this.populateSuperForm(mapping, (AdminActionForm) form, request, response, SURVEY_MODE);
		// populateSuperForm runs before validation so that both the error page and the success
		// path have breadcrumbs and the title already set.
		ActionMessages messages = this.validateForm(myForm);
		if (this.fieldErrorsExist(messages)) {
			String locale = myForm.getUserLanguage();
			// The progress bar choices are rebuilt with the same values as in fillFormFromSurvey:
			// 0 = off, 1 = percent, 2 = count. Without them the redisplayed dropdown would be
			// empty.
			ArrayList progressBarOptions = new ArrayList(3);
			progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextOff", locale),
					  "0"));
			progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextPercent",
					  locale), "1"));
			progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextCount",
					  locale), "2"));
			myForm.setProgressBarOptions(progressBarOptions);
			// The template lists are loaded for the survey's own user, as in fillFormFromSurvey,
			// not for the user who is editing.
			this.populateTemplates(myForm, survey.getUser(), SURVEY_MODE);
			return this.prepareForward(mapping, request, SURVEY_LOOK_FEEL_FORWARD, null, messages);
		}			
		
		// If errors are empty, continue
		// Simple or old themes: use the selected template and its CSS
		if (myForm.getIsSimple() || myForm.getIsOldThemes()) {
			// In simple or old-themes mode the CSS comes from the chosen template from set 3; if
			// the name is not found, the survey keeps its previous CSS URL.
			survey.setTemplateName(myForm.getTemplateName());
			PortalTemplate template = TemplateManager.getInstance().getTemplate(user, 
					myForm.getTemplateName(),
					3);
			if (template != null) {
			    survey.setCssUrl(template.getCss());
			}
		}
		// Advanced: use the custom CSS
		if (myForm.getIsAdvanced()) {
			// Advanced mode stores the typed CSS and clears the template name. On the next view,
			// fillFormFromSurvey reads the empty name as advanced mode.
			survey.setCssUrl(myForm.getCss());
			survey.setTemplateName("");
		}
		survey.setAttribute("custom font", myForm.getCustomFont());
		survey.setAttribute("custom font url", myForm.getCustomFontUrl());
		survey.setFormWidth(myForm.getFormWidth());
		// save html file param and set the before/after survey tags if file exists.
		this.applyHtmlTemplate(survey, myForm);	
		// applyHtmlTemplate runs before these setters and may read a file from disk or over
		// HTTP(S). Any exception it throws leaves the survey not updated.
		survey.setColumnCount(myForm.getColumnCount());
		survey.setDisplayQuestionNumber(myForm.getQuestionNumberingType()); 	
		survey.setProgressBar(myForm.getProgressBar());
		survey.setProgressBarText(myForm.getProgressBarText());

		// Legacy font, colour and background fields are reset to fixed defaults on every save,
		// whatever was stored before, so that only the CSS and template decide the appearance.
		survey.setFont("");
        survey.setFontColor(BLACK_COLOR);
        survey.setFontSize(10);
        survey.setTitleFont(BLACK_COLOR);
        survey.setTitleColor(BLACK_COLOR);
        survey.setTitleFontSize(12);
        survey.setBgColor("");
        survey.setBgImage("");
			
		// Update survey
		SurveyManager2.updateSurveyAndChildren(user, survey);
        log.info(this.getLogStartText(user) + "has updated survey look and feel for survey '" + 
                  resourceName +
                  "' (id " +
                  surveyId + ").");
        // After a successful save the browser is redirected to the survey admin page for this
        // survey id, so reloading the page does not post the form again.
        return this.prepareConfirmSavedRedirect(mapping, request, 
        		Util.createUrl(mapping, 
                		 		"surveyAdmin_do", 
                		 		new String[][] { new String[] { "action", 
                		                                        "viewSurveyAdmin" }, 
                                                 new String[] { "surveyId", surveyId + "" } }));
	}

    // ---------------------
    // SAVEPOLLLOOKFEEL
    // ---------------------
	public ActionForward savePollLookFeel(ActionMapping mapping, ActionForm form, 
	          HttpServletRequest request, HttpServletResponse response) {
		User2 user = ActionUtil.getUser(request);
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();		
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		// If any validation errors, re-open the main screen with error already set.
		ActionMessages messages = this.validateForm(myForm);
		// On errors, the templates and the page frame are rebuilt and the poll screen is shown
		// with the messages; the survey object is left unchanged.
		if (this.fieldErrorsExist(messages)) {
			this.populateTemplates(myForm, user, POLL_MODE);
			this.populateSuperForm(mapping, myForm, request, response, POLL_MODE);
			return this.prepareForward(mapping, request, POLL_LOOK_FEEL_FORWARD, null, messages);
		}			
		
		survey.setFormWidth(myForm.getFormWidth());
		survey.setColumnCount(myForm.getColumnCount());
		survey.setDisplayQuestionNumber(myForm.getQuestionNumberingType()); 	
		// Advanced mode stores the custom style with a null template name. fillFormFromPoll treats
		// an empty template with a non-empty style as advanced.
		if (myForm.getIsAdvanced()) {
			survey.setPollStyleCustom(myForm.getPollStyleCustom());
			survey.setTemplateName(null);
			// The custom style is also saved in the user's preferences through the country field,
			// which populateDefaultPollStyle reads back as that user's default custom style.
			user.getPreferences().setCountry(myForm.getPollStyleCustom());
			UserManager.updateThisUser(user);
		}	
		else {
			// Simple poll style, save as predefined
			survey.setPollStyleCustom(null);
			// Simple mode clears the custom style and lets TemplateUtils apply the chosen chart
			// template to the survey before processPollStyle runs.
			survey.setTemplateName(myForm.getTemplateName());
			TemplateUtils.applyChartTemplate(user, survey, myForm.getTemplateName());
		}
		
		// Settings saved, process the poll style
		survey.processPollStyle();

		// Update survey
		SurveyManager2.updateSurvey(user, survey);
        log.info(this.getLogStartText(user) + "has updated look and feel for poll '" +
                  survey.getSurveyName() + "' (id " + surveyId + ").");
        return this.prepareConfirmSavedRedirect(mapping, request, 
        		Util.createUrl(mapping, 
        				       "surveyAdmin_do", 
                		       new String[][] { new String[] { "action", 
                		                                       "viewSurveyAdmin" }, 
                                                new String[] { "surveyId", surveyId + "" } }));
    }

    
    //***********
    // Helpers
    //************
	@Override
	protected void populateSuperForm(ActionMapping mapping, AdminActionForm form,
			       HttpServletRequest request, HttpServletResponse response, int mode) {
		// Set breadcrumbs
		SurveyLookFeelForm myForm = (SurveyLookFeelForm) form;
		long surveyId = myForm.getSurveyId();
		// Breadcrumbs, the context guide and the exit confirmation are the same in both modes;
		// only the action menu screen and the title key differ.
		this.setCrumbs(mapping, form, request, surveyId, 2, 
				       3);
		// Left context menu, background
		this.setContextGuideSurvey(mapping, form, request, surveyId);
        // Left context menu - survey
		String[][] params = new String[][] { new String[] { "surveyId", surveyId + "" } };
		// Set exit confirm
		form.setConfirmExit(true);
		// Any mode other than the two constants sets no action menu and no page title.
		switch (mode) {
		  case SURVEY_MODE:
				this.setActionMenu(mapping, form, request, SURVEY_LOOK_FEEL_SCREEN, params);
				this.setPageAttributes(form, "images/big/survey_layout_48_48.png", 
						           "survey.lookFeel.pageTitle", 
								   myForm.getSurveyName());
				break;
		  case POLL_MODE:
			    this.setActionMenu(mapping, form, request, POLL_LOOK_FEEL_SCREEN, params);
		        this.setPageAttributes(form, "images/big/survey_layout_48_48.png", 
		    			"survey.lookFeel.pageTitle.poll",  
		    			myForm.getSurveyName());
		}
	}

	//-----------
	// Apply user-specified template. 
	//------------
	@SneakyThrows
	private void applyHtmlTemplate(SurveyProxy survey, SurveyLookFeelForm form) {
		// Reads the chosen HTML wrapper and stores the markup before and after its <survey> tag on
		// the survey. With no file, both parts are cleared. Because of @SneakyThrows, checked I/O
		// exceptions from the URL route propagate unchecked to the caller.
		BufferedReader bufferedReader = null;
		String templateFileName = form.getTemplate();
		// "-1" and "-2" are treated as no file
		if (templateFileName == null) {
			templateFileName = "";
		}
		// The values "-1" and "-2" count as no file selected, just like null, and end up stored as
		// an empty HTML file name.
		if (templateFileName.equals("-1")  || templateFileName.equals("-2")) {
			templateFileName = "";
		}
		// The file name is stored even when it is empty; the empty value is what clears the before
		// and after tags below.
		survey.setHtmlFile(templateFileName);
		// Anything selected?
		if (!Utilities.isNullOrEmpty(templateFileName)) {
			// Try to find a file on the disk
			try {
				// A disk path outside the system home throws FileNotFoundException, which sends
				// the same name down the URL route instead.
				File file  = resolveTemplateFile(templateFileName);
				FileInputStream fstream = new FileInputStream(file);
				bufferedReader = new BufferedReader(new InputStreamReader(fstream, SystemGlobals.getCharacterEncoding()));
			}
			// if error, url
			catch (FileNotFoundException ex) {
				log.debug("SurveyLookAndFeelAction.setHtmlFile(): file not found on disk");
				// Try to find a file in url
				URL url = toTemplateUrl(templateFileName);
				// Here the URL attempt is not wrapped in its own try block, so a bad or
				// unreachable location throws out of the method, unlike in validateHtmlTemplate.
				InputStream in = url.openStream();
				bufferedReader = new BufferedReader(new InputStreamReader(in, SystemGlobals.getCharacterEncoding()));	
			}
			
			String tempStartCode = "", tempEndCode = "";
			String completeHtmlFile = "";
			String strLine;
			String splitLimiter = "<survey>";
			//read lines
			while ((strLine = bufferedReader.readLine()) != null) {
				// Line breaks are put back here so the stored header and footer keep their layout;
				// the validation read joins lines without them.
				completeHtmlFile = completeHtmlFile.concat(strLine + "\n");
			}
			if (bufferedReader != null) {
			  try {
				bufferedReader.close();
			  }
			  catch (IOException ex) {
				log.warn("SurveyLookFeelAction.setTemplate(). IOException while closing BufferedReader:" + 
						  Utilities.getStackTraceAsString(ex));
			  }
			}

			// split html file to header/footer
			String [] val = completeHtmlFile.split(splitLimiter);
			// Assuming <survey> exists
			tempStartCode = val[0];
			// Markup such as "<html><survey></html>\n" splits into the header "<html>" and the
			// footer "</html>\n". Any text after a second <survey> tag is dropped.
			tempEndCode = val[1];
			// Save html codes

			survey.setBeforeSurveyTag(tempStartCode);
			survey.setAfterSurveyTag(tempEndCode);
		}
		// No template: clear the before/after survey tags.
		else {
			survey.setBeforeSurveyTag("");
			survey.setAfterSurveyTag("");
		}
	}

	// ----------------------
	// formValidation
	// -----------------------
	private ActionMessages validateForm (SurveyLookFeelForm form) {
		// Collects every field error rather than stopping at the first one. The caller checks
		// fieldErrorsExist to decide whether to redisplay the screen.
		ActionMessages messages = new ActionMessages();
		String locale = form.getUserLanguage();
		if (form.getColumnCount( ) < 1) {
			addFieldErrorKeyParam(messages, "global.error.requiredInput", "survey.lookFeel.columnCount", COLUMN_COUNT_PARAM, locale);
		}
		if (!Utilities.isNullOrEmpty(form.getCustomFont())) {
			// Double quotes accepted, change to single ones
			form.setCustomFont(form.getCustomFont().replace("\"", "'"));
			int occurrences = countOccurrences(form.getCustomFont(), "'");
			if ((occurrences % 2) != 0) {
				addFieldErrorKeyParam(messages, "survey.lookFeel.quotes", "survey.lookFeel.fontFamily", 
	                                  CUSTOM_FONT_PARAM, locale);
			}
		}
		// Template, CSS and HTML file checks apply only to surveys; a poll form skips them and is
		// checked only for column count, custom font and form width.
		if (!form.getIsPoll()) {
			if (form.getIsSimple()) {
				if (Utilities.isNullOrEmpty(form.getTemplateName())) {
		    		addFieldErrorKeyParam(messages, "global.error.requiredInput", "survey.lookFeel.template", TEMPLATE_NAME_PARAM, locale);
				}
			}
			if (form.getIsAdvanced()) {
				if (Utilities.isNullOrEmpty(form.getCss())) {
		    		addFieldErrorKeyParam(messages, "global.error.requiredInput", "survey.lookFeel.CSS_file", CSS_PARAM, locale);
				}
			}
			// The HTML file is opened here during validation and again in applyHtmlTemplate when
			// saving.
			messages = this.validateHtmlTemplate(form, messages, locale);	
		}
		if (form.getFormWidth() < 1) {
			addFieldErrorKeyParam(messages, "global.error.requiredInput", "survey.lookFeel.formWidth", FORM_WIDTH_PARAM, locale);
		}
		return messages;
	}

	// Resolve an html template file below the system home folder
	private static File resolveTemplateFile(String fileName) throws IOException {
		// Builds the path under the system home, then compares canonical paths, so "../" segments
		// or links that lead outside that folder are rejected.
		File base = new File(SystemGlobals.getSystemHome() + "/");
		File file = new File(SystemGlobals.getSystemHome() + "/" + fileName);
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling folder that shares the prefix, such as home2 next
		// to home, from matching the startsWith test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			// Throws FileNotFoundException, the same type as a missing file, so both callers take
			// their URL fallback for out-of-home paths too.
			throw new FileNotFoundException(fileName);
		}
		return file;
	}

	// Html template urls are loaded over http or https
	private static URL toTemplateUrl(String location) throws IOException {
		// A malformed location throws MalformedURLException, an IOException. Only http and https
		// are accepted; any other scheme is reported as FileNotFoundException.
		URL url = new URL(location);
		String protocol = url.getProtocol();
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new FileNotFoundException(location);
		}
		return url;
	}

	// count occurrences for some string
	private int countOccurrences(String text, String compare) {
		// Counts non-overlapping matches. For example, text 'Arial', 'Open Sans' with compare '
		// gives 4; text 'Arial gives 1, which validateForm rejects as odd.
		int occurrences = 0, lastOccurrence = 0;
		while (lastOccurrence != -1) {
			lastOccurrence = text.indexOf(compare, lastOccurrence);
			if (lastOccurrence != -1) {
				occurrences++;
				// Moving past the whole match means that, for example, "aa" in "aaa" counts once,
				// not twice.
				lastOccurrence += compare.length();
			}
		}
		return occurrences;
	}
	
	// validate html file, if any 
	@SneakyThrows
	private ActionMessages validateHtmlTemplate(SurveyLookFeelForm form, ActionMessages messages, String locale) {
		// Checks that a chosen HTML file can be found on disk or over HTTP(S) and contains exactly
		// one usable <survey> split. Any problem is added as an error on the template field
		// instead of being thrown.
		BufferedReader br = null;
		String fileName = form.getTemplate();
		// "-1" and "-2" are treated as no file
		if(fileName == null) fileName = "";
		if(fileName.equals("-1") || fileName.equals("-2")) fileName = "";
		// Anything selected?
		if (!Utilities.isNullOrEmpty(fileName)) {
			// Try find it on disk
			try {
				File file  = resolveTemplateFile(fileName);
				FileInputStream fstream = new FileInputStream(file);
				br = new BufferedReader(new InputStreamReader(fstream, SystemGlobals.getCharacterEncoding()));
			}
			// If error, url
			catch (FileNotFoundException ex) {
				log.debug("SurveyLookAndFeelAction.validateHtmlTemplate(): file not found on disk");
				// Try in url
				try {
					URL url = toTemplateUrl(fileName);
					InputStream in = url.openStream();
					br = new BufferedReader(new InputStreamReader(in, SystemGlobals.getCharacterEncoding()));						
				}
				catch (IOException exx) {
					log.debug("SurveyLookAndFeelAction.validateHtmlTemplate(): url file not found");
					// When the file is on neither route, br stays null and the tag check below is
					// skipped, so only the not-found error is reported.
					addFieldError(messages, "survey.lookFeel.htmlFileNotFound", TEMPLATE_PARAM);
				}
			}
			if (br != null) {
				String strLine;
				String completeFile="";
				try {
					while ((strLine = br.readLine()) != null)   {
					   // Lines are joined without separators because only the tag split is checked
					   // here.
					   completeFile = completeFile.concat(strLine);
					}
				}
				catch (IOException ex) {
					log.debug("SurveyLookAndFeelAction.validateHtmlTemplate(): could not read file");
					addFieldErrorKeyParam(messages, "global.error.requiredInput", "survey.lookFeel.formWidth", 
										  TEMPLATE_PARAM, locale);
				}
				finally {
					if (br != null) {
					  try {
						 br.close();	
					  } catch (IOException ex) {
						log.warn("IOException while closing BufferedReader :\n" + Utilities.getStackTraceAsString(ex));
					  }
					}
				}
				
				// String.split drops trailing empty parts. "<h><survey></h>" gives 2 parts and
				// passes; "<h><survey>" gives 1 part and no tag gives 1 part, which both fail; two
				// tags with text after them give 3 parts and fail.
				String[] limiter = completeFile.split("<survey>");
				if (limiter.length != 2) {
					log.debug("SurveyLookAndFeelAction.validateHtmlTemplate(): survey tag is missing");
					addFieldError(messages, "survey.lookFeel.htmlFileInvalid", Util.htmlEncode("<survey>"), TEMPLATE_PARAM);
				}				
			}
		}
		return messages;
	}

	// ---------------------------
	// Fill form from the survey object
	// --------------------------
	private void fillFormFromSurvey(User2 user, SurveyLookFeelForm form, SurveyProxy survey) {
		form.setSurveyName(survey.getSurveyName());
		form.setIsPoll(false);
		form.setColumnCount(survey.getColumnCount());
		form.setQuestionNumberingType(survey.getDisplayQuestionNumber());
		form.setCss(survey.getCssUrl());
		form.setCustomFont(survey.getAttribute("custom font"));
		form.setCustomFontUrl(survey.getAttribute("custom font url"));
		form.setFormWidth(survey.getFormWidth());
		form.setTemplate(survey.getHtmlFile());

		String locale = form.getUserLanguage();
		// Set progress bar options
		ArrayList progressBarOptions = new ArrayList(3);
		progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextOff", locale), 
				                              "0"));
		progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextPercent", locale), 
	                                          "1"));
		progressBarOptions.add(new OptionBean(Utilities.getMessage("survey.lookFeel.progressBarTextCount", locale), 
	                                          "2"));
		form.setProgressBarOptions(progressBarOptions);
		form.setProgressBar(survey.getProgressBar());
		form.setProgressBarText(survey.getProgressBarText());
		// Predefined template
		String templateName = survey.getTemplateName();
		form.setTemplateName(templateName);
		// Calculate current combination
		form.setIsSimple(false);
		form.setIsAdvanced(false);
		form.setIsOldThemes(false);
		// The mode is derived from the stored template name. For example, "Modern" gives simple,
		// "v6 Blue" gives old themes, and an empty or null name gives advanced.
		if (!Utilities.isNullOrEmpty(templateName) && !templateName.startsWith(SurveyLookFeelAction.OLD_THEME_PREFIX)) {
			form.setIsSimple(true);
		}
		else if (!Utilities.isNullOrEmpty(templateName) && templateName.startsWith(SurveyLookFeelAction.OLD_THEME_PREFIX)) {
			form.setIsOldThemes(true);
		}
		else {
			form.setIsAdvanced(true);
		}	
		// Survey templates permission
		boolean hasSurveyTempletesPermission = AccessControl.hasPluginFeatureAccess(user, 
				                                                                    65);
		// Without the survey templates feature, the template choices are shown disabled; the flag
		// is only ever set to true here, never reset.
		if (!hasSurveyTempletesPermission) {
			form.setDisableSurveyTempletes(true);
		}
		// Templates for html file
		populateTemplates(form, survey.getUser(), SURVEY_MODE);
	}

	// ---------------------------
    // fill From poll object
    // --------------------------
    private void fillFormFromPoll(SurveyLookFeelForm form, User2 user, SurveyProxy survey) {
    	form.setSurveyName(survey.getSurveyName());
		form.setIsPoll(true);
		form.setFormWidth(survey.getFormWidth());
		form.setColumnCount(survey.getColumnCount());
		String templateName = survey.getTemplateName();
        String pollStyleCustom = survey.getPollStyleCustom();
		form.setQuestionNumberingType(survey.getDisplayQuestionNumber());
		form.setTemplateName(templateName);
        form.setPollStyleCustom(pollStyleCustom);

		// Advanced needs an empty template and a non-empty custom style. Old themes need the v6
		// prefix. Simple is any other non-empty template name.
		boolean advanced = Utilities.isNullOrEmpty(templateName) && !Utilities.isNullOrEmpty(pollStyleCustom);
        boolean oldThemes = !Utilities.isNullOrEmpty(templateName) && templateName.startsWith(SurveyLookFeelAction.OLD_THEME_PREFIX);
		boolean simple = !advanced && !Utilities.isNullOrEmpty(templateName) && !oldThemes;
        form.setIsAdvanced(advanced);
        form.setIsSimple(simple);
		form.setIsOldThemes(oldThemes);

		PortalLayoutInfo layout = TemplateManager.getInstance().getTemplateSet(user, 4);
		// The template named "default" in set 4 is used both to fill an empty template name and as
		// the style source when no template is stored.
		PortalTemplate defaultTemplate = layout.getByName("default");
        // No template: use the default one
        if (Utilities.isNullOrEmpty(templateName) && defaultTemplate != null) {
			// With no stored template, the form shows the default template and marks simple mode,
			// whether or not the advanced flag above was set.
			form.setTemplateName(defaultTemplate.getName());
			form.setIsSimple(true);
		}
		// Survey templates permission
		boolean hasSurveyTempletesPermission = AccessControl.hasPluginFeatureAccess(user, 
				                                                                    65);
		if (!hasSurveyTempletesPermission) {
			form.setDisableSurveyTempletes(true);
		}
		// Set the poll style from the selected or default template
		if (!advanced) {
		    // For non-advanced polls, the custom style box is prefilled with the CSS of the
		    // current template, or of the default one, so switching to advanced starts from it.
		    if (!Utilities.isNullOrEmpty(templateName)) {
                PortalTemplate template = layout.getByName(templateName);
                populatePollStyle(form, user, template);
                form.setSelectedStyleAdvanced(templateName);
            }
            else {
                populatePollStyle(form, user, defaultTemplate);
                form.setSelectedStyleAdvanced("default");
            }
		}
    }
	
	// ---------------------
    // Templates etc. populate to form, for simple style dropdown and html file
    // ---------------------
    private void populateTemplates(SurveyLookFeelForm form, User2 user, int mode) {
    	// Chart templates to fill dropdown for poll look and feel
    	if (mode == POLL_MODE) {
			// Poll chart templates are grouped 6 per row for the simple dropdown, and the same
			// list also feeds the advanced style selector.
			PortalLayoutInfo statPages = 
				TemplateManager.getInstance().getTemplateSet(user, 4);
			ArrayList chartTemplates = statPages.getTemplates(user);
			form.setTemplates(ActionUtil.partitionIntoGroups(chartTemplates, 6));
			form.setSelectStyleAdvancedList(chartTemplates);
		}
    	// Templates for html file
		if (mode == SURVEY_MODE) {
			// Survey templates come from set 3 and are grouped 5 per row; survey mode sets no
			// advanced selector list.
			PortalLayoutInfo statPages = TemplateManager.getInstance().getTemplateSet(user, 
					                                                     3);
			ArrayList allTemplates = statPages.getTemplates(user);
			form.setTemplates(ActionUtil.partitionIntoGroups(allTemplates, 5));
		}
    }

	/**
	 * Prefers the user's remembered custom style, which savePollLookFeel writes, and leaves the
	 * selected style empty because it does not come from a template. Otherwise it uses the default
	 * set 4 template's CSS and selects that template by name.
	 */
	private void populateDefaultPollStyle(SurveyLookFeelForm form, User2 user) {
		String pollStyleCustom = user.getPreferences().getCountry();			
		if (!Utilities.isNullOrEmpty(pollStyleCustom)) {
			form.setPollStyleCustom(pollStyleCustom);
			form.setSelectedStyleAdvanced("");
			return;
		}
		PortalTemplate template = TemplateManager.getInstance().getDefaultTemplate(user, 
				                                                  4);
		form.setPollStyleCustom(TemplateManager.getInstance().getTemplateCss(template));
		form.setSelectedStyleAdvanced(template.getName());
	}	
	
	/**
	 * Copies the template's CSS into the custom style box. A null template or null CSS falls back
	 * to populateDefaultPollStyle; only the null template case is logged.
	 */
	private void populatePollStyle(SurveyLookFeelForm form, User2 user, PortalTemplate template) {
		if (template == null) {
			populateDefaultPollStyle(form, user);
			log.warn(this.getLogStartText(user) + " unable to populate advanced poll style with values: " + 
					  "template is null , poll '" + form.getResourceName() + "', id " + form.getSurveyId());
			return;
		}
		String css = TemplateManager.getInstance().getTemplateCss(template);
		if (css == null) {
			populateDefaultPollStyle(form, user);
		}
		else {
			form.setPollStyleCustom(css);
		}			
	}
	
}
