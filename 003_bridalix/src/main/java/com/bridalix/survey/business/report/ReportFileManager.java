package com.bridalix.survey.business.report;

import com.bridalix.survey.bean.FileVersionBean;
import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.database.ReportFileDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ThreadPool;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class handles formatted report files (e.g. HTML, PDF, RAW, SPSS). Report
 * files are prepared only when they are requested for the first time. Later
 * retrieval is done from the locally cached files. File generation is done in
 * background threads.
 * <p>
 * Report files are stored into the following local file structure:
 * 		./reports/files/[survey db id]/[report db id]/html || pdf ||
 * 		raw_data || spss/[file name].[file extension]
 * </p>
 */
public class ReportFileManager {
	/**
	 * Matches one POSIX punctuation character or a space. buildFileName applies it after
	 * URL-encoding, so the '+' and '%' the encoder adds are also removed. For example, "Q1
	 * Results!" encodes to "Q1+Results%21" and is stripped to "Q1Results21".
	 */
	private static final String PUNCTUATION_PATTERN = "\\p{Punct}|[ ]";
	private static final String PATH_SEPARATOR = "/";

	protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.ReportFileManager"); //$NON-NLS-1$
	// Singleton
	private static ReportFileManager instance = null;
	// Used for report file generation
	static ReportWriter generator;
	private static SimpleDateFormat dateFormat; // format file names' dates
	// Thread queue for reports that generate output files.
	private ThreadPool queue;
	/**
	 * The type codes are not contiguous (1, 2, 4, 6). Adding a type needs a case in
	 * isSupportedFileType, getReportFileUrl, isReportFileExpired, buildFileName and
	 * ReportWriterThread.run.
	 */
	public static final int TYPE_HTML = 1;
	public static final int TYPE_PDF = 2;
	public static final int TYPE_RAW_DATA = 4;
	public static final int TYPE_SPSS = 6;
	private static final String EXTENSION_SEPARATOR = ".";
	private static final String UNDERSCORE = "_";

	private static final int DEFAULT_THREAD_COUNT = 5;
	private static final String QUEUE_NAME = "Report Writing queue";
	// Report file preparation modes: use an existing valid file, or force the
	// file to be re-created even if a previous version exists.
	public static final int MODE_USE_CACHE = 1;
	/**
	 * Only this mode skips the existence and expiry checks in prepareReportFile. Any other value
	 * is treated as cache use.
	 */
	public static final int MODE_FORCE_REGENERATE = 2;

	/*
	 * Hidden constructor to enforce singleton design pattern.
	 */
	private ReportFileManager() {
		// This is the only place the static generator is assigned. getInstance must have run
		// before a ReportWriterThread calls ReportFileManager.generator.
		generator = new ReportWriter();
		// The file name timestamp is two-digit year, month, day, hour, minute, second and an
		// unpadded millisecond count, joined by underscores.
		dateFormat = new SimpleDateFormat("yy_MM_dd_HH_mm_ss_S");

		/*
		 * Set number of concurrent threads for report generation
		 */
		int threadCount = Utilities.toInt(
				SystemGlobals.getProperty("bridalix.report.maxFileGenerationThreads"), DEFAULT_THREAD_COUNT);
		// DEFAULT_THREAD_COUNT (5) is the fallback given to Utilities.toInt for the configured
		// thread count.
		queue = new ThreadPool(QUEUE_NAME, threadCount);
	}

	/**
	 * Gives the single instance of this class. If this class is not instantiated
	 * at the moment gives a new instance otherwise returns the active one.
	 * @return ReportFileManager
	 */
	public static ReportFileManager getInstance() {
		// The instance is created lazily on the first call.
		if (instance != null) {
			return instance;
		} else {
			instance = new ReportFileManager();
			return instance;
		}
	}

	/**
	 * Prepare new report file of given file type. Check if the file is there
	 * already.
	 * @param report
	 * @param fileType
	 * 			Means one of the defined formats (HTML, PDF etc.)
	 * @param mode
	 * 			Indicates, whether or not the file may be loaded from cache, or
	 * 			must be regenerated.
	 * @return boolean
	 * 			Gives true if report file was not yet prepared and preparation
	 * 			was successfully initiated otherwise false.
	 */
	public boolean prepareReportFile(Report report, int fileType, int mode) {
		// Returns true only when a writer thread was queued. It returns false when generation is
		// already running, the cached file is current, the type is unsupported, or queuing threw.
		try {
			if (log.isDebugEnabled()) {
				log.debug("ReportFileManager.prepareReportFile(): Report " + report.getReportId() + ", Survey "
						+ report.getSurveyId() + ", report object id: " + report.getInstanceId());
			}
			/*
			 * Make sure that notification about report file generation failure
			 * is shown only once in page.
			 */
			report.setGenerationFailed(fileType, false);

			if (log.isDebugEnabled()) {
				log.debug("ReportFileManager.prepareReportFile(): Preparing report file for report "
						+ report.getReportId() + ", Survey " + report.getSurveyId() + " and file type " + fileType);
			}

			// Throwing sends an unsupported type to the catch-all below, which marks the
			// generation as failed and returns false.
			if (!isSupportedFileType(fileType)) {
				String msg = "ReportFileManager.prepareReportFile(): Report " + report.getReportId() + ", Survey "
						+ report.getSurveyId() + " Unhandled report type: " + fileType;
				throw new IOException(msg);
			}
			// The in-progress check and the setProgress call happen under the report's monitor.
			// This stops two concurrent requests for the same report and type from both queuing a
			// writer. The writer thread's finally block clears the flag again.
			synchronized (report) {
				if (report.isProgressing(fileType)) {
					if (log.isDebugEnabled()) {
						log.debug("ReportFileManager.prepareReportFile(): File generation is already in progress, method returns. "
								+ "Report " + report.getReportId() + ", Survey " + report.getSurveyId() + ", File type: "
								+ fileType);
					}
					return false;
				} else { // report.isProgressing(fileType) == false
					// Don't initiate file generation if it exists and has not
					// expired and re-generation is not explicitely forced with
					// MODE_FORCE_REGENERATE
					try {
						if (mode != MODE_FORCE_REGENERATE && reportFileExists(report, fileType)
								&& !isReportFileExpired(report, fileType)) {

							if (log.isDebugEnabled()) {
								log.debug("ReportFileManager.prepareReportFile(): "
										+ "File exists and has not expired, recreation not necessary. "
										+ "Report " + report.getReportId() + ", Survey " + report.getSurveyId()
										+ ", File type: " + fileType);
							}

							return false;
						}
					} catch (PersistenceException e) {
						// A database error here is only logged. Control falls through, and the
						// file is regenerated.
						Utilities
								.logError(
										null,e,
										"ReportFileManager.prepareReportFile(): "
												+ "Error occured while checking report file existance and expiration, report "
												+ report.getReportId() + ", Survey " + report.getSurveyId()
														+ ", report file type "
												+ fileType);
					}

					if (log.isDebugEnabled()) {
						log.debug("ReportFileManager.prepareReportFile(): " + "create new file. SurveyId = "
								+ report.getSurveyId() + ", reportId " + report.getReportId() + ", fileType = "
								+ fileType);
					}
					// Indicate that progress of file generation has started (in
					// new error free situation) and mark it's current progress.
					report.setProgress(fileType, 0);
				}
			}
			// Build output path under the working directory relative to which report files are
			// stored. getReportFilePath resolves the folder the same way, so the writer's output
			// path and the later lookup path agree.
			StringBuffer outputPath = new StringBuffer(getReportsRoot());

			// Output folder
			outputPath.append(PATH_SEPARATOR)
					.append(getReportFolder(report.getSurveyId(), report.getReportId()))
					.append(PATH_SEPARATOR);
			// Create the thread that writes the file for this report instance
			if (log.isDebugEnabled()) {
				log.debug("ReportFileManager.prepareReportFile(): putting ReportWriterThread in thread queue. "
						+ report.toDebugString());
			}
			// outputPath ends with a separator. The writer thread appends the type subfolder and
			// file name to this same buffer.
			ReportWriterThread thread = new ReportWriterThread(this, report, fileType, outputPath, MODE_USE_CACHE );
			// Add the report thread to queue
			queue.execute(thread);
		} catch (Throwable e) {
			// Output is left empty
			Utilities.logError(null, e, "ReportFileManager.prepareReportFile(): " + "SurveyId = "
					+ report.getSurveyId() + ", reportId " + report.getReportId() + ", fileType = " + fileType);
			report.setGenerationFailed(fileType, true);
			return false;
		}
		return true;
	}

	/**
	 * Deletes all files and database references belonging to given report.
	 * @param owner
	 * @param surveyId
	 * @param reportId
	 * @throws PersistenceException
	 */
	public void deleteReportFiles(User2 owner, long surveyId, long reportId) throws PersistenceException {
		if (log.isDebugEnabled()) {
			log.debug("ReportFileManager.deleteReportFiles(): surveyId = " + surveyId + ", reportId " + reportId);
		}
		// Delete the whole folder with reports for given report
		String relReportFolderPath = getReportFolder(surveyId, reportId);
		StringBuffer reportFolder = new StringBuffer(getReportsRoot());
		reportFolder.append(PATH_SEPARATOR);
		reportFolder.append(relReportFolderPath);
		File reportsFolder = new File(reportFolder.toString());
		// File.delete returns false rather than throwing, so a folder that is already gone does
		// not stop the cluster notice or the database cleanup.
		FileManager.deleteRecursively(reportsFolder);
		reportsFolder.delete();
		// Cluster members receive the path relative to the home folder, not the local absolute
		// path.
		if (SystemGlobals.hasEnterpriseFeatures()) {
			// Notify cluster machines, that they should delete the report files
			// too.
			ClusterMember.getInstance().castDeleteFile(relReportFolderPath);
		}
		// Delete file references in database
		new ReportFileDB().deleteAllForReport(reportId);
	}

	/**
	 * Deletes an entire survey report folder.
	 * @param owner
	 * @param surveyId
	 */
	public void deleteReportsFolder(User2 owner, long surveyId) {
		if (log.isDebugEnabled()) {
			log.debug("ReportFileManager.deleteReportsFolder(): surveyId = " + surveyId);
		}
		// Delete the whole folder
		String folderPath = getSurveyFolder(surveyId);
		StringBuffer reportsFolder = new StringBuffer(getReportsRoot());
		reportsFolder.append(PATH_SEPARATOR);
		reportsFolder.append(folderPath);
		File surveysFolder = new File(reportsFolder.toString());
		FileManager.deleteRecursively(surveysFolder);
		surveysFolder.delete();
		if (SystemGlobals.hasEnterpriseFeatures()) {
			// Notify cluster machines, that they should delete the report files
			// too.
			ClusterMember.getInstance().castDeleteFile(folderPath);
		}
	}

	/**
	 * Gives the web folder (e.g. /reports/files/1234/5678/ ) and file URL
	 * relative to context root.
	 * 
	 * @param report
	 * @param fileType
	 * @return String
	 */
	public String getReportFileUrl(Report report, int fileType) {
		StringBuffer fileUrl = new StringBuffer();
		// Will be relative to context root
		fileUrl.append(PATH_SEPARATOR);
		// Append the report's folder (with regards to root)
		fileUrl.append(getReportFolder(report.getSurveyId(), report.getReportId())).append(PATH_SEPARATOR);
		// Get complete file name
		String completeFileName = buildFileName(report, fileType);

		switch (fileType) {
		case TYPE_HTML:
			// Create html folder under report folder
			fileUrl.append("html").append(PATH_SEPARATOR);
			fileUrl.append(completeFileName);
			break;
		case TYPE_PDF:
			// Create pdf folder under report folder
			fileUrl.append("pdf").append(PATH_SEPARATOR);
			fileUrl.append(completeFileName);
			break;
		case TYPE_RAW_DATA:
			// Create raw folder under report folder
			fileUrl.append("raw_data").append(PATH_SEPARATOR);
			fileUrl.append(completeFileName);
			break;
		case TYPE_SPSS:
			// Create spss folder under report folder
			fileUrl.append("spss").append(PATH_SEPARATOR);
			fileUrl.append(completeFileName);
			break;
		default:
			log.warn("ReportFileManager.getReportFileUrl(): unknown file type " + fileType);
			break;
		}
		return fileUrl.toString();
	}

	/**
	 * The folder report files are stored under: the reports folder property, or the system
	 * home when the property is null or empty.
	 */
	private static String getReportsRoot() {
		String reportsFolder = SystemGlobals.getProperty("bridalix.system.reportsFolder");
		return Utilities.isNullOrEmpty(reportsFolder) ? SystemGlobals.getSystemHome() : reportsFolder;
	}

	/**
	 * Gives the absolute folder and file path. Resolves the reports folder and
	 * prepends it to file URL.
	 * @param report
	 * @param fileType
	 * @return complete folder including path to file under the former.
	 */
	public String getReportFilePath(Report report, int fileType) {
		// This must produce the same path the writer thread builds from prepareReportFile's
		// outputPath. Otherwise reportFileExists never finds generated files, and they are
		// regenerated on every request.
		StringBuffer absoluteFilePath = new StringBuffer(getReportsRoot());
		// Append the relative file URL
		absoluteFilePath.append(getReportFileUrl(report, fileType));

		return absoluteFilePath.toString();
	}

	/**
	 * Is the report file prepared to written on disk expired or not? The report
	 * is expired if one of the following conditions occured:
	 * <ul>
	 * <li>Report file preparation date is before survey data validation (from database) date</li>
	 * <li>Report file preparation date is before report parameters update (from database) date</li>
	 * <li>Report file was preapred in different version of system</li>
	 * </ul>
	 * @param report
	 * @param fileType
	 * @return true if the file has to be regenerated, false otherwise
	 * @throws PersistenceException
	 */
	public boolean isReportFileExpired(Report report, int fileType) throws PersistenceException {
		// HTML and PDF use "html" and "pdf" as database keys. Raw data and SPSS use ".csv" and
		// ".sav", even though their files are .zip. These keys must match those ReportWriterThread
		// passes to updateReportFileRecords. An unknown type leaves the bean null and counts as
		// expired.
		ReportFileDB rfDb = new ReportFileDB();
		FileVersionBean fileVersionBean = null;

		switch (fileType) {
		case TYPE_HTML:
			fileVersionBean = rfDb.getTimestamp(report.getReportId(), "html");
			break;
		case TYPE_PDF:
			fileVersionBean = rfDb.getTimestamp(report.getReportId(), "pdf");
			break;
		case TYPE_RAW_DATA:
			fileVersionBean = rfDb.getTimestamp(report.getReportId(), ".csv");
			break;
		case TYPE_SPSS:
			fileVersionBean = rfDb.getTimestamp(report.getReportId(), ".sav");
			break;
		default:
			log.warn("ReportFileManager.getReportFileUrl(): unknown file type " + fileType);
			break;
		}
		// A missing database record counts as expired even when the file is present on disk.
		if (fileVersionBean == null) {
			// Report file information could not be found in the database. We
			// must regenerate it.
			if (log.isDebugEnabled()) {
				log.debug("ReportFileManager.reportFileExpired(): fileVersionBean is null for reportFileType "
						+ fileType + " and report " + report.getReportId());
			}
			return true;
		}
		// The file is expired when it was created strictly before validatedAt or lastUpdated.
		// Equal timestamps count as current. Example: created at 1000 and validated at 1500 means
		// expired. A null stored version always counts as changed, because equals(null) is false.
		long dbTimestamp = fileVersionBean.getCreatedDate();
		String createdInSystemVersion = fileVersionBean.getSystemVersion();
		// Check whether the report file is old enough so that it has to be
		// regenerated (includes last filled timestamp)
		boolean filledLater = (dbTimestamp < report.getValidatedAt() ? true : false);
		// Has the report definition been changed since file generation
		boolean updatedLater = (dbTimestamp < report.getLastUpdated()) ? true : false;
		// Check if product version has changed since file generation time
		boolean versionChanged = (!SystemGlobals.getVersion().equals(createdInSystemVersion)) ? true : false;

		if (log.isDebugEnabled()) {
			log.debug("ReportFileManager.reportFileExpired(): createdInSystemVersion = " + createdInSystemVersion);
			log.debug("ReportFileManager.reportFileExpired(): dbTimestamp = " + new Date(dbTimestamp).toString());
			log.debug("ReportFileManager.reportFileExpired(): lastFilledTimestamp = "
					+ new Date(report.getValidatedAt()).toString());
			log.debug("ReportFileManager.reportFileExpired(): lastUpdatedTimestamp = "
					+ new Date(report.getLastUpdated()).toString());
		}

		if (!(filledLater || updatedLater || versionChanged)) {
			if (log.isDebugEnabled()) {
				log.debug("ReportFileManager.reportFileExpired(): return FALSE. " + "SurveyId = " + report.getSurveyId()
						+ ", reportId " + report.getReportId() + ", fileType = " + fileType);
			}
			return false;
		}

		if (log.isDebugEnabled()) {
			log.debug("ReportFileManager.reportFileExpired(): return TRUE. SurveyId = " + report.getSurveyId()
					+ ", reportId " + report.getReportId() + ", fileType = " + fileType);
		}
		// Report file generation timestamp is stale OR the report system
		// version is different.
		return true;
	}

	/**
	 * Checks, if report file is there.
	 * 
	 * @param report
	 * @param fileType
	 * @return boolean
	 * 			Gives true if report file exists and is not a directory, false
	 * 			otherwise
	 */
	public boolean reportFileExists(Report report, int fileType) {
		// A directory at the file path counts as missing.
		String fileUrl = getReportFilePath(report, fileType);
		File exportFile = new File(fileUrl);
		if (exportFile.exists() && !(exportFile.isDirectory())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds complete file name (without folder path).
	 * 
	 * @param report
	 * @param fileType
	 *			report file format (CSV, HTML, PDF etc.)
	 * @return String
	 */
	final String buildFileName(Report report, int fileType) {
		// The steps run in order: encode, cut to 30 characters, then strip punctuation. The result
		// can therefore be shorter than 30, and a cut %XX escape leaves stray hex digits.
		String fileName = "";
		try {
			// Convert generic chars to target charset, space is treated same way
			fileName = URLEncoder.encode(report.getName(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			/*
			 * Encoding to UTF-8 should not cause any problems to. Fallback to
			 * use the plain report name that most probably contains characters
			 * not suitable for files.
			 */
			fileName = report.getName();
		}
		// Make sure that we are within a reasonable limit.
		if (fileName.length() > 30) {
			fileName = fileName.substring(0, 30);
		}
		// Remove any punctuation
		fileName = fileName.replaceAll(PUNCTUATION_PATTERN, "");

		StringBuffer completeFileName = new StringBuffer(fileName);
		// The timestamp comes from validatedAt, so revalidated data produces a new file name
		// rather than overwriting the old one.
		String timestamp;
		synchronized (dateFormat) {
			timestamp = dateFormat.format(new Date(report.getValidatedAt()));
		}

		// Append timestamp describing when report data was collected
		completeFileName.append(UNDERSCORE).append(timestamp);

		// Raw data and SPSS are zip archives and carry a type suffix in the name. An unknown type
		// falls back to the .html extension.
		switch (fileType) {
		case TYPE_HTML:
			completeFileName.append(EXTENSION_SEPARATOR).append("html");
			break;
		case TYPE_PDF:
			completeFileName.append(EXTENSION_SEPARATOR).append("pdf");
			break;
		case TYPE_RAW_DATA:
			completeFileName.append("_rawdata").append(".zip");
			break;
		case TYPE_SPSS:
			completeFileName.append("_spss").append(".zip");
			break;
		default:
			completeFileName.append(EXTENSION_SEPARATOR).append("html");
			break;
		}

		return completeFileName.toString();
	}

	/**
	 * Builds the survey's report folder name. This is relative path against
	 * system home directory.
	 * @param surveyId
	 * @return String
	 */
	private String getSurveyFolder(long surveyId) {
		// This must stay the parent of getReportFolder's path, so that deleteReportsFolder removes
		// every report of the survey.
		StringBuffer folderPath = new StringBuffer("reports/files");
		folderPath.append(PATH_SEPARATOR).append(surveyId);
		return folderPath.toString();
	}

	/**
	 * Builds the report folder name. This is relative path against system home
	 * directory.
	 * @param surveyId
	 * @param reportId
	 * @return String
	 */
	private String getReportFolder(long surveyId, long reportId) {
		StringBuffer folderPath = new StringBuffer("reports/files");
		folderPath.append(PATH_SEPARATOR);
		folderPath.append(surveyId).append(PATH_SEPARATOR);
		folderPath.append(reportId);
		return folderPath.toString();
	}

	/**
	 * Does the type represent file formats supported by this system?
	 * @param fileType
	 * @return boolean
	 */
	private boolean isSupportedFileType(int fileType) {
		// These must be the same four codes the other switches handle. Any other value makes
		// prepareReportFile fail.
		boolean isOk = false;
		switch (fileType) {
		case ReportFileManager.TYPE_HTML:
			isOk = true;
			break;
		case ReportFileManager.TYPE_PDF:
			isOk = true;
			break;
		case ReportFileManager.TYPE_RAW_DATA:
			isOk = true;
			break;
		case ReportFileManager.TYPE_SPSS:
			isOk = true;
			break;
		}
		return isOk;
	}

	/**
	 * Gives the thread queue that is responsible processing report file
	 * generation requests.
	 * @return ThreadPool
	 */
	public ThreadPool getQueue() {
		return queue;
	}
}
