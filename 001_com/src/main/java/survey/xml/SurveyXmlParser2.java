/*
 * Reads survey XML with StAX. Both parseSurvey overloads create a reader with external entities
 * switched off and delegate to readSurvey. readSurvey requires the survey metadata element to come
 * before any interview or response element. It stores the survey, adds interviews and responses,
 * creates or refreshes reports on the closing element, and returns the survey. parseResponses
 * imports response elements into an existing survey, and parseQuestion returns the question found
 * inside a wrapper element. Every method turns XMLStreamException into SurveyException2. When the
 * stream ends before the expected closing element, parseResponses and parseQuestion throw, while
 * readSurvey returns null.
 */
package survey.xml;
import app.report.ReportManager;
import strings.StringTable;

import com.bridalix.survey.business.AccessControl;
import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveyException;
import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Utilities;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SurveyXmlParser2 {

	protected static SurveyProxy parseSurvey(User2 user, long surveyId, String destn, int action, Reader in, int from) throws app.exception.SurveyException {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// With external entities switched off, the parser does not load outside resources
		// referenced by entity declarations in the input.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlReader = null;
		try {
			xmlReader = inputFactory.createXMLStreamReader(in);
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267093) + e.getMessage());
		}
		return readSurvey(user, surveyId, destn, action, xmlReader, from);
	}

	protected static SurveyProxy parseSurvey(User2 user, long surveyId, String destn, int action, InputStream in, int from) throws app.exception.SurveyException {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlReader = null;
		try {
			xmlReader = inputFactory.createXMLStreamReader(in);
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267093) + e.getMessage());
		}
		return readSurvey(user, surveyId, destn, action, xmlReader, from);
	}

	/**
	 * One pass over the events. The metadataDone flag enforces element order, and the finally
	 * block closes the reader and releases the survey lock on every exit, including the normal
	 * return.
	 */
	private static SurveyProxy readSurvey(User2 user, long surveyId, String destn, int action, XMLStreamReader xmlReader, int from) throws app.exception.SurveyException {
		boolean metadataDone = false;
		SurveyProxy importingSurvey = null;
		try {
			// Checked once before the loop. The answer then applies to every interview element in
			// this stream.
			boolean canModifyInterviews = AccessControl.hasPluginFeatureAccess(user, 16);
			while (xmlReader.hasNext()) {
				xmlReader.next();
				switch (xmlReader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT: {

						// The continue statement skips to the next loop iteration, that is, the
						// next event.
						if (!xmlReader.hasName())
							continue;

						String name = xmlReader.getLocalName();

						if (name.trim().equals(StringTable.get(75652))) {
							// Moves past the start tag before the metadata parser takes over the
							// reader, so that parser begins at the first event inside the element.
							xmlReader.next();
							importingSurvey = SurveyXmlParser.parseSurvey(user, surveyId, destn, xmlReader, from);
							// The survey's layout is recalculated and the survey stored before any interviews or
							// responses are added to it.
							importingSurvey.recalculateLayout();
							SurveyManager2.updateSurveyAndChildren(user, importingSurvey);
							metadataDone = true;
						}
						else if (name.trim().equals(StringTable.get(271968))) {
							// An interview that comes before the metadata has no survey to attach
							// to, so the whole import fails.
							if (metadataDone == false)
								throw new SurveyException2(StringTable.get(271979));
							try {
								// Interviews are skipped without any error when surveyId is below
								// -1 (for example -2) or when the user lacks the feature access.
								if (surveyId >= -1 && canModifyInterviews) {
									Respondent interview = SurveyXmlReader.readSurvey(importingSurvey, xmlReader);
									if (interview != null) {
										RespondentManager.saveRespondent(importingSurvey, interview);
										importingSurvey.incrementStoredRespondentCount();
										// The stored count is raised after every interview, the completed count
										// only when the completed date is positive.
										if (interview.getCompletedDate() > 0)
											importingSurvey.incrementCompletedRespondentCount();
									}
								}
							}
							catch (SurveyException2 x) {
								// The message of the new exception includes the nested exception's
								// stack trace as text.
								throw new SurveyException2(StringTable.get(272029) + Utilities.getStackTraceAsString(x));
							}
						}
						else if (name.trim().equals(StringTable.get(75640))) {
							if (metadataDone == false)
								throw new SurveyException2(StringTable.get(271979));
							// Responses are imported only when action is 1 and surveyId is at
							// least -1. Otherwise the element is passed over.
							if (surveyId >= -1 && action == 1)
								SurveyXmlImporter.importSurvey(user, importingSurvey, xmlReader);
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT: {
						if (xmlReader.getLocalName().trim().equals(StringTable.get(272068))) {

							// A report is created only for a poll whose poll report id is 0
							// or less. Reports are refreshed in every case.
							if (importingSurvey.isPoll()) {
								long sessionRow = importingSurvey.getPollReportId();
								if (sessionRow <= 0L)
									ReportManager.createSurveyReport(user, importingSurvey.getSurveyId());
							}
							ReportManager.refreshReports(user, importingSurvey);
							// Returning from inside the try still runs the finally block, so the
							// reader is closed and the lock released before the caller gets the
							// survey.
							return importingSurvey;
						}
						break;
					}
				}
			}
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267093) + e.getMessage());
		}
		finally {
			try {
				if (xmlReader != null)
					xmlReader.close();
			}
			catch (XMLStreamException e) {
				// An exception thrown here, inside finally, replaces any value being returned or
				// exception already in flight.
				throw new SurveyException2(StringTable.get(272082) + e.getMessage());
			}
			if (importingSurvey != null)
				importingSurvey.releaseLock();
		}
		// Reached only when the stream ends without the closing survey element. The lock has still
		// been released by then.
		return null;
	}

	protected static void parseResponses(User2 user, SurveyProxy survey, Reader in) throws app.exception.SurveyException {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlReader = null;
		try {
			xmlReader = inputFactory.createXMLStreamReader(in);
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267093) + e.getMessage());
		}
		try {
			while (xmlReader.hasNext()) {
				xmlReader.next();
				switch (xmlReader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT: {
						// Every matching response element is imported in turn, and the survey's
						// has-data flag is updated after each one.
						if (xmlReader.hasName() && xmlReader.getLocalName().trim().equals(StringTable.get(75640))) {
							SurveyXmlImporter.importSurvey(user, survey, xmlReader);
							ReportManager.updateHasData(survey.getSurveyId());
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT: {
						if (!xmlReader.hasName())
							continue;
						// The closing element is the only normal exit from this method.
						if (xmlReader.getLocalName().trim().equals(StringTable.get(270348)))
							return;
						break;
					}
				}
			}
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267139) + e.getMessage());
		}
		// The stream ran out before the closing element, so the input counts as incomplete.
		throw new SurveyException2(StringTable.get(270362));
	}

	protected static Question parseQuestion(SurveyProxy survey, int language, Reader in) throws SurveyException2, app.exception.SurveyException,
			SurveyException, app.exception.SurveyException {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader xmlReader = null;
		try {
			xmlReader = inputFactory.createXMLStreamReader(in);
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267093) + e.getMessage());
		}
		Question q = null;
		try {
			while (xmlReader.hasNext()) {
				xmlReader.next();
				switch (xmlReader.getEventType()) {
					case XMLStreamConstants.START_ELEMENT: {
						// If several question elements appear, each one overwrites q, so the last
						// one parsed is returned.
						if (xmlReader.hasName() && xmlReader.getLocalName().trim().equals(StringTable.get(267081))) {
							q = QuestionParser.parseQuestion(survey, language, xmlReader);
						}
						break;
					}
					case XMLStreamConstants.END_ELEMENT: {
						if (xmlReader.hasName() && xmlReader.getLocalName().trim().equals(StringTable.get(267123))) {
							// Returns null when the wrapper closes before any question element has
							// been seen.
							return q;
						}
						break;
					}
				}
			}
		}
		catch (XMLStreamException e) {
			throw new SurveyException2(StringTable.get(267139) + e.getMessage());
		}
		throw new SurveyException2(StringTable.get(267168));
	}
}
