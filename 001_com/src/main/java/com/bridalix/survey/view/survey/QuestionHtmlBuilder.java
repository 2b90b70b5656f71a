/*
 * Turns survey and question models into the HTML and client-side script for a survey page.
 * renderQuestion enters renderQuestionInternal, which loads any stored response and writes the
 * header text, numbering, piped body and tag fields. It then picks a renderer by question type.
 * Each renderer names its inputs with the id helpers, and renderAnswers writes one validation
 * block per validator against those same ids, so an input and its check stay linked only while
 * both use the same helper. Page-level helpers write the head, style blocks, header and footer
 * blocks and progress bar, and cookie and survey lookup helpers support request handling. Every
 * method is static and builds its output in StringBuffers that callers join.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.IdRange;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.PipingException;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.plugin.PluginRegistry;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.report.SurveyDocument;

/**
 * Builds the HTML and JavaScript used to render survey questions.
 */
public class QuestionHtmlBuilder {

	/**
	 * Used by setCookieWithAge to log each cookie written; created once when the class loads.
	 */
	private static final Logger logger = Logger.getLogger(I.I_2.I(379059));

	// Appended to page titles when the license level is 0
	public static String evaluationNotice = I.I_2.I(379084);

	// Maximum cookie value length in characters
	private static final int MAX_COOKIE_LENGTH = 3072;

	/**
	 * Because questionId is set to currentNumber, the dynamic id equals the question index. Two
	 * fixed fragments are passed as the prefix and suffix names, so the ids rendered here depend
	 * only on currentNumber. Exceptions from the internal renderer pass through unchanged.
	 */
	public static StringBuffer renderQuestion(SurveyProxy survey, Respondent interview, 
	                                          String uniqueId, int currentNumber, 
	                                          StringBuffer sectionNumbering,
	                                          IdRange idRange) 
		throws com.bridalix.survey.exception.SurveyException, SurveyException {

		int questionId = currentNumber;
		return renderQuestionInternal(survey, interview, 
		                                           uniqueId, currentNumber, 
		                                           questionId,
		                                           sectionNumbering, 
		                                           I.I_2.I(384504), I.I_2.I(269591), 
		                                           idRange);
	}

	/**
	 * Every id helper below starts with the same shared fragment, then an index, then a fixed
	 * tail. The type renderers build the same strings, inline or through these helpers, and
	 * renderAnswers uses them to aim validation calls at the inputs, so changing one tail breaks
	 * that link. idPair names a tag field: question 3, tag 0 gives the shared fragment, 3, a fixed
	 * separator fragment, then 0.
	 */
	public static String idPair(int surveyIndex, int questionIndex) { 
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(384497)).append(questionIndex).toString();
	}

	/**
	 * Gives the same string that renderEssayQuestion builds inline for its radio inputs, which is
	 * how the rating validator in renderAnswers reaches them.
	 */
	public static String idOf(int surveyIndex) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268735)).toString();
	}

	/**
	 * Takes the namedIdOf string and adds a separator fragment and a second index.
	 */
	public static String namedId(int surveyIndex, int questionIndex) {

		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268487)).append(I.I_2.I(340611)).append(questionIndex).toString();
	}

	/**
	 * Gives the same string that renderOptionQuestion builds inline as the shared name for
	 * single-choice inputs.
	 */
	public static String namedIdOf(int surveyIndex) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268487)).toString();
	}

	/**
	 * Takes the namedIdOf string and adds one more fixed tail.
	 */
	public static String containerId(int surveyIndex) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268487)).append(I.I_2.I(384490)).toString();
	}

	/**
	 * Gives the same string that renderTextQuestion builds inline for its input, so numeric
	 * validator kinds 1, 5, 9 and 13 target it.
	 */
	public static String bodyId(int surveyIndex) {

		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268629)).toString();
	}

	/**
	 * Gives the same string that renderDropdownQuestion uses for its select, which dropdown
	 * validator kinds 2 and 3 check.
	 */
	public static String dataId(int surveyIndex) {

		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268245)).toString();
	}

	/**
	 * Names a matrix cell by column x, then row y, the same order as matrixCells[x][y]. For
	 * question 2, x 1 and y 4, the numbers appear as 2, 1, 4 with fixed separators between them.
	 */
	public static String cellId(int surveyIndex, int x, int y) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(268206)).append(I.I_2.I(340611)).append(x).append(I.I_2.I(340611)).append(y).toString();

	}

	/**
	 * Names a matrix group by its top-left cell. In groups other than type 1, all type 4 cells
	 * share this id.
	 */
	public static String rangeId(int surveyIndex, int x, int y) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(384476)).append(x).append(I.I_2.I(340611)).append(y).toString();
	}

	/**
	 * Adds a suffix to the group id; renderMatrixQuestion passes the row y, so in a type 1 group
	 * the type 4 cells of each row get their own id.
	 */
	public static String rangeIdWithSuffix(int surveyIndex, int x, int y, int suffix) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(384476)).append(x).append(I.I_2.I(340611)).append(y).append(I.I_2.I(340611)).append(suffix)
			.toString();
	}

	/**
	 * Id of the question-level free text field that renderQuestionField writes and text validator
	 * kind 1 checks.
	 */
	public static String fieldId(int surveyIndex) {
		return new StringBuffer().append(I.I_2.I(149863)).append(surveyIndex).append(I.I_2.I(384466)).toString();
	}

	/**
	 * Writes three style blocks. The first two use the body font colour, font and size; the third
	 * uses the title colour, font and size. Background colour, background image, colours and the
	 * stylesheet link are written only when the survey value is non-null and non-empty. Font and
	 * size entries are written every time.
	 */
	public static void appendPageHeader(SurveyProxy survey, StringBuffer output) {

		output.append(I.I_2.I(384262));
		output.append(I.I_2.I(384275));

		// A null or empty background colour from the survey skips this entry.
		String footer = survey.getBgColor();
		if (footer != null && !footer.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384282)).append(footer).append(I.I_2.I(245597)).toString());
		}

		String label = survey.getBgImage();
		if (label != null && !label.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384305)).append(label).append(I.I_2.I(351967)).toString());
		}

		String typeText = survey.getFontColor();
		if (typeText != null && !typeText.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384332)).append(typeText).append(I.I_2.I(245597)).toString());
		}

		output.append(new StringBuffer().append(I.I_2.I(384344)).append(survey.getFont()).append(I.I_2.I(245597)).toString());
		output.append(new StringBuffer().append(I.I_2.I(384362)).append(survey.getFontSize()).append(I.I_2.I(384378)).toString());


		output.append(I.I_2.I(384382));
		output.append(I.I_2.I(384384));

		// The font colour check is repeated because the first block is closed before the second
		// one opens.
		if (typeText != null && !typeText.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384332)).append(typeText).append(I.I_2.I(245597)).toString());
		}

		output.append(new StringBuffer().append(I.I_2.I(384344)).append(survey.getFont()).append(I.I_2.I(245597)).toString());
		output.append(new StringBuffer().append(I.I_2.I(384362)).append(survey.getFontSize()).append(I.I_2.I(384378)).toString());

		output.append(I.I_2.I(384382));
		output.append(I.I_2.I(384389));

		// The third block takes its colour, font and size from the title settings rather than the
		// body settings.
		String remark = survey.getTitleColor();
		if (remark != null && !remark.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384332)).append(remark).append(I.I_2.I(245597)).toString());
		}

		output.append(new StringBuffer().append(I.I_2.I(384344)).append(survey.getTitleFont()).append(I.I_2.I(245597)).toString());
		output.append(new StringBuffer().append(I.I_2.I(384362)).append(survey.getTitleFontSize()).append(I.I_2.I(384378)).toString());

		output.append(I.I_2.I(384382));
		output.append(I.I_2.I(384400));

		// The stylesheet link goes into the output after all three inline blocks.
		String displayName = survey.getCSS_URL();

		if (displayName != null && !displayName.equals("")) {
			output.append(new StringBuffer().append(I.I_2.I(384413)).append(displayName).append(I.I_2.I(384447)).toString());
		}
	}

	/**
	 * Collects a script call for each type 2 group in each matrix question whose 1-based number
	 * lies in startQuestion..endQuestion, inclusive. If either bound is 0 or less, only the
	 * opening and closing fragments are returned. With start 2 and end 4, the loop reads list
	 * indices 1, 2 and 3 and writes 2, 3 and 4 as question numbers. An end bound past the list
	 * size makes ArrayList.get throw.
	 */
	protected static StringBuffer buildMatrixSelection(SurveyProxy survey, int startQuestion, int endQuestion, String tempId) {
		StringBuffer selections = new StringBuffer(I.I_2.I(384190));

		ArrayList questions = survey.getQuestions();

		// Loop the questions
		if (startQuestion > 0 && endQuestion > 0) {

			for (int i = startQuestion - 1; i <= endQuestion - 1; i++) {

				Question repeatQuestion = (Question)questions.get(i);
				if (repeatQuestion.getQuestionType() == Question.QUESTION_MATRIX) { // Matrix question
					QuestionMatrix matrixQuestion = (QuestionMatrix)repeatQuestion;

					QuestionMatrixGroup[] groups = matrixQuestion.getGroups();

					// Loop the groups
					for (int j = 0; j < groups.length; j++) {

						QuestionMatrixGroup group = groups[j];

						// Type 2 is the group type for which renderMatrixQuestion attaches a
						// validation call to each cell that is not type 4. Each call here gets the
						// question number, the four group bounds and tempId.
						if (group.getGroupType() == 2) {

							selections.append(I.I_2.I(384224));
							selections.append(i + 1).append(I.I_2.I(384247));
							selections.append(group.getStartx()).append(I.I_2.I(186523));
							selections.append(group.getStarty()).append(I.I_2.I(186523));
							selections.append(group.getEndx()).append(I.I_2.I(186523));
							selections.append(group.getEndy()).append(I.I_2.I(336691));
							selections.append(tempId).append(I.I_2.I(351967));
						}
					}
				}
			}
		}

		selections.append(I.I_2.I(384258));

		return selections;
	}

	/**
	 * Opens the page markup. When displayHidden is set and no survey event is active, the
	 * description banner comes first. If there is no custom HTML file, a head is built from the
	 * piped window title (HTML-encoded), the cluster IP text from Util and the style blocks from
	 * appendPageHeader. Otherwise the survey's before-survey markup is used as it is.
	 * appendPageTitle writes the closing side.
	 */
	protected static String renderPageBody(SurveyProxy survey, String pager, boolean displayHidden, IdRange idRange) {

		StringBuffer body = new StringBuffer();

		if (displayHidden && !survey.isSurveyEventActiveFlag()) {
			body.append(renderDescription(pager));
		}

		if (survey.getHtmlFile() == null || survey.getHtmlFile().equals("")) {

			body.append(I.I_2.I(384099));

			PipingString pipingSpecialIntro = survey.getSurveyTexts().getWindowTitleString();

			String specialIntro;

			// A missing title string gives an empty title, so processPiping is never called with
			// null.
			if (pipingSpecialIntro == null) {
				specialIntro = "";
			} else {
				specialIntro = PipingRenderer.processPiping(idRange, pipingSpecialIntro);
			}

			body.append(Util.htmlEncode(specialIntro));

			body.append(Util.getClusterIPIfEnabled());

			body.append(I.I_2.I(384119));

			// Append the header information
			appendPageHeader(survey, body);

			body.append(I.I_2.I(384128));

			body.append(I.I_2.I(384136));

		} else {
			body.append(survey.getBeforeSurveyTag());
		}

		return body.toString();
	}

	/**
	 * Closing side of renderPageBody. It writes the footer block (type 2 in renderPageTitle), then
	 * the after-survey markup when a custom HTML file is set or a fixed fragment otherwise. Last
	 * comes the same description banner, under the same condition renderPageBody uses.
	 */
	protected static void appendPageTitle(StringBuffer buffer, SurveyProxy survey, IdRange idRange, String previousName, boolean displayHidden) throws SurveyException {
		buffer.append(QuestionHtmlBuilder.renderPageTitle(survey, 2, idRange));
		buffer.append(I.I_2.I(384076));

		if (survey.getHtmlFile() != null && !survey.getHtmlFile().equals("")) {
			buffer.append(survey.getAfterSurveyTag());
		} else {
			buffer.append(I.I_2.I(384084));
		}

		if (displayHidden && !survey.isSurveyEventActiveFlag()) {
			buffer.append(QuestionHtmlBuilder.renderDescription(previousName));
		}
	}

	/**
	 * Gets the localized text for one key with previousName as its argument, HTML-encodes it and
	 * wraps it in fixed markup.
	 */
	protected static String renderDescription(String previousName) {
		StringBuffer buffer = new StringBuffer();

		buffer.append(I.I_2.I(383929));
		buffer.append(Util.htmlEncode(Utilities.getText(I.I_2.I(384020), previousName)));
		buffer.append(I.I_2.I(384040));

		return buffer.toString();
	}

	/**
	 * Type 1 pipes the header text; any other type pipes the footer text. renderCookieValue then
	 * wraps the result and receives the survey's form width.
	 */
	protected static String renderPageTitle(SurveyProxy survey, int type, IdRange idRange) throws SurveyException {
		if (type == 1) {
			return QuestionHtmlBuilder.renderCookieValue(PipingRenderer.processPiping(idRange, survey.getHeaderPiping()), type, survey.getFormWidth());
		} else {
			return QuestionHtmlBuilder.renderCookieValue(PipingRenderer.processPiping(idRange, survey.getFooterPiping()), type, survey.getFormWidth());
		}
	}

	/**
	 * Does the same as renderPageTitle, but uses the ready header or footer text of a
	 * SurveyDocument instead of piping the survey's own text.
	 */
	protected static String renderCookieValueFor(SurveyProxy survey, SurveyDocument card, int type, IdRange idRange) 
		throws SurveyException {

		if (type == 1) {
			return QuestionHtmlBuilder.renderCookieValue(card.getHeader(), type, survey.getFormWidth());
		} else {
			return QuestionHtmlBuilder.renderCookieValue(card.getFooter(), type, survey.getFormWidth());
		}
	}

	/**
	 * Wraps header or footer text in a block. The class fragment depends on type, and the third
	 * argument goes into the markup; both callers pass survey.getFormWidth() there. For non-header
	 * types in edition 0, evaluationNotice is joined after the text with a separator, so "Thanks"
	 * becomes "Thanks", separator, notice. If the text is empty, the notice stands alone. An empty
	 * result returns "" so no empty block is written. Any exception is logged and rethrown as
	 * SurveyException.
	 */
	private static String renderCookieValue(String data, int type, int cookieMaxAge) 
		throws SurveyException {
		
		String classAttribute = null;
		try {

			if (type == 1) {
				classAttribute = I.I_2.I(103360);
			} else {
				String dataAdded = "";
				if (SystemGlobals.getEdition() == 0) {
					dataAdded = evaluationNotice;
				}

				if (!Utilities.isNullOrEmpty(data)) {
					data = new StringBuffer().append(data).append(I.I_2.I(89003)).append(dataAdded).toString();
				} else {
					data = dataAdded;
				}

				classAttribute = I.I_2.I(103367);
			}

			if (Utilities.isNullOrEmpty(data)) {
				return "";
			}

			StringBuffer buffer = new StringBuffer();

			buffer.append(I.I_2.I(383801)).append(classAttribute).append(I.I_2.I(383815));
			buffer.append(cookieMaxAge).append(I.I_2.I(1728));
			buffer.append(new StringBuffer().append(I.I_2.I(383860)).append(classAttribute).append(I.I_2.I(267090)).toString());
			buffer.append(Util.displayLineBreaks(data));
			buffer.append(I.I_2.I(383876));

			return buffer.toString();
		} catch (Exception e) {
			Utilities.logError(null, e, I.I_2.I(383895));
			throw new SurveyException(e.getMessage(), I.I_2.I(382437));
		}
	}

	/**
	 * Looks up the localized text for baseString, using the request locale's string form.
	 */
	protected static String translate(HttpServletRequest request, String baseString) {
		return Utilities.getText(baseString, request.getLocale().toString());
	}

	/**
	 * Draws a bar of 20 boxes, each worth 5 percent. The percentage is truncated: 7 of 20 gives 35
	 * and 7 filled boxes; 1 of 3 gives 33 and 6 filled. progressType 1 adds the percentage, 2 adds
	 * current and total with a separator, and any other value adds no label. A totalProgress of 0
	 * throws ArithmeticException. A current value above the total gives more than 20 filled boxes
	 * and no empty ones.
	 */
	protected static String renderProgressBar(int currentProgress, int totalProgress, int progressType) {

		int boxCount = 20;
		int itemCoverage = 100 / boxCount;
		int requiredItem = currentProgress * 100 / totalProgress;
		int requiredBox = requiredItem / itemCoverage;

		StringBuffer progressBar = new StringBuffer();

		progressBar.append(I.I_2.I(383323));
		progressBar.append(I.I_2.I(383419));

		for (int i = 0; i < requiredBox; i++) {
			progressBar.append(I.I_2.I(383505));

			progressBar.append(itemCoverage).append(I.I_2.I(383566));
		}

		for (int i = requiredBox; i < boxCount; i++) {
			progressBar.append(I.I_2.I(383575));
			progressBar.append(itemCoverage).append(I.I_2.I(383566));
		}

		progressBar.append(I.I_2.I(383637));

		// Display percentage
		if (progressType == 1) {
			progressBar.append(I.I_2.I(383656)).append(requiredItem).append(I.I_2.I(72641)).append(I.I_2.I(256602));
		} else
		// Display fraction
		if (progressType == 2) {
			progressBar.append(I.I_2.I(383719)).append(currentProgress).append(I.I_2.I(340595)).append(totalProgress).append(I.I_2.I(383788));
		}

		progressBar.append(I.I_2.I(256608));

		return progressBar.toString();
	}

	/**
	 * Finds a survey from a numeric id or a lookup key. Any value Long.parseLong rejects goes to
	 * LookupCache.findId, and a result of 0 or less returns null. When a language is given, the
	 * language variant is tried first, and the base survey is used if that returns null. A survey
	 * with a custom id returns null when it was reached by number: for such a survey "42" gives
	 * null, while its custom id finds it. Load failures are logged and rethrown as this package's
	 * SurveyException.
	 */
	protected static SurveyProxy findSurveyBySid(String surveyIdData, String guuid) throws SurveyException {

		boolean lookedUpByGuid = false;
		SurveyProxy survey = null;

		long surveyId = -1;

		try {
			surveyId = Long.parseLong(surveyIdData);
		} catch (Exception e) {
			surveyId = LookupCache.findId(surveyIdData);
			if (surveyId <= 0) {
				return null;
			}

			lookedUpByGuid = true;
		}

		try {
			if (guuid == null) {
				survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
			} else {

				survey = SurveyManager2.getSurveyForLanguage(SystemGlobals.getSystemUser(), surveyId, guuid);
				if (survey == null) {
					survey = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
				}
			}
		} catch (com.bridalix.survey.exception.SurveyException e) {
			Utilities.logError(null, e, new StringBuffer().append(I.I_2.I(308643)).append(surveyId).toString());
			throw new SurveyException(I.I_2.I(383277), I.I_2.I(101130));
		}

		String message = survey.getCustomId();

		if (!lookedUpByGuid && message != null && !message.equals("")) {
			return null;
		}

		return survey;
	}

	/**
	 * Thirty days in seconds: 60 * 60 * 24 * 30 = 2,592,000.
	 */
	protected static void setCookie(HttpServletResponse response, String name, String value) throws IOException {

		final int ONE_MONTH_SECONDS = 60 * 60 * 24 * 30;
		setCookieWithAge(response, name, value, ONE_MONTH_SECONDS);
	}

	/**
	 * A null value becomes the empty string. A value longer than MAX_COOKIE_LENGTH characters
	 * throws IllegalArgumentException before any cookie is added to the response. The path is a
	 * fixed fragment, and each write is logged at debug level with its name and value.
	 */
	protected static void setCookieWithAge(HttpServletResponse response, String name, String value, int maxAge) throws IOException {

		if (value == null) {
			value = "";
		}

		if (value.length() > MAX_COOKIE_LENGTH) {
			throw new IllegalArgumentException(new StringBuffer().append(I.I_2.I(383212)).append(name).append(I.I_2.I(383248)).append(value.length()).toString());
		}

		Cookie c = new Cookie(name, value);
		c.setMaxAge(maxAge);
		c.setPath(I.I_2.I(340595));
		response.addCookie(c);

		logger.debug(new StringBuffer().append(I.I_2.I(383263)).append(name).append(I.I_2.I(1520)).append(value).toString());
	}

	/**
	 * Returns the value of the first cookie whose name matches exactly. Returns null when the
	 * request has no cookies, when the name is null or empty, or when no cookie matches.
	 */
	protected static String readCookie(HttpServletRequest request, String cookieName) {

		Cookie[] cookies = request.getCookies();

		if (cookies == null || cookieName == null || cookieName.length() == 0) {
			return null;
		}

		for (int i = 0; i < cookies.length; i++) {
			Cookie cookie = cookies[i];
			if (cookie.getName().equals(cookieName)) {
				return cookie.getValue();
			}
		}

		return null;
	}

	/**
	 * Pipes the survey's redirect address text in the current piping context.
	 */
	protected static String renderSurveyValue(SurveyProxy survey, IdRange idRange) {
		return PipingRenderer.processPiping(idRange, survey.getRedirectAddressPiping());
	}

	/**
	 * Appends the client side validation script for the question's validators.
	 */
	protected static void renderAnswers(StringBuffer html, Question question, int surveyId, LineRegistry lineRegistry, IdRange idRange) {

		// Each validator writes one block: an opening fragment, then a check call chosen by target
		// type and validator kind and aimed at the helper-built ids. After that come the piped
		// error message and, at the end of the loop, the closing fragments. A kind missing from an
		// inner switch gets the opening fragment and message but no check call.
		ArrayList validators = question.getValidators();
		// isArray is reset to true for every validator. Only the plugin branch clears it, when the
		// plugin is not found and no opening fragment was written.
		boolean isArray = true;

		for (int j = 0; j < validators.size(); j++) {

			Validator abstractValidator = (Validator)validators.get(j);
			isArray = true;

			// Judged by the validator class each branch casts to, the target types are 1 numeric,
			// 2 text, 3 multiple choice, 4 rating, 5 matrix, 7 dropdown and 8 plugin.
			switch (abstractValidator.getTargetType()) {
				case 1: {
					html.append(I.I_2.I(382458));

					ValidatorNumeric validator = (ValidatorNumeric)abstractValidator;
					// Starts with one data type fragment and switches to the other when the target
					// is decimal: the question's numeric type, tag field type 5 or matrix cell
					// type 7.
					String dataType = I.I_2.I(149851);

					switch (validator.getValidatorType()) {
						case 1: {
							// Kind 1 checks the question-level input through bodyId. Kinds 2 and 3
							// check a tag field through idPair and a matrix cell through cellId.
							// The same question, tag and cell triple repeats in kinds 5–7, 9–11
							// and 13–15.
							if (((QuestionNumeric)question).getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
								dataType = I.I_2.I(149841);
							}
							html.append(I.I_2.I(382710)).append(bodyId(surveyId)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382613));
							break;
						}

						case 2: {

							// The tag field is looked up by target id, but the written id uses
							// target index 1, so both must point at the same tag field.
							QuestionTagField tagField = question.getTagFieldById(validator.getTargetId());
							if (tagField.getTagFieldType() == 5) {
								dataType = I.I_2.I(149841);
							}
							html.append(I.I_2.I(382710)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382613));
							break;
						}

						case 3: {

							QuestionMatrix matrixQuestion = (QuestionMatrix)question;
							int x = validator.getTargetIndex1();
							int y = validator.getTargetIndex2();
							QuestionMatrixCell matrixCell = matrixQuestion.getCell(x, y);

							// Cell type 7 is the decimal cell in renderMatrixQuestion, just as tag
							// field type 5 is the decimal field in renderTagField.
							if (matrixCell.getType() == 7) {
								dataType = I.I_2.I(149841);
							}

							html.append(I.I_2.I(382710)).append(cellId(surveyId, x, y)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382613));
							break;
						}

						case 5: {
							html.append(I.I_2.I(382477)).append(bodyId(surveyId)).append(I.I_2.I(382506));
							break;
						}

						case 6: {
							html.append(I.I_2.I(382477));
							html.append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382506));
							break;
						}

						case 7: {
							html.append(I.I_2.I(382477)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382506));
							break;
						}

						// The bound is written as text: numeric type 2 uses the double bound and
						// anything else the long bound. A long bound of 10 gives "10".
						case 9: {
							QuestionNumeric textQuestion = (QuestionNumeric)question;
							String length;
							if (textQuestion.getNumericType() == 2) {
								// Joining a double to "" uses Java's double text, so 10.0 stays
								// "10.0" and 2.5 gives "2.5".
								length = "" + validator.getDoubleValue1();
								dataType = I.I_2.I(149841);
							} else {
								length = "" + validator.getLongValue1();
							}

							html.append(I.I_2.I(382734)).append(bodyId(surveyId)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}

						case 10: {
							String length;
							QuestionTagField tagField = question.getTagFieldById(validator.getTargetId());
							if (tagField.getTagFieldType() == 5) {
								dataType = I.I_2.I(149841);
								length = "" + validator.getDoubleValue1();
							} else {
								length = "" + validator.getLongValue1();
							}

							html.append(I.I_2.I(382734)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}

						case 11: {
							String length;
							QuestionMatrix matrixQuestion = (QuestionMatrix)question;
							int x = validator.getTargetIndex1();
							int y = validator.getTargetIndex2();
							QuestionMatrixCell matrixCell = matrixQuestion.getCell(x, y);
							if (matrixCell.getType() == 7) {
								dataType = I.I_2.I(149841);
								length = "" + validator.getDoubleValue1();
							} else {
								length = "" + validator.getLongValue1();
							}

							html.append(I.I_2.I(382734)).append(cellId(surveyId, x, y)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}

						case 13: {
							QuestionNumeric textQuestion = (QuestionNumeric)question;
							String length;

							if (textQuestion.getNumericType() == 2) {
								length = "" + validator.getDoubleValue1();
								dataType = I.I_2.I(149841);
							} else {
								length = "" + validator.getLongValue1();
							}

							html.append(I.I_2.I(382765)).append(bodyId(surveyId)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}

						case 14: {
							QuestionTagField tagField = question.getTagFieldById(validator.getTargetId());
							String length;

							if (tagField.getTagFieldType() == 5) {
								dataType = I.I_2.I(149841);
								length = "" + validator.getDoubleValue1();
							} else {
								length = "" + validator.getLongValue1();
							}
							html.append(I.I_2.I(382765)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}

						case 15: {
							String length;

							QuestionMatrix matrixQuestion = (QuestionMatrix)question;
							int x = validator.getTargetIndex1();
							int y = validator.getTargetIndex2();
							QuestionMatrixCell matrixCell = matrixQuestion.getCell(x, y);

							if (matrixCell.getType() == 7) {
								dataType = I.I_2.I(149841);
								length = "" + validator.getDoubleValue1();
							} else {
								length = "" + validator.getLongValue1();
							}

							html.append(I.I_2.I(382765)).append(cellId(surveyId, x, y)).append(I.I_2.I(382609)).append(dataType).append(I.I_2.I(382761)).append(length).append(I.I_2.I(382506));
							break;
						}
					}

					html.append(I.I_2.I(382645));
					// The message is piped in the current context, and each occurrence of one
					// fragment is replaced by another before the message goes between the message
					// fragments.
					html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, validator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));
					break;
				}

				case 2: {

					html.append(I.I_2.I(382458));

					// Text kind 1 checks the free text field. Kinds 2 and 4 check a tag field and
					// a cell. The remaining kinds pass a tag field or cell id together with either
					// getLongValue1 or getTextValue.
					ValidatorText validator = (ValidatorText)abstractValidator;

					switch (validator.getValidatorType()) {
						case 1: {
							html.append(I.I_2.I(382477)).append(fieldId(surveyId)).append(I.I_2.I(382506));
							break;
						}

						case 2: {
							html.append(I.I_2.I(382477)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382506));
							break;
						}

						case 4: {
							html.append(I.I_2.I(382477)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382506));
							break;
						}

						case 6: {
							html.append(I.I_2.I(382510)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(186523)).append(validator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 8: {
							html.append(I.I_2.I(382510)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(186523)).append(validator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 10: {
							html.append(I.I_2.I(382534)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(186523)).append(validator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 13: {
							html.append(I.I_2.I(382534)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(186523)).append(validator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 15: {
							html.append(I.I_2.I(382558)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382506));
							break;
						}

						case 17: {
							html.append(I.I_2.I(382558)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382506));
							break;
						}

						case 19: {
							// The validator's text value is written between fixed fragments as the
							// second argument of the call.
							html.append(I.I_2.I(382584)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}

						case 21: {

							html.append(I.I_2.I(382584)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}

						case 23: {
							html.append(I.I_2.I(382618)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}

						case 25: {

							html.append(I.I_2.I(382618)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}

						case 27: {
							html.append(I.I_2.I(382618)).append(idPair(surveyId, validator.getTargetIndex1())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}

						case 29: {
							html.append(I.I_2.I(382618)).append(cellId(surveyId, validator.getTargetIndex1(), validator.getTargetIndex2())).append(I.I_2.I(382609)).append(validator.getTextValue()).append(I.I_2.I(382613));
							break;
						}
					}

					html.append(I.I_2.I(382645));
					html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, validator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));
					break;
				}

				case 3: {
					html.append(I.I_2.I(382458));

					ValidatorMultiple countValidator = (ValidatorMultiple)abstractValidator;

					switch (countValidator.getValidatorType()) {
						case 2: {
							QuestionMultiple optionQuestion = (QuestionMultiple)question;
							// A single-choice question with a minimum of 1 uses a shorter call
							// that takes only the question index. Every other case passes the
							// option count and the bound; 6 options with bound 2 gives the index,
							// 6 and 2.
							if (!optionQuestion.getMultipleOn() && countValidator.getLongValue1() == 1L) {
								html.append(I.I_2.I(382792)).append(surveyId).append(I.I_2.I(382828));
								break;
							}
							html.append(I.I_2.I(382840)).append(surveyId).append(I.I_2.I(186523));
							html.append(optionQuestion.getOptionCount()).append(I.I_2.I(186523)).append(countValidator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 3: {
							QuestionMultiple optionQuestion = (QuestionMultiple)question;
							html.append(I.I_2.I(382871)).append(surveyId).append(I.I_2.I(186523));
							html.append(optionQuestion.getOptionCount()).append(I.I_2.I(186523)).append(countValidator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}
					}

					html.append(I.I_2.I(382645));
					html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, countValidator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));
					break;
				}

				case 4: {
					html.append(I.I_2.I(382458));

					ValidatorRating nnValidator = (ValidatorRating)abstractValidator;

					// Only rating kind 1 writes a call and a message. Any other kind leaves just
					// the opening and closing fragments.
					switch (nnValidator.getValidatorType()) {
						case 1: {
							html.append(I.I_2.I(382680)).append(idOf(surveyId)).append(I.I_2.I(382506));
							html.append(I.I_2.I(382645));
							html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, nnValidator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));

							break;
						}

					}

					
					break;
				}

				case 5: {
					html.append(I.I_2.I(382458));
					ValidatorMatrix matrixValidator = (ValidatorMatrix)abstractValidator;
					QuestionMatrix matrixQuestion = (QuestionMatrix)question;
					// The group is picked by the validator's long target index, and its bounds
					// give the cell range of the check.
					QuestionMatrixGroup matrixGroup = matrixQuestion.getGroup(matrixValidator.getLongTargetIndex());
					switch (matrixValidator.getValidatorType()) {

						case 4: {

							String cell = null;

							// Group type 1 passes the group's base range id, its start and end
							// rows and the column count endx - startx + 1; columns 2 to 4 give 3.
							// This matches the per-row ids that renderMatrixQuestion builds with
							// rangeIdWithSuffix. Types 2 and 4 pass the question index and all
							// four bounds, followed by the column count for type 2 or the
							// validator's bound for type 4. Type 3 passes only the range id.
							switch (matrixGroup.getGroupType()) {
								case 1: {
									cell = rangeId(surveyId, matrixGroup.getStartx(), matrixGroup.getStarty());
									html.append(I.I_2.I(383069)).append(I.I_2.I(185709)).append(cell).append(I.I_2.I(382761)).append(matrixGroup.getStarty()).append(I.I_2.I(186523)).append(matrixGroup.getEndy()).append(I.I_2.I(186523))
										.append(matrixGroup.getEndx() - matrixGroup.getStartx() + 1).append(I.I_2.I(382506));
									break;
								}

								case 2: {
									html.append(I.I_2.I(383026)).append(surveyId).append(I.I_2.I(383060)).append(I.I_2.I(186523))
										.append(matrixGroup.getStartx()).append(I.I_2.I(186523)).append(matrixGroup.getEndx()).append(I.I_2.I(186523))
										.append(matrixGroup.getStarty()).append(I.I_2.I(186523)).append(matrixGroup.getEndy()).append(I.I_2.I(186523)).append(matrixGroup.getEndx() - matrixGroup.getStartx() + 1)
										.append(I.I_2.I(382506));
									break;
								}

								case 3: {
									html.append(I.I_2.I(382991)).append(rangeId(surveyId, matrixGroup.getStartx(), matrixGroup.getStarty())).append(I.I_2.I(382506));
									break;
								}

								case 4: {
									html.append(I.I_2.I(383026)).append(surveyId).append(I.I_2.I(383060)).append(I.I_2.I(186523))
										.append(matrixGroup.getStartx()).append(I.I_2.I(186523)).append(matrixGroup.getEndx()).append(I.I_2.I(186523))
										.append(matrixGroup.getStarty()).append(I.I_2.I(186523)).append(matrixGroup.getEndy()).append(I.I_2.I(186523))
										.append(matrixValidator.getLongValue1()).append(I.I_2.I(382506));
									break;
								}
							}

							break;
						}

						case 5: {
							// Kind 5 does not look at the group type; it always passes all four
							// bounds and the validator's bound.
							html.append(I.I_2.I(383096)).append(surveyId).append(I.I_2.I(383060)).append(I.I_2.I(186523))
								.append(matrixGroup.getStartx()).append(I.I_2.I(186523)).append(matrixGroup.getEndx()).append(I.I_2.I(186523))
								.append(matrixGroup.getStarty()).append(I.I_2.I(186523)).append(matrixGroup.getEndy()).append(I.I_2.I(186523))
								.append(matrixValidator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}
					}

					html.append(I.I_2.I(382645));
					html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, matrixValidator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));
					break;
				}

				case 7: {
					html.append(I.I_2.I(382458));

					ValidatorDropdown checkValidator = (ValidatorDropdown)abstractValidator;

					// Kinds 2 and 3 check the question's own select through dataId. Kinds 5 and 6
					// check a dropdown tag field or matrix cell with the same call that the
					// single-select, minimum-1 case uses.
					switch (checkValidator.getValidatorType()) {
						case 2: {
							if (!((QuestionDropdown)question).getDropdown().getMultipleOn() && checkValidator.getLongValue1() == 1L) {
								// multi-select is disabled and the minimum is 1
								html.append(I.I_2.I(382902)).append(dataId(surveyId)).append(I.I_2.I(382506));
							} else {
								html.append(I.I_2.I(382935)).append(dataId(surveyId)).append(I.I_2.I(186523)).append(checkValidator.getLongValue1()).append(I.I_2.I(382506));
							}
							break;
						}

						case 3: {
							html.append(I.I_2.I(382963)).append(dataId(surveyId)).append(I.I_2.I(186523)).append(checkValidator.getLongValue1()).append(I.I_2.I(382506));
							break;
						}

						case 5: {

							html.append(I.I_2.I(382902)).append(idPair(surveyId, checkValidator.getTargetIndex1())).append(I.I_2.I(382506));
							break;
						}

						case 6: {
							html.append(I.I_2.I(382902)).append(cellId(surveyId, checkValidator.getTargetIndex1(), checkValidator.getTargetIndex2()))
								.append(I.I_2.I(382506));
							break;
						}

					}

					html.append(I.I_2.I(382645));
					html.append(Utilities.replaceString(PipingRenderer.processPiping(idRange, checkValidator.getErrorMessageText()), I.I_2.I(185709), I.I_2.I(382673))).append(I.I_2.I(382677));
					break;
				}

				case 8: {
					// The plugin is looked up in PluginRegistry under the name stored as the
					// validator's text value.
					ValidatorPlugin validatorPlugin = (ValidatorPlugin)abstractValidator;

					IPluginValidator validator = (IPluginValidator)PluginRegistry.findPlugin(validatorPlugin.getTextValue());
					if (validator == null) {
						// When the plugin is missing, no closing block is written for this validator
						isArray = false;
						break;
					}

					html.append(I.I_2.I(382458));

					HashMap params = validatorPlugin.getAttributes();
					// The plugin builds both the call text and the error message from the
					// validator's attributes. Unlike the other branches, this message is piped but
					// not put through the fragment replacement.
					String sFunctionCall = validator.getJavaScriptFunctionCall(surveyId, params);

					html.append(new StringBuffer().append(I.I_2.I(383130)).append(sFunctionCall).append(I.I_2.I(336143)).toString());
					html.append(I.I_2.I(358439));
					html.append(I.I_2.I(382645));

					html.append(PipingRenderer.processPiping(idRange, PipingString.createPipingString(validator.getErrorMessage(params)))).append(I.I_2.I(382677));

					// Register the plugin's function once per page
					String funcName = sFunctionCall.substring(0, sFunctionCall.indexOf(I.I_2.I(336141)));
					// The key is the call text up to the first occurrence of a fixed fragment, so
					// the call must contain that fragment or substring throws. Because
					// lineRegistry is shared across validators, two validators using the same
					// function add its definition only once.
					if (!lineRegistry.containsKey(funcName)) {
						lineRegistry.appendLine(funcName, validator.getJavaScriptFunction(surveyId, params));
					}

					break;
				}
			}

			// Closes the block opened at the top of the branch.
			if (isArray) {

				html.append(I.I_2.I(383138));
				html.append(I.I_2.I(383170));
				html.append(I.I_2.I(383203));
				html.append(I.I_2.I(383208));
			}
		}
	}

	/**
	 * Renders one question block in this order: text-before, section number, number cell, piped
	 * body with tag fields, type-specific content, optional free text field, text-after. Question
	 * types 1 to 5 go to the rating, numeric, multiple-choice, matrix and dropdown renderers. A
	 * model whose class does not match its type number fails the cast. A ResponseException from
	 * loading answers is logged and rethrown as SurveyException.
	 */
	protected static StringBuffer renderQuestionInternal(SurveyProxy survey, Respondent interview, String uniqueName, int questionNumber, int dynId, StringBuffer sectionNumber, String prefixName, String suffixName, IdRange idRange) throws com.bridalix.survey.exception.SurveyException, SurveyException {

		Question question = survey.getQuestionAt(questionNumber);
		StringBuffer html = new StringBuffer();

		try {
			// Boolean value for the display of compact view
			boolean isDisplay = false;

			// Stored answers are loaded once here and reused by the type renderer and the free
			// text field.
			Response itemSlot = null;
			if (interview != null && interview.hasResponse(questionNumber)) {

				// Load the stored answers
				itemSlot = interview.loadResponse(questionNumber, survey);
			}

			// Compact layout is chosen when the layout string equals a fixed fragment. It changes
			// the wrapper fragments for the header, numbering, content cell and footer.
			if (question.getQuestionLayout() != null && question.getQuestionLayout().equals(I.I_2.I(256622))) {
				isDisplay = true;
			}

			html.append(new StringBuffer().append(I.I_2.I(381926)).append(questionNumber).append(I.I_2.I(381966)).toString());

			// Question Header Information
			if (question.getTextBefore() != null && !question.getTextBefore().equals("")) {

				// Text-before and the section number use the same wrapper choice based on compact
				// layout.
				if (isDisplay) {
					html.append(I.I_2.I(382032));
				} else {
					html.append(I.I_2.I(382079));
				}

				html.append(Util.displayLineBreaks(question.getTextBefore()));
				html.append(I.I_2.I(381915));
			}

			// Question Numbering
			if (sectionNumber != null) {

				if (isDisplay) {
					html.append(I.I_2.I(382032));
				} else {

					html.append(I.I_2.I(382079));
				}

				html.append(sectionNumber);
				html.append(I.I_2.I(381915));
			}

			html.append(I.I_2.I(379222));

			// When display mode is 2, the number shown is dynId; renderQuestion passes the
			// question index as dynId.
			QuestionHtmlBuilder.appendQuestionNumber(survey, question, dynId, html, isDisplay, suffixName);

			// Question text with its tag fields
			if (interview != null && interview.hasResponse(questionNumber)) {

				html.append(renderQuestionBody(questionNumber, question, itemSlot, idRange));
			} else {
				html.append(renderQuestionBody(questionNumber, question, null, idRange));
			}

			html.append(I.I_2.I(256602));

			// Outside compact layout, the content cell opening also depends on whether numbering
			// mode is 1, the same split appendQuestionNumber makes.
			if (isDisplay) {

				html.append(I.I_2.I(382126));

			} else {
				html.append(I.I_2.I(379227));

				if (survey.getDisplayQuestionNumber() != 1) {

					html.append(I.I_2.I(382174));

					html.append(I.I_2.I(382213));
				} else {

					html.append(I.I_2.I(382261));
				}
			}

			// Question content area is rendered depending on the
			// question type
			switch (question.getQuestionType()) {

				case 1: {
					QuestionRating essayQuestion = (QuestionRating)question;
					// Each branch casts the shared response to its type's response class. A null
					// slot stays null, so the renderer draws an unanswered form.
					RatingResponse answers = (itemSlot == null) ? null : (RatingResponse)itemSlot;
					html.append(renderEssayQuestion(essayQuestion, answers, questionNumber, idRange));
					break;
				}

				case 2: {
					QuestionNumeric textQuestion = (QuestionNumeric)question;
					NumericResponse answerSet = (itemSlot == null) ? null : (NumericResponse)itemSlot;
					html.append(renderTextQuestion(textQuestion, answerSet, questionNumber, idRange));
					break;
				}

				case 3: {
					QuestionMultiple optionQuestion = (QuestionMultiple)question;
					MultipleResponse answerSet = (itemSlot == null) ? null : (MultipleResponse)itemSlot;
					html.append(renderOptionQuestion(optionQuestion, answerSet, questionNumber, uniqueName, idRange));
					break;
				}

				case 4: {
					QuestionMatrix matrixQuestion = (QuestionMatrix)question;
					MatrixResponse matrixItem = (itemSlot == null) ? null : (MatrixResponse)itemSlot;
					html.append(renderMatrixQuestion(matrixQuestion, questionNumber, matrixItem, uniqueName, prefixName, idRange));
					break;
				}

				case 5: {
					QuestionDropdown dropdownQuestion = (QuestionDropdown)question;
					DropdownResponse answerSet = (itemSlot == null) ? null : (DropdownResponse)itemSlot;
					html.append(renderDropdownQuestion(dropdownQuestion, questionNumber, answerSet, idRange));
					break;
				}
			}

			html.append(I.I_2.I(381915));

			// The free text field gets questionNumber as its dynId and prefixName as its
			// suffixName, so its id is fieldId(questionNumber).
			if (question.isFreeTextOn()) {
				html.append(renderQuestionField(
					survey, idRange, uniqueName, questionNumber, prefixName,
					question, isDisplay, itemSlot));
			}

			// Question Footer Information
			if (question.getTextAfter() != null && !question.getTextAfter().equals("")) {

				if (isDisplay) {
					html.append(I.I_2.I(382310));
				} else {
					html.append(I.I_2.I(382356));
				}

				html.append(Util.displayLineBreaks(question.getTextAfter()));
				html.append(I.I_2.I(381915));
			}

			html.append(I.I_2.I(380530));

		} catch (ResponseException e) {
			Utilities.logError(null, e, I.I_2.I(382402));
			throw new SurveyException(e.getMessage(), I.I_2.I(382437));
		}

		questionNumber++;

		return html;
	}

	/** Renders the question level input field */
	private static StringBuffer renderQuestionField(SurveyProxy survey, IdRange idRange, String uniqueName, 
	                                    int dynId, String suffixName, 
	                                    Question question, boolean isDisplayed, 
	                                    Response itemSlot) {

		// Opens the free text row with an extra cell unless numbering mode is 1, as the content
		// row does. The row opening fragment depends on compact layout.
		StringBuffer html = new StringBuffer();

		if (isDisplayed) {
			html.append(I.I_2.I(379222));

			if (survey.getDisplayQuestionNumber() != 1) {
				html.append(I.I_2.I(381534));
			}

			html.append(I.I_2.I(381573));
		} else {
			html.append(I.I_2.I(379222));

			if (survey.getDisplayQuestionNumber() != 1) {
				html.append(I.I_2.I(381534));
			}

			html.append(I.I_2.I(381622));
		}

		// A row count of 1 gives a single-line input with the maximum length and the width. Any
		// other count gives a multi-line field with that many rows, the same maximum length and
		// the width. For example, rows 4 and columns 40 give a field with rows 4 and width 40.
		int fieldType = question.getFreeTextRows();
		int width = question.getFreeTextColumns();
		String defaultValue = "";

		// The test uses getFreeTextLabel, but the text written comes from getFreeTextLabelPiping.
		if (question.getFreeTextLabel() != null) {
			PipingString ps = question.getFreeTextLabelPiping();
			html.append(PipingRenderer.processPiping(idRange, ps));
		}

		// A stored free text answer becomes the HTML-encoded default value; with no stored answer
		// the field starts empty.
		if (itemSlot != null && itemSlot.getFreeTextValue() != null) {
			defaultValue = itemSlot.getFreeTextValue().getTextValue();
		}

		if (fieldType == 1) {
			html.append(I.I_2.I(381661));

			html.append(question.getFreeTextMaxLength());
			html.append(I.I_2.I(379471)).append(width);
			html.append(I.I_2.I(246836)).append(fieldId(dynId));
			html.append(I.I_2.I(245850)).append(Util.htmlEncode(defaultValue)).append(I.I_2.I(185709)).append(I.I_2.I(1728));

		} else {
			if (!Utilities.isNullOrEmpty(question.getFreeTextLabel())) {
				html.append(I.I_2.I(89003));
			}
			html.append(I.I_2.I(381718));
			html.append(question.getFreeTextMaxLength());
			html.append(I.I_2.I(246836)).append(fieldId(dynId));

			html.append(I.I_2.I(381762)).append(width);

			html.append(I.I_2.I(381770)).append(fieldType).append(I.I_2.I(1728));

			html.append(Util.htmlEncode(defaultValue)).append(I.I_2.I(381777));
		}

		// Any upload type above 0 adds upload controls built from uniqueName and suffixName and
		// tied to the free text field id.
		if (question.getUploadType() > 0) {
			html.append(I.I_2.I(381789));
			html.append(uniqueName).append(I.I_2.I(807)).append(suffixName);
			html.append(I.I_2.I(381846)).append(suffixName).append(I.I_2.I(24153)).append(fieldId(dynId));
			html.append(I.I_2.I(381850));
			html.append(I.I_2.I(381870)).append(uniqueName).append(I.I_2.I(381890));
		}

		html.append(I.I_2.I(381915));

		return html;
	}

	/**
	 * Create the html for an essay question.
	 * 
	 * @param essayQuestion Model of the essay question.
	 * @param essayItem Stored answers for essay question.
	 * @param questionId The question number.
	 * @param idRange The piping context.
	 */
	private static StringBuffer renderEssayQuestion(QuestionRating essayQuestion, RatingResponse essayItem, int questionId, IdRange idRange) {

		// Builds the same string as idOf(questionId), so rating validators reach these radio
		// inputs.
		StringBuffer idPair = new StringBuffer();
		idPair.append(I.I_2.I(149863)).append(questionId).append(I.I_2.I(268735));

		StringBuffer buffer = new StringBuffer();

		buffer.append(I.I_2.I(381117));
		buffer.append(I.I_2.I(379222));
		buffer.append(I.I_2.I(381177));

		// Loop the rows
		for (int i = 1; i <= essayQuestion.getRatingLevel(); i++) {
			// The header row numbers the levels from 1 to getRatingLevel. A level of 0 or less
			// writes no number cells.
			buffer.append(I.I_2.I(381205)).append(new StringBuffer().append(i).append("").toString()).append(I.I_2.I(256602));
		}

		buffer.append(I.I_2.I(381243));

		// The N/A header cell is written only when N/A is enabled, matching the N/A input added
		// after the maximum label.
		if (essayQuestion.getShowNA()) {
			buffer.append(I.I_2.I(381307));
			buffer.append(PipingRenderer.processPiping(idRange, essayQuestion
					.getNALabelPipingString())).append(I.I_2.I(256602));
		}

		buffer.append(I.I_2.I(379237));

		buffer.append(I.I_2.I(379222));
		buffer.append(I.I_2.I(381340));

		buffer.append(PipingRenderer.processPiping(idRange, essayQuestion.getMinTextPipingString())).append(I.I_2.I(256602));

		// Without stored answers, every radio is written unmarked. With them, the radio whose
		// value equals the stored rating is marked; level 5 with rating 3 marks the third one.
		if (essayItem == null) {

			// Loop the rows
			for (int i = 1; i <= essayQuestion.getRatingLevel(); i++) {
				buffer.append(I.I_2.I(381364));
				buffer.append(idPair);
				buffer.append(I.I_2.I(381441)).append(i).append(I.I_2.I(379762));

			}
		} else {
			// Loop the rows, marking the stored answer
			for (int i = 1; i <= essayQuestion.getRatingLevel(); i++) {
				buffer.append(I.I_2.I(381364));
				buffer.append(idPair);
				buffer.append(I.I_2.I(381441)).append(i);

				if (essayItem.getRatingValue() == i) {
					buffer.append(I.I_2.I(381449));
				} else {
					buffer.append(I.I_2.I(1728));
				}
				buffer.append(I.I_2.I(256602));
			}
		}

		buffer.append(I.I_2.I(381340));

		buffer.append(PipingRenderer.processPiping(idRange, essayQuestion.getMaxTextPipingString())).append(I.I_2.I(256602));
		buffer.append(I.I_2.I(381459));

		if (essayQuestion.getShowNA()) {
			buffer.append(I.I_2.I(381364));
			buffer.append(idPair);

			// A stored rating of 0 marks the N/A input. The numbered radios start at 1, so they
			// never match 0.
			if (essayItem != null && essayItem.getRatingValue() == 0) {
				buffer.append(I.I_2.I(381496));
			} else {
				buffer.append(I.I_2.I(381519));
			}
		}

		buffer.append(I.I_2.I(379237));
		buffer.append(I.I_2.I(380530));

		return buffer;
	}

	/**
	 * Create the html for an option question.
	 * 
	 * @param option
	 *            Model of the option question.
	 * @param optionItem
	 *            Stored answers for option question.
	 * @param questionId
	 *            The question number.
	 * @param pageId
	 *            Prefix used for option images.
	 */
	private static StringBuffer renderOptionQuestion(QuestionMultiple option, MultipleResponse optionItem, int questionId, String pageId, IdRange idRange) {

		// Builds the same string as namedIdOf(questionId). Single-choice options share it as their
		// group name; multi-choice options replace it below with a name for each option.
		StringBuffer idPair = new StringBuffer();
		idPair.append(I.I_2.I(149863)).append(questionId).append(I.I_2.I(268487));

		StringBuffer buffer = new StringBuffer();

		int[] order = null;
		ArrayList options = option.getOptions();
		int size = options.size();
		int layout = option.getColumnCount();
		String id = null;

		// Decide if the last option has a text field
		boolean hasField = size > 0 && option.getOption(size - 1).getHasField();

		// Input kind fragment passed to appendOptionInput. One fragment is used for single choice
		// and it is replaced when multiple answers are on.
		String horizontalGroupName = I.I_2.I(380687);

		if (option.getMultipleOn()) {
			horizontalGroupName = I.I_2.I(380693);
		}

		buffer.append(I.I_2.I(380702));

		// multipleRowLayout counts the options in the current row, from 1 up to the column count.
		// startNewRow means a row must be opened before the next option.
		int multipleRowLayout = 1;
		boolean startNewRow = true;

		// With rotation on and a trailing option that has a text field, positions 0 to size - 2
		// take indices from getRandomOrder(size - 1), and the last position keeps size - 1. With 4
		// options, order ends with 3. Without a field, all positions come from
		// getRandomOrder(size).
		if (option.getAnswerRotation()) {

			if (hasField) {

				// Shuffle all options except the last one, which keeps its place
				order = new int[size];

				int[] range = Utilities.getRandomOrder(size - 1);
				for (int j = 0; j < size - 1; j++) {
					order[j] = range[j];
				}

				order[size - 1] = size - 1;

			} else {
				order = Utilities.getRandomOrder(size);
			}
		}

		// Loop the options
		for (int i = 0; i < size; i++) {

			int index;
			// index is the option's position in the model. It is used for the id, the stored
			// answer and the option object, so each answer follows its option to whatever position
			// it is shown at.
			if (option.getAnswerRotation()) {
				index = order[i];
			} else {
				index = i;
			}

			QuestionMultipleOption mo = (QuestionMultipleOption)options.get(index);

			ResponseValue answerTag = null;
			boolean checked = false;

			// Multi-choice builds a name for each option from the question and model index and
			// leaves id null, so appendOptionInput writes no value. Single choice keeps the shared
			// name and uses the index text as the value.
			if (option.getMultipleOn()) {
				idPair = new StringBuffer();
				idPair.append(I.I_2.I(149863)).append(questionId).append(I.I_2.I(380762)).append(index);
			} else {
				id = new StringBuffer().append("").append(index).toString();
			}

			if (startNewRow) {
				buffer.append(I.I_2.I(379222));
				startNewRow = false;
			}

			buffer.append(I.I_2.I(380772));

			// Show the stored answer
			if (optionItem != null && optionItem.getOptionValue(index)) {
				answerTag = optionItem.getOptionResponseValue(index);
				checked = true;
			}

			// Option layouts 1 to 4 put the input and the content in different orders and cells.
			// Any other layout value writes neither the input nor the content, only the
			// surrounding fragments.
			switch (mo.getLayout()) {

				case 1:

					buffer.append(I.I_2.I(379222));
					appendOptionInput(buffer, horizontalGroupName, idPair, checked, I.I_2.I(347758), id);
					buffer.append(I.I_2.I(380855));

					appendOptionContent(buffer, questionId, mo, answerTag, pageId, idRange);

					buffer.append(I.I_2.I(380917));

					break;

				case 2:

					buffer.append(I.I_2.I(379222));
					buffer.append(I.I_2.I(380855));

					appendOptionContent(buffer, questionId, mo, answerTag, pageId, idRange);

					buffer.append(I.I_2.I(381014));
					appendOptionInput(buffer, horizontalGroupName, idPair, checked, I.I_2.I(346972), id);
					buffer.append(I.I_2.I(379237));

					break;

				case 3:

					buffer.append(I.I_2.I(379222));
					appendOptionInput(buffer, horizontalGroupName, idPair, checked, I.I_2.I(380936), id);
					buffer.append(I.I_2.I(380943));
					appendOptionContent(buffer, questionId, mo, answerTag, pageId, idRange);
					buffer.append(I.I_2.I(380917));

					break;

				case 4:

					buffer.append(I.I_2.I(381028));

					appendOptionContent(buffer, questionId, mo, answerTag, pageId, idRange);

					buffer.append(I.I_2.I(381094));

					appendOptionInput(buffer, horizontalGroupName, idPair, checked, I.I_2.I(380936), id);

					buffer.append(I.I_2.I(379237));
					break;
			}

			buffer.append(I.I_2.I(381014));

			// Start a new row after the configured number of columns
			if (multipleRowLayout == layout) {
				// With 3 columns and 7 options, rows close after options 3 and 6, and option 7
				// leaves its row open inside this loop. A column count below 1 never equals the
				// counter, so no row closes here.
				multipleRowLayout = 1;
				startNewRow = true;

			} else {
				multipleRowLayout++;
			}

			// Close the container for this row
			if (startNewRow) {
				buffer.append(I.I_2.I(379237));
			}
		}

		buffer.append(I.I_2.I(380530));

		return buffer;

	}

	/**
	 * Create the html for a dropdown question.
	 * 
	 * @param dropdownQuestion
	 *            Model of the dropdown question.
	 * @param dropdownItem
	 *            Stored answers for dropdown question.
	 */
	private static StringBuffer renderDropdownQuestion(QuestionDropdown dropdownQuestion, int questionId, DropdownResponse dropdownItem, IdRange idRange) {

		// Builds the same string as dataId(questionId), which dropdown validator kinds 2 and 3
		// check.
		StringBuffer idPair = new StringBuffer();
		idPair.append(I.I_2.I(149863)).append(questionId).append(I.I_2.I(268245));

		StringBuffer buffer = new StringBuffer();
		Dropdown dropdown = dropdownQuestion.getDropdown();
		ArrayList items = dropdown.getDropdownItems();
		boolean shuffled = dropdownQuestion.getAnswerRotation();

		buffer.append(I.I_2.I(380539));
		buffer.append(I.I_2.I(379222));
		buffer.append(I.I_2.I(380601));
		buffer.append(I.I_2.I(380621));

		buffer.append(idPair);
		buffer.append(I.I_2.I(379471));
		// The size value and, when multi-select is on, one more attribute fragment come before the
		// tag is closed.
		buffer.append(dropdown.getDropdownSize());

		if (dropdown.getMultipleOn()) {
			buffer.append(I.I_2.I(246864));
		}

		buffer.append(I.I_2.I(1728));

		// Without stored answers, appendDropdownItems writes the items. With them, this branch
		// repeats that logic but marks selections, using a list of stored values so several can be
		// marked.
		if (dropdownItem == null) {
			QuestionHtmlBuilder.appendDropdownItems(dropdown, buffer, shuffled, idRange);
		} else {

			ArrayList values = dropdownItem.getSelectedValues();
			int[] order = null;
			if (shuffled) {
				order = Utilities.getRandomOrder(items.size());
			}

			PipingString dropdownLabel = dropdown.getDropdownLabelAsPipingString();

			// The label entry is marked when an empty string is among the stored values.
			if (dropdownLabel != null && !Utilities.isNullOrEmpty(dropdownLabel.toString())) {
				buffer.append(I.I_2.I(379801));

				if (Util.isPresent(values, "")) {
					buffer.append(I.I_2.I(380650));
				}

				buffer.append(I.I_2.I(1728));
				buffer.append(PipingRenderer.processPiping(idRange, dropdownLabel));
				buffer.append(I.I_2.I(246905));
			}

			// Loop the items
			for (int h = 0, k = 0; h < items.size(); h++) {

				// With shuffling, order from getRandomOrder(items.size()) picks the item for each
				// position: h is the position and k the item index.
				if (shuffled) {
					k = order[h];
				} else {
					k = h;
				}

				DropdownItem choice = (DropdownItem)items.get(k);
				buffer.append(I.I_2.I(246915)).append(choice.getItemValue()).append(I.I_2.I(185709));

				// Util.isPresent checks the item value against the stored list, and every item
				// that matches is marked.
				if (Util.isPresent(values, choice.getItemValue())) {
					buffer.append(I.I_2.I(247246));
				}

				buffer.append(I.I_2.I(1728));
				buffer.append(PipingRenderer.processPiping(idRange, choice.getItemNameAsPipingString()));
				buffer.append(I.I_2.I(246905));
			}
		}

		buffer.append(I.I_2.I(380659));

		return buffer;
	}

	/**
	 * Create the html for a matrix question.
	 * 
	 * @param matrixQuestion
	 *            Model of the matrix question.
	 * @param answers
	 *            Stored answers for matrix question.
	 */
	private static StringBuffer renderMatrixQuestion(QuestionMatrix matrixQuestion, int questionIndex, MatrixResponse answers, String tempId, String name, IdRange idRange) {

		// Draws the matrix with rows by y and columns by x, reading matrixCells[x][y]. An optional
		// heading row shows group headings. Each cell then gets its colour from its group or its
		// own setting, an id based on group and cell type, and content based on cell type, filled
		// from any stored answer.
		StringBuffer buffer = new StringBuffer();

		String backcolor = null;
		StringBuffer id = null;

		QuestionMatrixCell[][] matrixCells = matrixQuestion.getCells();
		QuestionMatrixGroup[] matrixGroups = matrixQuestion.getGroups();

		QuestionMatrixGroup matrixGroup = null;
		boolean containsGroupHeaders = false;

		// Determine whether any group has a heading
		for (int k = 0; k < matrixGroups.length; k++) {
			// The heading row appears if any group has a non-empty heading.
			PipingString groupPs = matrixGroups[k].getHeadingPiping();
			if (groupPs != null && !Utilities.isNullOrEmpty(groupPs.toString())) {
				containsGroupHeaders = true;
			}
		}

		buffer.append(I.I_2.I(380007));

		// If headers are present then show them
		if (containsGroupHeaders && matrixGroups != null) {

			buffer.append(I.I_2.I(379222));

			// For each column, the first group that starts in row 0 or 1 and covers the column
			// writes one heading spanning its columns. x then jumps to that group's endx, so a
			// group over columns 1 to 3 gives one heading with span 3 and the next cell is column
			// 4. A column with no such group gets an empty cell.
			for (int x = 0; x < matrixQuestion.getColumnCount(); x++) {

				boolean groupPresent = false;

				for (int gap = 0; gap < matrixGroups.length; gap++) {
					matrixGroup = matrixGroups[gap];

					if (matrixGroup.getStarty() < 2 && matrixGroup.getStartx() <= x && matrixGroup.getEndx() >= x) {
						buffer.append(I.I_2.I(380076)).append(matrixGroup.getEndx() - matrixGroup.getStartx() + 1).append(I.I_2.I(267090));

						buffer.append(PipingRenderer.processPiping(idRange, matrixGroup.getHeadingPiping()));
						groupPresent = true;
						// Skip the columns spanned by this heading
						x = matrixGroup.getEndx();
						break;
					}
				}

				if (!groupPresent) {
					buffer.append(I.I_2.I(380123));
				}

				buffer.append(I.I_2.I(256602));
			}

			buffer.append(I.I_2.I(379237));
		}

		// Loop the matrix rows
		for (int y = 0; y < matrixQuestion.getRowCount(); y++) {
			ResponseValue answerData = null;

			buffer.append(I.I_2.I(379222));

			// Loop the matrix columns
			for (int x = 0; x < matrixQuestion.getColumnCount(); x++) {

				QuestionMatrixCell matrixCell = matrixCells[x][y];

				// The colour and group are reset for each cell so the previous cell's values do
				// not carry over.
				backcolor = null;
				matrixGroup = null;

				StringBuffer validationText = null;

				if (matrixGroups != null && matrixGroups.length > 0) {
					// All groups are checked, so when groups overlap, the last group in the array
					// that contains the cell sets both the group and the colour.
					for (int k = 0; k < matrixGroups.length; k++) {

						if (matrixGroups[k].containsCell(x, y)) {
							matrixGroup = matrixGroups[k];
							backcolor = matrixGroup.getBackgroundColor();
						}
					}
				}

				// A cell level background overrides the group's
				if (matrixCell != null) {
					String cellBackcolor = matrixCell.getBackgroundColor();
					// A blank cell colour, or one equal to a fixed fragment, leaves the group
					// colour in place.
					if (cellBackcolor != null && !cellBackcolor.trim().equals("") && !cellBackcolor.trim().equals(I.I_2.I(267920))) {
						backcolor = cellBackcolor;
					}
				}

				// Three opening fragments are possible: one for a missing cell, one for a type 1
				// label in the first column, and one for everything else.
				if (matrixCell == null) {
					buffer.append(I.I_2.I(380152));
				} else if (x == 0 && matrixCell.getType() == 1) {
					buffer.append(I.I_2.I(380175));
				} else {
					buffer.append(I.I_2.I(380197));
				}

				if (backcolor != null && !backcolor.equals("")) {
					buffer.append(I.I_2.I(380250)).append(backcolor).append(I.I_2.I(185709));
				}

				buffer.append(I.I_2.I(1728));

				id = new StringBuffer();

				// Type 4 cells in a group use the group's range id, with the row added as a suffix
				// in group type 1. Other cells use cellId, and in a type 2 group they also get a
				// validation call with the question index, the group bounds and name. Cells
				// outside any group use cellId too.
				if (matrixGroup != null && matrixCell != null) {

					if (matrixCell.getType() == 4) {
						switch (matrixGroup.getGroupType()) {

							case 1:

								id.append(QuestionHtmlBuilder.rangeIdWithSuffix(questionIndex, matrixGroup.getStartx(), matrixGroup.getStarty(), y));
								break;

							default:
								id.append(QuestionHtmlBuilder.rangeId(questionIndex, matrixGroup.getStartx(), matrixGroup.getStarty()));
						}

					} else {

						id.append(QuestionHtmlBuilder.cellId(questionIndex, x, y));

						if (matrixGroup.getGroupType() == 2) {
							validationText = new StringBuffer();

							validationText.append(I.I_2.I(380260));
							validationText.append(I.I_2.I(380279)).append(questionIndex).append(I.I_2.I(380282));
							validationText.append(I.I_2.I(186523)).append(matrixGroup.getStartx());
							validationText.append(I.I_2.I(186523)).append(matrixGroup.getStarty());
							validationText.append(I.I_2.I(186523)).append(matrixGroup.getEndx());
							validationText.append(I.I_2.I(186523)).append(matrixGroup.getEndy());

							validationText.append(I.I_2.I(186523)).append(name);
							validationText.append(I.I_2.I(336143));
						}
					}

				} else {
					id.append(QuestionHtmlBuilder.cellId(questionIndex, x, y));
				}

				if (matrixCell == null) {
					buffer.append(I.I_2.I(1596));

				} else {

					// A stored value marked invalid adds an error marker carrying tempId before
					// the cell's input.
					if (answers != null) {

						answerData = answers.getCell(x, y);

						if (answerData != null && !answerData.getValid()) {
							buffer.append(I.I_2.I(380291)).append(tempId).append(I.I_2.I(380302));
						}
					}

					// Cell types: 1 label, 2 dropdown, 3 and 4 inputs marked when a stored value
					// exists, 5 text, 6 integer and 7 decimal. Type 8 writes tempId, a separator
					// and the cell label inside fixed fragments. Any other type writes a filler
					// fragment.
					switch (matrixCell.getType()) {

						// Label
						case 1:

							String labelColor = matrixCell.getTextColor();

							PipingString labelMatrixPiping = matrixCell.getLabelAsPipingString();
							// A label cell with no text writes nothing inside the cell.
							if (labelMatrixPiping == null || labelMatrixPiping.isNull()) {
								break;
							}

							if (labelColor == null || labelColor.equals("")) {
								buffer.append(PipingRenderer.processPiping(idRange, labelMatrixPiping));

							} else {
								buffer.append(I.I_2.I(380326)).append(labelColor).append(I.I_2.I(267090));
								buffer.append(PipingRenderer.processPiping(idRange, labelMatrixPiping));
								buffer.append(I.I_2.I(380340));
							}
							break;

						case 2:
							// The matrix's answer rotation setting decides whether cell dropdowns
							// are shuffled, and a fixed fragment is passed as dynId.
							renderDropdown(matrixCell.getDropdown(), id, answerData, buffer, I.I_2.I(380348), matrixQuestion.getAnswerRotation(), idRange);
							break;

						// Type 3 cells can carry the group validation call. Type 4 cells write x
						// and y as their value, so cells sharing one group id still differ; column
						// 2, row 1 gives 2, a separator, 1.
						case 3:
							buffer.append(I.I_2.I(380363));
							buffer.append(id).append(I.I_2.I(379819));
							if (answerData != null) {
								buffer.append(I.I_2.I(379392));
							}

							if (validationText != null) {
								buffer.append(I.I_2.I(380414)).append(validationText).append(I.I_2.I(185709));
							}

							buffer.append(I.I_2.I(1728));
							break;

						case 4:
							buffer.append(I.I_2.I(380425));
							buffer.append(id).append(I.I_2.I(379819));
							if (answerData != null) {
								buffer.append(I.I_2.I(379392));
							}

							buffer.append(I.I_2.I(379478)).append(x).append(I.I_2.I(340611)).append(y).append(I.I_2.I(185709));
							buffer.append(I.I_2.I(1728));
							break;

						case 5:
							buffer.append(I.I_2.I(380470));
							buffer.append(id).append(I.I_2.I(380511)).append(matrixCell.getFieldSize());

							if (answerData != null) {
								buffer.append(I.I_2.I(379478)).append(Util.htmlEncode(answerData.getTextValue())).append(I.I_2.I(185709));
							}

							buffer.append(I.I_2.I(379401));
							break;

						// Integer field
						case 6:
							// A valid stored integer is written as a number unless it equals
							// Long.MIN_VALUE, in which case the encoded text is used. An invalid
							// value is written as the stored encoded text.
							buffer.append(I.I_2.I(380470)).append(id).append(I.I_2.I(380511)).append(matrixCell.getFieldSize());

							if (answerData != null) {
								String stringValue = Util.htmlEncode(answerData.getTextValue());

								buffer.append(I.I_2.I(379478));
								if (answerData.getValid()) {
									long longValue = answerData.getLongValue();

									if (longValue > Long.MIN_VALUE) {
										buffer.append(longValue);
									} else if (stringValue != null) {
										buffer.append(stringValue);
									}
								} else {
									buffer.append(stringValue);
								}

								buffer.append(I.I_2.I(185709));
							}

							buffer.append(I.I_2.I(1728));
							break;

						// Decimal field
						case 7:
							buffer.append(I.I_2.I(380470)).append(id).append(I.I_2.I(380511)).append(matrixCell.getFieldSize());

							if (answerData != null) {
								String stringValue = Util.htmlEncode(answerData.getTextValue());

								buffer.append(I.I_2.I(379478));
								if (answerData.getValid()) {

									// Works like integer cells, but uses the double value and
									// treats Double.MIN_VALUE as the fallback case.
									double doubleValue = answerData.getDoubleValue();
									if (doubleValue != Double.MIN_VALUE) {
										buffer.append(doubleValue);
									} else if (stringValue != null) {
										buffer.append(stringValue);
									}
								} else {
									buffer.append(stringValue);
								}

								buffer.append(I.I_2.I(185709));
							}

							buffer.append(I.I_2.I(1728));
							break;

						case 8: {
							buffer.append(I.I_2.I(380519)).append(tempId).append(I.I_2.I(340595));
							buffer.append(matrixCell.getLabel());
							buffer.append(I.I_2.I(267090));
							break;
						}

						default:
							buffer.append(I.I_2.I(1596));
					}
				}

				buffer.append(I.I_2.I(256602));
			}

			buffer.append(I.I_2.I(379237));
		}

		buffer.append(I.I_2.I(380530));

		return buffer;
	}

	/**
	 * Create the html for a text question.
	 * 
	 * @param textQuestion
	 *            Model of the text question.
	 * @param textItem
	 *            Stored answers for text question.
	 * @param surveyId
	 *            The question number.
	 * @param idRange
	 *            The piping context.
	 */
	private static StringBuffer renderTextQuestion(QuestionNumeric textQuestion, NumericResponse textItem, int surveyId, IdRange idRange) {

		// Builds the same string as bodyId(surveyId); the parameter receives the question number
		// from renderQuestionInternal, and numeric validator kinds 1, 5, 9 and 13 target this id.
		StringBuffer idPair = new StringBuffer();
		idPair.append(I.I_2.I(149863)).append(surveyId).append(I.I_2.I(268629));

		StringBuffer buffer = new StringBuffer();

		buffer.append(I.I_2.I(379822));
		buffer.append(I.I_2.I(379222));
		buffer.append(I.I_2.I(379883));

		PipingString pipingQuestionPrompt = textQuestion.getPrefixLabelPipingString();
		if (pipingQuestionPrompt != null && !pipingQuestionPrompt.isNull()) {

			// The prefix and postfix labels are piped and then passed through String.replaceAll,
			// so the first fragment is treated as a regular expression.
			buffer.append(PipingRenderer.processPiping(idRange, pipingQuestionPrompt).replaceAll(I.I_2.I(1594), I.I_2.I(1596)));
		}

		buffer.append(I.I_2.I(256602));

		buffer.append(I.I_2.I(379908));
		buffer.append(idPair);

		buffer.append(I.I_2.I(379471)).append(textQuestion.getFieldSize());

		// Render the existing answer
		if (textItem != null && textItem.getValue() != null) {

			// A valid value uses the long form for numeric type 1 and the double form for type 2.
			// A long equal to Long.MIN_VALUE or a double equal to Double.MIN_VALUE falls back to
			// the encoded text. An invalid value uses the encoded text.
			String stringValue = Util.htmlEncode(textItem.getValue().getTextValue());

			buffer.append(I.I_2.I(379478));
			if (textItem.isValid()) {

				if (textQuestion.getNumericType() == 1) {

					long longValue = textItem.getValue().getLongValue();

					if (longValue > Long.MIN_VALUE) {
						buffer.append(longValue);
					} else if (stringValue != null) {
						buffer.append(stringValue);
					}

				} else if (textQuestion.getNumericType() == 2) {
					double doubleValue = textItem.getValue().getDoubleValue();
					if (doubleValue != Double.MIN_VALUE) {
						buffer.append(doubleValue);
					} else if (stringValue != null) {
						buffer.append(stringValue);
					}
				}
			} else {
				buffer.append(stringValue);
			}
		}

		buffer.append(I.I_2.I(379973));
		buffer.append(I.I_2.I(379981));

		PipingString pipingQuestionHint = textQuestion.getPostfixLabelPipingString();
		if (pipingQuestionHint != null && !pipingQuestionHint.isNull()) {

			buffer.append(PipingRenderer.processPiping(idRange, pipingQuestionHint).replaceAll(I.I_2.I(1594), I.I_2.I(1596)));
		}

		buffer.append(I.I_2.I(256602));
		buffer.append(I.I_2.I(256608));

		return buffer;
	}

	/**
	 * Writes a select for a matrix cell or tag field, with dynId as a fixed attribute fragment and
	 * id as its identifier. A missing or empty stored value falls back to appendDropdownItems.
	 * Otherwise the item whose value equals the stored text is marked, and the label entry is
	 * marked when that text is null or empty.
	 */
	private static void renderDropdown(Dropdown dropdown, StringBuffer id, ResponseValue answer, StringBuffer buffer, String dynId, boolean dropdownItemShuffled, IdRange idRange) {

		ArrayList items = dropdown.getDropdownItems();

		buffer.append(I.I_2.I(379786)).append(dynId);
		buffer.append(I.I_2.I(379755)).append(id);
		buffer.append(I.I_2.I(1728));

		if (answer == null || answer.isEmpty()) {

			appendDropdownItems(dropdown, buffer, dropdownItemShuffled, idRange);

		} else {

			String value = answer.getTextValue();
			int[] order = null;
			if (dropdownItemShuffled) {
				order = Utilities.getRandomOrder(items.size());
			}

			PipingString dropdownLabel = dropdown.getDropdownLabelAsPipingString();

			if (dropdownLabel != null && !Utilities.isNullOrEmpty(dropdownLabel.toString())) {
				buffer.append(I.I_2.I(379801));

				if (value == null || value.equals("")) {
					buffer.append(I.I_2.I(247246));
				}

				buffer.append(I.I_2.I(1728));
				buffer.append(PipingRenderer.processPiping(idRange, dropdownLabel));
				buffer.append(I.I_2.I(246905));
			}

			// Loop the items
			for (int h = 0, k = 0; h < items.size(); h++) {

				if (dropdownItemShuffled) {
					k = order[h];
				} else {
					k = h;
				}

				DropdownItem choice = (DropdownItem)items.get(k);
				buffer.append(I.I_2.I(246915)).append(choice.getItemValue()).append(I.I_2.I(379819));

				if (value != null && value.equals(choice.getItemValue())) {
					buffer.append(I.I_2.I(247246));
				}

				buffer.append(I.I_2.I(1728));
				buffer.append(PipingRenderer.processPiping(idRange, choice.getItemNameAsPipingString()));
				buffer.append(I.I_2.I(246905));
			}
		}

		buffer.append(I.I_2.I(246877));
	}

	/**
	 * Writes the label entry, if there is one, then every item in model or shuffled order, with
	 * nothing marked. A null dropdown writes nothing at all, so the caller's select tags stay
	 * empty.
	 */
	private static void appendDropdownItems(Dropdown dropdown, StringBuffer buffer, boolean dropdownItemShuffled, IdRange idRange) {

		if (dropdown == null) {
			return;
		}

		ArrayList items = dropdown.getDropdownItems();
		int[] order = null;
		if (dropdownItemShuffled) {
			order = Utilities.getRandomOrder(items.size());
		}

		PipingString dropdownLabel = dropdown.getDropdownLabelAsPipingString();

		if (dropdownLabel != null && !Utilities.isNullOrEmpty(dropdownLabel.toString())) {

			String label = PipingRenderer.processPiping(idRange, dropdownLabel);
			buffer.append(I.I_2.I(379769));
			buffer.append(I.I_2.I(1728)).append(label).append(I.I_2.I(246905));
		}

		// Loop the items
		for (int h = 0, k = 0; h < items.size(); h++) {

			if (dropdownItemShuffled) {
				k = order[h];
			} else {
				k = h;
			}

			DropdownItem item = (DropdownItem)items.get(k);
			buffer.append(I.I_2.I(246915)).append(item.getItemValue()).append(I.I_2.I(267090));
			buffer.append(PipingRenderer.processPiping(idRange, item.getItemNameAsPipingString())).append(I.I_2.I(246905));
		}
	}

	/**
	 * Writes one input: the kind fragment from label, dynId as the name fragment, then id, a
	 * checked marker when checked, and a value only when dropdownSelectedValue is non-null.
	 */
	private static void appendOptionInput(StringBuffer buffer, String dynId, StringBuffer id, boolean checked, String label, String dropdownSelectedValue) {

		buffer.append(I.I_2.I(379677));

		buffer.append(label).append(I.I_2.I(379720));

		buffer.append(dynId).append(I.I_2.I(379755)).append(id);
		if (checked) {
			buffer.append(I.I_2.I(379392));
		}

		if (dropdownSelectedValue != null) {
			buffer.append(I.I_2.I(379478)).append(dropdownSelectedValue).append(I.I_2.I(185709));
		}

		buffer.append(I.I_2.I(379762));
	}

	/**
	 * The image source is dynId (the page id from renderOptionQuestion), a separator and the image
	 * name. A missing or blank image writes nothing.
	 */
	private static void appendOptionImage(StringBuffer buffer, QuestionMultipleOption mo, String dynId) {

		String image = mo.getImage();

		if (image != null && !image.trim().equals("")) {

			buffer.append(I.I_2.I(379631)).append(dynId).append(I.I_2.I(340595));
			buffer.append(image).append(I.I_2.I(267090)).append(I.I_2.I(256602));
		}
	}

	/**
	 * Empty option text writes nothing, not even the text field. For an option with a field, if
	 * the piped text contains a certain fragment anywhere, its last 11 characters are removed. The
	 * text is then followed by an input named from the question index and filled with the encoded
	 * stored tag text. Options without a field write the text alone.
	 */
	private static void appendOptionText(StringBuffer buffer, QuestionMultipleOption mo, int dynId, ResponseValue answerTag, IdRange idRange) {

		PipingString moValue = mo.getPipingText();

		if (moValue != null && !Utilities.isNullOrEmpty(moValue.toString())) {

			String value = PipingRenderer.processPiping(idRange, moValue);
			buffer.append(I.I_2.I(379497));

			if (mo.getHasField()) {

				int index = value.length();
				if (value.indexOf(I.I_2.I(379533)) != -1) {
					value = value.substring(0, index - 11);
				}

				buffer.append(value);
				buffer.append(I.I_2.I(379540));

				buffer.append(dynId).append(I.I_2.I(379598));
				if (answerTag != null && !answerTag.isEmpty()) {
					buffer.append(I.I_2.I(379478)).append(Util.htmlEncode(answerTag.getTextValue())).append(I.I_2.I(185709));
				}

				buffer.append(I.I_2.I(379401));

			} else {
				buffer.append(value);
			}

			buffer.append(I.I_2.I(379613));
		}
	}

	/**
	 * Renders the question body, replacing each tag placeholder with its form field.
	 * 
	 * @param dynId
	 *            The question number.
	 * @param question
	 *            The question containing the body text.
	 * @param answerItem
	 *            Stored answers for the question, or null.
	 * @param idRange
	 *            The piping context.
	 */
	private static StringBuffer renderQuestionBody(int dynId, Question question, Response answerItem, IdRange idRange) {

		// Pipes the question text and turns its line breaks into markup. If the question has tag
		// fields, each pattern match is replaced, in order, by the field for the tag at that
		// position, keeping the text around it. With two matches the output is: text before, field
		// 0, text between, field 1, trailing text. Each field's id is idPair(dynId, tag index).
		StringBuffer body = new StringBuffer();

		String questionBody = Util.displayLineBreaks(PipingRenderer.processPiping(idRange, question.getQuestionTextPiping()));
		ResponseValue content = null;

		// With no tag fields, the piped text is returned without scanning for matches.
		if (question.getTagFieldCount() == 0) {
			body.append(questionBody);
			return body;
		}

		int questionTagIndex = 0;
		int start = 0;

		// The pattern is compiled again on every call.
		Pattern pattern = Pattern.compile(I.I_2.I(183106));
		Matcher matcher = pattern.matcher(questionBody);

		while (matcher.find()) {

			int tagStart = matcher.start();
			int tagEnd = matcher.end();

			// Append the text before the tag
			Utilities.appendRange(questionBody, start, tagStart, body);

			QuestionTagField field = question.getTagFieldAt(questionTagIndex);

			// content is reassigned only when stored answers exist; without them it stays null for
			// every tag.
			if (answerItem != null) {
				content = answerItem.getTagFieldValue(questionTagIndex);
			}

			// A new id buffer is made for each tag. The question's answer rotation setting decides
			// whether dropdown tags are shuffled.
			body.append(renderTagField(new StringBuffer(QuestionHtmlBuilder.idPair(dynId, questionTagIndex)), field, content, question.getAnswerRotation(), idRange));

			questionTagIndex++;

			start = tagEnd;
		}

		// Append the text after the last tag
		Utilities.appendRange(questionBody, start, questionBody.length(), body);

		return body;
	}

	/**
	 * Create the form element for a given tag field.
	 * 
	 * @param questionIds
	 *            The field identifier.
	 * @param field
	 *            The field element to be converted.
	 * @param content
	 *            Stored answer, or null.
	 * @param shuffled
	 *            Whether dropdown items are shuffled.
	 * @param idRange
	 *            The piping context.
	 */
	private static StringBuffer renderTagField(StringBuffer questionIds, QuestionTagField field, ResponseValue content, boolean shuffled, IdRange idRange) {

		// Tag field types: 1 dropdown, 2 an input marked when any stored value exists, 3 text
		// filled with the encoded stored text, 4 integer and 5 decimal. Other types return an
		// empty buffer. Types 4 and 5 follow the text question's valid, MIN_VALUE and text rules.
		// When a valid value is at MIN_VALUE and has no text, they write one extra fallback
		// fragment.
		StringBuffer html = new StringBuffer();

		switch (field.getTagFieldType()) {

			case 1: {

				Dropdown dropdown = field.getDropdownOptions();
				renderDropdown(dropdown, questionIds, content, html, I.I_2.I(379417), shuffled, idRange);
				break;
			}

			case 2: {
				html.append(I.I_2.I(379344));
				html.append(questionIds).append(I.I_2.I(185709));

				if (content != null) {
					html.append(I.I_2.I(379392));
				}

				html.append(I.I_2.I(379401));
				break;
			}

			case 3: {

				html.append(I.I_2.I(379431)).append(questionIds);
				html.append(I.I_2.I(185709));
				html.append(I.I_2.I(379471)).append(field.getFieldSize());

				if (content != null && content.getTextValue() != null) {
					html.append(I.I_2.I(379478)).append(Util.htmlEncode(content.getTextValue())).append(I.I_2.I(185709));
				}

				html.append(I.I_2.I(1728));
				break;
			}

			// Integer field
			case 4: {
				html.append(I.I_2.I(379431));
				html.append(questionIds).append(I.I_2.I(185709));
				html.append(I.I_2.I(379471)).append(field.getFieldSize());

				if (content != null) {

					String value = Util.htmlEncode(content.getTextValue());

					if (content.getValid()) {
						long longValue = content.getLongValue();

						if (longValue > Long.MIN_VALUE) {
							html.append(I.I_2.I(379478)).append(longValue).append(I.I_2.I(185709));
						} else if (value != null) {
							html.append(I.I_2.I(379478)).append(value).append(I.I_2.I(185709));
						} else {
							html.append(I.I_2.I(379487));
						}
					} else {
						html.append(I.I_2.I(379478)).append(value).append(I.I_2.I(185709));
					}
				}

				html.append(I.I_2.I(1728));
				break;
			}

			// Decimal field
			case 5: {

				html.append(I.I_2.I(379431)).append(questionIds);
				html.append(I.I_2.I(185709));
				html.append(I.I_2.I(379471)).append(field.getFieldSize());

				if (content != null) {
					String value = Util.htmlEncode(content.getTextValue());

					if (content.getValid()) {
						double doubleValue = content.getDoubleValue();
						if (doubleValue != Double.MIN_VALUE) {
							html.append(I.I_2.I(379478)).append(doubleValue).append(I.I_2.I(185709));
						} else if (value != null) {
							html.append(I.I_2.I(379478)).append(value).append(I.I_2.I(185709));
						} else {
							html.append(I.I_2.I(379487));
						}
					} else {
						html.append(I.I_2.I(379478)).append(value).append(I.I_2.I(185709));
					}
				}

				html.append(I.I_2.I(1728));
				break;
			}
		}

		return html;
	}

	/**
	 * Mode 1 writes no number, only the label cell with suffixName. Mode 2 writes dynId and mode 3
	 * the question's display number, with null shown as empty. Any other mode writes an empty
	 * number cell. In every mode except 1, the label cell follows the number cell, and the here
	 * flag picks the compact or normal fragments.
	 */
	private static void appendQuestionNumber(SurveyProxy survey, Question question, int dynId, StringBuffer buffer, boolean here, String suffixName) {

		if (survey.getDisplayQuestionNumber() == 1) {

			buffer.append(I.I_2.I(379243));
			if (here) {
				buffer.append(I.I_2.I(379266));
			} else {
				buffer.append(I.I_2.I(379270));
			}

			buffer.append(I.I_2.I(379275) + suffixName + I.I_2.I(1728));
		} else {

			buffer.append(I.I_2.I(379284));
			if (survey.getDisplayQuestionNumber() == 2) {
				buffer.append(dynId).append(I.I_2.I(379328));
			} else if (survey.getDisplayQuestionNumber() == 3) {

				String labelText = question.getDisplayNo();
				if (labelText == null) {
					labelText = "";
				}

				buffer.append(labelText);
			}

			buffer.append(I.I_2.I(256602));
			buffer.append(I.I_2.I(379243));

			if (here) {
				buffer.append(I.I_2.I(379336));
			} else {
				buffer.append(I.I_2.I(379340));
			}

			buffer.append(I.I_2.I(379275) + suffixName + I.I_2.I(1728));
		}
	}

	/**
	 * The image layout sets the order. Layout 2 puts text then image in one cell, 3 puts image
	 * then text with a cell break between, and 4 puts text then image with a break. Any other
	 * value puts image then text in one cell. dropdownSelectedValue carries the page id that
	 * prefixes the image path.
	 */
	private static void appendOptionContent(StringBuffer buffer, int dynId, QuestionMultipleOption mo, ResponseValue answerTag, String dropdownSelectedValue, IdRange idRange) {

		switch (mo.getImageLayout()) {

			case 2:
				buffer.append(I.I_2.I(379222));
				appendOptionText(buffer, mo, dynId, answerTag, idRange);
				appendOptionImage(buffer, mo, dropdownSelectedValue);
				buffer.append(I.I_2.I(379237));
				break;

			case 3:
				buffer.append(I.I_2.I(379222));
				appendOptionImage(buffer, mo, dropdownSelectedValue);
				buffer.append(I.I_2.I(379227));
				appendOptionText(buffer, mo, dynId, answerTag, idRange);
				buffer.append(I.I_2.I(379237));
				break;

			case 4:
				buffer.append(I.I_2.I(379222));
				appendOptionText(buffer, mo, dynId, answerTag, idRange);
				buffer.append(I.I_2.I(379227));
				appendOptionImage(buffer, mo, dropdownSelectedValue);
				buffer.append(I.I_2.I(379237));
				break;

			default:
				buffer.append(I.I_2.I(379222));
				appendOptionImage(buffer, mo, dropdownSelectedValue);
				appendOptionText(buffer, mo, dynId, answerTag, idRange);
				buffer.append(I.I_2.I(379237));
				break;
		}
	}

}
