/*
 * Writes a survey as XML text to a caller-supplied stream, encoding every piece of text with the
 * given charset and ending each line with CRLF. The entry point, writeSurvey, writes the survey
 * structure and, for export type 1, the survey's reports. After that it can add one record per
 * respondent. The structure writer emits the survey's settings and texts, then its questions,
 * pages, filter array and branches. It then writes either the up-to-date flags or the quotas, then
 * any child surveys in other languages, then the piping definitions. Every method is static and
 * stateless apart from the shared logger, so the output depends only on the order in which the
 * writers are called on the one stream.
 */
package com.bridalix.survey.business.xml;

import java.io.IOException;
import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.PipingDetailsMap;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.RespondentTraverser;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import lombok.SneakyThrows;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Static-only writer. Indentation is passed down as a string of spaces and tabs, and each nested
 * element adds one tab or doubles the indent.
 */
public class XMLSurveyWriter extends XMLWriterBase {
	/**
	 * One logger shared by all methods. Debug messages are built only when debug logging is on,
	 * which spares the string concatenation on large exports.
	 */
	protected static Logger              log                  = Logger.getLogger("com.bridalix.survey.business.xml.XMLSurveyWriter");

	/**
	 * Export a survey as XML
	 * 
	 * @param user user who wants to export the survey
	 * @param survey the survey proxy
	 * @param exportType export type; 1 also includes the reports of the survey
	 * @param includeRespondent specify if respondent entries should be included in the export
	 * @param includeChildSurveys specify if child surveys should be included in the export
	 * @param os the stream that will hold the XML
	 * @param charset character set used for the XMl
	 */
	@SneakyThrows
	protected static void writeSurvey(User2 user, SurveyProxy survey, int exportType, boolean includeRespondent, boolean includeChildSurveys, OutputStream os, String charset) {
		// The survey content and any reports go first, so respondent records always follow the
		// structure on the same stream. No enclosing element is opened here, so the caller owns
		// any wrapping around the output.
		writeSurveyContent(user, survey, exportType, includeChildSurveys, os, charset);
		// Respondents are added only on request, and only after a separate access check, because
		// the structure may be exportable by users who may not read responses.
		if (includeRespondent){
			RespondentTraverser respondentTraverser = null;
			try {
				// Without access level 7 on this survey, the method returns quietly. The structure
				// already written stays in the stream and no error is raised. The traverser is
				// still null at this point, so the finally block does nothing.
				if (!SurveyManager2.hasSurveyAccess(user, survey.getSurveyId(), 7)) {
					return;
				}
				// The traverser walks the survey's respondents one at a time. Each call to next
				// advances it and getRespondent returns the current one, so respondents are
				// streamed out without being collected first.
				respondentTraverser = new RespondentTraverser(survey);
				while (respondentTraverser.next()){
					// Each respondent is appended in the order the traverser yields them, using
					// the same stream and charset as the structure. A respondent writer that fails
					// with something other than PersistenceException leaves this method through
					// @SneakyThrows.
					XMLRespondentWriter.writeRespondent(respondentTraverser.getRespondent(), survey, os, charset);
				}
				respondentTraverser.close();
			} catch (PersistenceException e){
				throw new ExportException("XMLSurveyWriter.writeSurvey(): unable to include respondents:\n"+Utilities.getStackTraceAsString(e));
			} finally {
				// Runs on every exit path once a traverser exists, including exceptions from next
				// or writeRespondent. A failure while closing is only logged at debug level, so it
				// never hides the original exception or a normal return.
				try {
					if (respondentTraverser != null){
						respondentTraverser.close();
					}
				} catch (PersistenceException dbex){
					log.debug("XMLSurveyWriter.writeSurvey(): Could not close respondent traverser");
				}
			}
		}
	}
	
	/**
	 * Writes the survey structure, then the reports when exportType is 1. Any PersistenceException
	 * from the structure is wrapped as an ExportException that names the survey id, so the report
	 * part is never reached after such a failure.
	 */
	private static void writeSurveyContent(User2 user, SurveyProxy survey, int exportType, boolean includeChildSurveys, OutputStream os, String charset) throws ExportException, IOException {
		try {
			// Starts with an indent of five spaces and passes the survey's own language code.
			// writeSurveyStructure uses that code to treat every other language of the survey as a
			// child survey.
			writeSurveyStructure(user, survey, "     ", includeChildSurveys, survey.getLanguageCode(), os, charset);
		} catch (PersistenceException e){
			throw new ExportException("XMLSurveyWriter.writeSurveyContent(): Unable to get survey:\nsurvey Id: "+survey.getSurveyId()+"\n"+Utilities.getStackTraceAsString(e));
		}
		// Only export type 1 adds reports. Any other value exports the structure alone.
		if (exportType == 1) {
			try {
				// Access level 0 on the survey is checked once. When it is granted, every report
				// is written without a further check. When it is not, each report is checked on
				// its own below.
				boolean hasReportAccess = SurveyManager2.hasSurveyAccess(user, survey.getSurveyId(), 0);
				// The report ids come from getRedirectList as boxed Long values, and the cast on
				// the next line relies on that element type. An empty list writes no reports.
				ArrayList reportIds = survey.getRedirectList();
				for (int i=0; i<reportIds.size(); i++) {
					long reportId = ((Long)reportIds.get(i)).longValue();
					// Users without survey-wide access can still export single reports they hold
					// access to. AccessControl.checkAccess throws SurveySecurityException when
					// access is refused, which skips writeReport for that id.
					if (!hasReportAccess) {
						try {
							AccessControl.checkAccess(user, 4, reportId, 1);
							ReportXmlWriter.writeReport(reportId, user, survey, os, charset);
						} catch (SurveySecurityException e) {
							log.debug("XMLSurveyWriter.writeSurveyContent(): Couldn't include report "+reportId+" in export, the user doesn't have read access to the report");
						}
					} else {
						ReportXmlWriter.writeReport(reportId, user, survey, os, charset);
					}
				}
			} catch (PersistenceException ex) {
				throw new ExportException("XMLSurveyWriter.writeSurveyContent(): Unable to include reports:\n"+Utilities.getStackTraceAsString(ex));
			}
		}
	}
	
	/**
	 * Writes one surveyPage element for a section. Here pageNo is the section's 1-based position
	 * in the survey, not an id. Several settings are written only when they differ from a fixed
	 * value, so a reader has to supply those values for missing tags.
	 */
	private static void writeSurveyPage(SurveySection section, int pageNo, String indent, OutputStream os, String charset) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeSurveyPage(): exporting survey section "+section.getSectionId());
		}
		// The opening and closing tags sit at the given indent, and each child line adds one tab.
		// Child elements of sectionText and userAttribute add a second tab.
		Utilities.write(os, indent, charset);
		Utilities.write(os, "<surveyPage>\r\n", charset);
		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<pageNo>", charset);
		Utilities.write(os, pageNo+"", charset);
		Utilities.write(os, "</pageNo>\r\n", charset);
		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<fromQuestion>", charset);
		Utilities.write(os, section.getFromQuestion()+"", charset);
		Utilities.write(os, "</fromQuestion>\r\n", charset);
		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<toQuestion>", charset);
		Utilities.write(os, section.getToQuestion()+"", charset);
		Utilities.write(os, "</toQuestion>\r\n", charset);
		// The pageBreak tag appears only when page breaking is off, so a missing tag means true.
		boolean pageBreak = section.getPageBreak();
		if (!pageBreak) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<pageBreak>", charset);
			Utilities.write(os, pageBreak+"", charset);
			Utilities.write(os, "</pageBreak>\r\n", charset);
		}
		String title = section.getTitle();
		if (title != null && !title.equals("")) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<title><![CDATA[", charset);
			Utilities.write(os, title, charset);
			Utilities.write(os, "]]></title>\r\n", charset);
		}
		
		String titleBgColor = section.getTitleBgColor();
		if (titleBgColor != null && !titleBgColor.equals("")) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<titleBgColor>", charset);
			Utilities.write(os, titleBgColor, charset);
			Utilities.write(os, "</titleBgColor>\r\n", charset);
		}
		
		String titleColor = section.getTitleColor();
		if (titleColor != null && !titleColor.equals("")) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<titleColor>", charset);
			Utilities.write(os, titleColor, charset);
			Utilities.write(os, "</titleColor>\r\n", charset);
		}
		
		// The title font is written only when it differs from Arial, and the size below only when
		// it differs from 12. For example, a section with Arial at size 14 produces only a
		// titleFontSize element of 14.
		String font = section.getTitleFont();
		if (!font.equals("Arial")) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<titleFont>", charset);
			Utilities.write(os, font, charset);
			Utilities.write(os, "</titleFont>\r\n", charset);
		}
		
		long fontSize = section.getTitleSize();
		if (fontSize != 12) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<titleFontSize>", charset);
			Utilities.write(os, fontSize+"", charset);
			Utilities.write(os, "</titleFontSize>\r\n", charset);
		}
		
		// Random question order is written only when it is on, always as the literal text true.
		if (section.getRandomQuestionOrder()) {
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<randomQuestionOrder>", charset);
			Utilities.write(os, "true", charset);
			Utilities.write(os, "</randomQuestionOrder>\r\n", charset);
		}
		
		// Each non-empty section text is written with its position in the list, and empty or null
		// entries are skipped without renumbering. For example, the texts a, empty, c give two
		// sectionText elements with indexes 0 and 2, so a reader must place them by index rather
		// than by order.
		for (int i=0; i<section.getSectionTexts().size(); i++) {
			String text = section.getSectionText(i);
			if (!Utilities.isNullOrEmpty(text)) {
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t<sectionText>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t\t<index>", charset);
				Utilities.write(os, i+"", charset);
				Utilities.write(os, "</index>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t\t<textValue><![CDATA[", charset);
				Utilities.write(os, text, charset);
				Utilities.write(os, "]]></textValue>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t</sectionText>\r\n", charset);
			}
		}
		
		// User attributes are written as name/value pairs in CDATA. Keys and values are cast to
		// String, and the order follows the HashMap's iteration, which is not fixed between runs.
		// A null or empty map writes nothing.
		HashMap userAttributes = section.getAttributes();
		if (userAttributes != null && userAttributes.size()>0) {
			Set keys = userAttributes.keySet();
			Iterator itr = keys.iterator();
			while (itr.hasNext()) {
				String key = (String)itr.next();
				String value = (String)userAttributes.get(key);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t<userAttribute>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t\t<userAttributeName><![CDATA[", charset);
				Utilities.write(os, key, charset);
				Utilities.write(os, "]]></userAttributeName>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t\t<userAttributeValue><![CDATA[", charset);
				Utilities.write(os, value, charset);
				Utilities.write(os, "]]></userAttributeValue>\r\n", charset);
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t</userAttribute>\r\n", charset);
			}
		}
		
		// The up-to-date flag of the section appears only when it is false, and it is written as
		// the literal text false.
		if (!section.isUpToDate()) {
				Utilities.write(os, indent, charset);
				Utilities.write(os, "\t<isSectUpToDate>", charset);
				Utilities.write(os, section.isUpToDate()+"", charset);
				Utilities.write(os, "</isSectUpToDate>\r\n", charset);
		}
		
		Utilities.write(os, indent, charset);
		Utilities.write(os, "</surveyPage>\r\n", charset);
		
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeSurveyPage(): done exporting survey section "+section.getSectionId());
		}
		
	}

	/** Writes branch information XML. */
	private static void writeBranchXML(SurveyProxy survey, Branch branch, String indent, OutputStream os, String charset) throws PersistenceException, IOException {
		// Writes one branch element. It holds the branch's own settings, then one branchCondition
		// element per condition, and each condition carries type-specific detail chosen by the
		// type of the question it refers to. Persistence errors while looking up a question end
		// the whole export.
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeBranchXML(): starting writing branch info. Survey "+survey.getSurveyId());
		}
		// The branch title, filter array, readable formula, verify flag, action type and redirect
		// URL are always written, whatever the conditions hold.
		Utilities.write(os, indent, charset);
		Utilities.write(os, "<branch>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<branchTitle><![CDATA[", charset);
		Utilities.write(os, branch.getBranchTitle(), charset);
		Utilities.write(os, "]]></branchTitle>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<filterArray>", charset);
		// The filter array is written through its toString result, so the text format of that type
		// decides what appears between the tags.
		Utilities.write(os, branch.getFilterArray().toString(), charset);
		Utilities.write(os, "</filterArray>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<formula>", charset);
		Utilities.write(os, branch.getReadableFormula(), charset);
		Utilities.write(os, "</formula>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<verifyConditions>", charset);
		Utilities.write(os, branch.isVerifyConditions()+"", charset);
		Utilities.write(os, "</verifyConditions>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<actionType>", charset);
		Utilities.write(os, branch.getActionType()+"", charset);
		Utilities.write(os, "</actionType>\r\n", charset);

		Utilities.write(os, indent, charset);
		Utilities.write(os, "\t<branchRedirectUrl><![CDATA[", charset);
		// Concatenating with an empty string turns a null redirect address into the text null
		// inside the CDATA section.
		Utilities.write(os, branch.getRedirectAddress()+"", charset);
		Utilities.write(os, "]]></branchRedirectUrl>\r\n", charset);

		// Conditions are visited by index up to the size of getConditions. Each one is fetched
		// through getBranchCondition, so the two must agree on indexing.
		int count = branch.getConditions().size();
		Condition typeBranch;
		for (int i=0; i<count; i++) {
			typeBranch = branch.getBranchCondition(i);
			if (log.isDebugEnabled()) {
				log.debug("XMLSurveyWriter.writeBranchXML(): writing branch condition "+typeBranch.getBranchConditionId()+", qNo: "+typeBranch.getQuestionNo()+", type: "+typeBranch.getBranchType());
			}
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<branchCondition>\r\n", charset);
			// Elements inside a condition are indented with the branch indent written twice plus a
			// tab. With the top-level indent of five spaces that gives ten spaces and a tab.
			Utilities.write(os, indent, charset);
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<branchQuestionNo>", charset);
			Utilities.write(os, typeBranch.getQuestionNo()+"", charset);
			Utilities.write(os, "</branchQuestionNo>\r\n", charset);

			Utilities.write(os, indent, charset);
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<branchType>", charset);
			Utilities.write(os, typeBranch.getBranchType()+"", charset);
			Utilities.write(os, "</branchType>\r\n", charset);

			Utilities.write(os, indent, charset);
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t<formulaId>", charset);
			// The formula id is written as returned, without string conversion, so it goes to
			// Utilities.write as a string value.
			Utilities.write(os, typeBranch.getFormulaId(), charset);
			Utilities.write(os, "</formulaId>\r\n", charset);

			Question question;
			try {
				// The question at the condition's question number decides which block runs. Each
				// case casts the condition to the matching Branch subclass, so a condition whose
				// class does not match its question type fails with ClassCastException. Question
				// types not listed in the switch get no type-specific element, only the common
				// condition fields.
				question = survey.getQuestionAt(typeBranch.getQuestionNo());
				switch (question.getQuestionType()) {
					// Dropdown conditions list each selected value as a dropdownItem in CDATA, in
					// list order. Each value is cast to String.
					case Question.QUESTION_DROPDOWN: 
						BranchDropdown branchDropdown = (BranchDropdown)typeBranch;
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t<branchDropdown>\r\n", charset);
						ArrayList selectedVals = branchDropdown.getSelectedValues();
						for (int j=0; j<selectedVals.size(); j++) {
							Utilities.write(os, indent, charset);
							Utilities.write(os, indent, charset);
							Utilities.write(os, "\t\t<dropdownItem><![CDATA[", charset);
							Utilities.write(os, (String)selectedVals.get(j), charset);
							Utilities.write(os, "]]></dropdownItem>\r\n", charset);
						}
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t</branchDropdown>\r\n", charset);
						break; 
					// Rating conditions take the start level and the number of levels from the
					// question itself, and the not-applicable flag and option selection from the
					// condition.
					case Question.QUESTION_RATING: 
						QuestionRating ratingQuestion = (QuestionRating)question;
						BranchRating branchRating = (BranchRating)typeBranch;
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t<branchRating>\r\n", charset);
	
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<ratingStartLevel>", charset);
						Utilities.write(os, ratingQuestion.getRatingStartLevel()+"", charset);
						Utilities.write(os, "</ratingStartLevel>\r\n", charset);
	
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<ratingLevels>", charset);
						Utilities.write(os, ratingQuestion.getRatingLevel()+"", charset);
						Utilities.write(os, "</ratingLevels>\r\n", charset);
	
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<NAOn>", charset);
						Utilities.write(os, branchRating.isNoneSelected()+"", charset);
						Utilities.write(os, "</NAOn>\r\n", charset);
	
						// Writes the index of each selected option. When not-applicable is
						// selected, a further position of -1 is added. For example, options false,
						// true, true with NA selected give positions 1, 2 and -1.
						boolean options[] = branchRating.getOptions();
						for (int j=0; j<options.length; j++) {
							if (options[j] == true) {
								Utilities.write(os, indent, charset);
								Utilities.write(os, indent, charset);
								Utilities.write(os, "\t\t<ratingOptionPosition>", charset);
								Utilities.write(os, j+"", charset);
								Utilities.write(os, "</ratingOptionPosition>\r\n", charset);
							}
						}
						if (branchRating.isNoneSelected()){
							Utilities.write(os, indent, charset);
							Utilities.write(os, indent, charset);
							Utilities.write(os, "\t\t<ratingOptionPosition>", charset);
							Utilities.write(os, "-1", charset);
							Utilities.write(os, "</ratingOptionPosition>\r\n", charset);
						}
	
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t</branchRating>\r\n", charset);				
						break;
					// Numeric conditions always carry both the long and the double bounds, so a
					// reader receives all four values whichever pair the condition uses.
					case Question.QUESTION_NUMERIC: 
						BranchNumeric branchNumeric = (BranchNumeric)typeBranch;
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t<branchNumeric>\r\n", charset);
						
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<minLongValue>", charset);
						Utilities.write(os, branchNumeric.getMinLongValue()+"", charset);
						Utilities.write(os, "</minLongValue>\r\n", charset);
						
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<maxLongValue>", charset);
						Utilities.write(os, branchNumeric.getMaxLongValue()+"", charset);
						Utilities.write(os, "</maxLongValue>\r\n", charset);

						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<minDoubleValue>", charset);
						Utilities.write(os, branchNumeric.getMinDoubleValue()+"", charset);
						Utilities.write(os, "</minDoubleValue>\r\n", charset);

						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<maxDoubleValue>", charset);
						Utilities.write(os, branchNumeric.getMaxDoubleValue()+"", charset);
						Utilities.write(os, "</maxDoubleValue>\r\n", charset);

						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t</branchNumeric>\r\n", charset);				

						break; 
					// The option count is the full length of the option array, selected or not,
					// followed by the indexes of the selected options. For example, an array of
					// length 4 with true at 0 and 3 gives optionCount 4 and positions 0 and 3.
					case Question.QUESTION_MULTIPLE: 
						BranchMultiple branchMultiple = (BranchMultiple)typeBranch;
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t<branchMultiple>\r\n", charset);
						
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<optionCount>", charset);
						Utilities.write(os, branchMultiple.getOptions().length+"", charset);
						Utilities.write(os, "</optionCount>\r\n", charset);
						
						boolean optionsMultiple[] = branchMultiple.getOptions();
						for (int j=0; j<optionsMultiple.length; j++) {
							if (optionsMultiple[j] == true) {
								Utilities.write(os, indent, charset);
								Utilities.write(os, indent, charset);
								Utilities.write(os, "\t\t<multipleOptionPosition>", charset);
								Utilities.write(os, j+"", charset);
								Utilities.write(os, "</multipleOptionPosition>\r\n", charset);
							}
						}

						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t</branchMultiple>\r\n", charset);			
						break; 
					// Matrix conditions take the column and row counts from the question, then
					// write one matrixCell for each selected cell.
					case Question.QUESTION_MATRIX:
						QuestionMatrix matrixQuestion = (QuestionMatrix)question;
						BranchMatrix branchMatrix = (BranchMatrix)typeBranch;
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t<branchMatrix>\r\n", charset);
						
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<matrixColumnCount>", charset);
						Utilities.write(os, matrixQuestion.getColumnCount()+"", charset);
						Utilities.write(os, "</matrixColumnCount>\r\n", charset);

						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t\t<matrixRowCount>", charset);
						Utilities.write(os, matrixQuestion.getRowCount()+"", charset);
						Utilities.write(os, "</matrixRowCount>\r\n", charset);
						
						// The condition's matrix is indexed column first, then row, and both loop
						// bounds come from the question's counts. For 2 columns and 3 rows, the
						// cells are visited as (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), and each
						// true cell writes its col and row.
						boolean matrix[][] = branchMatrix.getMatrix();
						for (int j=0; j<matrixQuestion.getColumnCount(); j++) {
							for (int k=0; k<matrixQuestion.getRowCount(); k++) {
								if (matrix[j][k] == true) {
									Utilities.write(os, indent, charset);
									Utilities.write(os, indent, charset);
									Utilities.write(os, "\t\t<matrixCell>\r\n", charset);

									Utilities.write(os, indent, charset);
									Utilities.write(os, indent, charset);
									Utilities.write(os, "\t\t\t<col>", charset);
									Utilities.write(os, j + "", charset);
									Utilities.write(os, "</col>\r\n", charset);

									Utilities.write(os, indent, charset);
									Utilities.write(os, indent, charset);
									Utilities.write(os, "\t\t\t<row>", charset);
									Utilities.write(os, k + "", charset);
									Utilities.write(os, "</row>\r\n", charset);

									Utilities.write(os, indent, charset);
									Utilities.write(os, indent, charset);
									Utilities.write(os, "\t\t</matrixCell>\r\n", charset);
								}
							}
						}
		
						Utilities.write(os, indent, charset);
						Utilities.write(os, indent, charset);
						Utilities.write(os, "\t</branchMatrix>\r\n", charset);			
						break; 
				}
			} catch (PersistenceException e){
				e.addMethodCallTrace("XMLSurveyWriter.writeBranchXML(): Could not write branch XML for question "+typeBranch.getQuestionNo()+", branch Id: "+branch.getBranchId()+", type branch Id: "+typeBranch.getBranchConditionId());
				throw e;
			}
			
			// Closes the condition at the branch indent plus one tab, one level out from its
			// children, which use the doubled indent.
			Utilities.write(os, indent, charset);
			Utilities.write(os, "\t</branchCondition>\r\n", charset);			
		}
		Utilities.write(os, indent, charset);
		Utilities.write(os, "</branch>\r\n", charset);	
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeBranchXML(): done writing branch info. Survey "+survey.getSurveyId());
		}
	}
	
	/**
	 * Writes a quotaList wrapper around the survey's top-level quota groups. It is called only for
	 * loaded surveys.
	 */
	private static void writeQuotaListXML(SurveyProxy survey, String indent, OutputStream os, String charset) throws IOException {
		QuestionGroupList groupList = survey.getQuotaList();
		// Without quotas nothing is written, not even an empty quotaList, so a reader must treat
		// the element as optional.
		if (groupList == null || groupList.size() == 0) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeQuotaListXML(): writing quotas for survey "+survey.getSurveyId());
		}
		Utilities.write(os, indent, charset);
		Utilities.write(os, "<quotaList>\r\n", charset);			
		for (int i=0; i<groupList.size(); i++){
			// Each top-level group is handed to writeQuotaXML, which also writes its subgroups.
			writeQuotaXML(groupList.getGroup(i), indent, os, charset);
		}
		Utilities.write(os, indent, charset);
		Utilities.write(os, "</quotaList>\r\n", charset);			
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeQuotaListXML(): done writing quotas for survey "+survey.getSurveyId());
		}
	}
	
	/**
	 * Writes XML for a quota, including its sub quotas.
	 */
	private static void writeQuotaXML(QuestionGroup quota, String indent, OutputStream os, String charset) throws IOException {
		// A null group is skipped without output, so gaps in a group list do not break the export.
		if (quota == null){
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeQuotaXML(): exporting quota "+quota.getQuotaId());
		}
		Utilities.write(os, indent, charset);
		Utilities.write(os, "<quota>\r\n", charset);			
		// Quota fields sit one tab inside the quota tag.
		String innerIndent = indent + "\t";
		
		// Each quota tag takes its value from the getter on the same line. Keep these pairs
		// together when changing either side, because the tag names are the exported format.
		writeElement(os, innerIndent, "quotaLimit", quota.getDisplayOrder(), charset);
		writeElement(os, innerIndent, "quotaIndex", quota.getLevel(), charset);
		writeElement(os, innerIndent, "quotaGroupIndex", quota.getParentId(), charset);
		writeElement(os, innerIndent, "quotaQuestionNumber", quota.getGroupSize(), charset);
		writeElement(os, innerIndent, "quotaType", quota.getDepth(), charset);
		writeElement(os, innerIndent, "quotaTargetIndex1", quota.getMaxDepth(), charset);
		writeElement(os, innerIndent, "quotaTargetIndex2", quota.getMinRows(), charset);
		
		// The group name is written as CDATA only when it is not null. An empty name is still
		// written.
		if (quota.getGroupName() != null){
			writeTextElement(os, innerIndent, "quotaGroupName", quota.getGroupName(), charset);
		}

		// Subgroups are written recursively inside a nested quotaList, at the same indent as their
		// parent quota's tags. Nesting depth follows the depth of the group tree.
		if (quota.getSubGroups() != null && 0 < quota.getSubGroups().size()){
			Utilities.write(os, indent, charset);
			Utilities.write(os, "<quotaList>\r\n", charset);			
			QuestionGroupList subList = quota.getSubGroups(); 
			for (int i=0; i<subList.size(); i++){
				writeQuotaXML(subList.getGroup(i), indent, os, charset);
			}
			Utilities.write(os, indent, charset);
			Utilities.write(os, "</quotaList>\r\n", charset);			
		}
		Utilities.write(os, indent, charset);
		Utilities.write(os, "</quota>\r\n", charset);			
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeQuotaXML(): done exporting quota "+quota.getQuotaId());
		}
	}
	
	/** Writes Responses Piping XML. */
	private static void writePipingXML(SurveyProxy survey, String indent, OutputStream os, String charset) throws IOException {
		// Writes one piping element for each piping definition of the survey. A null or empty map
		// writes nothing.
		PipingDetailsMap detailMap = survey.getPipingDetails();
		if (detailMap == null || detailMap.size() == 0){
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writePipingXML(): start piping export, survey "+survey.getSurveyId());
		}
		// The map is converted to an array and walked in array order, so the output order is
		// whatever toArray2 returns.
		PipingDetails[] details = detailMap.toArray2();
		for (int i=0; i<details.length; i++){
			PipingDetails detail = details[i];
			Utilities.write(os, indent, charset);
			Utilities.write(os, "<piping>\r\n", charset);			
			String innerIndent = indent + "\t";
			writeElement(os, innerIndent, "pipingName", detail.getPipingName(), charset);
			writeElement(os, innerIndent, "pipingType", detail.getPipingType(), charset);
			writeElement(os, innerIndent, "sourceType", detail.getSourceType(), charset);
			// After the common name, piping type and source type, the source type picks the extra
			// fields: 1 adds question data, 2 a URL parameter name, 3 invitee data, and 4 a fixed
			// value. Any other source type writes only the common fields.
			switch (detail.getSourceType()){
				case 1:
					// The piping stores a question id, but the export writes the question's number
					// as found by Utilities.getQuestionNo in this survey.
					writeElement(os, innerIndent, "questionNo", Utilities.getQuestionNo(survey, detail.getQuestionId()), charset);
					writeElement(os, innerIndent, "questionSourceType", detail.getQuestionSourceType(), charset);
					// For question sources, type 1 adds an element name and type 2 adds a matrix
					// cell plus a delimiter for multiple values. Other question source types add
					// nothing beyond questionSourceType.
					switch (detail.getQuestionSourceType()){
						case 1:
							writeElement(os, innerIndent, "intextElementName", detail.getIntextElementName(), charset);				
							break;
						case 2:
							writeElement(os, innerIndent, "col", detail.getMatrixCellCol(), charset);				
							writeElement(os, innerIndent, "row", detail.getMatrixCellRow(), charset);				
							writeTextElement(os, innerIndent, "multipleValueDelimiter", detail.getMultipleValueDelimiter(), charset);				
							break;
					}
					break;
				case 2:
					writeTextElement(os, innerIndent, "URLParamName", detail.getURLParamName(), charset);				
					break;
				case 3:
					writeElement(os, innerIndent, "inviteeDataType", detail.getInviteeDataType(), charset);				
					writeTextElement(os, innerIndent, "inviteeDataName", detail.getInviteeDataName(), charset);				
					break;
				case 4:
					writeTextElement(os, innerIndent, "fixedValue", detail.getFixedValue(), charset);				
					break;
			}
			// Each piping element is closed and logged separately, so the debug message appears
			// once per definition, not once per survey.
			Utilities.write(os, indent, charset);
			Utilities.write(os, "</piping>\r\n", charset);			
			if (log.isDebugEnabled()) {
				log.debug("XMLSurveyWriter.writePipingXML(): done exporting piping, survey "+survey.getSurveyId());
			}
		}
	}
	
	/**
	 * Writes the survey structure, optionally followed by its child surveys.
	 * @param user
	 * @param survey
	 * @param indent
	 * @param os
	 * @throws PersistenceException
	 */
	private static void writeSurveyStructure(User2 user, SurveyProxy survey, String indent, boolean includeChildSurveys, String languageCode, OutputStream os, String charset) throws PersistenceException, IOException {
		// Writes one survey element with all of its settings and content. With includeChildSurveys
		// set, it calls itself once for each other language. Fields are in a fixed order and each
		// tag is written at the given indent.
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeSurveyStructure(): starting survey "+survey.getSurveyId());
		}
		// The survey texts object supplies the cancel, window, upload, comeback and login strings
		// further down.
		SurveyTexts surveyTexts = survey.getSurveyTexts();
		// The survey tag sits two characters left of its children. The top-level indent of five
		// spaces gives three, and a child survey's ten-space indent gives eight. The indent must
		// be at least two characters long.
		String indentMinusOne = indent.substring(0, indent.length()-2);
		Utilities.write(os, indentMinusOne+"<survey>\r\n", charset);
		
		// the custom id
		String customId = survey.getCustomId();
		// The custom id is written only when set, and it is written without CDATA.
		if (customId != null && !customId.equals("")) {
			Utilities.write(os, indent+"<customId>", charset);
			Utilities.write(os, customId, charset);
			Utilities.write(os, "</customId>\r\n", charset);
		}
		// Survey name:
		Utilities.write(os, indent+"<surveyName><![CDATA[", charset);
		Utilities.write(os, survey.getSurveyName(), charset);
		Utilities.write(os, "]]></surveyName>\r\n", charset);

		// content type		
		Utilities.write(os, indent+"<contentType><![CDATA[", charset);
		// A content type of 1 is exported as 0 and every other value is exported unchanged. For
		// example, 1 becomes 0 and 2 stays 2.
		int contentType = survey.getContentType();
		if (contentType == 1) 
			contentType = 0;
		Utilities.write(os, contentType+"", charset);
		Utilities.write(os, "]]></contentType>\r\n", charset);

		// Heading
		String surveyHeading;
		surveyHeading = survey.getSurveyHeading();
		// Heading and intro are always written, with null turned into an empty string, so these
		// tags are always present.
		if (surveyHeading == null) surveyHeading = "";
		Utilities.write(os, indent+"<surveyHeading><![CDATA[", charset);
		Utilities.write(os, surveyHeading, charset);
		Utilities.write(os, "]]></surveyHeading>\r\n", charset);

		// intro
		String surveyIntro;
		surveyIntro = survey.getSurveyIntro();
		if (surveyIntro == null) surveyIntro = "";
		Utilities.write(os, indent+"<surveyIntro><![CDATA[", charset);
		Utilities.write(os, surveyIntro, charset);
		Utilities.write(os, "]]></surveyIntro>\r\n", charset);
		
		// export version
		Utilities.write(os, indent+"<exportedOpinioVersion><![CDATA[", charset);
		// Records the version of the running system, taken from SystemGlobals, in the export.
		Utilities.write(os, SystemGlobals.getVersion()+"", charset);
		Utilities.write(os, "]]></exportedOpinioVersion>\r\n", charset);
		
		// created date
		Utilities.write(os, indent+"<createdDate>", charset);
		// The created, last-updated, start and stop dates are written through string
		// concatenation, so their format is the toString format of the values returned and a null
		// becomes the text null.
		Utilities.write(os, survey.getCreatedDate()+"", charset);
		Utilities.write(os, "</createdDate>\r\n", charset);

		// last modification date
		Utilities.write(os, indent+"<lastUpdatedDate>", charset);
		Utilities.write(os, survey.getLastModified()+"", charset);
		Utilities.write(os, "</lastUpdatedDate>\r\n", charset);
		
		// start date
		Utilities.write(os, indent+"<startDate>", charset);
		Utilities.write(os, survey.getStartDate()+"", charset);
		Utilities.write(os, "</startDate>\r\n", charset);
		
		// stop date	
		Utilities.write(os, indent+"<stopDate>", charset);
		Utilities.write(os, survey.getStopDate()+"", charset);
		Utilities.write(os, "</stopDate>\r\n", charset);

		// store pg. resp. on	
		Utilities.write(os, indent+"<storePageResponseOn>", charset);
		Utilities.write(os, survey.getStorePageResponseOn()+"", charset);
		Utilities.write(os, "</storePageResponseOn>\r\n", charset);

		// branch count					
		Utilities.write(os, indent+"<branchCount>", charset);
		// The branch count is the size of the branch list, which is the same list that supplies
		// the branch elements written later.
		Utilities.write(os, survey.getBranchList().size()+"", charset);
		Utilities.write(os, "</branchCount>\r\n", charset);
		
		// branching type					
		Utilities.write(os, indent+"<branchingType>", charset);
		Utilities.write(os, survey.getBranchingType()+"", charset);
		Utilities.write(os, "</branchingType>\r\n", charset);

		// multipleChoiceFilterType
		String multipleChoiceFilterType = survey.getAttribute("hideFilteredOptions");
		if (Utilities.isNullOrEmpty(multipleChoiceFilterType))
			multipleChoiceFilterType = "disable";
		Utilities.write(os, indent+"<multChoiceFilterType>", charset);
		Utilities.write(os, multipleChoiceFilterType+"", charset);
		Utilities.write(os, "</multChoiceFilterType>\r\n", charset);

		//Background Image
		String bgImage = survey.getBgImage();
		// Background image and colour are optional and written only when non-empty. Form width,
		// title font size and body font size below are always written.
		if(bgImage != null && !bgImage.equals("")){
			Utilities.write(os, indent+"<bgImage><![CDATA[", charset);
			Utilities.write(os, bgImage, charset);
			Utilities.write(os, "]]></bgImage>\r\n", charset);
		}	
		// Background Color
		String bgColor = survey.getBgColor();
		if(bgColor != null && !bgColor.equals("")){
			Utilities.write(os, indent+"<bgColor>", charset);
			Utilities.write(os, bgColor, charset);
			Utilities.write(os, "</bgColor>\r\n", charset);
		}
		// Form Width
		Utilities.write(os, indent+"<formWidth>", charset);
		Utilities.write(os, survey.getFormWidth()+"", charset);
		Utilities.write(os, "</formWidth>\r\n", charset);
		
		// Heading Font Type		
		String font = survey.getTitleFont();
		if(font != null && !font.equals("")){
			Utilities.write(os, indent+"<titleFont>", charset);
			Utilities.write(os, font, charset);
			Utilities.write(os, "</titleFont>\r\n", charset);
		}
		// Heading Font Size
		Utilities.write(os, indent+"<titleFontSize>", charset);
		Utilities.write(os, survey.getTitleFontSize()+"", charset);
		Utilities.write(os, "</titleFontSize>\r\n", charset);
		// Heading Font Color
		String fontColor = survey.getTitleColor();
		if(fontColor != null && !fontColor.equals("")){
			Utilities.write(os, indent+"<titleColor>", charset);
			Utilities.write(os, fontColor, charset);
			Utilities.write(os, "</titleColor>\r\n", charset);
		}
		// Body Font Type
		font = survey.getFont();
		if(font != null && !font.equals("")){
			Utilities.write(os, indent+"<font>", charset);
			Utilities.write(os, font, charset);
			Utilities.write(os, "</font>\r\n", charset);			
		}
		// Body Font Size
		Utilities.write(os, indent+"<fontSize>", charset);
		Utilities.write(os, survey.getFontSize()+"", charset);
		Utilities.write(os, "</fontSize>\r\n", charset);
		// Body Font Color
		fontColor = survey.getFontColor();
		if(fontColor != null && !fontColor.equals("")){
			Utilities.write(os, indent+"<fontColor>", charset);
			Utilities.write(os, fontColor, charset);
			Utilities.write(os, "</fontColor>\r\n", charset);
		}

		// css file to use when showing survey HTML online
		String cssValue = survey.getCssUrl();
		if (cssValue != null && !cssValue.equals("")){
			Utilities.write(os, indent+"<CSS_URL><![CDATA[", charset);
			Utilities.write(os, cssValue, charset);
			Utilities.write(os, "]]></CSS_URL>\r\n", charset);
		}
		// css file to use when translating the survey
		String translationCssValue = survey.getTranslationCSS();
		if (translationCssValue != null && !translationCssValue.equals("")){
			Utilities.write(os, indent+"<translationCSS_URL><![CDATA[", charset);
			Utilities.write(os, translationCssValue, charset);
			Utilities.write(os, "]]></translationCSS_URL>\r\n", charset);
		}
		
		// Header
		String header = survey.getHeader();
		if (header == null){
			header = "";
		}
		Utilities.write(os, indent+"<header><![CDATA[", charset);
		Utilities.write(os, header, charset);
		Utilities.write(os, "]]></header>\r\n", charset);
		
		// Tablet header
		String tabletHeader = survey.getTabletHeader();
		if (tabletHeader == null){
			tabletHeader = "";
		}
		Utilities.write(os, indent+"<tabletHeader><![CDATA[", charset);
		Utilities.write(os, tabletHeader, charset);
		Utilities.write(os, "]]></tabletHeader>\r\n", charset);

		// Mobile header
		String mobileHeader = survey.getMobileHeader();
		if (mobileHeader == null){
			mobileHeader = "";
		}
		Utilities.write(os, indent+"<mobileHeader><![CDATA[", charset);
		Utilities.write(os, mobileHeader, charset);
		Utilities.write(os, "]]></mobileHeader>\r\n", charset);
		
		// Footer
		String footer = survey.getFooter();
		if (footer == null){
			footer = "";
		}
		Utilities.write(os, indent+"<footer><![CDATA[", charset);
		Utilities.write(os, footer, charset);
		Utilities.write(os, "]]></footer>\r\n", charset);
		
		// Thanks
		String thankYouNote = survey.getThankYouNote();
		if (thankYouNote == null){
			thankYouNote = "";
		}
		Utilities.write(os, indent+"<thankYouNote><![CDATA[", charset);
		Utilities.write(os, thankYouNote, charset);
		Utilities.write(os, "]]></thankYouNote>\r\n", charset);
		
		// Language Code
		Utilities.write(os, indent+"<languageCode><![CDATA[", charset);
		// The language code comes from the parameter, not the survey. For a child survey it is the
		// language under which that child was loaded.
		Utilities.write(os, languageCode, charset);
		Utilities.write(os, "]]></languageCode>\r\n", charset);
		
		// Language Switch Type
		Utilities.write(os, indent+"<languageSwitchType>", charset);
		Utilities.write(os, survey.getLanguageSwitchType()+"", charset);
		Utilities.write(os, "</languageSwitchType>\r\n", charset);
		
		// multiple submissions
		Utilities.write(os, indent+"<multipleSubmissions>", charset);
		Utilities.write(os, survey.getMultipleSubmissions()+"", charset);
		Utilities.write(os, "</multipleSubmissions>\r\n", charset);
		
		// Max. Responses
		Utilities.write(os, indent+"<maxResponses>", charset);
		Utilities.write(os, survey.getRespondentLimit()+"", charset);
		Utilities.write(os, "</maxResponses>\r\n", charset);
		
		// Max upload size
		Utilities.write(os, indent+"<maxUploadSize>", charset);
		Utilities.write(os, survey.getMaxUploadSize()+"", charset);
		Utilities.write(os, "</maxUploadSize>\r\n", charset);
		
		// column count
		Utilities.write(os, indent+"<surveyColumnCount>", charset);
		Utilities.write(os, survey.getColumnCount()+"", charset);
		Utilities.write(os, "</surveyColumnCount>\r\n", charset);
		
		// prevent methods
		BitSet preventMethodsB = survey.getPreventMethods();
		int preventMethodsInt = preventMethodsB.cardinality();
		if (preventMethodsInt > 0){
			Utilities.write(os, indent+"<preventMethod>", charset);
			if (preventMethodsInt == 1){
				Utilities.write(os, preventMethodsB.nextSetBit(0)+"", charset);
			} else {
				// toString lists all set bits
				Utilities.write(os, preventMethodsB.toString(), charset);
			}
			Utilities.write(os, "</preventMethod>\r\n", charset);
		}
		
		// multiple submission check type
		Utilities.write(os, indent+"<multipleSubmCheckType>", charset);
		Utilities.write(os, survey.getMultipleSubmissionsCheckType()+"", charset);
		Utilities.write(os, "</multipleSubmCheckType>\r\n", charset);
		
		// progess bar display type
		Utilities.write(os, indent+"<progressBar>", charset);
		Utilities.write(os, survey.getProgressBar()+"", charset);
		Utilities.write(os, "</progressBar>\r\n", charset);

		// progress bar label
		Utilities.write(os, indent+"<progressBarLabel>", charset);
		Utilities.write(os, survey.getProgressBarText()+"", charset);
		Utilities.write(os, "</progressBarLabel>\r\n", charset);
		
		// template name
		String templateName = survey.getHtmlFile();
		if (templateName != null && !templateName.equals("")){
			Utilities.write(os, indent+"<template><![CDATA[", charset);
			Utilities.write(os, templateName, charset);
			Utilities.write(os, "]]></template>\r\n", charset);
		}
		
		String beforeSurveyTag = survey.getBeforeSurveyTag();
		if (beforeSurveyTag != null && !beforeSurveyTag.equals("")){
			Utilities.write(os, indent+"<beforeSurveyTag><![CDATA[", charset);
			Utilities.write(os, beforeSurveyTag, charset);
			Utilities.write(os, "]]></beforeSurveyTag>\r\n", charset);
		}
		
		String afterSurveyTag = survey.getAfterSurveyTag();
		if (afterSurveyTag != null && !afterSurveyTag.equals("")){
			Utilities.write(os, indent+"<afterSurveyTag><![CDATA[", charset);
			Utilities.write(os, afterSurveyTag, charset);
			Utilities.write(os, "]]></afterSurveyTag>\r\n", charset);
		}
		
		// redirect address
		String redirectAddress = survey.getRedirectAddress();
		if (redirectAddress != null && !redirectAddress.equals("")){
			Utilities.write(os, indent+"<redirectAddress><![CDATA[", charset);
			Utilities.write(os, redirectAddress, charset);
			Utilities.write(os, "]]></redirectAddress>\r\n", charset);
		}

		// redirectAfter
		Utilities.write(os, indent+"<redirectAfter>", charset);
		Utilities.write(os, survey.getRedirectAfter()+"", charset);
		Utilities.write(os, "</redirectAfter>\r\n", charset);

		// redirectType
		Utilities.write(os, indent+"<redirectType>", charset);
		Utilities.write(os, survey.getRedirectType()+"", charset);
		Utilities.write(os, "</redirectType>\r\n", charset);

		// store OP data on	
		Utilities.write(os, indent+"<storeOPDataOn>", charset);
		Utilities.write(os, survey.getStoreOPDataOn()+"", charset);
		Utilities.write(os, "</storeOPDataOn>\r\n", charset);
	
		// Sender name and address come from the survey attributes fromEmailName and
		// fromEmailAddress, and are written only when non-empty.
		String fromName = survey.getAttribute("fromEmailName");
		if (!Utilities.isNullOrEmpty(fromName)){
			Utilities.write(os, indent+"<fromName><![CDATA[", charset);
			Utilities.write(os, fromName, charset);
			Utilities.write(os, "]]></fromName>\r\n", charset);
		}
		
		String fromEmail = survey.getAttribute("fromEmailAddress");
		if (!Utilities.isNullOrEmpty(fromEmail)){
			Utilities.write(os, indent+"<fromEmail><![CDATA[", charset);
			Utilities.write(os, fromEmail, charset);
			Utilities.write(os, "]]></fromEmail>\r\n", charset);
		}
	
		// Start Button Text or Default Text
		String startText;
		startText = survey.getStartButtonText();
		if (startText == null)	startText = "";
		Utilities.write(os, indent+"<startText><![CDATA[", charset);
		Utilities.write(os, startText, charset);
		Utilities.write(os, "]]></startText>\r\n", charset);
		// Start Button Image
		String startImage;
		startImage = survey.getStartImage();
		if(startImage != null && !startImage.equals("")){
			Utilities.write(os, indent+"<startImageButton><![CDATA[", charset);
			Utilities.write(os, startImage, charset);
			Utilities.write(os, "]]></startImageButton>\r\n", charset);
		}
		// Next Button Text or Default Text
		String nextText;
		nextText = survey.getNextButtonText();
		if (nextText == null)	nextText = "";
		Utilities.write(os, indent+"<nextText><![CDATA[", charset);
		Utilities.write(os, nextText, charset);
		Utilities.write(os, "]]></nextText>\r\n", charset);
		// Next Button Image
		String nextImage;
		nextImage = survey.getNextImage();
		if(nextImage != null && !nextImage.equals("")){
			Utilities.write(os, indent+"<nextImageButton><![CDATA[", charset);
			Utilities.write(os, nextImage, charset);
			Utilities.write(os, "]]></nextImageButton>\r\n", charset);
		}

		// Submit Button Text or Default Text
		String submitText;
		submitText = survey.getFinishButtonText();
		if (submitText == null)	submitText = "";
		Utilities.write(os, indent+"<finishText><![CDATA[", charset);
		Utilities.write(os, submitText, charset);
		Utilities.write(os, "]]></finishText>\r\n", charset);
		// Submit Button Image
		String submitImage;
		submitImage = survey.getFinishImage();
		if(submitImage != null && !submitImage.equals("")){
			Utilities.write(os, indent+"<finishImageButton><![CDATA[", charset);
			Utilities.write(os, submitImage, charset);
			Utilities.write(os, "]]></finishImageButton>\r\n", charset);
		}
		// Back Button Text
		String backText;
		backText = survey.getBackButtonText();
		if (backText == null)	backText = "";
		Utilities.write(os, indent+"<backText><![CDATA[", charset);
		Utilities.write(os, backText, charset);
		Utilities.write(os, "]]></backText>\r\n", charset);
		// Back Button Image
		String backImage;
		backImage = survey.getBackButtonImage();
		if(backImage != null && !backImage.equals("")){
			Utilities.write(os, indent+"<backImageButton><![CDATA[", charset);
			Utilities.write(os, backImage, charset);
			Utilities.write(os, "]]></backImageButton>\r\n", charset);
		}
		// Back Button On				
		Utilities.write(os, indent+"<backButtonOn>", charset);
		Utilities.write(os, survey.getBackButtonOn()+"", charset);
		Utilities.write(os, "</backButtonOn>\r\n", charset);
		// Cancel Button
		String cancelText;
		// The cancel button text and window title come from the survey texts and appear only when
		// non-empty.
		cancelText = surveyTexts.getCancelButton();
		if(cancelText != null && !cancelText.equals("")){
			Utilities.write(os, indent+"<cancelButton><![CDATA[", charset);
			Utilities.write(os, cancelText, charset);
			Utilities.write(os, "]]></cancelButton>\r\n", charset);
		}
		
		// Window Title.
		String windowTitle = surveyTexts.getWindowTitle();
		if (windowTitle != null && !windowTitle.equals("")){
			Utilities.write(os, indent+"<windowTitle><![CDATA[", charset);
			Utilities.write(os, windowTitle, charset);
			Utilities.write(os, "]]></windowTitle>\r\n", charset);
		}
		
		// Strings used by the file upload control
		if (survey.hasUploadQuestions()){
			String temp = surveyTexts.getSurveyUploadDenied();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadDenied><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadDenied>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadImageName();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadImageName><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadImageName>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileNotFound();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileNotFound><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileNotFound>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadImagesOnly();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadImagesOnly><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadImagesOnly>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadTooBig();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadTooBig><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadTooBig>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadSelectTitle();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadSelectTitle><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadSelectTitle>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadSelectHelp();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadSelectHelp><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadSelectHelp>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadSelectLabel();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadSelectLabel><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadSelectLabel>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadButtonSelect();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadButtonSelect><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadButtonSelect>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadButtonUpload();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadButtonUpload><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadButtonUpload>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadButtonClose();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadButtonClose><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadButtonClose>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadButtonStart();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadButtonStart><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadButtonStart>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadButtonBack();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadButtonBack><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadButtonBack>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadNewTitle();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadNewTitle><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadNewTitle>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadNewHelp();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadNewHelp><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadNewHelp>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadNewImage();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadNewImage><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadNewImage>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadNewName();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadNewName><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadNewName>\r\n", charset);
			}
		}
		
		// Additional strings of the file upload control
		if (survey.hasUploadTypes()){
			String temp = surveyTexts.getSurveyUploadIdle();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadIdle><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadIdle>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadInvalidField();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadInvalidField><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadInvalidField>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileWaitingForSize();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileWaitingForSize><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileWaitingForSize>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileSizeNotAvailable();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileSizeNotAvail><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileSizeNotAvail>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileLoading();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileLoading><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileLoading>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileLoadError();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileLoadError><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileLoadError>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileProcessing();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileProc><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileProc>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileProcessingComplete();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileProcComplete><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileProcComplete>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileProcessingAborted();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileProcAborted><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileProcAborted>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileProcessingError();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileProcError><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileProcError>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileProcessingRevertError();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileProcRevertErr><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileProcRevertErr>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileRemoveError();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyUploadFileRemoveError><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileRemoveError>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadTapToCancel();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadTapToCancel><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadTapToCancel>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadTapToRetry();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadTapToRetry><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadTapToRetry>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadTapToUndo();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadTapToUndo><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadTapToUndo>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadFileTypeNotAllowed();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadFileTypeNotAllowed><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadFileTypeNotAllowed>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadMaxFileSizeExceeded();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadMaxFileSizeExceeded><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadMaxFileSizeExceeded>\r\n", charset);
			}
			temp = surveyTexts.getSurveyUploadMaxFileSize();
			if (temp != null && !temp.equals("")) {
				Utilities.write(os, indent + "<surveyUploadMaxFileSize><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyUploadMaxFileSize>\r\n", charset);
			}
		}
		
		
		// Save and back
		boolean saveAndBack = survey.getSaveAndBack();
		Utilities.write(os, indent+"<saveAndBack>", charset);
		Utilities.write(os, saveAndBack+"", charset);
		Utilities.write(os, "</saveAndBack>\r\n", charset);
		
		//	Save Buttons Text or Default Text
		String saveText;
		saveText = survey.getSaveButtonText();
		if (saveText == null)	saveText = "";
		Utilities.write(os, indent+"<saveText><![CDATA[", charset);
		Utilities.write(os, saveText, charset);
		Utilities.write(os, "]]></saveText>\r\n", charset);
		//	Save Buttons Image
		String saveImage;
		saveImage = survey.getSaveImage();
		if(saveImage != null && !saveImage.equals("")){
			Utilities.write(os, indent+"<saveImageButton><![CDATA[", charset);
			Utilities.write(os, saveImage, charset);
			Utilities.write(os, "]]></saveImageButton>\r\n", charset);
		}
		// The comeback strings are exported only when save-and-back is on, and even then only
		// those that are non-empty.
		if (saveAndBack){
			// Customized Save and Continue Later Strings. If not filled in, no tags must be entered for the options
			String temp = surveyTexts.getSurveyComebackHelp();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackHelp><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackHelp>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackEmail();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackEmail><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackEmail>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackEmailSubject();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackEmailSubject><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackEmailSubject>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackEmailBody();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackEmailBody><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackEmailBody>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackLinkSent();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackLinkSent><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackLinkSent>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackSendButton();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackSendButton><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackSendButton>\r\n", charset);
			}
			temp = surveyTexts.getSurveyComebackInvalidEmail();
			if (temp != null && !temp.equals("")){
				Utilities.write(os, indent+"<surveyComebackInvalidEmail><![CDATA[", charset);
				Utilities.write(os, temp, charset);
				Utilities.write(os, "]]></surveyComebackInvalidEmail>\r\n", charset);
			}			
		}
		
		// Strings for the survey login.
		String temp = surveyTexts.getSurveyLoginInviteeId();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginInviteeId><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginInviteeId>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginInviteeIdKey();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginInviteeIdKey><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginInviteeIdKey>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginPassword();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginPassword><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginPassword>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginRespondentId();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginRespondentId><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginRespondentId>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginTicket();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginTicket><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginTicket>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginButton();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginButton><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginButton>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginReturnHelp();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginReturnHelp><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginReturnHelp>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginPasswordHelp();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginPasswordHelp><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginPasswordHelp>\r\n", charset);
		}
		temp = surveyTexts.getSurveyLoginInviteeHelp();
		if (temp != null && !temp.equals("")){
			Utilities.write(os, indent+"<surveyLoginInviteeHelp><![CDATA[", charset);
			Utilities.write(os, temp, charset);
			Utilities.write(os, "]]></surveyLoginInviteeHelp>\r\n", charset);
		}
		
		// The custom font name and URL come from attributes whose keys contain spaces, and they
		// are written only when non-empty.
		String customFont = survey.getAttribute("custom font");
		if (!Utilities.isNullOrEmpty(customFont)){
			Utilities.write(os, indent+"<customFont><![CDATA[", charset);
			Utilities.write(os, customFont, charset);
			Utilities.write(os, "]]></customFont>\r\n", charset);
		}

		String customFontUrl = survey.getAttribute("custom font url");
		if (!Utilities.isNullOrEmpty(customFontUrl)){
			Utilities.write(os, indent+"<customFontUrl><![CDATA[", charset);
			Utilities.write(os, customFontUrl, charset);
			Utilities.write(os, "]]></customFontUrl>\r\n", charset);
		}

		// value directly from survey
		Utilities.write(os, indent+"<dislpayQuestionNo>", charset);
		Utilities.write(os, survey.getDisplayQuestionNumber()+"", charset);
		Utilities.write(os, "</dislpayQuestionNo>\r\n", charset);
		
		//survey AccessControl information
		Utilities.write(os, indent+"<validationType>", charset);
		Utilities.write(os, survey.getValidationType()+"", charset);
		Utilities.write(os, "</validationType>\r\n", charset);

		Utilities.write(os, indent+"<authenticationType>", charset);
		Utilities.write(os, survey.getAuthenticationType()+"", charset);
		Utilities.write(os, "</authenticationType>\r\n", charset);
		// The survey password is written only when the authentication type is 1.
		if ( survey.getAuthenticationType() == 1 ) {
			Utilities.write(os, indent+"<password><![CDATA[", charset);
			Utilities.write(os, survey.getPassword(), charset);
			Utilities.write(os, "]]></password>\r\n", charset);
		}
		Utilities.write(os, indent+"<anonymityType>", charset);
		Utilities.write(os, survey.getInvitationsAnonymity()+"", charset);
		Utilities.write(os, "</anonymityType>\r\n", charset);

		//optional values
		if (survey.getAuthPluginClass() != null){
			Utilities.write(os, indent+"<authPluginClassName>", charset);
			Utilities.write(os, survey.getAuthPluginClass(), charset);
			Utilities.write(os, "</authPluginClassName>\r\n", charset);
		}
		
		Utilities.write(os, indent+"<multSubmCheckType>", charset);
		Utilities.write(os, survey.getMultipleSubmissionsCheckType()+"", charset);
		Utilities.write(os, "</multSubmCheckType>\r\n", charset);

		if (survey.getTemplateName() != null){
			Utilities.write(os, indent+"<pollTemplateName><![CDATA[", charset);
			Utilities.write(os, survey.getTemplateName(), charset);
			Utilities.write(os, "]]></pollTemplateName>\r\n", charset);
		}
		
		if (survey.getPollStyleCustom() != null){
			Utilities.write(os, indent+"<pollHTMLDefaultStyle><![CDATA[", charset);
			Utilities.write(os, survey.getPollStyleCustom(), charset);
			Utilities.write(os, "]]></pollHTMLDefaultStyle>\r\n", charset);
		}
		
		// Poll action and poll result type are always written. The see-result and total-count
		// texts only appear when non-empty.
		Utilities.write(os, indent+"<pollAction>", charset);
		Utilities.write(os, survey.getPollAction()+"", charset);
		Utilities.write(os, "</pollAction>\r\n", charset);
		
		Utilities.write(os, indent+"<pollResultType>", charset);
		Utilities.write(os, survey.getPollResultType()+"", charset);
		Utilities.write(os, "</pollResultType>\r\n", charset);

		String pollSeeResultText = survey.getPollSeeResultText();
		if (pollSeeResultText != null && !pollSeeResultText.equals("")){
			Utilities.write(os, indent+"<pollSeeResult><![CDATA[", charset);
			Utilities.write(os, pollSeeResultText, charset);
			Utilities.write(os, "]]></pollSeeResult>\r\n", charset);
		}
		
		String pollTotalText = survey.getPollTotalText();
		if (pollTotalText != null && !pollTotalText.equals("")){
			Utilities.write(os, indent+"<pollTotalCountText><![CDATA[", charset);
			Utilities.write(os, pollTotalText, charset);
			Utilities.write(os, "]]></pollTotalCountText>\r\n", charset);
		}
		
		// Translator data is written only when the token, key, name and email are all non-empty.
		// If any one of them is missing, no translator element appears at all.
		Invitee validationRules = survey.getTranslator();
		if (validationRules != null){
			String token = validationRules.getToken();
			String key = validationRules.getKey();
			String name = validationRules.getName();
			String address = validationRules.getEmail();			
			if (token != null && !token.equals("") && key != null && !key.equals("") && 
					name != null && !name.equals("") && address != null && !address.equals("")){
					Utilities.write(os, indent+"<translator>\r\n", charset);
					Utilities.write(os, indent+"\t<translatorId><![CDATA[", charset);
					Utilities.write(os, token, charset);
					Utilities.write(os, "]]></translatorId>\r\n", charset);
					Utilities.write(os, indent+"\t<translatorKey><![CDATA[", charset);
					Utilities.write(os, key, charset);
					Utilities.write(os, "]]></translatorKey>\r\n", charset);
					Utilities.write(os, indent+"\t<translatorName><![CDATA[", charset);
					Utilities.write(os, name, charset);
					Utilities.write(os, "]]></translatorName>\r\n", charset);
					Utilities.write(os, indent+"\t<translatorEmail><![CDATA[", charset);
					Utilities.write(os, address, charset);
					Utilities.write(os, "]]></translatorEmail>\r\n", charset);
					Utilities.write(os, indent+"</translator>\r\n", charset);
			}
		}

		// questions
		ArrayList questionList = survey.getQuestions();
		for (int i=0; i<questionList.size(); i++){
			XMLQuestionWriter.writeQuestion((Question)questionList.get(i), i+1, indent, os, charset);
		}
		
		// survey sections
		ArrayList surveySections = survey.getSurveySections();
		for (int i=0; i<surveySections.size(); i++){
			writeSurveyPage((SurveySection)surveySections.get(i), i+1, indent, os, charset);
		}

		// filter array
		Utilities.write(os, indent+"<filterArray>", charset);
		Utilities.write(os, survey.getFilterArray().toString(), charset);
		Utilities.write(os, "</filterArray>\r\n", charset);
		
		// branches
		int branch_count;
		ArrayList branch_list;
		Branch branch;
		branch_list = survey.getBranchList();
		branch_count = branch_list.size();
		// Each branch is written in list order. A PersistenceException from any of them leaves
		// this method and stops the export.
		for (int i=0; i<branch_count; i++) {
			branch = (Branch) branch_list.get(i);
			writeBranchXML(survey, branch, indent, os, charset);
		}
		
		// A survey that is not loaded exports its two up-to-date flags, and a loaded survey
		// exports its quotas instead. Quotas therefore never appear for an unloaded survey, and
		// the flags never appear for a loaded one.
		if (!survey.isLoaded()){
			Utilities.write(os, indent+"<isAttrUpToDate>", charset);
			Utilities.write(os, survey.isAttributesUpToDate()+"", charset);
			Utilities.write(os, "</isAttrUpToDate>\r\n", charset);

			Utilities.write(os, indent+"<isUpToDate>", charset);
			Utilities.write(os, survey.isUpToDate()+"", charset);
			Utilities.write(os, "</isUpToDate>\r\n", charset);
		} else {
			writeQuotaListXML(survey, indent, os, charset);
		}
		
		// child surveys, if this is wanted
		if (includeChildSurveys){
			ArrayList surveyLanguages = survey.getSurveyLanguages();
			for (int i=0; i<surveyLanguages.size(); i++){
				String language = (String)surveyLanguages.get(i);
				// The current language is skipped, so the parent is not written again as its own
				// child.
				if (!language.equals(languageCode)){
					// this is a child survey
					try {
						SurveyProxy childSurvey = SurveyManager2.getSurveyForLanguage(user, survey.getSurveyId(), language);
						if (childSurvey != null){
							Utilities.write(os, indent+"<childSurvey>\r\n", charset);
							// The child is written at double the indent, and child export is
							// switched off, so nesting stops at one level. With the top-level
							// indent of five spaces, the child's fields sit at ten spaces and its
							// survey tag at eight.
							writeSurveyStructure(user, childSurvey, indent+indent, false, language, os, charset);
							Utilities.write(os, indent+"</childSurvey>\r\n", charset);
						}
					} catch (PersistenceException e){
						// the child survey is not available -> continue
						log.debug("XMLSurveyWriter.writeSurveyStructure(): Could not include child survey for survey "+survey.getSurveyId()+"\n"+Utilities.getStackTraceAsString(e));
					}
				}
			}
		}
		
		// piping
		writePipingXML(survey, indent, os, charset);		
		
		// Piping is written just before this closing tag, after any child surveys. The closing tag
		// uses the same shortened indent as the opening survey tag.
		Utilities.write(os, indentMinusOne+"</survey>\r\n", charset);
		
		if (log.isDebugEnabled()) {
			log.debug("XMLSurveyWriter.writeSurveyStructure(): done with survey "+survey.getSurveyId());
		}
	}
}
