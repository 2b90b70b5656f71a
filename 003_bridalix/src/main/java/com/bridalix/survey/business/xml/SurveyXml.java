/*
 * Turns a survey into a survey document and back. Export loads the survey through SurveyManager2
 * and wraps XMLSurveyWriter's output in the survey content element. The declaration and DOCTYPE
 * are left to the caller, and getSurveyXml collects the output into a string. Import drives one
 * StAX reader over the stream and hands it to XMLSurveyReader, XMLReportReader and
 * RespondentImporter, each positioned on its start element. createSurveyFromXml and
 * SurveyImportTask both end in importSurvey, whose survey comes back locked for the caller to
 * release, as SurveyImportTask does.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.Respondent;
import com.bridalix.survey.business.RespondentManager;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.event.EventBusManager;
import com.bridalix.survey.event.events.ImportedSurveyEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Survey XML export and import. A survey document is the XML declaration, the DOCTYPE and a
 * &lt;surveyContent&gt; element holding the &lt;survey&gt; (with its pages, questions, branches and
 * translations), then its &lt;report&gt;s and &lt;respondent&gt;s. Import reads such a document into a
 * new survey in a folder. Failures come out as IllegalStateException (import) or
 * UncheckedIOException (writing).
 */
public class SurveyXml {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.SurveyXml");

	/** Export type that includes the survey's reports; 3 exports the survey alone. */
	public static final int EXPORT_WITH_REPORTS = 1;

	/** The XML declaration for the encoding (the system encoding for null). */
	public static String getXMLVersionHeader(String encoding) {
		// A null encoding falls back to SystemGlobals.getCharacterEncoding(). The line ends in
		// CRLF, so the DOCTYPE can follow directly.
		return "<?xml version=\"1.0\" encoding=\"" + (encoding != null ? encoding : SystemGlobals.getCharacterEncoding()) + "\"?>\r\n";
	}

	/** The DOCTYPE of survey documents: the system property bridalix.survey.doctype if set. */
	public static StringBuffer getSurveyDTD() {
		String doctype = SystemGlobals.getProperty(SystemGlobals.SURVEY_DOCTYPE);
		// A property that is blank or only whitespace counts as unset and gives the default
		// DOCTYPE, which names the survey content element as root.
		return new StringBuffer(doctype != null && doctype.trim().length() > 0 ? doctype : "<!DOCTYPE " + SurveyKeys.SURVEY_CONTENT + ">\r\n");
	}

	/**
	 * Writes the survey content element: the survey, with its reports for export type 1, with its
	 * respondents and translations as asked. The declaration and DOCTYPE are the caller's.
	 */
	public static void exportSurvey(User2 user, long surveyId, int exportType, boolean includeRespondents,
			boolean includeChildSurveys, OutputStream os, String charset) {
		// The survey is loaded before anything is written, so a failure here leaves the stream
		// untouched.
		SurveyProxy survey = SurveyManager2.getSurvey(user, surveyId);
		try {
			// Only IOException is wrapped. Runtime failures from the writer pass through
			// unchanged, possibly after the opening tag is already written.
			Utilities.write(os, "<" + SurveyKeys.SURVEY_CONTENT + ">\r\n", charset);
			XMLSurveyWriter.writeSurvey(user, survey, exportType, includeRespondents, includeChildSurveys, os, charset);
			Utilities.write(os, "</" + SurveyKeys.SURVEY_CONTENT + ">\r\n", charset);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Same as exportSurvey, with the arguments passed on unchanged.
	 */
	public static void writeSurveyXml(User2 user, long surveyId, int exportType, boolean includeRespondents,
			boolean includeChildSurveys, OutputStream os, String charset) {
		exportSurvey(user, surveyId, exportType, includeRespondents, includeChildSurveys, os, charset);
	}

	/** The survey content element as text, with the survey's respondents when includeRespondents is set. */
	public static String getSurveyXml(User2 user, long surveyId, int exportType, boolean includeRespondents, String charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Child surveys are always included here. Only respondents are left to the caller.
		exportSurvey(user, surveyId, exportType, includeRespondents, true, out, charset);
		try {
			// The bytes are decoded with the given charset, or the system encoding for null, so
			// the string matches what was written with the same charset.
			return out.toString(charset != null ? charset : SystemGlobals.getCharacterEncoding());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Creates a new survey in the folder from a survey document given as text. */
	public static SurveyProxy createSurveyFromXml(User2 user, String xml, long folderId, String name, int importType, int usageTemplate) {
		try {
			// The text is turned into bytes with the system character encoding, whatever charset
			// its own declaration names. name moves to the last argument of importSurvey.
			return importSurvey(user, new ByteArrayInputStream(xml.getBytes(SystemGlobals.getCharacterEncoding())), folderId, importType,
					usageTemplate, name);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads a survey document into a new survey in the folder (-2: the question library). Reports
	 * are read for import type 1. Respondents in the document are stored. The survey keeps the name
	 * in the document; the given name is used when the document has none. The survey is returned
	 * locked.
	 */
	public static SurveyProxy importSurvey(User2 user, InputStream is, long folderId, int importType, int usageTemplate, String name) {
		XMLStreamReader reader = null;
		SurveyProxy survey = null;
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are switched off. Anything the reader still resolves, such as a
			// DTD named in the DOCTYPE, gets an empty stream, so nothing outside the document is
			// loaded.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setXMLResolver((publicID, systemID, baseURI, namespace) -> new ByteArrayInputStream(new byte[0]));
			reader = factory.createXMLStreamReader(is);
			while (reader.hasNext()) {
				// Only start elements matter. Text, end tags and all other events are skipped.
				if (reader.next() != XMLStreamReader.START_ELEMENT)
					continue;
				String tag = reader.getLocalName().trim();
				// Only the first survey element creates a survey. Any later one is ignored, and
				// reports or respondents that come before it are ignored too.
				if (survey == null && tag.equals(SurveyKeys.SURVEY)) {
					survey = XMLSurveyReader.createSurvey(user, folderId, null, reader, usageTemplate);
				} else if (survey != null && tag.equals(SurveyKeys.REPORT) && importType == EXPORT_WITH_REPORTS) {
					XMLReportReader.readReport(user, survey, reader);
				} else if (survey != null && tag.equals(SurveyKeys.RESPONDENT)) {
					// Each respondent is stored as soon as its element is parsed, so respondents
					// stored before a later failure remain.
					Respondent respondent = RespondentImporter.parseRespondent(survey, reader);
					RespondentManager.saveRespondent(survey, respondent);
				}
			}
			// A document without a survey element fails here, after the whole stream has been
			// read.
			if (survey == null)
				throw new IllegalStateException("SurveyXml.importSurvey(): the document holds no <" + SurveyKeys.SURVEY + "> element");
			// The given name only fills a missing or empty name. A document name such as "Q1"
			// stays even when name is "Q2".
			if (Utilities.isNullOrEmpty(survey.getSurveyName()) && name != null)
				survey.setSurveyName(name);
			// as the older import: the question library (-2) and import type 3 (a copy to the trash)
			// raise no import event; ReportManager gives a survey that came without reports the default ones
			if (folderId != -2 && (importType == 0 || importType == 1 || importType == 2 || importType == 4)) {
				ImportedSurveyEvent event = new ImportedSurveyEvent(null);
				event.setUserId(user.getUserId());
				event.setSurveyId(survey.getSurveyId());
				// The arguments 4 and 5 are passed through as given.
				EventBusManager.instance().send(event, 4, 5);
			}
			return survey;
		} catch (RuntimeException e) {
			// Runtime exceptions, including the missing-survey case above, are rethrown as they
			// are. Only checked ones such as XMLStreamException are wrapped.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("SurveyXml.importSurvey(): " + e.getMessage(), e);
		} finally {
			// Closing an XMLStreamReader does not close the underlying input source, so the caller
			// still owns the stream, and SurveyImportTask closes it itself.
			if (reader != null) {
				try {
					reader.close();
				} catch (XMLStreamException e) {
					log.warn("SurveyXml.importSurvey(): could not close the XML reader: " + e.getMessage());
				}
			}
		}
	}
}
