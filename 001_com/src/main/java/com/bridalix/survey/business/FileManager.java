/*
 * Maps shared and per-user folders under the SystemGlobals data directory onto File objects and
 * relative path strings, and copies bytes between streams and those files. The save and list
 * methods pair a folder getter with a relative prefix string, so each stored file is known both as
 * a File and as a FileLocation name relative to the data directory. The FileLocation-based read,
 * write and delete methods resolve that name against the data directory again. In cluster mode,
 * writes and deletes pass the relative name, and for writes a CRC32 of the content, to
 * ClusterManager after the local change. Most folder getters build paths without touching the
 * disk, while the report, temp, image and CSS getters create missing directories on first use.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for managing report and resource files on the local file 
 * system.
 *   
 */
public class FileManager {

	private static final String ROOT_SEPARATOR = "/";

	/**
	 * Shared by every method below for debug and warning output; its name comes from
	 * I.I_2.I(3152).
	 */
	protected static Logger logger = Logger.getLogger(I.I_2.I(3152));

	public static final String XLS_EXT = "xls";
	public static final String PDF_EXT = "pdf";
	public static final String HTML_EXT = "html";
	public static final String ZIP_DIR = "zip";
	public static final String XML_EXT = ".xml";
	public static final String ZIP_EXT = ".zip";
	public static final String TXT_EXT = ".txt";
	public static final String CSV_EXT = ".csv";
	public static final String SAV_EXT = ".sav";
	public static final String TMP_EXT = ".tmp";
	public static final String PDF_DOT_EXT = ".pdf";
	public static final String PROPERTIES_EXT = ".properties";

	public static final String TEMPLATE_DIR = "template";
	public static final String REPORT_DIR = "report";
	public static final String REPORT_PORTAL_DIR = "report_portal";
	public static final String POLL_DIR = "poll";

	public static final String SURVEY_DIR = "survey";

	public static final String REPORTS_FILES_PATH = "reports/files";

	public static final String HTML_DIR = "html";
	public static final String PDF_DIR = "pdf";
	public static final String EXCEL_DIR = "excel";
	public static final String RAW_DATA_DIR = "raw_data";
	public static final String SPSS_DIR = "spss";

	public static final String TEMPLATE_ALT_DIR = "template";

	public static final String CSS_DIR = "css";

	public static final String COMMON_DIR = "common";
	public static final String WEB_INF_DIR = "WEB-INF";
	public static final String CLASSES_DIR = "classes";
	public static final String I18N_DIR = "i18n";
	public static final String FILE_DIR = "file";
	public static final String UPLOAD_DIR = "upload";
	public static final String IMAGES_DIR = "images";
	public static final String TEMP_DIR = "temp";
	public static final String ADMIN_DIR = "admin";
	public static final String TEMP_ALT_DIR = "temp";
	private static final String SURVEY_XML_CACHE_DIR = "surveyXmlCache";
	private static final String FAILED_INTERVIEWER_DATA_DIR = "failedInterviewerData";

	public static final String SURVEYS_DIR = "surveys";
	
	public static final String LOG_DIR = "log";
	public static final String OPINIO_LOG_FILE = "opinio.log";
	
	/**
	 * isAllowedName rejects any name containing any of these nine values anywhere in it, so adding
	 * an entry here narrows every name check at once.
	 */
	public static final String[] FORBIDDEN_NAME_PARTS = {
		I.I_2.I(3197),
		I.I_2.I(3199),
		I.I_2.I(3201),
		I.I_2.I(3203),
		I.I_2.I(3205),
		I.I_2.I(3207),
		I.I_2.I(3209),
		I.I_2.I(3211),
		I.I_2.I(3213)
	};

	public static final String TEMPLATE_IMAGE1 = "template_image1.gif";
	public static final String TEMPLATE_IMAGE2 = "template_image2.jpg";

	private static final String PATH_SEPARATOR = "/";

	/**
	 * Upper bound on createUniqueFile tries; because of the 1 ms pause between tries, ten name
	 * collisions in a row are needed before it stops.
	 */
	private static final int MAX_ATTEMPTS = 10;

	/**
	 * Looks for the I.I_2.I(3293) value, which the shared folders below use as their last path
	 * segment and the shared relative prefixes end with; a null name throws NullPointerException.
	 */
	public static boolean hasMarker(String name) {
		
		if (name.indexOf(I.I_2.I(3293)) != -1) {
					
			return true;
		}
		return false;
	}
	
	/**
	 * The pattern puts the I.I_2.I(3199) value on both sides of the id, e.g. user id 42 is
	 * searched as that value, then 42, then that value again, so the id must appear as a delimited
	 * segment; a null name yields false, but a null user throws.
	 */
	public static boolean containsSurveyId(User user, String name) {
	
		if (name == null) {
			
			return false;
		}
		
		long userId = user.getUserId();
		
		if (name.indexOf(I.I_2.I(3199) + 
				userId + I.I_2.I(3199)) > -1) {
					
			return true;
		}
		
		return false;
	}

	/**
	 * Returns false at the first forbidden part found anywhere in the name, and true only after
	 * all nine have been checked without a hit.
	 */
	public static boolean isAllowedName(String name) {
		
		for (int i = 0; i < FORBIDDEN_NAME_PARTS.length; i++) {
			
			if (name.indexOf(FORBIDDEN_NAME_PARTS[i]) != -1){
				
				return false;
			}
		}
		return true;
	}

	/**
	 * The four exists methods share one shape: the shared flag picks the common folder ending in
	 * the I.I_2.I(3293) segment, otherwise the folder named after the user id, and fileName is
	 * resolved inside it; only existence is tested, so a directory of that name also counts.
	 */
	public static boolean surveyFileExists(User user, String fileName,
			boolean isSharedFile) {

		long ownerId = user.getUserId();

		File dir = null;

		if (isSharedFile) {

			dir = FileManager.getSurveysFolder();
		}
		else {
			dir = FileManager.getSurveysFolderOf(ownerId);
		}
		File file = new File (dir, fileName);
		return file.exists();
	}

	public static boolean templateFileExists(User user, String fileName,
			boolean isSharedFile) {

		long ownerId = user.getUserId();

		File dir = null;

		if (isSharedFile) {

			dir = FileManager.getTemplatesFolder();
		}
		else {
			dir = FileManager.getTemplatesFolderOf(ownerId);
		}
		File file = new File (dir, fileName);
		return file.exists();
	}

	public static boolean reportFileExists(User user, String fileName,
			boolean isSharedFile) {

		long ownerId = user.getUserId();

		File dir = null;

		if (isSharedFile) {

			dir = FileManager.getReportsFolder();
		}
		else {
			dir = FileManager.getReportsFolderOf(ownerId);
		}
		File file = new File (dir, fileName);
		return file.exists();
	}

	public static boolean pollFileExists(User user, String fileName,
			boolean isSharedFile) {

		long ownerId = user.getUserId();

		File dir = null;

		if (isSharedFile) {

			dir = FileManager.getPollsFolder();
		}
		else {
			dir = FileManager.getPollsFolderOf(ownerId);
		}
		File file = new File (dir, fileName);
		return file.exists();
	}

	/**
	 * The save methods pick the same folder as the matching exists method and build fullName, the
	 * target's path relative to the data directory, from the files folder name, a type segment and
	 * either the shared segment or the owner id; writeStreamToFile appends newRelativeName and
	 * uses the result only for the cluster notice.
	 */
	public static void saveSurveyFile(User user, InputStream inStream,
			String newRelativeName, boolean isSharedFile)
		throws IOException {
		
		long ownerId = user.getUserId();

		File saveDir;
		String fullName = null;

		if (isSharedFile) {

			saveDir = FileManager.getSurveysFolder();
			fullName = getFilesFolderName() +
					I.I_2.I(3199) + 
					I.I_2.I(85849) +
					I.I_2.I(3199) +
					I.I_2.I(3293) +
					I.I_2.I(3199);
		}
		else {
			saveDir = FileManager.getSurveysFolderOf(ownerId);
			fullName = getFilesFolderName() + 
					I.I_2.I(3199) + 
					I.I_2.I(85849) +
					I.I_2.I(3199) +
					ownerId + I.I_2.I(3199);
		}
		// newRelativeName is checked by resolveInside there, so a name that resolves outside
		// saveDir raises IOException before the output file is opened.
		writeStreamToFile(inStream, saveDir, fullName, newRelativeName);
	}

	public static void saveTemplateFile(User user, InputStream inStream,
			String newRelativeName, boolean isSharedFile)
		throws IOException {

		long ownerId = user.getUserId();

		File saveDir;
		String fullName = null;

		if (isSharedFile) {

			saveDir = FileManager.getTemplatesFolder();
			fullName = getFilesFolderName() +
					I.I_2.I(3199) + 
					I.I_2.I(3300) +
					I.I_2.I(3199) +
					I.I_2.I(3293) +
					I.I_2.I(3199);
		}
		else {
			saveDir = FileManager.getTemplatesFolderOf(ownerId);
			fullName = getFilesFolderName() + 
					I.I_2.I(3199) + 
					I.I_2.I(3300) +
					I.I_2.I(3199) +
					ownerId + I.I_2.I(3199);
		}
		writeStreamToFile(inStream, saveDir, fullName, newRelativeName);
	}

	public static void saveReportFile(User user, InputStream inStream,
			String newRelativeName, boolean isSharedFile)
		throws IOException {

		long ownerId = user.getUserId();

		File saveDir;
		String fullName = null;

		if (isSharedFile) {

			saveDir = FileManager.getReportsFolder();
			fullName = getFilesFolderName() +
					I.I_2.I(3199) + 
					I.I_2.I(3271) +
					I.I_2.I(3199) +
					I.I_2.I(3293) +
					I.I_2.I(3199);
		}
		else {
			saveDir = FileManager.getReportsFolderOf(ownerId);
			fullName = getFilesFolderName() + 
					I.I_2.I(3199) + 
					I.I_2.I(3271) +
					I.I_2.I(3199) +
					ownerId + I.I_2.I(3199);
		}
		writeStreamToFile(inStream, saveDir, fullName, newRelativeName);
	}

	public static void savePollFile(User user, InputStream inStream,
			String newRelativeName, boolean isSharedFile)
		throws IOException {

		long ownerId = user.getUserId();

		File saveDir;
		String fullName = null;

		if (isSharedFile) {

			saveDir = FileManager.getPollsFolder();
			fullName = getFilesFolderName() +
					I.I_2.I(3199) + 
					I.I_2.I(3288) +
					I.I_2.I(3199) +
					I.I_2.I(3293) +
					I.I_2.I(3199);
		}
		else {
			saveDir = FileManager.getPollsFolderOf(ownerId);
			fullName = getFilesFolderName() + 
					I.I_2.I(3199) + 
					I.I_2.I(3288) +
					I.I_2.I(3199) +
					ownerId + I.I_2.I(3199);
		}
		writeStreamToFile(inStream, saveDir, fullName, newRelativeName);
	}

	/**
	 * The list methods pair a folder with a prefix string; each FileLocation's file name is that
	 * prefix plus the entry's own name, e.g. an entry a.xml gives the prefix followed by a.xml.
	 */
	public static FileLocation[] listSurveys() {

		File dir = FileManager.getSurveysFolder();
		String prefix = getFilesFolderName() +
        		I.I_2.I(3199) +
        		I.I_2.I(85849) +
        		I.I_2.I(3199) +
        		I.I_2.I(3293) +
        		I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.SurveyFileFilter(), true);
	}

	public static FileLocation[] listTemplates() {

		File dir = FileManager.getTemplatesFolder();
		String prefix = getFilesFolderName() +
        		I.I_2.I(3199) +
        		I.I_2.I(3300) +
        		I.I_2.I(3199) +
        		I.I_2.I(3293) +
        		I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.TemplateFileFilter(), true);
	}

	public static FileLocation[] listReports() {

		File dir = FileManager.getReportsFolder();
		String prefix = getFilesFolderName() + 
        		I.I_2.I(3199) +
        		I.I_2.I(3271) +
        		I.I_2.I(3199) + 
        		I.I_2.I(3293) +
        		I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.ReportFileFilter(), true);
	}

	public static FileLocation[] listPolls() {

		File dir = FileManager.getPollsFolder();
		String prefix = getFilesFolderName() + 
        		I.I_2.I(3199) +
        		I.I_2.I(3288) +
        		I.I_2.I(3199) + 
        		I.I_2.I(3293) +
        		I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.PollFileFilter(), true);
	}	

	/**
	 * Per-owner variant: both the folder and the prefix end in the owner id, e.g. owner 7 yields a
	 * prefix ending in 7 followed by the I.I_2.I(3199) value.
	 */
	public static FileLocation[] listSurveysOf(long ownerId) {

		File dir = FileManager.getSurveysFolderOf(ownerId);
		String prefix = getFilesFolderName() +
        		I.I_2.I(3199) +
        		I.I_2.I(3307) +
        		I.I_2.I(3199) +
        		ownerId + I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.SurveyFileFilter(), true);
	}

	public static FileLocation[] listTemplatesOf(long ownerId) {

		File dir = FileManager.getTemplatesFolderOf(ownerId);
		String prefix = getFilesFolderName() +
        		I.I_2.I(3199) +
        		I.I_2.I(3300) +
        		I.I_2.I(3199) +
        		ownerId + I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.TemplateFileFilter(), true);
	}

	public static FileLocation[] listReportsOf(long ownerId) {

		File dir = FileManager.getReportsFolderOf(ownerId);
		String prefix = getFilesFolderName() + 
        		I.I_2.I(3199) +
        		I.I_2.I(3271) +
        		I.I_2.I(3199) + 
				ownerId + I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.ReportFileFilter(), true);
	}

	public static FileLocation[] listPollsOf(long ownerId) {

		File dir = FileManager.getPollsFolderOf(ownerId);
		String prefix = getFilesFolderName() + 
        		I.I_2.I(3199) +
        		I.I_2.I(3288) +
        		I.I_2.I(3199) + 
				ownerId + I.I_2.I(3199);

		return listLocations(dir, prefix, 
				new FileFilters.PollFileFilter(), true);
	}	

	/**
	 * Deletes the file.
	 *
	 * @param theLocation  the location.
	 */
	public static boolean deleteFile(FileLocation theLocation) {

		// The location's file name is taken relative to the data directory; File.delete removes
		// only a file or an empty directory and reports failure as false rather than throwing.
		String dataFolderName = theLocation.getFileName();

		File dataFolderDir = new File(SystemGlobals.getDataDirectory());
		File dataFolder = new File(dataFolderDir, dataFolderName);

		boolean succ = dataFolder.delete();

		if (succ) {

			logger.debug(I.I_2.I(85658) + dataFolderName + 
					I.I_2.I(8155));
		}
		else {
			logger.debug( I.I_2.I(85717) + dataFolderName + 
					I.I_2.I(8155));
		}

		// In cluster mode, have the file deleted on the other nodes too.

		if (SystemGlobals.isClusterMode()) {

			// The broadcast goes out whether or not the local delete succeeded, so the returned
			// flag describes only this node.
			ClusterManager.getInstance().broadcastDeleteFile(dataFolderName);
		}
		return succ;
	}

	/**
	 * Writes a string to a local file, replacing it through a temporary file. 
	 * 
	 * @param theLocation File location.
	 * @param contents The text to write to the file.
	 */
	public static boolean writeFile(FileLocation theLocation, String contents)
		throws IOException {

		// The new content is written to a temp file in the target's own directory and then renamed
		// over the target, so readers never see a half-written target; the old file is deleted
		// first because File.renameTo onto an existing file is platform-dependent.
		String fileName = theLocation.getFileName();

		File dataDir = new File(SystemGlobals.getDataDirectory());
		File file = new File(dataDir, fileName);
		File dir = file.getParentFile();
		FileOutputStream out = null;
		File tmp = null;
		BufferedWriter writer = null;

		try {
			// File.createTempFile throws IOException when dir does not exist; no parent folders
			// are created here.
			tmp = File.createTempFile(I.I_2.I(85125), null, dir);

			out = new FileOutputStream(tmp);
			writer = new BufferedWriter(new OutputStreamWriter(
					out, SystemGlobals.getCharacterEncoding()));
			writer.write(contents);
		} 
		catch (IOException e) {

			logger.warn(I.I_2.I(85421) + 
					Utilities.getStackTraceAsString(e));
			throw e;
		}
		finally {
			// Closing the writer flushes the buffered text into tmp before the rename below; a
			// close failure is logged and rethrown, and, being thrown from finally, it replaces
			// any exception from the try block.
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException ie) {

					logger.warn(I.I_2.I(85359) + 
							Utilities.getStackTraceAsString(ie));
					throw ie;
				}
			}
		}

		boolean succ = true;
		// True when there is nothing to replace or the old copy was removed; a false here is
		// logged and makes the result false, but the rename is still attempted.
		boolean b = !file.exists() || file.delete();

		if (!b) {

			logger.warn(I.I_2.I(85484));
			succ = false;
		}
		b = tmp.renameTo(file);

		if (!b) {

			logger.warn(I.I_2.I(85546));
			succ = false;
		}

		if (succ) {

			logger.debug(I.I_2.I(85599) + fileName + I.I_2.I(8155));

			// Runs only after a successful replace: the finished file is read back through a CRC32
			// check, so the checksum passed to downloadFile, as a decimal string, matches the
			// bytes on disk.
			if (SystemGlobals.isClusterMode()) {

				CheckedInputStream in = new CheckedInputStream (
										new FileInputStream(
										file.getAbsolutePath()),
										new CRC32());
				// Read the whole file so that the checksum covers its content.
				byte[] buffer = new byte[8192];

				while (in.read(buffer) != -1) {
				}
				in.close();
			    long crc = in.getChecksum().getValue();
				ClusterManager.getInstance().downloadFile(fileName, 
														  ""+crc);
			}
		}
		return succ;
	}

	/**
	 * With append true the bytes go to the end of f, otherwise f is truncated first; encoding with
	 * the SystemGlobals character set keeps the text readable through readFileText.
	 */
	public static void writeString(String s, File f, boolean append) 
		throws IOException {

		FileOutputStream fos = new FileOutputStream(f, append);
		fos.write(s.getBytes(SystemGlobals.getCharacterEncoding()));
		fos.close();
	}

	/**
	 * Opens a local file and returns its FileInputStream.
	 */
	public static FileInputStream openFile(FileLocation theLocation)
		throws IOException {
			
		// The caller owns the returned stream and must close it; a missing file raises
		// FileNotFoundException from the constructor.
		File dataDir = new File(SystemGlobals.getDataDirectory());
		File f = new File(dataDir, theLocation.getFileName());
		FileInputStream in = new FileInputStream(f);
		return in;
	}

	/**
	 * Opens a a file and returns its FileInputStream.
	 */
	public static FileInputStream openFile(File file) 
		throws IOException {

		// Absolute files are opened as given; a relative one keeps only its last name component
		// and is looked up directly in the data directory, e.g. a/b.txt opens b.txt in the data
		// directory.
		if (file.isAbsolute()) {

			FileInputStream in = new FileInputStream(file);
			return in;
		}
		else {
			File dataDir = new File(SystemGlobals.getDataDirectory());
			File f = new File(dataDir, file.getName());
			FileInputStream in = new FileInputStream(f);
			return in;
		}
	}

	/**
	 * Opens the file corresponding to the given file location, and returns
	 * a ByteArrayInputStream istance that wraps the file's content as byte array.
	 *
	 * @param theLocation
	 * @throws IOException
	 */
	public static ByteArrayInputStream openBytes(FileLocation theLocation) 
		throws IOException {
			
		// The whole file is loaded into memory through readBytes, so the returned stream no longer
		// holds the file open.
		File dataDir = new File(SystemGlobals.getDataDirectory());
		File f = new File(dataDir, theLocation.getFileName());
		byte[] bytes = FileManager.readBytes(f);
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		return in;
	}

	/**
	 * Read a local file (that contains text lines) to a StringBuffer.
	 *
	 * @param theLocation File location
	 */
	public static StringBuffer readFileText(FileLocation theLocation) 
		throws IOException {

		// Line terminators are dropped and the I.I_2.I(77960) value is placed only between lines,
		// e.g. lines a and b give a, that value, b, with nothing after b; an empty file yields an
		// empty buffer.
		StringBuffer data = new StringBuffer();
		BufferedReader reader = null;
		try {
			FileInputStream in = openFile(theLocation);
			reader = new BufferedReader(new InputStreamReader(
					in, SystemGlobals.getCharacterEncoding()));
			String line = reader.readLine();
	
			while (line != null) {
			
				data.append(line);
				line = reader.readLine();
				
				// Appending only when another line follows keeps the separator off the end of the
				// text.
				if (line != null) {
					
					data.append(I.I_2.I(77960));
				}
			}
		}
		catch (IOException ie) {

			logger.warn(I.I_2.I(85282) + 
					theLocation.getDisplayName() + 
					I.I_2.I(85354) + 
					Utilities.getStackTraceAsString(ie));
			throw ie;
		}
		finally {
			// The reader wraps the file stream, so closing it releases the file; a close failure
			// is logged and rethrown.
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {

					logger.warn(I.I_2.I(85206) + 
							Utilities.getStackTraceAsString(e));
					throw e;
				}
			}
		}
		return data;
	}

	/**
	 * Read a local file (that contains text lines) to a StringBuffer.
	 *
	 * @param theFile the file
	 */
	public static StringBuffer readFileText(File theFile) 
		throws IOException {
				
		// Same joining rule as the FileLocation variant, but the file is resolved through
		// openFile(File), so a relative path keeps only its last name component.
		StringBuffer data = new StringBuffer();
		BufferedReader reader = null;
		try {
			FileInputStream in = openFile(theFile);
			reader = new BufferedReader(new InputStreamReader(
					in, SystemGlobals.getCharacterEncoding()));
			String line = reader.readLine();
	
			while (line != null) {
	
				data.append(line);
				line = reader.readLine();
				
				if (line != null) {
					
					data.append(I.I_2.I(77960));
				}
			}
		}
		catch (IOException ie) {

			logger.warn(I.I_2.I(85282) + 
					theFile.getName() + 
					I.I_2.I(85354) + 
					Utilities.getStackTraceAsString(ie));
			throw ie;
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {

					logger.warn(I.I_2.I(85206) + 
							Utilities.getStackTraceAsString(e));
					throw e;
				}
			}
		}
		return data;
	}

	/* Report helper methods */
	public static String buildSurveyFilePrefix() {

		// Produces the same string as buildSurveyPath: the buildPathPrefix part, the
		// I.I_2.I(85173) segment, the I.I_2.I(3199) value and the shared I.I_2.I(3293) segment.
		StringBuffer path = buildPathPrefix();
		path.append(I.I_2.I(85173));
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3293));

		return path.toString();
	}

	/**
	 * Like buildSurveyFilePrefix but ends in reportUid instead of the shared segment, e.g. uid r1
	 * gives the same leading part followed by r1.
	 */
	public static String buildSurveyFilePath(String reportUid)
  	{
		StringBuffer path = buildPathPrefix();
		path.append(I.I_2.I(85173));
		path.append(I.I_2.I(3199));
		path.append(reportUid);

		return path.toString();
  	}

	/**
	 * Folders under the report root are created on demand; the result of mkdirs is ignored, so a
	 * folder that cannot be created is still returned and the failure shows only when it is used.
	 */
	public static File getSurveyDir() {

		File reportDir = FileManager.getReportRoot(); 
		File surveyRoot = new File(reportDir, I.I_2.I(85173));
		File surveyDir = new File(surveyRoot, I.I_2.I(3293));

		if (!surveyDir.exists()) {

			surveyDir.mkdirs();
		}
		return surveyDir;
	}

	/**
	 * Same pattern as getSurveyDir, using the I.I_2.I(85192) segment under the report root.
	 */
	public static File getTemplateDir() {

		File reportDir = FileManager.getReportRoot(); 
		File templateRoot = new File(reportDir, I.I_2.I(85192));
		File templateDir = new File(templateRoot, I.I_2.I(3293));

		if (!templateDir.exists()) {

			templateDir.mkdirs();
		}
		return templateDir;
	}

	/**
	 * Same pattern as getSurveyDir, using the I.I_2.I(85180) segment.
	 */
	public static File getPollDir() {

		File reportDir = FileManager.getReportRoot(); 
		File pollRoot = new File(reportDir, I.I_2.I(85180));
		File pollDir = new File(pollRoot, I.I_2.I(3293));

		if (!pollDir.exists()) {

			pollDir.mkdirs();
		}
		return pollDir;
	}

	/**
	 * Same pattern as getSurveyDir, using the I.I_2.I(85185) segment.
	 */
	public static File getReportDir() {

		File reportDir = FileManager.getReportRoot(); 
		File reportRoot = new File(reportDir, I.I_2.I(85185));
		File reportCloneDir = new File(reportRoot, I.I_2.I(3293));

		if (!reportCloneDir.exists()) {

			reportCloneDir.mkdirs();
		}
		return reportCloneDir;
	}

	/**
	 * Stops one level above getTemplateDir, without the shared segment, and also creates the
	 * folder when missing.
	 */
	public static File getTemplateRoot() {

		File reportDir = getReportRoot();
		File templateDir = new File(reportDir, I.I_2.I(85192));
		if (!templateDir.exists()) {

			templateDir.mkdirs();
		}
		return templateDir;
	}

	/**
	 * Uses the same segments as getTemplateDir below the report root, joined by the I.I_2.I(3199)
	 * value instead of being resolved against the data directory.
	 */
	public static String buildTemplatePath() {

		StringBuffer path = buildPathPrefix(); 
		path.append(I.I_2.I(85192));
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3293));

		return path.toString();
  	}

	public static String buildReportPath() {

		StringBuffer path = buildPathPrefix(); 
		path.append(I.I_2.I(85185));
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3293));

		return path.toString();
  	}

	public static String buildPollPath() {

		StringBuffer path = buildPathPrefix(); 
		path.append(I.I_2.I(85180));
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3293));

		return path.toString();
  	}

	public static String buildSurveyPath() {

		StringBuffer path = buildPathPrefix();
		path.append(I.I_2.I(85173));
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3293));

		return path.toString();
  	}

	/**
	 * Depth-first, so each subdirectory is emptied before its own delete, since File.delete fails
	 * on a non-empty directory; dir itself is kept, a non-directory argument is ignored, and
	 * failed deletes are not reported.
	 */
	public static void clearDirectory(File dir) {

		if (!dir.isDirectory()) {

			return;
		}
		
		File[] list = dir.listFiles();
		
		for (int i = 0; i < list.length; i++) {

			File f = list[i];
			
			if (f.isDirectory())  {

				clearDirectory(f);
			}
			f.delete();
		}
	}

	/**
	 * mkdirs also creates any missing parents; an existing directory is left as it is.
	 */
	public static void ensureDirectory(File dir) throws IOException {

		if (!dir.exists()) {

			dir.mkdirs();
		}
	}

	/**
	 * Null is rejected with an explicit message; the parent folders are made before createNewFile,
	 * which throws when the parent is missing, and an existing file is left untouched.
	 */
	public static void ensureFile(File file) throws IOException {

		if (file == null) {

			throw new NullPointerException(I.I_2.I(85133));
		}
		ensureDirectory(file.getParentFile());

		if (!file.exists()) {

			file.createNewFile();
		}
	}

	/**
	 * Creates a new archive holding one entry named fileNameInZipEntry with the bytes of fileName
	 * at best compression; an existing file at zipfFileName is overwritten.
	 */
	public static void zipFile(String zipfFileName, String fileName, 
			String fileNameInZipEntry) throws IOException {

		ZipOutputStream out = new ZipOutputStream(
				new FileOutputStream(zipfFileName));
		out.setLevel(Deflater.BEST_COMPRESSION);
		
		FileInputStream in = new FileInputStream(fileName);
		ZipEntry zipEntry =	new ZipEntry(fileNameInZipEntry);
		out.putNextEntry(zipEntry);
		
		// Transfer bytes from the file to the ZIP file
		int read;
		byte[] buf = new byte[1024];
		
		while ((read = in.read(buf)) > 0) {

			out.write(buf, 0, read);
		}
		// closeEntry finishes the entry's compressed data before close writes the archive's
		// central directory.
		out.closeEntry();
		in.close();	
		
		// Flush the writes and close the file.
		out.flush();
		out.close();
	}

	/**
	 * Packs the top-level files of Utilities' base directory into a zip archive named
	 * zipPackageName inside that same directory.
	 */
	public static void zipDirectory(String zipPackageName) {

		try {

			int BUFFER = 2048;

			String baseDir = Utilities.getBaseDirectory();
			String zipBase = baseDir + I.I_2.I(3199) + zipPackageName;

			File zipPackage = new File(zipBase);
			// Removing the old package first and skipping its name in the loop below keep the
			// archive from including itself.
			zipPackage.delete();

			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipBase);
			ZipOutputStream out = new ZipOutputStream(
					new BufferedOutputStream(dest));
			byte data[] = new byte[BUFFER];

			// get a list of all files from base directory.
			String srcDir = I.I_2.I(85130).equals(baseDir) ? 
					baseDir + I.I_2.I(3199) : baseDir;
			File dir = new File(srcDir);
			String[] files = dir.list();

			for(int i=0; i<files.length; i++) {

				if(zipPackageName.equals(files[i])) {

					continue;
				}
				String filePath = baseDir + I.I_2.I(3199) + files[i];
				File f1 = new File(filePath);

				// Only readable regular files at the top level are added, each under its bare
				// name; subdirectories are not descended into.
				if(!f1.isDirectory() && f1.exists() && f1.canRead()) {

					FileInputStream fi = 
							new FileInputStream(filePath);
					origin = new BufferedInputStream(fi, BUFFER);
					out.putNextEntry(new ZipEntry(files[i]));
					int count;

					while((count = origin.read(data, 0, BUFFER)) != -1) {

						out.write(data, 0, count);
					}
					origin.close();
				}
			}
			out.close();
		} 
		catch(Exception e) {

			// Errors are printed to standard error and not rethrown, and the method returns
			// nothing, so callers cannot tell whether the archive was completed.
			e.printStackTrace();
		}
	}

	/**
	 * A null name gets a fresh unique file in the temp folder; a given name must resolve inside
	 * the temp folder and replaces the content of any file of that name. Both the output and the
	 * caller's stream are closed at the end.
	 */
	public static File saveStreamToFile(InputStream inStream, String fileName)
			throws IOException {

		File tmpDir = getTempDir();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		File file = null;
		
		if (fileName == null) {

			file = createTempFile();
		}
		else {
			file = resolveInside(tmpDir, fileName);
			file.createNewFile();
		}
		in = new BufferedInputStream(inStream);
		out = new BufferedOutputStream(new FileOutputStream(file));
		
		int read = 0;
		int size = 0;
		byte[] buffer = new byte[8192];
		
		while ((read = in.read(buffer, 0, buffer.length)) != -1) {

			out.write(buffer, 0, read);
		}
		out.close();
		inStream.close();
		return file;
	}

	/**
	 * Resolves to the I.I_2.I(85119) folder in the data directory and its I.I_2.I(85125)
	 * subfolder, created on first use; createUniqueFile and saveStreamToFile place their files
	 * here.
	 */
	public static File getTempDir() {

		File baseDir = new File(SystemGlobals.getDataDirectory());
		File tmpRoot = new File(baseDir, I.I_2.I(85119));
		File tmpDir = new File(tmpRoot, I.I_2.I(85125));

		if (!tmpDir.exists()) {

			tmpDir.mkdirs();
		}
		return tmpDir;
	}

	/**
	 * Created under getResourceDir on first use; getCssDir below follows the same pattern.
	 */
	public static File getImagesDir() {

		File rootDir = FileManager.getResourceDir();
		File imagesDir = new File(rootDir, I.I_2.I(85104));

		if (!imagesDir.exists()) {

			imagesDir.mkdirs();
		}
		return imagesDir;
	}

	public static File getCssDir() {

		File rootDir = FileManager.getResourceDir();
		File cssDir = new File(rootDir, I.I_2.I(85082));

		if (!cssDir.exists()) {

			cssDir.mkdirs();
		}
		return cssDir;
	}

	/**
	 * Leading part shared by the build path methods: the I.I_2.I(3271) segment, which also names
	 * the report root, wrapped in the I.I_2.I(3199) value; a new buffer is returned on each call
	 * so callers can append to it.
	 */
	private static StringBuffer buildPathPrefix() {

		StringBuffer path = new StringBuffer();
		path.append(I.I_2.I(3199));
		path.append(I.I_2.I(3271));
		path.append(I.I_2.I(3199));

		return path;
	}

	/**
	 * Missing folders are created first, then path is checked by resolveInside before any output
	 * file is opened.
	 */
	private static void writeStreamToFile(InputStream inStream, File dir, 
			String fullName, String path)
		throws IOException {

		if (!dir.exists()) {

			dir.mkdirs();
		}
		File file = resolveInside(dir, path);
		fullName += path;		
		// The CRC32 wrapper sits below the buffer, so every copied byte passes through it; the
		// checksum is read only after the loop reaches end of stream, so it covers the whole
		// content.
		CheckedInputStream in = new CheckedInputStream(inStream, new CRC32());

		BufferedInputStream bis = null;
		BufferedOutputStream out = null;
		bis = new BufferedInputStream(in);
		out = new BufferedOutputStream(new FileOutputStream(file));
		int read = 0;
		byte[] buffer = new byte[8192];
		
		while ((read = bis.read(buffer, 0, buffer.length)) != -1) {

			out.write(buffer, 0, read);
		}
		long crc = in.getChecksum().getValue();
		out.close();
		// The caller's stream is closed here too; the cluster notice gets the relative name and
		// the checksum as a decimal string.
		inStream.close();

		if (SystemGlobals.isClusterMode()) {

			ClusterManager.getInstance().downloadFile(fullName, ""+crc);
		}
	}

	/**
	 * Compares canonical paths, which resolve dot-dot segments and symbolic links, e.g. ../x
	 * resolves outside dir and throws; the trailing separator keeps a sibling with a longer name
	 * from passing, e.g. a base of /d/files would otherwise accept /d/files2/x. The non-canonical
	 * File is returned.
	 */
	private static File resolveInside(File dir, String path)
		throws IOException {

		File file = new File(dir, path);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {

			base += File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {

			throw new IOException("File name outside of folder: " + path);
		}
		return file;
	}

	/**
	 * The name is the current time in milliseconds followed by ext as given, e.g. 5000 and .tmp
	 * give 5000.tmp.
	 */
	private static String createTimestampedName(String ext) {

		long millis = System.currentTimeMillis();
		return millis + ext;
	}

	public static File createTempFile()
			throws IOException {

		// Goes through createUniqueFile with the I.I_2.I(3359) value as extension.
		return createUniqueFile(I.I_2.I(3359));
	}

	/**
	 * createNewFile atomically creates the file and returns false when the name is taken, so two
	 * callers in the same millisecond cannot get the same file; the 1 ms sleep moves the clock on
	 * before the next name is built.
	 */
	public static File createUniqueFile(String ext)
			throws IOException {

		File file = null;
		boolean success = false;

		for (int i = 0; !success && i < MAX_ATTEMPTS; i++) {

			file = new File(getTempDir(), createTimestampedName(ext));
			success = file.createNewFile();

			try {
				Thread.sleep(1);
			}
			catch (InterruptedException e) {/*IGNORED*/}
		}
		return file;
	}

	/**
	 * target is created or truncated, then filled in 1 KB chunks; both streams are closed after
	 * the loop.
	 */
	public static void copyFile(File src, File target)
			throws Exception {

		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(target);
		byte[] buffer = new byte[1024];
        int read = 0;

        while ((read = in.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
        in.close();
        out.close();
	}

	/**
	 * Reads bytes from a file and returns them in a byte array.
	 *
	 * @param file The File object to read.
	 * @exception IOException if the file is too large.
	 */
	public static byte[] readBytes(File file)
		throws IOException {

		// The length comes from file.length before reading; read may deliver fewer bytes than
		// asked, so the loop advances offset until the array is full or the stream ends, e.g.
		// 10000 bytes read as 8192 then 1808; bytes not reached stay zero.
		InputStream in = new FileInputStream(file);
		long fileLength = file.length();

		// Create a byte array for the data.
		if(fileLength > Integer.MAX_VALUE) {

			// Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot
			// be held in one array.
			throw new IOException(I.I_2.I(3343));
		}
		byte[] result = new byte[(int)fileLength];
		int offset = 0;

		// Read "result.length" bytes from the input stream.
		int n;
		
		while((offset < result.length) && (n = in.read(result, offset,
				result.length - offset)) >= 0) {

			offset += n;
		}
		in.close();

		return result;
	}

	private static File getBaseDir() {

		return new File(SystemGlobals.getDataDirectory());
	}

	private static String getFilesFolderName() {

		return I.I_2.I(3336);
	}

	private static String getDataFolderName() {

		return I.I_2.I(3322);
	}

	/**
	 * A missing or non-directory dir gives an empty array, never null, and a null filter falls
	 * back to the poll file filter. Files are ordered with Utilities.sort and
	 * StringIgnoreCaseCompare before each gets a FileLocation of its name and prefix plus name.
	 */
	private static FileLocation[] listLocations(File dir, String prefix, 
			FileFilter filter, boolean isSharedFile) {

		FileLocation[] locations = null;
		if (dir.exists() && dir.isDirectory()) {

			File[] files = null;
			
			if (filter != null) {

				files = dir.listFiles(filter);

			}
			else {
				files = dir.listFiles(new FileFilters.PollFileFilter());
			}

			Utilities.sort(files, 
					new Utilities.StringIgnoreCaseCompare());

			locations = new FileLocation[files.length];

			for (int i=0; i < files.length; i++) {

				String displayName = files[i].getName();
				locations[i] = new FileLocation(displayName, 
						prefix+displayName, isSharedFile);
			}
		}
		else {
			locations = new FileLocation[0];
		}	    
		return locations;
	}

	/**
	 * Shared folders are the files folder, a type segment and the I.I_2.I(3293) segment; per-owner
	 * getters replace that last segment with the owner id in decimal, e.g. owner 7 gives a folder
	 * named 7. None of these getters create the folder.
	 */
	private static File getSurveysFolder() {

		File filesFolder = getFilesFolder();
		File internalSurveysDir = new File(filesFolder, I.I_2.I(3307));
		File surveysFolder = new File(internalSurveysDir, I.I_2.I(3293));
		return surveysFolder;
	}

	private static File getSurveysFolderOf(long ownerId) {

		File filesFolder = getFilesFolder();
        File internalSurveysDir = new File(filesFolder, I.I_2.I(3307));
        File surveysFolderOfOwner = new File(internalSurveysDir, 
        		"" + ownerId);
		return surveysFolderOfOwner;
	}

	private static File getTemplatesFolder() {

		File filesFolder = getFilesFolder();
        File internalTemplateDir = new File(filesFolder, I.I_2.I(3300));
        File templatesFolder = new File(internalTemplateDir, I.I_2.I(3293));
		return templatesFolder;
	}

	private static File getTemplatesFolderOf(long ownerId) {

		File filesFolder = getFilesFolder();
        File internalTemplateDir = new File(filesFolder, I.I_2.I(3300));
        
        File templatesFolderOfOwner = new File(internalTemplateDir, "" + ownerId);
		return templatesFolderOfOwner;
	}

	private static File getReportsFolder() {

		File filesFolder = getFilesFolder();
        File internalReportDir = new File(filesFolder, I.I_2.I(3271));
        File reportsFolder = new File(internalReportDir, I.I_2.I(3293));
		return reportsFolder;
	}

	private static File getReportsFolderOf(long ownerId) {

		File filesFolder = getFilesFolder();
        File internalReportDir = new File(filesFolder, I.I_2.I(3271));
        
        File reportsFolderOfOwner = new File(internalReportDir, "" + ownerId);
		return reportsFolderOfOwner;
	}

	private static File getPollsFolder() {

		File filesFolder = getFilesFolder();
        File internalPollDir = new File(filesFolder, I.I_2.I(3288));
        File pollsFolder = new File(internalPollDir, I.I_2.I(3293));
		return pollsFolder;
	}

	private static File getPollsFolderOf(long ownerId) {

		File filesFolder = getFilesFolder();
        File internalPollDir = new File(filesFolder, I.I_2.I(3288));
        
        File pollsFolderOfOwner = new File(internalPollDir, "" + ownerId);
		return pollsFolderOfOwner;
	}

	/**
	 * Root of every shared and per-owner folder above; its name comes from getFilesFolderName,
	 * which the save and list prefixes also start with.
	 */
	private static File getFilesFolder() {

		File baseDir = new File(SystemGlobals.getDataDirectory());
		File filesFolder = new File(baseDir, getFilesFolderName());
		return filesFolder;
	}

	/**
	 * Folder measured by getDataSize; the path is built without creating it.
	 */
	public static File getDataDir() {

		File baseDir = new File(SystemGlobals.getDataDirectory());
		File dataFolder = new File(baseDir, getDataFolderName());
		return dataFolder;
	}

	public static File getRootDirectory() {

		File dataDir = new File(SystemGlobals.getDataDirectory());
		return dataDir;
	}
	
	/**
	 * Parent of the images and CSS folders, named by I.I_2.I(3280) under the data directory.
	 */
	public static File getResourceDir() {

		File dataDir = new File(SystemGlobals.getDataDirectory());
		File resourceDir = new File(dataDir, I.I_2.I(3280));
		return resourceDir;
	}

	/**
	 * Parent of the survey, template, poll and report folders used by the report helper methods;
	 * the same I.I_2.I(3271) segment starts buildPathPrefix.
	 */
	private static File getReportRoot() {

		File baseDir = getBaseDir();
		File reportRoot = new File(baseDir, I.I_2.I(3271));
		return reportRoot;
	}
	
	
	/** Get the size in bytes of main files folder.
	 * 
	 * @return sum of sizes of all files in this directory
	 */
	public static long getAppDataSize(){
		// Counts every regular file below the files folder, shared and per-owner folders alike.
		return calculateDirSize(getFilesFolder());
	}
	
	/** Get the sum of the sizes of all the data files.
	 * 
	 * @return sum of sizes of all files in this directory
	 */
	public static long getDataSize(){
		return calculateDirSize(getDataDir());
	}
	
	/** Get the size of all the files in directory.
	 * 
	 * @param dir directory
	 * @return sum of sizes of all files in this directory
	 */
	private static long calculateDirSize(File dir) {
		// Adds regular file lengths and recurses into subdirectories, e.g. a 10-byte file plus a
		// subfolder holding a 5-byte file gives 15; listFiles returns null for a missing or
		// unreadable dir, which is logged with the I.I_2.I(3266) value and counts as 0.
		long size = 0;
		File[] children = dir.listFiles();
		if(logger.isDebugEnabled()){
			logger.debug(I.I_2.I(3215)+
				dir.getAbsolutePath()+I.I_2.I(3252)+
				(children==null? I.I_2.I(3266):
				Integer.valueOf(children.length)));
		}
		// The null check in the loop condition lets a null listing skip the loop instead of
		// throwing.
		for(int i=0;children!=null && i<children.length;i++){
			File file = children[i];
			if(file.isFile()){
				size += file.length();
			}
			else if(file.isDirectory()){
				size += calculateDirSize(file);
			}
		}
		return size;
	}
	


}
