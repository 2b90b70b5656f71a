/*
 * Renders one respondent's answers to a survey as HTML. The output is either a full report of
 * per-question tables, or a list of beans pairing each question's HTML with its answer HTML. Every
 * entry point walks the survey's questions by 1-based number and loads the respondent's Response
 * for that number. It writes the question text with inline tag-field answers filled in, then
 * dispatches on question type to an appender, then adds free text and, in some paths, uploaded
 * files. The appenders share only the StringBuffer passed in, and they cast question and response
 * to the subtype implied by the question type.
 */
package com.bridalix.survey.view.admin.report;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Response;
import com.bridalix.survey.business.DropdownResponse;
import com.bridalix.survey.business.UploadedFile;
import com.bridalix.survey.business.MatrixResponse;
import com.bridalix.survey.business.MultipleResponse;
import com.bridalix.survey.business.NumericResponse;
import com.bridalix.survey.business.RatingResponse;
import com.bridalix.survey.business.ResponseValue;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.UploadTypes;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.OptionBean;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.io.FilenameUtils;

public class SingleResponseHTMLGenerator {	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.report.SingleResponseHTMLGenerator");
	/**
	 * Copy of UploadTypes.ICON_EXTENSIONS as a list so fileIconPath can test membership with
	 * contains; built once when the class loads.
	 */
	private static ArrayList knownExtensions = new ArrayList(Arrays.asList(UploadTypes.ICON_EXTENSIONS));
	
	/**
	 * Returns one OptionBean per question. It holds the question HTML and the answer HTML, value2
	 * is the formatted response date or an empty string, and value3 is the marker "emptyResponse"
	 * when the response is empty. Unlike showResponses, uploaded files are rendered here with
	 * download links, which is why the request is needed.
	 */
	public static ArrayList buildResponseOptions(HttpServletRequest request, SurveyProxy survey, Respondent respondent, String language) {
		ArrayList options = new ArrayList();
		ArrayList questions = survey.getQuestions();
		// Question numbers run from 1 to size, while the list is 0-based, hence get(i-1).
		for (int i=1; i<=questions.size(); i++) {
			Question q = (Question)questions.get(i-1);
			// The response is loaded by the 1-based question number, so the number and the
			// question from the list must refer to the same question.
			Response r = respondent.loadResponse(i, survey);
			StringBuffer questionText = new StringBuffer();
			appendQuestionWithInTextResponses(questionText, q, r, language);
			StringBuffer responseText = new StringBuffer();
			switch (q.getQuestionType()) {
			case Question.QUESTION_MULTIPLE:	
				appendCheckboxResponse(responseText, (QuestionMultiple)q, (MultipleResponse)r);
				break;
			case Question.QUESTION_NUMERIC:
				QuestionNumeric multipleText = (QuestionNumeric)q;
				NumericResponse singleTextResponse = (NumericResponse)r;
				appendNumericResponse(responseText, multipleText.getNumericType(), singleTextResponse);
				break;
			case Question.QUESTION_DROPDOWN:	
				appendMultipleChoiceResponse(responseText, q, (DropdownResponse)r);
				break;
			case Question.QUESTION_MATRIX:				
				appendMatrixResponse(responseText, (QuestionMatrix)q, (MatrixResponse)r);
				break;
			case Question.QUESTION_RATING:
				appendRatingResponse(q, r, responseText);
				break;
			}
			
			appendFreeTextResponse(q, r, responseText);
			appendUploadedFiles(request, survey.getSurveyId(), q, i, r, responseText);
			// The date format is built from the survey's language code, not from the language
			// argument used for question text.
			SimpleDateFormat utilDateFormat = Utilities.getDateTimeFormat(Utilities.parseLocale(survey.getLanguageCode()), 3, 1);
			Date utilDate = new Date(r.getResponseDate());
			OptionBean option = new OptionBean(questionText.toString(),responseText.toString());
			// A non-positive response date means no date was recorded, so an empty string is
			// stored instead of formatting the epoch.
			if (r.getResponseDate()>0) {
				option.setValue2(utilDateFormat.format(utilDate));
			} else {
				option.setValue2("");
			}
			// The marker lets the page style unanswered questions differently; answered questions
			// get an empty string.
			option.setValue3(r.isEmpty()?"emptyResponse":"");
			options.add(option);
		}
		return options;
	}
	
	/**
	 * Same per-question rendering as buildResponseOptions, but it returns Struts LabelValueBeans,
	 * carries no date or empty marker and lists no uploaded files. Free text is appended after an
	 * hr without the table row markup.
	 */
	public static ArrayList buildResponseLabelValues(SurveyProxy survey, Respondent respondent, String language) {
		ArrayList options = new ArrayList();
		ArrayList questions = survey.getQuestions();
		for (int i=1; i<=questions.size(); i++) {
			Question q = (Question)questions.get(i-1);
			Response r = respondent.loadResponse(i, survey);
			StringBuffer questionText = new StringBuffer();
			appendQuestionWithInTextResponses(questionText, q, r, language);
			StringBuffer responseText = new StringBuffer();
			switch (q.getQuestionType()) {
			case Question.QUESTION_MULTIPLE:	
				appendCheckboxResponse(responseText, (QuestionMultiple)q, (MultipleResponse)r);
				break;
			case Question.QUESTION_NUMERIC:
				QuestionNumeric multipleText = (QuestionNumeric)q;
				NumericResponse singleTextResponse = (NumericResponse)r;
				appendNumericResponse(responseText, multipleText.getNumericType(), singleTextResponse);
				break;
			case Question.QUESTION_DROPDOWN:	
				appendMultipleChoiceResponse(responseText, q, (DropdownResponse)r);
				break;
			case Question.QUESTION_MATRIX:				
				appendMatrixResponse(responseText, (QuestionMatrix)q, (MatrixResponse)r);
				break;
			case Question.QUESTION_RATING:
				appendRatingResponse(q, r, responseText);
				break;				
			}
			// The plain variant is used because this result is not placed inside the report table
			// layout.
			appendFreeTextPlain(q, r, responseText);
			options.add(new org.apache.struts.util.LabelValueBean(questionText.toString(), responseText.toString()));
		}
		return options;
	}	
	
	/**
	 * Start and stop of 0 select the whole survey in showResponsesInRangeFiltered, and empty
	 * answers are shown.
	 */
	public static String showResponses(SurveyProxy survey, Respondent respondent,PageContext pageContext, String localeString) {
		return showResponsesInRangeFiltered(survey, respondent,pageContext, localeString, 0, 0, true);
	}
	
	/**
	 * Delegates with showempty true, so every question in the range is rendered even when
	 * unanswered.
	 */
	public static String showResponsesInRange(SurveyProxy survey, Respondent respondent,PageContext pageContext, String localeString, int start, int stop) {
		return showResponsesInRangeFiltered(survey, respondent,pageContext, localeString, start, stop, true);
	}
	
	/**
	 * Builds the HTML report for questions start to stop, both inclusive and 1-based; each
	 * question becomes its own table. Start and stop are normalised first, and when showempty is
	 * false, questions with a null or empty response are left out.
	 */
	public static String showResponsesInRangeFiltered(SurveyProxy survey, Respondent respondent, PageContext pageContext, String localeString, int start, int stop, boolean showempty) {
		try {
		StringBuffer result = new StringBuffer();
		if (survey==null) {
			throw new NullPointerException("SingleResponseHTMLGenerator.showResponses(): Survey is null.");
		}
		if (respondent==null) {
			throw new NullPointerException("SingleResponseHTMLGenerator.showResponses(): Respondent is null.");
		}
		// Zero means "from the first" for start and "to the last" for stop.
		if (start == 0) start = 1;
		if (stop==0) stop = survey.getQuestionCount();
		// Negative values count back from the question count. With 10 questions, start -3 becomes
		// 7 and stop -1 becomes 9, giving questions 7 to 9.
		if (start < 0) start = survey.getQuestionCount() + start;
		if (stop < 0) stop = survey.getQuestionCount() + stop;
		// An inverted or too-large range resets start to 1. For example, start 5 and stop 3
		// becomes 1 to 3; with 10 questions, start 2 and stop 15 resets start to 1 here and stop
		// to 10 on the next line.
		if (!(start <= stop && stop <= survey.getQuestionCount())) start = 1;
		if (!(0 < stop && start <= stop && stop <= survey.getQuestionCount())) stop = survey.getQuestionCount();
		ArrayList questions = survey.getQuestions();
		for (int i=start; i<=stop; i++) {
			// The question comes from the 0-based list, and the response is loaded by the same
			// 1-based number.
			Question q = (Question)questions.get(i-1);
			Response r = respondent.loadResponse(i, survey);
			// The null check comes first because the other appenders in this loop call r.isEmpty()
			// without one.
			if (!showempty && (r==null||r.isEmpty())) continue;
			result.append("\n" + "<table class=report cellpadding=0 cellspacing=0 border=0>");
			result.append("\n" + "<tr><td  class=reportQText ");
			// The printed number is the real question number, so skipped empty questions leave
			// gaps in the numbering.
			result.append("width=\"1%\">&nbsp;").append(i).append(".&nbsp;</td>\n");
			result.append("<td width=\"99%\" class=reportQText>\n");
			// Question text goes in the wide second cell; the answer row below reuses the same
			// two-column layout with an empty first cell.
			appendQuestionWithInTextResponses(result, q, r, localeString);
			result.append("</td></tr>\n");
			result.append("<tr><td height=5 colspan=2 class=reportResult>");
			result.append("</td></tr>");
			result.append("\n" + "<tr><td class=reportResult>&nbsp;</td><td class=reportResult>");
			switch (q.getQuestionType()) {
			case Question.QUESTION_RATING:
				appendRatingResponse(q, r, result);
				break;			
			case Question.QUESTION_NUMERIC:
				QuestionNumeric multipleText = (QuestionNumeric)q;
				NumericResponse singleTextResponse = (NumericResponse)r;
				appendNumericResponse(result, multipleText.getNumericType(), singleTextResponse);
				break;
			case Question.QUESTION_MULTIPLE:	
				appendCheckboxResponse(result, (QuestionMultiple)q, (MultipleResponse)r);
				break;
			case Question.QUESTION_MATRIX:				
				appendMatrixResponse(result, (QuestionMatrix)q, (MatrixResponse)r);
				break;
			case Question.QUESTION_DROPDOWN:	
				appendMultipleChoiceResponse(result, q, (DropdownResponse)r);
				break;
			}
			result.append("</td></tr>");
			// Free text and the file list add their own rows to this question's table before it is
			// closed.
			appendFreeTextResponse(q, r, result);
			// The report lists file names only; download links are built only in
			// buildResponseOptions.
			appendUploadedFileList(r, result);
			result.append("\n<tr><td class=reportResult height=5 colspan=2></td>\n</tr>");
			result.append("\n</table>\n<br>");
		}
		return result.toString();
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Adds a table row with the free-text answer under a rule, and only when the question allows
	 * free text and the response is not empty. The text is written unencoded only when it contains
	 * "<img src=" and passes isSafeImageHtml; every other value is HTML-encoded.
	 */
	private static void appendFreeTextResponse(Question q, Response r, StringBuffer buffer) {
		// r must be non-null here, because isEmpty is called on it directly.
		if (!q.isFreeTextOn()||r.isEmpty()) return;
		ResponseValue freeTextResponse = r.getFreeTextValue();
		if ((freeTextResponse != null)&&(freeTextResponse.isEmpty()==false))  {
		    buffer.append("\n");
			buffer.append("<tr><td class=reportResult>&nbsp;</td>\n");
			buffer.append("<td class=reportResult>");
			buffer.append("<hr align=left class=report>");
			// Text without an image tag is always encoded, so isSafeImageHtml is consulted only
			// for values that contain one.
			if (!containsImgTag(freeTextResponse.getTextValue())) {
				buffer.append(Util.htmlEncode(freeTextResponse.getTextValue()));
			} else {
				if (isSafeImageHtml(freeTextResponse.getTextValue())) {
					buffer.append(freeTextResponse.getTextValue());
				} else {
					buffer.append(Util.htmlEncode(freeTextResponse.getTextValue()));
				}
			}
			buffer.append("</td></tr>");
		}
	}
	
	/**
	 * Same free-text decision as appendFreeTextResponse, but it writes only an hr and the text,
	 * with no table row, for the label/value list.
	 */
	private static void appendFreeTextPlain(Question q, Response r, StringBuffer buffer) {
		if (!q.isFreeTextOn()||r.isEmpty()) return;
		ResponseValue freeTextResponse = r.getFreeTextValue();
		if ((freeTextResponse != null)&&(freeTextResponse.isEmpty()==false))  {
			buffer.append("<hr>");
			if (!containsImgTag(freeTextResponse.getTextValue())) {
				buffer.append(Util.htmlEncode(freeTextResponse.getTextValue()));
			} else {
				if (isSafeImageHtml(freeTextResponse.getTextValue())) {
					buffer.append(freeTextResponse.getTextValue());
				} else {
					buffer.append(Util.htmlEncode(freeTextResponse.getTextValue()));
				}
			}
		}
	}

	/*
	 * Renders uploaded file list attached to single response on single question.
	 */
	private static void appendUploadedFiles(HttpServletRequest request, long surveyId, Question q, int questionNumber, Response r, StringBuffer buffer) {
		// A null file list means nothing to render; an empty list still emits the row and rule
		// with no entries.
		if (r.getUploadedFiles() == null) {
			return;
		}
			buffer.append("\n");
			buffer.append("<tr><td class=reportResult>&nbsp;</td>\n");
			buffer.append("<td class=reportResult>");
			buffer.append("<hr align=left class=report>");
			ArrayList files = r.getUploadedFiles();
			for (int i = 0; i < files.size(); i++) {
				UploadedFile file = (UploadedFile) files.get(i);
				StringBuilder url = new StringBuilder();
				// The download URL carries survey id, respondent id, 1-based question number and
				// file name as query parameters. The file name is appended as is.
				url.append(request.getContextPath()).append("/upload/surveys")
				   .append("?s=").append(surveyId)
				   .append("&r=").append(r.getRespondentId())
				   .append("&q=").append(questionNumber)
				   .append("&file=").append(file.getFileName())
				   ;
				buffer.append("\n");
				buffer.append("<div style='display: flex; align-items: center; margin-bottom: 8px'>");
				// The URL is attribute-encoded once and reused for both href and data-url.
				String encodedUrl = attributeEncode(url.toString());
				buffer.append("\t<a style='display: flex; align-items: center'").append(" href='").append(encodedUrl).append("' download>");
				buffer.append("\t\t<img style='height: 18px; margin-right: 5px;' src='")
				      .append(fileIconPath(file.getFileName()))
				      .append("'>");
				// The span carries the file's MIME type, status and URL as data attributes for
				// page scripts. The style turns red when the status is not "ok", and every value
				// is attribute-encoded because the attributes use single quotes.
				buffer.append("\t\t<span class='file-tooltip' title='content' style='").append(fileStatusStyle(file)).append("' data-mime-type='").append(attributeEncode(file.getFileType())).append("' data-status='" + attributeEncode(file.getStatus())).append("' data-url='" + encodedUrl)
				      .append("'>").append(attributeEncode(file.getFileName()))
				      .append("</span>");
				buffer.append("\t</a>");
				// The size is shown in SI units by Util.humanReadableByteCountSI, in parentheses
				// after the link.
				buffer.append("<span>(").append(Util.humanReadableByteCountSI(file.getFileSize())).append(")</span></div>");
			}
			buffer.append("</td></tr>");
	}

	/*
	 * Lists the names of the uploaded files without download links.
	 */
	private static void appendUploadedFileList(Response r, StringBuffer buffer) {
		// Like appendUploadedFiles, a null list returns early, and an empty list still produces an
		// empty row.
		if (r.getUploadedFiles() == null) {
			return;
		}
		buffer.append("\n");
			buffer.append("<tr><td class=reportResult>&nbsp;</td>\n");
			buffer.append("<td class=reportResult>");
			buffer.append("<hr align=left class=report>");
			ArrayList files = r.getUploadedFiles();
			for (int i = 0; i < files.size(); i++) {
				UploadedFile file = (UploadedFile) files.get(i);
				buffer.append("\n");
				buffer.append("<div style='display: flex; align-items: center; margin-bottom: 8px'>")
						.append(attributeEncode(file.getFileName()))
				       .append("</div>");
			}
			buffer.append("</td></tr>");
	}

	/**
	 * String.valueOf turns a null into the text "null" before encoding. Single quotes are then
	 * escaped to &#39; because the attributes built here are single-quoted.
	 */
	private static String attributeEncode(String value) {
		return Util.htmlEncode(String.valueOf(value)).replace("'", "&#39;");
	}

	/**
	 * Only the exact status "ok" keeps the default colour; any other status, including null, adds
	 * the red colour.
	 */
	private static String fileStatusStyle(UploadedFile file) {
		if ("ok".equals(file.getStatus())) {
			return "margin-right: 10px";
		}
		return "margin-right: 10px; color: #df0000";
	}

	/**
	 * Returns an icon path named after the lowercased extension when it is in knownExtensions, and
	 * otherwise the generic "file" icon. For example, "Report.PDF" gives "pdf", which yields
	 * images/filetypes/pdf52.png only if "pdf" is an icon extension.
	 */
	private static String fileIconPath(String fileName) {
		String typePath = "file";
		String extension = FilenameUtils.getExtension(fileName.toLowerCase());
	
		if (knownExtensions.contains(extension)) {
			typePath = extension;
		}
		return "images/filetypes/" + typePath+ "52.png";
	}
	
	/**
	 * Case-sensitive check for the literal "<img src=", so "<IMG SRC=" is not treated as an image
	 * tag.
	 */
	private static boolean containsImgTag(String responseval) {
		if (responseval==null) return false;
		int p = responseval.indexOf("<img src=");
		if (p>-1) return true;
		return false;
	}
	
	/**
	 * Accepts text only when its only markup is image tags of the exact form <img src="http...">
	 * (double quotes, value starting with http, no <, > or " inside). Anything else makes it
	 * return false, and the caller then encodes the whole value.
	 */
	private static boolean isSafeImageHtml(String responseval) {
		if (responseval==null) return false;
		// Any of these substrings, matched case-insensitively, rejects the whole value, including
		// any numeric character reference starting with "&#".
		String[] nosafevalues = {"javascript", "<script","<link","<style", "<meta","<iframe","<frameset","<div","<base","<object","<embed","onload=","&#"};
		for (int i=0; i< nosafevalues.length; i++) {
			int p = responseval.toLowerCase().indexOf(nosafevalues[i]);				
			if (p>-1) return false;
		}
		// A "<img src=" after the last ">" is an unclosed tag, so the value is rejected.
		if (responseval.lastIndexOf("<img src=") > responseval.lastIndexOf(">")) return false;
		// No extractable complete tag means nothing to allow, so the value is rejected.
		ArrayList imgTags = extractImgTags(responseval);
		if (imgTags==null||imgTags.size()==0) return false;
		String rest = responseval;
		for (int i=0; i< imgTags.size(); i++) {
			 String s = (String)imgTags.get(i);
			 // A tag with "on" followed later by "=" is rejected as a possible event-handler
			 // attribute.
			 if (Pattern.compile(".+on.+=.+").matcher(s).matches()) {
				 return false;
			 }
			 // The whole tag must match the strict pattern; extra attributes, single quotes or a
			 // non-http value fail it.
			 if (!Pattern.compile("<img src=\"http[^\"<>]*\">").matcher(s).matches()) {
				 return false;
			 }
			 // Each accepted tag is removed from the text, so the final check sees only the text
			 // around the tags.
			 rest = rest.replace(s, "");
		 }
		// Any remaining "<" followed by a letter, "/", "!" or "?" looks like other markup and
		// rejects the value.
		if (Pattern.compile("<[a-zA-Z/!?]").matcher(rest).find()) return false;
		return true;
	}
	
	/**
	 * Collects each distinct substring from a "<img src=" up to the next ">" in order of first
	 * appearance. It returns an empty list for null or for text with no image tag, and a tag with
	 * no closing ">" is not collected.
	 */
	private static ArrayList extractImgTags(String responseval) {
		ArrayList results = new ArrayList();
		if (responseval==null) return results;
		int startoffset = 0;
		int start = responseval.indexOf("<img src=");
		if (start<0) return results;
		// Every index from the first tag on is tried, so the same tag is found repeatedly; the
		// contains check keeps each tag only once.
		for (int i=start; i< responseval.length(); i++) {
			int p1 = responseval.indexOf("<img src=",i);
			if (p1>-1) {
				startoffset = p1;
				int p2 = responseval.indexOf(">",startoffset);
				if (p2>-1) {
					if  (!results.contains(responseval.substring(p1, p2+1))) results.add(responseval.substring(p1, p2+1));
				}
			}			
		}
		return results;
	}
	
	/**
	 * Writes the chosen rating label followed by the scale, for example "Good   1(poor) -
	 * 5(great)" for start level 1 and level 5. A missing response or a rating below -1 shows a
	 * dash.
	 */
	private static void appendRatingResponse(Question q, Response r, StringBuffer buffer) {
		QuestionRating ratingQuestion = (QuestionRating)q;
		RatingResponse ratingResponse = (RatingResponse)r;
		if ((ratingResponse==null)||(ratingResponse.getRating() < -1)) {
			buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
		} else {
			// -1 is shown as the N/A label only when the question shows N/A.
			if ((ratingResponse.getRating() == -1) && ratingQuestion.getShowNA()) {
				buffer.append(ratingQuestion.getNALabel());
			} else {
				// The scale is printed from getRatingStartLevel to getRatingLevel, with the min
				// and max texts in parentheses when present.
				buffer.append(ratingQuestion.getRatingLabel(ratingResponse.getRating())).append("&nbsp;&nbsp;&nbsp;");
				buffer.append(ratingQuestion.getRatingStartLevel());
				if (!Utilities.isNullOrEmpty(ratingQuestion.getMinText())) {
					buffer.append("(").append(ratingQuestion.getMinText()).append(")");
				}
				buffer.append(" - ").append(ratingQuestion.getRatingLevel());
				if (!Utilities.isNullOrEmpty(ratingQuestion.getMaxText())) {
					buffer.append("(").append(ratingQuestion.getMaxText()).append(")");
				}
			}
		}	
	}	

	/**
	 * Copies the question text, after line breaks are converted, into the buffer. Each <<#tag#>>
	 * placeholder is replaced by the respondent's answer to the tag field at the same position,
	 * underlined. Placeholders are matched to tag fields by order: the n-th placeholder must equal
	 * the tag string of field n.
	 */
	private static void appendQuestionWithInTextResponses(StringBuffer buffer, Question q, Response r, String localeString) {

		String text = Util.displayLineBreaks(q.getQuestionText());
		ResponseValue singleTextResponse;
		int last = 0;
		int lastTagIndex = 0;
		singleTextResponse = null;

		// The lazy .+? stops at the first "#>>", so adjacent placeholders are matched separately.
		Pattern inTextElementPattern = Pattern.compile("<<#.+?#>>");
		Matcher inTextElementMatcher = inTextElementPattern.matcher(text);

		while(inTextElementMatcher.find()) {
			int start = inTextElementMatcher.start();
			int end = inTextElementMatcher.end();
			Utilities.appendSubstring(text, last, start, buffer);
			// The name between "<<#" and "#>>" is compared with the tag field's tag string. For
			// example, "You are <<#age#>> years" with an integer answer of 30 gives "You are
			// <u>30&nbsp;</u> years".
			String intext = text.substring(start + "<<#".length(), end - "#>>".length());
			QuestionTagField f = q.getTagFieldAt(lastTagIndex);

			// On a name mismatch a warning is logged, and lastTagIndex is not advanced, so the
			// next placeholder is compared with the same field.
			if (!intext.equals(f.getTagString())) {
				log.warn("SingleRespondeHTMLGenerator.addIntextResponse(): intext element " + intext + " not found in the question at positions " + lastTagIndex + ", continue with the next element");
				continue;
			}

			// With a null response, every placeholder shows the no-answer text.
			if (r != null) {
				singleTextResponse = r.getTagFieldValue(lastTagIndex);
			}
			buffer.append("<u>");
			// An unanswered checkbox shows the localized "false" text instead of "(no answer)",
			// since an unticked box is a valid answer.
			if (singleTextResponse == null || singleTextResponse.isEmpty()) {
				if (f.getTagFieldType() == QuestionTagField.CHECKBOX) {
					buffer.append(Utilities.getMessage("singleResponse.checkbox.false", localeString));
				} else {
					buffer.append("(");
					buffer.append(Utilities.getMessage("singleResponse.noAnswer", localeString));
					buffer.append(")");
				}
			} else {
				// Text and dropdown values are HTML-encoded; numbers are appended as values and
				// the checkbox shows the localized "true" text.
				switch (f.getTagFieldType()) {
				case QuestionTagField.DROPDOWN:
					buffer.append(Util.htmlEncode(singleTextResponse.getTextValue()));
					break;
				case QuestionTagField.CHECKBOX:
					buffer.append(Utilities.getMessage("singleResponse.checkbox.true", localeString));
					break;
				case QuestionTagField.TEXT:
					buffer.append(Util.htmlEncode(singleTextResponse.getTextValue()));
					break;
				case QuestionTagField.NUMERIC_INT:
					buffer.append(singleTextResponse.getIntegerValue());
					break;
				case QuestionTagField.NUMERIC_DEC:
					buffer.append(singleTextResponse.getDecimalValue());
					break;
				}
			}
			buffer.append("&nbsp;</u>");
			// last marks where the next copy of literal text starts, just after this placeholder.
			last = end;
			lastTagIndex++;
		}
		// Copies the text after the last placeholder, or the whole text when there is none.
		Utilities.appendSubstring(text, last, text.length(), buffer);
	}
	
	/**
	 * Writes a dash for a missing or empty numeric value. Otherwise numeric type 1 prints the
	 * integer value and any other type the decimal value.
	 */
	private static void appendNumericResponse(StringBuffer buffer, int numericType, NumericResponse resp) {
		ResponseValue singleTextResponse;
		singleTextResponse = null;
		if (resp==null||(resp != null)&&((resp.getNumericValue()==null)||(resp.getNumericValue().isEmpty()))) {
			buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
		} else {					
			singleTextResponse = resp.getNumericValue();								
			if (numericType == 1) {
				buffer.append(singleTextResponse.getIntegerValue());
			} else {
				buffer.append(singleTextResponse.getDecimalValue());
			}			
		}
	}	

	/**
	 * Writes each selected value on its own line, translated to its item name through the
	 * question's dropdown and HTML-encoded. The raw value is used when q is null, and a null or
	 * empty selection shows a dash.
	 */
	private static void appendMultipleChoiceResponse(StringBuffer buffer, Question q, DropdownResponse resp) {
		if ((resp == null)||(resp != null)&&((resp.getSelectedValues()==null)||(resp.getSelectedValues().size()==0))) {
			buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
		} else {
			ArrayList multipleChoiceResponse = resp.getSelectedValues();
			for (int i=0; i < multipleChoiceResponse.size(); i++){
				String val = (String)multipleChoiceResponse.get(i);
				if (q!=null) {
					QuestionDropdown dq = (QuestionDropdown)q;					
					val = dq.getDropdown().getItemNameByValue(val);
					buffer.append(Util.htmlEncode(val));
				} else {
					buffer.append(Util.htmlEncode(val));
				}
				buffer.append("<br>");				
			}
		}
	}

	/**
	 * The response holds one boolean per option, by option index. Each true entry becomes a row
	 * with the 1-based option number, an optional image and the option text. If the array is
	 * non-empty but nothing is true, an empty table is followed by a dash.
	 */
	private static void appendCheckboxResponse(StringBuffer buffer, QuestionMultiple q, MultipleResponse r) {
		if ((r == null)||(r != null)&&((r.getOptionValues()==null)||(r.getOptionValues().length==0))) {
			buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
		} else {
			int noOfSelected = 0;
			boolean[] multipleResponse = r.getOptionValues();			
			buffer.append("<table width=\"100%\" border=0 cellspacing=0 cellpadding=0>");
			for (int i=0; i < multipleResponse.length; i++){
				if (multipleResponse[i]) {
				 buffer.append("<tr><td width=\"1%\" valign=middle>");				
					noOfSelected++;
					// q.getOption uses the same index as the boolean array, so the option list and
					// the answer array must line up.
					QuestionMultipleOption qo = q.getOption(i);								
					buffer.append(i+1).append(".");
					buffer.append("</td><td valign=middle width=\"1%\">");
					if (qo.getImage()!=null&&!qo.getImage().trim().equals("")) {
							// Image paths are prefixed with "../", so they are resolved one level
							// above the page.
							buffer.append("&nbsp;<img src=\"../").append(qo.getImage())
								  .append("\"  style=\"max-height: 150px; max-width: 150px;\" border=0 >");						
					}
					buffer.append("</td><td valign=middle  width=\"98%\">");
					String text = qo.getText();
					if (qo.getHasField()) {
						ResponseValue valueResponse = r.getOptionFieldValue(i);
						// For options with a field, the last 11 characters of the option text are
						// dropped, and the respondent's field value follows, encoded, in
						// parentheses.
						buffer.append(text.substring(0, text.length() - 11));
						if (valueResponse!=null && !valueResponse.isEmpty()) {
							buffer.append("&nbsp;(").append(Util.htmlEncode(valueResponse.getTextValue())).append(")");
						}
					} else {
						buffer.append(text);
					}
				buffer.append("</td></tr>");		
				}
			}
			buffer.append("</table>");
			if (noOfSelected==0) {
				buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
			}
		}		
	}

	/**
	 * Renders the matrix as a table: an optional header row from groups, then one row per matrix
	 * row with each cell filled by type. Cells are indexed [col][row], and r must be non-null
	 * whenever any cell is defined.
	 */
	private static void appendMatrixResponse(StringBuffer buffer, QuestionMatrix q, MatrixResponse r) {
		buffer.append("<table cellpadding=0 cellspacing=0 border=0>");
		QuestionMatrixCell[][] matrixCells = q.getCells();
		QuestionMatrixGroup[] matrixGroups = q.getGroups();
		QuestionMatrixGroup group;
		ResponseValue cell;
		if (matrixGroups!=null) {			
			buffer.append("<tr>");
			for (int col = 0; col < q.getColumnCount(); col++) {
				boolean emptygroup = true;
				for (int j=0; j<matrixGroups.length; j++) {
					group = matrixGroups[j];
					// Only groups starting in the first two rows with a non-empty heading feed the
					// header row.
					if (!(group.getStarty() < 2) || 
							(group.getHeading()==null) ||
							(group.getHeading().equals(""))) continue;
					// The first qualifying group covering this column takes it, and colspan is the
					// group's width. For example, startx 1 and endx 3 give colspan 3.
					if (group.getStartx() <= col && group.getEndx() >= col) {
						emptygroup = false;
						buffer.append("<td class=reportMatrixcell align=center colspan=\" ");
						buffer.append(group.getEndx()-group.getStartx()+1);
						buffer.append("\">");
						buffer.append(group.getHeading());
						// Jumping col to the group's end makes the loop's increment continue after
						// the spanned columns.
						col = group.getEndx();
						break;
					}
				}
				// A column with no group still gets an empty cell, so the header row keeps the
				// column count.
				if (emptygroup) buffer.append("<td>");
				buffer.append("</td>");				
			}
			buffer.append("</tr>");
		}
		for (int row = 0; row < q.getRowCount(); row++) {
			buffer.append("<tr>");
			for (int col = 0; col < q.getColumnCount(); col++) {
				// The cell array is column-major, so col comes first.
				QuestionMatrixCell matrixCell = matrixCells[col][row];
				// Only label cells in the first column are left-aligned; all other cells are
				// centred.
				if (col==0&&matrixCell!=null&&matrixCell.getType()==QuestionMatrixCell.LABEL) {					
					buffer.append("<td class=reportMatrixcell>");
				} else {
					buffer.append("<td class=reportMatrixcell align='center' valign='middle'>");
				}
				if (matrixCell==null) {
					buffer.append("&nbsp;");
				} else {					
					cell = r.getCellValue(col, row);
					switch (matrixCell.getType()) {
					case QuestionMatrixCell.LABEL:
						buffer.append(matrixCell.getLabel());
						break;
					case QuestionMatrixCell.DROPDOWN:						
						if (cell==null||cell.isEmpty()) {							
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {
							buffer.append(Util.htmlEncode(matrixCell.getDropdown().getItemNameByValue(cell.getTextValue())));
						}
						break;
					// Checkbox and radio cells show X for any non-null cell value, without
					// checking isEmpty.
					case QuestionMatrixCell.CHECKBOX:						
						if (cell==null) {
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {
							buffer.append("<nobr>&nbsp;X&nbsp;</nobr>");
						}
						break;
					case QuestionMatrixCell.RADIO:
						if (cell==null) {
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {							
							buffer.append("<nobr>&nbsp;X&nbsp;</nobr>");
						}
						break;
					case QuestionMatrixCell.TEXT:						
						if (cell==null||cell.isEmpty()) {							
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {
							buffer.append(Util.htmlEncode(cell.getTextValue()));
						}
						break;
					case QuestionMatrixCell.NUMERIC_INT:						
						if (cell==null||cell.isEmpty()) {							
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {
							 buffer.append(cell.getIntegerValue());
						}						
						break;
					case QuestionMatrixCell.NUMERIC_DEC:						
						if (cell==null||cell.isEmpty()) {							
							buffer.append("<nobr>&nbsp;-&nbsp;</nobr>");
						} else {
							buffer.append(cell.getDecimalValue());
						}						
						break;
					case QuestionMatrixCell.IMAGE:						
						// Image cells take their path from the cell label, prefixed with "../"
						// like option images.
						buffer.append("<IMG SRC=\"../").append(matrixCell.getLabel()).append("\" style=\"max-height: 150px; max-width: 150px;\">");
						break;
					default:
						buffer.append("&nbsp;");
						break;
					}
				}
				buffer.append("</td>");
			}				
			buffer.append("</tr>");
		}		
		buffer.append("</table>");
	}

}
