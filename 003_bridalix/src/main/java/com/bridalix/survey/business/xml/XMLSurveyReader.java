/*
 * Builds a persisted survey from a StAX event stream. createSurvey first creates and locks an
 * empty survey. It then reads events in order and sends each known start tag either to a setter on
 * the survey or its text options, or to a helper that reads one nested structure (page, quota
 * list, piping, branch, rating, numeric, multiple, dropdown or matrix condition, translator)
 * through to that structure's own end tag. Questions go to XMLQuestionReader. Child surveys
 * recurse into createSurvey with group id -3 and are then linked to the main survey. Buffered
 * pages are stored only once, either at the first childSurvey or at </survey>. On a
 * BusinessException or other exception the lock is released and the survey deleted before a
 * BusinessException is thrown; on an XMLStreamException only the lock is released.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.Branch;
import com.bridalix.survey.business.BranchDropdown;
import com.bridalix.survey.business.BranchException;
import com.bridalix.survey.business.BranchMatrix;
import com.bridalix.survey.business.BranchMultiple;
import com.bridalix.survey.business.BranchNumeric;
import com.bridalix.survey.business.BranchRating;
import com.bridalix.survey.business.BusinessException;
import com.bridalix.survey.business.Condition;
import com.bridalix.survey.business.PipingDetails;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.RespondentsExistException;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SurveyTexts;
import com.bridalix.survey.business.Invitee;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.StringTokenizer;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helper that parses an XML document containing one Survey and its Questions
 * into the object tree.
 * 
 */
public class XMLSurveyReader extends AbstractXmlReader {

	/**
	 * One class-wide logger shared by every static method here: parsing progress goes to debug
	 * level, and failures to save questions or import a survey go to error level.
	 */
	protected static Logger log = Logger.getLogger(
			"com.bridalix.survey.business.xml.XMLSurveyReader");

	/**
	 * Returns the survey once the first </survey> end tag reaches this loop. It throws if the
	 * stream ends first. A groupId of -2 pins the content type to 1. A groupId of -3, which is
	 * what the recursive childSurvey call passes, turns off branch import, and so does a
	 * usageTemplate of 5. The reader must be at or inside the survey element; the childSurvey case
	 * arranges this with require before recursing.
	 */
	protected static SurveyProxy createSurvey(User2 user2, long groupId, String customId, XMLStreamReader xsr, int usageTemplate) 
	throws com.bridalix.survey.business.BusinessException {
		int event; 
		Question question;
		SurveyProxy sp = null;
		String stag, etag, CDATAsection;
		SurveySection surveyPage;
		// Both flags are copied into the survey as soon as their element is read; they are kept in
		// locals only to pass the parsed boolean on.
		boolean isAttrUpToDate = false;
		boolean isUpToDate = false;
		// Once true, later contentType elements are ignored and pollAction no longer changes the
		// content type. Either the group id -2 or the first contentType element sets it.
		boolean spContentTypeSet = false;
		// Pages are collected here rather than added one by one. Stored sections are deleted and
		// the whole list is added and stored in one pass, either at the first childSurvey or at
		// </survey>.
		ArrayList<SurveySection> surveySections = new ArrayList<SurveySection>();
		SurveyTexts st = null;
		BitSet preventMethods;
		// Guards that single pass, so the pages are written only once and the </survey> branch
		// skips them when a child survey has already stored them.
		boolean hasChildSurveys = false; // are there any child surveys
		
		try {
			// The survey is created and persisted before any content is read, so questions can be
			// saved against its id as they arrive. Because of this, every failure path below must
			// delete it again.
			sp = SurveyManager2.createSurvey(user2, groupId, customId, usageTemplate);
			// The locked proxy replaces sp. The catch blocks call releaseLock; the success path
			// returns sp without releasing it here.
			sp = SurveyManager2.lockSurveyForRespondentDeletion(user2, -3, sp);
			// For this group id the content type is fixed at 1, and the flag stops both the
			// contentType element and pollAction from overriding it.
			if(groupId == -2L) {
				sp.setContentType(1); //content_type
				spContentTypeSet = true;
			}

			// get survey options
			st = sp.getSurveyTexts();
			
			// Each pass advances exactly one event. Only START_ELEMENT and END_ELEMENT events are
			// acted on; any other event type falls out of the switch.
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					// Start tags are compared case-sensitively after trim, while the end-tag check
					// below lowercases. Every branch that hands off to a helper relies on that
					// helper reading its element's whole subtree; otherwise nested children, such
					// as a page's titleFont, would fall into this chain and be applied to the
					// survey itself.
					if(xsr.hasName()) {
						// Element names are the file format, and several map to setters with
						// unrelated names: CSS_URL to setCssUrl,
						// lastUpdatedDate to setTimeoutValue, authPluginClassName to
						// setAuthPluginClass. Renaming a string here stops existing files from
						// importing that field.
						stag = xsr.getLocalName();
						// Creates survey object
						if(stag.trim().equals("customId")) {
							// The custom id is applied only when it is a valid name and free for
							// this survey's own id. Otherwise it is dropped without an error and
							// the id given at creation stays.
							CDATAsection = readText(xsr);
							if(SurveyManager2.isValidName(CDATAsection) && SurveyManager2.isNameFreeForId(CDATAsection, sp.getSurveyId())) {
								sp.setCustomId(CDATAsection);
							}
						}
						else if(stag.trim().equals("surveyName")) {
							sp.setSurveyName(readText(xsr));
						}
						else if(stag.trim().equals("contentType") && !spContentTypeSet) {
							// Only the first contentType element counts. When groupId is -2 the
							// flag is already set and this branch is never taken.
							sp.setContentType(readInt(xsr)); //content_type
							spContentTypeSet = true;
						}
						else if(stag.trim().equals("surveyHeading")) {
							sp.setSurveyHeading(readText(xsr));
						}
						else if(stag.trim().equals("surveyIntro")) {
							CDATAsection = readText(xsr);
							// A null intro leaves whatever intro the newly created survey already
							// had.
							if(CDATAsection!=null) {
								sp.setSurveyIntro(CDATAsection);
							}
						}
						else if(stag.trim().equals("lastUpdatedDate")) {
							// Every guarded numeric field follows this pattern: a
							// NumberFormatException becomes a BusinessException naming the element
							// and current line. The outer catch then releases the lock and deletes
							// the partly built survey.
							try {
								sp.setTimeoutValue(readLong(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid lastUpdatedDate (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("startDate")) {
							try {
								sp.setStartDate(readLong(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid startDate (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("stopDate")) {
							try {
								sp.setStopDate(readLong(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid stopDate (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("storePageResponseOn")) {
							sp.setStorePageResponseOn(readBoolean(xsr));
						}
						else if(stag.trim().equals("branchingType")) {
							try {
								sp.setBranchingType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid branchingType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("multChoiceFilterType")) {
							// The filter type is not parsed; its raw text is kept under the
							// attribute key hideFilteredOptions.
							sp.setAttribute("hideFilteredOptions", readText(xsr));
						}
						else if(stag.trim().equals("filterArray")) {
							sp.setFilterArray(readText(xsr));
						}
						else if(stag.trim().equals("bgImage")) {
							sp.setBgImage(readText(xsr));
						}
						else if(stag.trim().equals("bgColor")) {
							sp.setBgColor(readText(xsr));
						}
						else if(stag.trim().equals("formWidth")) {
							try {
								sp.setFormWidth(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid formWidth (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("titleFont")) {
							sp.setTitleFont(readText(xsr));
						}
						else if(stag.trim().equals("titleFontSize")) {
							try {
								sp.setTitleFontSize(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid titleFontSize (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("titleColor")) {
							sp.setTitleColor(readText(xsr));
						}
						else if(stag.trim().equals("font")) {
							sp.setFont(readText(xsr));
						}
						else if(stag.trim().equals("fontSize")) {
							try {
								sp.setFontSize(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid fontSize (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("fontColor")) {
							sp.setFontColor(readText(xsr));
						}
						else if(stag.trim().equals("CSS_URL")) {
							sp.setCssUrl(readText(xsr));
						}
						else if(stag.trim().equals("translationCSS_URL")) {
							sp.setTranslationCSS(readText(xsr));
						}
						else if(stag.trim().equals("header")) //html
						{
							sp.setHeader(readText(xsr));
						}
						else if(stag.trim().equals("tabletHeader")) //html
						{
							sp.setTabletHeader(readText(xsr));
						}
						else if(stag.trim().equals("mobileHeader")) //html
						{
							sp.setMobileHeader(readText(xsr));
						}
						else if(stag.trim().equals("footer")) //html
						{
							sp.setFooter(readText(xsr));
						}
						else if(stag.trim().equals("thankYouNote")) //html
						{
							sp.setThankYouNote(readText(xsr));
						}
						else if(stag.trim().equals("languageCode")) {
							CDATAsection = readText(xsr);
							// The survey's current language code is passed together with the new
							// one, so the setter receives both the old and the new value.
							sp.setLanguageCode(sp.getLanguageCode(), CDATAsection);
						}
						else if(stag.trim().equals("languageSwitchType")) {
							try {
								sp.setLanguageSwitchType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid languageSwitchType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("multipleSubmissions")) {
							sp.setMultipleSubmissions(readBoolean(xsr));
						}
						else if(stag.trim().equals("maxResponses")) {
							try {
								sp.setMaxResponses(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid maxResponses (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("maxUploadSize")) {
							try {
								sp.setMaxUploadSize(readLong(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid maxUploadSize (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("surveyColumnCount")) {
							try {
								sp.setColumnCount(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid surveyColumnCount (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("preventMethod")) {
							// The value is accepted either as one integer or as a bracketed comma
							// list. A fresh set is built each time, so a repeated preventMethod
							// element replaces the earlier one.
							CDATAsection = readText(xsr);
							// The 4 is only an initial size hint; a BitSet grows, so bit numbers
							// above 3 are still accepted.
							preventMethods = new BitSet(4);
							try {
								// Plain form: the text "2" sets only bit 2.
								preventMethods.set(Integer.parseInt(CDATAsection));
							}
							catch(NumberFormatException e) {
								// List form: "[0, 3]" is stripped to "0, 3" and tokenized on comma
								// and space, which sets bits 0 and 3. Null text also lands here,
								// because parseInt throws NumberFormatException for null. Null or
								// text of two characters or fewer, such as "[]", leaves the set
								// empty.
								if(CDATAsection!=null && CDATAsection.length()>2) {
									CDATAsection = CDATAsection.substring(1, CDATAsection.length()-1); //skip "[" and "]"
									StringTokenizer st3 = new StringTokenizer(CDATAsection,", ");
									try {
										while(st3.hasMoreTokens()) {
											preventMethods.set(Integer.parseInt(st3.nextToken()));
										}
									}
									catch(NumberFormatException e3) {
										throw new com.bridalix.survey.business.BusinessException("Invalid preventMethod (line "+xsr.getLocation().getLineNumber()+")");
									}
								}
							}
							// The set is stored even when empty, so an empty or unparseable-short
							// value clears earlier prevent methods.
							sp.setPreventMethods(preventMethods);
						}
						else if(stag.trim().equals("multipleSubmCheckType")) {
							try {
								sp.setMultipleSubmissionsCheckType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid multipleSubmCheckType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("progressBar")) {
							sp.setProgressBar(readBoolean(xsr));
						}
						else if(stag.trim().equals("progressBarLabel")) {
							try {
								sp.setProgressBarText(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid progressBarLabel (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("template")) {
							sp.setHtmlFile(readText(xsr));
						}
						else if(stag.trim().equals("beforeSurveyTag")) //html
						{
							sp.setBeforeSurveyTag(readText(xsr));
						}
						else if(stag.trim().equals("afterSurveyTag")) //html
						{
							sp.setAfterSurveyTag(readText(xsr));
						}
						else if(stag.trim().equals("redirectAddress")) {
							sp.setRedirectAddress(readText(xsr));
						}
						else if(stag.trim().equals("redirectAfter")) {
							try {
								sp.setRedirectAfter(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid redirectAfter (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("redirectType")) {
							// Unlike its neighbours, this readInt is not wrapped. A
							// NumberFormatException here reaches the generic Exception catch,
							// which still deletes the survey but reports it with a generic
							// message.
							sp.setRedirectType(readInt(xsr));
						}
						else if(stag.trim().equals("storeOPDataOn")) {
							sp.setStoreOPDataOn(readBoolean(xsr));	
						}
						else if(stag.trim().equals("fromName")) {
							// The sender name and the sender address below are kept as survey
							// attributes under the keys fromEmailName and fromEmailAddress, not
							// through dedicated setters.
							sp.setAttribute("fromEmailName", readText(xsr));	
						}
						else if(stag.trim().equals("fromEmail")) {
							sp.setAttribute("fromEmailAddress", readText(xsr));	
						}
						else if(stag.trim().equals("startText")) {
							sp.setStartButtonText(readText(xsr));	
						}
						else if(stag.trim().equals("startImageButton")) {
							sp.setStartImage(readText(xsr));	
						}
						else if(stag.trim().equals("nextText")) {
							sp.setNextButtonText(readText(xsr));	
						}
						else if(stag.trim().equals("nextImageButton")) {
							sp.setNextImage(readText(xsr));	
						}
						else if(stag.trim().equals("finishText")) {
							sp.setFinishButtonText(readText(xsr));	
						}
						else if(stag.trim().equals("finishImageButton")) {
							sp.setFinishImage(readText(xsr));
						}
						else if(stag.trim().equals("backText")) {
							sp.setBackButtonText(readText(xsr));	
						}
						else if(stag.trim().equals("backImageButton")) {
							sp.setBackButtonImage(readText(xsr));	
						}
						else if(stag.trim().equals("backButtonOn")) {
							sp.setBackButtonOn(readBoolean(xsr));	
						}
						else if(stag.trim().equals("cancelButton")) {
							// From here on, text options go into st, the SurveyTexts object
							// fetched before the loop. They reach the survey only when
							// setSurveyTexts runs at </survey>.
							st.setCancelButton(readText(xsr));
						}
						else if(stag.trim().equals("windowTitle")) {
							st.setWindowTitle(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadDenied")) { //survey upload options
							st.setSurveyUploadDenied(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadImageName")) {
							st.setSurveyUploadImageName(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileNotFound")) {
							st.setSurveyUploadFileNotFound(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadImagesOnly")) {
							st.setSurveyUploadImagesOnly(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadTooBig")) {
							st.setSurveyUploadTooBig(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadSelectTitle")) {
							st.setSurveyUploadSelectTitle(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadSelectHelp")) {
							st.setSurveyUploadSelectHelp(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadSelectLabel")) {
							st.setSurveyUploadSelectLabel(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadButtonSelect")) {
							st.setSurveyUploadButtonSelect(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadButtonUpload")) {
							st.setSurveyUploadButtonUpload(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadButtonClose")) {
							st.setSurveyUploadButtonClose(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadButtonStart")) {
							st.setSurveyUploadButtonStart(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadButtonBack")) {
							st.setSurveyUploadButtonBack(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadNewTitle")) {
							st.setSurveyUploadNewTitle(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadNewHelp")) {
							st.setSurveyUploadNewHelp(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadNewImage")) {
							st.setSurveyUploadNewImage(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadNewName")) {
							st.setSurveyUploadNewName(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadIdle")) {
							st.setSurveyUploadIdle(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadInvalidField")) {
							st.setSurveyUploadInvalidField(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileWaitingForSize")) {
							st.setSurveyUploadFileWaitingForSize(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileSizeNotAvail")) {
							st.setSurveyUploadFileSizeNotAvailable(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileLoading")) {
							st.setSurveyUploadFileLoading(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileLoadError")) {
							st.setSurveyUploadFileLoadError(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileProc")) {
							st.setSurveyUploadFileProcessing(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileProcComplete")) {
							st.setSurveyUploadFileProcessingComplete(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileProcAborted")) {
							st.setSurveyUploadFileProcessingAborted(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileProcError")) {
							st.setSurveyUploadFileProcessingError(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileProcRevertErr")) {
							st.setSurveyUploadFileProcessingRevertError(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileRemoveError")) {
							st.setSurveyUploadFileRemoveError(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadTapToCancel")) {
							st.setSurveyUploadTapToCancel(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadTapToRetry")) {
							st.setSurveyUploadTapToRetry(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadTapToUndo")) {
							st.setSurveyUploadTapToUndo(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadFileTypeNotAllowed")) {
							st.setSurveyUploadFileTypeNotAllowed(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadMaxFileSizeExceeded")) {
							st.setSurveyUploadMaxFileSizeExceeded(readText(xsr));
						}
						else if(stag.trim().equals("surveyUploadMaxFileSize")) {
							st.setSurveyUploadMaxFileSize(readText(xsr));
						}
						else if(stag.trim().equals("saveAndBack")) {
							sp.setSaveAndBack(readBoolean(xsr));	
						}
						else if(stag.trim().equals("saveText")) {
							sp.setSaveButtonText(readText(xsr));	
						}
						else if(stag.trim().equals("saveImageButton")) {
							sp.setSaveImage(readText(xsr));	
						}
						else if(stag.trim().equals("surveyComebackHelp")) {
							st.setSurveyComebackHelp(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackEmail")) {
							st.setSurveyComebackEmail(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackEmailSubject")) {
							st.setSurveyComebackEmailSubject(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackEmailBody")) {
							st.setSurveyComebackEmailBody(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackLinkSent")) {
							st.setSurveyComebackLinkSent(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackSendButton")) {
							st.setSurveyComebackSendButton(readText(xsr));
						}
						else if(stag.trim().equals("surveyComebackInvalidEmail")) {
							st.setSurveyComebackInvalidEmail(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginInviteeId")) { //login options
							st.setSurveyLoginInviteeId(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginInviteeIdKey")) {
							st.setSurveyLoginInviteeIdKey(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginPassword")) {
							st.setSurveyLoginPassword(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginRespondentId")) {
							st.setSurveyLoginRespondentId(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginTicket")) {
							st.setSurveyLoginTicket(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginButton")) {
							st.setSurveyLoginButton(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginReturnHelp")) {
							st.setSurveyLoginReturnHelp(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginPasswordHelp")) {
							st.setSurveyLoginPasswordHelp(readText(xsr));
						}
						else if(stag.trim().equals("surveyLoginInviteeHelp")) {
							st.setSurveyLoginInviteeHelp(readText(xsr));
						}
						else if(stag.trim().equals("customFont")) {
							// The custom font name and URL are stored as attributes whose keys
							// contain a space.
							sp.setAttribute("custom font", readText(xsr));
						}
						else if(stag.trim().equals("customFontUrl")) {
							sp.setAttribute("custom font url", readText(xsr));
						}
						else if(stag.trim().equals("dislpayQuestionNo")) {
							try {
								sp.setDisplayQuestionNumber(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid dislpayQuestionNo (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("validationType")) {
							try {
								sp.setValidationType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid validationType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("authenticationType")) {
							try {
								sp.setAuthenticationType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid authenticationType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("password")) {
							sp.setPassword(readText(xsr));
						}
						else if(stag.trim().equals("anonymityType")) {
							try {
								sp.setInvitationsAnonymity(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid anonymityType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("authPluginClassName")) {
							sp.setAuthPluginClass(readText(xsr));
						}
						else if(stag.trim().equals("multSubmCheckType")) {
							try {
								sp.setMultipleSubmissionsCheckType(readInt(xsr));
							}
							catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid multSubmCheckType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("pollTemplateName")) {
							sp.setTemplateName(readText(xsr));
						}
						else if(stag.trim().equals("pollHTMLDefaultStyle")) {
							sp.setPollStyleCustom(readText(xsr));
						}
						else if(stag.trim().equals("pollHTMLStyle")) {
							sp.setPollStyle(readText(xsr));
						}
						else if(stag.trim().equals("pollAction")) { 
							try {
								sp.setPollAction(readInt(xsr));
								// A poll survey gets content type 2 only when no content type has
								// been fixed yet. The flag is not set here, so a later contentType
								// element still replaces this 2.
								if(sp.isPollEnabled() && !spContentTypeSet) {
									sp.setContentType(2);
								}
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid pollAction (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("pollResultType")) {
							try {
								sp.setPollResultType(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid pollResultType (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("pollSeeResult")) { 
							sp.setPollSeeResultText(readText(xsr));
						}
						else if(stag.trim().equals("pollTotalCountText")) {
							sp.setPollTotalText(readText(xsr));
						}
						else if(stag.trim().equals("translator")) {
							// The translator parsed here is kept as is. Child surveys that end up
							// without a translator get a generated one in the childSurvey branch.
							Invitee translator = createTranslator(xsr);
							if (null != translator) {
								sp.setTranslator(translator);
							}
						}
						// Creates question object
						else if(stag.trim().equals("question")) {
							// The survey id is logged before the question reader runs, so a
							// failure inside it can be tied to the survey being imported.
							if(log.isDebugEnabled()) {
								log.debug("XMLSurveyReader.createSurvey(): adding question to survey (persistent), surveyId="+sp.getSurveyId());
							}
							// The question takes number getQuestionCount()+1, so questions are
							// numbered 1, 2, 3 in document order. Quota, piping and branch
							// elements refer to questions by these numbers, so they resolve only
							// against questions already read above them.
							question = XMLQuestionReader.createQuestion(
									sp, sp.getQuestionCount()+1, xsr);
							try {
								// The question is persisted immediately. Any failure becomes a
								// BusinessException, which in turn deletes the whole imported
								// survey.
								sp.updateQuestionPersist(question);
							} catch(Exception e) {
								log.error("XMLSurveyReader.createSurvey(): error saving question. "+e.getMessage());
								throw new com.bridalix.survey.business.BusinessException(
										"Could not add question to imported survey:\n"+e.getMessage());
							}
						}
						else if(stag.trim().equals("surveyPage")) {
							// Pages are only parsed and buffered here. createSurveyPage reads up
							// to </surveyPage>, so a page's title and font elements never reach
							// this chain.
							surveyPage = createSurveyPage(xsr);
							surveySections.add(surveyPage);
						}
						else if(groupId != -3L
								&& usageTemplate != 5
								&& stag.trim().equals("branchCondition")) {
							// A survey-level branchCondition is read in its single-question form
							// (false). The grouped branch form below passes true. Both are skipped
							// for group id -3 and usage template 5.
							setBranch(sp, xsr, false);  
						} 
						else if(groupId != -3L
								&& usageTemplate != 5
								&& stag.trim().equals("branch")) {
							setBranch(sp, xsr, true);
						}
						else if(stag.trim().equals("childSurvey")) {
							// survey pages will be stored when the first 
							// child survey is encountered
							if(!hasChildSurveys) {
								try 
								{
									sp.deleteSurveySections();
								} catch(Exception e) {
									throw new com.bridalix.survey.business.BusinessException(
											"Could not delete surveyPages for imported survey:\n"+e.getMessage());
								}
								// Page numbers in the error message are 1-based, so a failure on
								// index 0 reports surveyPage 1.
								for(int i=0; i<surveySections.size(); i++) {
									try {
										surveyPage = surveySections.get(i);
										log.debug("XMLSurveyReader.createSurvey(): Adding surveyPage "+i);
										sp.addSection(surveyPage);
									} catch(Exception e) {
										throw new com.bridalix.survey.business.BusinessException(
											"Could not add surveyPage "+(i+1)+" to imported survey:\n"+e.getMessage());
									}
								}
								try {
									log.debug("XMLSurveyReader.createSurvey(): Storing surveyPages");
									sp.storeSurveySections();
								} catch(Exception e) {
									throw new com.bridalix.survey.business.BusinessException(
										"Could not store surveyPages for imported survey:\n"+e.getMessage());
								}
								hasChildSurveys = true;
							}
							try
							{
								// The next start element after childSurvey must be <survey>. A
								// different element, or none, is reported with the tag name
								// childSurvey and the current line.
								nextStartElement(xsr);
								xsr.require(XMLStreamConstants.START_ELEMENT, null, "survey");
							}
							catch (XMLStreamException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Element was <"+stag+"> but <"+"survey"+"> was expected "+
										"(line "+xsr.getLocation().getLineNumber()+")");
							}
							catch (IllegalArgumentException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Element was <"+stag+"> but <"+"survey"+"> was expected "+
										"(line "+xsr.getLocation().getLineNumber()+")");
							}
							// The recursive call consumes everything up to the child's own
							// </survey>, so this loop resumes after it. If the child fails, the
							// child's catch deletes it and throws a BusinessException. The catch
							// below then deletes the main survey as well.
							SurveyProxy child = createSurvey(user2, -3L, customId, xsr, usageTemplate);
							// Linking comes after the child is fully built, because the main
							// survey's id is known from the start while the child's id exists only
							// after the recursive call.
							child.setMainSurveyId(sp.getSurveyId());
							//setting a unique name for this translation
							String languageCode = child.getLanguageCode();
							// The child gets the main name plus its language code, for example
							// "Guest feedback" with code "fr" becomes "Guest feedback (fr)".
							child.setSurveyName(sp.getSurveyName()+" ("+languageCode+")");
							
							if(child.getTranslator() == null)
							{
								// A child without a translator element gets an Invitee with null
								// id and key, and generateKey is called on it.
								Invitee translator = new Invitee(null, null);
								translator.generateKey();
								child.setTranslator(translator);
							}
							log.debug("XMLSurveyReader.createSurvey(): Add translated survey ("+child.getSurveyId()+") "+
									"to the main survey ("+sp.getSurveyId()+")");
							// The child's survey data is registered on the main survey under the
							// child's language code, so a second child with the same code reaches
							// the setter with that same key.
							sp.setSurveyData(languageCode, child.getSurveyData());
							// The user's resource entry of type 3 for the child survey, if there
							// is one, is removed by its timestamp, and the user is saved through
							// the system user.
							ResourcePermissions childRP = user2.findResource(3, child.getSurveyId());
							if(childRP != null) {
								user2.removeResource(childRP.getTimestamp());
								UserManager.updateUser(SystemGlobals.getSystemUser(), user2, false, 0L);
							}
							
						}
						else if(stag.trim().equals("isAttrUpToDate")) {
							isAttrUpToDate = readBoolean(xsr);
							sp.setIsAttributesUpToDate(isAttrUpToDate);
						}
						else if(stag.trim().equals("isUpToDate")) {
							isUpToDate = readBoolean(xsr);
							sp.setIsUpToDate(isUpToDate);
						}
						else if(stag.trim().equals("quotaList")) {
							addQuotaList(sp, xsr);
						}
						else if(stag.trim().equals("piping")) {
							addPipingDetails(sp, xsr);
						}
						else if(stag.trim().equals("exportedOpinioVersion")) {
							// Only the first space-separated token of each version string is
							// compared. For example, "8.1 beta" against a current "8.0" compares
							// "8.1" with "8.0"; compareVersions returns 1 and the import is
							// rejected. An equal or lower version passes, and the full exported
							// string is then handed to setPageState.
							CDATAsection = readText(xsr);
							//check  versions 
							String currentOpinio = SystemGlobals.getVersion();
							String surveyOpinio = CDATAsection;
							if(Utilities.compareVersions(
									surveyOpinio.split(" ")[0], currentOpinio.split(" ")[0]) == 1) {
								throw new com.bridalix.survey.business.BusinessException(
									"The survey was exported with Opinio version higher than current. \nCurrent Opinio version: "+currentOpinio+"\nSurvey was exported with Opinio version: "+surveyOpinio);
							}
							sp.setPageState(surveyOpinio);
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						// The end-tag name is lowercased, so </Survey> also closes the survey. The
						// </survey> of a child survey is consumed inside the recursive call and
						// never reaches this level.
						etag = xsr.getLocalName().trim().toLowerCase();
						if(etag.equals("survey")) {
							// Save text options and survey pages
							sp.setSurveyTexts(st);
							// Same delete, add and store sequence as in the childSurvey branch. It
							// runs here only when no child survey has already stored the pages.
							if(!hasChildSurveys) {
								try 
								{
									sp.deleteSurveySections();
								}
								catch(Exception e) {
									throw new com.bridalix.survey.business.BusinessException(
											"Could not delete surveyPages for imported survey:\n"+e.getMessage());
								}
								for(int i=0; i<surveySections.size(); i++) {
									try {
										surveyPage = surveySections.get(i);
										log.debug("XMLSurveyReader.createSurvey(): Adding surveyPage "+i);
										sp.addSection(surveyPage);
									} catch(Exception e) {
										throw new com.bridalix.survey.business.BusinessException(
												"Could not add surveyPage "+(i+1)+" to imported survey:\n"+e.getMessage());
									}
								}
								try {
									log.debug("XMLSurveyReader.createSurvey(): Storing surveyPages");
									sp.storeSurveySections();
								} catch(Exception e) {
									throw new com.bridalix.survey.business.BusinessException(
											"Could not store surveyPages for imported survey:\n"+e.getMessage());
								}
							}
							// The survey is returned with the lock taken at the start still held.
							return sp;
						}
					}
					break;
				} // switch
			} // while
		} catch(com.bridalix.survey.business.BusinessException e) {
			// Every deliberate parse error lands here, including ones thrown from nested readers
			// and from a failed child survey. The lock is released and the survey deleted before
			// the error is rethrown with the original stack trace in its message.
			log.debug("XMLSurveyReader.createSurvey(): ParsingException: "+e.getMessage());
			try {
				if(sp != null)
				{
					sp.releaseLock();
					// deleteSurvey may throw RespondentsExistException. A survey created during
					// this call is not expected to have respondents, so it is rewrapped as a
					// BusinessException.
					SurveyManager2.deleteSurvey(user2, sp.getSurveyId());
				}
			} catch(RespondentsExistException er) {
				throw new com.bridalix.survey.business.BusinessException(
						"RespondentsExistException should never be thrown here: "
						+er.getMessage());
			}
			throw new com.bridalix.survey.business.BusinessException(
		    		"Could not create survey from XML: "
					+Utilities.getStackTraceAsString(e));
			
		} catch (XMLStreamException e) {
			// A stream error only releases the lock; the partly imported survey is not deleted on
			// this path.
			if(sp != null)
				sp.releaseLock();
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured: "
					+Utilities.getStackTraceAsString(e));
		}
		catch (Exception e) {
			// Any other exception also releases the lock and deletes the survey before it is wrapped.
			log.error("XMLSurveyReader.createSurvey(): error importing survey: "+e.getMessage());
			try {
				if(sp != null)
				{
					sp.releaseLock();
					SurveyManager2.deleteSurvey(user2, sp.getSurveyId());
				}
			} catch(RespondentsExistException er) {
				throw new com.bridalix.survey.business.BusinessException(
						"RespondentsExistException should never be thrown here: "
						+er.getMessage());
			}
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured: "
					+Utilities.getStackTraceAsString(e));
		}		
		// Reached when the stream runs out before </survey>. It sits outside the try, so none of
		// the cleanup above runs for it.
		throw new com.bridalix.survey.business.BusinessException(
				"A </survey> end tag was missing");
	}
	/**
	 * Reads one top-level quotaList and adds each of its groups to the survey in document order.
	 */
	private static void addQuotaList(SurveyProxy sp, XMLStreamReader xsr) throws BusinessException
	{
		QuestionGroupList quotaList = createQuotaListObject(sp, xsr, null);
		for(int i=0; i<quotaList.size(); i++)
		{
			sp.addQuota(quotaList.getGroup(i));
		}
	}
	/**
	 * Reads quota elements up to the matching </quotaList>. With a null parentList it builds and
	 * returns a new list and appends groups in order. With a parent list it fills that list in
	 * place, placing each group by its level. A nested quotaList is read by createQuota's own
	 * recursive call, so its end tag never ends the outer list early.
	 */
	private static QuestionGroupList createQuotaListObject(SurveyProxy sp, XMLStreamReader xsr, QuestionGroupList parentList)
	throws BusinessException
	{
		int event;
		boolean topLevel = false;
		String stag, etag;
		QuestionGroupList returnedList = null;
		QuestionGroup quotaGroup;
		if(parentList == null)
		{
			returnedList = new QuestionGroupList();
			topLevel = true;
		}
		else
		{
			returnedList = parentList;
		}
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName().trim();
						if(stag.equals("quota"))
						{
							quotaGroup = createQuota(sp, xsr);
							//top level groups are appended, nested groups are set at their level
							if(topLevel) {
								returnedList.addGroup(quotaGroup);
							}
							else {
								
								// A nested group goes into the slot its getLevel reports. Those
								// slots exist only if createQuota made subgroups for the parent;
								// otherwise the outcome depends on setGroup.
								returnedList.setGroup(quotaGroup.getLevel(), quotaGroup);
							}
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						if(etag.equals("quotaList")) {
							return returnedList;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLSurveyReader.createQuotaListObject(): "
		    		+"XMLStreamException occured:\n"+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"XMLSurveyReader.createQuotaListObject(): a </quotaList> end tag was missing");
	}
	/**
	 * Builds one quota. The quota values are read by name before the loop and stored in
	 * general-purpose QuestionGroup fields.
	 */
	private static QuestionGroup createQuota(SurveyProxy sp, XMLStreamReader xsr) 
	throws BusinessException
	{
		int event;
		String stag, etag;
		QuestionGroup quotaGroup = null;
		//prepare a quota group object
		int quotaLimit = getIntValue(xsr, "quotaLimit");
		int quotaIndex = getIntValue(xsr, "quotaIndex");
		int quotaGroupIndex = getIntValue(xsr, "quotaGroupIndex");
		int quotaQuestionNumber = getIntValue(xsr, "quotaQuestionNumber");
		int quotaType = getIntValue(xsr, "quotaType");
		int quotaTargetIndex1 = getIntValue(xsr, "quotaTargetIndex1");
		int quotaTargetIndex2 = getIntValue(xsr, "quotaTargetIndex2");
		// The mapping is fixed and must match whatever reads quotas back: limit to display order,
		// group index to parent id, question number to group size, type to depth, and the two
		// target indexes to max depth and min rows.
		quotaGroup = new QuestionGroup(0L,0L,quotaIndex);
		quotaGroup.setDisplayOrder(quotaLimit);
		quotaGroup.setParentId(quotaGroupIndex);
		quotaGroup.setGroupSize(quotaQuestionNumber);
		quotaGroup.setDepth(quotaType);
		quotaGroup.setMaxDepth(quotaTargetIndex1);
		quotaGroup.setMinRows(quotaTargetIndex2);
		
		//check if we need to create subgroups (and how many)
		if(0<quotaQuestionNumber) {
			// getQuestionAt receives the question number stored as group size, so the question
			// must have been read earlier in the document.
			Question question = sp.getQuestionAt(quotaGroup.getGroupSize());
			int subgroupCount = -1;
			if(question instanceof QuestionRating) {
				QuestionRating rq = (QuestionRating)question;
				// A rating question gets one subgroup more than its rating level, for example
				// level 5 gives 6 subgroups. Multiple-choice and dropdown questions get one
				// subgroup per option or item. Any other question type leaves the count at -1 and
				// no subgroups are created.
				subgroupCount = rq.getRatingLevel()+1;
			}
			else if(question instanceof QuestionMultiple) {
				QuestionMultiple mq = (QuestionMultiple)question;
				subgroupCount = mq.getOptionCount();
			}
			else if(question instanceof QuestionDropdown) {
				QuestionDropdown qd = (QuestionDropdown)question;
				subgroupCount = qd.getDropdown().getItems().size();
			}
			if(0<subgroupCount) {
				quotaGroup.createSubGroups(subgroupCount);
			}
		}
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName().trim();
						// These are two separate ifs, not an else-if chain; the names differ, so
						// at most one of them matches a given tag.
						if(stag.equals("quotaGroupName"))
						{
							quotaGroup.setGroupName(readText(xsr));
						}
						if(stag.equals("quotaList")) {
							//get this and subgroups using recursion
							QuestionGroupList subgroups = quotaGroup.getSubGroups();
							// The subgroup list is passed as the parent, so the recursion fills it
							// in place and the return value is not needed.
							createQuotaListObject(sp, xsr, subgroups);
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						if(etag.equals("quota")) {
							return quotaGroup;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </quota> end tag was missing");
	}
	/**
	 * Reads piping details and adds them to the survey.
	 * @param sp put new piping details in this survey
	 * @param xsr stream reader
	 */
	private static void addPipingDetails(SurveyProxy sp, XMLStreamReader xsr)
		throws BusinessException {
		// Any earlier piping details on the survey are replaced by the ones parsed here.
		PipingDetails pd = createPipingDetails(sp, xsr);
		sp.setPipingDetails(pd);
	}

	/**
	 * Picks a PipingDetails factory by source type: 1 question, 2 URL parameter, 3 invitee data, 4
	 * fixed value. Any other value throws with the current line. A question source also reads a
	 * question source type that selects a further factory.
	 */
	private static PipingDetails createPipingDetails(SurveyProxy sp, XMLStreamReader xsr)
		throws BusinessException {
		PipingDetails pd = null;
		
		String pipingName = getStringValue(xsr, "pipingName");
		getIntValue(xsr, "pipingType");
		int sourceType = getIntValue(xsr, "sourceType");
		int questionSourceType;
		switch(sourceType) {
			case 1: // question
				int questionNo = getIntValue(xsr, "questionNo");
				long targetQuestionId = 0;
				// A question number outside 1 to the question count does not fail the import; the
				// target id stays 0. For example, question 7 in a five-question survey is piped
				// with target id 0.
				if (isValidQuestionNo(sp, questionNo)) {
					try {
						targetQuestionId = sp.getQuestionAt(questionNo).getQuestionId();
					} catch(PersistenceException e) {
						throw new com.bridalix.survey.business.BusinessException(
							"Unable to retrieve id for question number "+questionNo+
							" (line "+xsr.getLocation().getLineNumber()+")");
					}
				}
				questionSourceType = getIntValue(xsr, "questionSourceType");

				switch(questionSourceType) {
					case 1:
						String textElementName = getStringValue(xsr, "intextElementName");
						// Source type 1 pipes a named text element of the question, read from
						// intextElementName.
						pd = PipingDetails.forQuestionText(pipingName, 
							targetQuestionId, textElementName);
						break;
					case 2:
						// Source type 2 pipes by position: the col value becomes the option level
						// and the row value becomes the option position.
						int optionLevel = getIntValue(xsr, "col");
						int optionPosition = getIntValue(xsr, "row");
						pd = PipingDetails.forIndexRange(pipingName, 
							targetQuestionId, optionLevel, optionPosition);
						
						String multipleValueDelimiter = getStringValue(xsr, "multipleValueDelimiter");
						// A null or empty delimiter is skipped, so the PipingDetails keeps
						// whatever delimiter forIndexRange gave it.
						if(!Utilities.isNullOrEmpty(multipleValueDelimiter)) {
							pd.setMultipleValueDelimiter(multipleValueDelimiter);
						}
						break;
					case 3:
					case 4:	
						// Types 3 and 4 share one factory call, and the type itself is passed
						// through to tell them apart.
						pd = PipingDetails.forQuestionSource(pipingName, 
							targetQuestionId, 
							questionSourceType);
						break;
					default:
						throw new com.bridalix.survey.business.BusinessException(
							"Invalid piping question source type: "+questionSourceType+
							" (line "+xsr.getLocation().getLineNumber()+")");
				}

				break;
			case 3: // invitee data
				int inviteeDataType = getIntValue(xsr, "inviteeDataType");
				String invitationAttributeName = getStringValue(xsr, "inviteeDataName");
				pd = PipingDetails.forInviteeAttribute(pipingName, 
					inviteeDataType, invitationAttributeName);
				break;
			case 4: // fixed value
				String fixedValue = getStringValue(xsr, "fixedValue");
				pd = PipingDetails.forFixedValue(pipingName, fixedValue);
				break;
			case 2: // URL parameter
				String urlParamName = getStringValue(xsr, "URLParamName");
				pd = PipingDetails.forUrlParameter(pipingName, urlParamName);
				break;
			default:
				throw new com.bridalix.survey.business.BusinessException(
					"Invalid piping source type: "+sourceType+
					" (line "+xsr.getLocation().getLineNumber()+")");
		} // switch

		return pd;
	}
	/**
	 * Method sets branch from elements in XML representation
	 * There are two possible types of branch elements
	 * 1. branch -> all branching conditions from all questions involved grouped together under branch title
	 * 2. branchCondition -> branching condition of a single question
	 * @param sp SurveyProxy
	 * @param xsr stream reader
	 * @param isBranch boolean value. if true branch element is being read. If false, branchCondition element
	 */
	private static void setBranch(SurveyProxy sp, XMLStreamReader xsr, boolean isBranch)
	throws BusinessException {
		// Both forms end in storeBranch. The grouped form collects any number of conditions and
		// reads an action type and redirect URL. The single form reads exactly one condition and
		// uses a fixed one-term formula.
		int event, questionNo;
		int type = 0;
		String stag;
		String etag;
		String filterArray, branchTitle, readableFormula, redirectAddress = null;
		boolean verifyConditions;
		ArrayList<Condition> conditions = new ArrayList<Condition>();
		int actionType = 0;
		if(log.isDebugEnabled()) {
			log.debug("XMLSurveyReader.setBranch(): start");
		}
		// Setting branch for branch element
		if(isBranch) {
			// The grouped form's title, filter array, formula and verify flag are read before the
			// loop. Conditions, action type and redirect URL are then picked up in any order until
			// </branch>.
			branchTitle = getStringValue(xsr, "branchTitle");
			filterArray = getStringValue(xsr, "filterArray");
			readableFormula = getStringValue(xsr, "formula");
			verifyConditions = getBooleanValue(xsr, "verifyConditions");
			if(log.isDebugEnabled()) {
				log.debug("XMLSurveyReader.setBranch(): branchTitle: " +branchTitle+", filterArray: "+filterArray);
			}
			try {
				main_loop:
				while(xsr.hasNext()) {
					xsr.next();
					event = xsr.getEventType();
					switch(event) {
					case XMLStreamConstants.START_ELEMENT:
						if(xsr.hasName()) {
							stag = xsr.getLocalName();
							if(stag.trim().equals("branchCondition")) {
								// createBranchCondition reads through its own </branchCondition>.
								// The continue skips the remaining tag checks for this event.
								conditions.add(createBranchCondition(xsr));
								continue main_loop;
							}
							if(stag.trim().equals("actionType")) {
								// This readInt is not wrapped, so a non-numeric action type
								// surfaces as a NumberFormatException rather than a
								// BusinessException.
								actionType = readInt(xsr);
							}
							else if(stag.trim().equals("branchRedirectUrl")) {
								redirectAddress = readText(xsr);
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(xsr.hasName()) {
							// As with </survey>, the end tag is lowercased, so </Branch> also ends
							// the element.
							etag = xsr.getLocalName().trim().toLowerCase();
							if(etag.equals("branch")) {
								if(log.isDebugEnabled()) {
									log.debug("XMLSurveyReader.setBranch(): storing branch ["
											+branchTitle+"] for survey "+sp.getSurveyId());
								}
								// The conditions are stored in the order they appeared, together
								// with the action type and redirect URL last read; both default to
								// 0 and null when absent.
								storeBranch(sp, xsr, branchTitle, filterArray, 
										readableFormula, verifyConditions, actionType, redirectAddress, conditions);
								return;
							}
						}
						break;
 					} // switch
				} // while
			} catch (XMLStreamException e) {
				throw new com.bridalix.survey.business.BusinessException(
			    		"XMLSurveyReader.setBranch(): "
			    		+"XMLStreamException occured:\n"+e.getMessage());
			}
			throw new com.bridalix.survey.business.BusinessException(
					"A </branch> end tag was missing");
		}
		// Setting branch based on branchCondition (not branch element)
		else {
			// The question number must name a question already read, because getQuestionAt is
			// called on it immediately and its deleted flag is used below.
			questionNo = getIntValue(xsr, "branchQuestionNo");
			Question q = sp.getQuestionAt(questionNo);
			branchTitle = getStringValue(xsr, "branchTitle");
			type = getIntValue(xsr, "branchType");
			filterArray = getStringValue(xsr, "filterArray");
			// The formula "a" is also passed as the condition's formula id, so the single
			// condition is the only term of the formula.
			readableFormula = "a"; //when there is only one element there is no formula
			// Verify-conditions is not read from the XML in this form; it is taken from the
			// referenced question's deleted flag.
			verifyConditions = q.getDeleted();
			ArrayList<Condition> cArray = new ArrayList<Condition>();
			cArray.add(readBranchCondition(xsr, questionNo, type, readableFormula));
			
			// A single-condition branch always has action type 0 and no redirect address.
			storeBranch(sp, xsr, branchTitle, filterArray, readableFormula, verifyConditions, 0, null, cArray);
		}
	} //setBranch(SurveyProxy, XMLStreamReader, boolean)
	
	/**
	 * Assembles a Branch and stores it on the survey. The conditions are set before the formula
	 * and the filter array are parsed. A parse failure in either is reported as a
	 * BusinessException and, through createSurvey, deletes the survey.
	 */
	private static void storeBranch(SurveyProxy sp, XMLStreamReader xsr, String branchTitle, String filterArray,
			String readableFormula, boolean verifyConditions, int actionType, String redirectAddress,
			ArrayList<Condition> conditions)
	throws BusinessException {		
		//set all the properties
		Branch branch = new Branch();
		branch.setBranchTitle(branchTitle);
		branch.setBranchConditions(conditions);
		branch.setVerifyConditions(verifyConditions);
		branch.setActionType(actionType);
		branch.setRedirectAddress(redirectAddress);
		try	{
			// A BranchException from the formula is reported without a line number, unlike the
			// filter array error below.
			branch.setReadableFormula(readableFormula);
		} catch(BranchException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLSurveyReader.storeBranch(): "
		    		+"invalid formula: "+readableFormula);
		}
		try {
			branch.setFilterArrayFromString(filterArray);
		} catch(BranchException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLSurveyReader.storeBranch(): "
					+"invalid filterArray "
					+"(line "+xsr.getLocation().getLineNumber()+")"
					+"\n"+e.toString());
		}
		try {
			// A RespondentsExistException is rewrapped, since the survey was created during this
			// import.
			sp.setBranch(branch);
		} catch (RespondentsExistException e) {
			throw new com.bridalix.survey.business.BusinessException(
					"XMLSurveyReader.storeBranch(): "
						+"RespondentsExistException should never be thrown here\r\n"
						+e.getMessage());
		}
		if(log.isDebugEnabled()) {
			log.debug("XMLSurveyReader.storeBranch() after storing: "
				+"branchTitle: " +branch.getBranchTitle()
				+", filterArray: "+branch.getFilterArray());
		}
	}
	
	/**
	 * Reads a survey page element.
	 * @param xsr stream reader
	 * @return the survey page
	 * @throws com.bridalix.survey.business.BusinessException
	 */
	private static SurveySection createSurveyPage(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		int event;
		String stag, etag;
		
		try {
			// The page number is read only for the log message. The question range passed to the
			// SurveySection constructor is what defines the page.
			int row = getIntValue(xsr, "pageNo");
			int fromQuestion = getIntValue(xsr, "fromQuestion");
			int toQuestion = getIntValue(xsr, "toQuestion");
			log.debug("XMLSurveyReader.createSurveyPage: Creating survey page "+row+" for imported survey");
			SurveySection section = new SurveySection(fromQuestion, toQuestion);
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName();
						if(stag.trim().equals("pageBreak")) {
							section.setPageBreak(readBoolean(xsr));
						}
						else if(stag.trim().equals("title")) {
							section.setTitle(readText(xsr));
						}
						else if(stag.trim().equals("titleBgColor")) {
							section.setTitleBgColor(readText(xsr));
						}
						else if(stag.trim().equals("titleColor")) {
							section.setTitleColor(readText(xsr));
						}
						else if(stag.trim().equals("titleFont")) {
							section.setTitleFont(readText(xsr));
						}
						else if(stag.trim().equals("titleFontSize")) {
							try {
								section.setTitleSize(readInt(xsr));
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
									"Invalid titleFontSize (line "+xsr.getLocation().getLineNumber()+")");
							}
						}
						else if(stag.trim().equals("randomQuestionOrder")) {
							section.setRandomQuestionOrder(readBoolean(xsr));
						}
						else if(stag.trim().equals("userAttribute")) {
							// A userAttribute element supplies one key and value pair for the
							// section's attributes.
							String key = getStringValue(xsr, "userAttributeName");
							String value = getStringValue(xsr, "userAttributeValue");
							section.setAttribute(key, value);
						}
						else if(stag.trim().equals("sectionText")) {
							int index = getIntValue(xsr, "index");
							String value = getStringValue(xsr, "textValue");
							// The literal text "null" is treated like a missing or empty value.
							// For example, a textValue of "null" at index 2 clears section text 2
							// instead of storing the four letters.
							if(value==null 
							|| value.equals("null")
							|| value.equals("")) {
								section.setSectionText(index, null);
							}
							else {
								section.setSectionText(index, value);
							}
						}
						else if(stag.trim().equals("isSectUpToDate")) {
							section.setIsUpToDate(readBoolean(xsr));
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						// The page ends at </surveyPage>; the comparison is case-sensitive here,
						// unlike the survey and branch end tags.
						if(etag.equals("surveyPage")) {
							return section;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </surveyPage> end tag was missing");
	}
	/**
	 * Parse the translator and create a new instance.
	 * @param The XML stream reader.
	 * @return A translator instance.
	 */
	private static Invitee createTranslator(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		String translatorId = getStringValue(xsr, "translatorId");
		String translatorKey = getStringValue(xsr, "translatorKey");
		String translatorName = getStringValue(xsr, "translatorName");
		String translatorEmail = getStringValue(xsr, "translatorEmail");
		// All four values go straight into the Invitee constructor; none of them is checked here.
		return new Invitee(translatorId, translatorKey, translatorName, translatorEmail);
	}
	
	private static Condition createBranchCondition(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		// The question number, branch type and formula id are read first; readBranchCondition
		// applies them to whichever condition it builds.
		int questionNo = getIntValue(xsr, "branchQuestionNo");
		int type = getIntValue(xsr, "branchType");
		String formulaId = getStringValue(xsr, "formulaId");
		if(log.isDebugEnabled()) {
			log.debug("XMLSurveyReader.createBranchCondition(): "
					+"question "+questionNo+", branchType: "+type);
		}
		return readBranchCondition(xsr, questionNo, type, formulaId);
	}
	
	/**
	 * Reads up to </branchCondition>. If several condition elements appear, the last one
	 * recognized wins. The question number, branch type and formula id are set only at the end
	 * tag, after the condition object exists.
	 */
	private static Condition readBranchCondition(XMLStreamReader xsr, int questionNo, int type, String formulaId) 
	throws com.bridalix.survey.business.BusinessException {
		int event;
		String stag, etag;
		Condition branchCondition = null;
		
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName();
						if(stag.trim().equals("branchRating")) {
							branchCondition = createBranchRating(xsr);
						}
						else if(stag.trim().equals("branchNumeric")) {
							branchCondition = createBranchNumeric(xsr);
						}
						else if(stag.trim().equals("branchMultiple")) {
							branchCondition = createBranchMultiple(xsr);
						}
						else if(stag.trim().equals("branchDropdown")) {
							branchCondition = createBranchDropdown(xsr);
						}
						else if(stag.trim().equals("branchMatrix")) {
							branchCondition = createBranchMatrix(xsr);
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						// A condition element whose helper stops before its own end tag, like
						// branchNumeric, is still fine: its end tag passes through this loop and
						// is ignored, because only branchCondition is matched.
						if(etag.equals("branchCondition")) {
							branchCondition.setQuestionNo(questionNo);
							branchCondition.setBranchType(type);
							branchCondition.setFormulaId(formulaId);
							return branchCondition;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLSurveyReader.createBranchCondition(): "
		    		+"XMLStreamException occured:\n"+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"XMLSurveyReader.createBranchCondition(): a </branchCondition> end tag was missing");
	}
	/**
	 * Checks if the question number lies between 1 and the number of
	 * questions in the survey.
	 * @param sp
	 * @param exportedQuestionNo
	 * @return
	 */
	private static boolean isValidQuestionNo(SurveyProxy sp, int exportedQuestionNo) {
		//integer greater than zero
		if(0<exportedQuestionNo
		&& exportedQuestionNo<=sp.getQuestionCount()) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * The first child element decides the format. ratingStartLevel marks the newer format and is
	 * followed by ratingLevels. ratingLevels alone marks the older format, recorded as a start
	 * level of -1. Any other first element is rejected.
	 */
	private static BranchRating createBranchRating(XMLStreamReader xsr) 
	throws com.bridalix.survey.business.BusinessException {
		int event, ratingStartLevel;
		String stag, etag;
		
		nextStartElement(xsr);
		stag = xsr.getLocalName();
		int ratingLevels = -1;
		if (stag.trim().equals("ratingStartLevel")) {
			ratingStartLevel = readInt(xsr);
			ratingLevels = getIntValue(xsr, "ratingLevels");
		}
		else if(stag.trim().equals("ratingLevels")) {
			ratingStartLevel =-1; //no start level defined [down compatibility]
			ratingLevels = readInt(xsr);
		}
		else {
			throw new com.bridalix.survey.business.BusinessException(
	    		"XMLStreamException occured: "
	    		+"XMLSurveyReader.createBranchRating(): "
	    		+"RATINGSTARTLEVEL or RATINGLEVELS expected.");
		}
		// The N/A flag read here is only a starting value; a ratingOptionPosition of -1 later also
		// turns it on.
		boolean naOn = getBooleanValue(xsr, "NAOn");
		// The branch is built for ratingLevels+1 options, for example ratingLevels 4 gives 5.
		BranchRating branch = new BranchRating(ratingLevels+1);
		branch.setNoneSelected(naOn);
		boolean option[] = branch.getOptions();
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName().trim();
						if(stag.equals("ratingOptionPosition")) {
							try {
								int position = readInt(xsr);
								// Position -1 stands for the N/A choice and sets the none-selected
								// flag instead of an array entry.
								if(position == -1){
									branch.setNoneSelected(true);
								}
								else if(ratingStartLevel == -1) { //old format
									// Old-format positions are shifted up by one, for example
									// position 0 marks option[1]. In the newer format, position 0
									// marks option[0]. A position outside the array becomes a
									// BusinessException.
									option[position+1] = true;
								}
								else {
									option[position] = true;
								}
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Invalid ratingOptionPosition "
										+"(line "+xsr.getLocation().getLineNumber()+")");
							} catch(IndexOutOfBoundsException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Invalid ratingOptionPosition "
										+"(line "+xsr.getLocation().getLineNumber()+")"
										+" ratingLevel not valid");
							}
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						if(etag.equals("branchRating")) {
							// The filled array is handed back with setOptions once the element
							// closes.
							branch.setOptions(option);
							return branch;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"
					+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </branchRating> end tag was missing");
	}
	
	/**
	 * Reads the two long and two double bounds and returns without reading to </branchNumeric>;
	 * readBranchCondition's loop passes over that end tag.
	 */
	private static BranchNumeric createBranchNumeric(XMLStreamReader xsr) 
	throws com.bridalix.survey.business.BusinessException {
		// Read range
		long minLongValue = getLongValue(xsr, "minLongValue");
		long maxLongValue = getLongValue(xsr, "maxLongValue");
		double minDoubleValue = getDoubleValue(xsr, "minDoubleValue");
		double maxDoubleValue = getDoubleValue(xsr, "maxDoubleValue");
		BranchNumeric branch = new BranchNumeric();
		branch.setMinLongValue(minLongValue);
		branch.setMaxLongValue(maxLongValue);
		branch.setMinDoubleValue(minDoubleValue);
		branch.setMaxDoubleValue(maxDoubleValue);
		return branch;
	}

	/**
	 * Each multipleOptionPosition indexes the array from getOptions directly, for example position
	 * 2 marks option[2]. A position outside the array, or a non-numeric one, becomes a
	 * BusinessException with the line number.
	 */
	private static BranchMultiple createBranchMultiple(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		int event;
		String stag, etag;
		
		// read number of options
		int count = getIntValue(xsr, "optionCount");
		// read selection options
		BranchMultiple branch = new BranchMultiple(count);
		boolean option[] = branch.getOptions();
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName().trim();
						if(stag.equals("multipleOptionPosition")) {
							try {
								int position = readInt(xsr);
								option[position] = true;
							} catch(NumberFormatException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Invalid multipleOptionPosition "
										+"(line "+xsr.getLocation().getLineNumber()+")");
							} catch(IndexOutOfBoundsException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Invalid multipleOptionPosition "
										+"(line "+xsr.getLocation().getLineNumber()+")"
										+" multiple condition not valid");
							}
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						if(etag.equals("branchMultiple")) {
							return branch;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"
					+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </branchMultiple> end tag was missing");
	}

	/**
	 * Selected dropdown values are kept as text, not as indexes; each dropdownItem is added to the
	 * list returned by getSelectedValues in document order.
	 */
	private static BranchDropdown createBranchDropdown(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		int event;
		String stag, etag;
		BranchDropdown branch = new BranchDropdown();
		ArrayList<String> selection = branch.getSelectedValues();
		
		// reading dropdown subelements
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch (event) {
					case XMLStreamConstants.START_ELEMENT:
						if(xsr.hasName()) {
							stag = xsr.getLocalName().trim();
							if(stag.equals("dropdownItem")) {
								selection.add(readText(xsr));
							}
						}
						break;
					case XMLStreamConstants.END_ELEMENT:
						if(xsr.hasName()) {
							etag = xsr.getLocalName().trim();
							if(etag.equals("branchDropdown")) {
								return branch;
							}
						}
						break;
					} 
				}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </branchDropdown> end tag was missing");
	}

	/**
	 * The matrix is sized from matrixColumnCount and matrixRowCount before any cell is read.
	 */
	private static BranchMatrix createBranchMatrix(XMLStreamReader xsr)
	throws com.bridalix.survey.business.BusinessException {
		int event, col, row;
		String stag, etag;
		
		int columnCount = getIntValue(xsr, "matrixColumnCount");
		int rowCount = getIntValue(xsr, "matrixRowCount");
		BranchMatrix branch = new BranchMatrix(columnCount, rowCount);
		boolean option[][] = branch.getMatrix();
		try {
			while(xsr.hasNext()) {
				xsr.next();
				event = xsr.getEventType();
				switch(event) {
				case XMLStreamConstants.START_ELEMENT:
					if(xsr.hasName()) {
						stag = xsr.getLocalName().trim();
						if(stag.equals("matrixCell")) {
							col = getIntValue(xsr, "col");
							row = getIntValue(xsr, "row");
							try {
								// The column is the first index and the row the second, for
								// example col 2 and row 0 mark option[2][0]. A cell outside the
								// matrix becomes a BusinessException.
								option[col][row] = true;
							} catch(IndexOutOfBoundsException e) {
								throw new com.bridalix.survey.business.BusinessException(
										"Invalid matrixCell "
										+"(line "+xsr.getLocation().getLineNumber()+")"
										+" col/row not valid");
							}
						}
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					if(xsr.hasName()) {
						etag = xsr.getLocalName().trim();
						if(etag.equals("branchMatrix")) {
							return branch;
						}
					}
					break;
				}
			}
		} catch (XMLStreamException e) {
			throw new com.bridalix.survey.business.BusinessException(
		    		"XMLStreamException occured:\n"
					+e.getMessage());
		}
		throw new com.bridalix.survey.business.BusinessException(
				"A </branchMatrix> end tag was missing");
	}
}
