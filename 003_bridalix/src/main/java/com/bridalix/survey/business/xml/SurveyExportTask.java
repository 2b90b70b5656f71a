/*
 * Runs one survey export on its own low-priority daemon thread. The XML header, doctype and survey
 * content are written to a single zip entry in a temp file, and the zip is closed before it is
 * attached and mailed to the requested address from the user's own address. Any failure is only
 * logged, and the temp file is removed in every case.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.MailSender;
import com.bridalix.survey.util.RecipientAddress;
import com.bridalix.survey.util.SurveyMimeMessage;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Exports a survey with its responses (XMLSurveyExport): writes the survey document, zipped, to a
 * temporary file and mails it to the address the export was asked for, from the user's address.
 * The queue runs it on one of its threads.
 */
class SurveyExportTask extends Thread {

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.xml.SurveyExportTask");

	private User2 user;
	private SurveyProxy survey;
	private String email;
	private boolean includeReports;
	private boolean includeResponses;
	private boolean includeChildSurveys;
	private String encoding;
	private StringBuffer doctype;

	SurveyExportTask(XMLSurveyExport export, User2 user, SurveyProxy survey, String email, boolean includeReports,
			boolean includeResponses, boolean includeChildSurveys, String encoding, StringBuffer doctype) {
		// The thread is named after the survey id, which shows up in thread dumps.
		super("Survey export " + survey.getSurveyId());
		this.user = user;
		this.survey = survey;
		this.email = email;
		this.includeReports = includeReports;
		this.includeResponses = includeResponses;
		this.includeChildSurveys = includeChildSurveys;
		// With no encoding given, the system-wide character encoding is used for both the header
		// and the content.
		this.encoding = encoding != null ? encoding : SystemGlobals.getCharacterEncoding();
		this.doctype = doctype;
		// A daemon thread does not keep the JVM alive, so an export still running at shutdown is
		// dropped.
		setDaemon(true);
		setPriority(MIN_PRIORITY);
	}

	public void run() {
		// Runs of non-word characters become underscores, and a timestamp to the second keeps
		// repeated exports apart.
		String base = survey.getSurveyName().replaceAll("\\W+", "_") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File zip = new File(FileManager.getTempFolder(), base + ".zip");
		try {
			OutputStream out = new FileOutputStream(zip);
			ZipOutputStream zout = new ZipOutputStream(out);
			try {
				zout.putNextEntry(new ZipEntry(base + ".xml"));
				Utilities.write(zout, SurveyXml.getXMLVersionHeader(encoding), encoding);
				// A caller-supplied doctype replaces the standard survey DTD.
				Utilities.write(zout, doctype != null ? doctype.toString() : SurveyXml.getSurveyDTD().toString(), encoding);
				SurveyXml.exportSurvey(user, survey.getSurveyId(), includeReports ? SurveyXml.EXPORT_WITH_REPORTS : 3, includeResponses,
						includeChildSurveys, zout, encoding);
				zout.closeEntry();
			} finally {
				// Closing in finally completes the zip before it is mailed, and also when writing
				// fails.
				zout.close();
			}
			String from = user.getPreferences().getEmail();
			MailSender mailer = new MailSender(from);
			SurveyMimeMessage message = mailer.createMessage("Survey export: " + survey.getSurveyName(), from, null, from,
					"The export of the survey '" + survey.getSurveyName() + "' is attached.");
			message.addRecipient(new RecipientAddress(email));
			message.attachFile(zip.getName(), zip.getAbsolutePath());
			mailer.deliver(message);
			log.info("SurveyExportTask: export of survey " + survey.getSurveyId() + " sent to " + email);
		} catch (Throwable t) {
			log.error("SurveyExportTask: export of survey " + survey.getSurveyId() + " failed:\n" + Utilities.getStackTraceAsString(t));
		} finally {
			// The zip is deleted whether mailing worked or not; delivery happens first, so the
			// file exists while it is attached.
			zip.delete();
		}
	}
}
