/*
 * Builds the HTML and inline JavaScript for a respondent's survey page: the page head and styles,
 * the header and footer tables, one table per question with inputs filled from a stored response,
 * the FilePond upload widget, and the client-side validation snippets. getQuestionHTML is the hub.
 * It loads the response, writes the number and text cells, then hands off to a builder for the
 * question type, and those builders share the dropdown, option and essay helpers. Input names come
 * from the get...InputName helpers or from identical inline strings. The validation script reaches
 * fields by those same names, so both sides must change together.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.MatrixCellRange;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.ResourceNameManager;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.UploadedFile;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.report.Report;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.PreUploadedFileEditEvent;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTMLSurveyUtils
{	
	/**
	 * Prefix of the ids cached by getPreQuestionId, so question 1 gets pre_q1 and question 12 gets
	 * pre_q12.
	 */
	public static final String PRE_QUESTION_PREFIX = "pre_q";
	/**
	 * Appended to a pre-question id by getPreQuestionInputId, so question 3 gets pre_q3_intxt.
	 */
	private static final String INPUT_ID_SUFFIX = "_intxt";
	/**
	 * Appended to a pre-question id by getPreQuestionFreeTextId, so question 3 gets pre_q3_ftxt.
	 */
	private static final String FREE_TEXT_ID_SUFFIX = "_ftxt";
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.survey.HTMLSurveyUtils");

	/**
	 * Added to footers by wrapHeaderOrFooter only when SystemGlobals.getEdition() returns 0. The
	 * field is public and not final, so other code can replace the markup.
	 */
	public static String poweredByHtml = "<div style=\"text-align: center; font-size: 0.9em\">Powered by<br><a href=http://www.survey-vendor.example/survey/>Survey Software</a></div>";
	
    /**
     * Longest cookie value, in characters, that setCookieWithMaxAge accepts; a longer value makes
     * it throw instead of truncating.
     */
    private static final int MAX_COOKIE_SIZE = 3072;
    /**
     * buildMatrixQuestion appends the index of the group that holds a cell, so cells of groups[2]
     * get the class group2.
     */
    private static final String GROUP_CLASS = "group";
    /**
     * Added beside the group class when the group has row rotation on and the question reports
     * that it can extend the group to the left.
     */
    private static final String ROTATION_CLASS = "rotationOn";
    /**
     * Attribute written onto numeric, dropdown, checkbox, text and multiple-choice inputs and onto
     * the free-text textarea. It is package-visible, so other classes in this package can use the
     * same text.
     */
    static final String DISABLED_PLACE_ATTRIBUTE = "place=\"for_disabled\"";
    /**
     * Caches that grow on demand and are shared by every caller. Index k holds the id for question
     * k+1, and the two lists below build their entries from this one.
     */
    private static ArrayList preQuestionIds = new ArrayList();
    private static ArrayList preQuestionInputIds = new ArrayList();
    private static ArrayList preQuestionFreeTextIds = new ArrayList();
    
    /**
     * Tokens that getRedirectUrl replaces in the redirect text with the survey id and the
     * respondent id.
     */
    private static final String SURVEY_ID_PLACEHOLDER = "[sId]";
    private static final String RESPONDENT_ID_PLACEHOLDER = "[rId]";
    
	/**
	 * Shortcut for the full getQuestionHTML. The displayed number equals qNo, the form is
	 * referenced as document.forms[0], the text cell gets the questionText class, the viewer
	 * counts as a respondent rather than an admin, and a fresh tab-index registry is created.
	 */
	public static StringBuffer getQuestionHTML(SurveyProxy survey, Respondent respondent,
	        String baseUrl, int qNo, StringBuffer extraHtml, RespondentInvite invite,
	        String locale)
	{
		return getQuestionHTML(survey, respondent, baseUrl, qNo, qNo, extraHtml,
		        "document.forms[0]", "questionText", invite, false, null, locale);

	}
	
	/**
	 * Name of the nth embedded tag field. buildQuestionText and the text, numeric and dropdown
	 * validators all depend on it; qNo 4 with field 1 gives q4essay_1.
	 */
	public static String getEssayInputName(int qNo, int fieldNo) 
	{
		return "q" + qNo + "essay_"+ fieldNo;
	}
	
	/**
	 * Shared name of the rating radio group. buildRatingQuestion builds the same string inline,
	 * and radioRequiredChk addresses it.
	 */
	public static String getRatingInputName(int qNo) 
	{
		return "q" + qNo + "rating";
	}
	
	/**
	 * Checkbox name keyed by the option's stored index, not its rotated position. qNo 2 with
	 * option 3 therefore always gives q2multiple_3, whatever order is shown.
	 */
	public static String getMultipleInputName(int qNo, int optionIndex) 
	{
		return "q" + qNo + "multiple_" + optionIndex;
	}

	/**
	 * Name shared by every radio of a single-answer multiple-choice question.
	 * buildMultipleChoiceQuestion and the required check in appendValidationScript write the same
	 * string directly.
	 */
	public static String getMultipleOneSelectionInputName(int qNo) 
	{
		return "q" + qNo + "multiple";
	}
	
	/**
	 * Name of the text box beside the option that carries a field, as written by appendOptionText.
	 */
	public static String getMultipleOtherInputName(int qNo) 
	{
		return "q" + qNo + "multiple_Other";
	}
	
	/**
	 * Name of a numeric question's input. numericChk, numericMaxChk, numericMinChk and
	 * textRequiredChk target it in the validation script.
	 */
	public static String getNumericInputName(int qNo)
	{
		return "q" + qNo + "numeric";
	}
	
	/**
	 * Name of a dropdown question's select. The dropdown validators and buildDropdownQuestion use
	 * the same string.
	 */
	public static String getDropdownInputName(int qNo) 
	{
		return "q" + qNo + "dropdown";
	}
	
	/**
	 * Column comes before row, so getMatrixInputName(3, 2, 5) gives q3matrix_2_5. This matches the
	 * cells[column][row] indexing in buildMatrixQuestion and the index1/index2 order of matrix
	 * validators.
	 */
	public static String getMatrixInputName(int qNo, int column, int row) 
	{
		return "q" + qNo + "matrix_" + column + "_" + row;
	}
	
	/**
	 * A single name for every radio in a group, keyed by the group's start column and row, so the
	 * browser allows only one choice in the whole group.
	 */
	public static String getMatrixGroupIntersectionInputName(int qNo, int column, int row) 
	{
		return "q" + qNo + "matrix_group_" + column + "_" + row;
	}
	
	/**
	 * Appends the cell row to the group name so each row of the group forms its own radio set; (3,
	 * 1, 2, 4) gives q3matrix_group_1_2_4. The name without the row is the prefix that
	 * matrixRating receives.
	 */
	public static String getMatrixGroupOnePerRowInputName(int qNo, int column, int row, int cellRow) 
	{
		return "q" + qNo + "matrix_group_" + column + "_" + row + "_" + cellRow;
	}
	
	/**
	 * Name of the free-text field. buildFreeTextField uses it, and so do the text validators that
	 * check whether it is filled and how long it is.
	 */
	public static String getFreeTextInputName(int qNo) 
	{
		return "q" + qNo + "_freetext";
	}
	
	/**
	 * Name of the upload input. The same string serves as the element id and as the file parameter
	 * of the upload callback query.
	 */
	public static String getUploadInputName(int qNo) 
	{
		return "q" + qNo + "_upload";
	}
	
	/**
	 * Writes either a link to the survey's own style sheet or, when none is set, an inline style
	 * block built from the survey's colours and fonts. The hidden-ui helper style is appended in
	 * both cases.
	 */
	public static void appendStyleSheet(SurveyProxy survey, StringBuffer html, boolean surveyIsOnMobile) {
	    String css = survey.getCSS_URL();
	    // Relative style sheet addresses are made absolute against the base URL.
	    if(surveyIsOnMobile && css != null) {
		    // Addresses starting with http or a backslash are kept as they are. Any other address
		    // gets the base URL and a slash in front, so css/m.css becomes the base URL followed
		    // by /css/m.css.
		    css = (!css.startsWith("http") && !css.startsWith("\\")) ? SystemGlobals.getBaseUrlOrDefault()+ "/" + css : css;
	    }
	    
		// An empty address counts as absent, so the inline fallback is used.
		if (css != null && !css.equals(""))
		{
		    html.append("    <LINK rel=\"stylesheet\" href=\"" + 
		                css + "\" type=\"text/css\">");
		}
		else
		{
		    html.append("<style><!-- ");
		    
		    html.append("body {");
			
			String bgColor = survey.getBgColor();
			if (bgColor != null && !bgColor.equals(""))
			    html.append("    BACKGROUND-COLOR: " + bgColor + ";"); 
				
			String bgimage = survey.getBgImage();
			if (bgimage != null && !bgimage.equals(""))
			    html.append("    BACKGROUND-IMAGE: url(" + bgimage + ");"); 
			
			String fontColor = survey.getFontColor();
			if (fontColor != null && !fontColor.equals(""))
			    html.append("    COLOR: " + fontColor + ";"); 
						
			// The colours are skipped when empty, but font family and size have no such check and
			// are written as the getters return them.
			html.append("    FONT-FAMILY: " + survey.getFont() + ";"); 
			html.append("    FONT-SIZE: " + survey.getFontSize() + "pt;");
			
			html.append("}");
			
			html.append("td {");
			if (fontColor != null && !fontColor.equals(""))
			    html.append("    COLOR: " + fontColor + ";");
			html.append("    FONT-FAMILY: " + survey.getFont() + ";"); 
			html.append("    FONT-SIZE: " + survey.getFontSize() + "pt;"); 
			html.append("}");
			
			// Cells with class title use the separate title colour, font and size instead of the
			// body settings.
			html.append("td.title {");
			String titleColor = survey.getTitleColor();
			if (titleColor != null && !titleColor.equals(""))
			    html.append("    COLOR: " + titleColor + ";");
		    html.append("    FONT-FAMILY: " + survey.getTitleFont() + ";");
		    html.append("    FONT-SIZE: " + survey.getTitleFontSize() + "pt;");
			html.append("}");
			html.append("--> </style>");
		} 

		// Helper class that hides elements visually while keeping them accessible.
		html.append("<style id='hidden-ui-helper'>.ui-helper-hidden-accessible { border: 0; clip: rect(0 0 0 0); height: 1px; margin: -1px; overflow: hidden; padding: 0; position: absolute; width: 1px; }</style>");
		    
	}
	
	/**
	 * Emits the checkRankingGroups JavaScript function. It re-enables every .ranking checkbox and
	 * removes disabledCell from its cell, then calls checkRankingGroup on each checked box in
	 * document order, so ranks are given again from the top. The ranking checkboxes are the ones
	 * buildMatrixQuestion writes for type 2 groups.
	 */
	protected static StringBuffer getRankingScript(SurveyProxy survey, int startRow, int endRow, String errorStr) {
	    StringBuffer script = new StringBuffer();
	    
	    script.append("\nfunction checkRankingGroups(){\n");
	    //enable all rank groups checkboxes to reset ranking order starting from top
	    script.append("\t$(\".ranking\").each(function() {this.disabled = false;}).closest(\"td\").removeClass(\"disabledCell\");\n");
	    script.append("\t$(\".ranking:checked\").each(function() {\n");
	    script.append("\t\tcheckRankingGroup(this);\n");
	    script.append("\t});\n");
	    script.append("}\n");

	    return script;
	}
	
	/**
	 * Emits showMoreMatrixRows(qNo), which the expand row from buildMatrixQuestion calls. It
	 * strips the style attribute from every row of that question's matrix, which shows the rows
	 * written with display:none, and then removes the expand row itself.
	 */
	protected static StringBuffer getShowMoreMatrixRowsScript() {
	    StringBuffer script = new StringBuffer();
	    
	    script.append("\nfunction showMoreMatrixRows(qNo){\n");
	    
		script.append("\t$(\"#questionTbl\" + qNo).find(\".matrix\").find(\"tr\").removeAttr(\"style\");\n");
		script.append("\t$(\"#showMoreMatrixRows\" + qNo).remove();\n");
		
	    script.append("}\n");
	    
	    return script;
	}
	
	/**
	 * Returns the opening of the page. When the survey has its own HTML file, only its
	 * before-survey markup is used. Otherwise a full head is built, and the body opens an op_all
	 * div at zero opacity that appendPageFooter later closes.
	 */
	protected static String getPageHeader(SurveyProxy survey, String locale, RespondentHandler h, RespondentInvite respInvite) 
	{
		StringBuffer html = new StringBuffer();
		// A null handler means no test respondent and therefore no preview note.
		boolean isTestRespondent = (h != null)? h.isTestRespondent() : false;
		if (survey.getHtmlFile() != null && !survey.getHtmlFile().equals("")) {
			// A survey with its own HTML file supplies the whole page opening, so doctype, head,
			// styles and body tag are all skipped.
			html.append(survey.getBeforeSurveyTag());
		}
		else {
			if(SystemGlobals.getProperty("bridalix.survey.doctype") != null) {
			    html.append(SystemGlobals.getProperty("bridalix.survey.doctype"));
			}
			String infotext = survey.getLanguageCode();
			infotext = Utilities.isNullOrEmpty(infotext) ? "" : infotext;
			// Locale codes use underscores while the lang attribute uses hyphens, so en_US becomes
			// en-US. A null or empty code gives lang=''.
			html.append("<html lang='" + infotext.replace("_", "-") + "'>" +
					"<head><title>");
			PipingString title = survey.getSurveyTexts().getWindowTitleString();
			// The window title is piped for this invitation and then HTML-encoded; a null title
			// gives an empty one.
			html.append(Util.htmlEncode(title == null?"":PipingProcessor.processPiping(respInvite, title)));
			html.append(Util.getClusterIPIfEnabled()).append("</title>");
			html.append("<meta id='viewport' name='viewport' content='width=device-width, user-scalable=0, minimum-scale=1.0, maximum-scale=1.0'>");
			
			// FilePond's style sheet is loaded only when some question accepts uploads.
			// buildUploadField emits the matching script.
			if (survey.hasUploadQuestions()) {
				html.append("<link rel='stylesheet' type='text/css' href='include/filepond/4.28.2/filepond.min.css'>");
			}
			
			// Custom HTML font support.
			String customFont = survey.getAttribute("custom font");
			// The font link is written only when both a font name and a parseable URL exist. The
			// font name is still applied on the body tag below when there is no URL.
			if(!Utilities.isNullOrEmpty(customFont)) {
				String customFontUrl = survey.getAttribute("custom font url");
				if(!Utilities.isNullOrEmpty(customFontUrl)) {
					try {
						// java.net.URL rejects values that have no known protocol, and those
						// values are skipped silently.
						URL url = new URL(customFontUrl);
						html.append("<link href='").append(url).append("' rel='stylesheet' type='text/css'>");
					} catch (MalformedURLException mue) {
						// Invalid font URLs are ignored.
					}
				}
			}
			
			appendStyleSheet(survey, html, false);
			html.append("</head>");

			html.append("<body ");
			if(!Utilities.isNullOrEmpty(customFont)) {
				html.append("style=\"font-family:").append(customFont).append("\"");
			}
			// op_all starts fully transparent. appendPageFooter closes this div.
			html.append(" MARGINWIDTH=\"0\" MARGINHEIGHT=\"0\" TOPMARGIN=\"0\"><div id='op_all' style='opacity: 0.0; margin: 0px; padding: 0px; border: 0px'>");
		}
		
		// Shown only to test respondents, and not when the hide_preview_notice field is y or when
		// the survey's event-active flag is set.
		if(isTestRespondent && !isPreviewNoticeHidden(h) && !survey.isSurveyEventActiveFlag())
		    html.append(getPreviewNote(locale));
		    
		return html.toString();
	}
	
	/**
	 * True only when the handler's hidden fields map hide_preview_notice to exactly y. A null
	 * handler, a missing value or any other value gives false.
	 */
	public static boolean isPreviewNoticeHidden(RespondentHandler h) {
	    if(h == null) return false;
	    String shipHiddenField = (String)h.getHiddenFields().get("hide_preview_notice");
	    
        return Utilities.isNullOrEmpty(shipHiddenField) ? false : (shipHiddenField.equals("y")?true:false);
	}

	/**
	 * Closes what getPageHeader opened. It writes the footer table, ends the form and the op_all
	 * div, and adds a hidden debug div and a full-page loading overlay. Last come the survey's
	 * after-survey markup or the closing BODY and HTML tags.
	 */
	protected static void appendPageFooter(StringBuffer html, 
	        SurveyProxy survey, RespondentInvite respInvite, String locale, RespondentHandler h)
	    throws SurveyException
	{
		boolean isTestRespondent = (h != null)? h.isTestRespondent() : false;
	    // Footer code 2 is always wrapped, even when empty, so the powered-by block can still
	    // appear.
	    html.append(getHeaderOrFooter(survey, 2, respInvite));

		html.append("</FORM>");
		
		html.append("</div>");
		html.append("<div id=\"op_debug\" style=\"display: none\"></div>");
		// The overlay covers the whole page in grey with a loader image placed 30% from the top.
		html.append("<div id='op_loading' style='width: 100%; height: 100%; margin: 0px; font-size: 50px; text-align: left; background-color: #ddd; position: absolute; top: 0; right: 0; bottom: 0; left: 0;'><img style='display: block; margin-left: auto; margin-right: auto; vertical-align: middle; position:relative; top: 30%;' src='images/loader.gif' /></div>");
		
	    // The after-survey markup replaces the closing tags, following the same HTML-file test as
	    // getPageHeader.
	    if(survey.getHtmlFile() != null && !survey.getHtmlFile().equals("")) {
        	html.append(survey.getAfterSurveyTag());
		}
		else {
        	html.append("</BODY></HTML>");
		}
	    
	    // Same preview condition as in getPageHeader; here the note is appended last, after the
	    // closing markup.
	    if(isTestRespondent && !isPreviewNoticeHidden(h) && !survey.isSurveyEventActiveFlag())
	        html.append(getPreviewNote(locale));
	}
	
	/**
	 * Builds the boxed preview notice from the global.preview message for the given locale,
	 * HTML-encoded.
	 */
	protected static String getPreviewNote(String locale) 
	{
	    StringBuffer html = new StringBuffer();
	    html.append("<div style='border: 1px #7bec73 solid; background-color: #c7ffbd; width: 200px; padding: 15px; margin-left: auto; margin-right: auto; margin-bottom: 30px; text-align: center;' " +
			    "class='previewNote-div'>");
		html.append(Util.htmlEncode(Utilities.getMessage("global.preview", locale)));
		html.append("</div>");
		return html.toString();
	}
	
	/**
	 * Picks the piping string by code: 1 desktop header, 3 tablet header, 5 mobile header, 2
	 * footer; any other code leaves it null. A header that pipes to nothing returns an empty
	 * string, while the footer is always passed on to wrapHeaderOrFooter.
	 */
	protected static String getHeaderOrFooter(SurveyProxy survey, int headOrFoot, RespondentInvite respInvite) throws SurveyException {
		PipingString pipingStr = null;
    	switch(headOrFoot)
    	{
    	case 1: pipingStr = survey.getHeaderPiping();
    			break;
    	case 3: pipingStr = survey.getTabletHeaderPiping();
    			break;
    	case 5: pipingStr = survey.getMobileHeaderPiping();
    			break;
    	case 2: pipingStr = survey.getFooterPiping();
    	}
    	
    	String headerOrFooter = PipingProcessor.processPiping(respInvite, pipingStr );
    	if (Utilities.isNullOrEmpty(headerOrFooter) && headOrFoot != 2 /*footer*/) {
    		return "";
    	} else {
    		return wrapHeaderOrFooter(headerOrFooter, headOrFoot, survey.getFormWidth());
    	}
	}
	
	/**
	 * Report variant. Code 1 takes the report's header and every other code takes its footer.
	 * wrapHeaderOrFooter then treats any code other than 1, 3 or 5 as a footer, powered-by rule
	 * included.
	 */
	protected static String getReportHeaderOrFooter(SurveyProxy survey, Report report, int headOrFoot, RespondentInvite respInvite) throws SurveyException {
    	String headerOrFooter = headOrFoot == 1 ? report.getHeader() : report.getFooter();
    	
    	return wrapHeaderOrFooter(headerOrFooter, headOrFoot, survey.getFormWidth());
	}
	
    /**
     * Wraps the text in a table whose class and id name the slot and whose width is the survey's
     * form width in pixels. The table starts hidden with display:none. Codes 1, 3 and 5 are
     * headers and every other code is handled as a footer.
     */
    private static String wrapHeaderOrFooter(String headerOrFooter, int headOrFoot, int formWdth) throws SurveyException {
		String header = headerOrFooter;

		String headerClass = "";
		String headerID = "";

		try {
    		if (headOrFoot == 1 /*header*/) {
    			headerClass = "header desktopHeader";
    			headerID = "header";
    		}
    		else if (headOrFoot == 3 /*tablet header*/) {
    			headerClass = "header tabletHeader";
    			headerID = "tabletHeader";
    		}
    		else if (headOrFoot == 5 /*mobile header*/) {
    			headerClass = "header mobileHeader";
    			headerID = "mobileHeader";
    		}
    		else {
    			// Edition 0 adds the powered-by block. An empty footer then consists of that block
    			// alone; otherwise the block follows a line break.
    			String poweredBy = SystemGlobals.getEdition() == 0 ? poweredByHtml : "";
    			if (! Utilities.isNullOrEmpty(header)) {
    				header += "<br>" + poweredBy;
    			} else {
    				header = poweredBy;
    			}
    			headerClass = "footer";
    			headerID = "footer";
    		}

			StringBuffer html = new StringBuffer();
			// The pixel width comes from the survey's form width, so headers and footers line up
			// with the form.
			html.append("<TABLE class=\"" + headerClass + "\" id=\"" + headerID + "\" " +
			        "style='display: none; width: " +
			        formWdth + "px' cellspacing='0' cellspacing='0' " +
					">");
			html.append("<tr><td>");
			html.append(Util.displayLineBreaks(header));
			html.append("</td></tr>");
			html.append("</TABLE>");
			return html.toString();
		} catch (Exception ex) {
			Utilities.logError(null, ex, "HTMLSurveyUtils.getHeaderFooter()");
			throw new SurveyException(ex.getMessage(), "survey.errorOccurred");
		}
	}

	/**
	 * Looks up the message key in the locale reported by the request, passed in its string form
	 * such as en_US.
	 */
	protected static String getLocalizedMessage(HttpServletRequest request, String key) {
	    return Utilities.getMessage(key, request.getLocale().toString());
	}
	
	/**
	 * Returns HTML code for a progress bar, based on the number of questions total, 
	 * and the number of questions displayed or answered. 
	 * 
	 * @param questionsDisplayed number of questions answered and displayed
	 * @param questions total number of questions
	 * @param progressBarStyle type of progress bar. Can be progress bar only, 
	 * 			progress bar with % label or with X of Y display. 
	 * @return HTML code as string 
	 */
	protected static String getProgressBar(int questionsDisplayed, int questions, int progressBarStyle) {
	    
	    // Integer percentage, rounded down: 7 of 20 gives 35 and 2 of 3 gives 66. questions must
	    // not be zero, or the division throws ArithmeticException.
	    int percent = questionsDisplayed*100/questions;
	    
	    StringBuffer progressBar = new StringBuffer("");
	    
	    // A native progress element whose value and aria-valuenow carry the same percentage on a 0
	    // to 100 scale.
	    progressBar.append("<progress role=\"progressbar\"");
	    progressBar.append(" id=\"progress\" ");
	    progressBar.append(" class=\"progress\" ");
	    progressBar.append(" aria-label=\"Progress\" ");
	    progressBar.append(" value=\"").append(percent).append("\" ");
	    progressBar.append(" aria-valuemin=\"0\" ");
	    progressBar.append(" aria-valuenow=\"").append(percent).append("\" ");
	    progressBar.append(" aria-valuemax=\"100\" ");
	    progressBar.append(" max=\"100\">");
	    progressBar.append("</progress>");
	    
	    // Style 1 adds a percentage label such as 35%, and style 2 a count label such as 7/20. Any
	    // other style shows the bar alone.
	    if(progressBarStyle == 1)
        {
	        progressBar.append("<label for=\"progress\" class=progressBarText>").append(percent).append("%").append("</label>");
        }
        else if(progressBarStyle == 2)
        {
            progressBar.append("<label for=\"progress\" class=progressBarText>").append(questionsDisplayed).append("/").append(questions).append("</label>");
        }
	    
	    return progressBar.toString();
	}
	
	/**
	 * Resolves a survey by numeric id or by custom id. It returns null for an unknown custom id,
	 * and null when a survey that has a custom id is requested by number.
	 */
	protected static SurveyProxy findSurvey(String surveyID, String localeStr) throws SurveyException
	{
	    long sID;
	    boolean customID = false;
		try {
		    // Text that does not parse as a long is treated as a custom id and looked up by name.
		    // An id of 0 or less from that lookup means the name is unknown.
		    sID = Long.parseLong(surveyID);
		} catch(Exception e) {
			sID = ResourceNameManager.getSurveyId(surveyID);
			if(sID <= 0)
			    return null;
			customID = true;
		}
		
		try {
			SurveyProxy s = null;
			
			// With a locale, the language version is tried first, and the default survey is used
			// when none exists.
			if(localeStr != null) {
			    s = SurveyManager2.getSurveyForLanguage(
			            SystemGlobals.getSystemUser(), sID, localeStr);
				if(s == null)
				    s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), sID);
			}
			else
				s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), sID);
			    
			// A numeric lookup of a survey that has a custom id returns null, so such a survey can
			// only be reached through its custom id.
			if(!customID) {
			    String customId = s.getCustomId();
			    if(! (customId == null || customId.equals("")) )
			        return null;
			}   
			    
			return s;
		} catch (PersistenceException pe) {
			// Persistence failures are logged and become SurveyException with the
			// survey.surveyNotFound key.
			Utilities.logError(null, pe,
			        "HTMLSurveyUtils.getSurvey() requested survey " + sID);
			throw new SurveyException("HTMLSurveyUtils.getSurvey(): Survey not found" , "survey.surveyNotFound");
		} 
	}
	
	/*
	 * Use this method to set a cookie to last for the default time span (30 days)
	 */
	protected static void setCookie(HttpServletResponse resp, String name, String value) {
	    // 60*60*24*30 = 2,592,000 seconds, which is 30 days.
	    setCookieWithMaxAge(resp, name, value, 60*60*24*30);
	}
	
	/**
	 * Adds a cookie valid for every path of the site and writes its name and value to the debug
	 * log. A null value is stored as empty text.
	 */
	protected static void setCookieWithMaxAge(HttpServletResponse resp, String name, String value, int seconds) {
	    
	    if(value == null)
	        value = "";
	    
	    // Values longer than MAX_COOKIE_SIZE (3072 characters) throw IllegalArgumentException, so
	    // callers must keep values short.
	    if (value.length() > MAX_COOKIE_SIZE) {
            throw new IllegalArgumentException("The cookie is too big. Cookie name " + name + ", cookie size " + 
                value.length());
        }

	    Cookie cookie = new Cookie(name, value);
	    
	    cookie.setMaxAge(seconds);
	    
	    // Make the cookie valid for all paths
	    cookie.setPath("/");
	    resp.addCookie(cookie);
	    
	    log.debug("Save cookie: " + name+ " = " + value);
	}
	
	/**
	 * Returns the survey's redirect address piped for this invitation. getRedirectUrl then fills
	 * in the ids and the opdata_ parameters.
	 */
	protected static String getLocalizedCustomText(SurveyProxy s, RespondentInvite respInvite) {	    
	    return PipingProcessor.processPiping(respInvite, s.getRedirectAddressPiping());
	}
	
	/**
	 * Returns null for empty text or for text that does not parse as a URL.
	 */
	protected static String getRedirectUrl(String text, HashMap customQueryParameters, String surveyId, long respondentId) {
	    if(Utilities.isNullOrEmpty(text)) {
	        return null;
	    }
	    // Replace the survey id and respondent id placeholders in the redirect URL.
	    text = text.replace(SURVEY_ID_PLACEHOLDER, surveyId).replace(RESPONDENT_ID_PLACEHOLDER, respondentId + "");
	    
	    try {
            // Parsing happens after the substitution, so the query examined already holds the real
            // ids.
            URL url = new URL(text);
            String query = url.getQuery();
            if(!Utilities.isNullOrEmpty(query)) {
                String[] params = query.split("&");
                // Replace opdata_ parameter values with the custom query parameters
                for(int i=0; i < params.length; i++) {
                    String[] nameAndValue = params[i].split("=");
                    // Only parameters whose value starts with opdata_ are rewritten. With
                    // a=opdata_x and the map {opdata_x=42}, the text =opdata_x becomes =42, and a
                    // missing key leaves a= with no value. The replacement runs over the whole
                    // text, and the map must not be null when such a parameter exists.
                    if(nameAndValue.length > 1 && nameAndValue[1].startsWith("opdata_")) {
                        if(customQueryParameters.containsKey(nameAndValue[1])) {
                            text = text.replace("="+nameAndValue[1], "=" + (String) customQueryParameters.get(nameAndValue[1]));
                        }
                        else { // The value was not returned in the request.
                            text = text.replace("="+nameAndValue[1], "=");
                        }
                    }
                }
            }
        }
        catch (MalformedURLException e1) {
            // A malformed URL is logged, and the result becomes null.
            Utilities.logError(null, e1, "Malformed URL in HTMLSurveyUtils.getRedirectURL() ");
            text = null;
        }
	    return text;
	}	
	
	/**
	 * Appends one guarded check per validator of the question to a JavaScript function body. The
	 * snippets use form, cnt, errorStr and status, which the enclosing generated function must
	 * declare. Each check sits inside if (cnt <= 20), so no more checks run once cnt passes 20. A
	 * failing check adds its message and a newline to errorStr, sets status to false and
	 * increments cnt.
	 */
	protected static void appendValidationScript(StringBuffer html, Question q, int qNo, TextAccumulator acc, RespondentInvite respInvite)
	{
	    ArrayList validators = q.getValidators();
	        
    	for(int i= 0; i < validators.size(); i++)
    	{
		    // Cleared only when a plugin validator names a plugin that is not loaded; then nothing
		    // is written for it and the shared closing block is skipped.
		    boolean valid = true;
    	    Validator v = (Validator)validators.get(i);
    	    
			// The target type selects the question kind: 1 numeric, 2 text, 3 multiple choice, 4
			// rating, 5 matrix group, 7 dropdown, 8 plugin. Any other type adds nothing.
			switch(v.getTargetType())
			{
				case 1: { // numeric validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorNumeric vnumeric_v = (ValidatorNumeric) v;
					
					// The JavaScript check gets type i unless the target field is decimal, in
					// which case it gets d.
					String type = "i";
					switch(vnumeric_v.getValidatorType())
					{
    	            // Types 1 to 3 check number format on the question input, an embedded tag
    	            // field and a matrix cell. Types 5 to 7 check that the same three kinds of
    	            // target are filled in.
    	            case 1: {
    	                if(((QuestionNumeric)q).getNumericType() == QuestionNumeric.DECIMAL_TYPE) 
    	                    type = "d";
    	                html.append("\n\t\tif(!numericChk(form.");
    					html.append(HTMLSurveyUtils.getNumericInputName(qNo));
    					html.append(", \"").append(type).append("\")){");
    					break;
    	            }
    	            case 2: {
    	                if(q.getTagFieldById(vnumeric_v.getTargetId()).getTagFieldType() == QuestionTagField.NUMERIC_DEC) 
    	                    type = "d";
    	                html.append("\n\t\tif(!numericChk(form.");
    					html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vnumeric_v.getTargetId())));
    					html.append(", \"").append(type).append("\")){");
    					break;
    	            }
    	            // Matrix targets use index1 as the column and index2 as the row, in the order
    	            // getMatrixInputName expects.
    	            case 3: {
    	                QuestionMatrix mq = (QuestionMatrix) q;
    	                int column = vnumeric_v.getTargetIndex1();
    	                int row = vnumeric_v.getTargetIndex2();
    	                if(mq.getCell(column, row).getType() == QuestionMatrixCell.NUMERIC_DEC) 
    	                    type = "d";
    	                html.append("\n\t\tif(!numericChk(form.");
    					html.append(HTMLSurveyUtils.getMatrixInputName(qNo, column, row));
    					html.append(", \"").append(type).append("\")){");
    					break;
    	            }
    	            case 5: {
    	                html.append("\n\t\tif(!textRequiredChk(form.");
    					html.append(HTMLSurveyUtils.getNumericInputName(qNo));
    					html.append(")){");
    					break;
    	            }
    	            case 6: {
    	                html.append("\n\t\tif(!textRequiredChk(form.");
    					html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vnumeric_v.getTargetId()))).append(")){");
    					break;
    	            }
    	            case 7: {
    	                html.append("\n\t\tif(!textRequiredChk(form.");
    					html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vnumeric_v.getTargetIndex1(), vnumeric_v.getTargetIndex2()));
    					html.append(")){");
    					break;
    	            }
    				// Types 9 to 11 pass an upper bound and 13 to 15 a lower bound, each for the
    				// question input, a tag field or a matrix cell. Decimal targets use the
    				// validator's double value and others its long value, so an integer question 3
    				// with limit 10 gives numericMaxChk(form.q3numeric, "i", 10).
    				case 9: {
    				    String val_a;
    	                if(((QuestionNumeric)q).getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
    	                    val_a = vnumeric_v.getDoubleValue1()+"";
    	                    type = "d";
    	                }
    	                else
    	                    val_a = vnumeric_v.getLongValue1()+"";
    	                
    	                html.append("\n\t\tif(!numericMaxChk(form.");
    					html.append(HTMLSurveyUtils.getNumericInputName(qNo));
    					html.append(", \"").append(type).append("\", ").append(val_a).append(")){");
    					break;
    				}
    				case 10: {
    				    String val_a;
    	                if(q.getTagFieldById(vnumeric_v.getTargetId()).getTagFieldType() == QuestionTagField.NUMERIC_DEC) {
    	                    type = "d";
    	                    val_a = vnumeric_v.getDoubleValue1()+"";
    	                }
    	                else
    	                    val_a = vnumeric_v.getLongValue1()+"";
    	                
    	                html.append("\n\t\tif(!numericMaxChk(form.");
    					html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vnumeric_v.getTargetId())));
    					html.append(", \"").append(type).append("\", ").append(val_a).append(")){");
    					break;
    				}
    				case 11: {
    				    QuestionMatrix mq = (QuestionMatrix) q;
    	                int column = vnumeric_v.getTargetIndex1();
    	                int row = vnumeric_v.getTargetIndex2();
    				    String val_a;
    	                if(mq.getCell(column, row).getType() == QuestionMatrixCell.NUMERIC_DEC) {
    	                    type = "d";
    	                    val_a = vnumeric_v.getDoubleValue1()+"";
    	                }
    	                else
    	                    val_a = vnumeric_v.getLongValue1()+"";
    	                
    	                html.append("\n\t\tif(!numericMaxChk(form.");
    					html.append(HTMLSurveyUtils.getMatrixInputName(qNo, column, row));
    					html.append(", \"").append(type).append("\", ").append(val_a).append(")){");
    					break;
    				}
					case 13: {
					    String val_b;
		                if(((QuestionNumeric)q).getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
		                    val_b = vnumeric_v.getDoubleValue1()+"";
		                    type = "d";
		                }
		                else
		                    val_b = vnumeric_v.getLongValue1()+"";
		                
					    html.append("\n\t\tif(!numericMinChk(form.");
    					html.append(HTMLSurveyUtils.getNumericInputName(qNo));
    					html.append(", \"").append(type).append("\", ").append(val_b).append(")){");
						break;
					}
					case 14: {
					    String val_b;
		                if(q.getTagFieldById(vnumeric_v.getTargetId()).getTagFieldType() == QuestionTagField.NUMERIC_DEC) {
		                    type = "d";
		                    val_b = vnumeric_v.getDoubleValue1()+"";
		                }
		                else
		                    val_b = vnumeric_v.getLongValue1()+"";
		                
					    html.append("\n\t\tif(!numericMinChk(form.");
    					html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vnumeric_v.getTargetId())));
    					html.append(", \"").append(type).append("\", ").append(val_b).append(")){");
						break;
					}
					case 15: {
					    QuestionMatrix mq = (QuestionMatrix) q;
    	                int column = vnumeric_v.getTargetIndex1();
    	                int row = vnumeric_v.getTargetIndex2();
					    String val_b;
		                if(mq.getCell(column, row).getType() == QuestionMatrixCell.NUMERIC_DEC) {
		                    type = "d";
		                    val_b = vnumeric_v.getDoubleValue1()+"";
		                }
		                else
		                    val_b = vnumeric_v.getLongValue1()+"";
		                
					    html.append("\n\t\tif(!numericMinChk(form.");
    					html.append(HTMLSurveyUtils.getMatrixInputName(qNo, column, row));
    					html.append(", \"").append(type).append("\", ").append(val_b).append(")){");
						break;
					}
					default:
						break;
					}
					// The piped error message goes inside a double-quoted JavaScript string, so
					// its double quotes are replaced with a backslash sequence first.
					html.append("\n\t\t\terrorStr = errorStr + \"");
					html.append(
							Utilities.replaceString(PipingProcessor.processPiping(respInvite, vnumeric_v.getErrorMessageText()), "\"", "\\\\\""))
							.append("\";");
					break;
				}
				case 2: { // text validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorText vtext = (ValidatorText) v;
					// Text checks by type: 1, 2 and 4 require a value in free text, a tag field or
					// a matrix cell; 5 limits free-text length; 6/8 set a maximum and 10/13 a
					// minimum length. 15/17 check e-mail, 19/21 a date in the stored format, and
					// 23 to 29 a regular expression, alternating tag field and matrix cell.
					switch (vtext.getValidatorType()) {
						case 1:
							html.append("\n\t\tif(!textRequiredChk(form.");
							html.append(HTMLSurveyUtils.getFreeTextInputName(qNo));
							html.append(")){");
							break;
						case 2:
							html.append("\n\t\tif(!textRequiredChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(")){");
							break;
						case 4:
							html.append("\n\t\tif(!textRequiredChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(")){");
							break;
						case 5:
						    // checkFreetextLength is the same function the free-text textarea
						    // calls on change when this validator exists, so both apply the same
						    // limit.
						    html.append("\n\t\tif(!checkFreetextLength(form.");
							html.append(HTMLSurveyUtils.getFreeTextInputName(qNo));
							html.append(",").append(vtext.getLongValue1()).append(")){");
							break;
						case 6:
							html.append("\n\t\tif(!textMaxChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(", ");
							html.append(vtext.getLongValue1()).append(")){");
							break;
						case 8:
							html.append("\n\t\tif(!textMaxChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(", ");
							html.append(vtext.getLongValue1()).append(")){");
							break;
						case 10:
							html.append("\n\t\tif(!textMinChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(", ");
							html.append(vtext.getLongValue1()).append(")){");
							break;
						case 13:
							html.append("\n\t\tif(!textMinChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(", ");
							html.append(vtext.getLongValue1()).append(")){");
							break;
						case 15:
							html.append("\n\t\tif(!textEmailChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(")){");
							break;
						case 17:
							html.append("\n\t\tif(!textEmailChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(")){");
							break;
						case 19:
							html.append("\n\t\tif(!textDateChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(", \"");
							html.append(vtext.getTextValue()).append("\")){");
							break;
						case 21:
							html.append("\n\t\tif(!textDateChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(", \"");
							html.append(vtext.getTextValue()).append("\")){");
							break;
						case 23:
							html.append("\n\t\tif(!textRegExpChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(", \"");
							html.append(escapeJavaScriptString(vtext.getTextValue())).append("\")){");
							break;
						case 25:
							html.append("\n\t\tif(!textRegExpChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(", \"");
							html.append(escapeJavaScriptString(vtext.getTextValue())).append("\")){");
							break;
						case 27:
							html.append("\n\t\tif(!textRegExpChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vtext.getTargetId())));
							html.append(", \"");
							html.append(escapeJavaScriptString(vtext.getTextValue())).append("\")){");
							break;
						case 29:
							html.append("\n\t\tif(!textRegExpChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vtext.getTargetIndex1(), vtext.getTargetIndex2()));
							html.append(", \"");
							html.append(escapeJavaScriptString(vtext.getTextValue())).append("\")){");
							break;
						default:
							break;
					}
					html.append("\n\t\t\terrorStr = errorStr + \"");
					html.append(
							Utilities.replaceString(PipingProcessor.processPiping(respInvite, vtext.getErrorMessageText()), "\"", "\\\\\""))
							.append("\";");
					break;
				}
				case 3: { // multiple choice validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorMultiple vmultiple = (ValidatorMultiple) v;
					switch (vmultiple.getValidatorType()) {
						// On a single-answer question, a minimum of 1 becomes a plain required
						// check on the shared radio name q<n>multiple. Every other minimum is
						// checked by counting over the question's option count.
						case 2: {
							QuestionMultiple mq_a = (QuestionMultiple) q;
							if(!mq_a.getMultipleOn() && vmultiple.getLongValue1() == 1) {
    							html.append("\n\t\tif(!multChoiceRequiredChk(form.q").append(qNo).append("multiple)){");
                                break;
							}

							html.append("\n\t\tif(!multChoiceMinChk(form, ");
							html.append(qNo).append(", ");
							html.append(mq_a.getOptionCount()).append(", ");
							html.append(vmultiple.getLongValue1()).append(")){");
							break;
						}
						case 3: {
							QuestionMultiple mq_b = (QuestionMultiple) q;
							// The maximum check counts over all options; question 3 with six
							// options and at most two answers gives multChoiceMaxChk(form, 3, 6,
							// 2).
							html.append("\n\t\tif(!multChoiceMaxChk(form, ");
							html.append(qNo).append(", ");
							html.append(mq_b.getOptionCount()).append(", ");
							html.append(vmultiple.getLongValue1()).append(")){");
							break;
						}
						default:
							break;
					}
					html.append("\n\t\t\terrorStr = errorStr + \"");
					html.append(
							Utilities.replaceString(PipingProcessor.processPiping(respInvite, vmultiple.getErrorMessageText()), "\"", "\\\\\""))
							.append("\";");
					break;
				}
				case 4: { // rating validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorRating vrating = (ValidatorRating) v;
					// Only validator type 1 on a rating question produces a check.
					if (vrating.getValidatorType() == 1) {
						html.append("\n\t\tif(!radioRequiredChk(form.");
						html.append(HTMLSurveyUtils.getRatingInputName(qNo));
						html.append(")){");
						html.append("\n\t\t\terrorStr = errorStr + \"");
						html.append(Utilities.replaceString(
								PipingProcessor.processPiping(respInvite, vrating.getErrorMessageText()), "\"", "\\\\\"")).append("\";");
					}
					break;
				}
				case 5: { // matrix group validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorMatrix vmatrix_g = (ValidatorMatrix) v;
					// getLongTargetIndex selects the group of the matrix that the validator
					// applies to.
					QuestionMatrixGroup g_c = ((QuestionMatrix) q).getGroup(vmatrix_g.getLongTargetIndex());

					// Type 4 depends on the group kind. Type 5 passes the group's column and row
					// ranges with the validator's value as an upper count.
					switch (vmatrix_g.getValidatorType()) {
						case 4:
							switch (g_c.getGroupType()) {
    							// Group type 1 calls matrixRating with the group's base name, its
    							// row range and its width. A group spanning columns 1 to 3 passes
    							// 3, and adding _row to the name gives each per-row radio name.
    							case 1: {
									String name = HTMLSurveyUtils.getMatrixGroupIntersectionInputName(qNo, g_c.getStartx(), g_c.getStarty());
    								html.append("\n\t\tif(!matrixRating(form, ");
    								html.append("\"").append(name).append("\", ");
									html.append(g_c.getStarty()).append(", ").append(g_c.getEndy()).append(", ");
									html.append(g_c.getEndx() - g_c.getStartx()+1).append(")){");
									break;
    							}
								// Group type 2 passes the group width as the count for
								// matrixGroupMinChk, and type 4 passes the validator's own value.
								// Type 3 requires a choice in the group's single shared radio set.
								case 2:
    								html.append("\n\t\tif(!matrixGroupMinChk(form, \"q").append(qNo).append("matrix_\"").append(", ");
									html.append(g_c.getStartx()).append(", ").append(g_c.getEndx()).append(", ");
									html.append(g_c.getStarty()).append(", ").append(g_c.getEndy()).append(", ");
									html.append(g_c.getEndx() - g_c.getStartx()+1).append(")){");
	    							break;
    							case 3:
									html.append("\n\t\tif(!multChoiceRequiredChk(form.");
									html.append(HTMLSurveyUtils.getMatrixGroupIntersectionInputName(qNo, g_c.getStartx(), g_c.getStarty()));
									html.append(")){");
	    							break;
    							case 4:
    								html.append("\n\t\tif(!matrixGroupMinChk(form, \"q").append(qNo).append("matrix_\"").append(", ");
									html.append(g_c.getStartx()).append(", ").append(g_c.getEndx()).append(", ");
									html.append(g_c.getStarty()).append(", ").append(g_c.getEndy()).append(", ");
									html.append(vmatrix_g.getLongValue1()).append(")){");
	    							break;
    							default:
    								break;
							}
							break;
						case 5:
    						html.append("\n\t\tif(!matrixGroupMaxChk(form, \"q").append(qNo).append("matrix_\"").append(", ");
							html.append(g_c.getStartx()).append(", ").append(g_c.getEndx()).append(", ");
							html.append(g_c.getStarty()).append(", ").append(g_c.getEndy()).append(", ");
							html.append(vmatrix_g.getLongValue1()).append(")){");
							break;
						default:
							break;
					}
					
					html.append("\n\t\t\terrorStr = errorStr + \"");
					html.append(
							Utilities.replaceString(PipingProcessor.processPiping(respInvite, vmatrix_g.getErrorMessageText()), "\"", "\\\\\"")).append("\";");
					break;
				}
				case 7: { // dropdown validators
					html.append("\n\tif (cnt <= 20) {");
					ValidatorDropdown vdd = (ValidatorDropdown) v;
					switch (vdd.getValidatorType()) {
						case 2:
						    // As with multiple choice, a minimum of 1 on a single-select dropdown
						    // becomes a required check; otherwise selected items are counted
						    // against the value.
						    if(!((QuestionDropdown) q).getDropdown().getMultipleOn() && vdd.getLongValue1() == 1) {
                                html.append("\n\t\tif(!dropdownRequiredChk(form.");
    							html.append(HTMLSurveyUtils.getDropdownInputName(qNo)).append(")){");
	    						break;
						    }
							html.append("\n\t\tif(!dropdownMinChk(form.");
							html.append(HTMLSurveyUtils.getDropdownInputName(qNo)).append(", ");
							html.append(vdd.getLongValue1()).append(")){");
							break;
						case 3:
							html.append("\n\t\tif(!dropdownMaxChk(form.");
							html.append(HTMLSurveyUtils.getDropdownInputName(qNo)).append(", ");
							html.append(vdd.getLongValue1()).append(")){");
							break;
						case 5:
		                    // Types 5 and 6 require a choice in a dropdown tag field or in a
		                    // dropdown matrix cell.
		                    html.append("\n\t\tif(!dropdownRequiredChk(form.");
							html.append(HTMLSurveyUtils.getEssayInputName(qNo, q.indexOfTagField(vdd.getTargetId()))).append(")){");
							break;
						case 6:
	                        html.append("\n\t\tif(!dropdownRequiredChk(form.");
							html.append(HTMLSurveyUtils.getMatrixInputName(qNo, vdd.getTargetIndex1(), vdd.getTargetIndex2()));
							html.append(")){");
							break;
						default:
							break;
					}
					html.append("\n\t\t\terrorStr = errorStr + \"");
					html.append(
							Utilities.replaceString(PipingProcessor.processPiping(respInvite, vdd.getErrorMessageText()), "\"", "\\\\\"")).append("\";");
					break;
				}
				case 8: { // plugin validators
					ValidatorPlugin vplugin = (ValidatorPlugin) v;
					// The plugin is found by the validator's text value. A plugin that is not
					// loaded leaves no trace in the script.
					IPluginValidator eq = (IPluginValidator) PluginManager.getPlugin(vplugin.getTextValue());
					if (eq != null) {
						html.append("\n\tif (cnt <= 20) {");
						HashMap attributes = vplugin.getAttributes();
						// The plugin supplies both the call and its error message, built from the
						// validator's attributes and the question number.
						String functionCall = eq.getJavaScriptFunctionCall(qNo, attributes);
						html.append("\n\t\tif(!" + functionCall + ")");
						html.append("{");
						html.append("\n\t\t\terrorStr = errorStr + \"");
						html.append(PipingProcessor.processPiping(respInvite, PipingString.fromText(eq.getErrorMessage(attributes)))).append("\";");
						
						// The function name is the text before the first parenthesis, so
						// myCheck(form,3) gives myCheck. The accumulator keeps one definition per
						// name, so questions sharing a plugin emit its function only once.
						if(functionCall != null) {
							String functionName = functionCall.substring(0, functionCall.indexOf("("));
							if(!acc.contains(functionName)) {
								acc.addLine(functionName, eq.getJavaScriptFunction(qNo, attributes));
							}
						}
						break;
					}
					valid = false;
					break;
				}
				default:
					break;
			}

			// Shared ending for every check: it finishes the message with a newline, records the
			// failure, and closes the inner and the outer if.
			if (valid) {
			    html.append("\n\t\t\terrorStr = errorStr + \"\\n\";");
			    html.append("\n\t\t\tstatus = false;\n\t\t\tcnt += 1;");
			    html.append("\n\t\t}");
			    html.append("\n\t}");
			}
			
    	}
	}
	
	/**
	* @param respondent		A Respondent instance. Can be null - the 
	* question will be displayed empty.
	*/
    protected static StringBuffer getQuestionHTML(SurveyProxy survey, Respondent respondent,
    		String baseUrl, int qNo, int displayNo, StringBuffer extraHtml, String formRef, String css, RespondentInvite respInvite, boolean isAdminViewing, KeyIdRegistry tabIndexes, String locale) 
    {
        // Renders question qNo as one table: optional text before, optional extra HTML, a row with
        // the number cell and the question text with its tag fields, the input cell for the
        // question type, then the free-text field, the upload field and the text after. One
        // response object feeds every part, and one tab-index registry, the caller's or a new one,
        // numbers all inputs.
        Question question = survey.getQuestionAt(qNo);
        StringBuffer html = new StringBuffer();
        KeyIdRegistry localTabIndexes = (tabIndexes == null) ? new KeyIdRegistry() : tabIndexes;

        try {
			boolean horizontal = false;
			Response response = null;

			// A null respondent, or one with no answer to this question, leaves response null and
			// every input empty.
			if (respondent != null && respondent.hasResponse(qNo)) {
				response = respondent.loadResponse(qNo, survey);
			}

			if(question.getQuestionLayout() != null 
					&& question.getQuestionLayout().equals("horizontal")) {
				horizontal = true;
			}

			String hiddenQuestionAttr = "";
			// Hidden questions stay in the markup but are not displayed; admins viewing the survey
			// still see them.
			if(question.getHiddenQuestion() && !isAdminViewing) {
				hiddenQuestionAttr = (new StringBuilder(" hiddenQuestion=\"true\" ").append("style=\"display:none\" ")).toString();
			}
			
			String isAdminViewingAttr = "";
			if(isAdminViewing) {
				isAdminViewingAttr = " isAdminViewing=\"true\" ";
			}

			// Main question table
			html.append("<table class=questionTbl id=questionTbl" + qNo + hiddenQuestionAttr + isAdminViewingAttr + " cellspacing=0 " + "cellpadding=0 border=0 width=\"100%\""
					+ " height=\"100%\">");

			// Add text before individual question
			if(question.getTextBefore() != null && !question.getTextBefore().equals("")) {
			    // Horizontal layout has three columns (number, text, input), so full-width rows
			    // span 3 instead of 2.
			    if(horizontal)
			        html.append("<tr><td colspan=3 valign=top class=textBefore>");
			    else
			        html.append("<tr><td colspan=2 valign=top class=textBefore>");
				html.append(Util.displayLineBreaks(question.getTextBefore()));
				html.append("</td></tr>");
			}

			// This is the html code that is inserted by the extra appender.
			if(extraHtml != null) {
				String imgTD = "";
				// When numbers are shown, an empty 2% cell keeps the extra HTML in line with the
				// question text.
				if(survey.getDisplayQuestionNumber() != 1) {
					imgTD = "<td class=questionInput width=2%></td>";
				}
				if(horizontal) {
					html.append("<tr>").append(imgTD).append("<td colspan=2 valign=top class=textBefore>");
				}
				else {
					html.append("<tr>").append(imgTD).append("<td valign=top class=textBefore>");
				}
				html.append(Util.removeScriptTagsButLeaveContent(extraHtml.toString()));
				html.append("</td></tr>");
			}

			html.append("<tr>");

			// appendQuestionNumber leaves the text cell open. The question text is written into
			// it, and the </td> below closes it.
			appendQuestionNumber(survey, question, displayNo, html, horizontal, css);
			if(respondent != null && respondent.hasResponse(qNo))
				html.append(buildQuestionText(qNo, question, response, respInvite, localTabIndexes));
			else
				html.append(buildQuestionText(qNo, question, null, respInvite, localTabIndexes));

			html.append("</td>");

			int questionType = question.getQuestionType();

			// Horizontal layout puts the input in a third 39% cell on the same row. Vertical
			// layout starts a new row, indented by a 2% cell when numbers are shown.
			if(horizontal) {
				html.append("<td valign=top class=questionInput ");
				html.append("width=\"39%\">");
			}
			else {
				html.append("</tr><tr>");
				// Also add a column on the left when the questions are numbered
				if(survey.getDisplayQuestionNumber() != 1) {
					html.append("<td class=questionInput width=2%></td>");
					html.append("<td valign=top class=questionInput width=\"98%\">");
				} 
				else {
					html.append("<td valign=top class=questionInput width=\"100%\">");
				}
			}

			// Question types 1 to 5 map to rating, numeric, multiple choice, matrix and dropdown,
			// and the response is cast to the matching type. Other types get an empty input cell.
			switch(questionType) {
			case 1:
				html.append(buildRatingQuestion((QuestionRating) question, (response == null ? null : (RatingResponse) response), qNo, respInvite, localTabIndexes));
				break;
			case 2:
				html.append(buildNumericQuestion((QuestionNumeric) question, (response == null ? null : (NumericResponse) response), qNo, respInvite, localTabIndexes));
				break;
			case 3:
				html.append(buildMultipleChoiceQuestion((QuestionMultiple) question, (response == null ? null : (MultipleResponse) response), qNo, baseUrl, respInvite, localTabIndexes));
				break;
			case 4:
				html.append(buildMatrixQuestion(survey, (QuestionMatrix) question, qNo, (response == null ? null : (MatrixResponse) response), baseUrl, formRef, respInvite, localTabIndexes));
				break;
			case 5:
				html.append(buildDropdownQuestion((QuestionDropdown) question, qNo, (response == null ? null : (DropdownResponse) response), respInvite, localTabIndexes));
				break;
			default:
				break;
			}

			html.append("</td></tr>");

			// Append the free text field, if any.
			if(question.isFreeTextOn()) {
			    // The free-text and upload rows get the same response and the same tab-index
			    // registry as the main inputs.
			    html.append(buildFreeTextField(survey, respInvite, baseUrl, qNo, formRef, question, horizontal, response, localTabIndexes));
			}

			// An upload row is added only when the question lists at least one upload type.
			if(question.getUploadTypes() != null && 0 < question.getUploadTypes().size()) {
			    html.append(buildUploadField(survey, respInvite, baseUrl, qNo, formRef, question, horizontal, respondent, response, localTabIndexes, locale));
			}

			// Add text after individual question
			if(question.getTextAfter() != null && !question.getTextAfter().equals("")) {
			    if(horizontal)
		            html.append("<tr><td colspan=3 valign=top class=textAfter>");
				else
				    html.append("<tr><td colspan=2 valign=top class=textAfter>");
				
			    html.append(Util.displayLineBreaks(question.getTextAfter()));
			    html.append("</td></tr>");
			}

			html.append("</table>");

		} catch (ResponseException ex) {
			Utilities.logError(null, ex, "HTMLSurveyUtils.getQuestionHTML() ");
			// This method does not declare SurveyException, so it is thrown unchecked.
			throw sneakyThrow(new SurveyException(ex.getMessage(), "survey.errorOccurred"));
		}

		qNo++;
		return html;
	}

	private static StringBuffer buildFreeTextField(SurveyProxy survey,
	        RespondentInvite respInvite, String baseUrl, int qNo, String formRef,
	        Question question, boolean horizontal, Response response, KeyIdRegistry tabIndexes) {
	    // Builds the free-text row: a label div, then a one-line input or a textarea, filled from
	    // the response. The leading cell takes the place of the number column so the field lines
	    // up with the question text.
	    StringBuffer freeText = new StringBuffer();
	    KeyIdRegistry localTabIndexes = (tabIndexes == null) ? new KeyIdRegistry() : tabIndexes;
	    if(horizontal) {
            freeText.append("<tr>");
            if(survey.getDisplayQuestionNumber() != 1) {
                freeText.append("<td class=questionFreeText>&nbsp;</td>");
            }
	        freeText.append("<td colspan=2 valign=top class=questionFreeText>");
	    }
	    else {
            freeText.append("<tr>");
	        if(survey.getDisplayQuestionNumber() != 1) {
                freeText.append("<td class=questionFreeText>&nbsp;</td>");
            }
	        freeText.append("<td valign=top class=questionFreeText>");
	    }
	    int rows = question.getFreeTextRows();
	    int cols = question.getFreeTextColumns();
	    // The element ids q<n>freetextField and q<n>freetextLabel differ from the submitted name
	    // q<n>_freetext that the validators address.
	    String idInputName = "q" + qNo + "freetextField";
	    String idLabelName = "q" + qNo + "freetextLabel";
	    String freeTextValue = "";
	    
	    //For label
	    if(question.getFreeTextLabel()!=null) {
	    	String labelHTML = PipingProcessor.processPiping(respInvite, question.getFreeTextLabelPiping());
	        freeText.append("<div id='").append(idLabelName).append("'>").append(Util.escapeHtmlTags(labelHTML)).append("</div>");
	    }
	    
	    ResponseValue respValue = null;
	    if(response != null && response.getFreeTextValue() != null) {
	        respValue = response.getFreeTextValue();
	        freeTextValue = response.getFreeTextValue().getTextValue();
	    }
	    
	    // The input is labelled by the label div's id even when no label is written. An invalid
	    // stored value adds its piped validation message as an aria error.
	    AriaAttributes aria = new AriaAttributes();
	    aria.setLabelledBy(idLabelName);
	    if(respValue != null && !respValue.getValid()) {
	        aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, respValue.getValidationMessage()));
	    }
	    
	    String textId = getFreeTextInputName(qNo);
	    // Exactly one row gives a text input whose maxlength and size come from the question; any
	    // other row count gives a textarea.
	    if(rows == 1) {
            freeText.append("<input type=text ").append(getAutocompleteAttribute()).append(" class=questionFreeText ");
	        freeText.append("maxlength=");
	        freeText.append(question.getFreeTextMaxLength());
	        freeText.append(" size=").append(cols);
            freeText.append(" name='").append(textId).append("'");
            freeText.append(" tabindex=\"").append( localTabIndexes.idFor(textId.toString())).append("\" ");
            freeText.append(aria.toString());
            freeText.append(" attrname='" + question.getAttribute("panelAttributeName") + "'");
            freeText.append(" id='").append(idInputName).append("'");
			freeText.append(" value=\"").append(Util.htmlEncode(freeTextValue)).append("\"").append(">");
	    }
	    else {
        	// A small spacer separates a non-empty label from the textarea.
        	if(!Utilities.isNullOrEmpty(question.getFreeTextLabel())) {
        		freeText.append("<div style='height: 5px'></div>");
        	}
	        freeText.append("<textarea class='questionFreeText panelistAttributeInput' ");
            freeText.append(" name='").append(textId).append("'");
            freeText.append(" tabindex=\"").append( localTabIndexes.idFor(textId.toString())).append("\" ");
            freeText.append(aria.toString());
            freeText.append(" attrname='" + question.getAttribute("panelAttributeName") + "'");
            freeText.append(" id='").append(idInputName).append("' ");
            freeText.append(getAutocompleteAttribute()).append(" ");
            freeText.append(" cols=").append(cols);
	        freeText.append(" rows=").append(rows);
	        
	        // Live length checking is wired only when the validation type is 2, a maximum length
	        // is set, and the question has a free-text length validator (target type 2, validator
	        // type 5). appendValidationScript emits the same checkFreetextLength call for that
	        // validator.
	        if(survey.getValidationType() == 2 &&
	                question.getFreeTextMaxLength() > 0 &&
	                question.getValidatorByTypes(2, 5) != null)
	            freeText.append(" onkeyup=\"freeTextKeyPressed(this)\" " + 
	                    "onchange=\"checkFreetextLength(this, ").append(question.getFreeTextMaxLength()).append(")\"");
	        freeText.append(" place=\"for_disabled\">").append(Util.htmlEncode(freeTextValue)).append("</textarea>");
	    }
	            
	    // A positive upload type adds a link that calls uploadFile with the base URL, the form
	    // reference and the field name, returning false so the href is not followed.
	    if(question.getUploadType() > 0) {
	        freeText.append("&nbsp;<a href=\"upload\" onClick=\"javascript: uploadFile('");
	        freeText.append(baseUrl).append("', ").append(formRef);
	        freeText.append(", '").append(formRef).append("', '").append(textId);
	        freeText.append("'); return false;\">");
	        freeText.append("<img border=0 src=\"").append(baseUrl).append("/images/upload.gif\"></a>");
	    }
	    freeText.append("</td></tr>");
	    return freeText;
	}
	
	 private static StringBuffer buildUploadField(SurveyProxy survey,
		        RespondentInvite respInvite, String baseUrl, int qNo, String formRef,
		        Question question, boolean horizontal, Respondent respondent, Response response, KeyIdRegistry tabIndexes, String locale) {
		    // Builds the upload row: a text input that FilePond turns into its widget, and an
		    // inline script that configures it. Uploads go to ./respondent-upload/process, revert
		    // and remove, each with the same query string. Files already in the response are
		    // listed, and the page buttons are disabled while uploads run.
		    StringBuffer fileUpload = new StringBuffer();
		    KeyIdRegistry localTabIndexes = (tabIndexes == null) ? new KeyIdRegistry() : tabIndexes;
		    boolean respondentFound = (respondent != null);
		    
		    fileUpload.append("<tr>");
            if(survey.getDisplayQuestionNumber() != 1) {
                fileUpload.append("<td class=uploadFieldTd>&nbsp;</td>");
            }
            fileUpload.append("<td colspan=").append((horizontal)?"2":"1").append(" valign=top class=uploadFieldTd>");
		    
            // Without a respondent there is no respondent id for the callback query, so only a
            // note that uploads are enabled is shown.
            if(!respondentFound) { // Without a respondent, only a notice is shown instead of the upload elements.
            	fileUpload.append("<label style=\"display: inline-block; padding-bottom: 5px; margin-left: 10px; opacity: 0.6\">(")
            	        .append(Utilities.getMessage("questionList.uploadIsEnabled", locale)).append(")</label></td></tr>");
	            return fileUpload;
	        }
		    String textId = getUploadInputName(qNo);
            // The id comes from the loaded survey, or from its stored id value when the proxy is
            // not loaded; an unloaded proxy is then fetched again to read its custom id.
            long surveyId = survey.isLoaded() ? survey.getSurveyId() : survey.getSurveyIdValue();

		    fileUpload.append("<input type=text ").append(getAutocompleteAttribute()).append(" class=uploadField ");
            fileUpload.append(" name='").append(textId).append("'");
            fileUpload.append(" tabindex=\"").append(localTabIndexes.idFor(textId.toString())).append("\" ");
            fileUpload.append(" attrname='" + question.getAttribute("panelAttributeName") + "'");
            fileUpload.append(" id='").append(textId).append("'");
			fileUpload.append(" value=\"").append("").append("\"").append(">");
			
			if(question.getUploadTypes() != null && 0 < question.getUploadTypes().size()) {
            	SurveyProxy sv = survey.isLoaded()? survey:SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), surveyId);
	            // A custom id replaces the numeric id. Survey 12 without a custom id, respondent 7
	            // and qNo 3 give ?sId=12&rId=7&en=(Utilities.hashId of 7)&qNo=3&file=q3_upload.
	            String sId = Utilities.isNullOrEmpty(sv.getCustomId())? surveyId + "": sv.getCustomId();
            	StringBuilder callBackHashBuilder = new StringBuilder();
            	callBackHashBuilder.append("?").append("sId").append("=").append(sId);
            	callBackHashBuilder.append("&").append("rId").append("=").append(respondent.getRespondentId());
            	callBackHashBuilder.append("&").append("en").append("=").append(Utilities.hashId(respondent.getRespondentId()));
            	callBackHashBuilder.append("&").append("qNo").append("=").append(qNo);
            	callBackHashBuilder.append("&").append("file").append("=").append(getUploadInputName(qNo));
            	String callBackHash = callBackHashBuilder.toString();

            	fileUpload.append("<script type='text/javascript'>\n");
            	fileUpload.append("$(function() {\n");
            	// The selector is scoped to this question's table, so several upload questions on
            	// one page each get their own widget.
            	fileUpload.append("\tlet pondSelector = '#questionTbl").append(qNo).append(" .uploadField';\n");
            	// decCounter never lets the counter drop below 0.
            	fileUpload.append("\tconst decCounter = (n) => n < 1 ? 0 : n - 1;\n");
            	// Count this to prevent re-enabling buttons when too many async calls are running.
            	fileUpload.append("\tlet fileUploadCounter = 0;\n");
            	// Disabling also dims the buttons to half opacity, and enabling restores full
            	// opacity.
            	fileUpload.append("\tconst enableButtons = (enable) => { \n\t\tconsole.log('enableButtons: ' + enable); \n\t\t$('td.buttons input.button').prop('disabled',!enable).css('opacity', enable ? '1.0' : '0.5') };\n");
            	// getMaxUploadSize is in kilobytes. Multiplying by 1024 gives bytes for the
            	// readable text, and maxFileSize below passes the same number with a KB suffix.
            	fileUpload.append("\tconst maxFileSizeStr = '").append(Util.humanReadableByteCountBin(1024L * survey.getMaxUploadSize())).append("';\n");
            	fileUpload.append("\tlet customError = null; \n"); // Holds the server's error message for the failed file.
            	fileUpload.append("\t$(pondSelector).filepond({\n");
            	fileUpload.append("\t\tserver: {\n");
            	fileUpload.append("\t\t\tprocess: {\n");
				fileUpload.append("\t\t\t\turl: './respondent-upload/process").append(callBackHash).append("', \n");
				fileUpload.append("\t\t\t\tmethod: 'POST', \n");
				// A response body other than null is kept in customError so that the
				// FilePond:error handler can show it.
				fileUpload.append("\t\t\t\tonerror: (response) => { \n");
				fileUpload.append("\t\t\t\t\tif (response == null || response === 'null') { \n");
				fileUpload.append("\t\t\t\t\t\treturn; \n");
				fileUpload.append("\t\t\t\t\t} \n");
				fileUpload.append("\t\t\t\t\tcustomError = response; \n");
				fileUpload.append("\t\t\t\t} \n");
            	fileUpload.append("\t\t\t},\t\n");
            	fileUpload.append("\t\t\trevert:\t\t'./respondent-upload/revert").append(callBackHash).append("',\t\n");
            	// Removal looks up the file's name by its source id and posts both to the remove
            	// endpoint. load() is called whatever the outcome, and a failure also shows an
            	// alert and reports an error to FilePond.
            	fileUpload.append("\t\t\tremove: (source, load, error) => {\n");
				fileUpload.append("\t\t\t\tlet filename = $(pondSelector).filepond('getFiles').filter((f) => f.source == source)[0].file.name;\n");
				fileUpload.append("\t\t\t\t$.post('./respondent-upload/remove").append(callBackHash).append("&fileName='").append("+filename").append("+'&fileId='").append("+source").append(", function() {\n");
				fileUpload.append("\t\t\t\t\tconsole.log('Removed ' + filename);\n");
				fileUpload.append("\t\t\t\t})\n");
				fileUpload.append("\t\t\t\t.done(function() {\n");
				fileUpload.append("\t\t\t\t\tconsole.log('Done removing ' + filename);\n");
				fileUpload.append("\t\t\t\t})\n");
				fileUpload.append("\t\t\t\t.fail(function() {\n");
				fileUpload.append("\t\t\t\t\talert('Failed removing ' + filename);\n");
				fileUpload.append("\t\t\t\t\terror('error happened');\n");
				fileUpload.append("\t\t\t\t})\n");
				fileUpload.append("\t\t\t\t.always(function() {\n");
				fileUpload.append("\t\t\t\t\tload();\t\n");
				fileUpload.append("\t\t\t\t});\n");
            	fileUpload.append("\t\t\t},\t\n");
            	fileUpload.append("    \t},\n");
				// Files already stored for this answer are passed to FilePond as local files, so
				// they show as uploaded.
				if(response != null && response.getUploadedFiles() != null && 0 < response.getUploadedFiles().size()) {
					ArrayList uploadedFiles = response.getUploadedFiles();
	            	fileUpload.append("files: [\n");
	            	for(int i=0; i < uploadedFiles.size(); i++) {
	            		UploadedFile uf = (UploadedFile)uploadedFiles.get(i);

					    // A PreUploadedFileEditEvent is sent for each listed file before it is
					    // written into the script.
					    PreUploadedFileEditEvent preUploadedFileEditEvent = new PreUploadedFileEditEvent(null, surveyId, respondent.getRespondentId(),
							    qNo, uf.getResponseDate(), uf.getFileName());
                        EventBusManager.instance().send(preUploadedFileEditEvent, 0, 15, surveyId);
                        	
	            		fileUpload.append("\t{\n");
	            		fileUpload.append("\t\tsource: '").append(uf.getSourceId(respondent.getRespondentId())).append("',\n");
	            		fileUpload.append("\t\toptions: {\n");
	            		fileUpload.append("\t\t\ttype: 'local',\n");
	            		fileUpload.append("\t\t\tfile: {\n");
	            		// Names and types go through escapeJavaScriptString because they sit
	            		// inside single-quoted script strings.
	            		fileUpload.append("\t\t\t\tname: '").append(escapeJavaScriptString(uf.getFileName())).append("',\n");
	            		fileUpload.append("\t\t\t\tsize: ").append(uf.getFileSize()).append(",\n");
	            		fileUpload.append("\t\t\t\ttype: '").append(escapeJavaScriptString(uf.getFileType())).append("',\n");
	            		fileUpload.append("\t\t\t},\n");
	            		fileUpload.append("\t\t},\n");
	            		fileUpload.append("\t},\n");
	            	}
	            	fileUpload.append("],\n");
				}
				// Several files are allowed only when the limit exceeds 1, and the same limit
				// becomes maxFiles.
				fileUpload.append("\t\tallowMultiple: \t").append((1 < question.getUploadFileCountLimit())).append(",\n");
				fileUpload.append("\t\tmaxFiles: \t\t").append(question.getUploadFileCountLimit()).append(",\n");
				fileUpload.append("\t\tcredits: \t\t").append((false)).append(",\n");

				// The question's instructions fall back to the survey's default upload text.
				SurveyTexts texts = survey.getSurveyTexts();
				String labelIdle = PipingProcessor.processPiping(respInvite, question.getUploadFileInstructionsPiping());
				if(Utilities.isNullOrEmpty(labelIdle)) {
					labelIdle = texts.getSurveyUploadIdle();
				}
				// Newlines, Windows or Unix style, become <br> before escaping, so the idle label
				// keeps its line breaks.
				labelIdle = labelIdle.replaceAll("(\r\n|\n)", "<br>"); 
            	fileUpload.append("\t\tlabelIdle: '").append(escapeJavaScriptString(labelIdle)).append("',\n");
				fileUpload.append("\t\tlabelInvalidField: '").append(escapeJavaScriptString(texts.getSurveyUploadInvalidField())).append("',\n");
				fileUpload.append("\t\tlabelFileWaitingForSize: '").append(escapeJavaScriptString(texts.getSurveyUploadFileWaitingForSize())).append("',\n");
				fileUpload.append("\t\tlabelFileSizeNotAvailable: '").append(escapeJavaScriptString(texts.getSurveyUploadFileSizeNotAvailable())).append("',\n");
				fileUpload.append("\t\tlabelFileLoading: '").append(escapeJavaScriptString(texts.getSurveyUploadFileLoading())).append("',\n");
				fileUpload.append("\t\tlabelFileLoadError: '").append(escapeJavaScriptString(texts.getSurveyUploadFileLoadError())).append("',\n");
				fileUpload.append("\t\tlabelFileProcessing: '").append(escapeJavaScriptString(texts.getSurveyUploadFileProcessing())).append("',\n");
				fileUpload.append("\t\tlabelFileProcessingComplete: '").append(escapeJavaScriptString(texts.getSurveyUploadFileProcessingComplete())).append("',\n");
				fileUpload.append("\t\tlabelFileProcessingAborted: '").append(escapeJavaScriptString(texts.getSurveyUploadFileProcessingAborted())).append("',\n");
				fileUpload.append("\t\tlabelFileProcessingError: (error) => {\n");
 				// An HTTP 413 reply shows the size text computed above instead of the general
 				// processing error.
 				fileUpload.append("\t    \tif (error.code === 413) {\n");
 				fileUpload.append("\t    \t\treturn 'Must be less than ' + maxFileSizeStr;\n");
 				fileUpload.append("\t    \t}\n");
				fileUpload.append("\t\t\treturn '").append(escapeJavaScriptString(texts.getSurveyUploadFileProcessingError())).append("';\n");
 				fileUpload.append("\t\t},\n");
				fileUpload.append("\t\tlabelFileProcessingRevertError: '").append(escapeJavaScriptString(texts.getSurveyUploadFileProcessingRevertError())).append("',\n");
				fileUpload.append("\t\tlabelFileRemoveError: '").append(escapeJavaScriptString(texts.getSurveyUploadFileRemoveError())).append("',\n");
				fileUpload.append("\t\tlabelTapToCancel: '").append(escapeJavaScriptString(texts.getSurveyUploadTapToCancel())).append("',\n");
				fileUpload.append("\t\tlabelTapToRetry: '").append(escapeJavaScriptString(texts.getSurveyUploadTapToRetry())).append("',\n");
				fileUpload.append("\t\tlabelTapToUndo: '").append(escapeJavaScriptString(texts.getSurveyUploadTapToUndo())).append("',\n");

				// Size limits are configured only when the survey sets a positive maximum.
				if(0 < survey.getMaxUploadSize()) {
					fileUpload.append("\t\tmaxFileSize: '").append(survey.getMaxUploadSize()).append("KB',\n");
					fileUpload.append("\t\tlabelMaxFileSizeExceeded: '").append(escapeJavaScriptString(texts.getSurveyUploadMaxFileSizeExceeded())).append("',\n");
					fileUpload.append("\t\tlabelMaxFileSize: '").append(escapeJavaScriptString(texts.getSurveyUploadMaxFileSize())).append("',\n");
				}

				fileUpload.append("\t});\n");
            	// FilePond replaces the input with an element of class filepond--root, so the
            	// listeners attach to that element once the widget is built.
            	fileUpload.append("\tconst pondSelectorAfterInit = '#questionTbl").append(qNo).append(" .filepond--root';\n");
				// Only enable buttons when all files have been uploaded.
            	fileUpload.append("\tconst pond = document.querySelector(pondSelectorAfterInit);\n");
				// processfilestart increments the counter and disables the buttons. processfile
				// decrements it and re-enables them at zero, and processfiles re-enables them when
				// the whole batch ends.
				fileUpload.append("\tpond.addEventListener('FilePond:processfilestart', (e) => {\n");
				fileUpload.append("\t    ++fileUploadCounter; \n");
				fileUpload.append("\t    enableButtons(false);\n");
				fileUpload.append("\t});\n");
				fileUpload.append("\tpond.addEventListener('FilePond:processfiles', (e) => {\n");
				fileUpload.append("\t    enableButtons(true);\n");
				fileUpload.append("\t});\n");
				fileUpload.append("\tpond.addEventListener('FilePond:processfile', (e) => {\n");
				fileUpload.append("\t    fileUploadCounter = decCounter(fileUploadCounter); \n");
				fileUpload.append("\t    if (fileUploadCounter <= 0) {\n");
				fileUpload.append("\t    \tenableButtons(true);\n");
				fileUpload.append("\t    }\n");
				fileUpload.append("\t});\n");
				// Show custom error messages for files by replacing the file's status text with the server error message.
				fileUpload.append("\tpond.addEventListener('FilePond:error', (e) => {\n");
 				fileUpload.append("\t\tif (customError) { \n");
				// The message is cleared after use, so a later error without a server body keeps
				// FilePond's own status text.
				fileUpload.append("\t\t\t$(pondSelector + ' div:contains(\"' + e.detail.file.filename + '\")').closest('.filepond--item').find('.filepond--file-status-main').text(customError); \n");
				fileUpload.append("\t\t\tcustomError = null; \n");
 				fileUpload.append("\t\t} \n");
 				fileUpload.append("\t});\n");
            	fileUpload.append("});\n");
            	fileUpload.append("</script>\n");
            }
            
            fileUpload.append("</td></tr>");
	        return fileUpload;
	}
    
    private static StringBuffer buildRatingQuestion(QuestionRating q, RatingResponse response, int qNo, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
        // Builds a two-row rating table. The first row shows labels or level numbers; the second
        // shows the minimum text, one radio per level, the maximum text and an optional N/A radio.
        // All radios share the name q<n>rating with the level as value, so only one can be chosen.
        StringBuffer inputName = new StringBuffer();
        inputName.append("q").append(qNo).append("rating");

        StringBuffer htmlCode = new StringBuffer();
        KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;
        AriaAttributes aria = new AriaAttributes();
        if(response != null && !response.isValid())
        	aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, response.getErrorMessage()));

        htmlCode.append("<table class=rating border=0 cellspacing=0 cellspacing=0 >");
        htmlCode.append("<tr>");
        htmlCode.append("<td class=ratingEmpty></td>");

        int maxStrLen = 1;
        for (int i = q.getRatingStartLevel(); i <= q.getRatingLevel(); i++) {
            maxStrLen = Math.max(q.getRatingLabel(i).length(), maxStrLen);
        }

    	// Columns share the width evenly by integer division: levels 1 to 5 give 20% each, and
    	// levels 0 to 10 give 9%.
    	int columnWidthPercent = 100 / (q.getRatingLevel()-q.getRatingStartLevel()+1);
    	htmlCode.append("<td><table width=100%><tr>");
        for (int i = q.getRatingStartLevel(); i <= q.getRatingLevel(); i++) {
        	htmlCode.append("<td align=center class=ratingNumbers width=" + columnWidthPercent + "%>");
            String ratingLabel = q.getRatingLabel(i);
            // An empty label falls back to the level number.
            htmlCode.append(!Utilities.isNullOrEmpty(ratingLabel) ? Util.escapeHtmlTags(ratingLabel) : i+"");
            htmlCode.append("</td>");
        }
        htmlCode.append("</tr></table></td>");
        htmlCode.append("<td class=ratingEmpty></td>");

        if (q.getShowNA()) {
            htmlCode.append("<td width=20px></td>");
            htmlCode.append("<td align=center class=ratingNA>");
            htmlCode.append(Util.escapeHtmlTags(
                    PipingProcessor.processPiping(respInvite, 
                    q.getNALabelPipingString())));
            htmlCode.append("</td>");
        }

        htmlCode.append("</tr>");
        htmlCode.append("<tr>");
        StringBuilder minLabelId = new StringBuilder();
        minLabelId.append("q").append(qNo).append("minlabel");
        
        htmlCode.append("<td class=ratingMinMax id="+minLabelId.toString()+">");
        String ratingLabel = PipingProcessor.processPiping(respInvite, q.getMinTextPipingString());
        if(!Utilities.isNullOrEmpty(ratingLabel))
        	htmlCode.append(Util.escapeHtmlTags(ratingLabel));
        htmlCode.append("</td>");
        htmlCode.append("<td><table width=100%><tr>");

        // Without a response no radio is checked; with one, the radio whose level equals the
        // stored rating value is checked.
        if (response == null) {
            for (int i = q.getRatingStartLevel(); i <= q.getRatingLevel(); i++) {
                String rLabel = q.getRatingLabel(i);
                String label = !Utilities.isNullOrEmpty(rLabel) ? Util.escapeHtmlTags(rLabel) : i+"";
                htmlCode.append("<td align=center class=ratingRadio width=" + 
                        columnWidthPercent + "%>");
                htmlCode.append("<input class=ratingRadio type=radio ").append(getAutocompleteAttribute()).append(" name=");
                htmlCode.append(inputName);
                htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
                // The same AriaAttributes object is relabelled for each radio, so any error
                // message stays while the label changes.
                aria.setLabel(label);
                htmlCode.append(aria.toString());
                htmlCode.append(" value=");
                htmlCode.append(i);
                htmlCode.append("></td>");
            }
        }
        else {
            for (int i = q.getRatingStartLevel(); i <= q.getRatingLevel(); i++) {
                String rLabel = q.getRatingLabel(i);
                String label = !Utilities.isNullOrEmpty(rLabel) ? Util.escapeHtmlTags(rLabel) : i+"";
                htmlCode.append("<td align=center class=ratingRadio width=" + 
                        columnWidthPercent + "%>");
                htmlCode.append("<input class=ratingRadio type=radio ").append(getAutocompleteAttribute()).append(" name=");
                htmlCode.append(inputName);
                htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
                aria.setLabel(label);
                htmlCode.append(aria.toString());
                htmlCode.append(" value=");
                htmlCode.append(i);
                if (response.getRatingValue() == i) {
                	htmlCode.append(" checked>");
                }
                else {
                	htmlCode.append(">");
                }
                htmlCode.append("</td>");
            }
        }

        htmlCode.append("</tr></table></td>");
        htmlCode.append("<td class=ratingMinMax>");
        ratingLabel = PipingProcessor.processPiping(respInvite, q.getMaxTextPipingString());
        if(!Utilities.isNullOrEmpty(ratingLabel))
        	htmlCode.append(Util.escapeHtmlTags(ratingLabel));
        htmlCode.append("</td>");

        if (q.getShowNA()) {
            String ratingNALabel = Util.escapeHtmlTags(
                    PipingProcessor.processPiping(respInvite, 
                    q.getNALabelPipingString()));
            htmlCode.append("<td></td>");
            htmlCode.append("<td align=center class=ratingRadio><input " 
            		+ "class=ratingRadio " 
            		+ "type=radio " 
            		  + "" + getAutocompleteAttribute() + "" 
            		+ " name="
            		);
            htmlCode.append(inputName);
            htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
            htmlCode.append(" aria-label=\"").append(ratingNALabel).append("\" ");
            // N/A is stored as rating -1.
            if (response != null && response.getRatingValue() == -1) {
            	htmlCode.append(" value=-1 checked></td>");
            }
            else {
            	htmlCode.append(" value=-1></td>");
            }
        }
        htmlCode.append("</tr>");
        htmlCode.append("</table>");
        return htmlCode;
    }

    private static StringBuffer buildMultipleChoiceQuestion(QuestionMultiple q, MultipleResponse response, int qNo, String baseUrl, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
        // Lays out options in a grid of getColumnCount() columns, each option in a nested table
        // that places its button by the option's layout. Single-answer questions use radios
        // sharing q<n>multiple with the option index as value; multi-answer questions use
        // checkboxes named per option.
        StringBuffer inputName = new StringBuffer();
        inputName.append("q").append(qNo).append("multiple");

        StringBuffer htmlCode = new StringBuffer();
        KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;
        AriaAttributes aria = new AriaAttributes();
        ArrayList options = q.getOptions();
        int[] rotatedOrder = null;
        int optionNo = options.size();
        int columnCount = q.getColumnCount();
        int columnNo = 1;
        String rb = null;

        boolean hasOtherText = false;
        // The last option counts as the other option when it carries a text field.
        if(optionNo > 0 &&
           q.getOption(optionNo-1).getHasField())
            hasOtherText = true;
        
        String inputType = "radio";
        if (q.getMultipleOn()) {
        	inputType = "checkbox";
        }

        htmlCode.append("<table border=0 cellpadding=0 cellspacing=2 class='multiple multi-column'>");

        boolean endRow = true;
        int optionIndex = 0;
        int i = 0;

        // The "other" option keeps its place at the end when rotating.
        if (q.getAnswerRotation()) {
            // For four options with a field on the last, a permutation [2,0,1] of the first three
            // gives the display order [2,0,1,3].
            if(hasOtherText) {
                rotatedOrder = new int[optionNo];
                int[] tempOrder = Utilities.randomPermutation(optionNo-1);
                for(int j=0; j < optionNo-1; j++)
                    rotatedOrder[j] = tempOrder[j];
                rotatedOrder[optionNo-1] = optionNo-1;
            }
            else 
                rotatedOrder = Utilities.randomPermutation(optionNo);
        }
        
        // No options still gives one row carrying the panel attribute name, so the table is not
        // empty.
        if(optionNo == 0) {
            htmlCode.append("<tr><td attrname='" + q.getAttribute("panelAttributeName") + "'");
            htmlCode.append("></td></tr>");
        }
        
        if(response != null && !response.isValid())
        	aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, response.getErrorMessage()));
        
        // Draw the answer options
        while (optionIndex < optionNo) {
                        
            // i is the stored option index and optionIndex the display position. Names, values and
            // answers use i, so rotation does not change what is submitted.
            if (q.getAnswerRotation()) {
                i = rotatedOrder[optionIndex];
            }
            else {
                i = optionIndex;
            }
            
            QuestionMultipleOption question = (QuestionMultipleOption) options.get(i);
            
            StringBuilder sb = new StringBuilder();
            // The label id uses the display position, so the first option shown gets q3_0aria. It
            // is stored on the option, so appendOptionText writes the same id on the text cell
            // that the button is labelled by.
            sb.append("q").append(qNo).append("").append("_").append(optionIndex).append("aria");
            question.setDataVarLabel(sb.toString());
            aria.setLabelledBy(question.getDataVarLabel());

            ResponseValue answer = null;
            boolean isChecked = false;

            if (q.getMultipleOn()) {
                inputName = new StringBuffer();
                inputName.append("q").append(qNo).append("multiple_");
                inputName.append(i);
            }
            else {
                rb = i+"";
            }

            if (endRow) {
                htmlCode.append("<tr>");
                endRow = false;
            }
            htmlCode.append("<td attrname='" + q.getAttribute("panelAttributeName") + "'>");
            htmlCode.append("<table class='multipleChoice' width=\"100%\" border=0 cellspacing=0 cellpadding=0>");

            // An option is checked when the response marks it, and its value then fills the other
            // text box.
            if(response != null && response.getOptionValue(i)) {
                answer = response.getOptionResponseValue(i);
            	isChecked = true;
            }
                
        	// Option layouts: 1 puts the button left of the text, 2 right of it, 3 above and 4
        	// below.
        	switch(question.getLayout()) {
        	
        	case 1:
                htmlCode.append("<tr>");
                appendMultipleButton(htmlCode, inputType, inputName, isChecked,  "left", rb, tabIndexes, aria);
                htmlCode.append("<td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
                appendOptionLayout(htmlCode, qNo, question, answer, baseUrl, respInvite, tabIndexes);
                htmlCode.append("</table></td></tr>");
        		break;
        		
        	case 2:
                htmlCode.append("<tr>");
                htmlCode.append("<td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
                appendOptionLayout(htmlCode, qNo, question, answer, baseUrl, respInvite, tabIndexes);
                htmlCode.append("</table></td>");
                appendMultipleButton(htmlCode, inputType, inputName, isChecked, "right", rb, tabIndexes, aria);
                htmlCode.append("</tr>");
        		break;
        		
        	case 3:
                htmlCode.append("<tr>");
                appendMultipleButton(htmlCode, inputType, inputName, isChecked, "center", rb, tabIndexes, aria);
                htmlCode.append("</tr><tr><td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
                appendOptionLayout(htmlCode, qNo, question, answer, baseUrl, respInvite, tabIndexes);
                htmlCode.append("</table></td></tr>");
        		break;
        		
        	case 4:
                htmlCode.append("<tr><td><table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
                appendOptionLayout(htmlCode, qNo, question, answer, baseUrl, respInvite, tabIndexes);
                htmlCode.append("</table></td></tr>");
                
                htmlCode.append("<tr>");
                appendMultipleButton(htmlCode, inputType, inputName, isChecked, "center", rb, tabIndexes, aria);
                htmlCode.append("</tr>");
        		
        		break;
        	default:
        		break;
        	}
        
            
            htmlCode.append("</table></td>");
            
            // A row closes after columnCount options. columnNo starts at 1, so a count of 0 never
            // matches and all options stay in one row.
            if(columnNo == columnCount) {
                endRow = true;
                columnNo = 1;
            }
            else {
                columnNo++;
            }
            if (endRow) {
                htmlCode.append("</tr>");
            }
            optionIndex++;
            
        }
        htmlCode.append("</table>");

        return htmlCode;
    }

    private static StringBuffer buildDropdownQuestion(QuestionDropdown q, int qNo, DropdownResponse response, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
        // Builds one select named q<n>dropdown, with its size and multiple setting taken from the
        // dropdown. A stored response marks every option whose value is among the selected values,
        // the empty placeholder included.
        StringBuffer inputName = new StringBuffer();
        inputName.append("q").append(qNo).append("dropdown");
        StringBuffer htmlCode = new StringBuffer();
        KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;
        StringBuilder sb = new StringBuilder();
        AriaAttributes aria = new AriaAttributes();
        sb.append("q").append(qNo).append("dropLabelId");
        // The select is labelled by the placeholder option, whose id is q<n>dropLabelId.
        aria.setLabelledBy(sb.toString());
        if(response != null && !response.isValid())
        	aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, response.getErrorMessage()));
        
        Dropdown dd = q.getDropdown();

        ArrayList items = dd.getItems();
        boolean rotate = q.getAnswerRotation();

        htmlCode.append("<table class=dropdown  border=0 cellspacing=0 cellspacing=0 >");
        htmlCode.append("<tr>");
        htmlCode.append("<td class=dropdown>");
        htmlCode.append("<select class='dropdown panelistAttributeInput'  name=");
        htmlCode.append(inputName);
        htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
        htmlCode.append(aria.toString());
        htmlCode.append(" attrname='" + q.getAttribute("panelAttributeName") + "'");
        htmlCode.append(" size=");
        htmlCode.append(dd.getDropdownSize());
        if (dd.getMultipleOn()) {
            // With multiple on, the select can submit several values, which the response holds as
            // its selected values.
            htmlCode.append(" multiple");
        }
        htmlCode.append(" " + DISABLED_PLACE_ATTRIBUTE + ">");

        if (response == null) {
        	// Without a response, appendDropdownOptions writes the options with nothing selected.
        	appendDropdownOptions(dd, htmlCode, rotate, respInvite, sb.toString());
        }
        else {
            ArrayList answers = response.getSelectedValues();
            
            int[] rotatedOrder = null;
            // Rotation draws a new random order on every render, so the order can differ between
            // page views.
            if(rotate) {
                rotatedOrder = Utilities.randomPermutation(items.size());
            }
            
            int i = 0;
            // Insert the default selection
            PipingString pipingString = dd.getLabelPiping();
            if (pipingString != null && !Utilities.isNullOrEmpty(pipingString.toString())) {
            	htmlCode.append("<option id='"+sb.toString()+"' value=\"\" ");
                // The placeholder is selected when the empty string is among the stored values.
                if(Util.isPresent(answers, "")) {
                    htmlCode.append("selected");
                }
                htmlCode.append(">");
                htmlCode.append(PipingProcessor.processPiping(respInvite, pipingString));
                htmlCode.append("</option>");
            }
            
            while (i < items.size()) {
                int itemIndex = i;
                if (rotate) {
                    itemIndex = rotatedOrder[i];
                }
            
                DropdownItem item = (DropdownItem) items.get(itemIndex);
                htmlCode.append("<option value=\"");
                htmlCode.append(item.getValue()).append("\"");
                if (Util.isPresent(answers, item.getValue())) {
                	htmlCode.append(" selected");
                }
                htmlCode.append(">");
                pipingString = item.getItemNamePiping();
                htmlCode.append(PipingProcessor.processPiping(respInvite, pipingString));
                htmlCode.append("</option>");
                i++;
            }
        }

        htmlCode.append("</select></td></tr></table>");
        
        
        return htmlCode;
    }

    private static StringBuffer buildMatrixQuestion(SurveyProxy survey, QuestionMatrix q, int qNo, MatrixResponse response, String baseUrl, String formRef, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
        // Draws the matrix row by row from cells[column][row]: an optional heading row for groups,
        // then one cell per column holding a label, image, text, number, dropdown, checkbox or
        // radio input. Group membership decides input names, CSS classes, background colour and
        // aria labels; stored answers and validation state come from the response.
        StringBuffer htmlCode = new StringBuffer();
        QuestionMatrixCell[][] cells = q.getCells();
        QuestionMatrixGroup[] groups = q.getGroups();
        QuestionMatrixCell cell;
        String bgColor;
        int i = 0;
        int j = 0;
        boolean hasGroupHeadings = false;
        KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;
        
        // Figure out if we have group headings.
        for (int g = 0; g < groups.length; g++) {
            PipingString groupText = groups[g].getHeadingPiping();
            if(groupText != null && !Utilities.isNullOrEmpty(groupText.toString()))
            	hasGroupHeadings = true;
        }

        htmlCode.append("<table class=matrix align=left border=0 cellspacing=0 cellpadding=0>");
        
        // Write out group headings row.
        if(hasGroupHeadings && groups != null) {
            htmlCode.append("<tr>");
            QuestionMatrixGroup currentGroup;
            for (int s = 0; s < q.getColumnCount(); s++) {
                boolean gMatch = false;
                for (int g = 0; g < groups.length; g++) {
                    currentGroup = groups[g];
                    // Only groups starting in row 0 or 1 get a heading. A group spanning columns 1
                    // to 3 gets one cell with colspan 3, and the scan continues at column 4.
                    if (currentGroup.getStarty() >= 2 || currentGroup.getStartx() > s || currentGroup.getEndx() < s) {
                        continue;
                    }
                    htmlCode.append("<td class=matrixHeading align=center colspan=\"");
                    htmlCode.append(currentGroup.getEndx()-currentGroup.getStartx()+1).append("\">");
                    htmlCode.append(PipingProcessor.processPiping(respInvite, currentGroup.getHeadingPiping()));
                    s = currentGroup.getEndx();
                    gMatch = true;
                    break;
                }
                if(!gMatch) {
                    htmlCode.append("<td class=matrixEmpty>&nbsp;");
                }
                htmlCode.append("</td>");
            }
            htmlCode.append("</tr>");
        }
        // Write out the matrix.
        while(j < q.getRowCount()) {
            ResponseValue answer = null;
            i = 0;
            // Rows from getVisibleRowCount() onward are hidden until showMoreMatrixRows shows
            // them.
            if(j >= q.getVisibleRowCount()) {
                htmlCode.append("<tr style='display:none'>");
            }
            else {
                htmlCode.append("<tr>");
            }
            while(i < q.getColumnCount()) {
                cell = cells[i][j];
                // Panel signup surveys render empty and image cells in a simpler nested table.
                if(HTMLSurveyServlet.isPanelSignupSurvey(survey) && (cell == null || cell.getType() == QuestionMatrixCell.IMAGE)) {
                    if(cell == null) {
                        htmlCode.append("<td class=\"matrixCell\"><table style=\"width:100%\"><tr><td class=\"multipleText\"></td></td></tr></table></td>");
                    }
                    else {
                        htmlCode.append("<td class=\"matrixCell\"><table style=\"width:100%\"><tr><td class=\"multipleText\"></td><td class=\"multipleImage\"><IMG SRC=\""
                                + baseUrl + "/" + cell.getLabel() + "\"></td></tr></table></td>");
                    }
                }
                else {
	                String rowClass = "";
				    bgColor = null;
				    QuestionMatrixGroup group = null;
				    StringBuffer onClick = null;
	                if(groups != null && groups.length > 0) {
	                    // Every group containing the cell is tested, and the last match sets the
	                    // group, colour and class.
	                    for(int g=0; g<groups.length; g++) {
	                        if(groups[g].containsCell(i, j)) {
	                            group = groups[g];
	                            bgColor = group.getBackgroundColor();
	                            rowClass = GROUP_CLASS + g;
	                            if(group.getRowRotationOn() && q.canExtendGroupLeft(group)) {
	                                rowClass += " " + ROTATION_CLASS;
	                            }
	                        }
	                    }
	                }
	    
				    if(cell != null) {
					    String bgColorCell = cell.getBackgroundColor();
					    // A cell colour overrides the group colour unless it is blank or the text
					    // null.
					    if (bgColorCell != null && !bgColorCell.trim().equals("") && !bgColorCell.trim().equals("null")) {
						    bgColor = bgColorCell;
					    }
				    }
				
				    if (cell == null) {
	                    htmlCode.append("<td class=\"matrixEmpty "+rowClass+"\"");
	                }
	                else if(i == 0 && cell.getType() == QuestionMatrixCell.LABEL) {
	                	htmlCode.append("<td class=\"matrixCell "+rowClass+"\"");
	                }
	                else {
				        htmlCode.append("<td class=\"matrixCell ")
				                .append(cell.getType() != QuestionMatrixCell.RADIO && cell.getType() != QuestionMatrixCell.CHECKBOX ? "" : " cell-button-td ")
				                .append(cell.getType() != QuestionMatrixCell.TEXT && cell.getType() != QuestionMatrixCell.NUMERIC_INT && cell.getType() != QuestionMatrixCell.NUMERIC_DEC
				                        && cell.getType() != QuestionMatrixCell.DROPDOWN ? "" : " cell-field-td ")
				                .append(rowClass).append("\" align=\"center\" valign=\"middle\" ");
				        if(HTMLSurveyServlet.isPanelSignupSurvey(survey))
				        	htmlCode.append("style=\"width:1%;\" ");
                    }
                    // Help text is piped, HTML-encoded and shown as the cell's tooltip.
                    if (cell != null && cell.getHelpText() != null) {
                    	String columnHelpText = Util.htmlEncode(
                    			PipingProcessor.processPiping(respInvite, 
                                PipingString.fromString(cell.getHelpText())));
                    
                    	if (!Utilities.isNullOrEmpty(columnHelpText)) {
                    		htmlCode.append(" title=\"").append(Util.displayLineBreaks(columnHelpText)).append("\"");
                    	}
                    }
                    if(bgColor != null && !bgColor.equals("")) {
                        htmlCode.append("bgcolor=\"").append(bgColor).append("\"");
                    }
    
                    htmlCode.append(">");    
                    StringBuffer inputName = new StringBuffer();
                    AriaAttributes aria = new AriaAttributes();
    
    				// Handle group matrix type; the input is labelled by the cells to the left and above the group.
                    if(group != null && cell != null) {
					    // Aria labels come from the cell just above the group's first row and the
					    // cell just left of its first column, with both limits kept at 0 or more.
					    // A group starting at column 2, row 1 uses column 1 of this row and row 0
					    // of this column.
					    int startY = (0 < group.getStarty()) ? group.getStarty()-1: 0;
					    QuestionMatrixCell aboveCell = cells[i][startY];
					    int startX = (0 < group.getStartx()) ? group.getStartx()-1: 0;
					    QuestionMatrixCell leftCell = cells[startX][j];
                        if(cell.getType() == QuestionMatrixCell.RADIO) {    
                            switch(group.getGroupType()) {
                            // Group type 1 gives each row its own radio set, and only the group's
                            // first column also gets the row label. Other group types share one
                            // radio set across the whole group.
                            case 1:
                                inputName.append(
                                        HTMLSurveyUtils.getMatrixGroupOnePerRowInputName(
                                        qNo, group.getStartx(), group.getStarty(), j 
                                        )
                                        );
	                        	if(i == group.getStartx())
	                        		aria.appendCellLabel(leftCell);
	                        	aria.appendCellLabel(aboveCell);
                                break;
                            default:
                                inputName.append(
                                        HTMLSurveyUtils.getMatrixGroupIntersectionInputName(
                                        qNo, group.getStartx(), group.getStarty() 
                                        )
                                        );
                                aria.appendCellLabel(leftCell);
                                aria.appendCellLabel(aboveCell);
                            }
                        }
                        else {
                            inputName.append(HTMLSurveyUtils.getMatrixInputName(qNo, i, j));
                            // Non-radio cells of a type 2 group call checkRankingGroup on click
                            // and get the ranking class below, which checkRankingGroups from
                            // getRankingScript selects.
                            if(group.getGroupType() == 2) {
                                onClick = new StringBuffer();
                                onClick.append("checkRankingGroup(this, true)");
                                aria.appendCellLabel(leftCell);
                                aria.appendCellLabel(aboveCell);
                            }
                        }
                    }
                    else {
	                    inputName.append(HTMLSurveyUtils.getMatrixInputName(qNo, i, j));
					} 
    	            
                    if (cell == null) {
                    	htmlCode.append("&nbsp;");
                    }
                    else {
                        if(response != null) {
                        	answer = response.getCellValue(i, j);
                        	
                        	// An invalid answer shows the required image and its message. Cells
                        	// inside the response's invalid range also get the response-level
                        	// message.
                        	if(answer != null && !answer.getValid()) {
                        		htmlCode.append("<img src=\"").append(baseUrl).append("/admin/images/req.gif\">");
                        		aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, answer.getValidationMessage()));
                        	}
                        	
                        	MatrixCellRange cellRange = response.getInvalidCells();
				            if(cellRange != null && cellRange.contains(i, j)) {
				                aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, response.getErrorMessage()));
				            }
                        }
	                    
	                    switch (cell.getType()) {
	                    case QuestionMatrixCell.LABEL: { // phrase
	                        String color = cell.getTextColor();
	                        PipingString s = cell.getLabelAsPipingString(); 
	                        if (s != null && !s.isEmpty()) {
	                            if (color != null && !color.equals("")) {
	                                htmlCode.append("<FONT color=\"").append(color).append("\">");
	                                htmlCode.append(PipingProcessor.processPiping(respInvite, s));
	                                htmlCode.append("</FONT>");
	                            } else {
	                            	htmlCode.append(PipingProcessor.processPiping(respInvite, s));
	                            }
	                        } 
	                    } break;
	                    case QuestionMatrixCell.DROPDOWN: { // dropdown
	                        Dropdown d = cell.getDropdown();
	                        // Dropdown cells delegate to appendSelectOptions and rotate items when
	                        // the question rotates answers.
	                        appendSelectOptions(d, inputName, answer, htmlCode, "matrixDropdown", q.getAnswerRotation(), respInvite, tabIndexes, aria);
	                    } break;
	                    case QuestionMatrixCell.CHECKBOX: { // checkbox
	                    	String cboxClass = "\"matrixCheckbox panelistAttributeInput";
	                        if(group != null && group.getGroupType() == 2) {
	                        	cboxClass += " ranking";
	                        }
	                        cboxClass += "\"";
	                    	htmlCode.append("<input type=checkbox ").append(getAutocompleteAttribute()).append(" class=" + cboxClass + " name=\"");
		                    htmlCode.append(inputName).append("\" ");
		                    htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
		                    htmlCode.append(aria.toString());
		                    htmlCode.append(" attrname='" + q.getAttribute("panelAttributeName") + "'");
		                    // Checkbox and radio cells are checked whenever the response has any
		                    // value for the cell.
		                    if (answer != null) {
	                            htmlCode.append(" checked");
		                    }
		                    if(onClick != null) {
		                        htmlCode.append(" onClick=\"").append(onClick).append("\"");
		                    }
		                    htmlCode.append(" " + DISABLED_PLACE_ATTRIBUTE + ">");
		                } break;
	                    case QuestionMatrixCell.RADIO: { // radio
	                    	htmlCode.append("<input type=radio ").append(getAutocompleteAttribute()).append(" ");
	                    	htmlCode.append("class=matrixRadio ");
		                    htmlCode.append("name=\"");
		                    htmlCode.append(inputName).append("\" ");
		                    htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
		                    htmlCode.append(aria.toString());
	                        if (answer != null) {
	                            htmlCode.append(" checked");
	                        }
	                        // Radio values are column_row, such as 2_5, so a shared group name
	                        // still shows which cell was chosen.
	                        htmlCode.append(" value=\"").append(i).append("_").append(j).append("\"").append(">");
	                    } break;
	                    case QuestionMatrixCell.TEXT: { // text
	                    	htmlCode.append("<input type=text ").append(getAutocompleteAttribute()).append(" ");
	                    	htmlCode.append("class='").append("matrixText panelistAttributeInput").append("' ");
	                        htmlCode.append("name=\"");
	                        htmlCode.append(inputName).append("\" ");
	                        htmlCode.append("size=").append(cell.getFieldSize());
	                        htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
	                        htmlCode.append(aria.toString());
	                        if(answer != null) {
	                            htmlCode.append(" value=\"");
	                            htmlCode.append(Util.htmlEncode(answer.getTextValue()));
	                            htmlCode.append("\"");
	                        }
	                        htmlCode.append(" attrname='" + q.getAttribute("panelAttributeName") + "'");
	                        htmlCode.append(" maxlength=255 " + DISABLED_PLACE_ATTRIBUTE + " >");                        
	                    } break;
	                    case QuestionMatrixCell.NUMERIC_INT: { // integer
	                    	// A cell with a formula is read-only both by class and by attribute.
	                    	String formula= (!Utilities.isNullOrEmpty(cell.getFormula()))?"readonly":"";
	                    	String formula_b= (!Utilities.isNullOrEmpty(cell.getFormula()))?"readonly":"";
	                    	htmlCode.append("<input id='"+"q"+qNo+"cell"+i+"_"+j+"' type=text ").append(getAutocompleteAttribute()).append(" ");
	                    	htmlCode.append("class=\""+"matrixText "+ "matrixInt "+formula+"\" ");
	                    	htmlCode.append(formula_b);
	                    	htmlCode.append(" maxlength=\"16\" name=\"");
	    	                htmlCode.append(inputName).append("\" ");
	    					htmlCode.append("size=").append(cell.getFieldSize());
	                        htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
	                        htmlCode.append(aria.toString());
	                        if(answer != null) {
	                            String txt = Util.htmlEncode(answer.getTextValue());
	                            htmlCode.append(" value=\"");
	                            // A valid answer shows the stored number unless it equals
	                            // Long.MIN_VALUE, in which case it falls back to the encoded text.
	                            // An invalid answer always shows the text as entered.
	                            if(answer.getValid()) {
	                                if(answer.getLongValue() > Long.MIN_VALUE) 
	                                    htmlCode.append(answer.getLongValue());
	                                else if(txt != null)
	                                    htmlCode.append(txt);
	                            }
	                            else {
	                                htmlCode.append(txt);
	                            }
	                            htmlCode.append("\"");
	                        }
	                        htmlCode.append(">");
	                        break;
	                    }
	                    case QuestionMatrixCell.NUMERIC_DEC: { // decimal
	                    	String formula= (!Utilities.isNullOrEmpty(cell.getFormula()))?"readonly":"";
	                    	String formula_b= (!Utilities.isNullOrEmpty(cell.getFormula()))?"readonly":"";
	                    	htmlCode.append("<input id='"+"q"+qNo+"cell"+i+"_"+j+"' type=text ").append(getAutocompleteAttribute()).append(" ");
	                    	htmlCode.append("class=\""+"matrixText matrixDec "+formula+"\" ");
	                    	htmlCode.append(formula_b);
	                    	htmlCode.append(" maxlength=\"16\" name=\"");
	    	                htmlCode.append(inputName).append("\" ");
	    					htmlCode.append("size=").append(cell.getFieldSize());
	                        htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
	                        htmlCode.append(aria.toString());
	                        if(answer != null) {
                                String txt = Util.htmlEncode(answer.getTextValue());
                                htmlCode.append(" value=\"");
                                if(answer.getValid()) {
                                    // Decimals follow the same rule, with Double.MIN_VALUE as the
                                    // value that falls back to the text.
                                    if(answer.getDoubleValue() != Double.MIN_VALUE) 
                                        htmlCode.append(answer.getDoubleValue());
                                    else if(txt != null)
                                        htmlCode.append(txt);
                                }
                                else {
                                    htmlCode.append(txt);
                                }
	                        htmlCode.append("\"");
	                        }
	                        htmlCode.append(">");
	                        break;
	                    } 
	                    case QuestionMatrixCell.IMAGE: { // logo
	                    	htmlCode.append("<IMG SRC=\"");
	                    	// Image paths that do not start with http, in any case, are taken
	                    	// relative to the base URL.
	                    	if(cell.getLabel() != null && (!cell.getLabel().toLowerCase().startsWith("http"))) {
	                    		htmlCode.append(baseUrl).append("/");
	                    	} 
	                    	htmlCode.append(cell.getLabel()).append("\">");
	                    } break;
	                    default: {
	                    	htmlCode.append("&nbsp;");                        
	                    } break;
	                    }
                    }
                    htmlCode.append("</td>");
                }
                i++;
            }
            htmlCode.append("</tr>");
            j++;
        }
            
        // When rows are hidden, a clickable row spanning all columns calls showMoreMatrixRows for
        // this question and shows the question's own label.
        if (q.getVisibleRowCount() < q.getRowCount()) {
        	htmlCode.append("<tr><td height='4'></td></tr>");
        	htmlCode.append("<tr id='showMoreMatrixRows"+qNo+"'>");
        	htmlCode.append("<td valign='middle' class='matrixCell' align='center' colspan="+q.getColumnCount()+" ");
        	htmlCode.append("onclick='showMoreMatrixRows("+qNo+")' style='cursor:pointer; padding:0px;'>");
        	String showRowsLabel = q.getShowHiddenRowsLabel();
        	htmlCode.append("&nbsp;<img src='images/expand_dark.png' style='vertical-align:middle; margin-bottom:2px;' border='0' width='12' height='12'>&nbsp;");
        	htmlCode.append("<span style='padding-left: 5px; '>"+showRowsLabel+"</span>");
	    	htmlCode.append("</td>");
	    	htmlCode.append("</tr>");
        }
        htmlCode.append("</table>");

        return htmlCode;
    }

    private static StringBuffer buildNumericQuestion(QuestionNumeric q, NumericResponse response, int qNo, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
        // Builds prefix, input and postfix cells for a numeric question. Spaces in the prefix and
        // postfix become &nbsp; so each stays on one line.
        StringBuffer inputName = new StringBuffer();
        inputName.append("q").append(qNo).append("numeric");

        StringBuffer htmlCode = new StringBuffer();
        KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;
        AriaAttributes aria = new AriaAttributes();

        htmlCode.append("<table class=numeric  border=0 cellspacing=0 cellspacing=0 >");
        htmlCode.append("<tr>");
        htmlCode.append("<td class=numericPrefix>");
        PipingString pipingStr = q.getPrefixLabelPipingString();
        if (pipingStr != null && !pipingStr.isEmpty()) {
            htmlCode.append(PipingProcessor.processPiping(respInvite, 
                    pipingStr
                    ).replaceAll(" ","&nbsp;"));
        }
        htmlCode.append("</td>");
        htmlCode.append("<td class=numericInput>");
        htmlCode.append("<input class='numericInput panelistAttributeInput' type=text ").append(getAutocompleteAttribute()).append(" name=");
        htmlCode.append(inputName);
        htmlCode.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
        htmlCode.append(" attrname='" + q.getAttribute("panelAttributeName") + "'");
        htmlCode.append(" size=");
        htmlCode.append(q.getFieldSize());
        // The aria attributes, including any validation message, are written only when a stored
        // value exists; otherwise aria-invalid is set to false.
        if (response != null && response.getNumericValue() != null) {
            String escStr = Util.htmlEncode(response.getNumericValue().getTextValue());

            ResponseValue respValue = response.getNumericValue();
            if (respValue != null && respValue.getValidationMessage() != null) {
                aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, respValue.getValidationMessage()));
            }
 
            htmlCode.append(aria.toString());
            htmlCode.append(" value=\"");
            // A valid answer is shown as Java prints the long or double, so a decimal 2 shows as
            // 2.0, unless it equals the MIN_VALUE marker. An invalid answer is shown exactly as
            // typed.
            if (response.isValid()) {
                if (q.getNumericType() == QuestionNumeric.INTEGER_TYPE) {
                    long lNum = response.getNumericValue().getLongValue();
                    if (lNum > Long.MIN_VALUE) {
                        htmlCode.append(lNum);
                    } else if (escStr != null) {
                        htmlCode.append(escStr);
                    }
                }
                else if (q.getNumericType() == QuestionNumeric.DECIMAL_TYPE) {
                    double dNum = response.getNumericValue().getDoubleValue();
                    if (dNum != Double.MIN_VALUE) {
                        htmlCode.append(dNum);
                    } else if (escStr != null) {
                        htmlCode.append(escStr);
                    }
                }
            } else {
                htmlCode.append(escStr);
            }
            htmlCode.append("\"");
        } else {
        	htmlCode.append(" aria-invalid=\"false\" ");
        }
        htmlCode.append(" ").append(DISABLED_PLACE_ATTRIBUTE).append("></td>");
        htmlCode.append("<td class=numericPostfix>");
        pipingStr = q.getPostfixLabelPipingString();
        if (pipingStr != null && !pipingStr.isEmpty()) {
            htmlCode.append(PipingProcessor.processPiping(respInvite, 
                    pipingStr
                    ).replaceAll(" ","&nbsp;"));
        }
        htmlCode.append("</td>");
        htmlCode.append("</tr></table>");

        return htmlCode;
    }

    private static void appendSelectOptions(Dropdown d, StringBuffer inputName,
            ResponseValue respValue, StringBuffer htmlCode, String className, boolean rotate, 
            RespondentInvite respInvite, KeyIdRegistry tabIndexes, AriaAttributes aria) {
        // Writes a select for an embedded or matrix dropdown, labelled by the placeholder option
        // whose id is the input name plus label. With a stored value, the placeholder is selected
        // when the value is empty, and an item is selected when its value equals the stored text.
        ArrayList items = d.getItems();
        String ariaLabelId;
        KeyIdRegistry localTabIndexes = (tabIndexes == null) ? new KeyIdRegistry() : tabIndexes;        
        ariaLabelId = inputName.toString() + "label";
        
        AriaAttributes localAria = (aria == null) ? new AriaAttributes() : aria;
        localAria.setLabelledBy(ariaLabelId);


        htmlCode.append("<select class=").append(className);
        htmlCode.append(" name=").append(inputName);
        htmlCode.append(" tabindex=\"").append( localTabIndexes.idFor(inputName.toString())).append("\" ");
        htmlCode.append(localAria.toString());
        htmlCode.append(">");

        // No value, or an empty one, falls back to appendDropdownOptions, which selects nothing.
        if(respValue == null || respValue.isEmpty()) {
            appendDropdownOptions(d, htmlCode, rotate, respInvite, ariaLabelId);
            htmlCode.append("</select>");
            return;
        }

        // Only the text form of the stored value is compared with item values.
        String respVal = respValue.getTextValue();

        int i = 0;
        int[] rotatedOrder = null;
        if(rotate) {
            rotatedOrder = Utilities.randomPermutation(items.size());
        }
        PipingString pipingString = d.getLabelPiping();
        if (pipingString != null && !Utilities.isNullOrEmpty(pipingString.toString())) {
        	htmlCode.append("<option value=\"\" id=").append(ariaLabelId).append(" ");
            if(respVal == null || respVal.equals("")) {
                htmlCode.append(" selected");
            }
            htmlCode.append(">");
            htmlCode.append(PipingProcessor.processPiping(respInvite, pipingString));
            htmlCode.append("</option>");
        }
        while (i < items.size()) {
            int itemIndex = i;
            if (rotate) {
                itemIndex = rotatedOrder[i];
            }
            DropdownItem item = (DropdownItem) items.get(itemIndex);
            htmlCode.append("<option value=\"");
            htmlCode.append(item.getValue()).append("\" ");
            if (respVal != null && respVal.equals(item.getValue())) {
                htmlCode.append(" selected");
            }
            htmlCode.append(">");
            pipingString = item.getItemNamePiping();
            htmlCode.append(PipingProcessor.processPiping(respInvite, pipingString));
            htmlCode.append("</option>");
            i++;
        }
        htmlCode.append("</select>");
    }
    
    private static void appendDropdownOptions(Dropdown d, StringBuffer html, boolean rotate, RespondentInvite respInvite, String ariaLabelId) {
        // Writes the optional placeholder option with the given id and then all items, in a fresh
        // random order when rotate is set. A null dropdown writes nothing.
        if(d == null) return;        
        ArrayList items = d.getItems();
        int i = 0;
        int[] rotatedOrder = null;
        if(rotate) {
            rotatedOrder = Utilities.randomPermutation(items.size());
        }
        PipingString pipingString = d.getLabelPiping();
        if (pipingString != null && !Utilities.isNullOrEmpty(pipingString.toString())) {
        	String labelName = PipingProcessor.processPiping(respInvite, pipingString);
        	html.append("<option value=\"\" ").append("id=").append(ariaLabelId);        
	        html.append(">").append(labelName).append("</option>");
        }
	    	        
	    while(i < items.size()) {
            int itemIndex = i;
            if (rotate) {
                itemIndex = rotatedOrder[i];
            }
            DropdownItem item = (DropdownItem) items.get(itemIndex);
            html.append("<option value=\"").append(item.getValue()).append("\">");
            html.append(PipingProcessor.processPiping(respInvite, item.getItemNamePiping())).append("</option>");
            i++;
        }
    }
    
    private static void appendMultipleButton(StringBuffer html, String type, StringBuffer inputName, boolean isChecked, String alignStr, String rb, KeyIdRegistry tabIndexes, AriaAttributes aria) {
		// Writes the button cell. Only radios get a value (the option index); checkboxes have
		// none, so a checked box submits the browser default on and its name identifies the
		// option.
		html.append("<td width=\"1%\" class=multipleButton align=");
		html.append(alignStr).append(
				"><input class='multipleButton panelistAttributeInput' ").append(getAutocompleteAttribute()).append(" type=");
		html.append(type).append(" name=")
				.append(inputName);
		html.append(" tabindex=\"").append( tabIndexes.idFor(inputName.toString())).append("\" ");
        html.append(aria.toString());
		if (isChecked) {
			html.append(" checked");
		}
		if (rb != null) {
			html.append(" value=\"").append(rb).append("\"");
		}
		html.append(" "+DISABLED_PLACE_ATTRIBUTE + "></td>");
    }
    
    private static void appendOptionImage(StringBuffer html, QuestionMultipleOption option, String baseUrl)
    {
        // A blank image writes nothing, so the text cell alone fills the row.
        String image = option.getImage();
        if (image != null && !image.trim().equals("")) {
	        html.append("<td width=\"1%\" class=multipleImage><img src=\"").append(baseUrl).append("/");
	        html.append(image).append("\">")
	        .append("</td>");
        }
    }
    
    private static void appendOptionText(StringBuffer html, QuestionMultipleOption option, int qNo, ResponseValue respValue, RespondentInvite respInvite, KeyIdRegistry tabIndexes) {
        // Writes the piped option text into the cell whose id the option's button is labelled by.
        String optionText = PipingProcessor.processPiping(respInvite, option.getPipingText());        
        html.append("<td width=\"99%\" class=multipleText id=" + option.getDataVarLabel() + ">");
        if (option.getHasField()) {
            int textLength = optionText.length();
            // Cut the trailing text field tag from the option text
        	if(optionText.indexOf("<<#TXT")!=-1) {
        		optionText = optionText.substring(0, textLength-11);
        	}
            html.append(Util.escapeHtmlTags(optionText));
            StringBuilder sb = new StringBuilder();
            sb.append("q").append(qNo).append("multiple_Other");
            // The box name carries no option index and matches getMultipleOtherInputName.
            html.append("&nbsp;<input type=text ").append(getAutocompleteAttribute()).append(" size=10 class=multipleOther name=").append(sb);
            html.append(" tabindex=\"").append( tabIndexes.idFor(sb.toString())).append("\" ");
            if (respValue != null && !respValue.isEmpty()) {
               html.append(" value=\"");
               html.append(Util.htmlEncode(
                        respValue.getTextValue()));
               html.append("\"");
            }
            html.append(" maxlength=255>");
        }
        else {
            html.append(optionText);
        }
        html.append("&nbsp;&nbsp;</td>");
    }
    
    private static void appendOptionLayout(StringBuffer html, int qNo, QuestionMultipleOption option, ResponseValue respValue, String baseUrl, RespondentInvite respInvite, KeyIdRegistry tabIndexes) {
        // Image layouts: 2 puts text then image in one row, 3 an image row above the text, 4 a
        // text row above the image, and any other value image then text.
        switch(option.getImageLayout()) {
        case 2:
            html.append("<tr>");
            appendOptionText(html, option, qNo, respValue, respInvite, tabIndexes);
            appendOptionImage(html, option, baseUrl);
            html.append("</tr>");
            break;
        case 3:
            html.append("<tr>");
            appendOptionImage(html, option, baseUrl);
            html.append("</tr><tr>");
            appendOptionText(html, option, qNo, respValue, respInvite, tabIndexes);
            html.append("</tr>");
            break;
        case 4:
            html.append("<tr>");
            appendOptionText(html, option, qNo, respValue, respInvite, tabIndexes);
            html.append("</tr><tr>");
            appendOptionImage(html, option, baseUrl);
            html.append("</tr>");
            break;
        default:
            html.append("<tr>");
            appendOptionImage(html, option, baseUrl);
            appendOptionText(html, option, qNo, respValue, respInvite, tabIndexes);
            html.append("</tr>");
            break;
        } 
    }

    private static String getAutocompleteAttribute() {
        // Reads bridalix.survey.autocomplete on every call. Only on, in any case, enables
        // autocomplete; a missing or empty property means off.
        String autoCompleteProp = SystemGlobals.getProperty("bridalix.survey.autocomplete");
        if (Utilities.isNullOrEmpty(autoCompleteProp)) {
            autoCompleteProp = "0";
        }
        boolean isAutoCompleteOn = autoCompleteProp.toLowerCase().equals("on") ? true : false;
        return isAutoCompleteOn ? "autocomplete=on" : "autocomplete=off";
    }
	
	private static StringBuffer buildQuestionText(int qNo, Question q, Response response, RespondentInvite respInvite, KeyIdRegistry localTabIndexes) {
		// Pipes the question text, converts its line breaks and replaces each <<#...#>> marker
		// with the next tag field's input. For Age <<#a#>> in <<#b#>> the output is Age, field 0,
		// in, field 1.
		int end;
		int start;
        StringBuffer htmlCode = new StringBuffer();
		KeyIdRegistry tabIndexes = (localTabIndexes == null) ? new KeyIdRegistry() : localTabIndexes;        

		String bannerString = Util.displayLineBreaks(PipingProcessor.processPiping(respInvite, q.getQuestionTextPiping()));

		// handle edit boxes
		ResponseValue answer = null;
		QuestionTagField tagfield;
        // With no tag fields the text is returned as it is, markers included.
        if (q.getTagFieldCount() == 0) {
        	htmlCode.append(bannerString);
            return htmlCode;
        }

		// The non-greedy match stops at the first #>>, so neighbouring markers are found
		// separately.
		Pattern p = Pattern.compile("<<#.+?#>>");
		Matcher m = p.matcher(bannerString);

		start = 0;
		int fieldIndex = 0;
	    while (m.find()) {
	 	    end = m.start();
	
		    Utilities.appendRange(bannerString, start, end, htmlCode);            // text between edit fields
	
			start = m.end();       
	        
	        // Markers are matched to tag fields by order, not by the text inside them.
	        tagfield = q.getTagFieldAt(fieldIndex);
	
	        if (response != null) {
	        	answer = response.getTagFieldValue(fieldIndex);
	        }
	        
			htmlCode.append(buildEssayField((new StringBuffer(getEssayInputName(qNo, fieldIndex))), tagfield, answer, q.getAnswerRotation(), respInvite, tabIndexes));
			fieldIndex++;
	    }
	    
	    Utilities.appendRange(bannerString, start, bannerString.length(), htmlCode);
        
		return htmlCode;
    }
    
    private static StringBuffer buildEssayField(StringBuffer inputName, QuestionTagField tagfield, ResponseValue answer, boolean rotate, RespondentInvite respInvite, KeyIdRegistry tabIndexes) {
        // Writes the input for one tag field according to its type. An answer carrying a
        // validation message adds it as an aria error.
        StringBuffer htmlCode = new StringBuffer();
        KeyIdRegistry localTabIndexes = (tabIndexes == null) ? new KeyIdRegistry() : tabIndexes;        
        AriaAttributes aria = new AriaAttributes();
        
        if(answer != null && answer.getValidationMessage() != null) {
            aria.appendErrorMessage(PipingProcessor.processPiping(respInvite, answer.getValidationMessage()));
        }
        
        Dropdown d;
        switch (tagfield.getTagFieldType()) {
        case QuestionTagField.DROPDOWN: // dropdown
	        d = tagfield.getDropdownOptions();
	        appendSelectOptions(d, inputName, answer, htmlCode, "essayDropdown", rotate, respInvite, localTabIndexes, aria);
            break;
        case QuestionTagField.CHECKBOX: // checkbox
        	htmlCode.append("<input type=checkbox ").append(getAutocompleteAttribute()).append(" class=essayCheckbox name=\"");
            htmlCode.append(inputName).append("\"");
            htmlCode.append(" tabindex=\"").append( localTabIndexes.idFor(inputName.toString())).append("\" ");
            htmlCode.append(aria.toString());
            // A checkbox is checked whenever an answer exists.
            if (answer != null) {
                htmlCode.append(" checked");
            }
            htmlCode.append(" maxlength=255>");
            break;
        case QuestionTagField.TEXT: // text
        	htmlCode.append("<input type=text ").append(getAutocompleteAttribute()).append(" class=essayText name=\"").append(inputName);
            htmlCode.append("\"");
            htmlCode.append(" tabindex=\"").append( localTabIndexes.idFor(inputName.toString())).append("\" ");
            htmlCode.append(aria.toString());
            htmlCode.append(" size=").append(tagfield.getFieldSize());
			if (answer != null && answer.getTextValue() != null) {
				htmlCode.append(" value=\"").append(Util.htmlEncode(answer.getTextValue())).append("\"");
            }
            htmlCode.append(" maxlength='255'>");
            break;
        case QuestionTagField.NUMERIC_INT: // integer
        	htmlCode.append("<input type=text ").append(getAutocompleteAttribute()).append(" class=essayText name=\""); 
            htmlCode.append(inputName).append("\"");
            htmlCode.append(" tabindex=\"").append( localTabIndexes.idFor(inputName.toString())).append("\" ");
            htmlCode.append(aria.toString());
            htmlCode.append(" size=").append(tagfield.getFieldSize());   
            if (answer != null) {
                String escStr = Util.htmlEncode(answer.getTextValue());
                // A valid integer shows the stored long unless it is Long.MIN_VALUE; it then falls
                // back to the encoded text, and to an empty value if that is null. Invalid input
                // is shown as entered.
                if(answer.getValid()) {
                    long longNum = answer.getLongValue();
                    if(longNum > Long.MIN_VALUE)
                        htmlCode.append(" value=\"").append(longNum).append("\"");
                    else if (escStr != null)
                        htmlCode.append(" value=\"").append(escStr).append("\""); 
                    else
                        htmlCode.append(" value=\"\"");
                }
                else {
                    htmlCode.append(" value=\"").append(escStr).append("\"");
                }
            }
            htmlCode.append(">");
            break;
        case QuestionTagField.NUMERIC_DEC: // decimal
        	htmlCode.append("<input type=text ").append(getAutocompleteAttribute()).append(" class=essayText name=\""); 
            htmlCode.append(inputName).append("\"");
            htmlCode.append(" tabindex=\"").append( localTabIndexes.idFor(inputName.toString())).append("\" ");
            htmlCode.append(aria.toString());
            htmlCode.append(" size=").append(tagfield.getFieldSize());
            if (answer != null) {
                String escStr = Util.htmlEncode(answer.getTextValue());
                if(answer.getValid()) {
                    double dblNum = answer.getDoubleValue();
                    if(dblNum != Double.MIN_VALUE)
                        htmlCode.append(" value=\"").append(dblNum).append("\"");
                    else if (escStr != null)
                        htmlCode.append(" value=\"").append(escStr).append("\""); 
                    else
                        htmlCode.append(" value=\"\"");
                }
                else {
                    htmlCode.append(" value=\"").append(escStr).append("\"");
                }
            }
            htmlCode.append(">");
            break;
        default:
            break;
        }
        return htmlCode;
    }
    
	private static void appendQuestionNumber(SurveyProxy s, Question q, int qNr, StringBuffer html, boolean horizontal, String css) {
	    // Opens the question text cell. Mode 1 shows no number and gives the text 60% (horizontal)
	    // or 100%. Other modes add a 2% number cell holding the display number with a dot (mode 2)
	    // or the question's own number (mode 3), leaving 59% or 98% for the text. The text cell is
	    // left open for the caller.
	    if(s.getDisplayQuestionNumber() == 1) {
			html.append("<td valign=top width=\"");
			if(horizontal) 
			    html.append("60%");
			else
			    html.append("100%");
			html.append("\"");
			html.append(" class=").append(css).append(">");
		}
		else {
			html.append("<td width=\"2%\" valign=top");
			html.append(" class=questionNo>");
    		if(s.getDisplayQuestionNumber() == 2) {
				html.append(qNr);
				html.append(".&nbsp;");
			}
			else if(s.getDisplayQuestionNumber() == 3) {
			    String questionNo = q.getDisplayNo();
			    if(questionNo == null) 
			        questionNo = "";
				html.append(questionNo);
			}
			html.append("</td>");

			html.append("<td valign=top width=\"");
			if(horizontal) 
			    html.append("59%");
			else
			    html.append("98%");
			html.append("\" class=").append(css).append(">");
		}		
	}

	public static String getPreQuestionId(int qNr) {
		// Grows the shared list in blocks of at least 100. From empty, qNr 5 fills pre_q1 to
		// pre_q100 and returns pre_q5; with 100 entries, qNr 250 adds pre_q101 to pre_q250. qNr
		// must be at least 1, since index qNr-1 is read.
		if(preQuestionIds.size() < qNr) {
			int startSize = preQuestionIds.size();
			for(int i=startSize; i < Math.max(startSize+100, qNr); i++) {
				preQuestionIds.add(PRE_QUESTION_PREFIX + (i+1));
			}
		}
		
		return (String)preQuestionIds.get(qNr-1);
	}
	
	public static String getPreQuestionInputId(int qNr) {
		// Same caching; each entry is the pre-question id plus _intxt, and filling this list may
		// also grow preQuestionIds.
		if(preQuestionInputIds.size() < qNr) {
			int startSize = preQuestionInputIds.size();
			
			for(int i=startSize; i < Math.max(startSize+100, qNr); i++) {
				preQuestionInputIds.add(HTMLSurveyUtils.getPreQuestionId(i+1) + INPUT_ID_SUFFIX);
			}
		}
		
		return (String)preQuestionInputIds.get(qNr-1);
	}
	
	public static String getPreQuestionFreeTextId(int qNr) {
		// Same caching with the _ftxt suffix, so question 3 gets pre_q3_ftxt.
		if(preQuestionFreeTextIds.size() < qNr) {
			int startSize = preQuestionFreeTextIds.size();
			
			for(int i=startSize; i < Math.max(startSize+100, qNr); i++) {
				preQuestionFreeTextIds.add(HTMLSurveyUtils.getPreQuestionId(i + 1) + FREE_TEXT_ID_SUFFIX);
			}
		}
		
		return (String)preQuestionFreeTextIds.get(qNr-1);
	}

	// Encodes a value for use inside a quoted JavaScript string in an inline script block.
	private static String escapeJavaScriptString(String value) {
		// Null is returned unchanged.
		if (value == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '/' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site and the cast is erased, so any
		// Throwable leaves without a throws clause. The RuntimeException return type only lets
		// callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
	
}
