/*
 * Renders survey pages to a respondent over HTTP. doPost finds the root survey and a
 * session-specific survey from request parameters, builds response stores from the survey's
 * session bits and loads a PagedQuery from the request. It then sends a pre-page event and either
 * redirects or picks a renderer by respondent status. Every renderer fills a StringBuffer in one
 * order: page body, cookie value, survey header, main content, trailer, row close, spacer, hidden
 * fields, question header. Markup fragments come from StringTable by numeric key, and survey text
 * goes through PipingRenderer with the shared IdRange. Failures become a message page in the
 * survey layout, or a standalone fallback page when no survey is known.
 */
package com.bridalix.survey.view.survey;

import errors.DataException;

import strings.StringTable;

import com.bridalix.survey.business.AnswerSet2;
import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.Interview;
import com.bridalix.survey.business.ItemSlots;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.PipingValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.TableRow;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.PreSurveyPageEvent;
import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.PluginRegistry;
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

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet that renders the pages of a survey to a respondent.
 */
public final class HTMLSurveyServlet extends HttpServlet {
	private static final String SURVEY_FORM_KEY = "surveyForm";

	/**
	 * Our logger *
	 */
	private static final Logger logger = Logger.getLogger(StringTable.getString(379059));

	private static final int HEADER_FLAG = 5;
	/**
	 * Used in two ways: as the session bit index that adds a KeyedResponseStore in
	 * createResponseStores, and as the type or select value passed to renderCookieValue,
	 * appendSurveyHeader and appendTrailer on most pages.
	 */
	private static final int URL_PARAMETER_FLAG = 1;
	/**
	 * Used as the session bit index that adds a ConnectionProvider, and as the type passed to
	 * appendSurveyHeader and appendTrailer by the message, name and login-plugin pages.
	 */
	private static final int APPEND_FLAG = 2;
	/**
	 * Set at most once, in the static block below, and then only read, so every request on every
	 * thread shares one replacer. When it stays null, renderQuestionCell returns the built
	 * question HTML unchanged.
	 */
	private static IReplaceQuestionText questionTextReplacer = null;

	static {
		logger.debug(StringTable.getString(519850));
		// The registry is asked by interface name. Only the first entry is used, and any further
		// registered plugins are ignored.
		ArrayList plugins = PluginRegistry.getPluginsFor(IReplaceQuestionText.class.getName());

		if (plugins != null && plugins.size() > 0) {
			Object obj = plugins.get(0);
			// A null first entry leaves the replacer null, which switches question-text
			// replacement off for the life of the class.
			if (obj != null) {
				logger.debug(StringTable.getString(519945));
				// The cast assumes the registry returns implementations of the interface it was
				// asked for. Any other type makes class initialization fail, so the servlet cannot
				// load.
				questionTextReplacer = (IReplaceQuestionText) obj;
			}
		}
	}

	/**
	 * Handles the request and prints the survey page, or an error page if
	 * something goes wrong.
	 *
	 * @param request  the HTTP request
	 * @param response the HTTP response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.getString(527722));
		}

		// All headers and the content type are set before getWriter or sendRedirect is called.
		// Headers set after the response is committed would be lost.
		setResponseHeaders(response);
		response.setHeader(StringTable.getString(519437), StringTable.getString(519448));
		// The content type fragment is joined with the configured encoding. Because this happens
		// before getWriter, the writer used later encodes the page in that charset.
		response.setContentType(StringTable.getString(390288) + SystemGlobals.getCharacterEncoding());

		Locale locale = request.getLocale();
		Survey survey = null;
		Survey rootSurvey = null;
		PagedQuery pagedQuery = null;
		Map parameterMap = request.getParameterMap();
		long surveyId = Util.getRequestLongValue(request, StringTable.getString(505577), 0);

		long invitationId = Util.getRequestLongValue(request, StringTable.getString(507982), 0);
		// Built before the try block so both catch branches can pass it to the error page. Its
		// parent stays null until setParent below, so an error raised earlier renders piping with
		// no parent survey.
		IdRange idRange = new IdRange(null, surveyId, parameterMap, invitationId);

		try {
			// sid selects the survey. The session key is read from a primary parameter name, and
			// when that is absent, from a second name.
			String sid = request.getParameter(StringTable.getString(510994));
			String sessionKey = request.getParameter(StringTable.getString(527755));
			// fall back to the second parameter name
			if (sessionKey == null) {
				sessionKey = request.getParameter(StringTable.getString(507984));
			}
			// Load up the survey
			rootSurvey = QuestionHtmlBuilder.findSurveyBySid(sid, null);

			// no survey found
			if (rootSurvey == null) {
				// Caught by the SurveyException branch below. At that point survey is still null,
				// so writeErrorPage falls through to the standalone fallback page.
				throw new SurveyException(StringTable.getString(527761), StringTable.getString(101130));
			}
			// Without a session key, the root survey's getSize value becomes the key and survey
			// stays null, so the next check makes it the root survey. With a key, a keyed lookup
			// is tried and falls back to the root when it returns null.
			if (sessionKey == null) {
				sessionKey = rootSurvey.getSize();
			} else {
				survey = QuestionHtmlBuilder.findSurveyBySid(sid, sessionKey);
			}
			if (survey == null) {
				survey = rootSurvey;
			}
			// The parent must be set before any rendering, because every processPiping call made
			// by the page builders receives this IdRange.
			idRange.setParent(rootSurvey);

			// response stores enabled for this survey
			ArrayList responseStore = createResponseStores(request, response, survey, invitationId);

			// The survey URL is always built from the root survey's session id and message, even
			// when a keyed survey was found. PagedQuery receives it as its base URL.
			String surveyUrl = Util.getSurveyUrl(request, rootSurvey.getSessionId(), rootSurvey.getMessage());
			if (logger.isDebugEnabled()) {
				logger.debug(StringTable.getString(527810));
			}
			// Create hash map of request parameters for plugin use
			HashMap extraParams = Util.createPluginResources(request, response);
			
			// The invitation API, client address and plugin parameters are all set on the query
			// before load is called with the root survey, request parameters and response stores.
			InvitationApi invitationApi = new InvitationApi(request, response);
			pagedQuery = new PagedQuery(sessionKey, surveyUrl);
			pagedQuery.setInvitationApi(invitationApi);
			pagedQuery.setSectionName(request.getRemoteAddr());
			pagedQuery.setExtraParams(extraParams);
			pagedQuery.load(rootSurvey, parameterMap, responseStore);
			// Runs after load, so prefixed request parameters and attributes are added on top of
			// what load set up.
			copyRequestValues(pagedQuery, request);

			// send pre survey page event
			sendPreSurveyPageEvent(rootSurvey, pagedQuery, extraParams);

			// status -7 redirects instead of rendering a page
			if (pagedQuery.getRespondentStatus() == -7) {
				// Only this branch writes no page body. The redirect target is computed from the
				// root survey and the id range, and the writer is never obtained.
				response.sendRedirect(QuestionHtmlBuilder.getRedirectUrl(rootSurvey, idRange));
			} else {
				PrintWriter out = response.getWriter();
				// renderPage builds the whole page as a String before anything is printed. If
				// rendering throws, nothing has been written yet, and the error page can still be
				// printed to the same writer.
				out.print(renderPage(request, rootSurvey, sessionKey, extraParams, pagedQuery, idRange));
			}
		} catch (SurveyException e) {
			// A message id takes precedence over the exception text: it is looked up for the
			// request locale's string form, for example "en_US".
			String message = e.getMessage();
			if (e.getMessageId() != null) message = Utilities.lookupText(e.getMessageId(), locale.toString());
			// Uses survey, which is still null when the root survey was not found. pagedQuery may
			// also be null if the failure happened before it was created; buildMessageScreen
			// allows for that.
			writeErrorPage(response, survey, pagedQuery, message, idRange, locale);
		} catch (Exception e) {
			// Any other failure is logged and shown with a generic localized message. This branch
			// passes rootSurvey, so the survey layout is kept whenever the root survey had been
			// found.
			Utilities.logException(null, e, StringTable.getString(527885));
			writeErrorPage(response, rootSurvey, pagedQuery, Utilities.lookupText(StringTable.getString(382437), locale.toString()), idRange, locale);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.getString(527912));
		}
	}

	/**
	 * Invoked by servlet engine *
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET requests are handled exactly like POST requests, so page parameters can come from
		// either a query string or a form.
		doPost(request, response);
	}

	/**
	 * Called after PagedQuery.load, so the event carries the respondent id the query resolved. The
	 * event also carries the root survey id and the plugin resource map. The two zero arguments
	 * are passed to the event bus as they stand.
	 */
	private void sendPreSurveyPageEvent(Survey rootSurvey, PagedQuery pagedQuery, HashMap extraParams) {
		PreSurveyPageEvent preSurveyEvent = new PreSurveyPageEvent(null);
		preSurveyEvent.setSurveyId(rootSurvey.getSessionId());
		preSurveyEvent.setResources(extraParams);
		preSurveyEvent.setRespondentId(pagedQuery.getRespondentId());
		EventBusManager.instance().send(preSurveyEvent, 0, 0, rootSurvey.getSessionId());
	}

	/**
	 * Sets fixed response headers taken from the string table. The second header name is first set
	 * and then added to, so the response carries two values under that name: setHeader replaces
	 * any value and addHeader appends one.
	 */
	private void setResponseHeaders(HttpServletResponse response) {
		response.setHeader(StringTable.getString(244497), StringTable.getString(244505));
		response.setHeader(StringTable.getString(244534), StringTable.getString(244548));
		response.addHeader(StringTable.getString(244534), StringTable.getString(244584));
		response.setHeader(StringTable.getString(244610), StringTable.getString(244617));
	}

	/**
	 * Builds the response stores enabled for the survey *
	 */
	private ArrayList createResponseStores(HttpServletRequest request, HttpServletResponse response, Survey survey, long invitationId) {
		// Returns an empty list when the survey's session is pending; PagedQuery.load receives it
		// either way.
		ArrayList responseStore = new ArrayList();

		if (!survey.isSessionPending()) {
			BitSet bits = survey.getSessionBits();
			// Stores are added in bit order 1, 2, 3, so the list order follows that. Example: with
			// bits {1, 3} set and invitationId 0, only the KeyedResponseStore is added.
			if (bits.get(URL_PARAMETER_FLAG)) {
				// The store is keyed by the client's remote address.
				responseStore.add(new KeyedResponseStore(request.getRemoteAddr()));
			}
			if (bits.get(APPEND_FLAG)) {
				// add in a connection provider
				responseStore.add(new ConnectionProvider(request, response));
			}
			// Bit 3 alone is not enough: an InvitationResponseStore also needs an invitation id
			// above 0. With the default of 0 it is never added.
			if (bits.get(3) && invitationId > 0) {
				// only when we have an invitationId
				responseStore.add(new InvitationResponseStore(invitationId));
			}
		}
		return responseStore;
	}

	/**
	 * Returns the page for the current respondent status
	 *
	 * @param request     the HTML request
	 * @param rootSurvey  the root survey
	 * @param sessionKey  the session key
	 * @param extraParams keyless response store for use with plugins etc
	 * @param pagedQuery  the paged query we're working with
	 * @param idRange	  the id range for the survey
	 * @return The HTML page as a string.
	 * @throws SurveyException if something goes wrong
	 */
	private String renderPage(HttpServletRequest request,
			Survey rootSurvey,
			String sessionKey,
			HashMap extraParams,
			PagedQuery pagedQuery,
			IdRange idRange) throws SurveyException {
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.getString(527523));
			logger.debug(StringTable.getString(527574) + pagedQuery.getQuestionNo() + StringTable.getString(519700) + pagedQuery.getEndQuestionNo());
		}
		// Stays empty for any status without a case. doPost then prints an empty body with a
		// normal response.
		String page = "";

		// Status -7 never reaches here, because doPost redirects for it first. Each case hands the
		// same root survey, query and id range to a page builder.
		switch (pagedQuery.getRespondentStatus()) {
			case -13:
				// put out the item list
				page = renderItemList(rootSurvey, sessionKey, pagedQuery.getSurvey(), request, pagedQuery, idRange);
				break;
			case -10:
				// Statuses -10 and -12 share the preview layout and differ only in which text key
				// is looked up, using sessionKey as the second argument.
				String paragraph1 = Utilities.lookupText(StringTable.getString(527622), sessionKey);
				page = getPreviewPage(rootSurvey, pagedQuery, idRange, paragraph1);
				break;
			case -12:
				String paragraph2 = Utilities.lookupText(StringTable.getString(527649), sessionKey);
				page = getPreviewPage(rootSurvey, pagedQuery, idRange, paragraph2);
				break;
			case -11:
				String linkText = Utilities.lookupText(StringTable.getString(527671), sessionKey);
				String surveyUrl = Util.getPreviewSurveyURL(request, rootSurvey, sessionKey);
				// Wraps the preview URL and link text in fixed fragments. The resulting link and
				// the session key are then formatted into the looked-up message, which becomes the
				// preview page content.
				String updateLinkEnd = StringTable.getString(389427) + surveyUrl + StringTable.getString(267090) + linkText + StringTable.getString(246241);
				page = getPreviewPage(rootSurvey, pagedQuery, idRange, Utilities.format(StringTable.getString(527699), updateLinkEnd, sessionKey));
				break;
			case -8:
				page = getQuestionTextPage(rootSurvey, pagedQuery, idRange);
				break;
			case -6:
				page = getParameterMapPage(rootSurvey, pagedQuery, idRange);
				break;
			case -5:
				page = getParameterPage(rootSurvey, sessionKey, pagedQuery, pagedQuery.getWarningMessage(), pagedQuery.getRedirectUrl(), idRange);
				break;
			case -4:
				page = renderQuestionPage(rootSurvey, sessionKey, pagedQuery.getSurvey(), request, pagedQuery, idRange);
				break;
			case -3:
				page = getNamePage(rootSurvey, pagedQuery, idRange);
				break;
			case -2:
				page = getMessagePage(rootSurvey, pagedQuery, idRange, 1);
				break;
			case -1:
				page = getMessagePage(rootSurvey, pagedQuery, idRange, 2);
				break;
			case -9:
				page = getLoginPluginPage(rootSurvey, pagedQuery, extraParams, idRange);
				break;
			default:
				break;
		}

		return page;
	}

	/**
	 * Method renderItemList
	 *
	 * @param rootSurvey    the root survey
	 * @param sessionKey    the session key
	 * @param interview     the current interview
	 * @param request       the http request
	 * @param pagedQuery    the paged query we're using for the item list
	 * @param idRange		the id range for the survey
	 * @return the page as an HTML document
	 * @throws SurveyException
	 */
	private String renderItemList(Survey rootSurvey, String sessionKey, Interview interview, HttpServletRequest request, PagedQuery pagedQuery, IdRange idRange) throws SurveyException {
		// Get session survey (child of the root session survey)
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);

		// An unknown or null session key falls back to the root survey. The same fallback is
		// repeated in every page builder below.
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}

		// build html page
		StringBuffer buffer = new StringBuffer(5120);

		buffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));

		buffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));

		appendSurveyHeader(childSurvey, idRange, URL_PARAMETER_FLAG, buffer);

		buffer.append(StringTable.getString(518834));
		buffer.append(StringTable.getString(256510));

		buffer.append(StringTable.getString(527404));
		buffer.append(Utilities.lookupText(StringTable.getString(527442), sessionKey));
		buffer.append(StringTable.getString(381915));

		// Each entry is cast to TableRow. Its position i gives question number i + 1, so the first
		// row links with number 1 and the URL carries no navigation parameters.
		ArrayList sessionWeight = childSurvey.getSessionWeight();

		for (int i = 0; i < sessionWeight.size(); i++) {
			TableRow row = (TableRow) sessionWeight.get(i);
			int questionNo = i + 1;
			String itemText = PipingRenderer.processPiping(idRange, row.getHeader());
			// The URL is built from the child survey and the query's resources. HTML tags are
			// stripped from the URL before it is placed inside the link fragment, while the item
			// text follows as piping produced it.
			String href = buildQuestionUrl(request, childSurvey, row, questionNo, pagedQuery.getResources());

			buffer.append(StringTable.getString(518834));
			buffer.append(StringTable.getString(527465) + Util.removeHTMLTags(href) + StringTable.getString(267090));
			buffer.append(itemText);
			buffer.append(StringTable.getString(246241));
			buffer.append(StringTable.getString(381915));
		}
		buffer.append(StringTable.getString(527503));

		appendTrailer(buffer, URL_PARAMETER_FLAG);

		buffer.append(StringTable.getString(1596));

		appendSpacer(buffer);

		// append question header
		QuestionHtmlBuilder.appendQuestionHeader(buffer, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());

		// return buffer
		return buffer.toString();
	}

	/**
	 * Method buildQuestionUrl
	 *
	 * @param request    the http request
	 * @param survey     the survey we're currently working on
	 * @param row        the current table row
	 * @param questionNo the current question number
	 * @param extraParams keyless response store for use with plugins etc
	 * @return the question url
	 */
	private String buildQuestionUrl(HttpServletRequest request, Survey survey, TableRow row, int questionNo, HashMap extraParams) {
		// Starts from the same base URL that doPost computes. The query's resource parameters are
		// then appended to it.
		StringBuffer buffer = new StringBuffer(Util.getSurveyUrl(request, survey.getSessionId(), survey.getMessage()));

		// HashMap order is unspecified, so the order of the copied parameters in the URL can vary
		// between calls.
		Iterator it = extraParams.keySet().iterator();

		while (it.hasNext()) {
			String parameter = (String) it.next();
			String parameterValue = (String) extraParams.get(parameter);
			// The two navigation parameters and any name with the excluded prefix are skipped. The
			// navigation pair is appended fresh below, so it never appears twice.
			if (!parameter.equals(StringTable.getString(507976)) && !parameter.equals(StringTable.getString(507972)) &&
					!parameter.startsWith(StringTable.getString(506361))) {
				Util.addUrlParameter(buffer, parameter, parameterValue, false);
			}
		}

		// Question 1 has no earlier page, so its link carries only the copied parameters.
		if (questionNo > 1) {
			// For example, if previousPage(survey, 5) returns 4, the start becomes 3. If
			// previousPage(survey, 3) then returns 1, the URL gets 1 and 3 as the two navigation
			// values.
			int previousPageStart = PageNavigator.previousPage(survey, questionNo); // get one previous
			previousPageStart--; // get previous start
			// A start that drops below 0 after the decrement adds no navigation parameters, and
			// the link falls back to the plain URL.
			if (previousPageStart >= 0) {
				questionNo = PageNavigator.previousPage(survey, previousPageStart); // get previous beginning
				Util.addUrlParameter(buffer, StringTable.getString(507976), "" + questionNo, false);
				Util.addUrlParameter(buffer, StringTable.getString(507972), "" + previousPageStart, false);
			}
		}

		return buffer.toString();
	}

	/**
	 * Build and returns a question text page 
	 * @param rootSurvey  the root survey
	 * @param pagedQuery the paged query we're using for the item list
	 * @param idRange	the id range for the survey
	 * @return the page as an HTML document
	 * @throws SurveyException
	 */
	private String getQuestionTextPage(Survey rootSurvey, PagedQuery pagedQuery, IdRange idRange) throws SurveyException {
		// get session id from table
		HashMap parameters = pagedQuery.getResources();
		// The session key is taken from the query's resources under the second session-key name.
		// It can be null, in which case the lookup below falls back to the root survey.
		String sessionId = (String) parameters.get(StringTable.getString(507984));
		// build html page
		Survey survey = rootSurvey.getSubSession(sessionId);
		if (survey == null) {
			survey = rootSurvey;
		}
		Interview interview = pagedQuery.getSurvey();		
		StringBuffer htmlFormBuffer = new StringBuffer(10240);
		htmlFormBuffer.append(QuestionHtmlBuilder.renderPageBody(survey, sessionId, pagedQuery.isReadOnly(), idRange));
		htmlFormBuffer.append(StringTable.getString(525999));
		// Only mode 2 writes a form action pointing at the survey servlet mapping, plus a hidden
		// field with the HTML-encoded session key. Other modes get a single fixed fragment
		// instead.
		if (survey.getMode() == 2) {
			htmlFormBuffer.append(StringTable.getString(527133) + Util.getSurveyServletMapping() + StringTable.getString(1728));
			htmlFormBuffer.append(StringTable.getString(527176));
			htmlFormBuffer.append(StringTable.getString(523352) + Util.htmlEncode(sessionId) + StringTable.getString(1728));
		} else {
			htmlFormBuffer.append(StringTable.getString(527226));
		}
		htmlFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(survey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(survey, idRange, URL_PARAMETER_FLAG, htmlFormBuffer);
		htmlFormBuffer.append(StringTable.getString(527250));
		// A title on the interview wins. Otherwise the survey's piping text is rendered with line
		// breaks made visible.
		if (interview.getTitle() != null) {
			htmlFormBuffer.append(interview.getTitle());
		} else {
			htmlFormBuffer.append(Util.displayLineBreaks(PipingRenderer.processPiping(idRange, survey.getSessionPiping())));
		}
		htmlFormBuffer.append(StringTable.getString(527278));
		appendTrailer(htmlFormBuffer, URL_PARAMETER_FLAG);
		// closing off the first table row
		htmlFormBuffer.append(StringTable.getString(1596));
		// Mode 2 adds a closing block: raw name text when it is set, otherwise the encoded, piped
		// fallback text.
		if (survey.getMode() == 2) {
			// get the name text from the survey
			String nameText = survey.getNameText();
			if (nameText != null && !nameText.equals("")) {
				htmlFormBuffer.append(StringTable.getString(527290));
				htmlFormBuffer.append(nameText).append(StringTable.getString(525341));
			} else {
				htmlFormBuffer.append(StringTable.getString(527364));
				htmlFormBuffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getFallbackText())));
				htmlFormBuffer.append(StringTable.getString(267090));
			}
		}
		appendSpacer(htmlFormBuffer);
		htmlFormBuffer.append(buildHiddenFields(survey, parameters));
		// append question header
		QuestionHtmlBuilder.appendQuestionHeader(htmlFormBuffer, survey, idRange, sessionId, pagedQuery.isReadOnly());
		// return buffer
		return htmlFormBuffer.toString();
	}

	/**
	 * Appends the survey's header part of the page
	 *
	 * @param survey  the survey we're using as source of the data
	 * @param idRange the id range for the survey
	 * @param type    the value passed on to the responded count
	 * @param buffer  the buffer to append to
	 */
	private void appendSurveyHeader(Survey survey, IdRange idRange, int type, StringBuffer buffer) {
		// The opening fragment depends only on whether a display name exists; the name itself is
		// not written here. The page class is appended unencoded after it.
		if (!Utilities.isNullOrEmpty(survey.getDisplayName())) {
			buffer.append(StringTable.getString(526907));
		} else {
			buffer.append(StringTable.getString(526955));
		}
		buffer.append(survey.getPageClass()).append(StringTable.getString(1728));
		buffer.append(StringTable.getString(526992));
		// type is passed straight through to appendRespondedCount. renderQuestionPage passes its
		// column count here, while the other pages pass one of the flag constants.
		appendRespondedCount(survey, idRange, type, buffer);
		buffer.append(StringTable.getString(504561));
		buffer.append(StringTable.getString(527026));
		buffer.append(StringTable.getString(527074));
	}


	/**
	 * Method appendTrailer
	 *
	 * @param buffer buffer to append stuff to
	 * @param select unused
	 */
	private void appendTrailer(StringBuffer buffer, int select) {
		// Every page calls this after its main content. The row-closing fragment and appendSpacer
		// follow it, and the two appended fragments do not depend on the second argument.
		buffer.append(StringTable.getString(526796));
		buffer.append(StringTable.getString(526840));
	}

	/**
	 * Method appendSpacer
	 *
	 * @param buffer buffer to append stuff to
	 */
	private void appendSpacer(StringBuffer buffer) {
		// Separates the main table from the hidden fields and the question header that every page
		// appends next.
		buffer.append(StringTable.getString(526744));
	}

	/**
	 * Build a question page
	 * @param rootSurvey  the root survey
	 * @param sessionKey  the session key
	 * @param survey       the current interview
	 * @param request	the HTML request
	 * @param pagedQuery  the paged query we're using for the item list
	 * @param idRange	the id range for the survey
	 * @return the page as an HTML document
	 * @throws SurveyException if something goes wrong
	 */
	private String renderQuestionPage(Survey rootSurvey, String sessionKey, Interview survey, HttpServletRequest request, PagedQuery pagedQuery, IdRange idRange) throws SurveyException {
		// Get session survey (child of the root session survey)
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);
		// Builds one page of questions: the rows from the query's start question number to its end
		// question number, each row laid out as a grid of numberOfColumns cells.
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}
		// create the html buffer
		StringBuffer htmlPageBuffer = new StringBuffer(20480);
		StringBuffer summaryBuffer = new StringBuffer();
		LineRegistry lineRegistry = new LineRegistry();
		// The form id is used as the column count. It must be positive, because the width
		// calculation divides 100 by it. Zero throws an ArithmeticException, which doPost turns
		// into the error page.
		int numberOfColumns = childSurvey.getFormId();
		HashMap parameters = pagedQuery.getResources();
		// When validation failed, each question cell is rendered with an answer summary.
		boolean isErrorListing = !pagedQuery.isAllQuestionsValid();
		int questionNo = pagedQuery.getQuestionNo();
		int endQuestionNo = pagedQuery.getEndQuestionNo();

		htmlPageBuffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));

		htmlPageBuffer.append(StringTable.getString(525999));

		// Session slot 2 selects a different form opening. The same slot value later makes
		// renderQuestionCell collect answers into summaryBuffer and lineRegistry.
		if (childSurvey.getSessionSlot() == 2) {
			htmlPageBuffer.append(StringTable.getString(526063));
		} else {
			htmlPageBuffer.append(StringTable.getString(522176));
		}

		htmlPageBuffer.append(StringTable.getString(522243) + Util.getSurveyServletMapping() + StringTable.getString(1728));

		htmlPageBuffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(childSurvey, idRange, numberOfColumns, htmlPageBuffer);

		// language choice
		if (rootSurvey.getWeight() == 2) {
			// The selected language is the session key, or the root survey's getSize value when
			// the key is null, mirroring doPost's fallback.
			String language = sessionKey;
			if (language == null) {
				language = rootSurvey.getSize();
			}
			ArrayList languages = rootSurvey.getLanguages();
			// A selector is written only when there are at least two languages.
			if (languages != null && languages.size() > 1) {
				htmlPageBuffer.append(StringTable.getString(526182));
				htmlPageBuffer.append(numberOfColumns).append(StringTable.getString(1728));
				htmlPageBuffer.append(StringTable.getString(526233));
				// Display names are produced in the currently selected language.
				Locale _locale = new Locale(language);
				for (int i = 0; i < languages.size(); i++) {
					String l = (String) languages.get(i);
					// Entries shorter than two characters are skipped, which keeps substring(0, 2)
					// below in range.
					if (l != null && l.length() > 1) {
						htmlPageBuffer.append(StringTable.getString(246915) + l + StringTable.getString(185709));
						// Only the entry equal to the selected language gets the extra fragment
						// that marks it in the selector.
						if (l.equals(language)) {
							htmlPageBuffer.append(StringTable.getString(247246));
						}
						// Only the first two characters build the Locale, so a code like "en_GB"
						// is shown under its "en" display name.
						String languageDisplayName = new Locale(l.substring(0, 2)).getDisplayName(_locale);
						if (languageDisplayName == null) {
							languageDisplayName = l;
						}
						htmlPageBuffer.append(StringTable.getString(1728) + languageDisplayName + StringTable.getString(246905));
					}
				}
				htmlPageBuffer.append(StringTable.getString(246877));
				htmlPageBuffer.append(StringTable.getString(526352));
			}
		}

		// qIndex walks the rows of the page. row and endRow stay null and start and end stay -1
		// when questionNo is 0 or below, and then the row loop below never runs.
		int qIndex = questionNo;

		TableRow row = null;
		TableRow endRow = null;

		int start = -1;
		int end = -1;
		int currentColumnCount = 0;

		// start is the first question index of the page's first row and end is the last index of
		// its final row. Both are later handed to appendLoggerSection.
		if (questionNo > 0) {
			row = childSurvey.getDataAt(qIndex);
			endRow = childSurvey.getDataAt(endQuestionNo);
			start = row.getStartIndex();
			end = endRow.getEndIndex();
		}

		// if this is a page reload
		boolean isReload = end > 0 && end >= start;

		// if we have just got the survey query then we need to do some init code
		if (qIndex == 1) {
			// The first row's header and details are written before the loop. currentColumnCount
			// becomes 1, so the loop's first grid line takes its cell label from index 1.
			htmlPageBuffer.append(StringTable.getString(526363) + numberOfColumns + StringTable.getString(519033));
			appendCellHeader(htmlPageBuffer, row, numberOfColumns, currentColumnCount, idRange);
			htmlPageBuffer.append(StringTable.getString(526414) + numberOfColumns + StringTable.getString(519033));
			appendRowDetails(htmlPageBuffer, row, numberOfColumns, idRange);
			currentColumnCount++;
		}

		// survey note on the first page
		if (questionNo == 1) {
			PipingString note = childSurvey.getSessionNote();
			if (note != null && !Utilities.isNullOrEmpty(note.toString())) {
				htmlPageBuffer.append(StringTable.getString(518993));
				htmlPageBuffer.append(numberOfColumns).append(StringTable.getString(519033));
				htmlPageBuffer.append(StringTable.getString(519045));
				htmlPageBuffer.append(numberOfColumns).append(StringTable.getString(1728));
				htmlPageBuffer.append(Util.displayLineBreaks(PipingRenderer.processPiping(idRange, note)));
				htmlPageBuffer.append(StringTable.getString(381915));
			}
			// skip an empty first row
			if (row.isEmpty()) {
				// An empty first row is skipped: the loop starts at row 2 and draws no grid for
				// row 1.
				qIndex++;
			}
		}

		// Reload here means end > 0 and end >= start. For example, start 1 and end 8 adds the
		// extra row fragment, while the defaults of -1 do not.
		if (isReload) {
			htmlPageBuffer.append(StringTable.getString(519092) + numberOfColumns + StringTable.getString(519033));
		}
		// all done in the init code

		for (; qIndex > 0 && qIndex <= endQuestionNo; qIndex++) {
			// Each row's question ids come from the query, numbered from the count of clear
			// interview bits before the row's start index plus one. Cell width is 100 divided by
			// the column count; with 3 columns each cell gets 33.
			row = childSurvey.getDataAt(qIndex);
			// Row 1 never re-writes its header, because the init block already did. Other rows
			// restart cell labels at index 0 and get a new header unless isPageFinished reports
			// the page finished at this row.
			boolean isLast = pagedQuery.isPageFinished(row, survey);

			if (logger.isDebugEnabled()) {
				logger.debug(StringTable.getString(526464) + qIndex + StringTable.getString(519186) + isLast);
			}
			if (qIndex != 1) // skip logic if we have just displayed column header
			{
				if (!isLast) {
					currentColumnCount = 0;
					htmlPageBuffer.append(StringTable.getString(526363) + numberOfColumns + StringTable.getString(519033));
					appendCellHeader(htmlPageBuffer, row, numberOfColumns, currentColumnCount, idRange);
					htmlPageBuffer.append(StringTable.getString(526414) + numberOfColumns + StringTable.getString(519033));
					appendRowDetails(htmlPageBuffer, row, numberOfColumns, idRange);
					currentColumnCount++;
				}
			}

			// Get an array of questions to place on the current page
			int[] questionIds = pagedQuery.getQuestionIds(qIndex);
			// work out the correct number here
			int correctNumber = getRespondedQuestionCount(survey, row.getStartIndex()) + 1;
			// default column width
			int width = 100 / numberOfColumns;
			// store the printed count here
			int printed = 1;
			// Now we have questions to place in here
			for (int i = 0; i < questionIds.length; i++) {
				// Each pass of the outer loop writes one grid line. Its cell label comes from
				// currentColumnCount, which increases once per grid line.
				htmlPageBuffer.append(StringTable.getString(526511) + numberOfColumns + StringTable.getString(519033));
				appendCellHeader(htmlPageBuffer, row, numberOfColumns, currentColumnCount, idRange);
				htmlPageBuffer.append(StringTable.getString(526557) + numberOfColumns + StringTable.getString(519033));
				currentColumnCount++;
				htmlPageBuffer.append(StringTable.getString(379222));
				// nc counts cells on this grid line. printed is one more than the number of cells
				// drawn so far in the row, so it never exceeds questionIds.length + 1.
				int nc = 1;
				for (; nc <= numberOfColumns && printed <= questionIds.length; nc++) {
					int q = questionIds[i];
					htmlPageBuffer.append(StringTable.getString(519204) + width + StringTable.getString(519242));
					// correctNumber increases with each cell, so questions are numbered
					// consecutively across the grid lines of one row.
					htmlPageBuffer.append(renderQuestionCell(request, childSurvey, survey, q, correctNumber, isErrorListing, summaryBuffer, lineRegistry, idRange));
					htmlPageBuffer.append(StringTable.getString(256602));
					correctNumber++;
					printed++;
					// i advances inside the loop only when another cell fits on this line. The
					// outer loop's i++ then moves to the first id of the next line, so no id is
					// drawn twice or skipped.
					if (nc < numberOfColumns) {
						if (printed <= questionIds.length) {
							i++;
						}
					}
				}
				if (nc <= numberOfColumns) {
					if (printed == questionIds.length) {
						// span the remaining columns
						htmlPageBuffer.append(StringTable.getString(519246) + (numberOfColumns - nc));
						htmlPageBuffer.append(StringTable.getString(519259));
					}
				}
				htmlPageBuffer.append(StringTable.getString(379237));
				// After the line holding the last id, one more cell label is appended at the next
				// label index.
				if (i == questionIds.length - 1) {
					appendCellHeader(htmlPageBuffer, row, numberOfColumns, currentColumnCount, idRange);
				}
				if (printed <= questionIds.length) {
					htmlPageBuffer.append(StringTable.getString(519270));
					htmlPageBuffer.append(childSurvey.getFormId()).append(StringTable.getString(519033));
				}
			}
		}
		// row now holds the last row processed, and endRow the page's final row, which is non-null
		// whenever row is.
		htmlPageBuffer.append(StringTable.getString(519310) + numberOfColumns + StringTable.getString(519033));

		boolean hasProgressBar = false;
		appendTrailer(htmlPageBuffer, numberOfColumns);

		// A progress bar appears only when the last row is not empty and the session is locked. It
		// is fed the final row's end index together with the session count and flags.
		if (row != null && !row.isEmpty() && childSurvey.isSessionLocked()) {
			hasProgressBar = true;
			htmlPageBuffer.append(StringTable.getString(526602));
			htmlPageBuffer.append(StringTable.getString(526664));
			htmlPageBuffer.append(QuestionHtmlBuilder.renderProgressBar(endRow.getEndIndex(), childSurvey.getSessionCount(), childSurvey.getSessionFlags()));
			htmlPageBuffer.append(StringTable.getString(526710));
		}

		// The header block is skipped on the first page. The value block is added on every page
		// whose last row is not empty.
		if (row != null && !row.isEmpty()) {
			if (questionNo > 1) {
				htmlPageBuffer.append(getHeaderBlock(childSurvey, idRange));
			}
			htmlPageBuffer.append(getValueBlock(childSurvey, idRange));
		}

		// The page is last when it ends at the session's final row and the mode is not 2. Example:
		// a 10-row session whose page ends at row 10.
		boolean lastPage = endQuestionNo == childSurvey.getSessionSize() && childSurvey.getMode() != 2;
		boolean firstPage = questionNo == 1;

		// Use the label on the first page, the name on the last page
		// or the text otherwise.
		if (!firstPage && !lastPage && rootSurvey.getOrder() > 0 && childSurvey.getMode() != 2) {
			// On a middle page with positive root order and mode other than 2, the page also
			// counts as last when findUnsetFrom returns a negative value from the row's end index
			// onward.
			if (survey.findUnsetFrom(row.getEndIndex()) < 0) {
				lastPage = true;
			}
		}
		// The name block takes precedence over the label block: a page that is both first and last
		// gets the name block.
		if (lastPage && firstPage) {
			htmlPageBuffer.append(getNameBlock(childSurvey, idRange));
		} else if (firstPage) {
			htmlPageBuffer.append(getLabelBlock(childSurvey, idRange));
		} else if (lastPage) {
			htmlPageBuffer.append(getNameBlock(childSurvey, idRange));
		} else {
			htmlPageBuffer.append(getTextBlock(childSurvey, idRange));
		}

		// close off the last row if we have a progress bar
		if (hasProgressBar) {
			// Closes the extra row that the progress bar opened, so the table stays balanced.
			htmlPageBuffer.append(StringTable.getString(246401));
		}

		appendSpacer(htmlPageBuffer);
		// The hidden fields come last before the question header. The logger section then emits
		// what renderQuestionCell collected into summaryBuffer and lineRegistry.
		htmlPageBuffer.append(buildHiddenFields(childSurvey, parameters));

		// append question header
		QuestionHtmlBuilder.appendQuestionHeader(htmlPageBuffer, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());

		// append logger section
		appendLoggerSection(childSurvey, htmlPageBuffer, summaryBuffer, lineRegistry, start, end);

		return htmlPageBuffer.toString();
	}

	/**
	 * Method renderQuestionCell
	 *
	 * @param request the http request
	 * @param survey  the survey we're currently working on
	 * @param interview the current interview, may be null
	 * @param q       the id of the question to build html for
	 * @param number  the displayed question number
	 * @param info    whether an answer summary is included
	 * @param summaryBuffer buffer collecting answers
	 * @param lineRegistry  registry of answer lines
	 * @param idRange	the id range for the survey section
	 * @return the html for the question
	 * @throws SurveyException if there's a problem
	 */
	private String renderQuestionCell(HttpServletRequest request, Survey survey, Interview interview, int q, int number, boolean info, StringBuffer summaryBuffer, LineRegistry lineRegistry, IdRange idRange) throws SurveyException {
		// An id of -1 skips the lookup. A missing question yields an empty cell with no event
		// sent.
		StringBuffer summary = null;
		try {
			Question question = null;
			if (q != -1) {
				question = survey.getQuestion(q);
			}
			if (question == null) return "";

			// send a display question event here so that plugins may tie onto the questions
			DisplayQuestionEvent displayQuestionEvent = new DisplayQuestionEvent(null);
			// The event is sent before any HTML is built. A respondent id of -1 is used when there
			// is no interview.
			displayQuestionEvent.setSurveyId(survey.getSessionId());
			displayQuestionEvent.setQuestionNo(q);
			if (interview != null) {
				displayQuestionEvent.setRespondentId(interview.getInterviewId());
			} else {
				displayQuestionEvent.setRespondentId(-1);
			}
			EventBusManager.instance().send(displayQuestionEvent, 0, 6, survey.getSessionId());

			String systemUrl = Util.getSystemUrl(request);
			boolean showAnswerSummary = info;

			// A summary is built only when the page is listing errors. Otherwise null is passed
			// and the question renders without one.
			if (showAnswerSummary) {
				summary = buildAnswerSummary(survey, interview, idRange, q);
			}

			// The two string-table values are passed through to renderQuestionFull unchanged.
			StringBuffer questionBody = QuestionHtmlBuilder.renderQuestionFull(survey, interview, systemUrl, q, number, summary, StringTable.getString(525952), StringTable.getString(414687), idRange);
			if (questionTextReplacer != null) {
				long interviewId = (interview == null) ? -1 : interview.getInterviewId();
				// The replacer receives the complete question HTML plus the survey id, question
				// name, index and interview id (-1 without an interview). Its return value
				// replaces the cell entirely.
				questionBody = new StringBuffer(questionTextReplacer.replaceQuestionText(questionBody.toString(), survey.getSessionId(), question.getName(), q, interviewId));
			}

			// Answers are collected only for session slot 2, into buffers shared across all cells
			// of the page.
			if (survey.getSessionSlot() == 2) {
				QuestionHtmlBuilder.renderAnswers(summaryBuffer, question, q, lineRegistry, idRange);
			}

			return questionBody.toString();
		} catch (DataException e) {
			// Data errors are logged and rethrown as a SurveyException carrying a message id,
			// which doPost turns into a localized error page.
			Utilities.logException(null, e, StringTable.getString(525963));
			throw new SurveyException(StringTable.getString(515444), StringTable.getString(515484));
		}
	}

	/**
	 * Returns the label block of HTML.
	 *
	 * @param survey	the survey we're currently using
	 * @param idRange	the id range for the survey section
	 * @return the label block of HTML
	 */
	private StringBuffer getLabelBlock(Survey survey, IdRange idRange) {
		StringBuffer buffer = new StringBuffer(1024);

		// A non-empty caption is inserted as it stands. Without one, the session label is piped
		// and HTML-encoded. Slot 2 adds an extra fragment only in the caption branch.
		if (survey.getCaption() != null && !survey.getCaption().equals("")) {
			buffer.append(StringTable.getString(525858));
			if (survey.getSessionSlot() == 2) {
				buffer.append(StringTable.getString(525231));
			}
			buffer.append(StringTable.getString(525268));
			buffer.append(survey.getCaption());
			buffer.append(StringTable.getString(525341));
		} else {
			buffer.append(StringTable.getString(525885));
			buffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getSessionLabel())));
			buffer.append(StringTable.getString(525424));
		}
		return buffer;
	}

	/**
	 * Returns the text block of HTML.
	 *
	 * @param survey	the survey we're currently working with
	 * @param idRange	the id range for the survey section
	 * @return the text block 
	 */
	private StringBuffer getTextBlock(Survey survey, IdRange idRange) {
		StringBuffer buffer = new StringBuffer(1024);
		// The same pattern as the label block: raw session text value when present, otherwise the
		// timestamp piping string, piped and encoded.
		if (survey.getSessionTextValue() != null && !survey.getSessionTextValue().equals("")) {
			buffer.append(StringTable.getString(525193));
			if (survey.getSessionSlot() == 2) {
				buffer.append(StringTable.getString(525231));
			}
			buffer.append(StringTable.getString(525268));
			buffer.append(survey.getSessionTextValue());
			buffer.append(StringTable.getString(525341));
		} else {
			buffer.append(StringTable.getString(525792));
			buffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getTimestamp())));
			buffer.append(StringTable.getString(525424));
		}
		return buffer;
	}

	/**
	 * Returns the value block if we have anything to display.
	 *
	 * @param survey	the survey we're currently using
	 * @param idRange	the id range for the survey section
	 * @return the value block
	 */
	private String getValueBlock(Survey survey, IdRange idRange) {
		// Returns an empty string while the session is inactive. Otherwise a set session key is
		// written raw, or else the piped and encoded session path, with slot 2 adding fragments in
		// either branch.
		if (survey.isSessionActive()) {
			StringBuffer buffer = new StringBuffer(1024);

			if (survey.getSessionKey() != null && !survey.getSessionKey().equals("")) {
				buffer.append(StringTable.getString(525193));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(525474));
				}
				buffer.append(StringTable.getString(525661));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(384382));
				}
				buffer.append(StringTable.getString(525711));
				buffer.append(survey.getSessionKey());
				buffer.append(StringTable.getString(525341));
			} else {
				buffer.append(StringTable.getString(525735));
				buffer.append(StringTable.getString(525651));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(525474));
				}
				buffer.append(StringTable.getString(525661));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(384382));
				}
				buffer.append(StringTable.getString(245850));
				buffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getSessionPath())));
				buffer.append(StringTable.getString(267090));
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Returns the header block if we have anything to display.
	 *
	 * @param survey	the survey we're currently using
	 * @param idRange	the id range for the survey section
	 * @return the header block
	 */
	private String getHeaderBlock(Survey survey, IdRange idRange) {
		// Depends on isActive rather than isSessionActive. A set title is written raw; otherwise
		// the encoded, piped header is followed by the slot-dependent fragments.
		if (survey.isActive()) {
			StringBuffer buffer = new StringBuffer(1024);

			if (!(survey.getTitle() == null) && !survey.getTitle().equals("")) {
				buffer.append(StringTable.getString(525193));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(525474));
				}
				buffer.append(StringTable.getString(525512));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(384382));
				}
				buffer.append(StringTable.getString(525562));
				buffer.append(survey.getTitle());
				buffer.append(StringTable.getString(525341));
			} else {
				buffer.append(StringTable.getString(525587));
				buffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getHeader())));
				buffer.append(StringTable.getString(379819));
				buffer.append(StringTable.getString(525651));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(525474));
				}
				buffer.append(StringTable.getString(525512));
				if (survey.getSessionSlot() == 2) {
					buffer.append(StringTable.getString(384382));
				}
				buffer.append(StringTable.getString(267090));
			}
			return buffer.toString();
		} else {
			return "";
		}
	}

	/**
	 * Return the name block of HTML
	 *
	 * @param survey	the survey we're currently using
	 * @param idRange	the id range for the survey section
	 * @return the name block 
	 */
	private StringBuffer getNameBlock(Survey survey, IdRange idRange) {
		StringBuffer buffer = new StringBuffer(1024);
		// Raw name text when present, otherwise the piped and encoded fallback text, the same
		// source getQuestionTextPage uses in mode 2.
		if (survey.getNameText() != null && !survey.getNameText().equals("")) {
			// get the name text from the survey
			buffer.append(StringTable.getString(525193));
			if (survey.getSessionSlot() == 2) {
				buffer.append(StringTable.getString(525231));
			}
			buffer.append(StringTable.getString(525268));
			buffer.append(survey.getNameText());
			buffer.append(StringTable.getString(525341));
		} else {
			buffer.append(StringTable.getString(525356));
			buffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, survey.getFallbackText())));
			buffer.append(StringTable.getString(525424));
		}
		return buffer;
	}

	/**
	 * Returns string buffer with the hidden form fields built up
	 *
	 * @param survey	the survey we're currently working with
	 * @param parameters   user arguments map
	 * @return string buffer containing hidden fields
	 */
	private StringBuffer buildHiddenFields(Survey survey, HashMap parameters) {
		// Emits one hidden field per entry of the query's resources, after a leading fixed
		// fragment.
		StringBuffer hfBuffer = new StringBuffer("");
		hfBuffer.ensureCapacity(1024);
		Iterator iterator = parameters.keySet().iterator();

		// store parameters
		hfBuffer.append(StringTable.getString(68806));

		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			// Values are cast to String, so every resource value must be a String. Names and
			// values are both HTML-encoded.
			String value = (String) parameters.get(name);
			hfBuffer.append(StringTable.getString(515181) + Util.htmlEncode(name));
			hfBuffer.append(StringTable.getString(245850) + Util.htmlEncode(value) + StringTable.getString(267090));
		}

		// A final field holds the encoded text looked up with the survey's getSize value.
		String number = Util.htmlEncode(Utilities.lookupText(StringTable.getString(525111), survey.getSize()));
		hfBuffer.append(StringTable.getString(525138) + number + StringTable.getString(267090));

		return hfBuffer;
	}

	/**
	 * Appends a cell header title to the html buffer.
	 *
	 * @param buffer				the buffer to which we should append the cell header
	 * @param row					the row from which we want the cell header to be appended
	 * @param numberOfColumns		the number of columns we're using
	 * @param currentColumnNo		the index of the cell to append
	 * @param idRange				the id range for the survey section
	 */
	private void appendCellHeader(StringBuffer buffer, TableRow row, int numberOfColumns, int currentColumnNo, IdRange idRange) {
		// Writes nothing when the row has no cell at the column index. For example, a row with 2
		// cells and index 2 produces no label.
		boolean hasLabels = row.getCellCount() > 0 && currentColumnNo < row.getCellCount();

		if (hasLabels) {
			PipingString ps = row.getCell(currentColumnNo);

			// A cell that is null or renders to empty text is also skipped. Otherwise the piped
			// label, with visible line breaks, spans numberOfColumns.
			if (ps != null && !Utilities.isNullOrEmpty(ps.toString())) {
				String label = Util.displayLineBreaks(PipingRenderer.processPiping(idRange, ps));
				buffer.append(StringTable.getString(518900)).append(numberOfColumns);
				buffer.append(StringTable.getString(1728));
				buffer.append(label);
				buffer.append(StringTable.getString(381915));
			}
		}
	}


	/**
	 * Appends the row details (if we have any).
	 *
	 * @param buffer			the buffer to which we should append the row details
	 * @param row				the row from which we should extract the details from.
	 * @param numberOfColumns	the number of columns we're using
	 * @param idRange		the id range for the survey section
	 */
	private void appendRowDetails(StringBuffer buffer, TableRow row, int numberOfColumns, IdRange idRange) {
		PipingString ps = row.getHeader();

		// Rows whose header is null or empty produce nothing.
		if (ps != null && !Utilities.isNullOrEmpty(ps.toString())) {
			buffer.append(StringTable.getString(515046) + numberOfColumns + StringTable.getString(515082));

			if (row.getDelimiter() != null) {
				buffer.append(StringTable.getString(515091) + row.getDelimiter() + StringTable.getString(245597));
			}

			if (row.getPadding() != null) {
				buffer.append(StringTable.getString(515098) + row.getPadding() + StringTable.getString(245597));
			}
			// Spacing is always written, while delimiter, padding and label attributes appear only
			// when non-null. The piped header follows as it is produced.
			buffer.append(StringTable.getString(515111) + row.getSpacing() + StringTable.getString(515122));

			if (row.getLabel() != null) {
				buffer.append(StringTable.getString(515126) + row.getLabel() + StringTable.getString(185709));
			}
			buffer.append(StringTable.getString(1728));
			buffer.append(StringTable.getString(515137));
			buffer.append(PipingRenderer.processPiping(idRange, ps));
			buffer.append(StringTable.getString(515163));
		}
	}

	/**
	 * Method appendLoggerSection
	 *
	 * @param survey			the survey object that we're working with		
	 * @param buffer			the buffer to which we should append the logger section
	 * @param summaryBuffer		the collected answers
	 * @param lineRegistry		registry of answer lines
	 * @param start				the first index of the page
	 * @param end				the last index of the page
	 */
	private void appendLoggerSection(Survey survey, StringBuffer buffer, StringBuffer summaryBuffer, LineRegistry lineRegistry, int start, int end) {
		// A start of 0 with a positive end is raised to 1, so the matrix selection starts at index
		// 1. For example, 0 and 12 become 1 and 12; -1 and -1 pass through unchanged.
		if (start == 0 && end > 0) {
			start = 1;
		}
		buffer.append(StringTable.getString(524400));
		buffer.append(StringTable.getString(524437));
		buffer.append(StringTable.getString(524451));
		buffer.append(StringTable.getString(524474));
		buffer.append(StringTable.getString(524524));
		buffer.append(StringTable.getString(524571));
		buffer.append(StringTable.getString(524610));
		buffer.append(StringTable.getString(524710));
		buffer.append(StringTable.getString(524755));
		buffer.append(StringTable.getString(524851));
		buffer.append(StringTable.getString(524897));
		buffer.append(StringTable.getString(525000));
		buffer.append(StringTable.getString(525032));
		buffer.append(StringTable.getString(383203));
		buffer.append(StringTable.getString(383208));
		buffer.append(StringTable.getString(525042));

		// Outside slot 2 only the matrix selection is written. In slot 2 the answers and lines
		// collected by renderQuestionCell come first.
		if (survey.getSessionSlot() != 2) {
			buffer.append(QuestionHtmlBuilder.buildMatrixSelection(survey, start, end, StringTable.getString(525045)));
			buffer.append(StringTable.getString(525065));
		} else {
			buffer.append(StringTable.getString(525082));
			buffer.append(StringTable.getString(514874));
			buffer.append(summaryBuffer);
			buffer.append(StringTable.getString(514929));
			buffer.append(StringTable.getString(514972));
			buffer.append(StringTable.getString(515022));
			buffer.append(StringTable.getString(384258));
			buffer.append(lineRegistry.getBuffer());
			buffer.append(StringTable.getString(68806));
			buffer.append(QuestionHtmlBuilder.buildMatrixSelection(survey, start, end, StringTable.getString(525045)));
			buffer.append(StringTable.getString(525065));
		}
	}

	/**
	 * Builds a page showing a message within the survey's layout.
	 *
	 * @param locale     the respondent's locale
	 * @param survey     the survey we're currently using
	 * @param pagedQuery the paged query, may be null
	 * @param message    any message we need to display
	 * @param idRange	 the id range for the survey section
	 * @throws SurveyException if something goes wrong
	 */
	private StringBuffer buildMessageScreen(Locale locale, Survey survey, PagedQuery pagedQuery, String message, IdRange idRange) throws SurveyException {
		// Builds the error page in the survey's layout. Without a query the default file-type
		// policy value serves as the session key and the page is not read-only.
		String sessionKey = SystemGlobals.getFileTypePolicy();   // if no query just use default
		boolean readOnly = false;

		if (pagedQuery != null) {
			// Get the resources from a paged query
			HashMap parameters = pagedQuery.getResources();
			readOnly = pagedQuery.isReadOnly();
			// With a query, the key is taken from its resources even when that entry is absent,
			// which replaces the default with null.
			sessionKey = (String) parameters.get(StringTable.getString(507984));
		}

		// build html page
		StringBuffer loginFormBuffer = new StringBuffer(3072);
		loginFormBuffer.append(QuestionHtmlBuilder.renderPageBody(survey, sessionKey, readOnly, idRange));
		loginFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(survey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(survey, idRange, URL_PARAMETER_FLAG, loginFormBuffer);
		loginFormBuffer.append(StringTable.getString(501027));
		loginFormBuffer.append(StringTable.getString(501069));
		loginFormBuffer.append(message);
		loginFormBuffer.append(StringTable.getString(501135));
		loginFormBuffer.append(StringTable.getString(501153));

		appendTrailer(loginFormBuffer, URL_PARAMETER_FLAG);

		// closing off the first table row
		loginFormBuffer.append(StringTable.getString(1596));

		appendSpacer(loginFormBuffer);

		// A second cookie value, type 2, is added. Any failure there is replaced by a fixed
		// fragment, so the error page itself still renders.
		try {
			loginFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(survey, 2, idRange));
		} catch (Throwable t) {
			loginFormBuffer.append(StringTable.getString(524329));
		}

		// only when there is a hint
		if (survey.getHint() != null && !survey.getHint().equals("")) {
			// Whether the hint block appears depends on getHint, but the text appended is
			// getHintText.
			loginFormBuffer.append(StringTable.getString(524392));
			loginFormBuffer.append(survey.getHintText());
		} else {
			loginFormBuffer.append(StringTable.getString(384084));
		}

		return loginFormBuffer;

	}

	/**
	 * Method getMessagePage returns the message page for the specified survey
	 *
	 * @param	rootSurvey	the root survey
	 * @param   pagedQuery the query we're using for the item list
	 * @param idRange	the id range for the survey section
	 * @param type 1 or 2, selecting which message is shown
	 * @return html
	 */
	private String getMessagePage(Survey rootSurvey, PagedQuery pagedQuery, IdRange idRange, int type) throws SurveyException {
		// get session id from table
		HashMap parameters = pagedQuery.getResources();
		// The session key comes from the resources, with the usual fallback to the root survey.
		String sessionKey = (String) parameters.get(StringTable.getString(507984));
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}
		// build html page
		StringBuffer messageBuffer = new StringBuffer(3072);
		// Both parameters are optional. The first is shown encoded when present, and the second
		// only when it is also non-empty.
		String firstParameter = (String) parameters.get(StringTable.getString(507982));
		String secondParameter = (String) parameters.get(StringTable.getString(509657));
		// The flags record which branch ran, so the matching closing fragment is chosen after the
		// shared page parts.
		boolean completed = false;
		boolean terminated = false;
		messageBuffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		messageBuffer.append(StringTable.getString(522806));
		messageBuffer.append(StringTable.getString(522243) + Util.getSurveyServletMapping() + StringTable.getString(1728));
		messageBuffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(childSurvey, idRange, APPEND_FLAG, messageBuffer);

		// create the main part here....
		messageBuffer.append(StringTable.getString(522841));
		// Type 1 renders the completion text and type 2 the termination text. Any other value adds
		// only the shared option part and no closing fragment.
		if (type == 1) {
			completed = true;
			messageBuffer.append(StringTable.getString(522936));
			messageBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getPipingString()));
			messageBuffer.append(StringTable.getString(522967));
			messageBuffer.append(StringTable.getString(523887));
			messageBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionAlias()));
			messageBuffer.append(StringTable.getString(523930));
			if (firstParameter != null) {
				messageBuffer.append(StringTable.getString(523973) + Util.htmlEncode(firstParameter) + StringTable.getString(437586));
			} else {
				messageBuffer.append(StringTable.getString(524006));
			}
			String groupText = PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionGroup());
			messageBuffer.append(StringTable.getString(524042) + groupText);
			messageBuffer.append(StringTable.getString(524075));
			if (secondParameter != null && !secondParameter.equals("")) {
				messageBuffer.append(StringTable.getString(524109) + Util.htmlEncode(secondParameter) + StringTable.getString(267090));
			} else {
				messageBuffer.append(StringTable.getString(524142));
			}
		} else if (type == 2) {
			// Unlike type 1, this branch echoes no request parameters.
			terminated = true;
			messageBuffer.append(StringTable.getString(522936));
			messageBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionReference()));
			messageBuffer.append(StringTable.getString(522967));
			messageBuffer.append(StringTable.getString(523887));
			messageBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionIndex()));
			messageBuffer.append(StringTable.getString(524168));
			messageBuffer.append(StringTable.getString(524212));
		}
		// The option text is shared by both types and is appended after piping, without encoding.
		messageBuffer.append(StringTable.getString(523218));
		messageBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionOption())).append(StringTable.getString(267090));
		messageBuffer.append(StringTable.getString(381915));
		// end the main part
		messageBuffer.append(StringTable.getString(523268));
		appendTrailer(messageBuffer, APPEND_FLAG);
		// closing off the first table row
		messageBuffer.append(StringTable.getString(1596));
		appendSpacer(messageBuffer);
		messageBuffer.append(buildHiddenFields(childSurvey, parameters));
		// This page passes the root survey to appendQuestionHeader, where the other page builders
		// pass the child survey.
		QuestionHtmlBuilder.appendQuestionHeader(messageBuffer, rootSurvey, idRange, sessionKey, pagedQuery.isReadOnly());
		messageBuffer.append(StringTable.getString(522731));
		if (completed) {
			messageBuffer.append(StringTable.getString(524241));
		} else if (terminated) {
			messageBuffer.append(StringTable.getString(524285));
		}
		messageBuffer.append(StringTable.getString(522792));
		return messageBuffer.toString();
	}

	/**
	 * Method getLoginPluginPage builds a Plug-in login page
	 *
	 * @param rootSurvey the survey object that we're working with
	 * @param pagedQuery the paged query we're using for the item list
	 * @param clientLookup resources passed to the login plugin
	 * @param idRange	the id range for the survey section
	 * @return html
	 */
	private String getLoginPluginPage(Survey rootSurvey, PagedQuery pagedQuery, HashMap clientLookup, IdRange idRange) throws SurveyException {
		// get parameter parts from survey object
		HashMap parameters = pagedQuery.getResources();
		// build html page
		StringBuffer loginFormBuffer = new StringBuffer(3072);
		// The resources supply the session key, with the usual fallback to the root survey.
		String sessionKey = (String) parameters.get(StringTable.getString(507984));
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}
		loginFormBuffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		loginFormBuffer.append(StringTable.getString(523437));
		loginFormBuffer.append(StringTable.getString(522243) + Util.getSurveyServletMapping() + StringTable.getString(1728));
		loginFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(childSurvey, idRange, URL_PARAMETER_FLAG, loginFormBuffer);
		long sessionId = childSurvey.getSessionId();
		// The login plugin is named by the survey name. A survey without one cannot show this
		// page.
		String pluginName = childSurvey.getSurveyName();
		// no login plugin configured
		if (pluginName == null) {
			// The partly built buffer is discarded. doPost's SurveyException branch shows the
			// looked-up message instead.
			logger.warn(StringTable.getString(523471) + sessionId);
			throw new SurveyException(StringTable.getString(523598), StringTable.getString(509975));
		}
		// render the login screen here and substitute the generated html into the template page
		Plugin plugin = PluginRegistry.findPlugin(pluginName);
		// make sure the plugin with that name implements ISurveyLogin
		if (plugin == null || !(plugin instanceof ISurveyLogin)) {
			// A name that matches no plugin, or a plugin that does not implement ISurveyLogin,
			// ends the request the same way.
			logger.warn(StringTable.getString(523674) + pluginName + StringTable.getString(523754) + sessionId);
			throw new SurveyException(StringTable.getString(523814), StringTable.getString(509975));
		}
		ISurveyLogin loginPlugin = (ISurveyLogin) plugin;
		loginFormBuffer.append(StringTable.getString(518834));
		// The plugin's HTML goes into the page as returned. It gets the session id and the plugin
		// resource map that doPost built.
		loginFormBuffer.append(loginPlugin.getLoginScreen(sessionId, clientLookup));
		loginFormBuffer.append(StringTable.getString(381915));
		appendTrailer(loginFormBuffer, APPEND_FLAG);
		loginFormBuffer.append(StringTable.getString(1596));
		appendSpacer(loginFormBuffer);
		loginFormBuffer.append(buildHiddenFields(childSurvey, parameters));
		QuestionHtmlBuilder.appendQuestionHeader(loginFormBuffer, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());

		return loginFormBuffer.toString();
	}

	/**
	 * getNamePage displays a name page for the specified survey
	 *
	 * @param rootSurvey the root survey
	 * @param pagedQuery the paged query we're using for the item list
	 * @param idRange	the id range for the survey section
	 * @return html for the name page
	 */
	private String getNamePage(Survey rootSurvey, PagedQuery pagedQuery, IdRange idRange) throws SurveyException {
		// get session id from table
		HashMap parameters = pagedQuery.getResources();
		String sessionKey = (String) parameters.get(StringTable.getString(507984));
		// A missing key falls back to the root survey's getSize value, as in doPost, before the
		// child lookup.
		if (sessionKey == null) {
			sessionKey = rootSurvey.getSize();
		}
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}
		// build html page
		StringBuffer nameFormBuffer = new StringBuffer(4096);
		// Either value, when present, is HTML-encoded into its field; when absent, a fixed
		// fragment stands in its place.
		String firstParameter = (String) parameters.get(StringTable.getString(505577));
		String secondParameter = (String) parameters.get(StringTable.getString(505579));

		nameFormBuffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		nameFormBuffer.append(StringTable.getString(522806));
		nameFormBuffer.append(StringTable.getString(522243) + Util.getSurveyServletMapping() + StringTable.getString(1728));
		nameFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(childSurvey, idRange, APPEND_FLAG, nameFormBuffer);

		// Create the main part here
		nameFormBuffer.append(StringTable.getString(522841));
		nameFormBuffer.append(StringTable.getString(522936));
		nameFormBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getNameText()));
		nameFormBuffer.append(StringTable.getString(522967));
		nameFormBuffer.append(StringTable.getString(523028));
		nameFormBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionRow()));
		nameFormBuffer.append(StringTable.getString(523055));
		if (firstParameter != null) {
			nameFormBuffer.append(StringTable.getString(523084) + Util.htmlEncode(firstParameter) + StringTable.getString(437586));
		} else {
			nameFormBuffer.append(StringTable.getString(523116));
		}
		String hostText = PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionHost());
		nameFormBuffer.append(StringTable.getString(523028) + hostText);
		nameFormBuffer.append(StringTable.getString(523055));
		if (secondParameter != null) {
			nameFormBuffer.append(StringTable.getString(523151) + Util.htmlEncode(secondParameter) + StringTable.getString(267090));
		} else {
			nameFormBuffer.append(StringTable.getString(523188));
		}
		nameFormBuffer.append(StringTable.getString(523218));
		nameFormBuffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionOption()))).append(StringTable.getString(267090));
		nameFormBuffer.append(StringTable.getString(381915));
		// end the main part

		nameFormBuffer.append(StringTable.getString(523268));
		appendTrailer(nameFormBuffer, APPEND_FLAG);
		// closing off the first table row
		nameFormBuffer.append(StringTable.getString(1596));
		appendSpacer(nameFormBuffer);
		// The sid parameter from the resources goes into the form so the next request finds the
		// same survey. The encoded session key follows.
		nameFormBuffer.append(StringTable.getString(523319) + (String) parameters.get(StringTable.getString(510994)) + StringTable.getString(1728));

		// Add session key here
		nameFormBuffer.append(StringTable.getString(523352) + Util.htmlEncode(sessionKey) + StringTable.getString(1728));
		QuestionHtmlBuilder.appendQuestionHeader(nameFormBuffer, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());
		nameFormBuffer.append(StringTable.getString(522731));
		nameFormBuffer.append(StringTable.getString(523388));
		nameFormBuffer.append(StringTable.getString(522792));
		return nameFormBuffer.toString();
	}


	/**
	 * Method getParameterPage builds the page with the message and redirect fields
	 *
	 * @param rootSurvey	the parent survey
	 * @param sessionKey	the session key
	 * @param pagedQuery	the paged query we're using for the item list
	 * @param message		the message to display, may be null
	 * @param redirect		the redirect value, may be null
	 * @param idRange		the id range for the parent survey section
	 * @return the parameter page 
	 */
	private String getParameterPage(Survey rootSurvey, String sessionKey, PagedQuery pagedQuery, String message, String redirect, IdRange idRange) throws SurveyException {
		// The session key is the one doPost resolved, not read from the resources.
		HashMap parameters = pagedQuery.getResources();
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);
		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}

		// build html page
		StringBuffer commandFormBuffer = new StringBuffer(4096);
		commandFormBuffer.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		commandFormBuffer.append(StringTable.getString(522176));
		commandFormBuffer.append(StringTable.getString(522243) + Util.getSurveyServletMapping() + StringTable.getString(1728));
		commandFormBuffer.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));
		appendSurveyHeader(childSurvey, idRange, URL_PARAMETER_FLAG, commandFormBuffer);
		commandFormBuffer.append(StringTable.getString(522252));
		commandFormBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionPiping()));
		commandFormBuffer.append(StringTable.getString(381915));
		// The warning message block appears only when the query has one; the message is
		// HTML-encoded.
		if (message != null) {
			commandFormBuffer.append(StringTable.getString(522283));
			commandFormBuffer.append(StringTable.getString(522333));
			commandFormBuffer.append(Util.htmlEncode(message) + "");
			commandFormBuffer.append(StringTable.getString(522383));
		}
		commandFormBuffer.append(StringTable.getString(522252));
		commandFormBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionBitSet()));
		commandFormBuffer.append(StringTable.getString(522405));
		// A redirect value, when present, is encoded into the redirect field; otherwise that field
		// is left empty between its fragments.
		if (redirect != null) {
			commandFormBuffer.append(Util.htmlEncode(redirect));
		}
		commandFormBuffer.append(StringTable.getString(522456));
		commandFormBuffer.append(StringTable.getString(522467));
		commandFormBuffer.append(Util.htmlEncode(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getSessionRank()))).append(StringTable.getString(267090));
		commandFormBuffer.append(StringTable.getString(522572));
		commandFormBuffer.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getFallbackText())).append(StringTable.getString(267090));
		commandFormBuffer.append(StringTable.getString(522671));

		appendTrailer(commandFormBuffer, URL_PARAMETER_FLAG);

		// closing off the first table row
		commandFormBuffer.append(StringTable.getString(1596));
		appendSpacer(commandFormBuffer);
		commandFormBuffer.append(buildHiddenFields(childSurvey, parameters));

		QuestionHtmlBuilder.appendQuestionHeader(commandFormBuffer, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());
		commandFormBuffer.append(StringTable.getString(522731));
		commandFormBuffer.append(StringTable.getString(522744));
		commandFormBuffer.append(StringTable.getString(522792));
		return commandFormBuffer.toString();
	} // end getParameterPage


	/**
	 * Builds a survey parameter map page.
	 *
	 * @param rootSurvey	the parent survey
	 * @param pagedQuery	the paged querying we're using for the page
	 * @param idRange		the range of ids that we're working with
	 * @return the survey parameter mapping page
	 * @throws SurveyException if something goes wrong
	 */
	private String getParameterMapPage(Survey rootSurvey, PagedQuery pagedQuery, IdRange idRange) throws SurveyException {
		// Unlike the form pages, this page writes no hidden fields. The body is the piped
		// timestamp text of the survey wrapper.
		HashMap parameters = pagedQuery.getResources();
		String sessionKey = (String) parameters.get(StringTable.getString(507984));
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);

		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}

		StringBuffer parameterMapPage = new StringBuffer(4096);

		parameterMapPage.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		parameterMapPage.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));

		appendSurveyHeader(childSurvey, idRange, URL_PARAMETER_FLAG, parameterMapPage);

		parameterMapPage.append(StringTable.getString(522044));
		// The wrapper's timestamp piping string is the page's whole main body.
		parameterMapPage.append(PipingRenderer.processPiping(idRange, childSurvey.getWrapper().getTimestamp())); // main body
		parameterMapPage.append(StringTable.getString(522079));
		parameterMapPage.append(StringTable.getString(522126));

		appendTrailer(parameterMapPage, URL_PARAMETER_FLAG);

		// closing off the first table row
		parameterMapPage.append(StringTable.getString(1596));
		appendSpacer(parameterMapPage);

		// append question header
		QuestionHtmlBuilder.appendQuestionHeader(parameterMapPage, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());

		return parameterMapPage.toString();
	}

	/**
	 * Method getPreviewPage returns a page showing the given content
	 *
	 * @param rootSurvey  the root survey
	 * @param pagedQuery the paged query we're using for the item list
	 * @param idRange		the range of ids that we're working with
	 * @param content    the html content shown in the main body
	 * @return the preview page
	 * @throws SurveyException if something goes wrong
	 */
	private String getPreviewPage(Survey rootSurvey, PagedQuery pagedQuery, IdRange idRange, String content) throws SurveyException {
		// get session id from table
		HashMap parameters = pagedQuery.getResources();
		// Shares the parameter-map layout, but the body is the content string renderPage composed
		// for statuses -10, -11 and -12.
		String sessionKey = (String) parameters.get(StringTable.getString(507984));
		Survey childSurvey = rootSurvey.getSubSession(sessionKey);

		if (childSurvey == null) {
			childSurvey = rootSurvey;
		}

		StringBuffer parameterMapPage = new StringBuffer(4096);

		parameterMapPage.append(QuestionHtmlBuilder.renderPageBody(childSurvey, sessionKey, pagedQuery.isReadOnly(), idRange));
		parameterMapPage.append(QuestionHtmlBuilder.renderCookieValue(childSurvey, URL_PARAMETER_FLAG, idRange));

		appendSurveyHeader(childSurvey, idRange, URL_PARAMETER_FLAG, parameterMapPage);

		parameterMapPage.append(StringTable.getString(522044));
		// The content is inserted as renderPage built it, without piping or encoding.
		parameterMapPage.append(content); // main body
		parameterMapPage.append(StringTable.getString(522079));
		parameterMapPage.append(StringTable.getString(522098));

		appendTrailer(parameterMapPage, URL_PARAMETER_FLAG);

		// closing off the first table row
		parameterMapPage.append(StringTable.getString(1596));
		appendSpacer(parameterMapPage);

		// append question header
		QuestionHtmlBuilder.appendQuestionHeader(parameterMapPage, childSurvey, idRange, sessionKey, pagedQuery.isReadOnly());

		return parameterMapPage.toString();
	}


	/**
	 * Returns a summary of the answers to the specified question, listing at
	 * most five items.
	 *
	 * @param survey         the survey that we're working with
	 * @param interview      the current interview, may be null
	 * @param idRange		the range of ids that we're working with
	 * @param question        the question to summarize
	 * @return the question summary, or null if there is nothing to summarize
	 */
	private StringBuffer buildAnswerSummary(Survey survey, Interview interview, IdRange idRange, int question) throws SurveyException {
		// Returns null without an interview or without loaded slots, and renderQuestionFull then
		// gets no summary.
		StringBuffer summaryString = new StringBuffer(1024);
		PipingValue[] choices = null;
		PipingString presentationString = null;
		int numFound = 0;
		if (interview == null) return null;
		try {
			// Loads this question's answer slots from the interview for the given survey.
			ItemSlots values = interview.loadQuestion(question, survey);
			if (values == null) {
				return null;
			}
			// nothing is summarized for such an answer
			if (values.isEnabled()) {
				// Enabled slots return the empty buffer, without even the opening and closing
				// fragments.
				return summaryString;
			}
		  		
			// The question type decides which slot subclass is assumed: type 2 is cast to
			// AnswerSet2 and type 4 to QuestionMatrix. A different slot class throws
			// ClassCastException.
			Question questionPipe = survey.getQuestion(question);
		  		
			summaryString.append(StringTable.getString(501425));
			// The stem counts toward the limit of five entries, along with the choice, the grid
			// entries and the items.
			PipingString questionStem = values.getText();
			
			if (questionStem != null && !questionStem.isNull()) {
				summaryString.append(PipingRenderer.processPiping(idRange, questionStem));
				summaryString.append(StringTable.getString(89003));
				numFound++;
			}
			
			// by question type
			switch (questionPipe.getQuestionType()) {
				case 2:
					// A single choice adds at most one entry.
					PipingString choice = ((AnswerSet2) values).getChoice().getPipingString();
					if (choice != null && !choice.isNull()) {
						summaryString.append(PipingRenderer.processPiping(idRange, choice));
						summaryString.append(StringTable.getString(89003));
						numFound++;
					}
					break;
				case 4:
					// Grid entries are taken row by row. An entry is listed only when it is
					// non-null, has a non-zero type and is not enabled, and only while fewer than
					// five entries have been listed.
					QuestionMatrix questionX = (QuestionMatrix) values;
					PipingValue[][] grid = questionX.getGrid();

					for (int i = 0; i < grid.length; i++) {
						// Every row is walked to the length of row 0, so the grid must be
						// rectangular.
						for (int j = 0; j < grid[0].length; j++) {
							if (numFound < 5) {
								PipingValue pipe;
								pipe = grid[i][j];
								// After five entries the loops keep running but append nothing
								// more.
								if (pipe != null && pipe.getType() != 0) {
									if (!pipe.isEnabled()) {
										summaryString.append(PipingRenderer.processPiping(idRange, pipe.getPipingString()));
										summaryString.append(StringTable.getString(89003));
										numFound++;
									}
								}
							}
						}
					}
					break;
			}
			
			// Items fill any remaining room. For example, a stem and a choice leave room for three
			// items.
			if (numFound < 5) {
				choices = values.getItems();
				for (int i = 0; i < choices.length; i++) {
					PipingValue pipe;
					pipe = choices[i];
					if (pipe != null) {
						if (!pipe.isEnabled()) {
							presentationString = pipe.getPipingString();
							if (presentationString != null) {
								summaryString.append(PipingRenderer.processPiping(idRange, presentationString));
								summaryString.append(StringTable.getString(89003));
								numFound++;
							}
						}
					}
					// set the limit to 5
					if (numFound >= 5) {
						// The limit is checked after each item, so the summary never exceeds five
						// entries in total.
						break;
					}
				}
			}
			// The closing fragment is added only on this path, not on the early empty return.
			summaryString.append(StringTable.getString(501445));
		} catch (DataException e) {
			// Both failure types are logged and rethrown as a SurveyException with the original
			// message and a message id, so doPost shows a localized error.
			Utilities.logException(null, e, StringTable.getString(521925));
			throw new SurveyException(e.getMessage(), StringTable.getString(508428));
		} catch (PipingException e) {
			Utilities.logException(null, e, StringTable.getString(521966));
			throw new SurveyException(e.getMessage(), StringTable.getString(382437));
		}
		return summaryString;
	}

	/**
	 * Method copyRequestValues
	 *
	 * @param selector	the paged query receiving the values
	 * @param query		the html request
	 */
	private void copyRequestValues(PagedQuery selector, HttpServletRequest query) {
		// Get the parameters
		Map parameters = query.getParameterMap();

		// iterate them all
		for (Object parameter : parameters.keySet()) {
			String parameterName = (String) parameter;

			// Only names with the prefix are copied. Request parameters are added first, then
			// attributes.
			if (parameterName.startsWith(StringTable.getString(505537))) {
				selector.addParameter(parameterName, Utilities.getParameterValue(parameters, parameterName));
			}
		}

		// Get the attributes
		Enumeration attributes = query.getAttributeNames();

		// iterate them all
		while (attributes.hasMoreElements()) {
			String attributeName = (String) attributes.nextElement();

			if (attributeName.startsWith(StringTable.getString(505537))) {
				// Attributes with the prefix are cast to String, so a non-String attribute under
				// such a name throws ClassCastException.
				selector.addParameter(attributeName, (String) query.getAttribute(attributeName));
			}
		}
	}


	/**
	 * appendRespondedCount appends the survey's log text to a buffer
	 *
	 * @param survey     the survey object that we're working with
	 * @param idRange		the range of ids that we're working with
	 * @param flags		  unused
	 * @param buffer      the buffer to which we should append the html
	 */
	private void appendRespondedCount(Survey survey, IdRange idRange, int flags, StringBuffer buffer) {
		// The wrapper fragments are always written. The piped session log goes between them only
		// when it renders non-empty.
		PipingString resonsed = survey.getSessionLog();
		buffer.append(StringTable.getString(521896));

		if (resonsed != null && !Utilities.isNullOrEmpty(resonsed.toString())) {
			buffer.append(PipingRenderer.processPiping(idRange, resonsed));
		}
		buffer.append(StringTable.getString(256602));
	}

	/**
	 * Both catch branches of doPost come here. The survey argument decides whether the survey
	 * layout can be used.
	 */
	private void writeErrorPage(HttpServletResponse response, Survey survey, PagedQuery pagedQuery, String msg, IdRange idRange, Locale locale) {
		// without a survey only the fallback page can be shown
		if (survey == null) {
			// Without a survey, buildMessageScreen cannot run, so the standalone page is the only
			// option.
			writeFallbackPage(response, msg, locale);
			return;
		}

		// If a survey has been found, show the message within the survey's layout.
		try {
			// The screen is fully built before printing, so a failure while building leaves
			// nothing written and the fallback page can take over.
			PrintWriter out = response.getWriter();
			out.print(buildMessageScreen(locale, survey, pagedQuery, msg, idRange));
		} catch (Throwable t) {  // fall back on any failure
			// Any Throwable, including runtime errors from the layout code, falls back to the
			// standalone page.
			writeFallbackPage(response, msg, locale);
		}
	}

	/**
	 * Writes a standalone error page that does not depend on a survey.
	 *
	 * @param response	the HTTP response
	 * @param msg 	message text
	 * @param locale 	requesters locale
	 */
	private void writeFallbackPage(HttpServletResponse response, String msg, Locale locale) {
		// Prints a fixed page made of string-table fragments. Two of them are localized for the
		// requester's locale, and the message goes between its fragments as it was passed in.
		try {
			PrintWriter out = response.getWriter();
			out.print(StringTable.getString(449677));
			out.print(StringTable.getString(449684));
			out.print(StringTable.getString(520007));
			out.print(StringTable.getString(520071));
			out.print(Utilities.getMessage(StringTable.getString(491430), locale));
			out.print(StringTable.getString(384119));
			out.print(StringTable.getString(384128));
			out.print(StringTable.getString(520080));
			out.print(StringTable.getString(520153));
			out.print(StringTable.getString(520175));
			out.print(StringTable.getString(520185));
			out.print(StringTable.getString(520262));
			out.print(StringTable.getString(520297));
			out.print(StringTable.getString(520305));
			out.print(StringTable.getString(520354));
			out.print(StringTable.getString(520433));
			out.print(StringTable.getString(520474));
			out.print(StringTable.getString(520526));
			out.print(StringTable.getString(520564));
			out.print(StringTable.getString(520576));
			out.print(StringTable.getString(520627));
			out.print(StringTable.getString(520701));
			out.print(StringTable.getString(520748));
			out.print(StringTable.getString(520811));
			out.print(StringTable.getString(520898));
			out.print(StringTable.getString(520947));
			out.print(Utilities.getMessage(StringTable.getString(520995), locale));
			out.print(StringTable.getString(521019));
			out.print(StringTable.getString(521032));
			out.print(StringTable.getString(521080));
			out.print(StringTable.getString(521133));
			out.print(StringTable.getString(521181));
			out.print(StringTable.getString(520564));
			out.print(StringTable.getString(521255));
			out.print(StringTable.getString(521338));
			out.print(StringTable.getString(521421));
			// msg is either an exception message or a looked-up text, and is written as it stands.
			out.print(msg);
			out.print(StringTable.getString(521421));
			out.print(StringTable.getString(521421));
			out.print(StringTable.getString(521019));
			out.print(StringTable.getString(521434));
			out.print(StringTable.getString(520564));
			out.print(StringTable.getString(521515));
			out.print(StringTable.getString(521133));
			out.print(StringTable.getString(521526));
			out.print(StringTable.getString(521603));
			out.print(StringTable.getString(521679));
			out.print(StringTable.getString(521133));
			out.print(StringTable.getString(521705));
			out.print(StringTable.getString(520564));
			out.print(StringTable.getString(521782));
			out.print(StringTable.getString(521796));
			out.print(StringTable.getString(521806));
			out.print(StringTable.getString(521815));
			out.print(StringTable.getString(521826));
			out.print(StringTable.getString(256479));
			out.print(StringTable.getString(521836));
			out.print(StringTable.getString(521844));
		} catch (IOException e) {
			// A writer failure is only logged, so doPost finishes normally with whatever was
			// already sent.
			logger.warn(StringTable.getString(521852) + Utilities.getStackTraceAsString(e));
		}
	}

	/**
	 * Counts the questions before the given index whose bit is not set.
	 * @param interview		the interview we're looking at
	 * @param index 		the index to count up to
	 */
	public int getRespondedQuestionCount(Interview interview, int index) {
		// if we don't have an interview then stop here
		if (interview == null) {
			// Without an interview the count is 0, and renderQuestionPage starts numbering at 1.
			return 0;
		}

		int i;
		int c = 0;
		// A clear bit is counted as one question toward the starting number.
		BitSet bs = interview.getQuestionBits();

		// index is decremented first, so bits 0 through index-2 are checked. For example, index 5
		// checks bits 0 to 3, and with bits 1 and 3 set the count is 2. The loop is also bounded
		// by bs.size(), and an index of 1 or less returns 0.
		for (i = 0, index--; (i < bs.size()) && (i < index); i++) {
			if (!bs.get(i)) {
				c++;
			}
		}
		return c;
	}
}
