package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessages;

/**
 * A utility class for structuring html for the "Edit Survey Texts" part of the administrator site
 * 
 */
public class EditSurveyTextHTMLUtils {
	/**
	 * Shared logger used for debug tracing by every builder in this class; several builders guard
	 * expensive messages with isDebugEnabled.
	 */
	protected static Logger log = Logger.getLogger(EditSurveyTextHTMLUtils.class.getName());
	/**
	 * ZERO and ONE are passed as the rows argument of buildTextAttributeHTML: ZERO selects the
	 * caption-plus-textarea layout used for long texts, and ONE selects the single-line layout,
	 * which becomes a three-row textarea only when the description label is longer than 60
	 * characters.
	 */
	private static final int ZERO = 0, ONE = 1;
	/**
	 * EMPTY is the target of every blank check after trim, the replacement for the empty-text
	 * marker, the default for request parameters that are missing, and the value written into each
	 * FONT COLOR attribute, so those font tags carry an empty color.
	 */
	private static final String EMPTY = "";
	/**
	 * Used only by getTextToSaveHTML, as the font color of the warning message placed above the
	 * list of unsaved values.
	 */
	private static final String ERROR_COLOR = "red";

	/**
	 * Gets a section text.
	 * 
	 * @param survey the main SurveyProxy
	 * @param childSurvey SurveyProxy child from survey
	 * @param language the session language
	 * @param request HttpServletRequest
	 * @return ArrayList
	 */
	@SneakyThrows
	public static ArrayList getSectionTextHTML(SurveyProxy survey, SurveyProxy childSurvey, String language, HttpServletRequest request) {
		// Returns one inner list per main section, in section order, and each inner list holds one
		// HTML fragment per non-blank section text. Main and child sections are paired by
		// position, so the child survey needs at least as many sections as the main one, otherwise
		// the get on childSections throws. Example: the third text (j = 2) of the first section (i
		// = 0) gets the field name sn1sectionText_2 and the span id span_sn1sectionText_2.
		log.debug("EditSurveyTextHTMLUtils.getSectionTextHTML: retrieving html for all section texts in main survey " + survey.getSurveyId() + " and in child survey "
				+ childSurvey.getSurveyId());
		// Evaluated once per call; when the request carries any action errors, every textarea
		// below is refilled from the submitted parameter of the same name instead of from the
		// child section.
		boolean isError = hasActionErrors(request);
		// A null or blank language falls back to the system default so the message lookups below
		// always receive a language.
		if (language == null || language.trim().equals(EMPTY)) {
			language = SystemGlobals.getLanguage();
		}
		// Localized caption shown in parentheses after each main section text to tell the user
		// what kind of text it is.
		String message = Utilities.getMessage("editSurveyText.sectionText", language);
		ArrayList mainSections = survey.getSurveySections();
		ArrayList childSections = childSurvey.getSurveySections();
		// The size given here is only a capacity hint; pageContent receives exactly one entry per
		// main section, even when that entry is an empty list.
		ArrayList pageContent = new ArrayList(mainSections.size());
		for (int i = 0; i < mainSections.size(); i++) {
			// Section numbers in field names are 1-based while text numbers are 0-based, so the
			// first text of the first section is sn1sectionText_0.
			int sectionIndex = i + 1;
			SurveySection mainSection = (SurveySection) mainSections.get(i);
			// The child section is taken from the same index as the main one.
			SurveySection childSection = (SurveySection) childSections.get(i);
			PipingStringList mainPsl = mainSection.getSectionTexts();
			PipingStringList childPsl = childSection.getSectionTexts();
			// Collects the fragments for this section; because blank main texts are skipped, this
			// list can be shorter than mainPsl, and its positions then no longer match the text
			// numbers.
			ArrayList sectionText = new ArrayList(mainPsl.size());
			// A text count that differs between the main and child section aborts the whole page
			// with a ViewException that reports both counts and the 1-based section number.
			if (childPsl.size() != mainPsl.size()) {
				// unexpected error
				throw new ViewException("fatalerror.message", "Section text list in childSurvey " + childSurvey.getSurveyId() + ", section " + sectionIndex + "(" + childPsl.size()
						+ ") is not equal to section text list size in main survey " + survey.getSurveyId() + ", section " + sectionIndex + " (" + mainPsl.size() + ")");
			}
			for (int j = 0; j < mainPsl.size(); j++) {
				int textIndex = j;
				String text = mainSection.getSectionText(j);
				// After the size check above, textIndex is always below childPsl.size(), so the
				// condition that actually filters is a non-null main text that is not blank after
				// trimming.
				if (textIndex < childPsl.size() && text != null && !text.trim().equals(EMPTY)) {
					StringBuffer html = new StringBuffer();
					// Both the visible copy and the span copy are HTML-encoded here, so the hidden
					// span holds entity-encoded text.
					String htmlSafeSrc = Util.htmlEncode(text);
					String htmlSrc = Util.htmlEncode(text);
					String requestString = null;
					// In error mode the value comes from the request parameter named by
					// sectionTextFieldName; a missing parameter becomes the empty string through
					// getRequestValue.
					if (isError) {
						requestString = getRequestValue(request, sectionTextFieldName(sectionIndex, textIndex));
					} else {
						// Without errors the prefill is the child's stored text at the same
						// position.
						requestString = childSection.getSectionText(textIndex);
					}
					// Removes the empty-text marker and turns a null child text into "", so the
					// textarea shows neither the marker nor the word null.
					String sectionText1 = replaceEmptyTag(requestString);
					// The child text is encoded because it is written as the body of a textarea.
					String htmlSafeDest = Util.htmlEncode(sectionText1);
					// The same generated name serves as the textarea name, as the copy target of
					// the icon and, with the "span_" prefix, as the id of the hidden span.
					String sectionText2 = sectionTextFieldName(sectionIndex, textIndex);
					String spanId = "span_" + sectionText2;
					html.append("<tr>");
					html.append("<td height=10 class=form colspan=2></td></tr>");
					html.append("<tr>");
					html.append("<td class=form valign=top align=left width=\"100%\" colspan=3>");
					html.append("<FONT COLOR=\"");
					html.append(EMPTY);
					html.append("\">\"");
					html.append(htmlSrc);
					// The hidden span is the source that copyFromSpan reads; its id is paired with
					// the field name in the onclick below, so renaming either side breaks the copy
					// icon.
					html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSafeSrc + "</span>");
					html.append("\"</FONT>");
					html.append("&nbsp;");
					html.append("(");
					html.append(message);
					html.append(")");
					html.append("</td></tr>");
					html.append("<tr><td height=2 class=form colspan=2></td></tr>");
					html.append("<tr><td class=form valign=top>");
					// The tooltip text is run through prepareForJavaScript because it is embedded
					// inside a single-quoted JavaScript string within a double-quoted HTML
					// attribute.
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + sectionText2 + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");
					// Util.getFieldClass receives this field name together with the normal class
					// "piping width600" and the error class "error", and its result becomes the
					// textarea's class.
					String fieldClass = Util.getFieldClass(request, sectionText2, "piping width600", "error");
					html.append("<td><textarea class=\"" + fieldClass + "\" rows=4 name=\"");
					html.append(sectionText2);
					html.append("\">");
					html.append(htmlSafeDest);
					html.append("</textarea>");
					html.append("</td></tr>");
					// Only non-blank main texts add a fragment to the section list.
					sectionText.add(html.toString());
				}
			}
			// Added even when empty, so pageContent index i always corresponds to main section i.
			pageContent.add(sectionText);
		}

		// The outer list has as many entries as the main survey has sections.
		return pageContent;
	}

	/**
	 * Gets a section title.
	 * 
	 * @param survey the main SurveyProxy
	 * @param childSurvey SurveyProxy child from survey
	 * @param language the session language
	 * @param request HttpServletRequest
	 * @return ArrayList
	 */
	@SneakyThrows
	public static ArrayList getSectionTitlesHTML(SurveyProxy survey, SurveyProxy childSurvey, String language, HttpServletRequest request) {
		// Returns one string per main section, in order; a section whose main title is blank gets
		// an empty string, so the list index still equals the section index. Example: the title of
		// the second section (i = 1) is edited in the input named sn2sectionTitle, whose span is
		// span_sn2sectionTitle.
		log.debug("EditSurveyTextHTMLUtils.getSectionTitlesHTML:  retrieving html for all section titles");
		// When action errors exist, the titles are refilled from the submitted request parameters
		// instead of from the child sections.
		boolean isError = hasActionErrors(request);
		// A null or blank language falls back to the system default language.
		if (language == null || language.trim().equals(EMPTY)) {
			language = SystemGlobals.getLanguage();
		}
		// Localized caption shown in parentheses after each main title.
		String message = Utilities.getMessage("editSurveyText.sectionTitleLabel", language);
		ArrayList mainSections = survey.getSurveySections();
		ArrayList childSections = childSurvey.getSurveySections();
		ArrayList pageContent = new ArrayList();
		// Unlike getSectionTextHTML, this method compares the section counts first and throws a
		// ViewException before producing any output.
		if (mainSections.size() != childSections.size()) {
			// unexpected error
			throw new ViewException("fatalerror.message",
					"EditSurveyTextHTMLUtils.getSectionTitlesHTML: size of " + "pages in " + "main " + "survey " + survey.getSurveyId() + " (" + mainSections.size()
							+ ") does not match size of pages in child survey " + childSurvey.getSurveyId() + " (" + childSections.size() + ")");
		}
		for (int i = 0; i < mainSections.size(); i++) {
			// Section numbers in field names are 1-based.
			int sectionIndex = i + 1;
			// A fresh buffer per section, so a blank title yields an empty string in the result
			// list.
			StringBuffer html = new StringBuffer();

			SurveySection mainSection = (SurveySection) mainSections.get(i);
			SurveySection childSection = (SurveySection) childSections.get(i);
			String mainTitle = mainSection.getTitle();
			// Only a non-null title that is not blank after trimming produces rows.
			if (mainTitle != null && !mainTitle.trim().equals(EMPTY)) {

				// The raw title goes into the hidden span and the encoded title is shown visibly,
				// so the copy icon transfers the unencoded text.
				String htmlSrc = mainTitle;
				String htmlSafeSrc = Util.htmlEncode(mainTitle);
				String requestString = null;
				if (isError) {
					// In error mode a missing parameter comes back as the empty string.
					requestString = getRequestValue(request, sectionTitleFieldName(sectionIndex));
				} else {
					requestString = childSection.getTitle();
				}
				// Removes the empty-text marker and converts null to "" before encoding for the
				// value attribute.
				String sectionTitle = replaceEmptyTag(requestString);
				String htmlSafeDest = Util.htmlEncode(sectionTitle);
				String sectionTitle2 = sectionTitleFieldName(sectionIndex);
				// The span id pairs with the field name in the onclick handler of the copy icon.
				String spanId = "span_" + sectionTitle2;

				html.append("<tr><td height=10 class=form colspan=2></td></tr>");
				html.append("<tr><td class=form valign=top align=left width=\"100%\" colspan=2>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT>");
				html.append("&nbsp;");
				html.append("(");
				html.append(message);
				html.append(")");
				html.append("</td></tr>");

				html.append("<tr><td height=2 class=form colspan=2></td></tr>");
				// Single-line layout: the copy icon cell is vertically centred beside the input.
				html.append("<tr><td class=form valign=center>");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + sectionTitle2 + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");
				// The name attribute is written without quotes; the generated names contain only
				// letters and digits, so no quoting is needed.
				html.append("<td><INPUT TYPE=\"text\" name=");
				// The error or normal class for this title is chosen by Util.getFieldClass from
				// the request.
				String fieldClass = Util.getFieldClass(request, sectionTitle2, "piping width600", "error");
				html.append(sectionTitle2);
				html.append(" class=\"" + fieldClass + "\" value=\"");
				// The child title is encoded because it sits inside a double-quoted value
				// attribute.
				html.append(htmlSafeDest);
				html.append("\">");
				html.append("</td></tr>");
			}
			// Appended for every section, including sections whose title produced no rows.
			pageContent.add(html.toString());
		}
		// One entry per section, matching the section order of both surveys.
		return pageContent;
	}

	/**
	 * Gets a Survey Attributes Form.
	 * 
	 * @param survey the main SurveyProxy
	 * @param childSurvey SurveyProxy child from survey
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	public static StringBuffer getSurveyAttributesHTML(SurveyProxy survey, SurveyProxy childSurvey, String language, HttpServletRequest request) {
		// Builds one continuous buffer of rows for the survey-wide texts, and each block emits
		// rows only when the main survey's value is non-null and not blank. The page order follows
		// the order of the blocks below. Polls skip the back, finish, next, upload,
		// save-and-return, cancel and login texts, and a button that is shown as an image skips
		// its text. Each block selects the submitted value or the child's value and passes it to
		// buildTextAttributeHTML with ZERO for long texts (caption plus textarea) or ONE for short
		// texts.
		log.debug("EditSurveyTextHTMLUtils.getSurveyAttributesHTML:  retrieving html for all survey attributes");
		// One check for the whole method: in error mode every field below is refilled from its
		// request parameter.
		boolean isError = hasActionErrors(request);
		boolean isPoll = survey.isPoll();
		StringBuffer html = new StringBuffer();
		if (language == null || language.trim().equals(EMPTY)) {
			// Unlike the other entry points, a blank language falls back to the request locale's
			// language rather than to SystemGlobals.
			language = request.getLocale().getLanguage();
		}
		// sText and requestString are shared by all blocks; each block sets both before it calls
		// buildTextAttributeHTML, so no value leaks from one block to the next.
		String sText = null;
		String requestString = null;
		// The heading is rendered in the single-line layout (ONE) under the field name
		// surveyHeading.
		if (survey.getSurveyHeading() != null && !survey.getSurveyHeading().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.heading", language);
			String htmlSrc = survey.getSurveyHeading();
			String fieldName = "surveyHeading";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				// The child's heading may be null; buildTextAttributeHTML turns that into an empty
				// field.
				requestString = childSurvey.getSurveyHeading();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));
		}

		// The introduction uses the ZERO layout, and buildTextAttributeHTML gives the field name
		// surveyIntro a seven-row textarea instead of four rows.
		if (survey.getSurveyIntro() != null && !survey.getSurveyIntro().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.texts.introduction", language);
			String htmlSrc = survey.getSurveyIntro();
			String fieldName = "surveyIntro";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getSurveyIntro();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		// The back button text is shown only when the survey is not a poll, the back button is on
		// and no back button image replaces the text.
		if (!isPoll && survey.getBackButtonOn() && (survey.getBackButtonImage() == null || survey.getBackButtonImage().trim().equals(EMPTY))) {
			// Even then, a blank main back button text produces no row.
			if (survey.getBackButtonText() != null && !survey.getBackButtonText().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.backButtonTitle", language);
				String htmlSrc = survey.getBackButtonText();
				String fieldName = "backButton";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childSurvey.getBackButtonText();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));
			}
		}
		// The finish and next button texts apply only to non-poll surveys.
		if (!isPoll) {
			// A finish image replaces the finish text, so the text field is offered only when no
			// image is set.
			if (survey.getFinishImage() == null || survey.getFinishImage().trim().equals(EMPTY)) {
				if (survey.getFinishButtonText() != null && !survey.getFinishButtonText().trim().equals(EMPTY)) {
					sText = Utilities.getMessage("editSurveyText.finishButtonLabel", language);
					String htmlSrc = survey.getFinishButtonText();
					String fieldName = "finishButton";
					if (isError) {
						requestString = getRequestValue(request, fieldName);
					} else {
						requestString = childSurvey.getFinishButtonText();
					}
					String copyText = requestString;
					html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));
				}
			}
			// The same image rule applies to the next button: an image set on the main survey
			// hides the text field.
			if (survey.getNextImage() == null || survey.getNextImage().trim().equals(EMPTY)) {
				if (survey.getNextButtonText() != null && !survey.getNextButtonText().trim().equals(EMPTY)) {
					sText = Utilities.getMessage("survey.texts.nextButtonTitle", language);
					String htmlSrc = survey.getNextButtonText();
					String fieldName = "nextButton";
					if (isError) {
						requestString = getRequestValue(request, fieldName);
					} else {
						requestString = childSurvey.getNextButtonText();
					}
					String copyText = requestString;
					html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

				}
			}
		}

		// The start button text is offered for polls too, unless a start image is set.
		if (survey.getStartImage() == null || survey.getStartImage().trim().equals(EMPTY)) {
			if (survey.getStartButtonText() != null && !survey.getStartButtonText().trim().equals(EMPTY)) {
				// For a poll the same field is captioned with the vote button label instead of the
				// start button label.
				if (isPoll) {
					sText = Utilities.getMessage("poll.voteButtonLabel", language);
				} else {
					sText = Utilities.getMessage("survey.texts.startButtonTitle", language);
				}
				String htmlSrc = survey.getStartButtonText();
				// Both captions write to the same field name, startButton.
				String fieldName = "startButton";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childSurvey.getStartButtonText();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));
			}
		}

		// The header, tablet header, mobile header, footer and thank-you note all use the ZERO
		// layout with a four-row textarea.
		if (survey.getHeader() != null && !survey.getHeader().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.texts.header", language);
			String htmlSrc = survey.getHeader();
			String fieldName = "surveyHeader";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getHeader();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		// The tablet header has its own field, surveyTabletHeader, rendered only when the main
		// survey has one.
		if (survey.getTabletHeader() != null && !survey.getTabletHeader().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.texts.tabletHeader", language);
			String htmlSrc = survey.getTabletHeader();
			String fieldName = "surveyTabletHeader";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getTabletHeader();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		// The mobile header uses the field surveyMobileHeader and follows the same blank rule.
		if (survey.getMobileHeader() != null && !survey.getMobileHeader().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.texts.mobileHeader", language);
			String htmlSrc = survey.getMobileHeader();
			String fieldName = "surveyMobileHeader";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getMobileHeader();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		// The footer field, surveyFooter, is rendered as a four-row textarea.
		if (survey.getFooter() != null && !survey.getFooter().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("survey.texts.footer", language);
			String htmlSrc = survey.getFooter();
			String fieldName = "surveyFooter";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getFooter();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		// The thank-you note is offered for polls as well as surveys.
		if (survey.getThankYouNote() != null && !survey.getThankYouNote().trim().equals(EMPTY)) {
			sText = Utilities.getMessage("editSurveyText.thankYouNote", language);
			String htmlSrc = survey.getThankYouNote();
			String fieldName = "thankYouNote";
			if (isError) {
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childSurvey.getThankYouNote();
			}
			String copyText = requestString;
			html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));
		}

		log.debug("EditSurveyTextHTMLUtils.getSurveyAttributesHTML:  retrieving html for all survey texts");
		// From here on the main values come from the main survey's SurveyTexts and the child
		// values from the child survey's SurveyTexts, not from SurveyProxy getters.
		SurveyTexts storeOptions = survey.getSurveyTexts();
		SurveyTexts childStoreOptions = childSurvey.getSurveyTexts();
		// The first upload group is gated by hasUploadQuestions and skipped for polls.
		if (!isPoll && survey.hasUploadQuestions()) {

			// Each upload text is single-line (ONE) except the select help and new help texts,
			// which use the ZERO textarea layout.
			if (storeOptions.getSurveyUploadDenied() != null && !storeOptions.getSurveyUploadDenied().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadDenied", language);
				String htmlSrc = storeOptions.getSurveyUploadDenied();
				// Each field name here is both the request parameter read in error mode and the
				// name of the rendered input, so the two stay in step.
				String fieldName = "surveyUploadDenied";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadDenied();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The upload image name text follows the same non-blank rule as the other upload
			// texts.
			if (storeOptions.getSurveyUploadImageName() != null && !storeOptions.getSurveyUploadImageName().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadImageName", language);
				String htmlSrc = storeOptions.getSurveyUploadImageName();
				String fieldName = "surveyUploadImageName";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadImageName();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The file-not-found upload text uses the field surveyUploadFileNotFound.
			if (storeOptions.getSurveyUploadFileNotFound() != null && !storeOptions.getSurveyUploadFileNotFound().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileNotFound", language);
				String htmlSrc = storeOptions.getSurveyUploadFileNotFound();
				String fieldName = "surveyUploadFileNotFound";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileNotFound();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The images-only upload text uses the field surveyUploadImagesOnly.
			if (storeOptions.getSurveyUploadImagesOnly() != null && !storeOptions.getSurveyUploadImagesOnly().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadImagesOnly", language);
				String htmlSrc = storeOptions.getSurveyUploadImagesOnly();
				String fieldName = "surveyUploadImagesOnly";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadImagesOnly();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The too-big upload text uses the field surveyUploadTooBig.
			if (storeOptions.getSurveyUploadTooBig() != null && !storeOptions.getSurveyUploadTooBig().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadTooBig", language);
				String htmlSrc = storeOptions.getSurveyUploadTooBig();
				String fieldName = "surveyUploadTooBig";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadTooBig();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The select title upload text uses the field surveyUploadSelectTitle.
			if (storeOptions.getSurveyUploadSelectTitle() != null && !storeOptions.getSurveyUploadSelectTitle().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadSelectTitle", language);
				String htmlSrc = storeOptions.getSurveyUploadSelectTitle();
				String fieldName = "surveyUploadSelectTitle";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadSelectTitle();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The select help text is one of the two upload texts rendered with the ZERO textarea
			// layout.
			if (storeOptions.getSurveyUploadSelectHelp() != null && !storeOptions.getSurveyUploadSelectHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadSelectHelp", language);
				String htmlSrc = storeOptions.getSurveyUploadSelectHelp();
				String fieldName = "surveyUploadSelectHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadSelectHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}

			// The select label upload text is single-line.
			if (storeOptions.getSurveyUploadSelectLabel() != null && !storeOptions.getSurveyUploadSelectLabel().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadSelectLabel", language);
				String htmlSrc = storeOptions.getSurveyUploadSelectLabel();
				String fieldName = "surveyUploadSelectLabel";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadSelectLabel();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The upload button texts that follow (select, upload, close, start, back) are all
			// single-line fields named after their getter.
			if (storeOptions.getSurveyUploadButtonSelect() != null && !storeOptions.getSurveyUploadButtonSelect().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadButtonSelect", language);
				String htmlSrc = storeOptions.getSurveyUploadButtonSelect();
				String fieldName = "surveyUploadButtonSelect";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadButtonSelect();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadButtonUpload() != null && !storeOptions.getSurveyUploadButtonUpload().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadButtonUpload", language);
				String htmlSrc = storeOptions.getSurveyUploadButtonUpload();
				String fieldName = "surveyUploadButtonUpload";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadButtonUpload();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadButtonClose() != null && !storeOptions.getSurveyUploadButtonClose().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadButtonClose", language);
				String htmlSrc = storeOptions.getSurveyUploadButtonClose();
				String fieldName = "surveyUploadButtonClose";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadButtonClose();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadButtonStart() != null && !storeOptions.getSurveyUploadButtonStart().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadButtonStart", language);
				String htmlSrc = storeOptions.getSurveyUploadButtonStart();
				String fieldName = "surveyUploadButtonStart";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadButtonStart();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadButtonBack() != null && !storeOptions.getSurveyUploadButtonBack().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadButtonBack", language);
				String htmlSrc = storeOptions.getSurveyUploadButtonBack();
				String fieldName = "surveyUploadButtonBack";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadButtonBack();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The new-upload title is single-line.
			if (storeOptions.getSurveyUploadNewTitle() != null && !storeOptions.getSurveyUploadNewTitle().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadNewTitle", language);
				String htmlSrc = storeOptions.getSurveyUploadNewTitle();
				String fieldName = "surveyUploadNewTitle";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadNewTitle();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The new-upload help text uses the ZERO textarea layout.
			if (storeOptions.getSurveyUploadNewHelp() != null && !storeOptions.getSurveyUploadNewHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadNewHelp", language);
				String htmlSrc = storeOptions.getSurveyUploadNewHelp();
				String fieldName = "surveyUploadNewHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadNewHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}

			// The new-image text uses the field surveyUploadNewImage.
			if (storeOptions.getSurveyUploadNewImage() != null && !storeOptions.getSurveyUploadNewImage().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadNewImage", language);
				String htmlSrc = storeOptions.getSurveyUploadNewImage();
				String fieldName = "surveyUploadNewImage";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadNewImage();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The new-name text uses the field surveyUploadNewName.
			if (storeOptions.getSurveyUploadNewName() != null && !storeOptions.getSurveyUploadNewName().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadNewImage", language);
				String htmlSrc = storeOptions.getSurveyUploadNewName();
				String fieldName = "surveyUploadNewName";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadNewName();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
		}

		// The second upload group is gated by hasUploadTypes instead of hasUploadQuestions, so
		// either group can appear without the other.
		if (!isPoll && survey.hasUploadTypes()) {
			// Every text in this group uses the single-line layout.
			if (storeOptions.getSurveyUploadIdle() != null && !storeOptions.getSurveyUploadIdle().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadIdle", language);
				String htmlSrc = storeOptions.getSurveyUploadIdle();
				String fieldName = "surveyUploadIdle";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadIdle();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadInvalidField() != null && !storeOptions.getSurveyUploadInvalidField().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadInvalidField", language);
				String htmlSrc = storeOptions.getSurveyUploadInvalidField();
				String fieldName = "surveyUploadInvalidField";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadInvalidField();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The waiting-for-size text uses the field surveyUploadFileWaitingForSize.
			if (storeOptions.getSurveyUploadFileWaitingForSize() != null && !storeOptions.getSurveyUploadFileWaitingForSize().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileWaitingForSize", language);
				String htmlSrc = storeOptions.getSurveyUploadFileWaitingForSize();
				String fieldName = "surveyUploadFileWaitingForSize";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileWaitingForSize();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileSizeNotAvailable() != null && !storeOptions.getSurveyUploadFileSizeNotAvailable().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileSizeNotAvailable", language);
				String htmlSrc = storeOptions.getSurveyUploadFileSizeNotAvailable();
				// Several names in this group are shortened (surveyUploadFileSizeNotAvail,
				// surveyUploadFileProc and others) and differ from their getter names; the same
				// string is used for the request lookup and the rendered input.
				String fieldName = "surveyUploadFileSizeNotAvail";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileSizeNotAvailable();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The file-loading text uses the field surveyUploadFileLoading.
			if (storeOptions.getSurveyUploadFileLoading() != null && !storeOptions.getSurveyUploadFileLoading().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileLoading", language);
				String htmlSrc = storeOptions.getSurveyUploadFileLoading();
				String fieldName = "surveyUploadFileLoading";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileLoading();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The load-error text uses the field surveyUploadFileLoadError.
			if (storeOptions.getSurveyUploadFileLoadError() != null && !storeOptions.getSurveyUploadFileLoadError().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileLoadError", language);
				String htmlSrc = storeOptions.getSurveyUploadFileLoadError();
				String fieldName = "surveyUploadFileLoadError";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileLoadError();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileProcessing() != null && !storeOptions.getSurveyUploadFileProcessing().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileProcessing", language);
				String htmlSrc = storeOptions.getSurveyUploadFileProcessing();
				// The processing text is named surveyUploadFileProc.
				String fieldName = "surveyUploadFileProc";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileProcessing();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileProcessingComplete() != null && !storeOptions.getSurveyUploadFileProcessingComplete().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileProcessingComplete", language);
				String htmlSrc = storeOptions.getSurveyUploadFileProcessingComplete();
				// The processing-complete text is named surveyUploadFileProcComplete.
				String fieldName = "surveyUploadFileProcComplete";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileProcessingComplete();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileProcessingAborted() != null && !storeOptions.getSurveyUploadFileProcessingAborted().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileProcessingAborted", language);
				String htmlSrc = storeOptions.getSurveyUploadFileProcessingAborted();
				// The processing-aborted text is named surveyUploadFileProcAborted.
				String fieldName = "surveyUploadFileProcAborted";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileProcessingAborted();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileProcessingError() != null && !storeOptions.getSurveyUploadFileProcessingError().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileProcessingError", language);
				String htmlSrc = storeOptions.getSurveyUploadFileProcessingError();
				// The processing-error text is named surveyUploadFileProcError.
				String fieldName = "surveyUploadFileProcError";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileProcessingError();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadFileProcessingRevertError() != null && !storeOptions.getSurveyUploadFileProcessingRevertError().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileProcessingRevertError", language);
				String htmlSrc = storeOptions.getSurveyUploadFileProcessingRevertError();
				// The revert-error text is named surveyUploadFileProcRevertErr.
				String fieldName = "surveyUploadFileProcRevertErr";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileProcessingRevertError();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The remove-error text uses the field surveyUploadFileRemoveError.
			if (storeOptions.getSurveyUploadFileRemoveError() != null && !storeOptions.getSurveyUploadFileRemoveError().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileRemoveError", language);
				String htmlSrc = storeOptions.getSurveyUploadFileRemoveError();
				String fieldName = "surveyUploadFileRemoveError";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileRemoveError();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The tap-to-cancel, tap-to-retry and tap-to-undo texts are single-line fields named
			// after their getters.
			if (storeOptions.getSurveyUploadTapToCancel() != null && !storeOptions.getSurveyUploadTapToCancel().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadTapToCancel", language);
				String htmlSrc = storeOptions.getSurveyUploadTapToCancel();
				String fieldName = "surveyUploadTapToCancel";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadTapToCancel();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadTapToRetry() != null && !storeOptions.getSurveyUploadTapToRetry().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadTapToRetry", language);
				String htmlSrc = storeOptions.getSurveyUploadTapToRetry();
				String fieldName = "surveyUploadTapToRetry";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadTapToRetry();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadTapToUndo() != null && !storeOptions.getSurveyUploadTapToUndo().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadTapToUndo", language);
				String htmlSrc = storeOptions.getSurveyUploadTapToUndo();
				String fieldName = "surveyUploadTapToUndo";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadTapToUndo();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The file-type-not-allowed text uses the field surveyUploadFileTypeNotAllowed.
			if (storeOptions.getSurveyUploadFileTypeNotAllowed() != null && !storeOptions.getSurveyUploadFileTypeNotAllowed().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadFileTypeNotAllowed", language);
				String htmlSrc = storeOptions.getSurveyUploadFileTypeNotAllowed();
				String fieldName = "surveyUploadFileTypeNotAllowed";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadFileTypeNotAllowed();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			if (storeOptions.getSurveyUploadMaxFileSizeExceeded() != null && !storeOptions.getSurveyUploadMaxFileSizeExceeded().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadMaxFileSizeExceeded", language);
				String htmlSrc = storeOptions.getSurveyUploadMaxFileSizeExceeded();
				// The name surveyUploadMaxFileSizeExceed is shortened from its getter name.
				String fieldName = "surveyUploadMaxFileSizeExceed";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadMaxFileSizeExceeded();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The max-file-size text uses the field surveyUploadMaxFileSize.
			if (storeOptions.getSurveyUploadMaxFileSize() != null && !storeOptions.getSurveyUploadMaxFileSize().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.uploadMaxFileSize", language);
				String htmlSrc = storeOptions.getSurveyUploadMaxFileSize();
				String fieldName = "surveyUploadMaxFileSize";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyUploadMaxFileSize();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
		}

		// The save-and-return texts appear only for non-poll surveys with save-and-back turned on.
		if (!isPoll && survey.getSaveAndBack()) {
			log.debug("EditSurveyTextHTMLUtils.getSurveyAttributesHTML: save and back is on, retrieving html for all comeback texts");

			// The save button text is offered only when no save image is set.
			if (survey.getSaveImage() == null || survey.getSaveImage().trim().equals(EMPTY)) {
				if (survey.getSaveButtonText() != null && !survey.getSaveButtonText().trim().equals(EMPTY)) {
					sText = Utilities.getMessage("survey.texts.saveReturnButtonTitle", language);
					String htmlSrc = survey.getSaveButtonText();
					String fieldName = "saveButton";
					if (isError) {
						requestString = getRequestValue(request, fieldName);
					} else {
						requestString = childSurvey.getSaveButtonText();
					}
					String copyText = requestString;
					html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

				}
			}
			// The comeback help text uses the ZERO textarea layout.
			if (storeOptions.getSurveyComebackHelp() != null && !storeOptions.getSurveyComebackHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnHelp", language);
				String htmlSrc = storeOptions.getSurveyComebackHelp();
				String fieldName = "surveyComebackHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}
			// The comeback email text uses the single-line layout.
			if (storeOptions.getSurveyComebackEmail() != null && !storeOptions.getSurveyComebackEmail().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnHelp", language);
				String htmlSrc = storeOptions.getSurveyComebackEmail();
				String fieldName = "surveyComebackEmail";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackEmail();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
			// The comeback email subject is single-line.
			if (storeOptions.getSurveyComebackEmailSubject() != null && !storeOptions.getSurveyComebackEmailSubject().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnEmailSubject", language);
				String htmlSrc = storeOptions.getSurveyComebackEmailSubject();
				String fieldName = "surveyComebackEmailSubject";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackEmailSubject();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
			// The comeback email body uses the ZERO textarea layout and its own caption key.
			if (storeOptions.getSurveyComebackEmailBody() != null && !storeOptions.getSurveyComebackEmailBody().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("editSurveyText.emailBodyLabel", language);
				String htmlSrc = storeOptions.getSurveyComebackEmailBody();
				String fieldName = "surveyComebackEmailBody";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackEmailBody();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}
			// The link-sent text uses the field surveyComebackLinkSent.
			if (storeOptions.getSurveyComebackLinkSent() != null && !storeOptions.getSurveyComebackLinkSent().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnLinkSent", language);
				String htmlSrc = storeOptions.getSurveyComebackLinkSent();
				String fieldName = "surveyComebackLinkSent";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackLinkSent();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
			// The send button text uses the field surveyComebackSendButton.
			if (storeOptions.getSurveyComebackSendButton() != null && !storeOptions.getSurveyComebackSendButton().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnSendButton", language);
				String htmlSrc = storeOptions.getSurveyComebackSendButton();
				String fieldName = "surveyComebackSendButton";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackSendButton();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
			// The invalid-email text uses the field surveyComebackInvalidEmail.
			if (storeOptions.getSurveyComebackInvalidEmail() != null && !storeOptions.getSurveyComebackInvalidEmail().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.saveReturnInvalidEmail", language);
				String htmlSrc = storeOptions.getSurveyComebackInvalidEmail();
				String fieldName = "surveyComebackInvalidEmail";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyComebackInvalidEmail();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
		}
		// The cancel button text is independent of save-and-back but still skipped for polls.
		if (!isPoll) {
			if (storeOptions.getCancelButton() != null && !storeOptions.getCancelButton().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.cancelButtonTitle", language);
				String htmlSrc = storeOptions.getCancelButton();
				String fieldName = "cancelButton";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getCancelButton();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}
		}

		log.debug("EditSurveyTextHTMLUtils.getSurveyAttributesHTML:  retrieving html for all login texts");
		// Login texts are skipped for polls; the labels and button are single-line and the three
		// help texts use the ZERO textarea layout.
		if (!isPoll) {
			// The invitee id label uses the field surveyLoginInviteeId.
			if (storeOptions.getSurveyLoginInviteeId() != null && !storeOptions.getSurveyLoginInviteeId().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginInviteeIdLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginInviteeId();
				String fieldName = "surveyLoginInviteeId";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginInviteeId();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The invitee key label uses the field surveyLoginInviteeIdKey.
			if (storeOptions.getSurveyLoginInviteeIdKey() != null && !storeOptions.getSurveyLoginInviteeIdKey().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginInviteeKeyLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginInviteeIdKey();
				String fieldName = "surveyLoginInviteeIdKey";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginInviteeIdKey();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The password label uses the field surveyLoginPassword.
			if (storeOptions.getSurveyLoginPassword() != null && !storeOptions.getSurveyLoginPassword().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginPasswordLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginPassword();
				String fieldName = "surveyLoginPassword";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginPassword();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The respondent id label uses the field surveyLoginRespondentId.
			if (storeOptions.getSurveyLoginRespondentId() != null && !storeOptions.getSurveyLoginRespondentId().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginRespondentIdLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginRespondentId();
				String fieldName = "surveyLoginRespondentId";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginRespondentId();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The ticket label uses the field surveyLoginTicket.
			if (storeOptions.getSurveyLoginTicket() != null && !storeOptions.getSurveyLoginTicket().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginTicketLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginTicket();
				String fieldName = "surveyLoginTicket";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginTicket();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The login button text uses the field surveyLoginButton.
			if (storeOptions.getSurveyLoginButton() != null && !storeOptions.getSurveyLoginButton().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginButtonLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginButton();
				String fieldName = "surveyLoginButton";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginButton();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ONE, language));

			}

			// The return help text uses the ZERO textarea layout.
			if (storeOptions.getSurveyLoginReturnHelp() != null && !storeOptions.getSurveyLoginReturnHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginReturnHelpLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginReturnHelp();
				String fieldName = "surveyLoginReturnHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginReturnHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}

			// The password help text uses the ZERO textarea layout.
			if (storeOptions.getSurveyLoginPasswordHelp() != null && !storeOptions.getSurveyLoginPasswordHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginPasswordHelpLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginPasswordHelp();
				String fieldName = "surveyLoginPasswordHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginPasswordHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}

			// The invitee help text uses the ZERO textarea layout.
			if (storeOptions.getSurveyLoginInviteeHelp() != null && !storeOptions.getSurveyLoginInviteeHelp().trim().equals(EMPTY)) {
				sText = Utilities.getMessage("survey.texts.loginInviteeHelpLabel", language);
				String htmlSrc = storeOptions.getSurveyLoginInviteeHelp();
				String fieldName = "surveyLoginInviteeHelp";
				if (isError) {
					requestString = getRequestValue(request, fieldName);
				} else {
					requestString = childStoreOptions.getSurveyLoginInviteeHelp();
				}
				String copyText = requestString;
				html.append(buildTextAttributeHTML(request, htmlSrc, copyText, sText, fieldName, ZERO, language));

			}

		}
		// The buffer is empty when the main survey has none of these texts.
		return html;
	}

	/**
	 * Get the html code for the page to let the user know that we have unable to re-translate some of the texts and are giving him one more chance to edit them
	 * 
	 * @param request HttpServletRequest object
	 * @param language String of the current session language
	 * @return StringBuffer
	 */
	public static StringBuffer getTextToSaveHTML(HttpServletRequest request, String language) {
		// Lists every non-blank request parameter that is not one of EditSurveyTextUtils' survey
		// text parameter names, each as a row with a label and the submitted value, below a red
		// warning message. The column headings are inserted only when at least one such row
		// exists, and a closing spacer row is always added.
		log.debug("EditSurveyTextHTMLUtils.getTextToSaveHTML:  retrieving html for translations that could not be saved");
		StringBuffer html = new StringBuffer();
		// A null or blank language falls back to the system default language.
		if (language == null || language.trim().equals(EMPTY)) {
			language = SystemGlobals.getLanguage();
		}
		// Parameters whose names are in this list are skipped by the loop below and never shown.
		ArrayList sectionTextNames = EditSurveyTextUtils.getSurveyTextParameterNames();
		StringBuffer surveyAttributes = new StringBuffer();
		// The warning is written first, in the ERROR_COLOR font, ahead of any headings or rows.
		String q1 = Utilities.getMessage("editSurveyText.mainSurveyChanged.message", language);
		surveyAttributes.append("<tr><td height=7 class=form colspan=2></td></tr>");
		surveyAttributes.append("<tr>");
		surveyAttributes.append("<td class=form align=left colspan=2 width=\"100%\">");
		surveyAttributes.append("<font color=");
		surveyAttributes.append(ERROR_COLOR);
		surveyAttributes.append(">");
		surveyAttributes.append(q1);
		surveyAttributes.append("</font>");
		surveyAttributes.append("</td></tr>");

		// Built separately so it can be left out when no rows are produced.
		StringBuffer columnHeadings = new StringBuffer();
		String coloumnOne = Utilities.getMessage("editSurveyText.typeColoumnLabel", language);
		String coloumnTwo = Utilities.getMessage("editSurveyText.yourTransColoumnLabel", language);

		columnHeadings.append("<tr>");
		columnHeadings.append("<td height=7 class=form colspan=2></td></tr>");
		columnHeadings.append("<tr><td class=form align=left>");
		columnHeadings.append(coloumnOne);
		columnHeadings.append(":");
		columnHeadings.append("</td>");
		columnHeadings.append("<td class=form align=left>");
		columnHeadings.append(coloumnTwo);
		columnHeadings.append(":");
		columnHeadings.append("</td></tr>");
		columnHeadings.append("<tr>");
		columnHeadings.append("<td height=7 class=form colspan=2></td></tr>");

		// Visits every parameter name of the request in the order the container enumerates them.
		for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
			// Concatenating "" turns the enumerated element into a String.
			String name = e.nextElement() + "";
			if (sectionTextNames.contains(name)) {
				continue;
			}
			// Missing or absent values come back as the empty string.
			String requestString = getRequestValue(request, name);
			// The label is looked up under "surveyAttributesForm." plus the parameter name; when
			// that gives null the raw parameter name is shown instead, both HTML-encoded.
			String label = Utilities.getMessage("surveyAttributesForm." + name, language);

			// A blank submitted value produces no row.
			if (requestString != null && !requestString.trim().equals(EMPTY)) {
				html.append("<tr>");
				html.append("<td class=form align=left>"); // label
				if (label != null) {
					html.append(Util.htmlEncode(label));
				} else {
					html.append(Util.htmlEncode(name));
				}
				html.append("</td>");
				html.append("<td class=form align=left>");
				// The submitted value is encoded before it is written into the cell.
				html.append(Util.htmlEncode(requestString));
				html.append("</td></tr>");
			}
		}
		// The headings are added only when the loop produced at least one row.
		if (html != null && !html.toString().trim().equals(EMPTY)) {
			surveyAttributes.append(columnHeadings);
		}
		surveyAttributes.append(html);
		// The closing spacer row is added whether or not any rows were produced.
		surveyAttributes.append("<tr><td height=7 class=form colspan=2></td></tr>");

		return surveyAttributes;
	}

	/**
	 * Gets the html for the questions
	 * 
	 * @param mainQuestion main question
	 * @param childQuestion child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	public static StringBuffer getQuestionHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Assembles the full block for one question in a fixed order: text before, question text,
		// text after, then a nested table holding the answer rows, the validators, the free-text
		// label and the upload instructions. Each part is built by its own helper and may be
		// empty, and the whole block is returned as one buffer.
		log.debug("EditSurveyTextHTMLUtils.getQuestionHTML:  retrieving html for main and child question " + questionNumber);
		StringBuffer questionContent = new StringBuffer();
		if (language == null || language.trim().equals(EMPTY)) {
			// A blank language falls back to the request locale, as in getSurveyAttributesHTML.
			language = request.getLocale().getLanguage();
		}
		StringBuffer textBefore = getTextBeforeHTML(mainQuestion, childQuestion, questionNumber, language, request);
		questionContent.append(textBefore);
		StringBuffer qText = getQuestionTextHTML(mainQuestion, childQuestion, questionNumber, language, request);
		questionContent.append(qText);
		StringBuffer textAfter = getTextAfterHTML(mainQuestion, childQuestion, questionNumber, language, request);
		questionContent.append(textAfter);

		// Opens an outer row whose first cell is empty; the nested table goes into the second cell
		// and is closed again after the upload instructions.
		questionContent.append("<tr><td class=form></td><td class=width600>");

		// Create another table for the answers part of the question
		// so that the validation text and labels show up correctly
		questionContent.append("<table>");

		// Sets up the correct answer table based on question type
		StringBuffer questionResponse = getAnswerHTML(mainQuestion, childQuestion, questionNumber, language, request);
		// The answer rows come first inside the nested table.
		questionContent.append(questionResponse);
		StringBuffer validators = getValidatorHTML(mainQuestion, childQuestion, questionNumber, language, request);
		// getValidatorHTML always appends a trailing spacer row, so this part is never empty.
		questionContent.append(validators);
		StringBuffer freeText = getFreeTextHTML(mainQuestion, childQuestion, questionNumber, language, request);
		// Empty unless the main question has free text turned on with a non-blank label.
		questionContent.append(freeText);
		StringBuffer uploadInstructions = getUploadInstructionsHTML(mainQuestion, childQuestion, questionNumber, language, request);
		// Empty unless the main question has upload types with non-blank instructions.
		questionContent.append(uploadInstructions);

		questionContent.append("</table>");

		questionContent.append("</td></tr>");

		return questionContent;
	}

	/**
	 * Creates the question text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of question text name
	 */
	public static String questionTextFieldName(int questionNumber) {
		// Example: question 4 gives q4questionText, which is the textarea name, the parameter read
		// in error mode and the key for the field error check.
		return "q" + questionNumber + "questionText";
	}

	/**
	 * Creates the text after field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of text after name
	 */
	public static String textAfterFieldName(int questionNumber) {
		// Example: question 4 gives q4textAfter.
		return "q" + questionNumber + "textAfter";
	}

	/**
	 * Creates the text before field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of text before name
	 */
	public static String textBeforeFieldName(int questionNumber) {
		// Example: question 4 gives q4textBefore.
		return "q" + questionNumber + "textBefore";
	}

	/**
	 * Creates field name for a rating part
	 * 
	 * @param questionNumber int question number in the survey
	 * @param partNumber int part number in the rating
	 * @return String of rating name
	 */
	public static String ratingFieldName(int questionNumber, int partNumber) {
		// Part 0 is the minimum text, part 1 the maximum text and part 2 the not-applicable label
		// in getRatingHTML; question 2, part 1 gives q2rating_1.
		return "q" + questionNumber + "rating_" + partNumber;
	}

	/**
	 * Creates field name for a rating label
	 * 
	 * @param questionNumber int question number in the survey
	 * @param labelNumber int label number in the rating
	 * @return String of rating name
	 */
	public static String ratingLabelFieldName(int questionNumber, int labelNumber) {
		// The label number is the 0-based index into the rating labels, for example
		// q2ratingLabel_0 for the first label.
		return "q" + questionNumber + "ratingLabel_" + labelNumber;
	}

	/**
	 * Creates the field name for a validationn
	 * 
	 * @param questionNumber int question number in the survey
	 * @param validatorNumber int number of the validator in the question
	 * @return String of validator name
	 */
	public static String validatorFieldName(int questionNumber, int validatorNumber) {
		// The validator number is the 0-based position in the validator list, for example
		// q3validator_0.
		return "q" + questionNumber + "validator_" + validatorNumber;
	}

	/**
	 * Creates the free text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of free text name
	 */
	public static String freeTextFieldName(int questionNumber) {
		// Example: question 5 gives q5freetext.
		return "q" + questionNumber + "freetext";
	}

	/**
	 * Creates the upload instruction field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of upload instruction name
	 */
	public static String uploadDropAreaFieldName(int questionNumber) {
		// Used as the name of the upload instructions field, for example q5uploadDropArea.
		return "q" + questionNumber + "uploadDropArea";
	}

	/**
	 * Creates the multiple option text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @param optionNumber int option number in the question
	 * @return String of option name
	 */
	public static String multipleFieldName(int questionNumber, int optionNumber) {
		// The option number is the 0-based option position, for example q6multiple_2 for the third
		// option.
		return "q" + questionNumber + "multiple_" + optionNumber;
	}

	/**
	 * Creates the numeric part text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @param partNumber int part number in the question
	 * @return String of part name
	 */
	public static String numericFieldName(int questionNumber, int partNumber) {
		// Part 0 is the prefix label and part 1 the postfix label, for example q7numeric_1.
		return "q" + questionNumber + "numeric_" + partNumber;
	}

	/**
	 * Creates the seperated dropdown field name for the html ids
	 * 
	 * @param questionNumber int question number in the survey
	 * @param row int row in the question
	 * @param column int column in the question
	 * @param essayFieldNumber int number corresponding to a question's freetext field
	 * @param fieldType int type of dropdown (2 matrix cell, 1 essay field, 3 dropdown question)
	 * @param itemNumber int item in the dropdown that is being copied
	 * @return String of dropdown field name
	 */
	public static String dropdownFieldName(int questionNumber, int row, int column, int essayFieldNumber, int fieldType, int itemNumber) {
		// Type 2 is a matrix cell dropdown, for example question 3, row 1, column 2, item 0 gives
		// q3_dropdown_cell_1_2_item_0; item 0 is the dropdown label and items start at 1.
		if (fieldType == 2) {
			return new StringBuffer().append("q").append(questionNumber).append("_").append("dropdown").append("_").append("cell").append("_").append(row).append("_").append(column).append("_")
					.append("item").append("_").append(itemNumber).toString();
		}
		// Type 1 is an essay field dropdown, for example q3_dropdown_essayField_0_item_2; row and
		// column are ignored.
		if (fieldType == 1) {
			return new StringBuffer().append("q").append(questionNumber).append("_").append("dropdown").append("_").append("essayField").append("_").append(essayFieldNumber).append("_")
					.append("item").append("_").append(itemNumber).toString();
		}
		// Type 3 is a dropdown question, for example q3_dropdown_item_1; row, column and essay
		// field number are ignored.
		if (fieldType == 3) {
			return new StringBuffer().append("q").append(questionNumber).append("_").append("dropdown").append("_").append("item").append("_").append(itemNumber).toString();
		}
		// Any other field type gives null; the three wrappers in this class pass only 1, 2 or 3.
		return null;
	}

	/**
	 * Creates the matrix group text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @param group int group number in the question
	 * @return String of matrix group name
	 */
	public static String matrixGroupFieldName(int questionNumber, int group) {
		// The group number is 0-based, for example q2matrix_0; cell names share the prefix but
		// carry a second underscore part.
		return "q" + questionNumber + "matrix_" + group;
	}

	/**
	 * Creates the matrix cell text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @param row int row in the question
	 * @param column int column in the question
	 * @return String of matrix cell name
	 */
	public static String matrixCellFieldName(int questionNumber, int row, int column) {
		// The name carries the two numbers in the order they are passed, for example q2matrix_0_3.
		return "q" + questionNumber + "matrix_" + row + "_" + column;
	}

	/**
	 * Creates the matrix help text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @param row int row in the question
	 * @param column int column in the question
	 * @return String of matrix help name
	 */
	public static String matrixHelpTextFieldName(int questionNumber, int row, int column) {
		// Example: q2matrix_helpText_1_0; the "matrix_helpText" part makes buildMatrixCellHTML
		// always render a textarea.
		return "q" + questionNumber + "matrix_helpText_" + row + "_" + column;
	}

	/**
	 * Creates the matrix "show hidden rows" text field name
	 * 
	 * @param questionNumber int question number in the survey
	 * @return String of matrix expand text name
	 */
	public static String matrixShowHiddenRowsFieldName(int questionNumber) {
		// Example: question 2 gives q2matrix_showHiddenRows.
		return "q" + questionNumber + "matrix_showHiddenRows";
	}

	/**
	 * Creates the section text field name
	 * 
	 * @param sectionNumber int section number in the survey
	 * @param textNumber int text number in the section
	 * @return String of section text name
	 */
	public static String sectionTextFieldName(int sectionNumber, int textNumber) {
		// The section number is 1-based and the text number 0-based, for example sn1sectionText_0.
		return "sn" + sectionNumber + "sectionText_" + textNumber;
	}

	/**
	 * Creates the section title field name
	 * 
	 * @param sectionNumber int section number in the survey
	 * @return String of section title name
	 */
	public static String sectionTitleFieldName(int sectionNumber) {
		// Example: the first section gives sn1sectionTitle.
		return "sn" + sectionNumber + "sectionTitle";
	}

	/**
	 * Gets the information for the answer based on question type
	 * 
	 * @param mainQuestion the main question
	 * @param childQuestion the child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpserletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getAnswerHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Dispatches on the main question's type to the matching builder and casts both main and
		// child to that type; other types add no type-specific rows. Essay-field dropdown rows are
		// built before the switch for every type. The answer heading is added only when either the
		// type rows or the essay rows have content, and the essay rows come before the type rows.
		log.debug("EditSurveyTextHTMLUtils.getAnswerHTML:  retrieving html for the answer part of question" + questionNumber);
		StringBuffer rval = new StringBuffer();
		// Localized text of the answer heading.
		String answers = Utilities.getMessage("editSurveyText.answerHeading", language);
		StringBuffer improvedQuestions = new StringBuffer();
		// Built before the switch, so an essay-field count mismatch or a null child fails even for
		// question types with no answer rows.
		StringBuffer freeText = getEssayFieldHTML(mainQuestion, childQuestion, questionNumber, language, request);
		switch (mainQuestion.getQuestionType()) {
			case Question.QUESTION_RATING :
				// rating
				QuestionRating qRating = (QuestionRating) mainQuestion;
				// The child is cast to the same type as the main question; a child of another type
				// fails here with a ClassCastException.
				QuestionRating childRating = (QuestionRating) childQuestion;
				if (qRating != null) {
					improvedQuestions = getRatingHTML(qRating, childRating, questionNumber, request, language);
					rval.append(improvedQuestions);
				}
				break;
			case Question.QUESTION_NUMERIC :
				// numeric
				QuestionNumeric qNumeric = (QuestionNumeric) mainQuestion;
				// Numeric questions contribute the prefix and postfix label rows.
				QuestionNumeric qChildNumeric = (QuestionNumeric) childQuestion;
				if (qNumeric != null) {
					improvedQuestions = getNumericHTML(qNumeric, qChildNumeric, questionNumber, request, language);
					rval.append(improvedQuestions);
				}
				break;
			case Question.QUESTION_MULTIPLE :
				// multiple
				QuestionMultiple qMultiple = (QuestionMultiple) mainQuestion;
				// Multiple-option questions contribute one row per non-blank option.
				QuestionMultiple qChildMultiple = (QuestionMultiple) childQuestion;
				if (qMultiple != null) {
					improvedQuestions = getMultipleHTML(qMultiple, qChildMultiple, questionNumber, request, language);
					rval.append(improvedQuestions);
				}
				break;
			case Question.QUESTION_MATRIX :
				// matrix
				QuestionMatrix qMatrix = (QuestionMatrix) mainQuestion;
				// Matrix questions contribute group headings, cell texts and the show-hidden-rows
				// label.
				QuestionMatrix qChildMatrix = (QuestionMatrix) childQuestion;
				if (qMatrix != null) {
					improvedQuestions = getMatrixHTML(qMatrix, qChildMatrix, questionNumber, language, request);
					rval.append(improvedQuestions);
				}
				break;
			case Question.QUESTION_DROPDOWN :
				// dropdown
				QuestionDropdown qDropdown = (QuestionDropdown) mainQuestion;
				// Dropdown questions contribute the dropdown label and its items, named with field
				// type 3.
				QuestionDropdown qChildDropdown = (QuestionDropdown) childQuestion;
				if (qDropdown != null) {
					improvedQuestions = getQuestionDropdownHTML(qDropdown, qChildDropdown, questionNumber, language, request);
					rval.append(improvedQuestions);
				}
				break;
		}

		String rats = rval.toString();
		String freeTexts = freeText.toString();

		// Both flags start true and are cleared when the matching buffer is blank after trimming.
		boolean hasQuestion = true;
		boolean hasEssay = true;
		if (rats == null || rats.trim().equals(EMPTY)) {
			hasQuestion = false;
		}
		if (freeTexts == null || freeTexts.trim().equals(EMPTY)) {
			hasEssay = false;
		}

		// When neither part has content, rval is returned empty and no heading is shown.
		if (!hasQuestion && !hasEssay) {
			// if there are no freetexts or rating parts, don't put an answer heading
			return rval;
		}

		StringBuffer answerHeading = new StringBuffer();
		answerHeading.append("<tr>");
		answerHeading.append("<td height=10 class=form colspan=2></td></tr>");
		answerHeading.append("\t<tr>");
		answerHeading.append("<td align=left width=\"100%\" class=\"subTitle\" colspan=2>");
		answerHeading.append(answers);
		answerHeading.append("</td></tr>");
		answerHeading.append("<tr><td height=7 class=form colspan=2></td></tr>");
		if (hasEssay) {
			answerHeading.append(freeText);
		}
		// The trailing spacer is added only after the blank checks, so it appears only when there
		// is content.
		rval.append("<tr><td height=7 class=form colspan=2></td></tr>");

		// The result is the heading, then the essay dropdown rows if any, then the type rows and
		// their spacer.
		return answerHeading.append(rval);
	}

	/**
	 * Gets the html for the free text fields
	 * 
	 * @param mainQuestion main question
	 * @param childQuestion child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getEssayFieldHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Walks the tag fields of main and child by index, and only fields of type DROPDOWN
		// contribute rows, through getDropdownEssayFieldHTML with the field's index as the essay
		// field number. A null child or a differing tag field count aborts before any output.
		log.debug("EditSurveyTextHTMLUtils.getEssayFieldHTML:  retrieving html for essay fields in question" + questionNumber);
		if (childQuestion == null) {
			// unexpected exception
			throw new NullPointerException("EditSurveyTextHTMLUtils.getEssayFieldHTML() childQuestion is null");
		}
		StringBuffer htmlfreeText = new StringBuffer();
		int tagCOunt1 = mainQuestion.getTagFieldCount();
		int tagCOunt2 = childQuestion.getTagFieldCount();
		// A count mismatch throws a ViewException that reports both counts.
		if (tagCOunt1 != tagCOunt2) {
			// unexpected error
			throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getEssayFieldHTML: " + "child essay field count (" + tagCOunt2
					+ ") does not match parent essay field count (" + tagCOunt1 + ")");
		}
		if (tagCOunt1 > 0) {
			for (int i = 0; i < tagCOunt1; i++) {
				// The essay field number passed on is this 0-based index, so it stays tied to the
				// field's position even when earlier fields are not dropdowns.
				QuestionTagField essayField1 = mainQuestion.getTagFieldAt(i);
				// The child field at the same index is read as a dropdown without checking its own
				// type.
				QuestionTagField essayField2 = childQuestion.getTagFieldAt(i);
				// only dropdown type essay fields have texts to translate
				if (essayField1.getTagFieldType() == QuestionTagField.DROPDOWN) {
					Dropdown mainDropdown = essayField1.getDropdownOptions();
					Dropdown childDropdown = essayField2.getDropdownOptions();
					StringBuffer additionalFreeTexts = getDropdownEssayFieldHTML(mainDropdown, childDropdown, questionNumber, language, i, request);
					htmlfreeText.append(additionalFreeTexts);
				}
			}
		}
		// Empty when the question has no dropdown tag fields.
		return htmlfreeText;
	}

	/**
	 * Gets html for the dropdown type essay field
	 * 
	 * @param mainOptions main Dropdown object
	 * @param childOptions chile Dropdown object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param essayFieldNumber number corresponding to a question's freetext field
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getDropdownEssayFieldHTML(Dropdown mainOptions, Dropdown childOptions, int questionNumber, String language, int essayFieldNumber,
			HttpServletRequest request) {
		// Field type 1 names the rows q<n>_dropdown_essayField_<i>_item_<k>; row and column are
		// passed as 0 and play no part in the name.
		return getDropdownHTML(mainOptions, childOptions, questionNumber, language, 0, 0, essayFieldNumber, 1, request);
	}

	/**
	 * Gets the dropdown items in the matrix
	 * 
	 * @param mainOptions main Dropdown object
	 * @param childOptions child Dropdown object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param row int row in matrix
	 * @param column int column in matrix
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getDropdownCellHTML(Dropdown mainOptions, Dropdown childOptions, int questionNumber, String language, int row, int column, HttpServletRequest request) {
		// Field type 2 names the rows q<n>_dropdown_cell_<row>_<column>_item_<k>; the essay field
		// number is passed as 0 and ignored.
		return getDropdownHTML(mainOptions, childOptions, questionNumber, language, row, column, 0, 2, request);
	}

	/**
	 * Gets the dropdown items in the question
	 * 
	 * @param mainDropdown main QuestionDropdown object
	 * @param childDropdown child QuestionDropdown object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getQuestionDropdownHTML(QuestionDropdown mainDropdown, QuestionDropdown childDropdown, int questionNumber, String language, HttpServletRequest request) {
		// Unwraps the Dropdown from both questions and renders it with field type 3; row, column
		// and essay number are 0 and ignored.
		log.debug("EditSurveyTextHTMLUtils.getQuestionDropdownHTML:  retrieving html for dropdown question" + questionNumber);
		// A null child is reported with the question number before any rows are built.
		if (childDropdown == null) {
			// unexpected error
			throw new NullPointerException("EditSurveyTextHTMLUtils.getQuestionDropdownHTML: " + "child dropdown " + questionNumber + " is unexpectedly null");
		}
		return getDropdownHTML(mainDropdown.getDropdown(), childDropdown.getDropdown(), questionNumber, language, 0, 0, 0, 3, request);
	}

	/**
	 * Gets the dropdown items in the question
	 * 
	 * @param mainOptions main Dropdown options object
	 * @param childOptions Dropdown options object
	 * @param language String of the current session language
	 * @param questionNumber the question number of the dropdown
	 * @param row the row in the matrix that the dropdown is in
	 * @param column the column in the matrix that the dropdown is in
	 * @param essayFieldNumber the number of the Dropdown corresponding to a question's freetext field
	 * @param fieldType the type of dropdown
	 * @param request HttpServletRequest
	 * @return StringBuffer
	 */
	private static StringBuffer getDropdownHTML(Dropdown mainOptions, Dropdown childOptions, int questionNumber, String language, int row, int column, int essayFieldNumber, int fieldType,
			HttpServletRequest request) {
		// Renders an optional row for the dropdown label (item number 0) and one row per non-blank
		// main item (item number j + 1). Child items are read by the same index j, so the child
		// list needs at least as many items. Texts longer than 60 encoded characters get a
		// three-row textarea, others a single-line input, and spacer rows follow items whose
		// encoded text is longer than 40 characters, except the last.
		log.debug("EditSurveyTextHTMLUtils.getQuestionDropdownHTML:  retrieving html for dropdown" + questionNumber);
		// In error mode both the label and the items are refilled from the submitted parameters.
		boolean isError = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		ArrayList mainItems = mainOptions.getItems();
		ArrayList childItems = childOptions.getItems();
		// Only the main dropdown's label decides whether a label row is shown; the child's label
		// only fills the field.
		String description = mainOptions.getDropdownLabel();
		// label for the dropdown
		if (description != null && !description.trim().equals(EMPTY)) {
			String htmlSrc = description;
			String htmlSafeSrc = Util.htmlEncode(description);
			String requestString = null;
			if (isError) {
				// The label always uses item number 0, so items start at 1 and never collide with
				// it.
				requestString = getRequestValue(request, dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, 0));
			} else {
				requestString = childOptions.getDropdownLabel();
			}
			String copyText = requestString;
			// Removes the empty-text marker and turns null into "" before encoding for the field.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, 0);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=3 class=form colspan=3></td></tr>");
			html.append("<tr><td class=form align=left width=\"20%\">");
			html.append("\t<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			// The span holds the raw label and the visible copy is encoded, so the copy icon
			// transfers the unencoded text.
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT>");
			html.append("</td>");
			// The threshold is measured on the encoded text, so entities count; a 58-character
			// label with one "&" encodes to 62 characters and gets a textarea.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				// The label field gets its class from Util.getFieldClass, whereas the item rows
				// below decide their error class with hasFieldError.
				String fieldClass = Util.getFieldClass(request, dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, 0), "piping width400", "error");
				html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, 0));
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append(fieldName);
				html.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");

			}
			// A spacer follows a long label only when items follow it.
			if (htmlSafeSrc.length() > 40 && mainItems.size() > 0) {
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}

		// Loop through each dropdown item
		for (int j = 0; j < mainItems.size(); j++) {

			// Items are taken from the main list; the child item at the same index fills the
			// field.
			DropdownItem mainItem = (DropdownItem) mainItems.get(j);
			String htmlSrc = mainItem.getItemName();
			// Reset for each item, so an error on one item does not colour the next one.
			boolean rowError = false;
			// Blank items produce no row, but j still counts them, so item numbers stay tied to
			// list positions.
			if (htmlSrc != null && !htmlSrc.trim().equals(EMPTY)) {
				String htmlSafeSrc = Util.htmlEncode(htmlSrc);
				String requestString = null;
				if (isError) {
					String fieldName = dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, j + 1);
					requestString = getRequestValue(request, fieldName);
					// The error class comes from hasFieldError for this exact item name; without
					// action errors rowError stays false.
					rowError = hasFieldError(request, fieldName);
				} else {
					// The child item at position j is read directly, so a shorter child list
					// throws here.
					requestString = ((DropdownItem) childItems.get(j)).getItemName();
				}
				String copyText = requestString;
				// The child text has the empty-text marker removed and is encoded before it is
				// written into the field.
				String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
				String fieldName = dropdownFieldName(questionNumber, row, column, essayFieldNumber, fieldType, j + 1);
				String spanId = "span_" + fieldName;
				html.append("<tr>");
				html.append("<td height=3 class=form colspan=2></td></tr>");
				html.append("<tr>");
				html.append("<td class=form width=\"20%\" align=left>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				// The span keeps the raw item name so copyFromSpan transfers unencoded text.
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT>");
				html.append("</td>");
				// Items follow the same 60-character rule as the label: longer encoded names get a
				// textarea.
				if (htmlSafeSrc.length() > 60) {
					html.append("<td class=form valign=top width=\"5%\">");
					html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					// The error variant adds the "error" class between "piping" and the width
					// class.
					if (rowError) {
						html.append("<td width=\"75%\"><textarea class=\"piping error width400\" rows=3");
					} else {
						html.append("<td><textarea class=\"piping width400\" rows=3");
					}
					html.append(" name=");
					html.append(fieldName);
					html.append(">");
					html.append(htmlSafeCopyText);
					html.append("</textarea></td></tr>");
				} else {
					html.append("\t<td class=form valign=center width=\"5%\">");
					html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
					html.append(fieldName);
					// The single-line input takes the same error or normal class choice as the
					// textarea branch.
					if (rowError) {
						html.append("\t\t\t class=\"piping error width400\" value=\"");
					} else {
						html.append("\t\t\t class=\"piping width400\" value=\"");
					}
					html.append(htmlSafeCopyText);
					html.append("\">");
					html.append("</td></tr>");

				}
				// A spacer follows a long item unless it is in the last position, even when only
				// blank items follow it.
				if (htmlSafeSrc.length() > 40 && j < mainItems.size() - 1) {
					html.append("<tr><td height=7 class=form colspan=2></td></tr>");
				}
			}
		}
		// Empty when the dropdown has neither a label nor any non-blank items.
		return html;
	}

	/**
	 * Gets the html for the freetext fields
	 * 
	 * @param mainQuestion the main question
	 * @param childQuestion the child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpservletRequest object
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getFreeTextHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// When the main question has free text turned on, requires the child to have it on as
		// well, then renders a subtitle heading and one row for the free-text label if that label
		// is non-blank. When free text is off or the label is blank, the buffer is returned empty
		// and no heading is shown.
		log.debug("EditSurveyTextHTMLUtils.getFreeTextHTML: retrieving free text html");
		// In error mode the label is refilled from the freetext parameter of this question.
		boolean isError = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String freeText = Utilities.getMessage("editSurveyText.freeTextHeading", language);

		if (mainQuestion.isFreeTextOn()) {
			// The child's free-text flag is read before the null check below, so a null child
			// fails here with a NullPointerException.
			if (!childQuestion.isFreeTextOn()) {
				// unexpected error
				throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getFreeTextHTML: " + "child question " + questionNumber + " has unexpectedly no free text on");
			}
			String description = mainQuestion.getFreeTextLabel();
			// A blank main label returns the empty buffer, so the heading is not shown either.
			if (description == null || description.trim().equals(EMPTY)) {
				return html;
			}
			String htmlSafeSrc = Util.htmlEncode(description);
			// Here the span copy is the encoded label, unlike the dropdown rows, which keep the
			// raw text in the span.
			String htmlSrc = htmlSafeSrc;
			if (childQuestion == null) {
				// unexpected error
				throw new NullPointerException("EditSurveyTextHTMLUtils.getFreeTextHTML: " + "child question " + questionNumber + " is unexpectedly null");
			}
			String requestString = null;
			if (isError) {
				// The free-text parameter name has the form q<n>freetext.
				requestString = getRequestValue(request, freeTextFieldName(questionNumber));
			} else {
				requestString = childQuestion.getFreeTextLabel();
			}
			// Removes the empty-text marker, converts null to "" and encodes for the field.
			String htmlSafeDest = Util.htmlEncode(replaceEmptyTag(requestString));
			String questionFreeText = freeTextFieldName(questionNumber);
			String spanId = "span_" + questionFreeText;
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=3></td></tr>");
			html.append("\t<tr>");
			html.append("<td align=left width=\"100%\" class=\"subTitle\" colspan=2>");
			html.append(freeText);
			html.append("</td></tr>");
			html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT>");
			html.append("</td>");

			// Labels longer than 60 encoded characters get a three-row textarea.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				// The textarea class is fixed and carries no error class.
				html.append("<td width=\"75%\"><textarea class=\"piping width400\" rows=3");
				html.append(" name=");
				html.append(questionFreeText);
				html.append(">");
				html.append(htmlSafeDest);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(questionFreeText);
				html.append(" class=\"piping width400\" value=\"");
				html.append(htmlSafeDest);
				html.append("\"></td></tr>");
				// The trailing spacer appears only in the single-line branch.
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}

		return html;
	}

	/**
	 * Gets the html for the upload instructions of the question
	 * 
	 * @param mainQuestion the main question
	 * @param childQuestion the child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpservletRequest object
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getUploadInstructionsHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Mirrors getFreeTextHTML for the upload file instructions: it is gated by hasUploadTypes
		// on the main question, requires the child to have upload types as well, and renders a
		// subtitle heading plus one row when the instructions are non-blank. The field is named by
		// uploadDropAreaFieldName.
		log.debug("EditSurveyTextHTMLUtils.getUploadInstructionsHTML: retrieving upload instructions text html");
		boolean isError = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String heading = Utilities.getMessage("editSurveyText.uploadInstructionsHeading", language);

		if (mainQuestion.hasUploadTypes()) {
			// The child's flag is read before the null check below, so a null child fails here
			// with a NullPointerException.
			if (!childQuestion.hasUploadTypes()) {
				// unexpected error
				throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getUploadInstructionsHTML: " + "child question " + questionNumber
						+ " has unexpectedly no upload types enabled");
			}

			String description = mainQuestion.getUploadFileInstructions();
			// Blank instructions return the empty buffer, with no heading.
			if (description == null || description.trim().equals(EMPTY)) {
				return html;
			}

			String htmlSafeSrc = Util.htmlEncode(description);
			// As in getFreeTextHTML, the span holds the encoded text.
			String htmlSrc = htmlSafeSrc;
			if (childQuestion == null) {
				// unexpected error
				throw new NullPointerException("EditSurveyTextHTMLUtils.getUploadInstructionsHTML: " + "child question " + questionNumber + " is unexpectedly null");
			}
			String requestString = null;
			if (isError) {
				// In error mode the value comes from the q<n>uploadDropArea parameter.
				requestString = getRequestValue(request, uploadDropAreaFieldName(questionNumber));
			} else {
				requestString = childQuestion.getUploadFileInstructions();
			}
			// Removes the empty-text marker, converts null to "" and encodes for the field.
			String htmlSafeDest = Util.htmlEncode(replaceEmptyTag(requestString));
			String questionFreeText = uploadDropAreaFieldName(questionNumber);
			String spanId = "span_" + questionFreeText;
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=3></td></tr>");
			html.append("\t<tr>");
			html.append("<td align=left width=\"100%\" class=\"subTitle\" colspan=2>");
			html.append(heading);
			html.append("</td></tr>");
			html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT>");
			html.append("</td>");

			// Instructions longer than 60 encoded characters get a three-row textarea with a fixed
			// class.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 "
						+ "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" "
						+ "onmouseover=\"showTooltip(event, '"
						+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" "
						+ "onmouseout=\"hideTooltip(event)\" "
						+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><textarea class=\"piping width400\" rows=3");
				html.append(" name=");
				html.append(questionFreeText);
				html.append(">");
				html.append(htmlSafeDest);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" " + "onmouseover=\"showTooltip(event, '"
						+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
						+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(questionFreeText);
				html.append("\t\t class=\"piping width400\" value=\"");
				html.append(htmlSafeDest);
				html.append("\"></td></tr>");
				// The trailing spacer appears only in the single-line branch, as in
				// getFreeTextHTML.
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}
		return html;
	}

	/**
	 * Gets the html for the group headings, the cells and the "show hidden rows" text of a matrix question
	 * 
	 * @param mainMatrix main QuestionMatrix object
	 * @param childMatrix child QuestionMatrix object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getMatrixHTML(QuestionMatrix mainMatrix, QuestionMatrix childMatrix, int questionNumber, String language, HttpServletRequest request) {
		// Renders three parts of a matrix question: one row per non-empty group heading, the cell
		// texts (dropdown cells through getDropdownCellHTML, label cells and help texts through
		// buildMatrixCellHTML), and an optional show-hidden-rows label under its own subtitle.
		// Group and cell rows are collected in separate buffers and appended together once the
		// loops finish. Child groups and cells are read at the same positions as the main ones,
		// and row and column counts must match.
		log.debug("EditSurveyTextHTMLUtils.getMatrixHTML: retrieving html for matrix question" + questionNumber);
		// In error mode every heading, cell label, help text and the hidden-rows label is refilled
		// from its request parameter.
		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		StringBuffer groupHtml = new StringBuffer();
		StringBuffer cellHtml = new StringBuffer();
		// Guarded so the debug message is only built when debug logging is on.
		if (log.isDebugEnabled()) {
			log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): Getting Matrix groups. qNo: " + questionNumber);
		}
		QuestionMatrixGroup[] mainGroups = mainMatrix.getGroups();
		// The child is checked after the main groups are read but before any child member is used.
		if (childMatrix == null) {
			// unexpected error
			throw new NullPointerException("EditSurveyTextHTMLUtils.getMatrixHTML: child matrix question " + questionNumber + " is unexpectedly null");
		}
		QuestionMatrixGroup[] childGroups = childMatrix.getGroups();
		if (log.isDebugEnabled()) {
			log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): parentGroups size: " + mainGroups.length + ", childGroups size: " + childGroups.length);
		}
		for (int i = 0; i < mainGroups.length; i++) {
			QuestionMatrixGroup mainGroup = mainGroups[i];
			// Child groups are indexed by the main index, so the child array needs at least as
			// many groups.
			QuestionMatrixGroup childGroup = childGroups[i];
			if (log.isDebugEnabled()) {
				log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): Getting parent/child groups for group " + i + ". Parent gr empty = " + (mainGroup == null) + ", child gr empty"
						+ (childGroup == null));
			}
			String heading = mainGroup.getHeading();
			// This check does not trim, so a heading made only of spaces still gets a row.
			if (mainGroup.getHeading() != null && !mainGroup.getHeading().equals(EMPTY)) {
				if (log.isDebugEnabled()) {
					log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): displaying heading");
				}
				String htmlSrc = heading;
				String htmlSafeSrc = Util.htmlEncode(heading);
				String requestString = null;
				if (isErrors) {
					// The group number in the name is the 0-based group index i.
					requestString = getRequestValue(request, matrixGroupFieldName(questionNumber, i));
				} else {
					requestString = childGroup.getHeading();
				}
				// Removes the empty-text marker, converts null to "" and encodes for the field.
				String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(requestString));
				String fieldName = matrixGroupFieldName(questionNumber, i);
				String spanId = "span_" + fieldName;
				groupHtml.append("<tr><td height=3 class=form colspan=3></td></tr>");
				groupHtml.append("<tr><td class=form width=\"20%\" align=left>");
				groupHtml.append("<FONT COLOR=\"");
				groupHtml.append(EMPTY);
				groupHtml.append("\">\"");
				groupHtml.append(htmlSafeSrc);
				// The span holds the raw heading while the visible copy is encoded.
				groupHtml.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				groupHtml.append("\"</FONT>");
				groupHtml.append("</td>");
				// Headings longer than 60 encoded characters get a three-row textarea.
				if (htmlSafeSrc.length() > 60) {
					groupHtml.append("<td class=form valign=top width=\"5%\">");
					groupHtml.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					groupHtml.append("</td>");

					String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
					groupHtml.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
					groupHtml.append(" name=");
					groupHtml.append(fieldName);
					groupHtml.append(">");
					groupHtml.append(htmlSafeCopyText);
					groupHtml.append("</textarea></td></tr>");
				} else {
					groupHtml.append("<td class=form valign=center width=\"5%\">");
					groupHtml.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					groupHtml.append("</td>");

					groupHtml.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
					String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
					groupHtml.append(fieldName);
					groupHtml.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
					groupHtml.append(htmlSafeCopyText);
					groupHtml.append("\">");
					groupHtml.append("</td></tr>");
				}
				// The spacer follows any long heading, including the last one.
				if (htmlSafeSrc.length() > 40) {
					groupHtml.append("<tr><td height=7 class=form colspan=3></td></tr>");
				}
			}
		}

		// The cell arrays are indexed [column][row], as the accesses below show.
		QuestionMatrixCell[][] mainCells = mainMatrix.getCells();
		QuestionMatrixCell[][] childCells = childMatrix.getCells();
		// Row counts are compared once before the loop; column counts are compared on every row
		// pass and give the same answer each time.
		if (mainMatrix.getRowCount() != childMatrix.getRowCount()) {
			// unexpected error
			throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getMatrixHTML: In question " + questionNumber + ", parent matrix row count (" + mainMatrix.getRowCount()
					+ ") does not match child matrix row count (" + childMatrix.getRowCount() + ")");
		}
		for (int row = 0; row < mainMatrix.getRowCount(); row++) {
			if (log.isDebugEnabled()) {
				log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): qNo: " + questionNumber + ", row: " + row);
			}
			if (mainMatrix.getColumnCount() != childMatrix.getColumnCount()) {
				// unexpected error
				throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getMatrixHTML: In question " + questionNumber + ", parent matrix column count ("
						+ mainMatrix.getColumnCount() + ") does not match child matrix column count (" + childMatrix.getColumnCount() + ")");
			}
			for (int column = 0; column < mainMatrix.getColumnCount(); column++) {
				// Main and child cells are taken from the same column and row.
				QuestionMatrixCell mainCell = mainCells[column][row];
				QuestionMatrixCell childCell = childCells[column][row];
				// Null main cells are skipped; a null child is an error only for a main cell that
				// has something to render.
				if (mainCell != null) {
					// dropdown cell
					if (mainCell.getType() == QuestionMatrixCell.DROPDOWN) {
						if (childCell == null) {
							throw new NullPointerException("EditSurveyTextHTMLUtils.getMatrixHTML: In question " + questionNumber + ", child matrix cell (" + column + " ," + row
									+ ")  is unexpectedly null");
						}
						// Dropdown cells are named with field type 2, for example
						// q3_dropdown_cell_1_2_item_0 for the label of the cell in row 1, column
						// 2.
						cellHtml.append(getDropdownCellHTML(mainCell.getDropdown(), childCell.getDropdown(), questionNumber, language, row, column, request));
					}
					// label cell
					if (mainCell.getType() == QuestionMatrixCell.LABEL) {
						if (childCell == null) {
							throw new NullPointerException("EditSurveyTextHTMLUtils.getMatrixHTML: In question " + questionNumber + ", child matrix cell (" + column + " ," + row
									+ ")  is unexpectedly null");
						}
						// The label is encoded here because buildMatrixCellHTML expects encoded
						// text.
						String htmlSafeSrc = Util.htmlEncode(mainCell.getLabel());
						// The column number is passed first and the row number second, so the cell
						// in column 2, row 0 of question 5 is named q5matrix_2_0.
						String fieldName = matrixCellFieldName(questionNumber, column, row);
						String requestString = null;
						if (isErrors) {
							requestString = getRequestValue(request, fieldName);
						} else {
							requestString = childCell.getLabel();
						}
						// The child text has the empty-text marker removed, is converted from null
						// to "", and is encoded before being handed over.
						cellHtml.append(buildMatrixCellHTML(request, htmlSafeSrc, Util.htmlEncode(replaceEmptyTag(requestString)), fieldName, language));
						// Spacer rows from this check go into html, not into cellHtml, and so come
						// before the group and cell rows.
						if (htmlSafeSrc != null && htmlSafeSrc.length() > 40 && row < mainMatrix.getRowCount() - 1 && column < mainMatrix.getColumnCount() - 1) {
							html.append("<tr><td height=7 class=form colspan=2></td></tr>");
						}
					}
					// Any cell type may carry a help text, which is rendered as an extra row after
					// the cell's own rows.
					String helpText = Util.htmlEncode(mainCell.getHelpText());
					if (!Utilities.isNullOrEmpty(helpText)) {
						if (childCell == null) {
							throw new NullPointerException("EditSurveyTextHTMLUtils.getMatrixHTML: In question " + questionNumber + ", child matrix cell (" + column + " ," + row
									+ ")  is unexpectedly null");
						}
						// Help text names also put the column first, for example
						// q5matrix_helpText_2_0, and always get a textarea in buildMatrixCellHTML.
						String fieldName = matrixHelpTextFieldName(questionNumber, column, row);
						String requestString = null;
						if (isErrors) {
							requestString = getRequestValue(request, fieldName);
						} else {
							requestString = childCell.getHelpText();
						}
						// The child help text is cleaned and encoded the same way as the cell
						// label.
						cellHtml.append(buildMatrixCellHTML(request, helpText, Util.htmlEncode(replaceEmptyTag(requestString)), fieldName, language));
						if (helpText.length() > 40 && row < mainMatrix.getRowCount() - 1 && column < mainMatrix.getColumnCount() - 1) {
							html.append("<tr><td height=7 class=form colspan=2></td></tr>");
						}
					}
				}
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("EditSurveyTextHTMLUtils.getMatrixHTML(): done looping through cells. question " + questionNumber);
		}
		// Groups and cells are appended only when at least one of the two buffers has content.
		if (groupHtml != null && !groupHtml.toString().trim().equals(EMPTY) || cellHtml != null && !cellHtml.toString().trim().equals(EMPTY)) {
			html.append(groupHtml);
			html.append(cellHtml);
		}

		StringBuffer hiddenRowsHtml = new StringBuffer();
		// Only the main matrix's label decides whether the hidden-rows part is shown.
		String showHiddenRowsText = mainMatrix.getShowHiddenRowsLabel();
		if (showHiddenRowsText != null && !showHiddenRowsText.trim().equals(EMPTY)) {
			String htmlSafeSrc = Util.htmlEncode(showHiddenRowsText);
			// copyCheck keeps the encoded text as it was before displayLineBreaks, and it fills
			// the hidden span.
			String copyCheck = new String(htmlSafeSrc);
			// The visible copy goes through displayLineBreaks and its length decides the field
			// type below.
			String displaySrc = Util.displayLineBreaks(htmlSafeSrc);
			String fieldName = matrixShowHiddenRowsFieldName(questionNumber);
			String requestString = null;
			if (isErrors) {
				// In error mode the value comes from the q<n>matrix_showHiddenRows parameter.
				requestString = getRequestValue(request, fieldName);
			} else {
				requestString = childMatrix.getShowHiddenRowsLabel();
			}
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(requestString));
			String spanId = "span_" + fieldName;
			hiddenRowsHtml.append("<tr><td height=3 class=form colspan=2></td></tr>");
			hiddenRowsHtml.append("<tr><td class=form width=\"20%\"align=left>");
			hiddenRowsHtml.append("<FONT COLOR=\"");
			hiddenRowsHtml.append(EMPTY);
			hiddenRowsHtml.append("\">\"");
			hiddenRowsHtml.append(displaySrc);
			hiddenRowsHtml.append("<span id=\"" + spanId + "\" style=\"display:none\">" + copyCheck + "</span>");
			hiddenRowsHtml.append("\"</FONT>");
			hiddenRowsHtml.append("</td>");
			// The 60-character threshold is measured on the text after line-break conversion.
			if (displaySrc.length() > 60) {
				hiddenRowsHtml.append("<td class=form align=left valign=top width=\"5%\">");
				hiddenRowsHtml.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				hiddenRowsHtml.append("</td>");

				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				hiddenRowsHtml.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				hiddenRowsHtml.append(" name=");
				hiddenRowsHtml.append(fieldName);
				hiddenRowsHtml.append(">");
				hiddenRowsHtml.append(htmlSafeCopyText);
				hiddenRowsHtml.append("</textarea></td></tr>");
			} else {
				hiddenRowsHtml.append("<td class=form valign=center width=\"5%\">");
				hiddenRowsHtml.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				hiddenRowsHtml.append("</td>");

				hiddenRowsHtml.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				hiddenRowsHtml.append(fieldName);
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				hiddenRowsHtml.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
				hiddenRowsHtml.append(htmlSafeCopyText);
				hiddenRowsHtml.append("\">");
				hiddenRowsHtml.append("</td></tr>");
			}
			// The subtitle with the matrix.expandLabel message and a spacer are written before the
			// hidden-rows row.
			if (!Utilities.isNullOrEmpty(hiddenRowsHtml.toString())) {
				html.append("<tr><td height=10 class=form colspan=2></td></tr>");
				html.append("\t<tr><td align=left width=\"100%\" class=\"subTitle\" colspan=2>");
				html.append(Utilities.getMessage("matrix.expandLabel", language));
				html.append("</td></tr>");
				html.append("<tr><td height=7 class=form colspan=2></td></tr>");
				html.append(hiddenRowsHtml);
			}
		}
		// Contains any spacers, then groups and cells, then the hidden-rows part.
		return html;
	}

	/**
	 * Builds the html row of a matrix cell text consisting of a copy text field and an edit text field.
	 * 
	 * @param request HttpServletRequest object
	 * @param label the html encoded text of the main cell
	 * @param content the html encoded text of the child cell
	 * @param fieldName the field name of the result field
	 * @param language the session language
	 * @return StringBuffer
	 */
	private static StringBuffer buildMatrixCellHTML(HttpServletRequest request, String label, String content, String fieldName, String language) {
		// Expects label and content already HTML-encoded and returns an empty buffer for a blank
		// label. The visible copy gets displayLineBreaks while the span keeps the label unchanged.
		// Labels up to 60 characters get a single-line input, except help texts, whose names
		// contain "matrix_helpText" and always get a textarea.
		StringBuffer html = new StringBuffer();
		if (label != null && !label.trim().equals(EMPTY)) {
			String spanId = "span_" + fieldName;
			// The class is chosen once and shared by both the input and the textarea variants.
			String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
			html.append("<tr><td height=3 class=form colspan=2></td></tr>");
			html.append("<tr><td class=form width=\"20%\"align=left valign=top>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(Util.displayLineBreaks(label));
			// The span copy keeps the encoded label without line-break conversion, so copyFromSpan
			// transfers it unchanged.
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + label + "</span>");
			html.append("\"</FONT>");
			html.append("</td>");
			// help texts always get a text area
			if (label.length() <= 60 && !fieldName.contains("matrix_helpText")) {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				html.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
				// The content was encoded by the caller, so it is written into the value attribute
				// as is.
				html.append(content);
				html.append("\">");
				html.append("</td></tr>");
			} else {
				html.append("<td class=form align=left valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				// Long labels and all help texts get a three-row textarea aligned to the top.
				html.append("<td width=\"75%\" valign=top><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(content);
				html.append("</textarea></td></tr>");
			}
		}
		return html;
	}

	/**
	 * Gets html for types of validations to questions
	 * 
	 * @param mainQuestion the main question
	 * @param childQuestion the child question
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpserletRequest object
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getValidatorHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Adds a subtitle heading whenever the main question has validators, even when all their
		// messages are blank, then one row per non-null validator with a non-blank error message.
		// Counts of main and child validators must match, and a trailing spacer row is always
		// appended, so the result is never empty.
		log.debug("EditSurveyTextHTMLUtils.getValidatorHTML: retrieving html for validators to question " + questionNumber);
		// In error mode each message is refilled from its q<n>validator_<j> parameter.
		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String q = Utilities.getMessage("editSurveyText.validationHeading", language);
		ArrayList mainValidators = mainQuestion.getValidators();
		ArrayList childValidators = childQuestion.getValidators();

		// The heading depends only on the number of main validators, not on their messages.
		if (mainValidators.size() > 0) {
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td align=left width=\"100%\" class=\"subTitle\" colspan=3>");
			html.append(q);
			html.append("</td></tr>");
			html.append("<tr><td height=7 class=form colspan=3></td></tr>");
		}

		// The size check runs after the heading is built; a mismatch throws a ViewException with
		// both counts.
		if (mainValidators.size() != childValidators.size()) {
			// unexpected error
			throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getValidatorHTML: " + "In question " + questionNumber + ", size of parent" + " validators (" + mainValidators.size()
					+ ") does not match size of child validators " + childValidators.size());
		}

		for (int j = 0; j < mainValidators.size(); j++) {
			Validator mainValidator = (Validator) mainValidators.get(j);
			Validator childValidator = (Validator) childValidators.get(j);

			// Null main validators are skipped, and a null child at a non-null main position
			// throws a NullPointerException.
			if (mainValidator != null) {
				if (childValidator == null) {
					throw new NullPointerException(
							new StringBuffer().append("EditSurveyTextHTMLUtils.getValidatorHTML: ").append("In question ").append(questionNumber).append(", child validator ").append(j)
									.append("is ").append("unexpectedly null").toString());

				}
				String description = mainValidator.getErrorMessage();
				// Blank messages are skipped but j keeps counting, so validator numbers stay tied
				// to list positions.
				if (description == null || description.trim().equals(EMPTY)) {
					continue;
				}
				String htmlSrc = description;
				String htmlSafeSrc = Util.htmlEncode(description);
				String requestString = null;
				if (isErrors) {
					requestString = getRequestValue(request, validatorFieldName(questionNumber, j));
				} else {
					// Reads the same child validator as childValidator above.
					requestString = ((Validator) childValidators.get(j)).getErrorMessage();
				}
				// Removes the empty-text marker, converts null to "" and encodes for the field.
				String htmlSafeDest = Util.htmlEncode(replaceEmptyTag(requestString));
				String questionFreeText = validatorFieldName(questionNumber, j);
				String spanId = "span_" + questionFreeText;
				html.append("<tr>");
				html.append("<td height=3 class=form colspan=3></td></tr>");
				html.append("<tr>");
				html.append("<td class=form width=\"20%\" align=left>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT>");
				html.append("</td>");
				// Messages longer than 60 encoded characters get a three-row textarea.
				if (htmlSafeSrc.length() > 60) {
					html.append("<td class=form valign=top width=\"5%\">");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					String fieldClass = Util.getFieldClass(request, questionFreeText, "piping width400", "error");
					html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
					html.append(" name=");
					html.append(questionFreeText);
					html.append(">");
					html.append(htmlSafeDest);
					html.append("</textarea></td></tr>");
				} else {
					html.append("<td class=form valign=center width=\"5%\">");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionFreeText + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
					html.append(questionFreeText);
					String fieldClass = Util.getFieldClass(request, questionFreeText, "piping width400", "error");
					html.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
					html.append(htmlSafeDest);
					html.append("\">");
					html.append("</td></tr>");

				}
				// A spacer follows a long message unless it is in the last list position.
				if (htmlSafeSrc.length() > 40 && j < mainValidators.size() - 1) {
					html.append("<tr><td height=7 class=form colspan=3></td></tr>");
				}
			}
		}
		// The closing spacer is appended even when no validator rows were produced.
		html.append("<tr><td height=7 class=form colspan=3></td></tr>");
		return html;
	}

	/**
	 * Gets the html for multiple option questions
	 * 
	 * @param multiple main QuestionMultiple object
	 * @param childQuestion child QuestionMultiple object
	 * @param questionNumber the number of the question
	 * @param request HttpServletRequest object
	 * @param language the session language
	 * @return StringBuffer
	 */
	@SneakyThrows
	private static StringBuffer getMultipleHTML(QuestionMultiple multiple, QuestionMultiple childQuestion, int questionNumber, HttpServletRequest request, String language) {
		// Renders one row per non-blank option of a multiple-option question. Main and child
		// option texts both pass through Utilities.formatOptionText before encoding. In error mode
		// the error class for each row comes from hasFieldError on that option's field name, and
		// option counts of main and child must match.
		log.debug("EditSurveyTextHTMLUtils.getMultipleHTML: retrieving html for multiple question" + questionNumber);
		boolean isErrors = hasActionErrors(request);
		// Declared outside the loop and only reassigned in error mode, so without action errors it
		// stays false for every row.
		boolean isRowError = false;
		StringBuffer html = new StringBuffer();
		int exsitingChoiceCount = multiple.getOptionCount();
		int childCount = childQuestion.getOptionCount();
		// A count mismatch throws a ViewException with both counts.
		if (exsitingChoiceCount != childCount) {
			// unexpected error
			throw new ViewException("fatalerror.message", "EditSurveyTextHTMLUtils.getMultipleHTML: " + "In question " + questionNumber + ", parent option" + " count (" + exsitingChoiceCount
					+ ") does not match child option count (" + childCount + ")");
		}

		for (int j = 0; j < exsitingChoiceCount; j++) {
			QuestionMultipleOption qChoice = multiple.getOption(j);
			String htmlSrc = qChoice.getText();
			QuestionMultipleOption childChoice = childQuestion.getOption(j);
			// The child option is checked for every position, including those whose main text is
			// blank.
			if (childChoice == null) {
				// unexpected error
				throw new NullPointerException(new StringBuffer().append("EditSurveyTextHTMLUtils.getMultipleHTML: ").append("In question ").append(questionNumber).append(", child option ")
						.append("(").append(j).append(")  is ").append("unexpectedly null").toString());

			}
			// Blank main options produce no row, but j keeps counting, so option numbers stay tied
			// to positions.
			if (htmlSrc != null && !htmlSrc.trim().equals(EMPTY)) {
				// The main text is formatted before it is shown and put into the span.
				htmlSrc = Utilities.formatOptionText(htmlSrc);
				// The span holds the formatted, unencoded text.
				String copyCheck = htmlSrc;
				String htmlSafeSrc = Util.htmlEncode(htmlSrc);
				String requestString = null;
				if (isErrors) {
					requestString = getRequestValue(request, multipleFieldName(questionNumber, j));
					// Set again for every option, so each row gets its own error state.
					isRowError = hasFieldError(request, multipleFieldName(questionNumber, j));
				} else {
					requestString = childChoice.getText();
				}
				String copyText = requestString;
				// The child text has the empty-text marker removed, is formatted and is then
				// encoded, in that order.
				String htmlSafeCopyText = Util.htmlEncode(Utilities.formatOptionText(replaceEmptyTag(copyText)));
				String fieldName = multipleFieldName(questionNumber, j);
				String spanId = "span_" + fieldName;
				html.append("<tr>");
				html.append("<td height=3 class=form colspan=3></td></tr>");
				html.append("<tr>");
				html.append("<td class=form width=\"20%\" align=left>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + copyCheck + "</span>");
				html.append("\"</FONT>");
				html.append("</td>");
				// Options longer than 60 encoded characters get a three-row textarea.
				if (htmlSafeSrc.length() > 60) {
					html.append("<td class=form valign=top width=\"5%\">");
					html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					if (isRowError) {
						html.append("<td width=\"75%\"><textarea class=\"piping error width400\" rows=3");
					} else {
						html.append("<td width=\"75%\"><textarea class=\"piping width400\" rows=3");
					}
					html.append(" name=");
					html.append(fieldName);
					html.append(">");
					html.append(htmlSafeCopyText);
					html.append("</textarea></td></tr>");
				} else {
					html.append("\t<td class=form valign=center width=\"5%\">");
					html.append("<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
					html.append(fieldName);
					if (isRowError) {
						html.append("\t\t\tclass=\"piping error width400\" value=\"");
					} else {
						html.append("\t\t\tclass=\"piping width400\" value=\"");
					}
					html.append(htmlSafeCopyText);
					html.append("\">");
					html.append("</td></tr>");

				}
				// A spacer follows a long option unless it is in the last position.
				if (htmlSafeSrc.length() > 40 && j < exsitingChoiceCount - 1) {
					html.append("<tr><td height=7 class=form colspan=3></td></tr>");
				}
			}
		}
		return html;
	}

	/**
	 * Gets html for numeric questions
	 * 
	 * @param numeric main QuestionNumeric object
	 * @param childQuestion child QuestionNumeric object
	 * @param questionNumber the number of the question
	 * @param request HttpServletRequest object
	 * @param language the session language
	 * @return StringBuffer
	 */
	private static StringBuffer getNumericHTML(QuestionNumeric numeric, QuestionNumeric childQuestion, int questionNumber, HttpServletRequest request, String language) {
		// Renders up to two rows for a numeric question: the prefix label as part 0 and the
		// postfix label as part 1, each only when the main text is non-blank. Child labels prefill
		// the fields unless action errors exist, in which case the submitted values are used.
		log.debug("EditSurveyTextHTMLUtils.getNumericHTML: retrieving html for numeric question" + questionNumber);

		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String prefixText = numeric.getPrefixLabel();
		String postfixText = numeric.getPostfixLabel();
		// Show the prefix field if there is text in it
		if (prefixText != null && !prefixText.trim().equals(EMPTY)) {

			String htmlSrc = prefixText;
			String htmlSafeSrc = Util.htmlEncode(prefixText);
			String requestString = null;
			if (isErrors) {
				// The prefix parameter is named q<n>numeric_0.
				requestString = getRequestValue(request, numericFieldName(questionNumber, 0));
			} else {
				requestString = childQuestion.getPrefixLabel();
			}
			String copyText = requestString;
			// Removes the empty-text marker, converts null to "" and encodes for the field.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = numericFieldName(questionNumber, 0);
			String spanId = "span_" + fieldName;

			html.append("<tr>");
			html.append("<td height=3 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT></td>");
			// Labels longer than 60 encoded characters get a three-row textarea.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("\t\t\tclass=\"" + fieldClass + "\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");

			}
			// A spacer follows a long prefix only when a non-blank postfix row comes next.
			if (htmlSafeSrc.length() > 40 && (postfixText != null && !postfixText.trim().equals(EMPTY))) {
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}
		// Show the postfix field if there is text in it
		if (postfixText != null && !postfixText.trim().equals(EMPTY)) {
			String htmlSrc = postfixText;
			String htmlSafeSrc = Util.htmlEncode(postfixText);
			String requestString = null;
			if (isErrors) {
				// The postfix parameter is named q<n>numeric_1.
				requestString = getRequestValue(request, numericFieldName(questionNumber, 1));
			} else {
				requestString = childQuestion.getPostfixLabel();
			}
			String copyText = requestString;
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = numericFieldName(questionNumber, 1);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=3 class=form colspan=2></td></tr>");
			html.append("<tr>");
			html.append("<td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT></td>");
			// The postfix follows the same 60-character rule as the prefix.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("\t\t\tclass=\"" + fieldClass + "\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");
			}
		}

		// Empty when neither the prefix nor the postfix is set on the main question.
		return html;
	}

	/**
	 * Builds the html of rating label and min and max labels
	 * 
	 * @param rating main QuestionRating object
	 * @param childQuestion child QuestionRating object
	 * @param questionNumber the number of the question
	 * @param request HttpServletRequest object
	 * @param language the session language
	 * @return StringBuffer
	 */
	private static StringBuffer getRatingHTML(QuestionRating rating, QuestionRating childQuestion, int questionNumber, HttpServletRequest request, String language) {
		// Renders rows for each non-blank rating label (ratingLabel_i), then the minimum text
		// (rating_0), the maximum text (rating_1), and the not-applicable label (rating_2) when
		// showNA is on and that label is non-blank. The child's values at the same positions
		// prefill the fields unless action errors exist.
		log.debug("EditSurveyTextHTMLUtils.getRatingHTML: retrieving html for rating question" + questionNumber);
		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String minText = rating.getMinText();
		String maxText = rating.getMaxText();

		ArrayList ratingLabels = rating.getRatingLabels();
		// Loops over the size of the label list but reads each label through getRatingLabel(i).
		for (int i = 0; i < ratingLabels.size(); i++) {
			String ratingLabel = rating.getRatingLabel(i);
			if (ratingLabel == null || ratingLabel.trim().equals(EMPTY)) {
				// Blank labels are skipped while i keeps counting, so label numbers stay tied to
				// positions.
				continue;
			}
			String htmlSrc = ratingLabel;
			String htmlSafeSrc = Util.htmlEncode(ratingLabel);
			String requestString = null;
			if (isErrors) {
				requestString = getRequestValue(request, ratingLabelFieldName(questionNumber, i));
			} else {
				// The child label is read at the same index.
				requestString = childQuestion.getRatingLabel(i);
			}
			String copyText = requestString;
			// Removes the empty-text marker, converts null to "" and encodes for the field.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = ratingLabelFieldName(questionNumber, i);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=3 class=form colspan=3></td></tr>");
			html.append("<tr><td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT></td>");
			// Labels longer than 60 encoded characters get a three-row textarea.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				// Rating label fields use a fixed class, while the minimum, maximum and
				// not-applicable fields get theirs from Util.getFieldClass.
				html.append("<td width=\"75%\"><textarea class=\"piping width400\" rows=3");
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				html.append("\t\t\tclass=\"piping width400\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");
			}
			// A spacer follows a long label unless it is in the last list position.
			if (htmlSafeSrc.length() > 40 && i < ratingLabels.size() - 1) {
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}

		if (minText != null && !minText.trim().equals(EMPTY)) {
			String htmlSrc = minText;
			String htmlSafeSrc = Util.htmlEncode(minText);
			String requestString = null;
			if (isErrors) {
				// The minimum text parameter is named q<n>rating_0.
				requestString = getRequestValue(request, ratingFieldName(questionNumber, 0));
			} else {
				requestString = childQuestion.getMinText();
			}
			String copyText = requestString;
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = ratingFieldName(questionNumber, 0);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=3 class=form colspan=3></td></tr>");
			html.append("<tr><td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT></td>");
			// The minimum text follows the same 60-character rule.
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form width=\"5%\" valign=top>");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(ratingFieldName(questionNumber, 0));
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form width=\"5%\" valign=center>");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("\t\tclass=\"" + fieldClass + "\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");
			}
			// A spacer follows a long minimum text only when a non-blank maximum text comes next.
			if (htmlSafeSrc.length() > 40 && (maxText != null && !maxText.trim().equals(EMPTY))) {
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}
		if (maxText != null && !maxText.trim().equals(EMPTY)) {
			String htmlSrc = maxText;
			String htmlSafeSrc = Util.htmlEncode(maxText);
			String requestString = null;
			if (isErrors) {
				// The maximum text parameter is named q<n>rating_1.
				requestString = getRequestValue(request, ratingFieldName(questionNumber, 1));
			} else {
				requestString = childQuestion.getMaxText();
			}
			String copyText = requestString;
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = ratingFieldName(questionNumber, 1);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=3 class=form colspan=3></td></tr>");
			html.append("<tr><td class=form width=\"20%\" align=left>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT></td>");
			if (htmlSafeSrc.length() > 60) {
				html.append("<td class=form valign=top width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<td class=form valign=center width=\"5%\">");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
				html.append(fieldName);
				String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
				html.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
				html.append(htmlSafeCopyText);
				html.append("\">");
				html.append("</td></tr>");
			}
			// A spacer follows a long maximum text only when the not-applicable option is on.
			if (htmlSafeSrc.length() > 40 && rating.getShowNA()) {
				html.append("<tr><td height=7 class=form colspan=3></td></tr>");
			}
		}

		// The not-applicable label is offered only when the main question shows that option.
		if (rating.getShowNA()) {

			String naLabel = rating.getNALabel();

			if (naLabel != null && !naLabel.trim().equals(EMPTY)) {

				String htmlSrc = naLabel;
				String htmlSafeSrc = Util.htmlEncode(naLabel);
				String requestString = null;
				if (isErrors) {
					// The not-applicable parameter is named q<n>rating_2.
					requestString = getRequestValue(request, ratingFieldName(questionNumber, 2));
				} else {
					requestString = childQuestion.getNALabel();
				}
				String copyText = requestString;
				String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
				String fieldName = ratingFieldName(questionNumber, 2);
				String spanId = "span_" + fieldName;
				html.append("<tr>");
				html.append("<td height=3 class=form colspan=3></td></tr>");
				html.append("<tr><td class=form width=\"20%\" align=left>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT></td>");
				// The not-applicable label follows the same 60-character rule.
				if (htmlSafeSrc.length() > 60) {
					html.append("<td class=form valign=top width=\"5%\">");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
					html.append("<td width=\"75%\"><textarea class=\"" + fieldClass + "\" rows=3");
					html.append(" name=");
					html.append(fieldName);
					html.append(">");
					html.append(htmlSafeCopyText);
					html.append("</textarea></td></tr>");
				} else {
					html.append("<td class=form valign=center width=\"5%\">");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					html.append("<td width=\"75%\"><INPUT TYPE=\"text\" name=");
					html.append(fieldName);
					String fieldClass = Util.getFieldClass(request, fieldName, "piping width400", "error");
					html.append("\t\t\tclass=\"" + fieldClass + "\" value=\"");
					html.append(htmlSafeCopyText);
					html.append("\">");
					html.append("</td></tr>");
				}
			}
		}
		// Empty when the rating has no labels, no minimum or maximum text and no visible
		// not-applicable label.
		return html;
	}

	/**
	 * Builds the html row of a survey attribute text consisting of a copy text field and an edit text field.
	 * 
	 * @param request the HTTP request object
	 * @param label the text of the main survey
	 * @param content the text of the child survey
	 * @param description the label shown after the main survey text
	 * @param fieldName the field name of the result field
	 * @param rows 0 for a text area, any other value for a single line field
	 * @param language the current language string
	 * @return The HTML string with a row for piping a text field and a field that one can edit the piped version in.
	 */
	private static StringBuffer buildTextAttributeHTML(HttpServletRequest request, String label, String content, String description, String fieldName, int rows, String language) {
		// Renders one survey attribute and returns an empty buffer when the main text is blank.
		// Both the main text and the child content are encoded, the content after removing the
		// empty-text marker. With rows == ZERO it writes a caption row and a textarea of rowCount
		// rows (7 for surveyIntro, otherwise 4); any other value gives a three-row textarea when
		// the description is longer than 60 characters, or else a single-line input.
		StringBuffer html = new StringBuffer();
		// rowCount is used only by the ZERO layout.
		int rowCount = 4;
		// Only the introduction gets the taller seven-row textarea.
		if (fieldName.equals("surveyIntro")) {
			rowCount = 7;
		}
		// label for the survey attribute
		if (label != null && !label.trim().equals(EMPTY)) {
			String htmlSafeSrc = Util.htmlEncode(label);
			// Here the span copy is the encoded text, the same as the visible copy.
			String htmlSrc = htmlSafeSrc;
			String copyText = content;
			// The content may be null; replaceEmptyTag turns it into "" before encoding.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String spanId = "span_" + fieldName;
			// The class is chosen once from the request and shared by whichever field variant is
			// written.
			String fieldClass = Util.getFieldClass(request, fieldName, "piping width600", "error");
			// ZERO selects the caption-plus-textarea layout used for long texts.
			if (rows == ZERO) {
				html.append("<tr>");
				html.append("<td height=10 class=form colspan=2></td></tr>");
				html.append("<tr><td class=\"form\" width=\"100%\" colspan=2>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT>");
				html.append("&nbsp");
				html.append("(");
				html.append(description);
				html.append(")");
				html.append("</td></tr>");

				html.append("<tr><td height=2 class=form colspan=2></td></tr>");
				html.append("<tr><td class=form align=left valign=top>");
				html.append(
						"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
								+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
								+ "style=\"cursor:pointer;\">");
				html.append("</td>");

				// The rows attribute takes rowCount, so surveyIntro gets 7 rows and every other
				// ZERO field 4.
				html.append("<td class=form><textarea class=\"" + fieldClass + "\" rows=");
				html.append(rowCount);
				html.append(" name=");
				html.append(fieldName);
				html.append(">");
				html.append(htmlSafeCopyText);
				html.append("</textarea></td></tr>");
			} else {
				html.append("<tr>");
				html.append("<td height=10 class=form colspan=2></td></tr>");
				html.append("<tr><td class=form valign=top align=left width=\"100%\" colspan=2>");
				html.append("<FONT COLOR=\"");
				html.append(EMPTY);
				html.append("\">\"");
				html.append(htmlSafeSrc);
				html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
				html.append("\"</FONT>");
				html.append("&nbsp;");
				html.append("(");
				html.append(description);
				html.append(")");
				html.append("</td></tr>");

				html.append("<tr><td height=2 class=form colspan=2></td></tr>");
				// In the single-line layout the choice depends on the length of the description
				// caption, not on the length of the survey text.
				if (description.length() > 60) {
					html.append("<tr><td class=form valign=top>");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");
					html.append("<td><textarea class=\"" + fieldClass + "\" rows=3");
					html.append(" name=");
					html.append(fieldName);
					html.append(">");
					html.append(htmlSafeCopyText);
					html.append("</textarea></td></tr>");
				} else {
					html.append("<tr><td class=form valign=center>");
					html.append(
							"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
									+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
									+ "style=\"cursor:pointer;\">");
					html.append("</td>");

					html.append("<td><INPUT TYPE=\"text\" name=");
					html.append(fieldName);
					html.append("\t\t\t class=\"" + fieldClass + "\" value=\"");
					html.append(htmlSafeCopyText);
					html.append("\">");
					html.append("</td></tr>");
				}
			}
		}
		// The fragment is appended by getSurveyAttributesHTML in the order the attributes are
		// checked.
		return html;
	}

	/**
	 * Gets the html for the text that appears after the question
	 * 
	 * @param mainQuestion main Question object
	 * @param childQuestion child Question object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getTextAfterHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Renders the text shown after a question, when the main question has one: a caption row
		// with the text and its label, then the copy icon and a four-row textarea with class
		// width600. The child text prefills the textarea unless action errors exist, and no error
		// class is applied.
		log.debug("EditSurveyTextHTMLUtils.getTextAfterHTML: retrieving html for text after question" + questionNumber);
		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String textAfter = Utilities.getMessage("editSurveyText.questionTextAfter", language);

		// Show the field if there is preloaded text
		String htmlSrc = mainQuestion.getTextAfter();
		// Only a non-null text that is not blank after trimming produces rows.
		if (htmlSrc != null && !htmlSrc.trim().equals(EMPTY)) {
			String htmlSafeSrc = Util.htmlEncode(htmlSrc);
			String requestString = null;
			if (isErrors) {
				// In error mode the value comes from the q<n>textAfter parameter.
				requestString = getRequestValue(request, textAfterFieldName(questionNumber));
			} else {
				requestString = childQuestion.getTextAfter();
			}
			String copyText = requestString;
			// Removes the empty-text marker, converts null to "" and encodes it for the textarea
			// body.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = textAfterFieldName(questionNumber);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=2></td></tr>");
			html.append("<tr>");
			html.append("<td class=form valign=top align=left width=\"100%\" colspan=2>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			// The span holds the raw text while the visible copy is encoded.
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT>&nbsp");
			html.append("(");
			html.append(textAfter);
			html.append(")");
			html.append("</td></tr>");

			html.append("<tr><td height=2 class=form colspan=2></td></tr>");

			html.append("<tr><td class=form valign=top>");
			html.append(
					"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
			html.append("</td>");

			// The textarea class is fixed, so an error on this field is not highlighted.
			html.append("<td class=form><textarea class=width600 rows=4 name=");
			html.append(textAfterFieldName(questionNumber));
			html.append("\t>");
			html.append(htmlSafeCopyText);
			html.append("</textarea></td></tr>");
		}
		return html;
	}

	/**
	 * Gets the html for the text fields that appear before the question
	 * 
	 * @param mainQuestion main Question object
	 * @param childQuestion child Question object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getTextBeforeHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Renders the text shown before a question in the same way as getTextAfterHTML, with a
		// four-row textarea of class width600, but its caption rows span three columns.
		log.debug("EditSurveyTextHTMLUtils.getTextBeforeHTML: retrieving html for text before question" + questionNumber);
		boolean isErrors = hasActionErrors(request);
		StringBuffer html = new StringBuffer();
		String textBefore = Utilities.getMessage("editSurveyText.questionTextBefore", language);
		String htmlSrc = mainQuestion.getTextBefore();
		// Only a non-null text that is not blank after trimming produces rows.
		if (htmlSrc != null && !htmlSrc.trim().equals(EMPTY)) {
			String htmlSafeSrc = Util.htmlEncode(htmlSrc);
			String requestString = null;
			if (isErrors) {
				// In error mode the value comes from the q<n>textBefore parameter.
				requestString = getRequestValue(request, textBeforeFieldName(questionNumber));
			} else {
				requestString = childQuestion.getTextBefore();
			}
			String copyText = requestString;
			// Removes the empty-text marker, converts null to "" and encodes it for the textarea
			// body.
			String htmlSafeCopyText = Util.htmlEncode(replaceEmptyTag(copyText));
			String fieldName = textBeforeFieldName(questionNumber);
			String spanId = "span_" + fieldName;
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td class=form valign=top align=left width=\"100%\" colspan=3>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			// The span holds the raw text while the visible copy is encoded.
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + htmlSrc + "</span>");
			html.append("\"</FONT>&nbsp");
			html.append("(");
			html.append(textBefore);
			html.append(")");
			html.append("</td></tr>");

			html.append("<tr><td height=2 class=form colspan=3></td></tr>");

			html.append("<tr><td class=form valign=top>");
			html.append(
					"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + fieldName + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
			html.append("</td>");

			// The textarea class is fixed and carries no error class.
			html.append("<td><textarea class=width600 rows=4 name=");
			html.append(textBeforeFieldName(questionNumber));
			html.append("\t>");
			html.append(htmlSafeCopyText);
			html.append("</textarea></td></tr>");
		}

		return html;
	}

	/**
	 * Gets the html for the question text
	 * 
	 * @param mainQuestion the main Question object
	 * @param childQuestion the child Question object
	 * @param questionNumber the number of the question
	 * @param language the session language
	 * @param request HttpServletRequest object
	 * @return StringBuffer
	 */
	private static StringBuffer getQuestionTextHTML(Question mainQuestion, Question childQuestion, int questionNumber, String language, HttpServletRequest request) {
		// Renders the question text: the visible copy is encoded and line breaks are converted for
		// display, while the span keeps the encoded text from before that conversion. The child's
		// text fills a seven-row textarea, and in error mode the submitted value is used with the
		// error class chosen by hasFieldError.
		log.debug("EditSurveyTextHTMLUtils.getQuestionTextHTML: retrieving html for question text to question " + questionNumber);
		boolean isErrors = hasActionErrors(request);
		// Changed only in error mode, when this question text field has its own error.
		boolean isRowError = false;
		StringBuffer html = new StringBuffer();
		// Despite its name, copyText holds the localized caption shown after the main text, not
		// the child text.
		String copyText = Utilities.getMessage("editSurveyText.questionText", language);

		String htmlSrc = mainQuestion.getQuestionText();

		if (htmlSrc != null && !htmlSrc.trim().equals(EMPTY)) {
			String htmlSafeSrc = Util.htmlEncode(htmlSrc);
			// copyCheck keeps the encoded text before displayLineBreaks and fills the hidden span.
			String copyCheck = new String(htmlSafeSrc);
			htmlSafeSrc = Util.displayLineBreaks(htmlSafeSrc);
			String requestString = null;
			if (isErrors) {
				requestString = getRequestValue(request, questionTextFieldName(questionNumber));
				// Marks the textarea with the error class only when this exact field has a
				// message.
				isRowError = hasFieldError(request, questionTextFieldName(questionNumber));
			} else {
				requestString = childQuestion.getQuestionText();
			}
			// Removes the empty-text marker, converts null to "" and encodes it for the textarea
			// body.
			String htmlSafeDest = Util.htmlEncode(replaceEmptyTag(requestString));
			String questionText = questionTextFieldName(questionNumber);
			String spanId = "span_" + questionText;
			html.append("<tr>");
			html.append("<td height=10 class=form colspan=3></td></tr>");
			html.append("<tr>");
			html.append("<td class=form valign=top align=left width=\"100%\" colspan=2>");
			html.append("<FONT COLOR=\"");
			html.append(EMPTY);
			html.append("\">\"");
			html.append(htmlSafeSrc);
			html.append("<span id=\"" + spanId + "\" style=\"display:none\">" + copyCheck + "</span>");
			html.append("\"</FONT>&nbsp;");
			html.append("(");
			html.append(copyText);
			html.append(")");
			html.append("</td></tr>");

			html.append("<tr><td height=2 class=form colspan=2></td></tr>");

			html.append("<tr><td class=form valign=top width=16>");
			html.append(
					"<img src=\"images/copy_field.png\" width=12 height=12 border=0 " + "onclick=\"copyFromSpan('" + spanId + "', '" + questionText + "')\" " + "onmouseover=\"showTooltip(event, '"
							+ Util.prepareForJavaScript(Utilities.getMessage("editSurveyText.copyText", language)) + "')\" " + "onmouseout=\"hideTooltip(event)\" "
							+ "style=\"cursor:pointer;\">");
			html.append("</td>");

			// The error variant adds the "error" class between "piping" and the width class.
			if (isRowError) {
				html.append("<td><textarea class=\"piping error width600\" rows=7 name=");
			} else {
				html.append("<td><textarea class=\"piping width600\" rows=7 name=");
			}
			html.append(questionText);
			html.append("\t\t>");
			html.append(htmlSafeDest);
			html.append("</textarea></td></tr>");
			// Leaves a row and a cell open after the textarea; the next fragments appended by
			// getQuestionHTML follow inside them.
			html.append("<tr>");
			html.append("<td class=form valign=top align=left width=\"100%\" colspan=2>");
		}
		return html;
	}

	/**
	 * Takes out the special character for an empty string from a string
	 * 
	 * @param textString the string that may have the tag and needs to be changed
	 * @return String
	 */
	private static String replaceEmptyTag(String textString) {
		// Replaces the marker "<@empty@>" with the empty string, so "<@empty@>" alone becomes "",
		// and a null result falls back to EMPTY so callers can encode the value without a null
		// check.
		String newString = Utilities.replaceString(textString, "<@empty@>", EMPTY);
		if (newString == null) {
			log.debug("EditSurveyTextHTMLUtils.replaceEmptyTag: childString is unexpectedly null");
			newString = EMPTY;
		}
		return newString;
	}

	/**
	 * Checks the request for any errors
	 * 
	 * @param request HttpServletRequest object
	 * @return boolean
	 */
	private static boolean hasActionErrors(HttpServletRequest request) {
		// Reads the Struts ActionMessages stored under Globals.ERROR_KEY and reports true only
		// when it is present and holds at least one message; every builder calls it itself, so all
		// parts of one page see the same error state.
		ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
		if (errors != null && errors.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the request for errors corresponding to the given fieldname
	 * 
	 * @param request HttpServletRequest object
	 * @param fieldName String of the field being checked for an error
	 * @return boolean
	 */
	private static boolean hasFieldError(HttpServletRequest request, String fieldName) {
		// ActionMessages.get returns an iterator over the messages recorded for that property, so
		// a field counts as erroneous when at least one message is filed under its exact name.
		ActionMessages errors = (ActionMessages) request.getAttribute(Globals.ERROR_KEY);
		if (errors != null && errors.size() > 0) {
			Iterator i = errors.get(fieldName);
			if (i.hasNext()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the value of the corresponding field from the request
	 * 
	 * @param request HttpServletRequest
	 * @param fieldName String of the field name of the item needing to be gotten
	 * @return String
	 */
	private static String getRequestValue(HttpServletRequest request, String fieldName) {
		// fields missing from the request default to the empty string
		return Util.getRequestStringValue(request, fieldName, EMPTY);
	}

}
