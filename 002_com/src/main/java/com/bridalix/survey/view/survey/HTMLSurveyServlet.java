/*
 * Serves survey pages over HTTP. Each GET or POST resolves the survey from request parameters and
 * lets a ResponseProcessor handle the submission, with plugin listeners chosen by the survey's
 * listener flags. It then either redirects or writes one HTML page chosen by the processor's
 * result code. renderResponse sends that code to a family of render methods that build markup in
 * StringBuffers from string-table fragments, survey settings and piped text, most of them
 * bracketed by AnswerKeys page start and page end calls. Exceptions become a message page, or a
 * self-contained fallback page when no survey is known or the message page itself fails. A single
 * question-text replacement plugin is looked up once, at class load, and shared by every request.
 */
package com.bridalix.survey.view.survey;

import app.errors.DataAccessException;

import strings.StringTable;

import com.bridalix.survey.business.Answer;
import com.bridalix.survey.business.AnswerValue;
import com.bridalix.survey.business.MatrixAnswer;
import com.bridalix.survey.business.NumericAnswer;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RequestContext;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SurveyPage;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.DisplaySurveySaveScreenEvent;
import com.bridalix.survey.event.events.PreSurveyPageEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginLoader;
import com.bridalix.survey.plugin.interfaces.IReplaceQuestionText;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps no per-request state in fields: every render method receives the survey, processor and
 * context it needs as arguments, and the only static state is the logger, the cached Class and the
 * replacement plugin fixed during class initialization.
 */
public final class HTMLSurveyServlet extends HttpServlet {
	private static final String SURVEY_FORM = "surveyForm";
	private static final Logger logger =
		Logger.getLogger(StringTable.decode(393614));
		
	private static final int MODE_HEADER        = 5;

	/**
	 * Compared with the stopMode argument of renderMessageIdPage; renderResponse passes 1 for
	 * result code -2, which selects the login-style form with two prefilled input fields.
	 */
	private static final int MODE_URL_PARAMETER = 1;

	/**
	 * Selects the notice layout in renderMessageIdPage (result code -1 passes 2). It is also
	 * passed as the mode argument to appendSurveyHeader, appendDebug and renderLayout in the
	 * message and login pages.
	 */
	private static final int MODE_APPEND = 2;

	/**
	 * Optional plugin that may replace the rendered question text.
	 */
	private static IReplaceQuestionText replaceTextPlugin = null;
    /**
     * Caches the Class object for the plugin interface so the static initializer resolves it by
     * name through class$ only while this is still null.
     */
    static Class class$com$bridalix$survey$plugin$interfaces$IReplaceQuestionText;

	
	/**
	 * Looks up the first plugin that implements {@link IReplaceQuestionText}, if any.
	 */
	static {
		logger.debug(StringTable.decode(538913));

		// A failed lookup inside class$ becomes a NoClassDefFoundError, which aborts class
		// initialization, so the servlet cannot be loaded at all in that case.
		Class thisClass = class$com$bridalix$survey$plugin$interfaces$IReplaceQuestionText != null ? class$com$bridalix$survey$plugin$interfaces$IReplaceQuestionText :
                                              (class$com$bridalix$survey$plugin$interfaces$IReplaceQuestionText = HTMLSurveyServlet.class$(StringTable.decode(538945)));
		
		// PluginLoader is queried by the interface's class name only; the returned list may be
		// null or empty when no plugin implements it.
		ArrayList plugins = PluginLoader.getPluginsForInterface(thisClass.getName());
		// Only element 0 is considered: if it is null, replaceTextPlugin stays null even when
		// later entries exist, and any additional implementing plugins are ignored.
		if (plugins != null && plugins.size() > 0 && plugins.get(0) != null) {
			logger.debug(StringTable.decode(539008));
			replaceTextPlugin = (IReplaceQuestionText)plugins.get(0);
		}
	}	
	
	/**
	 * Responds to a request for a survey page.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException exception, if any, related to the servlet
	 * @throws IOException exception, if any, related to the servlet
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (logger.isDebugEnabled()) logger.debug(StringTable.decode(546785));
		        
        // Headers are set before the content type and before anything is written, because once the
        // response is committed by the writer, further header changes are ignored by the
        // container.
        setResponseHeaders(response);
        response.setHeader(StringTable.decode(538500), StringTable.decode(538511));
        // The content type ends with the configured character encoding, so the PrintWriter
        // obtained later from the response encodes the page with that charset.
        response.setContentType(StringTable.decode(404875) + SystemGlobals.getCharacterEncoding());

		// setup request context stuff
        Locale locale = request.getLocale();
		Survey survey = null;
		Survey nativeSurvey = null;
		ResponseProcessor processor = null;
		// The raw parameter map is shared by the RequestContext and
		// ResponseProcessor.processRequest; neither copy is made here.
		Map requestParams = request.getParameterMap();
		// Both ids fall back to 0 when the parameter is absent, which createListeners treats as
		// "no respondent" because InvitationGate needs respondentId > 0.
		long surveyId = Util.getRequestLongValue(request, StringTable.decode(523846), 0);
		long respondentId = Util.getRequestLongValue(request, StringTable.decode(526251), 0);
		// The context is created before the survey is known and receives the native survey through
		// setSurvey once it has been found.
		RequestContext requestContext = new RequestContext(null, surveyId, requestParams, respondentId);
		
		try {
			String stepId = request.getParameter(StringTable.decode(529263));
			String pageId = request.getParameter(StringTable.decode(546818));
			// Although named pageId, this value is used as a language code: it selects a
			// translation of the survey, defaults to the survey's default language, and later
			// reaches renderResponse as its locale argument.
			if (pageId == null) pageId = request.getParameter(StringTable.decode(526253));
			
			// get the original, native version of the survey, always
			nativeSurvey = AnswerKeys.findSurvey(stepId, null);
			if (nativeSurvey == null) {
				// Thrown before survey is assigned, so the SurveyException handler below receives
				// a null survey and writeErrorPage writes the fallback page.
				throw new SurveyException(StringTable.decode(546824), StringTable.decode(108884));
			}
			
			// pageId was null, so use the native version as the requested version
			// otherwise get the requested version
			if (pageId == null) {
				pageId = nativeSurvey.getDefaultLanguage();
			} else {
                survey = AnswerKeys.findSurvey(stepId, pageId);
			}
			
			// if still null, then fall back to the native one
			if (survey == null) {
    		    // Also covers a requested language with no translation: findSurvey returning null
    		    // for that language leaves the native survey in place.
    		    survey = nativeSurvey;
    		}

			// The context always carries the native survey; the translated one is used only for
			// listener flags and the error page.
			requestContext.setSurvey(nativeSurvey);
			// Listener flags are read from the possibly translated survey, not the native one.
			ArrayList listeners = createListeners(request, response, survey, respondentId);
			// The survey URL is built from the native survey's id and URL key, so every
			// translation shares one address.
			String surveyUrl = Util.getSurveyUrl(request, nativeSurvey.getId(), nativeSurvey.getUrlKey());
			if (logger.isDebugEnabled()) logger.debug(StringTable.decode(546873));
			
			// fill in plugin resources hashmap
        	HashMap pluginResources = Util.createPluginResources(request, response);
        	
            ServletCookieAccessor listener = new ServletCookieAccessor(request, response);
			// The processor receives the language as its first argument and the survey URL, which
			// renderSaveScreen reads back through getSurveyUrl.
			processor = new ResponseProcessor(pageId, surveyUrl);
        	processor.setListener(listener);
			processor.setLanguage(request.getRemoteAddr());
        	processor.setParameters(pluginResources);
    		// All configuration calls precede this one; the redirect check and renderResponse read
    		// the processor's result code, indexes and parameters only after it returns.
    		processor.processRequest(nativeSurvey, requestParams, listeners);
    		
    		// copy prefixed request parameters and attributes into the processor
    		collectSaveScreenContent(processor, request);

    		// notify plugins before the page is rendered
			sendPreSurveyEvent(nativeSurvey, processor, pluginResources);
   		
    		// redirect, or otherwise send the html result for the requested stage of the survey
			if (processor.getResultCode() == -7) {
    			response.sendRedirect(AnswerKeys.getRedirectUrl(nativeSurvey, requestContext));

            // handle the HTML
    		} else {
	            response.getWriter().print(renderResponse(request, nativeSurvey, pageId,
	                                       pluginResources, processor, requestContext));
    		}
        // Recoverable error.
		} catch (SurveyException se) {
    		// The exception text is used as is unless it carries a message id, in which case the
    		// id is translated for the request locale, e.g. a locale of en_US passes "en_US" to
    		// Utilities.translate.
    		String msg = se.getMessage();
    		if (se.getMessageId() != null) msg = Utilities.translate(se.getMessageId(), locale.toString());
        	// survey is the translated survey and may still be null when the exception came from
        	// the native lookup, in which case writeErrorPage falls back to the static page.
        	writeErrorPage(response, survey, processor, msg, requestContext, locale);
		} catch (Exception e) {
			// Any other failure is logged with its stack and shown as a generic translated
			// message, using the native survey so the message page can still carry the survey
			// layout.
			Utilities.logError(null, e, StringTable.decode(546948));
        	writeErrorPage(response, nativeSurvey, processor,
        				   Utilities.translate(StringTable.decode(397019), locale.toString()), requestContext, locale);
		}
        
        if (logger.isDebugEnabled()) logger.debug(StringTable.decode(546975));
	}

	/**
	 * Responds to a GET-type request for a survey page. Uses same logic as a POST request.
	 *
	 * @param request servlet request
	 * @param response servlet response
	 * @throws ServletException exception, if any, related to the servlet
	 * @throws IOException exception, if any, related to the servlet
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
        // GET and POST share one code path, so survey navigation works from links as well as form
        // submissions.
        doPost(request, response);
	}

	/**
	 * Sends a {@link PreSurveyPageEvent} for this request before the page is rendered.
	 */
	private void sendPreSurveyEvent(Survey survey, ResponseProcessor processor,
								    HashMap pluginResources) {
		PreSurveyPageEvent event = new PreSurveyPageEvent(null);
		event.setSurveyId(survey.getId());
		event.setResources(pluginResources);
		// The processor's session id is reported as the respondent id of the event.
		event.setRespondentId(processor.getSessionId());
		// Sent through the shared EventBusManager instance with the survey id as the final
		// argument; the page is rendered only after send returns.
		EventBusManager.instance().send(event, 0,
										0,
										survey.getId());
	}
	
	/**
	 * Sets fixed HTTP headers on the response.
	 */
	private void setResponseHeaders(HttpServletResponse response) {
        // setHeader replaces any earlier value of the same name, while the addHeader that follows
        // appends a second value, so the response carries two values under the second header name.
        response.setHeader(StringTable.decode(251715), StringTable.decode(251723));
        response.setHeader(StringTable.decode(251752), StringTable.decode(251766));
        response.addHeader(StringTable.decode(251752), StringTable.decode(251802));
        response.setHeader(StringTable.decode(251828), StringTable.decode(251835));
    }
	
	/**
	 * Creates plugin listeners for a request based on the features of the survey being served.
	 */
	private ArrayList createListeners(HttpServletRequest request,
								      HttpServletResponse response,
								      Survey survey, long respondentId) {
		
		// An empty list is returned when listeners are disabled, and processRequest then runs with
		// no listeners.
		ArrayList listeners = new ArrayList();

		if (survey.isListenersDisabled() == false) {
			// Bits 1, 2 and 3 of the flag set each enable one listener, added in that order, so
			// the list order follows the bit order; bit 0 is not consulted.
			BitSet plugins = survey.getListenerFlags();
			int pluginKey;
			
			pluginKey = 1;
			if (plugins.get(pluginKey)) listeners.add(new SurveyRecordHandler(request.getRemoteAddr()));

			pluginKey = 2;
			if (plugins.get(pluginKey)) listeners.add(new RequestFilter(request, response));

			pluginKey = 3;
			// Bit 3 alone is not enough: the listener is added only for a positive respondent id,
			// so a request without one (id 0) never gets it.
			if (plugins.get(pluginKey) && respondentId > 0) listeners.add(new InvitationGate(respondentId));		
		}
		
		return listeners;
	}


	/**
	 * Gets the content of a response page based on the result code of
	 * the response processing.
	 */
	private String renderResponse(HttpServletRequest request,
								  Survey survey, String locale,
								  HashMap parameters, ResponseProcessor processor, RequestContext requestContext)
        								throws SurveyException {
		
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.decode(546586));
			logger.debug(StringTable.decode(546637) + processor.getStepIndex() + StringTable.decode(538763)
				   + processor.getPageIndex());
		}
		
		// Result codes are negative; -7 is handled by the redirect in doPost, and any code not
		// listed here, such as 0, falls through to the empty string and produces an empty body.
		int resultCode = processor.getResultCode();
		switch (resultCode) {
			case -13:
				return renderPreview(survey, locale, processor.getRespondent(), request, processor, requestContext);

			case -12:
				return renderMessagePage(survey, processor, requestContext,
										 Utilities.translate(StringTable.decode(546712), locale));

			case -11: {
				// The translated label becomes the text of a link to the preview URL for this
				// language; the assembled link is then inserted into the formatted message shown
				// on the page.
				String translatedLocale = Utilities.translate(StringTable.decode(546734), locale);
				String previewUrl = Util.getPreviewSurveyURL(request, survey, locale);
				String stopDisplay = StringTable.decode(404014) + previewUrl + StringTable.decode(274546) + translatedLocale + StringTable.decode(253459);
				
				return renderMessagePage(survey, processor, requestContext,
										 Utilities.formatMessage(StringTable.decode(546762), stopDisplay, locale));
			}

			case -10:
				return renderMessagePage(survey, processor, requestContext,
										 Utilities.translate(StringTable.decode(546685), locale));

			case -9:
				// The plugin resources built in doPost are handed on so the login plugin can use
				// them when producing its screen.
				return renderLoginScreen(survey, processor, parameters, requestContext);			

			case -8:
				return getTextPreview(survey, processor, requestContext);

			case -6:
				return renderRemoteAddrPage(survey, processor, requestContext);	

			case -5:
				// The survey URL and respondent key come from the processor, so they reflect the
				// state after processRequest.
				return renderSaveScreen(survey, locale, processor, processor.getSurveyUrl(),
                                        processor.getRespondentKey(), requestContext, parameters);

			case -4:
				return renderPage(survey, locale, processor.getRespondent(),
		 						  request, processor, requestContext);

			case -3:
				return renderParameterPage(survey, processor, requestContext);

			case -2:
				// -2 and -1 share one method and differ only in stopMode: 1 gives the login-style
				// form, 2 the notice text.
				return renderMessageIdPage(survey, processor, requestContext, 1);

			case -1:
				return renderMessageIdPage(survey, processor, requestContext, 2);
		}
		
		return "";
	}

	/**
	 * Returns the content of a survey preview page.
	 */
	private String renderPreview(Survey inputSurvey, String locale, Respondent respondent, HttpServletRequest request,
								 ResponseProcessor processor, RequestContext requestContext)
			        							throws SurveyException {
		
		// The translation for the given language is used when it exists; otherwise the survey
		// passed in is rendered unchanged.
		Survey survey = inputSurvey.getTranslation(locale);
		if (survey == null) survey = inputSurvey;
		StringBuffer sb = new StringBuffer(5120);
		
		sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
		
		sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, 1, sb);
		sb.append(StringTable.decode(537897));
		
		sb.append(StringTable.decode(263728));

		sb.append(StringTable.decode(546467));
		sb.append(Utilities.translate(StringTable.decode(546505), locale));
		sb.append(StringTable.decode(396475));
		
		ArrayList pages = survey.getPages();

		// one link per page
		for (int i = 0; i < pages.size(); i++) {
			SurveyPage page = (SurveyPage)pages.get(i);
			int	pageNumber = i + 1;
			String pageNumberDisplay = PipingRenderer.render(requestContext, page.getDescription());
			String url = buildPageUrl(request, survey, page, pageNumber, processor.getParameters());

			sb.append(StringTable.decode(537897));
			// HTML tags are stripped from the URL before it is placed in the link markup.
			sb.append(StringTable.decode(546528)).append(Util.removeHTMLTags(url)).append(StringTable.decode(274546));
			sb.append(pageNumberDisplay);
			sb.append(StringTable.decode(253459));
			sb.append(StringTable.decode(396475));
		}
		
		sb.append(StringTable.decode(546566));
		appendDebug(sb, 1);

		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
		
		return sb.toString();
	}

	/**
	 * Builds a link that restarts the survey at a given page: the survey's base URL, followed by
	 * the current processor parameters and, for pages after the first, two page-number parameters.
	 */
	private String buildPageUrl(HttpServletRequest request, Survey survey, SurveyPage page,
							    int pageNumber, HashMap requestParameters) {
		
		StringBuffer sb = new StringBuffer(Util.getSurveyUrl(request, survey.getId(), survey.getUrlKey()));
		
		// add additional params
		for (String param2 : (Set<String>)requestParameters.keySet()) {
		    String value2 = (String)requestParameters.get(param2);
            if (param2.equals(StringTable.decode(526245)) || param2.equals(StringTable.decode(526241)) || param2.startsWith(StringTable.decode(524630))) {
                continue;
            }
            Util.addUrlParameter(sb, param2, value2, false);
        }
		
		// for pages after the first, add the mapped previous page numbers
		if (pageNumber > 1) {
			// Example: if toPageNumber maps page 3 to 3, previousPageNumber is 2 and the second
			// call maps 2 to the value sent as the other parameter. A mapping to 0 gives -1, and
			// no page parameters are added.
			int previousPageNumber = QuestionNavigator.toPageNumber(survey, pageNumber) - 1;
			if (previousPageNumber >= 0) {
				int lastPrivatePageNumber = QuestionNavigator.toPageNumber(survey, previousPageNumber); 
				
				Util.addUrlParameter(sb, StringTable.decode(526245), "" + lastPrivatePageNumber, false);
				Util.addUrlParameter(sb, StringTable.decode(526241), "" + previousPageNumber, false);
			}
        }
		
		return sb.toString();
	}
	
	/**
	 * Returns the content for a text preview screen of the survey, for a web browser.
	 */
	private String getTextPreview(Survey inputSurvey, ResponseProcessor processor, RequestContext requestContext) throws SurveyException {
		Survey survey;
		
		HashMap parameters = processor.getParameters();
		// The language comes from the processor parameters rather than from the request, so it
		// reflects what processRequest stored.
		String locale = (String)parameters.get(StringTable.decode(526253));
 		survey = inputSurvey.getTranslation(locale);
		if (survey == null) survey = inputSurvey;
		// The respondent is dereferenced below without a null check, so a null respondent fails
		// with an exception that doPost turns into the generic error page.
		Respondent respondent = processor.getRespondent();

		StringBuffer sb = new StringBuffer(10240);
		sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(545062));
		
		// Storage scheme 2 opens a form posting back to the survey servlet mapping and carries the
		// language as an HTML-encoded field; other schemes use a single fixed fragment.
		if (survey.getStorageScheme() == 2) {
			sb.append(StringTable.decode(546196)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));
			sb.append(StringTable.decode(546239));
			sb.append(StringTable.decode(542415)).append(Util.htmlEncode(locale)).append(StringTable.decode(2875));
		} else {
			sb.append(StringTable.decode(546289));
		}
		sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
		appendSurveyHeader(survey, requestContext, 1, sb);
		
		sb.append(StringTable.decode(546313));
		// Preview HTML stored on the respondent takes precedence and is inserted as is; otherwise
		// the survey's preview text is piped and its line breaks converted for display.
		if (respondent.getPreviewHtml() != null) {
			sb.append(respondent.getPreviewHtml());
		} else {
			sb.append(Util.displayLineBreaks(PipingRenderer.render(requestContext, survey.getPreviewText())));
		}
		sb.append(StringTable.decode(546341));		
		appendDebug(sb, 1);
		
		sb.append(StringTable.decode(2738));

		// Only storage scheme 2 gets a finish control. Custom finish HTML is inserted raw, while
		// the default finish text is piped and HTML-encoded; an empty string counts the same as
		// null.
		if (survey.getStorageScheme() == 2) {
			String url = survey.getFinishHtml();
			if (url == null || url.equals("")) {	
				sb.append(StringTable.decode(546427));
				sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getFinishText())));
				sb.append(StringTable.decode(274546));
			} else {
                sb.append(StringTable.decode(546353));
                sb.append(url).append(StringTable.decode(544404));
			}
		}

		appendLineBreaks(sb);
		
		// hidden fields hold parameters and state
		sb.append(renderHiddenFields(survey, parameters));
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
		
		return sb.toString();
	}
	
	/**
	 * Opens with one of two fragments depending on whether the survey has a header image, then
	 * adds the header content raw and the header text through appendStackTrace.
	 */
	private void appendSurveyHeader(Survey survey, RequestContext requestContext, int mode, StringBuffer sb) {
        if (!Utilities.isNullOrEmpty(survey.getHeaderImage())) {
			sb.append(StringTable.decode(545970));
		} else {
			sb.append(StringTable.decode(546018));
		}
		sb.append(survey.getHeaderContent()).append(StringTable.decode(2875));
		sb.append(StringTable.decode(546055));
		
		appendStackTrace(survey, requestContext, mode, sb);
		
		sb.append(StringTable.decode(522830));
		sb.append(StringTable.decode(546089));
		sb.append(StringTable.decode(546137));
	}

	private void appendDebug(StringBuffer sb, int colspan) {
		sb.append(StringTable.decode(545859));
		sb.append(StringTable.decode(545903));
	}

	private void appendLineBreaks(StringBuffer sb) {
		sb.append(StringTable.decode(545807));
	}
	
	/**
	 * Returns the content for a page to be submitted by the respondent, for a web browser.
	 */
	private String renderPage(Survey inputSurvey, String locale, Respondent respondent, HttpServletRequest request,
							  ResponseProcessor processor, RequestContext requestContext)
        								throws SurveyException {
        Survey survey = inputSurvey.getTranslation(locale);
        if (survey == null) survey = inputSurvey;
        StringBuffer sb = new StringBuffer(20 * 1024);
		StringBuffer loginFields = new StringBuffer();
		DedupeTextBuffer buffer = new DedupeTextBuffer();
		int surveyColumns = survey.getColumns();
	    HashMap parameters = processor.getParameters();
		// When the processor reports the survey finished, previously given answers are not rebuilt
		// for display.
		final boolean surveyIsFinished = processor.isFinished();
        int lowRange = processor.getStepIndex(); // first page to render
        int maxRange = processor.getPageIndex(); // last page to render
        
	    sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(545062));
		// Access mode 2 uses a different form opening, matching the extra login-field fragments
		// added later by the button and login-screen helpers.
		if (survey.getAccessMode() == 2) {
			sb.append(StringTable.decode(545126));
		} else {
			sb.append(StringTable.decode(541239));
		}
		sb.append(StringTable.decode(541306)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));

	    sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, surveyColumns, sb);

		// language selector, built from the requested survey
	    if (inputSurvey.getLanguageMode() == 2) {
	    	String rawLocale = locale;
	    	if (rawLocale == null) {
	    		rawLocale = inputSurvey.getDefaultLanguage();
	    	}
			ArrayList allLanguages = inputSurvey.getLanguages();
			if (allLanguages != null && allLanguages.size() > 1) {
				sb.append(StringTable.decode(545245));
				sb.append(surveyColumns).append(StringTable.decode(2875));
				sb.append(StringTable.decode(545296));
				
				// Language names are displayed in the current language, e.g. with rawLocale "en"
				// an entry "fr_CA" is shown by its two-letter prefix as "French".
				Locale l = new Locale(rawLocale);
                for (int i = 0; i < allLanguages.size(); i++) {
                    String rawLang = (String)allLanguages.get(i);
                    // Null entries and entries of one character are skipped, since substring(0, 2)
                    // below needs at least two characters.
                    if (rawLang == null || rawLang.length() <= 1) continue;
                    sb.append(StringTable.decode(254133)).append(rawLang).append(StringTable.decode(192450));
                    // The entry equal to the current language gets the extra fragment that marks
                    // it selected.
                    if (rawLang.equals(rawLocale)) {
                        sb.append(StringTable.decode(254464));
                    }
                    
                    String countryText = new Locale(rawLang.substring(0, 2)).getDisplayName(l);
                    if (countryText == null) countryText = rawLang;
                    sb.append(StringTable.decode(2875)).append(countryText).append(StringTable.decode(254123));
                }
                sb.append(StringTable.decode(254095));                
                sb.append(StringTable.decode(545415));
            }
        }

        int lowRangeQuestion = -1;
        int maxRangeQuestion = -1;

        int lastLocaleOptionAppended = 0;
        int stepNo = lowRange;
        SurveyPage page = null;
        SurveyPage endingPage = null;
        
        // A stepIndex of 0 or less leaves page, endingPage and both question bounds unset (null
        // and -1), and the page loop below does not run.
        if (lowRange > 0) {
	        // first question of the first page and last question of the last page
	        page = survey.getPage(stepNo);	
	        endingPage = survey.getPage(maxRange);
	        lowRangeQuestion = page.getFirstQuestion();
	        maxRangeQuestion = endingPage.getLastQuestion();
        }
        // Example: first question 4 and last question 9 give a valid range; any case where the
        // last question is not positive, including no pages, gives false.
        boolean hasRange = maxRangeQuestion > 0 && maxRangeQuestion >= lowRangeQuestion;
        
        if (stepNo == 1) {
        	sb.append(StringTable.decode(545426)).append(surveyColumns).append(StringTable.decode(538096));
        	// On the first page note 0 is appended and the counter moves to 1, followed by the
        	// page description as a separate row.
        	appendLocaleNote(sb, page, surveyColumns, lastLocaleOptionAppended++, requestContext);
	        sb.append(StringTable.decode(545477)).append(surveyColumns).append(StringTable.decode(538096));
	        appendLoggerNote(sb, page, surveyColumns, requestContext);
	    }
        
        // on the first page, render the survey title and skip the page if it is an info page
        if (stepNo == 1) {
            PipingString title = survey.getTitle();
            if (title != null && !Utilities.isNullOrEmpty(title.toString())) {
                sb.append(StringTable.decode(538056));
            	sb.append(surveyColumns).append(StringTable.decode(538096));
                sb.append(StringTable.decode(538108));
                sb.append(surveyColumns).append(StringTable.decode(2875));
                sb.append(Util.displayLineBreaks(PipingRenderer.render(requestContext, title)));
                sb.append(StringTable.decode(396475));
            }
            
            // An info page shown as the first page is skipped, so its questions are not rendered
            // and rendering starts at page 2.
            if (page.isInfoPage()) {
            	stepNo++;
        	}
        }

        if (hasRange) {
            sb.append(StringTable.decode(538155)).append(surveyColumns).append(StringTable.decode(538096));
        }

        // loop through all pages, from the starting page (stepNo) to the
        // max range page.
        while (stepNo > 0 && stepNo <= maxRange) {
	        
	        page = survey.getPage(stepNo);
	        boolean isPageComplete = processor.isPageComplete(page, respondent);

	        if (logger.isDebugEnabled()) logger.debug(StringTable.decode(545527) + stepNo + StringTable.decode(538249)
	                   + isPageComplete);

	        // page notes for every page after the first that is not complete
       		if (stepNo != 1 && !isPageComplete) {
       			// The note counter restarts at 0 for every page after the first that is not
       			// complete, so that page's first note is shown before its questions.
       			lastLocaleOptionAppended = 0;
       			
	            sb.append(StringTable.decode(545426)).append(surveyColumns).append(StringTable.decode(538096));
                appendLocaleNote(sb, page, surveyColumns, lastLocaleOptionAppended++, requestContext);
                sb.append(StringTable.decode(545477)).append(surveyColumns).append(StringTable.decode(538096));
                appendLoggerNote(sb, page, surveyColumns, requestContext);
	        }
	
	        // get the question indexes that will align with the columns of this page
	        int questionIndexes[];
	        questionIndexes = processor.getQuestionIndexes(stepNo);
	
	        int overallQuestionNumber;
	        try {
	        	// Question numbering continues across pages: the count from
	        	// getRespondedQuestionCount for questions before this page's first question, plus
	        	// one.
	        	overallQuestionNumber = getRespondedQuestionCount(survey, respondent,
	        													page.getFirstQuestion()) + 1;
	        } catch (DataAccessException e) {
	        	throw new SurveyException(e.getMessage());
	        }
	        
	        // Integer division, e.g. 3 columns give cells 33 percent wide.
	        int width = (int)(100 / surveyColumns);
	        // qIndex counts, from 1, the questions placed so far on this page and decides when the
	        // row and page are exhausted.
	        int qIndex = 1; // qIndex is relative to the number of questions in this range, not the total questions in survey
	        int lastQuestionWithLocale = -1;

	        // loop through rows within a page
	        for (int i = 0; i < questionIndexes.length; i++) {
	            sb.append(StringTable.decode(545574)).append(surveyColumns).append(StringTable.decode(538096));
	
	            try {
	                // Finds the note to show before this row; -1 means none, and the last note
	                // actually shown is remembered so the same note is not repeated on the next
	                // row.
	                lastLocaleOptionAppended = findNextOption(survey, page, lastLocaleOptionAppended,
	                        							 questionIndexes, i, lastQuestionWithLocale);
	                if (lastLocaleOptionAppended != -1) {
	                    lastQuestionWithLocale = lastLocaleOptionAppended;
	                }
	            } catch (DataAccessException e) {
	                throw new SurveyException(e.getMessage());
	            }
	            appendLocaleNote(sb, page, surveyColumns, lastLocaleOptionAppended, requestContext);
	            
	            sb.append(StringTable.decode(545620)).append(surveyColumns).append(StringTable.decode(538096));
	            sb.append(StringTable.decode(393796));

	            boolean hasUnansweredQuestion = false;
	            // add each question to this row up to the number of columns
	            int c = 1;
	            try {
	                // Each pass places one question and, while the row still has room and more
	                // questions remain, also advances i, so one outer iteration consumes up to
	                // surveyColumns entries. Example with 5 questions and 2 columns: rows hold
	                // indexes 0–1, 2–3 and then 4 alone.
	                for (c = 1; c <= surveyColumns && qIndex <= questionIndexes.length; c++) {
	                    int questionIndex = questionIndexes[i];
	
	                    sb.append(StringTable.decode(538267)).append(width).append(StringTable.decode(538305));
            			sb.append(renderQuestion(request, survey, respondent, questionIndex, overallQuestionNumber,
            									 !surveyIsFinished, loginFields, buffer,
												requestContext));
	                    sb.append(StringTable.decode(263820));

	                    // only visible questions advance the overall question number
	                    if (!survey.getQuestion(questionIndex).isHidden()) overallQuestionNumber++;
	
	                    // move on to the next question if this row has room for it
	                    if (c < surveyColumns && qIndex + 1 <= questionIndexes.length) i++;
	                    qIndex++;
	                    // The flag is set for any visible question in the row, and it controls
	                    // whether a spacer row follows.
	                    if (!survey.getQuestion(questionIndex).isHidden()) {
	                        hasUnansweredQuestion = true;
	                    }
	                }
	            } catch (DataAccessException e) {
	                throw new SurveyException(e.getMessage());
	            }
	            // Pads the row with one cell spanning surveyColumns - c columns only when the loop
	            // ended with qIndex exactly equal to the number of questions.
	            if (c <= surveyColumns && qIndex == questionIndexes.length) {
	                sb.append(StringTable.decode(538309)).append(surveyColumns - (c));
	                sb.append(StringTable.decode(538322));
	            }
	            sb.append(StringTable.decode(393811));
	            
	            // if last question in this retrieved block
	            if (i == questionIndexes.length - 1) {
	                lastLocaleOptionAppended = page.getLastNoteIndex();
	                appendLocaleNote(sb, page, surveyColumns, lastLocaleOptionAppended, requestContext);
	            }
	            
	            // The spacer is added only when questions remain on this page and the finished row
	            // held a visible question.
	            if (qIndex <= questionIndexes.length) {
	                // spacer line between rows of questions
	                if (hasUnansweredQuestion) {
	                    sb.append(StringTable.decode(538333));
                        sb.append(survey.getColumns()).append(StringTable.decode(538096));
	                }
	            }
	        }
	
	        stepNo++;
    	}
	
        sb.append(StringTable.decode(538373)).append(surveyColumns).append(StringTable.decode(538096));
        boolean displayPreviousLink = false;
        appendDebug(sb, surveyColumns);
        

        // if the last displayed page isn't an info page and the
        // previous link is enabled, then show it
        if ((page != null && !page.isInfoPage()) && survey.isPreviousLinkEnabled()) {
            displayPreviousLink = true;
            sb.append(StringTable.decode(545665));
            sb.append(StringTable.decode(545727));
            sb.append(AnswerKeys.renderProgress(endingPage.getLastQuestion(), survey.getProgressMode(), survey.getProgressStyle()));
            sb.append(StringTable.decode(545773));
        }

        if ((page != null && !page.isInfoPage())) {
            // The back control is offered only when rendering did not start on the first page; the
            // save control is added for any non-info last page, and each helper returns an empty
            // string when that feature is disabled.
            if (lowRange > 1) {
            	sb.append(renderAttributeNames(survey, requestContext));
            }
        	sb.append(renderAttribute(survey, requestContext));
        }
        
		// Reaching the last page of the survey shows the finish control, except for storage scheme
		// 2.
		boolean showLoginScreen = maxRange == survey.getPageCount() && survey.getStorageScheme() != 2;
		boolean showHeader = lowRange == 1;
		
		// On a later page of a survey with end pages, the finish control is also shown when the
		// respondent has no answer position for the last question rendered.
		if (!showHeader && !showLoginScreen && inputSurvey.getEndPageCount() > 0 && survey.getStorageScheme() != 2) {
			if (respondent.getAnswerPosition(page.getLastQuestion()) < 0) {
				showLoginScreen = true;
			}
		}

		// Example: a one-page survey with stepIndex and pageIndex both 1 is both first and last
		// and gets the finish control; a middle page gets the next control.
		if (showLoginScreen && showHeader) {
			sb.append(renderEncoding(survey, requestContext));
		} else if (showHeader) {
			sb.append(renderHeading(survey, requestContext));
		} else if (showLoginScreen) {
			sb.append(renderEncoding(survey, requestContext));
		} else {
			sb.append(renderBody(survey, requestContext));
		}

		if (displayPreviousLink) {
			sb.append(StringTable.decode(253619));
		}

		appendLineBreaks(sb);
		sb.append(renderHiddenFields(survey, parameters));
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
        // Called after the page end, with the login fields and dedupe buffer filled while the
        // questions were rendered and with the question range of the pages shown.
        appendLoginScreen(survey, sb, loginFields, buffer, lowRangeQuestion, maxRangeQuestion);

		return sb.toString();
	}

	/**
	 * Finds the page note to show before the given question, or -1 if there is none
	 * or it is the note already shown.
	 */
	private int findNextOption(Survey survey, SurveyPage page, int nextNoteColumn, int[] questionIndexes,
							   int questionsIndex, int lastQuestionWithLocale) throws DataAccessException {

		int questionIndex = questionIndexes[questionsIndex];

		if (page.hasNotePerQuestion()) {
			return questionIndex - 2;
		}

		for (int k = page.getNoteIndex(questionIndex); 0 <= k; k--) {
			String option = page.getNoteLabel(k);
			
			if (!Utilities.isNullOrEmpty(option)) {
				// The note found is suppressed when it is the one shown for the previous row, so a
				// note spanning several rows appears once.
				if (k == lastQuestionWithLocale) {
					return -1;
				}
				return k;
			}

            // stop searching at a preceding visible question
			int q = page.getNoteQuestion(k - 1);
			if (q > 0 && !survey.getQuestion(q).isHidden()) return -1;
		}

		return -1;
	}

	/**
	 * Renders a single question, notifying plugins that it is about to be displayed.
	 */
	private String renderQuestion(HttpServletRequest request,
								  Survey survey, Respondent respondent,
								  int questionIndex, int overallQuestionNumber,
								  boolean showAnswers, StringBuffer loginFields, DedupeTextBuffer buffer,
								  RequestContext requestContext)
							throws SurveyException {
		
		String questionHtml;
		StringBuffer questionDisplay = null;

		try {
			Question question = null;

			if (questionIndex != -1) {
                question = survey.getQuestion(questionIndex);
            }
			// An index of -1 or an index with no question yields an empty cell and sends no
			// display event.
			if (question == null) return "";

			// broadcast to all listening plugins that this question is about to
			// be displayed
			DisplayQuestionEvent event = new DisplayQuestionEvent(null);
			event.setSurveyId(survey.getId());
			event.setQuestionNo(questionIndex);
			// Without a respondent the event carries -1 as the respondent id.
			if (respondent != null) event.setRespondentId(respondent.getId());
			else event.setRespondentId(-1);
			EventBusManager.instance().send(event, 0,
                    						6,
                    						survey.getId());

			String servletUrl = Util.getSystemUrl(request);
			// build answers if respondent wants to view them again
			if (showAnswers) {
				// The summary of earlier answers is null when answers are not shown or there is no
				// respondent or answer, and buildQuestionHtml receives that null.
				questionDisplay = buildRespondedAnswers(survey, respondent, requestContext, questionIndex);
			}
			questionHtml = AnswerKeys.buildQuestionHtml(survey, respondent, servletUrl, questionIndex,
            							   overallQuestionNumber, questionDisplay, StringTable.decode(545015),
										   StringTable.decode(429393), requestContext)
                        					.toString();
			
			// a single plugin can replace the rendered question text
			if (replaceTextPlugin != null) {
				long currentRespondentId = (respondent == null) ? -1 : respondent.getId();
				questionHtml = replaceTextPlugin.replaceQuestionText(questionHtml, survey.getId(),
						   											 question.getQuestionId(), questionIndex,
																	 currentRespondentId);
			}
			
			// collect login fields for surveys with access mode 2
			if (survey.getAccessMode() == 2) {
				// Login fields accumulate across all questions of the page in the shared
				// loginFields and dedupe buffer, which appendLoginScreen writes out after the page
				// end.
				AnswerKeys.appendLoginField(loginFields, question, questionIndex, buffer, requestContext);
			}
		} catch (DataAccessException jde) {
			Utilities.logError(null, jde, StringTable.decode(545026));
			// The message id on the new exception lets doPost show a translated message instead of
			// the database error text.
			throw new SurveyException(StringTable.decode(534524), StringTable.decode(534564));
		}

		return questionHtml;
	}

	/**
	 * Returns the custom start HTML if set, otherwise the default start text.
	 */
	private StringBuffer renderHeading(Survey survey, RequestContext requestContext) {
		StringBuffer sb = new StringBuffer(1024);
		
		// Null and empty custom start HTML both select the default start text, which is piped and
		// HTML-encoded; custom HTML is inserted raw, with an extra fragment for access mode 2.
		if (survey.getStartHtml() == null || survey.getStartHtml().equals("")) {
			sb.append(StringTable.decode(544948));
			sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getStartText())));
			sb.append(StringTable.decode(544487));
		} else {
			sb.append(StringTable.decode(544921));
			
			if (survey.getAccessMode() == 2) {
				sb.append(StringTable.decode(544294));
			}
			sb.append(StringTable.decode(544331));
			sb.append(survey.getStartHtml());
			sb.append(StringTable.decode(544404));
		}
		
		return sb;
	}
	
	/**
	 * Returns the custom next HTML if set, otherwise the default next text.
	 */
	private StringBuffer renderBody(Survey survey, RequestContext requestContext) {
		StringBuffer sb = new StringBuffer(1024);
		
		// Same selection as renderHeading, applied to the next-page control: default text is piped
		// and encoded, custom HTML is inserted raw.
		if (survey.getNextHtml() == null || survey.getNextHtml().equals("")) {
			sb.append(StringTable.decode(544855));
			sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getNextText())));
			sb.append(StringTable.decode(544487));
		} else {
            sb.append(StringTable.decode(544256));
            
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(544294));
            }
            sb.append(StringTable.decode(544331));
            sb.append(survey.getNextHtml());
            sb.append(StringTable.decode(544404));
        }
		
		return sb;
	}
	
	private String renderAttribute(Survey survey, RequestContext requestContext) {
        // Returns an empty string when saving is disabled, so callers can append the result
        // unconditionally.
        if (!survey.isSaveEnabled()) return "";
        
        StringBuffer sb = new StringBuffer(1024);

        // The default save control carries the piped, encoded save text; custom save HTML is
        // inserted raw. Both variants add the same two access-mode-2 fragments.
        if (survey.getSaveHtml() == null || survey.getSaveHtml().equals("")) {
            sb.append(StringTable.decode(544798));
            sb.append(StringTable.decode(544714));
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(544537));
            }
            sb.append(StringTable.decode(544724));
            
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(398964));
            }
            sb.append(StringTable.decode(253068));
            sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getSaveText())));
            sb.append(StringTable.decode(274546));
        } else {
            sb.append(StringTable.decode(544256));
            
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(544537));
            }
            sb.append(StringTable.decode(544724));
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(398964));
            }
            sb.append(StringTable.decode(544774));
            sb.append(survey.getSaveHtml());
            sb.append(StringTable.decode(544404));
        }
        
        return sb.toString();
	}
	
	private String renderAttributeNames(Survey survey, RequestContext requestContext) {
        // Returns an empty string when the back control is disabled; otherwise it follows the same
        // default-text or raw-HTML choice as the save control.
        if (!survey.isBackEnabled()) return "";
        
        StringBuffer sb = new StringBuffer(1024);

        if (survey.getBackHtml() == null || survey.getBackHtml().equals("")) {
            sb.append(StringTable.decode(544650));
            sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getBackText())));
            sb.append(StringTable.decode(394388));
            sb.append(StringTable.decode(544714));
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(544537));
            }
            sb.append(StringTable.decode(544575));
            
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(398964));
            }
            sb.append(StringTable.decode(274546));
        } else {
            sb.append(StringTable.decode(544256));
            
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(544537));
            }
            sb.append(StringTable.decode(544575));
            if (survey.getAccessMode() == 2) {
                sb.append(StringTable.decode(398964));
            }
            sb.append(StringTable.decode(544625));
            sb.append(survey.getBackHtml());
            sb.append(StringTable.decode(544404));
        }
        
        return sb.toString();
	}	
	
	/**
	 * Returns the custom finish HTML if set, otherwise the default finish text.
	 */
	private StringBuffer renderEncoding(Survey survey, RequestContext requestContext) {
		StringBuffer sb = new StringBuffer(1024);
		
		// Same selection as renderHeading for the finish control: null or empty custom finish HTML
		// falls back to the piped and encoded finish text.
		if (survey.getFinishHtml() == null || survey.getFinishHtml().equals("")) {			
			sb.append(StringTable.decode(544419));
			sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, survey.getFinishText())));
			sb.append(StringTable.decode(544487));
		} else {
			sb.append(StringTable.decode(544256));
			
			if (survey.getAccessMode() == 2) {
				sb.append(StringTable.decode(544294));
			}
			sb.append(StringTable.decode(544331));
			sb.append(survey.getFinishHtml());
			sb.append(StringTable.decode(544404));
		}
		
		return sb;
	}
	
	/**
	 * Creates a string of the hidden fields in the survey page, used to maintain state between requests.
	 */
	private StringBuffer renderHiddenFields(Survey survey, HashMap requestParams) {
		StringBuffer sb = new StringBuffer("");
		sb.ensureCapacity(1024);
		// Every processor parameter becomes one hidden input with its key and value HTML-encoded;
		// values must be Strings or the cast fails.
		Iterator paramIterator = requestParams.keySet().iterator();
		
		sb.append(StringTable.decode(363437));
		while (paramIterator.hasNext()) {
			String key = (String)paramIterator.next();
			String value = (String)requestParams.get(key);
			sb.append(StringTable.decode(534261)).append(Util.htmlEncode(key));
			sb.append(StringTable.decode(253068)).append(Util.htmlEncode(value)).append(StringTable.decode(274546));
		}
		
		// This field's value is translated for the survey's default language rather than the
		// language being displayed.
		String displayPage = Util.htmlEncode(Utilities.translate(StringTable.decode(544174), survey.getDefaultLanguage()));
		sb.append(StringTable.decode(544201)).append(Util.htmlEncode(displayPage)).append(StringTable.decode(274546));
		
		return sb;
	}
	
	private void appendLocaleNote(StringBuffer sb, SurveyPage page, int surveyColumns, int lastLocaleOptionAppended, RequestContext requestContext) {
	    // -1 is the "no note" marker from findNextOption and leaves the buffer unchanged.
	    if (lastLocaleOptionAppended == -1) return;
	    
	    // The index must be below the page's note count, e.g. with 3 notes the index 3 adds
	    // nothing; empty note text is skipped as well.
	    boolean appendLocaleNote = page.getNoteCount() > 0 && lastLocaleOptionAppended < page.getNoteCount();
	    if (appendLocaleNote) {
	    	PipingString text = page.getNoteText(lastLocaleOptionAppended);
	        
	        if (text != null && !Utilities.isNullOrEmpty(text.toString())) {
	        	String display = Util.displayLineBreaks(PipingRenderer.render(requestContext, text));

	        	sb.append(StringTable.decode(537963)).append(surveyColumns);
	        	sb.append(StringTable.decode(2875));
                sb.append(display);
	        	sb.append(StringTable.decode(396475));
	        }
	    }
	}
	
	private void appendLoggerNote(StringBuffer sb, SurveyPage page, int surveyColumns, RequestContext requestContext) {
	    // Nothing is written when the page has no description. The optional class, style and color
	    // attributes are added only when set and inserted without encoding, while the alignment is
	    // always written.
	    PipingString pageLogText = page.getDescription();
	    if (pageLogText != null && !Utilities.isNullOrEmpty(pageLogText.toString())) {
	        
	    	sb.append(StringTable.decode(534126)).append(surveyColumns).append(StringTable.decode(534162));
			if (page.getNoteClass() != null) {
				sb.append(StringTable.decode(534171)).append(page.getNoteClass()).append(StringTable.decode(252815));
			}		
			if (page.getNoteStyle() != null) {
				sb.append(StringTable.decode(534178)).append(page.getNoteStyle()).append(StringTable.decode(252815));
			}		
			sb.append(StringTable.decode(534191)).append(page.getNoteAlign()).append(StringTable.decode(534202));
			if (page.getNoteColor() != null) {
				sb.append(StringTable.decode(534206)).append(page.getNoteColor()).append(StringTable.decode(192450));
			}
			sb.append(StringTable.decode(2875));
			sb.append(StringTable.decode(534217));
			sb.append(PipingRenderer.render(requestContext, pageLogText));
			sb.append(StringTable.decode(534243));
	
	    }
	}
	
	/**
	 * Appends the closing page content, including collected login fields when the
	 * survey uses access mode 2.
	 */
	private void appendLoginScreen(Survey survey, StringBuffer sb,
								   StringBuffer loginFields, DedupeTextBuffer buf, int min, int max) {

		// A range starting at question 0 is moved to start at 1 when it has questions; the -1/-1
		// range used when no pages were rendered passes through unchanged.
		if (min == 0 && max > 0) min = 1;
		
		sb.append(StringTable.decode(543463));
		sb.append(StringTable.decode(543500));
		sb.append(StringTable.decode(543514));
		sb.append(StringTable.decode(543537));
		sb.append(StringTable.decode(543587));
		sb.append(StringTable.decode(543634));
		sb.append(StringTable.decode(543673));
		sb.append(StringTable.decode(543773));
		sb.append(StringTable.decode(543818));
		sb.append(StringTable.decode(543914));
		sb.append(StringTable.decode(543960));
		sb.append(StringTable.decode(544063));
		sb.append(StringTable.decode(544095));
		sb.append(StringTable.decode(397785));
		sb.append(StringTable.decode(397790));
		sb.append(StringTable.decode(544105));
		
        // Without access mode 2 the navigation is appended right after the fixed fragments and the
        // method returns, so the collected login fields and dedupe buffer are not written.
        if (survey.getAccessMode() != 2) {
            sb.append(AnswerKeys.renderNavigation(survey, min, max, StringTable.decode(544108)));
            sb.append(StringTable.decode(544128));
			return;
		}
		
		sb.append(StringTable.decode(544145));
		
		sb.append(StringTable.decode(533954));
		// For access mode 2 the collected login fields and the dedupe buffer content go in before
		// the navigation.
		sb.append(loginFields);
		sb.append(StringTable.decode(534009));
		sb.append(StringTable.decode(534052));
		sb.append(StringTable.decode(534102));
		sb.append(StringTable.decode(398840));
		sb.append(buf.getBuffer());
		sb.append(StringTable.decode(363437));
		
		sb.append(AnswerKeys.renderNavigation(survey, min, max, StringTable.decode(544108)));
		sb.append(StringTable.decode(544128));
	}

	private StringBuffer buildMessagePage(Locale locale, Survey survey,
										  ResponseProcessor processor, String message, RequestContext requestContext)
        					throws SurveyException {
		
		// The processor is null when the error happened before it was created; the system default
		// language and a valid state are then used.
		String stepId = SystemGlobals.getDefaultLanguage();
		boolean isInvalid = false;
		HashMap parameters = null;
		
		if (processor != null) {
			parameters = processor.getParameters();
			isInvalid = processor.isInvalid();
			// With a processor, the language parameter it holds replaces the system default, even
			// when that parameter is null.
			stepId = (String)parameters.get(StringTable.decode(526253));
		}
		
		StringBuffer sb = new StringBuffer(3 * 1024);
        sb.append(AnswerKeys.renderPageStart(survey, stepId, isInvalid, requestContext));
		sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, 1, sb);
		
		sb.append(StringTable.decode(519296));
		sb.append(StringTable.decode(519338));
		sb.append(message);
		sb.append(StringTable.decode(519404));
		sb.append(StringTable.decode(519422));		
		appendDebug(sb, 1);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);		
		
		// A failure in the layout call is caught so the error page can still be produced, with a
		// fixed fragment in place of the layout.
		try {
		    sb.append(AnswerKeys.renderLayout(survey, MODE_APPEND, requestContext));
		} catch (Throwable t) {
		    sb.append(StringTable.decode(543392));
		}
		
		// An empty or null footer text selects a fixed fragment; otherwise the survey's footer is
		// appended.
		if (survey.getFooterText() == null || survey.getFooterText().equals("")) {
		    sb.append(StringTable.decode(398666));
		} else {
			sb.append(StringTable.decode(543455));
		    sb.append(survey.getFooter());
		}
		
		return sb;
	}
	
	/**
	 * Generates a message page in one of two modes; mode 1 includes a form with two input fields.
	 */
	private String renderMessageIdPage(Survey survey, ResponseProcessor processor,
									   RequestContext requestContext, int stopMode) throws SurveyException {
		
		HashMap parameters = processor.getParameters();
	    String stepId = (String)parameters.get(StringTable.decode(526253));
	    // The translation for the language parameter is used for all texts when it exists, with
	    // the given survey as the fallback.
	    Survey nativeSurvey = survey.getTranslation(stepId);
	    if (nativeSurvey == null) {
	        nativeSurvey = survey;
	    }
		StringBuffer sb = new StringBuffer(3 * 1024);
		// These two parameter values prefill the form's inputs and are HTML-encoded before
		// insertion; absent values use the empty-input variants.
		String surveyParam = (String)parameters.get(StringTable.decode(526251));
		String resumeParam = (String)parameters.get(StringTable.decode(527926));
		boolean isStalled = false;
		boolean isStopped = false;
		
	    sb.append(AnswerKeys.renderPageStart(nativeSurvey, stepId, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(541869));
		
		sb.append(StringTable.decode(541306)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));
		
	    sb.append(AnswerKeys.renderLayout(nativeSurvey, 1, requestContext));
	    appendSurveyHeader(nativeSurvey, requestContext, MODE_APPEND, sb);
		sb.append(StringTable.decode(541904));
		
		if (stopMode == MODE_URL_PARAMETER) {
 			sb.append(StringTable.decode(541999));
			sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getLoginTitle()));
			sb.append(StringTable.decode(542030));
			sb.append(StringTable.decode(542950));
			sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getLoginIdLabel()));
			sb.append(StringTable.decode(542993));
			if (surveyParam != null) {
				sb.append(StringTable.decode(543036)).append(Util.htmlEncode(surveyParam)).append(StringTable.decode(454694));
			} else {
				sb.append(StringTable.decode(543069));
			}
			String pageDisplay = PipingRenderer.render(requestContext, nativeSurvey.getMessages().getLoginKeyLabel());
			sb.append(StringTable.decode(543105)).append(pageDisplay);
			sb.append(StringTable.decode(543138));
			// An empty value counts as absent here, while the first input accepts any non-null
			// value.
			if (resumeParam != null && !resumeParam.equals("")) {
                sb.append(StringTable.decode(543172)).append(Util.htmlEncode(resumeParam)).append(StringTable.decode(274546));
            } else {
                sb.append(StringTable.decode(543205));
			}

			isStalled = true;
			
		} else if (stopMode == MODE_APPEND) {
 			sb.append(StringTable.decode(541999));
			sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getNoticeTitle()));
			sb.append(StringTable.decode(542030));
			sb.append(StringTable.decode(542950));
			sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getNoticeText()));
			sb.append(StringTable.decode(543231));
			sb.append(StringTable.decode(543275));
			
			isStopped = true;
		}
		
		// common message text
        sb.append(StringTable.decode(542281));
		String msgDisplay = PipingRenderer.render(requestContext, nativeSurvey.getMessages().getSubmitText());
	    sb.append(msgDisplay).append(StringTable.decode(274546));
	    sb.append(StringTable.decode(396475));
	    
	    sb.append(StringTable.decode(542331));
	    
		appendDebug(sb, MODE_APPEND);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		sb.append(renderHiddenFields(nativeSurvey, parameters));
		AnswerKeys.appendPageEnd(sb, survey, requestContext, stepId, processor.isInvalid());		

		// Closes the page with a fragment chosen by the mode that was rendered: login form,
		// notice, or neither for any other stopMode.
		sb.append(StringTable.decode(541794));
		if (isStalled) {
			sb.append(StringTable.decode(543304));
		} else if (isStopped) {
		    sb.append(StringTable.decode(543348));
		}
		sb.append(StringTable.decode(541855));
		
		return sb.toString();
	}
	
	/**
	 * Generates a login page whose content comes from the survey's {@link ISurveyLogin} plugin.
	 */
	private String renderLoginScreen(Survey survey, ResponseProcessor processor, HashMap resources, RequestContext requestContext)
                                                                            				throws SurveyException {
		
		HashMap parameters = processor.getParameters();
		StringBuffer sb = new StringBuffer(3 * 1024);
	    String stepId = (String)parameters.get(StringTable.decode(526253));
	    Survey nativeSurvey = survey.getTranslation(stepId);
	    if (nativeSurvey == null) {
	        nativeSurvey = survey;
	    }
		
        sb.append(AnswerKeys.renderPageStart(nativeSurvey, stepId, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(542500));
		sb.append(StringTable.decode(541306)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));
		
	    sb.append(AnswerKeys.renderLayout(nativeSurvey, 1, requestContext));
	    appendSurveyHeader(nativeSurvey, requestContext, 1, sb);

		final long surveyId = nativeSurvey.getId();
	    // A survey without a configured login plugin class cannot show this screen, so a warning
	    // naming the survey is logged and a SurveyException with a message id is thrown.
	    String pluginClassName = nativeSurvey.getLoginPluginClass();
	    
	    if (pluginClassName == null) {
	        logger.warn(StringTable.decode(542534) + surveyId);
	        throw new SurveyException(StringTable.decode(542661), StringTable.decode(528244));
	    }

	    Plugin plugin = PluginLoader.findPlugin(pluginClassName);
	    
	    // The plugin must exist and implement ISurveyLogin; otherwise the same kind of exception
	    // is raised after logging the class name and survey id.
	    if (plugin == null || !(plugin instanceof ISurveyLogin)) {
	        logger.warn(StringTable.decode(542737) + pluginClassName + StringTable.decode(542817) + surveyId);
	        throw new SurveyException(StringTable.decode(542877), StringTable.decode(528244));
	    }

	    ISurveyLogin loginPlugin = (ISurveyLogin)plugin;
	    
	    sb.append(StringTable.decode(537897));
	    // The plugin's markup is inserted as returned, receiving the survey id and the plugin
	    // resources built in doPost.
	    sb.append(loginPlugin.getLoginScreen(surveyId, resources));
	    sb.append(StringTable.decode(396475));
	    appendDebug(sb, MODE_APPEND);
	    
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		sb.append(renderHiddenFields(nativeSurvey, parameters));
		
		AnswerKeys.appendPageEnd(sb, nativeSurvey, requestContext, stepId, processor.isInvalid());
        
		return sb.toString();
	}
	
	/**
	 * Returns a page with a form of two input fields, prefilled from the request parameters.
	 */
	private String renderParameterPage(Survey survey, ResponseProcessor processor, RequestContext requestContext) throws SurveyException {
		
		HashMap parameters = processor.getParameters();
		// The language parameter defaults to the survey's default language when absent and then
		// selects the translation.
		String stepId = (String)parameters.get(StringTable.decode(526253));
		if (stepId == null) {
    		stepId = survey.getDefaultLanguage();
    	}
		
	    Survey nativeSurvey = survey.getTranslation(stepId);
	    if (nativeSurvey == null) {
	        nativeSurvey = survey;
	    }
	    
		StringBuffer sb = new StringBuffer(4 * 1024);

		String surveyId = (String)parameters.get(StringTable.decode(523846));
		String respondentId = (String)parameters.get(StringTable.decode(523848));
		
        sb.append(AnswerKeys.renderPageStart(nativeSurvey, stepId, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(541869));
		
		sb.append(StringTable.decode(541306)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));
		
	    sb.append(AnswerKeys.renderLayout(nativeSurvey, 1, requestContext));
	    appendSurveyHeader(nativeSurvey, requestContext, MODE_APPEND, sb);
		sb.append(StringTable.decode(541904));
		
		sb.append(StringTable.decode(541999));
		sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getResumeTitle()));

		sb.append(StringTable.decode(542030));
		
		sb.append(StringTable.decode(542091));
		sb.append(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getResumeIdLabel()));

		sb.append(StringTable.decode(542118));
		
		// Each prefill value is HTML-encoded when present; otherwise the empty-input variant is
		// used.
		if (surveyId != null) {
		    sb.append(StringTable.decode(542147)).append(Util.htmlEncode(surveyId)).append(StringTable.decode(454694));
		} else {
		    sb.append(StringTable.decode(542179));
		}
		
        String pageDisplay = PipingRenderer.render(requestContext, nativeSurvey.getMessages().getResumeKeyLabel());
        sb.append(StringTable.decode(542091)).append(pageDisplay);
		
		sb.append(StringTable.decode(542118));
		
		if (respondentId != null) {
		    sb.append(StringTable.decode(542214)).append(Util.htmlEncode(respondentId)).append(StringTable.decode(274546));
		} else {
		    sb.append(StringTable.decode(542251));
		}
		
		sb.append(StringTable.decode(542281));
		sb.append(Util.htmlEncode(PipingRenderer.render(requestContext, nativeSurvey.getMessages().getSubmitText()))).append(StringTable.decode(274546));
		sb.append(StringTable.decode(396475));
		
		sb.append(StringTable.decode(542331));
		appendDebug(sb, MODE_APPEND);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);

		// save any parameters that the servlet initially received
		sb.append(StringTable.decode(542382)).append(Util.htmlEncode((String)parameters.get(StringTable.decode(529263)))).append(StringTable.decode(2875));
		sb.append(StringTable.decode(542415)).append(Util.htmlEncode(stepId)).append(StringTable.decode(2875));
		AnswerKeys.appendPageEnd(sb, nativeSurvey, requestContext, stepId, processor.isInvalid());
		
		sb.append(StringTable.decode(541794));
		sb.append(StringTable.decode(542451));
		sb.append(StringTable.decode(541855));
		
		return sb.toString();	
		
	}
	
	/**
	 * Returns the content of the survey save screen; plugins may supply it through the event bus.
	 */
	private String renderSaveScreen(Survey inputSurvey, String locale, ResponseProcessor processor, String surveyUrl, 
									String respondentKey, RequestContext requestContext, HashMap resources)
															throws SurveyException {
		
		HashMap parameters = processor.getParameters();
		Survey survey = inputSurvey.getTranslation(locale);
		if (survey == null) survey = inputSurvey;
	    
		StringBuffer sb = new StringBuffer(4 * 1024);
		
		// plugins may supply the save screen content through the event bus
		String screen;
		// The event is sent before any markup is built, so plugin handlers can fill in the save
		// screen content that is checked below.
		DisplaySurveySaveScreenEvent screenEvent = sendSaveScreenEvent(inputSurvey, processor, resources);
		
		sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
		sb.append(StringTable.decode(541239));
		
		sb.append(StringTable.decode(541306)).append(Util.getSurveyServletMapping()).append(StringTable.decode(2875));
		
	    sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, 1, sb);
	    
		// True when no plugin supplied content: the configured screen is built from the survey's
		// messages; otherwise the plugin content is inserted as is.
		boolean configuredSaveScreen = (screenEvent.getSaveScreenContent() == null);
		
		if (configuredSaveScreen) {
			sb.append(StringTable.decode(541315));
			sb.append(PipingRenderer.render(requestContext, survey.getMessages().getSaveTitle()));
			sb.append(StringTable.decode(396475));
			// The survey URL and respondent key are HTML-encoded, and the URL block is left out
			// when the URL is null.
			if (surveyUrl != null) {
	            sb.append(StringTable.decode(541346));
	            sb.append(StringTable.decode(541396));
			    sb.append(Util.htmlEncode(surveyUrl)).append("");
	            sb.append(StringTable.decode(541446));
			}
			sb.append(StringTable.decode(541315));	
			sb.append(PipingRenderer.render(requestContext, survey.getMessages().getSaveKeyLabel()));
			sb.append(StringTable.decode(541468));
			if (respondentKey != null) {
			    sb.append(Util.htmlEncode(respondentKey));
			}
			sb.append(StringTable.decode(541519));
				
			sb.append(StringTable.decode(541530));
			screen = Util.htmlEncode(PipingRenderer.render(requestContext, survey.getMessages().getContinueText()));
			sb.append(screen).append(StringTable.decode(274546));
			
			sb.append(StringTable.decode(541635));
			screen = Util.htmlEncode(PipingRenderer.render(requestContext, survey.getMessages().getExitText()));
			sb.append(screen).append(StringTable.decode(274546));
	        
			sb.append(StringTable.decode(541734));
	
		} else {
			sb.append(screenEvent.getSaveScreenContent());
		}

		appendDebug(sb, 1);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		sb.append(renderHiddenFields(survey, parameters));
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
		
		// The closing fragments are added only for the configured screen, not after
		// plugin-supplied content.
		if (configuredSaveScreen) {
			sb.append(StringTable.decode(541794));
			sb.append(StringTable.decode(541807));
			sb.append(StringTable.decode(541855));
		}
						
		return sb.toString();
	}

	private DisplaySurveySaveScreenEvent sendSaveScreenEvent(Survey survey, ResponseProcessor processor, HashMap resources) {
		DisplaySurveySaveScreenEvent event = new DisplaySurveySaveScreenEvent(null);
		final long surveyId = survey.getId();
		event.setSurveyId(surveyId);
		event.setRespondentId(processor.getSessionId());
		event.setResources(resources);
		EventBusManager.instance().send(event, 0,
										12,
										surveyId);
		// The event is returned so the caller can read any save screen content set while it was
		// sent.
		return event;
	}
	
	/**
	 * Returns a message page with the survey's duplicate-response text.
	 */
	private String renderRemoteAddrPage(Survey inputSurvey, ResponseProcessor processor, RequestContext requestContext)
			throws SurveyException {	
		
		String locale = (String)processor.getParameters().get(StringTable.decode(526253));
		Survey survey = inputSurvey.getTranslation(locale);
		if (survey == null) survey = inputSurvey;
		StringBuffer sb = new StringBuffer(4 * 1024);

        sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
        sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, 1, sb);
		sb.append(StringTable.decode(541107));
		// The duplicate-response text comes from the translated survey's messages and is piped but
		// not encoded.
		String text = PipingRenderer.render(requestContext, survey.getMessages().getDuplicateText());
		sb.append(text);
		sb.append(StringTable.decode(541142));
		sb.append(StringTable.decode(541189));		
		appendDebug(sb, 1);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
		
		return sb.toString();
	}		
	
	private String renderMessagePage(Survey inputSurvey, ResponseProcessor processor, RequestContext requestContext, String heading)
			throws SurveyException {
		String locale = (String)processor.getParameters().get(StringTable.decode(526253));
		Survey survey = inputSurvey.getTranslation(locale);
		if (survey == null) survey = inputSurvey;
		
		StringBuffer sb = new StringBuffer(4 * 1024);
		
        sb.append(AnswerKeys.renderPageStart(survey, locale, processor.isInvalid(), requestContext));
        sb.append(AnswerKeys.renderLayout(survey, 1, requestContext));
	    appendSurveyHeader(survey, requestContext, 1, sb);
		sb.append(StringTable.decode(541107));
		// The heading is inserted raw; callers pass translated text or, for result code -11, a
		// formatted message containing a link.
		sb.append(heading);
		sb.append(StringTable.decode(541142));
		sb.append(StringTable.decode(541161));		
		appendDebug(sb, 1);
		
		sb.append(StringTable.decode(2738));
		appendLineBreaks(sb);
		AnswerKeys.appendPageEnd(sb, survey, requestContext, locale, processor.isInvalid());
		
		return sb.toString();
	}		

	
	/**
	 * Builds a short summary of the respondent's earlier answer to one question: at most five
	 * texts, taken from open text, then numeric or matrix values, then the answer's general
	 * values.
	 */
	private StringBuffer buildRespondedAnswers(Survey survey, Respondent respondent, RequestContext requestContext, int questionIndex)
                    							throws SurveyException {
	    
	    final int MAXIMUM_ANSWER_VIEW = 5;
		StringBuffer sb = new StringBuffer(1024);
		Answer answer = null;
		int count = 0;
		
		// A missing respondent or answer returns null, whereas an empty answer returns an empty
		// buffer with no wrapping fragments.
		if (respondent == null) return null;
		
		try {
            answer = respondent.getAnswer(questionIndex, survey);
		    
		    if (answer == null) return null;
		    
		    if (!answer.isEmpty()) {

		    Question questionDef = survey.getQuestion(questionIndex); 
		    
		    sb.append(StringTable.decode(519694));

            // add the open-ended answer, if any
			PipingString value = answer.getOpenText();
			if (value != null && !value.isNull()) {
                sb.append(PipingRenderer.render(requestContext, value));
                sb.append(StringTable.decode(92081));
                count++;
			}
            
            // Type 2 answers are read as NumericAnswer and type 4 answers as MatrixAnswer; other
            // types add nothing in this step.
            switch (questionDef.getType()) {
                case 2:
                    PipingString answerText = ((NumericAnswer)answer).getNumericValue().getText();
                    if (answerText != null && !answerText.isNull()) {
                        sb.append(PipingRenderer.render(requestContext, answerText));
                        sb.append(StringTable.decode(92081));
                        count++;
                    }
                    break;
                    
    		    case 4:
                    MatrixAnswer matrixAnswer = (MatrixAnswer)answer;
                    AnswerValue answerValues[][] = matrixAnswer.getValueGrid();
                    
                    // loop through all matrix answer values and attach each to current question
                    for (int i = 0; i < answerValues.length; i++) {
                        // Each row is read up to the length of row 0, so the grid is expected to
                        // be rectangular; cells that are null, in state 0 or excluded are skipped.
                        for (int j = 0; j < answerValues[0].length; j++) {
                            // This break leaves only the inner loop, but every later row also
                            // breaks at once, so no more than five texts are added.
                            if (count >= MAXIMUM_ANSWER_VIEW) {
                                break;
                            }
                            
                            AnswerValue value2 = answerValues[i][j];
                            if (value2 == null || value2.getState() == 0 || value2.isExcluded()) {
                                continue;
                            }
                            sb.append(PipingRenderer.render(requestContext, value2.getText()));
                            sb.append(StringTable.decode(92081));
                            count++;
                        }
                    }
                    break;
            }
            
            // Example: open text plus three matrix cells give a count of 4, so only the first
            // included general value is added before the cap of 5 stops the loop.
            if (count < MAXIMUM_ANSWER_VIEW) {
                AnswerValue[] answers = answer.getValues();
                for (int i = 0; i < answers.length; i++) {
                    AnswerValue answer2 = answers[i];
                    if (answer2 != null && !answer2.isExcluded()) {
                        PipingString pipingText = answer2.getText();
                        if (pipingText != null) {
                            sb.append(PipingRenderer.render(requestContext, pipingText));
                            sb.append(StringTable.decode(92081));
                            count++;
                        }
                    }
                    
                    if (count >= MAXIMUM_ANSWER_VIEW) {
                        break;
                    }
                }
            }
            
            sb.append(StringTable.decode(519714));
		    }
			
		} catch (DataAccessException jde) {
		    Utilities.logError(null, jde, StringTable.decode(540988));
			// Both exception kinds are logged and rethrown with message ids, so doPost shows
			// translated text.
			throw new SurveyException(jde.getMessage(), StringTable.decode(526697));
		} catch (ResponseException pe) {
		    Utilities.logError(null, pe, StringTable.decode(541029));
			throw new SurveyException(pe.getMessage(), StringTable.decode(397019));
		}
		return sb;
	}

	/**
	 * Copies request parameters and request attributes whose names start with a
	 * fixed prefix into the processor's parameters.
	 */
	private void collectSaveScreenContent(ResponseProcessor processor, HttpServletRequest request) {
		String key;
        Map requestParameters = request.getParameterMap();
        Set parameterKeys = requestParameters.keySet();
        
        for (String key2 : (Set<String>)parameterKeys) {
	        // Multi-valued parameters are reduced to one String through Utilities.getParameter
	        // before being stored.
	        if (key2.startsWith(StringTable.decode(523806))) {
	    		processor.setParameter(key2, Utilities.getParameter(requestParameters, key2));
	    	}
        }

		Enumeration attributes = request.getAttributeNames();
		while (attributes.hasMoreElements()) {
			key = (String)attributes.nextElement();
			// Attributes are copied after parameters, so an attribute with the same prefixed name
			// overwrites the parameter value; a non-String attribute makes the cast fail.
			if (key.startsWith(StringTable.decode(523806))) {
				processor.setParameter(key, (String)request.getAttribute(key));
			}
		}
	}
	
	/**
	 * Appends the survey's header text to the given <code>StringBuffer</code>.
	 */
	private void appendStackTrace(Survey survey, RequestContext requestContext, int mode, StringBuffer sb)
	{
		PipingString stackInfo = survey.getHeaderText();
		sb.append(StringTable.decode(540959));
		// The opening and closing fragments are written even when the header text is empty.
		if (stackInfo != null && !Utilities.isNullOrEmpty(stackInfo.toString())) {
			sb.append(PipingRenderer.render(requestContext, stackInfo));
		}
		sb.append(StringTable.decode(263820));
	}
	
	private void writeErrorPage(HttpServletResponse response, Survey survey, ResponseProcessor processor, String message,
			RequestContext requestContext, Locale locale) {
		// Without a survey no layout is available, so the static page is written. With a survey,
		// any Throwable while building or writing the message page also falls back to it.
		if (survey == null) {
			writeFallbackPage(response, message, locale);
		} else {
			try {
		    	response.getWriter().print(buildMessagePage(locale, survey, processor, message, requestContext));
			} catch (Throwable ex) {
				writeFallbackPage(response, message, locale);
			}
		}
	}
	
	/**
	 * Writes a complete page from fixed fragments that needs no survey; two fragments are
	 * localized for the request locale, and the message is inserted without encoding.
	 */
	private void writeFallbackPage(HttpServletResponse response, String message, Locale locale) {
	    PrintWriter out = null;
	    try {
	        out = response.getWriter();

	        out.print(StringTable.decode(468112));
	        out.print(StringTable.decode(468119));
	        out.print(StringTable.decode(539070));
	        out.print(StringTable.decode(539134));
	        out.print(Utilities.getMessage(StringTable.decode(509942), locale));
	        out.print(StringTable.decode(398701));
	        out.print(StringTable.decode(398710));
	        out.print(StringTable.decode(539143));
	        out.print(StringTable.decode(539216));
	        out.print(StringTable.decode(539238));
	        out.print(StringTable.decode(539248));
	        out.print(StringTable.decode(539325));
	        out.print(StringTable.decode(539360));
	        out.print(StringTable.decode(539368));
	        out.print(StringTable.decode(539417));
	        out.print(StringTable.decode(539496));
	        out.print(StringTable.decode(539537));
	        out.print(StringTable.decode(539589));
	        out.print(StringTable.decode(539627));
	        out.print(StringTable.decode(539639));
	        out.print(StringTable.decode(539690));
	        out.print(StringTable.decode(539764));
	        out.print(StringTable.decode(539811));
	        out.print(StringTable.decode(539874));
	        out.print(StringTable.decode(539961));
	        out.print(StringTable.decode(540010));
	        out.print(Utilities.getMessage(StringTable.decode(540058), locale));
	        out.print(StringTable.decode(540082));
	        out.print(StringTable.decode(540095));
	        out.print(StringTable.decode(540143));
	        out.print(StringTable.decode(540196));
	        out.print(StringTable.decode(540244));
	        out.print(StringTable.decode(539627));
	        out.print(StringTable.decode(540318));
	        out.print(StringTable.decode(540401));
	        out.print(StringTable.decode(540484));
	        out.print(message);
	        out.print(StringTable.decode(540484));
	        out.print(StringTable.decode(540484));
	        out.print(StringTable.decode(540082));
	        out.print(StringTable.decode(540497));
	        out.print(StringTable.decode(539627));
	        out.print(StringTable.decode(540578));
	        out.print(StringTable.decode(540196));
	        out.print(StringTable.decode(540589));
	        out.print(StringTable.decode(540666));
	        out.print(StringTable.decode(540742));
	        out.print(StringTable.decode(540196));
	        out.print(StringTable.decode(540768));
	        out.print(StringTable.decode(539627));
	        out.print(StringTable.decode(540845));
	        out.print(StringTable.decode(540859));
	        out.print(StringTable.decode(540869));
	        out.print(StringTable.decode(540878));
	        out.print(StringTable.decode(540889));
	        out.print(StringTable.decode(263697));
	        out.print(StringTable.decode(540899));
	        out.print(StringTable.decode(540907));

	    } catch (IOException e) {
	        logger.warn(StringTable.decode(540915) + Utilities.getStackTraceAsString(e));
	    }
	}
	
	/**
	 * Counts the visible questions before question number index that the respondent has not
	 * entered; renderPage adds one to get the number of the page's first question.
	 */
	public int getRespondedQuestionCount(Survey survey, Respondent respondent, int index) 
														throws DataAccessException {
	
	    if (respondent == null) return 0;
	    
		// count the visible questions before the given one
		int questionCount = 0;
		BitSet entries = respondent.getEntryFlags();

		// BitSet.size() is the allocated bit capacity, not the highest set bit, so the loop is
		// bounded by both it and limit.
		int limit = index - 1; 

		if (entries.size() > 0) {
			// Bit i stands for question i + 1. Example: index 5 with only bit 1 set and no hidden
			// questions counts questions 1, 3 and 4, giving 3.
			for (int i = 0; i < entries.size() && i < limit; i++) {
		        boolean questionEntered = entries.get(i);
		        // zero index converted to one-based question number
			    if (!questionEntered && !survey.getQuestion(i + 1).isHidden()) questionCount++;
			}
		
		} else {
			// With no flag capacity, every visible question before index is counted, e.g. index 4
			// with question 2 hidden gives 2.
			for (int i = 1; i < index; i++) {
                if (!survey.getQuestion(i).isHidden()) questionCount++;
			}
		}
		
		return questionCount;
	}

    /**
     * Resolves a class by name, converting ClassNotFoundException into NoClassDefFoundError with
     * the original exception as its cause.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
