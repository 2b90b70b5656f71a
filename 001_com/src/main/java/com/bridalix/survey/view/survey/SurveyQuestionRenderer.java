/*
 * Builds the HTML and script fragments that a survey page needs to show one question, plus the
 * page head, header and footer blocks, a progress bar, cookies and redirect URL substitution.
 * buildQuestionHtml is the hub: it loads any stored response, writes the question number and text,
 * dispatches on the question type to the rating, numeric, multiple-choice, matrix or dropdown
 * builder, and then adds the free-text comment block. The build*Id helpers produce the element ids
 * that both the rendered inputs and the validation script from appendOptions refer to, so the two
 * sides must change together. Piped text is always resolved through PipingStringResolver against
 * the RespondentInvite handed down every call. Static caches behind the line-name helpers are
 * shared by all callers.
 */
package com.bridalix.survey.view.survey;

import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.RespondentInvite;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.LookupCache;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.PipingString;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.ValidatorMatrix;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ResponseException;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.report.ReportDefinition;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A utility class to help display a survey question.
 * 
 */
public class SurveyQuestionRenderer {
    public static final String questionPrefix = "pre_q";
    
    private static final String postfixText = "_intxt";
    
    private static final String postfixOneLine = "_ftxt";
    
    /**
     * Logger under a fixed name; in this class it only records, at debug level, the cookies
     * written by setCookieWithAge.
     */
    protected static Logger logger = Logger.getLogger(I.I_2.I(437538));
    
    /**
     * Public and mutable: buildPipedHtml reads it at call time and appends it to every footer when
     * SystemGlobals.getEdition() returns 0.
     */
    public static String paginationFooter = I.I_2.I(437590);
            
    /**
     * Upper bound, in characters, for a cookie value: 3 * 1024 = 3072. setCookieWithAge rejects a
     * longer value outright instead of truncating it.
     */
    private static final int maxCookieLength = 3 * 1024;
    
    private static final String groupKey = "group";
    private static final String rotationOnKey = "rotationOn";
    static final String disabledPlace = "place=\"for_disabled\"";
    
    /**
     * Lazily grown cache for lineName; entry k holds the name for line k + 1, and entries are only
     * ever appended, never removed. The two lists below follow the same rule for the suffixed
     * variants.
     */
    private static ArrayList lineNames = new ArrayList();
    private static ArrayList suffixedLineNames = new ArrayList();
    private static ArrayList altSuffixedLineNames = new ArrayList();
    
    private static final String surveyIdPlaceholder = "[sId]";
    private static final String respondentIdPlaceholder = "[rId]";

    /**
     * Renders one question with the same index used for the elements and for the displayed number.
     * Two fixed strings become the post value used by the upload part and the extra style of the
     * text cell. forCheck is false, so hidden questions keep their hidden marker.
     */
    public static StringBuffer renderQuestion(SurveyProxy s, Respondent resp,
            String contextPath, int qIndex, StringBuffer errorMsg,
            RespondentInvite survClock) throws errors.SurveyException, SurveyException {
        return buildQuestionHtml(s, resp, contextPath, qIndex, qIndex, errorMsg, I.I_2.I(466591),
                I.I_2.I(185229), survClock, false);
    }
    
    /**
     * Id of the tagIndex-th inline tag field of question index: the shared prefix, the index, a
     * fixed separator and the tag index. buildQuestionText writes it on the controls, and
     * appendOptions uses it for validator targets, so both produce identical ids for the same
     * field.
     */
    public static String buildIdRange(int index, int tagIndex) {
        return I.I_2.I(3028) + index + I.I_2.I(466584) + tagIndex;
    }
    
    /**
     * Same prefix + index + suffix that buildRatingHtml builds inline for its inputs; the rating
     * validator in appendOptions reaches those inputs through this method.
     */
    public static String buildPageId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(183098); 
    }
    
    /**
     * The id of buildElementId(pageIndex), extended by a fixed separator and index.
     */
    public static String buildCellId(int pageIndex, int index) {
        return I.I_2.I(3028) + pageIndex + I.I_2.I(182788) 
            + I.I_2.I(459859) + index;
    }
    
    /**
     * Same prefix + index + suffix that buildMultipleChoiceHtml writes inline as the shared input
     * name in single-choice mode.
     */
    public static String buildElementId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(182788); 
    }
    
    /**
     * The element id followed by one more fixed suffix.
     */
    public static String buildRowId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(182788) + I.I_2.I(466577);
    }
        
    /**
     * Matches the id buildNumericHtml gives its input. Numeric validators that target the whole
     * question call this method, so the two must stay identical.
     */
    public static String buildLabelId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(182930); 
    } 
        
    /**
     * Matches the id of the select written by buildDropdownHtml; the dropdown validators in
     * appendOptions target it.
     */
    public static String buildGroupId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(182533);
    } 
       
    /**
     * Id of one matrix cell: prefix, qIndex, a cell suffix, then row and column, each after the
     * same separator used in buildCellId. For qIndex 2, row 1, column 3 the parts are prefix, 2,
     * suffix, separator, 1, separator, 3. buildMatrixHtml passes its own loop variables in this
     * order, and validators pass targetIndex1 and targetIndex2.
     */
    public static String buildMatrixCellId(int qIndex, int row, int column) {
        return I.I_2.I(3028) + qIndex + I.I_2.I(182494)
            + I.I_2.I(459859) + row + I.I_2.I(459859) + column;
    }
    
    /**
     * Id for a matrix group anchored at its start cell; it differs from buildMatrixCellId in its
     * fixed suffix. buildMatrixHtml and the matrix validators both call it with group.getStartx()
     * and group.getStarty().
     */
    public static String buildMatrixRangeId(int qIndex, int row,
            int column) {
        return I.I_2.I(3028) + qIndex + I.I_2.I(466563)
            + row + I.I_2.I(459859) + column;
    }
    
    /**
     * The form of buildMatrixRangeId with endColumn appended after one more separator.
     * buildMatrixHtml uses it for type 4 cells in type 1 groups and passes the current col as
     * endColumn.
     */
    public static String buildMatrixSpanId(int qIndex, int row, int startColumn, 
            int endColumn) {
        return I.I_2.I(3028) + qIndex + I.I_2.I(466563)
            + row + I.I_2.I(459859) + startColumn + I.I_2.I(459859) + endColumn;
    }

    /**
     * Id of the free-text comment field and the target of text validator types 1 and 5.
     * buildCommentHtml writes it on both the single-line and the multi-line form.
     */
    public static String buildDivId(int index) {
        return I.I_2.I(3028) + index + I.I_2.I(466553);
    }
    
    /**
     * Writes either a reference to the survey's CSS URL or an inline style block into html. With
     * isDebug set, a URL that starts with neither of two fixed prefixes is made absolute by
     * prefixing the base URL and a separator. A null or empty URL selects the inline block, built
     * from the survey's colour, image, font and title getters. Each optional value is written only
     * when non-empty, while fonts and font sizes are always written.
     */
    public static void appendQuestionText(SurveyProxy s, StringBuffer html, boolean isDebug) {
        String hText = s.getCSS_URL();
        if (isDebug && hText != null) {
            hText = !hText.startsWith(I.I_2.I(439705)) && !hText.startsWith(I.I_2.I(3197))
                    ? SystemGlobals.getBaseUrlOrDefault() + I.I_2.I(399102) + hText : hText;
        }
        if (hText == null || hText.equals("")) {
            html.append(I.I_2.I(466404));
            html.append(I.I_2.I(466417));
            String surveyName = s.getBgColor();
            if (surveyName != null && !surveyName.equals("")) {
                html.append(I.I_2.I(466424) + surveyName + I.I_2.I(92835));
            }
            String description = s.getBgImage();
            if (description != null && !description.equals("")) {
                html.append(I.I_2.I(466447) + description + I.I_2.I(395375));
            }
            String endMsg = s.getFontColor();
            if (endMsg != null && !endMsg.equals("")) {
                html.append(I.I_2.I(466474) + endMsg + I.I_2.I(92835));
            }

            html.append(I.I_2.I(466486) + s.getFont() + I.I_2.I(92835));
            html.append(I.I_2.I(466504) + s.getFontSize() + I.I_2.I(466520));
            html.append(I.I_2.I(453956));
            html.append(I.I_2.I(466524));
            // The value from getFontColor is emitted again for the second style rule, so both
            // rules share that colour.
            if (endMsg != null && !endMsg.equals("")) {
                html.append(I.I_2.I(466474) + endMsg + I.I_2.I(92835));                    
            }
            html.append(I.I_2.I(466486) + s.getFont() + I.I_2.I(92835));
            html.append(I.I_2.I(466504) + s.getFontSize() + I.I_2.I(466520));
            html.append(I.I_2.I(453956));
            html.append(I.I_2.I(466529));
            // The third rule takes getTitleColor, getTitleFont and getTitleFontSize instead of the
            // body font values.
            String returnSurveyName = s.getTitleColor();
            if (returnSurveyName != null && !returnSurveyName.equals("")) {
                html.append(I.I_2.I(466474) + returnSurveyName + I.I_2.I(92835));
            }
            html.append(I.I_2.I(466486) + s.getTitleFont() + I.I_2.I(92835));
            html.append(I.I_2.I(466504) + s.getTitleFontSize() + I.I_2.I(466520));
            html.append(I.I_2.I(453956));                
            html.append(I.I_2.I(466540));
        } else {
            // A usable URL replaces the whole inline block with a single reference to it.
            html.append(I.I_2.I(466351) + hText + I.I_2.I(466385));
        }       
    }   
                
    protected static StringBuffer buildQuestionHeader(SurveyProxy s, int pageNo, int totalPages,
            String replyId) {

        StringBuffer html = new StringBuffer(I.I_2.I(466183));
        html.append(I.I_2.I(466216));
        html.append(I.I_2.I(466275));

        html.append(I.I_2.I(466317));
        html.append(I.I_2.I(466345));

        html.append(I.I_2.I(466180));

        return html;
    }
         
    protected static StringBuffer buildLoadingHeader() {
        StringBuffer html = new StringBuffer(I.I_2.I(466027));
        html.append(I.I_2.I(466063));
        
        html.append(I.I_2.I(466137));
        html.append(I.I_2.I(466180));
        
        return html;
    }
    
    /**
     * Returns the page opening. Without a custom HTML file it builds the head itself: an optional
     * global property, the window title resolved through piping and HTML-encoded (empty when there
     * is none), the cluster IP marker, then the logo link, the styles and the logo image. With a
     * custom HTML file, the survey's before-tag replaces all of that.
     */
    protected static String buildPageHtml(SurveyProxy s, String contextPath, boolean preview, RespondentInvite survClock) {
        StringBuffer html = new StringBuffer();
        
        if (s.getHtmlFile() == null || s.getHtmlFile().equals("")) {
            // The property is fetched twice and appended only when it is set.
            if (SystemGlobals.getProperty(I.I_2.I(465655)) != null) {
                html.append(SystemGlobals.getProperty(I.I_2.I(465655)));
            }
            html.append(I.I_2.I(465683));
            PipingString sName = s.getSurveyTexts().getWindowTitleString();
            html.append(Util.htmlEncode(sName == null ? "" : PipingStringResolver
                    .resolvePiping(survClock, sName)));
            html.append(Util.getClusterIPIfEnabled());
            html.append(I.I_2.I(440363));
            html.append(I.I_2.I(465703));
            
            String logoUrl = s.getAttribute(I.I_2.I(195886));
            
            // The logo link is written only when both the logo URL and the link attribute are
            // non-empty and the link parses as a java.net.URL. The parsed URL's string form, not
            // the raw attribute, goes into the markup.
            if (!Utilities.isNullOrEmpty(logoUrl)) {
                String logoLink = s.getAttribute(I.I_2.I(195912));
                if (!Utilities.isNullOrEmpty(logoLink)) {
                    try {
                        URL u = new URL(logoLink);
                        html.append(I.I_2.I(465824)).append(u).append(I.I_2.I(465837));
                    } catch (MalformedURLException ex) {
                        // the URL is malformed; the output is produced without the logo link
                    }    
                }   
            }            
            
            // isDebug is false here, so a relative CSS URL is used exactly as stored.
            appendQuestionText(s, html, false);   
            html.append(I.I_2.I(440372));
            html.append(I.I_2.I(465873));
            // The logo image does not depend on the link: a logo URL with an empty or malformed
            // link still shows the image.
            if (!Utilities.isNullOrEmpty(logoUrl)) {
                html.append(I.I_2.I(465880)).append(
                        logoUrl).append(I.I_2.I(333343));
            }
            html.append(I.I_2.I(465900));
        } else {
            // Custom-HTML surveys supply their own page start, and nothing else is added in this
            // branch.
            html.append(s.getBeforeSurveyTag());
        }
        
        return html.toString();
    }
    
    /**
     * Generates HTML for the loading overlay screen.
     */
    protected static void appendLoadingOverlay(StringBuffer out, SurveyProxy s,
            RespondentInvite survClock, String contextPath, boolean preview)
            throws SurveyException {
        // Type 2 selects the footer piping. buildPipedText renders it even when it resolves empty,
        // so the pagination footer can still appear above the overlay.
        out.append(buildPipedText(s, 2, survClock));
        
        out.append(I.I_2.I(465599));

        out.append(I.I_2.I(167186));        
        out.append(I.I_2.I(465607));

        // The overlay div is positioned at all four edges of its container with a grey background.
        // Its loader image path is relative to the page URL.
        out.append("<div id='op_loading' style='width: 100%; height: 100%; margin: 0px; font-size: 50px; text-align: left; background-color: #ddd; position: absolute; top: 0; right: 0; bottom: 0; left: 0;'><img style='display: block; margin-left: auto; margin-right: auto; vertical-align: middle; position:relative; top: 30%;' src='images/loader.gif' /></div>");
        
        // Mirrors buildPageHtml: a custom HTML file gets its after-tag, otherwise a fixed closing
        // is written.
        if (s.getHtmlFile() != null && !s.getHtmlFile().equals("")) {
            out.append(s.getAfterSurveyTag());
        } else {
            out.append(I.I_2.I(453726));
        }
    }

    /**
     * Wraps a message in fixed markup. The message passes through Utilities.localize together with
     * a fixed string and is then HTML-encoded, so any markup in it is shown as text.
     */
    protected static String wrapMessage(String message) {
        StringBuffer html = new StringBuffer();
        html.append(I.I_2.I(465341));
        
        html.append(I.I_2.I(465454)).append(Util.htmlEncode(Utilities.localize(I.I_2.I(465551), message))).append(I.I_2.I(465571));
        
        html.append(I.I_2.I(167186));        
        return html.toString();
    }   
    
    /**
     * Picks a piping by type code: 1 header, 3 tablet header, 5 mobile header, 2 footer. Any other
     * code leaves hcs null, and that null is what gets resolved. A blank result yields an empty
     * string, except for the footer, which always goes through buildPipedHtml so the pagination
     * footer can be added.
     */
    protected static String buildPipedText(SurveyProxy s, int type, RespondentInvite survClock) throws SurveyException {
        PipingString hcs = null;
        if (type == 1) {
            hcs = s.getHeaderPiping();
        } else if (type == 3) {
            hcs = s.getTabletHeaderPiping();            
        } else if (type == 5) {
            hcs = s.getMobileHeaderPiping();
        } else if (type == 2) {
            hcs = s.getFooterPiping();
        }    
        String txt = PipingStringResolver.resolvePiping(survClock, hcs);      
        if (Utilities.isNullOrEmpty(txt) && type != 2) {
            return "";
        } else {
            return buildPipedHtml(txt, type, s.getFormWidth());
        }
    }
    
    /**
     * Report pages reuse the same wrapper: type 1 shows the report name and every other type shows
     * the subtitle. Passing 2 therefore gets the footer treatment in buildPipedHtml, including the
     * pagination footer in edition 0.
     */
    protected static String buildReportPipedText(SurveyProxy s, ReportDefinition rDefinition,
            int type, RespondentInvite survClock) throws SurveyException {     
        if (type == 1) {
            return buildPipedHtml(rDefinition.getReportName(), type, s.getFormWidth());            
        } else {
            return buildPipedHtml(rDefinition.getSubtitle(), type, s.getFormWidth());
        }
    }
    
    /**
     * Wraps text in a block whose class and id depend on type. bgType, which callers fill from
     * getFormWidth, is written between two fixed strings. Types other than 1, 3 and 5 are treated
     * as footer. In edition 0 the paginationFooter is added, joined to non-empty text by a fixed
     * separator, and empty text becomes the footer alone. In other editions non-empty text gets
     * the separator with nothing after it.
     */
    private static String buildPipedHtml(String pipedText, int type, int bgType) throws SurveyException {
        String bgClass = "";
        String bgImage = "";
                
        try {    
            String classParam;
            String idParam;

            if (type == 1) {
                classParam = I.I_2.I(465136);
                idParam = I.I_2.I(109872);
            } else if (type == 3) {
                classParam = I.I_2.I(465157);
                idParam = I.I_2.I(109879);
            } else if (type == 5) {
                classParam = I.I_2.I(465177);
                idParam = I.I_2.I(109892);
            } else {
                String footer;
                if (SystemGlobals.getEdition() == 0) {
                    footer = paginationFooter;
                } else {
                    footer = "";
                }
                if (!Utilities.isNullOrEmpty(pipedText)) {
                    pipedText = pipedText + I.I_2.I(94164) + footer;
                } else {
                    pipedText = footer;
                }
                classParam = I.I_2.I(109905);
                idParam = I.I_2.I(109905);
            }
            StringBuffer html = new StringBuffer();
            html.append(I.I_2.I(465197))
                .append(classParam)
                .append(I.I_2.I(465212))
                .append(idParam)
                .append(I.I_2.I(465219) + bgType + I.I_2.I(465251))
                .append(I.I_2.I(3211));
            html.append(I.I_2.I(453096));                  
            // Util.displayLineBreaks is applied to the combined text, so the pagination footer
            // goes through the same conversion as the piped text.
            html.append(Util.displayLineBreaks(pipedText));
            html.append(I.I_2.I(465288));
            return html.toString();
        } catch (Exception e) {
            Utilities.logError(null, e, I.I_2.I(465307));
            throw new SurveyException(e.getMessage(), I.I_2.I(444234)); 
        }
    }
    
    /**
     * Localizes value with the request locale in Locale.toString form, for example en_US. Under
     * the servlet API, getLocale follows the Accept-Language header or falls back to the server
     * default.
     */
    protected static String appendLocale(HttpServletRequest req, String value) {
        String l = req.getLocale().toString();
        value = Utilities.localize(value, l);
        return value;
    }    
    
    /**
     * Draws 20 equal cells of width 100 / 20 = 5: the first percentage / 5 cells get the filled
     * style and the rest the empty style. For question 3 of 10, percentage = 30, so 6 cells are
     * filled and 14 left empty. Integer division rounds down, so 99% fills 19 cells.
     * totalQuestions must be non-zero, or the division throws ArithmeticException. Layout 1 adds
     * the percentage, layout 2 the current and total counts, and other layouts add no caption.
     */
    protected static String buildProgressBar(int currentQuestion,
            int totalQuestions, int layout) {
        int minimum = 20;
        int width = 100 / minimum;
        int percentage = currentQuestion * 100 / totalQuestions;

        int kilows = percentage / width;
        StringBuffer html = new StringBuffer();
        html.append(I.I_2.I(464677));
        html.append(I.I_2.I(464773));
        // When currentQuestion exceeds totalQuestions, kilows passes 20; every cell is then filled
        // and the second loop writes none.
        for (int i = 0; i < kilows; i++) {
            html.append(I.I_2.I(464859));
            html.append(width).append(I.I_2.I(464920));
        }

        for (int i = kilows; i < minimum; i++) {
            html.append(I.I_2.I(464929));
            html.append(width).append(I.I_2.I(464920));
        }
        html.append(I.I_2.I(462326));

        if (layout == 1) {
            html.append(I.I_2.I(464991))
                    .append(percentage).append(I.I_2.I(398558)).append(I.I_2.I(167309));
        } else if (layout == 2) {
            html.append(I.I_2.I(465054)).append(
                    currentQuestion).append(I.I_2.I(399102)).append(totalQuestions)
                    .append(I.I_2.I(465123));
        }
        html.append(I.I_2.I(167315));
        return html.toString();
    }
       
    /**
     * Finds a survey by id or by name.
     */
    protected static SurveyProxy loadQuestion(String orig_ids, String useLanguageId)
            throws SurveyException {
        boolean byName = false;
        long id;
        try {
            id = Long.parseLong(orig_ids);
        } catch (Exception e) {
            id = LookupCache.findId(orig_ids);
            if (id <= 0L) {
                return null;
            }
            byName = true;
        }
        SurveyProxy s;
        try {
            if (useLanguageId == null) {
                s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id);
            } else {
                s = SurveyManager2.getSurveyForLanguage(SystemGlobals.getSystemUser(), id, useLanguageId);
                if (s == null)
                    s = SurveyManager2.getSurvey(SystemGlobals.getSystemUser(), id);
            }
        } catch (PersistenceException ae) {
            // Persistence failures are logged together with the id and surface as a
            // SurveyException built from fixed texts.
            Utilities.logError(null, ae, I.I_2.I(352348) + id);
            throw new SurveyException(I.I_2.I(464631), I.I_2.I(271852));
        }
        String surveyType = s.getCustomId();
        if (!byName && surveyType != null && !surveyType.equals("")) {
            return null;
        }
        return s;
    }     
    
    /**
     * Stores a cookie for 30 days.
     */
    protected static void setCookie(HttpServletResponse res,
            String cookieName, String value) throws IOException {
        // 30 days
        setCookieWithAge(res, cookieName, value, 30 * 24 * 3600);
    }        

    /**
     * Writes cookieName with the given max age in seconds; setCookie passes 30 * 24 * 3600 =
     * 2592000. A null value becomes empty. A value longer than maxCookieLength (3072) throws
     * IllegalArgumentException naming the cookie and its length, and nothing is added to the
     * response. The path is always the same fixed string, and the full value is logged at debug
     * level.
     */
    protected static void setCookieWithAge(HttpServletResponse res,
            String cookieName, String value, int age) throws IOException {
        if (null == value) value = "";
        if (value.length() > maxCookieLength) {
            throw new IllegalArgumentException(I.I_2.I(464566)
                    + cookieName + I.I_2.I(464602) + value.length());
        }
        Cookie cookie = new Cookie(cookieName, value);
        cookie.setMaxAge(age);
        cookie.setPath(I.I_2.I(399102));
        res.addCookie(cookie);
        logger.debug(I.I_2.I(464617) + cookieName + I.I_2.I(2766) + value);
        
    }

    /**
     * Returns the value of the first request cookie whose name equals name exactly
     * (case-sensitive), or null when the request has no cookies, the name is null or empty, or
     * nothing matches.
     */
    protected static String getCookieValue(HttpServletRequest req,
            String name) {
        // If no cookies exist
        Cookie[] c = req.getCookies();
        if (c == null || name == null || name.length() == 0) {
            return null;
        }
        // Scan through cookies
        for (int i = 0; i < c.length; i++) {
            Cookie cookie = c[i];
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        // Not found
        return null;
    }  
    
    /**
     * Resolves the survey's redirect address piping for this respondent; the result is unencoded
     * text, and resolveUrl can then expand it.
     */
    protected static String buildBackgroundText(SurveyProxy s, RespondentInvite survClock) {
        return PipingStringResolver.resolvePiping(survClock, s.getRedirectAddressPiping());
    }
    
    /**
     * Expands a redirect URL template. Two fixed placeholders are replaced everywhere by sid and
     * rid. The result must parse as a java.net.URL; otherwise the error is logged and null is
     * returned. Query values starting with a fixed marker are treated as keys into cookies. The
     * separator plus that value is replaced by the separator plus the mapped value, or by the
     * separator alone when the key is absent, which leaves the parameter empty. A null or empty
     * template returns null.
     */
    protected static String resolveUrl(String url, HashMap cookies, String sid, long rid) {
        if (Utilities.isNullOrEmpty(url)) {
            return null;
        }
        
        // String.replace substitutes every occurrence, so a placeholder used twice is filled
        // twice.
        String resolvedUrl = url.replace(I.I_2.I(464503), sid)
                                .replace(I.I_2.I(464509), "" + rid);
                
        try {
            URL urlInstance = new URL(resolvedUrl);
            String queryParams = urlInstance.getQuery();
            if (Utilities.isNullOrEmpty(queryParams)) {
                return resolvedUrl;
            }
            // The query is split into pairs and each pair into name and value by fixed separators.
            // A pair without a value part is skipped.
            String[] queryNameArray = queryParams.split(I.I_2.I(443141));
            for (int i = 0; i < queryNameArray.length; i++) {
                String[] queryNameValuePair = queryNameArray[i].split(I.I_2.I(413910));
                if (queryNameValuePair.length <= 1) 
                    continue;
                if (!queryNameValuePair[1].startsWith(I.I_2.I(442278))) {
                    continue;
                }
                // The replacement acts on the whole URL string, not just this pair. If the same
                // marker value appears in several parameters, all of them change at once, and
                // later iterations then find nothing left to replace.
                if (cookies.containsKey(queryNameValuePair[1])) {
                    resolvedUrl = resolvedUrl.replace(I.I_2.I(413910) + queryNameValuePair[1], 
                            I.I_2.I(413910) + (String) cookies.get(queryNameValuePair[1]));
                } else {
                    resolvedUrl = resolvedUrl.replace(I.I_2.I(413910) + queryNameValuePair[1], 
                            I.I_2.I(413910));
                }
            }
            return resolvedUrl;
        } catch (MalformedURLException ex) {
            Utilities.logError(null, ex, I.I_2.I(464515));
        }
        return null;
    }
    
    /**
     * Resolves the respondent's message piping for this invite.
     */
    protected static String buildPipedString(Respondent r, RespondentInvite survClock) {
        return PipingStringResolver.resolvePiping(survClock, r.getMessage());
    }
    
    /**
     * Appends, for each validator of q in list order, a script fragment that checks one target and
     * shows the validator's resolved error message. Target ids come from the same build*Id helpers
     * the renderers use. A handled validator gets a fixed opener, a type-specific check, the error
     * message with every occurrence of one fixed string replaced by another, and the closing
     * strings while valid stays true. Plugin validators may also register their function body in
     * qs once per signature.
     */
    protected static void appendOptions(StringBuffer displayMsgTextBuf, 
            Question q, int qIndex, TextAccumulator qs, RespondentInvite survClock) {
        ArrayList validators = q.getValidators();
        
        for (int i = 0; i < validators.size(); i++) {
            boolean valid = true;
            Validator validator = (Validator) validators.get(i);
            // getTargetType selects the validator class: 1 numeric, 2 text, 3 multiple choice, 4
            // rating, 5 matrix, 7 dropdown, 8 plugin. Each branch casts the validator and, where
            // needed, the question to the matching subtype. An unknown target type writes no
            // opener or message but still receives the closing strings.
            switch (validator.getTargetType()) {
            case 1: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                
                ValidatorNumeric vr2 = (ValidatorNumeric) validator;
                // Default fixed string written into the numeric checks. It is switched to a second
                // fixed string whenever the target holds decimal values: numeric type 2, tag field
                // type 5 or matrix cell type 7.
                String assignment = I.I_2.I(444768);
                // Numeric validator types come in triples addressing the question's own input
                // (buildLabelId), one tag field (buildIdRange) or one matrix cell
                // (buildMatrixCellId): 1/2/3, 5/6/7, 9/10/11 and 13/14/15. Each triple has its own
                // opener, and the last two triples also carry a bound. Unknown subtypes write only
                // the opener and message.
                switch (vr2.getValidatorType()) {
                case 1:
                    if (((QuestionNumeric) q).getNumericType() == 2) {
                        assignment = I.I_2.I(3002);
                    }
                    displayMsgTextBuf.append(I.I_2.I(464010));
                    displayMsgTextBuf.append(buildLabelId(qIndex));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(463913));
                    break;
                case 2:
                    // The tag field is found by id to read its type and by position through
                    // indexOfTagField to build its element id; both lookups use the same target
                    // id.
                    if (q.getTagFieldById(vr2.getTargetId()).getTagFieldType() == 5) {
                        assignment = I.I_2.I(3002);
                    }
                    displayMsgTextBuf.append(I.I_2.I(464010));                            
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(vr2.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(463913));
                    break;
                case 3: {
                    QuestionMatrix qMatrix = (QuestionMatrix) q;
                    // The cell position comes from targetIndex1 and targetIndex2 and is passed to
                    // getCell and buildMatrixCellId in that order.
                    int row = vr2.getTargetIndex1();
                    int column = vr2.getTargetIndex2();
                    if (qMatrix.getCell(row, column).getType() == 7) {
                        assignment = I.I_2.I(3002);
                    }
                    displayMsgTextBuf.append(I.I_2.I(464010));                            
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, row, column));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(463913));
                    break;
                }
                case 5:
                    displayMsgTextBuf.append(I.I_2.I(463744));                            
                    displayMsgTextBuf.append(buildLabelId(qIndex)); 
                    displayMsgTextBuf.append(I.I_2.I(463773));                            
                    break;
                case 6:
                    displayMsgTextBuf.append(I.I_2.I(463744));                            
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(vr2.getTargetId())))
                            .append(I.I_2.I(463773));
                    break;
                case 7:
                    displayMsgTextBuf.append(I.I_2.I(463744));                            
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, vr2.getTargetIndex1(), vr2.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463773));                            
                    break;
                case 9: {
                    QuestionNumeric nq = (QuestionNumeric) q;
                    String value;
                    // The bound comes from getDoubleValue1 for decimal questions and from
                    // getLongValue1 otherwise. A decimal bound of 2.5 is written as 2.5, and an
                    // integer bound as its long value, concatenated directly into the script.
                    if (nq.getNumericType() == 2) {
                        value = "" + vr2.getDoubleValue1();
                        assignment = I.I_2.I(3002);
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464034));                            
                    displayMsgTextBuf.append(buildLabelId(qIndex));                            
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));
                    break;
                }
                case 10: {
                    String value;
                    if (q.getTagFieldById(vr2.getTargetId()).getTagFieldType() == 5) {
                        assignment = I.I_2.I(3002);
                        value = "" + vr2.getDoubleValue1();
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464034));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(vr2.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));
                    break;
                }
                case 11: {
                    QuestionMatrix qMatrix = (QuestionMatrix) q;
                    int row = vr2.getTargetIndex1();
                    int column = vr2.getTargetIndex2();
                    String value;
                    if (qMatrix.getCell(row, column).getType() == 7) {
                        assignment = I.I_2.I(3002);
                        value = "" + vr2.getDoubleValue1();
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464034));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, row, column));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));
                    break;
                }
                case 13: {
                    QuestionNumeric nq = (QuestionNumeric) q;
                    String value;
                    if (nq.getNumericType() == 2) {
                        value = "" + vr2.getDoubleValue1();
                        assignment = I.I_2.I(3002);
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464065));
                    displayMsgTextBuf.append(buildLabelId(qIndex));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));
                    break;
                }
                case 14: {
                    String value;
                    if (q.getTagFieldById(vr2.getTargetId()).getTagFieldType() == 5) {
                        assignment = I.I_2.I(3002);
                        value = "" + vr2.getDoubleValue1();
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464065));                            
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(vr2.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));                    
                    break;
                }
                case 15: {
                    QuestionMatrix qMatrix = (QuestionMatrix) q;
                    int row = vr2.getTargetIndex1();
                    int column = vr2.getTargetIndex2();
                    String value;
                    if (qMatrix.getCell(row, column).getType() == 7) {
                        assignment = I.I_2.I(3002);
                        value = "" + vr2.getDoubleValue1();
                    } else {
                        value = "" + vr2.getLongValue1();
                    }
                    displayMsgTextBuf.append(I.I_2.I(464065));                            
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, row, column));
                    displayMsgTextBuf.append(I.I_2.I(463909)).append(assignment).append(I.I_2.I(464061))
                            .append(value).append(I.I_2.I(463773));
                    break;
                }
                default:
                    break;
                }                
                // Every numeric validator, including unknown subtypes, gets the error message.
                // Piping is resolved first, then one fixed string is replaced throughout before
                // the text enters the script.
                displayMsgTextBuf.append(I.I_2.I(463945));                            
                displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, vr2.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));              
                break;
            }
                
            case 2: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                ValidatorText frule = (ValidatorText) validator;
                // Each text check pairs an opener with a target: the comment field through
                // buildDivId (1, 5), a tag field through buildIdRange, or a matrix cell through
                // buildMatrixCellId. Types 5, 6, 8, 10 and 13 add getLongValue1 after a separator.
                // Types 19 to 29 add getTextValue. The remaining handled types pass only the id.
                switch (frule.getValidatorType()) {
                case 1:
                    displayMsgTextBuf.append(I.I_2.I(463744));
                    displayMsgTextBuf.append(buildDivId(qIndex));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                case 2:
                    displayMsgTextBuf.append(I.I_2.I(463744));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                case 4:
                    displayMsgTextBuf.append(I.I_2.I(463744));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                case 5:
                    displayMsgTextBuf.append(I.I_2.I(463777));
                    displayMsgTextBuf.append(buildDivId(qIndex));
                    displayMsgTextBuf.append(I.I_2.I(333214)).append(frule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 6:
                    displayMsgTextBuf.append(I.I_2.I(463810));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(186235));
                    displayMsgTextBuf.append(frule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 8:
                    displayMsgTextBuf.append(I.I_2.I(463810));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(186235));
                    displayMsgTextBuf.append(frule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 10:
                    displayMsgTextBuf.append(I.I_2.I(463834));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(186235));
                    displayMsgTextBuf.append(frule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 13:
                    displayMsgTextBuf.append(I.I_2.I(463834));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(186235));
                    displayMsgTextBuf.append(frule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 15:
                    displayMsgTextBuf.append(I.I_2.I(463858));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                case 17:
                    displayMsgTextBuf.append(I.I_2.I(463858));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                case 19:
                    displayMsgTextBuf.append(I.I_2.I(463884));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    // getTextValue is inserted into the script as stored, between two fixed
                    // strings.
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                case 21:
                    displayMsgTextBuf.append(I.I_2.I(463884));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                case 23:
                    displayMsgTextBuf.append(I.I_2.I(463918));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                case 25:
                    displayMsgTextBuf.append(I.I_2.I(463918));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                case 27:
                    displayMsgTextBuf.append(I.I_2.I(463918));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(frule.getTargetId())));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                case 29:
                    displayMsgTextBuf.append(I.I_2.I(463918));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, frule.getTargetIndex1(), frule.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463909));
                    displayMsgTextBuf.append(frule.getTextValue()).append(I.I_2.I(463913));
                    break;
                default:
                    break;
                }
                displayMsgTextBuf.append(I.I_2.I(463945));
                displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, frule.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));                           
                break;
            }
                          
            case 3: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                ValidatorMultiple cr = (ValidatorMultiple) validator;
                switch (cr.getValidatorType()) {
                case 2: {
                    QuestionMultiple mcq = (QuestionMultiple) q;

                    // A single-select question with a required count of 1 gets a simpler check on
                    // the question index. The break only leaves the inner switch, so the error
                    // message below is still appended.
                    if (!mcq.getMultipleOn() && cr.getLongValue1() == 1L) {
                        displayMsgTextBuf.append(I.I_2.I(464092)).append(qIndex).append(I.I_2.I(464128));
                        break;
                    }
                    // The count check passes the question index, the number of options and the
                    // count from getLongValue1, each separated by the same fixed string.
                    displayMsgTextBuf.append(I.I_2.I(464140)).append(qIndex).append(I.I_2.I(186235));
                    displayMsgTextBuf.append(mcq.getOptionCount()).append(I.I_2.I(186235)).append(cr.getLongValue1()).append(I.I_2.I(463773));
                    break;
                }
                case 3: {
                    QuestionMultiple mcq = (QuestionMultiple) q;
                    displayMsgTextBuf.append(I.I_2.I(464171)).append(qIndex).append(I.I_2.I(186235));
                    displayMsgTextBuf.append(mcq.getOptionCount()).append(I.I_2.I(186235)).append(cr.getLongValue1()).append(I.I_2.I(463773));
                    break;
                }
                default:
                    break;
                }
                displayMsgTextBuf.append(I.I_2.I(463945));
                displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, cr.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));                           
                break;
            }
            case 4: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                ValidatorRating rr = (ValidatorRating) validator;
                // Only rating validator type 1 writes a check and a message. Other types still get
                // the opener and, because valid stays true, the closing strings.
                if (rr.getValidatorType() == 1) {
                    displayMsgTextBuf.append(I.I_2.I(463980));
                    displayMsgTextBuf.append(buildPageId(qIndex));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    displayMsgTextBuf.append(I.I_2.I(463945));
                    displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, rr.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));                           
                }                  
                break;
            }
            case 5: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                ValidatorMatrix mrule = (ValidatorMatrix) validator;
                // The validator addresses one group through getLongTargetIndex. The group's bounds
                // startx, endx, starty and endy and its width endx - startx + 1 become arguments;
                // startx 2 and endx 4 give a width of 3.
                QuestionMatrixGroup group = ((QuestionMatrix) q).getGroup(mrule.getLongTargetIndex());
                
                switch (mrule.getValidatorType()) {
                case 4:
                    // For validator type 4 the check depends on the group type: 1 uses the range
                    // id with starty, endy and the width; 2 passes the question index, all four
                    // bounds and the width; 3 passes only the range id; 4 passes the four bounds
                    // and getLongValue1 instead of the width.
                    switch (group.getGroupType()) {
                    case 1: {
                        String cellId = buildMatrixRangeId(qIndex, group.getStartx(), group.getStarty());
                        displayMsgTextBuf.append(I.I_2.I(464369));
                        displayMsgTextBuf.append(I.I_2.I(333343)).append(cellId).append(I.I_2.I(464061));
                        displayMsgTextBuf.append(group.getStarty()).append(I.I_2.I(186235))
                                .append(group.getEndy()).append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getEndx() - group.getStartx() + 1)
                                .append(I.I_2.I(463773));
                        break;
                    }
                    case 2:
                        displayMsgTextBuf.append(I.I_2.I(464326)).append(qIndex).append(I.I_2.I(464360))
                                .append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getStartx()).append(I.I_2.I(186235))
                                .append(group.getEndx()).append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getStarty()).append(I.I_2.I(186235))
                                .append(group.getEndy()).append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getEndx() - group.getStartx() + 1)
                                .append(I.I_2.I(463773));
                        break;
                    case 3:
                        displayMsgTextBuf.append(I.I_2.I(464291));
                        displayMsgTextBuf.append(buildMatrixRangeId(qIndex, group.getStartx(), group.getStarty()));
                        displayMsgTextBuf.append(I.I_2.I(463773));
                        break;
                    case 4:
                        displayMsgTextBuf.append(I.I_2.I(464326)).append(qIndex).append(I.I_2.I(464360))
                                .append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getStartx()).append(I.I_2.I(186235))
                                .append(group.getEndx()).append(I.I_2.I(186235));
                        displayMsgTextBuf.append(group.getStarty()).append(I.I_2.I(186235))
                                .append(group.getEndy()).append(I.I_2.I(186235));
                        displayMsgTextBuf.append(mrule.getLongValue1()).append(I.I_2.I(463773));
                        break;
                    default:
                        break;
                    }
                    break;
                // Type 5 ignores the group type and always passes the question index, the four
                // bounds and getLongValue1.
                case 5:
                    displayMsgTextBuf.append(I.I_2.I(464396)).append(qIndex).append(I.I_2.I(464360))
                            .append(I.I_2.I(186235));
                    displayMsgTextBuf.append(group.getStartx()).append(I.I_2.I(186235)).append(group.getEndx())
                            .append(I.I_2.I(186235));
                    displayMsgTextBuf.append(group.getStarty()).append(I.I_2.I(186235)).append(group.getEndy())
                            .append(I.I_2.I(186235));
                    displayMsgTextBuf.append(mrule.getLongValue1()).append(I.I_2.I(463773));
                    break;
                default:
                    break;
                }
                displayMsgTextBuf.append(I.I_2.I(463945));
                displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, mrule.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));                           
                break;
            }
            case 7: {
                displayMsgTextBuf.append(I.I_2.I(463725));
                ValidatorDropdown dr = (ValidatorDropdown) validator;
                switch (dr.getValidatorType()) {
                case 2:
                    // As with multiple choice, a single-select dropdown with count 1 gets the
                    // simpler check, and the inner break still lets the error message follow.
                    if (!((QuestionDropdown) q).getDropdown().getMultipleOn() && dr.getLongValue1() == 1L) {
                        displayMsgTextBuf.append(I.I_2.I(464202));
                        displayMsgTextBuf.append(buildGroupId(qIndex)).append(I.I_2.I(463773));
                        break;
                    }
                    displayMsgTextBuf.append(I.I_2.I(464235));
                    displayMsgTextBuf.append(buildGroupId(qIndex)).append(I.I_2.I(186235));
                    displayMsgTextBuf.append(dr.getLongValue1()).append(I.I_2.I(463773));
                    break;
                // Type 3 shares type 2's argument form (group id and count) but uses its own
                // opener.
                case 3:
                    displayMsgTextBuf.append(I.I_2.I(464263));
                    displayMsgTextBuf.append(buildGroupId(qIndex)).append(I.I_2.I(186235));
                    displayMsgTextBuf.append(dr.getLongValue1()).append(I.I_2.I(463773));
                    break;
                case 5:
                    displayMsgTextBuf.append(I.I_2.I(464202));
                    displayMsgTextBuf.append(buildIdRange(qIndex, q.indexOfTagField(dr.getTargetId())))
                            .append(I.I_2.I(463773));
                    break;
                case 6:
                    displayMsgTextBuf.append(I.I_2.I(464202));
                    displayMsgTextBuf.append(buildMatrixCellId(qIndex, dr.getTargetIndex1(), dr.getTargetIndex2()));
                    displayMsgTextBuf.append(I.I_2.I(463773));
                    break;
                default:
                    break;
                }
                displayMsgTextBuf.append(I.I_2.I(463945));
                displayMsgTextBuf.append(Utilities.replaceString(PipingStringResolver.resolvePiping(survClock, dr.getErrorMessageText()), I.I_2.I(333343), I.I_2.I(463973))).append(I.I_2.I(463977));
                break;
            }
            case 8: {
                ValidatorPlugin pr = (ValidatorPlugin) validator;
                // The plugin is looked up by the name kept in the validator's text value. When
                // none is registered under that name, valid is cleared and nothing at all is
                // written for this validator, not even the opener.
                IPluginValidator iPlugin = (IPluginValidator) PluginManager.getPlugin(pr.getTextValue());                            

                if (iPlugin != null) {
                    displayMsgTextBuf.append(I.I_2.I(463725));
                    HashMap parameters = pr.getAttributes();
                    
                    // The plugin supplies the call expression for this question index and
                    // parameters, placed between two fixed strings. Its error message is resolved
                    // as plain-text piping and, unlike the other kinds, skips the character
                    // replacement.
                    String assignment = iPlugin.getJavaScriptFunctionCall(qIndex, parameters);
                    displayMsgTextBuf.append(I.I_2.I(464430) + assignment + I.I_2.I(214637));
                    displayMsgTextBuf.append(I.I_2.I(409312));
                    displayMsgTextBuf.append(I.I_2.I(463945));
                    displayMsgTextBuf.append(PipingStringResolver.resolvePiping(survClock, PipingString.fromText(iPlugin.getErrorMessage(parameters)))).append(I.I_2.I(463977));                           
                    if (assignment != null) {
                        // The signature is the call text up to the first occurrence of a fixed
                        // delimiter, so a non-null call must contain it or substring throws. qs
                        // keeps one function body per signature, so questions sharing a plugin
                        // function emit its body only once.
                        String functionSignature = assignment.substring(0, assignment.indexOf(I.I_2.I(214635)));
                        if (!qs.contains(functionSignature)) {
                            qs.addLine(functionSignature, iPlugin.getJavaScriptFunction(qIndex, parameters));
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
            // The closing strings are added for every validator except a missing plugin, including
            // unknown target types.
            if (valid) {
                displayMsgTextBuf.append(I.I_2.I(464438));
                displayMsgTextBuf.append(I.I_2.I(464470));
                displayMsgTextBuf.append(I.I_2.I(454601));
                displayMsgTextBuf.append(I.I_2.I(454606));
            }
        }
    }
    
    /**
     * Renders one question into a fresh buffer. A stored response is loaded once and reused for
     * the inline tag fields, the type-specific input and the comment. A question layout equal to a
     * fixed value sets escape_entity, which switches several wrapper strings. prevIndex is used
     * only as the displayed number. Types 1 to 5 map to rating, numeric, multiple choice, matrix
     * and dropdown; other types get no input. A ResponseException from loading is logged and
     * rethrown as SurveyException.
     */
    protected static StringBuffer buildQuestionHtml(SurveyProxy survey, Respondent response,
            String contextPath, int qIndex, int prevIndex, StringBuffer errorMsg,
            String post, String extraStyle, RespondentInvite survClock, boolean forCheck)
            throws errors.SurveyException, SurveyException {
        Question question = survey.getQuestionAt(qIndex);
        StringBuffer html = new StringBuffer();
        
        try {
            boolean escape_entity = false;
            Response answer = null;
            // hasResponse guards loadResponse, leaving answer null for unanswered questions. Every
            // builder below treats null as having no previous input.
            if (response != null && response.hasResponse(qIndex)) {
                answer = response.loadResponse(qIndex, survey);                                         
            }
            if (question.getQuestionLayout() != null && question.getQuestionLayout().equals(I.I_2.I(167360))) {
                escape_entity = true;
            }
            String putPostFix = "";
            // The hidden suffix applies only outside a check render. A hidden question rendered
            // with forCheck therefore gets the check marker but no hidden class.
            if (question.getHiddenQuestion() && !forCheck) {
                String styleClass = I.I_2.I(463144);
                putPostFix = styleClass + I.I_2.I(463168);
            }
            String check = "";
            if (forCheck) {
                check = I.I_2.I(463190);
            }
            html.append(I.I_2.I(463214) + qIndex + putPostFix + check + I.I_2.I(463254));
            if (question.getTextBefore() != null
                    && !question.getTextBefore().equals("")) {
                if (escape_entity) {
                    html.append(I.I_2.I(463320));
                } else {
                    html.append(I.I_2.I(463367));
                }
                html.append(Util.displayLineBreaks(question.getTextBefore()));
                html.append(I.I_2.I(451205));
            }

            // Append Error message if it exists
            if (errorMsg != null) {
                if (escape_entity) {
                    html.append(I.I_2.I(463320));
                } else {
                    html.append(I.I_2.I(463367));
                }
                // errorMsg is appended as given, without encoding, inside the same wrapper used
                // for the text before the question.
                html.append(errorMsg);
                html.append(I.I_2.I(451205));
            }

            html.append(I.I_2.I(437747));

            // prevIndex, not qIndex, is passed here, so the visible number can differ from the
            // element index.
            appendQuestionNumber(survey, question, prevIndex, html, escape_entity, extraStyle);

            // The already loaded answer lets buildQuestionText refill inline tag fields; without a
            // stored response, null is passed.
            if (response != null && response.hasResponse(qIndex)) {
                html.append(buildQuestionText(qIndex, question, answer, survClock));
            } else {
                html.append(buildQuestionText(qIndex, question, null, survClock));
            }

            html.append(I.I_2.I(167309));
            if (escape_entity) {
                html.append(I.I_2.I(463414));
            } else {
                html.append(I.I_2.I(437752));
                // The wrapper before the input differs when question numbers are shown, that is,
                // for display modes other than 1.
                if (survey.getDisplayQuestionNumber() != 1) {
                    html.append(I.I_2.I(463462));
                    html.append(I.I_2.I(463501));
                } else {
                    html.append(I.I_2.I(463549));
                }
            }

            switch (question.getQuestionType()) {
            case 1:
                // Each branch casts both the question and the loaded answer to the subtype
                // matching the question type, passing null through when there is no answer.
                html.append(buildRatingHtml((QuestionRating) question, (answer == null) ? null : (RatingResponse) answer, qIndex, survClock));
                break;
            case 2:
                html.append(buildNumericHtml((QuestionNumeric) question, (answer == null) ? null : (NumericResponse) answer, qIndex, survClock));
                break;
            case 3:
                html.append(buildMultipleChoiceHtml((QuestionMultiple) question, (answer == null) ? null : (MultipleResponse) answer, qIndex, contextPath, survClock));
                break;
            case 4:
                html.append(buildMatrixHtml(survey, (QuestionMatrix) question, qIndex,
                        (answer == null) ? null : (MatrixResponse) answer, contextPath, post, survClock));
                break;
            case 5:
                html.append(buildDropdownHtml((QuestionDropdown) question, qIndex, (answer == null) ? null : (DropdownResponse) answer, survClock));
                break;
            default:
                break;
            }

            html.append(I.I_2.I(451205));

            // The comment block gets the answer so its stored free-text value can be refilled.
            if (question.isFreeTextOn()) {
                html.append(buildCommentHtml(survey, survClock, contextPath, qIndex, post,
                        question, escape_entity, answer));
            }

            if (question.getTextAfter() != null
                    && !question.getTextAfter().equals("")) {
                if (escape_entity) {
                    html.append(I.I_2.I(463598));
                } else {
                    html.append(I.I_2.I(463644));
                }
                html.append(Util.displayLineBreaks(question.getTextAfter()));
                html.append(I.I_2.I(451205));
            }
                        
            html.append(I.I_2.I(440078));
        } catch (ResponseException rex) {           
            Utilities.logError(null, rex, I.I_2.I(463690));
            throw new SurveyException(rex.getMessage(), I.I_2.I(444234));
        }
        qIndex++;
        return html;
    }

    /**
     * Renders the free-text comment block. One row gives a single-line input with max length and
     * column size; more rows give a multi-line field sized by columns and rows. Both carry
     * buildDivId(qIndex) and the question's fixed attribute and are prefilled with the encoded
     * stored free text, empty when there is none. A positive getUploadType adds an upload part
     * built from contextPath and post.
     */
    private static StringBuffer buildCommentHtml(SurveyProxy s, RespondentInvite survClock,
            String contextPath, int qIndex, String post, Question question,
            boolean escape_entity, Response answer) {
        StringBuffer html = new StringBuffer();
        String tmpDefaultItem;
        if (escape_entity) {
            html.append(I.I_2.I(437747));
            if (s.getDisplayQuestionNumber() != 1) {
                html.append(I.I_2.I(462661));
            }
            html.append(I.I_2.I(462700));
        } else {
            html.append(I.I_2.I(437747));
            if (s.getDisplayQuestionNumber() != 1) {
                html.append(I.I_2.I(462661));
            }
            html.append(I.I_2.I(462749));
        }
        int dd = question.getFreeTextRows();
        int end = question.getFreeTextColumns();

        tmpDefaultItem = "";
        // The label is tested through getFreeTextLabel but rendered from its piping form, resolved
        // for this respondent.
        if (question.getFreeTextLabel() != null) {
            html.append(PipingStringResolver.resolvePiping(survClock, question.getFreeTextLabelPiping()));
        }
        if (answer != null) {
            if (answer.getFreeTextValue() != null) {
                tmpDefaultItem = answer.getFreeTextValue().getTextValue();
            }
        }
        if (dd == 1) {
            html.append(I.I_2.I(462788));
            html.append(question.getFreeTextMaxLength());
            html.append(I.I_2.I(437991)).append(end);
            html.append(I.I_2.I(462845)).append(buildDivId(qIndex)).append(I.I_2.I(333370));
            html.append(I.I_2.I(438564)
                    + question.getAttribute(I.I_2.I(168667))
                    + I.I_2.I(333370));
            html.append(I.I_2.I(462853)).append(Util.htmlEncode(tmpDefaultItem)).append(
                    I.I_2.I(333343)).append(I.I_2.I(3211));
        } else {

            // Only the multi-line form writes a fixed separator after a non-empty label.
            if (!Utilities.isNullOrEmpty(question.getFreeTextLabel())) {
                html.append(I.I_2.I(94164));
            }
            
            html.append(I.I_2.I(462861));
            html.append(I.I_2.I(462845)).append(buildDivId(qIndex)).append(I.I_2.I(333370));
            html.append(I.I_2.I(438564) + question.getAttribute(I.I_2.I(168667)) + I.I_2.I(333370));
            html.append(I.I_2.I(462920)).append(end);
            html.append(I.I_2.I(462926)).append(dd);
            // The multi-line field gets a length limit only when the survey validation type is 2,
            // a positive max length is set and a validator of types (2, 5) exists. The single-line
            // input always carries the max length.
            if (s.getValidationType() == 2
                    && question.getFreeTextMaxLength() > 0
                    && question.getValidatorByTypes(2, 5) != null) {
                html.append(I.I_2.I(462933)).append(question.getFreeTextMaxLength())
                        .append(I.I_2.I(316618));
            }
            html.append(I.I_2.I(439386));
            html.append(Util.htmlEncode(tmpDefaultItem)).append(I.I_2.I(463006));

        }

        // The upload part repeats post in two places and ties itself to the comment field through
        // buildDivId(qIndex).
        if (question.getUploadType() > 0) {
            html.append(I.I_2.I(463018));
            html.append(contextPath).append(I.I_2.I(2014)).append(post);
            html.append(I.I_2.I(463075)).append(post).append(I.I_2.I(28013))
                    .append(buildDivId(qIndex));
            html.append(I.I_2.I(463079));
            html.append(I.I_2.I(463099)).append(contextPath).append(I.I_2.I(463119));
        } 
        html.append(I.I_2.I(451205));
        return html;
    }        
 
    
    /**
     * Renders a rating scale from getRatingStartLevel to getRatingLevel inclusive. A header row
     * shows each level's label, or the number when the label is empty. The input row holds the low
     * label, one input per level and the high label. An optional N/A column appears when getShowNA
     * is set. Every input embeds the same id, equal to buildPageId(qIndex).
     */
    private static StringBuffer buildRatingHtml(QuestionRating q,
            RatingResponse answer, int qIndex, RespondentInvite survClock) {
        StringBuffer id = new StringBuffer();
        id.append(I.I_2.I(3028)).append(qIndex).append(I.I_2.I(183098));
                
        StringBuffer html = new StringBuffer();
        html.append(I.I_2.I(462165));
        html.append(I.I_2.I(437747));
        html.append(I.I_2.I(462224));
        
        int texts = 1;
        
        for (int val = q.getRatingStartLevel(); val <= q.getRatingLevel(); val++) {
            texts = Math.max(q.getRatingLabel(val).length(), texts);
        }

        // Each level column gets an equal integer share of 100: levels 1 to 5 give 100 / 5 = 20,
        // and levels 0 to 10 give 100 / 11 = 9. The range must hold at least one level, or the
        // division throws.
        int rWidth = 100 / (q.getRatingLevel() - q.getRatingStartLevel() + 1);
        
        html.append(I.I_2.I(462252));

        for (int val = q.getRatingStartLevel(); val <= q.getRatingLevel(); val++) {
            html.append(I.I_2.I(462279) + rWidth
                   + I.I_2.I(462323)); 
                    
            String textCaption = q.getRatingLabel(val);
            html.append(!Utilities.isNullOrEmpty(textCaption) ? textCaption : val + "");

            html.append(I.I_2.I(167309));
        }

        html.append(I.I_2.I(462326));
        html.append(I.I_2.I(462224));
        // The N/A header shows the resolved N/A label only when getShowNA is set, keeping the
        // header and input rows aligned.
        if (q.getShowNA()) {
            html.append(I.I_2.I(462345)); 
            html.append(I.I_2.I(462366)); 
            html.append(PipingStringResolver.resolvePiping(survClock, q.getNALabelPipingString())); 
            html.append(I.I_2.I(167309));
        }

        html.append(I.I_2.I(437762));
        
        html.append(I.I_2.I(437747));
        html.append(I.I_2.I(462399));
         
        // The low and high labels are written only when their resolved text is non-empty, but
        // their cells are always present.
        String lowLabel = PipingStringResolver.resolvePiping(survClock, q.getMinTextPipingString());
        if (!Utilities.isNullOrEmpty(lowLabel)) {
            html.append(lowLabel);
        }
        html.append(I.I_2.I(167309));
        html.append(I.I_2.I(462252));
        
        // Without an answer every level is written with the same closing. With one, the level
        // equal to getRatingValue gets a fixed selection marker instead.
        if (answer == null) {
            for (int val = q.getRatingStartLevel(); val <= q.getRatingLevel(); val++) {
                html.append(I.I_2.I(462423) + rWidth 
                        + I.I_2.I(462465));
                
                html.append(id);
                html.append(I.I_2.I(462509));
                html.append(val);
                html.append(I.I_2.I(462517));
            }
        } else {
            for (int val = q.getRatingStartLevel(); val <= q.getRatingLevel(); val++) {
                html.append(I.I_2.I(462423) + rWidth 
                        + I.I_2.I(462465));
                
                html.append(id);
                html.append(I.I_2.I(462509));
                html.append(val);
                if (answer.getRatingValue() == val) {
                    html.append(I.I_2.I(462524));
                } else {
                    html.append(I.I_2.I(3211));
                }
                html.append(I.I_2.I(167309));
            }
        }
        
        html.append(I.I_2.I(462326));
        html.append(I.I_2.I(462399));
        
        String highLabel = PipingStringResolver.resolvePiping(survClock, q.getMaxTextPipingString());
        if (!Utilities.isNullOrEmpty(highLabel)) {
            html.append(highLabel);
        }
        html.append(I.I_2.I(167309));

        if (q.getShowNA()) {
            html.append(I.I_2.I(462534));
            html.append(I.I_2.I(462544));
            html.append(id);
            // A stored rating of -1 is what selects the N/A input.
            if (answer != null && answer.getRatingValue() == -1) {
                html.append(I.I_2.I(462621));
            } else {
                html.append(I.I_2.I(462645));
            }

        }
        html.append(I.I_2.I(437762));
        html.append(I.I_2.I(440078));
        return html;        

    }
    
    /**
     * Renders the options in a grid of getColumnCount columns. In single-choice mode all inputs
     * share the buildElementId name and carry the option index as value. In multiple mode each
     * option gets its own id with the option index and no value. An option's layout (1 to 4)
     * decides whether the input comes before or after the label and image. Other layouts render
     * nothing for the option but still use a grid slot.
     */
    private static StringBuffer buildMultipleChoiceHtml(QuestionMultiple q,
            MultipleResponse answer, int qIndex, String contextPath,
            RespondentInvite survClock) {
        StringBuffer oId = new StringBuffer();
        oId.append(I.I_2.I(3028)).append(qIndex).append(I.I_2.I(182788));
        
        StringBuffer html = new StringBuffer();
        ArrayList list = q.getOptions();
        int[] indexes = null;
        int kilows = list.size();

        int colcnt = q.getColumnCount();
        String curopt = null;

        // Only the last option is checked for an input field; fields on earlier options do not
        // stop them from being shuffled.
        boolean hasCondOpt = kilows > 0 && q.getOption(kilows - 1).getHasField();

        String instruction = I.I_2.I(461700);
        if (q.getMultipleOn()) {
            instruction = I.I_2.I(461706);
        }
        
        html.append(I.I_2.I(461715));
        int col = 1;    
        boolean break_row = true;
        
        if (q.getAnswerRotation()) {
            if (hasCondOpt) {
                // the last option has an input field and keeps its position
                indexes = new int[kilows];
                // With 4 options and a field on the last, positions 0 to 2 take the shuffled
                // indexes from randomPermutation(3), and position 3 keeps index 3. A new order is
                // drawn on every render.
                int[] indexes_list = Utilities.randomPermutation(kilows - 1);
                for (int i = 0; i < kilows - 1; i++) {
                    indexes[i] = indexes_list[i];
                }
                indexes[kilows - 1] = kilows - 1;
            } else {
                indexes = Utilities.randomPermutation(kilows);
            }
        }

        // An empty option list still writes one placeholder carrying the question's fixed
        // attribute.
        if (kilows == 0) {
            html.append(I.I_2.I(461775) + q.getAttribute(I.I_2.I(168667)) + I.I_2.I(461794));
        }
        for (int idx = 0; idx < kilows; idx++) {
            int optIndex;
            if (q.getAnswerRotation()) {
                optIndex = indexes[idx];
            } else {
                optIndex = idx;
            }
            QuestionMultipleOption option = (QuestionMultipleOption) list.get(optIndex);

            ResponseValue item = null;
            boolean hasAnswer = false;
            if (q.getMultipleOn()) {
                oId = new StringBuffer();
                // optIndex is the original position, not the displayed one, so ids, values and
                // stored answers stay tied to the option after shuffling.
                oId.append(I.I_2.I(3028)).append(qIndex).append(I.I_2.I(456655)).append(optIndex);
            } else {
                curopt = "" + optIndex;
            }

            if (break_row) {
                html.append(I.I_2.I(437747));
                break_row = false;
            }

            html.append(I.I_2.I(461807) + q.getAttribute(I.I_2.I(168667)) + I.I_2.I(439767));
            html.append(I.I_2.I(461822));
            // getOptionValue tells whether this option was chosen; only then is its stored value
            // fetched for the option's text field.
            if (answer != null && answer.getOptionValue(optIndex)) {
                item = answer.getOptionResponseValue(optIndex);
                hasAnswer = true;
            }

            switch (option.getLayout()) {
            case 1:
                html.append(I.I_2.I(437747));
                appendChoiceInput(html, instruction, oId, hasAnswer, I.I_2.I(391122), curopt);
                html.append(I.I_2.I(461903));
                appendOption(html, qIndex, option, item, contextPath, survClock); 
                html.append(I.I_2.I(461965));
                break;
            case 2:
                html.append(I.I_2.I(437747));
                html.append(I.I_2.I(461903));
                appendOption(html, qIndex, option, item, contextPath, survClock);
                html.append(I.I_2.I(462062));
                appendChoiceInput(html, instruction, oId, hasAnswer, I.I_2.I(390336), curopt);
                html.append(I.I_2.I(437762));
                break;
            case 3:
                html.append(I.I_2.I(437747));
                appendChoiceInput(html, instruction, oId, hasAnswer, I.I_2.I(461984), curopt);
                html.append(I.I_2.I(461991));
                appendOption(html, qIndex, option, item, contextPath, survClock); 
                html.append(I.I_2.I(461965));
                break;
            case 4:
                html.append(I.I_2.I(462076));
                appendOption(html, qIndex, option, item, contextPath, survClock);
                html.append(I.I_2.I(462142));
                appendChoiceInput(html, instruction, oId, hasAnswer, I.I_2.I(461984), curopt);
                html.append(I.I_2.I(437762));
                break;
            default:
                break;
            }
            html.append(I.I_2.I(462062));

            // A row is closed after every colcnt options, so 7 options in 3 columns give rows of
            // 3, 3 and 1. The last partial row gets only the final closing string. A colcnt of 0
            // or less never matches, so all options stay in one row.
            if (col == colcnt) {
                col = 1;
                break_row = true;
            } else {
                col++;
            }

            if (break_row) {
                html.append(I.I_2.I(437762));
            }
        }
        html.append(I.I_2.I(440078));

        return html;
    }

    /**
     * Renders a select with id buildGroupId(qIndex), the question's fixed attribute and the
     * dropdown size, plus a marker when multiple selection is on. With no answer,
     * appendDropdownOptions writes the entries. With an answer, the label entry is selected when
     * the stored values contain an empty string, and every item whose value is among them is
     * selected. Rotation draws a new order on every render.
     */
    private static StringBuffer buildDropdownHtml(QuestionDropdown dq, int qIndex,
            DropdownResponse answer, RespondentInvite survClock) {
        StringBuffer pageId = new StringBuffer();
        pageId.append(I.I_2.I(3028)).append(qIndex).append(I.I_2.I(182533));
        
        StringBuffer html = new StringBuffer();
        Dropdown dd = dq.getDropdown();
        ArrayList itemList = dd.getDropdownItems();
        boolean random = dq.getAnswerRotation();
        html.append(I.I_2.I(461535));
        html.append(I.I_2.I(437747));
        html.append(I.I_2.I(461597));
        html.append(I.I_2.I(461617));
        html.append(pageId);
        html.append(I.I_2.I(438564) + dq.getAttribute(I.I_2.I(168667)) + I.I_2.I(333370));
        html.append(I.I_2.I(437991));
        html.append(dd.getDropdownSize());
        if (dd.getMultipleOn()) {
            html.append(I.I_2.I(317263));
        }
        html.append(I.I_2.I(439386));

        if (answer == null) {
            appendDropdownOptions(dd, html, random, survClock);
        } else {
            ArrayList values = answer.getSelectedValues();
            int[] indexes = null;
            if (random) {
                indexes = Utilities.randomPermutation(itemList.size());
            }   
            PipingString dbl = dd.getDropdownLabelAsPipingString();
            // The label entry is written only when its piping text is non-empty.
            if (dbl != null && !Utilities.isNullOrEmpty(dbl.toString())) {
                
                // create dropdown label
                html.append(I.I_2.I(438367));
                if (Util.isPresent(values, "")) {
                    html.append(I.I_2.I(408037));
                }
                html.append(I.I_2.I(3211));
                html.append(PipingStringResolver.resolvePiping(survClock, dbl));
                html.append(I.I_2.I(317304));
            }
            
            for (int i = 0; i < itemList.size(); i++) {
                DropdownItem item;
                if (random) {
                    item = (DropdownItem) itemList.get(indexes[i]);
                } else {
                    item = (DropdownItem) itemList.get(i);
                }
                html.append(I.I_2.I(317314));
                html.append(item.getItemValue()).append(I.I_2.I(333343));
               
                // Util.isPresent compares each item value with the stored values, so a stored
                // value reselects an item only if it matches that item's value.
                if (Util.isPresent(values, item.getItemValue())) { 
                    html.append(I.I_2.I(317651));
                }
                html.append(I.I_2.I(3211));
                html.append(PipingStringResolver.resolvePiping(survClock, item.getItemNameAsPipingString()));
                html.append(I.I_2.I(317304));
            }
        }
        html.append(I.I_2.I(461672));
        return html;
    }

    /**
     * Renders a matrix as a table. The outer loop runs over getRowCount and the inner over
     * getColumnCount, and cells is indexed [inner][outer]. The variable named row is therefore the
     * first index and col the second, and that pair goes to buildMatrixCellId and getCellValue.
     * Each cell looks up its group for colour, class and input id, then renders by cell type.
     */
    private static StringBuffer buildMatrixHtml(SurveyProxy surv, QuestionMatrix q, int qIndex,
            MatrixResponse ma, String contextPath, String post, RespondentInvite survClock) {       
        StringBuffer html = new StringBuffer();
                
        boolean useHeaders = false;

        QuestionMatrixCell[][] cells = q.getCells();
        QuestionMatrixGroup[] groups = q.getGroups();        
        
        // Determine if group headers are needed
        for (int c = 0; c < groups.length; c++) {
            PipingString headingPS = groups[c].getHeadingPiping();
            // Any single group with non-empty heading piping turns on the header row for the whole
            // table.
            if (headingPS != null && !Utilities.isNullOrEmpty(headingPS.toString())) {
                useHeaders = true;
            }
        }

        // display column header
        html.append(I.I_2.I(438602));
        if (useHeaders && groups != null) {
            html.append(I.I_2.I(437747)); 
            
            for (int row = 0; row < q.getColumnCount(); row++) {
                boolean hasHeader = false;
                    
                for (int j = 0; j < groups.length; j++) {
                    QuestionMatrixGroup group = groups[j]; 
                        
                    // Only groups whose starty is below 2 supply headers. A matching group spans
                    // endx - startx + 1 positions, and the loop jumps to its endx. A group over
                    // positions 1 to 3 writes one header spanning 3, and the next iteration starts
                    // at 4. Positions no group covers get an empty header.
                    if (group.getStarty() < 2 
                        && group.getStartx() <= row 
                        && group.getEndx() >= row) {
                        html.append(I.I_2.I(438671));
                        html.append(group.getEndx() - group.getStartx() + 1).append(I.I_2.I(181237));
                        html.append(PipingStringResolver.resolvePiping(survClock, group.getHeadingPiping()));
                        row = group.getEndx();    
                        hasHeader = true;
                        break; 
                    }
                }
                if (!hasHeader) {
                    html.append(I.I_2.I(438718));
                }
                html.append(I.I_2.I(167309));
            }           
            html.append(I.I_2.I(437762));
        }

        // display column contents
        for (int col = 0; col < q.getRowCount(); col++) {
            ResponseValue ans = null;
            // Rows at or beyond getVisibleRowCount start with a different opener from visible
            // rows; they also trigger the footer row added after the loop.
            if (col >= q.getVisibleRowCount()) {
                html.append(I.I_2.I(438747));
            } else {
                html.append(I.I_2.I(437747));
            }
            for (int row = 0; row < q.getColumnCount(); row++) {
                QuestionMatrixCell mc = cells[row][col];
                
                // Display empty cell
                if (HTMLSurveyServlet.isPanelSignupSurvey(surv) && (mc == null || mc.getType() == 8)) {
                    if (mc == null) {
                        html.append(I.I_2.I(438773));
                    } else {
                        html.append(I.I_2.I(438880) + contextPath + I.I_2.I(399102) + mc.getLabel()
                                + I.I_2.I(439000));
                    }
                } else {
                    String bgColor = null;
                    QuestionMatrixGroup group = null;
                    StringBuffer span = null;
                    String cellClass = "";
                        
                    if (groups != null && groups.length > 0) {
                        // Every group is checked without stopping, so when groups overlap, the
                        // last containing group supplies the colour, class and id. The class
                        // carries the group's array index, plus an extra fixed class when row
                        // rotation is on and canExtendGroupLeft allows it.
                        for (int index = 0; index < groups.length; index++) {
                            if (groups[index].containsCell(row, col)) {
                                group = groups[index];
                                bgColor = group.getBackgroundColor();
                                cellClass = I.I_2.I(439026) + index;
                                if (group.getRowRotationOn() && q.canExtendGroupLeft(group)) {
                                    cellClass = cellClass + I.I_2.I(405107) + I.I_2.I(439032);
                                }
                            }
                        }
                    }
                        
                    if (mc != null) {
                        // A cell's own colour overrides the group colour unless it is blank or
                        // equals a fixed value.
                        String cellColor = mc.getBackgroundColor();
                        if (cellColor != null && !cellColor.trim().equals("") 
                                && !cellColor.trim().equals(I.I_2.I(3266))) {
                            bgColor = cellColor;
                        }
                    }                    

                    if (mc == null) {
                        html.append(I.I_2.I(439043)).append(cellClass).append(I.I_2.I(333343));
                    } else if (row == 0 && mc.getType() == 1) {
                        html.append(I.I_2.I(439067)).append(
                                cellClass).append(I.I_2.I(333343));
                    } else {
                        html.append(I.I_2.I(439067)).append(
                                mc.getType() != 4 && mc.getType() != 3 ? "" : I.I_2.I(439090)).append(
                                mc.getType() != 5 && mc.getType() != 6 && mc.getType() != 7
                                && mc.getType() != 2 ? "" : I.I_2.I(439107)).append(
                                cellClass).append(I.I_2.I(439123));
                        if (HTMLSurveyServlet.isPanelSignupSurvey(surv)) {
                            html.append(I.I_2.I(439157));
                        }
                    }
                        
                    //the cell also may have a hint
                    if (mc != null && mc.getHelpText() != null) {
                        String hintText = Util.htmlEncode(PipingStringResolver.resolvePiping(survClock, PipingString.fromString(mc.getHelpText())));
                        if (!Utilities.isNullOrEmpty(hintText)) {
                            html.append(I.I_2.I(439176)).append(Util.displayLineBreaks(hintText)).append(I.I_2.I(333343));                        
                        }                    
                    }
                        
                    // background color
                    if (bgColor != null && !bgColor.equals("")) {
                        html.append(I.I_2.I(439185)).append(bgColor).append(I.I_2.I(333343));
                    }
                    html.append(I.I_2.I(3211));
                        
                    StringBuffer header_id = new StringBuffer();
                    // header_id is the id the cell's input will carry. Type 4 cells in a group
                    // share the group's id: a span id ending in the current col for group type 1,
                    // and the group's range id otherwise. Other cells use their own cell id, and
                    // group type 2 also prepares span for type 3 inputs.
                    if (group != null && mc != null) {
                        if (mc.getType() == 4) {
                            switch (group.getGroupType()) {
                            case 1:
                                header_id.append(buildMatrixSpanId(qIndex, group.getStartx(), group.getStarty(), col));
                                break;
                            default:
                                header_id.append(buildMatrixRangeId(qIndex, group.getStartx(), group.getStarty()));
                                break;
                            }
                        } else {
                            header_id.append(buildMatrixCellId(qIndex, row, col));
                            if (group.getGroupType() == 2) {
                                span = new StringBuffer();
                                span.append(I.I_2.I(439195));
                            }
                        }
                    } else {
                        header_id.append(buildMatrixCellId(qIndex, row, col));
                    }

                    // display option contents
                    if (mc == null) {
                        // A missing cell writes fixed placeholder content.
                        html.append(I.I_2.I(2917));
                    } else {
                        if (ma != null) {
                            ans = ma.getCellValue(row, col);
                            // An invalid stored value puts an indicator built from contextPath
                            // before the input, so the respondent can see which cell failed.
                            if (ans != null && !ans.getValid()) {
                                html.append(I.I_2.I(439225))
                                        .append(contextPath)
                                        .append(I.I_2.I(439236));
                            }
                        }

                        switch (mc.getType()) {
                        case 1: {
                            // Label cells write the resolved label, wrapped in colour markup when
                            // a text colour is set; a null piping writes nothing.
                            String color = mc.getTextColor();
                            PipingString ps = mc.getLabelAsPipingString();
                            if (ps != null && !ps.isNull()) {
                                if (color != null && !color.equals("")) {
                                    html.append(I.I_2.I(439260)).append(color).append(I.I_2.I(181237));
                                    html.append(PipingStringResolver.resolvePiping(survClock, ps));
                                    html.append(I.I_2.I(439274));
                                } else {
                                    html.append(PipingStringResolver.resolvePiping(survClock, ps));
                                }
                            }
                            break;
                        }
                        case 2:
                            // Dropdown cells reuse the tag-field select renderer with header_id as
                            // id and the question's rotation flag.
                            appendDropdownSelect(mc.getDropdown(), header_id, ans, html, I.I_2.I(439282), q.getAnswerRotation(), survClock);
                            break;
                        case 3: {
                            String inputId = I.I_2.I(439297);
                                
                            // Type 3 inputs get an extra class inside type 2 groups and, only
                            // there, the span attribute prepared above.
                            if (group != null && group.getGroupType() == 2) {
                                inputId = inputId + I.I_2.I(439336);
                            }
                            String inputClass = inputId + I.I_2.I(333343);
                                
                            html.append(I.I_2.I(439345) + inputClass + I.I_2.I(317235));
                            html.append(header_id).append(I.I_2.I(438385));
                            html.append(I.I_2.I(438564) + q.getAttribute(I.I_2.I(168667)) + I.I_2.I(333370));
                            if (ans != null) {
                                html.append(I.I_2.I(437912));
                            }
                            if (span != null) {
                                html.append(I.I_2.I(439375)).append(span).append(I.I_2.I(333343));
                            }
                            html.append(I.I_2.I(439386));
                            break;
                        }
                        case 4:                                
                            html.append(I.I_2.I(439409));
                            html.append(header_id).append(I.I_2.I(438385));
                            if (ans != null) {
                                html.append(I.I_2.I(437912));
                            }
                            // The value of a type 4 input encodes its position as row, a separator
                            // and col.
                            html.append(I.I_2.I(437998)).append(row).append(I.I_2.I(389712)).append(col).append(
                                    I.I_2.I(333343)).append(I.I_2.I(3211));
                            break;
                        case 5:
                            html.append(I.I_2.I(439454));
                            html.append(header_id).append(I.I_2.I(439520)).append(mc.getFieldSize());
                            if (ans != null) {
                                html.append(I.I_2.I(437998))
                                        .append(Util.htmlEncode(ans.getTextValue()))
                                        .append(I.I_2.I(333343));
                            }
                            html.append(I.I_2.I(438564) + q.getAttribute(I.I_2.I(168667)) + I.I_2.I(333370));
                            html.append(I.I_2.I(439528));
                            break;
                        case 6: {
                            // When the cell has a formula, the same fixed string is placed before
                            // and after a fixed fragment of the element name; otherwise both are
                            // empty.
                            String prepend = !Utilities.isNullOrEmpty(mc.getFormula()) ? I.I_2.I(439566) : "";
                            String postpend = !Utilities.isNullOrEmpty(mc.getFormula()) ? I.I_2.I(439566) : "";
                            html.append(I.I_2.I(439575)).append(qIndex).append(I.I_2.I(182165)).append(row).append(I.I_2.I(389712)).append(col)
                                    .append(I.I_2.I(439588)).append(I.I_2.I(439619)).append(prepend).append(I.I_2.I(438385)).append(postpend)
                                    .append(I.I_2.I(439630));

                            html.append(header_id).append(I.I_2.I(439520)).append(mc.getFieldSize());
                            if (ans != null) {
                                String text = Util.htmlEncode(ans.getTextValue());
                                html.append(I.I_2.I(437998));
                                if (ans.getValid()) {
                                    // Long.MIN_VALUE marks a value with no parsed number, and then
                                    // the encoded text is shown. An invalid answer always shows
                                    // its text, keeping what the respondent typed.
                                    if (ans.getLongValue() > Long.MIN_VALUE) {
                                        html.append(ans.getLongValue());
                                    } else if (text != null) {
                                        html.append(text);    
                                    }
                                } else {
                                    html.append(text);    
                                }
                                html.append(I.I_2.I(333343));
                            }                               
                            html.append(I.I_2.I(3211));
                            break;
                        }
                        case 7: {
                            String prepend = !Utilities.isNullOrEmpty(mc.getFormula()) ? I.I_2.I(439566) : "";
                            String postpend = !Utilities.isNullOrEmpty(mc.getFormula()) ? I.I_2.I(439566) : "";
                            html.append(I.I_2.I(439575) + qIndex + I.I_2.I(182165) + row + I.I_2.I(389712)
                                    + col + I.I_2.I(439653) + prepend + I.I_2.I(438385) + postpend
                                    + I.I_2.I(439630));
                            html.append(header_id).append(I.I_2.I(439520)).append(mc.getFieldSize());
                            if (ans != null) {
                                String text = Util.htmlEncode(ans.getTextValue());
                                html.append(I.I_2.I(437998));
                                if (ans.getValid()) {
                                    // Double.MIN_VALUE, the smallest positive double, is the
                                    // no-number marker here, compared with !=.
                                    if (ans.getDoubleValue() != Double.MIN_VALUE) {
                                        html.append(ans.getDoubleValue());
                                    } else if (text != null) {
                                        html.append(text);    
                                    }
                                } else {
                                    html.append(text);    
                                }
                                html.append(I.I_2.I(333343));
                            }
                            html.append(I.I_2.I(3211));
                            break;
                        }
                        case 8:                                
                            html.append(I.I_2.I(439694));
                            // A label that starts with a fixed prefix, compared in lower case, is
                            // used as is. Any other label is treated as a path under contextPath.
                            if (mc.getLabel() != null 
                                && !mc.getLabel().toLowerCase().startsWith(I.I_2.I(439705))) {
                                html.append(contextPath).append(I.I_2.I(399102));
                            }
                            html.append(mc.getLabel()).append(I.I_2.I(181237));
                            break;
                        default:
                            html.append(I.I_2.I(2917));
                            break;
                        }
                    }
                    html.append(I.I_2.I(167309));
                }
            }
            html.append(I.I_2.I(437762));
        }
        
        // Only matrices with hidden rows get this footer row. It embeds the question index and the
        // column count and shows getShowHiddenRowsLabel.
        if (q.getVisibleRowCount() < q.getRowCount()) {
            
            html.append(I.I_2.I(439710));
            html.append(I.I_2.I(439740) + qIndex + I.I_2.I(439767));
            html.append(I.I_2.I(439770) + q.getColumnCount() + I.I_2.I(439833) + qIndex + I.I_2.I(439863));
            
            // For rotation 
            String currentRotation = q.getShowHiddenRowsLabel();
            
            html.append(I.I_2.I(439904));
            html.append(I.I_2.I(440035) + currentRotation + I.I_2.I(440070));

            html.append(I.I_2.I(167309));
            html.append(I.I_2.I(437762));
        }
        html.append(I.I_2.I(440078));
        return html;
    }

    /**
     * Renders a prefix label, an input with id buildLabelId(qIndex) and the field size, and a
     * postfix label. In both labels, replaceAll replaces every match of one fixed pattern,
     * treating it as a regular expression. A valid answer shows the parsed long (type 1) or double
     * (type 2), falling back to the encoded text when the number is the MIN_VALUE marker. An
     * invalid answer shows its text as entered.
     */
    private static StringBuffer buildNumericHtml(QuestionNumeric q,
            NumericResponse answer, int qIndex, RespondentInvite survClock) {
        StringBuffer pageId = new StringBuffer();
        pageId.append(I.I_2.I(3028)).append(qIndex).append(I.I_2.I(182930));
        StringBuffer html = new StringBuffer();
        html.append(I.I_2.I(438388));
        html.append(I.I_2.I(437747));
        html.append(I.I_2.I(438449));
        PipingString ps = q.getPrefixLabelPipingString();
        if (ps != null && !ps.isNull()) {
            html.append(PipingStringResolver.resolvePiping(survClock, ps).replaceAll(I.I_2.I(405107), I.I_2.I(2917)));
        }
        html.append(I.I_2.I(167309));
        html.append(I.I_2.I(438474)).append(pageId).append(I.I_2.I(438564)
                + q.getAttribute(I.I_2.I(168667)) + I.I_2.I(333370));
        html.append(I.I_2.I(437991)).append(q.getFieldSize());

        if (answer != null && answer.getNumericValue() != null) { // with an answer
            String value = Util.htmlEncode(answer.getNumericValue().getTextValue());
            html.append(I.I_2.I(437998));
            
            // A valid answer whose numeric type is neither 1 nor 2 writes the value attribute with
            // nothing inside.
            if (answer.isValid()) {
                if (q.getNumericType() == 1) {
                    long lv = answer.getNumericValue().getLongValue();
                    if (lv > Long.MIN_VALUE) { 
                        html.append(lv);
                    } else if (value != null) {   
                        html.append(value);   
                    }
                } else if (q.getNumericType() == 2) {
                    double dv = answer.getNumericValue().getDoubleValue();
                    if (dv != Double.MIN_VALUE) { 
                        html.append(dv); 
                    } else if (value != null) {   
                        html.append(value);   
                    }                    
                }   
            } else {
                html.append(value);
            }    
            html.append(I.I_2.I(333343));
        }
        html.append(I.I_2.I(438307)).append(I.I_2.I(438576));

        ps = q.getPostfixLabelPipingString();
        if (ps != null && !ps.isNull()) {
            html.append(PipingStringResolver.resolvePiping(survClock, ps).replaceAll(I.I_2.I(405107), I.I_2.I(2917)));
        }
        html.append(I.I_2.I(167309));

        html.append(I.I_2.I(167315));
        return html;        
    }
    
    /**
     * Writes a select, with tagname and oId placed in its opening tag. A non-empty stored value
     * selects the item whose value equals its text value. The label entry is selected only when
     * that text value is null or empty. Without a stored value, appendDropdownOptions writes the
     * entries with nothing preselected. Tag fields and matrix cells both use this method.
     */
    private static void appendDropdownSelect(Dropdown dropdown, StringBuffer oId, ResponseValue optionQ,
            StringBuffer display, String tagname, boolean random, RespondentInvite survClock) {

        ArrayList array = dropdown.getDropdownItems();
        display.append(I.I_2.I(438352)).append(tagname);
        display.append(I.I_2.I(438300)).append(oId);
        display.append(I.I_2.I(3211));
        if (optionQ != null && !optionQ.isEmpty()) {
            String value = optionQ.getTextValue();
            int[] indexes = null;
            if (random) {
                indexes = Utilities.randomPermutation(array.size());
            }
            PipingString dbl = dropdown.getDropdownLabelAsPipingString();
            if (dbl != null && !Utilities.isNullOrEmpty(dbl.toString())) {
                display.append(I.I_2.I(438367));
                if (value == null || value.equals("")) {
                    display.append(I.I_2.I(317651));
                }
                display.append(I.I_2.I(3211));
                display.append(PipingStringResolver.resolvePiping(survClock, dbl));
                display.append(I.I_2.I(317304));
            }    
            for (int i = 0; i < array.size(); i++) {
                DropdownItem item;
                if (random) {
                    item = (DropdownItem) array.get(indexes[i]);
                } else {
                    item = (DropdownItem) array.get(i);
                }
                display.append(I.I_2.I(317314));
                display.append(item.getItemValue()).append(I.I_2.I(438385));
                if (value != null && value.equals(item.getItemValue())) { 
                    display.append(I.I_2.I(317651));
                }
                display.append(I.I_2.I(3211));
                display.append(PipingStringResolver.resolvePiping(survClock, item.getItemNameAsPipingString()));
                display.append(I.I_2.I(317304));
            }
        } else {
            appendDropdownOptions(dropdown, display, random, survClock);
        }
        display.append(I.I_2.I(317276));
    }
    
    /**
     * Writes the label entry when its piping text is non-empty, then every item with its value and
     * resolved name, shuffled when random is set. A null dropdown writes nothing.
     */
    private static void appendDropdownOptions(Dropdown dropdown, StringBuffer display, boolean random, RespondentInvite survClock) {
        if (dropdown == null) {
            return;
        }
        
        ArrayList array = dropdown.getDropdownItems();

        int[] indexes = null;
        if (random) {
            indexes = Utilities.randomPermutation(array.size());
        }  
        PipingString dbl = dropdown.getDropdownLabelAsPipingString();
        if (dbl != null && !Utilities.isNullOrEmpty(dbl.toString())) {
            String ps = PipingStringResolver.resolvePiping(survClock, dbl);
            display.append(I.I_2.I(438335));
            display.append(I.I_2.I(3211)).append(ps).append(I.I_2.I(317304));
        }
        for (int i = 0; i < array.size(); i++) {
            DropdownItem item;
            if (random) {
                item = (DropdownItem) array.get(indexes[i]);
            } else {
                item = (DropdownItem) array.get(i);
            }
            display.append(I.I_2.I(317314)).append(item.getItemValue()).append(I.I_2.I(181237));            
            display.append(PipingStringResolver.resolvePiping(survClock, item.getItemNameAsPipingString())).append(I.I_2.I(317304));
        }
    }

    /**
     * Writes one choice input in a fixed order: the type string, the text argument, oId, a fixed
     * marker when hasAns, and a value only when curopt is non-null. buildMultipleChoiceHtml sets
     * curopt only in single-choice mode.
     */
    private static void appendChoiceInput(StringBuffer html, String text, StringBuffer oId,
            boolean hasAns, String type, String curopt) {
        html.append(I.I_2.I(438197));
        html.append(type).append(I.I_2.I(438240));
        html.append(text).append(I.I_2.I(438300)).append(oId);
        if (hasAns) {
            html.append(I.I_2.I(437912));
        }
        if (curopt != null) {
            html.append(I.I_2.I(437998)).append(curopt).append(I.I_2.I(333343));
        }
        html.append(I.I_2.I(438307));
    }
    
    /**
     * The image is referenced under contextPath plus a separator; a null or blank image name
     * writes nothing.
     */
    private static void appendOptionImage(StringBuffer html, QuestionMultipleOption opt,
            String contextPath) {
        String img = opt.getImage();
        if (img != null && !img.trim().equals("")) {
            html.append(I.I_2.I(438151))
                    .append(contextPath).append(I.I_2.I(399102));
            html.append(img).append(I.I_2.I(181237)).append(I.I_2.I(167309));
        }
    }

    /**
     * Writes the option's resolved text. For an option with an input field, a label containing a
     * fixed marker anywhere loses its last 11 characters. A text input whose markup embeds qIndex
     * then follows, prefilled with the encoded stored text when a non-empty item exists.
     */
    private static void appendOptionLabel(StringBuffer html, QuestionMultipleOption opt,
            int qIndex, ResponseValue item, RespondentInvite survClock) {
        String ps = PipingStringResolver.resolvePiping(survClock, opt.getPipingText());
        html.append(I.I_2.I(438017));
        if (opt.getHasField()) { // with input field
            int ps_len = ps.length();
            if (ps.indexOf(I.I_2.I(438053)) != -1) {
                ps = ps.substring(0, ps_len - 11);
            }
            html.append(ps);
            
            html.append(I.I_2.I(438060));
            
            html.append(qIndex).append(I.I_2.I(438118));

            if (item != null && !item.isEmpty()) {
                html.append(I.I_2.I(437998))
                        .append(Util.htmlEncode(item.getTextValue()))
                        .append(I.I_2.I(333343));
            }
            html.append(I.I_2.I(437921));
        } else { // without input field
            html.append(ps);
        }
        html.append(I.I_2.I(438133));
    }
    
    /**
     * Resolves the question text and replaces each match of a fixed pattern, in order, with the
     * control for the next tag field. The first match gets tag field 0 with id
     * buildIdRange(qIndex, 0), the second gets field 1, and so on. Text between matches is copied
     * unchanged. When the question has no tag fields, the text is returned as is, matches
     * included.
     */
    private static StringBuffer buildQuestionText(int qIndex, Question question, Response answer, RespondentInvite survClock) {
        StringBuffer html = new StringBuffer();
        String ps = Util.displayLineBreaks(
                PipingStringResolver.resolvePiping(survClock, question.getQuestionTextPiping()));
        
        // tag field, support multiple input field in one question
        ResponseValue item = null;  
        
        // fast return if none
        if (question.getTagFieldCount() == 0) {
            html.append(ps);
            return html;
        }
        
        // The pattern is compiled anew on every call and applied to text that has already passed
        // through displayLineBreaks.
        Matcher matcher = Pattern.compile(I.I_2.I(331313)).matcher(ps);

        int previousEnd = 0;
        int tagIndex = 0;
        while (matcher.find()) { 
            int start = matcher.start();
            int end = matcher.end();      
            Utilities.appendRange(ps, previousEnd, start, html);
                        
            QuestionTagField tagField = question.getTagFieldAt(tagIndex);
            
            if (answer != null) {
                // The stored value at the same tag position refills the control; without an
                // answer, item stays null.
                item = answer.getTagFieldValue(tagIndex);
            }
            html.append(buildTagField(new StringBuffer(buildIdRange(qIndex, tagIndex)),
                    tagField, item, question.getAnswerRotation(), survClock));
            tagIndex++;
            previousEnd = end;
        }

        Utilities.appendRange(ps, previousEnd, ps.length(), html);
        return html;
    }

    /**
     * Renders one inline control by tag field type: 1 dropdown, 2 a fixed input that gets a marker
     * whenever any stored item exists, 3 text, 4 integer, 5 decimal. For a valid item, types 4 and
     * 5 show the parsed number, the encoded text when the number is the MIN_VALUE marker, or a
     * fixed fallback when the text is also null. Invalid items always show their text. Other types
     * render nothing.
     */
    private static StringBuffer buildTagField(StringBuffer oId,
            QuestionTagField tagField, ResponseValue item,
            boolean random, RespondentInvite survClock) {
        StringBuffer html = new StringBuffer();
        switch (tagField.getTagFieldType()) {
        case 1:
            appendDropdownSelect(tagField.getDropdownOptions(), oId, item, html, I.I_2.I(437937), random, survClock);
            break;
        case 2:
            html.append(I.I_2.I(437864));
            html.append(oId).append(I.I_2.I(333343));
            if (item != null) {
                html.append(I.I_2.I(437912));
            }
            html.append(I.I_2.I(437921));
            break;
        case 3:
            html.append(I.I_2.I(437951)).append(oId);
            html.append(I.I_2.I(333343));
            html.append(I.I_2.I(437991)).append(tagField.getFieldSize());
            if (item != null && item.getTextValue() != null) {
                html.append(I.I_2.I(437998))
                        .append(Util.htmlEncode(item.getTextValue())).append(I.I_2.I(333343));
            }
            html.append(I.I_2.I(3211));
            break;
        case 4:
            html.append(I.I_2.I(437951));
            html.append(oId).append(I.I_2.I(333343));
            html.append(I.I_2.I(437991)).append(tagField.getFieldSize());
            if (item != null) {
                String value = Util.htmlEncode(item.getTextValue());
                if (item.getValid()) {
                    long lv = item.getLongValue();
                    if (lv > Long.MIN_VALUE) {
                        html.append(I.I_2.I(437998))
                                .append(lv).append(I.I_2.I(333343));
                    } else if (value != null) {
                        html.append(I.I_2.I(437998))
                                .append(value).append(I.I_2.I(333343));
                    } else {
                        html.append(I.I_2.I(438007));
                    }
                } else {
                    html.append(I.I_2.I(437998))
                            .append(value).append(I.I_2.I(333343));
                }
            }
            html.append(I.I_2.I(3211));
            break;
        case 5:
            html.append(I.I_2.I(437951)).append(oId);
            html.append(I.I_2.I(333343));
            html.append(I.I_2.I(437991)).append(tagField.getFieldSize());
            if (item != null) {
                String value = Util.htmlEncode(item.getTextValue());
                if (item.getValid()) {
                    double dv = item.getDoubleValue();
                    if (dv != Double.MIN_VALUE) {
                        html.append(I.I_2.I(437998))
                                .append(dv).append(I.I_2.I(333343));
                    } else if (value != null) {
                        html.append(I.I_2.I(437998))
                                .append(value).append(I.I_2.I(333343));
                    } else {
                        html.append(I.I_2.I(438007));
                    }
                } else {
                    html.append(I.I_2.I(437998))
                            .append(value).append(I.I_2.I(333343));
                }
            }
            html.append(I.I_2.I(3211));
            break;
        default:
            break;
        }        
        return html;
    }
    
    /**
     * Writes the number cell and the opening of the text cell. Mode 1 writes no number. Mode 2
     * writes qIndex, which callers pass from prevIndex, followed by a fixed suffix. Mode 3 writes
     * the question's display number, or nothing when it is null. Any other mode writes an empty
     * number cell. style goes into the text cell opener in every mode.
     */
    private static void appendQuestionNumber(SurveyProxy s, Question question,
            int qIndex, StringBuffer html, boolean escape_entity, String style) {
        if (s.getDisplayQuestionNumber() == 1) {
            html.append(I.I_2.I(437768));
            if (escape_entity) {
                html.append(I.I_2.I(437791));
            } else {
                html.append(I.I_2.I(398991));
            }

            html.append(I.I_2.I(437795) + style + I.I_2.I(3211));
        } else {
            html.append(I.I_2.I(437804));
            if (s.getDisplayQuestionNumber() == 2) {
                html.append(qIndex).append(I.I_2.I(437848));
            } else if (s.getDisplayQuestionNumber() == 3) {
                String appear = question.getDisplayNo();
                if (appear == null) {
                    appear = "";
                }
                html.append(appear);
            }
            html.append(I.I_2.I(167309));
            html.append(I.I_2.I(437768));
            if (escape_entity) {
                html.append(I.I_2.I(437856));
            } else {
                html.append(I.I_2.I(437860));
            }

            html.append(I.I_2.I(437795) + style + I.I_2.I(3211));
        }
    }           
    
    /**
     * Arranges an option's image and label by image layout: 2 gives label then image, 3 gives
     * image, separator, label, and 4 gives label, separator, image. Any other value gives image
     * then label with no separator.
     */
    private static void appendOption(StringBuffer html, int qIndex, QuestionMultipleOption opt,
            ResponseValue item, String contextPath, RespondentInvite survClock) {
        switch (opt.getImageLayout()) {
        case 2:
            html.append(I.I_2.I(437747));
            appendOptionLabel(html, opt, qIndex, item, survClock);
            appendOptionImage(html, opt, contextPath);
            html.append(I.I_2.I(437762));
            break;
        case 3:
            html.append(I.I_2.I(437747));
            appendOptionImage(html, opt, contextPath);
            html.append(I.I_2.I(437752));
            appendOptionLabel(html, opt, qIndex, item, survClock);
            html.append(I.I_2.I(437762));
            break;
        case 4:
            html.append(I.I_2.I(437747));
            appendOptionLabel(html, opt, qIndex, item, survClock);
            html.append(I.I_2.I(437752));
            appendOptionImage(html, opt, contextPath);
            html.append(I.I_2.I(437762));
            break;
        default:
            html.append(I.I_2.I(437747));
            appendOptionImage(html, opt, contextPath);
            appendOptionLabel(html, opt, qIndex, item, survClock);
            html.append(I.I_2.I(437762));
            break;
        }                    
    }
    
    // Line names are cached and generated in blocks of 100.
    public static String lineName(int line) {
        int cnt = lineNames.size();
        if (cnt < line) {
            for (int k = cnt; k < Math.max(cnt + 100, line); k++) {
                lineNames.add(I.I_2.I(437741) + (k + 1));
            }
        }
        return (String) lineNames.get(line - 1);
    }

    public static String lineNameWithSuffix(int line) {
        // Follows lineName's growth rule; each entry is lineName(k + 1) plus a fixed suffix, so
        // this call may also grow lineNames.
        int cnt = suffixedLineNames.size();
        if (cnt < line) {
            for (int k = cnt; k < Math.max(cnt + 100, line); k++) {
                suffixedLineNames.add(lineName(k + 1) + I.I_2.I(437734));
            }
        }
        return (String) suffixedLineNames.get(line - 1);
    }

    public static String lineNameWithAltSuffix(int line) {
        // Same as lineNameWithSuffix, with a different fixed suffix and its own cache.
        int cnt = altSuffixedLineNames.size();
        if (cnt < line) {
            for (int k = cnt; k < Math.max(cnt + 100, line); k++) {
                altSuffixedLineNames.add(lineName(k + 1) + I.I_2.I(437728));
            }
        }
        return (String) altSuffixedLineNames.get(line - 1);
    }
    
}
