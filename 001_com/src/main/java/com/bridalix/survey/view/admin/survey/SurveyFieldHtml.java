package com.bridalix.survey.view.admin.survey;

import StringTable.Strings;

import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.PipingStringList;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.exception.ViewException;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMessages;

/**
 * Static helpers that build translation edit fields for a survey. Each field shows the current
 * text next to an input for its translation. The translation comes from the submitted request when
 * the request carries action messages, and from the original survey objects otherwise. Every field
 * name is produced by one of the key builders below, and the same builder is used to read the
 * value back.
 */
public class SurveyFieldHtml {
	/**
	 * Used to log debugging messages.
	 */
	private static final Logger logger = Logger.getLogger(Strings.get(244419));
	
	/**
	 * Field kind for renderTextField that uses the first layout.
	 */
	private static final int ADD_KIND = 0;
	
	/**
	 * Field kind for renderTextField that uses the second layout.
	 */
	private static final int APPEND_KIND = 1;
	
	/**
	 * An empty string.
	 */
	private static final String CONTAINS_TEXT = "";
	
	/**
	 * A color name.
	 */
	private static final String DEBUG_COLOR = "red";
	
	/**
	 * Constructs HTML edit fields for the cells of each table row.
	 * @param survey The survey object for the page.
	 * @param originalSurvey The original survey object for the page.
	 * @return An ArrayList holding, for each row, an ArrayList of the HTML to display.
	 * @throws ViewException If the rows of the two surveys do not match.
	 */
	public static ArrayList renderPageItems(SurveyProxy survey, SurveyProxy originalSurvey, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(440955) + survey.getSurveyId() + Strings.get(441054) + originalSurvey.getSurveyId());
	
		// True when the request carries action messages. Translations then come from the submitted
		// parameters instead of the original survey.
		boolean originalRequest = hasActionMessages(request);
		// A blank code falls back to SystemGlobals.getLanguage(). renderPageErrors and
		// renderQuestion use the request locale's language instead.
		if(code == null || code.trim().equals("")) {
			code = SystemGlobals.getLanguage();
		}
		
		//Get the label in the language in which we want to display our text.
		String language = Utilities.getText(Strings.get(441076), code);
		
		ArrayList sessionWeight = survey.getSurveySections();
		ArrayList originalWeight = originalSurvey.getSurveySections();
		ArrayList result = new ArrayList(sessionWeight.size());//This is the result ArrayList.
		// originalWeight is read by the same index i with no size check. It must have at least as
		// many rows as sessionWeight, or get throws.
		for(int i = 0; i < sessionWeight.size(); i++) {
			// Keys are 1-based: the row at index 0 is named with row 1, so its first cell is
			// pairKey(1, 0).
			int row = i + 1;
			SurveySection tableRow = (SurveySection)sessionWeight.get(i);
			SurveySection originalRow = (SurveySection)originalWeight.get(i);
			PipingStringList cells = tableRow.getSectionTexts();
			PipingStringList originalCells = originalRow.getSectionTexts();
			
			//Create a new ArrayList for the current row.
			ArrayList resultRow = new ArrayList(cells.size());
			
			//Make sure we have the same number of cells
			//as we do original cells.
			if(originalCells.size() != cells.size()) {
				// A cell count mismatch in any row aborts the whole page; no partial result is
				// returned.
				throw new ViewException(Strings.get(426519), Strings.get(441103) + originalSurvey.getSurveyId() + Strings.get(441137) + row + Strings.get(336141) + originalCells.size() + Strings.get(336143) + Strings.get(441148) + survey.getSurveyId() + Strings.get(441137) + row + Strings.get(92506) + cells.size() + Strings.get(336143));
			}
			
			//Examine each cell in the row.
			for(int j = 0; j < cells.size(); j++) {
				String cell = tableRow.getSectionText(j);
			
				//Don't bother making an HTML tag if no
				//cell text has been supplied.
				if(j >= originalCells.size() || cell == null || cell.trim().equals("")) {
					continue;
				}
				
				//If there is cell text, construct an
				//HTML edit field and add it to the row.
				StringBuffer html = new StringBuffer();
				// The raw text is kept for the hidden attribute copy, and the encoded copy is
				// shown. Both are encoded before output.
				String cellText = cell;//Get the text for the field.
				cell = Util.htmlEncode(cell);//Encode the field's HTML entities.
				
				//Get the translation for the edit field
				//and encode its HTML entities.
				String translation = null;
				if(originalRequest) {
					translation = getRequestValue(request, pairKey(row, j));
				} else {
					// In stored mode the translation is the original row's cell at the same column
					// j.
					translation = originalRow.getSectionText(j);
				}
				// prepareTranslation never returns null, so languageCode is always a string, possibly
				// empty.
				String languageCode = Util.htmlEncode(prepareTranslation(translation));
				
				//Name of the input field.
				String fieldName = pairKey(row, j);
				
				//Identifier for the input field.
				String langId = Strings.get(434113) + fieldName;
				
				//Construct the HTML.
				html.append(Strings.get(435565));
				html.append(Strings.get(435245));
				html.append(Strings.get(434211));
				html.append("");
				html.append(Strings.get(434225));
				html.append(cell);
				html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(cellText) + Strings.get(434264));
				html.append(Strings.get(434897));
				html.append(language);
				html.append(Strings.get(434913));
				html.append(Strings.get(434925));
				html.append(Strings.get(435615));
				html.append(Strings.get(434319));
				html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				// The help text is passed through prepareForJavaScript because it is written
				// inside script markup.
				html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				html.append(Strings.get(434468));
				
				//If appropriate, create a CSS class for this field
				//and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(435711), Strings.get(434546));
				html.append(Strings.get(435862) + classText + Strings.get(441204));
				html.append(fieldName);
				html.append(Strings.get(267090));
				html.append(languageCode);
				html.append(Strings.get(434595));
				
				//Add the HTML to the row.
				resultRow.add(html.toString());
			}
			
			//Add the row to the result list.
			result.add(resultRow);
		}
	
		return result;
	}//end renderPageItems(SurveyProxy, SurveyProxy, String, HttpServletRequest)
	
	/**
	 * Constructs HTML edit fields for the header text of each table row.
	 * @param survey The survey object for the page.
	 * @param originalSurvey The original survey object for the page.
	 * @return An ArrayList containing the HTML to display.
	 */
	public static ArrayList renderPageRows(SurveyProxy survey, SurveyProxy originalSurvey, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(440710));
		
		boolean originalRequest = hasActionMessages(request);
		if(code == null || code.trim().equals("")) {
			code = SystemGlobals.getLanguage();
		}
		
		//Get the label in the language in which we want to display our text.
		String language = Utilities.getText(Strings.get(440797), code);
		
		ArrayList sessionWeight = survey.getSurveySections();
		ArrayList originalWeight = originalSurvey.getSurveySections();
		ArrayList result = new ArrayList();//This is the result ArrayList.
		
		//Make sure we have the same number of rows
		//as we do original rows.
		if(sessionWeight.size() != originalWeight.size()) {
			throw new ViewException(Strings.get(426519), Strings.get(440830) + survey.getSurveyId() + Strings.get(92506) + sessionWeight.size() + Strings.get(440907) + originalSurvey.getSurveyId() + Strings.get(92506) + originalWeight.size() + Strings.get(336143));
		}
		
		//Examine each row on the page.
		for(int i = 0; i < sessionWeight.size(); i++) {
			// Rows are 1-based in keys, as in renderPageItems: groupKey(1) names the header of the
			// first row.
			int row = i + 1;
			StringBuffer html = new StringBuffer();
			SurveySection tableRow = (SurveySection)sessionWeight.get(i);
			SurveySection originalRow = (SurveySection)originalWeight.get(i);
			String cellText = tableRow.getTitle();//Get the text for the field.
			
			//Don't bother making an HTML tag if no
			//text has been supplied.
			if(cellText == null || cellText.trim().equals("")) {
				// A blank header still adds an empty string. Result index i therefore always
				// matches row i + 1, which differs from renderPageItems, where blank cells are
				// dropped.
				result.add(html.toString());
				continue;
			}
			
			String cell = cellText;//Copy the current row text.
			cell = Util.htmlEncode(cell);//Encode the row's HTML entities.
			
			//Get the translation for the edit field
			//and encode its HTML entities.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, groupKey(row));
			} else {
				translation = originalRow.getTitle();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			
			//Name of the input field.
			String fieldName = groupKey(row);
			
			//Identifier for the input field.
			String langId = Strings.get(434113) + fieldName;
			
			//Construct the HTML.
			html.append(Strings.get(435565));
			html.append(Strings.get(434832));
			html.append(Strings.get(434211));
			html.append("");
			html.append(Strings.get(434225));
			html.append(cell);
			html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(cellText) + Strings.get(434264));
			html.append(Strings.get(434897));
			html.append(language);
			html.append(Strings.get(434913));
			html.append(Strings.get(434925));
			html.append(Strings.get(435884));
			html.append(Strings.get(434319));
			html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
			html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
			html.append(Strings.get(434468));
			
			//If appropriate, create a CSS class for this field
			//and add it to the HTML.
			html.append(Strings.get(435918));
			String classText = Util.getFieldClass(request, fieldName, Strings.get(435711), Strings.get(434546));
			html.append(fieldName);
			html.append(Strings.get(246965) + classText + Strings.get(245850));
			html.append(languageCode);
			html.append(Strings.get(267090));
			html.append(Strings.get(381915));
				
			//Add the HTML to the row.
			result.add(html.toString());
		}
		
		return result;
	}//end renderPageRows(SurveyProxy, SurveyProxy, String, HttpServletRequest)
	
	/**
	 * Constructs HTML edit fields for the survey-level texts.
	 * @param survey The survey object for the page.
	 * @param originalSurvey The original survey object for the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML to display.
	 */
	public static StringBuffer renderPageErrors(SurveyProxy survey, SurveyProxy originalSurvey, String code, HttpServletRequest request) {
		logger.debug(Strings.get(439024));
		
		//Determine whether the request carries action messages.
		boolean originalRequest = hasActionMessages(request);
		// A poll (dirty) hides most survey-level fields below; the heading, intro, header,
		// footer and thank-you note fields, and the start button field (whose label depends on
		// dirty), are still shown.
		boolean dirty = survey.isPoll();
		
		//StringBuffer to hold the HTML that will be generated.
		StringBuffer html = new StringBuffer();
	
		//Set the default locale.
		if(code == null || code.trim().equals("")) {
			// A blank code here falls back to the request locale's language, not to the file type
			// policy used elsewhere.
			code = request.getLocale().getLanguage();
		}
		
		String surveyHeadingText = null;
		// Each survey-level field is rendered only when its current text is non-blank. With every
		// text blank, the method returns an empty buffer.
		if(survey.getSurveyHeading() != null && !survey.getSurveyHeading().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439117), code);
			surveyHeadingText = survey.getSurveyHeading();
			
			String surveyHeadingTranslation = null;
			if(originalRequest) {
				surveyHeadingTranslation = getRequestValue(request, Strings.get(439132));
			} else {
				surveyHeadingTranslation = originalSurvey.getSurveyHeading();
			}
			
			// The key passed as originalName is also the input's name and the suffix of its id.
			// getRequestValue must read the same key, or submitted translations will not be shown
			// again.
			html.append(renderTextField(request, surveyHeadingText, surveyHeadingTranslation, label, Strings.get(439132), APPEND_KIND, code));
		}
		
		String surveyIntroText = null;
		if(survey.getSurveyIntro() != null && !survey.getSurveyIntro().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439146), code);
			surveyIntroText = survey.getSurveyIntro();
			
			String surveyIntroTranslation = null;
			if(originalRequest) {
				surveyIntroTranslation = getRequestValue(request, Strings.get(435699));
			} else {
				surveyIntroTranslation = originalSurvey.getSurveyIntro();
			}
			
			html.append(renderTextField(request, surveyIntroText, surveyIntroTranslation, label, Strings.get(435699), ADD_KIND, code));
		}
		
		String backButtonText = null;
		// The start text is offered only for a clean, active survey whose title is blank and whose
		// description is non-blank.
		if(!dirty && survey.getBackButtonOn() && (survey.getBackButtonImage() == null || survey.getBackButtonImage().trim().equals("")) && survey.getBackButtonText() != null && !survey.getBackButtonText().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439172), code);
			backButtonText = survey.getBackButtonText();
			
			String backButtonTranslation = null;
			if(originalRequest) {
				backButtonTranslation = getRequestValue(request, Strings.get(439201));
			} else {
				backButtonTranslation = originalSurvey.getBackButtonText();
			}
			
			html.append(renderTextField(request, backButtonText, backButtonTranslation, label, Strings.get(439201), APPEND_KIND, code));
		}
		
		String finishButtonText = null;
		// Shown only when the name text is blank and the value text is set, and only for a clean
		// survey.
		if(!dirty && (survey.getFinishImage() == null || survey.getFinishImage().trim().equals("")) && survey.getFinishButtonText() != null && !survey.getFinishButtonText().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439212), code);
			finishButtonText = survey.getFinishButtonText();
			
			String finishButtonTranslation = null;
			if(originalRequest) {
				finishButtonTranslation = getRequestValue(request, Strings.get(439245));
			} else {
				finishButtonTranslation = originalSurvey.getFinishButtonText();
			}
			
			html.append(renderTextField(request, finishButtonText, finishButtonTranslation, label, Strings.get(439245), APPEND_KIND, code));
		}
		
		String nextButtonText = null;
		if(!dirty && (survey.getNextImage() == null || survey.getNextImage().trim().equals("")) && survey.getNextButtonText() != null && !survey.getNextButtonText().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439258), code);
			nextButtonText = survey.getNextButtonText();
			
			String nextButtonTranslation = null;
			if(originalRequest) {
				nextButtonTranslation = getRequestValue(request, Strings.get(439287));
			} else {
				nextButtonTranslation = originalSurvey.getNextButtonText();
			}
			
			html.append(renderTextField(request, nextButtonText, nextButtonTranslation, label, Strings.get(439287), APPEND_KIND, code));
		}
		
		String startButtonText = null;
		if((survey.getStartImage() == null || survey.getStartImage().trim().equals("")) && survey.getStartButtonText() != null && !survey.getStartButtonText().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = null;
			// The same field gets a different label depending on whether the survey is dirty.
			if(dirty) {
				label = Utilities.getText(Strings.get(439298), code);
			} else {
				label = Utilities.getText(Strings.get(439319), code);
			}
			startButtonText = survey.getStartButtonText();
			
			String startButtonTranslation = null;
			if(originalRequest) {
				startButtonTranslation = getRequestValue(request, Strings.get(439349));
			} else {
				startButtonTranslation = originalSurvey.getStartButtonText();
			}
			
			html.append(renderTextField(request, startButtonText, startButtonTranslation, label, Strings.get(439349), APPEND_KIND, code));
		}
		
		String headerText = null;
		if(survey.getHeader() != null && !survey.getHeader().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439361), code);
			headerText = survey.getHeader();
			
			String headerTranslation = null;
			if(originalRequest) {
				headerTranslation = getRequestValue(request, Strings.get(439381));
			} else {
				headerTranslation = originalSurvey.getHeader();
			}
			
			html.append(renderTextField(request, headerText, headerTranslation, label, Strings.get(439381), ADD_KIND, code));
		}
		
		String footerText = null;
		if(survey.getFooter() != null && !survey.getFooter().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(439394), code);
			footerText = survey.getFooter();
			
			String footerTranslation = null;
			if(originalRequest) {
				footerTranslation = getRequestValue(request, Strings.get(439414));
			} else {
				footerTranslation = originalSurvey.getFooter();
			}
			
			html.append(renderTextField(request, footerText, footerTranslation, label, Strings.get(439414), ADD_KIND, code));
		}
		
		String thankYouNoteText = null;
		if(survey.getThankYouNote() != null && !survey.getThankYouNote().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(423106), code);
			thankYouNoteText = survey.getThankYouNote();
			
			String thankYouNoteTranslation = null;
			if(originalRequest) {
				thankYouNoteTranslation = getRequestValue(request, Strings.get(439427));
			} else {
				thankYouNoteTranslation = originalSurvey.getThankYouNote();
			}
			
			html.append(renderTextField(request, thankYouNoteText, thankYouNoteTranslation, label, Strings.get(439427), ADD_KIND, code));
		}
		
		logger.debug(Strings.get(439440));
		
		// The filter is read unconditionally. It is used outside the isPublished block too (lines 738,
		// 851 and 870), so it must be non-null for every survey that reaches these checks.
		SurveyTexts filter = survey.getSurveyTexts();
		SurveyTexts originalFilter = originalSurvey.getSurveyTexts();
		
		// The filter texts in this block are offered only for a clean survey that has upload questions.
		if(!dirty && survey.hasUploadQuestions()) {
			String surveyUploadDeniedText = null;
			if(filter.getSurveyUploadDenied() != null && !filter.getSurveyUploadDenied().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417141), code);
				surveyUploadDeniedText = filter.getSurveyUploadDenied();
				
				String surveyUploadDeniedTranslation = null;
				if(originalRequest) {
					surveyUploadDeniedTranslation = getRequestValue(request, Strings.get(439528));
				} else {
					surveyUploadDeniedTranslation = originalFilter.getSurveyUploadDenied();
				}
				
				html.append(renderTextField(request, surveyUploadDeniedText, surveyUploadDeniedTranslation, label, Strings.get(439528), APPEND_KIND, code));
			}
		
			String surveyUploadImageNameText = null;
			if(filter.getSurveyUploadImageName() != null && !filter.getSurveyUploadImageName().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417243), code);
				surveyUploadImageNameText = filter.getSurveyUploadImageName();
				
				String surveyUploadImageNameTranslation = null;
				if(originalRequest) {
					surveyUploadImageNameTranslation = getRequestValue(request, Strings.get(439547));
				} else {
					surveyUploadImageNameTranslation = originalFilter.getSurveyUploadImageName();
				}
				
				html.append(renderTextField(request, surveyUploadImageNameText, surveyUploadImageNameTranslation, label, Strings.get(439547), APPEND_KIND, code));
			}
			
			String surveyUploadFileNotFoundText = null;
			if(filter.getSurveyUploadFileNotFound() != null && !filter.getSurveyUploadFileNotFound().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417186), code);
				surveyUploadFileNotFoundText = filter.getSurveyUploadFileNotFound();
				
				String surveyUploadFileNotFoundTranslation = null;
				if(originalRequest) {
					surveyUploadFileNotFoundTranslation = getRequestValue(request, Strings.get(439569));
				} else {
					surveyUploadFileNotFoundTranslation = originalFilter.getSurveyUploadFileNotFound();
				}
				
				html.append(renderTextField(request, surveyUploadFileNotFoundText, surveyUploadFileNotFoundTranslation, label, Strings.get(439569), APPEND_KIND, code));
			}
			
			String surveyUploadImagesOnlyText = null;
			if(filter.getSurveyUploadImagesOnly() != null && !filter.getSurveyUploadImagesOnly().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417294), code);
				surveyUploadImagesOnlyText = filter.getSurveyUploadImagesOnly();
				
				String surveyUploadImagesOnlyTranslation = null;
				if(originalRequest) {
					surveyUploadImagesOnlyTranslation = getRequestValue(request, Strings.get(439594));
				} else {
					surveyUploadImagesOnlyTranslation = originalFilter.getSurveyUploadImagesOnly();
				}
				
				html.append(renderTextField(request, surveyUploadImagesOnlyText, surveyUploadImagesOnlyTranslation, label, Strings.get(439594), APPEND_KIND, code));
			}
			
			String surveyUploadTooBigText = null;
			if(filter.getSurveyUploadTooBig() != null && !filter.getSurveyUploadTooBig().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417701), code);
				surveyUploadTooBigText = filter.getSurveyUploadTooBig();
				
				String surveyUploadTooBigTranslation = null;
				if(originalRequest) {
					surveyUploadTooBigTranslation = getRequestValue(request, Strings.get(439617));
				} else {
					surveyUploadTooBigTranslation = originalFilter.getSurveyUploadTooBig();
				}
				
				html.append(renderTextField(request, surveyUploadTooBigText, surveyUploadTooBigTranslation, label, Strings.get(439617), APPEND_KIND, code));
			}
			
			String surveyUploadSelectTitleText = null;
			if(filter.getSurveyUploadSelectTitle() != null && !filter.getSurveyUploadSelectTitle().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417646), code);
				surveyUploadSelectTitleText = filter.getSurveyUploadSelectTitle();
				
				String surveyUploadSelectTitleTranslation = null;
				if(originalRequest) {
					surveyUploadSelectTitleTranslation = getRequestValue(request, Strings.get(439636));
				} else {
					surveyUploadSelectTitleTranslation = originalFilter.getSurveyUploadSelectTitle();
				}
				
				html.append(renderTextField(request, surveyUploadSelectTitleText, surveyUploadSelectTitleTranslation, label, Strings.get(439636), APPEND_KIND, code));
			}
			
			String surveyUploadSelectHelpText = null;
			if(filter.getSurveyUploadSelectHelp() != null && !filter.getSurveyUploadSelectHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(439660), code);
				surveyUploadSelectHelpText = filter.getSurveyUploadSelectHelp();
				
				String surveyUploadSelectHelpTranslation = null;
				if(originalRequest) {
					surveyUploadSelectHelpTranslation = getRequestValue(request, Strings.get(439690));
				} else {
					surveyUploadSelectHelpTranslation = originalFilter.getSurveyUploadSelectHelp();
				}
				
				html.append(renderTextField(request, surveyUploadSelectHelpText, surveyUploadSelectHelpTranslation, label, Strings.get(439690), ADD_KIND, code));
			}
			
			String surveyUploadSelectLabelText = null;
			if(filter.getSurveyUploadSelectLabel() != null && !filter.getSurveyUploadSelectLabel().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417591), code);
				surveyUploadSelectLabelText = filter.getSurveyUploadSelectLabel();
				
				String surveyUploadSelectLabelTranslation = null;
				if(originalRequest) {
					surveyUploadSelectLabelTranslation = getRequestValue(request, Strings.get(439713));
				} else {
					surveyUploadSelectLabelTranslation = originalFilter.getSurveyUploadSelectLabel();
				}
				
				html.append(renderTextField(request, surveyUploadSelectLabelText, surveyUploadSelectLabelTranslation, label, Strings.get(439713), APPEND_KIND, code));
			}
			
			String surveyUploadButtonSelectText = null;
			if(filter.getSurveyUploadButtonSelect() != null && !filter.getSurveyUploadButtonSelect().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(416972), code);
				surveyUploadButtonSelectText = filter.getSurveyUploadButtonSelect();
				
				String surveyUploadButtonSelectTranslation = null;
				if(originalRequest) {
					surveyUploadButtonSelectTranslation = getRequestValue(request, Strings.get(439737));
				} else {
					surveyUploadButtonSelectTranslation = originalFilter.getSurveyUploadButtonSelect();
				}
				
				html.append(renderTextField(request, surveyUploadButtonSelectText, surveyUploadButtonSelectTranslation, label, Strings.get(439737), APPEND_KIND, code));
			}
			
			String surveyUploadButtonUploadText = null;
			if(filter.getSurveyUploadButtonUpload() != null && !filter.getSurveyUploadButtonUpload().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417084), code);
				surveyUploadButtonUploadText = filter.getSurveyUploadButtonUpload();
				
				String surveyUploadButtonUploadTranslation = null;
				if(originalRequest) {
					surveyUploadButtonUploadTranslation = getRequestValue(request, Strings.get(439762));
				} else {
					surveyUploadButtonUploadTranslation = originalFilter.getSurveyUploadButtonUpload();
				}
				
				html.append(renderTextField(request, surveyUploadButtonUploadText, surveyUploadButtonUploadTranslation, label, Strings.get(439762), APPEND_KIND, code));
			}
			
			String surveyUploadButtonCloseText = null;
			if(filter.getSurveyUploadButtonClose() != null && !filter.getSurveyUploadButtonClose().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(416917), code);
				surveyUploadButtonCloseText = filter.getSurveyUploadButtonClose();
				
				String surveyUploadButtonCloseTranslation = null;
				if(originalRequest) {
					surveyUploadButtonCloseTranslation = getRequestValue(request, Strings.get(439787));
				} else {
					surveyUploadButtonCloseTranslation = originalFilter.getSurveyUploadButtonClose();
				}
				
				html.append(renderTextField(request, surveyUploadButtonCloseText, surveyUploadButtonCloseTranslation, label, Strings.get(439787), APPEND_KIND, code));
			}
			
			String surveyUploadButtonStartText = null;
			if(filter.getSurveyUploadButtonStart() != null && !filter.getSurveyUploadButtonStart().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417029), code);
				surveyUploadButtonStartText = filter.getSurveyUploadButtonStart();
				
				String surveyUploadButtonStartTranslation = null;
				if(originalRequest) {
					surveyUploadButtonStartTranslation = getRequestValue(request, Strings.get(439811));
				} else {
					surveyUploadButtonStartTranslation = originalFilter.getSurveyUploadButtonStart();
				}
				
				html.append(renderTextField(request, surveyUploadButtonStartText, surveyUploadButtonStartTranslation, label, Strings.get(439811), APPEND_KIND, code));
			}

			String surveyUploadButtonBackText = null;
			if(filter.getSurveyUploadButtonBack() != null && !filter.getSurveyUploadButtonBack().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(416864), code);
				surveyUploadButtonBackText = filter.getSurveyUploadButtonBack();
				
				String surveyUploadButtonBackTranslation = null;
				if(originalRequest) {
					surveyUploadButtonBackTranslation = getRequestValue(request, Strings.get(439835));
				} else {
					surveyUploadButtonBackTranslation = originalFilter.getSurveyUploadButtonBack();
				}
				
				html.append(renderTextField(request, surveyUploadButtonBackText, surveyUploadButtonBackTranslation, label, Strings.get(439835), APPEND_KIND, code));
			}
			
			String surveyUploadNewTitleText = null;
			if(filter.getSurveyUploadNewTitle() != null && !filter.getSurveyUploadNewTitle().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417490), code);
				surveyUploadNewTitleText = filter.getSurveyUploadNewTitle();
				
				String surveyUploadNewTitleTranslation = null;
				if(originalRequest) {
					surveyUploadNewTitleTranslation = getRequestValue(request, Strings.get(439858));
				} else {
					surveyUploadNewTitleTranslation = originalFilter.getSurveyUploadNewTitle();
				}

				html.append(renderTextField(request, surveyUploadNewTitleText, surveyUploadNewTitleTranslation, label, Strings.get(439858), APPEND_KIND, code));
			}
			
			String surveyUploadNewHelpText = null;

			if(filter.getSurveyUploadNewHelp() != null && !filter.getSurveyUploadNewHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417347), code);
				surveyUploadNewHelpText = filter.getSurveyUploadNewHelp();
				
				String surveyUploadNewHelpTranslation = null;
				if(originalRequest) {
					surveyUploadNewHelpTranslation = getRequestValue(request, Strings.get(439879));
				} else {
					surveyUploadNewHelpTranslation = originalFilter.getSurveyUploadNewHelp();
				}

				html.append(renderTextField(request, surveyUploadNewHelpText, surveyUploadNewHelpTranslation, label, Strings.get(439879), ADD_KIND, code));
			}

			String surveyUploadNewImageText = null;
			if(filter.getSurveyUploadNewImage() != null && !filter.getSurveyUploadNewImage().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417394), code);
				surveyUploadNewImageText = filter.getSurveyUploadNewImage();
				
				String surveyUploadNewImageTranslation = null;
				if(originalRequest) {
					surveyUploadNewImageTranslation = getRequestValue(request, Strings.get(439899));
				} else {
					surveyUploadNewImageTranslation = originalFilter.getSurveyUploadNewImage();
				}
				
				html.append(renderTextField(request, surveyUploadNewImageText, surveyUploadNewImageTranslation, label, Strings.get(439899), APPEND_KIND, code));
			}
			
			String surveyUploadNewNameText = null;
			if(filter.getSurveyUploadNewName() != null && !filter.getSurveyUploadNewName().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(417394), code);
				surveyUploadNewNameText = filter.getSurveyUploadNewName();
				
				String surveyUploadNewNameTranslation = null;
				if(originalRequest) {
					surveyUploadNewNameTranslation = getRequestValue(request, Strings.get(439920));
				} else {
					surveyUploadNewNameTranslation = originalFilter.getSurveyUploadNewName();
				}
				
				html.append(renderTextField(request, surveyUploadNewNameText, surveyUploadNewNameTranslation, label, Strings.get(439920), APPEND_KIND, code));
			}
		}

		// These fields require a clean survey with extras enabled. Several of them are read from
		// the filter, not from the survey.
		if(!dirty && survey.getSaveAndBack()) {
			logger.debug(Strings.get(439940));
			
			String saveButtonText = null;
			// The extra value is offered only while the extra name is blank.
			if((survey.getSaveImage() == null || survey.getSaveImage().trim().equals("")) && survey.getSaveButtonText() != null && !survey.getSaveButtonText().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440050), code);
				saveButtonText = survey.getSaveButtonText();
				
				String saveButtonTranslation = null;
				if(originalRequest) {
					saveButtonTranslation = getRequestValue(request, Strings.get(440085));
				} else {
					saveButtonTranslation = originalSurvey.getSaveButtonText();
				}
				
				html.append(renderTextField(request, saveButtonText, saveButtonTranslation, label, Strings.get(440085), APPEND_KIND, code));
			}
			
			String surveyComebackHelpText = null;
			if(filter.getSurveyComebackHelp() != null && !filter.getSurveyComebackHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440096), code);
				surveyComebackHelpText = filter.getSurveyComebackHelp();
				
				String surveyComebackHelpTranslation = null;
				if(originalRequest) {
					surveyComebackHelpTranslation = getRequestValue(request, Strings.get(440124));
				} else {
					surveyComebackHelpTranslation = originalFilter.getSurveyComebackHelp();
				}
				
				html.append(renderTextField(request, surveyComebackHelpText, surveyComebackHelpTranslation, label, Strings.get(440124), ADD_KIND, code));
			}
			
			String surveyComebackEmailText = null;
			if(filter.getSurveyComebackEmail() != null && !filter.getSurveyComebackEmail().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440096), code);
				surveyComebackEmailText = filter.getSurveyComebackEmail();
				
				String surveyComebackEmailTranslation = null;
				if(originalRequest) {
					surveyComebackEmailTranslation = getRequestValue(request, Strings.get(440143));
				} else {
					surveyComebackEmailTranslation = originalFilter.getSurveyComebackEmail();
				}
				
				html.append(renderTextField(request, surveyComebackEmailText, surveyComebackEmailTranslation, label, Strings.get(440143), APPEND_KIND, code));
			}
			
			String surveyComebackEmailSubjectText = null;
			if(filter.getSurveyComebackEmailSubject() != null && !filter.getSurveyComebackEmailSubject().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(419121), code);
				surveyComebackEmailSubjectText = filter.getSurveyComebackEmailSubject();
				
				String surveyComebackEmailSubjectTranslation = null;
				if(originalRequest) {
					surveyComebackEmailSubjectTranslation = getRequestValue(request, Strings.get(440163));
				} else {
					surveyComebackEmailSubjectTranslation = originalFilter.getSurveyComebackEmailSubject();
				}
				
				html.append(renderTextField(request, surveyComebackEmailSubjectText, surveyComebackEmailSubjectTranslation, label, Strings.get(440163), APPEND_KIND, code));
			}
			
			String surveyComebackEmailBodyText = null;
			if(filter.getSurveyComebackEmailBody() != null && !filter.getSurveyComebackEmailBody().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440190), code);
				surveyComebackEmailBodyText = filter.getSurveyComebackEmailBody();
				
				String surveyComebackEmailBodyTranslation = null;
				if(originalRequest) {
					surveyComebackEmailBodyTranslation = getRequestValue(request, Strings.get(440220));
				} else {
					surveyComebackEmailBodyTranslation = originalFilter.getSurveyComebackEmailBody();
				}
				
				html.append(renderTextField(request, surveyComebackEmailBodyText, surveyComebackEmailBodyTranslation, label, Strings.get(440220), ADD_KIND, code));
			}
			
			String surveyComebackLinkSentText = null;
			if(filter.getSurveyComebackLinkSent() != null && !filter.getSurveyComebackLinkSent().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440244), code);
				surveyComebackLinkSentText = filter.getSurveyComebackLinkSent();
				
				String surveyComebackLinkSentTranslation = null;
				if(originalRequest) {
					surveyComebackLinkSentTranslation = getRequestValue(request, Strings.get(440276));
				} else {
					surveyComebackLinkSentTranslation = originalFilter.getSurveyComebackLinkSent();
				}
				
				html.append(renderTextField(request, surveyComebackLinkSentText, surveyComebackLinkSentTranslation, label, Strings.get(440276), APPEND_KIND, code));
			}
			
			String surveyComebackSendButtonText = null;
			if(filter.getSurveyComebackSendButton() != null && !filter.getSurveyComebackSendButton().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(440299), code);
				surveyComebackSendButtonText = filter.getSurveyComebackSendButton();
				
				String surveyComebackSendButtonTranslation = null;
				if(originalRequest) {
					surveyComebackSendButtonTranslation = getRequestValue(request, Strings.get(440333));
				} else {
					surveyComebackSendButtonTranslation = originalFilter.getSurveyComebackSendButton();
				}
				
				html.append(renderTextField(request, surveyComebackSendButtonText, surveyComebackSendButtonTranslation, label, Strings.get(440333), APPEND_KIND, code));
			}
			
			String surveyComebackInvalidEmailText = null;
			if(filter.getSurveyComebackInvalidEmail() != null && !filter.getSurveyComebackInvalidEmail().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(419229), code);
				surveyComebackInvalidEmailText = filter.getSurveyComebackInvalidEmail();
				
				String surveyComebackInvalidEmailTranslation = null;
				if(originalRequest) {
					surveyComebackInvalidEmailTranslation = getRequestValue(request, Strings.get(440358));
				} else {
					surveyComebackInvalidEmailTranslation = originalFilter.getSurveyComebackInvalidEmail();
				}
				
				html.append(renderTextField(request, surveyComebackInvalidEmailText, surveyComebackInvalidEmailTranslation, label, Strings.get(440358), APPEND_KIND, code));
			}
		}

		String cancelButtonText = null;
		// This filter text is gated only by dirty, not by isPublished or getSaveAndBack.
		if(!dirty && filter.getCancelButton() != null && !filter.getCancelButton().trim().equals("")) {
			//Get the label in the language in which we want to display our text.
			String label = Utilities.getText(Strings.get(440385), code);
			cancelButtonText = filter.getCancelButton();
			
			String cancelButtonTranslation = null;
			if(originalRequest) {
				cancelButtonTranslation = getRequestValue(request, Strings.get(440416));
			} else {
				cancelButtonTranslation = originalFilter.getCancelButton();
			}

			html.append(renderTextField(request, cancelButtonText, cancelButtonTranslation, label, Strings.get(440416), APPEND_KIND, code));
		}
		
		logger.debug(Strings.get(440429));
		
		// This last group of filter texts is shown for any clean survey.
		if(!dirty) {
			String surveyLoginInviteeIdText = null;
			if(filter.getSurveyLoginInviteeId() != null && !filter.getSurveyLoginInviteeId().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421082), code);
				surveyLoginInviteeIdText = filter.getSurveyLoginInviteeId();
				
				String surveyLoginInviteeIdTranslation = null;
				if(originalRequest) {
					surveyLoginInviteeIdTranslation = getRequestValue(request, Strings.get(440516));
				} else {
					surveyLoginInviteeIdTranslation = originalFilter.getSurveyLoginInviteeId();
				}
				
				html.append(renderTextField(request, surveyLoginInviteeIdText, surveyLoginInviteeIdTranslation, label, Strings.get(440516), APPEND_KIND, code));
			}
			
			String surveyLoginInviteeIdKeyText = null;
			if(filter.getSurveyLoginInviteeIdKey() != null && !filter.getSurveyLoginInviteeIdKey().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421136), code);
				surveyLoginInviteeIdKeyText = filter.getSurveyLoginInviteeIdKey();
				
				String surveyLoginInviteeIdKeyTranslation = null;
				if(originalRequest) {
					surveyLoginInviteeIdKeyTranslation = getRequestValue(request, Strings.get(440537));
				} else {
					surveyLoginInviteeIdKeyTranslation = originalFilter.getSurveyLoginInviteeIdKey();
				}
				
				html.append(renderTextField(request, surveyLoginInviteeIdKeyText, surveyLoginInviteeIdKeyTranslation, label, Strings.get(440537), APPEND_KIND, code));
			}
			
			String surveyLoginPasswordText = null;
			if(filter.getSurveyLoginPassword() != null && !filter.getSurveyLoginPassword().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421194), code);
				surveyLoginPasswordText = filter.getSurveyLoginPassword();
				
				String surveyLoginPasswordTranslation = null;
				if(originalRequest) {
					surveyLoginPasswordTranslation = getRequestValue(request, Strings.get(440561));
				} else {
					surveyLoginPasswordTranslation = originalFilter.getSurveyLoginPassword();
				}
				
				html.append(renderTextField(request, surveyLoginPasswordText, surveyLoginPasswordTranslation, label, Strings.get(440561), APPEND_KIND, code));
			}
			
			String surveyLoginRespondentIdText = null;
			if(filter.getSurveyLoginRespondentId() != null && !filter.getSurveyLoginRespondentId().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421306), code);
				surveyLoginRespondentIdText = filter.getSurveyLoginRespondentId();
				
				String surveyLoginRespondentIdTranslation = null;
				if(originalRequest) {
					surveyLoginRespondentIdTranslation = getRequestValue(request, Strings.get(440581));
				} else {
					surveyLoginRespondentIdTranslation = originalFilter.getSurveyLoginRespondentId();
				}
				
				html.append(renderTextField(request, surveyLoginRespondentIdText, surveyLoginRespondentIdTranslation, label, Strings.get(440581), APPEND_KIND, code));
			}
			
			String surveyLoginTicketText = null;
			if(filter.getSurveyLoginTicket() != null && !filter.getSurveyLoginTicket().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421422), code);
				surveyLoginTicketText = filter.getSurveyLoginTicket();
				
				String surveyLoginTicketTranslation = null;
				if(originalRequest) {
					surveyLoginTicketTranslation = getRequestValue(request, Strings.get(440605));
				} else {
					surveyLoginTicketTranslation = originalFilter.getSurveyLoginTicket();
				}
				
				html.append(renderTextField(request, surveyLoginTicketText, surveyLoginTicketTranslation, label, Strings.get(440605), APPEND_KIND, code));
			}
			
			String surveyLoginButtonText = null;
			if(filter.getSurveyLoginButton() != null && !filter.getSurveyLoginButton().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(420976), code);
				surveyLoginButtonText = filter.getSurveyLoginButton();
				
				String surveyLoginButtonTranslation = null;
				if(originalRequest) {
					surveyLoginButtonTranslation = getRequestValue(request, Strings.get(440623));
				} else {
					surveyLoginButtonTranslation = originalFilter.getSurveyLoginButton();
				}
				
				html.append(renderTextField(request, surveyLoginButtonText, surveyLoginButtonTranslation, label, Strings.get(440623), APPEND_KIND, code));
			}
			
			String surveyLoginReturnHelpText = null;
			if(filter.getSurveyLoginReturnHelp() != null && !filter.getSurveyLoginReturnHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421366), code);
				surveyLoginReturnHelpText = filter.getSurveyLoginReturnHelp();
				
				String surveyLoginReturnHelpTranslation = null;
				if(originalRequest) {
					surveyLoginReturnHelpTranslation = getRequestValue(request, Strings.get(440641));
				} else {
					surveyLoginReturnHelpTranslation = originalFilter.getSurveyLoginReturnHelp();
				}
				
				html.append(renderTextField(request, surveyLoginReturnHelpText, surveyLoginReturnHelpTranslation, label, Strings.get(440641), ADD_KIND, code));
			}
			
			String surveyLoginPasswordHelpText = null;
			if(filter.getSurveyLoginPasswordHelp() != null && !filter.getSurveyLoginPasswordHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421246), code);
				surveyLoginPasswordHelpText = filter.getSurveyLoginPasswordHelp();
				
				String surveyLoginPasswordHelpTranslation = null;
				if(originalRequest) {
					surveyLoginPasswordHelpTranslation = getRequestValue(request, Strings.get(440663));
				} else {
					surveyLoginPasswordHelpTranslation = originalFilter.getSurveyLoginPasswordHelp();
				}
				
				html.append(renderTextField(request, surveyLoginPasswordHelpText, surveyLoginPasswordHelpTranslation, label, Strings.get(440663), ADD_KIND, code));
			}
			
			String surveyLoginInviteeHelpText = null;
			if(filter.getSurveyLoginInviteeHelp() != null && !filter.getSurveyLoginInviteeHelp().trim().equals("")) {
				//Get the label in the language in which we want to display our text.
				String label = Utilities.getText(Strings.get(421024), code);
				surveyLoginInviteeHelpText = filter.getSurveyLoginInviteeHelp();
				
				String surveyLoginInviteeHelpTranslation = null;
				if(originalRequest) {
					surveyLoginInviteeHelpTranslation = getRequestValue(request, Strings.get(440687));
				} else {
					surveyLoginInviteeHelpTranslation = originalFilter.getSurveyLoginInviteeHelp();
				}
				
				html.append(renderTextField(request, surveyLoginInviteeHelpText, surveyLoginInviteeHelpTranslation, label, Strings.get(440687), ADD_KIND, code));
			}
		}
		
		// The fields are appended in a fixed order, and the result is empty when nothing
		// qualified.
		return html;
	}//end renderPageErrors(SurveyProxy, SurveyProxy, String, HttpServletRequest)
	
	/**
	 * Constructs HTML for any unknown parameters.
	 * @param request The current request object.
	 * @param code The locale code.
	 * @return The HTML.
	 */
	public static StringBuffer renderUnknownParameters(HttpServletRequest request, String code) {
		logger.debug(Strings.get(438624));
	
		//StringBuffer to hold the HTML that will be generated.
		StringBuffer unknownBuffer = new StringBuffer();
		
		//Set the locale.
		if(code == null || code.trim().equals("")) {
			code = SystemGlobals.getLanguage();
		}
		
		// Names in this list are never reported, whatever their values.
		ArrayList ignoreMe = SurveyRequestBinder.getIgnoredParameterNames();//These are parameters we don't care about.
		StringBuffer result = new StringBuffer();
		String headingText = Utilities.getText(Strings.get(438726), code);
		result.append(Strings.get(437250));
		result.append(Strings.get(438767));
		result.append(Strings.get(438821));
		result.append(Strings.get(438834));
		result.append(Strings.get(1728));
		result.append(headingText);
		result.append(Strings.get(438838));

		//Create the table header that we'll use for ALL of the
		//Unknown Parameters on the page.
		StringBuffer unknownHeader = new StringBuffer();
		String unknownParameter = Utilities.getText(Strings.get(438856), code);
		String unknownValue = Utilities.getText(Strings.get(438888), code);

		unknownHeader.append(Strings.get(437250));
		unknownHeader.append(Strings.get(438925));
		unknownHeader.append(unknownParameter);
		unknownHeader.append(Strings.get(438956));
		unknownHeader.append(Strings.get(438963));
		unknownHeader.append(unknownValue);
		unknownHeader.append(Strings.get(438990));
		unknownHeader.append(Strings.get(437250));

		//Examine each parameter on the request, looking for unknown (junk) parameters.
		Enumeration params = request.getParameterNames();
		while(params.hasMoreElements()) {//Enumerate all of the request parameters.
			//Get the current parameter.
			String key = params.nextElement() + "";
			
			//If the parameter should be ignored, skip it.
			if(ignoreMe.contains(key)) {
				continue;
			}
			
			//Get the name and value of the current parameter.
			String value = getRequestValue(request, key);
			// The display name is looked up under the fixed prefix plus the raw parameter name. If
			// the lookup yields null, the raw name is shown instead (line 1085).
			String unknownName = Utilities.getText(Strings.get(439002) + key, code);
			
			//Only print out unknown parameters that have values.
			if(value == null || value.trim().equals("")) {
				continue;
			}
			
			//Write out the parameter.
			unknownBuffer.append(Strings.get(438925));
			if(unknownName != null) {
				unknownBuffer.append(Util.htmlEncode(unknownName));
			} else {
				unknownBuffer.append(Util.htmlEncode(key));
			}
			unknownBuffer.append(Strings.get(256602));
			unknownBuffer.append(Strings.get(438963));
			unknownBuffer.append(Util.htmlEncode(value));
			unknownBuffer.append(Strings.get(381915));
		}
		
		//Only print the unknown parameters and header, if we have unknown parameters.
		if(unknownBuffer != null && !unknownBuffer.toString().trim().equals("")) {
			result.append(unknownHeader);
		}
		result.append(unknownBuffer);

		result.append(Strings.get(437250));
		
		return result;
	}//end renderUnknownParameters(HttpServletRequest, String)
	
	/**
	 * Renders a question's edit fields.
	 * @param question The question being worked with.
	 * @param originalQuestion The original question.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 */
	public static StringBuffer renderQuestion(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(438485) + index);
		
		//StringBuffer to hold the HTML.
		StringBuffer buffer = new StringBuffer();
		if(code == null || code.trim().equals("")) {
			// A blank code falls back to the request locale's language before it is passed to
			// every section.
			code = request.getLocale().getLanguage();
		}
		
		//Get the HTML for the question's label, name, text,
		//body, validators and instructions.
		buffer.append(renderQuestionLabel(question, originalQuestion, index, code, request));
		buffer.append(renderQuestionName(question, originalQuestion, index, code, request));
		buffer.append(renderQuestionText(question, originalQuestion, index, code, request));
		buffer.append(Strings.get(438573));
		buffer.append(renderBody(question, originalQuestion, index, code, request));
		buffer.append(renderValidatorMessages(question, originalQuestion, index, code, request));
		buffer.append(renderSubText(question, originalQuestion, index, code, request));
		buffer.append(Strings.get(380917));

		//Return the HTML.
		return buffer;
	}//end renderQuestion(Question, Question, int, String, HttpServletRequest)

	/**
	 * Gets the field key for a particular question.
	 * @param questionIndex The number of the question in the session array.
	 * @return The field key for a particular question.
	 */
	public static String questionKey(int questionIndex) {
		// All question keys share the same prefix followed by the question index; only the suffix
		// tells the field kinds apart. For example, questionKey(3) puts 3 between the two fixed
		// parts.
		return Strings.get(149863) + questionIndex + Strings.get(414687);
	}//end questionKey(int)

	/**
	 * Gets the field key for a particular question's value.
	 * @param questionIndex The number of the question in the session array.
	 * @return The field key for a particular question.
	 */
	public static String questionValueKey(int questionIndex) {
		return Strings.get(149863) + questionIndex + Strings.get(269625);
	}//end questionValueKey(int)

	/**
	 * Gets the field key for a particular question's label.
	 * @param questionIndex The number of the question in the session array.
	 * @return The field key for a particular question.
	 */
	public static String questionLabelKey(int questionIndex) {
		return Strings.get(149863) + questionIndex + Strings.get(269614);
	}//end questionLabelKey(int)
	
	/**
	 * Gets the field key for a particular question item.
	 * @param questionIndex The number of the question in the session array.
	 * @param setIndex The number of the question item in the session array.
	 * @return The field key for a particular question item.
	 */
	public static String itemKey(int questionIndex, int setIndex) {
		// The separator joins the question index part to the item index. For example, itemKey(3,
		// 2) ends with the separator and 2. The prompt, hint and default answer of an essay use
		// items 0, 1 and 2.
		return Strings.get(149863) + questionIndex + Strings.get(268735) + Strings.get(340611) + setIndex;
	}//end itemKey(int, int)
	
	/**
	 * Gets the field key for a particular question item's value.
	 * @param questionIndex The number of the question in the session array.
	 * @param setIndex The number of the question item in the session array.
	 * @return The field key for a particular question item.
	 */
	public static String itemValueKey(int questionIndex, int setIndex) {
		return Strings.get(149863) + questionIndex + Strings.get(269316) + Strings.get(340611) + setIndex;
	}//end itemValueKey(int, int)
	
	/**
	 * Gets the field key for a particular row.
	 * @param rowIndex The number of the row in the session array.
	 * @return The field key for a particular row.
	 */
	public static String rowKey(int rowIndex) {
		// Instructions are keyed by the question index alone.
		return Strings.get(149863) + rowIndex + Strings.get(438476);
	}//end rowKey(int)
	
	/**
	 * Gets the field key for a particular cell.
	 * @param rowIndex The number of the row in the session array.
	 * @param setIndex The number of the cell in the row.
	 * @return The field key for a particular cell.
	 */
	public static String cellKey(int rowIndex, int setIndex) {
		// Also used for option question options, with setIndex as the option position.
		return Strings.get(149863) + rowIndex + Strings.get(268487) + Strings.get(340611) + setIndex;
	}//end cellKey(int, int)

	/**
	 * Gets the field key for a particular cell's value.
	 * @param rowIndex The number of the row in the session array.
	 * @param setIndex The number of the cell in the row.
	 * @return The field key for a particular cell.
	 */
	public static String cellValueKey(int rowIndex, int setIndex) {
		// Text questions use set index 0 for the primary text and 1 for the secondary text.
		return Strings.get(149863) + rowIndex + Strings.get(268629) + Strings.get(340611) + setIndex;
	}//end cellValueKey(int, int)
	
	/**
	 * Constructs a field key for a dropdown label or item.
	 * @param questionIndex The number of the question in the session array.
	 * @param dimension1 The row of a matrix cell dropdown.
	 * @param dimension2 The cell of a matrix cell dropdown.
	 * @param dimension3 The index of a tag field dropdown.
	 * @param type The type of key to build: 1 for a tag field dropdown, 2 for a matrix cell dropdown, 3 for a dropdown question.
	 * @param index The index to append to a base field key.
	 * @return The constructed field key, or null for an unknown type.
	 */
	public static String matrixKey(int questionIndex, int dimension1, int dimension2, int dimension3, int type, int index) {
		// An unknown type yields null. dimension1 and dimension2 are read only for type 2, and
		// dimension3 only for type 1.
		String result = null;
		
		if(type == 2) {
			// Type 2, a matrix cell dropdown. For example, matrixKey(2, 1, 3, 0, 2, 0) is built
			// from question 2, row 1, cell 3 and index 0.
			result = Strings.get(149863) + questionIndex + Strings.get(438421) + dimension1 + Strings.get(340611) + dimension2 + Strings.get(438437) + index;
		} else if(type == 1) {
			result = Strings.get(149863) + questionIndex + Strings.get(438444) + dimension3 + Strings.get(438437) + index;
		} else if(type == 3) {
			result = Strings.get(149863) + questionIndex + Strings.get(438466) + Strings.get(438437) + index;
		}
		
		return result;
	}//end matrixKey(int, int, int, int, int, int)
	
	/**
	 * Gets the field key for a particular option.
	 * @param questionIndex The number of the question in the session array.
	 * @param setIndex The number of the option in the session array.
	 * @return The field key for a particular cell.
	 */
	public static String optionKey(int questionIndex, int setIndex) {
		// Used for matrix group headings, with setIndex as the group position.
		return Strings.get(149863) + questionIndex + Strings.get(268206) + Strings.get(340611) + setIndex;
	}//end optionKey(int, int)
	
	/**
	 * Gets the field key for a particular matrix cell in a question.
	 * @param questionIndex The number of the question in the session array.
	 * @param setIndex The column of the cell.
	 * @param rowIndex The row of the cell.
	 * @return A field key for a cell in a particular question.
	 */
	public static String matrixCellKey(int questionIndex, int setIndex, int rowIndex) {
		// Differs from optionKey only by the trailing separator and row index.
		return Strings.get(149863) + questionIndex + Strings.get(268206) + Strings.get(340611) + setIndex + Strings.get(340611) + rowIndex;
	}//end matrixCellKey(int, int, int)

	/**
	 * Gets the field key for a particular cell and cell value.
	 * @param rowIndex The row of the cell.
	 * @param columnIndex The column of the cell on the page.
	 * @return The field key for a particular cell.
	 */
	public static String pairKey(int rowIndex, int columnIndex) {
		// Page row keys use their own prefix, not the question prefix.
		return Strings.get(438405) + rowIndex + Strings.get(122411) + Strings.get(340611) + columnIndex;
	}//end pairKey(int, int)

	/**
	 * Gets the field key for a group.
	 * @param rowIndex The row number of the group cell.
	 * @return The field key for a particular group cell.
	 */
	public static String groupKey(int rowIndex) {
		return Strings.get(438405) + rowIndex + Strings.get(438408);
	}//end groupKey(int)

	/**
	 * Appends the body of the question HTML.
	 * @param question The question being constructed.
	 * @param originalQuestion The original question.
	 * @param index The question index on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML.
	 */
	private static StringBuffer renderBody(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(438287) + index);
		
		//The StringBuffers to hold the HTML.
		StringBuffer buffer = new StringBuffer();
		StringBuffer tagBuffer = new StringBuffer();
		
		//Get the label in the language in which we want to display our text.
		String language = Utilities.getText(Strings.get(438376), code);
		
		// Tag fields are rendered before the type dispatch. A tag field count mismatch therefore
		// throws for every question type, even one that produces no body.
		tagBuffer = renderTagFields(question, originalQuestion, index, code, request);
		
		// Types 1 to 5 select essay, text, option, matrix and dropdown rendering. Any other type
		// leaves the body empty. The original question is cast to the same class, so it must be of
		// the same type.
		int questionType = question.getQuestionType();
		
		//Produce the question body HTML for the QuestionRating object.
		if(questionType == 1) {
			QuestionRating essay = (QuestionRating)question;
			QuestionRating originalEssay = (QuestionRating)originalQuestion;
			
			if(essay != null) {
				buffer.append(renderRatingQuestion(essay, originalEssay, index, request, code));
			}
		}//end if
		
		//Produce the question body HTML for the QuestionNumeric object.
		else if(questionType == 2) {
			QuestionNumeric text = (QuestionNumeric)question;
			QuestionNumeric originalText = (QuestionNumeric)originalQuestion;
			
			//Write the HTML for the question.
			if(text != null) {
				buffer.append(renderNumericQuestion(text, originalText, index, request, code));
			}
		}//end else if
		
		//Produce the question body HTML for the QuestionMultiple object.
		else if(questionType == 3) {
			QuestionMultiple option = (QuestionMultiple)question;
			QuestionMultiple originalOption = (QuestionMultiple)originalQuestion;
			
			if(option != null) {
				buffer.append(renderMultipleQuestion(option, originalOption, index, request, code));
			}
		}//end else if
		
		//Produce the question body HTML for the QuestionMatrix object.
		else if(questionType == 4) {
			QuestionMatrix matrix = (QuestionMatrix)question;
			QuestionMatrix originalMatrix = (QuestionMatrix)originalQuestion;
			
			if(matrix != null) {
				buffer.append(renderMatrixQuestion(matrix, originalMatrix, index, code, request));
			}
		}//end else if
		
		//Produce the question body HTML for the QuestionDropdown object.
		else if(questionType == 5) {
			QuestionDropdown dropdown = (QuestionDropdown)question;
			QuestionDropdown originalDropdown = (QuestionDropdown)originalQuestion;

			if(dropdown != null) {
				buffer.append(renderQuestionDropdown(dropdown, originalDropdown, index, code, request));
			}
		}//end else if
		
		String body = buffer.toString();
		String tags = tagBuffer.toString();
		boolean hasBody = true;
		boolean hasTag = true;
		
		if(body == null || body.trim().equals("")) {
			hasBody = false;
		}
		
		if(tags == null || tags.trim().equals("")) {
			hasTag = false;
		}

		// When both body and tags are blank, the returned buffer holds only what the type renderer
		// wrote, possibly whitespace, and no surrounding label markup.
		if(!hasBody && !hasTag) {
			//Nothing to wrap.
			return buffer;
		}

		StringBuffer result = new StringBuffer();
		result.append(Strings.get(435565));
		result.append(Strings.get(437490));
		result.append(language);
		result.append(Strings.get(381915));
		result.append(Strings.get(437250));

		//Write the fields for the tag field dropdowns in the question.
		if(hasTag) {
			result.append(tagBuffer);
		}

		// The closing markup goes onto the body buffer. When only tag fields exist, the result
		// still ends with it after an empty body.
		buffer.append(Strings.get(437250));
		result.append(buffer);

		return result;
	}//end renderBody(Question, Question, int, String, HttpServletRequest)
	
	/**
	 * Gets the HTML fields for the dropdown tag fields of a question.
	 * @param question The current question.
	 * @param originalQuestion The original question object.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return HTML for dropdown tag fields.
	 * @throws ViewException If the tag field counts do not match.
	 */
	private static StringBuffer renderTagFields(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(438015) + index);

		// The null check happens before any counts are read, so the message names the problem
		// instead of failing inside getTagFieldCount.
		if(originalQuestion == null) {
			throw new NullPointerException(Strings.get(438105));
		}
		
		StringBuffer buffer = new StringBuffer();
		int tagSize = question.getTagFieldCount();
		int originalTagSize = originalQuestion.getTagFieldCount();
		
		//Make sure that the question has as many tag fields
		//as the original question.
		if(tagSize != originalTagSize) {
			// Current and original questions must have the same number of tag fields, since they
			// are paired by position.
			throw new ViewException(Strings.get(426519), Strings.get(438172) + originalTagSize + Strings.get(438242) + Strings.get(438260) + tagSize + Strings.get(336143));
		}//end if

		if(tagSize > 0) {
			for(int i = 0; i < tagSize; i++) {
				QuestionTagField field = question.getTagFieldAt(i);
				QuestionTagField originalField = originalQuestion.getTagFieldAt(i);

				//Type 1 is a dropdown tag field.
				if(field.getTagFieldType() == 1) {
					buffer.append(renderTagField(field.getDropdownOptions(), originalField.getDropdownOptions(), index, code, i, request));
				}
			}
		}//end if

		return buffer;
	}//end renderTagFields(Question, Question, int, String, HttpServletRequest)

	/**
	 * Gets the HTML representation of a tag field dropdown.
	 * @param dropdown The dropdown being constructed.
	 * @param originalDropdown The original dropdown.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param tagIndex The index of the dropdown among the question's tag fields.
	 * @return The HTML.
	 */
	private static StringBuffer renderTagField(Dropdown dropdown, Dropdown originalDropdown, int index, String code, int tagIndex, HttpServletRequest request) {
		// Type 1 key: row and cell are passed as 0 and ignored; tagIndex tells tag field dropdowns
		// apart.
		return renderDropdownOptions(dropdown, originalDropdown, index, code, 0, 0, tagIndex, 1, request);
	}//end renderTagField(Dropdown, Dropdown, int, String, int, HttpServletRequest)

	/**
	 * This method gets the HTML for HTML dropdowns in matrices.
	 * @param dropdown The dropdown being constructed.
	 * @param originalDropdown The original dropdown.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param row The row where the cell is located in the matrix question.
	 * @param cell The cell in the question when it is being displayed.
	 * @return The HTML.
	 */
	private static StringBuffer renderCellDropdown(Dropdown dropdown, Dropdown originalDropdown, int index, String code, int row, int cell, HttpServletRequest request) {
		// Type 2 key: tagIndex is passed as 0 and ignored; row and cell place the dropdown in the
		// matrix.
		return renderDropdownOptions(dropdown, originalDropdown, index, code, row, cell, 0, 2, request);
	}//end renderCellDropdown(Dropdown, Dropdown, int, String, int, int, HttpServletRequest)
	
	/**
	 * Gets the HTML representation of the dropdown of a dropdown question.
	 * @param question The question being constructed.
	 * @param originalQuestion The original question.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @return The HTML.
	 */
	private static StringBuffer renderQuestionDropdown(QuestionDropdown question, QuestionDropdown originalQuestion, int index, String code, HttpServletRequest request) {
		logger.debug(Strings.get(437860) + index);
				
		// Checked explicitly so that the message carries the question index.
		if(originalQuestion == null) {
			throw new NullPointerException(Strings.get(437949) + index + Strings.get(436989));
		}
		
		//Get the dropdowns from the dropdown questions.
		Dropdown dropdown = question.getDropdown();
		Dropdown originalDropdown = originalQuestion.getDropdown();
				
		// Type 3 key: the question index alone identifies the dropdown, so every dimension is 0.
		return renderDropdownOptions(dropdown, originalDropdown, index, code, 0, 0, 0, 3, request);
	}//end renderQuestionDropdown(QuestionDropdown, QuestionDropdown, int, String, HttpServletRequest)

	/**
	 * Gets the dropdown HTML.
	 * @param dropdown The dropdown being constructed.
	 * @param originalDropdown The original dropdown.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param row The row in a matrix object where the dropdown appears to the client.
	 * @param cell The cell in a matrix object where the dropdown appears to the client.
	 * @param tagIndex The index of the dropdown among the question's tag fields.
	 * @param type The key type, see matrixKey.
	 * @return The dropdown HTML.
	 */
	private static StringBuffer renderDropdownOptions(Dropdown dropdown, Dropdown originalDropdown, int index, String code, int row, int cell, int tagIndex, int type, HttpServletRequest request) {
		logger.debug(Strings.get(437599) + index);
		
		boolean originalRequest = hasActionMessages(request);
		
		//The StringBuffer to hold the result HTML.
		StringBuffer buffer = new StringBuffer();
		
		//Construct HTML for the items.
		ArrayList itemNames = dropdown.getDropdownItems();
		// In stored mode, originalItemNames is read by the same index j, so it must be at least as
		// long as itemNames.
		ArrayList originalItemNames = originalDropdown.getDropdownItems();
		
		//Print the label of the dropdown.
		String label = dropdown.getDropdownLabel();
		if(label != null && !label.trim().equals("")) {
			String prompt = label;//Actual prompt.
			label = Util.htmlEncode(label);
						
			//Set the other values.
			String translation = null;
			if(originalRequest) {
				// Index 0 is reserved for the dropdown label; items use j + 1 (line 1583). Label
				// and item keys of the same dropdown therefore never coincide.
				translation = getRequestValue(request, matrixKey(index, row, cell, tagIndex, type, 0));
			} else {
				translation = originalDropdown.getDropdownLabel();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = matrixKey(index, row, cell, tagIndex, type, 0);
			String langId = Strings.get(434113) + fieldName;
						
			//Construct the HTML.
			buffer.append(Strings.get(434119));
			buffer.append(Strings.get(437679));
			buffer.append(Strings.get(437722));
			buffer.append("");
			buffer.append(Strings.get(434225));
			buffer.append(label);
			buffer.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(prompt) + Strings.get(434264));
			buffer.append(Strings.get(434272));
			buffer.append(Strings.get(256602));
					
			//Long texts get a different layout.
			if(label.length() > 60) {
				buffer.append(Strings.get(434281));
				buffer.append(Strings.get(434319));
				buffer.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				buffer.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				buffer.append(Strings.get(434468));
				
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, matrixKey(index, row, cell, tagIndex, type, 0), Strings.get(434530), Strings.get(434546));
				buffer.append(Strings.get(434552) + classText + Strings.get(434586));
				buffer.append(Strings.get(379755));
				buffer.append(matrixKey(index, row, cell, tagIndex, type, 0));
				buffer.append(Strings.get(1728));
				buffer.append(languageCode);
				buffer.append(Strings.get(434595));
			} else {
				buffer.append(Strings.get(434617));
				buffer.append(Strings.get(434319));
				buffer.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				buffer.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				buffer.append(Strings.get(434468));
				buffer.append(Strings.get(434658));
				
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
				buffer.append(fieldName);
				buffer.append(Strings.get(434699) + classText + Strings.get(245850));
				buffer.append(languageCode);
				buffer.append(Strings.get(267090));
				buffer.append(Strings.get(381915));
			}
			
			// A separator follows a long label only when items follow it.
			if(label.length() > 40 && itemNames.size() > 0) {
				buffer.append(Strings.get(433895));
			}
		}//end if
		
		//Format the HTML for each of the item names.
		for(int j = 0; j < itemNames.size(); j++) {
			String itemName = ((DropdownItem)itemNames.get(j)).getItemName();
			// This local flag shadows the static logger field for the rest of the loop body. It is
			// true only when, in request mode, an action message exists for this item's key; the
			// flag then selects the alternate markup.
			boolean logger = false;
	
			//Do not do anything if the current item name is not valid.
			if(itemName == null || itemName.trim().equals("")) {
				// Blank items are skipped, but j still advances, so later items keep their j + 1
				// keys.
				continue;
			}
	
			//Write the item name text and the HTML edit fields.
			String itemText = itemName;//Actual item name.
			itemName = Util.htmlEncode(itemName);//Encode for display.
			
			String itemTranslation = null;
			if(originalRequest) {
				String id = matrixKey(index, row, cell, tagIndex, type, j + 1);
				itemTranslation = getRequestValue(request, id);
				logger = hasFieldMessage(request, id);
			} else {
				itemTranslation = ((DropdownItem)originalItemNames.get(j)).getItemName();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(itemTranslation));
	
			String itemKey = matrixKey(index, row, cell, tagIndex, type, j + 1);
			String langId = Strings.get(434113) + itemKey;
			buffer.append(Strings.get(436325));
			buffer.append(Strings.get(434168));
			buffer.append(Strings.get(434211));
			buffer.append("");
			buffer.append(Strings.get(434225));
			buffer.append(itemName);
			buffer.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(itemText) + Strings.get(434264));
			buffer.append(Strings.get(436023));
	
			//Long texts get a different layout.
			if(itemName.length() > 60) {
				buffer.append(Strings.get(434281));
				buffer.append(Strings.get(434319));
				buffer.append(Strings.get(434381) + langId + Strings.get(24153) + itemKey + Strings.get(434405));
				buffer.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				buffer.append(Strings.get(434468));
	
				if(logger) {
					buffer.append(Strings.get(436612));
				} else {
					buffer.append(Strings.get(437737));
				}
				buffer.append(Strings.get(379755));
				buffer.append(itemKey);
				buffer.append(Strings.get(1728));
				buffer.append(languageCode);
				buffer.append(Strings.get(434595));
			} else {
				buffer.append(Strings.get(436732));
				buffer.append(Strings.get(434319));
				buffer.append(Strings.get(434381) + langId + Strings.get(24153) + itemKey + Strings.get(434405));
				buffer.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				buffer.append(Strings.get(434468));
				buffer.append(Strings.get(434658));
				buffer.append(itemKey);
	
				if(logger) {
					buffer.append(Strings.get(437782));
				} else {
					buffer.append(Strings.get(437824));
				}
				buffer.append(languageCode);
				buffer.append(Strings.get(267090));
				buffer.append(Strings.get(381915));
			}
	
			// No separator is added after the last item.
			if(itemName.length() > 40 && j < itemNames.size() - 1) {
				buffer.append(Strings.get(437250));
			}
		}//end for
		
		return buffer;
	}//end renderDropdownOptions(Dropdown, Dropdown, int, String, int, int, int, int, HttpServletRequest)

	/**
	 * Appends fields for the instructions of a question.
	 * @param question The current question.
	 * @param originalQuestion The original version of the question being worked with.
	 * @param index The question index.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML to display.
	 */
	private static StringBuffer renderSubText(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(437299));
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer html = new StringBuffer();
		String language = Utilities.getText(Strings.get(437367), code);
		
		//Render the instructions HTML.
		if(!question.isFreeTextOn()) {
			return html;
		} else if(!originalQuestion.isFreeTextOn()) {
			throw new ViewException(Strings.get(426519), Strings.get(437398) + index + Strings.get(437456));
		} else {
			String rowText = question.getFreeTextLabel();
			
			//Add a row for the instructions, if they have been set.
			if(rowText != null && !rowText.trim().equals("")) {
				String text = rowText;//Actual row text.
				rowText = Util.htmlEncode(rowText);
				
				// Checked only for non-blank instructions; a null original with blank instructions
				// returns without error.
				if(originalQuestion == null) {
					throw new NullPointerException(Strings.get(437398) + index + Strings.get(436989));
				}
							
				//Set the other values for the instructions.
				String translation = null;
				if(originalRequest) {
					translation = getRequestValue(request, rowKey(index));
				} else {
					translation = originalQuestion.getFreeTextLabel();
				}
				String languageCode = Util.htmlEncode(prepareTranslation(translation));
				
				String rowKey = rowKey(index);
				String langId = Strings.get(434113) + rowKey;
							
				//Construct the HTML.
				html.append(Strings.get(433785));
				html.append(Strings.get(437490));
				html.append(language);
				html.append(Strings.get(381915));
				html.append(Strings.get(433895));
				html.append(Strings.get(434168));
				html.append(Strings.get(434211));
				html.append("");
				html.append(Strings.get(434225));
				html.append(rowText);
				html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
				html.append(Strings.get(436023));
				
				//Long texts get an extra field first.
				if(rowText.length() > 60) {
					html.append(Strings.get(434281));
					html.append(Strings.get(434319));
					html.append(Strings.get(434381) + langId + Strings.get(24153) + rowKey + Strings.get(434405));
					html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
					html.append(Strings.get(434468));
					html.append(Strings.get(436675));
					html.append(Strings.get(379755));
					html.append(rowKey);
					html.append(Strings.get(1728));
					html.append(languageCode);
					html.append(Strings.get(434595));
				}
							
				html.append(Strings.get(434617));
				html.append(Strings.get(434319));
				html.append(Strings.get(434381) + langId + Strings.get(24153) + rowKey + Strings.get(434405));
				html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				html.append(Strings.get(434468));
				html.append(Strings.get(434658));
				html.append(rowKey);
				html.append(Strings.get(437551));
				html.append(languageCode);
				html.append(Strings.get(437586));
				html.append(Strings.get(433895));
			}
		}
				
		return html;
	}//end renderSubText(Question, Question, int, String, HttpServletRequest)

	/**
	 * This method constructs the HTML fields for a QuestionMatrix object.
	 * @param matrix The matrix question being constructed.
	 * @param originalMatrix The original matrix question.
	 * @param index The index of the question on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML.
	 * @throws ViewException If the matrix sizes do not match.
	 */
	private static StringBuffer renderMatrixQuestion(QuestionMatrix matrix, QuestionMatrix originalMatrix, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(436850) + index);

		boolean originalRequest = hasActionMessages(request);
		StringBuffer result = new StringBuffer();
		StringBuffer message = new StringBuffer();
		StringBuffer html = new StringBuffer();
		QuestionMatrixGroup[] sampleGroup = matrix.getGroups();
		
		// Checked before the original groups are read, so the message carries the question index.
		if(originalMatrix == null) {
			throw new NullPointerException(Strings.get(436926) + index + Strings.get(436989));
		}
		
		QuestionMatrixGroup[] sampleAttribute = originalMatrix.getGroups();

		//Render the group headings for the question.
		for(int k = 0; k < sampleGroup.length; k++) {
			QuestionMatrixGroup group = sampleGroup[k];
			// Original groups are paired with current groups by position k.
			QuestionMatrixGroup originalGroup = sampleAttribute[k];
			String grpHeading = group.getHeading();

			// A blank heading is skipped, but k still advances, so later headings keep their group
			// index in optionKey.
			if(group.getHeading() == null || group.getHeading().equals("")) {
				continue;
			}

			String keyText = grpHeading;//Actual heading.
			grpHeading = Util.htmlEncode(grpHeading);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, optionKey(index, k));
			} else {
				translation = originalGroup.getHeading();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = optionKey(index, k);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			message.append(Strings.get(434119));
			message.append(Strings.get(434168));
			message.append(Strings.get(434211));
			message.append("");
			message.append(Strings.get(434225));
			message.append(grpHeading);
			message.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(keyText) + Strings.get(434264));
			message.append(Strings.get(434272));
			message.append(Strings.get(256602));

			//Long texts get a different layout.
			if(grpHeading.length() > 60) {
				message.append(Strings.get(434281));
				message.append(Strings.get(434319));
				message.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				message.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				message.append(Strings.get(434468));
				
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
				message.append(Strings.get(434552) + classText + Strings.get(434586));
				message.append(Strings.get(379755));
				message.append(fieldName);
				message.append(Strings.get(1728));
				message.append(languageCode);
				message.append(Strings.get(434595));
			} else {
				message.append(Strings.get(434617));
				message.append(Strings.get(434319));
				message.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				message.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				message.append(Strings.get(434468));
				message.append(Strings.get(434658));
				
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
				message.append(fieldName);
				message.append(Strings.get(434699) + classText + Strings.get(245850));
				message.append(languageCode);
				message.append(Strings.get(267090));
				message.append(Strings.get(381915));
			}

			// A long heading is followed by a separator, even after the last group.
			if(grpHeading.length() > 40) {
				message.append(Strings.get(433895));
			}
		}
		
		//Write out the matrix cells.
		QuestionMatrixCell[][] sampleMatrix = matrix.getCells();
		QuestionMatrixCell[][] sampleDropdown = originalMatrix.getCells();

		// The heights must match before the loop starts. The width check inside the loop compares
		// the same two values on every row.
		if(matrix.getRowCount() != originalMatrix.getRowCount()) {
			throw new ViewException(Strings.get(426519), Strings.get(437011) + index + Strings.get(437064) + matrix.getRowCount() + Strings.get(437092) + originalMatrix.getRowCount() + Strings.get(336143));
		}

		for(int i = 0; i < matrix.getRowCount(); i++) {
			if(matrix.getColumnCount() != originalMatrix.getColumnCount()) {
				throw new ViewException(Strings.get(426519), Strings.get(437011) + index + Strings.get(437064) + matrix.getRowCount() + Strings.get(437092) + originalMatrix.getRowCount() + Strings.get(336143));
			}

			for(int j = 0; j < matrix.getColumnCount(); j++) {
				// Cells are indexed [column][row]: j walks the width and i walks the height.
				// matrixCellKey gets (j, i) in the same order, so the field key follows column,
				// then row.
				QuestionMatrixCell cell = sampleMatrix[j][i];

				//Type 2 is a dropdown cell.
				if(cell != null && cell.getType() == 2) {
					QuestionMatrixCell originalCell = sampleDropdown[j][i];
					// Dropdown cells take row i and column j as the dropdown's row and cell in its
					// key.
					html.append(renderCellDropdown(cell.getDropdown(), originalCell.getDropdown(), index, code, i, j, request));
				}

				//Type 1 is a label cell.
				if(cell != null && cell.getType() == 1) {
					String cellLabel = cell.getLabel();
					QuestionMatrixCell originalCell = sampleDropdown[j][i];

					// A label cell with text needs an original cell at the same position. The
					// message names the question, column and row.
					if(originalCell == null) {
						throw new NullPointerException(Strings.get(437011) + index + Strings.get(437134) + j + Strings.get(437156) + i + Strings.get(436588));
					}

					if(cellLabel != null && !cellLabel.trim().equals("")) {
						//Get the text of the cell.
						String keyText = cellLabel;//Actual cell label.
						cellLabel = Util.htmlEncode(cellLabel);

						//Set the other values.
						String translation = null;
						if(originalRequest) {
							translation = getRequestValue(request, matrixCellKey(index, j, i));
						} else {
							translation = originalCell.getLabel();
						}
						String languageCode = Util.htmlEncode(prepareTranslation(translation));
						String fieldName = matrixCellKey(index, j, i);
						String langId = Strings.get(434113) + fieldName;

						//Construct the HTML.
						html.append(Strings.get(436325));
						html.append(Strings.get(437159));
						html.append(Strings.get(434211));
						html.append("");
						html.append(Strings.get(434225));
						html.append(cellLabel);
						html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(keyText) + Strings.get(434264));
						html.append(Strings.get(434272));
						html.append(Strings.get(256602));

						//Long texts get a different layout.
						if(cellLabel.length() > 60) {
							html.append(Strings.get(437201));
							html.append(Strings.get(434319));
							html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
							html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
							html.append(Strings.get(434468));
							
							//If appropriate, create a CSS class for this field and add it to the HTML.
							String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
							html.append(Strings.get(434552) + classText + Strings.get(434586));
							html.append(Strings.get(379755));
							html.append(fieldName);
							html.append(Strings.get(1728));
							html.append(languageCode);
							html.append(Strings.get(434595));
						} else {
							html.append(Strings.get(434617));
							html.append(Strings.get(434319));
							html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
							html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
							html.append(Strings.get(434468));
							html.append(Strings.get(434658));
							html.append(fieldName);
							
							//If appropriate, create a CSS class for this field and add it to the HTML.
							String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
							html.append(Strings.get(434699) + classText + Strings.get(245850));
							html.append(languageCode);
							html.append(Strings.get(267090));
							html.append(Strings.get(381915));
						}

						// A separator is added only for long labels that are not in the last row
						// or the last column.
						if(cellLabel.length() > 40 && i < matrix.getRowCount() - 1 && j < matrix.getColumnCount() - 1) {
							html.append(Strings.get(437250));
						}
					}
				}
			}
		}

		//Append the group headings and the cells if they exist.
		if(message != null && !message.toString().trim().equals("") || html != null && !html.toString().trim().equals("")) {
			result.append(message);
			result.append(html);
		}

		return result;
	}//end renderMatrixQuestion(QuestionMatrix, QuestionMatrix, int, String, HttpServletRequest)

	/**
	 * This method formats the HTML for the response options of an option question.
	 * @param option The option question being constructed.
	 * @param originalOption The original option question.
	 * @param index The index of the question on the page.
	 * @param request The client request object.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @return The HTML.
	 * @throws ViewException If the option counts do not match.
	 */
	private static StringBuffer renderMultipleQuestion(QuestionMultiple option, QuestionMultiple originalOption, int index, HttpServletRequest request, String code) throws ViewException {
		logger.debug(Strings.get(436374) + index);
		
		boolean originalRequest = hasActionMessages(request);
		// Reassigned for each option in request mode. Otherwise it stays false, and every option
		// uses the plain markup.
		boolean logger = false;
		StringBuffer result = new StringBuffer();
		int size = option.getOptionCount();
		int originalOptionSize = originalOption.getOptionCount();

		// Options are paired by position, so the counts must match.
		if(size != originalOptionSize) {
			throw new ViewException(Strings.get(426519), Strings.get(436454) + index + Strings.get(436509) + size + Strings.get(436533) + originalOptionSize + Strings.get(336143));
		}

		for(int j = 0; j < size; j++) {
			String optionName = option.getOption(j).getText();
			QuestionMultipleOption originalQuestionOption = originalOption.getOption(j);
			
			// The original option is checked before the blank-text skip, so a missing original
			// option fails even when the current option text is blank.
			if(originalQuestionOption == null) {
				throw new NullPointerException(Strings.get(436454) + index + Strings.get(436571) + j + Strings.get(436588));
			}

			if(optionName == null || optionName.trim().equals("")) {
				continue;
			}

			//Write out the response options.
			String keyText = optionName;//Actual response option.
			optionName = Util.htmlEncode(optionName);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				// Option fields are keyed with cellKey, not optionKey. optionKey is taken by the
				// matrix group headings in renderMatrixQuestion. The same key is used to read the
				// submitted value back, so both calls must keep using it.
				translation = getRequestValue(request, cellKey(index, j));
				logger = hasFieldMessage(request, cellKey(index, j));
			} else {
				translation = originalQuestionOption.getText();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = cellKey(index, j);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			result.append(Strings.get(434119));
			result.append(Strings.get(434168));
			result.append(Strings.get(434211));
			result.append("");
			result.append(Strings.get(434225));
			result.append(optionName);
			result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(keyText)  + Strings.get(434264));
			result.append(Strings.get(436023));

			//Long texts get a different layout.
			if(optionName.length() > 60) {
				result.append(Strings.get(434281));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));

				if(logger) {
					result.append(Strings.get(436612));
				} else {
					result.append(Strings.get(436675));
				}

				result.append(Strings.get(379755));
				result.append(fieldName);
				result.append(Strings.get(1728));
				result.append(languageCode);
				result.append(Strings.get(434595));
			} else {
				result.append(Strings.get(436732));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				result.append(Strings.get(434658));
				result.append(fieldName);

				if(logger) {
					result.append(Strings.get(436774));
				} else {
					result.append(Strings.get(436815));
				}

				result.append(languageCode);
				result.append(Strings.get(267090));
				result.append(Strings.get(381915));
			}

			if(optionName.length() > 40 && j < size - 1) {
				result.append(Strings.get(433895));
			}
		}

		return result;
	}//end renderMultipleQuestion(QuestionMultiple, QuestionMultiple, int, HttpServletRequest, String)

	/**
	 * This method is responsible for displaying the primary and secondary texts of a text question.
	 * @param object The text question being constructed.
	 * @param originalText The original text question.
	 * @param index The index of the question on the page.
	 * @param request The client request object.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @return The HTML.
	 */
	private static StringBuffer renderNumericQuestion(QuestionNumeric object, QuestionNumeric originalText, int index, HttpServletRequest request, String code) {
		logger.debug(Strings.get(436190) + index);
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer result = new StringBuffer();
		String primaryCode = object.getPrefixLabel();
		String secondaryCode = object.getPostfixLabel();

		//Display the primary text field.
		if(primaryCode != null && !primaryCode.trim().equals("")) {
			String text = primaryCode;//Actual primary text.
			primaryCode = Util.htmlEncode(primaryCode);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				// Primary text uses cellValueKey(index, 0) and secondary text uses (index, 1).
				// Reading and naming must agree.
				translation = getRequestValue(request, cellValueKey(index, 0));
			} else {
				translation = originalText.getPrefixLabel();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = cellValueKey(index, 0);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			result.append(Strings.get(434119));
			result.append(Strings.get(434168));
			result.append(Strings.get(434211));
			result.append("");
			result.append(Strings.get(434225));
			result.append(primaryCode);
			result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
			result.append(Strings.get(436023));

			//Long texts get a different layout.
			if(primaryCode.length() > 60) {
				result.append(Strings.get(434281));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(436268) + classText + Strings.get(434586));
				result.append(Strings.get(379755));
				result.append(fieldName);
				result.append(Strings.get(1728));
				result.append(languageCode);
				result.append(Strings.get(434595));
			} else {
				result.append(Strings.get(434617));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				result.append(Strings.get(434658));
				result.append(fieldName);
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(436308) + classText + Strings.get(245850));
				result.append(languageCode);
				result.append(Strings.get(267090));
				result.append(Strings.get(381915));
			}

			// A separator follows a long primary text only when a secondary text follows.
			if(primaryCode.length() > 40 && secondaryCode != null && !secondaryCode.trim().equals("")) {
				result.append(Strings.get(433895));
			}
		}

		//Display the secondary text field.
		if(secondaryCode != null && !secondaryCode.trim().equals("")) {
			String text = secondaryCode;//Actual secondary text.
			secondaryCode = Util.htmlEncode(secondaryCode);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, cellValueKey(index, 1));
			} else {
				translation = originalText.getPostfixLabel();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String textKey = cellValueKey(index, 1);
			String langId = Strings.get(434113) + textKey;

			//Construct the HTML.
			result.append(Strings.get(436325));
			result.append(Strings.get(434168));
			result.append(Strings.get(434211));
			result.append("");
			result.append(Strings.get(434225));
			result.append(secondaryCode);
			result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
			result.append(Strings.get(436023));

			//Long texts get a different layout.
			if(secondaryCode.length() > 60) {
				result.append(Strings.get(434281));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(434552) + classText + Strings.get(434586));
				result.append(Strings.get(379755));
				result.append(textKey);
				result.append(Strings.get(1728));
				result.append(languageCode);
				result.append(Strings.get(434595));
			} else {
				result.append(Strings.get(434617));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				result.append(Strings.get(434658));
				result.append(textKey);
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(436179) + classText + Strings.get(245850));
				result.append(languageCode);
				result.append(Strings.get(267090));
				result.append(Strings.get(381915));
			}
		}

		return result;
	}//end renderNumericQuestion(QuestionNumeric, QuestionNumeric, int, HttpServletRequest, String)

	/**
	 * This method is responsible for displaying the prompt, hint and default answer of an
	 * QuestionRating object on the survey page.
	 * @param essay The essay question being constructed.
	 * @param originalEssay The original essay question.
	 * @param index The index of the question on the page.
	 * @param request The client request object.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @return The HTML.
	 */
	private static StringBuffer renderRatingQuestion(QuestionRating essay, QuestionRating originalEssay, int index, HttpServletRequest request, String code) {
		logger.debug(Strings.get(435947) + index);
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer result = new StringBuffer();
		String prompt = essay.getMinText();
		String hint = essay.getMaxText();

		//Write the prompt for the QuestionRating.
		if(prompt != null && !prompt.trim().equals("")) {
			String text = prompt;//Actual prompt.
			prompt = Util.htmlEncode(prompt);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				// Prompt, hint and default answer use itemKey with 0, 1 and 2.
				translation = getRequestValue(request, itemKey(index, 0));
			} else {
				translation = originalEssay.getMinText();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			
			String textKey = itemKey(index, 0);
			String langId = Strings.get(434113) + textKey;

			//Construct the HTML.
			result.append(Strings.get(434119));
			result.append(Strings.get(434168));
			result.append(Strings.get(434211));
			result.append("");
			result.append(Strings.get(434225));
			result.append(prompt);
			result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
			result.append(Strings.get(436023));

			//Long texts get a different layout.
			if(prompt.length() > 60) {
				result.append(Strings.get(436037));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				//If appropriate, create a CSS class for this field and add it to the HTML.
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(434552) + classText + Strings.get(434586));
				result.append(Strings.get(379755));
				result.append(itemKey(index, 0));
				result.append(Strings.get(1728));
				result.append(languageCode);
				result.append(Strings.get(434595));
			} else {
				result.append(Strings.get(436075));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				result.append(Strings.get(436116));
				result.append(textKey);
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(436169) + classText + Strings.get(245850));
				result.append(languageCode);
				result.append(Strings.get(267090));
				result.append(Strings.get(381915));
			}

			// A separator follows a long prompt only when a hint follows.
			if(prompt.length() > 40 && hint != null && !hint.trim().equals("")) {
				result.append(Strings.get(433895));
			}
		}

		//Write the hint for the QuestionRating.
		if(hint != null && !hint.trim().equals("")) {
			String text = hint;//Actual hint text.
			hint = Util.htmlEncode(hint);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, itemKey(index, 1));
			} else {
				translation = originalEssay.getMaxText();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String textKey = itemKey(index, 1);
			String langId = Strings.get(434113) + textKey;

			//Construct the HTML.
			result.append(Strings.get(434119));
			result.append(Strings.get(434168));
			result.append(Strings.get(434211));
			result.append("");
			result.append(Strings.get(434225));
			result.append(hint);
			result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
			result.append(Strings.get(436023));

			//Long texts get a different layout.
			if(hint.length() > 60) {
				result.append(Strings.get(434281));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(434552) + classText + Strings.get(434586));
				result.append(Strings.get(379755));
				result.append(textKey);
				result.append(Strings.get(1728));
				result.append(languageCode);
				result.append(Strings.get(434595));
			} else {
				result.append(Strings.get(434617));
				result.append(Strings.get(434319));
				result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
				result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				result.append(Strings.get(434468));
				result.append(Strings.get(434658));
				result.append(textKey);
				String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
				result.append(Strings.get(434699) + classText + Strings.get(245850));
				result.append(languageCode);
				result.append(Strings.get(267090));
				result.append(Strings.get(381915));
			}

			// A separator follows a long hint only when the N/A flag is set, because only
			// then does a default answer (the N/A label) follow.
			if(hint.length() > 40 && essay.getShowNA()) {
				result.append(Strings.get(433895));
			}
		}

		//Write the default answer for the QuestionRating.
		if(essay.getShowNA()) {
			String sessionText = essay.getNALabel();
			if(sessionText != null && !sessionText.trim().equals("")) {
				String text = sessionText;//Actual default answer text.
				sessionText = Util.htmlEncode(sessionText);

				//Set the other values.
				String translation = null;
				if(originalRequest) {
					translation = getRequestValue(request, itemKey(index, 2));
				} else {
					translation = originalEssay.getNALabel();
				}
				String languageCode = Util.htmlEncode(prepareTranslation(translation));
				String textKey = itemKey(index, 2);
				String langId = Strings.get(434113) + textKey;

				//Construct the HTML.
				result.append(Strings.get(434119));
				result.append(Strings.get(434168));
				result.append(Strings.get(434211));
				result.append("");
				result.append(Strings.get(434225));
				result.append(sessionText);
				result.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
				result.append(Strings.get(436023));

				//Long texts get a different layout.
				if(sessionText.length() > 60) {
					result.append(Strings.get(434281));
					result.append(Strings.get(434319));
					result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
					result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
					result.append(Strings.get(434468));
					String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
					result.append(Strings.get(434552) + classText + Strings.get(434586));
					result.append(Strings.get(379755));
					result.append(textKey);
					result.append(Strings.get(1728));
					result.append(languageCode);
					result.append(Strings.get(434595));
				} else {
					result.append(Strings.get(434617));
					result.append(Strings.get(434319));
					result.append(Strings.get(434381) + langId + Strings.get(24153) + textKey + Strings.get(434405));
					result.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
					result.append(Strings.get(434468));
					result.append(Strings.get(434658));
					result.append(textKey);
					String classText = Util.getFieldClass(request, textKey, Strings.get(434530), Strings.get(434546));
					result.append(Strings.get(436179) + classText + Strings.get(245850));
					result.append(languageCode);
					result.append(Strings.get(267090));
					result.append(Strings.get(381915));
				}
			}
		}

		return result;
	}//end renderRatingQuestion(QuestionRating, QuestionRating, int, HttpServletRequest, String)

	/**
	 * Gets the HTML necessary to render the edit field for a survey-level text.
	 * @param request The <code>HttpServletRequest</code> object.
	 * @param fieldText The text to display.
	 * @param translation The translation of the text.
	 * @param label The label text to show for the field.
	 * @param fieldName The name of the field.
	 * @param type ADD_KIND or APPEND_KIND, which select the layout.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @return The constructed HTML.
	 */
	private static StringBuffer renderTextField(HttpServletRequest request, String fieldText, String translation, String label, String fieldName, int type, String code) {
		//The result String.
		StringBuffer html = new StringBuffer();
		// Column count written into the ADD_KIND layout (line 2440).
		int columns = 4;
		
		// Only the field keyed by this name (the session key name field) gets 7 columns; every
		// other field gets 4. The count is written out only in the ADD_KIND layout, so it has no
		// effect on APPEND_KIND fields.
		if(fieldName.equals(Strings.get(435699))) {
			columns = 7;
		}
		
		// A blank text produces an empty buffer, whatever the other arguments are.
		if(fieldText != null && !fieldText.trim().equals("")) {
			String text = fieldText;
			fieldText = Util.htmlEncode(fieldText);
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String langId = Strings.get(434113) + fieldName;
			
			//If appropriate, create a CSS class for this field and add it to the HTML.
			String classText = Util.getFieldClass(request, fieldName, Strings.get(435711), Strings.get(434546));
			
			if(type == ADD_KIND) {
				html.append(Strings.get(435565));
				html.append(Strings.get(435727));
				html.append(Strings.get(434211));
				html.append("");
				html.append(Strings.get(434225));
				html.append(fieldText);
				html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
				html.append(Strings.get(434272));
				html.append(Strings.get(435772));
				html.append(label);
				html.append(Strings.get(434913));
				html.append(Strings.get(434925));
				html.append(Strings.get(435779));
				html.append(Strings.get(434319));
				html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
				html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
				html.append(Strings.get(434468));
				html.append(Strings.get(435821) + classText + Strings.get(435854));
				html.append(columns);
				html.append(Strings.get(379755));
				html.append(fieldName);
				html.append(Strings.get(1728));
				html.append(languageCode);
				html.append(Strings.get(434595));
			} else {
				html.append(Strings.get(435565));
				html.append(Strings.get(434832));
				html.append(Strings.get(434211));
				html.append("");
				html.append(Strings.get(434225));
				html.append(fieldText);
				html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(text) + Strings.get(434264));
				html.append(Strings.get(434897));
				html.append(label);
				html.append(Strings.get(434913));
				html.append(Strings.get(434925));

				//Long labels get a different layout.
				if(label.length() > 60) {
					html.append(Strings.get(435615));
					html.append(Strings.get(434319));
					html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
					html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
					html.append(Strings.get(434468));
					html.append(Strings.get(435862) + classText + Strings.get(434586));
					html.append(Strings.get(379755));
					html.append(fieldName);
					html.append(Strings.get(1728));
					html.append(languageCode);
					html.append(Strings.get(434595));
				} else {
					html.append(Strings.get(435884));
					html.append(Strings.get(434319));
					html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
					html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
					html.append(Strings.get(434468));
					html.append(Strings.get(435918));
					html.append(fieldName);
					html.append(Strings.get(434699) + classText + Strings.get(245850));
					html.append(languageCode);
					html.append(Strings.get(267090));
					html.append(Strings.get(381915));
				}
			}
		}

		return html;
	}//end renderTextField(HttpServletRequest, String, String, String, String, int, String)
	
	/**
	 * This method is responsible for displaying the text of a Question object.
	 * @param question The question being worked with.
	 * @param originalQuestion The original question.
	 * @param index The index of the Question object on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML code that outputs the text.
	 */
	private static StringBuffer renderQuestionText(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) {
		logger.debug(Strings.get(435449) + index);
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer html = new StringBuffer();
		
		//Get the label.
		String language = Utilities.getText(Strings.get(435532), code);

		//Get the text string.
		String text = question.getTextAfter();

		// The question text always uses the same layout; there is no long or short switch here.
		if(text !=  null && !text.trim().equals("")) {
			//Write the text for the question.
			String fieldText = text;//Actual text.
			text = Util.htmlEncode(text);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, questionValueKey(index));
			} else {
				translation = originalQuestion.getTextAfter();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = questionValueKey(index);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			html.append(Strings.get(435565));
			html.append(Strings.get(434832));
			html.append(Strings.get(434211));
			html.append("");
			html.append(Strings.get(434225));
			html.append(text);
			html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(fieldText) + Strings.get(434264));
			html.append(Strings.get(435310));
			html.append(language);
			html.append(Strings.get(434913));
			html.append(Strings.get(434925));
			html.append(Strings.get(435615));
			html.append(Strings.get(434319));
			html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
			html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
			html.append(Strings.get(434468));
			html.append(Strings.get(435646));
			html.append(fieldName);
			html.append(Strings.get(435446));
			html.append(languageCode);
			html.append(Strings.get(434595));
		}

		return html;
	}//end renderQuestionText(Question, Question, int, String, HttpServletRequest)

	/**
	 * This method is responsible for displaying the label of a Question object on the survey page.
	 * @param question The question being worked with.
	 * @param originalQuestion The original question.
	 * @param index The index of the Question object on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML for the label of a Question object.
	 */
	private static StringBuffer renderQuestionLabel(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) {
		logger.debug(Strings.get(435126) + index);
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer html = new StringBuffer();
		
		//Get the label text.
		String language = Utilities.getText(Strings.get(435211), code);

		//Get the label of the Question.
		String label = question.getTextBefore();
		// The question label always uses the same layout, keyed by questionLabelKey.
		if(label != null && !label.trim().equals("")) {
			//Write out the label for the question.
			String keyText = label;//Actual heading text.
			label = Util.htmlEncode(label);

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, questionLabelKey(index));
			} else {
				translation = originalQuestion.getTextBefore();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = questionLabelKey(index);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			html.append(Strings.get(433785));
			html.append(Strings.get(435245));
			html.append(Strings.get(434211));
			html.append("");
			html.append(Strings.get(434225));
			html.append(label);
			html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(keyText) + Strings.get(434264));
			html.append(Strings.get(435310));
			html.append(language);
			html.append(Strings.get(434913));
			html.append(Strings.get(435325));
			html.append(Strings.get(435374));
			html.append(Strings.get(434319));
			html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
			html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
			html.append(Strings.get(434468));
			html.append(Strings.get(435404));
			html.append(fieldName);
			html.append(Strings.get(435446));
			html.append(languageCode);
			html.append(Strings.get(434595));
		}

		return html;
	}//end renderQuestionLabel(Question, Question, int, String, HttpServletRequest)

	/**
	 * This method is responsible for displaying the name of a Question object on the survey page
	 * and the edit field for its translation.
	 * @param question The question being worked with.
	 * @param originalQuestion The original question.
	 * @param index The index of the Question object on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML code that displays a Question's name.
	 */
	private static StringBuffer renderQuestionName(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) {
		logger.debug(Strings.get(434711) + index);
		
		boolean originalRequest = hasActionMessages(request);
		boolean logger = false;
		StringBuffer html = new StringBuffer();
		
		//Get the label text.
		String language = Utilities.getText(Strings.get(434804), code);

		//Get the name of the Question.
		String values = question.getQuestionText();
		if(values != null && !values.trim().equals("")) {
			String question_name = values;//Actual text.
			// Encoding runs before displayLineBreaks, so whatever displayLineBreaks inserts is not
			// encoded itself. The attribute copy on line 2663 uses the raw name, not this version.
			question_name = Util.displayLineBreaks(Util.htmlEncode(question_name));//Translate line breaks, encode.

			//Set the other values.
			String translation = null;
			if(originalRequest) {
				translation = getRequestValue(request, questionKey(index));
				// In request mode, an action message under this question's key selects the
				// alternate markup.
				logger = hasFieldMessage(request, questionKey(index));
			} else {
				translation = originalQuestion.getQuestionText();
			}
			String languageCode = Util.htmlEncode(prepareTranslation(translation));
			String fieldName = questionKey(index);
			String langId = Strings.get(434113) + fieldName;

			//Construct the HTML.
			html.append(Strings.get(433785));
			html.append(Strings.get(434832));
			html.append(Strings.get(434211));
			html.append("");
			html.append(Strings.get(434225));
			html.append(question_name);
			html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(values) + Strings.get(434264));
			html.append(Strings.get(434897));
			html.append(language);
			html.append(Strings.get(434913));
			html.append(Strings.get(434925));
			html.append(Strings.get(434974));
			html.append(Strings.get(434319));
			html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
			html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
			html.append(Strings.get(434468));

			if(logger) {
				html.append(Strings.get(435014));
			} else {
				html.append(Strings.get(435071));
			}
			html.append(fieldName);
			html.append(Strings.get(435122));
			html.append(languageCode);
			html.append(Strings.get(434595));
			html.append(Strings.get(434832));
		}

		return html;
	}//end renderQuestionName(Question, Question, int, String, HttpServletRequest)

	/**
	 * Displays the validator error messages of a Question object.
	 * @param question The question being worked with.
	 * @param originalQuestion The original question.
	 * @param index The index of the Question object on the page.
	 * @param code The ISO code that indicates what language should be used to display regional text. Use null for the default language.
	 * @param request The client request object.
	 * @return The HTML code that displays the validator error messages of a Question object.
	 */
	private static StringBuffer renderValidatorMessages(Question question, Question originalQuestion, int index, String code, HttpServletRequest request) throws ViewException {
		logger.debug(Strings.get(433665) + index);
		
		boolean originalRequest = hasActionMessages(request);
		StringBuffer html = new StringBuffer();
		
		//Get the label text.
		String language = Utilities.getText(Strings.get(433752), code);

		ArrayList labels = question.getValidators();
		ArrayList originalLabels = originalQuestion.getValidators();

		//Process the validators.
		if(labels.size() > 0) {
			html.append(Strings.get(433785));
			html.append(Strings.get(433835));
			html.append(language);
			html.append(Strings.get(381915));
			html.append(Strings.get(433895));
		}

		// Validators are paired by position, so the counts must match.
		if(labels.size() != originalLabels.size()) {
			throw new ViewException(Strings.get(426519), Strings.get(433944) + index + Strings.get(434000) + labels.size() + Strings.get(434030) + originalLabels.size());
		}

		for(int i = 0; i < labels.size(); i++) {//Process each validator.
			Validator validator = (Validator)labels.get(i);
			Validator originalValidator = (Validator)originalLabels.get(i);

			// Null current validators are skipped; a non-null validator must have an original at
			// the same position.
			if(validator != null) {
				if(originalValidator == null) {
					throw new NullPointerException(Strings.get(433944) + index + Strings.get(434073) + i + Strings.get(434092));
				}

				//Get the error message text being processed.
				String keyText = validator.getErrorMessage();
				if(keyText != null && !keyText.trim().equals("")) {
					String errorMessage = keyText;//Actual error message.
					keyText = Util.htmlEncode(keyText);//Encode the message.

					//Set the other values.
					String translation = null;
					if(originalRequest) {
						translation = getRequestValue(request, itemValueKey(index, i));
					} else {
						translation = ((Validator)originalLabels.get(i)).getErrorMessage();
					}
					String languageCode = Util.htmlEncode(prepareTranslation(translation));
					String fieldName = itemValueKey(index, i);
					String langId = Strings.get(434113) + fieldName;

					//Construct the HTML.
					html.append(Strings.get(434119));
					html.append(Strings.get(434168));
					html.append(Strings.get(434211));
					html.append("");
					html.append(Strings.get(434225));
					html.append(keyText);
					html.append(Strings.get(434229) + langId + Strings.get(434240) + Util.htmlEncode(errorMessage) + Strings.get(434264));
					html.append(Strings.get(434272));
					html.append(Strings.get(256602));

					//Long texts get a different layout.
					if(keyText.length() > 60) {
						html.append(Strings.get(434281));
						html.append(Strings.get(434319));
						html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
						html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
						html.append(Strings.get(434468));
						String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
						html.append(Strings.get(434552) + classText + Strings.get(434586));
						html.append(Strings.get(379755));
						html.append(fieldName);
						html.append(Strings.get(1728));
						html.append(languageCode);
						html.append(Strings.get(434595));
					} else {
						html.append(Strings.get(434617));
						html.append(Strings.get(434319));
						html.append(Strings.get(434381) + langId + Strings.get(24153) + fieldName + Strings.get(434405));
						html.append(Strings.get(434410) + Util.prepareForJavaScript(Utilities.getText(Strings.get(434444), code)) + Strings.get(434405));
						html.append(Strings.get(434468));
						html.append(Strings.get(434658));
						html.append(fieldName);
						String classText = Util.getFieldClass(request, fieldName, Strings.get(434530), Strings.get(434546));
						html.append(Strings.get(434699) + classText + Strings.get(245850));
						html.append(languageCode);
						html.append(Strings.get(267090));
						html.append(Strings.get(381915));
					}

					// No separator is added after the last validator; the closing markup on line
					// 2796 follows instead.
					if(keyText.length() > 40 && i < labels.size() - 1) {
						html.append(Strings.get(433895));
					}
				}
			}
		}

		// The closing markup is always appended, so the result is never empty, even for a question
		// without validators.
		html.append(Strings.get(433895));

		return html;
	}//end renderValidatorMessages(Question, Question, int, String, HttpServletRequest)

	/**
	 * Prepares a translation for display.
	 * @param translation The translation string.
	 * @return The prepared translation, never null.
	 */
	private static String prepareTranslation(String translation) {
		// Every occurrence of the fixed string is removed from the translation before it is
		// encoded and written into the field.
		String result = Utilities.replace(translation, Strings.get(92590), "");

		// A null result becomes an empty string, so callers can pass the value straight to
		// htmlEncode.
		if(result == null) {
			logger.debug(Strings.get(433590));
			result = "";
		}

		return result;
	}//end prepareTranslation(String)

	/**
	 * Checks whether the request carries action messages.
	 * @param request A <code>HttpServletRequest</code> object.
	 * @return <code>true</code> if the request carries at least one action message.
	 */
	private static boolean hasActionMessages(HttpServletRequest request) {
		// The result of this check decides, in every renderer, whether translations are taken from
		// request parameters or from the original objects. When messages are present, the
		// submitted values are shown again instead of the stored ones.
		ActionMessages message = (ActionMessages)request.getAttribute(Strings.get(244634));
		if(message != null && message.size() > 0) {
			return true;
		} else {
			return false;
		}
	}//hasActionMessages(HttpServletRequest)

	/**
	 * Checks whether the request's action messages contain one for a field.
	 * @param request A servlet request object.
	 * @param keyName The name of the field's key.
	 * @return <code>true</code> if there is a message for the field.
	 */
	private static boolean hasFieldMessage(HttpServletRequest request, String keyName) {
		ActionMessages messages = (ActionMessages)request.getAttribute(Strings.get(244634));

		if(messages != null && messages.size() > 0) {
			// A non-empty iterator means at least one message is filed under this exact key name.
			Iterator iterator = messages.get(keyName);
			if(iterator.hasNext()) {
				return true;
			}
		}

		return false;
	}//end hasFieldMessage(HttpServletRequest, String)

	/**
	 * Gets the value of a request parameter.
	 * @param request A servlet request object.
	 * @param key The name of the parameter.
	 * @return The parameter value, or an empty string.
	 */
	private static String getRequestValue(HttpServletRequest request, String key) {
		// A missing parameter yields an empty string rather than null. Callers therefore always
		// get a string to pass on to prepareTranslation.
		return Util.getRequestStringValue(request, key, "");
	}//end getRequestValue(HttpServletRequest, String)
}//end SurveyFieldHtml
